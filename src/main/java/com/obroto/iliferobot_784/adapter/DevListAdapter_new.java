/*
 * Binds each ACUserDevice of a caller-owned list to a DeviceViewHolder row inside a sliding menu,
 * and forwards taps to one optional OnClickListener: the delete item after closing the menu, the
 * row content as a content click. The list is kept by reference, so the caller changes it and then
 * notifies the adapter.
 */
package com.obroto.iliferobot_784.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradalin.service.ACUserDevice;
import com.bumptech.glide.Glide;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.holder.DeviceViewHolder;
import com.obroto.iliferobot_784.ui.SlidingMenu_;

import java.util.List;

/**
 * The user's robots with swipe-to-unbind rows: the row's menu unbinds the robot, its content opens
 * it. Each row shows the name (or the physical id) and whether the robot is online.
 */
public class DevListAdapter_new extends RecyclerView.Adapter<DeviceViewHolder> {
    private final Context context;
    private final List<ACUserDevice> devices;
    /**
     * May stay null; taps are then ignored and nothing fails.
     */
    private OnClickListener mOnClickListener;
    private SlidingMenu_ mScrollingMenu;

    public DevListAdapter_new(Context context, List<ACUserDevice> devices) {
        this.context = context;
        this.devices = devices;
    }

    public void setScrollingMenu(SlidingMenu_ scrollingMenu) {
        mScrollingMenu = scrollingMenu;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DeviceViewHolder(LayoutInflater.from(context).inflate(R.layout.device_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final DeviceViewHolder holder, final int position) {
        ACUserDevice device = devices.get(position);
        Glide.with(context).load(R.drawable.fgm_device_item).into(holder.image_product);
        // Falls back to the physical device id when the name is null or empty.
        holder.tv_name.setText(TextUtils.isEmpty(device.getName()) ? device.getPhysicalDeviceId() : device.getName());
        // Only status 0 shows offline; 1, 2 and 3 all show online, whether the robot is reachable
        // through the cloud, locally or both.
        holder.tv_status.setText(device.getStatus() == 0 ? R.string.dev_fgm_offline : R.string.dev_fgm_online);
        // The position given to the listener is the one captured when the row was bound, not read
        // again at tap time.
        holder.item_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the swiped menu before the listener runs, so the row is back in place
                // whatever the listener does.
                holder.slidingMenu.closeMenu();
                if (mOnClickListener != null) {
                    mOnClickListener.onMenuClick(position);
                }
            }
        });
        holder.slidingMenu.setCustomOnClickListener(new SlidingMenu_.CustomOnClickListener() {
            @Override
            public void onClick() {
                if (mOnClickListener != null) {
                    mOnClickListener.onContentClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public interface OnClickListener {
        void onMenuClick(int position);

        void onContentClick(int position);
    }
}
