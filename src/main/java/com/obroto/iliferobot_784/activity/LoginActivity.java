/*
 * Reads an e-mail and a password from the form, checks them locally, then signs in through
 * AC.accountMgr; on success it remembers the e-mail and replaces itself with MainActivity, and on
 * failure it toasts the error code. Sign-up and password reset both open RegisterActivity1, told
 * apart by an IS_RESETPW extra.
 */
package com.obroto.iliferobot_784.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserInfo;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;
import com.obroto.iliferobot_784.utils.UserUtils;

/**
 * Signs in with e-mail and password, and leads to sign-up and to a forgotten password.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Preference key of the last e-mail that signed in, read back to prefill the form.
     */
    public static final String KEY_ACCOUNT = "KEY_ACCOUNT";

    private Context context;
    private EditText et_email, et_pass;
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this;
        dialog = DialogUtils.createLoadingDialog_(context);
        et_email = (EditText) findViewById(R.id.et_email);
        et_pass = (EditText) findViewById(R.id.et_pass);
        // Prefills the e-mail from the last successful login, so the user only types the password.
        et_email.setText(SpUtils.getString(context, KEY_ACCOUNT));
        ImageView image_back = (ImageView) findViewById(R.id.image_back);
        Button bt_login = (Button) findViewById(R.id.bt_login);
        TextView tv_register = (TextView) findViewById(R.id.tv_register);
        TextView tv_forget = (TextView) findViewById(R.id.tv_forget);
        image_back.setOnClickListener(this);
        bt_login.setOnClickListener(this);
        tv_register.setOnClickListener(this);
        tv_forget.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.bt_login:
                // The e-mail is trimmed but the password is sent as typed, so spaces in it count.
                login(et_email.getText().toString().trim(), et_pass.getText().toString());
                break;
            case R.id.tv_register:
                startActivity(new Intent(context, RegisterActivity1.class));
                break;
            case R.id.tv_forget:
                Intent intent = new Intent(context, RegisterActivity1.class);
                // Same screen as sign-up; this boolean extra switches it to password reset.
                intent.putExtra("IS_RESETPW", true);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void login(final String email, String password) {
        // Checks stop at the first failure: a bad e-mail is reported before an empty password, and
        // no request is sent until both pass.
        if (!UserUtils.isEmail(email)) {
            ToastUtils.showToast(context, getString(R.string.register1_aty_email_wrong));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showToast(context, getString(R.string.add_aty_input_pw));
            return;
        }
        // Shown only after validation, so a rejected form never opens the dialog; both callbacks
        // close it.
        dialog.show();
        AC.accountMgr().login(email, password, new PayloadCallback<ACUserInfo>() {
            @Override
            public void success(ACUserInfo userInfo) {
                DialogUtils.closeDialog(dialog);
                // Saved only after the server accepts the login, so a failed attempt leaves the
                // prefilled value unchanged.
                SpUtils.saveString(context, KEY_ACCOUNT, email);
                startActivity(new Intent(context, MainActivity.class));
                // Finishing after starting MainActivity takes the login screen off the back stack.
                finish();
            }

            @Override
            public void error(ACException e) {
                DialogUtils.closeDialog(dialog);
                ToastUtils.showErrorToast(context, e.getErrorCode());
            }
        });
    }
}
