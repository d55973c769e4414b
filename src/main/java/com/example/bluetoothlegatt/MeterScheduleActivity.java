/*
 * Collects up to four day/hour/minute schedule entries and returns them as one string in the
 * "value_01" extra. A row counts only if its checkbox is ticked. OK packs the ticked rows, in
 * order, into a 13-byte buffer behind a leading count byte, passes the buffer to
 * HexUtil.encodeHexStr and finishes with RESULT_OK. Cancel finishes with no result.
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

public class MeterScheduleActivity extends Activity implements View.OnClickListener {
	private Button 		mOk;
	private Button 		mCancel;
	private CheckBox 	mchkParam1;
	private CheckBox 	mchkParam2;
	private CheckBox 	mchkParam3;
	private CheckBox 	mchkParam4;
	private EditText 	mDay1;
	private EditText 	mDay2;
	private EditText 	mDay3;
	private EditText 	mDay4;
	private EditText 	mHour1;
	private EditText 	mHour2;
	private EditText 	mHour3;
	private EditText 	mHour4;
	private EditText 	mMinute1;
	private EditText 	mMinute2;
	private EditText 	mMinute3;
	private EditText 	mMinute4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_meter_schedule);
		mOk = (Button) findViewById(R.id.meterschedule_ok);
		mCancel  = (Button) findViewById(R.id.meterschedule_cancel);
		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		
		mDay1 	= (EditText) findViewById(R.id.edt_msday1);
		mDay2 	= (EditText) findViewById(R.id.edt_msday2);
		mDay3 	= (EditText) findViewById(R.id.edt_msday3);
		mDay4 	= (EditText) findViewById(R.id.edt_msday4);
		mHour1 	= (EditText) findViewById(R.id.edt_mshour1);
		mHour2 	= (EditText) findViewById(R.id.edt_mshour2);
		mHour3 	= (EditText) findViewById(R.id.edt_mshour3);
		mHour4 	= (EditText) findViewById(R.id.edt_mshour4);
		mMinute1 	= (EditText) findViewById(R.id.edt_msminute1);
		mMinute2 	= (EditText) findViewById(R.id.edt_msminute2);
		mMinute3 	= (EditText) findViewById(R.id.edt_msminute3);
		mMinute4 	= (EditText) findViewById(R.id.edt_msminute4);
		
		mchkParam1 	= (CheckBox) findViewById(R.id.chk_schedule_param1);
		mchkParam2 	= (CheckBox) findViewById(R.id.chk_schedule_param2);
		mchkParam3 	= (CheckBox) findViewById(R.id.chk_schedule_param3);
		mchkParam4 	= (CheckBox) findViewById(R.id.chk_schedule_param4);		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.meterschedule_ok:
				String strv;
				Intent intent = new Intent();
				// Count of rows written so far; it also picks the slot, since each row's data goes
				// at nIdx*3+1 through nIdx*3+3.
				int nIdx = 0;
				// One count byte plus three bytes for each of at most four rows: 1 + 4*3 = 13.
				// Slots left over when fewer rows are ticked stay zero.
				byte[] aryMSchedule = new byte[13];
				try {
					// Ticked rows are packed with no gaps: if only rows 2 and 4 are ticked, row 2
					// fills bytes 1-3, row 4 fills bytes 4-6, and byte 0 becomes 2.
					if (mchkParam1.isChecked()) {
						// The parsed int is narrowed to a byte, keeping its low 8 bits; e.g. 200
						// is stored as -56, which has the bit pattern 0xC8.
						aryMSchedule[nIdx*3+1] = (byte)Integer.parseInt(mDay1.getText().toString());
						aryMSchedule[nIdx*3+2] = (byte)Integer.parseInt(mHour1.getText().toString());
						aryMSchedule[nIdx*3+3] = (byte)Integer.parseInt(mMinute1.getText().toString());
						nIdx++;
					}
					if (mchkParam2.isChecked()) {
						aryMSchedule[nIdx*3+1] = (byte)Integer.parseInt(mDay2.getText().toString());
						aryMSchedule[nIdx*3+2] = (byte)Integer.parseInt(mHour2.getText().toString());
						aryMSchedule[nIdx*3+3] = (byte)Integer.parseInt(mMinute2.getText().toString());
						nIdx++;
					}
					if (mchkParam3.isChecked()) {
						aryMSchedule[nIdx*3+1] = (byte)Integer.parseInt(mDay3.getText().toString());
						aryMSchedule[nIdx*3+2] = (byte)Integer.parseInt(mHour3.getText().toString());
						aryMSchedule[nIdx*3+3] = (byte)Integer.parseInt(mMinute3.getText().toString());
						nIdx++;
					}
					if (mchkParam4.isChecked()) {
						aryMSchedule[nIdx*3+1] = (byte)Integer.parseInt(mDay4.getText().toString());
						aryMSchedule[nIdx*3+2] = (byte)Integer.parseInt(mHour4.getText().toString());
						aryMSchedule[nIdx*3+3] = (byte)Integer.parseInt(mMinute4.getText().toString());
						nIdx++;
					}
				} catch (NumberFormatException e) {
					// One bad field in any ticked row discards the whole result, including rows
					// already parsed, and the screen stays open.
					Toast.makeText(this, R.string.msg_invalid_value, Toast.LENGTH_SHORT).show();
					break;
				}
				// Written last because the count is known only after every row has been checked.
				aryMSchedule[0] = (byte)nIdx;

				strv = HexUtil.encodeHexStr(aryMSchedule);
				intent.putExtra("value_01", 		strv);
				setResult(Activity.RESULT_OK, intent);
				this.finish();
				break;
			case R.id.meterschedule_cancel:
				this.finish();
				break;
		}  
	}	
}
