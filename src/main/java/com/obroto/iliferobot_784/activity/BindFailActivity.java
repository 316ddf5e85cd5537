/*
 * Shows the pairing-failure screen with back, retry and home buttons, all handled by onClick,
 * which closes this screen in every case.
 */
package com.obroto.iliferobot_784.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;

/**
 * Pairing failed: retry goes back to the Wi-Fi form, home to the main screen.
 */
public class BindFailActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_fail);
        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.bt_retry).setOnClickListener(this);
        findViewById(R.id.bt_home).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only home starts MainActivity, with CLEAR_TOP so activities above an existing
        // MainActivity in the task are closed; back and retry just finish and return to the
        // previous screen.
        if (v.getId() == R.id.bt_home) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        finish();
    }
}
