/*
 * Lists a device's clocks, converting each stored time from GMT to the phone's default time zone
 * and, when the converted time falls on another day, rotating the seven-bit repeat mask by one
 * place before formatting it. Tapping a row's switch sends command 74 through the cloud with that
 * clock's five fields and flips the list entry at once. A reply with code 74 redraws the list,
 * while an error flips matching entries back, redraws and shows toasts.
 */
package com.obroto.iliferobot_784.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.entity.ClockInfo;
import com.obroto.iliferobot_784.utils.TimeUtil;
import com.obroto.iliferobot_784.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ClockListAdapter extends BaseAdapter {
	private final String TAG = ClockListAdapter.class.getSimpleName();
	private Context context;
	/**
	 * Held by reference, so flips made by the click listener and the error callback change the
	 * caller's list too.
	 */
	private ArrayList<ClockInfo> clockInfos;
	private LayoutInflater inflater;
	private String physicalDeviceId;
	private String hour;
	private String minute;

	public ClockListAdapter(Context context, ArrayList<ClockInfo> clockInfos,
			String physicalDeviceId) {
		this.context = context;
		this.clockInfos = clockInfos;
		this.physicalDeviceId = physicalDeviceId;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return clockInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return clockInfos.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		Holder holder;
		if (convertView == null) {
			holder = new Holder();
			// The Holder saved as the tag lets a recycled view skip the findViewById lookups.
			convertView = inflater.inflate(R.layout.clock_list_item, null);
			holder.image_switch = (ImageView) convertView
					.findViewById(R.id.image_switch);
			holder.tv_status = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.tv_pm_am = (TextView) convertView
					.findViewById(R.id.tv_pm_am);
			holder.tv_time = (TextView) convertView.findViewById(R.id.tv_time);
			holder.tv_repeat = (TextView) convertView
					.findViewById(R.id.tv_repeat);
			convertView.setTag(holder);
		} else {
			holder = (Holder) convertView.getTag();
		}
		ClockInfo clockInfo = clockInfos.get(position);

		// Zero-padded, e.g. hour 7 becomes "07", so the conversion below receives "HH:mm" text.
		hour = clockInfo.getHour() < 10 ? "0" + clockInfo.getHour() : ""
				+ clockInfo.getHour();
		minute = clockInfo.getMinute() < 10 ? "0" + clockInfo.getMinute() : ""
				+ clockInfo.getMinute();

		int week = clockInfo.getWeek();
		String clockTime = hour + ":" + minute;

		// The returned Date's hour and minute feed both the day check below and the displayed
		// time.
		Date date =  TimeUtil.changeTimeZone(clockTime,TimeZone.getTimeZone("GMT"),TimeZone.getDefault());
		// Below 0 minutes the mask rotates left, above 24*60 it rotates right, and in between it
		// is shown unchanged; a mask with bit 0x80 set is never rotated in either case.
		if(TimeUtil.getLocalTime(date.getHours(), date.getMinutes())-TimeUtil.getDifferMinutes()<0){//显示日期滞后一天
			if((week & 0b10000000) != 0b10000000){
				if((week & 0b01000000) == 0b01000000){
					// Bit 6 wraps to bit 0: 0b01000001 shifts to 0b10000010, masking leaves
					// 0b00000010, and adding 1 gives 0b00000011.
					week = (week<<1 & 0b01111111) + 1;
				}else{
					week = (week<<1 & 0b01111111);
				}								
			}
		}else if(TimeUtil.getLocalTime(date.getHours(), date.getMinutes())-TimeUtil.getDifferMinutes()>24*60){//显示日期超前一天
			if((week & 0b10000000) != 0b10000000){				
				if((week & 0b00000001) == 0b00000001){
					// Bit 0 wraps to bit 6: 0b01000001 shifts and masks to 0b00100000, and adding
					// 0b01000000 gives 0b01100000.
					week = (week>>1 & 0b01111111) + 0b01000000;
				}else{
					week = (week>>1 & 0b01111111) ;
				}				
			}
		}

		holder.tv_pm_am.setText(date.getHours() >= 12?context.getString(R.string.clock_aty_pm):context.getString(R.string.clock_aty_am));
		String localHour = date.getHours() <10? "0" + date.getHours() :""+date.getHours();
		String localMinute = date.getMinutes() < 10 ? "0" + date.getMinutes():""+date.getMinutes();			
		holder.tv_time.setText(localHour+":"+localMinute);

		// Only the displayed mask is rotated; the ClockInfo keeps its stored week, which is what
		// the listener sends.
		holder.tv_repeat.setText(TimeUtil.getWeek(context, (byte)week));
		boolean isOpen = clockInfo.getIsOpen() == 1;
		holder.image_switch.setSelected(isOpen);
		holder.tv_status.setText(isOpen ? context
				.getString(R.string.clock_aty_open) : context
				.getString(R.string.clock_aty_close));
		// A new listener per bind captures the current position, so a recycled view acts on the
		// row it now shows.
		holder.image_switch.setOnClickListener(new MyListener(holder,position));
		return convertView;
	}

	class MyListener implements View.OnClickListener {
		Holder holder;
		int position;
		public MyListener(Holder holder,int position) {
			this.holder = holder;
			this.position = position;
		}
		@Override
		public void onClick(View v) {

			// The command carries the flipped state; the local model is updated right after
			// sending, before the device answers, and set back if the send fails.
			boolean isOpen = clockInfos.get(position).getIsOpen() == 1;
			isOpen = !isOpen;
			byte isOpenClock = isOpen ? (byte) 1 : (byte) 0;
			ClockInfo clockInfo = clockInfos.get(position);
			// Payload order is number, on/off, week, hour, minute, all taken as stored, without
			// the display-side zone conversion or mask rotation.
			ACDeviceMsg acDeviceMsg = new ACDeviceMsg(74,
					new byte[] { clockInfo.getNumber(), isOpenClock, clockInfo.getWeek(),
							clockInfo.getHour(), clockInfo.getMinute() });
			sendToDeviceWithOption(acDeviceMsg, physicalDeviceId);
			// Runs as soon as the asynchronous send has started; the callback, not this line,
			// decides when the row is redrawn.
			clockInfo.setIsOpen(isOpenClock);
		}
	}

	public void sendToDeviceWithOption(ACDeviceMsg acDeviceMsg,
			String physicalDeviceId) {
		AC.bindMgr().sendToDeviceWithOption("zhiyitest", physicalDeviceId,
				acDeviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
					@Override
					public void success(final ACDeviceMsg acDeviceMsg) {
						// Only code 74 redraws, showing the state already flipped in onClick; any
						// other code changes nothing.
						switch (acDeviceMsg.getCode()) {
						case 74:
                          notifyDataSetChanged();
							break;
						default:
							break;
						}
					}

					@Override
					public void error(ACException e) {
						byte[] sent = acDeviceMsg.getContent();
						for (ClockInfo clockInfo : clockInfos) {
							if (clockInfo.getNumber() == sent[0]) {
								// Byte 0 of the sent payload is the clock number and byte 1 the
								// sent state, so every entry with that number gets the opposite
								// state back.
								clockInfo.setIsOpen((byte) (sent[1] == 1 ? 0 : 1));
							}
						}
						notifyDataSetChanged();
						// The raw message and code are always shown; a second toast follows only
						// for code 3807, ACException.INTERNET_ERROR or ACException.TIMEOUT.
						ToastUtils.showToast(context, e.getMessage()+"  "+e.getErrorCode());
						if(e.getErrorCode()==3807){
							ToastUtils.showToast(context, context.getString(R.string.clock_aty_dev_offline));
						}else if(e.getErrorCode() == ACException.INTERNET_ERROR){
							ToastUtils.showToast(context, context.getString(R.string.consume_aty_noWifi_conn));
						}else if(e.getErrorCode() == ACException.TIMEOUT){
							ToastUtils.showToast(context, context.getString(R.string.consume_aty_conn_timeout));
						}
					}
				});
	}

	class Holder {

		ImageView image_switch;
		TextView tv_status;
		TextView tv_pm_am;
		TextView tv_time;
		TextView tv_repeat;
	}
}
