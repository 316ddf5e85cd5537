/*
 * First step of both sign-up and password reset: it reads an email address and asks the account
 * service whether that address is already registered before it opens RegisterActivity2. The
 * IS_RESETPW extra picks the mode. In reset mode the agreement and privacy checkboxes are hidden,
 * and only a known address may go on. In sign-up mode both boxes must be ticked, and only an
 * unknown address may go on. All clicks go through onClick. The address read there is kept in
 * str_email for the check callbacks and for the next page.
 */
package com.obroto.iliferobot_784.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACException;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;
import com.obroto.iliferobot_784.utils.UserUtils;

/**
 * 用于注册，重置密码的第一个页面，用于判断邮箱地址是否存在
 */
public class RegisterActivity1 extends BaseActivity implements View.OnClickListener {

    private final String TAG = RegisterActivity1.class.getSimpleName();
    private Context context;
    private ImageView image_back;
    private Button bt_next;
    private RadioButton radioBt, radioBt_policy;
    private TextView tv_protocol, tv_policy, tv_title;
    /**
     * These flags track the two radio buttons. Each tap inverts the flag and sets the button from
     * it, which lets a second tap clear a RadioButton that would otherwise stay checked.
     */
    private boolean isChecked, isChecked_policy;
    private EditText et_email;

    /**
     * Stays false when the intent has no extras, which means sign-up mode.
     */
    private boolean isResetPw;//是否是重置密码
    private String str_email;//邮箱地址

    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initView();

        // The loading dialog is created after initView because context is assigned there.
        dialog = DialogUtils.createLoadingDialog_(context);
    }

    private void initView() {
        context = this;

        //重置密码
        Bundle bundle = this.getIntent().getExtras();
        if (null != bundle) {
            isResetPw = bundle.getBoolean("IS_RESETPW");
        }

        image_back = (ImageView) findViewById(R.id.image_back);
        et_email = (EditText) findViewById(R.id.tv_ssid);
        bt_next = (Button) findViewById(R.id.bt_next);
        radioBt = (RadioButton) findViewById(R.id.radioBt);
        radioBt_policy = (RadioButton) findViewById(R.id.radioBt_policy);
        tv_protocol = (TextView) findViewById(R.id.tv_protocol);
        tv_policy = (TextView) findViewById(R.id.tv_policy);
        tv_title = (TextView) findViewById(R.id.tv_title);

        // In reset mode the agreement controls are hidden, and onClick skips the checkbox test for
        // this mode.
        if (isResetPw) {
            radioBt.setChecked(false);
            radioBt_policy.setSelected(false);
            radioBt.setVisibility(View.GONE);//不需要显示协议
            radioBt_policy.setVisibility(View.GONE);
            tv_protocol.setVisibility(View.GONE);
            tv_policy.setVisibility(View.GONE);
            tv_title.setText(getString(R.string.register2_aty_reset_pw));
        }
        image_back.setOnClickListener(this);
        bt_next.setOnClickListener(this);
        radioBt.setOnClickListener(this);
        radioBt_policy.setOnClickListener(this);
        tv_protocol.setOnClickListener(this);
        tv_policy.setOnClickListener(this);
        // The flags start from the checked states given by the layout.
        isChecked = radioBt.isChecked();
        isChecked_policy = radioBt_policy.isChecked();
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.bt_next:
                // The address is read on each tap, so the callbacks and the next page use the text
                // from the latest tap.
                str_email = et_email.getText().toString();
                // The checks run in order: an invalid address stops everything, reset mode then
                // ignores the checkboxes, and sign-up needs both boxes ticked. For example, a
                // valid address with only the agreement box ticked gets the protocol toast.
                if (!UserUtils.isEmail(str_email)) {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_email_wrong));
                } else if (isResetPw) {
                    resetPw();
                } else if (isChecked_policy && isChecked) {
                    register();
                } else {
                    ToastUtils.showToast(context, getString(R.string.reg_aty_user_protocol));
                }
                break;
            case R.id.radioBt://同意用户协议
                // The button is set from the flag before the flag is inverted. For example, with
                // isChecked true the button becomes unchecked and the flag becomes false.
                radioBt.setChecked(!isChecked);
                isChecked = !isChecked;
                break;

            case R.id.tv_protocol://用户协议
                intent = new Intent(this, ProtocolActivity.class);
                intent.putExtra("isProtocol", true);
                startActivity(intent);
                break;

            case R.id.radioBt_policy://同意隐私政策
                radioBt_policy.setChecked(!isChecked_policy);
                isChecked_policy = !isChecked_policy;
                break;

            case R.id.tv_policy://隐私政策
                intent = new Intent(this, ProtocolActivity.class);
                startActivity(intent);
                break;

            default:
                break;
        }
    }

    /***************************************************************************************************************
     ********************************************* 账号注册 ************************************************************
     ***************************************************************************************************************/
    public void register() {
        // The loading dialog covers the checkExist request, and both callbacks dismiss it.
        dialog.show();
        ACAccountMgr accountMgr = AC.accountMgr();
        accountMgr.checkExist(str_email, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean exist) {//exist =true 则不能注册
                dialog.dismiss();
                // An existing address blocks sign-up. Only a new one opens RegisterActivity2 with
                // IS_RESETPW false.
                if (exist) {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_email_registered));
                } else {
                    Intent intent = new Intent(context, RegisterActivity2.class);
                    intent.putExtra("str_email", str_email);
                    intent.putExtra("IS_RESETPW", false);
                    startActivity(intent);
                }
            }

            @Override
            public void error(ACException e) {
                dialog.dismiss();
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }


    /***************************************************************************************************************
     ********************************************* 忘记密码 （重置密码） ************************************************************
     ***************************************************************************************************************/
    public void resetPw() {
        // The mirror of register: the same existence check, but with the opposite outcome.
        dialog.show();
        ACAccountMgr accountMgr = AC.accountMgr();
        accountMgr.checkExist(str_email, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean exist) {
                dialog.dismiss();
                // An unknown address cannot be reset. A known one opens RegisterActivity2 with
                // IS_RESETPW true.
                if (!exist) {
                    ToastUtils.showToast(context, getString(R.string.register1_aty_unknow_address));
                } else {//存在当邮箱地址存在才重置密码
                    Intent intent = new Intent(context, RegisterActivity2.class);
                    intent.putExtra("str_email", str_email);
                    intent.putExtra("IS_RESETPW", true);
                    startActivity(intent);
                }
            }

            @Override
            public void error(ACException e) {
                dialog.dismiss();
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });

    }

}
