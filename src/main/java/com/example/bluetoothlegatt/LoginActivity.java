/*
 * Handles sign-in. The user enters a login name, password and company alias and picks a user type,
 * then login posts them as JSON to a server endpoint on a background thread. The worker reads the
 * response through parseInfo, which sets intresponse, and passes the outcome to handler on the
 * main thread. On success, handler stores the credentials, session cookie and user details in
 * Myapplication and finishes with RESULT_OK. Connection failures open ConfigActivity, while
 * setting opens NetCfgActivity, whose result onActivityResult persists as the new server settings.
 */
package com.example.bluetoothlegatt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {

	public static final String TAG = "LoginActivity";
	
	private EditText et_loginname;
	private EditText et_psd;
	private EditText et_companyalias;
	private RadioGroup radiogroup;
	private RadioButton radio1,radio2;
	private String urlpath ;
	public static final int SUCCESS = 101;
	public static final int ERROR = 102;
	public static final int CONNECTERROR = 103;
	public static final int NODATA = 104;
	private String gsessionid;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SUCCESS:
				// msg.obj is the response's "message" text, which saveparam parses as a JSON array
				// and which is also returned to the caller as "res".
				saveparam((String) msg.obj);
				Intent intent = new Intent();
				intent.putExtra("res", (String) msg.obj);
				setResult(RESULT_OK, intent);
				LoginActivity.this.finish();
				break;
			case ERROR:
				// For a non-200 reply the text is empty, so the toast shows nothing.
				Toast.makeText(LoginActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
				break;
			case CONNECTERROR:
				// Reached on any IOException during the request, e.g. an unreachable server.
				Intent configIntent = new Intent(LoginActivity.this,
						ConfigActivity.class);
				LoginActivity.this.startActivity(configIntent);
				break;
			case NODATA:
				Toast.makeText(LoginActivity.this, R.string.str_infoinput_error, Toast.LENGTH_LONG).show();
				
				break;
			default:
				break;
			}
		}

	};
	private RadioGroup.OnCheckedChangeListener listen = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			// Maps the choice onto Myapplication's user type: radiobutton2 is 1, radiobutton3 is 2
			// and any other button is 0. login later uses this value to pick the endpoint.
			int id = group.getCheckedRadioButtonId();
			switch (id) {
			case R.id.radiobutton3:
				Myapplication.setuserType(2);
				break;
			case R.id.radiobutton2:
				Myapplication.setuserType(1);
				break;
			default:
				Myapplication.setuserType(0);
				break;
			}
		}
	};
	JSONObject jsonObject = new JSONObject();
	private int intresponse = ERROR;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		et_loginname = (EditText) findViewById(R.id.et_qq);
		et_psd = (EditText) findViewById(R.id.et_pwd);
		et_companyalias = (EditText) findViewById(R.id.et_companyalias);
		// Stored settings must be loaded before the saved name, password, alias and user type are
		// read back into the form.
		Myapplication.loadparams(this.getApplicationContext());
		et_loginname.setText(Myapplication.getloginname());
		et_psd.setText(Myapplication.getpassword());
		et_companyalias.setText(Myapplication.getaliasname());
		
		radiogroup = (RadioGroup) findViewById(R.id.radiogroup1);
		radiogroup.setOnCheckedChangeListener(listen);
		RadioButton tmpr1 = (RadioButton) findViewById(R.id.radiobutton1);
		RadioButton tmpr2 = (RadioButton) findViewById(R.id.radiobutton2);
		RadioButton tmpr3 = (RadioButton) findViewById(R.id.radiobutton3);
		// Checking a button fires the listener, which writes the same user type back.
		if (Myapplication.getuserType() == 1) {
			tmpr2.setChecked(true);
			
		} else if(Myapplication.getuserType() == 2) {
			tmpr3.setChecked(true);
		}else
		{
			tmpr1.setChecked(true);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 修改默认的服务器
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			// 130 is the request code used by setting, so this branch handles the NetCfgActivity
			// result.
			case 130:
				
				Myapplication.setserverip(data.getExtras().getString("Ip"));
				Myapplication.setserverport(data.getExtras().getInt("Port"));
				Myapplication.setprofileid(data.getExtras().getInt("profileid"));
				Myapplication.setreaddatatype(data.getExtras().getInt("readdatatype"));
				Myapplication.setolddevicetype(data.getExtras().getInt("olddevicetype"));
				Myapplication.sethttphead(data.getExtras().getString("httphead"));
				Myapplication.setscanfreq(data.getExtras().getInt("scanfreq"));
				Myapplication.setsendframelength(data.getExtras().getInt("sendframelength"));
				// The settings are saved at once, so the new server applies to the next login.
				Myapplication.saveparams(LoginActivity.this);
				break;
			}
		}
	}

	
	// 将登陆后获取的连接保存起来，使用户不用一直登陆，
	
	private void saveparam(String value) {
		Myapplication.setaliasname(et_companyalias.getText().toString());
		Myapplication.setloginname(et_loginname.getText().toString());
		Myapplication.setpassword(et_psd.getText().toString());
		Myapplication.setsessionid(gsessionid);
		try {
			// Only the first element of the array is read. A missing key throws and skips the
			// remaining setters: without "isadmin", the username and auths are set but isadmin,
			// isvalid and userid are not. The typed fields and session id are still saved below.
			JSONArray jsonArray = new JSONArray(value);
			JSONObject jobject = jsonArray.getJSONObject(0);
			Myapplication.setusername(jobject.getString("username"));
			Myapplication.setauth(jobject.getString("auths"));
			Myapplication.setisadmin(jobject.getInt("isadmin"));
			Myapplication.setisvalid(jobject.getInt("isvalid"));
			Myapplication.setuserid(jobject.getInt("userid"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		Myapplication.saveparams(this.getApplicationContext());
	}

	/**
	 * 根据流返回一个字符串信息
	 * 
	 * @param in
	 *            输入流
	 * @return 字符串信息
	 */
	private String parseInfo(InputStream in) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(in,
				"utf-8"));
		StringBuilder sb = new StringBuilder();
		String line = null;
		// Lines are joined without separators, since the body is read as a single JSON object.
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}
		Log.i(TAG, "parseInfo: sb:" + sb.toString());
		String message = sb.toString();
		try {
			JSONObject jsonObject = new JSONObject(sb.toString());
			// optInt yields 0 when "success" is absent, so such a reply maps to NODATA. A body
			// that is not JSON maps to ERROR and returns the raw text.
			int id = jsonObject.optInt("success");
			if(id == 1){
				// intresponse is a field that the worker reads right after this call, so parseInfo
				// must run before the message code is set.
				intresponse = SUCCESS;
				message = jsonObject.optString("message");
			}else if(id == 0){
				intresponse = NODATA;
				message = jsonObject.optString("message");
			}else{
				intresponse = ERROR;
				message = jsonObject.optString("message");
			}
		} catch (JSONException e) {
			intresponse = ERROR;
			e.printStackTrace();
		}
		return message;
	}

	// 修改服务器任务，
	public void setting(View v) {
		Intent intent = new Intent();
		intent.setClass(this, NetCfgActivity.class);
		intent.putExtra("Ip", Myapplication.getserverip());
		intent.putExtra("Port", Myapplication.getserverport());
		startActivityForResult(intent, 130);
	}
	
	public void exit(View v) {
		Intent intent = new Intent();
		intent.putExtra("res", "exit");
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	// 登陆按钮的点击事件
	public void login(View v) {
		String loginname = et_loginname.getText().toString();
		String psd = et_psd.getText().toString();
		String alias = et_companyalias.getText().toString();
		// All three fields are required, and blank input stops here without contacting the server.
		if (TextUtils.isEmpty(loginname) || TextUtils.isEmpty(psd) || TextUtils.isEmpty(alias)) {
			Toast.makeText(LoginActivity.this, R.string.str_infoinput_nonull, Toast.LENGTH_LONG).show();
			return;
		}
		jsonObject = new JSONObject();
		try {
			// The name and password travel Base64-encoded, while the alias is sent as typed.
			loginname = Base64.encodeToString(loginname.getBytes(),  Base64.DEFAULT);
			jsonObject.put("name", loginname);
			psd = Base64.encodeToString(psd.getBytes(),  Base64.DEFAULT);
			jsonObject.put("password", psd);
			jsonObject.put("companyalias", alias);
			int tmpid = Myapplication.getuserType();
			
			// User types 1 and 2 use the vendor login and send their type as a string. Type 0 uses
			// the system login without a usertype field.
			if( tmpid > 0) {
				urlpath = new StringBuilder(Myapplication.gethttphead())
				.append(Myapplication.getserverip()).append(":")
				.append(Myapplication.getserverport())
				.append("/emac_android_connect/vendor_login.php").toString();
				jsonObject.put("usertype", String.valueOf(tmpid));
			}else
			{
				urlpath = new StringBuilder(Myapplication.gethttphead())
				.append(Myapplication.getserverip()).append(":")
				.append(Myapplication.getserverport())
				.append("/emac_android_connect/system_login.php").toString();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// Network I/O runs off the main thread, and this thread reads the shared urlpath and
		// jsonObject built above.
		new Thread() {
			@Override
			public void run() {
				try {
					URL url = new URL(urlpath);
					HttpURLConnection conn = (HttpURLConnection) url
							.openConnection();
					conn.setRequestMethod("POST");
					conn.setDoInput(true);
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestProperty("Connection", "keep-alive");
					conn.connect();

					DataOutputStream out = new DataOutputStream(
							conn.getOutputStream()); // 输出流
					out.write(jsonObject.toString().getBytes("utf-8"));
					out.flush();
					out.close();

					if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
						// Only the part before the first ";" is kept, so "sid=abc; path=/" becomes
						// "sid=abc". It is stored before the message is sent, so saveparam sees
						// it.
						String cookieValue = conn.getHeaderField("Set-Cookie");
						if(cookieValue != null){
						int cookieEnd = cookieValue.indexOf(";");
						if(cookieEnd >= 0){
						cookieValue = cookieValue.substring(0,cookieEnd);
						}
						gsessionid = cookieValue;
						}
						InputStream in = conn.getInputStream();
						String result = parseInfo(in); // 返回字符串信息
						Message mas = Message.obtain();
						mas.what = intresponse;
						mas.obj = result;
						handler.sendMessage(mas);

					} else {
						Message mas = Message.obtain();
						mas.what = ERROR;
						mas.obj = "";
						handler.sendMessage(mas);
					}
					conn.disconnect();
				} catch (IOException e) {
					Message mas = Message.obtain();
					mas.what = CONNECTERROR;
					handler.sendMessage(mas);
				}
			}
		}.start();

	}
}
