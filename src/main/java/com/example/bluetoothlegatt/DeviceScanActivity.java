/*
 * Scans for Bluetooth LE meters and keeps them in a list that the user can fill by scan, barcode,
 * typed number, server lookup or text file, then opens DeviceControlActivity for a chosen entry.
 * Scan results go through scanCallback into LeDeviceListAdapter. Server queries are sent through
 * NetConnect, and their replies come back to handler, which uses the static mOpType to decide how
 * to read the JSON. onResume and onPause post C_START_SCAN and C_STOP_SCAN to that same handler.
 * The mpremeter and maddralone flags are toggled from the menu and saved in the "SP" preferences.
 * They change whether the list is cleared and how barcode results are added.
 */
package com.example.bluetoothlegatt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.PermissionChecker;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.client.android.CaptureActivity;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Activity for scanning and displaying available Bluetooth LE devices.
 */
public class DeviceScanActivity extends Activity implements View.OnClickListener{
    /**
     * Replaced with a new instance by fullscan unless pre-meter mode already has one. The scan
     * callback, the handler and every click path read and change this list.
     */
    private LeDeviceListAdapter mLeDeviceListAdapter = null;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * True between a startScan and its stopScan. onCreateOptionsMenu reads it to show either the
     * scan item or the stop item.
     */
    private boolean mScanning;
    /**
     * Pre-meter mode. The list is not cleared on pause or before a new scan, and addDevice only
     * updates entries that are already listed.
     */
    private Boolean mpremeter=false;
    /**
     * When true, a scanned barcode is looked up on the server. When false, it is added straight to
     * the list as a name.
     */
    private Boolean maddralone=false;
    /**
     * Used only to post scanner stops from openconnactivity and scanLeDevice.
     */
    private Handler mHandler = null;

    /**
     * Used as the request code for both the login screen and the enable-Bluetooth prompt, so
     * onActivityResult handles both results in one branch.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    /**
     * Message codes sent to handler itself. They share its switch with the NetConnect result
     * codes.
     */
    private static final int C_START_SCAN = 304;
    private static final int C_STOP_SCAN = 305;
    private static final long SCAN_PERIOD = 65000;
    private EditText mEditMacaddr,mEditBaseTableID;
    private ListView mLVMeter;
    private Button mdevicescancode,madddevice,maddcode;
    private TextView            mLabelCounts;
    @SuppressLint("InlinedApi")
	private String[] permissions = new String[]{
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.INTERNET,
                Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.READ_SMS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE
        };
    /**
     * The permissions found denied in onCreate. onRequestPermissionsResult checks only these
     * entries.
     */
    private String[] denied;
    /**
     * Records which query produced the next NetConnect reply: 0 for a list item click, 1 for the
     * base-table query, 11 for a barcode MAC lookup, 12 for a barcode serial lookup. It is set
     * just after each request and read when the reply reaches handler.
     */
    private static int mOpType=1;
    /**
     * Set by setLanguage. menu_switch reads it to pick the other language.
     */
    private int mcurrentlanguage = 0;//0-en 1:zh

