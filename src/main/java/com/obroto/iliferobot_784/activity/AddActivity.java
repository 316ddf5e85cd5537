/*
 * Adds a device over Wi‑Fi. The user enters the current network's password, and the activity
 * repeatedly sends it through the activator's startAbleLink until a device of the stored subdomain
 * answers. It then checks that the device is not already bound, binds it and offers a rename
 * dialog. Each failure posts TAG_BIND_FAIL to the handler, whose setBtStatus(STATE_BOUND_FAIL)
 * calls deviceActive again until isTimeOut is set. An 80-second CountDownTimer bounds the attempt:
 * its finish hides the wait dialog, whose dismiss listener stops the link and sets isTimeOut, then
 * opens BindFailActivity.
 */
package com.obroto.iliferobot_784.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.ACDeviceActivator;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceBind;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.utils.DeviceUtils;
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.KeyboardUtils;
import com.obroto.iliferobot_784.utils.MyLog;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;
import com.obroto.iliferobot_784.utils.UserUtils;
import com.obroto.iliferobot_784.utils.Utils;
import com.obroto.iliferobot_784.utils.WifiUtils;
import com.tbruyelle.rxpermissions2.Permission;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Consumer;

public class AddActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = AddActivity.class.getSimpleName();
    private ImageView image_pass, image_back;
    private TextView tv_ap, tvSSID, tv_time;
    private EditText et_pass, et_name;
    private Button bt_connect;
    private Context context;
    private CountDownTimer timer;
    private ACDeviceActivator deviceActivator;
    private String physicalDeviceId, subdomain;
    private ACUserDevice mUserDevice;
    private AlertDialog nameDialog, waitDialog;
    /**
     * Count of startAbleLink calls in the current attempt; it picks each call's timeout and is
     * reset to 0 only by the wait dialog's dismiss listener.
     */
    private int indexDev;
    private long subdomainId;
    /**
     * Set by the wait dialog's dismiss listener; while true, late successes count as failures and
     * failures are not retried.
     */
    private boolean isTimeOut;
    /**
     * TAG_BIND_FAIL leads to retry-or-fail handling; TAG_BIND_FAIL_ only opens the failure screen
     * and is sent when the timer finishes.
     */
    private final int TAG_BIND_FAIL = 1;
    private final int TAG_BIND_FAIL_ = 5;

    //等待配网状态
    private final int STATE_ACTIVATING = 1;
    //绑定成功状态
    private final int STATE_BOUND_SUC = 3;
    //绑定失败状态
    private final int STATE_BOUND_FAIL = 4;
    //配网超时时间
    private int timeout;
    /**
     * Delay in ms before retrying after an INTERNAL_ERROR; other errors retry at once.
     */
    private final int DELAYMILLIS = 2000;
    /**
     * True after location permission was denied; it stops onWindowFocusChanged from asking on
     * every focus change until tv_ap is tapped.
     */
    private boolean isRefused;
    /**
     * When true, a final failure hides the wait dialog without opening BindFailActivity; set by
     * the back key in the wait dialog and by the timer's finish.
     */
    private boolean isBack;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);
        initView();
        // Must follow initView, which assigns the context SpUtils reads with.
        getSubdomain();
        initTimer();

        deviceActivator = AC.deviceActivator(ACDeviceActivator.HF_V8);
    }

    /**
     * 获取SubDOMain ID
     */
    public void getSubdomain() {
        // subdomainId is the filter deviceActive applies to answering devices; subdomain is passed
        // to bindDevice and the rename.
        subdomain = SpUtils.getString(context, SelectActivity_.KEY_SUBDOMAIN);
        subdomainId = SpUtils.getLong(context, SelectActivity_.KEY_SUBDOMAIN_ID);
    }

    private void initView() {
        // Assigned first, before getSubdomain and any listener use it.
        context = this;
        //返回
        image_back = (ImageView) findViewById(R.id.image_back);
        image_pass = (ImageView) findViewById(R.id.image_pass);
        tv_ap = (TextView) findViewById(R.id.tv_ap);
        //wifi名字
        tvSSID = (TextView) findViewById(R.id.tv_ssid);
        //wifi密码
        et_pass = (EditText) findViewById(R.id.et_pass);
        //设置输入密码类型隐藏
        Utils.setTransformationMethod(et_pass, false);
        bt_connect = (Button) findViewById(R.id.bt_connect);
        image_back.setOnClickListener(this);
        image_pass.setOnClickListener(this);
        bt_connect.setOnClickListener(this);
        tv_ap.setOnClickListener(this);
    }


    /**
     * 发送激活指令
     */
    public void deviceActive() {
        // Incremented before the check, so the first call uses 1: calls 1 to 10 wait 5000 ms and
        // call 11 onward waits 15000 ms.
        indexDev = indexDev + 1;
        MyLog.e(TAG, "deviceActive=================" + indexDev);
        //指令发送次数超过10次 相应时间延长至15000毫秒
        if (indexDev <= 10) {
            timeout = 5000;
        } else {
            timeout = 15000;
        }
        // Uses the SSID reported by the activator, not the text in tvSSID, and rereads the
        // password on every retry.
        deviceActivator.startAbleLink(deviceActivator.getSSID(), et_pass.getText().toString(), timeout, new PayloadCallback<ACDeviceBind>() {
            @Override
            public void success(ACDeviceBind acDeviceBind) {
                MyLog.e(TAG, "startAbleLink  success acDeviceBind.getSubdomainId " + acDeviceBind.getSubDomainId());
                MyLog.e(TAG, "startAbleLink  success acDeviceBind.getPhysicalDeviceId() " + acDeviceBind.getPhysicalDeviceId());
                long id = acDeviceBind.getSubDomainId();
                // An answer from another subdomain, or one arriving after timeout, goes down the
                // failure path, which starts another call while time remains.
                if (!isTimeOut && id == subdomainId) {
                    isDeviceBound(acDeviceBind);
                } else {
                    handler.sendEmptyMessage(TAG_BIND_FAIL);
                }

            }

            @Override
            public void error(ACException e) {
                MyLog.e(TAG, "startAbleLink  error " + e.toString());
                //延时重试
                if (e.getErrorCode() == ACException.INTERNAL_ERROR) {
                    handler.sendEmptyMessageDelayed(TAG_BIND_FAIL, DELAYMILLIS);
                } else {
                    handler.sendEmptyMessage(TAG_BIND_FAIL);
                }
            }
        });

    }

    /**
     * 校验设备是否被绑定
     */
    public void isDeviceBound(ACDeviceBind deviceBinds) {

        physicalDeviceId = deviceBinds.getPhysicalDeviceId();

        AC.bindMgr().isDeviceBound(physicalDeviceId, new
                PayloadCallback<Boolean>() {
                    @Override
                    public void error(ACException error) {
                        MyLog.e(TAG, "isDeviceBound  error  " + error.toString());
                        handler.sendEmptyMessage(TAG_BIND_FAIL);
                    }

                    //设备是否已被绑定
                    @Override
                    public void success(Boolean isBound) {
                        MyLog.e(TAG, "isDeviceBound  success  " + isBound);
                        // A device that is already bound, or a reply after timeout, counts as a
                        // failed attempt and is retried while time remains.
                        if (!isBound && !isTimeOut) {
                            bindDevice(physicalDeviceId);
                        } else {
                            handler.sendEmptyMessage(TAG_BIND_FAIL);
                        }

                    }
                });
    }

    /**
     * 绑定设备
     *
     * @param physicalDeviceId 设备的物理id
     */
    public void bindDevice(String physicalDeviceId) {

        // Binds with an empty name; the name is set later from the name dialog through
        // DeviceUtils.renameDevice.
        AC.bindMgr().bindDevice(subdomain, physicalDeviceId, "", new PayloadCallback<ACUserDevice>() {
            @Override
            public void success(ACUserDevice userDevice) {
                MyLog.e(TAG, "bindDevice  success  ");
                // The reply can arrive after the activity is destroyed; returning keeps it from
                // touching views or showing a dialog on a dead window.
                if(isDestroyed()){
                    return;
                }
                // Set before the name dialog appears, because tv_confirm reads its device id.
                mUserDevice = userDevice;
                // Only relabels the button; the next line hides the wait dialog.
                setBtStatus(STATE_BOUND_SUC);
                // Dismissing the wait dialog runs its listener, which stops the link, cancels the
                // timer and sets isTimeOut, so no further activation call starts.
                DialogUtils.hideDialog(waitDialog);
                showNameDialog();

            }

            @Override
            public void error(ACException error) {
                MyLog.e(TAG, "bindDevice  error  " + error.toString());
                handler.sendEmptyMessage(TAG_BIND_FAIL);
            }
        });
    }

    /**
     * 绑定成功，显示修改设备名称的dialog
     */
    public void showNameDialog() {
        // Skips building a second dialog while one is already showing or the activity is gone.
        if ((nameDialog == null || !nameDialog.isShowing()) && !isDestroyed()) {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_name, null);
            nameDialog = DialogUtils.showDialog(context, view);
            nameDialog.setCanceledOnTouchOutside(false);
            initDialogView(view);
        }

    }

    /**
     * 配网等待的dialog
     */
    public void showWaitDialog() {

        // A new dialog is built each attempt, and tv_time is rebound to its view so onTick updates
        // the visible countdown.
        if ((waitDialog == null || !waitDialog.isShowing()) && !isDestroyed()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_wait, null);
            tv_time = (TextView) view.findViewById(R.id.tv_time);
            builder.setView(view);
            waitDialog = builder.create();
            waitDialog.setCanceledOnTouchOutside(false);
            Window dialogWindow = waitDialog.getWindow();
            if(dialogWindow!=null) {
                dialogWindow.setWindowAnimations(R.style.dialog_anim);
                dialogWindow.setGravity(Gravity.BOTTOM);
            }
            waitDialog.show();

            // Whenever the dialog is dismissed (success, timer finish, back key, onDestroy or
            // final failure), this ends the attempt: the link stops, the button is enabled again,
            // and the counter and timeout return to their first-call values.
            waitDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    stopAbleLink();
                    bt_connect.setClickable(true);
                    bt_connect.setText(R.string.ap_aty_start_conn);
                    timer.cancel();
                    //标记超时
                    isTimeOut = true;
                    indexDev = 0;
                    timeout = 5000;
                }
            });
            waitDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Returning false lets the dialog still handle the back key, while isBack
                    // records that the user left so no failure screen opens.
                    if (event.getKeyCode()
                            == KeyEvent.KEYCODE_BACK) {
                        isBack = true;
                    }
                    return false;
                }
            });

        }

    }

    /**
     * 初始化dialog的控件
     *
     * @param view
     */
    public void initDialogView(View view) {
        // Rebound for each new name dialog; tv_confirm reads this field.
        et_name = (EditText) view.findViewById(R.id.et_name);
        //设置输入过滤
        UserUtils.setInputFilter(et_name);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);

    }


    /**
     * Created while the activity is built on the main thread, so it handles messages on the main
     * looper; the failure paths of the SDK callbacks go through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TAG_BIND_FAIL:
                    MyLog.e(TAG, "TAG_BIND_FAIL=======");
                    setBtStatus(STATE_BOUND_FAIL);
                    break;
                case TAG_BIND_FAIL_:
                    Intent i = new Intent(AddActivity.this, BindFailActivity.class);
                    startActivity(i);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.image_pass:
                int curIndex = et_pass.getSelectionStart();
                boolean isSelected = !image_pass.isSelected();
                image_pass.setSelected(isSelected);
                //切换明文和密文
                Utils.setTransformationMethod(et_pass, isSelected);
                //恢复光标
                et_pass.setSelection(curIndex);
                break;
            case R.id.bt_connect:
                String ssid = tvSSID.getText().toString();
                String pw = et_pass.getText().toString();
                // Checks run in order and stop at the first problem: empty SSID text, empty
                // password, then a password UserUtils.rexCheckPassword rejects.
                if (TextUtils.isEmpty(ssid)) {
                    ToastUtils.showToast(context, getString(R.string.consume_aty_noWifi_conn));
                    return;
                } else if (TextUtils.isEmpty(pw)) {
                    ToastUtils.showToast(context, getString(R.string.add_aty_input_pw));
                    return;
                } else if (!UserUtils.rexCheckPassword(pw)) {
                    ToastUtils.showToast(context, getString(R.string.add_aty_error_char));
                    return;
                }
                //收起软键盘
                KeyboardUtils.hideSoftInput(this);
                // Both flags are cleared before starting, so the new attempt retries on failure
                // and may open the failure screen.
                isTimeOut = false;
                isBack = false;
                //开始定时
                timer.start();
                // Shows the wait dialog before the first call, so its dismiss listener is in place
                // to end the attempt.
                setBtStatus(STATE_ACTIVATING);
                deviceActive();
                break;
            case R.id.tv_ap:
                // Clearing isRefused makes the next focus gain ask for location permission again.
                isRefused = false;
                Intent intent = new Intent(this, ApGuideActivity.class);
                startActivity(intent);
                break;

            case R.id.tv_cancel:
                // Cancel leaves the device with the empty name it was bound with.
                DialogUtils.hideDialog(nameDialog);
                Intent intent_cancel = new Intent(this, MainActivity.class);
                startActivity(intent_cancel);
                break;

            // Reached only from the name dialog, which appears after a successful bind set
            // mUserDevice; the trimmed name is passed as typed, even if empty.
            case R.id.tv_confirm:
                //修改名字
                String devName = et_name.getText().toString().trim();
                //隐藏dialog
                DialogUtils.hideDialog(nameDialog);
                //修改设备名称
                DeviceUtils.renameDevice(context, mUserDevice.getDeviceId(), devName, null, subdomain);
                Intent intent_confirm = new Intent(this, MainActivity.class);
                startActivity(intent_confirm);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The timer and pending messages are dropped first so neither a timer finish nor a queued
        // retry runs against the destroyed activity; hiding the wait dialog then runs its dismiss
        // listener.
        timer.cancel();
        handler.removeCallbacksAndMessages(null);
        stopAbleLink();
        DialogUtils.hideDialog(waitDialog);
        DialogUtils.hideDialog(nameDialog);
    }

    /**
     * 当前绑定状态
     *
     * @param curStatus
     */
    public void setBtStatus(int curStatus) {

        switch (curStatus) {
            //等待配网
            case STATE_ACTIVATING:
                bt_connect.setClickable(false);
                bt_connect.setText(getString(R.string.add_aty_activate_wait_));
                showWaitDialog();
                break;
            case STATE_BOUND_SUC:
                bt_connect.setText(getString(R.string.add_aty_bind_suc));
                break;
            //配网失败
            case STATE_BOUND_FAIL:
                //没有超时，再次重试
                if (!isTimeOut) {
                    // The failure, handler, deviceActive loop continues until the dialog's
                    // dismissal sets isTimeOut.
                    deviceActive();
                    return;
                }
                //隐藏loading
                DialogUtils.hideDialog(waitDialog);
                // The failure screen opens only if the user did not back out and the timer's
                // finish has not already opened it.
                if (!isBack) {
                    Intent i = new Intent(AddActivity.this, BindFailActivity.class);
                    startActivity(i);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every return of focus, including after dialogs close, so the request repeats
        // until refused; each grant also refreshes the shown SSID.
        if (hasFocus && !isRefused) {
            RxPermissions rxPermissions = new RxPermissions(this);
            rxPermissions.requestEach(Manifest.permission.ACCESS_COARSE_LOCATION)
                    .subscribe(new Consumer<Permission>() {
                        @Override
                        public void accept(@NonNull Permission permission) throws Exception {
                            if (permission.granted) {
                                isRefused = false;
                                //打开定位权限才能获取SSID
                                String ssid = WifiUtils.getSsid(context);
                                // An empty result keeps the previous text, so the SSID check on
                                // connect uses whatever was shown last.
                                if (!TextUtils.isEmpty(ssid)) {
                                    tvSSID.setText(ssid);
                                }
                            } else {
                                isRefused = true;
                                ToastUtils.showToast(context, getString(R.string.access_location));

                            }
                        }
                    });
        }
    }

    /**
     * 停止配网请求
     */
    public void stopAbleLink() {
        // Guarded so onDestroy and the dismiss listener can both call it when no link is running.
        if (deviceActivator != null && deviceActivator.isAbleLink()) {
            deviceActivator.stopAbleLink();
        }
    }

    /**
     * 初始化配网倒计时
     */
    public void initTimer() {

        // 80000 ms in total with 1000 ms ticks; onTick uses integer division, e.g. 79500 ms
        // remaining shows "79s".
        timer = new CountDownTimer(80000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Updates are skipped while the wait dialog is hidden.
                if (waitDialog != null && waitDialog.isShowing()) {
                    tv_time.setText(String.valueOf(millisUntilFinished / 1000) + "s");
                }
            }

            @Override
            public void onFinish() {
                // Hiding the dialog sets isTimeOut through the dismiss listener before the failure
                // screen message is handled. The failure screen opens here, so isBack keeps an
                // attempt still in flight from opening it again when it fails.
                isBack = true;
                DialogUtils.hideDialog(waitDialog);
                handler.sendEmptyMessage(TAG_BIND_FAIL_);
            }
        };
    }

}
