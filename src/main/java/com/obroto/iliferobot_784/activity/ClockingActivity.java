/*
 * Lets the user view, add, edit and delete up to ten timed appointments kept on a device as a
 * 50-byte table of ten 5-byte slots (number, on flag, week byte, hour, minute). onCreate sends
 * command 66 through sendToDeviceWithOption_, whose reply fills clockInfos, orderInfos and
 * freeNumbers. Saving or deleting writes one slot into the shared clock_byte table and sends all
 * 50 bytes as command 74 through sendToDeviceWithOption, whose reply rebuilds those lists. The
 * isAdd, isModify and isDelete flags, set before that send, tell the reply handler what to do
 * next; after an add or edit it sends command 76 with TimeUtil.getTimeBytes(). The screen switches
 * between a list layout and an edit layout, which has a time picker and seven day toggles that
 * build the week byte.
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
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.TimeUtil;
import com.obroto.iliferobot_784.utils.ToastUtils;

import java.util.ArrayList;
import java.util.Calendar;

//定时预约
public class ClockingActivity extends BaseActivity implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    private final String TAG = ClockingActivity.class.getSimpleName();

    private ImageView image_back,image_clock;
    private RelativeLayout layout_clock_list,layout_edit_clock;
    private Button bt_add;
    private TextView tv_save,tv_time,tv_pm,tv_days,tv_noRecord,tv_cancel;
    private RelativeLayout rl_timer,rl_repeat;
    private LinearLayout ll_weekItems;
    private TimePicker timePicker;
    /**
     * Hour (0–23) and minute of the clock being edited. initData seeds them with the current time,
     * after that only the picker listener in setListener changes them, and tv_save reads them.
     */
    private int mHour, mMinute;

    private RecyclerView listView;
    private SwipeRefreshLayout refreshLayout;
    private ClockListAdapter_new adapter;
    private Dialog loadingDialog;
    private Context context;

    private ArrayList<ClockInfo> clockInfos;

    /**
     * Working copy of the device's 50-byte table, where slot number n occupies bytes (n-1)*5 to
     * (n-1)*5+4. initData starts it as 50 zeros, and each full reply array replaces it. Every save
     * or delete edits one slot and sends the whole array. It is static, so all instances of this
     * activity share it.
     */
    public static byte[] clock_byte;

    /**
     * Whether the time picker and the day toggles are open. The rl_timer and rl_repeat branches of
     * onClick keep at most one of them open, and showEditClockLayout resets them to picker open
     * and days closed.
     */
    private boolean isShowRepeat,isShowPicker;
    /**
     * Display names of the days picked in the editor, kept in step with weekByteList by
     * MyListener, initImage and clearAll.
     */
    private ArrayList<String> weekList;
    /**
     * Slot numbers 1 to 10 that no clock on the device uses, in rising order. freeNumbers.get(0)
     * is the slot a new clock takes.
     */
    private ArrayList<Byte> freeNumbers;
    /**
     * The 0x80 marker plus one bit per picked day. The tv_save branch sums them into the week
     * byte.
     */
    private ArrayList<Byte> weekByteList;
    /**
     * Times of the existing clocks, as built by TimeUtil.genExistTime_. The duplicate check only
     * matches if these have the same zero-padded HH:mm form that tv_save builds.
     */
    private ArrayList<String> orderInfos;

    /**
     * Pending action, set before a save or delete is sent. The command-74 reply handler clears
     * each set flag, and for an add or a modify it then sends command 76.
     */
    private boolean isAdd,isModify,isDelete;
    /**
     * index is the position in clockInfos of the clock being edited. total is an int accumulator
     * for the week byte that tv_save fills, and it is reset to 0 after a duplicate refusal or a
     * send.
     */
    private int index,total;

    private String time;
    private String subdomain;
    private String physicalDeviceId;
    private ImageView image_down;
    private ImageView image_repeat;
    private ImageView image_mon;
    private ImageView image_tues;
    private ImageView image_wed;
    private ImageView image_thur;
    private ImageView image_fri;
    private ImageView image_sta;
    private ImageView image_sun;
    /**
     * Day text of the clock when its editor was opened. It is compared with tv_days on save to
     * tell whether only the time changed.
     */
    private String lastWeeks;

    /**
     * The only message code the handler acts on. onRefresh posts it to stop the swipe spinner.
     */
    private final int HANDLER_REFRESH_DONE = 0x10;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * activity, the main thread, so handleMessage may touch views.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case HANDLER_REFRESH_DONE:
                    refreshLayout.setRefreshing(false);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_timer);
        // initView must run first: it finds the views and creates loadingDialog, and initData and
        // the request use both. The dialog stays up until hideLoadView runs from the reply to
        // getClockInfo.
        initView();
        loadingDialog.show();
        initData();
        getClockInfo();
    }

    public void getClockInfo(){
        // Command 66 with a single zero byte asks for the table. The reply goes to
        // sendToDeviceWithOption_, which parses it only when it is exactly 50 bytes.
        ACDeviceMsg deviceMsg = new ACDeviceMsg(66, new byte[]{0x00});
        sendToDeviceWithOption_(deviceMsg,physicalDeviceId);
    }

    private void initData() {
        context = this;
        // Until a full reply arrives, the working table is all zeros, which reads as ten empty
        // slots.
        clock_byte = new byte[50];

        // These arrows match the state initView set, with the picker open and the day toggles
        // closed.
        image_down.setImageResource(R.drawable.fgm_per_up);
        image_repeat.setImageResource(R.drawable.fgm_per_down);
        Calendar calendar = Calendar.getInstance();
        mHour = calendar.get(Calendar.HOUR_OF_DAY);
        mMinute = calendar.get(Calendar.MINUTE);
        // The hour is not padded but the minute is. For example, 9:05 shows the AM string and
        // "9:05", and 14:30 shows the PM string and "14:30".
        tv_pm.setText(mHour >= 12 ? getString(R.string.clock_aty_pm) : getString(R.string.clock_aty_am));
        tv_time.setText(mHour +":"+ genMinute(mMinute));

        weekList = new ArrayList<>();
        weekByteList = new ArrayList<>();
        // This list starts with 0x80 before any day is picked, and clearAll and initImage put it
        // back, so a clock saved with no day keeps a non-zero week byte; a week byte of 0 would
        // make its slot read back as empty.
        weekByteList.add((byte)0x80);
        clockInfos = new ArrayList<>();
        orderInfos = new ArrayList<>();
        freeNumbers = new ArrayList<>();
        // One number per 5-byte slot. Both reply handlers remove the numbers that are in use.
        for(int j=1;j<=10;j++){
            freeNumbers.add((byte)j);
        }

        subdomain = SpUtils.getString(context, DeviceFragment.KEY_SUBDOMAIN);
        // Both values come from SpUtils under the DeviceFragment keys, and every send in this
        // activity uses them.
        physicalDeviceId = SpUtils.getString(context, DeviceFragment.KEY_PHYSICALID);
        adapter = new ClockListAdapter_new(this,clockInfos,physicalDeviceId,subdomain);
        listView.setLayoutManager(new LinearLayoutManager(this));
        adapter.setOnClickListener(new ClockListAdapter_new.OnClickListener() {
            @Override
            public void onMenuClick(int position) {
                ClockingActivity.this.loadingDialog.show();
                isDelete = true;
                ClockInfo item = clockInfos.get(position);
                // A delete keeps the slot number in byte 0 and zeroes the on flag, week, hour and
                // minute. A zero week byte is what both reply parsers treat as an empty slot. For
                // example, slot 3 gives offset 10, and bytes 10 to 14 become 3, 0, 0, 0, 0. The
                // list only changes when the command-74 reply rebuilds it.
                int num = (item.getNumber() - 1) * 5;
                clock_byte[num] = item.getNumber();
                clock_byte[num + 1] = 0x00;
                clock_byte[num + 2] = 0x00;
                clock_byte[num + 3] = 0x00;
                clock_byte[num + 4] = 0x00;
                ACDeviceMsg msg = new ACDeviceMsg(74, clock_byte);
                sendToDeviceWithOption(msg,physicalDeviceId);
            }
            @Override
            public void onContentClick(int position) {
                // Opens the editor filled from the tapped clock. The picker moves to its hour and
                // minute. TimeUtil.getWeek turns its week byte into day text, and initImage
                // matches that text back into toggle states and weekByteList. index keeps the
                // position, so save edits that ClockInfo in place.
                showEditClockLayout();
                setClockTime(position);
                ClockInfo item = clockInfos.get(position);
                byte weeks = item.getWeek();
                String strWeeks = TimeUtil.getWeek(context,weeks);
                // When the day text is empty, tv_days, the toggles and weekByteList keep whatever
                // they held before. lastWeeks still takes the empty text.
                if(!TextUtils.isEmpty(strWeeks)){
                    tv_days.setText(strWeeks);
                    initImage(strWeeks);
                }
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
                adapter.setScrollingMenu(null);
            }
        });
        // The adapter was built on clockInfos, so the reply handlers refresh it with
        // notifyDataSetChanged after they change that list.
        listView.setAdapter(adapter);
    }

    private void initView() {

        // The day toggles are found and wired first. The rest of the views follow, and setListener
        // runs last because it needs them all.
        initImageView();
        isShowPicker = true;
        isShowRepeat = false;

        image_clock = (ImageView) findViewById(R.id.image_clock);
        image_back = (ImageView) findViewById(R.id.image_back);

        image_down = (ImageView) findViewById(R.id.image_down);
        image_repeat = (ImageView) findViewById(R.id.image_repeat);

        layout_clock_list = (RelativeLayout) findViewById(R.id.layout_clock_list);
        layout_edit_clock = (RelativeLayout) findViewById(R.id.layout_edit_clock);

        rl_timer = (RelativeLayout) findViewById(R.id.rl_timer);
        rl_repeat = (RelativeLayout) findViewById(R.id.rl_repeat);
        ll_weekItems = (LinearLayout) findViewById(R.id.ll_weekItems);

        bt_add = (Button) findViewById(R.id.bt_add);
        tv_save = (TextView) findViewById(R.id.tv_save);
        tv_cancel = (TextView) findViewById(R.id.tv_cancel);

        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_pm = (TextView) findViewById(R.id.tv_pm);
        tv_days = (TextView) findViewById(R.id.tv_days);

        tv_noRecord = (TextView) findViewById(R.id.tv_noRecord);

        listView = (RecyclerView) findViewById(R.id.clock_list);
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);

        timePicker = (TimePicker) findViewById(R.id.timePicker);

        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));
        // It is created here so that onCreate can show it before initData sends the first request.
        loadingDialog = DialogUtils.createLoadingDialog_(this);
        // This is the image shown by showClockListLayout when there is no clock.
        Glide.with(this).load(R.drawable.fgm_ordlist_clock_).into(image_clock);

        setListener();
    }

    private void initImageView() {
        image_mon = (ImageView) findViewById(R.id.image_mon);
        image_tues = (ImageView) findViewById(R.id.image_tues);
        image_wed = (ImageView) findViewById(R.id.image_wed);
        image_thur = (ImageView) findViewById(R.id.image_thur);
        image_fri = (ImageView) findViewById(R.id.image_fri);
        image_sta = (ImageView) findViewById(R.id.image_sta);
        image_sun = (ImageView) findViewById(R.id.image_sun);
        // Each toggle carries its day name and its bit in the week byte, from Monday 0x01 to
        // Sunday 0x40, which leaves 0x80 for the marker.
        image_mon.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_mon), (byte) 0x01));
        image_tues.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_tues), (byte) 0x02));
        image_wed.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_wed), (byte) 0x04));
        image_thur.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_thur), (byte) 0x08));
        image_fri.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_fri), (byte) 0x10));
        image_sta.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_sta), (byte) 0x20));
        image_sun.setOnClickListener(new MyListener(getString(R.string.clock_aty_time_sun), (byte) 0x40));
    }

    /**
     * Click handler for one day toggle. A tap flips the view's selected state and adds or removes
     * the day in both weekList and weekByteList, so the two lists stay in step, then sort rewrites
     * tv_days.
     */
    public class MyListener implements View.OnClickListener {

        private byte dayBit;
        private String dayName;

        public MyListener(String dayName, byte dayBit) {
            this.dayName = dayName;
            this.dayBit = dayBit;
        }

        @Override
        public void onClick(View v) {
            if (weekList.contains(dayName)) {
                v.setSelected(false);
                weekList.remove(dayName);
                // indexOf(dayBit) autoboxes to Byte and finds the first match. Each day bit is
                // added only once per selection, so the right entry is removed.
                weekByteList.remove(weekByteList.indexOf(dayBit));
            } else {
                v.setSelected(true);
                weekList.add(dayName);
                weekByteList.add(dayBit);
            }

            // An empty selection skips sort and empties tv_days.
            if(weekList.size() > 0){
                sort(weekList);
            } else {
                tv_days.setText("");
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
        // After initData, mHour and mMinute change only here, so a save uses the time the picker
        // last reported. setClockTime and setCurTime reach this listener when they change the
        // picker's value.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                mHour = hourOfDay;
                mMinute = minute;
                tv_time.setText(hourOfDay +":"+ genMinute(minute));
                boolean isPm = hourOfDay >= 12;
                tv_pm.setText(isPm ? getString(R.string.clock_aty_pm) : getString(R.string.clock_aty_am));
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.image_back:
                // Back from the editor returns to the list. Back from the list closes the
                // activity.
                if(layout_edit_clock.getVisibility() == View.VISIBLE){
                    showClockListLayout();
                }else{
                    finish();
                }
                break;
            case R.id.tv_cancel:
                showClockListLayout();
                break;
            case R.id.bt_add:
                // Ten clocks use all ten slot numbers, so freeNumbers would be empty and
                // freeNumbers.get(0) on save would throw. The add is refused before the editor
                // opens.
                if(clockInfos.size() == 10){
                    ToastUtils.showToast(context,getString(R.string.clock_aty_appointment_limit));
                    return;
                }

                showEditClockLayout();
                // The picker starts at the current time. clearAll unselects every day and leaves
                // weekByteList with only the 0x80 marker.
                setCurTime();
                isAdd = true;
                clearAll();
                break;
            case R.id.rl_timer:
                isShowPicker = !isShowPicker;
                timePicker.setVisibility(isShowPicker ? View.VISIBLE : View.GONE);
                image_down.setImageResource(isShowPicker ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                // Opening or closing the picker also closes the day toggles if they are open. The
                // rl_repeat branch does the same the other way round.
                if(isShowRepeat){
                    isShowRepeat = !isShowRepeat;
                    ll_weekItems.setVisibility(isShowRepeat ? View.VISIBLE : View.GONE);
                    image_repeat.setImageResource(isShowRepeat ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                }
                break;
            case R.id.rl_repeat:
                isShowRepeat = !isShowRepeat;
                ll_weekItems.setVisibility(isShowRepeat ? View.VISIBLE : View.GONE);
                image_repeat.setImageResource(isShowRepeat ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                if(isShowPicker){
                    isShowPicker = !isShowPicker;
                    timePicker.setVisibility(isShowPicker ? View.VISIBLE : View.GONE);
                    image_down.setImageResource(isShowPicker ? R.drawable.fgm_per_up : R.drawable.fgm_per_down);
                }
                break;
            case R.id.tv_save:
                ClockInfo item_new = null;
                String strWeeks = tv_days.getText().toString();
                byte isOpen = 0x01;
                // Sums the week bits into an int. The 0x80 marker is stored as a byte, so it
                // unboxes as -128. For example, the marker plus Monday 0x01 and Wednesday 0x04
                // gives -123, which (byte) turns into 0x85, the same bits as 0x80|0x01|0x04. With
                // all seven days the sum is -1, which is 0xFF.
                for(int j = 0; j < weekByteList.size(); j++){
                    total += weekByteList.get(j);
                }

                // Builds zero-padded HH:mm, for example 9:05 becomes "09:05", so that it can be
                // compared with orderInfos.
                String strHour = mHour < 10 ? "0" + mHour : "" + mHour;
                String strMinute = mMinute < 10 ? "0" + mMinute : "" + mMinute;
                time = strHour + ":" + strMinute;

                if(isAdd){
                    // A new clock is refused when any existing clock has the same time, whatever
                    // its days.
                    if(orderInfos.contains(time)){
                        ToastUtils.showToast(context,getString(R.string.clock_aty_appointment_exist));
                        total = 0;
                        return;
                    }
                }else if(isModify){
                    // An edit is refused only when some clock, the edited one included, has this
                    // time and the day text is unchanged since the editor opened. So saving an
                    // edit with the same time and days is refused. The single & evaluates both
                    // sides but gives the same result here.
                    if(orderInfos.contains(time) & strWeeks.equals(lastWeeks)){
                        ToastUtils.showToast(context,getString(R.string.clock_aty_appointment_exist));
                        total = 0;
                        return;
                    }
                }

                if(isAdd){
                    // A new clock takes the lowest free slot number and starts with the on flag
                    // 0x01. This constructor takes the minute before the hour.
                    item_new = new ClockInfo(freeNumbers.get(0),(byte)mMinute,(byte)mHour,(byte)total,isOpen);
                }else if(isModify){
                    // The edited ClockInfo is changed in place inside clockInfos before the send,
                    // and its on flag is kept as it was. A 50-byte reply replaces the whole list
                    // afterwards.
                    item_new = clockInfos.get(index);
                    item_new.setIsOpen(item_new.getIsOpen());
                    item_new.setWeek((byte)total);
                    item_new.setHour((byte)mHour);
                    item_new.setMinute((byte)mMinute);
                }

                if(item_new != null){
                    // Save stays unclickable until the reply or error callback makes it clickable
                    // again, so a second tap cannot send again while the request is open.
                    tv_save.setClickable(false);
                    loadingDialog.show();
                    // For example, slot 2 gives offset 5, and bytes 5 to 9 get the number, on
                    // flag, week, hour and minute. The other nine slots go out as the last reply
                    // left them.
                    int offset = (item_new.getNumber() - 1) * 5;
                    clock_byte[offset] = item_new.getNumber();
                    clock_byte[offset + 1] = item_new.getIsOpen();
                    clock_byte[offset + 2] = item_new.getWeek();
                    clock_byte[offset + 3] = item_new.getHour();
                    clock_byte[offset + 4] = item_new.getMinute();
                    ACDeviceMsg deviceMsg = new ACDeviceMsg(74, clock_byte);
                    sendToDeviceWithOption(deviceMsg,physicalDeviceId);
                    total = 0;
                }
                break;
        }
    }

    /**
     * Rebuilds the day selection from a day text by looking for each day name inside it, from
     * Monday to Sunday. Afterwards weekList, weekByteList and the toggle states match that text,
     * and weekByteList again starts with the marker.
     */
    private void initImage(String strWeeks) {
        weekList.clear();
        weekByteList.clear();
        // the no-day marker, as in onCreate
        weekByteList.add((byte) 0x80);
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
    }

    public void showClockListLayout(){
        layout_clock_list.setVisibility(View.VISIBLE);
        layout_edit_clock.setVisibility(View.GONE);
        // Inside the list layout it shows either the refresh list or the empty-state image and
        // text, depending on whether clockInfos has any entry.
        if(clockInfos != null && clockInfos.size() > 0){
            refreshLayout.setVisibility(View.VISIBLE);
            image_clock.setVisibility(View.GONE);
            tv_noRecord.setVisibility(View.GONE);
        }else{
            refreshLayout.setVisibility(View.GONE);
            image_clock.setVisibility(View.VISIBLE);
            tv_noRecord.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Ends the first load. It closes the dialog, switches to the list layout when that layout is
     * hidden, and refreshes the adapter over clockInfos.
     */
    public void hideLoadView(){
        DialogUtils.closeDialog(loadingDialog);
        if(layout_clock_list.getVisibility() == View.GONE){
            showClockListLayout();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The editor always opens with the picker shown and the day toggles hidden, and both flags are
     * reset to match.
     */
    public void showEditClockLayout(){
        layout_edit_clock.setVisibility(View.VISIBLE);
        timePicker.setVisibility(View.VISIBLE);
        layout_clock_list.setVisibility(View.GONE);
        ll_weekItems.setVisibility(View.GONE);
        isShowPicker = true;
        isShowRepeat = false;
    }

    /**
     * Moves the picker to the stored time. When the value changes, the picker reports it to the
     * listener in setListener, which updates mHour, mMinute and the labels.
     */
    public void setClockTime(int position) {
        ClockInfo item = clockInfos.get(position);
        int hour = item.getHour();
        int minute = item.getMinute();
        timePicker.setCurrentHour(hour);
        timePicker.setCurrentMinute(minute);
    }

    public void setCurTime(){
        Calendar c = Calendar.getInstance();
        timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
    }

    /**
     * Pads the minute to two digits, so 5 becomes "05" and 42 stays "42".
     */
    public String genMinute(int minute) {
        return minute < 10 ? "0" + minute : "" + minute;
    }

    @Override
    public void onRefresh() {
        Message msg = handler.obtainMessage(HANDLER_REFRESH_DONE);
        handler.sendMessageDelayed(msg, 3000);
    }

    /**
     * Prepares the toggles for a new clock. All seven are unselected and weekByteList holds only
     * the marker, so a save with no day picked sends the week byte 0x80.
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
     * Joins the picked day names with commas from Monday to Sunday, whatever order they were
     * tapped in. For example, tapping Friday then Monday shows the Monday name, a comma, then the
     * Friday name.
     */
    public void sort(ArrayList<String> weekList) {
        StringBuilder sb = new StringBuilder();
        if (weekList.contains(getString(R.string.clock_aty_time_mon))) {
            sb.append(getString(R.string.clock_aty_time_mon));
        }

        if (weekList.contains(getString(R.string.clock_aty_time_tues))) {
            if(sb.length() != 0){
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_tues));
        }

        if (weekList.contains(getString(R.string.clock_aty_time_wed))) {
            if(sb.length() != 0){
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_wed));
        }

        if (weekList.contains(getString(R.string.clock_aty_time_thur))) {
            if(sb.length() != 0){
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_thur));
        }

        if (weekList.contains(getString(R.string.clock_aty_time_fri))) {
            if(sb.length() != 0){
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_fri));
        }

        if (weekList.contains(getString(R.string.clock_aty_time_sta))) {
            if(sb.length() != 0){
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_sta));
        }

        if (weekList.contains(getString(R.string.clock_aty_time_sun))) {
            if(sb.length() != 0){
                sb.append(",");
            }
            sb.append(getString(R.string.clock_aty_time_sun));
        }
        tv_days.setText(sb.toString());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back works like image_back, except that leaving the editor here swaps the two layouts
        // directly instead of calling showClockListLayout.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(layout_clock_list.getVisibility() == View.VISIBLE){
                finish();
            }else if(layout_edit_clock.getVisibility() == View.VISIBLE){
                layout_edit_clock.setVisibility(View.GONE);
                layout_clock_list.setVisibility(View.VISIBLE);
            }
        }
        // Back is consumed; other keys get the default handling.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    /**
     * Sends a save, delete or time message over the cloud only (AC.ONLY_CLOUD) and handles the
     * reply. A 50-byte reply is taken as the device's whole table and rebuilds freeNumbers,
     * clockInfos, orderInfos and clock_byte from scratch. The pending-action flags then decide
     * what follows.
     */
    public void sendToDeviceWithOption(ACDeviceMsg deviceMsg,String physicalDeviceId){
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        DialogUtils.closeDialog(loadingDialog);
                        byte[] resp = deviceMsg.getContent();
                        // Only a full 50-byte table rebuilds the list. No content or any other
                        // length only re-enables the save button.
                        if(resp != null && resp.length == 50){
                            // freeNumbers is reset to 1 to 10 before parsing, so only the slots in
                            // this reply count as used.
                            freeNumbers.clear();
                            for(int j=1;j<=10;j++){
                                freeNumbers.add((byte)j);
                            }
                            clockInfos.clear();
                            orderInfos.clear();
                            for(int i = 0; i < resp.length; i ++) {
                                // clock_byte takes the reply array itself, so the next save or
                                // delete edits the device's latest table.
                                clock_byte = resp;
                                // A slot counts as a clock only when its week byte is non-zero. i
                                // acts only at multiples of 5, so at i = 45 the reads reach index
                                // 49 and stay in range.
                                if (i % 5 == 0 && resp[i + 2] != 0) {
                                    ClockInfo item = new ClockInfo();
                                    item.setNumber(resp[i]);
                                    item.setIsOpen(resp[i + 1]);
                                    item.setWeek(resp[i + 2]);
                                    item.setHour(resp[i + 3]);
                                    item.setMinute(resp[i + 4]);
                                    String existTime = TimeUtil.genExistTime_(clock_byte[i + 3],clock_byte[i + 4]);
                                    orderInfos.add(existTime);
                                    // The slot number is removed from the free list, so
                                    // freeNumbers.get(0) on save gives the lowest unused slot. A
                                    // number that is not 1..10 would give indexOf -1, and
                                    // remove(-1) throws.
                                    freeNumbers.remove(freeNumbers.indexOf(resp[i]));
                                    clockInfos.add(item);
                                }
                            }

                            if(isAdd){
                                // The flag is cleared before the command-76 send, so when that
                                // send's reply returns through this same handler it does not send
                                // 76 again.
                                isAdd = !isAdd;
                                //添加定时之后，要同步当前时间
                                ACDeviceMsg msg_adjustTime = new ACDeviceMsg(76, TimeUtil.getTimeBytes());
                                sendToDeviceWithOption(msg_adjustTime,physicalDeviceId);
                            }

                            if(isDelete){
                                isDelete = !isDelete;
                            }

                            if(isModify){
                                isModify = !isModify;
                                //编辑定时之后，要同步当前时间
                                ACDeviceMsg msg_adjustTime = new ACDeviceMsg(76, TimeUtil.getTimeBytes());
                                sendToDeviceWithOption(msg_adjustTime,physicalDeviceId);
                            }

                            // After a save or delete, this returns the screen from the editor to
                            // the list, with the empty state chosen from the new clockInfos.
                            showClockListLayout();
                            adapter.notifyDataSetChanged();

                            tv_save.setClickable(true);
                        }else{
                            // A reply with no content or any other length, which can include the
                            // command-76 reply, leaves the lists, clock_byte and the flags as they
                            // were.
                            tv_save.setClickable(true);
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        // A failure leaves clockInfos, clock_byte and the flags untouched. It only
                        // closes the dialog, makes save clickable again and shows the error code.
                        DialogUtils.closeDialog(loadingDialog);
                        tv_save.setClickable(true);
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                });
    }

    /**
     * Handles the reply to the first-load command 66. It appends the parsed slots to the lists
     * that initData created and does not clear them first. The wrong-length, parsed and error
     * branches each end in hideLoadView.
     */
    public void sendToDeviceWithOption_(ACDeviceMsg deviceMsg,String physicalDeviceId){
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg acDeviceMsg) {
                        byte[] resp = acDeviceMsg.getContent();
                        int length = resp.length;
                        if(length != 50){
                            hideLoadView();
                        }else{
                            // This is the same 5-byte slot parse as in the command-74 reply,
                            // except that freeNumbers is not reset first, so it relies on the 1 to
                            // 10 list from initData.
                            for(int i = 0; i < length; i ++) {
                                clock_byte = resp;
                                if (i % 5 == 0 && resp[i + 2] != 0) {
                                    ClockInfo item = new ClockInfo();
                                    item.setNumber(resp[i]);
                                    item.setIsOpen(resp[i + 1]);
                                    item.setWeek(resp[i + 2]);
                                    item.setHour(resp[i + 3]);
                                    item.setMinute(resp[i + 4]);
                                    String existTime = TimeUtil.genExistTime_(clock_byte[i + 3],clock_byte[i + 4]);
                                    orderInfos.add(existTime);
                                    freeNumbers.remove(freeNumbers.indexOf(resp[i]));
                                    clockInfos.add(item);
                                }
                            }
                            hideLoadView();
                        }
                    }

                    @Override
                    public void error(ACException e) {
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                        hideLoadView();
                    }
                });
    }

}
