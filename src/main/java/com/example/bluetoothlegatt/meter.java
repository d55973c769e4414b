/*
 * Holds the latest state reported for one meter, keyed by its address: switch tip state, a ton
 * reading with a scale rate, pressure, RSSI, version, battery, timing fields and a count of
 * updates. Values are stored raw, and most getters return them as text for display. getTip reads
 * localized labels through Myapplication.gmainctx, which has to be set before it is called.
 * setOther raises the message count on every call, so the count tracks updates received.
 */
package com.example.bluetoothlegatt;

import android.content.Context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class meter implements Serializable {

	private static final long serialVersionUID = 1975030543848374753L;
	private String address;
	private byte tip;
	private String time;
	private String other;	
	private int ton;
	private float mrate;
	private int mpressure;

	private int version;
	private int batv;
	private int rxfreq;
	private int rssi;
	private int msgcount;
	private int pinstatus;
	private int waittime;
	private String logintime;
	private Date mdatetime;
	
	/**
	 * Starts with a placeholder address, tip 0 (unknown), version 9999 and a rate of 10.
	 */
	public meter(Context valcon){
        address="CC00CC00";
        tip=0;
        time="190311000000";
        other="";
        ton=0;
        msgcount=0;
        version=9999;
        mpressure=0;
        mrate=10.f;
	}
	
	public meter(Context valcon,String valaddress) {
		address=valaddress;
		tip=0;
		time="190311000000";
		other="";
		ton=0;
		msgcount=0;
	    version=9999;
	    mpressure=0;
	}
	
	/**
	 * Fields not passed here keep Java defaults, such as 0 for numbers and null for strings.
	 */
	public meter(String valaddress,byte valtip,String valtime,String valother) {
		address=valaddress;
		tip=valtip;
		time=valtime;
		other=valother;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String valaddress) {
		address = valaddress;
	}

	public String getTip() {		
		return tip==2?Myapplication.gmainctx.getString(R.string.str_tip_off):(
				tip==1?Myapplication.gmainctx.getString(R.string.str_tip_on):Myapplication.gmainctx.getString(R.string.str_tip_uk));		
	}
	/**
	 * Same mapping as the tip labels: off gives 0, on gives 2, unknown gives 1.
	 */
	public int getuploadTip() {		
		return tip==2?0:(tip==1?2:1);		
	}
	public void setTip(byte value) {
		tip = value;
	}

	public String getTon() {
		    return String.valueOf(ton);
	}

	public void setRate(int value)
	{
		// the rate arrives as a signed byte; map it back to 0..255
		if (value<0)
			value+=256;

		// Codes 200 and 250 are special and give divisors of 1000 and 0.1; any other value is used
		// as the divisor itself, so a byte of -56 becomes 200 and sets the rate to 1000.
		switch (value)
	    {
		    case 200:mrate=1000.f;break;
		    case 250:mrate=0.1f;break;
		    default:mrate= value/1.f;break;
	    }
	}

	public String getTonTon() {
		// Float division of the raw ton by the rate, so ton 12345 at rate 10 shows as "1234.5".
		return String.valueOf(ton/mrate);
	}

	public float getRate()
	{
		return mrate;
	}

	public void setTon(int value) {
			ton = value;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String value) {
		time = value;
	}
	
	public String getDateTime()
	{
		// Requires setDateTime first; the pattern gives text such as "2020-01-31 08:05:09".
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
		return simpleDateFormat.format(mdatetime);   
	}
	public void setDateTime(Date value) {
		mdatetime = value;
	}	
	public String getOther() {
		return other;
	}

	public void setOther(String valother) {
		other = valother;
		// Every call counts as one more message, even when the text is unchanged.
		msgcount++;
	}

	public void setRssi(int value) {
		rssi = value;
	}
	public String getRssi() {
		// The stored value is negated for display, so a stored 65 shows as "-65".
		return String.valueOf(-rssi);
	}

	public void setPressure(int value) {
		mpressure = value;
	}
	public String getPressure() {
		return String.valueOf(mpressure);
	}

	public void setRxFreq(int value) {
		rxfreq = value;
	}
	public String getRxFreq() {
		return String.valueOf(rxfreq);
	}
	
	public void setVersion(int value) {
		version = value;
	}
	public String getVersion() {
		return String.valueOf(version);
	}

	/**
	 * Numeric form for comparisons; the first two constructors default it to 9999.
	 */
	public int getVersionDig() { return version;}

	public void setBatv(int value) {
		batv = value;
	}
	public String getBatv() {
		return String.valueOf(batv);
	}
	
	public void setWaitTime(int value) {
		waittime = value;
	}
	public String getWaitTime() {
		return String.valueOf(waittime);
	}
	
	public void setPinStatus(int value) {
		pinstatus = value;
	}
	public String getPinStatus() {
		return String.valueOf(pinstatus);
	}

	public void setLoginTime(String value) {
		logintime = value;
	}
	public String getLoginTime() {
		return logintime;
	}
	
	public String getMsgCount() {
		return String.valueOf(msgcount);
	}
}
