/*
 * Builds a customer search query from the checked fields and hands it back to the caller instead
 * of running it. The result intent carries the SQL in executesql and the matching column list in
 * fieldnames. Exit returns without a result.
 */
package com.example.bluetoothlegatt;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

public class CustomerQueryActivity extends Activity {
	public final static String TAG = "CustomerQueryActivity";
	
	private Button btnok;
	private Button btnexit;
	private EditText edtlogic;
	private EditText edtchargeid;
	private EditText edtcustomername;
	private EditText edtinstallpos;
	
	private CheckBox chklogic;
	private CheckBox chkchargeid;
	private CheckBox chkcustomername;
	private CheckBox chkinstallpos;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_custom);
		initViews();
		btnok.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	//生成执行的命令
		    	String tmpsql = "select a.id,a.watermeter_logic,a.charge_id,ifnull(b.serialno,a.watermeter_logic) as serialno,ifnull(b.ton,9999999) as ton,a.sumcharge,a.month_payment,ifnull(b.switch_status,1) as switch_status from emac_%s.customer as a inner join emac.watermeter_info as b on (a.watermeter_mac = b.mac_addr) where id > 0";
		    	tmpsql = String.format(tmpsql, Myapplication.getaliasname());
		    	// Only checked fields filter; an unchecked field is ignored even if it has text.
		    	// Values are trimmed and escaped, e.g. charge id " A00001 " appends and
		    	// a.charge_id = 'A00001'.
		    	if(chklogic.isChecked())
		    		tmpsql = String.format("%s and a.watermeter_logic = '%s'", tmpsql,escapesql(edtlogic.getText().toString().trim()));
		    	if(chkchargeid.isChecked())
		    		tmpsql = String.format("%s and a.charge_id = '%s'", tmpsql,escapesql(edtchargeid.getText().toString().trim()));
		    	if(chkcustomername.isChecked())
		    		tmpsql = String.format("%s and a.name = '%s'", tmpsql,escapesql(edtcustomername.getText().toString().trim()));
		    	if(chkinstallpos.isChecked())
		    		tmpsql = String.format("%s and a.address = '%s'", tmpsql,escapesql(edtinstallpos.getText().toString().trim()));
		    	// Caps the result at two rows, whatever filters are set.
		    	tmpsql = String.format("%s limit 2", tmpsql);
                Intent intent1 = new Intent();
                intent1.putExtra("executesql", tmpsql);
                // These names follow the select list's order and aliases (serialno, ton,
                // switch_status), so the two must change together.
                intent1.putExtra("fieldnames", "id,watermeter_logic,charge_id,serialno,ton,sumcharge,month_payment,switch_status");
		    	setResult(Activity.RESULT_OK,intent1);
		        finish();
		    }
		});
		
		btnexit.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	finish();
		    }
		});
	}
	
	private static String escapesql(String value)
	{
		if (value == null)
			return null;
		// Backslashes are doubled first, then each quote gets a backslash, so an escaped quote's
		// backslash is not doubled again.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	public void initViews()
	{
		btnok = (Button)this.findViewById(R.id.ok);
		btnexit = (Button)this.findViewById(R.id.exit);
		edtlogic = (EditText)this.findViewById(R.id.et_Id_P);
		edtchargeid = (EditText)this.findViewById(R.id.et_charge_id);
		edtcustomername = (EditText)this.findViewById(R.id.et_FirstName);
		edtinstallpos =  (EditText)this.findViewById(R.id.et_Address);
		chklogic = (CheckBox)this.findViewById(R.id.chk_Id_P);
		chkchargeid = (CheckBox)this.findViewById(R.id.chk_charge_id);
		chkcustomername = (CheckBox)this.findViewById(R.id.chk_FirstName);
		chkinstallpos = (CheckBox)this.findViewById(R.id.chk_Address);
	}
}
