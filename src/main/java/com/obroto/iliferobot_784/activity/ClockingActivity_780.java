/*
 * Lists, adds, edits and deletes up to ten weekday alarms stored on a cloud-connected device as
 * one 50-byte table, with an edit panel holding a time picker and a day-of-week picker. onCreate
 * builds the views, then the data and adapter, then reads the table with a 0x42 message. That
 * reply is parsed into clockInfos, orderInfos, freeNumbers and existWeekList. Saving or deleting
 * writes one 5-byte slot into the shared clock_byte array and sends the whole table as a 0x4A
 * message, and the success reply is parsed again to rebuild the lists and redraw the adapter. The
 * flags isAdd, isModify and isDelete carry the pending operation from the tap to that reply.
 */
package com.obroto.iliferobot_784.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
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
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.TimeUtil;
import com.obroto.iliferobot_784.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Handles clicks for the back, add, save, cancel, time-row and repeat-row views and listens for
 * pull-to-refresh; the seven day icons use MyListener instead.
 */
public class ClockingActivity_780 extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {
    private final String TAG = ClockingActivity_780.class.getSimpleName();
    /**
     * Message code posted by onRefresh; when the handler receives it, the refresh spinner stops.
     */
    private final int HANDLER_REFRESH_DONE = 0x10;
    private RelativeLayout layout_clock_list, layout_edit_clock, layout_loadView;
    private RelativeLayout rl_timer, rl_repeat;
    private Button bt_add;
    private ImageView image_back, image_clock, image_down, image_repeat;
    private ImageView image_mon, image_tues, image_wed, image_thur, image_fri, image_sta, image_sun;
    private LinearLayout ll_weekItems;
    private TextView tv_save, tv_cancel, tv_pm, tv_time, tv_days, tv_noRecord;
    private TimePicker timePicker;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView listView;
    private Context context;

