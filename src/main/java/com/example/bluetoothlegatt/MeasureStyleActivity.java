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
	private CheckBox 	m1,m2,m3;
	private CheckBox 	g1,g2;
	private Spinner 	spnMeasurestyle;
	private int 		mmeasurestyle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_measurestyle);
		mOk = (Button) findViewById(R.id.measurestyle_ok);
		mCancel  = (Button) findViewById(R.id.measurestyle_cancel);
		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		m1 = (CheckBox) findViewById(R.id.chk_except_upload);
		m2 = (CheckBox) findViewById(R.id.chk_attack_upload);
		m3 = (CheckBox) findViewById(R.id.chk_autoclosetip);
		
		g1 = (CheckBox) findViewById(R.id.chk_alertup);
		g2 = (CheckBox) findViewById(R.id.chk_measurestyle);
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
				int nval = 0xff;
				if (g1.isChecked()) {
					nval = 0;
					if (m1.isChecked())
						nval |= 0x01;
					if (m2.isChecked())
						nval |= 0x02;
					if (m3.isChecked())
						nval |= 0x10;				
				}
				intent.putExtra("alertupload", nval);
				
				nval = 0xff;
				if (g2.isChecked()) {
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
