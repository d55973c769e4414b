/*
 * Edits the connection and test settings for a meter. onCreate fills the fields from the launching
 * Intent's extras, and OK validates them and returns the same keys in a RESULT_OK Intent, so the
 * caller and this screen share one set of extra names. Any failed check shows a Toast and leaves
 * the screen open with nothing returned; Cancel closes with no result.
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

public class MeterParamActivity extends Activity implements View.OnClickListener {
	private Button 	mOk;
	private Button 	mCancel;
	private EditText 	mServerIp;
	private EditText 	mServerPort;
	private EditText 	mLocalPort;
	private EditText 	mTestInterval;
	private CheckBox 	mDefaultUpload;
	private CheckBox 	mIsUpload; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meter_param);
		mOk = (Button) findViewById(R.id.meterparam_ok);
		mCancel  = (Button) findViewById(R.id.meterparam_cancel);
		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		mServerIp 	= (EditText) findViewById(R.id.edt_serer_ip);
		mServerPort = (EditText) findViewById(R.id.edt_server_port);
		mLocalPort 	= (EditText) findViewById(R.id.edt_local_port);
		mDefaultUpload = (CheckBox) findViewById(R.id.chk_default_upload);
		mIsUpload = (CheckBox) findViewById(R.id.chk_is_upload);
		
		mTestInterval 	= (EditText) findViewById(R.id.edt_test_interval);
		
		//获取初始值
		Intent intent = getIntent();
		mServerIp.setText(intent.getStringExtra("Ip"));
		// Missing int extras show as "0", so an unset interval arrives as 0 and must be changed
		// before OK can pass the minimum check.
		mServerPort.setText(String.valueOf(intent.getIntExtra("Port", 0)));
		mLocalPort.setText(String.valueOf(intent.getIntExtra("LocalPort", 0)));
		mDefaultUpload.setChecked(intent.getBooleanExtra("DefaultUpload", false));
		mTestInterval.setText(String.valueOf(intent.getIntExtra("TestInterval", 0)));
		mIsUpload.setChecked(intent.getBooleanExtra("IS_UDPUPLOAD", false));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.meterparam_ok:
				Intent intent = new Intent();
				String strip 			= mServerIp.getText().toString();
				int nport, nlport, ntestinterval;
				// Empty or non-numeric text in any of the three number fields throws
				// NumberFormatException; the break then leaves onClick without finishing.
				try {
					nport 				= Integer.valueOf(mServerPort.getText().toString());
					nlport 				= Integer.valueOf(mLocalPort.getText().toString());
					ntestinterval 	 	= Integer.valueOf(mTestInterval.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(this, R.string.msg_invalid_value, Toast.LENGTH_SHORT).show();
					break;
				}
				boolean bdefaultupload 	= mDefaultUpload.isChecked();
				//最小值检测
				if (ntestinterval < 1000)
				{
					// Reached for intervals under 1000: 999 is rejected and 1000 accepted, and the
					// message reports the interval as under one second.
					Toast.makeText(this, "测试命令间隔时间小于1s!", Toast.LENGTH_SHORT).show();
					break;
				}
				//ip地址检测
				if (strip.isEmpty())
				{
					// Only emptiness is checked; any non-empty text is returned unchanged as the
					// address.
					Toast.makeText(this, "未填入服务器地址！", Toast.LENGTH_SHORT).show();
					break;
				}
				intent.putExtra("Ip", 		strip);
				intent.putExtra("Port", 		nport);
				intent.putExtra("LocalPort", 	nlport);
				intent.putExtra("DefaultUpload",		bdefaultupload);
				intent.putExtra("TestInterval",	ntestinterval);
				intent.putExtra("IS_UDPUPLOAD",mIsUpload.isChecked());
				setResult(Activity.RESULT_OK, intent);
				this.finish();
				break;
			case R.id.meterparam_cancel:
				this.finish();
				break;
		}  
	}	
}
