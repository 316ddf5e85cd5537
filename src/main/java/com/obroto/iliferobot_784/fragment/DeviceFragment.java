/*
 * Shows the signed-in user's bound devices in a swipe-to-refresh list, or an add button when
 * signed out or when nothing is bound. A list load refills the shared list mAcUserDevices, which
 * the adapter displays, then queues one status query per device on a thread pool. Replies come
 * back as Handler messages that set each device's status and redraw the list. The REFRESH_OVER
 * message ends the spinner and loading dialog after each load. initList first checks the profile's
 * account source, and tapping an online device saves its identifiers to preferences and opens the
 * map screen.
 */
package com.obroto.iliferobot_784.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.bradalin.service.ACObject;
import com.bradalin.service.ACUserDevice;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.activity.LoginActivity;
import com.obroto.iliferobot_784.activity.MapActivity;
import com.obroto.iliferobot_784.activity.SelectActivity_;
import com.obroto.iliferobot_784.activity.WifiActivity;
import com.obroto.iliferobot_784.adapter.DevListAdapter_new;
import com.obroto.iliferobot_784.ui.MyDialog;
import com.obroto.iliferobot_784.utils.BitmapUtils;
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.MyLog;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;
import com.obroto.iliferobot_784.utils.WifiUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DeviceFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {


    public static final String TAG = DeviceFragment.class.getSimpleName();
    private Button bt_add;
    private DevListAdapter_new adapter;
    private RecyclerView listView;
    /**
     * The adapter holds this same object as its data, so getDeviceList clears and refills it in
     * place rather than replacing it; it is also handed out through DeviceListener.
     */
    public List<ACUserDevice> mAcUserDevices;
    private Context context;
    private DeviceListener deviceListener;
    private TextView tv_notice;
    private RelativeLayout fgm_dev_relative;
    private Dialog dialog;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Built once per view; every status query sends this same message.
     */
    private ACDeviceMsg deviceMsg;
    public ThreadPoolExecutor poolExecutor;
    /**
     * What codes for handler messages: a status reply, a status error, and the end of a list load.
     */
    private final int TAG_SUCC = 1;
    private final int TAG_FAIL = 2;
    private final int REFRESH_OVER = 17;
    public final static String KEY_OWNER = "KEY_OWNER";
    public final static String KEY_SUBDOMAIN = "KEY_SUBDOMAIN";
    public final static String KEY_PHYSICALID = "KEY_PHYSICALID";
    public final static String KEY_DEVICEID = "KEY_DEVICEID";
    public final static String KEY_DEVNAME = "KEY_DEVNAME";
    /**
     * Static, so every instance shares it: onStop sets it and onResume clears it when the list
     * reloads; while it is set, status callbacks post nothing.
     */
    public static boolean isStop;

    /**
     * Created with no Looper argument, so it handles messages on the thread that built the
     * fragment; status callbacks reach the views only through it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TAG_SUCC:
                    String physicalDeviceId = (String) msg.obj;
                    boolean isOnline = false;
                    // arg1 holds the first reply byte, and any nonzero value counts as online: 1
                    // gives status 1, 0 gives status 0.
                    if (msg.arg1 != 0) {
                        isOnline = true;
                    }
                    // Null when the list was refilled without this device, so a late reply is
                    // dropped.
                    ACUserDevice device = getACUserDeviceById(physicalDeviceId);
                    if (device != null) {
                        device.setStatus(isOnline ? 1 : 0);
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case TAG_FAIL:
                    String devicePhysical = (String) msg.obj;
                    ACUserDevice device2 = getACUserDeviceById(devicePhysical);
                    if (device2 != null) {
                        int errorCode = msg.arg1;
                        // Only error code 3807 marks the device offline; any other error leaves
                        // its status as it was.
                        if (errorCode == 3807) {
                            device2.setStatus(0);
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case REFRESH_OVER:
                    // Sent after every load, whether it succeeded or failed, so the spinner and
                    // the loading dialog from initList or an unbind close here.
                    if (refreshLayout.isRefreshing()) {
                        refreshLayout.setRefreshing(false);
                    }
                    DialogUtils.closeDialog(dialog);
                    break;
                default:
                    break;
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's XML layout params are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.fragment_device, null);
        init(view);
        deviceMsg = new ACDeviceMsg(0x41, new byte[]{0});
        // Status queries run on 3 to 5 threads with a queue of 128. When all 5 threads are busy
        // and 128 tasks are already waiting, execute() throws RejectedExecutionException.
        // One pool serves every view the fragment creates.
        if (poolExecutor == null) {
            poolExecutor = new ThreadPoolExecutor(3, 5, 1, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(128));
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (PersonalFragment.isClick) {
            PersonalFragment.isClick = false;
        } else {
            /**
             * 若PersonalFragment的点击标志已置位，只清除标志；否则重新加载设备列表。
             */
            isStop = false;
            initList();
            // Both unsubscribe calls run only on the reload path, not when the click flag was set.
            AC.deviceDataMgr().unSubscribeAllProperty();
            AC.classDataMgr().unSubscribeAll();
        }
    }


    private void setListener() {
        refreshLayout.setOnRefreshListener(this);
        bt_add.setOnClickListener(this);
        //当绑定完设备以后 调用更新设备列表的方法
        PersonalFragment personalFragment = (PersonalFragment) getActivity()
                .getSupportFragmentManager().findFragmentByTag("PersonalFragment");
        if (personalFragment != null) {
            personalFragment.setBindSucListener(new PersonalFragment.BindSucListener() {
                @Override
                public void bindSuc() {
                    MyLog.e(TAG, "setListener = getDeviceList()");
                    getDeviceList();
                }
            });
        }
    }

    private void init(View view) {
        // The activity serves as Context for the dialog, toasts, preferences and adapter; init
        // runs from onCreateView, so the fragment is attached.
        context = getActivity();
        dialog = DialogUtils.createLoadingDialog_(context);
        mAcUserDevices = new ArrayList<>();
        tv_notice = (TextView) view.findViewById(R.id.tv_notice);
        bt_add = (Button) view.findViewById(R.id.bt_add);
        listView = (RecyclerView) view.findViewById(R.id.listView);
        //初始化adapter,把Context和设备列表放到adapter中管理
        adapter = new DevListAdapter_new(context, mAcUserDevices);
        adapter.setOnClickListener(new DevListAdapter_new.OnClickListener() {
            @Override
            public void onMenuClick(int position) {
                // On success the dialog closes through REFRESH_OVER after getDeviceList; on error
                // it is closed directly.
                dialog.show();
                // position indexes mAcUserDevices, which is the adapter's list, so it matches the
                // tapped row unless the list was refilled in between.
                AC.bindMgr().unbindDevice(mAcUserDevices.get(position).getSubDomain(), mAcUserDevices.get(position).deviceId, new VoidCallback() {
                    @Override
                    public void success() {
                        getDeviceList();
                        ToastUtils.showToast(context, getString(R.string.device_fragment_unbind_suc));
                    }

                    @Override
                    public void error(ACException e) {
                        MyLog.e(TAG, "unbindDevice e.toString = " + e.toString());
                        ToastUtils.showToast(context, getString(R.string.dev_fgm_unbind_fail));
                        DialogUtils.closeDialog(dialog);
                    }
                });
            }

            @Override
            public void onContentClick(int position) {
                // An online device's fields go under the public KEY_ constants before MapActivity
                // starts; an offline device gets the offline dialog instead.
                if (isDevOnline(mAcUserDevices, position)) {
                    SpUtils.saveString(context, KEY_PHYSICALID, mAcUserDevices.get(position).getPhysicalDeviceId());
                    SpUtils.saveString(context, KEY_SUBDOMAIN, mAcUserDevices.get(position).getSubDomain());
                    SpUtils.saveString(context, KEY_DEVNAME, mAcUserDevices.get(position).getName());
                    SpUtils.saveLong(context, KEY_DEVICEID, mAcUserDevices.get(position).getDeviceId());
                    SpUtils.saveLong(context, KEY_OWNER, mAcUserDevices.get(position).getOwner());
                    Intent intent = new Intent(getActivity(), MapActivity.class);
                    startActivity(intent);
                } else {
                    showOfflineDialog();
                }
            }
        });
        listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        listView.setAdapter(adapter);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Any scroll state change clears the adapter's open row menu.
                adapter.setScrollingMenu(null);
            }
        });
        fgm_dev_relative = (RelativeLayout) view.findViewById(R.id.fgm_dev_relative);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refreshLayout);
        refreshLayout.setColorSchemeColors(getResources().getColor(android.R.color.holo_blue_bright),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_orange_light),
                getResources().getColor(android.R.color.holo_red_light));

        Bitmap bm = BitmapUtils.compressBitmap(context, R.drawable.main_aty_list_bg, 2);
        fgm_dev_relative.setBackground(new BitmapDrawable(getResources(), bm));
        setListener();
    }

    // 设备离线时的对话框
    private void showOfflineDialog() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        View view = LayoutInflater.from(context).inflate(R.layout.offline_dialog, null);
        // This local dialog shadows the loading-dialog field, which stays untouched.
        Dialog dialog = new MyDialog(screenWidth, screenHeight, context, 300, Gravity.NO_GRAVITY, view, R.style.OfflineDialogStyle);
        initOfflineView(view, dialog);
        dialog.show();
    }

    private void initOfflineView(View view, final Dialog dialog) {
        RelativeLayout tv_ok = (RelativeLayout) view.findViewById(R.id.rl_ok);
        tv_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    // 初始化设备列表页面
    public void initList() {
        if (!AC.accountMgr().isLogin()) { // 如果没有登录
            showButton();
        } else {
            // Closed by REFRESH_OVER once getDeviceList finishes, or directly when the account is
            // rejected.
            dialog.show();
            AC.accountMgr().getUserProfile(new PayloadCallback<ACObject>() {
                @Override
                public void success(ACObject acObject) {
                    // getString returns null when the profile has no account_src field; such an
                    // account counts as any other source.
                    final String account_src = acObject.getString("account_src");
                    // Three outcomes: the first pair of sources is rejected with logout; the
                    // second pair loads the list directly; any other value is rewritten first and
                    // then the list loads.
                    if (!"Cleaner1080".equals(account_src) && !"medion".equals(account_src)) {
                        if (!"lidl".equals(account_src) && !"ilife".equals(account_src)) { // 如果不是厂家账号
                            HashMap<String, Object> hashMap = acObject.getObjectData(); // 获取用户信息
                            // Overwrites account_src in the profile data; the list loads whether
                            // saving succeeds or fails.
                            hashMap.put("account_src", "lidl");
                            acObject.setObjectData(hashMap);
                            AC.accountMgr().setUserProfile(acObject, new VoidCallback() {
                                @Override
                                public void success() {
                                    getDeviceList();
                                }

                                @Override
                                public void error(ACException e) {
                                    getDeviceList();
                                }
                            });
                        } else { // 是lidl或ilife的账号 直接去设备列表
                            getDeviceList();
                        }
                    } else { // 不支持的账号来源，退出登录

                        DialogUtils.closeDialog(dialog);
                        ToastUtils.showToast(context, getString(R.string.login_aty_account_no));
                        AC.accountMgr().logout();
                        Intent i = new Intent(context, LoginActivity.class);
                        startActivity(i);
                    }
                }

                @Override
                public void error(ACException e) {
                    // A failed profile read still loads the list, with no source check.
                    getDeviceList();
                }

            });

        }
    }

    /**
     * Only status 0 means offline; any other value counts as online. A position outside the list
     * throws IndexOutOfBoundsException.
     */
    public boolean isDevOnline(List<ACUserDevice> mAcUserDevices, int position) {
        if (mAcUserDevices.get(position).getStatus() == 0) {
            return false;
        }
        return true;
    }

    public void showList() {
        DialogUtils.closeDialog(dialog);
        bt_add.setVisibility(View.GONE);
        tv_notice.setVisibility(View.GONE);
        refreshLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.VISIBLE);
        adapter.notifyDataSetChanged();
        // Every load queues one query per device, so repeated refreshes add to the pool's queue;
        // results arrive later as TAG_SUCC or TAG_FAIL messages.
        for (int i = 0; i < mAcUserDevices.size(); i++) {
            // The device is taken when the task is queued, since getDeviceList can clear and
            // refill the list before a pool thread runs it.
            final ACUserDevice device = mAcUserDevices.get(i);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    getDeviceStatus(deviceMsg, device.physicalDeviceId, device.subDomain);
                }
            };
            poolExecutor.execute(runnable);
        }

    }


    /**
     * The empty state, used both when signed out and when a load returns no devices.
     */
    public void showButton() {
        DialogUtils.closeDialog(dialog);
        refreshLayout.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        bt_add.setVisibility(View.VISIBLE);
        tv_notice.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRefresh() {
        getDeviceList();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.bt_add:
                if (!AC.accountMgr().isLogin()) {// 账号没有登陆,先登陆账号
                    intent = new Intent(getActivity(), LoginActivity.class);
                    startActivity(intent);
                } else if (WifiUtils.isWifiConnected(context)) {// 账号已经登陆,判断wifi是否连接了,如果连接了就直接去连接设备
                    intent = new Intent(getActivity(), SelectActivity_.class);
                    startActivity(intent);
                } else {// 账号已经登陆但是wifi没有连接,就去连接wifi
                    intent = new Intent(getActivity(), WifiActivity.class);
                    startActivity(intent);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // From here until onResume reloads, status callbacks stop posting to the handler.
        isStop = true;
    }

    public void getDeviceList() {
        AC.bindMgr().listDevicesWithStatus(new PayloadCallback<List<ACUserDevice>>() {
            @Override
            public void success(List<ACUserDevice> acUserDevices) {
                // Cleared in place so the adapter, which holds this list, sees the new contents.
                mAcUserDevices.clear();
                if (acUserDevices.size() == 0) { // 一个都没有
                    showButton();
                } else { //有多少个都加进去
                    for (int i = 0; i < acUserDevices.size(); i++) {
                        mAcUserDevices.add(acUserDevices.get(i));
                    }
                    showList();
                }
                // Sent on both paths, so the spinner and dialog end however the load went.
                handler.sendEmptyMessage(REFRESH_OVER); //结束刷新
                // deviceListener must be set through setDeviceChangeListener before a load
                // succeeds, or this line throws NullPointerException; it receives the fragment's
                // live list object.
                deviceListener.deviceListChange(mAcUserDevices);
            }

            @Override
            public void error(ACException e) {
                // On failure the old list and its views stay as they were.
                handler.sendEmptyMessage(REFRESH_OVER); // 结束刷新
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Notified after each successful load with the same list object the adapter shows.
     */
    public interface DeviceListener {
        void deviceListChange(List<ACUserDevice> deviceList);
    }


    public void getDeviceStatus(ACDeviceMsg deviceMsg, final String physicalDeviceId, String subdomain) {
        // The message goes through the cloud only. The callback captures the physical id so the
        // reply can be tied back to its device.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalDeviceId, deviceMsg, AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
            @Override
            public void success(ACDeviceMsg acDeviceMsg) {
                MyLog.e(TAG, "getDeviceStatus  success" + acDeviceMsg.getContent()[0]);
                // Replies that arrive after onStop are dropped, so a device's status can stay
                // stale until the next load.
                if (!isStop) {
                    Message msg = Message.obtain();
                    // The first byte is widened to int for arg1; sign extension keeps a negative
                    // byte nonzero, so it also counts as online.
                    msg.arg1 = acDeviceMsg.getContent()[0];
                    msg.obj = physicalDeviceId;
                    msg.what = TAG_SUCC;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void error(ACException e) {
                if (!isStop) {
                    Message msg = Message.obtain();
                    // The error code travels as arg1; in the handler only 3807 changes the status.
                    msg.arg1 = e.getErrorCode();
                    msg.obj = physicalDeviceId;
                    msg.what = TAG_FAIL;
                    handler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * A linear scan that returns the first device whose physical id equals the argument, or null
     * when none matches; equals is called on each device's id, so those ids must be non-null.
     */
    public ACUserDevice getACUserDeviceById(String physicalDeviceId) {
        ACUserDevice device = null;
        for (int i = 0; i < mAcUserDevices.size(); i++) {
            if (mAcUserDevices.get(i).physicalDeviceId.equals(physicalDeviceId)) {
                device = mAcUserDevices.get(i);
                break;
            }
        }
        return device;
    }

    /**
     * Replaces any earlier listener; getDeviceList calls it after each successful load.
     */
    public void setDeviceChangeListener(DeviceListener listener) {
        deviceListener = listener;
    }
}
