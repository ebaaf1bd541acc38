/*
 * Shows the warning messages for one device in pages of 30, loads the next page when the user
 * scrolls to the end, and deletes a message after a long press and a confirmation. requestWarnList
 * fetches page pageNo and sets loading. onResponse with code 0 appends the page to messages and
 * derives pageCount. Code 2 handles a delete using the deleteIndex saved at long-press time.
 * MessageAdapter draws messages and greys the ones flagged read.
 */
package com.yw.acsh.mzzx.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.acsh.mzzx.R;
import com.yw.model.WarnMessage;
import com.yw.util.ApiRequest;
import com.yw.util.UserSettings;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceMessage extends Activity implements ApiRequest.ResponseListener {
	
	private ListView listView;
	private MessageAdapter adapter;
	private List<WarnMessage> messages;
	/**
	 * pageNo is the last requested page; pageCount stays 0 until the first response, so no scroll
	 * load can start before it.
	 */
	private int pageNo = 1;
	private int pageCount = 0;
	/**
	 * One past the last visible position, updated on every scroll callback and checked when
	 * scrolling stops.
	 */
	private int lastVisibleItem;
	/**
	 * Row chosen for deletion, or -1 when none; the delete response removes the row at this index.
	 */
	private int deleteIndex = -1;
	/**
	 * Blocks a second page request while one is pending. Only the list response clears it.
	 */
	private boolean loading = false;
	private int deviceId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.devicemessage);
		
		messages = new LinkedList<WarnMessage>();
		
		// The selected device is the default; a non-zero deviceId extra in the intent overrides
		// it.
		deviceId = UserSettings.getInstance(this).getSelectedDeviceId();
		if (getIntent().getIntExtra("deviceId", 0) != 0) {
			deviceId = getIntent().getIntExtra("deviceId", 0);
		}
		
		listView = (ListView)findViewById(R.id.listView);
		adapter = new MessageAdapter(this);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		listView.setAdapter(adapter);
		listView.setCacheColorHint(0);
		listView.setTextFilterEnabled(true);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				lastVisibleItem = firstVisibleItem + visibleItemCount;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				switch (scrollState) {
				// At idle a next page is fetched only if the last row is visible, pages remain and
				// no request is pending; e.g. with 30 rows loaded, lastVisibleItem 30, pageNo 1
				// and pageCount 3, page 2 is requested.
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					// load the next page when scrolled to the end
					if (lastVisibleItem == adapter.getCount() && pageNo < pageCount && !loading) {
						pageNo += 1;
						requestWarnList();
					}
					break;
				}
			}
		});
		
		findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Refresh clears the rows and restarts at page 1 without checking loading.
				messages.clear();
				adapter.notifyDataSetChanged();
				pageNo = 1;
				requestWarnList();
			}
		});
		
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position is saved now because both the confirm callback and the later delete
				// response read deleteIndex.
				deleteIndex = position;
				AlertDialog dialog = new AlertDialog.Builder(DeviceMessage.this)
					.setTitle(R.string.notice).setMessage(R.string.sure_to_delete)
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
	
						@Override
						public void onCancel(DialogInterface dialog) {
							dialog.dismiss();
						}
					}).create();

			dialog.setButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ApiRequest request = new ApiRequest(DeviceMessage.this, 2, true, "ClearExceptionMessageByID");
					HashMap<String, Object> map= new HashMap<String, Object>();
					// Login type 0 sends the user id and other login types send the device id;
					// TypeID carries the login type itself.
					if (UserSettings.getInstance(DeviceMessage.this).getLoginType() == 0) {
						map.put("ID", UserSettings.getInstance(DeviceMessage.this).getUserId());
					} else {
						map.put("ID", deviceId);
					}
					map.put("TypeID", UserSettings.getInstance(DeviceMessage.this).getLoginType());
					map.put("ExceptionID", messages.get(deleteIndex).id);
					request.setResponseListener(DeviceMessage.this);
					request.execute(map);
					dialog.dismiss();
				}
			});
			
			dialog.setButton2(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
			dialog.show();
			// Returning false leaves the long press unconsumed.
			return false;
		}});
		
		requestWarnList();
	}

	/**
	 * Requests page pageNo with 30 rows, TypeID 1, the user's time zone and the device locale; the
	 * reply comes back to onResponse with code 0.
	 */
	private void requestWarnList() {
		loading = true;
		ApiRequest request = new ApiRequest(this, 0, true, "GetWarnList", true);
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("ID", deviceId);
		map.put("PageNo", pageNo);
		map.put("PageCount", 30);
		map.put("TypeID", 1);
		map.put("TimeZones", UserSettings.getInstance(this).getTimeZone());
		map.put("Language", Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(map);
	}

	@Override
	public void onResponse(String method, int id, String result) {
		switch (id) {
		case 0:
			// Cleared on every list response, including error states and bad JSON, so a failed
			// page does not block later scroll loads.
			loading = false;
			try {
				JSONObject dataObj = new JSONObject(result);
				int state = dataObj.getInt("state");
				if (state == 0) {
					JSONArray arr = dataObj.getJSONArray("arr");
					// Ceiling division by the page size of 30: resSize 61 gives (61 + 29) / 30 = 3
					// pages, and resSize 60 gives 2.
					pageCount = (dataObj.getInt("resSize") + 29) / 30;
					int length = arr.length();
					// Rows are appended, so earlier pages stay above the new one.
					for (int i = 0; i < length; i++) {
						JSONObject dataitem = arr.getJSONObject(i);
						WarnMessage message = new WarnMessage();
						message.id = dataitem.getInt("id");
						message.createDate = dataitem.getString("createDate");
						message.deviceDate = dataitem.getString("deviceDate");
						message.name = dataitem.getString("name");
						message.warn = dataitem.getString("warn");
						messages.add(message);
					}
					adapter.notifyDataSetChanged();
				} else if (state == 2002){
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			break;
		case 2:
			// Removes the confirmed row locally once the server has deleted it (state 0).
			try {
				if (new JSONObject(result).getInt("state") == 0) {
					messages.remove(deleteIndex);
				} else {
					Toast.makeText(this, R.string.deleteFailed, Toast.LENGTH_LONG).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// Reset whatever the outcome, and the list is redrawn either way.
			deleteIndex = -1;
			adapter.notifyDataSetChanged();
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back without repeat closes the screen; every other key returns false without calling
		// super.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			finish();
			return true;
		}
		return false;
	}
	
	/**
	 * Rows show the name, the warn text and createDate. All three are dark grey (96, 96, 96) for
	 * read messages and black otherwise, set on each bind so recycled rows are recoloured.
	 */
	private class MessageAdapter extends BaseAdapter {

		private Context context;
		public MessageAdapter(Context c) {
			context = c;
		}

		@Override
		public int getCount() {
			return messages.size();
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
				layout = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);
	        } else {
	        	layout = (RelativeLayout)convertView;
	        }
			TextView nameView = (TextView)layout.findViewById(R.id.list_item_textView_Name);
			nameView.setText(messages.get(position).name);
			if (messages.get(position).read) {
				nameView.setTextColor(Color.rgb(96, 96, 96));
			} else {
				nameView.setTextColor(Color.rgb(0, 0, 0));
			}
			TextView warnView = (TextView)layout.findViewById(R.id.list_item_textView_Status);
			warnView.setText(messages.get(position).warn);
			if (messages.get(position).read) {
				warnView.setTextColor(Color.rgb(96, 96, 96));
			} else {
				warnView.setTextColor(Color.rgb(0, 0, 0));
			}
			TextView dateView = (TextView)layout.findViewById(R.id.list_item_textView_SendTime);
			dateView.setText(messages.get(position).createDate);
			if (messages.get(position).read) {
				dateView.setTextColor(Color.rgb(96, 96, 96));
			} else {
				dateView.setTextColor(Color.rgb(0, 0, 0));
			}
			return layout;
		}
	}
}
