/*
 * Holds process-wide login, server and meter settings in static fields reached through static
 * getters and setters, so any screen can read or change them without an instance. saveparams
 * writes most of them to the private "SP" preferences file and loadparams reads them back. Both
 * use the context stored by setmaincontext, which must therefore run first. The session id, admin
 * and valid flags, permission string and version name are never written there, so they last only
 * for the life of the process. onCreate resets alias, user name, user type, premeter flag and
 * project id, and reads the app's version name.
 */
package com.example.bluetoothlegatt;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

public class Myapplication extends Application {
    /**
     * These statics are shared by all code in the process and return to these initial values
     * whenever the process restarts, unless loadparams restores them.
     */
    private static int     	guserid = 0;//用户ID
    private static String  	gsessionid = "";//SESSION
    private static String  	gloginname = "";//登录名
    private static String  	galiasname;//自有名字
    private static String  	gpassword;//登录密码
    private static String  	gusername;//用户名
    private static String 	gverno = "";//版本号
    private static int     	gisadmin = 0;//是否管理员 0为不是 1为是
    private static int     	gisvalid = 0;//是否有效
    private static boolean 	gispremeter = false;//是否属于前端采集器 0为不是 1为是
    private static String  	gauth = "";//权限
    /**
     * This initial value is also the fallback loadparams uses when no saved address exists.
     */
    private static String  	gserverip = "www.meterserver.example";//服务器地址
    private static int     	gserverport = 8092;//服务器端口
    private static int     	gusertype = 0;//用户所属类型 ，1是医院 ，0则不是
    private static int     	gprolifeid = 0 ;//所属生命线项目ID 
    private static int     	greaddatatype = 0;//采集器类型,默认为0
    private static int     	golddevicetype = 0;//默认为新一代，101为老一代
    private static String  	ghttphead = "https://";//https://或http://
    private static int 		gismoneywm 	= 0;//是否为金额表 0为否 1为是
    private static int 		gisotherop 	= 0;//是否支持补写 0为否 1为是
    private static int 		gisfirstcharge = 0;//是否首次充值 0为否 1为是
    private static int		gscanfreq	= 1;//蓝牙扫描频次默认为1
    private static int		gsendframelength	= 40;//蓝牙每条指令的最大长度默认为40
    /**
     * Used by saveparams and loadparams instead of their context argument; it is null until
     * setmaincontext is called, so those methods throw NullPointerException before then.
     */
    protected static Context 	gmainctx;
    
