package com.yw.acsh.mzzx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.yw.acsh.mzzx.R;
import com.yw.util.ApiRequest;
import com.yw.util.Application;
import com.yw.util.UserSettings;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: logs in, stores the user and the selected device, loads an account's device list,
 * then opens the tracking screen.
 */
public class Login extends Activity implements ApiRequest.ResponseListener {
    private EditText loginNameEdit;
    private EditText passwordEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        loginNameEdit = (EditText) findViewById(R.id.editText_loginName);
        passwordEdit = (EditText) findViewById(R.id.editText_password);
        loginNameEdit.setText(UserSettings.getInstance(this).getLoginName());
        findViewById(R.id.button_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ApiRequest request = new ApiRequest(Login.this, 0, true, "Login");
                HashMap<String, Object> postParams = new HashMap<String, Object>();
                postParams.put("LoginName", loginNameEdit.getText().toString().trim());
                postParams.put("Password", passwordEdit.getText().toString());
                request.setResponseListener(Login.this);
                request.execute(postParams);
            }
        });
    }

    private void requestDeviceList() {
        // The same request as DeviceList's, so the list is there before the tracking screen opens.
        ApiRequest request = new ApiRequest(this, 1, true, "GetDeviceList", true);
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("ID", UserSettings.getInstance(this).getUserId());
        map.put("PageNo", 1);
        map.put("PageCount", 999999);
        map.put("TypeID", 0);
        map.put("IsAll", true);
        map.put("Language", Locale.getDefault().toString());
        request.setResponseListener(this);
        request.execute(map);
    }

    @Override
    public void onResponse(String method, int id, String json) {
        UserSettings settings = UserSettings.getInstance(this);
        try {
            JSONObject result = new JSONObject(json);
            if (result.getInt("state") != 0) {
                Toast.makeText(this, id == 0 ? R.string.login_failed : R.string.getdataerror, Toast.LENGTH_LONG).show();
                return;
            }
            if (id == 0) {
                settings.setLoginName(loginNameEdit.getText().toString().trim());
                settings.setPassword(passwordEdit.getText().toString());
                settings.setUserId(result.getInt("userId"));
                settings.setUserType(result.getInt("userType"));
                settings.setLoginType(result.getInt("loginType"));
                settings.setUserName(result.getString("userName"));
                if (settings.getLoginType() == 0) {
                    requestDeviceList();
                    return;
                }
                // A device login has no device list: an earlier login's list must not stay.
                ((Application) getApplication()).setDeviceArray(null, null);
                settings.setSelectedDeviceId(result.getInt("deviceId"));
                settings.setSelectedDeviceName(result.getString("deviceName"));
                settings.setDeviceModel(result.getInt("model"));
                settings.setSerialNumber(result.getString("sn"));
            } else {
                JSONArray devices = result.getJSONArray("arr");
                ((Application) getApplication()).setDeviceArray(devices, json);
                // The selected device stays when this user has it; else the first one is selected.
                boolean found = false;
                for (int i = 0; i < devices.length(); i++) {
                    found |= devices.getJSONObject(i).getInt("id") == settings.getSelectedDeviceId();
                }
                if (!found && devices.length() > 0) {
                    JSONObject device = devices.getJSONObject(0);
                    settings.setSelectedDeviceId(device.getInt("id"));
                    settings.setSelectedDeviceName(device.getString("name"));
                    settings.setDeviceModel(device.getInt("model"));
                    settings.setSerialNumber(device.getString("sn"));
                }
            }
            startActivity(new Intent(this, DeviceTracking.class));
            finish();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
