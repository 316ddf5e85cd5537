/*
 * Binds a list of the user's devices to RecyclerView rows, each showing a fixed drawable loaded
 * through Glide and the device name. When the name is empty, the physicalDeviceId is shown
 * instead.
 */
package com.obroto.iliferobot_784.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.bradalin.service.ACUserDevice;
import com.bumptech.glide.Glide;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.holder.DeviceViewHolder;

import java.util.List;

public class ReDevListAdapter extends RecyclerView.Adapter {

    private Context context;
    private LayoutInflater inflater;
    private final String TAG = ReDevListAdapter.class.getSimpleName();
    private List<ACUserDevice> deviceList;

    public ReDevListAdapter(Context context, List<ACUserDevice> deviceList) {
        this.context = context;
        this.deviceList = deviceList;
        this.inflater = LayoutInflater.from(context);
    }

    public  RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each row inflates device_list_item without attaching it, leaving attachment to the
        // RecyclerView.
        return new DeviceViewHolder(LayoutInflater.from(context).inflate(R.layout.device_list_item,parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        DeviceViewHolder deviceViewHolder = (DeviceViewHolder) holder;
        Glide.with(context).load(R.drawable.fgm_device_item).into(deviceViewHolder.image_product);
        String devName = deviceList.get(position).getName();
        // TextUtils.isEmpty treats both null and "" as missing, so either falls back to the
        // physical id.
        if (TextUtils.isEmpty(devName))
            deviceViewHolder.tv_name.setText(deviceList.get(position).physicalDeviceId);
        else
            deviceViewHolder.tv_name.setText(deviceList.get(position).getName());
        int states = deviceList.get(position).getStatus();
        switch (states)
        {
            default:
                return;
        }


    }


    /**
     * A null list gives zero rows instead of an exception.
     */
    public int getItemCount() {
        return deviceList != null ? deviceList.size() : 0;
    }
}
