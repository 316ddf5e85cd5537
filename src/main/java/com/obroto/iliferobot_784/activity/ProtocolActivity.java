/*
 * Picks the title and body strings from one boolean extra and shows them on a plain text screen
 * whose back button just finishes.
 */
package com.obroto.iliferobot_784.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;

/**
 * Shows the user agreement (extra isProtocol true) or else the privacy policy.
 */
public class ProtocolActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol);
        // A missing extra defaults to false, so any caller that omits isProtocol gets the privacy
        // policy.
        boolean isProtocol = getIntent().getBooleanExtra("isProtocol", false);
        ((TextView) findViewById(R.id.tv_title)).setText(isProtocol ? R.string.protocol_title : R.string.policy_title);
        ((TextView) findViewById(R.id.tv_content)).setText(isProtocol ? R.string.protocol_text : R.string.policy_text);
        findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
