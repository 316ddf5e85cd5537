/*
 * Feeds a NameListAdapter from a list of cloud devices. Each row's label is the device's name, or
 * its physical device id when the name is empty. A tap is passed on by position to the listener,
 * if one is set. The list is held as given, so its size is the row count.
 */
package com.obroto.iliferobot_784.adapter;

import android.content.Context;
import android.text.TextUtils;

import com.bradalin.service.ACUserDevice;

import java.util.List;

/**
 * The robots that have a firmware update; a tap on one goes to the listener.
 */
public class UpdateListAdapter extends NameListAdapter {
    private final List<ACUserDevice> devices;
    private OnClickListener listener;

    public UpdateListAdapter(Context context, List<ACUserDevice> devices) {
        super(context);
        this.devices = devices;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onContentClick(int position);
    }

    @Override
    String name(int position) {
        ACUserDevice device = devices.get(position);
        // TextUtils.isEmpty is true for both null and "", so a device with no name set shows its
        // physical id instead.
        return TextUtils.isEmpty(device.getName()) ? device.getPhysicalDeviceId() : device.getName();
    }

    @Override
    void clicked(int position) {
        if (listener != null) {
            listener.onContentClick(position);
        }
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }
}
