/*
 * Keeps one UDP socket in a single shared instance and uses it to send byte payloads to a
 * configured server and to listen for replies, reporting to an Android Handler. setparams must run
 * first: it stores the server address and ports, reopens the bound socket with a 5-second receive
 * timeout and sets the shared running flag. Each listen and send method returns at once while the
 * socket is null. StartListen loops on a background thread while mkeepRunning is true, posting
 * each datagram as a hex string with what=7, and each send runs on its own new thread and posts
 * what=8 once it succeeds. Static helpers query ConnectivityManager for network availability.
 */
package com.example.bluetoothlegatt;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public class UDPUtils {


    public final static String ACTION_UDPDATA_AVAILABLE = "com.example.bluetooth.udp.ACTION_UDPDATA_AVAILABLE";
    public final static String UDP_DATA = "com.example.bluetooth.udp.UDP_DATA";
    /**
     * Default local port, replaced by setparams before the socket is opened.
     */
    private int LOCAL_PORT= 6666;
    private String SERVER_IP ;
    private int SERVER_PORT ;
    private String message = "udp test";
    public final static String TAG = "UDP";

    private DatagramSocket mSocket = null;
    /**
     * Read by the listener thread and written from other threads; volatile makes a cleared flag
     * visible to the loop without locking, and it stops within one receive timeout.
     */
    public static volatile boolean mkeepRunning = false;
    private static UDPUtils singleUdp = null;

    private Handler mHandler;



    private UDPUtils() {
    }


    /**
     * Synchronized so that two threads asking at the same time for the first instance still get
     * one shared object.
     */
    public static synchronized UDPUtils getInstance()
    {
        if (singleUdp == null)
            singleUdp = new UDPUtils();
        return singleUdp;
    }
    /**
     * 判断是否有网络连接
     */
    public static boolean isNetworkConnected(Context context) {
        // Returns false for a null context or when there is no active network; otherwise it
        // reports whether the active network is available.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null) {
                return mNetworkInfo.isAvailable();
            }else return false;
        }
        return false;
    }

    /**
     * 判断WIFI网络是否可用
     */
    public static boolean isWifiConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(context.CONNECTIVITY_SERVICE);
            // Asks about the Wi-Fi network by type, whether or not it is the active one.
            NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (mWiFiNetworkInfo != null) {
                return mWiFiNetworkInfo.isAvailable();
            }
            return false;
        }
        return false;
    }

    /**
     * 判断MOBILE网络是否可用
     */
    public static boolean isMobileConnected(Context context) {
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(context.CONNECTIVITY_SERVICE);
            NetworkInfo mMobileNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (mMobileNetworkInfo != null) {
                return mMobileNetworkInfo.isAvailable();
            }
        }
        return false;
    }

    /**
     * 获取当前网络连接的类型信息
     */
    public static int getConnectedType(Context context) {
        // Returns a ConnectivityManager TYPE_ constant for the active network, or -1 for a null
        // context, no active network, or one that is not available.
        if (context != null) {
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(context.CONNECTIVITY_SERVICE);
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            if (mNetworkInfo != null && mNetworkInfo.isAvailable()) {
                return mNetworkInfo.getType();
            }
        }
        return -1;
    }

    public void setparams(String Server_IP, int Server_Port,int Local_Port,boolean valupload)
    {
        SERVER_IP=Server_IP;
        SERVER_PORT=Server_Port;
        LOCAL_PORT = Local_Port;
        // The old socket is closed first so that binding again to the same local port does not
        // fail because the port is still in use; if binding fails, the exception is printed and
        // the running flag is still updated.
        if (mSocket!=null)
           mSocket.close();
        try {
            mSocket = new DatagramSocket(LOCAL_PORT);
            // With a 5000 ms timeout, receive throws every 5 seconds when nothing arrives, so the
            // loop gets to check mkeepRunning again.
            mSocket.setSoTimeout(5000);
        } catch (SocketException e) {
            e.printStackTrace();
        }
        if (mkeepRunning!=valupload)
            mkeepRunning=valupload;
    }

    public void setMessage(String valmessage)
    {
        message=valmessage;
    }

    public String getMessage()
    {
        return message;
    }

    public void setKeepRunning(boolean valkeepRunning)
    {
        mkeepRunning=valkeepRunning;
    }

    public boolean getKeepRunning()
    {
        return mkeepRunning;
    }

    public void setHintHandle(Handler value)
    {
        mHandler=value;
    }

    public void StartListen() {

        // Each call starts a new thread; the null check on mSocket happens once, when that thread
        // starts.
        new Thread() {
            public void run() {

                if (mSocket == null)
                    return;
                // One buffer and packet serve every receive, and datagrams longer than 1024 bytes
                // are cut to 1024.
                byte[] data = new byte[1024];
                DatagramPacket packet = new DatagramPacket(data, data.length);
                while (mkeepRunning) {
                    try {
                        Log.e(TAG, "btrecvstart");
                        mSocket.receive(packet);
                        if (packet.getLength() > 0) {
                            // Only the first getLength() bytes are encoded, so bytes left in the
                            // buffer by an earlier, longer datagram are not included.
                            String ret = HexUtil.encodeHexStrByLength(packet.getData(), packet.getLength());
                            Log.e(TAG, "received content:" + ret);
                            Message msg = mHandler.obtainMessage();
                            // what=7 marks received data, and obj carries the hex text.
                            msg.what =7;
                            msg.obj = ret;
                            mHandler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        // receive timeouts are expected; keep polling while running
                    }
                }
            }
        }.start();
    }

    public void sendControInfo(String message) {
        try {
                // Sends the UTF-8 bytes of the text through sendControData with the stored
                // handler, so "AB" goes out as the two bytes 0x41 0x42.
                sendControData(message.getBytes("utf-8"),mHandler);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
    }


    public void sendControData2(byte[] valarydata)
    {
         if (mSocket==null)
             return;
         // The array is copied before the thread starts, so changes the caller makes after this
         // call do not reach the payload.
         final byte[] msenddata=valarydata.clone();

        Runnable runnable=new Runnable() {
            @Override
            public void run() {
                // Sends from a new socket on a system-chosen port, closed by try-with-resources; a
                // reply goes to that port, not to the listening socket on LOCAL_PORT.
                try (DatagramSocket socket = new DatagramSocket()) {
                    InetAddress ip1 = InetAddress.getByName(SERVER_IP);
                    DatagramPacket sendPacket = new DatagramPacket(msenddata, msenddata.length, ip1, SERVER_PORT);
                    socket.send(sendPacket);
                    if (mHandler != null) {
                        Message msg = mHandler.obtainMessage();
                        // what=8 with a fixed status string reports that the send completed.
                        msg.what = 8;
                        msg.obj = "\u9359\u6226\ufffd\u4f79\u669f\u93b9\ue1bc\u756c\u93b4\u6136\u7d12";
                        mHandler.sendMessage(msg);
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

    public void sendControData(byte[] valarydata,Handler valHandler)
    {
        if (mSocket==null)
            return;
        // Sends through mSocket, so the datagram's source port is LOCAL_PORT and replies reach the
        // listener thread.
        new Thread() {
            private byte sendBuf[];
            private Handler dealHandler;
            public void run() {
                // The copy is made only when the thread runs, so the caller has to leave the array
                // unchanged until then.
                sendBuf=valarydata.clone();
                dealHandler=valHandler;
                try {
                    // Name lookup and send run on this worker thread, since Android refuses
                    // network calls on the main thread; lookup or send errors are only printed.
                    InetAddress ip1 = InetAddress.getByName(SERVER_IP);
                    DatagramPacket sendPacket = new DatagramPacket(sendBuf, sendBuf.length, ip1, SERVER_PORT);
                    mSocket.send(sendPacket);
                    // The handler argument may be null, and then no message is posted.
                    if (dealHandler!=null) {
                        Message msg=dealHandler.obtainMessage();
                        msg.what=8;
                        msg.obj="\u9359\u6226\ufffd\u4f79\u669f\u93b9\ue1bc\u756c\u93b4\ufffd!!";
                        dealHandler.sendMessage(msg);
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

}
