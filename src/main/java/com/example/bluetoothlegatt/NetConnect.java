/*
 * Sends JSON bodies by HTTP POST on a background thread and reports the outcome to a Handler. The
 * three request helpers Base64-encode a SQL string into a JSONObject, refresh the static
 * companyalias and phpsessionid from Myapplication, and pass connect, on a fresh NetConnect, a URL
 * built from scheme, server ip, port and a PHP script path. connect adds companyalias and a test
 * field, writes the JSON as UTF-8, and on HTTP 200 lets parseInfo set intresponse from the reply's
 * success code. The handler then gets a Message whose what is one of the four codes and whose obj
 * is the reply's message text.
 */
package com.example.bluetoothlegatt;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class NetConnect {

	/**
	 * Message.what values: SUCCESS for success 1, NODATA for 0, ERROR for other values or a
	 * non-200 status, CONNECTERROR for an IOException.
	 */
	protected static final int SUCCESS = 101;

	protected static final int ERROR = 102;

	protected static final int CONNECTERROR = 103;

	protected static final int NODATA = 104;

	/**
	 * Set by parseInfo; because each helper uses a new instance, a reply that is not valid JSON
	 * leaves this at ERROR.
	 */
	private int intresponse = ERROR;

	private JSONObject mjsonObject = null;

	private String mpath = "";

	private Handler mhandler = null;

	private final static String TAG = "NetConnect";

	/**
	 * Sent verbatim as the Cookie header; static, so every instance and thread shares the last
	 * value set.
	 */
	public static String phpsessionid;

	// 得到返回的json字符串
	private String parseInfo(InputStream inputStream) throws IOException {
		// Reads the whole body line by line, joining lines with no separator, decoded as UTF-8.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream, "utf-8"));
		StringBuilder sBuilder = new StringBuilder();
		String str;
		while ((str = reader.readLine()) != null) {
			sBuilder.append(str);
		}
		Log.i(TAG, "parseInfo: " + ("sb:" + sBuilder.toString()));
		// Defaults to the raw body, so when JSON parsing fails the handler receives the raw text
		// with code ERROR.
		String message = sBuilder.toString();
		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(sBuilder.toString());
			// optInt yields 0 when "success" is absent, so a reply without that key is reported as
			// NODATA.
			int success = jsonObject.optInt("success");
			if (success==1)
			{
				intresponse = SUCCESS;
				message = jsonObject.optString("message");								
			}
			else if(success==0)
			{
				intresponse = NODATA;
				message = jsonObject.optString("message");				
			}else
			{
				intresponse = ERROR;
				message = jsonObject.optString("message");				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return message;
	}

	// 连接
	public void connect(String valpath, final Handler handler,
			JSONObject jsonObject) {

		mhandler = handler;
		// A null body is replaced by a new object; a given object is changed in place by the puts
		// below.
		if (jsonObject==null)
		{
			mjsonObject = new JSONObject();
		}
		else
		{
			mjsonObject = jsonObject;			
		}
		
		try {
			mjsonObject.put("companyalias", companyalias);
			mjsonObject.put("test", "dd");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		mpath = valpath;

		// The request runs on a new thread and results reach the caller only through the handler,
		// which must therefore be non-null.
		new Thread() {
			public void run() {
				try {
					URL url = new URL(mpath);
					// 网络连接对象
					HttpURLConnection urlConnection = (HttpURLConnection) url
							.openConnection();
					urlConnection.setRequestMethod("POST");

					urlConnection.setDoInput(true);

					urlConnection.setUseCaches(false);

					urlConnection
							.setRequestProperty("Cookie", phpsessionid);			
					urlConnection
					.setRequestProperty("Connection", "keep-alive");
					// The body is JSON text sent under a form-urlencoded content type.
					urlConnection
					.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

					urlConnection.setDoOutput(true);

					DataOutputStream out = new DataOutputStream(
							urlConnection.getOutputStream());
					out.write(mjsonObject.toString().getBytes("utf-8"));

					out.flush();

					out.close();						
					urlConnection.connect();
					
					// Only status 200 is parsed; any other status reports ERROR with an empty
					// string as obj.
					if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
						InputStream inputStream = urlConnection.getInputStream();
						String result = parseInfo(inputStream);
						// 封装Message
						Message message = Message.obtain();
						message.what = intresponse;
						// 设置数据的数据
						message.obj = result;
						// 发送给主线程
						mhandler.sendMessage(message);
					} else {
						Message message = Message.obtain();
						message.what = ERROR;
						// 设置数据的数据
						message.obj = "";
						// 发送给主线程
						mhandler.sendMessage(message);
					}
					urlConnection.disconnect();
				} catch (IOException e) {
					// No obj is set here, so the handler sees obj as null for CONNECTERROR.
					Message message = Message.obtain();
					message.what = CONNECTERROR;
					// 发送给主线程
					mhandler.sendMessage(message);
				}
			}
		}.start();
	}

	public static String companyalias = "xm1";

	public void getcommondata(String valsql, String valfieldnames,
			Handler valhandler) {
		JSONObject jsonObject = new JSONObject();
		try {
			// Base64.DEFAULT inserts line breaks in long output and ends with a newline; the SQL
			// bytes use the platform default charset.
			valsql = Base64.encodeToString(valsql.getBytes(),
					Base64.DEFAULT);
			jsonObject.put("executesql", valsql);
			jsonObject.put("retfieldnames", valfieldnames);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		NetConnect tmpcon = new NetConnect();
		// A user type of 1 or higher forces alias "wx"; type 0 uses the alias stored in
		// Myapplication.
		if(Myapplication.getuserType()>=1) 
		{
			companyalias = "wx";
		}
		else
		{
			companyalias = Myapplication.getaliasname();
		}


		phpsessionid = Myapplication.getsessionid();
		tmpcon.connect(Myapplication.gethttphead() + Myapplication.getserverip() + ":"
				+ Myapplication.getserverport()
				+ "/emac_android_connect/get_common_data.php", valhandler,
				jsonObject);

	}

	/**
	 * Like getcommondata but sends no field names, always uses the stored alias and posts to
	 * execute_common_cmd.php.
	 */
	public void executecmd(String valsql, Handler valHandler) {
		JSONObject jsonObject = new JSONObject();
		try {
			valsql = Base64.encodeToString(valsql.getBytes(),
					Base64.DEFAULT);
			jsonObject.put("executesql", valsql);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		NetConnect tmpcon = new NetConnect();
		
		{
			companyalias = Myapplication.getaliasname();
		}
		
		
		phpsessionid = Myapplication.getsessionid();
		tmpcon.connect(Myapplication.gethttphead() + Myapplication.getserverip() + ":"
				+ Myapplication.getserverport()
				+ "/emac_android_connect/execute_common_cmd.php", valHandler,
				jsonObject);

	}

	/**
	 * Same as executecmd except for the execute_common_cmdret.php script.
	 */
	public void executecmdret(String valsql, Handler valHandler) {
		JSONObject jsonObject = new JSONObject();
		try {
			valsql = Base64.encodeToString(valsql.getBytes(),
					Base64.DEFAULT);
			jsonObject.put("executesql", valsql);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		NetConnect tmpcon = new NetConnect();
		
		{
			companyalias = Myapplication.getaliasname();
		}
		
		
		phpsessionid = Myapplication.getsessionid();
		tmpcon.connect(Myapplication.gethttphead() + Myapplication.getserverip() + ":"
				+ Myapplication.getserverport()
				+ "/emac_android_connect/execute_common_cmdret.php", valHandler,
				jsonObject);

	}	
	


	
	/**
	 * Accepts yyyy-M-d dates in 2000 to 2099; the regex checks shape and ranges, then a day above
	 * 28 is checked against Calendar's real month length, so "2023-2-29" gives lastDay 28 and
	 * false while "2024-2-29" gives true.
	 */
	public static boolean validDateTime(String str) {  
        String regex = "((20)[0-9]{2})-(0?[1-9]|1[012])-(0?[1-9]|[12][0-9]|3[01])";  
        Pattern pattern = Pattern.compile(regex);  
        Matcher matcher = pattern.matcher(str);  
        if (!matcher.matches()) {  
            return false;  
        }  
  
        // This looser pattern matches whenever the first did; it only splits out year, month and
        // day.
        pattern = Pattern.compile("(\\d{4})-(\\d+)-(\\d+)");  
        matcher = pattern.matcher(str);  
        if (matcher.matches()) {  
              
            int y = Integer.valueOf(matcher.group(1));  
            int m = Integer.valueOf(matcher.group(2));  
            int d = Integer.valueOf(matcher.group(3));  
            if (d > 28) {  
                Calendar c = Calendar.getInstance();  
                c.set(y, m - 1, 1);  
                int lastDay = c.getActualMaximum(Calendar.DAY_OF_MONTH);  
                return (lastDay >= d);  
            }  
        }  
        return true;  
    }  	
}
