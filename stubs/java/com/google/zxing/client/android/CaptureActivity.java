/*
 * Stand-in for the camera barcode scanner (com.google.zxing.client.android.CaptureActivity), which no
 * package registry serves. No camera: the code is typed into a text field, and OK returns it the way the
 * scanner returns a scan (RESULT_OK, extra "result"). Views are made in code, no resources.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CaptureActivity extends Activity {

	private EditText mCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mCode = new EditText(this);
		mCode.setHint("code");
		Button ok = new Button(this);
		ok.setText("OK");
		ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("result", mCode.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		layout.addView(mCode);
		layout.addView(ok);
		setContentView(layout);
	}
}
