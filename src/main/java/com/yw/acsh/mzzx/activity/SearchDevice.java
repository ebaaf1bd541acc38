/*
 * Lets the user pick a device by searching a device list held in Application. onCreate copies that
 * JSON array once into allDevices. The search button fills filteredDevices, and the adapter
 * displays that list. Because filteredDevices starts empty, the list shows nothing until a search
 * matches. Tapping a row writes that device into UserSettings, broadcasts the "com.fw.gps.device"
 * action with its id and a fromSearch flag, and closes the screen.
 */
package com.yw.acsh.mzzx.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.acsh.mzzx.R;
import com.yw.util.Application;
import com.yw.util.UserSettings;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类：SearchDevice
 * <p/>
 * 描述：搜索车辆
 */

public class SearchDevice extends Activity implements View.OnClickListener {
    private Activity activity;
    private EditText searchInput;
    private ListView deviceList;
    /**
     * A snapshot taken once in onCreate. Changes made to the application's array afterwards are
     * not seen by this screen.
     */
    private List<Device> allDevices;
    /**
     * Shared by filterDevices, the adapter and the row click handler. A list position is always an
     * index into this list.
     */
    List<Device> filteredDevices = new ArrayList<Device>();
    private DeviceAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_device);
        activity = this;
        findViewById(R.id.btn_search).setOnClickListener(this);
        findViewById(R.id.button_back).setOnClickListener(this);
        searchInput = (EditText) findViewById(R.id.et_search);

        deviceList = (ListView) findViewById(R.id.lv);
        // Must run before the adapter and any search. After it, allDevices is never null, though
        // it is empty when no device array exists.
        loadDevices();
        adapter = new DeviceAdapter(activity);
        deviceList.setAdapter(adapter);

        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes filteredDevices, which is exactly what the adapter is
                // displaying.
                UserSettings.getInstance(SearchDevice.this).setSelectedDeviceId(filteredDevices.get(position).id);

                UserSettings.getInstance(SearchDevice.this).setSelectedDeviceName(filteredDevices.get(position).name);

                UserSettings.getInstance(SearchDevice.this).setSelectedSendCommand(filteredDevices.get(position).sendCommand);

                // 发送广播，通知所选设备ID
                Intent intent = new Intent();
                intent.setAction("com.fw.gps.device");
                intent.putExtra("deviceId", filteredDevices.get(position).id);
                intent.putExtra("fromSearch", true);
                // All three UserSettings writes happen before the broadcast is sent.
                sendBroadcast(intent);

                finish();
            }
        });
    }

    private void loadDevices() {
        try {
            allDevices = new ArrayList<Device>();
            if (Application.getDeviceArray() == null) return;

            // A JSONException on one entry ends the loop. Devices read before it stay in
            // allDevices; the rest are skipped.
            for (int i = 0; i < Application.getDeviceArray().length(); i++) {
                JSONObject deviceJson = Application.getDeviceArray().getJSONObject(i);
                Device device = new Device();
                device.id = deviceJson.getInt("id");
                device.sn = deviceJson.getString("sn");
                device.sendCommand = deviceJson.getString("sendCommand");
                device.name = deviceJson.getString("name");
                device.status = deviceJson.getString("status");
                allDevices.add(device);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    class Device {
        int id;
        String sn;
        String sendCommand;
        String name;
        String status;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                String keyword = searchInput.getText().toString().trim();
                // Blank or whitespace-only input is ignored, and the previous results stay on
                // screen.
                if (!TextUtils.isEmpty(keyword)) {
                    filterDevices(keyword);
                }
                break;
            case R.id.button_back:
                finish();
                break;
        }
    }

    void filterDevices(String keyword) {
        // Matching ignores case, using the default locale. The name matches on any substring, but
        // the serial must match exactly. For example, "ab" matches the name "Cab 1" but matches
        // only the serial "AB".
        keyword = keyword.toLowerCase();
        filteredDevices.clear();
        for (int i = 0; i < allDevices.size(); i++) {
            if (allDevices.get(i).name.toLowerCase().contains(keyword) || allDevices.get(i).sn.toLowerCase().equals(keyword)) {
                filteredDevices.add(allDevices.get(i));
            }
        }
        // An empty result still notifies the adapter below, so the list is cleared as well as the
        // toast being shown.
        if (filteredDevices.size() <= 0) {
            Toast.makeText(this, R.string.no_result, Toast.LENGTH_SHORT).show();
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * 适配器：DeviceAdapter
     */
    private class DeviceAdapter extends BaseAdapter {
        private Context context;

        public DeviceAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return filteredDevices.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A fresh row is inflated on every call, and the recycled view passed in is not
            // reused.
            DeviceViewHolder holder = new DeviceViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.search_device_item, parent, false);
            holder.nameView = (TextView) view.findViewById(R.id.tv_name);
            holder.statusView = (TextView) view.findViewById(R.id.tv_status);

            holder.nameView.setText(filteredDevices.get(position).name);

            String statusStr = "";
            int status = 0;
            // status is either "code" or "code-suffix". For example, "2-5min" gives code 2 and
            // suffix "5min", displayed as the stationary text followed by " 5min". A non-numeric
            // code throws NumberFormatException.
            if (filteredDevices.get(position).status.indexOf("-") >= 0) {
                String[] statusArray = filteredDevices.get(position).status.split("-");
                status = Integer.parseInt(statusArray[0]);
                if (statusArray.length > 1)
                    statusStr = statusArray[1];
            } else {
                status = Integer.valueOf(filteredDevices.get(position).status);
            }
            // Codes outside 0 to 4 match no case, so only the suffix (or an empty string) is
            // displayed.
            switch (status) {
                case 0:
                    statusStr = getResources().getString(R.string.notenabled) + " " + statusStr;
                    break;
                case 1:
                    statusStr = getResources().getString(R.string.movement) + " " + statusStr;
                    break;
                case 2:
                    statusStr = getResources().getString(R.string.stationary) + " " + statusStr;
                    break;
                case 3:
                    statusStr = getResources().getString(R.string.offline) + " " + statusStr;
                    break;
                case 4:
                    statusStr = getResources().getString(R.string.arrears) + " " + statusStr;
                    break;
            }
            holder.statusView.setText(statusStr);

            return view;
        }
    }

    class DeviceViewHolder {
        TextView nameView;
        TextView statusView;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // As elsewhere, Back finishes on key-down and the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
