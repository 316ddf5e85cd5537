/*
 * Lists device names from a string-array resource in a RecyclerView backed by TypeAdapter, and
 * handles taps on its items. A tap stores a subdomain string and a fixed numeric id through
 * SpUtils, then opens ApGuideActivity. Because those values go to storage and not into the Intent,
 * the next screen gets no extras from here.
 */
package com.obroto.iliferobot_784.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.adapter.TypeAdapter;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.utils.SpUtils;

public class SelectActivity_ extends BaseActivity {

    /**
     * These keys are public so that other classes can read back what this screen saves through
     * SpUtils.
     */
    public static final String KEY_SUBDOMAIN="KEY_SUBDOMAIN";
    public static final String KEY_SUBDOMAIN_ID="KEY_SUBDOMAIN_ID";


    private RecyclerView recyclerView;
    private TypeAdapter adapter;
    private Context context;
    private String[] deviceNames;

    private String[] subdomains;

    private ImageView image_back;

    private Intent intent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_);

        // initData has to run first, because initView builds the adapter from deviceNames.
        initData();
        initView();
    }

    public void initData() {
        deviceNames = getResources().getStringArray(R.array.device_name);

        subdomains = new String[]{
                "ilifex785ai"
        };
    }

    private void initView() {
        context = this;
        adapter = new TypeAdapter(context, deviceNames);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);

        image_back = (ImageView)findViewById(R.id.image_back);
        // 返回按钮响应事件
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        adapter.setContentClickListener(new TypeAdapter. OnContentClickListener() {
            @Override
            public void onContentClick(int position) {
                // The Intent is created on the first tap and reused on later taps, since it
                // carries no per-item data.
                if (intent==null)
                    intent=new Intent(SelectActivity_.this, ApGuideActivity.class);
                // The tapped position indexes subdomains directly, so it must be within that
                // array, which holds a single entry.
                SpUtils.saveString(context,KEY_SUBDOMAIN,subdomains[position]);

                SpUtils.saveLong(context,KEY_SUBDOMAIN_ID,6462);
                startActivity(intent);
            }
        });
    }
}
