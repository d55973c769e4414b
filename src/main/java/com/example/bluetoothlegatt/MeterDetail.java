/*
 * Shows every field of a meter object, passed in the "meter_data" serializable extra, as read-only
 * text. onCreate binds each TextView, uses the "isdebug" extra to decide whether the extra debug
 * field is visible, then copies the getters' values across. The meter extra is required: if it is
 * absent, tmpMeter is null and the first getter call throws.
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class MeterDetail extends Activity {
	private TextView mDetailaddress;
	private TextView mDetailrssi;
	private TextView mDetailversion;
	private TextView mDetaillasttime;
	private TextView mDetailtipstatus;
	private TextView mDetailton;
	private TextView mDetailrxfreq;
	private TextView mDetailbatv;	
	private TextView mDetailwaittime;
	private TextView mDetailpinstatus;
	private TextView mDetaillogintime;
	private TextView mDetailmsgcount;
	private TextView mDetailPressure;
	private TextView mDetailRate;
	private TextView mDetailOther;

	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_meter_detail);
		mDetailaddress = (TextView) findViewById(R.id.tv_detail_address);
		mDetailrssi = (TextView) findViewById(R.id.tv_detail_rssi);
		mDetailversion = (TextView) findViewById(R.id.tv_detail_version);
		mDetaillasttime = (TextView) findViewById(R.id.tv_detail_lasttime);
		mDetailtipstatus = (TextView) findViewById(R.id.tv_detail_tipstatus);
		mDetailton = (TextView) findViewById(R.id.tv_detail_ton);
		mDetailrxfreq = (TextView) findViewById(R.id.tv_detail_rxfreq);
		mDetailbatv = (TextView) findViewById(R.id.tv_detail_batv);
		mDetailwaittime = (TextView) findViewById(R.id.tv_detail_waittime);
		mDetailpinstatus = (TextView) findViewById(R.id.tv_detail_pinstatus);
		mDetaillogintime = (TextView) findViewById(R.id.tv_detail_logintime);
		mDetailmsgcount = (TextView) findViewById(R.id.tv_detail_msgcount);
		mDetailPressure = (TextView) findViewById(R.id.tv_detail_pressure);
		mDetailRate = (TextView) findViewById(R.id.tv_detail_rate);
		mDetailOther = (TextView) findViewById(R.id.tv_detail_other);
		//调试信息显示标识位，如果未获取到标识位，默认为显示
		Intent intent = getIntent();
		// A missing extra defaults to true, so callers that never set it get the debug field
		// shown; false makes it INVISIBLE, which still keeps its layout space.
		boolean bdebug = intent.getBooleanExtra("isdebug", true);
		if (bdebug)
			mDetailOther.setVisibility(View.VISIBLE);
		else
			mDetailOther.setVisibility(View.INVISIBLE);
		
		// The cast requires the extra to have been stored as a meter; any other Serializable type
		// throws ClassCastException here.
		meter tmpMeter = (meter) intent.getSerializableExtra("meter_data");

		mDetailaddress.setText(tmpMeter.getAddress());
		mDetailrssi.setText(tmpMeter.getRssi());
		mDetailversion.setText(tmpMeter.getVersion());
		mDetaillasttime.setText(tmpMeter.getTime());
		mDetailtipstatus.setText(tmpMeter.getTip());
		mDetailton.setText(tmpMeter.getTon());
		// Version "13", compared ignoring case, only relabels the tons row; the value shown under
		// it is still getTon().
		if (tmpMeter.getVersion().equalsIgnoreCase("13"))
		{
			TextView mTextton = (TextView) findViewById(R.id.label_detail_systons);
			mTextton.setText("Remains Money(fen):");
		}
		mDetailrxfreq.setText(tmpMeter.getRxFreq());
		mDetailbatv.setText(tmpMeter.getBatv());
		mDetailwaittime.setText(tmpMeter.getWaitTime());
		mDetailpinstatus.setText(tmpMeter.getPinStatus());
		mDetaillogintime.setText(tmpMeter.getLoginTime());
		mDetailmsgcount.setText(tmpMeter.getMsgCount());
		mDetailPressure.setText(tmpMeter.getPressure());
		// Rate and other go through String.valueOf, so their shown text is whatever that
		// conversion produces rather than a value set directly.
		mDetailRate.setText(String.valueOf(tmpMeter.getRate()));
		mDetailOther.setText(String.valueOf(tmpMeter.getOther()));
	}
}
