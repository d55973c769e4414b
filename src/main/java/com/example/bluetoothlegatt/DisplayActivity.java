/*
 * Shows the caption_01 text from the starting intent with a single cancel button, which closes the
 * screen without setting a result.
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class DisplayActivity extends Activity implements View.OnClickListener {
	
	private TextView mInputCaption1;

	private Button mCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_display);

		mCancel = (Button) findViewById(R.id.input_cancel);
		mCancel.setOnClickListener(this);
		
		mInputCaption1 = (TextView) findViewById(R.id.inputcaption1);
		
		Intent intent1 = getIntent();

		mInputCaption1.setText(intent1.getStringExtra("caption_01"));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId())
		{
			case R.id.input_cancel:
				finish();
				break;
			default:
				break;
		}
	}


}
