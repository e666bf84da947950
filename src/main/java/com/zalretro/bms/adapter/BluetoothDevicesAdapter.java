/*
 * Collects Bluetooth devices found during a scan and shows each as a row with name, address,
 * signal strength and a not-connected label. A map keyed by address blocks duplicates and allows
 * lookup by address, while a parallel list fixes row order as insertion order. add, removeItem and
 * clearItems change both collections and refresh the view. Each row carries its device address as
 * its tag, so one shared click listener can recover the device through getItem(String).
 */
package com.zalretro.bms.adapter;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalretro.bms.R;
import com.zalretro.bms.entity.DeviceEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BluetoothDevicesAdapter extends BaseAdapter {

    private static final String TAG = BluetoothDevicesAdapter.class.getName();
    /**
     * The map and the list must hold the same entries: the map serves address lookup and the list
     * serves positions.
     */
    private HashMap<String, DeviceEntity> mDevices;
    private ArrayList<DeviceEntity> mDeviceList;
    private Context mContext;
    private View.OnClickListener onDeviceClickListener;

    public BluetoothDevicesAdapter(Context context) {
        mContext = context;
        mDevices = new HashMap<>();
        mDeviceList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return mDeviceList.size();
    }

    @Override
    public Object getItem(int position) {
        return mDeviceList.get(position);
    }

    public DeviceEntity getItem(String address) {
        return mDevices.get(address);
    }

    /**
     * If the address is unknown, the map returns null and the list removal returns false, yet the
     * view is still refreshed.
     */
    public boolean removeItem(BluetoothDevice device) {
        DeviceEntity devEntity = mDevices.remove(device.getAddress());
        boolean ret = mDeviceList.remove(devEntity);
        this.notifyDataSetChanged();
        return ret;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The context is cast to Activity for its inflater, so the adapter must be built with
            // an Activity.
            convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.device_listitem, null);
        }

        TextView deviceName = (TextView) convertView.findViewById(R.id.deviceName);
        TextView BleRSSI = (TextView) convertView.findViewById(R.id.BleRSSI);
        TextView address = (TextView) convertView.findViewById(R.id.address);
        TextView deviceConnectState = (TextView) convertView.findViewById(R.id.deviceConnectState);
        DeviceEntity device = mDeviceList.get(position);
        deviceName.setText(device.getName());
        address.setText(device.getAddress());
        String tempString = mContext.getString(R.string.signal);
        // RSSI in dBm is bucketed as follows: -65 and above is strong, -75 to -66 is middle, -85
        // to -76 is weak, and anything lower is very weak. For -70 the text becomes the signal
        // label, then the middle label, then -70.
        if (device.getRssi() >= -65) {
            tempString += mContext.getString(R.string.signal_strong);
        } else if (device.getRssi() >= -75&&device.getRssi()<-65) {
            tempString += mContext.getString(R.string.signal_middle);
        } else if (device.getRssi() >= -85&&device.getRssi()<-75) {
            tempString += mContext.getString(R.string.signal_weak);
        } else {
            tempString += mContext.getString(R.string.signal_vweak);
        }
        tempString += device.getRssi();
        BleRSSI.setText(tempString);
        deviceConnectState.setText(R.string.unconnect);
        convertView.setTag(device.getAddress());
        // The listener is attached only if it was set before this row was drawn.
        if (this.onDeviceClickListener != null) {
            convertView.setOnClickListener(this.onDeviceClickListener);
        }
        return convertView;
    }

    public void add(BluetoothDevice device, int rssi) {
        // A device already listed is ignored, so the name and RSSI from its first sighting stay as
        // shown.
        if (mDevices.containsKey(device.getAddress())) {
            return;
        }
        DeviceEntity devEntity = new DeviceEntity(device.getName(), device.getAddress(), rssi);
        mDevices.put(device.getAddress(), devEntity);
        mDeviceList.add(devEntity);
        notifyDataSetChanged();
    }

    public void setOnitemClickListener(View.OnClickListener listener) {
        this.onDeviceClickListener = listener;
    }

    public void clearItems() {
        mDevices.clear();
        mDeviceList.clear();
        notifyDataSetChanged();
    }

    private void getDeviceList() {

        Iterator iter = mDevices.entrySet().iterator();
        mDeviceList.clear();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            DeviceEntity deviceEntity = (DeviceEntity) entry.getValue();
            mDeviceList.add(deviceEntity);
        }
    }
}
