/*
 * Shows the devices from the app-wide cached device array, filtered by a search key and by online
 * or offline state, and lets the user pick one as the selected device. filterDevices rebuilds the
 * devices list and the count labels from Application.getDeviceArray(). When that array is null it
 * asks the server for the list instead. onResponse stores the server array in Application and
 * posts to the handler, which reruns filterDevices with the current filterType; DeviceAdapter
 * renders whatever devices holds. onResume either refetches the list, when the user has changed,
 * or just refilters.
 */
package com.yw.acsh.mzzx.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.acsh.mzzx.R;
import com.yw.util.AppConfig;
import com.yw.util.ApiRequest;
import com.yw.util.Application;
import com.yw.util.UserSettings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceList extends Activity implements ApiRequest.ResponseListener {
	
	private RadioGroup statusGroup;
	private RadioButton allRadio;
	private RadioButton onlineRadio;
	private RadioButton offlineRadio;
	/**
	 * Counts of devices matching the search key, rewritten by each filterDevices pass; online
	 * means status code 1 or 2, offline is every other code.
	 */
	int totalCount;
	int onlineCount;
	int offlineCount;
	private DeviceAdapter adapter;
	private ListView listView;
	/**
	 * Visible rows in list order; both the adapter and the row click handler index into it, so it
	 * should only change together with notifyDataSetChanged.
	 */
	private List<JSONObject> devices;
	private EditText searchEdit;
	/**
	 * User id the list was last loaded for; it starts at 0, so the first onResume refetches unless
	 * the stored user id is also 0.
	 */
	private int lastUserId;
	/**
	 * Current status filter (0 all, 1 online, 2 offline), kept so that a search or a fresh
	 * response reapplies the same filter.
	 */
	private int filterType = 0;
	ImageButton refreshButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.devicelist);
		
		statusGroup = (RadioGroup)findViewById(R.id.rg);
		allRadio = (RadioButton)findViewById(R.id.rbtn_all);
		onlineRadio = (RadioButton)findViewById(R.id.rbtn_online);
		offlineRadio = (RadioButton)findViewById(R.id.rbtn_offline);
		refreshButton = (ImageButton)findViewById(R.id.btn_refresh);
		searchEdit = (EditText)findViewById(R.id.editText_Search);
		
		findViewById(R.id.btn_right).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(DeviceList.this, UserList.class));
			}
		});
		
		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		refreshButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A manual refresh shows a progress indicator; the automatic fetches pass false.
				requestDeviceList(true);
			}
		});
		
		devices = new LinkedList<JSONObject>();
		listView = (ListView)findViewById(R.id.listView);
		adapter = new DeviceAdapter(this);
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		// Tapping a row stores the device's id, name and sendCommand in UserSettings as the
		// selection and closes the screen; isXm is only written when the object has that key, so
		// otherwise the earlier value is kept.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				try {
					UserSettings.getInstance(DeviceList.this).setSelectedDeviceId(devices.get(position).getInt("id"));
					UserSettings.getInstance(DeviceList.this).setSelectedDeviceName(devices.get(position).getString("name"));
					UserSettings.getInstance(DeviceList.this).setSelectedSendCommand(devices.get(position).getString("sendCommand"));
					if (devices.get(position).has("isXm")) {
						UserSettings.getInstance(DeviceList.this).setXm(devices.get(position).getInt("isXm") == 1);
					}
					finish();
					adapter.notifyDataSetChanged();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
		// Shows all devices at first; if the cache is still empty this starts a fetch without a
		// progress indicator.
		filterDevices(0);
		
		statusGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				switch (id) {
				case R.id.rbtn_all:
					filterDevices(0);
					break;
				case R.id.rbtn_online:
					filterDevices(1);
					break;
				case R.id.rbtn_offline:
					filterDevices(2);
					break;
				default:
					break;
				}
			}
		});

		searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Send action or an Enter or Search key reruns the current filter with the new
				// text; returning true consumes the event, and any other action is left to default
				// handling.
				if (actionId == EditorInfo.IME_ACTION_SEND
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
						|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH)) {
					filterDevices(filterType);
					return true;
				}
				return false;
			}
		});
	}
	
	/**
	 * Rebuilds devices from the cached array: a device passes when the trimmed, lower-cased key is
	 * empty or occurs in its lower-cased name or sn. Every passing device is counted as online or
	 * offline, and only those matching type are added. For example, key "ab" with three matching
	 * devices of status 1, "3-x" and 2 gives All(3), Online(2), Offline(1). A JSONException stops
	 * the pass with the list partly filled and the labels unchanged.
	 */
	private void filterDevices(int type) {
		devices.clear();
		onlineCount = 0;
		offlineCount = 0;
		filterType = type;
		try {
			if (Application.getDeviceArray() != null) {
				String key = searchEdit.getText().toString().trim().toLowerCase();
				totalCount = 0;
				for (int i = 0; i < Application.getDeviceArray().length(); i++) {
					JSONObject obj = Application.getDeviceArray().getJSONObject(i);
					if (key == null || key.length() <= 0 ||
							obj.getString("name").toLowerCase().contains(key) ||
							obj.getString("sn").toLowerCase().contains(key)) {
						totalCount += 1;
						int status = 0;
						// status may come as "code-detail"
						if (obj.getString("status").indexOf("-") >= 0) {
							// Only the code before the first dash decides the state, so "2-abc"
							// counts as 2.
							status = Integer.parseInt(obj.getString("status").split("-")[0]);
						} else {
							status = obj.getInt("status");
						}
						if (status == 1 || status == 2) {
							onlineCount += 1;
						} else {
							offlineCount += 1;
						}
						switch (type) {
						case 0:
							devices.add(obj);
							break;
						case 1:
							if (status == 1 || status == 2) {
								devices.add(obj);
							}
							break;
						case 2:
							if (!(status == 1 || status == 2)) {
								devices.add(obj);
							}
							break;
						default:
							break;
						}
					}
				}
				allRadio.setText(getString(R.string.all) + "(" + totalCount + ")");
				onlineRadio.setText(getString(R.string.online) + "(" + onlineCount + ")");
				offlineRadio.setText(getString(R.string.offline) + "(" + offlineCount + ")");
			} else {
				// There is no cache yet, so the list is fetched quietly; the response reruns this
				// method through the handler.
				requestDeviceList(false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reapplies the current filter from the message queue after new data is stored or on resume;
	 * any exception is printed instead of propagated.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				filterDevices(filterType);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Asks GetDeviceList for the current user's devices in one page (PageNo 1, PageCount 999999),
	 * with the device locale as the language; the result arrives in onResponse.
	 */
	private void requestDeviceList(boolean showProgress) {
		ApiRequest request = new ApiRequest(this, 1, showProgress, "GetDeviceList", true);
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
	public void onResponse(String apiName, int requestCode, String jsonString) {
		try {
			JSONObject dataObject = new JSONObject(jsonString);
			if (dataObject.getInt("state") == 0) {
				((Application)getApplication()).setDeviceArray(dataObject.getJSONArray("arr"), jsonString);
				handler.sendEmptyMessage(0);
			} else {
				Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Renders the rows of devices, reusing convertView when given; getItem returns the position,
	 * not the device object.
	 */
	private class DeviceAdapter extends BaseAdapter {

		private Context context;
		
		public DeviceAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return devices.size();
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
		public View getView(int position, View convertView, ViewGroup parent) {
	        RelativeLayout layout = null;  
	        if (convertView == null) {
	        	layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.devicelist_item, parent, false);
	        } else {
	        	layout = (RelativeLayout)convertView;
	        }
	        try {
	        	// The selected device is highlighted in orange and every other row is set to
	        	// white, so a recycled row never keeps an old highlight.
	        	if (devices.get(position).getInt("id") == UserSettings.getInstance(DeviceList.this).getSelectedDeviceId()) {
	        		layout.setBackgroundColor(Color.rgb(255, 117, 0));
	        	} else {
	        		layout.setBackgroundColor(Color.WHITE);
	        	}
				TextView textView = (TextView)layout.findViewById(R.id.devicelist_item_textView_name);
				textView.setText(devices.get(position).getString("name"));
				TextView textViewStatus1 = (TextView)layout.findViewById(R.id.devicelist_item_textView_status1);
				TextView textViewStatus2 = (TextView)layout.findViewById(R.id.devicelist_item_textView_status2);
				// statusCode comes from the part before the dash. The part after it goes, with the
				// model, to AppConfig.getStatusText for the second line. Plain codes clear that
				// line, so recycled rows show no stale text.
				int statusCode = 0;
				if (devices.get(position).getString("status").indexOf("-") >= 0) {
					String[] statusArray = devices.get(position).getString("status").split("-");
					statusCode = Integer.parseInt(statusArray[0]);
					if (statusArray.length > 1) {
						textViewStatus2.setText(AppConfig.getStatusText(devices.get(position).getInt("model"), statusCode, statusArray[1]));
					} else {
						textViewStatus2.setText("");
					}
				} else {
					statusCode = devices.get(position).getInt("status");
					textViewStatus2.setText("");
				}
				String status1 = "";
				// Codes 0 to 4 have labels; any other code leaves the label empty.
				switch (statusCode) {
				case 0:
					status1 = getResources().getString(R.string.notenabled);
					break;
				case 1:
					status1 = getResources().getString(R.string.movement);
					break;
				case 2:
					status1 = getResources().getString(R.string.stationary);
					break;
				case 3:
					status1 = getResources().getString(R.string.offline);
					break;
				case 4:
					status1 = getResources().getString(R.string.arrears);
					break;
				}
				textViewStatus1.setText(status1);
				// Text colour follows the code for all three text views: 1 is green, 2 is red and
				// every other code is grey.
				if (statusCode == 1) {
					textView.setTextColor(Color.GREEN);
					textViewStatus1.setTextColor(Color.GREEN);
					textViewStatus2.setTextColor(Color.GREEN);
				} else if (statusCode == 2) {
					textView.setTextColor(Color.RED);
					textViewStatus1.setTextColor(Color.RED);
					textViewStatus2.setTextColor(Color.RED);
				} else {
					textView.setTextColor(Color.GRAY);
					textViewStatus1.setTextColor(Color.GRAY);
					textViewStatus2.setTextColor(Color.GRAY);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return layout;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A different user id since the last resume means the list is fetched for the new user;
		// otherwise the cached data is only refiltered.
		if (lastUserId != UserSettings.getInstance(this).getUserId()) {
			lastUserId = UserSettings.getInstance(this).getUserId();
			requestDeviceList(false);
		} else {
			handler.sendEmptyMessage(0);
		}
	}
}
