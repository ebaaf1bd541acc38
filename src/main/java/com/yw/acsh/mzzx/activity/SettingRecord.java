/*
 * Pages through the command history of the selected device, 30 records per request. loadRecords
 * posts GetCommandList for pageNo. onResponse appends the returned rows to records and derives
 * totalPages from the server's total count. The scroll listener requests the next page when
 * scrolling stops with the last row visible. The loading flag prevents overlapping
 * scroll-triggered requests, and refresh empties the list and starts again at page 1.
 */
package com.yw.acsh.mzzx.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.acsh.mzzx.R;
import com.yw.util.ApiRequest;
import com.yw.util.UserSettings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类：SettingRecord
 * <p/>
 * 描述：指令记录
 */

public class SettingRecord extends Activity implements ApiRequest.ResponseListener {
    private ListView listView;
    private RecordAdapter adapter;
    private List<JSONObject> records;
    /**
     * 1-based. It is incremented before loadRecords runs, so it always names the page being
     * requested.
     */
    private int pageNo = 1;
    /**
     * Stays 0 until the first successful reply, so scroll paging cannot begin before that.
     */
    private int totalPages;
    private int loadedPage = -1;
    private int lastVisibleIndex;
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settingrecord);
        records = new LinkedList<JSONObject>();
        listView = (ListView) findViewById(R.id.listView);
        adapter = new RecordAdapter(this);
        listView.setAdapter(adapter);
        listView.setCacheColorHint(0);
        listView.setTextFilterEnabled(true);


        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // One past the last visible row. For example, first visible 20 and 10 visible
                // gives 30, which equals getCount when the list's last row is on screen.
                lastVisibleIndex = firstVisibleItem + visibleItemCount;
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        // All three conditions are required: the list has reached its end, more
                        // pages remain, and no request is in flight.
                        if (lastVisibleIndex == adapter.getCount() && pageNo < totalPages && !loading) {
                            pageNo++;
                            loadRecords();
                        }
                        break;
                }
            }
        });


        findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rows are cleared at once, and the list is told so. This path does not check
                // loading.
                records.clear();
                adapter.notifyDataSetChanged();
                pageNo = 1;
                loadRecords();
            }
        });
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadRecords();
    }

    private void loadRecords() {
        // Set before the request is sent and cleared at the top of onResponse, so any reply
        // unlocks paging.
        loading = true;
        ApiRequest request = new ApiRequest(this, 0, true, "GetCommandList");
        HashMap<String, Object> postParams = new HashMap<String, Object>();
        // The serial is sent empty; the device is identified by the DeviceID from UserSettings.
        postParams.put("SN", "");
        postParams.put("DeviceID", UserSettings.getInstance(this).getSelectedDeviceId());
        postParams.put("PageNo", pageNo);
        // The page size of 30 must match the 29/30 used in onResponse, otherwise totalPages is
        // miscounted.
        postParams.put("PageCount", 30);
        postParams.put("TimeZones", UserSettings.getInstance(this).getTimeZone());
        postParams.put("Language", Locale.getDefault().toString());
        request.setResponseListener(this);
        request.execute(postParams);
    }

    @Override
    public void onResponse(String method, int id, String json) {
        // Cleared before the id check and before parsing, so a reply with another id or a
        // malformed body still unlocks paging.
        loading = false;
        try {
            // Only the list request (id 0) is answered here.
            if (id != 0) return;

            JSONObject result = new JSONObject(json);
            int state = result.getInt("state");

            if (state == 0) {
                JSONArray orders = result.getJSONArray("commandArr");
                // Ceiling division by the page size. resSize 61 gives (61+29)/30 = 3 pages, 60
                // gives 2, and 0 gives 0.
                totalPages = (result.getInt("resSize") + 29) / 30;
                for (int i = 0, len = orders.length(); i < len; i++) {
                    JSONObject obj = orders.getJSONObject(i);
                    // Rows are appended, so pages accumulate in the order they were requested.
                    records.add(obj);
                }
                adapter.notifyDataSetChanged();
            } else if (state == 2002) {
                Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * 适配器：RecordAdapter
     */
    private class RecordAdapter extends BaseAdapter {
        private Context context;

        public RecordAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 名称  状态  下发时间  回执时间  指令内容
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout layout;
            // Rows are recycled. Every field is therefore set on each call, including clearing the
            // response time and hiding the command text, so no values carry over from an earlier
            // row.
            if (convertView == null) {
                layout = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.settingrecord_list_item,
                        parent, false);
            } else {
                layout = (RelativeLayout) convertView;
            }

            TextView name = (TextView) layout.findViewById(R.id.list_item_textView_Name);
            TextView statue = (TextView) layout.findViewById(R.id.list_item_textView_Status);
            TextView senttime = (TextView) layout.findViewById(R.id.list_item_textView_SendTime);
            TextView retime = (TextView) layout.findViewById(R.id.list_item_textView_ReTime);
            TextView command = (TextView) layout.findViewById(R.id.list_item_textView_Command);
            try {
                name.setText(records.get(position).getString("commandName"));
                senttime.setText(getResources().getString(R.string.sendtime) + ":"
                        + records.get(position).getString("sendDate"));
                if (records.get(position).getString("responseDate").length() > 0)
                    retime.setText(getResources().getString(R.string.responsetime) + ":"
                            + records.get(position).getString("responseDate"));
                else
                    retime.setText("");
                // Status is chosen by priority: responded first, then sent, then waiting to send.
                if (records.get(position).getInt("isResponse") == 1) {
                    statue.setText(R.string.commandsendsuccess);
                } else if (records.get(position).getInt("isSend") == 1) {
                    statue.setText(R.string.commandsending);
                } else {
                    statue.setText(R.string.commandwaitsend);
                }

                if (records.get(position).getString("responseText").length() > 0) {
                    command.setVisibility(View.VISIBLE);
                    command.setText(records.get(position).getString("responseText"));
                } else {
                    command.setVisibility(View.GONE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return layout;
        }

    }
}
