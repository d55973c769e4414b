/*
 * Edits four meter parameters and returns them as one hex string. onCreate fills the fields from
 * the Rate, TestThreshold, Offset and AlarmFlows extras, defaulting each to 0. OK packs them in
 * that order and returns ResultStr. Cancel closes without a result.
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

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
					//四个参数，每个两字节，高字节在前
					EditText[] fields = { mRate, mTestThreshold, mOffset, mAlarmFlows };
					// Eight bytes, two per field, in the field order above.
					byte[] bytes = new byte[fields.length * 2];
					try {
						for (int i = 0; i < fields.length; i++) {
							int value = Integer.parseInt(fields[i].getText().toString().trim());
							// Only the low 16 bits are kept: 300 gives 0x01,0x2C; 70000 (0x11170)
							// gives 0x11,0x70; -1 gives 0xFF,0xFF.
							bytes[i * 2] = (byte) (value >> 8);
							bytes[i * 2 + 1] = (byte) value;
						}
					} catch (NumberFormatException e) {
						// Any non-numeric field aborts the whole result, and break leaves the
						// screen open for correction.
						Toast.makeText(this, R.string.msg_invalid_value, Toast.LENGTH_SHORT).show();
						break;
					}
					Intent intent1 = new Intent();
					//向上级返回结果
					intent1.putExtra("ResultStr", HexUtil.encodeHexStr(bytes));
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
