/*
 * Shows the live state of one cleaning device and lets the user switch its mode. getDeviceInfo
 * loads the device ids from preferences, and on resume the screen asks for work status and clock
 * info through cloud messages, subscribes to pushed property updates and registers a broadcast
 * receiver for cleaned area and time. Every status source clears the shared mode flags with
 * clearAll, sets them from the reported mode, then redraws through initStates, setControlStatus
 * and setAlongStatus. Tab taps build a mode command from those flags and lock the tabs until a
 * reply or error arrives. onStop sets isStopped so late replies are not applied to the views, and
 * unregisters both receivers.
 */
package com.obroto.iliferobot_784.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.entity.PropertyInfo;
import com.obroto.iliferobot_784.fragment.DeviceFragment;
import com.obroto.iliferobot_784.ui.PopupWindowWithMask;
import com.obroto.iliferobot_784.utils.DeviceUtils;
import com.obroto.iliferobot_784.utils.DisplayUtil;
import com.obroto.iliferobot_784.utils.MyLog;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.TimeUtil;
import com.obroto.iliferobot_784.utils.ToastUtils;

/**
 * 描述: 从手机看到的界面
 */

public class MapActivity extends BaseActivity implements View.OnClickListener{
    /**
     * Action string the broadcast receiver filters on; a sender must use exactly this action for
     * area and time updates to reach MyReceiver.
     */
    public static final String INTENT_ACTION = "com.example.MapActivity";
    private final String TAG = MapActivity.class.getSimpleName();

    /**
     * Set to the activity itself in getDeviceInfo, which runs before initView, so every later use
     * of context sees a non-null value.
     */
    private Context context;
    /**
     * image_battery, image_clock, image_control and image_along are built in code by initZoom; the
     * other image views are found in the layout by initView.
     */
    private ImageView image_battery,image_back,image_gif,image_keyPoint,image_setting,image_start,image_recharge,image_clock,image_control,image_along;
    private TextView tv_time,tv_area,tv_start,tv_recharge,tv_keyPoint,tv_state;
    private RelativeLayout tab_start,tab_recharge,tab_keyPoint;
    /**
     * Read from shared preferences in getDeviceInfo; physicalId also prefixes the preference keys
     * for workMode, batteryCap and isMaxMode, so those values are kept per device.
     */
    private String physicalId,subdomain;
    private long deviceId;
    /**
     * Created fresh in each onResume and set to null in onStop after it is unregistered.
     */
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    /**
     * isStart, isRecharge and isKeyPoint mirror the last reported mode and decide in clickTab
     * whether a tap sends that mode or 0x2; isClickTab marks a tap whose reply is still pending
     * while the tabs are locked.
     */
    private boolean isStart,isRecharge,isKeyPoint,isClickTab;
    /**
     * Reused for every tab command: getDeviceInfo sets its code to 0x46 once, and clickTab only
     * replaces the one-byte content before each send.
     */
    private ACDeviceMsg msg_workMode;
    /**
     * All of these except isStopped are reset by clearAll and set again from each status report;
     * isStopped is set true in onStop and false in onResume and gates every device callback.
     */
    private boolean isStandBy,isCharging,isStopped,isRandom,isRemote,isMaxMode,canChange,isAlongWall,isError;
    /**
     * Tracks whether receiver is registered, so registerReceiver and unregisterReceiver are each
     * called once per resume and stop pair.
     */
    private boolean isRemove;
    private MyReceiver receiver;
    private IntentFilter filter;
    /**
     * popWnd_control is the direction pad shown over relativeLayout; popWnd_error is the error
     * banner shown below anchorView.
     */
    private PopupWindow  popWnd_control,popWnd_error;
    private View anchorView;
    private RelativeLayout relativeLayout;

