package com.obroto.iliferobot_784.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;

/**
 * How to put the robot in pairing mode; next goes on to the Wi-Fi form (AddActivity).
 */
public class ApGuideActivity extends BaseActivity implements View.OnClickListener {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_guide);
        findViewById(R.id.image_back).setOnClickListener(this);
        findViewById(R.id.bt_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both back and next close this screen. Next opens AddActivity first, so back from the
        // form skips this guide.
        if (v.getId() == R.id.bt_next) {
            startActivity(new Intent(this, AddActivity.class));
        }
        finish();
    }
}
