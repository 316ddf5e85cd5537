/*
 * A settings screen for one robot, identified by the physical id, subdomain, device id, owner and
 * name saved in preferences under DeviceFragment keys. It restores the saved suction state and
 * clean mode at creation. On resume it queries the device's work status through the cloud and
 * builds a property receiver, which is subscribed and registered whenever the window gains focus.
 * Clicks send device messages (suction toggle, find robot, factory reset), open other screens,
 * save a local clean mode, and run rename and reset dialogs that only the device owner may open.
 * isStopped, set in onStop, makes late callbacks skip their UI updates.
 */
package com.obroto.iliferobot_784.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceDataMgr;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACOTACheckInfo;
import com.bradalin.service.ACOTAUpgradeInfo;
import com.bradalin.service.ACUserDevice;
import com.google.gson.Gson;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.entity.PropertyInfo;
import com.obroto.iliferobot_784.fragment.DeviceFragment;
import com.obroto.iliferobot_784.utils.DeviceUtils;
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;
import com.obroto.iliferobot_784.utils.UserUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity implements View.OnClickListener{

    private final String TAG = SettingActivity.class.getSimpleName();

    private Intent intent_clock;
    private EditText et_name;
    private ImageView image_back,image_plan,image_random;
    private TextView tv_voice_switch, tv_light_switch,tv_suction_switch,tv_timer,tv_devName,tv_mode;
    private RelativeLayout rl_voice, rl_light,rl_task,rl_consume,
    		               rl_mode,rl_facReset,rl_robotName,rl_ota,
    		               rl_history,rl_suction,rl_findRobot,
    		               rl_plan,rl_random,rl_cleanMode;
    private LinearLayout radioGroup;
    private AlertDialog alertDialog,nameDialog;
    private Dialog dialog;
    /**
     * Set to this in initView and used by every preference, dialog and toast call, so initView
     * must run before getDeviceInfo.
     */
    private Context context;
    /**
     * canChange gates the suction toggle and comes from preferences, the status reply or property
     * pushes; isStopped is true from onStop until the next onResume and is checked by asynchronous
     * callbacks; isMaxMode mirrors the last suction state the device reported.
     */
    private boolean canChange,isStopped,
                    isLightOn,isVoiceOn,
                    isMaxMode;
    private long deviceId, owner,userId;
    private String subdomain, physicalId, devName;
    private ACDeviceDataMgr.PropertyReceiver myPropertyReceiver;
    /**
     * Static, so the last OTA check result outlives this instance; checkOtaUpdate writes it before
     * starting OtaActivity.
     */
    public static ACOTAUpgradeInfo info;
    private CountDownTimer timer;
    private RelativeLayout rl_alongwall;
    /**
     * Counts listDevices attempts after a failed factory reset; the error path sets it to 0 before
     * the first call.
     */
    private int index;
    /**
     * Locally saved clean mode: 100 or 6 shows plan mode, 3 shows random mode.
     */
    private int workMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initView must come first because getDeviceInfo writes into views it looks up, and
        // initTimer's callbacks use tv_timer and rl_findRobot.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        initView();
        initTimer();
        getDeviceInfo();
    }

    public void initTimer(){
        // Counts down 10 seconds in 1-second ticks while the find-robot row is disabled.
        timer = new CountDownTimer(10000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left, e.g. 7400 ms remaining becomes "7" followed by the
                // seconds label.
                tv_timer.setText((millisUntilFinished / 1000) + " "+ getString(R.string.setting_aty_second));
            }

            @Override
            public void onFinish() {
                tv_timer.setVisibility(View.GONE);
                // Re-enables the find-robot row that the successful find request disabled.
                rl_findRobot.setClickable(true);
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        isStopped = false;
        // Refreshes suction and canChange from the device each time the screen returns to the
        // foreground.
        getWorkStatus();
        // A fresh receiver is built on every resume because onStop unregisters and clears the
        // previous one; registration itself waits for registerMsg.
        myPropertyReceiver = new ACDeviceDataMgr.PropertyReceiver() {
            @Override
            public void onPropertyReceive(String subDomain, long deviceId, String value) {
                // Pushes that arrive after onStop are ignored.
                if (isStopped) {
                    return;
                }
                Gson gson = new Gson();
                PropertyInfo propertyInfo = gson.fromJson(value, PropertyInfo.class);
                if (propertyInfo != null) {
                    // work_pattern from the pushed JSON decides whether suction may be changed,
                    // and vacuum_cleaning equal to 1 means max mode.
                    canChange = DeviceUtils.canChange(subdomain, propertyInfo.getWork_pattern());
                    isMaxMode = propertyInfo.getVacuum_cleaning() == 1;
                    initStatus(isMaxMode);
                }
            }
        };
    }

    public void initStatus(boolean isMaxMode){
    	// Saves under physicalId + "isMaxMode" (e.g. "ABCisMaxMode"), the key getDeviceInfo reads
    	// on the next open.
    	SpUtils.saveBoolean(context,physicalId+"isMaxMode", isMaxMode);
        tv_suction_switch.setSelected(isMaxMode);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        if (timer != null){
            // Cancelling skips onFinish, so the row is re-enabled and the countdown text cleared
            // here; otherwise the find-robot row would stay unclickable.
            timer.cancel();
            rl_findRobot.setClickable(true);
            tv_timer.setText(null);
        }
        if (myPropertyReceiver != null){
            // Unregistering stops pushes until registerMsg runs again on the next focus gain.
            AC.deviceDataMgr().unregisterPropertyReceiver(myPropertyReceiver);
            myPropertyReceiver = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus gain, so subscription and registration repeat after dialogs close or
        // the screen returns.
        if (hasFocus)
            registerMsg();
    }

    public void getWorkStatus(){
        // Status query with code 0x41 and a single zero byte, sent only through the cloud.
        ACDeviceMsg device_msg = new ACDeviceMsg(0x41, new byte[]{0});
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, device_msg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                byte[] content = acDeviceMsg.getContent();
                // Byte 0 of the reply feeds the canChange check and byte 3 equal to 1 means max
                // mode, so the reply must carry at least four bytes.
                byte byteWorkStatus = content[0];
                canChange = DeviceUtils.canChange(subdomain, byteWorkStatus);
                isMaxMode = content[3] == 1;
                initStatus(isMaxMode);
            }

            // On failure the values loaded from preferences in getDeviceInfo stay in effect.
            @Override
            public void error(ACException e) {

            }
        });
    }

    public void registerMsg() {
        AC.deviceDataMgr().subscribeProperty(subdomain, deviceId, new VoidCallback() {
            @Override
            public void success() {
                // The receiver is registered only after the subscription succeeds; it is the one
                // built in the preceding onResume.
                AC.deviceDataMgr().registerPropertyReceiver(myPropertyReceiver);
            }

            @Override
            public void error(ACException e) {
            }
        });
    }

    private void getDeviceInfo() {
        // All identifiers come from preferences written under DeviceFragment keys; nothing here
        // queries the cloud.
        physicalId = SpUtils.getString(context,DeviceFragment.KEY_PHYSICALID);
        subdomain = SpUtils.getString(context, DeviceFragment.KEY_SUBDOMAIN);
        devName = SpUtils.getString(context,DeviceFragment.KEY_DEVNAME);
        deviceId = SpUtils.getLong(context,DeviceFragment.KEY_DEVICEID);
        owner = SpUtils.getLong(context,DeviceFragment.KEY_OWNER);
        userId = AC.accountMgr().getUserId();
        // Starts from the saved canChange and max-mode state so the screen shows something before
        // the status reply arrives.
        canChange = DeviceUtils.getCanChange(this);
        isMaxMode = SpUtils.getBoolean(context,physicalId+"isMaxMode");
        tv_suction_switch.setSelected(isMaxMode);
        tv_devName.setText(devName);
        // The along-wall row is shown only for the "ilifex800" subdomain.
        if(subdomain.equals("ilifex800")){
        	rl_alongwall.setVisibility(View.VISIBLE);
        }
        workMode = SpUtils.getInt(context, physicalId+"workMode");
        // Any other saved value leaves the mode label and both mode images as the layout defines
        // them.
        if(workMode == 100||workMode == 6){
        	tv_mode.setText(getString(R.string.map_aty_plan_mode));
        	image_plan.setSelected(true);
        	image_random.setSelected(false);
        }else if(workMode == 3){
        	tv_mode.setText(getString(R.string.map_aty_random));
        	image_random.setSelected(true);
        	image_plan.setSelected(false);
        }
    }

    private void initView() {
        context = this;
        image_back = (ImageView) findViewById(R.id.image_back);
        tv_voice_switch = (TextView) findViewById(R.id.tv_voice_switch);
        tv_light_switch = (TextView) findViewById(R.id.tv_light_switch);
        tv_suction_switch = (TextView) findViewById(R.id.tv_suction_switch);
        tv_devName = (TextView) findViewById(R.id.tv_devName);
        tv_mode = (TextView) findViewById(R.id.tv_mode);
        rl_voice = (RelativeLayout) findViewById(R.id.rl_voice);
        rl_light = (RelativeLayout) findViewById(R.id.rl_light);
        rl_task = (RelativeLayout) findViewById(R.id.rl_timing);
        rl_consume = (RelativeLayout) findViewById(R.id.rl_consume);
        rl_mode = (RelativeLayout) findViewById(R.id.rl_mode);
        rl_facReset = (RelativeLayout) findViewById(R.id.rl_facReset);
        rl_robotName = (RelativeLayout) findViewById(R.id.rl_robotName);
        rl_ota = (RelativeLayout) findViewById(R.id.rl_ota);
        rl_history = (RelativeLayout) findViewById(R.id.rl_history);
        rl_suction = (RelativeLayout) findViewById(R.id.rl_suction);
        rl_cleanMode = (RelativeLayout) findViewById(R.id.rl_cleanMode);
        rl_findRobot = (RelativeLayout) findViewById(R.id.rl_findRobot);
        rl_alongwall = (RelativeLayout) findViewById(R.id.rl_alongwall);
        tv_timer = (TextView) findViewById(R.id.tv_timer);
        radioGroup = (LinearLayout) findViewById(R.id.radioGroup);
        image_plan = (ImageView) findViewById(R.id.image_plan);
        image_random = (ImageView) findViewById(R.id.image_random);
        rl_plan = (RelativeLayout) findViewById(R.id.rl_plan);
        rl_random = (RelativeLayout) findViewById(R.id.rl_random);
        // The loading dialog is created once and reused by every request that shows it.
        dialog = DialogUtils.createLoadingDialog_(context);
        setListener();
    }

    public void setListener() {
        image_back.setOnClickListener(this);
        rl_voice.setOnClickListener(this);
        rl_light.setOnClickListener(this);
        rl_task.setOnClickListener(this);
        rl_consume.setOnClickListener(this);
        rl_mode.setOnClickListener(this);
        rl_facReset.setOnClickListener(this);
        rl_robotName.setOnClickListener(this);
        rl_ota.setOnClickListener(this);
        rl_history.setOnClickListener(this);
        rl_suction.setOnClickListener(this);
        rl_cleanMode.setOnClickListener(this);
        rl_findRobot.setOnClickListener(this);
        rl_plan.setOnClickListener(this);
        rl_random.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only clicks on rows registered in setListener and on the reset dialog's buttons reach
        // this switch; the rename and OTA dialogs use their own listeners.
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.rl_timing:
                // The "zhiyitest" subdomain opens ClockingActivity and every other subdomain opens
                // ClockingActivity_780_.
                if (subdomain.equals("zhiyitest")){
                    intent_clock = new Intent(SettingActivity.this, ClockingActivity.class);
                }else {
                    intent_clock = new Intent(SettingActivity.this, ClockingActivity_780_.class);
                }
                startActivity(intent_clock);
                break;
            case R.id.rl_history:
                Intent it_his = new Intent(SettingActivity.this, HistoryActivity.class);
                startActivity(it_his);
                break;
            case R.id.rl_consume:
                Intent it_consume = new Intent(SettingActivity.this, ConsumesActivity.class);
                startActivity(it_consume);
                break;
            case R.id.rl_cleanMode:
                // Toggles the plan/random choice list each time the clean mode row is clicked.
                boolean isShow = radioGroup.getVisibility() == View.VISIBLE;
                if (isShow) {
                    radioGroup.setVisibility(View.GONE);
                } else {
                    radioGroup.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.rl_plan:
            	// Clicking an already selected mode does nothing; otherwise the images and label
            	// switch, and 6 is saved for plan mode and 3 for random mode under physicalId +
            	// "workMode", with no message sent to the device.
            	if(!image_plan.isSelected()){
            		image_plan.setSelected(true);
            		image_random.setSelected(false);
            		tv_mode.setText(getString(R.string.map_aty_plan_mode));
            		SpUtils.saveInt(context, physicalId+"workMode", 6);
            	}
            	break;
            case R.id.rl_random:
            	if(!image_random.isSelected()){
            		image_random.setSelected(true);
            		image_plan.setSelected(false);
            		tv_mode.setText(getString(R.string.map_aty_random));
            		SpUtils.saveInt(context, physicalId+"workMode", 3);
            	}
            	break;
            case R.id.rl_suction:
                // When canChange is false a toast is shown and nothing is sent.
                if (canChange){
                	ACDeviceMsg msg;
                	// Sends the opposite of the current state: max mode sends {0,0} and normal
                	// mode sends {1,0}; isMaxMode changes only when the reply arrives.
                	if(isMaxMode){
                		msg = new ACDeviceMsg(0x48,new byte[]{0,0});
                	}else{
                		msg = new ACDeviceMsg(0x48,new byte[]{1,0});
                	}
                    dialog.show();
                    sendToDeviceWithOption(msg, physicalId);
                } else {
                    ToastUtils.showToast(context,getString(R.string.setting_aty_can_not));
                }
                break;
            case R.id.rl_mode:
                Intent intent_mode = new Intent(SettingActivity.this, ModeSetActivity.class);
                startActivity(intent_mode);
                break;
            case R.id.rl_findRobot:
                dialog.show();
                // The find request uses code 0x46 with the single byte 11.
                ACDeviceMsg device_msg = new ACDeviceMsg(0x46, new byte[]{11});
                AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, device_msg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg acDeviceMsg) {
                        DialogUtils.closeDialog(dialog);
                        // The row stays disabled until the 10-second timer finishes or onStop
                        // cancels it.
                        rl_findRobot.setClickable(false);
                        tv_timer.setVisibility(View.VISIBLE);
                        timer.start();
                    }

                    @Override
                    public void error(ACException e) {
                        DialogUtils.closeDialog(dialog);
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                });
                break;
            case R.id.rl_ota:  //OTA 升级
            	checkOtaUpdate();
                break;
            case R.id.rl_robotName:
                // Only the owner may rename; the owner id saved in preferences is compared with
                // the logged-in user's id.
                if (owner == userId){
                    View view_rename = LayoutInflater.from(context).inflate(R.layout.dialog_name, null);
                    nameDialog = DialogUtils.showDialog(context, view_rename);
                    nameDialog.setCanceledOnTouchOutside(false); // 设置点击屏幕Dialog不消失
                    initReNameView(view_rename);
                }else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;
            case R.id.rl_facReset:
                if (owner == userId){
                    View view_facReset = LayoutInflater.from(context).inflate(R.layout.dialog_delete, null);
                    alertDialog = DialogUtils.showDialog(context, view_facReset);
                    initFacResetView(view_facReset);
                }else {
                    ToastUtils.showToast(context, getString(R.string.setting_aty_only_admin));
                }
                break;
            // Reached only from the factory-reset dialog, whose buttons initFacResetView points at
            // this listener.
            case R.id.tv_confirm:
            	DialogUtils.hideDialog(alertDialog);
            	dialog.show();
                ACDeviceMsg deviceMsg = new ACDeviceMsg(0x4f, new byte[]{1});
            	// Sends code 0x4f with byte 1; the loading dialog stays open until the reply or
            	// the device-list check closes it.
            	sendToDeviceFactoryReset(deviceMsg,physicalId);
                break;
            case R.id.tv_dialog_cancel:
                DialogUtils.hideDialog(alertDialog);
                break;
        }
    }

    /**
     * Confirm starts the upgrade for the given info and hides the dialog; cancel only hides it.
     */
    public void showOtaDialog(final ACOTAUpgradeInfo info) {
        View contentView_ota = LayoutInflater.from(context).inflate(R.layout.dialog_ota, null);
        TextView tv_confirm = (TextView) contentView_ota.findViewById(R.id.tv_confirm);
        TextView tv_cancel = (TextView) contentView_ota.findViewById(R.id.tv_cancel);
        alertDialog = DialogUtils.showDialog(context, contentView_ota);
        tv_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                otaUpdate(info);
                DialogUtils.hideDialog(alertDialog);
            }
		});
        tv_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogUtils.hideDialog(alertDialog);
            }
        });
    }
    
    public void otaUpdate(final ACOTAUpgradeInfo info){
    	// Confirms the upgrade to the target version of the passed info; success shows nothing and
    	// failure shows a network error toast.
    	AC.otaMgr().confirmUpdate(subdomain, deviceId, info.getTargetVersion(), 1, new VoidCallback() {
			@Override
			public void success() {

            }
			@Override
			public void error(ACException e) {
				ToastUtils.showToast(context, getString(R.string.setting_aty_network_error));
            }
		});
    }

    public void checkOtaUpdate(){
    	AC.otaMgr().checkUpdate(subdomain, new ACOTACheckInfo(deviceId, 2), new PayloadCallback<ACOTAUpgradeInfo>() {
			@Override
			public void success(ACOTAUpgradeInfo otaInfo) {
				// Stored in the static field before OtaActivity starts; when no update is
				// available a "newest version" toast is shown instead.
				info = otaInfo;
				if(info.isUpdate()){
                    Intent i = new Intent(SettingActivity.this, OtaActivity.class);
                    startActivity(i);
				}else{
					ToastUtils.showToast(context, getString(R.string.setting_aty_newest));
				}
            }
			@Override
			public void error(ACException e) {
				ToastUtils.showToast(context, getString(R.string.setting_aty_network_error));
            }
		});
    }

    /**
     * Builds a code 0x4e message whose two bytes default to 1; each true flag clears its byte to
     * 0, so voice on and light off gives {0,1}.
     */
    public ACDeviceMsg getAcDeviceMsg(boolean isVoiceOn, boolean isLightOn) {
        // 设置码为0x4e, 设置内容默认为1、1
        byte request[] = new byte[]{1,1};
        if (isVoiceOn) {
            // 开启
            request[0] = 0;
        }
        if (isLightOn) {
            request[1] = 0;
        }
        return new ACDeviceMsg(0x4e, request);
    }

    /**
     * Closes the loading dialog on both paths; after onStop the reply is dropped, and only code
     * 0x48 replies change state, where byte 0 equal to 1 means max mode.
     */
    public void sendToDeviceWithOption(ACDeviceMsg deviceMsg,String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg deviceMsg) {
                DialogUtils.closeDialog(dialog);
                if (!isStopped) {
                    byte[] content = deviceMsg.getContent();
                    switch (deviceMsg.getCode()) {
                        case 0x48:
                        	isMaxMode = content[0] == 1;
                            initStatus(isMaxMode);
                        	break;
                    }
                }
            }

            @Override
            public void error(ACException e) {
                DialogUtils.closeDialog(dialog);
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    public void sendToDeviceFactoryReset(ACDeviceMsg deviceMsg,String physicalDeviceId){
    	AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg deviceMsg) {
            	// A successful reset returns to MainActivity unless the screen has already
            	// stopped.
            	if (!isStopped) {
            		goToMain();
            	}
            }
            @Override
            public void error(ACException e) { // 出错后，取得用户的所有设备列表
            	index = 0;
            	listDevices();
            }
		});
    }
    
    /**
     * The reset dialog's buttons use this activity as their listener, which routes them to the
     * tv_confirm and tv_dialog_cancel cases in onClick.
     */
    public void initFacResetView(View view) {
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_dialog_cancel);
        TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
        tv_title.setText(getString(R.string.setting_aty_factory_reset));
        tv_cancel.setOnClickListener(this);
        tv_confirm.setOnClickListener(this);
    }

    public void initReNameView(View view) {
        et_name = (EditText) view.findViewById(R.id.et_name);
        UserUtils.setInputFilter(et_name);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_cancel);
        TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
        // Each button gets its own listener instance; both read the shared et_name and nameDialog
        // fields.
        tv_cancel.setOnClickListener(new ReNameListener());
        tv_confirm.setOnClickListener(new ReNameListener());
    }
    
    public void goToMain(){
    	DialogUtils.closeDialog(dialog);
    	Intent intent = new Intent(this,MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing MainActivity so it
        // comes back to the top, and this screen finishes as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    	finish();
    }
    
    public void listDevices() {
    	// Incremented before each request, so the first call runs with index 1 and the retry runs
    	// with index 2.
    	index++;
        AC.bindMgr().listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>() {
            @Override
            public void success(List<ACUserDevice> acUserDevices) {
                if (acUserDevices != null) {
                    ArrayList<String> physicalIds = new ArrayList<>();
                    for (int i = 0; i < acUserDevices.size(); i++) {
                        physicalIds.add(acUserDevices.get(i).getPhysicalDeviceId());
                    }
                    // The device still being listed under this physical id means the reset did not
                    // take effect, so a timeout toast is shown and the user stays here.
                    if (physicalIds.contains(physicalId)) { // 设备中包含该mac地址
                        ToastUtils.showToast(context,getString(R.string.consume_aty_conn_timeout));
                        DialogUtils.closeDialog(dialog);
                    } else {  // 设备中不包含该mac地址
                        goToMain();
                    }
                }else {
                   // A null list is treated the same as the device being absent.
                   goToMain();
                }
            }
            @Override
            public void error(ACException e) {
                // Retries once; after the second failure a timeout toast is shown and the loading
                // dialog closes.
                if (index < 2) {
                    listDevices();
                } else {
                    ToastUtils.showToast(context,getString(R.string.consume_aty_conn_timeout));
                    DialogUtils.closeDialog(dialog);
                }
            }
        });
    }

    public class ReNameListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The name is read and trimmed before the button check, so cancel reads it too but
            // ignores it.
            String devName = et_name.getText().toString().trim();
            switch (view.getId()) {
                case R.id.tv_cancel:
                    nameDialog.dismiss();
                    break;
                case R.id.tv_confirm:
                    nameDialog.dismiss();
                    // DeviceUtils.renameDevice receives tv_devName along with the new name.
                    DeviceUtils.renameDevice(context,deviceId, devName,tv_devName,subdomain);
                    break;
            }
        }
    }
}
