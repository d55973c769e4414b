/*
 * Collects a count and four day, hour and minute groups and returns them as 13 bytes, hex-encoded
 * by HexUtil.encodeHexStr under extra "ResultStr". OK parses every field in fixed order, count
 * first; any parse failure shows a message and keeps the screen open, and Cancel finishes without
 * setting a result.
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class TipActivity extends Activity implements View.OnClickListener{


	private Button mOk, mCancel;
	private EditText mEdtDay1, mEdtHour1, mEdtMinute1;
	private EditText mEdtDay2, mEdtHour2, mEdtMinute2;
	private EditText mEdtDay3, mEdtHour3, mEdtMinute3;
	private EditText mEdtDay4, mEdtHour4, mEdtMinute4,mEdtCounts;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tip);


		mOk = (Button) findViewById(R.id.meterparam_ok);
		mCancel = (Button) findViewById(R.id.meterparam_cancel);
		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		mEdtDay1 = (EditText) findViewById(R.id.edt_day1);
		mEdtHour1 = (EditText) findViewById(R.id.edt_hour1);
		mEdtMinute1 = (EditText) findViewById(R.id.edt_minute1);

		mEdtDay2 = (EditText) findViewById(R.id.edt_day2);
		mEdtHour2 = (EditText) findViewById(R.id.edt_hour2);
		mEdtMinute2 = (EditText) findViewById(R.id.edt_minute2);

		mEdtDay3 = (EditText) findViewById(R.id.edt_day3);
		mEdtHour3 = (EditText) findViewById(R.id.edt_hour3);
		mEdtMinute3 = (EditText) findViewById(R.id.edt_minute3);

		mEdtDay4 = (EditText) findViewById(R.id.edt_day4);
		mEdtHour4 = (EditText) findViewById(R.id.edt_hour4);
		mEdtMinute4 = (EditText) findViewById(R.id.edt_minute4);
		mEdtCounts = (EditText) findViewById(R.id.edt_counts);

		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.meterparam_ok:

			//次数后接4组日、时、分
			EditText[] fields = { mEdtCounts, mEdtDay1, mEdtHour1, mEdtMinute1, mEdtDay2, mEdtHour2, mEdtMinute2,
					mEdtDay3, mEdtHour3, mEdtMinute3, mEdtDay4, mEdtHour4, mEdtMinute4 };
			// One byte per field, in the array order above, so the count is byte 0 and group n's
			// day, hour and minute follow it.
			byte[] bytes = new byte[fields.length];
			try {
				// The first field that fails to parse aborts the whole loop and nothing is
				// returned.
				for (int i = 0; i < fields.length; i++)
					bytes[i] = (byte) Integer.parseInt(fields[i].getText().toString().trim());
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.msg_invalid_value, Toast.LENGTH_SHORT).show();
				break;
			}
			Intent intent = new Intent();

			intent.putExtra("ResultStr", HexUtil.encodeHexStr(bytes));
			// RESULT_OK is set only after all 13 fields have parsed.
			setResult(RESULT_OK, intent);
			finish();
			break;

		case R.id.meterparam_cancel:
			finish();
			break;
		default:
			break;
		}		
	}	
}
