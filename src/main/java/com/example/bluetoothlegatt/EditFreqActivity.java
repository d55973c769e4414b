/*
 * Lets the user edit a meter's address, receive and send frequencies and hub flag, and returns
 * them to the calling activity. onCreate fills the address from the caller's "mac_addr" extra and
 * sets preset frequencies. onClick validates the form, and only when every check passes does it
 * put the four values in the result intent and finish. Any failed check shows a toast and keeps
 * the screen open.
 */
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
		// The caller must supply this extra, because it is upper-cased below to decide the initial
		// hub state.
		String strmacaddr = intent.getStringExtra("mac_addr");
		
		mMacAddr.setText(strmacaddr);
		mRecvFreq.setText("4700");
		mSendFreq.setText("4710");
		// The hub box starts ticked only when the incoming address equals "CCFFFFFF" in any letter
		// case, e.g. "ccffffff".
		mIsHub.setChecked(strmacaddr.toUpperCase().equals("CCFFFFFF"));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
        case R.id.meterparam_ok:
        	Intent intent = new Intent();
        	String macaddr = mMacAddr.getText().toString().toUpperCase();
        	int recvfreq, sendfreq;
        	// Empty or non-numeric text throws here, and the break then leaves the switch without
        	// setting a result.
        	try {
        		recvfreq = Integer.valueOf(mRecvFreq.getText().toString());
        		sendfreq = Integer.valueOf(mSendFreq.getText().toString());
        	} catch (NumberFormatException e) {
        		Toast.makeText(EditFreqActivity.this, R.string.msg_invalid_value, Toast.LENGTH_SHORT).show();
        		break;
        	}
        	boolean ishub = mIsHub.isChecked();
       
        	if(macaddr != "")
        	{
        		// Both bounds are exclusive: 4301 and 4899 pass, while 4300 and 4900 are rejected.
        		// The defaults 4700 and 4710 pass.
        		if((recvfreq > 4300)&&(recvfreq<4900)&&(sendfreq > 4300)&&(sendfreq<4900))
        		{
        			// A hub always uses the broadcast address
        			if(ishub)
            		{
            			macaddr = "CCFFFFFF";
            		}else
            		{
            			// A non-hub address must be exactly 8 characters, so "12AB" is rejected.
            			// The characters themselves are not checked.
            			if(macaddr.length() != 8)
                		{
            				Toast.makeText(EditFreqActivity.this, "地址长度不对", Toast.LENGTH_SHORT).show();
            				break;
                		}
            		}
        			// The frequencies go out as int extras and the flag as a boolean. The address
        			// is either the upper-cased typed text or the hub value.
        			intent.putExtra("mac_addr", macaddr);
        			intent.putExtra("recv_freq", recvfreq);
        			intent.putExtra("send_freq", sendfreq);
        			intent.putExtra("is_hub", ishub);
                	setResult(Activity.RESULT_OK, intent);
                	finish();
        		}else
        		{
        			Toast.makeText(EditFreqActivity.this, "频率超出范围", Toast.LENGTH_SHORT).show();
            	}
        	}
            break;
        case R.id.meterparam_cancel:
        	// Finishing without setResult hands the caller RESULT_CANCELED.
        	finish();
            break;
        default:
            break;
    }
	}

}
