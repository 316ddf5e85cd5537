/*
 * Builds a full-screen popup from popup_control and wires all its keys in the constructor, so it
 * is ready to show once created. Each direction key's touch listener sends one message on press
 * and one on release, both through send. Nothing repeats while a key is held. Cloud errors are
 * shown as toasts through ToastUtils, and success is ignored.
 */
package com.obroto.iliferobot_784.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACDeviceMsg;
import com.bradalin.service.ACException;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.utils.ToastUtils;

/**
 * The robot's remote control over a mask that covers the screen: while a direction key is held
 * the robot moves that way (message 0x45: 1 forward, 2 back, 3 left, 4 right), and it stops (0)
 * when the key is let go. Its close key or a tap on the mask closes it.
 */
public class PopupWindowWithMask extends PopupWindow {
    private static final int CODE_DIRECTION = 0x45;

    private final Context context;
    private final String physicalId;
    private final String subdomain;

    public PopupWindowWithMask(Context context, View parent, String physicalId, String subdomain) {
        // The final true makes the popup focusable, so it receives touches and the back key.
        super(LayoutInflater.from(context).inflate(R.layout.popup_control, (ViewGroup) parent, false),
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        this.context = context;
        this.physicalId = physicalId;
        this.subdomain = subdomain;
        // A fully transparent background, so only the layout's own views are seen. On older
        // platform versions, a PopupWindow without a background does not close on the back key.
        setBackgroundDrawable(new ColorDrawable(0));
        View content = getContentView();
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };
        content.findViewById(R.id.view_mask).setOnClickListener(close);
        content.findViewById(R.id.tv_close).setOnClickListener(close);
        setKey(content.findViewById(R.id.tv_forward), 1);
        setKey(content.findViewById(R.id.tv_backward), 2);
        setKey(content.findViewById(R.id.tv_left), 3);
        setKey(content.findViewById(R.id.tv_right), 4);
    }

    private void setKey(View key, final int direction) {
        key.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true for every action keeps the whole gesture on this key, so its UP
                // or CANCEL always arrives here and the stop is sent. A finger sliding off the key
                // sends nothing until it lifts.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Pressed state is set by hand: consuming the touch here means the view's
                        // own touch handling never runs.
                        v.setPressed(true);
                        send(direction);
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setPressed(false);
                        send(0);
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    private void send(int direction) {
        // The int is narrowed to a one-byte payload, which holds the codes 0 to 4 unchanged. For
        // example, a press on left sends {3} and its release sends {0}.
        AC.bindMgr().sendToDeviceWithOption(subdomain, physicalId, new ACDeviceMsg(CODE_DIRECTION, new byte[]{(byte) direction}),
                AC.ONLY_CLOUD, new PayloadCallback<ACDeviceMsg>() {
                    @Override
                    public void success(ACDeviceMsg deviceMsg) {
                    }

                    @Override
                    public void error(ACException e) {
                        // Failures of a move or a stop are only reported; a failed stop message is
                        // not resent.
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                });
    }
}
