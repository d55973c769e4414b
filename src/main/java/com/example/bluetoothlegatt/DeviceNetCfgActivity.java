/*
 * Edits a server IP, a port and an Issub flag, then returns them to the caller. The IP and port
 * fields start from the Ip and Port extras. Issub is not read from the intent, so its checkbox
 * starts in its layout state. OK returns all three; Cancel closes without a result.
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

public class DeviceNetCfgActivity extends Activity implements View.OnClickListener {
	private EditText mServerIp;
	private EditText mServerPort;
	private CheckBox mIssub;
	
	private Button mOk;
	private Button mCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devicenetcfg);
		
		mOk = (Button) findViewById(R.id.meterparam_ok);
		mCancel = (Button) findViewById(R.id.meterparam_cancel);
		
		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		mServerIp = (EditText) findViewById(R.id.edt_server_ip);
		mServerPort = (EditText) findViewById(R.id.edt_server_port);
		mIssub = (CheckBox) findViewById(R.id.chk_issub);
		
		Intent intent1 = getIntent();
		mServerIp.setText(intent1.getStringExtra("Ip"));
		// A missing Port extra shows 0.
		mServerPort.setText(String.valueOf(intent1.getIntExtra("Port",0)));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
			case R.id.meterparam_ok:
				{
					Intent intent1 = new Intent();
					//获取输入参数并向上级返回
					String server_Ip = mServerIp.getText().toString();
					int server_port;
					try {
						// A non-numeric port shows an error and break keeps the screen open. The
						// IP is returned as typed, without a check.
						server_port = Integer.valueOf(mServerPort.getText().toString());
					} catch (NumberFormatException e) {
						Toast.makeText(this, R.string.msg_invalid_value, Toast.LENGTH_SHORT).show();
						break;
					}
					intent1.putExtra("Ip", server_Ip);
					intent1.putExtra("Port", server_port);
					intent1.putExtra("Issub", mIssub.isChecked());
					setResult(Activity.RESULT_OK,intent1);
					finish();	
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
