/*
 * Collects a read schedule from the form and returns it as an 8-byte frame, hex-encoded by
 * HexUtil.encodeHexStr under extra "value_01". The spinner sets mstyle to the chosen position,
 * defaulting to 5. OK writes mstyle, the time field, a real-time flag, a constant 4, interval hour
 * and minute, then upload day and hour, in that order. A field that fails to parse shows a message
 * and leaves the screen open; Cancel finishes without setting a result.
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class ReadCfgActivity extends Activity implements View.OnClickListener{

	private Button mOk, mCancel;
	private EditText mEdtIntervalHour,mEdtIntervalMinute,mEdtUploadIntervalDay,mEdtUploadIntervalHour,mTime; 
	private CheckBox chkRealTime;
	private Spinner spinnertext;
	private ArrayAdapter<String> adapter;
	private List<String> list = new ArrayList<String>();
	/**
	 * Schedule style byte, the spinner position 0 to 5; starts at 5, the last of the six entries.
	 */
	private byte mstyle = 5;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_readcfg);

		mOk = (Button) findViewById(R.id.meterparam_ok);
		mCancel = (Button) findViewById(R.id.meterparam_cancel);
		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		mEdtIntervalHour = (EditText) findViewById(R.id.edt_intervalhour);
		mEdtIntervalMinute = (EditText) findViewById(R.id.edt_intervalminute);
		mEdtUploadIntervalDay = (EditText) findViewById(R.id.edt_uploadintervalday);
		mEdtUploadIntervalHour = (EditText) findViewById(R.id.edt_uploadintervalhour);
		chkRealTime = (CheckBox) findViewById(R.id.chk_schedule_realtime);
		mTime = (EditText) findViewById(R.id.edt_schedule_time);
		
		initspinner();		
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.meterparam_ok:

			Intent intent = new Intent();
			// 8-byte schedule frame, returned as a hex string
			byte[] bytes = new byte[8];
			int ibyteindex = 0;
				
			bytes[ibyteindex++] = mstyle;
			try {
				// Each value is cast to byte, keeping only the low 8 bits: 300 becomes 44 and -1
				// becomes 0xFF.
				bytes[ibyteindex++] = (byte)Integer.parseInt(mTime.getText().toString());
				// Byte 2 is 0 when real time is checked and 1 otherwise.
				if (chkRealTime.isChecked())
				{
					bytes[ibyteindex++] = 0;
				}
				else
				{
					bytes[ibyteindex++] = 1;
				}

				// Byte 3 is always the constant 4.
				bytes[ibyteindex++] = 4;
				bytes[ibyteindex++] = (byte)Integer.parseInt(mEdtIntervalHour.getText().toString());
				bytes[ibyteindex++] = (byte)Integer.parseInt(mEdtIntervalMinute.getText().toString());


				bytes[ibyteindex++] = (byte)Integer.parseInt(mEdtUploadIntervalDay.getText().toString());
				bytes[ibyteindex++] = (byte)Integer.parseInt(mEdtUploadIntervalHour.getText().toString());
			} catch (NumberFormatException e) {
				Toast.makeText(this, R.string.msg_invalid_value, Toast.LENGTH_SHORT).show();
				break;
			}
			
			intent.putExtra("value_01",  HexUtil.encodeHexStr(bytes));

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
	
	
	private void initspinner()
	{
		// Reset to 5 before the adapter is set, so setSelection picks the sixth entry until the
		// user changes it.
		mstyle = 5;
		list.add("间隔");
		list.add("小时");
		list.add("日");
		list.add("间隔2");
		list.add("间隔3");
		list.add("间隔4");
		spinnertext = (Spinner) this.findViewById(R.id.schspinner1);
		adapter = new ArrayAdapter<String>(ReadCfgActivity.this,android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 	
		spinnertext.setAdapter(adapter);
		
		spinnertext.setSelection(mstyle);
		spinnertext.setOnItemSelectedListener(new        AdapterView.OnItemSelectedListener()      
        {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int pos, long id) {
                // The position is stored as a byte and sent as the first frame byte.
                mstyle = (byte)pos;
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                
            }
        });
      spinnertext.setOnTouchListener(new        View.OnTouchListener()      
      {

          @Override
          public boolean onTouch(View v, MotionEvent event) {
              v.setVisibility(View.VISIBLE);
              v.performClick();
              // Returning false leaves the touch to the spinner, so its drop-down still opens.
              return false;
          }
      });  
      spinnertext.setOnFocusChangeListener(new        View.OnFocusChangeListener()      
      {

          @Override
          public void onFocusChange(View v, boolean hasFocus) {
              v.setVisibility(View.VISIBLE);
          }
      });  

	}
	
}