    @Override
    public void onCreate() {
        super.onCreate();
        setaliasname("");
        setusername("");
        gusertype = 0;
        // Runs on every process start, before loadparams can have run; fields not reset here keep
        // their static initial values.
        gispremeter = false;
        gprolifeid = 0;
        
        try
        {
            // If the package lookup fails, the exception is only printed and gverno keeps its
            // initial empty string.
            gverno = getVersionName(); //取得当前版本信息
        } catch (Exception e1)
        {
            e1.printStackTrace();
        }
    }
    private String getVersionName() throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        //getPackageName()是你当前类的包名
        PackageInfo packInfo = packageManager.getPackageInfo(getPackageName(),0);
        // getPackageInfo is called with flags 0, and only versionName is taken from the result.
        String version = packInfo.versionName;             
        return version;
    }

    protected static String getVerno() {
        return gverno;
    }
    
    public static void setaliasname(String value) {
    	galiasname = value;
    }

    public static String getaliasname() {
        return galiasname;
    }
        
    public static void setusername(String value) {
    	gusername = value;
    }

    public static String getusername() {
        return gusername;
    }
    
    public static void setuserid(int value) {
    	guserid = value;
    }
    
    public static int getuserid() {
        return guserid;
    }
    
    public static void setloginname(String value) {
    	gloginname = value;
    }
    public static String getloginname() {
        return gloginname;
    }
    
    public static void setsessionid(String value) {
    	gsessionid = value;
    }
    public static String getsessionid() {
        return gsessionid;
    }
    
    public static void setauth(String value) {
    	gauth = value;
    }
    //验证权限是否合法,nIndex为权限标识
    public static boolean getauth(int nIndex) {
    	// gauth is read as a string of '0'/'1' flags indexed by nIndex: with gauth "101", indexes
    	// 0 and 2 give true, 1 gives false, and 5, past the end, gives false. A negative index
    	// passes the length test and makes charAt throw.
    	boolean breturn = false;
    	if (nIndex >= gauth.length())
    		breturn = false;
    	else if (gauth.charAt(nIndex) == '1')
    		breturn = true;
        return breturn;
    }
    
    /*检测是否管理员 */
	public static void setisadmin(int value) {
		gisadmin = value;
	}

	public static int getisadmin() {
		return gisadmin;
	}

    /*检测用户类型 */
	public static void setuserType(int value) {
		gusertype = value;
	}

	public static int getuserType() {
		return gusertype;
	}
	
	public static void setisvalid(int value) {
		gisvalid = value;
	}
	public static int getisvalid() {
		return gisvalid;
	}
	
	public static void setispremeter(boolean value) {
		gispremeter = value;
	}
	
	public static boolean getispremeter() {
		return gispremeter;
	}
	
    /* 设置服务器地址*/
	public static void setserverip(String value) {
		gserverip = value;
	}
    /* 获取服务器地址*/
	public static String getserverip() {
		return gserverip;
	}

	public static void setpassword(String value) {
		gpassword = value;
	}
	
	public static String getpassword() {
		return gpassword;
	}

    /* 设置服务器端口*/
	public static void setserverport(int value) {
		gserverport = value;
	}

    /* 获取服务器端口*/
	public static int getserverport() {
		return gserverport;
	}
	
	//设置所属生命线系统ID
	public static void setprofileid(int value) {
		gprolifeid = value;
	}
	//获取所属生命线系统ID
	public static int getprofileid() {
		return gprolifeid;
	}
	//设置采集器类型
	public static void setreaddatatype(int value) {
		greaddatatype = value;
	}
	//获取采集器类型
	public static int getreaddatatype() {
		return greaddatatype;
	}
	
	public static void setolddevicetype(int value) {
		golddevicetype = value;
	}
	//获取采集器类型，新一代为0,老一代为101
	public static int getolddevicetype() {
		return golddevicetype;
	}
	
	public static int getsendframelength() {
		return gsendframelength;
	}

	public static void setsendframelength(int value) {
		// Writes only when the value differs, which ends in the same state as a plain assignment.
		if (value != gsendframelength)
			gsendframelength = value;
	}	
	
    /* 获取http协议头*/
	public static String gethttphead() {
		return ghttphead;
	}

    /* 设置http协议头*/
	public static void sethttphead(String value) {
		ghttphead = value;
	}
	
	/* 获取最大金额/能量,用于快捷的参数设置功能 */
	public static int getmaxton(){
		// Returns 20000000 for reader type 3, 200000000 for type 4, and 10000000 for every other
		// type, including the default 0.
		int nReturn = 10000000;
		if (greaddatatype == 3)
			nReturn = 20000000;
		else if (greaddatatype == 4)
			nReturn = 200000000;
		return nReturn;
	}
	
	/* 获取气量能量负值,用于快捷的参数设置功能 */
	public static int getnegton(){
		// Same selection as getmaxton: 10000000 for type 3, 100000000 for type 4, otherwise
		// 8000000.
		int nReturn = 8000000;
		if (greaddatatype == 3)
			nReturn = 10000000;
		else if (greaddatatype == 4)
			nReturn = 100000000;
		return nReturn;
	}

	//设置当前表身份
	protected static void setismoneywm(int nValue){
		gismoneywm = nValue;
	}
	//获取当前表身份
	protected static int getismoneywm(){
		return gismoneywm;
	}
	
	//设置当前表是否支持补写
	protected static void setisotherop(int nValue){
		gisotherop = nValue;
	}
	//获取当前表是否支持补写
	protected static int getisotherop(){
		return gisotherop;
	}	
	//设置当前表是首次充值;
	protected static void setisfirstcharge(int nValue){
		gisfirstcharge = nValue;
	}
	//判断当前表是否是首次充值
	protected static int getisfirstcharge(){
		return gisfirstcharge;
	}
	
	//设置当前蓝牙扫描频次
	protected static void setscanfreq(int value) {
		gscanfreq = value;
	}

	//获取当前蓝牙扫描频次
	protected static int getscanfreq(){
		return gscanfreq;
	}

	//获取SIM卡序列号
	public static String getIMEI(Context context) {
		String strReturn;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// Returns the SIM serial number from TelephonyManager; a null result is replaced by
		// "UnKnown".
		strReturn = tm.getSimSerialNumber();
		if (strReturn == null)
			strReturn = "UnKnown";
		return strReturn;
	}
	
	//获取手机的手机号码
	public static String getphoneno(Context context) {
		String strReturn;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null, for example when no number is stored on the SIM; callers
		// then receive "UnKnown".
		strReturn = tm.getLine1Number();
		if (strReturn == null)
			strReturn = "UnKnown";
		return strReturn;
	}
	
	//保存各个类型的数据
	public static void saveparams(Context context) {
		SharedPreferences sp;
		SharedPreferences.Editor editor;
		// Private preferences file "SP"; loadparams must use the same file name and keys for
		// values to round-trip.
		sp = gmainctx.getSharedPreferences("SP", MODE_PRIVATE);
		try {
			//保存相关的参数
			editor = sp.edit();
			editor.putString("name", 		gloginname);
			editor.putString("password", 	gpassword);
			editor.putString("alias", 		galiasname);
			editor.putString("serverip", 			gserverip);
			editor.putInt("serverport", 		gserverport);
			editor.putBoolean("premeter", 	gispremeter);
			editor.putInt("usertype", 		gusertype);
			editor.putInt("prolifeid", 		gprolifeid);
			editor.putInt("readdatatype", 			greaddatatype);
			editor.putInt("olddevicetype", 			golddevicetype);
			editor.putString("httphead", 			ghttphead);
			editor.putInt("ismoneywm", 		gismoneywm);
			editor.putInt("isotherop", 		gisotherop);
			editor.putInt("isfirstcharge", 	gisfirstcharge);
			editor.putInt("userid", 		guserid);
			editor.putInt("scanfreq", 		gscanfreq);
			//每条蓝牙指令的最大长度参数
			editor.putInt("sendframelength", 	gsendframelength);
			// commit writes synchronously on the calling thread, and the empty catch swallows any
			// exception from the editor, so a failed save gives no sign to the caller.
			editor.commit();
		} catch (Exception e) {
		}
	}
	//读取各参数
	public static void loadparams(Context context) {
		SharedPreferences sp;
		sp = gmainctx.getSharedPreferences("SP", MODE_PRIVATE);
		// The three strings default to "" when absent, replacing whatever was in memory; every
		// other key defaults to the field's current value, so a missing key leaves that field
		// unchanged.
		gloginname 			= sp.getString("name", "");
		gpassword 			= sp.getString("password", "");
		galiasname 			= sp.getString("alias", "");
		gserverip 				= sp.getString("serverip", gserverip);
		gserverport			= sp.getInt("serverport", gserverport);
		gispremeter 		= sp.getBoolean("premeter", gispremeter);
		gusertype 			= sp.getInt("usertype", gusertype);
		gprolifeid 			= sp.getInt("prolifeid", gprolifeid);
		greaddatatype 	= sp.getInt("readdatatype", greaddatatype);
		golddevicetype 	= sp.getInt("olddevicetype", golddevicetype);
		gismoneywm 		= sp.getInt("ismoneywm", gismoneywm);
		gisotherop 			= sp.getInt("isotherop", gisotherop);
		gisfirstcharge 	= sp.getInt("isfirstcharge", gisfirstcharge);
		ghttphead 	 		= sp.getString("httphead", ghttphead);
		guserid 		= sp.getInt("userid", guserid);
		gscanfreq 	= sp.getInt("scanfreq", gscanfreq);
		gsendframelength = sp.getInt("sendframelength", gsendframelength);
	}
	//设置主控的一个套值,用于控件取值
	public static void setmaincontext(Context context) {
		// Must be called before saveparams or loadparams; because it is kept in a static field,
		// the given context stays referenced for the life of the process.
		gmainctx = context;
	}
		
}
