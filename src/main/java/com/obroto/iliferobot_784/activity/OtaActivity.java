/*
 * Walks the user through a firmware update of the device whose subdomain, physical id and device
 * id were saved in preferences. Tapping the update button shows a loading dialog and sends a
 * cloud-only query to the device. A reply whose first byte is 2 opens a confirmation dialog.
 * Confirming switches that dialog to its waiting view, asks the OTA service to apply the target
 * version from SettingActivity.info, and then polls checkUpdate until no update is pending. The
 * handler runs the timed steps on the main thread: after 60 seconds of waiting it reports the
 * update as done, and 3 seconds later it opens MainActivity.
 */
package com.obroto.iliferobot_784.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAUpgradeInfo;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.fragment.DeviceFragment;
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.DisplayUtil;
import com.obroto.iliferobot_784.utils.MyLog;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;

/**
 * 固件升级的页面
 */
public class OtaActivity extends BaseActivity implements View.OnClickListener {

    final String TAG = OtaActivity.class.getSimpleName();
    /**
     * Codes for the handler's messages: HANDLER_TAG_WAIT starts a chain that goes to
     * HANDLER_UPDATE_UI after 60 s and then to HANDLER_TIAO_ZHUAN after 3 s.
     */
    final int HANDLER_TAG_WAIT = 2;
    final int TAG_STATUS_WRONG = 3;
    final int HANDLER_HIDE_DIALOG = 5;//隐藏进度条
    final int HANDLER_UPDATE_UI = 6;//更新UI
    final int HANDLER_TIAO_ZHUAN = 7;//跳转到主页面

    /**
     * The handler is created while the activity is being built, so it is bound to the main looper
     * and every case may touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HANDLER_HIDE_DIALOG:
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    break;

                case HANDLER_TAG_WAIT:
                    // Both layouts are assigned in showConfirmDialog. This message is sent only
                    // from the tv_confirm click, which exists only inside that dialog, so they are
                    // set by the time it runs.
                    layout_confirm.setVisibility(View.GONE);
                    layout_load.setVisibility(View.VISIBLE);
                    // 60000 ms is 60 s. stopWait can still remove this message if the update
                    // request fails or cannot be sent.
                    sendEmptyMessageDelayed(HANDLER_UPDATE_UI, 60000);
                    break;

                case HANDLER_UPDATE_UI:
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastUtils.showToast(context, getString(R.string.ota_aty_update_done));
                    // 3000 ms is 3 s, the time between the toast and the jump to MainActivity.
                    sendEmptyMessageDelayed(HANDLER_TIAO_ZHUAN, 3000);
                    break;

                case HANDLER_TIAO_ZHUAN:
                    Intent intent = new Intent(OtaActivity.this, MainActivity.class);
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        }
    };
    Context context;
    ImageView image_back;
    Button bt_update;
    LinearLayout layout_confirm, layout_load;
    TextView tv_status, tv_load;
    /**
     * Confirmation dialog built by showConfirmDialog. It stays null until the device reports
     * status 2.
     */
    AlertDialog dialog;
    LayoutInflater inflater;
    /**
     * Built once in initData. Every status query resends this same message.
     */
    ACDeviceMsg deviceMsg;
    String subdomain, physicalId;
    long deviceId;
    /**
     * The first byte of the device's reply. Only the value 2 leads on to the confirmation dialog.
     */
    byte curStatus;//当前设备状态
    int errorCode;//错误码

