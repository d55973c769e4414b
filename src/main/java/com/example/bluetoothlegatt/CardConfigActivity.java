/*
 * Edits three application-wide switches with checkboxes and saves them on OK. initViews loads each
 * checkbox from Myapplication, treating any value above 0 as on. saveparams writes each back as 1
 * or 0 and then calls Myapplication.saveparams. Exit closes without writing.
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class CardConfigActivity extends Activity {
	protected static final int SUCCESS = 1;
	public final static String TAG = "CardConfigActivity";
	private Button btnok;
	private Button btnexit;
	private CheckBox mchkmoney;
	private CheckBox mchkotherop;
	private CheckBox mchkfirstcharge;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cardconfig);
		initViews();
		btnok.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	saveparams("SP");
		    	finish();
		    }
		});
		
		btnexit.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	finish();
		    }
		});
	}
	
	private void saveparams(String value)
    {
		// Values are normalised to 1 or 0, so a stored value such as 2 is saved back as 1 once OK
		// is pressed.
		if(mchkmoney.isChecked())
			Myapplication.setismoneywm(1);
		else
			Myapplication.setismoneywm(0);
		if(mchkotherop.isChecked())
			Myapplication.setisotherop(1);
		else
			Myapplication.setisotherop(0);
		if(mchkfirstcharge.isChecked())
			Myapplication.setisfirstcharge(1);
		else
			Myapplication.setisfirstcharge(0);
  		// Runs after all three setters, so the save includes every change.
  		Myapplication.saveparams(getApplicationContext());
    }
	
	public void initViews()
	{
		btnok = (Button)this.findViewById(R.id.config_ok);
		btnexit = (Button)this.findViewById(R.id.config_exit);
		mchkmoney = (CheckBox)this.findViewById(R.id.cc_chk_config_money);
		mchkotherop = (CheckBox)this.findViewById(R.id.cc_chk_other_op);
		mchkfirstcharge = (CheckBox)this.findViewById(R.id.cc_chk_first_charge);
		// Checkbox states come from the current Myapplication values each time the screen opens.
		mchkmoney.setChecked(Myapplication.getismoneywm() > 0);
		mchkotherop.setChecked(Myapplication.getisotherop() > 0);
		mchkfirstcharge.setChecked(Myapplication.getisfirstcharge() > 0);
	}
}
