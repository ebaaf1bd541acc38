/*
 * Shows a device's recorded voice clips in a pull-to-refresh list, lets the user share or delete
 * them, and sends recording commands to the device. Every server call goes through ApiRequest with
 * a numeric type id, and onResponse dispatches on that id to parse list pages, append newly polled
 * clips or follow a command. While the screen is resumed, a background thread posts to pollHandler
 * every 5 seconds, and each tick asks for clips after lastVoiceId, which blocks polling at -1
 * until the first list reply arrives. Commands other than SREC start a chain: a waiting dialog, a
 * 50-second timer and repeated GetResponse queries driven by queryResponseHandler, which end
 * through toastHandler. The device model found in onCreate decides which buttons show and which
 * command names and parameters the dialogs send.
 */
package com.yw.acsh.mzzx.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.yw.acsh.mzzx.R;
import com.yw.audio.MListView;
import com.yw.audio.VoiceListAdapter;
import com.yw.audio.VoiceRecord;
import com.yw.util.Application;
import com.yw.util.ApiRequest;
import com.yw.util.ApiRequest.ResponseListener;
import com.yw.util.UserSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Audio extends Activity implements View.OnClickListener, ResponseListener {

	private Activity activity;
	private MListView voiceListView;
	/**
	 * Handed to VoiceListAdapter in onCreate, and each change to it here is followed by
	 * notifyDataSetChanged so the view catches up.
	 */
	private List<VoiceRecord> voiceList = new ArrayList<VoiceRecord>();
	private VoiceListAdapter voiceAdapter;
	/**
	 * Started in onResume and interrupted in onPause; a new thread is created on each resume.
	 */
	private Thread pollThread = null;
	/**
	 * Page of GetVoiceList to request; starts at 1 and rises by one on each pull-to-refresh.
	 */
	private int pageNo = 1;
	/**
	 * Cursor sent by requestNewVoice, with -1 meaning no list reply yet. It is set from the first
	 * item of the first non-empty page, then from each polled clip, or to 0 when the first reply
	 * is state 2002.
	 */
	private int lastVoiceId = -1;
	/**
	 * True while a pull-to-refresh load is outstanding, so the list reply ends the refresh
	 * animation instead of jumping to the bottom row.
	 */
	private boolean refreshing = false;
	private int deviceId;
	/**
	 * Index into voiceList of the long-pressed clip, read by share and delete; -1 after a
	 * successful delete.
	 */
	private int selectedPosition;
	int deviceModel;
	String serialNumber;
	/**
	 * VOX and AMIC values from GetDeviceSetInfo, used to preselect the auto-record spinner; both
	 * stay 0 until that reply arrives.
	 */
	private int voxSetting;
	private int amicSetting;
	/**
	 * Number of GetResponse re-queries made for the current commandId.
	 */
	private int retryCount;
	/**
	 * Id the server returned for the last tracked command; every GetResponse query sends it.
	 */
	private int commandId;
	/**
	 * Timeout timer for the tracked command; replaced whenever a new command id arrives and
	 * cancelled when a final answer comes back.
	 */
	Timer commandTimer;
	/**
	 * Waiting dialog shown by progressHandler and set back to null by dismissHandler; null means
	 * no command is awaiting a response.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Request ids handed to ApiRequest and returned as id in onResponse, which dispatches on them,
	 * so each needs a distinct value.
	 */
	private final int TYPE_LIST = 0;
	private final int TYPE_NEW_VOICE = 2;
	private final int TYPE_SEND_COMMAND = 5;
	private final int TYPE_COMMAND_RESULT = 4;
	private final int TYPE_DELETE_VOICE = 6;
	private final int TYPE_COMMAND_SENDING = 3;
	private final int TYPE_DELETE_ALL = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio);
		activity = this;
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_command).setOnClickListener(this);
		findViewById(R.id.btn_record_manual).setOnClickListener(this);
		findViewById(R.id.btn_record_auto).setOnClickListener(this);
		// -1 marks a missing extra and is checked just below.
		deviceId = getIntent().getIntExtra("DeviceID", -1);
		
		// Intent中没有传入设备ID时，取用户配置中保存的设备ID
		if (deviceId == -1) {
			deviceId = UserSettings.getInstance(activity).getSelectedDeviceId();
		}
		
		// 根据登录方式取得设备的型号和SN
		if (UserSettings.getInstance(this).getLoginType() == 0) {
			// Linear scan of the cached device array for the entry whose id matches. If none
			// matches, deviceModel stays 0 and serialNumber null, which leads to the generic
			// command button below; a malformed entry is logged and skipped.
			for (int i = 0; i < Application.getDeviceArray().length(); i++) {
				try {
					JSONObject device = Application.getDeviceArray().getJSONObject(i);
					if (deviceId == device.getInt("id")) {
						deviceModel = device.getInt("model");
						serialNumber = device.getString("sn");
						break;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} else {
			deviceModel = UserSettings.getInstance(this).getDeviceModel();
			serialNumber = UserSettings.getInstance(this).getSerialNumber();
		}
		
		requestVoiceList();
		voiceListView = (MListView) findViewById(R.id.listview);
		voiceAdapter = new VoiceListAdapter(this, voiceList);
		voiceListView.setAdapter(voiceAdapter);
		// Keeps the view on the bottom row; onResponse repeats this after each normal load because
		// clips added by polling go to the end.
		voiceListView.setSelection(voiceListView.getCount() - 1);

		voiceListView.setOnRefreshListener(new MListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// pageNo rises before the request so the same page is not fetched again, and
				// refreshing tells onResponse to end the refresh rather than scroll.
				pageNo++;
				requestVoiceList();
				refreshing = true;
			}
		});

		voiceListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The list position is shifted by one to get the voiceList index: position 1 maps
				// to index 0.
				selectedPosition = position - 1;
				new AlertDialog.Builder(Audio.this)
				.setTitle(R.string.Options)
				.setItems(
						new String[] {
								getResources().getString(R.string.share),
								getResources().getString(R.string.del)},
								new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
										// Item 0 shares a plain-text summary with the user name,
										// the clip's time and its address through the system
										// chooser; item 1 opens a delete confirmation.
										if (which == 0) {
											String sharText = "["
													+ UserSettings.getInstance(Audio.this).getUserName() + "]"
													+ getResources().getString(R.string.audio_address) + "  "
													+ getResources().getString(R.string.time) + ":"
													+ voiceList.get(selectedPosition).getCreateTime() + " " 
													+ getResources().getString(R.string.address) + ":"
													+ voiceList.get(selectedPosition).getAddress();
											Intent intent = new Intent(Intent.ACTION_SEND);
											intent.setType("text/plain");
											intent.putExtra(Intent.EXTRA_TEXT, sharText);
											startActivity(Intent
													.createChooser(
															intent,
															getResources().getString(R.string.share)));
										} else if (which == 1) {
											dialog.dismiss();
											AlertDialog ad = new AlertDialog.Builder(Audio.this)
											.setTitle(R.string.notice)
											.setMessage(R.string.sure_to_delete)
											.setOnCancelListener(new DialogInterface.OnCancelListener() {
												@Override
												public void onCancel(DialogInterface dialog) {
													dialog.dismiss();
												}
											}).create();
											ad.setButton(getResources().getString(R.string.confirm),
													new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													// The server delete comes first; the local entry is
													// removed only when onResponse gets the
													// TYPE_DELETE_VOICE reply, using selectedPosition as
													// it is at that moment.
													ApiRequest request = new ApiRequest(Audio.this, TYPE_DELETE_VOICE, true, "DelDeviceVoice");
													HashMap<String, Object> parameters = new HashMap<String, Object>();
													parameters.put("VoiceID", voiceList.get(selectedPosition).getVoiceId());
													request.setResponseListener(Audio.this);
													request.execute(parameters);
													dialog.dismiss();
												}
											});
											ad.setButton2(getResources().getString(R.string.cancel),
													new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													dialog.dismiss();
												}
											});
											ad.show();
										}
									}
								}
						).setNegativeButton(
								getResources().getString(R.string.cancel), null).create().show();
				return true;
			}
		});

		// Models 106 and 184 get the manual and auto recording row instead of the single command
		// button, and their current VOX and AMIC values are fetched for the auto dialog.
		if (deviceModel == 106) {
			findViewById(R.id.btn_command).setVisibility(View.GONE);
			findViewById(R.id.ll_record2).setVisibility(View.VISIBLE);
			requestDeviceSetInfo();
		} else if (deviceModel == 184) {
			findViewById(R.id.btn_command).setVisibility(View.GONE);
			findViewById(R.id.ll_record2).setVisibility(View.VISIBLE);
			requestDeviceSetInfo();
		} else {
			findViewById(R.id.btn_command).setVisibility(View.VISIBLE);
			findViewById(R.id.ll_record2).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.btn_right:
			confirmDeleteAll();
			break;
		case R.id.btn_command: // 需要判断是长音频模式还是非长音频模式
			
			// 长音频模式下弹框选择30/60秒
			if (UserSettings.getInstance(this).isLongAudioMode()) {
				showRecordDurationDialog();
			} else {
				// 根据设备型号发送不同录音命令
				if (deviceModel == 93) {
					// Model 93 offers three actions in one dialog: SLXKVOICE with 30, SLXKVOICE
					// with 0, or SLXKQXVOICE with no parameter; each button closes the dialog
					// after sending.
					LinearLayout linearLayout = new LinearLayout(this);
					linearLayout.setOrientation(LinearLayout.VERTICAL);
					linearLayout.setPadding(50, 20, 50, 0);

					Button btnManualRecoding = new Button(this);
					btnManualRecoding.setText(R.string.manual_recording);
					linearLayout.addView(btnManualRecoding);

					Button btnContinuousRecoding_Open = new Button(this);
					btnContinuousRecoding_Open.setText(R.string.continuous_recording_Open);
					linearLayout.addView(btnContinuousRecoding_Open);

					Button btnContinuousRecoding_Close = new Button(this);
					btnContinuousRecoding_Close.setText(R.string.continuous_recording_Close);
					linearLayout.addView(btnContinuousRecoding_Close);

					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.long_audio)
							.setView(linearLayout)
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,	int which) {
													dialog.dismiss();
												}
							});
					// Kept final so the plain button listeners, which are outside the dialog's own
					// button handling, can dismiss it themselves.
					final Dialog dlg = builder.create();

					btnManualRecoding.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							sendCommand("SLXKVOICE", "30");
							dlg.dismiss();
						}
					});

					btnContinuousRecoding_Open.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							sendCommand("SLXKVOICE", "0");
							dlg.dismiss();
						}
					});

					btnContinuousRecoding_Close.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							sendCommand("SLXKQXVOICE", "");
							dlg.dismiss();
						}
					});

					dlg.show();
				} else if (deviceModel == 91) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.manual_recording)
							.setMessage(R.string.sure_send_command)
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,	int which) {
									dialog.dismiss();
								}
							}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									sendCommand("SLXKVOICE", "30");
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				} else {
					// Every other model confirms and sends REC with no parameter.
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.long_audio)
							.setMessage(R.string.sure_send_command)
							.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									sendCommand("REC", "");
								}
							});
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
				}
			}
			break;
		case R.id.btn_record_manual:
			showManualRecordDialog();
			break;
		case R.id.btn_record_auto:
			showAutoRecordDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Spinner position 0 sends SREC 30 and position 1 sends SREC 60. Because the command is SREC,
	 * sendCommand routes the reply to TYPE_COMMAND_SENDING, which shows a toast and starts no
	 * response polling.
	 */
	void showRecordDurationDialog() {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(50, 20, 50, 0);

		final String durationArray[] ={"30" + getString(R.string.second), "1" + getString(R.string.minute)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, durationArray);
		final Spinner spinnerDuration = new Spinner(this);
		spinnerDuration.setAdapter(adapter);
		linearLayout.addView(spinnerDuration);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.long_audio)
				.setView(linearLayout)
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
				}).setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										String data = "30";
										switch (spinnerDuration.getSelectedItemPosition()) {
										case 0:
											data = "30";
											break;
										case 1:
											data = "60";
											break;
										default:
											data = "30";
											break;
										}
										sendCommand("SREC", data);
									}
								});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * The duration list order must match the position-to-seconds switch in the confirm handler;
	 * for example, position 2 in the six-entry list sends SREC 120.
	 */
	void showManualRecordDialog() {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(50, 20, 50, 0);

		String durationArray[] = {getString(R.string.maual_audio_30),getString(R.string.maual_audio_60)};
		if (serialNumber != null && (serialNumber.indexOf("8009") == 0)) { // SN以8009开头的设备支持2-5分钟录音
			durationArray = new String[] {
					getString(R.string.maual_audio_30),
					getString(R.string.maual_audio_60),
					getString(R.string.maual_audio_120),
					getString(R.string.maual_audio_180),
					getString(R.string.maual_audio_240),
					getString(R.string.maual_audio_300) };
		} else {
			// Model 184 lists 30 to 60 seconds in 10-second steps, matched below by HANDREC with
			// 30, 40, 50 or 60.
			if (deviceModel == 184) {
				durationArray = new String[] {
						getString(R.string.seconds30),
						getString(R.string.seconds40),
						getString(R.string.seconds50),
						getString(R.string.seconds60) };
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, durationArray);
		final Spinner spinnerDuration = new Spinner(this);
		spinnerDuration.setAdapter(adapter);
		linearLayout.addView(spinnerDuration);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.long_audio)
				.setView(linearLayout)
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// SREC with 30 is the starting choice; only model 184
										// switches the command to HANDREC.
										String command = "SREC";
										String data = "30";
										if (deviceModel == 184) {
											command = "HANDREC";
											switch (spinnerDuration.getSelectedItemPosition()) {
											case 0:
												data = "30";
												break;
											case 1:
												data = "40";
												break;
											case 2:
												data = "50";
												break;
											case 3:
												data = "60";
												break;
											default:
												data = "30";
												break;
											}
										} else {
											switch (spinnerDuration.getSelectedItemPosition()) {
											case 0:
												data = "30";
												break;
											case 1:
												data = "60";
												break;
											case 2:
												data = "120";
												break;
											case 3:
												data = "180";
												break;
											case 4:
												data = "240";
												break;
											case 5:
												data = "300";
												break;

											default:
												data = "30";
											}
										}
										sendCommand(command, data);
									}
								});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Two choices, off at position 0 and on at position 1, sent as 0 or 1 through AMIC for model
	 * 184 and through VOX otherwise.
	 */
	void showAutoRecordDialog() {
		LinearLayout linearLayout = new LinearLayout(this);
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setPadding(50, 20, 50, 0);

		String durationArray[] = {getString(R.string.auto_audio_close),getString(R.string.auto_audio_open)};
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item, durationArray);
		final Spinner spinnerDuration = new Spinner(this);
		spinnerDuration.setAdapter(adapter);
		linearLayout.addView(spinnerDuration);

		// Preselects the device's current state: AMIC 1 selects on and any other value off, while
		// voxSetting is used directly as the position, so it is expected to be 0 or 1.
		if (this.deviceModel == 184) {
			if (amicSetting == 1) {
				spinnerDuration.setSelection(1);
			} else {
				spinnerDuration.setSelection(0);
			}
		} else {
			spinnerDuration.setSelection(voxSetting);
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.long_audio)
				.setView(linearLayout)
				.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								})
				.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										String command = "VOX";
										String data = "0";
										if (deviceModel == 184) {
											command = "AMIC";
											switch (spinnerDuration.getSelectedItemPosition()) {
											case 0:
												data = "0";
												break;
											case 1:
												data = "1";
												break;
											default:
												data = "0";
												break;
											}
										} else {
											switch (spinnerDuration.getSelectedItemPosition()) {
											case 0:
												data = "0";
												break;
											case 1:
												data = "1";
												break;
											default:
												data = "1";
											}
										}
										sendCommand(command, data);
									}
								});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Sends DelDeviceAllVoice for the whole device after confirmation; the list is cleared only
	 * when onResponse sees the reply 1. lastVoiceId is left unchanged, so polling carries on from
	 * the same cursor.
	 */
	private void confirmDeleteAll() {
		AlertDialog ad = new AlertDialog.Builder(Audio.this)
				.setTitle(R.string.notice)
				.setMessage(R.string.sure_del_all_voice)
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				}).create();
				ad.setButton(getResources().getString(R.string.confirm),
						new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ApiRequest request = new ApiRequest(Audio.this, TYPE_DELETE_ALL, true, "DelDeviceAllVoice");
						HashMap<String, Object> parameters = new HashMap<String, Object>();
						parameters.put("DeviceID", deviceId);
						request.setResponseListener(Audio.this);
						request.execute(parameters);
						dialog.dismiss();
					}
				});
				ad.setButton2(getResources().getString(R.string.cancel),new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				ad.show();
	}

	/**
	 * Fetches one page of 30 clips for pageNo; the reply is parsed under TYPE_LIST in onResponse.
	 */
	private void requestVoiceList() {
		ApiRequest request = new ApiRequest(this, TYPE_LIST, null, "GetVoiceList");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", deviceId);
		parameters.put("PageNo", pageNo);
		parameters.put("PageCount", 30);
		request.setResponseListener(this);
		request.execute(parameters);
	}

	/**
	 * Called on each poll tick; returns at once until a list reply has set lastVoiceId, then sends
	 * that id as the VoiceId cursor.
	 */
	private void requestNewVoice() {
		if (lastVoiceId == -1)
			return;
		ApiRequest request = new ApiRequest(this, TYPE_NEW_VOICE, false, "GetVoiceNew");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", deviceId);
		parameters.put("VoiceId", lastVoiceId);
		request.setResponseListener(this);
		request.execute(parameters);
	}

	/**
	 * SREC replies go to TYPE_COMMAND_SENDING and end in a toast; every other command goes to
	 * TYPE_SEND_COMMAND, where a returned command id starts response tracking. For example,
	 * sendCommand("VOX", "1") is tracked and sendCommand("SREC", "60") is not.
	 */
	private void sendCommand(String commandType, String para) {
		int type = commandType.equals("SREC") ? TYPE_COMMAND_SENDING : TYPE_SEND_COMMAND;
		ApiRequest request = new ApiRequest(this, type, true, "SendCommandByAPP");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("SN", "");
		parameters.put("DeviceID", deviceId);
		parameters.put("CommandType", commandType);
		parameters.put("Model", 0);
		parameters.put("Paramter", para);
		request.setResponseListener(this);
		request.execute(parameters);
	}

	/**
	 * Only a state 0 reply updates voxSetting or amicSetting, each only if its key is present; any
	 * error is just printed.
	 */
	private void requestDeviceSetInfo() {
		// This request has its own listener, so its TYPE_LIST id never reaches the list parsing in
		// onResponse.
		ApiRequest request = new ApiRequest(this, TYPE_LIST, getString(R.string.loading), "GetDeviceSetInfo");
		HashMap<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("DeviceID", deviceId);
		request.setResponseListener(new ResponseListener() {
			@Override
			public void onResponse(String api, int id, String result) {
				try {
					JSONObject object = new JSONObject(result);
					int state = object.getInt("state");
					if (state == 0) {
						if (object.has("VOX")) {
							voxSetting = object.getInt("VOX");
						}
						if (object.has("AMIC")) {
							amicSetting = object.getInt("AMIC");
						}
						Log.e("Audio", "AMIC:" + amicSetting);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		request.execute(parameters);
	}

	/**
	 * Single dispatcher for every request that uses this activity as its listener, chosen by id.
	 * Only JSONException is caught here, so a badly formed reply leaves the screen as it was.
	 */
	@Override
	public void onResponse(String api, int id, String result) {
		try {
			// Each item is inserted at index 0, so a page's order is reversed and a later page
			// lands above the earlier ones. Trace: with an empty list, the reply [id 50, id 49]
			// gives lastVoiceId 50 and voiceList [49, 50].
			if (id == TYPE_LIST) {
				JSONObject object = new JSONObject(result);
				int state = object.getInt("state");
				if (state == 0) {
					JSONArray array = object.getJSONArray("arr");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						VoiceRecord voice = new VoiceRecord();
						voice.setVoiceId(item.getString("VoiceId"));
						if (voiceList.size() == 0)
							lastVoiceId = Integer.parseInt(voice.getVoiceId());
						voice.setPath(item.getString("Path"));
						voice.setCreateTime(item.getString("CreateTime"));
						voice.setLength(item.getString("Length"));
						// Source "1" is stored as false, and any other value as true.
						if (item.getString("Source").equals("1"))
							voice.setSource(false);
						else
							voice.setSource(true);

						if (item.has("Address"))
							voice.setAddress(item.getString("Address"));
						voiceList.add(0, voice);
					}
					voiceAdapter.notifyDataSetChanged();
					if (refreshing) {
						voiceListView.onRefreshComplete();
						refreshing = false;
					} else {
						voiceListView.setSelection(voiceListView.getCount() - 1);
					}
				} else if (state == 2002) {
					Toast.makeText(this, R.string.no_result, Toast.LENGTH_LONG).show();
					if (refreshing) {
						voiceListView.onRefreshComplete();
						refreshing = false;
					}
					if (lastVoiceId == -1) {
						lastVoiceId = 0;
					}
				}
			} else if (id == TYPE_NEW_VOICE) {
				JSONObject object = new JSONObject(result);
				int state = object.getInt("state");
				if (state == 0) {
					JSONArray array = object.getJSONArray("arr");
					for (int i = 0; i < array.length(); i++) {
						JSONObject item = array.getJSONObject(i);
						VoiceRecord voice = new VoiceRecord();
						voice.setVoiceId(item.getString("VoiceId"));
						voice.setPath(item.getString("Path"));
						voice.setCreateTime(item.getString("CreateTime"));
						if (item.getString("Source").equals("1"))
							voice.setSource(false);
						else
							voice.setSource(true);
						if (item.has("Length"))
							voice.setLength(item.getString("Length"));
						else
							voice.setLength("30");
						if (item.has("Address"))
							voice.setAddress(item.getString("Address"));
						lastVoiceId = Integer.parseInt(voice.getVoiceId());
						voiceList.add(voice);
					}
					voiceAdapter.notifyDataSetChanged();
					voiceListView.setSelection(voiceListView.getCount() - 1);
				}
			} else if (id == TYPE_SEND_COMMAND) {
				if (result.equals("-1")) {
					Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
				} else if (result.equals("-2")) {
					Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
				} else if (result.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
				} else if (result.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid, Toast.LENGTH_LONG).show();
				} else if (result.equals("-5")) {
					Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();
				} else {
					// progressHandler shows the waiting dialog, and any previous timer is
					// cancelled so only one timeout is pending.
					progressHandler.sendEmptyMessage(0);
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					// The 50-second timeout outlasts the retry chain and covers a GetResponse
					// reply that never arrives.
					commandTimer = new Timer();
					commandTimer.schedule(new TimerTask() {
						public void run() {
							// The TimerTask runs on the Timer's own thread, so the toast and the
							// dialog's closing go through toastHandler on the main thread.
							// progressDialog is non-null only while a command is waiting for its
							// response. The timeout toast therefore appears only if nothing has
							// closed the dialog yet.
							if (progressDialog != null) {
								toastHandler.sendEmptyMessage(R.string.commandsendtimeout);
							}
							commandTimer.cancel();
							commandTimer.purge();
							commandTimer = null;
						}
					}, 50000);
					// retryCount restarts for each command. Three retries after the first
					// GetResponse means at most four queries, with a 5-second wait between them
					// (15 s), before the timeout toast.
					retryCount = 0;
					commandId = Integer.parseInt(result);
					// The first GetResponse query goes out at once; retries are queued from the
					// TYPE_COMMAND_RESULT branch.
					queryResponseHandler.sendEmptyMessage(0);
				}

			} else if (id == TYPE_COMMAND_RESULT) {
				// isResponse 0 means the device has not answered yet, and any other value counts
				// as success. Every final outcome cancels the timer and goes through toastHandler,
				// which also closes the waiting dialog.
				JSONObject object = new JSONObject(result);
				int state = object.getInt("state");
				if (state == 0) {
					if (object.getInt("isResponse") == 0) {
						if (retryCount < 3) {
							// Each retry queues the next GetResponse query 5 seconds later, so the
							// main thread is not held while waiting.
							retryCount++;
							queryResponseHandler.sendEmptyMessageDelayed(0, 5000);
						} else {
							// When the query after the third retry still reports no answer, the
							// command is reported as timed out without waiting for the timer.
							if (commandTimer != null) {
								commandTimer.cancel();
								commandTimer.purge();
							}
							toastHandler.sendEmptyMessage(R.string.commandsendtimeout);
						}
					} else {
						if (commandTimer != null) {
							commandTimer.cancel();
							commandTimer.purge();
						}
						toastHandler.sendEmptyMessage(R.string.commandsendsuccess);
						// A successful command may have changed VOX or AMIC on these models, so
						// the values are fetched again for the auto-record dialog.
						if ((this.deviceModel == 106) || (this.deviceModel == 184)) {
							requestDeviceSetInfo();
						}
					}
				} else if (state == 2002) {
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					toastHandler.sendEmptyMessage(R.string.no_result);
				} else {
					if (commandTimer != null) {
						commandTimer.cancel();
						commandTimer.purge();
					}
					toastHandler.sendEmptyMessage(R.string.getdataerror);
				}
			} else if (id == TYPE_DELETE_VOICE) {
				// Only the reply "1" counts as success. The entry is then removed locally and
				// selectedPosition is reset to -1.
				if (result.equals("1")) {
					voiceList.remove(selectedPosition);
					selectedPosition = -1;
					voiceAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.deleteFailed, Toast.LENGTH_LONG).show();
				}
			} else if (id == TYPE_COMMAND_SENDING) {
				// SREC replies use the same -1 to -5 codes; any other value is only reported as
				// sending, with no dialog or polling.
				if (result.equals("-1")) {
					Toast.makeText(this,R.string.device_notexist, Toast.LENGTH_LONG).show();
				} else if (result.equals("-2")) {
					Toast.makeText(this,R.string.device_offline, Toast.LENGTH_LONG).show();
				} else if (result.equals("-3")) {
					Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG).show();
				} else if (result.equals("-4")) {
					Toast.makeText(this, R.string.command_invalid, Toast.LENGTH_LONG).show();
				} else if (result.equals("-5")) {
					Toast.makeText(this, R.string.commandsave, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(this, R.string.commandsending, Toast.LENGTH_LONG).show();
				}
			} else if (id == TYPE_DELETE_ALL) {
				// The same "1" success rule as single delete; on success the whole local list is
				// cleared.
				if (result.equals("1")) {
					Toast.makeText(this, R.string.deleteSuccess, Toast.LENGTH_LONG).show();
					voiceList.clear();
					voiceAdapter.notifyDataSetChanged();
				} else {
					Toast.makeText(this, R.string.deleteFailed, Toast.LENGTH_LONG).show();
				}

			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created with the activity, so it handles messages on the main thread; each message from
	 * pollThread triggers one requestNewVoice.
	 */
	private Handler pollHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				requestNewVoice();
			} catch(Exception e){
				e.printStackTrace();
			}
		}
	};

	/**
	 * msg.what carries a string resource id, for example R.string.commandsendsuccess, and the
	 * waiting dialog is closed through dismissHandler before the toast. Messages come from both
	 * the timer thread and onResponse.
	 */
	private Handler toastHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				dismissHandler.sendEmptyMessage(0);
				Toast.makeText(Audio.this, msg.what, Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Builds a non-cancelable spinner dialog for a tracked command, so the back button cannot
	 * close it; it stays until dismissHandler runs.
	 */
	private Handler progressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				progressDialog = new ProgressDialog(Audio.this);
				progressDialog.setMessage(getResources().getString(R.string.commandsendwaitresponse));
				progressDialog.setCancelable(false);
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sets progressDialog to null after closing it, which the timer task reads as the answer
	 * having been handled.
	 */
	private Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Sends one GetResponse query for commandId with the user's time zone; the reply returns as
	 * TYPE_COMMAND_RESULT. Message 0 is also what onDestroy removes.
	 */
	private Handler queryResponseHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				final ApiRequest request = new ApiRequest(Audio.this, TYPE_COMMAND_RESULT, false, "GetResponse");
				HashMap<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("CommandID", commandId);
				parameters.put("TimeZones", UserSettings.getInstance(Audio.this).getTimeZone());
				request.setResponseListener(Audio.this);
				request.execute(parameters);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The new thread posts a poll tick at once and then every 5 seconds. The loop ends only
	 * through InterruptedException: onPause's interrupt either wakes the sleep or makes the next
	 * sleep throw.
	 */
	@Override
	protected void onResume() {
		pollThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						pollHandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		pollThread.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Stops the poll loop and any clip playback; onResume starts a fresh thread.
		if (pollThread != null)
			pollThread.interrupt();
		voiceAdapter.stopPlayback();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// A command still waiting for its response stops with the screen.
		if (commandTimer != null)
			commandTimer.cancel();
		// Drops any retry query still queued with a delay.
		queryResponseHandler.removeMessages(0);
		super.onDestroy();
	}
	
}
