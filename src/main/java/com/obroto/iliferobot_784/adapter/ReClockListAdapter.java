/*
 * Shows a device's alarm clocks in a RecyclerView and lets the user switch each one on or off
 * through the cloud. Each bind converts the stored GMT hour and minute to the default time zone
 * for display. When that conversion crosses midnight, it rotates the weekday repeat bits so the
 * shown days follow the shift. Tapping a row's switch builds a five-byte 0x4a message from that
 * row's ClockInfo, sends it with sendToDeviceWithOption and flips the cached open flag. The
 * callback refreshes on a 0x4A reply, or reverts the flag and shows toasts on error. The
 * constructor keeps the caller's list reference, so these writes land in the caller's ClockInfo
 * objects.
 */
package com.obroto.iliferobot_784.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.entity.ClockInfo;
import com.obroto.iliferobot_784.holder.ClockViewHolder;
import com.obroto.iliferobot_784.utils.TimeUtil;
import com.obroto.iliferobot_784.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ReClockListAdapter extends RecyclerView.Adapter{



    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<ClockInfo> mClockInfos;
    /**
     * Target of every toggle message this adapter sends.
     */
    private String physicalDeviceId;
    /**
     * Zero-padded strings of the item being bound, overwritten on every bind and used to build the
     * "HH:mm" text for the time-zone conversion.
     */
    private String hour;
    private String minute;

    public ReClockListAdapter(Context context, ArrayList<ClockInfo> clockInfos, String physicalDeviceId) {
        this.mContext = context;
        this.mInflater = LayoutInflater.from(context);
        this.mClockInfos = clockInfos;
        this.physicalDeviceId = physicalDeviceId;
    }

    /**
     * A null list gives zero rows instead of an exception.
     */
    public int getItemCount() {
        return mClockInfos != null ? mClockInfos.size() : 0;
    }


    @Override
    public  RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ClockViewHolder(mInflater.inflate(R.layout.clock_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ClockViewHolder clockViewHolder = (ClockViewHolder) holder;
        ClockInfo clockInfo = mClockInfos.get(position);
        // Single digits get a leading zero, e.g. 7 becomes "07" and 12 stays "12", so a stored 7:5
        // reaches changeTimeZone as "07:05".
        hour = clockInfo.getHour() < 10 ? "0" + clockInfo.getHour() : "" + clockInfo.getHour();
        minute = clockInfo.getMinute() < 10 ? "0" + clockInfo.getMinute() : "" + clockInfo.getMinute();
        // Copied into a local so the rotation below changes only what is displayed, not the stored
        // ClockInfo.
        byte repeat = clockInfo.getWeek();
        //将得到的时间的时区由gmt转为本地时区时间，用于判断是否跨天
        Date localDate = TimeUtil.changeTimeZone (hour + ":" + minute, TimeZone.getTimeZone("GMT"), TimeZone.getDefault());
        //TimeUtil.getLocalTime（）为将时间转换为分钟数，TimeUtil.getDifferMinutes()为得到时差的分钟数
        //如果本地时间减去时差数差小于0，则说明跨天
        if ( TimeUtil.getLocalTime(localDate.getHours(), localDate.getMinutes()) - TimeUtil.getDifferMinutes() < 0 ) {
            // With bit 0x80 clear, the low seven bits rotate left by one and bit 6 wraps into bit
            // 0, e.g. 0x41 becomes (0x82 & 0x7F) + 1 = 0x03; with 0x80 set the byte is shown as
            // is.
            if ((repeat & 0x80) != 0x80) {
                if ((repeat & 0x40) == 0x40) {
                    repeat = (byte) ((((repeat << 1) & 0x7F) + 1));
                }
                else {
                    repeat = (byte) ((repeat << 1) & 0x7F);
                }
            }
            //如果本地时间减去时差数差大于24*60，则说明跨天
        } else if (TimeUtil.getLocalTime(localDate.getHours(), localDate.getMinutes()) - TimeUtil.getDifferMinutes() >= 24*60){
            // The opposite rotation: the low seven bits shift right and bit 0 wraps into bit 6,
            // e.g. 0x41 becomes 64 + 0x20 = 0x60; bit 0x80 again suppresses it.
            if ((repeat & 0x80) != 0x80) {
                if ((repeat & 0x01) == 0x01) {
                    repeat = (byte) (64 + (((repeat >> 1) & 0x7F)));
                }
                else {
                    repeat =  (byte) ((repeat >> 1) & 0x7F);
                }
            }
        }


        // The label comes from the local hour (12 or more gives PM), while the time text keeps the
        // 24-hour value, e.g. "14:05" next to the PM label.
        clockViewHolder.tv_pm_am.setText((localDate.getHours() >= 12 ) ? mContext.getString(R.string.clock_aty_pm) : mContext.getString(R.string.clock_aty_am));
        String hours = localDate.getHours() < 10 ? "0" + localDate.getHours() : "" + localDate.getHours();
        String minute = localDate.getMinutes() < 10 ? "0" + localDate.getMinutes() : "" + localDate.getMinutes();
        clockViewHolder.tv_time.setText(hours + ":" + minute);
        clockViewHolder.tv_repeat.setText(TimeUtil.getWeek(mContext, repeat));
        // Only the value 1 counts as open; any other byte shows the closed state.
        boolean isOpen = clockInfo.getIsOpen() == 1;
        clockViewHolder.image_switch.setSelected(isOpen);
        clockViewHolder.tv_status.setText(isOpen ? mContext.getString(R.string.clock_aty_open) : mContext.getString(R.string.clock_aty_close));
        // A new listener per bind captures this holder and position, and it reads the list again
        // at click time.
        clockViewHolder.image_switch.setOnClickListener(new MyListener(clockViewHolder, position));

    }


    class MyListener implements View.OnClickListener{
        ClockViewHolder holder;
        int position;

        public MyListener(ClockViewHolder holder, int position){
            this.holder = holder;
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // The requested state is the inverse of the cached flag. The payload carries the clock
            // number, that state and the stored, unrotated week, hour and minute.
            boolean isOpen = mClockInfos.get(position).getIsOpen() == 1;
            isOpen = !isOpen;
            byte isOpenClock = (byte) (isOpen ? 1 : 0);
            ClockInfo clockInfo = mClockInfos.get(position);
            byte[] content = new byte[]{clockInfo.getNumber(), isOpenClock, clockInfo.getWeek(), clockInfo.getHour(), clockInfo.getMinute()};
            // The success callback refreshes only when the reply carries this same 0x4A code.
            ACDeviceMsg acDeviceMsg = new ACDeviceMsg(0x4a, content);
            sendToDeviceWithOption(acDeviceMsg, physicalDeviceId);
            // The toggle is stored locally right after sending, before any reply arrives; a failed
            // send sets it back.
            clockInfo.setIsOpen(isOpenClock);

        }
    }

        /**
         * Sends only through the cloud (AC.ONLY_CLOUD), and the results come back in the callback
         * below, which updates the adapter.
         */
        public void sendToDeviceWithOption(ACDeviceMsg deviceMsg, String physicalDeviceId) {

            AC.bindMgr().sendToDeviceWithOption("your_subdomain", physicalDeviceId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
                @Override
                public void success(ACDeviceMsg deviceMsg) {
                    deviceMsg.getContent();
                    switch (deviceMsg.getCode()) {
                        case 0x4A:
                            notifyDataSetChanged();
                            break;
                    }
                }

                @Override
                public void error(ACException e) {
                    // Byte 0 of the sent payload is the clock number and byte 1 the requested
                    // state, so every ClockInfo with that number gets the opposite state back,
                    // e.g. a requested 1 restores 0.
                    byte[] sent = deviceMsg.getContent();
                    for (ClockInfo clockInfo : mClockInfos) {
                        if (clockInfo.getNumber() == sent[0]) {
                            clockInfo.setIsOpen((byte) (sent[1] == 1 ? 0 : 1));
                        }
                    }
                    notifyDataSetChanged();
                    // The raw message and code are always shown. Codes 3807, INTERNET_ERROR and
                    // TIMEOUT each add a second toast from their own string resource, and other
                    // codes get only the first.
                    ToastUtils.showToast(mContext,e.getMessage() + "  " + e.getErrorCode());
                    if(e.getErrorCode() == 3807)
                        ToastUtils.showToast(mContext,mContext.getString(R.string.clock_aty_dev_offline));
                    else if(e.getErrorCode() == ACException.INTERNET_ERROR)
                        ToastUtils.showToast(mContext,mContext.getString(R.string.consume_aty_noWifi_conn));
                    else if(e.getErrorCode() == ACException.TIMEOUT)
                        ToastUtils.showToast(mContext,mContext.getString(R.string.consume_aty_conn_timeout));



                }
            });

        }
}
