/*
 * Fetches the bound robot's stored property records for the last 90 days, parses each JSON string
 * into a HistoryRecord and shows them in a ListView, with a loading dialog during the request and
 * an empty label when nothing came back. The sub domain and device id come from values stored in
 * SpUtils under DeviceFragment's keys, and the records list is shared with the adapter, so the
 * callback refills it in place and then notifies.
 */
package com.obroto.iliferobot_784.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bradalin.cloudservice.AC;
import com.bradalin.cloudservice.PayloadCallback;
import com.bradalin.service.ACException;
import com.bradalin.service.QueryOption;
import com.google.gson.Gson;
import com.obroto.iliferobot_784.R;
import com.obroto.iliferobot_784.adapter.HistoryAdapter;
import com.obroto.iliferobot_784.base.BaseActivity;
import com.obroto.iliferobot_784.entity.HistoryRecord;
import com.obroto.iliferobot_784.fragment.DeviceFragment;
import com.obroto.iliferobot_784.utils.DialogUtils;
import com.obroto.iliferobot_784.utils.SpUtils;
import com.obroto.iliferobot_784.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The robot's cleaning runs of the last 90 days, as the cloud stored them.
 */
public class HistoryActivity extends BaseActivity {
    private static final long DAYS = 90;

    private Context context;
    private final ArrayList<HistoryRecord> records = new ArrayList<>();
    private HistoryAdapter adapter;
    private TextView tv_empty;
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        context = this;
        dialog = DialogUtils.createLoadingDialog_(context);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        ListView listView = (ListView) findViewById(R.id.listView);
        adapter = new HistoryAdapter(context, records);
        listView.setAdapter(adapter);
        findViewById(R.id.image_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        loadHistory();
    }

    private void loadHistory() {
        dialog.show();
        // Seconds, not milliseconds: a clock of 1,700,000,000 s minus 90 × 86,400 = 7,776,000 s
        // gives 1,692,224,000.
        long since = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - TimeUnit.DAYS.toSeconds(DAYS);
        // An end of 0 and a limit of 0 leave the window open at the top and take every record, as
        // QueryOption defines them.
        AC.deviceDataMgr().fetchHistoryProperty(SpUtils.getString(context, DeviceFragment.KEY_SUBDOMAIN),
                SpUtils.getLong(context, DeviceFragment.KEY_DEVICEID), new QueryOption(since, 0, 0), new PayloadCallback<List<String>>() {
                    @Override
                    public void success(List<String> list) {
                        DialogUtils.closeDialog(dialog);
                        // Cleared first so that a repeated load replaces the rows instead of
                        // appending; a null list leaves the view empty.
                        records.clear();
                        if (list != null) {
                            Gson gson = new Gson();
                            for (String json : list) {
                                // Each string must be a JSON object matching HistoryRecord; Gson
                                // throws on malformed JSON, which ends the loop.
                                records.add(gson.fromJson(json, HistoryRecord.class));
                            }
                        }
                        adapter.notifyDataSetChanged();
                        tv_empty.setVisibility(records.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    public void error(ACException e) {
                        DialogUtils.closeDialog(dialog);
                        // On failure the previous records stay shown and only the error code is
                        // toasted.
                        ToastUtils.showErrorToast(context, e.getErrorCode());
                    }
                });
    }
}
