/*
 * Second step of sign-up or password reset for the email passed from RegisterActivity1. It sends a
 * verification code to that address and then either registers the account or resets its password
 * with the code and the typed password. The IS_RESETPW extra picks the mode, the texts and the
 * preference key under which the last send time is stored. Resends are limited to one per three
 * minutes for each address and mode. The send time is saved in preferences, and when the page
 * opens the remaining time is worked out again, so the code button stays disabled until the
 * CountDownTimer finishes, even after the page is reopened. Both modes open MainActivity on
 * success.
 */
package com.obroto.iliferobot_784.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.cloudservice.VoidCallback;
import com.bradalin.service.ACAccountMgr;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserInfo;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.MyLog;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;
import com.obroto.iliferobot_784.utils.UserUtils;

/**
 * 用于设置密码
 */
public class RegisterActivity2 extends BaseActivity implements View.OnClickListener {

    public static final String KEY_SEND_TIME = "send_time";
    private final String TAG = RegisterActivity2.class.getSimpleName();
    private final int TAG_TICK = 1;
    private final int TAG_FINISH = 2;
    private Context context;
    private EditText et_code, et_pass;
    private TextView tv_gainCode, tv_title;
    private Button bt_register;
    private ImageView image_back;
    private ACAccountMgr accountMgr;
    /**
     * Stays null until a countdown starts, which is why every cancel first checks for null.
     */
    private CountDownTimer timer;//倒计时器；
    private String str_email, str_code, str_pass;
    private Dialog dialog;
    private boolean isResetPw;//是否是重置密码

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        initView();
    }

    private void initView() {
        context = this;
        dialog = DialogUtils.createLoadingDialog_(context);
        accountMgr = AC.accountMgr();
        image_back = (ImageView) findViewById(R.id.image_back);
        et_code = (EditText) findViewById(R.id.et_code);
        et_pass = (EditText) findViewById(R.id.et_pass);
        et_pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        tv_gainCode = (TextView) findViewById(R.id.tv_gainCode);
        tv_title = (TextView) findViewById(R.id.tv_title);
        bt_register = (Button) findViewById(R.id.bt_connect);

        image_back.setOnClickListener(this);
        tv_gainCode.setOnClickListener(this);
        bt_register.setOnClickListener(this);

        //重置密码
        Bundle bundle = this.getIntent().getExtras();
        if (null != bundle) {
            // str_email stays null when the extra is missing. The code button then does nothing,
            // because of the emptiness check in onClick.
            str_email = bundle.getString("str_email");
            isResetPw = bundle.getBoolean("IS_RESETPW");
        }

        //重置密码
        if (isResetPw) {
            bt_register.setText(getString(R.string.register2_aty_reset_pw));
            tv_title.setText(getString(R.string.register2_aty_reset_pw));
        }

        //判断是否多次获取验证码
        long time = 0;
        if (isResetPw) {
            // Reset mode and sign-up mode keep separate send times, so a code sent for one mode
            // does not lock the button in the other.
            time = SpUtils.getLong(context, str_email + "resetPw" + KEY_SEND_TIME);
        } else {
            time = SpUtils.getLong(context, str_email + "register" + KEY_SEND_TIME);
        }

        // Example: a code sent 50 s ago gives passTime 50000, which is below 180000. millsInFuture
        // is then 130000, so the button stays disabled for another 130 s.
        long passTime = System.currentTimeMillis() - time;//距离上次获取验证码过去的时间
        MyLog.e(TAG, "passTime = " + passTime / 1000);
        if (passTime < 3 * 60 * 1000) {//小于三分钟，获取剩余时间继续计时
            tv_gainCode.setText(getString(R.string.register2_aty_send));
            tv_gainCode.setClickable(false);
            // The blue background marks the disabled "sent" state, and onFinish restores the grey
            // one.
            tv_gainCode.setBackgroundColor(Color.parseColor("#1296db"));
            long millsInFuture = 3 * 60 * 1000 - passTime;
            MyLog.e(TAG, "millsInFuture = " + millsInFuture / 1000);
            initTimer(millsInFuture);
        }
    }

    //初始化计时器
    private void initTimer(long millsInFuture) {
        // The countdown ticks once a second, but onTick does nothing. Only onFinish matters: it
        // re-enables the code button.
        timer = new CountDownTimer(millsInFuture, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                tv_gainCode.setBackgroundColor(Color.parseColor("#F7F7F7"));
                tv_gainCode.setText(getString(R.string.register2_aty_obtain_code));
                tv_gainCode.setClickable(true);
            }
        };
        timer.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                // The timer is cancelled on back, destroy and back press so onFinish does not touch
                // views after the page is gone.
                if (null != timer)
                    timer.cancel();
                break;
            case R.id.bt_connect:
                // The code and password are trimmed, so input made only of spaces counts as empty.
                str_code = et_code.getText().toString().trim();
                str_pass = et_pass.getText().toString().trim();

                // Checks run in order: empty code, empty password, then the password rule in
                // UserUtils.checkPassword. Only input that passes all three reaches the service.
                if (TextUtils.isEmpty(str_code)) {
                    ToastUtils.showToast(context, getString(R.string.register2_aty_input_code));
                } else if (TextUtils.isEmpty(str_pass)) {
                    ToastUtils.showToast(context, getString(R.string.add_aty_input_pw));
                } else if (!UserUtils.checkPassword(str_pass)) {
                    ToastUtils.showToast(context, getString(R.string.reg_aty_error_char));
                } else {
                    // Sign-up first checks the code and then registers. Reset sends the code
                    // together with the new password in a single resetPassword call.
                    if (!isResetPw) {
                        checkVerifyCode(str_code);
                    } else {//重置密码
                        checkVerifyCode_(str_code);
                    }
                }

                break;
            case R.id.tv_gainCode://验证码
                if (!TextUtils.isEmpty(str_email)) {
                    getVerifyCode(str_email);
                }
                break;
            default:
                break;
        }
    }

    /***************************************************************************************************************
     ********************************************* 获取验证码 ************************************************************
     ***************************************************************************************************************/
    private void getVerifyCode(final String email) {
        // The loading dialog is shown before the request, and both callbacks close it.
        dialog.show();
        accountMgr.sendVerifyCode(email, 4, new VoidCallback() {
            @Override
            public void success() {
                DialogUtils.closeDialog(dialog);
                tv_gainCode.setBackgroundColor(Color.parseColor("#1296db"));
                tv_gainCode.setClickable(false);
                tv_gainCode.setText(getString(R.string.register2_aty_send));
                // The send time is saved only after a successful send, so a failed send does not
                // lock the button for three minutes.
                if (isResetPw) {
                    SpUtils.saveLong(context, email + "resetPw" + KEY_SEND_TIME, System.currentTimeMillis());
                } else {
                    SpUtils.saveLong(context, email + "register" + KEY_SEND_TIME, System.currentTimeMillis());
                }
                ToastUtils.showToast(context, getString(R.string.register2_aty_obtain_suc));
                // A new send gets the full 3 * 60 * 1000 ms countdown, matching the window checked
                // in initView.
                initTimer(3 * 60 * 1000);
            }

            @Override
            public void error(ACException e) {
                DialogUtils.closeDialog(dialog);
                ToastUtils.showToast(context, getString(R.string.rg_aty_gain_fail));
            }
        });
    }

    /***************************************************************************************************************
     ********************************************* checkVerifyCode ************************************************************
     ***************************************************************************************************************/
    public void checkVerifyCode(String verifyCode) {
        // Asks the service whether the code is valid for str_email. true leads to register();
        // false shows the wrong-code toast. No loading dialog is shown here.
        accountMgr.checkVerifyCode(str_email, verifyCode, new PayloadCallback<Boolean>() {
            @Override
            public void success(Boolean aBoolean) {
                if (aBoolean) {//成功,注册
                    register();
                } else {
                    ToastUtils.showToast(context, getString(R.string.register2_aty_code_wrong));
                }
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }

    /***************************************************************************************************************
     ********************************************* 重置密码 ************************************************************
     ***************************************************************************************************************/
    public void checkVerifyCode_(String verifyCode) {
        // In spite of its name, this method resets the password directly: resetPassword gets the
        // email, the new password and the code in one request.
        accountMgr.resetPassword(str_email, str_pass, verifyCode, new PayloadCallback<ACUserInfo>() {
            @Override
            public void success(ACUserInfo acUserInfo) {
                ToastUtils.showToast(context, getString(R.string.register2_aty_reset_suc));
                Intent intent = new Intent(RegisterActivity2.this, MainActivity.class);
                startActivity(intent);
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showToast(context, getString(R.string.register2_aty_reset_fail));
            }
        });

    }

    /***************************************************************************************************************
     ********************************************* 注册 ************************************************************
     ***************************************************************************************************************/
    public void register() {
        // Registers with the email, the password and the code, and passes empty strings for the
        // other two arguments. On success the email is saved under LoginActivity.KEY_ACCOUNT
        // before MainActivity opens.
        accountMgr.register(str_email, "", str_pass, "", str_code, new PayloadCallback<ACUserInfo>() {
            @Override
            public void success(ACUserInfo acUserInfo) {
                SpUtils.saveString(context, LoginActivity.KEY_ACCOUNT, str_email);
                Intent intent = new Intent(RegisterActivity2.this, MainActivity.class);
                startActivity(intent);
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showToast(context, getString(R.string.rg_aty_rg_fail));
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown keeps running while the page is stopped, e.g. to read the mail.
        if (null != timer)
            timer.cancel();
    }

    @Override
    public void onBackPressed() {
        // Cancelling before super.onBackPressed stops onFinish from touching the button's views
        // after the page closes.
        if (null != timer)
            timer.cancel();
        super.onBackPressed();
    }
}