    /**
     * Order matters: getDeviceInfo must run first because initView hands physicalId and subdomain
     * to the control popup, and setListener must follow initView because it wires image_clock,
     * which initZoom creates.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        getDeviceInfo();
        initView();
        initReceiver();
        setListener();
    }

    /**
     * isStopped is cleared before the requests go out so their replies are applied; the property
     * receiver is created before the subscription whose success callback registers it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;
        initPropertyReceiver();
        getClockInfo();
        getWorkStatus();
        registerPropertyReceiver();
        // The guard keeps the broadcast receiver from being registered a second time when onResume
        // runs again without an onStop in between.
        if (!isRemove){
            isRemove = true;
            registerReceiver(receiver, filter);
        }
    }

    /**
     * myPropertyReceiver is registered only after the subscription succeeds; on error nothing is
     * registered on this path.
     */
    private void registerPropertyReceiver(){
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId,new VoidCallback() {
            @Override
            public void success() {
                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }
            @Override
            public void error(ACException e) {
            }
        });
    }

    /**
     * Requests the full status with code 0x41 and one zero byte; the reply is decoded in the 0x41
     * branch of sendToDevice_WorkStatus, which expects nine content bytes.
     */
    private void getWorkStatus() {
        ACDeviceMsg deviceMsg = new ACDeviceMsg(0x41, new byte[]{0x0});
        sendToDevice_WorkStatus(deviceMsg,physicalId);
    }

    /**
     * Requests clock data with code 0x42; sendToDevice_ClockInfo expects a 50-byte reply and then
     * sends the current time.
     */
    public void getClockInfo() {
        ACDeviceMsg msg_clockInfo = new ACDeviceMsg(0x42, new byte[]{0x0});
        sendToDevice_ClockInfo(msg_clockInfo,physicalId);
    }


    /**
     * Finds the layout views, loads the background animation through Glide and builds both popups;
     * initZoom runs last because it adds views to relativeLayout, which must already be found.
     */
    private void initView() {
        initTitle(subdomain);
        // Created empty here; showErrorPopup fills in content, size and position each time an
        // error is shown.
        popWnd_error = new PopupWindow(context);
        relativeLayout = (RelativeLayout) findViewById(R.id.relativeLayout);
        image_gif = (ImageView) findViewById(R.id.image_gif);
        Glide.with(this).load(R.drawable.map_bg).into(image_gif);
        image_back = (ImageView) findViewById(R.id.image_back);
        image_setting = (ImageView) findViewById(R.id.image_setting);
        image_start = (ImageView) findViewById(R.id.image_start);
        image_recharge = (ImageView) findViewById(R.id.image_recharge);
        image_keyPoint = (ImageView) findViewById(R.id.image_key_point);
        anchorView = findViewById(R.id.view_);
        tv_state = (TextView) findViewById(R.id.tv_state);
        tv_area = (TextView) findViewById(R.id.tv_area);
        tv_time = (TextView) findViewById(R.id.tv_time);
        tv_start = (TextView) findViewById(R.id.tv_start);
        tv_recharge = (TextView) findViewById(R.id.tv_recharge);
        tv_keyPoint = (TextView) findViewById(R.id.tv_keyPoint);
        tab_start = (RelativeLayout) findViewById(R.id.tab_start);
        tab_recharge = (RelativeLayout) findViewById(R.id.tab_recharge);
        tab_keyPoint = (RelativeLayout) findViewById(R.id.tab_keyPoint);
        // The direction pad gets the device ids, so physicalId and subdomain must already be
        // loaded by getDeviceInfo.
        popWnd_control = new PopupWindowWithMask(context,relativeLayout,physicalId,subdomain);
        // When the pad closes, the control button is re-enabled only if the last status was
        // standby or remote, the same rule applied after every status update.
        popWnd_control.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setControlStatus(isStandBy || isRemote);
            }
        });
        initZoom();
    }


    /**
     * 设置标题
     */
    private void initTitle(String subdomain) {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText(getString(R.string.map_aty_title_));
    }

    /**
     * Adds four 40 dp square buttons to relativeLayout: battery at the bottom right with the clock
     * stacked above it, control at the bottom left with along-wall above it. Each gets a resource
     * id so the ABOVE rules can refer to it and onClick can switch on it.
     */
    public void initZoom() {
        image_battery = new ImageView(context);
        image_battery.setId(R.id.image_battery);
        image_battery.setImageResource(R.drawable.map_aty_battery4);
        RelativeLayout.LayoutParams lp_in = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 40), DisplayUtil.dip2px(context, 40));
        // addView attaches the view with default parameters; the setLayoutParams call afterwards
        // replaces them with the positioned ones.
        relativeLayout.addView(image_battery);
        lp_in.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp_in.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp_in.bottomMargin = DisplayUtil.dip2px(context, 20);
        lp_in.rightMargin = DisplayUtil.dip2px(context, 25);
        image_battery.setLayoutParams(lp_in);

        image_clock = new ImageView(context);
        image_clock.setId(R.id.image_clock);
        // Stays hidden until sendToDevice_ClockInfo gets a reply or an error, which then picks the
        // colored or gray clock icon and shows it.
        image_clock.setVisibility(View.GONE);
        RelativeLayout.LayoutParams lp_clock = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 40), DisplayUtil.dip2px(context, 40));
        relativeLayout.addView(image_clock);
        lp_clock.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp_clock.addRule(RelativeLayout.ABOVE, R.id.image_battery);
        lp_clock.bottomMargin = DisplayUtil.dip2px(context, 20);
        lp_clock.rightMargin = DisplayUtil.dip2px(context, 25);
        image_clock.setLayoutParams(lp_clock);

        image_control = new ImageView(context);
        image_control.setId(R.id.image_control);
        image_control.setOnClickListener(this);
        // Starts disabled; it turns clickable only once a status update reports standby or remote.
        setControlStatus(false);
        RelativeLayout.LayoutParams lp_control = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 40), DisplayUtil.dip2px(context, 40));
        relativeLayout.addView(image_control);
        lp_control.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp_control.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp_control.bottomMargin = DisplayUtil.dip2px(context, 20);
        lp_control.leftMargin = DisplayUtil.dip2px(context, 25);
        image_control.setLayoutParams(lp_control);

        image_along = new ImageView(context);
        image_along.setId(R.id.image_along);
        image_along.setOnClickListener(this);
        image_along.setImageResource(R.drawable.map_aty_along_clickable);
        RelativeLayout.LayoutParams lp_along = new RelativeLayout.LayoutParams(DisplayUtil.dip2px(context, 40), DisplayUtil.dip2px(context, 40));
        relativeLayout.addView(image_along);
        lp_along.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp_along.addRule(RelativeLayout.ABOVE, R.id.image_control);
        lp_along.bottomMargin = DisplayUtil.dip2px(context, 20);
        lp_along.leftMargin = DisplayUtil.dip2px(context, 25);
        image_along.setLayoutParams(lp_along);
    }

    /**
     * image_control and image_along already got this listener in initZoom, so only the remaining
     * views are wired here.
     */
    private void setListener() {
        image_back.setOnClickListener(this);
        image_setting.setOnClickListener(this);
        tab_start.setOnClickListener(this);
        tab_recharge.setOnClickListener(this);
        tab_keyPoint.setOnClickListener(this);
        image_clock.setOnClickListener(this);
    }

    private Intent intent_clock;
    /**
     * Dispatches by view id; mode commands go through clickTab, but along-wall, recharge and key
     * point are refused with a toast while isCharging is set, whereas start is sent regardless.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_along:
                if (isCharging) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charge));
                } else {
                    clickTab(R.id.image_along);
                }
                break;
            case R.id.image_clock:
                // The exact subdomain "zhiyitest" opens ClockingActivity; every other subdomain
                // opens ClockingActivity_780_.
                if (subdomain.equals("zhiyitest")) {
                    intent_clock = new Intent(this, ClockingActivity.class);
                }else{
                    intent_clock = new Intent(this, ClockingActivity_780_.class);
                }
                startActivity(intent_clock);
                break;
            case R.id.image_control:
                if (popWnd_control!=null){
                    // The button shows as disabled while the pad is open; the dismiss listener set
                    // in initView restores it.
                    setControlStatus(false);
                    popWnd_control.showAtLocation(relativeLayout, Gravity.CENTER, 0, 0);
                }
                break;
            case R.id.image_back:
                finish();
                break;
            case R.id.image_setting:
                Intent intent = new Intent(context, SettingActivity.class);
                // Hands over the canChange value computed from the last status report.
                intent.putExtra("canChange", canChange);
                startActivity(intent);
                break;
            case R.id.tab_start:
                clickTab(R.id.tab_start);
                break;
            case R.id.tab_recharge:
                if (isCharging) {
                    ToastUtils.showToast(context, getString(R.string.map_aty_charge));
                } else {
                    clickTab(R.id.tab_recharge);
                }
                break;
            case R.id.tab_keyPoint:
                // For subdomain "ilifex800" a switch from recharge straight to key point is
                // refused with a fixed toast; other subdomains go on to the charging check.
                if (isRecharge && subdomain.equals("ilifex800")){
                    ToastUtils.showToast(context,"回冲模式无法切换到重点");
                }else {
                    if (isCharging) {
                        ToastUtils.showToast(MapActivity.this, getString(R.string.map_aty_charge));
                    } else {
                        clickTab(R.id.tab_keyPoint);
                    }
                }
                break;
        }
    }

    /**
     * 清除标志位
     */
    private void clearAll() {
        image_start.setSelected(false);
        image_recharge.setSelected(false);
        image_keyPoint.setSelected(false);
        tv_start.setSelected(false);
        tv_recharge.setSelected(false);
        tv_keyPoint.setSelected(false);
        isRecharge = false;
        isStart = false;
        isKeyPoint = false;
        isStandBy = false;
        isCharging = false;
        isRandom = false;
        isRemote = false;
        isMaxMode = false;
        isError = false;
        canChange = false;
        isAlongWall = false;
    }

    /**
     * Each tab toggles: if the device is already in that mode it sends 0x2, the value reported as
     * standby, otherwise the mode byte, 0x8 for recharge, 0x5 for key point and 0x4 for
     * along-wall. Afterwards the tabs are locked and isClickTab set, and sendToDevice_WorkStatus
     * unlocks them on the reply or on error.
     */
    private void clickTab(int viewId) {
        switch (viewId) {
            case R.id.tab_recharge:
                if (!isRecharge) {
                    msg_workMode.setContent(new byte[]{0x8});
                } else {
                    msg_workMode.setContent(new byte[]{0x2});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalId);
                break;
            case R.id.tab_start:
                if (!isStart) {
                    // The start byte comes from a per-device preference: a stored 100 picks 0x6 or
                    // 0x3 by subdomain family through DeviceUtils, while a stored 6 or 3 is sent
                    // as is; for example 100 with a subdomain matching is782or785 sends 0x3.
                    int workMode = SpUtils.getInt(context, physicalId + "workMode");
                    if (workMode == 100) {
                        if (DeviceUtils.is430Or780or800or900(subdomain)) {
                            msg_workMode.setContent(new byte[]{0x6});
                        } else if (DeviceUtils.is782or785(subdomain)) {
                            msg_workMode.setContent(new byte[]{0x3});
                        }
                    } else if (workMode == 6) {
                        msg_workMode.setContent(new byte[]{0x6});
                    } else if (workMode == 3) {
                        msg_workMode.setContent(new byte[]{0x3});
                    }
                } else {
                    msg_workMode.setContent(new byte[]{0x2});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalId);
                break;
            case R.id.tab_keyPoint:
                if (!isKeyPoint) {
                    msg_workMode.setContent(new byte[]{0x5});
                } else {
                    msg_workMode.setContent(new byte[]{0x2});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalId);
                break;
            case R.id.image_along:
                if (isAlongWall) {
                    msg_workMode.setContent(new byte[]{0x2});
                } else {
                    msg_workMode.setContent(new byte[]{0x4});
                }
                sendToDevice_WorkStatus(msg_workMode, physicalId);
                break;
        }
        isClickTab = true;
        setAllUnClickable();
    }

    /**
     * 根据机器/手机电量电量设置不同电池图片
     */
    public void setBatteryImage(int batteryCap) {
        if (batteryCap <= 6) {
            image_battery.setImageResource(R.drawable.map_aty_battery1);
        } else if (batteryCap < 35) {
            image_battery.setImageResource(R.drawable.map_aty_battery2);
        } else if (batteryCap < 75) {
            image_battery.setImageResource(R.drawable.map_aty_battery3);
        } else if (batteryCap >= 75) {
            image_battery.setImageResource(R.drawable.map_aty_battery4);
        }

    }

    /**
     * Sends a message cloud-only and decodes the reply by its code: 0x46 carries a one-byte mode,
     * 0x41 a nine-byte status. Both paths clear the flags, set them from the reported value, then
     * reach the shared tail that saves isMaxMode and redraws the tabs, control and along-wall
     * buttons.
     */
    public void sendToDevice_WorkStatus(ACDeviceMsg deviceMsg, final String physicalId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg deviceMsg) {
                // After onStop the reply is not applied to the views; only a pending tab lock is
                // released so the tabs work when the screen returns.
                if (isStopped) {
                    if (isClickTab) {
                        isClickTab = false;
                        setAllClickable();
                    }
                } else {
                    byte workStatus;
                    switch (deviceMsg.getCode()) {
                        case 0x46:
                            //返回当前工作模式
                            byte[] resp_workMode = deviceMsg.getContent();
                            // A reply of any other length returns before clearAll and before the
                            // shared redraw, leaving flags and views as they were.
                            if (resp_workMode != null && resp_workMode.length == 1) {
                                clearAll();
                                workStatus = resp_workMode[0];
                                MyLog.e(TAG, "sendToDevice_WorkStatus success workStatus = " + workStatus);
                                // canChange is computed by DeviceUtils from subdomain and the mode
                                // byte and is later passed to SettingActivity from onClick.
                                canChange = DeviceUtils.canChange(subdomain,workStatus);
                                // Mode byte to flags: 0x6 and 0x3 both set isStart (0x3 also
                                // isRandom), 0x4 sets isAlongWall and isStart, 0x5 isKeyPoint, 0x8
                                // isRecharge, 0x2 isStandBy, 0x9 isCharging with a toast, 0xA
                                // isRemote; any other byte leaves all flags false and the label
                                // unchanged.
                                if (workStatus == 0x6) {
                                    tv_state.setText(getString(R.string.map_aty_plan_mode));
                                    isStart = true;
                                } else if (workStatus == 0x5) {
                                    tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                                    isKeyPoint = true;
                                } else if (workStatus == 0x8) {
                                    tv_state.setText(getString(R.string.map_aty_recharge_mode));
                                    isRecharge = true;
                                } else if (workStatus == 0x2) {
                                    tv_state.setText(getString(R.string.map_aty_standby_mode));
                                    isStandBy = true;
                                }else if (workStatus == 0x3){
                                    tv_state.setText(getString(R.string.map_aty_random));
                                    isStart = true;
                                    isRandom = true;
                                }else if (workStatus == 0x9){
                                    tv_state.setText(getString(R.string.map_aty_charge));
                                    isCharging = true;
                                    ToastUtils.showToast(context,getString(R.string.map_aty_charge));
                                }else if (workStatus == 0xA){
                                    tv_state.setText(getString(R.string.map_aty_remote));
                                    isRemote = true;
                                }else if (workStatus == 0x4){
                                    tv_state.setText(getString(R.string.map_aty_alongwall));
                                    isAlongWall = true;
                                    isStart = true;
                                }
                                // Tab commands carry code 0x46, so this branch is the one that
                                // unlocks the tabs after a tap; the 0x41 branch does not call
                                // setAllClickable.
                                setAllClickable();
                            } else {
                                return;
                            }
                            break;
                        case 0x41:
                            //返回工作状态
                            byte[] byte_decStatus = deviceMsg.getContent();
                            // Bytes used here: index 0 is the work status, 3 the max-mode flag, 5
                            // the battery level and 8 the error code; a reply of any other length
                            // returns without changes.
                            if (byte_decStatus != null && byte_decStatus.length == 9) {
                                clearAll();
                                byte error = byte_decStatus[8];
                                // A nonzero error opens the banner only when it is not already
                                // showing, so repeated reports do not inflate it again; a zero
                                // error closes it.
                                if (error!=0){
                                    isError = true;
                                    if (popWnd_error!=null && !popWnd_error.isShowing()) {
                                        showErrorPopup(error);
                                    }
                                }else {
                                    if (popWnd_error!=null && popWnd_error.isShowing()){
                                        popWnd_error.dismiss();
                                    }
                                }
                                workStatus = byte_decStatus[0];
                                canChange = DeviceUtils.canChange(subdomain,workStatus);
                                if (workStatus == 0x0) {
                                    tv_state.setText(getString(R.string.map_aty_offline));
                                } else if (workStatus == 0x1) {
                                    tv_state.setText(getString(R.string.map_aty_sleep));
                                } else if (workStatus == 0x2) {
                                    // Standby with a pending error shows the error label instead
                                    // of the standby label, while isStandBy is still set.
                                    if (isError){
                                        tv_state.setText(getString(R.string.map_aty_device_error));
                                    }else{
                                        tv_state.setText(getString(R.string.map_aty_standby_mode));
                                    }
                                    isStandBy = true;
                                } else if (workStatus == 0x3) {
                                    tv_state.setText(getString(R.string.map_aty_random));
                                    isStart = true;
                                    isRandom = true;
                                }else if(workStatus == 0x4){
                                    tv_state.setText(getString(R.string.map_aty_alongwall));
                                    isAlongWall = true;
                                    isStart = true;
                                }else if (workStatus == 0x5) {
                                    isKeyPoint = true;
                                    tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                                }else if (workStatus == 0x6) {
                                    isStart = true;
                                    tv_state.setText(getString(R.string.map_aty_plan_mode));
                                } else if (workStatus == 0x8) {
                                    isRecharge = true;
                                    tv_state.setText(getString(R.string.map_aty_recharge_mode));
                                }else if (workStatus == 0x9) {
                                    tv_state.setText(getString(R.string.map_aty_charge));
                                    isCharging = true;
                                }else if (workStatus == 0xA) {
                                    tv_state.setText(getString(R.string.map_aty_remote));
                                    isRemote = true;
                                }

                                // Only the exact value 1 turns max mode on; the result is saved
                                // per device in the shared tail.
                                isMaxMode = byte_decStatus[3] == 1;
                                int batteryCap = byte_decStatus[5];
                                // While charging, a level of 98 or more shows the full icon and
                                // anything lower the charging icon; otherwise setBatteryImage
                                // picks by level. The level is also stored per device under
                                // physicalId + "batteryCap".
                                if (isCharging){
                                    if (batteryCap>=98){
                                        image_battery.setImageResource(R.drawable.map_aty_charge_full);
                                    }else {
                                        image_battery.setImageResource(R.drawable.map_aty_charging);
                                    }
                                }else {
                                    setBatteryImage(batteryCap);
                                }
                                SpUtils.saveInt(context, physicalId + "batteryCap", batteryCap);
                            } else {
                                return;
                            }
                            break;
                    }
                    // Shared tail for both reply codes; a reply with any other code also reaches
                    // it, with the flags left as they were before.
                    SpUtils.saveBoolean(context, physicalId + "isMaxMode", isMaxMode);
                    initStates();
                    // The control button is enabled only in standby or remote; the along-wall icon
                    // shows as unclickable while along-wall runs or the device charges.
                    setControlStatus(isStandBy || isRemote);
                    setAlongStatus(isAlongWall||isCharging);
                }
            }

            @Override
            public void error(ACException e) {
                // On failure the toast uses the exception's error code, and a pending tab lock is
                // released so a failed command does not leave the tabs disabled.
                ToastUtils.showErrorToast(context, e.getErrorCode());
                if (isClickTab) {
                    isClickTab = false;
                    setAllClickable();
                }
            }
        });
    }

    /**
     * Only the icon changes; the view stays clickable and onClick itself refuses along-wall while
     * charging.
     */
    public void setAlongStatus(boolean isAlongWall) {
        image_along.setImageResource(isAlongWall?R.drawable.map_aty_along_unclickable: R.drawable.map_aty_along_clickable);
    }

    /**
     * Reads a 50-byte reply as ten five-byte groups and shows the colored clock icon if the second
     * byte of any group is nonzero, the gray icon otherwise; either way it then sends the current
     * time from TimeUtil with code 0x4C. For example a nonzero byte at index 6, the second byte of
     * group 1, selects the colored icon.
     */
    public void sendToDevice_ClockInfo(ACDeviceMsg deviceMsg, final String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                if (!isStopped){
                    byte[] resp = acDeviceMsg.getContent();
                    if (resp!=null&&resp.length==50){
                        for (int i=0;i<resp.length;i++){
                            if (i%5==0){
                                if (resp[i+1]!=0){
                                    // The clock icon is shown only while the battery icon is
                                    // visible.
                                    if (image_battery.getVisibility() == View.VISIBLE){
                                        image_clock.setImageResource(R.drawable.map_aty_clock_);
                                        image_clock.setVisibility(View.VISIBLE);
                                    }
                                    ACDeviceMsg msg_adjustTime = new ACDeviceMsg(0x4C, TimeUtil.getTimeBytes());
                                    sendToDevice_CurTime(msg_adjustTime, physicalDeviceId);
                                    // Returning here skips the gray-icon path below, so the time
                                    // is sent once per reply.
                                    return;
                                }
                            }
                        }
                    }
                    // Reached when the reply is null, not 50 bytes long, or has no nonzero second
                    // byte in any group.
                    if (image_battery.getVisibility() == View.VISIBLE){
                        image_clock.setImageResource(R.drawable.map_aty_clock_gray_);
                        image_clock.setVisibility(View.VISIBLE);
                    }
                    ACDeviceMsg msg_adjustTime = new ACDeviceMsg(0x4C, TimeUtil.getTimeBytes());
                    sendToDevice_CurTime(msg_adjustTime, physicalDeviceId);
                }
            }

            @Override
            public void error(ACException e) {
                if (image_battery.getVisibility() == View.VISIBLE){
                    image_clock.setImageResource(R.drawable.map_aty_clock_gray_);
                    image_clock.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Both callbacks are empty, so the outcome of the time update is neither shown nor acted on.
     */
    public void sendToDevice_CurTime(ACDeviceMsg deviceMsg, final String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {

            }

            @Override
            public void error(ACException e) {

            }
        });
    }


    /**
     * Updates the area and time labels from broadcasts on INTENT_ACTION, but only while isStart is
     * set and isRandom is not. cleanArea is divided by 100.0 and workTime by 60 with integer
     * division, so cleanArea 1250 shows 12.5㎡ and workTime 125 shows 2min; missing extras read as
     * 0.
     */
    public class MyReceiver extends BroadcastReceiver {
        int cleanArea, workTime;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isStart&&!isRandom) {
                workTime = intent.getIntExtra("workTime", 0);
                cleanArea = intent.getIntExtra("cleanArea", 0);
                tv_area.setText(cleanArea / 100.0 + "㎡");
                tv_time.setText(workTime / 60 + "min");
            }
        }
    }

    /**
     * Only builds the receiver and filter; registration happens in onResume, guarded by isRemove.
     */
    public void initReceiver() {
        receiver = new MyReceiver();
        filter = new IntentFilter();
        filter.addAction(INTENT_ACTION);
    }


    /**
     * Copies isStart, isRecharge and isKeyPoint into the selected state of the three tabs and
     * switches the start label between stop and start. When not cleaning, area and time are reset
     * to the dash placeholder unless the area already shows it.
     */
    public void initStates() {
        tv_start.setText(isStart ? getString(R.string.map_aty_stop_clean) : getString(R.string.map_aty_start_clean));
        image_start.setSelected(isStart);
        tv_start.setSelected(isStart);
        image_recharge.setSelected(isRecharge);
        tv_recharge.setSelected(isRecharge);
        image_keyPoint.setSelected(isKeyPoint);
        tv_keyPoint.setSelected(isKeyPoint);
        if (!isStart && !tv_area.getText().equals("——")) {
            tv_area.setText("——");
            tv_time.setText("——");
        }
    }

    /**
     * Icon and clickability are set together so the button never looks enabled while ignoring
     * taps.
     */
    public void setControlStatus(boolean isClickable) {
        image_control.setImageResource(isClickable?R.drawable.map_aty_dir_clickable_:R.drawable.map_aty_dir_unclickable_);
        image_control.setClickable(isClickable);
    }

    /**
     * 设置标签卡可点击
     */
    public void setAllClickable() {
        // Only the three tabs are affected; clickTab never locks the along-wall or control
        // buttons.
        tab_start.setClickable(true);
        tab_keyPoint.setClickable(true);
        tab_recharge.setClickable(true);
    }

    /**
     * 设置标签卡不可点击
     */
    public void setAllUnClickable() {
        tab_start.setClickable(false);
        tab_keyPoint.setClickable(false);
        tab_recharge.setClickable(false);
    }

    /**
     * 隐藏方向盘
     */
    public void hidePopControl() {
        if ((isStart || isKeyPoint || isRecharge)) {
            if (popWnd_control != null && popWnd_control.isShowing()) {
                popWnd_control.dismiss();
            }
        }
    }

    /**
     * isStopped is set first so replies still in flight are not applied to the views; then the
     * broadcast receiver, error banner and property receiver are released, and onResume rebuilds
     * and registers them again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        if (isRemove) {
            isRemove = false;
            unregisterReceiver(receiver);
        }
        if (popWnd_error != null && popWnd_error.isShowing()) {
            popWnd_error.dismiss();
        }
        if (myPropertyReceiver!=null){
            AC.deviceDataMgr().unregisterPropertyReceiver(myPropertyReceiver);
            myPropertyReceiver = null;
        }
    }

    /**
     * Each pushed value is parsed with Gson into PropertyInfo and applied like a 0x41 reply: clear
     * flags, handle the error banner, map work_pattern to label and flags, set max mode and the
     * battery icon, then redraw. Unlike the reply path it leaves the control button alone while
     * the pad is open, closes the pad in running modes and does not touch the tab lock.
     */
    public void initPropertyReceiver() {
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String subDomain, long deviceId, String value) {
                if (!isStopped){
                    Gson gson = new Gson();
                    PropertyInfo properties = gson.fromJson(value, PropertyInfo.class);
                    // A null parse result skips the whole update, leaving flags and views as they
                    // were.
                    if (properties!=null){
                        clearAll();
                        int errorState = properties.getError_info();
                        if (errorState!=0){
                            isError = true;
                            if (popWnd_error!=null && !popWnd_error.isShowing()) {
                                showErrorPopup(errorState);
                            }
                        }else {
                            if (popWnd_error!=null && popWnd_error.isShowing()){
                                popWnd_error.dismiss();
                            }
                        }
                        int workPattern = properties.getWork_pattern();
                        MyLog.e(TAG,"initPropertyReceiver  onPropertyReceive workPattern = "+workPattern);
                        canChange = DeviceUtils.canChange(subdomain,workPattern);
                        // Same mapping as the 0x41 branch, written with decimal cases; values
                        // without a case leave every flag cleared and the label unchanged.
                        switch (workPattern){
                            case 0:
                                tv_state.setText(getString(R.string.map_aty_offline));
                                break;
                            case 1:
                                tv_state.setText(getString(R.string.map_aty_sleep));
                                break;
                            case 2:
                                isStandBy = true;
                                if (isError) {
                                    tv_state.setText(getString(R.string.map_aty_device_error));
                                } else {
                                    tv_state.setText(getString(R.string.map_aty_standby_mode));
                                }
                                break;
                            case 3:
                                tv_state.setText(getString(R.string.map_aty_random));
                                isStart = true;
                                isRandom = true;
                                break;
                            case 4:
                                tv_state.setText(getString(R.string.map_aty_alongwall));
                                isAlongWall = true;
                                isStart = true;
                                break;
                            case 5:
                                tv_state.setText(getString(R.string.map_aty_keyPoint_mode));
                                isKeyPoint = true;
                                break;
                            case 6:
                                tv_state.setText(getString(R.string.map_aty_plan_mode));
                                isStart = true;
                                break;
                            case 8:
                                tv_state.setText(getString(R.string.map_aty_recharge_mode));
                                isRecharge = true;
                                break;
                            case 9:
                                tv_state.setText(getString(R.string.map_aty_charge));
                                isCharging = true;
                                break;
                            case 10:
                                tv_state.setText(getString(R.string.map_aty_remote));
                                isRemote = true;
                                break;
                        }
                        int cleanForce = properties.getVacuum_cleaning();
                        int batteryCap = properties.getBattery_level();
                        isMaxMode = cleanForce == 1;
                        // Saved under the same per-device key that sendToDevice_WorkStatus uses.
                        SpUtils.saveBoolean(context,physicalId + "isMaxMode",isMaxMode);
                        if (isCharging){
                            if (batteryCap>=98){
                                image_battery.setImageResource(R.drawable.map_aty_charge_full);
                            }else {
                                image_battery.setImageResource(R.drawable.map_aty_charging);
                            }
                        }else{
                            setBatteryImage(batteryCap);
                        }
                        initStates();
                        // Skipped while the pad is open, so the pad's dismiss listener, not this
                        // update, re-enables the button.
                        if (popWnd_control != null && !popWnd_control.isShowing()) {
                            setControlStatus(isStandBy||isRemote);
                        }
                        hidePopControl();
                        setAlongStatus(isAlongWall||isCharging);
                    }
                }
            }
        };
    }


    /**
     * Loads the selected device from preferences under DeviceFragment's keys and prepares
     * msg_workMode with code 0x46, the code the mode reply is matched on in
     * sendToDevice_WorkStatus.
     */
    private void getDeviceInfo() {
        context = this;
        physicalId = SpUtils.getString(context, DeviceFragment.KEY_PHYSICALID);
        subdomain = SpUtils.getString(context, DeviceFragment.KEY_SUBDOMAIN);
        deviceId = SpUtils.getLong(context, DeviceFragment.KEY_DEVICEID);
        msg_workMode = new ACDeviceMsg();
        msg_workMode.setCode(0x46);
    }

    /**
     * Inflates a fresh banner each time, fills its text through initErrorPopup and shows it full
     * width below anchorView, without focus and without closing on outside touches.
     */
    private void showErrorPopup(int errorState) {
        View contentView = LayoutInflater.from(context).inflate(R.layout.popup_error, null);
        initErrorPopup(errorState, contentView);
        // A ColorDrawable of 0 is fully transparent, so only the inflated layout is visible.
        popWnd_error.setBackgroundDrawable(new ColorDrawable(0));
        popWnd_error.setContentView(contentView);
        popWnd_error.setOutsideTouchable(false);
        popWnd_error.setFocusable(false);
        popWnd_error.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        popWnd_error.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popWnd_error.showAsDropDown(anchorView);
    }

    /**
     * DeviceUtils writes the text for the error code into tv_error; the delete icon only dismisses
     * the banner, and the next nonzero error report while it is hidden shows it again.
     */
    public void initErrorPopup(int errorState, View contentView) {
        TextView tv_error = (TextView) contentView.findViewById(R.id.tv_error);
        ImageView image_delete = (ImageView) contentView.findViewById(R.id.image_delete);
        DeviceUtils.setErrorText(context,errorState,tv_error);
        image_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (popWnd_error!=null){
                    popWnd_error.dismiss();
                }
            }
        });
    }

    /**
     * Back first closes an open error banner; only when no banner is showing does it leave the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (popWnd_error!=null && popWnd_error.isShowing()){
            popWnd_error.dismiss();
        }else{
            super.onBackPressed();
        }
    }
}
