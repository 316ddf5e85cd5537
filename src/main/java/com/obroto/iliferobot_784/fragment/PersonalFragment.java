/*
 * Runs the personal tab. Each time the tab comes into view, through onResume or by being shown
 * again, the two labels are rebuilt from the SDK's login state and the stored account. A scan is
 * allowed only when signed in. It opens the scanner, and its result comes back in
 * onActivityResult. There it is sent to the cloud as a share code, and a successful bind is
 * reported to the BindSucListener. The public static isClick flag is the only state this fragment
 * shares beyond itself.
 */
package com.obroto.iliferobot_784.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.ACUserDevice;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.activity.LoginActivity;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;

/**
 * The personal tab: the signed-in account, binding a shared robot by scanning its share code,
 * and signing out (or in).
 */
public class PersonalFragment extends Fragment implements View.OnClickListener {
    /**
     * Set while the scanner is open, so that DeviceFragment does not reload on the way back.
     */
    public static boolean isClick;

    private TextView tv_account, tv_logout;
    /**
     * Optional: when it is null, a successful bind only shows the toast.
     */
    private BindSucListener bindSucListener;

    public interface BindSucListener {
        void bindSuc();
    }

    public void setBindSucListener(BindSucListener listener) {
        bindSucListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal, container, false);
        tv_account = (TextView) view.findViewById(R.id.tv_account);
        tv_logout = (TextView) view.findViewById(R.id.tv_logout);
        view.findViewById(R.id.rl_scan).setOnClickListener(this);
        tv_logout.setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so a return from LoginActivity shows the new login state.
        showAccount();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment that is shown again after being hidden gets no onResume, so the labels are
        // refreshed here as well.
        if (!hidden) {
            showAccount();
        }
    }

    private void showAccount() {
        boolean login = AC.accountMgr().isLogin();
        String account = SpUtils.getString(getActivity(), LoginActivity.KEY_ACCOUNT);
        // Three cases. Signed out shows the not-logged-in text. Signed in with no stored account
        // shows a generic logged-in text. Otherwise the stored account is shown.
        tv_account.setText(!login ? getString(R.string.per_fgm_not_login)
                : TextUtils.isEmpty(account) ? getString(R.string.per_fgm_login) : account);
        tv_logout.setText(login ? R.string.per_fgm_logout : R.string.per_fgm_to_login);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_scan:
                // Without a login, the login screen opens and no scan starts.
                if (!AC.accountMgr().isLogin()) {
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    return;
                }
                isClick = true;
                // forSupportFragment sends the scan result back to this fragment's
                // onActivityResult rather than to the activity's.
                IntentIntegrator.forSupportFragment(this).setOrientationLocked(false).initiateScan();
                break;
            case R.id.tv_logout:
                // The same key reads sign-in when signed out, and logout is still called in that
                // case before the login screen opens.
                AC.accountMgr().logout();
                startActivity(new Intent(getActivity(), LoginActivity.class));
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        // A null result means the request was not a scan. An empty result, for example a cancelled
        // scan, is also passed on to the default handling.
        if (result == null || TextUtils.isEmpty(result.getContents())) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        AC.bindMgr().bindDeviceWithShareCode(result.getContents(), new PayloadCallback<ACUserDevice>() {
            @Override
            public void success(ACUserDevice userDevice) {
                ToastUtils.showToast(getActivity(), getString(R.string.add_aty_bind_suc));
                if (bindSucListener != null) {
                    bindSucListener.bindSuc();
                }
            }

            @Override
            public void error(ACException e) {
                ToastUtils.showToast(getActivity(), getString(R.string.main_aty_bind_fail));
            }
        });
    }
}
