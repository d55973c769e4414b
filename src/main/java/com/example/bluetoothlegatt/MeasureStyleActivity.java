/*
 * Lets the user pick upload-alert options and a measure style, then returns them to the caller
 * with RESULT_OK as two int extras, "alertupload" and "measurestyle". The spinner listener keeps
 * mmeasurestyle in step with the current selection, and the OK handler reads it together with the
 * checkboxes. Cancel finishes without setting a result.
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

public class MeasureStyleActivity extends Activity implements View.OnClickListener {
	private Button 		mOk;
	private Button 		mCancel;
	private CheckBox 	mchkExceptUpload,mchkAttackUpload,mchkAutoCloseTip;
	private CheckBox 	mchkAlertUp,mchkMeasureStyle;
	private Spinner 	spnMeasurestyle;
	/**
	 * Spinner position last reported by the listener; starts at 0 to match the initial selection.
	 */
	private int 		mmeasurestyle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_measurestyle);
		mOk = (Button) findViewById(R.id.measurestyle_ok);
		mCancel  = (Button) findViewById(R.id.measurestyle_cancel);
		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		mchkExceptUpload = (CheckBox) findViewById(R.id.chk_except_upload);
		mchkAttackUpload = (CheckBox) findViewById(R.id.chk_attack_upload);
		mchkAutoCloseTip = (CheckBox) findViewById(R.id.chk_autoclosetip);
		
		mchkAlertUp = (CheckBox) findViewById(R.id.chk_alertup);
		mchkMeasureStyle = (CheckBox) findViewById(R.id.chk_measurestyle);
		mmeasurestyle = 0;
		spnMeasurestyle = (Spinner)findViewById(R.id.spin_measurestyle);
		spnMeasurestyle.setSelection(mmeasurestyle);
		spnMeasurestyle.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				mmeasurestyle = pos;
			}

			public void onNothingSelected(AdapterView<?> arg0) {
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.measurestyle_ok:
				Intent intent = new Intent();
				// 0xff in either extra means the matching master checkbox was off; otherwise the
				// value is built from the sub-options.
				int nval = 0xff;
				// The three sub-option boxes count only when the alert box is checked; e.g.
				// exception and auto-close checked gives 0x01|0x10 = 0x11 (17).
				if (mchkAlertUp.isChecked()) {
					nval = 0;
					if (mchkExceptUpload.isChecked())
						nval |= 0x01;
					if (mchkAttackUpload.isChecked())
						nval |= 0x02;
					if (mchkAutoCloseTip.isChecked())
						nval |= 0x10;				
				}
				intent.putExtra("alertupload", nval);
				
				nval = 0xff;
				if (mchkMeasureStyle.isChecked()) {
					// The spinner position is doubled, so position 2 is sent as 4.
					nval = mmeasurestyle * 2;					
				}
				intent.putExtra("measurestyle", nval);
				
				setResult(Activity.RESULT_OK, intent);
				this.finish();
				break;
			case R.id.measurestyle_cancel:
				this.finish();
				break;
		}  
	}	
}
