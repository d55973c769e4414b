package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

public class EditFreqActivity  extends Activity implements View.OnClickListener{

	private Button mOk;
	private Button mCancel;
	private EditText mMacAddr;
	private EditText mRecvFreq;
	private EditText mSendFreq;
	private CheckBox mIsHub;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_edit_freq);
		mOk = (Button) findViewById(R.id.meterparam_ok);
		mCancel = (Button) findViewById(R.id.meterparam_cancel);
		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		mMacAddr = (EditText) findViewById(R.id.edt_mac_addr);
		mRecvFreq = (EditText) findViewById(R.id.edt_recv_freq);
		mSendFreq = (EditText) findViewById(R.id.edt_send_freq);
		mIsHub = (CheckBox) findViewById(R.id.chk_is_hub);
		Intent intent = getIntent();
		String strmacaddr = intent.getStringExtra("mac_addr");
		
		mMacAddr.setText(strmacaddr);
		mRecvFreq.setText("4700");
		mSendFreq.setText("4710");
		mIsHub.setChecked(strmacaddr.toUpperCase().equals("CCFFFFFF"));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
        case R.id.meterparam_ok:
        	Intent intent = new Intent();
        	String server_Ip = mMacAddr.getText().toString().toUpperCase();
        	int server_port, local_port;
        	try {
        		server_port = Integer.valueOf(mRecvFreq.getText().toString());
        		local_port = Integer.valueOf(mSendFreq.getText().toString());
        	} catch (NumberFormatException e) {
        		Toast.makeText(EditFreqActivity.this, R.string.msg_invalid_value, Toast.LENGTH_SHORT).show();
        		break;
        	}
        	boolean default_upload = mIsHub.isChecked();
       
        	if(server_Ip != "")
        	{
        		if((server_port > 4300)&&(server_port<4900)&&(local_port > 4300)&&(local_port<4900))
        		{
        			// A hub always uses the broadcast address
        			if(default_upload)
            		{
            			server_Ip = "CCFFFFFF";
            		}else
            		{
            			if(server_Ip.length() != 8)
                		{
            				Toast.makeText(EditFreqActivity.this, "地址长度不对", Toast.LENGTH_SHORT).show();
            				break;
                		}
            		}
        			intent.putExtra("mac_addr", server_Ip);
        			intent.putExtra("recv_freq", server_port);
        			intent.putExtra("send_freq", local_port);
        			intent.putExtra("is_hub", default_upload);
                	setResult(Activity.RESULT_OK, intent);
                	finish();
        		}else
        		{
        			Toast.makeText(EditFreqActivity.this, "频率超出范围", Toast.LENGTH_SHORT).show();
            	}
        	}
            break;
        case R.id.meterparam_cancel:
        	finish();
            break;
        default:
            break;
    }
	}

}
