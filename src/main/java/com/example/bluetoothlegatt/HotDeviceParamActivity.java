/*
 * Builds an 18-byte parameter command from checkboxes, number fields and two date pickers, and
 * returns it hex-encoded to the caller as "value_01". onCreate sets defaults for every field. The
 * date buttons open pickers that update both the shown date text and the numeric year, month and
 * day fields, and OK then reads those fields and the form into the frame. The frame is returned
 * only if at least one command item is ticked; otherwise the screen stays open with a toast.
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class HotDeviceParamActivity extends Activity implements View.OnClickListener
{
	private CheckBox mchktipaperture;
	private EditText mEdtAperture;
	private CheckBox mchktipsumtime;
	private EditText mEdtSumTime;
	private CheckBox mchktipstartmotion;
	private CheckBox mchktipmotion;
	private CheckBox mchktipusingdate;
	private TextView mtvstarttime;
	private TextView mtvstoptime;
	
	/**
	 * Display text for the start date; the three ints below hold the same date in the form that is
	 * packed into the frame.
	 */
	private String mstartdate;
	private int mstartdateyear;
	private int mstartdatemonth;
	private int mstartdateday;
	
	private String mstopdate;
	private int mstopdateyear;
	private int mstopdatemonth;
	private int mstopdateday;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_hotdevice_param);
		findViewById(R.id.btn_tip_ok).setOnClickListener(this);
		findViewById(R.id.btn_tip_cancel).setOnClickListener(this);
		findViewById(R.id.btn_tip_starttime).setOnClickListener(this);
		findViewById(R.id.btn_tip_stoptime).setOnClickListener(this);
		mEdtAperture = (EditText) findViewById(R.id.edt_tip_aperture);
		mEdtSumTime = (EditText) findViewById(R.id.edt_tip_sumtime);
		mchktipstartmotion = (CheckBox) findViewById(R.id.chk_tip_startmotion);
		mchktipaperture = (CheckBox) findViewById(R.id.chk_tip_aperture);
		mchktipsumtime = (CheckBox) findViewById(R.id.chk_tip_sumtime);
		mchktipmotion = (CheckBox) findViewById(R.id.chk_tip_motion);
		mchktipusingdate = (CheckBox) findViewById(R.id.chk_tip_usingdate);
		mtvstarttime = (TextView) findViewById(R.id.tv_tip_starttime);
		mtvstoptime = (TextView) findViewById(R.id.tv_tip_stoptime);
		
		mtvstarttime.setOnClickListener(this);
		mtvstoptime.setOnClickListener(this);
		
		mEdtAperture.setText("90");
		mEdtSumTime.setText("120");
		mchktipstartmotion.setChecked(false);
		mchktipaperture.setChecked(false);
		mchktipsumtime.setChecked(false);
		mchktipmotion.setChecked(false);
		mchktipusingdate.setChecked(false);
		mstartdate = "2023-01-01";
		mtvstarttime.setText(mstartdate);
		mstopdate = "2024-01-01";
		mtvstoptime.setText(mstopdate);
		
		// Years are stored as offsets from 2000, days as zero-based
		mstartdateyear = 23;
		mstartdatemonth = 0;
		mstartdateday = 0;
		
		mstopdateyear = 24;
		mstopdatemonth = 0;
		mstopdateday = 0;
	    
	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
        case R.id.btn_tip_ok:
        	Intent intent = new Intent();
        	boolean tmpchk = false;
        	int tmpvalue ;

        	// Bytes 0-1 are a fixed header, 2-5 are left zero, 6 is aperture, 7 is motion mode,
        	// 8-9 are sum time, 10-13 are the start date and 14-17 are the stop date. Java
        	// zero-fills every byte that is not written.
        	byte[] tmparray = new byte[18];
      	  
        	tmparray[0] = 0x5a;
        	tmparray[1] = 0x12;
			
        	try {
	        	// tmpchk records whether any item was ticked, and every ticked branch sets it.
	        	if(mchktipaperture.isChecked() == true)
	        	{
	        		tmpvalue= Integer.parseInt(mEdtAperture.getText().toString());
	        		tmpchk = true;
					// Only the low 8 bits are kept: the default 90 becomes 0x5A, while 300 would
					// become 44.
					tmparray[6] = (byte) tmpvalue;
	        	}else
	        	{
	        		tmparray[6] = 0x00 ;
	        	}
        	
	        	if(mchktipsumtime.isChecked() == true)
	        	{
	        		tmpvalue= Integer.parseInt(mEdtSumTime.getText().toString());
	        		tmpchk = true;
					// Sum time is big-endian over two bytes: the default 120 gives 0x00 0x78, and
					// 300 gives 0x01 0x2C.
					tmparray[8] = (byte) (tmpvalue/256);
					tmparray[9] = (byte) (tmpvalue%256);
	        	}else
	        	{
	        		tmparray[8] = 0x00 ;
					tmparray[9] = 0x00 ;
	        	}
        	} catch (NumberFormatException e) {
        		// A bad number in either ticked field abandons the whole frame and leaves the
        		// activity open.
        		Toast.makeText(HotDeviceParamActivity.this, R.string.msg_invalid_value, Toast.LENGTH_SHORT).show();
        		break;
        	}
        	
        	if(mchktipmotion.isChecked() == true)
        	{
        		tmpchk = true;
				// The motion mode byte is 0 when motion is off, 1 when it is on without start
				// motion, and 2 when both are ticked. Start motion alone has no effect.
				if(mchktipstartmotion.isChecked() == true)
				{
					tmparray[7] = 0x02;
				}else
				{
					tmparray[7] = 0x01;
				}
        	}else
        	{
        		tmparray[7] = 0x00; 
        	}
        	
        	// With the date box unticked, bytes 10-17 stay zero.
        	if(mchktipusingdate.isChecked()== true)
        	{
        		tmpchk = true;
        		tmparray[10] = (byte) mstartdateyear;
        		tmparray[11] = (byte) mstartdatemonth;
        		tmparray[12] = (byte) mstartdateday;
        		tmparray[13] = 0x00; 
        		
        		tmparray[14] = (byte) mstopdateyear;
        		tmparray[15] = (byte) mstopdatemonth;
        		tmparray[16] = (byte) mstopdateday;
        		tmparray[17] = 0x00; 
        	
        	}
        	// Without any ticked item the frame would carry only the header, so it is refused with
        	// a toast.
        	if(tmpchk )
        	{
        		intent.putExtra("value_01",HexUtil.encodeHexStr(tmparray, true));
            	setResult(Activity.RESULT_OK, intent);
            	finish();
        	}else
        	{
        		Toast.makeText(HotDeviceParamActivity.this, "未选择命令项", Toast.LENGTH_SHORT).show();
        	}
            break;
        case R.id.btn_tip_cancel:
        	finish();
            break;
        case R.id.btn_tip_starttime:
        	// The picker opens on the stored start date, converted back to a calendar year and a
        	// one-based day; e.g. stored 23/0/0 opens on 2023-01-01.
        	DatePickerDialog datePicker = new DatePickerDialog(
					this,
					// 绑定监听器
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							// The picker's month is zero-based, so the text adds 1 while the
							// stored month keeps the zero-based value. Picking 2023-03-15 shows
							// "2023-03-15" and stores 23, 2, 14.
							mstartdate = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
							mtvstarttime.setText(mstartdate);
							mstartdateyear = year - 2000;
							mstartdatemonth = monthOfYear ;
							mstartdateday = dayOfMonth - 1;
						}

					}
			// 设置初始日期
					, mstartdateyear + 2000, mstartdatemonth, mstartdateday + 1);
			datePicker.show();
            break;
        case R.id.btn_tip_stoptime:
        	 // The same round trip as for the start date, applied to the stop date fields.
        	 datePicker = new DatePickerDialog(
					this,
					// 绑定监听器
					new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							mstopdate = String.format("%04d-%02d-%02d", year, monthOfYear + 1, dayOfMonth);
							mtvstoptime.setText(mstopdate);
							mstopdateyear = year - 2000;
							mstopdatemonth = monthOfYear ;
							mstopdateday = dayOfMonth - 1;
						}

					}
			// 设置初始日期
					, mstopdateyear + 2000, mstopdatemonth, mstopdateday + 1);
			datePicker.show();
            break;
        default:
            break;
    }
	}

}
