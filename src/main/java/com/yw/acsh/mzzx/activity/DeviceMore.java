/*
 * Menu screen for the selected device, whose rows open the command settings, message, info,
 * mileage report, audio and SIM query screens. It first works out the device model: for login type
 * 0 from the cached device array by matching the selected id, and otherwise from UserSettings.
 */
package com.yw.acsh.mzzx.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.yw.acsh.mzzx.R;
import com.yw.util.Application;
import com.yw.util.UserSettings;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMore extends Activity {
	
	/**
	 * Model of the selected device; it stays 0 until a match is found.
	 */
	int model = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.devicemore);
		
		// The scan stops at the first object whose id matches. An object that fails to parse is
		// printed and skipped, which leaves model at 0 if nothing matches.
		if (UserSettings.getInstance(this).getLoginType() == 0) {
			for (int i = 0; i < Application.getDeviceArray().length(); i++) {
				try {
					JSONObject jb = Application.getDeviceArray().getJSONObject(i);
					if (UserSettings.getInstance(this).getSelectedDeviceId() == jb.getInt("id")) {
						model = jb.getInt("model");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			model = UserSettings.getInstance(this).getDeviceModel();
		}
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.rl_command).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceMore.this, Setting.class));
			}
		});
		
		findViewById(R.id.rl_message).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceMore.this, DeviceMessage.class));
			}
		});
		
		findViewById(R.id.rl_info).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceMore.this, DeviceInfo.class));
			}
		});
		
		findViewById(R.id.rl_mileage).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceMore.this, Report.class));
			}
		});
		
		findViewById(R.id.rl_record).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceMore.this, Audio.class));
			}
		});

		findViewById(R.id.rl_pay).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(DeviceMore.this,SIMQuery.class);
				startActivity(intent);
			}
		});
		
		// The record row is hidden after its listener is set, so the audio screen cannot be
		// reached from here.
		findViewById(R.id.rl_record).setVisibility(View.GONE);
	}
}
