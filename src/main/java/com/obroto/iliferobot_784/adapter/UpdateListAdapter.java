package com.obroto.iliferobot_784.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradalin.service.ACUserDevice;
import com.obroto.iliferobot_784.R;

import java.util.List;

/**
 * The robots that have a firmware update; a tap on one goes to the listener.
 */
public class UpdateListAdapter extends RecyclerView.Adapter<UpdateListAdapter.Holder> {
    private final Context context;
    private final List<ACUserDevice> devices;
    private OnClickListener listener;

    public UpdateListAdapter(Context context, List<ACUserDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setOnClickListener(OnClickListener listener) {
        this.listener = listener;
    }

    public interface OnClickListener {
        void onContentClick(int position);
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.update_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, final int position) {
        ACUserDevice device = devices.get(position);
        holder.tv_name.setText(TextUtils.isEmpty(device.getName()) ? device.getPhysicalDeviceId() : device.getName());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContentClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView tv_name;

        Holder(View view) {
            super(view);
            tv_name = (TextView) view.findViewById(R.id.tv_name);
        }
    }
}
