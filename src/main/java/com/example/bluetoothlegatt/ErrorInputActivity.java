/*
 * Shows a caption and value supplied by the caller next to two free-text fields, real data and
 * memo, and on OK returns all three as result extras. The launching intent provides "caption_01",
 * "value_01" and the window title "valtitle".
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class ErrorInputActivity extends Activity implements View.OnClickListener{
	
	private Button mOk;
	private Button mCancel;
	private EditText mInputrealdata;
	private EditText mInputmemo;
	private TextView mInputCaption1;
	private EditText mInputValue1;
   
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_errorinput);
		mOk = (Button) findViewById(R.id.input_ok);
		mCancel = (Button) findViewById(R.id.input_cancel);
		mOk.setOnClickListener(this);
		mCancel.setOnClickListener(this);
		mInputCaption1 = (TextView) findViewById(R.id.inputcaption1);
		mInputValue1 = (EditText) findViewById(R.id.inputvalue1);
	    // The value cannot take focus, so the user cannot type into it and OK returns it as it
	    // arrived.
	    mInputValue1.setFocusable(false);
		Intent intent = getIntent();
		mInputCaption1.setText(intent.getStringExtra("caption_01"));
		mInputValue1.setText(intent.getStringExtra("value_01"));
		
		mInputrealdata = (EditText) findViewById(R.id.input_realdata);
		mInputmemo = (EditText) findViewById(R.id.input_memo);
		setTitle(intent.getStringExtra("valtitle"));
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId()) {
        case R.id.input_ok:
        	Intent intent = new Intent();
        	String tmpstr ;
        	tmpstr = mInputValue1.getText().toString();
        	// "value_01" echoes the shown value, while "value_realdata" and "value_memo" carry the
        	// typed text, which is an empty string if left blank.
        	intent.putExtra("value_01",tmpstr);
        	tmpstr = mInputrealdata.getText().toString();
        	intent.putExtra("value_realdata",tmpstr);
        	tmpstr = mInputmemo.getText().toString();
        	intent.putExtra("value_memo",tmpstr);
        	setResult(Activity.RESULT_OK, intent);
        	finish();
            break;
        case R.id.input_cancel:
        	// No result is set, so the caller receives RESULT_CANCELED.
        	finish();
            break;
        default:
            break;
    }
	}

}
