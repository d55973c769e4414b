/*
 * Backs a list view of meters with a List owned by the caller; the adapter keeps the same
 * reference, so changes the caller makes show up once the view is refreshed. getView reuses row
 * views through a ViewHolder, fills seven labeled text fields from the meter's getters and
 * highlights the selected row in yellow. getItemaddr finds a meter by address, and
 * setSelectedPosition moves the highlight.
 */
package com.example.bluetoothlegatt;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class meterAdapter extends BaseAdapter {
    
    private LayoutInflater mInflater;
    private List<meter> mDatas;
    /**
     * -1 means no row is selected, so no row is highlighted.
     */
    private int selectedPosition = -1;

    private Context parentcon;

    public meterAdapter(Context context, List<meter> datas) {
        mInflater = LayoutInflater.from(context);
        mDatas = datas;
        parentcon = context;
    }
    
    @Override
    public int getCount() {
        return mDatas.size();
    }

    @Override
    public Object getItem(int position) {
        return mDatas.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids shift when the list changes.
        return position;
    }
    
    public meter getItemaddr(String valaddr) {
    	meter rmeter=null;
        // Linear scan that skips null entries and returns the first meter whose address matches
        // exactly (equals is case-sensitive), or null if none matches.
        for(int i=0;i<getCount();i++)
        {
        	if (mDatas.get(i)==null)
                continue;
            
        	if (mDatas.get(i).getAddress().equals(valaddr)) {
                 rmeter=mDatas.get(i);
                  break;
            }
        }
        return rmeter;
    }
    
    public void setSelectedPosition(int position) {
        // Redraws only when the selection changes; notifyDataSetInvalidated makes the list rebuild
        // its rows.
        if (selectedPosition != position) {
            selectedPosition = position;
            notifyDataSetInvalidated();
        }
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A row is inflated only when there is no recycled view; the holder stored as the tag
        // saves a findViewById lookup on each bind.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_meter, parent, false);
            holder = new ViewHolder();
            
            holder.addressLv=(TextView)convertView.findViewById(R.id.meter_address);
            holder.tipLv=(TextView)convertView.findViewById(R.id.meter_switch);
            holder.rssiLv=(TextView)convertView.findViewById(R.id.meter_rssi);
            holder.timeLv=(TextView)convertView.findViewById(R.id.meter_lasttime);
            holder.tonLv=(TextView)convertView.findViewById(R.id.meter_other);
            holder.countLv=(TextView)convertView.findViewById(R.id.meter_msgcount);
            holder.versionLv=(TextView)convertView.findViewById(R.id.meter_version);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

		meter tmpmeter=mDatas.get(position);
        // For a null entry the texts are not set, so a recycled row keeps what it showed before,
        // but its background is still updated below.
        if (tmpmeter!=null)
        {        	 
        	 holder.addressLv.setText(parentcon.getString(R.string.label_detail_address1)+tmpmeter.getAddress());
        	 holder.tipLv.setText(parentcon.getString(R.string.label_detail_tipstatus1)+tmpmeter.getTip());
        	 holder.rssiLv.setText(parentcon.getString(R.string.label_detail_rssi1)+tmpmeter.getRssi());        	     	 
        	 holder.timeLv.setText(parentcon.getString(R.string.label_detail_lasttime1)+tmpmeter.getTime());
        	 // The meter_other view shows the ton value, not getOther.
        	 holder.tonLv.setText(parentcon.getString(R.string.label_detail_ton1)+tmpmeter.getTon());
        	 holder.countLv.setText(parentcon.getString(R.string.label_detail_msgcount1)+tmpmeter.getMsgCount());
				holder.versionLv.setText(parentcon.getString(R.string.label_detail_version1)+tmpmeter.getVersion());
        }
        
        // Both branches set the background because a recycled row may still carry the highlight
        // from another position.
        if(position == selectedPosition){
        	convertView.setBackgroundColor(Color.YELLOW);
        }else{
        	convertView.setBackgroundColor(Color.TRANSPARENT);
        }
        return convertView;
    }
    
    /**
     * Caches the seven text views of one row so that rebinding does not search the view tree
     * again.
     */
    private class ViewHolder {
    	TextView addressLv;
    	TextView tipLv;
    	TextView rssiLv;
    	TextView timeLv;
    	TextView tonLv;
    	TextView countLv;
    	TextView versionLv;
    }
}
