/*
 * Lets the user edit network and reader settings and hands them back to the calling activity as
 * Intent extras. onCreate fills the fields from the launching Intent's "Ip" and "Port" extras and
 * from Myapplication getters, and each spinner listener copies the chosen position into a field.
 * Pressing OK checks the frame length and port, then packs server IP, port, profile id, http
 * scheme, read data type, old device type, scan frequency and frame length into a result Intent
 * and finishes with RESULT_OK. Cancel finishes without setting a result, and nothing is written
 * back to Myapplication here, so the caller must apply the returned values.
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

public class NetCfgActivity extends Activity implements View.OnClickListener{

	private Button mOk, mCancel;
	private EditText mServerPort, msendFramelen; 
	private Spinner spnReaddatatype,spncompany,spnolddevicetype,spnscanfreq,spnserverip; 
	private String[] mreaddatatypes,molddevicetypes,mcompanynames;
	private String[] mserveripary;
    /**
     * Index into mserveripary of the chosen server; the spinner listener keeps it current, and OK
     * uses it to look up the address string.
     */
    private int mserveripindex;


	private CheckBox mchkIsSSL;
	
    /**
     * Spinner positions seeded from Myapplication and overwritten by the matching listener; they
     * are returned as plain indexes, not item text.
     */
    private int mreaddatatype,molddevicetype,mscanfreq,mprofileid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_netcfg);
		

		mOk = (Button) findViewById(R.id.meterparam_ok);
		mCancel = (Button) findViewById(R.id.meterparam_cancel);

		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);

		msendFramelen = (EditText) findViewById(R.id.edt_sendFrame_len);
        mServerPort = (EditText) findViewById(R.id.edt_server_port1);
		mchkIsSSL = (CheckBox) findViewById(R.id.chk_is_ssl);
		
		
		Intent intent= getIntent(); 

		msendFramelen.setText(String.valueOf(Myapplication.getsendframelength()));
		mServerPort.setText(String.valueOf(intent.getIntExtra("Port",0)));

		
		

		String httphead = Myapplication.gethttphead();
        mchkIsSSL.setChecked(httphead.equalsIgnoreCase("https://"));


		mprofileid = Myapplication.getprofileid();

		mreaddatatype = Myapplication.getreaddatatype();
		
		molddevicetype = Myapplication.getolddevicetype();
		
		mscanfreq = Myapplication.getscanfreq();
		
		spncompany = (Spinner)findViewById(R.id.spin_companyname);
		mcompanynames = getResources().getStringArray(R.array.aryreaddatatype);
		spncompany.setSelection(mprofileid);

		spncompany.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){


			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				mprofileid = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});		
		
		
		
		
		spnReaddatatype = (Spinner)findViewById(R.id.spin_readdatatype);
		mreaddatatypes = getResources().getStringArray(R.array.aryreaddatatype);
		spnReaddatatype.setSelection(mreaddatatype);

		spnReaddatatype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){


			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				mreaddatatype = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});		

		spnolddevicetype = (Spinner)findViewById(R.id.spin_olddevicetype);
		molddevicetypes = getResources().getStringArray(R.array.aryolddevicetype);
		spnolddevicetype.setSelection(molddevicetype);

		spnolddevicetype.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				molddevicetype = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});	

		
		spnscanfreq = (Spinner)findViewById(R.id.spin_scanfreq);
		spnscanfreq.setSelection(mscanfreq);

		spnscanfreq.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				mscanfreq = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});	




		spnserverip = (Spinner)findViewById(R.id.spin_serverip);
		mserveripary = getResources().getStringArray(R.array.serveripary);
		// The "Ip" extra is matched by exact string equality; a missing extra or an address not in
		// the array gives -1 and falls back to the first entry, so OK then returns that entry.
		mserveripindex=findStringPosition(mserveripary,intent.getStringExtra("Ip"));
		if (mserveripindex<0)
		{
			mserveripindex=0;
		}
		
		spnserverip.setSelection(mserveripindex);

		spnserverip.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){


			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				mserveripindex = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}});	




		
	}
	
	/**
	 * Linear search that returns the first index whose element equals targetString, or -1; a null
	 * target never matches because equals(null) is false, and the elements themselves must be
	 * non-null.
	 */
	private int findStringPosition(String[] stringArray, String targetString) {
	    for (int i = 0; i < stringArray.length; i++) {
	        if (stringArray[i].equals(targetString)) {
	            return i; // 返回匹配到的字符串位置
	        }
	    }
	    return -1; // 如果没有找到匹配的字符串，返回-1
	}	
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.meterparam_ok:

			Intent intent = new Intent();

			int sendframelength = Myapplication.getsendframelength();
			String strbuf = msendFramelen.getText().toString();
		    // An empty field only shows a hint and keeps the screen open without returning
		    // anything.
		    if(strbuf.equalsIgnoreCase(""))
			{
		    	 Toast.makeText(this, "please input 40 or 68",Toast.LENGTH_LONG).show();
				break;
			}
			sendframelength = Integer.parseInt(strbuf);
			// Only 68 is kept as typed; any other number becomes 40, e.g. 50 gives 40 and 68 stays
			// 68.
			if (sendframelength!=68)
			{
				sendframelength = 40;
			}
			
			
			// The address comes from the array by the tracked index, not from the spinner view.
			String server_Ip = mserveripary[mserveripindex];
	        int server_port;
	        try {
	        	// Text that is not a number shows a message and keeps the screen open; any int,
	        	// including 0 or a negative value, is passed through.
	        	server_port = Integer.valueOf(mServerPort.getText().toString());
	        } catch (NumberFormatException e) {
	        	Toast.makeText(this, R.string.msg_invalid_value, Toast.LENGTH_LONG).show();
	        	break;
	        }

			intent.putExtra("Ip", server_Ip);
			intent.putExtra("Port", server_port);			
			intent.putExtra("profileid", mprofileid);
	        if (mchkIsSSL.isChecked())
	        {
				intent.putExtra("httphead","https://");
	        }
	        else
	        {
				intent.putExtra("httphead","http://");
	        }	    
			intent.putExtra("readdatatype", mreaddatatype);
			intent.putExtra("olddevicetype", molddevicetype);
			intent.putExtra("scanfreq", mscanfreq);
			intent.putExtra("sendframelength", sendframelength);

			// RESULT_OK is set only on this path, after both fields have parsed.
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
