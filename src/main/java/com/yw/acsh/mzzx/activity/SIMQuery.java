/*
 * Shows the SIM card details of one tracker device, fetched from a pay service. The device comes
 * from the launching intent's "DeviceID" extra, or else from the device stored in UserSettings.
 * Each onResume posts a GetSIMInfo request. onResponse either parses the reply into simInfo and
 * fills the text views and the flow ring, or shows the server's message in their place. simInfo is
 * shared between the reply handler and the recharge button: Pay opens only after a successful
 * reply has set it, and it receives deviceId and the card number.
 */
package com.yw.acsh.mzzx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.yw.acsh.mzzx.R;
import com.yw.model.CircleBar;
import com.yw.model.SimInfo;
import com.yw.util.ApiRequest;
import com.yw.util.UserSettings;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类：SIMQuery
 * <p/>
 * 描述：SIM信息查询
 */

public class SIMQuery extends Activity implements View.OnClickListener, ApiRequest.ResponseListener {
    /**
     * Holds this activity so the request in loadSimInfo is built with the Activity as its context.
     */
    private SIMQuery activity;
    /**
     * True only until the first loadSimInfo call. It is passed into that first request only; every
     * later resume passes false.
     */
    private boolean firstLoad = true;
    ImageView operatorIcon;
    TextView operatorName;
    TextView simNo;
    TextView simState;
    TextView operatingState;
    TextView currentSetMeal;
    TextView totalFlow;
    TextView usedFlow;
    TextView serviceState;
    TextView serviceCycle;
    TextView serviceCycleLabel;
    TextView renewalDeadline;
    TextView remainingSms;
    TextView updateTime;
    TextView certification;
    TextView imsi;
    TextView iccid;
    TextView noResultText;
    /**
     * Non-null only after a reply with code 10000, and reset to null on any other code. Recharge
     * clicks do nothing while it is null.
     */
    SimInfo simInfo;
    private final int initialValue = 0;
    private CircleBar circleBar;
    int deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sim_query);
        activity = this;

        // -1 is the "no extra" sentinel. An intent that actually carries -1 is treated the same
        // way and falls back to the stored selected device.
        deviceId = getIntent().getIntExtra("DeviceID", -1);
        if (deviceId == -1) {
            deviceId = UserSettings.getInstance(this).getSelectedDeviceId();
        }

        findViewById(R.id.btn_left).setOnClickListener(this);
        findViewById(R.id.btn_recharge).setOnClickListener(this);

        operatorIcon = (ImageView) findViewById(R.id.iv_operator);
        operatorName = (TextView) findViewById(R.id.tv_operator);
        simNo = (TextView) findViewById(R.id.tv_SIM_No);
        simState = (TextView) findViewById(R.id.tv_SIM_state);
        operatingState = (TextView) findViewById(R.id.tv_operating_state);
        currentSetMeal = (TextView) findViewById(R.id.tv_current_set_meal);
        totalFlow = (TextView) findViewById(R.id.tv_total_flow);
        usedFlow = (TextView) findViewById(R.id.tv_used_flow);
        serviceState = (TextView) findViewById(R.id.tv_service_state);
        serviceCycle = (TextView) findViewById(R.id.tv_service_cycle);
        serviceCycleLabel = (TextView) findViewById(R.id.tv_s_c);
        renewalDeadline = (TextView) findViewById(R.id.tv_renewal_deadline);
        remainingSms = (TextView) findViewById(R.id.tv_remaining_SMS);
        updateTime = (TextView) findViewById(R.id.tv_update_time);
        certification = (TextView) findViewById(R.id.tv_certification);
        imsi = (TextView) findViewById(R.id.tv_IMSI);
        iccid = (TextView) findViewById(R.id.tv_ICCID);
        noResultText = (TextView) findViewById(R.id.tv_no_result);

        circleBar = (CircleBar) findViewById(R.id.circleBar);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Loading here rather than in onCreate re-fetches the data each time the screen returns to
        // the foreground, for example after coming back from Pay.
        loadSimInfo();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_left:
                finish();
                break;

            case R.id.btn_recharge:
                // Before a successful reply, or after a failed one, there is no card number to
                // hand to Pay, so the click is ignored.
                if (simInfo == null) return;
                Intent intentPayCard = new Intent(SIMQuery.this, Pay.class);
                intentPayCard.putExtra("DeviceID", deviceId);
                intentPayCard.putExtra("SIM", simInfo.cNo);
                startActivity(intentPayCard);
                break;
        }
    }

    /**
     * Posts the stored login and deviceId, the device that the Pay screen is also given.
     */
    private void loadSimInfo() {
        // The id 0 given here is the only id that onResponse acts on.
        ApiRequest request = new ApiRequest(activity, "https://pay.tracker.example/PayService.asmx", 0, firstLoad, "GetSIMInfo");
        HashMap<String, Object> postParams = new HashMap<>();

        postParams.put("loginName", UserSettings.getInstance(this).getLoginName());
        postParams.put("password", UserSettings.getInstance(this).getPassword());
        postParams.put("DeviceID", deviceId);

        request.setResponseListener(this);
        request.execute(postParams);
        // Cleared after execute, so only the very first request of this activity instance carries
        // true.
        firstLoad = false;
    }

    @Override
    public void onResponse(String method, int id, String json) {
        try {
            // Parsing comes before the id check, so an unparsable body is logged whatever the id.
            JSONObject result = new JSONObject(json);
            if (id != 0) return;

            // Only code 10000 counts as success. Any other code takes the else branch, which shows
            // the reply's "msg" text.
            int state = result.getInt("code");
            if (state == 10000) {
                // Each getX throws JSONException when its key is missing. The exception is caught
                // below before any view has changed, but simInfo already points to the partly
                // filled object.
                JSONObject data = result.getJSONObject("data");
                simInfo = new SimInfo();
                simInfo.cNo = data.getString("cNo");
                simInfo.iccid = data.getString("iccid");
                simInfo.imsi = data.getString("imsi");
                simInfo.imei = data.getString("imei");
                simInfo.soDate = data.getString("soDate");
                simInfo.cState = data.getString("cState");
                simInfo.lCycle = data.getString("lCycle");
                simInfo.mState = data.getString("mState");
                simInfo.rFlow = data.getDouble("rFlow");
                simInfo.oType = data.getString("oType");
                simInfo.tFlow = data.getDouble("tFlow");
                simInfo.sPName = data.getString("sPName");
                // These three keys are optional. When one is absent, its field is left unset here,
                // and the service-cycle choice below falls through to the next case.
                if (data.has("sPeriod")) {
                    simInfo.sPeriod = data.getString("sPeriod");
                }
                if (data.has("ePeriod")) {
                    simInfo.ePeriod = data.getString("ePeriod");
                }
                if (data.has("silEDate")) {
                    simInfo.silEDate = data.getString("silEDate");
                }
                simInfo.rDate = data.getString("rDate");
                simInfo.suspend = data.getString("suspend");
                simInfo.uFlow = data.getDouble("uFlow");
                simInfo.fPeriod = data.getString("fPeriod");
                simInfo.bOState = data.getString("bOState");
                simInfo.sPDate = data.getString("sPDate");
                simInfo.oRDate = data.getString("oRDate");
                simInfo.ntReason = data.getString("ntReason");
                simInfo.cNetNoRN = data.getString("cNetNoRN");
                simInfo.authState = data.getString("authState");
                simInfo.pASms = data.getInt("pASms");
                simInfo.pUSms = data.getInt("pUSms");
                simInfo.sPCode = data.getString("sPCode");
                simInfo.pULbs = data.getString("pULbs");
                simInfo.bNo = data.getString("bNo");
                simInfo.tEDate = data.getString("tEDate");
                simInfo.pALbs = data.getString("pALbs");
                simInfo.authType = data.getString("authType");
                // oType is compared with three string resources. If none matches, the operator
                // icon and name keep whatever they showed before.
                if (simInfo.oType.equals(getString(R.string.china_m))) {
                    operatorIcon.setImageResource(R.drawable.ic_mobile);
                    operatorName.setText(R.string.china_mobile);
                } else if (simInfo.oType.equals(getString(R.string.china_u))) {
                    operatorIcon.setImageResource(R.drawable.ic_unicom);
                    operatorName.setText(R.string.china_unicom);
                } else if (simInfo.oType.equals(getString(R.string.china_t))) {
                    operatorIcon.setImageResource(R.drawable.ic_telecom);
                    operatorName.setText(R.string.china_telecom);
                }
                simNo.setText(simInfo.cNo);
                simState.setText(simInfo.cState);
                operatingState.setText(simInfo.bOState);
                currentSetMeal.setText(simInfo.sPName);
                // The cast truncates, so a total of 1024.9 shows as "1024MB". Used flow keeps two
                // decimals, so 12.5 becomes "12.50MB", and String.format uses the default locale's
                // decimal separator.
                totalFlow.setText((int) simInfo.tFlow + "MB");
                usedFlow.setText(String.format("%.2f", simInfo.uFlow) + "MB");
                // The ring's maximum is the total flow and its progress is the remaining flow. For
                // example, a total of 1024 with 300 used animates to 724, with 1500 passed as the
                // duration argument.
                circleBar.setMax(simInfo.tFlow);
                circleBar.animateProgress(simInfo.tFlow - simInfo.uFlow, 1500);
                serviceState.setText(simInfo.lCycle);
                // The row's content is chosen in order. If both period ends are present it shows
                // "start ~end" under the service-cycle label. Otherwise, if silEDate is present,
                // it shows that date under the quiet-expiration label. Otherwise the row is
                // hidden.
                if (!TextUtils.isEmpty(simInfo.sPeriod) && !TextUtils.isEmpty(simInfo.ePeriod)) {
                    serviceCycle.setText(simInfo.sPeriod + "\t~" + simInfo.ePeriod);
                    serviceCycleLabel.setText(R.string.service_cycle);
                    findViewById(R.id.ll_service_cycle).setVisibility(View.VISIBLE);
                } else if (!TextUtils.isEmpty(simInfo.silEDate)) {
                    serviceCycle.setText(simInfo.silEDate);
                    serviceCycleLabel.setText(R.string.quiet_expiration);
                    findViewById(R.id.ll_service_cycle).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.ll_service_cycle).setVisibility(View.GONE);
                }
                renewalDeadline.setText(simInfo.rDate);
                // Remaining SMS is allowance minus used, so 100 and 37 give "63". The result is
                // negative if more messages were used than allowed.
                remainingSms.setText(String.valueOf(simInfo.pASms - simInfo.pUSms));
                updateTime.setText(simInfo.oRDate);
                certification.setText(simInfo.authState);
                imsi.setText(simInfo.imsi);
                iccid.setText(simInfo.iccid);

                // Only success reveals the detail block and the recharge button. The else branch
                // hides both again, so a later failed reload removes stale details.
                noResultText.setVisibility(View.GONE);
                findViewById(R.id.ll_detail).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_recharge).setVisibility(View.VISIBLE);
            } else {
                simInfo = null;
                noResultText.setVisibility(View.VISIBLE);
                // A missing "msg" throws after the no-result view has already been made visible,
                // so it keeps its previous text.
                noResultText.setText(result.getString("msg"));
                findViewById(R.id.ll_detail).setVisibility(View.GONE);
                findViewById(R.id.btn_recharge).setVisibility(View.GONE);
            }

        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            // This broader catch covers any non-JSON runtime failure raised while filling the
            // views, so the reply is logged instead of propagating.
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled on key-down by finishing here, and the event is consumed so the default
        // handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
