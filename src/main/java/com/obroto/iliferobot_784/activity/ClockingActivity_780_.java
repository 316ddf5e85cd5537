/*
 * Shows and edits alarms stored on a device as one 50-byte table of five-byte slots holding
 * number, on/off, week bit, hour and minute. onCreate builds the views, asks the device for the
 * table with a 0x42 message, and the reply is parsed into clockInfos for the list adapter,
 * orderInfos and existWeekList. Adding, editing, deleting and the all-on/off switch each patch the
 * shared clock_byte copy and send the whole table back in msg_appoint (code 0x4A). The reply then
 * replaces the local copy and rebuilds the list. Picking a weekday also picks the slot number, and
 * days taken by other alarms are disabled in the editor.
 */
package com.obroto.iliferobot_784.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bumptech.glide.Glide;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.adapter.ClockListAdapter_new;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.entity.ClockInfo;
import com.obroto.iliferobot_784.fragment.DeviceFragment;
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.TimeUtil;
import com.obroto.iliferobot_784.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class ClockingActivity_780_ extends BaseActivity implements View.OnClickListener,SwipeRefreshLayout.OnRefreshListener {
	private final String TAG = ClockingActivity_780_.class.getSimpleName();
	private ImageView image_back,image_down,image_repeat,image_mon,image_tues,image_wed,image_thur,image_fri,image_sta,image_sun,image_clock;
	/**
	 * isShowPicker and isShowRepeat track which editor panel is expanded; isAdd, isModify and
	 * isDelete mark the pending write and are cleared when a valid write reply arrives.
	 */
	private boolean isShowPicker,isShowRepeat,isAdd,isModify,isDelete;
	private RelativeLayout layout_clock_list,layout_edit_clock,rl_timer,rl_repeat,rl_open;
	private Button bt_add;
	private TextView tv_save,tv_cancel,tv_time,tv_pm,tv_days,tv_noRecord,tv_open_all,tv_status;
	private SwipeRefreshLayout refreshLayout;
	private RecyclerView listView;
	public static boolean isSelected;
	/**
	 * Message codes for the handler: one stops the pull-to-refresh spinner, the other syncs
	 * tv_open_all with isSelected.
	 */
	private final int HANDLER_REFRESH_DONE = 0x10,HANDLER_INIT_SWITCH=0X11;
	private TimePicker timePicker;
	/**
	 * index is the list position being edited; mHour and mMinute hold the time the picker last
	 * reported.
	 */
	private int mHour,mMinute,index;
	private String time,physicalId,subdomain;
	private Context context;
	private ClockListAdapter_new adapter;
	private LinearLayout ll_weekItems;
	private ArrayList<ClockInfo> clockInfos;
	private ArrayList<String> orderInfos;
	/**
	 * Week bits already used by stored alarms, filled by TimeUtil.getExistWeekList and used by
	 * initImage to disable those days.
	 */
	private ArrayList<Byte> existWeekList;
	private int total;
	private ACDeviceMsg msg_appoint;
    /**
     * Slot number from 1 to 7 taken from the chosen weekday, or 0 right after pressing add.
     */
    private byte number;
    private byte repeatWeek;
    private Dialog loadingDialog;
    /**
     * Local copy of the device table, replaced by each valid 50-byte reply and edited in place
     * before every write.
     */
    public static byte[] clock_byte;
    /**
     * Number of used slots whose on/off byte is 0, reset before every send and counted while
     * parsing the reply.
     */
    private int count_close;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters: initView creates loadingDialog and the views, initData then reads
		// physicalId and subdomain, which getClockInfo needs for the request.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_timer_780);
		initView();
		loadingDialog.show();
		initData();
		getClockInfo();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, so the picker follows the system 12/24-hour setting when the
		// user comes back.
		boolean is24 = DateFormat.is24HourFormat(context);
		if (is24) {
			timePicker.setIs24HourView(true);
		} else {
			timePicker.setIs24HourView(false);
		}
	}

	public void getClockInfo(){
		// A 0x42 message with one zero byte asks the device for its alarm table.
		ACDeviceMsg deviceMsg=new ACDeviceMsg(0x42,new byte[]{0x0});
		sendToDevice_getClockInfo(deviceMsg,physicalId);
	}

	private void initData() {
		context = this;
		// Starts as an all-zero table until the first reply replaces it.
		clock_byte=new byte[50];
		existWeekList=new ArrayList<>();
		image_down.setImageResource(R.drawable.fgm_per_up);
		image_repeat.setImageResource(R.drawable.fgm_per_down);
		Calendar calendar = Calendar.getInstance();
		mHour = calendar.get(Calendar.HOUR_OF_DAY);
		mMinute = calendar.get(Calendar.MINUTE);
		tv_pm.setText(mHour>=12?getString(R.string.clock_aty_pm):getString(R.string.clock_aty_am));
		tv_time.setText(mHour+":"+genMinute(mMinute));

		clockInfos=new ArrayList<>();
		orderInfos=new ArrayList<>();
		subdomain = SpUtils.getString(context, DeviceFragment.KEY_SUBDOMAIN);
		physicalId = SpUtils.getString(context, DeviceFragment.KEY_PHYSICALID);
		adapter = new ClockListAdapter_new(this, clockInfos,physicalId,subdomain);
		adapter.setSwitchView(tv_open_all,tv_status);
		listView.setLayoutManager(new LinearLayoutManager(this));
		adapter.setOnClickListener(new ClockListAdapter_new.OnClickListener() {
			@Override
			public void onMenuClick(int position) {
				loadingDialog.show();
				isDelete=true;
				// Delete keeps the slot number and zeroes the other four bytes; the week byte of 0
				// is what the parsers treat as an empty slot.
				ClockInfo clockInfo = clockInfos.get(position);
				//每个闹钟占5个字节：编号、开关、星期、小时、分钟
				int start = (clockInfo.getNumber() - 1) * 5;
				clock_byte[start] = clockInfo.getNumber();
				clock_byte[start + 1] = 0;
				clock_byte[start + 2] = 0;
				clock_byte[start + 3] = 0;
				clock_byte[start + 4] = 0;
				msg_appoint.setContent(clock_byte);
				sendToDevice_modifyAppoint(msg_appoint, physicalId);
			}

			@Override
			public void onContentClick(int position) {
				showEditClockLayout();
				setClockTime(position);
				ClockInfo clockInfo = clockInfos.get(position);
				byte week = clockInfo.getWeek();
				String weeks = TimeUtil.getWeek_780(context, week);

				tv_days.setText(weeks);
				// repeatWeek and number are loaded from the tapped alarm so that initImage keeps
				// its own day selected and enabled.
				repeatWeek=week;
				number=clockInfo.getNumber();

				isAdd=false;
				isModify=true;
				index= position;
			}
		});
		listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// Any scroll change resets the adapter's open swipe menu by passing null.
				adapter.setScrollingMenu(null);
			}
		});
		listView.setAdapter(adapter);

	}

	private void initView() {
		initImageView();
		isShowPicker = true;
		isShowRepeat = false;
		msg_appoint = new ACDeviceMsg();
		// All table writes reuse this message with code 0x4A; only its content changes.
		msg_appoint.setCode(0x4A);
		image_clock=(ImageView) findViewById(R.id.image_clock);
		image_back=(ImageView) findViewById(R.id.image_back);
		image_down=(ImageView) findViewById(R.id.image_down);
		image_repeat=(ImageView) findViewById(R.id.image_repeat);
		
		layout_clock_list=(RelativeLayout) findViewById(R.id.layout_clock_list);
		layout_edit_clock=(RelativeLayout) findViewById(R.id.layout_edit_clock);
		rl_timer=(RelativeLayout) findViewById(R.id.rl_timer);
		rl_open=(RelativeLayout) findViewById(R.id.rl_open);
		rl_repeat=(RelativeLayout) findViewById(R.id.rl_repeat);
		ll_weekItems=(LinearLayout) findViewById(R.id.ll_weekItems);

		bt_add=(Button) findViewById(R.id.bt_add);
		tv_save=(TextView) findViewById(R.id.tv_save);
		tv_cancel=(TextView) findViewById(R.id.tv_cancel);
		tv_time=(TextView) findViewById(R.id.tv_time);
		tv_pm=(TextView) findViewById(R.id.tv_pm);
		tv_days=(TextView) findViewById(R.id.tv_days);
		tv_noRecord=(TextView) findViewById(R.id.tv_noRecord);
		listView=(RecyclerView) findViewById(R.id.clock_list);
		refreshLayout=(SwipeRefreshLayout) findViewById(R.id.refreshLayout);
		timePicker=(TimePicker) findViewById(R.id.timePicker);
		tv_open_all=(TextView)findViewById(R.id.tv_open_all);
		tv_status=(TextView)findViewById(R.id.tv_status);
		tv_open_all.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.show();
				// isSelected true means no used slot is switched off, so the button turns every
				// used slot off; otherwise it turns them all on. Empty slots (week byte 0) are
				// left untouched.
				if (isSelected) {
					for (int i = 0; i < clock_byte.length; i++) {
						if (i%5==0) {
							if(clock_byte[i+2]!=0)
								clock_byte[i + 1] = 0;// 关闭闹钟
						}
					}
				} else {
					for (int i = 0; i < clock_byte.length; i++){
						if(i%5==0){
							if(clock_byte[i+2]!=0){
								clock_byte[i + 1] = 1;// 开启闹钟
							}
						}
					}
				}
				msg_appoint.setContent(clock_byte);
				sendToDevice_modifyAppoint(msg_appoint, physicalId);
			}
		});
		//设置下拉进度条的颜色
		refreshLayout.setColorSchemeColors(this.getResources().getColor(android.R.color.holo_blue_bright),this.getResources().getColor(android.R.color.holo_green_light),
				this.getResources().getColor(android.R.color.holo_orange_light),this.getResources().getColor(android.R.color.holo_red_light));
		// Created after the tv_open_all listener is set, which only reads loadingDialog when
		// clicked.
		loadingDialog= DialogUtils.createLoadingDialog_(this);
		Glide.with(this).load(R.drawable.fgm_ordlist_clock_).into(image_clock);
		setListener();
	}

	private void initImageView() {
		image_mon=(ImageView) findViewById(R.id.image_mon);
		image_tues=(ImageView) findViewById(R.id.image_tues);
		image_wed=(ImageView) findViewById(R.id.image_wed);
		image_thur=(ImageView) findViewById(R.id.image_thur);
		image_fri=(ImageView) findViewById(R.id.image_fri);
		image_sta=(ImageView) findViewById(R.id.image_sta);
		image_sun=(ImageView) findViewById(R.id.image_sun);
		// Each day gets its week bit and matching slot number: Monday is bit 0x01 and slot 1,
		// Wednesday bit 0x04 and slot 3, Sunday bit 0x40 and slot 7.
		image_mon.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_mon),(byte)0x01,(byte)0x01));
		image_tues.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_tues),(byte)0x02,(byte)0x02));
		image_wed.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_wed),(byte)0x04,(byte)0x03));
		image_thur.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_thur),(byte)0x08,(byte)0x04));
		image_fri.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_fri),(byte)0x10,(byte)0x05));
		image_sta.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_sta),(byte)0x20,(byte)0x06));
		image_sun.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_every_sun),(byte)0x40,(byte)0x07));
	}

	public class MyListener implements View.OnClickListener{
		private String label;
		private byte weekValue;
		private byte numberValue;
		public MyListener(String label,byte weekValue,byte numberValue){
			this.label=label;
			this.weekValue=weekValue;
			this.numberValue=numberValue;
		}
		@Override
		public void onClick(View v) {
			// A tap on a day that is already selected does nothing, so one day is always kept.
			// Otherwise the old day is cleared, giving single-choice days.
			if (!v.isSelected()) {
				clearAll();
				v.setSelected(true);
				tv_days.setText(label);
				repeatWeek= weekValue;
				number=numberValue;
			}
		}
	}
	private void setListener() {
		image_back.setOnClickListener(this);
		bt_add.setOnClickListener(this);
		tv_save.setOnClickListener(this);
		tv_cancel.setOnClickListener(this);
		rl_timer.setOnClickListener(this);
		rl_repeat.setOnClickListener(this);
		refreshLayout.setOnRefreshListener(this);
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				mHour=hourOfDay;
				mMinute=minute;
				tv_time.setText(hourOfDay+":"+genMinute(minute));
				boolean isPm = hourOfDay >= 12;
				tv_pm.setText(isPm ? getString(R.string.clock_aty_pm) : getString(R.string.clock_aty_am));
			}
		});

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.image_back:
			if(layout_edit_clock.getVisibility()==View.VISIBLE){
				showClockListLayout();
			}else{
				finish();
			}
			break;
		case R.id.tv_cancel:
			showClockListLayout();
			break;
		case R.id.bt_add:
			// Seven alarms, one per weekday slot, is the limit; the button only shows a toast
			// beyond that.
			if(clockInfos!=null&&clockInfos.size()==7){
				ToastUtils.showToast(context,getString(R.string.clock_aty_appointment_limit));
				return;
			}
			showEditClockLayout();
			setCurTime();
			isAdd=true;
			// Add starts with no day chosen; repeatWeek 0 makes save do nothing until a day is
			// picked.
			tv_days.setText(null);
			repeatWeek=0;
			number=0;
			break;
		case R.id.rl_timer:
			// The time panel and the day panel are exclusive: opening one collapses the other and
			// swaps its arrow icon.
			isShowPicker = !isShowPicker;
			timePicker.setVisibility(isShowPicker?View.VISIBLE:View.GONE);
			image_down.setImageResource(isShowPicker?R.drawable.fgm_per_up:R.drawable.fgm_per_down);
			if (isShowRepeat) {
				isShowRepeat = !isShowRepeat;
				ll_weekItems.setVisibility(isShowRepeat?View.VISIBLE:View.GONE);
				image_repeat.setImageResource(isShowRepeat?R.drawable.fgm_per_up:R.drawable.fgm_per_down);
			}
			break;
		case R.id.rl_repeat:
			isShowRepeat = !isShowRepeat;
			ll_weekItems.setVisibility(isShowRepeat?View.VISIBLE:View.GONE);
			image_repeat.setImageResource(isShowRepeat?R.drawable.fgm_per_up:R.drawable.fgm_per_down);
			if (isShowPicker) {
				isShowPicker = !isShowPicker;
				timePicker.setVisibility(isShowPicker?View.VISIBLE:View.GONE);
				image_down.setImageResource(isShowPicker?R.drawable.fgm_per_up:R.drawable.fgm_per_down);
			}
			// The days are rebuilt every time the list opens, because existWeekList changes with
			// each reply from the device.
			initImage();
			break;
		case R.id.tv_save:
			// Saving without a chosen day is ignored.
			if (repeatWeek != 0) {
				// Before the table write, a 0x4C message carries TimeUtil.getTimeBytes(); both
				// messages share the callback of sendToDevice_modifyAppoint.
				ACDeviceMsg msg_adjustTime=new ACDeviceMsg(0x4C, TimeUtil.getTimeBytes());
				sendToDevice_modifyAppoint(msg_adjustTime, physicalId);
				tv_days.getText().toString();
				// time is built zero-padded, e.g. 7 and 5 become "07:05".
				String hour =( mHour < 10)?("0" + mHour) : ("" + mHour);
				String minute =(mMinute<10)? ("0" + mMinute) : ("" + mMinute);
				time = hour + ":" + minute;
				ClockInfo clockInfo = null;
				if (isAdd) {
					clockInfo=new ClockInfo(number, (byte)mMinute, (byte)mHour, repeatWeek,(byte)1);
				} else if (isModify) {
					clockInfo = clockInfos.get(index);
					// The old slot is emptied first because a new day can move the alarm: Monday
					// (slot 1) changed to Friday zeroes bytes 1 to 4 and then writes bytes 20 to
					// 24.
					int start = (clockInfo.getNumber() - 1) * 5;
					//先清空原来的闹钟位置
					clock_byte[start] = clockInfo.getNumber();
					clock_byte[start + 1] = 0;
					clock_byte[start + 2] = 0;
					clock_byte[start + 3] = 0;
					clock_byte[start + 4] = 0;

					clockInfo.setNumber(number);
					clockInfo.setIsOpen(clockInfo.getIsOpen());
					clockInfo.setWeek(repeatWeek);
					clockInfo.setHour((byte)mHour);
					clockInfo.setMinute((byte)mMinute);
				}
				if(clockInfo!=null){
					// Save stays unclickable until the write callback re-enables it, which blocks
					// repeated sends.
					tv_save.setClickable(false);
					loadingDialog.show();
					int start = (clockInfo.getNumber() - 1) * 5;
					clock_byte[start] = clockInfo.getNumber();
					clock_byte[start + 1] = clockInfo.getIsOpen();
					clock_byte[start + 2] = clockInfo.getWeek();
					clock_byte[start + 3] = clockInfo.getHour();
					clock_byte[start + 4] = clockInfo.getMinute();
					msg_appoint.setContent(clock_byte);
					sendToDevice_modifyAppoint(msg_appoint, physicalId);
					// total is reset here, but nothing shown reads it.
					total = 0;
				}

			}
			break;
		default:
			break;
		}


	}
	public void setSelected(byte weekValue){
		// Only single-bit values match; a repeatWeek of 0 (add mode) selects no day.
		if(weekValue==0x01){
			image_mon.setSelected(true);
		}else if(weekValue==0x02){
			image_tues.setSelected(true);
		}else if(weekValue==0x04){
			image_wed.setSelected(true);
		}else if(weekValue==0x08){
			image_thur.setSelected(true);
		}else if(weekValue==0x10){
			image_fri.setSelected(true);
		}else if(weekValue==0x20){
			image_sta.setSelected(true);
		}else if(weekValue==0x40){
			image_sun.setSelected(true);
		}
	}
	private void initImage() {
		image_mon.setEnabled(true);
		image_tues.setEnabled(true);
		image_wed.setEnabled(true);
		image_thur.setEnabled(true);
		image_fri.setEnabled(true);
		image_sta.setEnabled(true);
		image_sun.setEnabled(true);
		// Resets every day, selects the current alarm's day, then disables days in existWeekList
		// that are not selected, so an edit can keep its own day.
		clearAll();
		setSelected(repeatWeek);
		if(existWeekList.contains((byte)0x01)&&!image_mon.isSelected()){
			image_mon.setEnabled(false);
		}
		if(existWeekList.contains((byte)0x02)&&!image_tues.isSelected()){
			image_tues.setEnabled(false);
		}

		if(existWeekList.contains((byte)0x04)&&!image_wed.isSelected()){
			image_wed.setEnabled(false);
		}
		if(existWeekList.contains((byte)0x08)&&!image_thur.isSelected()){
			image_thur.setEnabled(false);
		}
		if(existWeekList.contains((byte)0x10)&&!image_fri.isSelected()){
			image_fri.setEnabled(false);
		}
		if(existWeekList.contains((byte)0x20)&&!image_sta.isSelected()){
			image_sta.setEnabled(false);
		}
		if(existWeekList.contains((byte)0x40)&&!image_sun.isSelected()){
			image_sun.setEnabled(false);
		}
	}

	public void showClockListLayout() {
		layout_clock_list.setVisibility(View.VISIBLE);
		layout_edit_clock.setVisibility(View.GONE);
		// With no alarms, the list and the all-on/off row are hidden and the empty picture and
		// text appear instead.
		if(clockInfos!=null&&clockInfos.size()>0){
			refreshLayout.setVisibility(View.VISIBLE);
			rl_open.setVisibility(View.VISIBLE);
			image_clock.setVisibility(View.GONE);
			tv_noRecord.setVisibility(View.GONE);
		}else{
			refreshLayout.setVisibility(View.GONE);
			rl_open.setVisibility(View.GONE);
			image_clock.setVisibility(View.VISIBLE);
			tv_noRecord.setVisibility(View.VISIBLE);
		}
	}

	public void hideLoadView() {
		DialogUtils.closeDialog(loadingDialog);
		// Returns from the editor only when the list is hidden, then refreshes the adapter from
		// clockInfos.
		if(layout_clock_list.getVisibility()==View.GONE){
			showClockListLayout();
		}
		adapter.notifyDataSetChanged();
	}

	public void showEditClockLayout() {
		layout_edit_clock.setVisibility(View.VISIBLE);
		timePicker.setVisibility(View.VISIBLE);
		layout_clock_list.setVisibility(View.GONE);
		ll_weekItems.setVisibility(View.GONE);
		isShowPicker=true;
		isShowRepeat=false;
	}

	public void setClockTime(int index){
		// Sets the picker to the stored time; mHour and mMinute come from the picker's
		// time-changed listener, not from this method.
		byte currIndexHour = clockInfos.get(index).getHour();
		byte currIndexMinute = clockInfos.get(index).getMinute();
		timePicker.setCurrentHour(Integer.valueOf(currIndexHour));
		timePicker.setCurrentMinute(Integer.valueOf(currIndexMinute));
	}
	//设置当前时间
	public void setCurTime() {
		Calendar c = Calendar.getInstance();
		timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(c.get(Calendar.MINUTE));

	}

	public String genMinute(int date_i) {
		String date_ = "";
		// Pads to two digits: 5 gives "05", 12 gives "12".
		if (date_i < 10) {
			date_ = "0" + date_i;
		} else
			date_ = "" + date_i;
		return date_;
	}

	@Override
	public void onRefresh() {
		Message message = handler.obtainMessage(HANDLER_REFRESH_DONE);
		// Pull-to-refresh sends no device request; it only stops the spinner after three seconds.
		handler.sendMessageDelayed(message, 3*1000);
	}

	public void clearAll(){
		image_mon.setSelected(false);
		image_tues.setSelected(false);
		image_wed.setSelected(false);
		image_thur.setSelected(false);
		image_fri.setSelected(false);
		image_sta.setSelected(false);
		image_sun.setSelected(false);
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case HANDLER_REFRESH_DONE:
				refreshLayout.setRefreshing(false);
				break;
			case HANDLER_INIT_SWITCH:
				// Applies isSelected to tv_open_all; both parsers post this message after counting
				// the closed slots.
				tv_open_all.setSelected(isSelected);
				break;
			default:
				break;
			}
		}

	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			// From the list, back closes the activity; from the editor, it swaps the layouts
			// without re-running the empty-state check in showClockListLayout.
			if(layout_clock_list.getVisibility()==View.VISIBLE){
				finish();
			}else if(layout_edit_clock.getVisibility()==View.VISIBLE){
				layout_edit_clock.setVisibility(View.GONE);
				layout_clock_list.setVisibility(View.VISIBLE);
			}
		}
		// Returning true consumes every key, not only back.
		return true;
	}

	public void sendToDevice_modifyAppoint(ACDeviceMsg deviceMsg, String physicalDeviceId) {
		// Reset so the count reflects only the reply to this send.
		count_close=0;
		AC.bindMgr().sendToDeviceWithOption(subdomain,physicalDeviceId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
			@Override
			public void success(ACDeviceMsg deviceMsg) {
				DialogUtils.closeDialog(loadingDialog);
				byte[] resp = deviceMsg.getContent();
				// A missing reply or one that is not exactly 50 bytes keeps the current lists and
				// only re-enables save.
				if(resp==null){
					tv_save.setClickable(true);
					return;
				}
				int length = resp.length;
				if(length!=50){
					tv_save.setClickable(true);
					return;
				}
				// The reply is the full table, so all three lists are rebuilt from scratch.
				clockInfos.clear();
				orderInfos.clear();
				existWeekList.clear();
				for (int i = 0; i < length; i++){
					clock_byte = resp;
					if(i%5==0){
						// A slot counts only when its week byte is nonzero; e.g. slots 1 and 3
						// used, slot 3 switched off, gives count_close 1 and isSelected false.
						if(resp[i+2]!=0){
							if(resp[i + 1] == 0){
								count_close ++;
							}
							ClockInfo clockInfo=new ClockInfo();
							clockInfo.setNumber(resp[i]);
							clockInfo.setIsOpen(resp[i + 1]);
							clockInfo.setWeek(resp[i + 2]);
							clockInfo.setHour(resp[i + 3]);
							clockInfo.setMinute(resp[i + 4]);

							String currTime=TimeUtil.genExistTime_(clock_byte[i + 3],clock_byte[i + 4]);
							orderInfos.add(currTime);
							clockInfos.add(clockInfo);
							TimeUtil.getExistWeekList(existWeekList,resp[i+2]);
						}
					}
					isSelected = count_close == 0;
					handler.sendEmptyMessage(HANDLER_INIT_SWITCH);
				}

				// Every mode flag is cleared once the device has sent back a valid table.
				if(isAdd){
					isAdd = !isAdd;
				}
				if(isDelete){
					isDelete = !isDelete;
				}
				if(isModify){
					isModify = !isModify;
				}
				showClockListLayout();
				adapter.notifyDataSetChanged();
				tv_save.setClickable(true);
			}

			@Override
			public void error(ACException e) {
				// On failure the dialog closes and save becomes clickable again, and the local
				// table keeps any edits made before the send.
				DialogUtils.closeDialog(loadingDialog);
				tv_save.setClickable(true);
				ToastUtils.showErrorToast(context, e.getErrorCode());
			}
		});
	}

	/**
	 * Parses the device's table into clockInfos, orderInfos and existWeekList. A reply that is not
	 * 50 bytes just closes the loading view.
	 */
	public void sendToDevice_getClockInfo(ACDeviceMsg deviceMsg, String physicalDeviceId) {
		count_close=0;
		AC.bindMgr().sendToDeviceWithOption(subdomain,physicalDeviceId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
			@Override
			public void success(ACDeviceMsg acDeviceMsg) {
				byte[] resp = acDeviceMsg.getContent();
				// A null content is treated as length 0, so it falls into the hide-and-return
				// branch.
				int length = resp == null ? 0 : resp.length;
				if (length!=50){
					hideLoadView();
					return;
				}
				existWeekList.clear();
				// The reply becomes the local table that later edits patch.
				clock_byte = resp;
				for (int i = 0; i < length; i++){
					if (i%5==0) {
						if (resp[i + 2] != 0) {
							if (resp[i + 1] == 0) {
								count_close++;
							}
							ClockInfo clockInfo = new ClockInfo();
							clockInfo.setNumber(resp[i]);
							clockInfo.setIsOpen(resp[i + 1]);
							clockInfo.setWeek(resp[i + 2]);
							clockInfo.setHour(resp[i + 3]);
							clockInfo.setMinute(resp[i + 4]);

							String currTime = TimeUtil.genExistTime_(clock_byte[i + 3], clock_byte[i + 4]);
							orderInfos.add(currTime);
							clockInfos.add(clockInfo);
							TimeUtil.getExistWeekList(existWeekList, resp[i + 2]);
						}
					}
				}
				// All used slots being on makes isSelected true, which the handler then shows on
				// tv_open_all.
				isSelected = count_close == 0;
				handler.sendEmptyMessage(HANDLER_INIT_SWITCH);
				hideLoadView();
			}

			@Override
			public void error(ACException e) {
				// On failure the loading view still closes and the editor gives way to the list.
				ToastUtils.showErrorToast(context, e.getErrorCode());
				hideLoadView();
			}
		});
	}


}
