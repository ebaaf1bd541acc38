/*
 * Shows the logged-in user's account details. onCreate wires the back button and makes it visible
 * only when the intent carries a "from" extra, then calls loadUserInfo. loadUserInfo posts
 * GetUserInfoWZZX with the stored user id and time zone. Its listener fills eight text views when
 * state is 0, and otherwise shows the getdataerror toast.
 */
package com.yw.acsh.mzzx.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.acsh.mzzx.R;
import com.yw.util.ApiRequest;
import com.yw.util.UserSettings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类：UserInfo
 * <p/>
 * 描述：用户信息
 */

public class UserInfo extends Activity {
    boolean fromOtherScreen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.userinfo);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Any non-null "from" value counts, including an empty string.
        fromOtherScreen = getIntent().getStringExtra("from") != null;
        if (fromOtherScreen) {
            // Visibility is changed only here; otherwise the button keeps the visibility set in
            // the layout.
            findViewById(R.id.button_back).setVisibility(View.VISIBLE);
        }

        loadUserInfo();
    }

    private void loadUserInfo() {
        ApiRequest request = new ApiRequest(this, 1, getString(R.string.loading), "GetUserInfoWZZX");
        HashMap<String, Object> postParams = new HashMap<String, Object>();
        postParams.put("UserID", UserSettings.getInstance(this).getUserId());
        postParams.put("TimeZones", UserSettings.getInstance(this).getTimeZone());

        request.setResponseListener(new ApiRequest.ResponseListener() {
            @Override
            public void onResponse(String method, int id, String json) {
                try {
                    JSONObject result = new JSONObject(json);
                    int state = result.getInt("state");
                    // Only state 0 fills the views. Any other state shows the error toast and
                    // leaves the views unchanged.
                    if (state == 0) {
                        ((TextView) findViewById(R.id.textView_customername)).setText(result.getString("name"));
                        ((TextView) findViewById(R.id.textView_username)).setText(result.getString("loginName"));
                        ((TextView) findViewById(R.id.textView_contact)).setText(result.getString("contact"));
                        ((TextView) findViewById(R.id.textView_contactphone)).setText(result.getString("phone"));
                        ((TextView) findViewById(R.id.textView_email)).setText(result.getString("email"));
                        ((TextView) findViewById(R.id.textView_address)).setText(result.getString("address"));
                        ((TextView) findViewById(R.id.textView_deviceCount)).setText(result.getString("deviceCount"));
                        ((TextView) findViewById(R.id.textView_todayDeviceCount)).setText(result.getString("todayDeviceCount"));
                    } else {
                        Toast.makeText(UserInfo.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    // A parse failure or a missing key shows the same toast as a non-zero state.
                    // Views set before the missing key keep their new text.
                    e.printStackTrace();
                    Toast.makeText(UserInfo.this, R.string.getdataerror, Toast.LENGTH_LONG).show();
                }
            }
        });
        request.execute(postParams);
    }
}
