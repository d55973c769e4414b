package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class DevParamActivity extends Activity implements View.OnClickListener {
	
	private EditText mRate;
	private EditText mTestThreshold;
	private EditText mOffset;
	private EditText mAlarmFlows;
	
	private Button mOk;
	private Button mCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devparam);
		
		mOk = (Button) findViewById(R.id.meterparam_ok);
		mCancel = (Button) findViewById(R.id.meterparam_cancel);
		
		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		mRate = (EditText) findViewById(R.id.edt_rate);
		mTestThreshold = (EditText) findViewById(R.id.edt_testthreshold);
		mOffset = (EditText) findViewById(R.id.edt_offset);
		mAlarmFlows = (EditText) findViewById(R.id.edt_alarmflows);
		
		Intent intent1 = getIntent();
		mRate.setText(String.valueOf(intent1.getIntExtra("Rate",0)));
		mTestThreshold.setText(String.valueOf(intent1.getIntExtra("TestThreshold",0)));
		mOffset.setText(String.valueOf(intent1.getIntExtra("Offset",0)));
		mAlarmFlows.setText(String.valueOf(intent1.getIntExtra("AlarmFlows",0)));

	}

	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
			case R.id.meterparam_ok:
				{
					Intent intent1 = new Intent();
					//向上级返回结果
					intent1.putExtra("ResultStr", "");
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
