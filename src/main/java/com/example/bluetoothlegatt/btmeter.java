/*
 * Holds one scanned Bluetooth device entry: its name, signal strength, optional BluetoothDevice
 * and address, a bitmap, and status values decoded from a device payload. setExtradata turns a raw
 * payload into a tip state, a ton value and a battery value, keeps a hex copy, and marks the entry
 * as type 1. Getters return the stored numbers as text, and the tip state is shown through labels
 * that setTipStateString can replace.
 */
package com.example.bluetoothlegatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;

public class btmeter implements Serializable {
    private static final long serialVersionUID = 197503052021052511L;

    private String mdevicename;

    private int mdevtype;
    BluetoothDevice mdevice;
    private String mdeviceaddress;

    private String mextradata;
    private int mrssi;
    private String mtime;
    Bitmap mqrCodeBitmap;
    private int mton;
    private byte mtip;
    private int mbatv;
    private String displaytipstateon;
    private String displaytipstateoff;
    private String displaytipstateuk;

    public btmeter(Context valcon,String valdevicename, int valrssi){

        mdevicename = valdevicename;
        mrssi=valrssi;
        mdevice=null;
        mdeviceaddress="";
        mextradata="";
        // Tip starts at 1, so getTip shows the "on" label until a payload or setTip changes it.
        mtip = 1;
        mton = 0;
        mbatv = 0;
        mdevtype = 0;
        displaytipstateon = "on";
        displaytipstateoff = "off";
        displaytipstateuk = "uk";


    }

    public String getName() {return mdevicename;}
    public void setName(String valdevicename) {
        mdevicename = valdevicename;
    }

    public String getTime() {return mtime;}
    public void setTime(String value) {
        mtime = value;
    }

    public String getRssi() {return String.valueOf(mrssi);}
    public void setRssi(int value) {
        mrssi = value;
    }

    public BluetoothDevice getDevice() {
        return mdevice;
    }
    public void setDevice(BluetoothDevice value) {
        mdevice = value;
        // A non-null device also sets the address from its MAC; null leaves the previous address
        // in place.
        if (value != null)
            setAddress(value.getAddress());
    }

    public void setAddress(String value) {
        mdeviceaddress = value;
    }
    public String getAddress() {
        // While no address has been set (the empty string), one is derived from the device name
        // through HexUtil.getdeviceaddr.
        return mdeviceaddress.compareTo("")==0? HexUtil.getdeviceaddr(mdevicename) : mdeviceaddress;
    }

    public Bitmap getCodeBitmap() {return mqrCodeBitmap;}
    public void setCodeBitmap(Bitmap value) { mqrCodeBitmap=value;}

    public String getExtradata() {return mextradata;}
    public void setExtradata(byte[] value) {
        // The payload needs at least 7 bytes: the low nibble of byte 6 gives tip as 3 minus the
        // nibble (0x01 gives 2, off; 0x02 gives 1, on), an int is read from offset 0 and a short
        // from offset 4.
        mtip = (byte) (3 - (value[6] & 0xf));
        setTon(HexUtil.bytesToIntRev(value, 0));
        mbatv = HexUtil.bytesToShortRev(value, 4);
        mextradata = HexUtil.encodeHexStr(value);
        mdevtype = 1;
    }

    public void setTipStateString(String on,String off,String uk)
    {
        displaytipstateoff=off;
        displaytipstateon=on;
        displaytipstateuk=uk;
    }

    /**
     * Tip 2 shows the off label, 1 the on label, and any other value the unknown label.
     */
    public String getTip() {return mtip==2?displaytipstateoff: (mtip==1? displaytipstateon:displaytipstateuk);}

    /**
     * Upload code for the tip: off gives 0, on gives 2, anything else gives 1.
     */
    protected int getuploadTip() {return mtip==2?0:(mtip==1?2:1);}

    protected void setTip(byte value) {
        mtip = value;
    }

    protected String getTon() {return String.valueOf(mton);}
    protected void setTon(int value) {
        // Values from 8000000 up to 9999999 are stored as negatives by subtracting 10000000, so
        // 9999995 becomes -5 while 7999999 stays as it is.
        mton = (value>=8000000 && value<10000000)? value - 10000000 : value;
    }

    protected void setBatv(int value) {
        mbatv = value;
    }
    protected String getBatv() {return String.valueOf(mbatv);}

    protected int getDeviceType() {return mdevtype;}
}
