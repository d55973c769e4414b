/*
 * Collects meter settings from the form and turns them into a hex command string, which is
 * returned to the calling activity under the extra "value_01". Server lookups go through
 * NetConnect with this activity's handler, and each successful reply is routed into init according
 * to moperatestate, so that field must be set before every request. The replies chain into further
 * steps: company lookup, next free address, AccountInfoActivity, optional charge, re-query, then
 * GetCmdStringEx. GetCmdString builds the frame from the checkboxes when OK is pressed, while
 * GetCmdStringEx builds a fixed frame at the end of the account flows and finishes the activity
 * itself. Both wrap a 24-byte frame in a 34-byte packet that encodearrybtcmd scrambles per
 * profile, using the reader address from getaddrstr8.
 */
package com.example.bluetoothlegatt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CardWriteActivity extends Activity implements OnClickListener {

	private Button btnok, btnexit;
	private RadioButton mbtnOpenTip, mbtnCloseTip;
	private CheckBox mchktipctrl, mchkTon, mchkSyncTon, mchkGetInfo,
			mchkWaitTime, mchkChangeAddr, mchkReboot;
	private EditText medtChangeAddr, medtSyncTon,
			medtTon, medtBaseID,medtWaitTime,medtChargeMoney;
	public static final String TAG = "CardWriteActivity";
	private String mNFCRDMacAddr;
	/**
	 * mopisaccount becomes the opstyle for GetCmdStringEx: 1 when the customer id was already
	 * known, 2 when it had to be looked up by address first.
	 */
	private int mcustomerid=0,mimoney=0,mopisaccount=1;
	/**
	 * Filled by customerqry or by the CustomerQueryActivity result, and sent by getdbdata.
	 */
	private String mexecutesql ="", mretfieldnames="";
	/**
	 * Only one state field exists, so a reply is interpreted by whatever state is current when it
	 * arrives, not by the state in force when it was sent.
	 */
	private int moperatestate=0;
	/**
	 * Logical address from the last customer query or from AccountInfoActivity; it becomes the
	 * target address in the command frame.
	 */
	private String mMacAddr ;
	/**
	 * GetCmdString builds a command only while the trimmed base-ID text still equals this value.
	 */
	private String mqryaddr = "";	//查询到mMacAddr时输入的地址
	/**
	 * For company id 23, wmaddqry sets mstrpre to "10023" and mstrmin to "100230000000".
	 */
	private String mstrmin="",mstrpre="";
	private int mvendorid=0,mcompanyid=0;
	/**
	 * mrate scales readings from the form into meter units and is 0 until a customer query fills
	 * it.
	 */
	private int mrate,mcustomercharges;
	protected static final int SUCCESS = 1;
	/**
	 * These codes serve both as startActivityForResult request codes and as moperatestate values.
	 */
	private static final byte CAMERA_SCAN = 2;
	private static final byte CUSTOMER_QUERY = 8;
	private static final byte CUSTOMER_CHARGE = 9;
	private static final byte WM_QUERY= 10;
	private static final byte VENDOR_COMPANY= 12;
	private static final byte CUSTOMER_QUERY2= 13;
	private static final byte ACCOUNT_CHARGE_QUERY= 15;
	/**
	 * NetConnect reports to this handler; only SUCCESS moves a flow forward, and the other
	 * outcomes just show a toast, leaving moperatestate as it was.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case NetConnect.SUCCESS: // 成功
					// The parse path is chosen by moperatestate at delivery time.
					init((String) msg.obj,moperatestate);
					break;
				case NetConnect.ERROR: // 无数据
					Toast.makeText(CardWriteActivity.this, "无数据:"+msg.obj, Toast.LENGTH_LONG).show();
					break;
				case NetConnect.CONNECTERROR: // 连接失败
					Toast.makeText(CardWriteActivity.this, "连接失败",
							Toast.LENGTH_LONG).show();
					break;			
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cardwrite);

		initViews();
		initDatas();

		// OK returns the command to the caller; an empty string means GetCmdString already showed
		// why it refused.
		btnok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				saveparamip("SP");
				Intent intent1 = new Intent();
				String tmpstr =GetCmdString();
				if (tmpstr.equalsIgnoreCase("")){
					Toast.makeText(CardWriteActivity.this, "输入正确数据", Toast.LENGTH_LONG).show();
				}else{
					intent1.putExtra("value_01", tmpstr);
					setResult(Activity.RESULT_OK, intent1);
					finish();
				}
			}
		});
		btnexit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				finish();
			}
		});
		Intent intent = getIntent();
		
		// The reader address is read through getaddrstr8 on every command build, so the caller
		// must supply it.
		mNFCRDMacAddr = intent.getStringExtra("NFCRDMacAddr");
		String strinput=intent.getStringExtra("WMMacAddr");
		// This overwrites the sample address set in initViews.
		medtBaseID.setText( strinput);
		int liopstate = intent.getIntExtra("OPSTATE", 1);//1:新开户，2，开户读取水表
		// OPSTATE 2 opens AccountInfoActivity at once, before any company query, so vendorid and
		// companyid are still 0 and ADDRPRE is still empty; its result arrives in onActivityResult
		// under WM_QUERY.
		if (liopstate ==2 ) {
			Intent intent2 = new Intent(); 
			intent2.setClass(CardWriteActivity.this, AccountInfoActivity.class);
			intent2.putExtra("WMMacAddr",strinput);
			intent2.putExtra("vendorid",mvendorid);
			intent2.putExtra("companyid", mcompanyid);
			intent2.putExtra("OPState",2);
			intent2.putExtra("ADDRPRE",mstrpre);
			startActivityForResult(intent2, WM_QUERY);
		}
	}

	/**
	 * Parses a server reply according to the operation that sent it; an empty array does nothing,
	 * and a JSON error is only printed.
	 */
	private void init(String strValue,int valoperatestate) {
		switch (valoperatestate) {
		// States 0 and ACCOUNT_CHARGE_QUERY both parse the customer row from customerqry.
		case 0:
		case ACCOUNT_CHARGE_QUERY:
			try {
				JSONArray tmpary = new JSONArray(strValue);
				if (tmpary != null && tmpary.length() > 0) {
					JSONObject value = tmpary.getJSONObject(0);
					mcustomerid = value.getInt("id");
					// Sync reading = sum_charge_tons - exchange_meter_sum + month_start_ton, e.g.
					// 50 - 2.5 + 10 = 57.5; only the last two fields are already divided by rate
					// in the query.
					medtSyncTon.setText(HexUtil.doubletostr(value
							.getDouble("sum_charge_tons") - value.getDouble("exchange_meter_sum") + value.getDouble("month_start_ton")));// 同步读数
					medtTon.setText(String.valueOf(value.getDouble("ton")));// 初始读数
					mrate = value.getInt("rate");
					mMacAddr = value.getString("watermeter_logic");
					// Records which typed address this result belongs to, for the check in
					// GetCmdString.
					mqryaddr = medtBaseID.getText().toString().trim();
					// Keeps the last 12 characters, so "ABC123456789012" shows as "123456789012";
					// a shorter logical address would make substring throw.
					medtChangeAddr.setText( mMacAddr.substring(mMacAddr.length()-12));//变更地址
					// Only the charge follow-up ends here with a command; a plain query just fills
					// the form.
					if (valoperatestate==ACCOUNT_CHARGE_QUERY) {
						GetCmdStringEx(mopisaccount);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// The serial number written here can be looked up again, because customerqry matches on
		// serialno as well as on the logical address.
		case CUSTOMER_QUERY:
			try {
				JSONArray tmpary = new JSONArray(strValue);
				if (tmpary != null && tmpary.length() > 0) {
					JSONObject value = tmpary.getJSONObject(0);
					mcustomerid = value.getInt("id");
					medtBaseID.setText(value.getString("serialno"));
					Toast.makeText(this, "水表选取成功:"+mcustomerid, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// After a charge, the customer is queried again so that the ACCOUNT_CHARGE_QUERY branch
		// can refresh the sync reading and then finish with GetCmdStringEx.
		case CUSTOMER_CHARGE:
			Toast.makeText(this, "充值成功!", Toast.LENGTH_LONG).show();
			moperatestate = ACCOUNT_CHARGE_QUERY;
			customerqry(mMacAddr);
			break;
		// A maximum of 0 means no meter exists in the company's range, so numbering starts from
		// mstrmin; otherwise the hex digits of the stored value are read back as a decimal number.
		// Example: 0x100230000005 gives "100230000005", and the next address is "100230000006".
		case WM_QUERY:
			try {
				JSONArray tmpary = new JSONArray(strValue);
				if (tmpary != null && tmpary.length() > 0) {
					JSONObject value = tmpary.getJSONObject(0);
					long limax = value.getLong("maxmac_addr");
					if (limax == 0) {
						limax = Long.parseLong(mstrmin);
					}else {
						mstrmin = Long.toHexString(limax);
						limax = Long.parseLong(mstrmin);
					}
					String strinput = String.valueOf(limax+1);
					medtBaseID.setText(strinput);
					Intent intent = new Intent(); 
					intent.setClass(CardWriteActivity.this, AccountInfoActivity.class);
					intent.putExtra("WMMacAddr",strinput);
					intent.putExtra("vendorid",mvendorid);
					intent.putExtra("companyid", mcompanyid);
					intent.putExtra("OPState",1);
					intent.putExtra("ADDRPRE",mstrpre);
					// The proposed address goes to AccountInfoActivity, whose result returns under
					// WM_QUERY.
					startActivityForResult(intent, WM_QUERY);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// Stores the company ids, which wmaddqry needs for the address prefix, then moves on to
		// the address search.
		case VENDOR_COMPANY:
			try {
				JSONArray tmpary = new JSONArray(strValue);
				if (tmpary != null && tmpary.length() > 0) {
					JSONObject value = tmpary.getJSONObject(0);
					mvendorid = value.getInt("vendorid");
					mcompanyid = value.getInt("companyid");
					wmaddqry();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		// Reached when AccountInfoActivity returned money but no customer id; the id found by
		// logical address is charged the stored amount.
		case CUSTOMER_QUERY2:
			try {
				JSONArray tmpary = new JSONArray(strValue);
				if (tmpary != null && tmpary.length() > 0) {
					JSONObject value = tmpary.getJSONObject(0);
					mcustomerid = value.getInt("id");
					chargemeter(mcustomerid,mimoney);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		default:
			Toast.makeText(this, "other command success!", Toast.LENGTH_LONG).show();
			break;
		}
	}


	/**
	 * Sends the prepared SQL in Base64 together with the expected field names; the caller must
	 * already have set moperatestate, because the reply goes to handler.
	 */
	private void getdbdata() {

		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("executesql", Base64.encodeToString(mexecutesql.getBytes(),
					Base64.DEFAULT));
			jsonObject.put("retfieldnames", mretfieldnames);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NetConnect tmpcon = new NetConnect();
		// These are static fields, so they are set before each connect.
		NetConnect.companyalias = Myapplication.getaliasname();
		NetConnect.phpsessionid =Myapplication.getsessionid();
		tmpcon.connect(
				Myapplication.gethttphead()+
				Myapplication.getserverip() + ":"
						+ Myapplication.getserverport()
						+ "/emac_android_connect/get_common_data.php", handler, jsonObject);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The scan result returns under CAMERA_SCAN, and the text before any ';' is put into the
		// base-ID field.
		case R.id.cw_btnScan11:
			// 调用照相机的二维码扫描功能,开启一个activity
			Intent openCameraIntent = new Intent(this,
					CaptureActivity.class);

			startActivityForResult(openCameraIntent, CAMERA_SCAN);
			break;
		// Clearing the sync reading means a failed query cannot leave an old value behind.
		case R.id.cw_btnQry12:
			medtSyncTon.setText("");
			String tmpstr = medtBaseID.getText().toString();
			if (tmpstr.isEmpty()) {
				Toast.makeText(this, "未输入地址!", Toast.LENGTH_LONG)
						.show();
				break;
			}
			 if (tmpstr.length()<8) {
				 Toast.makeText(this, tmpstr+"是错误地址", Toast.LENGTH_LONG)
					.show();
				break;
			}
			 // The profile's common address needs no server lookup, so mMacAddr is set directly;
			 // any other address of 8 or more characters is queried in state 0.
			 if (!tmpstr.equalsIgnoreCase(getcommandaddr())) {
				 moperatestate = 0;
				 customerqry(tmpstr);
			}
			 else {
				 mMacAddr = getcommandaddr();
				 Toast.makeText(this, tmpstr+"通用账户无须查询...", Toast.LENGTH_LONG)
					.show();
			}
			
			break;
		
		case R.id.cw_btnSelect:
			Intent queryIntent = new Intent(this,
					CustomerQueryActivity.class);
			startActivityForResult(queryIntent, CUSTOMER_QUERY);
			break;
		// Only user type 0 may open an account; this starts the chain companyqry, wmaddqry,
		// AccountInfoActivity.
		case R.id.cw_btnaccount:
			if (Myapplication.getuserType() ==0 ){
				companyqry();
			}
			else
				Toast.makeText(this,"普通用户才能开户!", Toast.LENGTH_SHORT).show();
			break;
			
		// A customer id comes only from a successful query, so charging needs a queried meter and
		// a whole-number amount.
		case R.id.cw_btnCharge:// charge chargemeter
			String strmoney = medtChargeMoney.getText().toString();
			if (mcustomerid>0 && (!strmoney.isEmpty())){
				mopisaccount = 1;//账号充值
				mcustomercharges = Integer.parseInt(strmoney);
				// chargemeter switches to CUSTOMER_CHARGE, and its success re-queries the meter
				// and finishes with GetCmdStringEx(1).
				chargemeter(mcustomerid,mcustomercharges);
			}
			else {
				Toast.makeText(this, "未选择水表或未填充值金额！", Toast.LENGTH_SHORT)
						.show();
			}
			break;
			
		}
	}
	/**
	 * Maps the profile id to a 12-character common address by switching on profileid + 2; e.g.
	 * profile 3 selects case 5, "050505050505". Profiles outside 2..10 get "AAAAAAAAAAAA".
	 */
	private String getcommandaddr(){
		String res = "AAAAAAAAAAAA";
		switch (Myapplication.getprofileid() + 2) {
		case 4:
			res = "040404040404";
			break;
		case 5:
			res = "050505050505";
			break;
		case 6:
			res = "060606060606";
			break;
		case 7:
			res = "070707070707";
			break;
		case 8:
			res = "080808080808";
			break;
		case 9:
			res = "090909090909";
			break;
		case 10:
			res = "0A0A0A0A0A0A";
			break;
		case 11:
			res = "0B0B0B0B0B0B";
			break;
		case 12:
			res = "0C0C0C0C0C0C";
			break;
		default:
			break;
		}
		return res;
	}
	/**
	 * Example: "00:11:22:33:44:55" becomes "001122334455", then "22334455", then the bytes 22 33
	 * 44 55; shorter addresses are left-padded with '0' up to 8 digits.
	 */
	private byte[] getaddrstr8() {
		String valaddr = mNFCRDMacAddr.replace(":", "");
		if(valaddr.length() > 8)
			valaddr =valaddr.substring(valaddr.length()-8);
		// 先左边补00000
		while (valaddr.length() < 8) {
			valaddr = '0' + valaddr;
		}
		return HexUtil.hexStringToBytes(valaddr);
	}

	// 按配置号对指令做异或编码
	private void encodearrybtcmd(byte[] dataarry,byte[] macaddrary) {
		// Works on the 34-byte packet; the key array must hold at least 4 bytes, because the key
		// index starts at 3 and counts down 3, 2, 1, 0 and repeats.
		switch (Myapplication.getprofileid()) {
			case 1:
				// Since & binds tighter than ^, each byte is XORed with its own index, e.g. byte 5
				// with 5.
				for (int i = 3; i <= 30; i++) {
					dataarry[i] = (byte)(dataarry[i] ^ i&0xff);
				}
				break;
			case 2:
				int k = 3;
				// Bytes 2 and 31 are rewritten before the loop and lie outside the XOR range, so
				// the receiver sees them unchanged.
				dataarry[2] = 28;
				dataarry[31] = (byte) Myapplication.getprofileid();
				for (int i = 3; i < 30; i++) {
					dataarry[i] = (byte) (dataarry[i] ^ (macaddrary[k] & 0xff));
					k--;
					if (k < 0)
						k = 3;
				}
				break;
			case 3:
				break;
			case 4:
				// Profiles 4 to 10 repeat the profile 2 scheme with a local fixed key and XOR
				// bytes 3..30 inclusive, instead of 3..29 with the reader address.
				byte[] macaddrary1={0x00, 0x00, 0x00, 0x00 };
				int j = 3;
				dataarry[2] = 28;
				dataarry[31] = (byte) Myapplication.getprofileid();
				for (int i = 3; i <= 30; i++) {
					dataarry[i] = (byte) (dataarry[i] ^ (macaddrary1[j] & 0xff));
					j--;
					if (j < 0)
						j = 3;
				}
				break;
			case 5:
				byte[] macaddrary2={0x00, 0x00, 0x00, 0x00 };
				j = 3;
				dataarry[2] = 28;
				dataarry[31] = (byte) Myapplication.getprofileid();
				for (int i = 3; i <= 30; i++) {
					dataarry[i] = (byte) (dataarry[i] ^ (macaddrary2[j] & 0xff));
					j--;
					if (j < 0)
						j = 3;
				}
				break;
			case 6:
				byte[] macaddrary3={0x00, 0x00, 0x00, 0x00 };
				j = 3;
				dataarry[2] = 28;
				dataarry[31] = (byte) Myapplication.getprofileid();
				for (int i = 3; i <= 30; i++) {
					dataarry[i] = (byte) (dataarry[i] ^ (macaddrary3[j] & 0xff));
					j--;
					if (j < 0)
						j = 3;
				}
				break;
			case 7:
				byte[] macaddrary4={0x00, 0x00, 0x00, 0x00 };
				j = 3;
				dataarry[2] = 28;
				dataarry[31] = (byte) Myapplication.getprofileid();
				for (int i = 3; i <= 30; i++) {
					dataarry[i] = (byte) (dataarry[i] ^ (macaddrary4[j] & 0xff));
					j--;
					if (j < 0)
						j = 3;
				}
				break;
			
			case 8:
				byte[] macaddrary5={0x00, 0x00, 0x00, 0x00 };
				j = 3;
				dataarry[2] = 28;
				dataarry[31] = (byte) Myapplication.getprofileid();
				for (int i = 3; i <= 30; i++) {
					dataarry[i] = (byte) (dataarry[i] ^ (macaddrary5[j] & 0xff));
					j--;
					if (j < 0)
						j = 3;
				}
				break;
			case 9:
				byte[] macaddrary6={0x00, 0x00, 0x00, 0x00 };
				j = 3;
				dataarry[2] = 28;
				dataarry[31] = (byte) Myapplication.getprofileid();
				for (int i = 3; i <= 30; i++) {
					dataarry[i] = (byte) (dataarry[i] ^ (macaddrary6[j] & 0xff));
					j--;
					if (j < 0)
						j = 3;
				}
				break;
			case 10:
				byte[] macaddrary7={0x00, 0x00, 0x00, 0x00 };
				j = 3;
				dataarry[2] = 28;
				dataarry[31] = (byte) Myapplication.getprofileid();
				for (int i = 3; i <= 30; i++) {
					dataarry[i] = (byte) (dataarry[i] ^ (macaddrary7[j] & 0xff));
					j--;
					if (j < 0)
						j = 3;
				}
				break;
			default:
				// Other profiles XOR all 34 bytes, the fixed lead-in and trail bytes included,
				// with the reader address.
				j = 3;
				for (int i = 0; i < 34; i++) {
					dataarry[i] = (byte) (dataarry[i] ^ (macaddrary[j] & 0xff));
					j--;
					if (j < 0)
						j = 3;
				}
				break;
		}

	}

	// 获得指令的字符串（HEX)
	 @SuppressLint("DefaultLocale")
	private String GetCmdString() {
		// Frame layout: [0] header, [1] flag bits, [2..3] wait time, [4..7] initial reading,
		// [8..11] sync reading, [12..15] sync time, [16..21] target address reversed, [22] tip
		// value, [23] checksum; in pass-through mode, [2..7] can instead carry the old address.
		byte[] dataarry = new byte[24];
		for (int i = 0; i < dataarry.length; i++) {
			dataarry[i] = 0;// 全部置0
		}
		String valaddr;
		int cmdv = 0;

		if (Myapplication.getisotherop() > 0) // 透传
			dataarry[0] = 0x67;
		else
			dataarry[0] = 0x68;
		valaddr = medtBaseID.getText().toString();//基表地址

		byte[] macaddrary;
		String commondaddr;
		// Changing the address skips the query check: in pass-through mode the last 12 hex digits
		// of the base ID go reversed into bytes 2..7, and the new address from medtChangeAddr
		// becomes the target.
		if (mchkChangeAddr.isChecked()) {// 有待变更地址
			if (Myapplication.getisotherop() > 0) { // 透传
				macaddrary = HexUtil.hexStringToBytes(valaddr.substring(valaddr
						.length() - 12));
				for (int i = 0; i < 6; i++) {
					dataarry[i + 2] = macaddrary[5-i];
				}
			}
			valaddr = medtChangeAddr.getText().toString();
			cmdv |= 0x80;
		} else {
			if (valaddr.trim().isEmpty()) {
				Toast.makeText(this, "请输入地址并查询!", Toast.LENGTH_SHORT)
						.show();
				return "";
			}
			valaddr = valaddr.trim().toUpperCase();
			commondaddr = getcommandaddr();
			// The common address and the literal "123456789087" are the only addresses accepted
			// without a prior query.
			if (valaddr.equalsIgnoreCase(commondaddr)) {
				mMacAddr = getcommandaddr();
			}
			else if(valaddr.equalsIgnoreCase("123456789087")){
				mMacAddr = "123456789087"; 
			}
			else{
				// The typed address must be exactly the one last queried; otherwise the form could
				// hold readings that belong to another meter.
				if (mMacAddr == null||mMacAddr.equalsIgnoreCase("")||!valaddr.equalsIgnoreCase(mqryaddr)) {
					Toast.makeText(this, "请先查询信息!", Toast.LENGTH_SHORT).show();
					return "";
				} else {
					// The server's logical address is used rather than the typed text; the
					// 15-character form drops its first 3 characters, and the result must be 12
					// hex digits, which makes 6 bytes.
					valaddr = mMacAddr.trim();
					if (valaddr.length() == 15)
						valaddr = valaddr.substring(3);
					if (valaddr.length() != 12) {
						Toast.makeText(this, "地址长度输入不正确!", Toast.LENGTH_SHORT)
								.show();
						return "";
					}
				}
			}

		}
		// "123456789012" gives the bytes 12 34 56 78 90 12, which are stored reversed at 16..21 as
		// 12 90 78 56 34 12.
		macaddrary = HexUtil.hexStringToBytes(valaddr);
		for (int i = 0; i < 6; i++) {
			dataarry[i + 16] = macaddrary[5-i];// 在16-21处
		}

		if (mchkGetInfo.isChecked()) {
			cmdv |= 0x10;
		}
		// Byte 22 stays 0 if neither radio button is checked.
		if (mchktipctrl.isChecked()) {
			cmdv |= 0x08;
			if (mbtnCloseTip.isChecked()) {
				dataarry[22] = 0;
			} else if (mbtnOpenTip.isChecked()) {
				dataarry[22] = 2;
			}
		}
		if (mchkTon.isChecked()) {
			if (medtTon.getText().toString().isEmpty()) {
				Toast.makeText(this, "初始读数输入不正确!", Toast.LENGTH_SHORT).show();
				return "";
			}
			int iton ;
			// Pass-through sends the typed value rounded; otherwise it is scaled by mrate, e.g.
			// 12.5 × 100 = 1250 = 0x000004E2, stored big-endian as 00 00 04 E2.
			if (Myapplication.getisotherop() > 0) { // 透传
				iton = Math.round(Float.parseFloat(medtTon.getText().toString()));// 初始读数
			} else
				iton = Math.round(Float.parseFloat(medtTon.getText().toString())
						* mrate);// 基表读
			dataarry[4] = (byte) ((iton >> 24) & 0xFF);
			dataarry[5] = (byte) ((iton >> 16) & 0xFF);
			dataarry[6] = (byte) ((iton >> 8) & 0xFF);
			dataarry[7] = (byte) (iton & 0xFF);
			cmdv |= 0x02;
		}
		if (mchkSyncTon.isChecked()) {
			if (medtSyncTon.getText().toString().isEmpty()) {
				Toast.makeText(this, "同步读数输入不正确!", Toast.LENGTH_SHORT).show();
				return "";
			}
			int isycton;

			isycton = Math.round(Float.parseFloat(medtSyncTon.getText()
					.toString()) * mrate);

			// Seconds since the epoch, stored little-endian in 12..15, unlike the big-endian
			// reading in 8..11; first-charge mode sends 0 instead.
			int isysctime = (int) (System.currentTimeMillis() / 1000);
			if (Myapplication.getisfirstcharge() > 0) {//新开户需要计算全部量，即同步量设为0
				isysctime = 0;
			}
			dataarry[8] = (byte) ((isycton >> 24) & 0xFF);
			dataarry[9] = (byte) ((isycton >> 16) & 0xFF);
			dataarry[10] = (byte) ((isycton >> 8) & 0xFF);
			dataarry[11] = (byte) (isycton & 0xFF);
			dataarry[15] = (byte) ((isysctime >> 24) & 0xFF);
			dataarry[14] = (byte) ((isysctime >> 16) & 0xFF);
			dataarry[13] = (byte) ((isysctime >> 8) & 0xFF);
			dataarry[12] = (byte) (isysctime & 0xFF);
			cmdv |= 0x40;
		}

		if (mchkWaitTime.isChecked() && (Myapplication.getisotherop() == 0)) {
			// 广播方式用，透传不存在上传间隔时间
			if (medtWaitTime.getText().toString().isEmpty()) {
				Toast.makeText(this, "同步洗阀间隔时间(分钟)输入不正确!", Toast.LENGTH_SHORT)
						.show();
				return "";
			}
			cmdv |= 0x20;
			// Minutes, big-endian: 1440 = 0x05A0 gives byte 2 = 05 and byte 3 = A0.
			int waittimelong = Integer.parseInt(medtWaitTime.getText()
					.toString());// 分钟数
			dataarry[2] = (byte) ((waittimelong >> 8) & 0xFF);
			dataarry[3] = (byte) (waittimelong & 0xFF);
		}
		if (mchkReboot.isChecked()) {
			cmdv |= 0x04;
		}
		dataarry[1] = (byte) cmdv; // cmd包含指令项，chkbox
		// The checksum is taken before the XOR step below, so it covers the plain bytes.
		dataarry[23] = HexUtil.calc_crc(dataarry, 1, dataarry.length - 1);// 计算校验码

		int j = 0;
		// Bytes 1..15 are XORed with the first four target-address bytes in order 0, 1, 2, 3; in
		// the change-address case that means the new address.
		for (int i = 1; i <= 15; i++) {// 按地址异或
			dataarry[i] = (byte) (dataarry[i] ^ (macaddrary[j] & 0xff));
			j++;
			if (j >= 4)
				j = 0;
		}
		// The packet holds three bytes of 127, the 24-byte frame at 3..26, zeros at 27..28, the
		// 0xAA marker at 29, an outer checksum at 30 and three bytes of 111 at 31..33.
		byte dataarry2[] = new byte[34];
		for (int i = 0; i <= 2; i++) {
			dataarry2[i] = 127;
			dataarry2[i + 31] = 111;
		}
		System.arraycopy(dataarry, 0, dataarry2, 3, dataarry.length);
		dataarry2[29] = -86;// 0xAA
		// The outer checksum starts at packet byte 3, so it covers the inner frame and the 0xAA
		// marker, not the lead-in.
		dataarry2[30] = HexUtil.calc_crc(dataarry2, 3, 29);
		
		byte[] macaddrary2 = getaddrstr8();
		encodearrybtcmd(dataarry2,macaddrary2);	
		return HexUtil.encodeHexStr(dataarry2);
	}

	/**
	 * Builds the command without reading the checkboxes, for the end of the account flows. opstyle
	 * 0 or 2 uses header 0x67 with the address-change flag and the fixed address "AAAAAAAAAAAA" in
	 * bytes 2..7; opstyle 1 uses 0x68. The info flag is always set.
	 */
	private void  GetCmdStringEx(int opstyle){
		byte[] dataarry = new byte[24];
		for (int i = 0; i < dataarry.length; i++) {
			dataarry[i] = 0;// 全部置0
		}
		
		int cmdv = 0;
		byte[] macaddrary;
		if ((opstyle == 2 ||opstyle == 0)) {// 有待变更地址
			dataarry[0] = 0x67;
			String valaddr = "AAAAAAAAAAAA";
			macaddrary = HexUtil.hexStringToBytes(valaddr.substring(valaddr
					.length() - 12));
			for (int i = 0; i < 6; i++) {
				dataarry[i + 2] = macaddrary[5-i];
			}
			cmdv |= 0x80;
		} else {
			dataarry[0] = 0x68;
		}
		// mMacAddr must hold the logical address by now; the 15-character form is cut to 12
		// characters, as in GetCmdString.
		String tmpaddr = mMacAddr.trim();
		if (tmpaddr.length() == 15)
			tmpaddr = tmpaddr.substring(3);
		macaddrary = HexUtil.hexStringToBytes(tmpaddr);
		for (int i = 0; i < 6; i++) {
			dataarry[i + 16] = macaddrary[5-i];// 在16-21处
		}
		cmdv |= 0x10;
		// Non-zero opstyles also send the sync reading from the form, scaled by mrate, with a zero
		// sync time; init fills that field just before it calls this method.
		if (opstyle != 0){
			int isycton = Math.round(Float.parseFloat(medtSyncTon.getText()
					.toString()) * mrate);

			dataarry[8] = (byte) ((isycton >> 24) & 0xFF);
			dataarry[9] = (byte) ((isycton >> 16) & 0xFF);
			dataarry[10] = (byte) ((isycton >> 8) & 0xFF);
			dataarry[11] = (byte) (isycton & 0xFF);
			dataarry[15] = 0;
			dataarry[14] = 0;
			dataarry[13] = 0;
			dataarry[12] = 0;
			cmdv |= 0x40;
		}
		dataarry[1] = (byte) cmdv; // cmd包含指令项，chkbox
		dataarry[23] = HexUtil.calc_crc(dataarry, 1, dataarry.length - 1);// 计算校验码

		int j = 0;
		for (int i = 1; i <= 15; i++) {// 按地址异或
			dataarry[i] = (byte) (dataarry[i] ^ (macaddrary[j] & 0xff));
			j++;
			if (j >= 4)
				j = 0;
		}
		byte dataarry2[] = new byte[34];
		for (int i = 0; i <= 2; i++) {
			dataarry2[i] = 127;
			dataarry2[i + 31] = 111;
		}
		System.arraycopy(dataarry, 0, dataarry2, 3, dataarry.length);
		dataarry2[29] = -86;// 0xAA
		dataarry2[30] = HexUtil.calc_crc(dataarry2, 3, 29);
		byte[] macaddrary2 = getaddrstr8();
		encodearrybtcmd(dataarry2,macaddrary2);	
		// Unlike the OK button, this returns the command and closes the activity directly.
		Intent intent1 = new Intent();
		intent1.putExtra("value_01", HexUtil.encodeHexStr(dataarry2));
		setResult(Activity.RESULT_OK, intent1);
		finish();
	 }
	
	
	private void saveparamip(String value) {
	}

	/**
	 * 初始化布局：起操作作用的是activiy里的id对应的布局文件
	 */
	public void initViews() {

		// The OK and Exit buttons get their own listeners in onCreate; the other five buttons
		// share onClick(View).
		btnok = (Button)findViewById(R.id.cw_write_ok);
		btnexit = (Button)findViewById(R.id.cw_write_exit);
		
		mchktipctrl = (CheckBox)findViewById(R.id.cw_chktipctrl);
		mchkTon = (CheckBox)findViewById(R.id.cw_chkTon);
		mchkSyncTon = (CheckBox)findViewById(R.id.cw_chkSyncTon);
		mchkGetInfo = (CheckBox)findViewById(R.id.cw_chkGetInfo);
		mchkWaitTime = (CheckBox)findViewById(R.id.cw_chkWaitTime);
		mchkChangeAddr = (CheckBox)findViewById(R.id.cw_chkChangeAddr);
		mchkReboot = (CheckBox)findViewById(R.id.cw_chkReboot);
		

		
		medtChangeAddr = (EditText)findViewById(R.id.cw_edtChangeAddr);
		medtWaitTime= (EditText)findViewById(R.id.cw_edtWaitTime);
		medtSyncTon = (EditText)findViewById(R.id.cw_edtSyncTon);
		medtTon = (EditText)findViewById(R.id.cw_edtTon);
		medtBaseID = (EditText)findViewById(R.id.cw_edtBaseID11);
		medtChargeMoney = (EditText)findViewById(R.id.cw_edtChargeMoney);
		
		// A sample address shown until onCreate replaces it with the caller's WMMacAddr.
		medtBaseID.setText("211160002996");
		mbtnOpenTip = (RadioButton) findViewById(R.id.cw_btnOpenTip);
		mbtnCloseTip = (RadioButton) findViewById(R.id.cw_btnCloseTip);
		findViewById(R.id.cw_btnCharge).setOnClickListener(this);
		findViewById(R.id.cw_btnQry12).setOnClickListener(this);
		findViewById(R.id.cw_btnSelect).setOnClickListener(this);
		findViewById(R.id.cw_btnScan11).setOnClickListener(this);
		findViewById(R.id.cw_btnaccount).setOnClickListener(this);

	}

	/**
	 * 初始化数据
	 */
	private void initDatas() {

		// Five checkboxes are cleared here; GetInfo and tip control keep their layout state.
		medtChangeAddr.setHint("eg:123456789012");
		medtWaitTime.setHint("eg:1440");
		medtSyncTon.setHint("eg:123456");
		medtTon.setHint("eg:789");
		medtBaseID.setHint("eg:123456789012");
		mchkReboot.setChecked(false);
		mchkChangeAddr.setChecked(false);
		mchkWaitTime.setChecked(false);
		mchkTon.setChecked(false);
		mchkSyncTon.setChecked(false);
	}

	/**
	 * Sets CUSTOMER_CHARGE before sending so that the reply reaches the matching branch of init.
	 * The stored-procedure call carries an order number ("MB" plus a 12-digit yyMMddHHmmss time),
	 * the customer id, the amount, the user name and id, and an output variable.
	 */
	private void chargemeter(int customerid,int valmoney) {
		mcustomercharges = valmoney;
		moperatestate = CUSTOMER_CHARGE;
		JSONObject jsonObject = new JSONObject();
		String tmpexecutesql = "call emac_" + Myapplication.getaliasname() + ".CUSTOMER_CHARGE" + "('MB"
				+ HexUtil.gettimestr("yyMMddHHmmss") + "'," + customerid
				+ "," + mcustomercharges + ",'" + Myapplication.getusername() + "',"
				+ Myapplication.getuserid() + ",@resval1);";
		NetConnect tmpcon = new NetConnect();
		NetConnect.companyalias = Myapplication.getaliasname();
		NetConnect.phpsessionid =Myapplication.getsessionid();
		try {
			jsonObject.put("executesql",
					Base64.encodeToString(tmpexecutesql.getBytes(),
							Base64.DEFAULT));

		} catch (JSONException e) {

			e.printStackTrace();
		}
		tmpcon.connect(
				Myapplication.gethttphead()+
                Myapplication.getserverip() + ":"
						+ Myapplication.getserverport()
						+ "/emac_android_connect/execute_common_cmd_byret.php",
				handler, jsonObject);
	}

	 /**
	  * The prefix is '1' plus the company id padded to 4 digits; the search range runs from
	  * prefix+"0000000" to prefix+"9999999", both read as hex, and the query returns the largest
	  * existing mac_addr in that range, or 0 if there is none.
	  */
	 private void wmaddqry(){
		 moperatestate = WM_QUERY;
		 String strinput = String.valueOf(mcompanyid);
		 while(strinput.length() < 4){
			 strinput = '0'+strinput;
		 }
		 strinput = '1' + strinput;
		 mstrpre = strinput;
		 mstrmin = mstrpre+"0000000";
		 long limin=Long.parseLong(mstrmin,16);
		 long limax=Long.parseLong(mstrpre+"9999999",16);
		 NetConnect tmpcon = new NetConnect();
		 String tmpstr = "select ifnull(max(mac_addr),0) as maxmac_addr from emac.watermeter_info where mac_addr >= %d and mac_addr <= %d";
		 tmpstr = String.format(tmpstr, limin,limax);
		 tmpcon.getcommondata(tmpstr, "maxmac_addr", handler); 
	 }
	 
	 /**
	  * The company id is resolved on the server through the GET_COMPANY_ID function of the alias
	  * schema; the reply lands in the VENDOR_COMPANY branch.
	  */
	 private void companyqry(){
		 moperatestate = VENDOR_COMPANY;
		 NetConnect tmpcon = new NetConnect();
		 String tmpstr = "select vendorid,companyid from emac.vendors_company where companyid = emac_%s.GET_COMPANY_ID()";
		 tmpstr = String.format(tmpstr, Myapplication.getaliasname());
		 tmpcon.getcommondata(tmpstr, "vendorid,companyid", handler); 
	 }
	 
	 /**
	  * Readings are divided by rate and rounded to two decimals in SQL, except sum_charge_tons;
	  * the same value fills both placeholders, so it matches either the logical address or the
	  * serial number. Callers set moperatestate first.
	  */
	 private void customerqry(String valmac_addr){
		 mexecutesql =  "select a.id,a.name,a.charge_id,a.watermeter_logic, a.rate,CAST((ifnull(b.ton,0)/a.rate) AS DECIMAL (10 , 2 ))"
					+ " AS ton,"
					+ "CAST((a.exchange_meter_sum / a.rate) AS DECIMAL (10 , 2 )) AS exchange_meter_sum,"
					+ "CAST((a.month_start_ton / a.rate) AS DECIMAL (10 , 2 )) AS month_start_ton,"
					+ "ifnull(b.node_updatetime,now()) as node_updatetime,"
					+ "ifnull(b.switch_status,1) as switch_status,a.sum_charge_tons from customer as a"
					+ " inner join emac.watermeter_info as b on (a.watermeter_mac = b.mac_addr)"
					+ " where a.watermeter_logic = '%s' or b.serialno = '%s'";
		// 转义反斜杠和单引号，防止输入破坏SQL语句
		String safeaddr = valmac_addr == null ? null
				: valmac_addr.replace("\\", "\\\\").replace("'", "''");
		mexecutesql = String.format(mexecutesql, safeaddr,safeaddr);
		mretfieldnames = "id,name,charge_id,watermeter_logic,rate,ton,exchange_meter_sum,month_start_ton,node_updatetime,switch_status,sum_charge_tons";
		getdbdata();
		 
	 }
	 
	// 去掉扫描结果中分号及其后的内容
	private String cutscanresult(String value) {
		String strval = value;
		// Example: "123456789012;abc" becomes "123456789012"; text without ';' is returned
		// unchanged.
		int tmppos = value.indexOf(';');
		if(tmppos >=0){
			strval = value.substring(0, tmppos);
		}
		return strval;

	}

	/**
	 * Only RESULT_OK results are handled; a cancelled child activity changes nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		String strval = "";

		// 结果回传
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case WM_QUERY:
				// AccountInfoActivity returns the new address, an optional amount and an optional
				// customer id.
				mMacAddr = data.getExtras().getString("WMMacAddr");
				medtChangeAddr.setText( mMacAddr);//变更地址
				mimoney = data.getIntExtra("money",0);
				mcustomerid = data.getIntExtra("CUSTOMERID",0);
				// With a known customer, money leads to chargemeter and then GetCmdStringEx(1);
				// with no money, the command is built at once with opstyle 0.
				if (mcustomerid >0) {
					mopisaccount = 1;//账号充值
					if (mimoney != 0) {// 充值
						chargemeter(mcustomerid, mimoney);
					}
					else{
						GetCmdStringEx(0);
					}
				}
				else{
					// Without a customer id, the id is first looked up by the logical address
					// (CUSTOMER_QUERY2), then charged, and the chain ends with GetCmdStringEx(2).
					mopisaccount = 2;
					if (mimoney != 0) {// 充值
						moperatestate = CUSTOMER_QUERY2;
						NetConnect tmpcon = new NetConnect();
						String tmpstr = "select id from emac_%s.customer where watermeter_logic = '%s'";
						String macaddr = mMacAddr == null ? null
								: mMacAddr.replace("\\", "\\\\").replace("'", "''");
						tmpstr = String.format(tmpstr, Myapplication.getaliasname(),macaddr);
						tmpcon.getcommondata(tmpstr, "id", handler);
					}
					else
						GetCmdStringEx(0);
				}
			
				break;
			case CAMERA_SCAN: // 处理扫描结果（在界面上显示）
				strval = data.getStringExtra("result");
				medtBaseID.setText(cutscanresult(strval));
			
				break;
			// The id is reset so charging stays blocked until the selected customer's row arrives
			// in the CUSTOMER_QUERY branch of init.
			case CUSTOMER_QUERY:
				mcustomerid = 0;
				moperatestate = CUSTOMER_QUERY;
				mexecutesql = data.getStringExtra("executesql");
				mretfieldnames = data.getStringExtra("fieldnames");
				getdbdata();
				break;
			}
		}
	}
}
