/*
 * Binds a device's clocks into RecyclerView rows that slide open to show a delete button, and
 * reports delete and content taps to one registered OnClickListener. The subdomain picks the week
 * formatter and which static clock_byte table, ClockingActivity's or ClockingActivity_780_'s, a
 * switch tap edits before sending the whole table as command 74 behind a loading dialog. The
 * tapped clock, its new state and the dialog sit in fields that the reply callback reads. A
 * success applies the state and recomputes the all-open flag; an error writes the old state back
 * into the table.
 */
package com.obroto.iliferobot_784.adapter;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.activity.ClockingActivity;
import com.obroto.iliferobot_784.activity.ClockingActivity_780_;
import com.obroto.iliferobot_784.entity.ClockInfo;
import com.obroto.iliferobot_784.ui.SlidingMenu_;
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.TimeUtil;
import com.obroto.iliferobot_784.utils.ToastUtils;

import java.util.ArrayList;

public class ClockListAdapter_new extends RecyclerView.Adapter<ClockListAdapter_new.MyViewHolder> {
	private final String TAG = ClockListAdapter_new.class.getSimpleName();
	private Context context;
	private ArrayList<ClockInfo> clockInfos;
	private String physicalDeviceId;
	private String hour;
	private String minute;
	/**
	 * Single receiver for both row callbacks; taps are ignored while it is null.
	 */
	private OnClickListener mOnClickListener;
	private SlidingMenu_ mScrollingMenu;
	/**
	 * The row whose sliding menu is open, kept so closeOpenMenu can shut it before a delete is
	 * reported.
	 */
	private SlidingMenu_ mOpenMenu;
	private String subdomain;
	private TextView mTextView;
	private TextView mTv_status;
	/**
	 * Closed clocks counted in the latest success reply; reset to 0 before each send.
	 */
	private int count_close;
	/**
	 * isOpenClock, info and dialog are set by each switch tap and read by the callbacks, so a
	 * second tap before the reply replaces all three.
	 */
	private byte isOpenClock;
	private ClockInfo info;
	private Dialog dialog;
	public ClockListAdapter_new(Context context, ArrayList<ClockInfo> clockInfos,
			String physicalDeviceId, String subdomain) {
		this.context = context;
		this.clockInfos = clockInfos;
		this.physicalDeviceId = physicalDeviceId;
		this.subdomain = subdomain;
	}
	/**
	 * to update the switch state
	 * @param tv_switch
	 * @param tv_status
	 */
	public void setSwitchView(TextView tv_switch, TextView tv_status){
		// Either view may stay null; the success callback sets mTextView's selection only when it
		// is not null.
		mTextView = tv_switch;
		mTv_status = tv_status;
	}

	public SlidingMenu_ getScrollingMenu() {
		return mScrollingMenu;
	}

	public void setScrollingMenu(SlidingMenu_ mScrollingMenu) {
		this.mScrollingMenu = mScrollingMenu;
	}
	//记录按下删除按钮的view 即被打开的slidingMenu
	public void holdOpenMenu(SlidingMenu_ openMenu) {
		mOpenMenu = openMenu;
	}

	//关闭已经打开的item
	public void closeOpenMenu() {
		// The reference is cleared only when the menu was open; a menu already closed stays
		// recorded.
		if (mOpenMenu != null && mOpenMenu.isOpen()) {
			mOpenMenu.closeMenu();
			mOpenMenu = null;
		}
	}