    /**
     * Both are read from SpUtils in initData, then passed to the adapter and to every cloud send.
     */
    private String physicalDeviceId, subdomain;
    /**
     * Device alarm table of 10 slots of 5 bytes. It starts as 50 zero bytes and is replaced by
     * each 50-byte reply, so edits write into the last table read and the whole array is sent
     * back.
     */
    public static byte[] clock_byte;
    /**
     * Records which edit panel is open; the rl_timer and rl_repeat handlers keep at most one of
     * the two open.
     */
    private boolean isShowPicker, isShowRepeat;
    /**
     * The time chosen in the picker, kept equal to it by onTimeChanged and read when saving.
     */
    private int mHour, mMinute;
    /**
     * Day bits already used by alarms on the device, filled by TimeUtil.getExistWeekList from each
     * slot's week byte; initImage disables those days.
     */
    private ArrayList<Byte> existWeekList;
    /**
     * weekList holds the selected day names for display and weekByteList the matching bits after a
     * leading 0x80; MyListener, initImage and clearAll always change the two together.
     */
    private ArrayList<String> weekList;
    private ArrayList<Byte> weekByteList;
    /**
     * time is the zero-padded HH:MM built at save; lastWeeks is the day text shown when an
     * existing alarm was opened for editing.
     */
    private String time, lastWeeks;
    private ArrayList<ClockInfo> clockInfos;
    /**
     * Time strings of existing alarms, checked so a save cannot duplicate one.
     */
    private ArrayList<String> orderInfos;
    /**
     * Slot numbers from 1 to 10 not used by any alarm, in ascending order.
     */
    private ArrayList<Byte> freeNumbers;
    private ClockListAdapter_new adapter;
    /**
     * index is the list position being edited; total accumulates the week byte during save and is
     * reset to 0 on each refusal or send.
     */
    private int index, total;
    private boolean isAdd = false, isModify = false, isDelete = false, isPopupShow = false, isDown = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        // initView must run before initData, which sets images, listeners and the adapter on the
        // views initView finds.
        initView();
        initData();
        // The load view stays up until this read answers or fails; hideLoadView then shows the
        // list.
        getClockInfo();
    }

    public void getClockInfo() {
        // Requests the alarm table; its reply is handled by the read callback in
        // sendToDeviceWithOption_, not by the write callback.
        ACDeviceMsg deviceMsg = new ACDeviceMsg(0x42, new byte[]{0});
        sendToDeviceWithOption_(deviceMsg, physicalDeviceId);
    }

    private void initData() {
        context = this;
        // All zeros until the first reply replaces it, so a save before any reply writes into a
        // blank table.
        clock_byte = new byte[50];
        existWeekList = new ArrayList<>();
        image_down.setImageResource(R.drawable.fgm_per_up);
        image_repeat.setImageResource(R.drawable.fgm_per_down);

        Calendar calendar = Calendar.getInstance();
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);
        // tv_pm shows the period while tv_time keeps the 24-hour hour, for example 14:05 next to
        // the PM string.
        tv_pm.setText(mHour >= 12 ? getString(R.string.clock_aty_pm) : getString(R.string.clock_aty_am));
        tv_time.setText(mHour + ":" + genMinute(mMinute));
        weekList = new ArrayList<>();
        weekByteList = new ArrayList<>();
        // The leading 0x80 is -128 as a byte. Summed with day bits at save it gives a week byte
        // with its top bit set: -128 + 0x01 + 0x04 = -123, cast to 0x85 for Monday and Wednesday.
        // With no day chosen the byte is 0x80, which is nonzero, so the slot is not read back as
        // empty.
        weekByteList.add((byte) 0x80);
        clockInfos = new ArrayList<>();
        orderInfos = new ArrayList<>();
        freeNumbers = new ArrayList<>();
        // Every slot starts free; the read reply removes each number it finds in use.
        for (int j = 1; j <= 10; j++) {
            freeNumbers.add((byte) j);
        }

        subdomain = SpUtils.getString(context, DeviceFragment.KEY_SUBDOMAIN);
        physicalDeviceId = SpUtils.getString(context, DeviceFragment.KEY_PHYSICALID);
        adapter = new ClockListAdapter_new(this, clockInfos, physicalDeviceId, subdomain);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter.setOnClickListener(new ClockListAdapter_new.OnClickListener() {
            @Override
            public void onMenuClick(int position) {
                // Marks a pending delete so the write reply clears the flag.
                isDelete = true;
                ClockInfo info = clockInfos.get(position);
                // Slot n occupies bytes (n-1)*5 to (n-1)*5+4, so number 3 uses bytes 10 to 14. The
                // number byte is kept and the other four are zeroed, so the week byte reads 0, the
                // next parse treats the slot as empty and 3 returns to freeNumbers.
                int startIndex = (info.getNumber() - 1) * 5;
                clock_byte[startIndex] = info.getNumber();
                clock_byte[startIndex + 1] = 0;
                clock_byte[startIndex + 2] = 0;
                clock_byte[startIndex + 3] = 0;
                clock_byte[startIndex + 4] = 0;
                // The whole table is sent, so every other slot is rewritten with the values last
                // read.
                ACDeviceMsg msg = new ACDeviceMsg(0x4A, clock_byte);
                sendToDeviceWithOption(msg, physicalDeviceId);
            }

            @Override
            public void onContentClick(int position) {
                // Opening an existing alarm shows the panel and loads its hour and minute into the
                // picker. When TimeUtil yields day text, that text is shown too.
                showEditClockLayout();
                setClockTime(position);
                ClockInfo info = clockInfos.get(position);
                byte weeks = info.getWeek();
                String strWeeks = TimeUtil.getWeek(context, weeks);
                if (!TextUtils.isEmpty(strWeeks)) {
                    tv_days.setText(strWeeks);
                }
                // Stored even when empty, for the duplicate check at save.
                lastWeeks = strWeeks;
                isAdd = false;
                isModify = true;
                index = position;
            }
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any change of scroll state clears the adapter's scrolling menu.
                adapter.setScrollingMenu(null);
            }
        });
        listView.setAdapter(adapter);
    }

    private void initView() {
        // The day icons are found and wired first, then the remaining views.
        initImageView();
        isShowPicker = true;
        isShowRepeat = false;
        image_clock = findViewById(R.id.image_clock);
        image_back = findViewById(R.id.image_back);
        image_down = findViewById(R.id.image_down);
        image_repeat = findViewById(R.id.image_repeat);
        layout_clock_list = findViewById(R.id.layout_clock_list);
        layout_edit_clock = findViewById(R.id.layout_edit_clock);
        layout_loadView = findViewById(R.id.layout_loadView);
        rl_timer = findViewById(R.id.rl_timer);
        rl_repeat = findViewById(R.id.rl_repeat);
        ll_weekItems = findViewById(R.id.ll_weekItems);
        bt_add = findViewById(R.id.bt_add);
        tv_save = findViewById(R.id.tv_save);
        tv_cancel = findViewById(R.id.tv_cancel);
        tv_time = findViewById(R.id.tv_time);
        tv_pm = findViewById(R.id.tv_pm);
        tv_days = findViewById(R.id.tv_days);
        tv_noRecord = findViewById(R.id.tv_noRecord);
        listView = findViewById(R.id.clock_list);
        refreshLayout = findViewById(R.id.refreshLayout);
        timePicker = findViewById(R.id.timePicker);

        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright), getResources()
                .getColor(android.R.color.holo_green_light), getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        // Glide loads the empty-state clock image that showClockListLayout shows when there is no
        // alarm.
        Glide.with(this).load(R.drawable.fgm_ordlist_clock_).into(image_clock);
        setListener();
    }

    private void initImageView() {
        image_mon = findViewById(R.id.image_mon);
        image_tues = findViewById(R.id.image_tues);
        image_wed = findViewById(R.id.image_wed);
        image_thur = findViewById(R.id.image_thur);
        image_fri = findViewById(R.id.image_fri);
        image_sta = findViewById(R.id.image_sta);
        image_sun = findViewById(R.id.image_sun);
        image_mon.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_mon), (byte) 0x01));
        image_tues.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_tues), (byte) 0x02));
        image_wed.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_wed), (byte) 0x04));
        image_thur.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_thur), (byte) 0x08));
        image_fri.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_fri), (byte) 0x10));
        image_sta.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_sta), (byte) 0x20));
        image_sun.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_sun), (byte) 0x40));
    }

    private void setListener() {
        image_back.setOnClickListener(this);
        bt_add.setOnClickListener(this);
        tv_save.setOnClickListener(this);
        tv_cancel.setOnClickListener(this);
        rl_timer.setOnClickListener(this);
        rl_repeat.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
        // Keeps mHour and mMinute equal to the picker so save reads what is shown; tv_time gets an
        // unpadded hour and a padded minute, for example 9:05.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                tv_time.setText(hourOfDay + ":" + genMinute(minute));
                boolean isPm = hourOfDay >= 12;
                tv_pm.setText(isPm ? getString(R.string.clock_aty_pm) : getString(R.string.clock_aty_am));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                // Back closes the edit panel if it is open, otherwise leaves the screen.
                if (layout_edit_clock.getVisibility() == View.VISIBLE) {
                    showClockListLayout();
                } else {
                    finish();
                }
                break;
            case R.id.tv_cancel:
                showClockListLayout();
                break;
            case R.id.bt_add:
                // Ten is the slot count of the device table, and of freeNumbers.
                if (clockInfos.size() == 10) {
                    ToastUtils.showToast(context, getString(R.string.clock_aty_appointment_limit));
                    return;
                }
                showEditClockLayout();
                // A new alarm starts at the current time with no day selected.
                setCurTime();
                isAdd = true;
                clearAll();
                break;
            case R.id.rl_timer:
                // Opening the time picker closes the repeat panel, and the rl_repeat case does the
                // reverse.
                isShowPicker = !isShowPicker;
                timePicker.setVisibility(isShowPicker ? View.VISIBLE : View.GONE);
                image_down.setImageResource(isShowPicker ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                if (isShowRepeat) {
                    isShowRepeat = !isShowRepeat;
                    ll_weekItems.setVisibility(isShowRepeat ? View.VISIBLE : View.GONE);
                    image_repeat.setImageResource(isShowRepeat ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                }
                break;
            case R.id.rl_repeat:
                isShowRepeat = !isShowRepeat;
                ll_weekItems.setVisibility(isShowRepeat ? View.VISIBLE : View.GONE);
                image_repeat.setImageResource(isShowRepeat ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                if (isShowPicker) {
                    isShowPicker = !isShowPicker;
                    timePicker.setVisibility(isShowPicker ? View.VISIBLE : View.GONE);
                    image_down.setImageResource(isShowPicker ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                }

                // The day icons are rebuilt from the displayed text each time the repeat row is
                // tapped, so their selection matches tv_days.
                String strWeeks = tv_days.getText().toString();
                initImage(strWeeks);
                break;
            case R.id.tv_save:
                String strWeeks_ = tv_days.getText().toString();
                byte open = 1;
                // total is a field, summed here from weekByteList and reset on every later path
                // that refuses or sends.
                for (int j = 0; j < weekByteList.size(); j++) {
                    total += weekByteList.get(j);
                }
                ClockInfo clockInfo = null;
                // Zero-padded, so 9:05 becomes 09:05; this string is compared with the
                // TimeUtil.genExistTime_ strings in orderInfos.
                String strHour = mHour < 10 ? ("0" + mHour) : ("" + mHour);
                String strMinute = mMinute < 10 ? ("0" + mMinute) : ("" + mMinute);
                time = strHour + ":" + strMinute;
                if (isAdd) {
                    if (orderInfos.contains(time)) {
                        ToastUtils.showToast(context, getString(R.string.clock_aty_appointment_exist));
                        total = 0;
                        return;
                    }
                } else if (isModify) {
                    // An edit is refused when both its time matches an existing alarm and the day
                    // text is unchanged from when the alarm was opened.
                    if (orderInfos.contains(time) && strWeeks_.equals(lastWeeks)) {
                        ToastUtils.showToast(context, getString(R.string.clock_aty_appointment_exist));
                        total = 0;
                        return;
                    }
                }
                if (isAdd) {
                    // A new alarm takes the lowest free slot number, freeNumbers.get(0). The button
                    // handler stops a user at 10 alarms before freeNumbers can run empty.
                    clockInfo = new ClockInfo(freeNumbers.get(0), (byte) mMinute, (byte) (mHour), (byte) total, open);
                } else if (isModify) {
                    // Edits the ClockInfo inside the list in place; its slot number is unchanged,
                    // so the same 5 bytes are rewritten.
                    clockInfo = clockInfos.get(index);
                    clockInfo.setIsOpen(clockInfo.getIsOpen());
                    clockInfo.setWeek((byte) total);
                    clockInfo.setHour((byte) mHour);
                    clockInfo.setMinute((byte) mMinute);
                }

                // clockInfo stays null only when neither isAdd nor isModify is set, and then
                // nothing is sent.
                if (clockInfo != null) {
                    // Save stays disabled until the write reply or an error re-enables it, so the
                    // same change cannot be sent twice.
                    tv_save.setClickable(false);
                    int startIndex = (clockInfo.getNumber() - 1) * 5;
                    clock_byte[startIndex] = clockInfo.getNumber();
                    clock_byte[startIndex + 1] = clockInfo.getIsOpen();
                    clock_byte[startIndex + 2] = clockInfo.getWeek();
                    clock_byte[startIndex + 3] = clockInfo.getHour();
                    clock_byte[startIndex + 4] = clockInfo.getMinute();
                    ACDeviceMsg deviceMsg = new ACDeviceMsg(0x4A, clock_byte);
                    sendToDeviceWithOption(deviceMsg, physicalDeviceId);
                    total = 0;
                }
                break;
        }
    }

    /**
     * Sets each day icon's selection by whether its name appears in strWeeks and rebuilds weekList
     * and weekByteList to match. Every icon is enabled first, then days taken by other alarms are
     * disabled.
     */
    private void initImage(String strWeeks) {
        weekList.clear();
        weekByteList.clear();
        // the no-day marker, as in onCreate
        weekByteList.add((byte) 0x80);
        image_mon.setEnabled(true);
        image_tues.setEnabled(true);
        image_wed.setEnabled(true);
        image_thur.setEnabled(true);
        image_fri.setEnabled(true);
        image_sta.setEnabled(true);
        image_sun.setEnabled(true);
        if (strWeeks.contains(getString(R.string.clock_aty_time_mon))) {
            image_mon.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_mon));
            weekByteList.add((byte) 0x01);
        } else {
            image_mon.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_tues))) {
            image_tues.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_tues));
            weekByteList.add((byte) 0x02);
        } else {
            image_tues.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_wed))) {
            image_wed.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_wed));
            weekByteList.add((byte) 0x04);
        } else {
            image_wed.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_thur))) {
            image_thur.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_thur));
            weekByteList.add((byte) 0x08);
        } else {
            image_thur.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_fri))) {
            image_fri.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_fri));
            weekByteList.add((byte) 0x10);
        } else {
            image_fri.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_sta))) {
            image_sta.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_sta));
            weekByteList.add((byte) 0x20);
        } else {
            image_sta.setSelected(false);
        }
        if (strWeeks.contains(getString(R.string.clock_aty_time_sun))) {
            image_sun.setSelected(true);
            weekList.add(getString(R.string.clock_aty_time_sun));
            weekByteList.add((byte) 0x40);
        } else {
            image_sun.setSelected(false);
        }
        // A day already used by another alarm (existWeekList) is disabled unless this alarm has it
        // too, so two alarms cannot share a weekday through this picker.
        if (existWeekList.contains((byte) 0x01)) {
            if (!image_mon.isSelected()) {
                image_mon.setEnabled(false);
            }
        }
        if (existWeekList.contains((byte) 0x02)) {
            if (!image_tues.isSelected()) {
                image_tues.setEnabled(false);
            }
        }
        if (existWeekList.contains((byte) 0x04)) {
            if (!image_wed.isSelected()) {
                image_wed.setEnabled(false);
            }
        }
        if (existWeekList.contains((byte) 0x08)) {
            if (!image_thur.isSelected()) {
                image_thur.setEnabled(false);
            }
        }
        if (existWeekList.contains((byte) 0x10)) {
            if (!image_fri.isSelected()) {
                image_fri.setEnabled(false);
            }
        }
        if (existWeekList.contains((byte) 0x20)) {
            if (!image_sta.isSelected()) {
                image_sta.setEnabled(false);
            }
        }
        if (existWeekList.contains((byte) 0x40)) {
            if (!image_sun.isSelected()) {
                image_sun.setEnabled(false);
            }
        }
    }

    public void showClockListLayout() {
        // The list area shows either the refresh layout with alarms or, when there are none, the
        // empty-state image and text.
        layout_clock_list.setVisibility(View.VISIBLE);
        layout_edit_clock.setVisibility(View.GONE);
        if (clockInfos != null && clockInfos.size() > 0) {
            refreshLayout.setVisibility(View.VISIBLE);
            image_clock.setVisibility(View.GONE);
            tv_noRecord.setVisibility(View.GONE);
        } else {
            refreshLayout.setVisibility(View.GONE);
            image_clock.setVisibility(View.VISIBLE);
            tv_noRecord.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called after each outcome of the initial read. It drops the load view, brings the list back
     * if the edit panel hid it, and redraws the adapter.
     */
    public void hideLoadView() {
        if (layout_loadView.getVisibility() == View.VISIBLE) {
            layout_loadView.setVisibility(View.GONE);
        }
        if (layout_clock_list.getVisibility() == View.GONE) {
            showClockListLayout();
        }
        adapter.notifyDataSetChanged();
    }

    public void showEditClockLayout() {
        // Resets the panel with the picker open and the day row closed, matching the two flags.
        layout_edit_clock.setVisibility(View.VISIBLE);
        timePicker.setVisibility(View.VISIBLE);
        layout_clock_list.setVisibility(View.GONE);
        ll_weekItems.setVisibility(View.GONE);
        isShowPicker = true;
        isShowRepeat = false;
    }

    /**
     * position indexes clockInfos, so it must come from the adapter built on that same list.
     */
    public void setClockTime(int position) {
        byte hour = clockInfos.get(position).getHour();
        byte minute = clockInfos.get(position).getMinute();
        timePicker.setCurrentHour((int) hour);
        timePicker.setCurrentMinute((int) minute);
    }

    public void setCurTime() {
        Calendar c = Calendar.getInstance();
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
    }

    /**
     * Pads to two digits: 7 gives 07 and 42 gives 42.
     */
    public String genMinute(int minute) {
        String minute_ = null;
        if (minute < 10) {
            minute_ = "0" + minute;
        } else {
            minute_ = "" + minute;
        }
        return minute_;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh only waits 3000 ms and then stops the spinner; no request goes to the
        // device.
        Message msg = handler.obtainMessage(HANDLER_REFRESH_DONE);
        handler.sendMessageDelayed(msg, 3000);
    }

    /**
     * Created on the activity's thread, so handleMessage may touch the views.
     */
    private Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_REFRESH_DONE:
                    refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    /**
     * One instance per day icon, holding that day's display name and bit.
     */
    public class MyListener implements View.OnClickListener {
        private String dayName;
        private byte dayBit;

        public MyListener(String dayName, byte dayBit) {
            this.dayName = dayName;
            this.dayBit = dayBit;
        }

        @Override
        public void onClick(View v) {
            // Whether a tap selects or deselects is decided by whether tv_days already contains
            // the day name, not by the icon's own selected state.
            String shownDays = tv_days.getText().toString();
            if (shownDays.contains(dayName)) {
                v.setSelected(false);
                weekList.remove(dayName);
                // This deletes by index because remove(Byte) would look for an object, while
                // indexOf(dayBit) finds the element equal to this day's bit.
                weekByteList.remove(weekByteList.indexOf(dayBit));
            } else {
                v.setSelected(true);
                weekList.add(dayName);
                weekByteList.add(dayBit);
            }
            // sort writes the new text into tv_days, which the next tap reads.
            if (weekList.size() > 0) {
                sort(weekList);
            } else {
                tv_days.setText("");
            }
        }
    }

    /**
     * Deselects every day and resets both day lists, leaving the lone 0x80 marker in weekByteList.
     */
    public void clearAll() {
        image_mon.setSelected(false);
        image_tues.setSelected(false);
        image_wed.setSelected(false);
        image_thur.setSelected(false);
        image_fri.setSelected(false);
        image_sta.setSelected(false);
        image_sun.setSelected(false);
        weekList.clear();
        weekByteList.clear();
        // the no-day marker, as in onCreate
        weekByteList.add((byte) 0x80);
    }

    /**
     * Writes the selected names into tv_days in fixed Monday-to-Sunday order, comma-separated,
     * whatever order they were tapped in. Tapping Wednesday and then Monday gives the Monday name,
     * a comma, then the Wednesday name.
     */
    public void sort(ArrayList<String> weekList) {
        StringBuilder sb = new StringBuilder();
        if (weekList.contains(getString(R.string.clock_aty_time_mon))) {
            sb.append(getString(R.string.clock_aty_time_mon));
        }
        if (weekList.contains(getString(R.string.clock_aty_time_tues))) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_tues));
        }
        if (weekList.contains(getString(R.string.clock_aty_time_wed))) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_wed));
        }
        if (weekList.contains(getString(R.string.clock_aty_time_thur))) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_thur));
        }
        if (weekList.contains(getString(R.string.clock_aty_time_fri))) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_fri));
        }
        if (weekList.contains(getString(R.string.clock_aty_time_sta))) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_sta));
        }
        if (weekList.contains(getString(R.string.clock_aty_time_sun))) {
            if (sb.length() != 0) {
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_sun));
        }
        tv_days.setText(sb.toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On the list or load view, back leaves the screen; on the edit panel it returns to the
        // list. The method returns true for every key, so no key reaches default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (layout_clock_list.getVisibility() == View.VISIBLE || layout_loadView.getVisibility() == View.VISIBLE) {
                finish();
            } else if (layout_edit_clock.getVisibility() == View.VISIBLE) {
                layout_edit_clock.setVisibility(View.GONE);
                layout_clock_list.setVisibility(View.VISIBLE);
            }
        }
        return true;
    }

    /**
     * 设置闹钟
     */
    public void sendToDeviceWithOption(ACDeviceMsg deviceMsg, final String physicalDeviceId) {
        // Sends through the cloud only. A 50-byte reply is parsed as the new table, and a null
        // reply or one of any other length just re-enables save.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg,
                AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        byte[] resp = deviceMsg.getContent();
                        if (resp == null) {
                            tv_save.setClickable(true);
                        } else if (resp.length != 50) {
                            tv_save.setClickable(true);
                        } else {
                            // freeNumbers, clockInfos, orderInfos and existWeekList are rebuilt from
                            // scratch on every full reply; without the clears, entries from the
                            // previous read would be listed twice.
                            freeNumbers.clear();
                            for (int j = 1; j <= 10; j++) {
                                freeNumbers.add((byte) j);
                            }
                            clockInfos.clear();
                            orderInfos.clear();
                            existWeekList.clear();
                            // The reply holds 10 slots of 5 bytes each (number, open, week, hour,
                            // minute), read at i = 0, 5, ..., 45. A slot whose week byte is 0
                            // counts as empty and is skipped, so its number stays in freeNumbers as
                            // free.
                            for (int i = 0; i < resp.length; i++) {
                                // clock_byte now refers to the reply array itself, so later slot
                                // writes change this array.
                                clock_byte = resp;
                                if (i % 5 == 0) {
                                    if (resp[i + 2] != 0) {
                                        ClockInfo info = new ClockInfo();
                                        info.setNumber(resp[i]);
                                        info.setIsOpen(resp[i + 1]);
                                        info.setWeek(resp[i + 2]);
                                        info.setHour(resp[i + 3]);
                                        info.setMinute(resp[i + 4]);

                                        // Each alarm found adds its time string to orderInfos,
                                        // removes its number from freeNumbers and adds its day
                                        // bits to existWeekList.
                                        String existTime = TimeUtil.genExistTime_(clock_byte[i + 3], clock_byte[i + 4]);
                                        orderInfos.add(existTime);
                                        freeNumbers.remove(freeNumbers.indexOf(resp[i]));
                                        clockInfos.add(info);
                                        // 判断已经存在的时间
                                        TimeUtil.getExistWeekList(existWeekList, resp[i + 2]);
                                    }
                                }
                            }
                            // Each flag is cleared before the follow-up 0x4C send. That send's
                            // reply returns to this same callback, so the reply does not trigger
                            // another send.
                            if (isAdd) {
                                // 设置闹钟并成功后回显，同步时间
                                isAdd = !isAdd;
                                ACDeviceMsg msg_adjustTime = new
                                        ACDeviceMsg(0x4C, TimeUtil.getTimeBytes());
                                sendToDeviceWithOption(msg_adjustTime, physicalDeviceId);
                            }
                            if (isDelete) {
                                isDelete = !isDelete;
                            }
                            if (isModify) {
                                isModify = !isModify;
                                // 修改闹钟并成功后回显，同步时间
                                ACDeviceMsg msg_adjustTime = new
                                        ACDeviceMsg(0x4C, TimeUtil.getTimeBytes());
                                sendToDeviceWithOption(msg_adjustTime, physicalDeviceId);
                            }
                            // After any full reply the edit panel closes and the list redraws.
                            showClockListLayout();
                            adapter.notifyDataSetChanged();
                            tv_save.setClickable(true);
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        // Save is re-enabled on any error; codes other than the three handled here
                        // show no toast.
                        tv_save.setClickable(true);
                        if (e.getErrorCode() == 3807) {
                            ToastUtils.showToast(context, getString(R.string.clock_aty_dev_offline));
                        } else if (e.getErrorCode() == ACException.INTERNET_ERROR) {
                            ToastUtils.showToast(context, getString(R.string.consume_aty_noWifi_conn));
                        } else if (e.getErrorCode() == ACException.TIMEOUT) {
                            ToastUtils.showToast(context, getString(R.string.consume_aty_conn_timeout));
                        }
                    }
                });
    }

    /**
     * 获取闹钟信息
     */
    public void sendToDeviceWithOption_(ACDeviceMsg deviceMsg, final String physicalDeviceId) {
        // Initial read: a reply whose length is not 50 leaves the lists as initData set them and
        // only shows the list.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg,
                AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        byte[] resp = deviceMsg.getContent();
                        int length = resp.length;
                        if (length != 50) {
                            hideLoadView();
                        } else {
                            // Only existWeekList is cleared here; the other lists are filled on top
                            // of their state from initData, which is why this read is meant to run
                            // once, at creation.
                            existWeekList.clear();
                            for (int i = 0; i < length; i++) {
                                clock_byte = resp;
                                if (i % 5 == 0) {
                                    if (resp[i + 2] != 0) {
                                        ClockInfo info = new ClockInfo();
                                        info.setNumber(resp[i]);
                                        info.setIsOpen(resp[i + 1]);
                                        info.setWeek(resp[i + 2]);
                                        info.setHour(resp[i + 3]);
                                        info.setMinute(resp[i + 4]);

                                        String existTime = TimeUtil.genExistTime_(clock_byte[i + 3], clock_byte[i + 4]);
                                        orderInfos.add(existTime);
                                        freeNumbers.remove(freeNumbers.indexOf(resp[i]));
                                        clockInfos.add(info);
                                        TimeUtil.getExistWeekList(existWeekList, resp[i + 2]);
                                    }
                                }
                            }
                            hideLoadView();
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        if (e.getErrorCode() == 3807) {
                            ToastUtils.showToast(context, getString(R.string.clock_aty_dev_offline));
                        } else if (e.getErrorCode() == ACException.INTERNET_ERROR) {
                            ToastUtils.showToast(context, getString(R.string.consume_aty_noWifi_conn));
                        } else if (e.getErrorCode() == ACException.TIMEOUT) {
                            ToastUtils.showToast(context, getString(R.string.consume_aty_conn_timeout));
                        }
                        // On any error the load view still drops, so the list layout appears with
                        // whatever alarms are already held, or the empty state if there are none.
                        hideLoadView();
                    }
                });
    }
}