    /**
     * Runs on the thread that created the activity. It handles NetConnect replies, whose obj is a
     * JSON array text, and the scan start and stop messages.
     */
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetConnect.SUCCESS:
                	// If parsing fails, tmpary stays null and the reply is ignored. An empty array
                	// is ignored too.
                	JSONArray tmpary=null;
					try {
						tmpary = new JSONArray((String)msg.obj);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
                	if(tmpary!=null){
                		if(tmpary.length()>0){
	                		switch (mOpType) {
	                			case 0://点击名称触发的
	                				// Reply to an item click. It uses the row that was selected
	                				// when the click was handled.
	                				final btmeter device = (btmeter) mLeDeviceListAdapter.getCurrentItem();
	    			                if (device == null) break;
	    			                try {
		                				String tmpaddr = tmpary.getJSONObject(0).getString("basetable_id");
		                				String tmpname = tmpary.getJSONObject(0).getString("watermeter_logic");
		                				// A 15-character logic number becomes a 16-character name
		                				// with a leading "B". If that name differs from the
		                				// scanned one, the address takes the old name minus its
		                				// first four characters. For example, "B000000000001A2B"
		                				// gives the address "000000001A2B".
		                				if(tmpname.length()==15){
		                					tmpname = "B"+tmpname;
			                				if(!tmpname.equalsIgnoreCase(device.getName())){
			                					device.setAddress(device.getName().substring(4));
			                					device.setName(tmpname);
			                				}
		                				}
	                					openconnactivity(device.getName(), device.getAddress(),tmpaddr,tmpary.getJSONObject(0).getInt("id"));
	    			                }catch (JSONException e)
			                		{
			                			e.printStackTrace();
			                		}
	    			                break;
	                			// Barcode lookups by MAC (11) or serial (12). The MAC is
	                			// zero-padded to 15 characters and prefixed with "B", so "1A2B"
	                			// becomes "B000000000001A2B". The serial is stored as the entry's
	                			// address.
	                			case 11:
	                			case 12:
	                				String macaddr = "",serialno="";
	                				
	    			                try {
	    			                	macaddr = tmpary.getJSONObject(0).getString("mac_addr");
	    			                	serialno= tmpary.getJSONObject(0).getString("serialno");
	    			                }catch (JSONException e)
			                		{
			                			e.printStackTrace();
			                		}
	    			                while(macaddr.length()<15)macaddr="0"+macaddr;//补齐15位长地址，匹配条码扫描进来的地址
	    			                
	    			                // If the JSON read failed, macaddr is still empty here and
	    			                // pads to fifteen zeros.
	    			                macaddr = "B"+macaddr;
	    			                mLeDeviceListAdapter.addDevicebyname(macaddr,serialno);
	    			                mLeDeviceListAdapter.notifyDataSetChanged();
	    			                break;
	                			default:
	                				try {
	                					// Reply to the base-table query. The unpadded number goes
	                					// into the MAC box, and the padded "B" form becomes the
	                					// list entry. Serials of 12 or more characters are first
	                					// converted by HexUtil.getdeviceaddr.
	                					String tmpaddr = tmpary.getJSONObject(0).getString("watermeter_logic");
	                					mEditMacaddr.setText(tmpaddr);
	                					while(tmpaddr.length()<15)tmpaddr="0"+tmpaddr;//补齐15位长地址，匹配条码扫描进来的地址
	    			                	tmpaddr = "B"+tmpaddr;
	    			                	String tmpserial = tmpary.getJSONObject(0).getString("serialno");
	    			                	if(tmpserial.length()>=12){
	    			                		tmpserial = HexUtil.getdeviceaddr(tmpserial);
	    			                	}
	    			                	mLeDeviceListAdapter.addDevicebyname(tmpaddr,tmpserial);
			    			            mLeDeviceListAdapter.notifyDataSetChanged();
			                		}catch (JSONException e)
			                		{
			                			e.printStackTrace();
			                		}
	                			break;
	                		}
	                	}
                	}
                	break;
                case NetConnect.ERROR:
					Toast.makeText(DeviceScanActivity.this,(String)msg.obj, Toast.LENGTH_LONG).show();
					break;
                case NetConnect.CONNECTERROR:
					Toast.makeText(DeviceScanActivity.this, R.string.str_readdevice_failure, Toast.LENGTH_LONG).show();
					break;
                case NetConnect.NODATA:
					Toast.makeText(DeviceScanActivity.this, R.string.str_nocompany_device, Toast.LENGTH_LONG).show();
					break;
                // Posted by onResume. It builds the adapter if needed and starts a scan.
                case C_START_SCAN:
                    fullscan();
                    break;
                // Posted by onPause. It stops scanning and, outside pre-meter mode, empties the
                // list.
                case C_STOP_SCAN:
                    scanLeDevice(false);
                    if(!mpremeter){//如果是命令读表的情况下就不能清除列表
		                mLeDeviceListAdapter.clear();
		                refreshdis();
                    }
                    break;
            }
        }
    };
    private final UUID THE_BT_UUID = UUID.fromString("00001812-0000-1000-8000-00805F9B34FB");
    private final UUID THE_BT_UUID1 = UUID.fromString("0000fe60-0000-1000-8000-00805f9b34fb");
    private final UUID[] mserviceUuidsary = new UUID[]{THE_BT_UUID,THE_BT_UUID1}; 
    
    private BluetoothLeScanner bluetoothLeScanner = null;
    private final List<ParcelUuid> uuids = new ArrayList<>();
    /**
     * Static flag that limits list redraws. Only one refreshdis is queued until its runnable
     * resets the flag on the UI thread.
     */
    private static boolean isviewchanged = false;
    /**
     * Filters scan results before they reach the adapter. An entry is added only when the result
     * has a scan record, a device and a name, the name is at most 16 characters, and it starts
     * with B, C, M or a digit.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            int rssi = result.getRssi();
            if(result.getScanRecord()==null) return;
            byte[] btdata = result.getScanRecord().getBytes();
            if(btdata==null)return;
            BluetoothDevice device = result.getDevice();
            if(device==null)return;
            String tmpname = device.getName();
            if(btdata.length>0){
            	if(tmpname!=null && tmpname.length()<=16){
                	if(tmpname.charAt(0)=='B'||tmpname.charAt(0)=='C'||tmpname.charAt(0)=='M'||(tmpname.charAt(0) >='0' && tmpname.charAt(0)<='9')){
                		// When the base-table box is not empty, its text must appear inside the
                		// device address with colons removed. For example, "1A2B" matches
                		// "00:11:22:33:1A:2B".
                		String tmpstr = mEditBaseTableID.getText().toString().trim();
                		if(tmpstr.equalsIgnoreCase("")||device.getAddress().replaceAll(":", "").indexOf(tmpstr)>=0){
		                    mLeDeviceListAdapter.addDevice(device,rssi,btdata);
		                    // Repeated results while a redraw is pending skip refreshdis. This
		                    // keeps the UI queue from filling up.
		                    if(!isviewchanged){
		                    	isviewchanged=true;
		                    	refreshdis();
		                    }
                		}
                	}
            	}
            }
        }
    };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applies the saved locale before inflating the layout, so the layout's strings use the
        // chosen language.
        setLanguage();
        setContentView(R.layout.activity_scanmeter);
        Myapplication.setmaincontext(getApplicationContext());
        // Handler for this thread's looper, used to post stopScan calls.
        mHandler = new Handler();

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }
        // On Android 6.0 and later, every permission in the list that is still denied is requested
        // in one batch with request code 5.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> list = new ArrayList<String>();
            for(int i=0;i<permissions.length;i++){
                int hasPermissions = PermissionChecker.checkSelfPermission(this,permissions[i]);
                if(hasPermissions== PackageManager.PERMISSION_DENIED){
                    list.add(permissions[i]);
                }
            }
            //申请列表中的权限
            if(!(list.size()==0)){
                denied = new String[list.size()];
                for(int i=0;i<list.size();i++){
                    denied[i]=list.get(i);
                }
                ActivityCompat.requestPermissions(this,denied,5);
            }
        }
        // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
        // BluetoothAdapter through BluetoothManager.
        final BluetoothManager bluetoothManager = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter can be null on hardware without Bluetooth. The scanner can be null while
        // Bluetooth is off, and that case still goes on to set up the UI.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // Checks if Bluetooth is supported on the device.
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
        }else{
	        bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
	        if (bluetoothLeScanner == null && mBluetoothAdapter.isEnabled()) {// 蓝牙关闭时没有扫描器，由fullscan请求打开
	            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
	            finish();
	        }else{
		        // UI setup and the login launch happen only when the adapter exists and the
		        // scanner is either present or Bluetooth is off.
		        mEditMacaddr = (EditText)findViewById(R.id.edt_mac_addr);
		        mEditBaseTableID = (EditText)findViewById(R.id.edt_basetableid);
		        mLVMeter = (ListView)findViewById(R.id.lv_scanmeter);
		        mdevicescancode = (Button)findViewById(R.id.device_scancode);
		        madddevice = (Button)findViewById(R.id.device_add);
		        maddcode = (Button)findViewById(R.id.code_add);
		        mLabelCounts = (TextView)findViewById(R.id.label_counts);
		        
		        findViewById(R.id.device_clear).setOnClickListener(this);
		        findViewById(R.id.qry_basetableid).setOnClickListener(this);
		        findViewById(R.id.dev_scancode).setOnClickListener(this);
		        mdevicescancode.setOnClickListener(this);
		        madddevice.setOnClickListener(this);
		        maddcode.setOnClickListener(this);
		        findViewById(R.id.btn_name_sort).setOnClickListener(this);
		        findViewById(R.id.btn_address_sort).setOnClickListener(this);
		        findViewById(R.id.btn_rssi_sort).setOnClickListener(this);
		        setTitle(getTitle()+"  VER:"+Myapplication.getVerno());
			    // A tap copies the meter number into the MAC box, selects the row, and then finds
			    // the server record in a way that depends on the user type.
			    mLVMeter.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			            @Override
			            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			                final btmeter device = mLeDeviceListAdapter.getDevice(position);
			                String tmpstr = device.getName();//死表号 
			                String tmpstrbtaddr = device.getAddress().replaceAll(":","");//地址
			                // For names that start with 'C', the first four characters of the
			                // 12-character address are dropped before it is used as a second MAC
			                // candidate.
			                if(tmpstr.charAt(0)=='C'){
			                	tmpstrbtaddr = tmpstrbtaddr.substring(4);
			                }
			                
			                // Strips the prefix from the name. "B0..." names lose four characters
			                // and other names lose one, so "B123456789012" becomes "123456789012".
			                if(tmpstr.charAt(1)=='0'){
			                	tmpstr = tmpstr.substring(4);
			                }else{
			                	tmpstr = tmpstr.substring(1);
			                }
			                mEditMacaddr.setText(tmpstr);
			                mLeDeviceListAdapter.setSelectedPosition(position);
			                // User type 1 searches the meter table by hex MAC or serial. Type 2
			                // opens the device directly and warns when the name is not hex. Other
			                // types search the customer table. Types 1 and 3+ finish in handler
			                // case 0.
			                if(Myapplication.getuserType()==1){
		                		NetConnect tmpcon = new NetConnect();
		                		tmpcon.getcommondata("select 0 as id,conv(mac_addr,10,16) as watermeter_logic,'' as basetable_id from emac.watermeter_info where (mac_addr in (conv('"+sqlLiteral(tmpstr)+"',16,10),conv('"+sqlLiteral(tmpstrbtaddr)+"',16,10)) or (serialno = '"+sqlLiteral(tmpstrbtaddr)+"')) and vendor_id in (select id from emac.vendors where alias = '"+sqlLiteral(Myapplication.getaliasname())+"')"
		                				,"id,basetable_id,watermeter_logic",handler);//取得basetable_id
			                }else if(Myapplication.getuserType()==2){
			                	if(!HexUtil.isHexData(device.getName()))
			                		Toast.makeText(DeviceScanActivity.this, getString(R.string.str_nocompany_except_device)+device.getName()+" : "+device.getAddress(), Toast.LENGTH_LONG).show();
			                	openconnactivity(device.getName(), device.getAddress(),"",-1);
			                }else{
		                		NetConnect tmpcon = new NetConnect();
		        				tmpcon.getcommondata("select id,basetable_id,watermeter_logic from customer where watermeter_mac in (conv('"+sqlLiteral(tmpstr)+"',16,10),conv('"+sqlLiteral(tmpstrbtaddr)+"',16,10))"
		        						,"id,basetable_id,watermeter_logic",handler);//取得basetable_id
			                }
			                 mOpType = 0;
			            }
			       });
		        // The login result comes back as REQUEST_ENABLE_BT. On RESULT_OK it loads the
		        // pre-meter flag, and on any other result the activity finishes.
		        Intent loginIntent = new Intent(this, LoginActivity.class);
		        startActivityForResult(loginIntent,REQUEST_ENABLE_BT);
		    }
        }
        
    }
    /**
     * Reads "languagexm" (default "cn") and "countryxm" from the "SP" preferences. Any language
     * other than "en" counts as Chinese for the switch menu.
     */
    private void setLanguage(){
    	 SharedPreferences sputil = getSharedPreferences("SP", MODE_PRIVATE);
         String currentCountry = sputil.getString("countryxm", "");
        String currentLanguage = sputil.getString("languagexm", "cn");	//en	cn
         if(currentLanguage.equalsIgnoreCase("en")){
        	 mcurrentlanguage=0;
         }else{
        	 mcurrentlanguage=1;
         }
		 changelanguage(DeviceScanActivity.this, currentLanguage,currentCountry);
    }
    /**
     * Returns early only when the context is null and the language is empty at the same time.
     * Otherwise it replaces the locale in the resources' configuration.
     */
    public static final void changelanguage(Context context,String language,String country) {
        if(context == null && TextUtils.isEmpty(language)){
            return;
        }
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.locale = new Locale(language,country);
        resources.updateConfiguration(config, null);
    }
    /**
     * Escapes text for a single-quoted SQL literal. Null becomes "", each backslash is doubled,
     * then each quote is doubled, so O'B\x becomes O''B\\x.
     */
    private static String sqlLiteral(String value) {
        if (value == null) return "";
        return value.replace("\\", "\\\\").replace("'", "''");
    }
    /**
     * Stops any running scan before opening the control screen. The name, address, base-table id
     * and record id are passed as extras, and -1 and "" are used when no server record applies.
     */
    private void openconnactivity(String valname,String valaddr,String valbaseid,int valid) {
        final Intent intent = new Intent(DeviceScanActivity.this, DeviceControlActivity.class);
        intent.putExtra("DEVICE_NAME", valname);
        intent.putExtra("DEVICE_ADDRESS", valaddr);
        intent.putExtra("DEVICE_BASEID", valbaseid);
        intent.putExtra("DEVICE_ID", valid);
        // The flag is cleared now, while stopScan itself runs later from mHandler's queue.
        if (mScanning) {
        	mScanning = false;
        	mHandler.post(new Runnable() {
                @Override
                public void run() {
                    bluetoothLeScanner.stopScan(scanCallback);
                }
            });
        }
        startActivity(intent);
    }
	@Override
	public void onClick(View view) {
        switch (view.getId()) {
        // Camera barcode for the base-table box. The result comes back as request 14 and is
        // written to mEditBaseTableID.
        case R.id.dev_scancode:{
            int hasCameraPermission = ContextCompat.checkSelfPermission(DeviceScanActivity.this,
                    Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                //没有权限，申请权限。
                ActivityCompat.requestPermissions(DeviceScanActivity.this,
                        new String[]{Manifest.permission.CAMERA}, 1);
            } else {
            	Intent openCameraIntent = new Intent(DeviceScanActivity.this, CaptureActivity.class);
                startActivityForResult(openCameraIntent, 14);
            }
            break;
        }
        // Base-table or serial lookup from the box. User types 1 and above query the meter table
        // by serial. Other types join customer to the meter table and return one row. The reply
        // goes to the default branch of handler.
        case R.id.qry_basetableid:{
			String tmpstr = mEditBaseTableID.getText().toString().trim();
			if(tmpstr.trim().equalsIgnoreCase("")){
				Toast.makeText(this,R.string.str_input_basetableid,Toast.LENGTH_SHORT).show();
				break;
			}
        	NetConnect tmpcon = new NetConnect();
			if(Myapplication.getuserType()>=1){
				tmpcon.getcommondata("select 1 as id,conv(mac_addr,10,16) as watermeter_logic,'' as basetable_id,serialno from emac.watermeter_info where serialno = '"+sqlLiteral(tmpstr)+"'"
						,"id,watermeter_logic,basetable_id,serialno",handler);
			}else{
				tmpcon.getcommondata("select a.id,a.watermeter_logic,a.basetable_id,ifnull(b.serialno,'') as serialno from customer as a inner join emac.watermeter_info as b on (a.watermeter_mac = b.mac_addr) where a.basetable_id = '"+sqlLiteral(tmpstr)+"' or b.serialno = '"+sqlLiteral(tmpstr)+"' limit 1"
						,"id,watermeter_logic,basetable_id,serialno",handler);//取得watermeter_logic
			}
			mOpType = 1;
        	break;
        }
        // Camera barcode for a meter number. It returns as request 4, where maddralone decides
        // between adding the number directly and looking it up on the server.
        case R.id.device_scancode:
            int hasCameraPermission = ContextCompat.checkSelfPermission(DeviceScanActivity.this,
                    Manifest.permission.CAMERA);
            if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                //没有权限，申请权限。
                ActivityCompat.requestPermissions(DeviceScanActivity.this,
                        new String[]{Manifest.permission.CAMERA},1);
            } else {
                try {
                    Intent openCameraIntent = new Intent(DeviceScanActivity.this, CaptureActivity.class);
                    startActivityForResult(openCameraIntent, 4);
                }finally{

                }

            }
            break;
        // Manual add. Input longer than 15 characters keeps its last 15, and shorter input is
        // zero-padded. For example, "1234567890ABCDEF0" keeps "34567890ABCDEF0", which becomes
        // "B34567890ABCDEF0".
        case R.id.device_add:
        	String tmpaddr = mEditMacaddr.getText().toString().trim();
        	if(tmpaddr.length()>15){
        		tmpaddr = tmpaddr.substring(tmpaddr.length()-15);
        	}
        	
            while(tmpaddr.length()<15)tmpaddr="0"+tmpaddr;//补齐15位长地址，匹配条码扫描进来的地址
        	tmpaddr = "B"+tmpaddr;
        	btmeter tmpmeter = mLeDeviceListAdapter.addDevicebyname(tmpaddr,"");
        	// Only an entry already matched to a scanned BluetoothDevice can be opened. Otherwise
        	// it stays listed and waits for a scan result.
        	if(tmpmeter.getDevice()!=null){
	        	openconnactivity(tmpmeter.getName(),tmpmeter.getAddress(),"",-1);
        	}else{
        		refreshdis();
        		Toast.makeText(this, R.string.str_device_nodiscover, Toast.LENGTH_LONG).show();
        	}
            break;
        case R.id.device_clear:
            mLeDeviceListAdapter.clear();
            refreshdis();
            break;
        // Passes the current MAC box text to BarCodeTestActivity.
        case R.id.code_add:
        	Intent openCameraIntent1 = new Intent(DeviceScanActivity.this, BarCodeTestActivity.class);
        	openCameraIntent1.putExtra("mac_addr", mEditMacaddr.getText().toString());
            startActivity(openCameraIntent1);
            break;
		// The three sort buttons remember the selected object before sorting, then look up its new
		// index. The highlight follows the same meter, and with no selection the index becomes -1.
		case R.id.btn_address_sort:
			Object tmpselected = mLeDeviceListAdapter.getCurrentItem();
			Collections.sort(mLeDeviceListAdapter.mLeDevices, new addresssort());
			mLeDeviceListAdapter.selectedPosition = mLeDeviceListAdapter.mLeDevices.indexOf(tmpselected);
			runOnUiThread(new Runnable() {
				public void run() {
					mLeDeviceListAdapter.notifyDataSetChanged();
				}
			});
			break;
		case R.id.btn_name_sort:
			Object tmpselected1 = mLeDeviceListAdapter.getCurrentItem();
			Collections.sort(mLeDeviceListAdapter.mLeDevices, new namesort());
			mLeDeviceListAdapter.selectedPosition = mLeDeviceListAdapter.mLeDevices.indexOf(tmpselected1);
			runOnUiThread(new Runnable() {
				public void run() {
					mLeDeviceListAdapter.notifyDataSetChanged();
				}
			});
			break;
		case R.id.btn_rssi_sort:
			Object tmpselected2 = mLeDeviceListAdapter.getCurrentItem();
			Collections.sort(mLeDeviceListAdapter.mLeDevices, new rssisort());
			mLeDeviceListAdapter.selectedPosition = mLeDeviceListAdapter.mLeDevices.indexOf(tmpselected2);
			runOnUiThread(new Runnable() {
				public void run() {
					mLeDeviceListAdapter.notifyDataSetChanged();
				}
			});
			break;
		}
		
	}

	/**
	 * For request 5, a toast is shown if any permission that was denied earlier is still not
	 * granted.
	 */
	@Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        if(requestCode==5){
            boolean openPermissionSettingUI=false;
            for(int i=0;i<denied.length;i++){
                String permission = denied[i];
                // The labelled break leaves only the inner search. The outer loop goes on, but the
                // flag stays set.
                findPermission:
                for(int j=0;j<permissions.length;j++){
                    if(permissions[j].equals(permission)){
                        if(grantResults[j]!=PackageManager.PERMISSION_GRANTED){
                            openPermissionSettingUI=true;
                            break findPermission;
                        }
                    }
                }
            }
            if(openPermissionSettingUI==true){
                Toast.makeText(this, R.string.str_privilige_enabled, Toast.LENGTH_SHORT).show();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Rebuilt after each invalidateOptionsMenu from scanLeDevice. Scan and stop are swapped, a
     * progress view is shown while scanning, and the load and save items are hidden.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);        
        if (!mScanning) {
            menu.findItem(R.id.menu_stop).setVisible(false);
            menu.findItem(R.id.menu_scan).setVisible(true);
            menu.findItem(R.id.menu_refresh).setActionView(null);
        } else {
            menu.findItem(R.id.menu_stop).setVisible(true);
            menu.findItem(R.id.menu_scan).setVisible(false);
            menu.findItem(R.id.menu_refresh).setActionView(R.layout.actionbar_indeterminate_progress);
        }
        menu.findItem(R.id.menu_loaddata).setVisible(false);
        menu.findItem(R.id.menu_savedata).setVisible(false);
        menu.findItem(R.id.menu_premeter).setChecked(mpremeter);
        return true;
    }
    /**
     * Writes each listed name on its own line in gb2312 encoding, with the same prefix stripping
     * as an item click. The file name is "A" plus a yyMMddHHmmss timestamp plus ".txt".
     */
    private void SaveAllDataToCSV(){
    	String tmptime = HexUtil.gettimestr("yyMMddHHmmss");
    	String msavefilepath = GetDefaultPath()+"A"+tmptime+".txt";
    	try { 
	         // The files-dir path string is used as a child of the external storage directory.
	         File dir = Environment.getExternalStorageDirectory();
	         File dst  =  new File(dir, msavefilepath);
	         if(!dst.exists())dst.createNewFile();             
	         // 打开一个文件输出流
	         FileOutputStream fos = new FileOutputStream(dst);
	         if (fos != null) {
	        	 OutputStreamWriter osw = new OutputStreamWriter(fos, "gb2312");
	        	 BufferedWriter bw = new BufferedWriter(osw); 
	        	 btmeter tmpMeter;
	        	 for(int i=0;i<mLeDeviceListAdapter.getCount();i++){
	        		 tmpMeter = (btmeter)mLeDeviceListAdapter.getItem(i);
	        		 String line = tmpMeter.getName();
	            	 if(line.charAt(1)=='0'){
	            		line = line.substring(4);
	            	 }else{
	            		 line = line.substring(1);
	            	 }
	                 bw.write(line);   
	                 bw.newLine();
	        	 }
	             bw.close(); 
	             osw.close(); 
	             fos.close();   
	 	    }                               
         }  catch (FileNotFoundException fe){   
             Log.d("SaveFile", "The File doesn't not exist.");   
         }  catch (IOException ioe)  { 
             Log.d("SaveFile", ioe.getMessage());   
         } 
    	 // The toast is shown after the try, so it appears whether or not the write succeeded.
    	 Toast.makeText(this, msavefilepath+getString(R.string.str_savedata_finished), Toast.LENGTH_SHORT).show();
    }
    /**
     * Replaces the list with the lines of the chosen text file. Commas are removed, empty lines
     * and names already present (ignoring case) are skipped, and the new entry count is returned.
     */
    private int ReadCSVFileToLV(Uri valuri){
    	mLeDeviceListAdapter.clear();
    	try {   
            InputStream instream = getContentResolver().openInputStream(valuri);  
            if (instream != null)  
            {  
            	InputStreamReader inputreader = new InputStreamReader(instream);  
                BufferedReader buffreader = new BufferedReader(inputreader);  
                String tmpmac_addr="";  
                while (( tmpmac_addr = buffreader.readLine()) != null)  
                {
                	btmeter tmpMeter;
                	String line = tmpmac_addr.replaceAll(",","");
					if (!line.isEmpty()) {
						tmpMeter = mLeDeviceListAdapter.getdevicebyname(line);
						if (tmpMeter == null) {
							mLeDeviceListAdapter.addDevicebyname(line,"");
						}
					}                                        
                } 
                instream.close();  
            }  
        }  
        catch (java.io.FileNotFoundException e)   
        {  
            Log.d("TestFile", "The File doesn't not exist.");   
        }   
        catch (IOException e)  
        {  
            Log.d("TestFile", e.getMessage());  
        }
    	mLeDeviceListAdapter.notifyDataSetChanged();
    	return mLeDeviceListAdapter.getCount(); 
    }
    /**
     * Absolute path of the app's internal files directory.
     */
    private String GetDefaultPath(){
    	return  getApplicationContext().getFilesDir().getAbsolutePath();

    }
    /**
     * Stores a path under "DataDefaultpath" in the "SP" preferences.
     */
    private void SetDefaultPath(String valPath){
    	SharedPreferences sp = getSharedPreferences("SP",MODE_PRIVATE); 
    	SharedPreferences.Editor editor = sp.edit();//获取编辑器
    	editor.putString("DataDefaultpath", valPath);
    	editor.commit();//提交修改
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // In pre-meter mode a new scan keeps the list, so known entries can be marked as
            // found.
            case R.id.menu_scan:
                if(mLeDeviceListAdapter!=null){
                	if(!mpremeter)mLeDeviceListAdapter.clear();
                }
                scanLeDevice(true);
                break;
            case R.id.menu_stop:
                scanLeDevice(false);
                break;
            case R.id.menu_del:
            	mLeDeviceListAdapter.delcurrentitem();
            	refreshdis();
                break;
            case R.id.menu_premeter:
            	// Toggles and saves pre-meter mode. Turning it on empties the list, so only
            	// entries added afterwards are tracked.
            	mpremeter = !mpremeter;
            	SharedPreferences sp = getSharedPreferences("SP",MODE_PRIVATE); 
            	SharedPreferences.Editor editor = sp.edit();
            	editor.putBoolean("premeter", mpremeter);
            	editor.commit();
            	item.setChecked(mpremeter);
            	if(mpremeter)mLeDeviceListAdapter.clear();
                break;                                  
            case R.id.menu_clear:
                mLeDeviceListAdapter.clear();
                refreshdis();
                break;
            // Opens a text file picker. Needs mounted external storage. On Android 7.0 and later,
            // the files directory is given as a FileProvider URI with read and write grants, and
            // older versions use a file URI.
            case R.id.menu_loaddata:
	            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
	            	Toast.makeText(this, R.string.str_no_memorycard, Toast.LENGTH_SHORT).show();
	            	break;
	            }
            	String tmppath = GetDefaultPath();
            	Toast.makeText(this,tmppath,Toast.LENGTH_SHORT).show();
            	Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            	if(!tmppath.equals("")){
            		Uri uri;
                    //tmppath是一个绝对路径
                    File file = new File(tmppath);
                    //如果n>=24 则进行转换
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider.getUriForFile(this, "com.example.bluetoothlegatt.provider"
                                , file);
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION|Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }else {
                        uri = Uri.fromFile(file);
                    }


	                intent.setData(uri);
	                intent.setType("text/*");
            	}else{
            		intent.setType("text/*");
            	}
                startActivityForResult(intent, 6);
                break;
            case R.id.menu_savedata:
            	SaveAllDataToCSV();
            	break;
            // Toggles and saves maddralone, then empties the list.
            case R.id.menu_addralone:
            	maddralone = !maddralone;
            	SharedPreferences sp1 = getSharedPreferences("SP",MODE_PRIVATE); 
            	SharedPreferences.Editor editor1 = sp1.edit();
            	editor1.putBoolean("addralone", maddralone);
            	editor1.commit();
            	item.setChecked(maddralone);
            	mLeDeviceListAdapter.clear();
            	break;
            // Flips between English and Chinese, saves the choice, relaunches the app's launch
            // activity, and then ends the process with System.exit.
            case R.id.menu_switch:
            	SharedPreferences sp11 = getSharedPreferences("SP",MODE_PRIVATE); 
            	SharedPreferences.Editor editor11 = sp11.edit();
            	if(mcurrentlanguage==0){
            		editor11.putString("countryxm", "CN");
	            	editor11.putString("languagexm", "zh");
	            	editor11.commit();
            		changelanguage(DeviceScanActivity.this, "zh", "CN");
            	}else{
            		editor11.putString("countryxm", "");
	            	editor11.putString("languagexm", "en");
	            	editor11.commit();
            		changelanguage(DeviceScanActivity.this, "en", "");
            	}
	            Intent intent11 = getPackageManager ().getLaunchIntentForPackage (getPackageName ());  
	            intent11.addFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);  
	            startActivity (intent11);				// 注意!!!跳转开始新的Activity后，最后加上这句！
	            System.exit(0);	
            	break;
        }
        return true;
    }

    /**
     * Asks the user to enable Bluetooth if it is off. It keeps the existing adapter only in
     * pre-meter mode, then starts scanning.
     */
    private void fullscan(){
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        }
        if(!mpremeter || mLeDeviceListAdapter==null){
            mLeDeviceListAdapter = new LeDeviceListAdapter();
            mLVMeter.setAdapter(mLeDeviceListAdapter);
        }
        // If Bluetooth is still off, scanLeDevice returns without scanning because there is no
        // scanner yet.
        scanLeDevice(true);

    }

    /**
     * Starts scanning through the handler each time the activity returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Message mas = Message.obtain();
        mas.what=C_START_SCAN;
        mas.obj = "";
        handler.sendMessage(mas);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Cancelling either the login or the enable-Bluetooth prompt closes the activity.
    	if ((requestCode == REQUEST_ENABLE_BT) && (resultCode == Activity.RESULT_CANCELED)) {
    		finish();
    	} else {
    		super.onActivityResult(requestCode, resultCode, data);
	        switch (requestCode){
	            case REQUEST_ENABLE_BT:
	                if(resultCode == RESULT_OK){
	                	mpremeter = Myapplication.getispremeter();
	                }else{
	                	finish();
	                }
	                break;
	            // Barcode results longer than 20 characters are cut. The text before ';' is kept,
	            // or if there is no ';', the text after '='. For example,
	            // "123456789012345;XYZ0000000" gives "123456789012345".
	            case 4:
	                if(resultCode == RESULT_OK){
	                    String scanResult = data.getStringExtra("result");
	                    if (scanResult.length()>20){
	                    	int tmppos = scanResult.indexOf(';');
	                    	if(tmppos>=0){
	                    		scanResult = scanResult.substring(0, tmppos);
	                    	}else{
	                    		tmppos = scanResult.indexOf('=');
	                        	if(tmppos>=0){
	                        		scanResult = scanResult.substring(tmppos+1);
	                        	}
	                    	}
	                    }                 
	                    mEditMacaddr.setText(scanResult);
	                    Toast.makeText(this, scanResult, Toast.LENGTH_SHORT).show();
	                    // When maddralone is off, the number is padded to 15, prefixed with "B"
	                    // and added without a server query.
	                    if(!maddralone){
	                    	while(scanResult.length()<15)scanResult="0"+scanResult;//补齐15位长地址，匹配条码扫描进来的地址
		        		    scanResult = "B"+scanResult;
			                mLeDeviceListAdapter.addDevicebyname(scanResult,"");
			                refreshdis();
				            break;
	                    }
	                    // A 15-character code is looked up as a hex MAC and a 12-character code as
	                    // a serial. Codes of any other length send no query.
	                    if(scanResult.length()==15){
	                    	NetConnect tmpcon = new NetConnect();
            				tmpcon.getcommondata("select mac_addr,serialno from emac.watermeter_info where mac_addr = conv('"+sqlLiteral(scanResult)+"',16,10)"
            						,"mac_addr,serialno",handler);
                			mOpType = 11;
	                    }else if(scanResult.length()==12){
	                    	NetConnect tmpcon = new NetConnect();
            				tmpcon.getcommondata("select mac_addr,serialno from emac.watermeter_info where serialno = '"+sqlLiteral(scanResult)+"'"
            						,"mac_addr,serialno",handler);
                			mOpType = 12;
	                    }
	                    
	                }
	                break;
	            // File picker result. Only its URI is shown, and the file is not loaded here.
	            case 6://返回文件选择
	                Uri uri = data.getData();
	                Toast.makeText(this, uri.toString(), Toast.LENGTH_SHORT).show();
	                break;
	            // Base-table barcode. The text before ';', else the text after '=', else the whole
	            // result goes into mEditBaseTableID.
	            case 14:
	            	if(resultCode == RESULT_OK){
	                    String scanResult = data.getStringExtra("result");
	                    int tmppos = scanResult.indexOf(';');
	                	if(tmppos>=0){
	                		mEditBaseTableID.setText(scanResult.substring(0,tmppos));
	                	}else{
	                		tmppos = scanResult.indexOf('=');
	                    	if(tmppos>=0){
	                    		mEditBaseTableID.setText(scanResult.substring(tmppos+1));
	                    	}else{
	                    		mEditBaseTableID.setText(scanResult);
	                    	}
	                	}
	            	}
	            	break;
                default:

	        }
    	}
    }


    /**
     * Stops scanning through the handler whenever the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Message mas = Message.obtain();
        mas.what=C_STOP_SCAN;
        mas.obj = "";
        handler.sendMessage(mas);
    }

    // Adapter for holding devices found through scanning.
    private class LeDeviceListAdapter extends BaseAdapter {
        /**
         * Backing list for the ListView. The sort buttons also sort it directly.
         */
        private ArrayList<btmeter> mLeDevices;
        private LayoutInflater mInflator;
        /**
         * Index of the highlighted row, or -1 for none. clear and delcurrentitem reset it to -1.
         */
        private int selectedPosition = -1;// 选中的位置                                                                                                                                             

        public LeDeviceListAdapter() {
            super();
            mLeDevices = new ArrayList<btmeter>();
            mInflator = DeviceScanActivity.this.getLayoutInflater();
        }
        /**
         * Case-insensitive match on the full name. Returns the first hit or null.
         */
        @SuppressLint("DefaultLocale")
		public btmeter getdevicebyname(String value){
        	for (int i = 0; i < mLeDevices.size(); i++) {
        		if(mLeDevices.get(i).getName().toUpperCase().equals(value.toUpperCase())){
        			return mLeDevices.get(i);
        		}
        	}
        	return null;
        }
        /**
         * Exact match on the address string. Returns the first hit or null.
         */
        public btmeter getdevicebydevice(String value){
        	for (int i = 0; i < mLeDevices.size(); i++) {
        		if(mLeDevices.get(i).getAddress().equals(value)){
        			return mLeDevices.get(i);
        		}
        	}
        	return null;
        }
		/**
		 * Timestamp of the last update, formatted as HHmmss.
		 */
		@SuppressLint("SimpleDateFormat")
		private String getcurrenttime(){
			SimpleDateFormat   simpleDateFormat   =  new   SimpleDateFormat("HHmmss"); 
			Date   date   =   new   Date(System.currentTimeMillis()); 
			return simpleDateFormat.format(date);
		}
        /**
         * Removes the highlighted entry and clears the selection. It does nothing when no row is
         * selected.
         */
        public void delcurrentitem() {
            if(selectedPosition>=0){
            	mLeDevices.remove(selectedPosition);
            	selectedPosition = -1;
            }
        }
        /**
         * Merges a scan result. It matches by name first, then by address, and an address match
         * takes the new name. A new device is added only outside pre-meter mode and while the list
         * holds 200 or fewer entries. A known one gets its RSSI, device and time refreshed.
         */
        public void addDevice(BluetoothDevice device, int valrssi,byte[] extradata) {
        	btmeter tmpbtmeter=null;
        	tmpbtmeter=getdevicebyname(device.getName());
        	if(tmpbtmeter==null){
        		tmpbtmeter=getdevicebydevice(device.getAddress());
        		if(tmpbtmeter!=null){//已经有此设备但死表号有变化的情况下，更新死表号。
        			tmpbtmeter.setName(device.getName());
        		}
        	}
        	if(tmpbtmeter==null){
	        	if(mLeDevices.size()>200)	return ;
	            if(!mpremeter) {
            		tmpbtmeter = new btmeter(DeviceScanActivity.this,device.getName(),valrssi);
            		tmpbtmeter.setTipStateString(getString(R.string.str_tip_on),getString(R.string.str_tip_off),getString(R.string.str_tip_uk));
        			tmpbtmeter.setDevice(device);
	            	tmpbtmeter.setTime(getcurrenttime());
		            mLeDevices.add(tmpbtmeter);
	            }
        	}else{
        		tmpbtmeter.setRssi(valrssi);
        		tmpbtmeter.setDevice(device);
            	tmpbtmeter.setTime(getcurrenttime());
        	}
            if(tmpbtmeter!=null){
        		int pindex = 3;
        		// walk the advertising structures from offset 3; keep the first one of type 0xFF with length 9
        		while(pindex<extradata.length-1){
        			// Each advertising structure is a length byte followed by that many bytes.
        			// Parsing stops at a zero or negative length, or one that runs past the array.
        			// For example, [3]=9 and [4]=0xFF copy bytes 5 to 12 as 8 bytes of extra data.
        			if(extradata[pindex]<=0||(extradata[pindex]+pindex+1)>extradata.length)return;
        			if((extradata[pindex+1]) == -1 && extradata[pindex]==9){
	                	byte[] tmparyb = new byte[extradata[pindex]-1];
	                	System.arraycopy(extradata,pindex+2, tmparyb, 0, extradata[pindex]-1);
	                	tmpbtmeter.setExtradata(tmparyb);
        				return;
        			}
        			// Skips the length byte plus the structure's content to reach the next length
        			// byte.
        			pindex += (extradata[pindex]+1);
        		}
            }
        }
        /**
         * Finds or creates an entry by name, ignoring case. A new entry has RSSI 0 and no
         * BluetoothDevice. A non-empty serial becomes its address. The time is refreshed either
         * way.
         */
        public btmeter addDevicebyname(String valname,String valSerialno) {
        	btmeter tmpbm = getdevicebyname(valname);
        	if(tmpbm==null){
        		tmpbm = new btmeter(DeviceScanActivity.this,valname,0);
        		tmpbm.setTipStateString(getString(R.string.str_tip_on),getString(R.string.str_tip_off),getString(R.string.str_tip_uk));
        		if(valSerialno.compareTo("")!=0){
        			tmpbm.setAddress(valSerialno);
        		}
        		mLeDevices.add(tmpbm);//当地址为""时，Device为null
        	}
        	tmpbm.setTime(getcurrenttime());
        	return tmpbm;
        }

        public btmeter getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
            selectedPosition = -1;
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }
        /**
         * Redraws only when the selection actually changes.
         */
        public void setSelectedPosition(int position) {  //实现选中项位置更新
            if (selectedPosition != position) {
                selectedPosition = position;
                notifyDataSetInvalidated();
            }
        }
        /**
         * Null when no row is selected. The item click reply and the sort buttons rely on this.
         */
        public Object getCurrentItem(){
        	if(selectedPosition>=0){
        		 return mLeDevices.get(selectedPosition);
        	}else{
        		return null;
        	}
        	
        }
        /**
         * Reuses row views through ViewHolder. Rows matched to a scanned device are yellow,
         * otherwise the selected row is grey, and the others are transparent.
         */
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // General ListView optimization code.
            if (view == null) {
                view = mInflator.inflate(R.layout.listitem_device, null);
                viewHolder = new ViewHolder();
                viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
                viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
                viewHolder.deviceRSSI = (TextView) view.findViewById(R.id.device_rssi);
                viewHolder.deviceImage = (ImageView) view.findViewById(R.id.iv_qr_image);
                viewHolder.deviceTon = (TextView) view.findViewById(R.id.device_ton);
                viewHolder.deviceTip = (TextView) view.findViewById(R.id.device_tip);
                viewHolder.deviceBatv = (TextView) view.findViewById(R.id.device_batv);
                viewHolder.llOther = (LinearLayout) view.findViewById(R.id.llother);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            final btmeter device = mLeDevices.get(i);
            final String deviceName = device.getName();
            if (deviceName != null && deviceName.length() > 0)
                viewHolder.deviceName.setText(deviceName);
            else
                viewHolder.deviceName.setText(R.string.unknown_device);
            viewHolder.deviceAddress.setText(device.getAddress());
            viewHolder.deviceRSSI.setText(device.getRssi());
            
            // Device type 1 shows the extra row with the reading, tip state and battery values.
            if(device.getDeviceType()==1){
            	viewHolder.llOther.setVisibility(View.VISIBLE);
            	viewHolder.deviceTon.setText(device.getTon());
            	viewHolder.deviceTip.setText(device.getTip());
            	viewHolder.deviceBatv.setText(device.getBatv());
            }else{
            	viewHolder.llOther.setVisibility(View.GONE);
            }
            if(device.getDevice()!=null){
            	view.setBackgroundColor(Color.YELLOW);
            }else{
                if (selectedPosition == i) {
                    view.setBackgroundColor(Color.LTGRAY);
                } else {
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            }                                                   
            // Tapping the RSSI shows the decoded reading in a toast, but only when the entry has
            // extra data.
            viewHolder.deviceRSSI.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(device.getExtradata().length()>1){
						String disstr = getString(R.string.str_readdata)+device.getTon()+getString(R.string.str_tipstatespace)
						+device.getTip()+getString(R.string.str_quantity_electricity)+device.getBatv();
				    	Toast.makeText(DeviceScanActivity.this,disstr, Toast.LENGTH_LONG).show();
					}
				}
			});
            return view;
        }
    }

    /**
     * Starts or stops the LE scan. The scanner is fetched lazily because it is null while
     * Bluetooth is off, and the call returns early if it is still unavailable.
     */
    @SuppressLint("InlinedApi")
	private void scanLeDevice(final boolean enable) {
        if (bluetoothLeScanner == null)
            bluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (bluetoothLeScanner == null)// 蓝牙仍未打开
            return;
        if (enable) {
	        // A running scan is marked stopped, and its stopScan is posted to mHandler before a
	        // new scan begins.
	        if (mScanning) {
	            mScanning = false;
	            mHandler.post(new Runnable() {
	                @Override
	                public void run() {
	                    bluetoothLeScanner.stopScan(scanCallback);
	                }
	            });
	        }

            mScanning = true;
            uuids.clear();
            for (UUID uuid:mserviceUuidsary) {
    			uuids.add(new ParcelUuid(uuid));
    		}
            // Reports every matching advertisement, not only the first one per device. The scan
            // mode comes from Myapplication.getscanfreq.
            ScanSettings settings = new ScanSettings.Builder().setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES).
            		setScanMode(Myapplication.getscanfreq()).build();
           
            // Scans with no filter list, so all filtering happens in scanCallback.
            bluetoothLeScanner.startScan(null, settings, scanCallback);
        } else {
            mScanning = false;
            bluetoothLeScanner.stopScan(scanCallback);
        }
        // Makes onCreateOptionsMenu run again, so the menu matches mScanning.
        invalidateOptionsMenu();
    }

    /**
     * Keeps the child views of a recycled row so getView does not repeat findViewById.
     */
    static class ViewHolder {
        TextView deviceAddress,deviceName,deviceRSSI,deviceTon,deviceTip,deviceBatv;
        ImageView deviceImage;
        LinearLayout llOther;
    }
    /**
     * Orders entries by address using the string's natural order.
     */
    private class addresssort  implements Comparator<btmeter> {
		@Override
		public int  compare(btmeter o1, btmeter o2) {
			return o1.getAddress().compareTo(o2.getAddress());
		}
	}
    /**
     * Orders entries by name using the string's natural order.
     */
    private class namesort  implements Comparator<btmeter> {
		@Override
		public int  compare(btmeter o1, btmeter o2) {
			return o1.getName().compareTo(o2.getName());
		}
	}
    private class rssisort  implements Comparator<btmeter> {
		@Override
		public int  compare(btmeter o1, btmeter o2) {
			// Uses compareTo on the getRssi values, so the order follows that type's natural
			// ordering.
			return o1.getRssi().compareTo(o2.getRssi());
		}
	}
	/**
	 * Updates the count label and redraws the list on the UI thread, so it can be called from scan
	 * callbacks. Clearing isviewchanged lets the next scan result queue another redraw.
	 */
	private void refreshdis() {
		runOnUiThread(new Runnable() {
			public void run() {
		    	mLabelCounts.setText(getString(R.string.str_counts) +mLeDeviceListAdapter.getCount());
		    	mLeDeviceListAdapter.notifyDataSetChanged();
		    	isviewchanged = false;
			}
		});
	}

}
