/*
 * Offers two Wi-Fi choices: one opens the system Wi-Fi settings and leaves this screen open, the
 * other moves on to SelectActivity_ and closes it; the back arrow just finishes.
 */
package com.obroto.iliferobot_784.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;

public class WifiActivity extends BaseActivity implements View.OnClickListener{

    private final String TAG = WifiActivity.class.getSimpleName();
    private TextView tv_unConn,tv_conned;
    private ImageView imageView,image_back;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi);
        initView();
    }

    private void initView() {
        imageView = (ImageView) findViewById(R.id.imageView);
        image_back = (ImageView) findViewById(R.id.image_back);
        tv_unConn = (TextView) findViewById(R.id.tv_unConn);
        tv_conned = (TextView) findViewById(R.id.tv_Conned);
        image_back.setOnClickListener(this);
        tv_unConn.setOnClickListener(this);
        tv_conned.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_back:
                finish();
                break;
            case R.id.tv_unConn:
                // This screen stays on the back stack, so returning from system settings lands
                // here again.
                Intent intent_ = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivity(intent_);
                break;
            case R.id.tv_Conned:
                Intent intent = new Intent(this,SelectActivity_.class);
                startActivity(intent);
                // Finishing here keeps back navigation from SelectActivity_ from returning to this
                // screen.
                finish();
                break;
        }
    }
}
