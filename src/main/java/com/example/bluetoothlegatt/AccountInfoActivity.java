/*
 * Collects the details needed to bind a water meter address to a customer, or a recharge/refund
 * amount for an existing customer, and returns them to the calling activity. onCreate reads the
 * intent, picks the mode from OPState and sends one NetConnect query. Every reply comes back
 * through handler, which passes it to init along with moperatestate, so that field decides how
 * each SUCCESS payload is read. For a new meter, OK inserts a watermeter_info row (state 2). Its
 * success triggers the customer insert (state 3), whose success saves the form as defaults and
 * finishes. In the other mode, OK returns the amount at once without writing anything.
 */
package com.example.bluetoothlegatt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountInfoActivity extends Activity {
	public final static String TAG = "AccountInfoActivity";
	
	/**
	 * Taken from the WMMacAddr extra, replaced by the edited text when a new meter is saved, and
	 * returned in the result.
	 */
	private String mwmaddr = "";
	/**
	 * 1 selects the new-meter path in onCreate and any other value the lookup path, while the OK
	 * button skips the database writes only when this is exactly 2.
	 */
	private int mopstate = 1;
	private int mvendorid = 0;
	private int mcompanyid = 0;
	private int mimoney = 0;	//充值/退款金额
	private int mcustomerid = 0;	//客户编号
	/**
	 * Payment group ids in the same order as the spinner entries. It stays null until the group
	 * query reply arrives, which OK checks before inserting.
	 */
	private int[] mpaygpidary = null;
	/**
	 * When non-empty, addresses starting with this prefix may be up to 15 characters long instead
	 * of exactly 12.
	 */
	private String mstrpre = "";
	
	/**
	 * Which reply init expects next: 0 payment groups, 1 customer lookup, 2 meter insert done, 3
	 * customer insert done. It must be set before each request, because the handler reads it only
	 * when the reply arrives.
	 */
	private int moperatestate = 0;	//操作状态
	
	private Spinner mspinner;
	
	private EditText edtlogic;
	private EditText edtchargeid;
	private EditText edtcustomername;
	private EditText edtmoney;
	
	private Button btnok;
	private Button btnexit;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
		        case NetConnect.SUCCESS:
		        	{
		        		String strvalue = (String) msg.obj;
			        	init(strvalue,moperatestate);
		        	}
		        	break;
		        // ERROR and CONNECTERROR leave moperatestate unchanged; pressing OK again re-sends
		        // the chain from the watermeter_info insert.
		        case NetConnect.ERROR:
		        	{
		        		String strvalue = (String) msg.obj;
		        		Toast.makeText(AccountInfoActivity.this, "无数据:" + strvalue, Toast.LENGTH_LONG).show();
		        	}
		        	break;
		        case NetConnect.CONNECTERROR:
		        {
		        	Toast.makeText(AccountInfoActivity.this, "连接失败", Toast.LENGTH_LONG).show();
		        }
		        	break;
		        default:
		        	break;
			}
		}
	}; 
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_accountinfo);
		initViews();

		Intent intent1 = getIntent();
		mwmaddr = intent1.getStringExtra("WMMacAddr");
		edtlogic.setText(mwmaddr);
		if(intent1.hasExtra("OPState"))
			mopstate = intent1.getIntExtra("OPState", 0);
		if(intent1.hasExtra("vendorid"))
			mvendorid = intent1.getIntExtra("vendorid", 0);
		if(intent1.hasExtra("companyid"))
			mcompanyid = intent1.getIntExtra("companyid", 0);
		if(intent1.hasExtra("ADDRPRE"))
			mstrpre = intent1.getStringExtra("ADDRPRE");
		if(mopstate == 1)	//如果是新表，查询出付费分组
		{
			moperatestate = 0;
			NetConnect tmpcon = new NetConnect();
			String tmpstr = "select id,name,in_using from emac_%s.paymentgroups";
			tmpstr = String.format(tmpstr, Myapplication.getaliasname());
			tmpcon.getcommondata(tmpstr, "id,name,in_using", handler);
			// Prefills name, charge id and amount with the values saved after the last completed
			// binding.
			readdefault();
		}
		else
		{
			moperatestate = 1;
			NetConnect tmpcon = new NetConnect();
			String tmpstr = "select id,name,charge_id,watermeter_logic from emac_%s.customer where watermeter_logic = '%s'";
			// The address is escaped before being quoted into the SQL; the alias name is inserted
			// as returned.
			tmpstr = String.format(tmpstr, Myapplication.getaliasname(),escapesql(mwmaddr));
			tmpcon.getcommondata(tmpstr, "id,name,charge_id,watermeter_logic", handler);
			// The customer already exists, so only the amount stays editable and the aillsp view
			// is hidden.
			edtlogic.setEnabled(false);
			edtchargeid.setEnabled(false);
			edtcustomername.setEnabled(false);
			findViewById(R.id.aillsp).setVisibility(View.GONE);
		}
		
		btnok.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	try {
		    		// An empty or non-numeric amount shows an error and stops before any
		    		// mode-specific work.
		    		mimoney = Integer.parseInt(edtmoney.getText().toString());
		    	} catch (NumberFormatException e) {
		    		Toast.makeText(AccountInfoActivity.this, R.string.msg_invalid_value, Toast.LENGTH_SHORT).show();
		    		return;
		    	}
		    	if(mopstate == 2)	//如果是充值或退款操作，直接返回
		    	{
		    		Intent intent1 = new Intent();
		    		intent1.putExtra("money", mimoney);
		    		intent1.putExtra("WMMacAddr", mwmaddr);
		    		intent1.putExtra("CUSTOMERID", mcustomerid);
					setResult(Activity.RESULT_OK,intent1);
			        finish();
		    	}
		    	else
		    	{
		    		//检测合法性
			    	String tmplogic = edtlogic.getText().toString().trim();
			    	// Example: with mstrpre "AB", "AB0102030405060" (15 chars) passes by the
			    	// prefix rule if isHexData accepts it, while "0102030405" (10 chars) fails
			    	// both rules. Fifteen hex digits are 60 bits, so the later
			    	// Long.parseLong(mwmaddr,16) stays within a long.
			    	if(HexUtil.isHexData(tmplogic) && (tmplogic.length() == 12 || (!mstrpre.isEmpty() && tmplogic.startsWith(mstrpre) && tmplogic.length() <= 15)))
			    	{
			    		String charid = edtchargeid.getText().toString().trim();
			    		String cusname = edtcustomername.getText().toString().trim();
			    		// mpaygpidary must be filled, because init case 2 indexes it with
			    		// mdefaultindex.
			    		if(charid.equalsIgnoreCase("") || cusname.equalsIgnoreCase("") || mpaygpidary == null)
			    			Toast.makeText(AccountInfoActivity.this, "存在参数空", Toast.LENGTH_SHORT).show();
			    		else
			    		{
				    		// Set before sending so the insert's SUCCESS reply moves on to the
				    		// customer insert.
				    		moperatestate = 2;
				    		mwmaddr = tmplogic;
				    		NetConnect tmpcon = new NetConnect();
			    			//插入水表记录
							String tmpsql = "insert into emac.watermeter_info(mac_addr,ton,switch_status,pin_status,addtime,devicetype,vendor_id,company_id) value(%d,0,1,0,now(),51,%d,%d);";
							tmpsql = String.format(tmpsql, Long.parseLong(mwmaddr,16),mvendorid,mcompanyid);
							tmpcon.executecmd(tmpsql, handler);
			    		}
			    	}
			    	else
			    		Toast.makeText(AccountInfoActivity.this, "地址参数不正确", Toast.LENGTH_SHORT).show();
		    	}
		    }
		});
		btnexit.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View view) {
		    	finish();
		    }
		});
	}
	
	private void savedefault()
	{
		SharedPreferences sharedPreferences= getSharedPreferences(TAG, Activity.MODE_PRIVATE);  
		SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
  		editor.putString("name", edtcustomername.getText().toString());
  		editor.putString("charge_id", edtchargeid.getText().toString());
  		editor.putString("money", edtmoney.getText().toString());
  		editor.commit();
	}
	
	private void readdefault()
	{
		SharedPreferences sharedPreferences= getSharedPreferences(TAG, Activity.MODE_PRIVATE);  
  		// Fallbacks when nothing has been saved yet: name "new", charge id "A00001", amount "0".
  		edtcustomername.setText(sharedPreferences.getString("name", "new"));
  		edtchargeid.setText(sharedPreferences.getString("charge_id", "A00001"));
  		edtmoney.setText(sharedPreferences.getString("money", "0"));
	}
	
	private void init(String strValue,int valoperatestate)
    {
		switch (valoperatestate)
    	{
    		case 0:
    			{
    				try {
						JSONArray tmpary = new JSONArray(strValue);
				    	// An empty array adds no spinner entries, so mpaygpidary stays null and OK
				    	// reports empty parameters.
				    	if (tmpary != null && tmpary.length() > 0)
				    		addspin1(tmpary);
					} catch (JSONException e) {
						// Parse failures are only printed, leaving the spinner or fields as they
						// were.
						e.printStackTrace();
					}	
    			}    			
    			break;
    		case 1:
    			{
    				try {
						JSONArray tmpary = new JSONArray(strValue);
				    	if (tmpary != null && tmpary.length() > 0)
				    	{
				    		// Only the first matching customer is used; with no rows mcustomerid
				    		// stays 0.
				    		JSONObject value = tmpary.getJSONObject(0);
				    		mcustomerid = value.getInt("id");
				    		edtcustomername.setText(value.getString("name"));
				    		edtchargeid.setText(value.getString("charge_id"));
				    		edtlogic.setText(value.getString("watermeter_logic"));
				    	}				    	
					} catch (JSONException e) {
						e.printStackTrace();
					}	
    			}
    			break;
    		case 2:
    			{
    				//插入水表客户关系
    				moperatestate = 3;
			    	NetConnect tmpcon = new NetConnect();
			    	String tmpchgid = edtchargeid.getText().toString();
					String tmpname = edtcustomername.getText().toString();
					// Uses the user's spinner choice, or the in_using default if the user never
					// changed it.
					int tmppaygp = mpaygpidary[mdefaultindex];
					String tmpsql = "insert into emac_%s.customer(watermeter_mac,watermeter_logic,charge_id,name,rate,metertype,month_start_ton,payment_type,payments_id) value(%d,'%s','%s','%s',100,2,0,2,%d);";
					// The address is written twice: as its base-16 numeric value for
					// watermeter_mac and as escaped text for watermeter_logic.
					tmpsql = String.format(tmpsql, Myapplication.getaliasname(),Long.parseLong(mwmaddr,16),escapesql(mwmaddr),escapesql(tmpchgid),escapesql(tmpname),tmppaygp);
					tmpcon.executecmd(tmpsql, handler);
    			}
    			break;
    		case 3:
    			{
    				//关闭对话框
    				savedefault();
					
		    		Intent intent1 = new Intent();
		    		intent1.putExtra("money", mimoney);
		    		intent1.putExtra("WMMacAddr", mwmaddr);
		    		// For a new meter this is still 0, because only the lookup reply sets
		    		// mcustomerid.
		    		intent1.putExtra("CUSTOMERID", mcustomerid);
					setResult(Activity.RESULT_OK,intent1);
			        finish();
    			}
    			break;
    		default:
    			Toast.makeText(this, "other command success!", Toast.LENGTH_LONG).show();
        		break;
    	}
    }
	
	/**
	 * 填充第一个下拉列表
	 */
	private int mdefaultindex = 0;
	private void addspin1(JSONArray valpriceary)
	{		
		//填充分组名称
		mpaygpidary = new int[valpriceary.length()];
		String[] mpaynameary = new String[valpriceary.length()];
		for (int i = 0; i < valpriceary.length(); i++) {
			try {
				JSONObject value = valpriceary.getJSONObject(i);
				mpaynameary[i] = value.getString("name");
				// If several groups have in_using "1", the last one wins; if none do,
				// mdefaultindex keeps its previous value, initially 0.
				if(value.getString("in_using").equalsIgnoreCase("1"))
					mdefaultindex = i;
				mpaygpidary[i] = value.getInt("id");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,mpaynameary);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mspinner.setAdapter(adapter);
		mspinner.setSelection(mdefaultindex);  
        mspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {              
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int pos, long id) {
				// Keeps mdefaultindex in step with the user's choice for init case 2.
				mdefaultindex = pos;
			}	  
			          
            public void onNothingSelected(AdapterView<?> parent) {} 
        }); 
	}
	
	private static String escapesql(String value)
	{
		if (value == null)
			return null;
		// Backslashes are doubled before quotes are escaped; in the other order, the backslash
		// added for a quote would itself be doubled. Example: O'Neil becomes O\'Neil.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}
	
	public void initViews()
	{
		btnok = (Button)this.findViewById(R.id.aiok);
		btnexit = (Button)this.findViewById(R.id.aiexit);
		edtlogic = (EditText)this.findViewById(R.id.aiet_Id_P);
		edtchargeid = (EditText)this.findViewById(R.id.aiet_charge_id);
		edtcustomername = (EditText)this.findViewById(R.id.aiet_FirstName);
		edtmoney =  (EditText)this.findViewById(R.id.aiet_money);
		mspinner = (Spinner) this.findViewById(R.id.aispin_priceitem);
	}
}