	@Override
	public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new MyViewHolder(LayoutInflater.from(context).inflate(
				R.layout.clock_list_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final MyViewHolder holder, final int position) {

		ClockInfo clockInfo = clockInfos.get(position);

		hour = clockInfo.getHour() < 10 ? "0" + clockInfo.getHour() : ""
				+ clockInfo.getHour();
		minute = clockInfo.getMinute() < 10 ? "0" + clockInfo.getMinute() : ""
				+ clockInfo.getMinute();
		int week = clockInfo.getWeek();
		// Unlike ClockListAdapter, the time and AM/PM come straight from the stored hour, with no
		// time-zone conversion.
		holder.tv_pm_am.setText(clockInfo.getHour() >= 12?context.getString(R.string.clock_aty_pm):context.getString(R.string.clock_aty_am));
		holder.tv_time.setText(hour + ":" + minute);

		// Only the exact subdomain literal selects TimeUtil.getWeek; every other subdomain uses
		// TimeUtil.getWeek_780.
		if(subdomain.equals("zhiyitest")){
			holder.tv_repeat.setText(TimeUtil.getWeek(context, (byte)week));
		}else {
			holder.tv_repeat.setText(TimeUtil.getWeek_780(context, (byte)week));
		}
		boolean isOpen = clockInfo.getIsOpen() == 1;
		holder.image_switch.setSelected(isOpen);
		holder.tv_status.setText(isOpen ? context
				.getString(R.string.clock_aty_open) : context
				.getString(R.string.clock_aty_close));
		holder.image_switch.setOnClickListener(new MyListener(holder,position));

		// Closes the open menu before reporting, and the position is the one captured at this
		// bind, not looked up again at click time.
		holder.item_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeOpenMenu();
				if(mOnClickListener!=null) {
					mOnClickListener.onMenuClick(position);

				}
			}
		});

		//触摸事件
		holder.slidingMenu.setCustomOnClickListener(new SlidingMenu_.CustomOnClickListener() {

			@Override
			public void onClick() {
				if(mOnClickListener!=null) {
					mOnClickListener.onContentClick(position);
				}
			}
		});
	}
	public void setOnClickListener(OnClickListener listener) {
		mOnClickListener = listener;
	}
	//含有监听点击状态
	public interface OnClickListener{
		void onMenuClick(int position);
		void onContentClick(int position);
	}

	@Override
	public int getItemCount() {
		return clockInfos.size();
	}

	class MyViewHolder extends RecyclerView.ViewHolder {
		TextView item_delete;
		ImageView  image_product;
		RelativeLayout item_content;
		SlidingMenu_ slidingMenu;
		ImageView image_switch;
		TextView tv_status;
		TextView tv_pm_am;
		TextView tv_time;
		TextView tv_repeat;
		MyViewHolder(View view) {
			super(view);
			item_delete = (TextView) view.findViewById(R.id.item_delete);
			image_product = (ImageView) view.findViewById(R.id.image_product);
			item_content = (RelativeLayout) view.findViewById(R.id.item_content);
			slidingMenu = (SlidingMenu_) view.findViewById(R.id.slidingMenu);

			image_switch = (ImageView) view.findViewById(R.id.image_switch);
			tv_status = (TextView) view.findViewById(R.id.tv_status);
			tv_pm_am = (TextView) view.findViewById(R.id.tv_pm_am);
			tv_time = (TextView) view.findViewById(R.id.tv_time);
			tv_repeat = (TextView) view.findViewById(R.id.tv_repeat);
		}
	}
	class MyListener implements View.OnClickListener {
		MyViewHolder holder;
		int position;
		public MyListener(MyViewHolder holder,int position) {
			this.holder = holder;
			this.position = position;
		}
		@Override
		public void onClick(View v) {

			boolean isOpen = clockInfos.get(position).getIsOpen() == 1;
			isOpen = !isOpen;
			isOpenClock = isOpen ? (byte) 1 : (byte) 0;
			info = clockInfos.get(position);
			// Each clock takes five bytes in the table starting at (number - 1) * 5, with its
			// on/off byte next; number 3 gives start 10 and writes index 11.
			int clockNum = (info.getNumber() - 1) * 5 ;
			dialog = DialogUtils.createLoadingDialog(context);
			// The static table is changed before sending and restored only in the error callback.
			if(subdomain.equals("zhiyitest")){
				ClockingActivity.clock_byte[clockNum+1] = isOpenClock;
				sendToDeviceWithOption(new ACDeviceMsg(74, ClockingActivity.clock_byte), physicalDeviceId);
			}else {
				ClockingActivity_780_.clock_byte[clockNum+1] = isOpenClock;
				sendToDeviceWithOption(new ACDeviceMsg(74, ClockingActivity_780_.clock_byte), physicalDeviceId);
			}
		}
	}

	public void sendToDeviceWithOption(ACDeviceMsg acDeviceMsg,
			String physicalDeviceId) {
		count_close = 0;
		AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId,
				acDeviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
					@Override
					public void success(final ACDeviceMsg acDeviceMsg) {

						switch (acDeviceMsg.getCode()) {
						case 74:
							DialogUtils.closeDialog(dialog);
							// The model changes only on success, whereas ClockListAdapter flips it
							// before the reply arrives.
							info.setIsOpen(isOpenClock);
							notifyDataSetChanged();
							byte[] resp = acDeviceMsg.getContent();
							// Walks the reply as five-byte records: one whose byte at offset 2 is
							// nonzero and byte at offset 1 is zero counts as closed, and records
							// with offset 2 at zero are skipped whatever their state; e.g. records
							// {1,0,5,…} and {2,1,3,…} give count_close 1.
							for(int i=0;i<resp.length;i++){
								if(i%5==0){
									if(resp[i + 2] != 0){
										if(resp[i+1]==0){
											count_close++;
										}
									}
								}
							}
							// True only when no counted record is closed; it is set on
							// ClockingActivity_780_ whichever subdomain is in use, and the switch
							// view mirrors it.
							ClockingActivity_780_.isSelected = count_close==0;
							if(mTextView != null){
								mTextView.setSelected(ClockingActivity_780_.isSelected);
							}
							if(mTv_status != null){
							}
							break;
						default:
							break;
						}
					}

					@Override
					public void error(ACException e) {
						DialogUtils.closeDialog(dialog);
						// The device kept the clock's state, so the shared table does too.
						byte[] table = subdomain.equals("zhiyitest") ? ClockingActivity.clock_byte : ClockingActivity_780_.clock_byte;
						// Same index as in the listener; info still holds the old state, because
						// setIsOpen runs only on success.
						table[(info.getNumber() - 1) * 5 + 1] = info.getIsOpen();
						// Only code 3807, ACException.INTERNET_ERROR and ACException.TIMEOUT show
						// a message; other errors just close the dialog.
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
}
