/*
 * Lets the user edit the server address and port held in Myapplication and saves them on OK.
 * initViews shows the current values. saveparamip stores the typed IP unchanged along with the
 * parsed port, then calls Myapplication.saveparams. Exit closes without saving.
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class ConfigActivity extends Activity {
	protected static final int SUCCESS = 1;
	public final static String TAG = "ConfigActivity";
	private Button btnok;
	private Button btnexit;
	private EditText edtserverip;
	private EditText edtserverport;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_config);
		initViews();
		btnok.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	saveparamip("SP");
		    	finish();
		    }
		});
		
		btnexit.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	finish();
		    }
		});
	}
	
	private void saveparamip(String value)
    {
		// Fallback when the port field is empty or not a number: "abc" saves 7119, not the
		// previous port.
		int tmpport = 7119;
		try
		{
			tmpport = Integer.parseInt(edtserverport.getText().toString());
		}
		catch(NumberFormatException e){}
		// The IP text is stored exactly as typed, with no format check.
		Myapplication.setserverip(edtserverip.getText().toString());
		Myapplication.setserverport(tmpport);
  		Myapplication.saveparams(getApplicationContext());
    }
	
	public void initViews()
	{
		btnok = (Button)this.findViewById(R.id.config_ok);
		btnexit = (Button)this.findViewById(R.id.config_exit);
		edtserverip = (EditText)this.findViewById(R.id.et_config_Id_P);
		edtserverport = (EditText)this.findViewById(R.id.et_config_charge_id);
		edtserverip.setText(Myapplication.getserverip());
		edtserverport.setText(String.valueOf(Myapplication.getserverport()));
	}
}
