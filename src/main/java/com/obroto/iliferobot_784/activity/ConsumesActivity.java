/*
 * Shows the wear levels of five consumables (side, roll, filter, rag and battery) as horizontal
 * progress bars and lets the user reset each one. On creation it reads the saved subdomain and
 * physical id and sends a message with code 0x44. The one callback in sendToDeviceWithOption fills
 * all five bars from that reply. A long press on a row opens a confirm dialog and records the row
 * in curTag. Confirming sends a 0x4B message built by getAcDeviceMsg, and a 0x4B reply sets the
 * bar named by curTag to 100.
 */
package com.obroto.iliferobot_784.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.fragment.DeviceFragment;
import com.obroto.iliferobot_784.ui.HorProgressBar;
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;

public class ConsumesActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {
    private final String TAG = ConsumesActivity.class.getSimpleName();
    private ImageView image_back;
    private HorProgressBar pb_side, pb_roll, pb_filter, pb_rag, pb_battery;
    private RelativeLayout rl_side, rl_roll, rl_filter, rl_rag, rl_battery;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Holds only the most recently shown reset dialog; MyListener dismisses through this field
     * rather than through its own view.
     */
    private AlertDialog dialog;
    private String subdomain;
    private String physicalId;
    /**
     * Tags naming which consumable a reset targets; in this class they are only compared against
     * each other in switches.
     */
    private final int TAG_SIDE = 17, TAG_ROLL = 18, TAG_FILTER = 19, TAG_RAG = 20, TAG_BATTERY = 21;
    /**
     * Tag of the row whose dialog was opened last. The success callback reads the value current
     * when a 0x4B reply arrives, not the one current when the request was sent.
     */
    private int curTag;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_consumes);
        // initView must come first: it sets context, which getAndSetData needs for the inflater
        // and the preferences.
        initView();
        getAndSetData();
    }

    private void getAndSetData() {
        inflater = LayoutInflater.from(context);
        // Kept in fields because sendToDeviceWithOption reads subdomain on every send and the
        // confirm handler reuses physicalId.
        subdomain = SpUtils.getString(context, DeviceFragment.KEY_SUBDOMAIN);
        physicalId = SpUtils.getString(context, DeviceFragment.KEY_PHYSICALID);
        // Code 0x44 with one zero byte of content; the reply with the same code carries the five
        // levels at content indices 2 to 6.
        ACDeviceMsg deviceMsg = new ACDeviceMsg(0x44, new byte[]{0x00});
        sendToDeviceWithOption(deviceMsg, physicalId);
    }

    private void initView() {
        context = this;
        pb_side = (HorProgressBar) findViewById(R.id.pb_side);
        pb_roll = (HorProgressBar) findViewById(R.id.pb_roll);
        pb_filter = (HorProgressBar) findViewById(R.id.pb_filter);
        pb_rag = (HorProgressBar) findViewById(R.id.pb_rag);
        pb_battery = (HorProgressBar) findViewById(R.id.pb_battery);
        image_back = (ImageView) findViewById(R.id.image_back);
        rl_side = (RelativeLayout) findViewById(R.id.rl_side);
        rl_roll = (RelativeLayout) findViewById(R.id.rl_roll);
        rl_filter = (RelativeLayout) findViewById(R.id.rl_filter);
        rl_rag = (RelativeLayout) findViewById(R.id.rl_rag);
        rl_battery = (RelativeLayout) findViewById(R.id.rl_battery);
        // 设置监听

        setListener();

    }

    /**
     * Only the back arrow reacts to taps; the five rows react only to long presses, so a plain tap
     * on a row does nothing.
     */
    private void setListener() {
        image_back.setOnClickListener(this);
        rl_side.setOnLongClickListener(this);
        rl_roll.setOnLongClickListener(this);
        rl_filter.setOnLongClickListener(this);
        rl_rag.setOnLongClickListener(this);
        rl_battery.setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Each branch inflates a fresh copy of the shared dialog layout, shows it, wires its
        // buttons to the row's tag and then records that tag in curTag.
        switch (v.getId()) {
            case R.id.rl_side:
                View view_side = inflater.inflate(R.layout.dialog_delete, null);
                dialog = DialogUtils.showDialog(context, view_side);
                initResetView(view_side, getString(R.string.consume_aty_resetSide), TAG_SIDE);
                curTag = TAG_SIDE;
                break;
            case R.id.rl_roll:
                View view_roll = inflater.inflate(R.layout.dialog_delete, null);
                dialog = DialogUtils.showDialog(context, view_roll);
                initResetView(view_roll, getString(R.string.consume_aty_resetRoll), TAG_ROLL);
                curTag = TAG_ROLL;
                break;
            case R.id.rl_filter:
                View view_filter = inflater.inflate(R.layout.dialog_delete, null);
                dialog = DialogUtils.showDialog(context, view_filter);
                initResetView(view_filter, getString(R.string.consume_aty_resetFilter), TAG_FILTER);
                curTag = TAG_FILTER;
                break;
            case R.id.rl_rag:
                View view_rag = inflater.inflate(R.layout.dialog_delete, null);
                dialog = DialogUtils.showDialog(context, view_rag);
                initResetView(view_rag, getString(R.string.consume_aty_resetRag), TAG_RAG);
                curTag = TAG_RAG;
                break;
            case R.id.rl_battery:
                View view_battery = inflater.inflate(R.layout.dialog_delete, null);
                dialog = DialogUtils.showDialog(context, view_battery);
                initResetView(view_battery, getString(R.string.consume_aty_resetBattery), TAG_BATTERY);
                curTag = TAG_BATTERY;
                break;
        }
        // Returning true consumes the long press, so no click is delivered after it.
        return true;
    }

    /**
     * Each button gets its own MyListener carrying the tag; the listener tells cancel from confirm
     * by the clicked view's id.
     */
    public void initResetView(View view, String title, int tag) {
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        TextView tv_cancel = (TextView) view.findViewById(R.id.tv_dialog_cancel);
        TextView tv_confirm = (TextView) view.findViewById(R.id.tv_confirm);
        tv_title.setText(title);
        tv_cancel.setOnClickListener(new MyListener(tag));
        tv_confirm.setOnClickListener(new MyListener(tag));


    }
    /**
     * Sends the message to physicalDeviceId under the stored subdomain with the AC.ONLY_CLOUD
     * option. The same callback serves both the initial 0x44 read and every 0x4B reset, because it
     * branches on the reply's code.
     */
    public void sendToDeviceWithOption(ACDeviceMsg deviceMsg, String physicalDeviceId) {
        AC.bindMgr().sendToDeviceWithOption(subdomain,
                physicalDeviceId, deviceMsg, AC.ONLY_CLOUD,
                new PayloadCallback<ACDeviceMsg>() {

                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                        byte[] resp = deviceMsg.getContent();
                        // A reply whose code is neither 0x4B nor 0x44 changes nothing.
                        switch (deviceMsg.getCode()) {
                            case 0x4B:
                                ToastUtils.showToast(context, getString(R.string.consume_aty_reset_done));
                                // Which bar reached 100 is decided by curTag, since the reply
                                // itself is not inspected here.
                                switch (curTag){
                                    case TAG_SIDE:
                                        pb_side.setProgress(100);
                                        break;
                                    case TAG_ROLL:
                                        pb_roll.setProgress(100);
                                        break;
                                    case TAG_FILTER:
                                        pb_filter.setProgress(100);
                                        break;
                                    case TAG_RAG:
                                        pb_rag.setProgress(100);
                                        break;
                                    case TAG_BATTERY:
                                        pb_battery.setProgress(100);
                                        break;

                                }
                                break;
                            case 0x44:
                                // Content bytes 2 to 6 map to side, roll, filter, rag and battery
                                // in that order; bytes 0 and 1 are not read. Example: content {a,
                                // b, 80, 60, 90, 40, 100} gives side 80, roll 60, filter 90, rag
                                // 40 and battery 100.
                                pb_side.setProgress(resp[2]);
                                pb_roll.setProgress(resp[3]);
                                pb_filter.setProgress(resp[4]);
                                pb_rag.setProgress(resp[5]);
                                pb_battery.setProgress(resp[6]);
                                break;
                        }

                    }

                    @Override
                    public void error(ACException e) {
                        // A failure of either request only shows a toast with the error code; the
                        // bars keep whatever values they had.
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                });
    }
    /**
     * Builds the five-byte 0x4B payload with a single 1 in the slot for the tag, from side at
     * index 0 through battery at index 4. For TAG_FILTER that is {0,0,1,0,0}. A tag outside the
     * five leaves the result null.
     */
    public  ACDeviceMsg getAcDeviceMsg(int tag){
        ACDeviceMsg deviceMsg = null;
        switch (tag){
            case  TAG_SIDE:
                 deviceMsg = new ACDeviceMsg(0x4B, new byte[]{0x01,0x00,0x00,0x00,0x00});
                break;
            case TAG_ROLL:
                deviceMsg = new ACDeviceMsg(0x4B, new byte[]{0x00,0x01,0x00,0x00,0x00});
                break;
            case  TAG_FILTER:
                deviceMsg = new ACDeviceMsg(0x4B, new byte[]{0x00,0x00,0x01,0x00,0x00});
                break;
            case  TAG_RAG:
                deviceMsg = new ACDeviceMsg(0x4B, new byte[]{0x00,0x00,0x00,0x01,0x00});
                break;
            case  TAG_BATTERY:
                deviceMsg = new ACDeviceMsg(0x4B, new byte[]{0x00,0x00,0x00,0x00,0x01});
                break;
        }
        return deviceMsg;
    }
    /**
     * Click handler shared by a dialog's cancel and confirm buttons, bound to the consumable tag
     * it was created with.
     */
    public class MyListener implements View.OnClickListener {
        private int tag;

        public MyListener(int tag) {
            this.tag = tag;
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.tv_dialog_cancel:
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    break;
                case R.id.tv_confirm:
                   // The dialog closes before the request goes out, so it is gone whether or not
                   // the reset later succeeds. The payload uses this listener's tag, while the
                   // reply handler uses curTag.
                   dialog.dismiss();
                    sendToDeviceWithOption(getAcDeviceMsg(tag), physicalId);
                    break;
            }
        }
    }
}