    /**
     * Shown by the update button and dismissed by both callbacks of getDevStatus.
     */
    Dialog loadDialog;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ota);

        // initView must run first, because it sets context, which initData needs to read
        // preferences.
        initView();

        initData();
    }

    public void initView() {
        context = this;
        loadDialog = DialogUtils.createLoadingDialog_(context);
        inflater = LayoutInflater.from(context);
        image_back = (ImageView) findViewById(R.id.image_back);
        bt_update = (Button) findViewById(R.id.bt_update);
        image_back.setOnClickListener(this);
        bt_update.setOnClickListener(this);
    }

    public void initData() {
        deviceMsg = new ACDeviceMsg(70, new byte[]{2});
        // The device identity is read from preferences under DeviceFragment's keys. getDevStatus,
        // startCheck and otaUpdate all address the device with these values.
        subdomain = SpUtils.getString(context, DeviceFragment.KEY_SUBDOMAIN);
        physicalId = SpUtils.getString(context, DeviceFragment.KEY_PHYSICALID);
        deviceId = SpUtils.getLong(context, DeviceFragment.KEY_DEVICEID);
    }

    /**
     * Queries the device over the cloud only. The reply's first byte decides whether the user may
     * confirm the update.
     */
    public void getDevStatus() {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                loadDialog.dismiss();
                byte[] content = acDeviceMsg.getContent();
                // A reply with null or empty content only closes the loading dialog. No toast or
                // dialog follows.
                if (content != null && content.length > 0) {
                    curStatus = content[0];
                    if (curStatus != 2) {//设备状态不允许升级
                        ToastUtils.showToast(context, getString(R.string.ota_aty_dev_status));
                    } else {
                        showConfirmDialog();
                    }
                }
            }

            @Override
            public void error(ACException e) {
                loadDialog.dismiss();
                errorCode = e.getErrorCode();
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;

            case R.id.bt_update:
                // The loading dialog is shown before the request, and each callback of
                // getDevStatus dismisses it.
                loadDialog.show();
                getDevStatus();
                break;

            case R.id.tv_cancel:
                dialog.dismiss();
                break;

            case R.id.tv_confirm:
                // The wait UI is shown before the server is told to update. After 60 seconds the
                // handler reports the update as done unless otaUpdate has called the wait off.
                handler.sendEmptyMessage(HANDLER_TAG_WAIT);
                // This relies on SettingActivity.info being set earlier. If it is null or has an
                // empty target version, no request is sent and the wait is called off.
                otaUpdate(SettingActivity.info);//通知服务器开始更新
                break;
            default:
                break;
        }
    }

    public void startCheck() {
        // Each call makes one checkUpdate request. The callbacks call startCheck again on error,
        // or while otaInfo.isUpdate() is true. Polling therefore ends only when the service
        // reports no pending update.
        ACOTACheckInfo info = new ACOTACheckInfo(deviceId, 1);
        AC.otaMgr().checkUpdate(subdomain, info, new PayloadCallback<ACOTAUpgradeInfo>() {
            @Override
            public void error(ACException e) {
                //监控升级中
                startCheck();//网络不好的情况下一直轮询
            }

            @Override
            public void success(ACOTAUpgradeInfo otaInfo) {
                if (!otaInfo.isUpdate()) {//升级成功
                    if (null != dialog && dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    ToastUtils.showToast(context, getString(R.string.ota_aty_update_done));
                } else {
                    startCheck();
                }
            }
        });

    }

    public void showConfirmDialog() {
        // The view holds both the confirm and the waiting layouts. Its tv_confirm and tv_cancel
        // clicks go to this activity's onClick.
        View view = inflater.inflate(R.layout.dialog_confirm_ota, null);
        // 300 x 110 dp are converted to pixels for the dialog size.
        int width = DisplayUtil.dip2px(context, 300);
        int height = DisplayUtil.dip2px(context, 110);
        view.findViewById(R.id.tv_confirm).setOnClickListener(this);
        view.findViewById(R.id.tv_cancel).setOnClickListener(this);

        layout_confirm = (LinearLayout) view.findViewById(R.id.layout_confirm);
        layout_load = (LinearLayout) view.findViewById(R.id.layout_load);
        tv_load = (TextView) view.findViewById(R.id.tv_load);
        dialog = DialogUtils.showDialog_(context, view, width, height);
        // Touches outside do not close the dialog. The key listener returns true for every key,
        // Back included, so only tv_cancel or code can close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                return true;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops every pending message, so the 60-second and 3-second steps do not run after the
        // page is destroyed.
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Sends the update request only when info carries a non-empty target version. On success it
     * starts polling with startCheck; on failure, or when nothing is sent, it calls off the wait.
     */
    public void otaUpdate(ACOTAUpgradeInfo info) {
        if (info != null && !TextUtils.isEmpty(info.getTargetVersion())) {
            AC.otaMgr().confirmUpdate(subdomain, deviceId, info.getTargetVersion(), 2, new VoidCallback() {
                @Override
                public void success() {
                    MyLog.e(TAG, "otaUpdate success");
                    startCheck();
                }

                @Override
                public void error(ACException e) {
                    stopWait();
                    ToastUtils.showToast(context, getString(R.string.setting_aty_network_error));
                }
            });
        } else {
            stopWait();
        }
    }

    /**
     * No update was started: the wait and its report of a finished update are called off.
     */
    private void stopWait() {
        // Both codes are removed. When info is null, HANDLER_TAG_WAIT is still queued and not yet
        // handled. When the request fails later, that message has already run and
        // HANDLER_UPDATE_UI is the one queued.
        handler.removeMessages(HANDLER_TAG_WAIT);
        handler.removeMessages(HANDLER_UPDATE_UI);
        DialogUtils.closeDialog(dialog);
    }

}
