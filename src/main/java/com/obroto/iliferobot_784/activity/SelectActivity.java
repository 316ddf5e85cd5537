/*
 * Shows a screen of five tappable rows and a back image, and opens AddActivity with a subdomain
 * string that depends on which row was tapped. The activity itself is the single click listener
 * for all five rows, and onClick tells them apart by view id before passing the chosen string to
 * startAddActivity. The back image gets its own listener that only closes the screen.
 */
package com.obroto.iliferobot_784.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.base.BaseActivity;

public class SelectActivity extends BaseActivity implements View.OnClickListener{

    private final String TAG = SelectActivity.class.getSimpleName();

    private ImageView image_back;
    private RelativeLayout rl_x430;
    private RelativeLayout rl_x780;
    private RelativeLayout rl_x782;
    private RelativeLayout rl_x785;
    private RelativeLayout rl_x800;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select);

        // initView looks views up in the layout, so it must run after setContentView or every
        // findViewById returns null.
        initView();
    }

    private void initView() {
        image_back = (ImageView)findViewById(R.id.image_back);
        rl_x430 = (RelativeLayout)findViewById(R.id.rl_x430);
        rl_x780 = (RelativeLayout)findViewById(R.id.rl_x780);
        rl_x782 = (RelativeLayout)findViewById(R.id.rl_x782);
        rl_x785 = (RelativeLayout)findViewById(R.id.rl_x785);
        rl_x800 = (RelativeLayout)findViewById(R.id.rl_x800);

        // 返回按钮响应事件
        image_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // All five rows share this activity's onClick; their view ids decide the subdomain.
        rl_x430.setOnClickListener(this);
        rl_x780.setOnClickListener(this);
        rl_x782.setOnClickListener(this);
        rl_x785.setOnClickListener(this);
        rl_x800.setOnClickListener(this);
    }

    /**
     * 启动下一个界面
     * @param subdomain 请求地址的二级域名
     */
    public void startAddActivity(String subdomain){
        Intent intent = new Intent(SelectActivity.this, AddActivity.class);
        // The value travels as an Intent extra under the key "subdomain", so the receiving screen
        // has to read that same key.
        intent.putExtra("subdomain",subdomain);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // An id that matches none of the cases leaves subdomain empty, and startAddActivity still
        // runs with that empty string.
        String subdomain = "";
        switch (view.getId()){
            case R.id.rl_x430:
                subdomain = "zhiyitest";
                break;
            case R.id.rl_x780:
                subdomain = "ilifex780";
                break;
            case R.id.rl_x782:
                subdomain = "ilifex782";
                break;
            case R.id.rl_x785:
                subdomain = "ilifex785";
                break;
            case R.id.rl_x800:
                subdomain = "ilifex800";
                break;
            default:
                break;
        }
        startAddActivity(subdomain);
    }
}
