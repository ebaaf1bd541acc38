/*
 * Shows the live position of one selected device on a map, next to the phone's own location, and
 * refreshes it by polling a server. A one-second background thread started in onResume posts ticks
 * to countdownHandler, which calls requestTracking every refreshInterval ticks. onResponse parses
 * the reply into deviceStatus and hands off to trackingHandler, which moves the device marker,
 * fills the status texts, asks for an address and redraws the line and distance to the phone.
 * Phone fixes arrive through the map fragment's location listener and feed the same drawTrack and
 * updateDistance. trackMode is shared by the check boxes, the camera listener and both update
 * paths, and decides whether the camera follows the phone, follows the device, or frames both. A
 * paged more-menu is rebuilt by buildMenu whenever the selected device id changes.
 */
package com.yw.acsh.mzzx.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.yw.map.CameraUpdate;
import com.yw.map.LatLng;
import com.yw.map.LoginNavigator;
import com.yw.map.Marker;
import com.yw.map.MapEvents;
import com.yw.map.MapIcons;
import com.yw.map.PolylineOptions;
import com.yw.map.util.DistanceCalculator;
import com.yw.acsh.mzzx.R;
import com.yw.acsh.mzzx.service.Alert;
import com.yw.model.DeviceStatus;
import com.yw.model.MenuItem;
import com.yw.util.ApiRequest;
import com.yw.util.AppConfig;
import com.yw.util.Application;
import com.yw.util.StatusHelper;
import com.yw.util.UserSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own listener for the pager, for the buttons registered in onCreate, for marker
 * taps and for ApiRequest results, so onClick dispatches on view id and onResponse dispatches on
 * request id.
 */
public class DeviceTracking extends BActivity implements ViewPager.OnPageChangeListener,View.OnClickListener,Marker.OnMarkerClickListener,ApiRequest.ResponseListener{
	/**
	 * Selected device id, reloaded from UserSettings in each onResume; it is 0 until then. It is
	 * sent with each tracking poll and becomes part of the marker id.
	 */
	private int deviceId=0;
	/**
	 * Created once by drawTrack and reused; each redraw replaces its two points and passes it to
	 * the map again.
	 */
	PolylineOptions polylineOptions;
	/**
	 * Device id seen at the previous onResume; a different selected id makes onResume reset state
	 * for the new device. It starts at 0, so a selected id of 0 skips that reset on the first
	 * resume.
	 */
	int lastDeviceId;

	// 地图
	private LoginNavigator mapFragment = null;
	// 设备标记
	Marker deviceMarker;

	// 定时刷新时间
	private int refreshInterval = 15;
	// 刷新倒计时
	private int countdown = refreshInterval;
	// 重画地图
	boolean pendingRecenter = false;
	// 首次获取位置
	boolean firstLocation = false;
	// 刷新线程
	private Thread refreshThread = null;

	// 跟踪模式，0手机和车，1手机,2车
	private int trackMode = 0;
	//授权申请
	private int permissionRequestCode = 1;

	// 当前设备状态
	private DeviceStatus deviceStatus;
	// 设备位置
	private LatLng deviceLocation; 
	// 手机位置
	private LatLng personLocation;

	// 设备型号
	int deviceModel;

	// 更多菜单层
	private RelativeLayout moreLayout;
	// 左页面
	private LinearLayout leftPage;
	// 右页面
	private LinearLayout rightPage;

	/**
	 * Work as an either-or pair: checking one unchecks the other in onClick, and having neither
	 * checked means trackMode 0.
	 */
	private CheckBox cbPerson,cbDevice; 
	//设备标题
	private TextView textViewTitle;
	//状态，速度等
	private TextView textViewStatus1,textViewStatus1Alert,textViewStatus2;
	//时间
	private TextView textViewTime;
	//地址
	private TextView textViewAddress;
	//上次获取地址的位置
	private LatLng lastAddressLocation;

	//刷新倒计时
	private TextView textViewTimeout;

	// 页面切换组件
	private ViewPager viewPager; // viewPager
	/**
	 * Pages handed to the ViewPager: leftPage, plus rightPage when the menu has more than 12
	 * slots.
	 */
	private List<View> pages; // 页面列表
	/**
	 * One dot per page, recreated by buildMenu; updatePageIndicator highlights the dot at the
	 * selected index.
	 */
	private ImageView[] pageIndicators; // 页面指示器 

	// 底部布局是否显示
	private boolean bottomVisible = true;
	/**
	 * Tells whether the bottom panel can be hidden or shown again; setBottomVisible swaps its
	 * icon.
	 */
	private ImageView imageViewBottom;


	/**
	 * Runs on the main thread. It gets one message per second from refreshThread, plus extra ones
	 * from onClick and onResume. Each message takes one off countdown; at zero or below it polls
	 * the server and restarts at refreshInterval. Example: with countdown at 1, one message brings
	 * it to 0, calls requestTracking and resets it to 15, so the label then reads 15.
	 */
	private Handler countdownHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				countdown--; 
				if(countdown<=0) {
					requestTracking();
					countdown=refreshInterval;
				}
				// The label text comes from a resource in which #n is replaced by the seconds
				// left.
				textViewTimeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n",String.valueOf(countdown)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	// 刷新轨迹
	private boolean fetchTracking = true; 
	// 刷新地址
	private boolean fetchAddress = true; 

	/**
	 * Sends the refresh command on the main thread. onClick queues this message right after the
	 * countdown message, so the poll request starts first and the command follows.
	 */
	private Handler commandHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				sendRefreshCommand();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	/**
	 * Builds the screen: the untitled window, the views, the map fragment and its listeners, the
	 * pager list and the alert service, and then asks for permissions. No polling starts here;
	 * onResume starts the tick thread.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because window features cannot be requested once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Both flags make the first device update and the first phone fix move the camera, rather
		// than leave it where the map opened.
		pendingRecenter=true;
		firstLocation=true;

		setContentView(R.layout.devicetracking);

		// User type 0 hides the button that opens the device list; its click listener is still
		// attached below.
		if(UserSettings.getInstance(this).getUserType()==0){
			findViewById(R.id.btn_left).setVisibility(View.GONE);
		}else{
			findViewById(R.id.btn_left).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.button_refresh).setOnClickListener(this);
		findViewById(R.id.btn_nav).setOnClickListener(this);
		findViewById(R.id.btn_panoview).setOnClickListener(this);
		findViewById(R.id.btn_dp).setOnClickListener(this);
		findViewById(R.id.cb_person).setOnClickListener(this);
		findViewById(R.id.cb_device).setOnClickListener(this);
		findViewById(R.id.button_audio).setOnClickListener(this);
		findViewById(R.id.linearLayout_bottom_switch).setOnClickListener(this);
		findViewById(R.id.linearLayout_bottom_switch2).setOnClickListener(this);
		findViewById(R.id.linearLayout_history).setOnClickListener(this);
		findViewById(R.id.linearLayout_zone).setOnClickListener(this);
		findViewById(R.id.linearLayout_setting).setOnClickListener(this);

		//更多菜单布局
		moreLayout= (RelativeLayout)findViewById(R.id.rl_more);

		//手机标记状态
		cbPerson=(CheckBox) findViewById(R.id.cb_person);
		//设备标记状态
		cbDevice=(CheckBox) findViewById(R.id.cb_device);

		//设备标题
		textViewTitle=(TextView) findViewById(R.id.textView_Title);
		//设备状态
		textViewStatus1=(TextView) findViewById(R.id.textView_status1);
		textViewStatus1Alert=(TextView) findViewById(R.id.textView_status1_alert);
		textViewStatus2=(TextView) findViewById(R.id.textView_status2);
		//设备时间
		textViewTime=(TextView) findViewById(R.id.textView_time);

		//设备地址
		textViewAddress=(TextView) findViewById(R.id.textView_address);
		textViewAddress.setText(R.string.loading);
		//自动刷新状态
		textViewTimeout=(TextView) findViewById(R.id.textView_timeout);
		//底部布局开关提示
		imageViewBottom=(ImageView) findViewById(R.id.imageView_bottom_switch);

		// The fragment replaces whatever is in the mapView container. commit only schedules the
		// transaction, so the setter calls below reach the fragment object before the transaction
		// runs.
		mapFragment = LoginNavigator.newInstance();
		FragmentTransaction fragmentTransaction = getFragmentManager()
				.beginTransaction();
		fragmentTransaction.replace(R.id.mapView, mapFragment);//mapView 是地图的容器
		fragmentTransaction.commit();

		mapFragment.setMyLocationEnabled(true); 
		// Keeps the camera locked on the followed point. In mode 1 (phone) or mode 2 (device), any
		// camera change that leaves the target more than 0.00001 degrees away in latitude or
		// longitude is moved back. In mode 0 targetPoint stays null, so the user can pan freely.
		mapFragment.setOnFMapStatusChangedListener(
				new MapEvents.OnMapStatusChangedListener(){
					@Override
					public void onMapStatusChanged(CameraUpdate cu){
						LatLng targetPoint=null;
						if(trackMode==1){
							targetPoint=personLocation;
						}else if(trackMode==2){
							targetPoint=deviceLocation;
						}
						if(targetPoint!=null){
							//目标位置和地图中心点不同，手动移图后自动回退
							if (Math.abs(targetPoint.getLat()- cu.getTarget()
									.getLat())> 0.00001|| Math.abs(targetPoint.getLng()
											- cu.getTarget().getLng())> 0.00001) {
								CameraUpdate targetCu = new CameraUpdate();
								targetCu.setTarget(targetPoint); 
								mapFragment.moveCamera(targetCu); 
							}
						}
					}
				});

		//监听定位
		mapFragment.setOnFMyLocationListener(new MapEvents.OnMyLocationListener() 
		{
			// Handles each phone fix from the map fragment: stores it, and only while the screen
			// is resumed, positions the camera and redraws the line and the distance.
			@Override
			public void onMyLocationChanged(LatLng latlng) 
			{
				// A null fix or an exact 0,0 fix is dropped.
				if(latlng ==null || (latlng.getLat() == 0 && latlng.getLng() == 0))
				{
					return ;
				}
				// Fixes within 0.00000001 of 0,0 on both axes are dropped too, which catches
				// near-zero values that the exact test misses.
				if(latlng.getLat() < 0.00000001 && latlng.getLng() < 0.00000001 && latlng.getLat() > -0.00000001 && latlng.getLng() > -0.00000001)
				{
					return;
				}
				// Stored even while paused, so the next device update can still draw the line and
				// the distance.
				personLocation=latlng; 
				// While paused, the camera and drawing steps are skipped and firstLocation stays
				// set, so in mode 0 the first fix after resuming still frames both points.
				if(!resumed) return;
				//按照所在位置刷新地图
				if(trackMode==0 && firstLocation)
				{
					// In mode 0 only the first handled fix reframes the map; later fixes leave the
					// camera alone, while mode 1 recentres on every fix.
					fitTrackToMap();
				}else if (trackMode == 1) { 
					CameraUpdate move = new CameraUpdate();
					move.setTarget(personLocation);  
					mapFragment.moveCamera(move);  
				}
				// Cleared after every handled fix in any mode, so a later switch to mode 0 is not
				// reframed by a phone fix.
				firstLocation=false;
				drawTrack();
				updateDistance();
			}
		});
		// Receives the address text from the map fragment's reverse geocoding, which
		// requestAddress uses outside the zh/cn locale branch.
		mapFragment.setOnGeocodeListener(new MapEvents.OnGeocodeListener() {
            @Override
            public void onGeocode(String poi) {
                if (poi.length() > 0) {
                    textViewAddress.setText(poi);
                } else {
                    textViewAddress.setText("");
                }
            }
        });
		//放大地图
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			// Each tap raises the zoom by one level. It disables zoom-in once the camera reaches
			// the fragment's maximum, and re-enables zoom-out.
			@Override
			public void onClick(View v) {
				mapFragment.zoomTo(mapFragment.getCamera().getZoom() + 1f);
				if (mapFragment.getCamera().getZoom() >= mapFragment.getMaxZoom()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		//缩小地图
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			// Mirror of zoom-in: each tap lowers the zoom by one level and disables zoom-out at
			// the fragment's minimum.
			@Override
			public void onClick(View v) {
				mapFragment.zoomTo(mapFragment.getCamera().getZoom() - 1f);
				if (mapFragment.getCamera().getZoom() <= mapFragment.getMinZoom()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		//地图图层切换
		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Checked selects layer 2 of the current map type, unchecked selects layer 1; what
			// each layer shows is up to the fragment.
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()) {
					mapFragment.setMapLayer(mapFragment.getMapType(), 2);
				} else {
					mapFragment.setMapLayer(mapFragment.getMapType(), 1);
				}
			}
		});
		// Runs onClick as a tap would: the box toggles and trackMode follows its new state.
		// deviceLocation is still null here, so the camera does not move.
		cbDevice.performClick();

		viewPager = (ViewPager) findViewById(R.id.viewpager); // 初始化viewPager
		pages = new ArrayList<View>();
		// Inflated without a parent so that buildMenu can fill their tables and the pager adapter
		// can attach them later.
		leftPage = (LinearLayout) getLayoutInflater().inflate(R.layout.home_left, null);
		rightPage = (LinearLayout)getLayoutInflater().inflate(R.layout.home_right, null);

		menuItems = new LinkedList<MenuItem>();

		//启动服务
		Intent intent = new Intent();
		// From Android O on, a service started from an app must be started with
		// startForegroundService, and the platform then expects the service to promote itself to
		// the foreground shortly after.
		intent.setClass(DeviceTracking.this, Alert.class);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			startForegroundService(intent);
		}else {
			startService(intent);
		}
		requestLocationPermissions();
	}
	/**
	 * Below API 23 permissions are granted at install time, so nothing is asked. Otherwise, if any
	 * of the six is missing, all six are requested together under permissionRequestCode; ones
	 * already granted come back granted without a prompt.
	 */
	private void requestLocationPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return;
		}

			if(checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)== PackageManager.PERMISSION_GRANTED
					&&checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
					&&checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED
					&&checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
					&&checkSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED
					&&checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED){
				return;
			}
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.VIBRATE,
				Manifest.permission.RECORD_AUDIO},
				permissionRequestCode);


	}
	/**
	 * No branch here changes any state, so the screen carries on the same way whatever the user
	 * chose.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			if (requestCode == permissionRequestCode) {
				// 授权通过后暂无额外处理
			}
		}
	}
	/**
	 * Single dispatcher for the views registered in onCreate. Any view other than the menu toggle
	 * first hides the more-menu, so opening another screen or switching mode closes it.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId()!=R.id.btn_right){
			findViewById(R.id.rl_more).setVisibility(View.GONE);
		}
		switch(v.getId()){
			// Manual refresh. fetchTracking goes to ApiRequest with the next poll, and
			// fetchAddress makes the next new address lookup show the loading text. countdown 1
			// lets the queued countdown message drop to 0 and poll at once, then the refresh
			// command follows.
			case R.id.button_refresh:
				fetchTracking=true;
				fetchAddress=true;
				countdown=1;
				countdownHandler.sendEmptyMessage(0);
				commandHandler.sendEmptyMessage(0);
				break;
			case R.id.btn_left:
				findViewById(R.id.rl_more).setVisibility(View.GONE);
				startActivity(new Intent(this, DeviceList.class));
				break;
			case R.id.btn_right:
				// Toggles the more-menu with the slide animations.
				if(findViewById(R.id.rl_more).getVisibility()==View.VISIBLE){
					setMoreMenuVisible(false,true);	
				}else{
					setMoreMenuVisible(true,true);	
				}
				break;
			case R.id.button_audio:
			{
				Intent intent = new Intent();
				intent.setClass(DeviceTracking.this, Audio.class);
				startActivity(intent);
				break;
			}
			// Follow-the-phone mode. Checking clears the device box, jumps to the phone at zoom 16
			// if a fix exists, and sets mode 1 so the camera listener keeps the phone centred.
			// Unchecking returns to mode 0 and leaves the camera where it is.
			case R.id.cb_person: 
				if(cbPerson.isChecked()){
					cbDevice.setChecked(false);
					if(personLocation!=null){
						CameraUpdate move = new CameraUpdate();
						move.setZoom(16f);
						move.setTarget(personLocation);
						mapFragment.moveCamera(move); 
					} 
					trackMode=1;
				}else{
					trackMode=0;
				}
				break;
			// Clears both follow boxes, returns to free mode and frames the phone and the device
			// together.
			case R.id.btn_dp: 
				cbDevice.setChecked(false);
				cbPerson.setChecked(false);
				trackMode= 0;
				fitTrackToMap();
				break;
			// Follow-the-device mode, the counterpart of cb_person: jump to the device at zoom 16
			// if it is known, then mode 2; unchecking gives mode 0.
			case R.id.cb_device:
				if(cbDevice.isChecked()){
					cbPerson.setChecked(false);
					if(deviceLocation!=null){
						CameraUpdate move = new CameraUpdate();
						move.setZoom(16f);
						move.setTarget(deviceLocation);
						mapFragment.moveCamera(move); 
					}
					trackMode=2;
				}else{
					trackMode=0;
				} 
				break;
			// Map type 2 opens PanoViewG; any other map type opens PanoViewB.
			case R.id.btn_panoview:
				if (mapFragment.getMapType() == 2) {
					startActivity(new Intent(this, PanoViewG.class));
				} else {
					startActivity(new Intent(this, PanoViewB.class));
				}
				break;
			case R.id.btn_nav:
				// No position yet, or the last poll found none: there is nowhere to navigate to.
				if(deviceLocation==null) break;
				// Locales whose string contains both zh and hk, together with one particular map
				// type name, use getGoogleLat and getGoogleLng; every other case uses getLat and
				// getLng. The geo: URI goes to whichever app handles ACTION_VIEW for it.
				try
				{
					Uri uri;
					if(Locale.getDefault().toString().toLowerCase().contains("zh") && Locale.getDefault().toString().toLowerCase().contains("hk"))
					{
						if(LoginNavigator.getMapTypeName().toLowerCase().equals("google"))
						{
							uri=Uri.parse("geo:"+deviceLocation.getGoogleLat()+","+deviceLocation.getGoogleLng());
						}
						else
						{
							uri=Uri.parse("geo:"+ deviceLocation.getLat() + "," + deviceLocation.getLng());
						}
					}
					else
					{
						uri=Uri.parse("geo:"+ deviceLocation.getLat() + "," + deviceLocation.getLng());
					}

					Intent intent = new Intent(Intent.ACTION_VIEW,uri);

					startActivity(intent);
				}
				catch(ActivityNotFoundException exception)
				{
					Toast.makeText(this, getResources().getString(R.string.please_install_the_navigation_software_first), Toast.LENGTH_SHORT).show();
				}
				break;
			// Flips the bottom panel between shown and hidden.
			case R.id.linearLayout_bottom_switch:
				if(bottomVisible){
					setBottomVisible(false);
				}else{
					setBottomVisible(true);
				}
				break;
			// The second switch can only show the panel; setBottomVisible ignores the call if the
			// panel is already shown.
			case R.id.linearLayout_bottom_switch2:

				setBottomVisible(true) ;

				break;
			case R.id.linearLayout_history:
				startActivity(new Intent(this, DeviceHistory.class));
				break;
			case R.id.linearLayout_zone:
				startActivity(new Intent(this, DeviceZone.class));
				break;
			case R.id.linearLayout_setting:
				startActivity(new Intent(this, DeviceMore.class));
				break;
		}

	}
	/**
	 * Shortcut used by the menu items: shows or hides without an animation.
	 */
	private void setMoreMenuVisible(boolean visible){

		setMoreMenuVisible(visible,false);
	}
	/**
	 * Visibility is set first and the animation is attached after. setAnimation does not start the
	 * animation now; it runs when the view is next drawn.
	 */
	private void setMoreMenuVisible(boolean visible,boolean animation){
		if(visible){
			findViewById(R.id.rl_more).setVisibility(View.VISIBLE);
			if(animation){
				findViewById(R.id.rl_more).setAnimation(createSlideInFromTop());	
			}
		}else{
			findViewById(R.id.rl_more).setVisibility(View.GONE);
			if(animation){
				findViewById(R.id.rl_more).setAnimation(createSlideOutToTop());	
			} 

		}
	}
	/**
	 * Slides the bottom info panel in or out over 500 ms and changes the RelativeLayout rules so
	 * the map takes the freed space. It returns early when the panel is already in the requested
	 * state, so repeated calls, such as one for each marker tap, do nothing.
	 */
	private void setBottomVisible(boolean visible){
		if(bottomVisible==visible){
			return;
		}
		bottomVisible=visible;
		if(visible){
			findViewById(R.id.linearLayout_bottom).setVisibility(View.VISIBLE);
			//简单创建一个动画
			TranslateAnimation animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f); 
			// Slides up from one own height below into place.
			animation.setDuration(500);

			//修改布局参数
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)findViewById(R.id.linearLayout_bottom).getLayoutParams(); 
			// The panel is pinned back to the parent's bottom instead of aligned with the top of
			// linearLayout_bottom2.
			rl.removeRule(RelativeLayout.ALIGN_TOP);
			rl.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			findViewById(R.id.linearLayout_bottom).setLayoutParams(rl);


			//修改布局参数
			new Handler().postDelayed(new Runnable() {

				// Runs on the main thread once the 500 ms slide is over, and anchors the map above
				// the panel, so the map shrinks only after the panel is in place.
				@Override
				public void run() { 

					RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)findViewById(R.id.relativeLayout_map).getLayoutParams(); 
					rl.addRule(RelativeLayout.ABOVE,R.id.linearLayout_bottom);
					findViewById(R.id.relativeLayout_map).setLayoutParams(rl);
				}
			}, 500);
			//开始执行动画
			findViewById(R.id.linearLayout_bottom).startAnimation(animation);
			//调整提示标志
			imageViewBottom.setImageResource(R.mipmap.ic_bottom_hidden);

		}else{
			//修改布局参数
			RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams)findViewById(R.id.relativeLayout_map).getLayoutParams(); 
			// The map is anchored above linearLayout_bottom2 at once, which is the view whose
			// click brings the panel back, so the map grows before the panel slides away.
			rl.addRule(RelativeLayout.ABOVE,R.id.linearLayout_bottom2);
			findViewById(R.id.relativeLayout_map).setLayoutParams(rl);


			//简单创建一个动画
			TranslateAnimation animation = new TranslateAnimation(
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
					TranslateAnimation.RELATIVE_TO_SELF, 1.0f

					); 
			animation.setDuration(500);

			//修改布局参数
			RelativeLayout.LayoutParams rl2 = (RelativeLayout.LayoutParams)findViewById(R.id.linearLayout_bottom).getLayoutParams(); 
			// The panel is aligned with the top of linearLayout_bottom2 instead of the parent's
			// bottom and set GONE; the animation moves it down by its own height over 500 ms.
			rl2.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			rl2.addRule(RelativeLayout.ALIGN_TOP,R.id.linearLayout_bottom2);
			findViewById(R.id.linearLayout_bottom).setLayoutParams(rl2);


			findViewById(R.id.linearLayout_bottom).setVisibility(View.GONE);
			//开始执行动画
			findViewById(R.id.linearLayout_bottom).startAnimation(animation);
			//调整提示标志
			imageViewBottom.setImageResource(R.mipmap.ic_bottom_show);

		}
	}


	/**
	 * Used when the more-menu is shown; each call returns a new animation, so no state is shared
	 * between uses.
	 */
	public static TranslateAnimation createSlideInFromTop() {
		// 从自身高度的上方滑入到原始位置
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,  // fromXDelta: 水平方向不移动
				Animation.RELATIVE_TO_SELF, 0.0f,  // toXDelta: 水平方向不移动
				Animation.RELATIVE_TO_SELF, -1.0f, // fromYDelta: 垂直方向从上方100%处开始
				Animation.RELATIVE_TO_SELF, 0.0f); // toYDelta: 垂直方向到0%结束（原始位置）

		anim.setDuration(500); // 设置动画持续时间为500毫秒

		return anim;
	}

	public static TranslateAnimation createSlideOutToTop() {
		// 从原始位置向上滑出自身高度
		TranslateAnimation anim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,  // fromXDelta: 水平方向不移动
				Animation.RELATIVE_TO_SELF, 0.0f,  // toXDelta: 水平方向不移动
				Animation.RELATIVE_TO_SELF, 0.0f,  // fromYDelta: 垂直方向从0%开始（原始位置）
				Animation.RELATIVE_TO_SELF, -1.0f); // toYDelta: 垂直方向到上方-100%结束

		anim.setDuration(500); // 设置动画持续时间为500毫秒

		return anim;
	}

	//计算距离
	private void updateDistance(){
		// Shows the phone-to-device distance, or hides its row. Both positions are needed, and
		// phone coordinates with a latitude or longitude of exactly 0 or -1 count as unusable.
		if(deviceLocation==null){
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			return;
		}
		if(personLocation==null){
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			return;
		}
		if(personLocation.getLat()==0||personLocation.getLng()==0){
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			return;
		}
		if(personLocation.getLat()==-1||personLocation.getLng()==-1){
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			return;
		} 
		findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
		// getDistance takes the device coordinates first and then the phone's; the branches below
		// treat the result as metres.
		double d=DistanceCalculator.getDistance(deviceLocation.getLat(),deviceLocation.getLng(),
				personLocation.getLat(),personLocation.getLng());
		// Beyond 3,000,000 m the row is hidden. Otherwise positionType 2 within 200 m, or
		// positionType 0 within 500 m (shown elsewhere as WIFI and LBS), shows the nearby text.
		// Below 1000 m whole metres are shown, so 742.6 gives 742m; from 1000 m whole km are
		// shown, truncated, so 2999 gives 2km.
		if(d>3000000){ 
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}else if(deviceStatus.positionType==2&&d<=200||(deviceStatus.positionType==0&&d<=500)){

			((TextView) findViewById(R.id.textView_distance)).setText(this.getString(R.string.nearby));
		}else if(d<1000){

			((TextView) findViewById(R.id.textView_distance)).setText(
					getResources().getString(R.string.distance_between_you_and_car)+" "+(int)d+"m");

		}else{

			((TextView) findViewById(R.id.textView_distance)).setText(
					getResources().getString(R.string.distance_between_you_and_car)+" "+(int)(d/1000)+"km");
		} 
	}
	/**
	 * Draws one straight line, colour rgb 0,255,51 and width 5, from the device to the phone,
	 * passing the same reused options each time. Nothing is drawn until both positions exist.
	 */
	public void drawTrack(){
		if(deviceLocation==null) return;
		if(personLocation==null) return;

		if(polylineOptions==null){
			polylineOptions = new PolylineOptions();
			polylineOptions.setColor(Color.rgb(0, 255, 51));
			polylineOptions.setWidth(5);
		}
		List<LatLng> pointList = new ArrayList<LatLng>();
		pointList.add(deviceLocation);
		pointList.add(personLocation);
		polylineOptions.setPoints(pointList);
		mapFragment.drawPolyline(polylineOptions);
	}

	//调整地图区域和位置
	private void fitTrackToMap(){
		// Frames both points through showPoints when both are known. With only one known it
		// centres on that one at zoom 16; with neither it leaves the camera.
		if(personLocation!=null&&deviceLocation!=null){
			List<LatLng> pointList = new LinkedList<LatLng>();
			pointList.add(deviceLocation);
			pointList.add(personLocation);
			mapFragment.showPoints(pointList); 
		}else if(deviceLocation!=null){  
			CameraUpdate move = new CameraUpdate();
			move.setZoom(16f);
			move.setTarget(deviceLocation);
			mapFragment.moveCamera(move); 
		}else if(personLocation!=null){
			CameraUpdate move = new CameraUpdate();
			move.setZoom(16f);
			move.setTarget(personLocation);
			mapFragment.moveCamera(move); 
		}
	}

	// 定时刷新定位
	private void requestTracking(){ 
		// Request id 0 sends the reply to the tracking branch of onResponse. fetchTracking is true
		// only for the first poll after the screen is created or after a manual refresh, because
		// it is cleared after each send.
		ApiRequest request=new ApiRequest(this,0,fetchTracking,"GetTracking");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("DeviceID",deviceId); 
		params.put("Model",0); 
		params.put("TimeZones",UserSettings.getInstance(this).getTimeZone());
		params.put("MapType",LoginNavigator.getMapTypeName());
		params.put("Language",Locale.getDefault().toString());
		request.setResponseListener(this);
		request.execute(params);
		fetchTracking=false;
	}
	/**
	 * Looks up an address for a device position, and skips it when the same object or the same
	 * coordinates were looked up last. In locales containing both zh and cn the server is asked,
	 * with request id 200 and the origin coordinates; elsewhere the map fragment reverse-geocodes
	 * and answers through the geocode listener.
	 */
	private void requestAddress(LatLng latLng){
		if(lastAddressLocation!=null){
			//轨迹位置相同不重新获取地址
			if(lastAddressLocation==latLng
					||(lastAddressLocation.getLat()==latLng.getLat()
					&&lastAddressLocation.getLng()==latLng.getLng())) return;
		}
		// Recorded before the request goes out, so later polls at the same coordinates send
		// nothing, whatever this request returns. clearStatus resets it to null when the device
		// changes.
		lastAddressLocation=latLng;
		// fetchAddress is cleared only in the server branch, so outside it every new position
		// shows the loading text first.
		if(fetchAddress){
			textViewAddress.setText(R.string.loading);
		} 

		//国内获取地址
		if(Locale.getDefault().toString().toLowerCase().contains("zh")&&Locale.getDefault().toString().toLowerCase().contains("cn"))
		{

			ApiRequest request=new ApiRequest(this,200,false,"GetAddressByLatlng");
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("Lat",String.valueOf(latLng.getOriginLat())); 
			params.put("Lng",String.valueOf(latLng.getOriginLng())); 
			params.put("MapType", LoginNavigator.getMapTypeName());
			params.put("Language",Locale.getDefault().toString());
			request.setResponseListener(this);
			request.execute(params);
			fetchAddress=false;
		}
		//国外获取地址
		else
		{
			mapFragment.reverseGeocode(latLng);
		}
	}
	@Override
	protected void onDestroy() { 
		super.onDestroy();
	}
	// 界面是否处于运行状态
	private boolean resumed;
	/**
	 * Stops the tick thread by interrupting its sleep, and marks the screen as not resumed so
	 * phone fixes stop moving the camera. Messages already queued to countdownHandler still run.
	 */
	@Override
	protected void onPause() {

		resumed = false;
		if (refreshThread != null) {
			refreshThread.interrupt();
		}
		mapFragment.onPause();
		super.onPause();
	}


	/**
	 * Restarts ticking with countdown 1 so the first tick polls at once. When the selected device
	 * has changed, it switches to following the device and reloads the model, title, status
	 * fields, audio button and menu.
	 */
	@Override
	protected void onResume() { 
		resumed = true;
		countdown = 1;
		deviceId = UserSettings.getInstance(this).getSelectedDeviceId();
		if (lastDeviceId != deviceId) {
			lastDeviceId = deviceId;
			// pendingRecenter makes the next device update zoom to 16. trackMode is set to 2
			// directly, and the check boxes are left unchanged here.
			pendingRecenter = true;
			trackMode=2;
			// countdown is already 1, so this message polls the new device right away.
			countdownHandler.sendEmptyMessage(0);
			// Login type 0 finds the device by id in Application.getDeviceArray() and stores its
			// model and serial number in UserSettings; other login types read the stored model. A
			// JSON error on one entry is printed and the loop moves on to the next.
			if(UserSettings.getInstance(this).getLoginType()==0){
				for (int i = 0; i < Application.getDeviceArray()
						.length(); i++) {
					try {
						JSONObject obj = Application.getDeviceArray()
								.getJSONObject(i);
						if (UserSettings.getInstance(this).getSelectedDeviceId() == obj.getInt("id")) {
							deviceModel = obj.getInt("model");
							UserSettings.getInstance(this)
									.setDeviceModel(deviceModel);
							UserSettings.getInstance(this).setSerialNumber(obj.getString("sn"));
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}else{
				deviceModel = UserSettings.getInstance(this)
						.getDeviceModel();
			}
			//显示设备名称
			textViewTitle.setText(UserSettings.getInstance(this).getSelectedDeviceName());
			clearStatus();
			// The audio button is shown for models 93, 91, 182, 183 and 184, or when UserSettings
			// reports audio support; otherwise it is hidden.
			if (deviceModel != 93&&deviceModel != 91&&deviceModel != 182&&deviceModel != 183&&deviceModel != 184&&!UserSettings.getInstance(this)
					.isAudioSupported()) {
				findViewById(R.id.button_audio).setVisibility(View.GONE);
			}else{
				findViewById(R.id.button_audio).setVisibility(View.VISIBLE);
			}

			// Rebuilt here because the menu items depend on the user type and the map type.
			buildMenu();
		}

		// A new thread is made on every resume, paired with the interrupt in onPause. It sends one
		// tick per second and touches no views; an interrupt during sleep throws
		// InterruptedException and ends the loop.
		refreshThread = new Thread(new Runnable() {
			public void run() { 
				try {
					while (true) {
						countdownHandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		refreshThread.start(); 
		mapFragment.onResume();
		super.onResume();
	}
	/**
	 * Blanks the texts of the previous device and forgets the last address point, so the first
	 * position of the new device triggers a lookup.
	 */
	private void clearStatus(){  
		textViewStatus1.setText("");
		textViewStatus1Alert.setVisibility(View.GONE);
		textViewStatus2.setText("");
		textViewAddress.setText("");
		textViewTime.setText("");

		lastAddressLocation=null;
	}
	//发送刷新命令
	private void sendRefreshCommand(){
		// Sends command type CR for the selected device with request id 101, and onResponse
		// handles the reply code. SN and Paramter are sent empty, and the model is sent as a
		// string.
		ApiRequest request=new ApiRequest(this,101,false,"SendCommandByAPP");
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("SN",""); 
		params.put("DeviceID", UserSettings.getInstance(this).getSelectedDeviceId()); 
		params.put("CommandType","CR");
		params.put("Model",String.valueOf(deviceModel));
		params.put("Paramter","");
		request.setResponseListener(this);
		request.execute(params);
	}
	@Override
	public void onResponse(String method, int id, String response) {
		// Results are routed by the id given to ApiRequest. 0 is the tracking poll, 101 is the
		// refresh command, and any other id (200 for the address lookup) is taken as address
		// text.
		if(id==0){
			try { 
				JSONObject obj = new JSONObject(response);
				// State 0 means a position came back, and a new DeviceStatus is filled from the
				// fields. Any other state clears the device, switches to following the phone (mode
				// 1), clears the map and hides the distance.
				if(obj.getInt("state")==0){
					deviceStatus=new DeviceStatus();  
					deviceStatus.deviceId=UserSettings.getInstance(this).getSelectedDeviceId();
					deviceStatus.deviceName=UserSettings.getInstance(this).getSelectedDeviceName();
					deviceStatus.positionTime=obj.getString("positionTime");
					// Raw coordinates are kept; trackingHandler converts them for the map with
					// LoginNavigator.toLatLng.
					deviceStatus.lng=Double.parseDouble(obj.getString("lng"));
					deviceStatus.lat=Double.parseDouble(obj.getString("lat"));
					deviceStatus.course=obj.getString("course");
					deviceStatus.speed=Double.parseDouble(obj.getString("speed"));
					deviceStatus.stopped=obj.getInt("isStop")==1;
					// stm is optional: when it is missing, the exception is printed and stopTime
					// is left unset.
					try
					{
						deviceStatus.stopTime = obj.getString("stm");
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					deviceStatus.positionType=obj.getInt("isGPS");
					deviceStatus.statusDesc="";
					// status is either a plain code or code-detail. Example: 1-5 gives status 1
					// and statusDesc from AppConfig.getStatusText(model, 1, 5), while 1- splits
					// into one part, so statusDesc stays empty.
					if(obj.getString("status").indexOf("-")>=0){
						String[] s=obj.getString("status").split("-");
						deviceStatus.status=Integer.parseInt(s[0]);
						if(s.length>1){
							deviceStatus.statusDesc=AppConfig.getStatusText(deviceModel,deviceStatus.status,s[1]);
						}
					}else{
						deviceStatus.status=obj.getInt("status"); 
					}
					// -1 marks the battery level as absent; the low-battery check in
					// trackingHandler needs a value above -1.
					if(obj.has("battery")){
						deviceStatus.battery=obj.getInt("battery");
					}else{
						deviceStatus.battery=-1;
					}

					if(obj.has("work")){
						deviceStatus.work=obj.getString("work");
					}
					if(obj.has("xcscsj"))
					{
						deviceStatus.timeNote=obj.getString("xcscsj");
					}
					if(obj.has("iccid"))
					{
						deviceStatus.iccid=obj.getString("iccid");
					}
				}else{
					deviceStatus=null;
					deviceLocation=null;
					trackMode=1;
					mapFragment.clearMap();
					textViewStatus1.setText(this.getString(R.string.no_result));
					((TextView) findViewById(R.id.textView_distance)).setText(R.string.distance_between_you_and_car);
					findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
				}

				// Both branches hand off to trackingHandler. With deviceStatus null it returns at
				// once, so the clearing done in the failure branch stays on screen.
				trackingHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(id==101){
			// Codes -1 to -3 each show a toast; -4 and any other reply are ignored.
			if (response.equals("-1")) {
				Toast.makeText(this,R.string.device_notexist, Toast.LENGTH_LONG).show();
			} else if (response.equals("-2")) {
				Toast.makeText(this,R.string.device_offline, Toast.LENGTH_LONG).show();
			} else if (response.equals("-3")) {
				Toast.makeText(this,R.string.command_send_failed, Toast.LENGTH_LONG).show();
			} else if (response.equals("-4")) {

			}
		}else{
			if(response.length()>0){
				textViewAddress.setText(response);
			}else{
				textViewAddress.setText("");
			}
		} 
	}

	/**
	 * Applies the latest deviceStatus to the screen. It converts the position, asks for its
	 * address, moves or creates the marker, builds the status, detail and time lines, moves the
	 * camera by trackMode, and redraws the line and the distance. Any exception is printed and the
	 * rest of the update is skipped.
	 */
	private Handler trackingHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				if (deviceStatus == null) {
					return;
				} 
				// The converted point is what the marker, the line, the distance and the address
				// lookup use.
				deviceLocation = LoginNavigator.toLatLng(deviceStatus.lat,deviceStatus.lng); 
				requestAddress(deviceLocation);
				// 刷新状态信息
				if (deviceMarker == null) {
					deviceMarker = new Marker(); 
					deviceMarker.setId("marker_"+deviceId);
					deviceMarker.setIconType(MapIcons.DEVICE);  
					deviceMarker.setOnMarkerClickListener(DeviceTracking.this);
				}
				deviceMarker.setPosition(deviceLocation);
				// The icon is picked from the heading and the status code. course is parsed as an
				// integer here, and again below for the heading name.
				deviceMarker.setIcon(StatusHelper.getMarkerIcon(Integer
						.parseInt(deviceStatus.course), deviceStatus.status));

				String status="";//状态
				// Codes 0 to 4 map to text; any other code leaves the status empty, with only the
				// detail added after it.
				switch (deviceStatus.status) {
					case 0:
						status = DeviceTracking.this.getResources().getString(R.string.notenabled);
						break;
					case 1:
						status = DeviceTracking.this.getResources().getString(R.string.movement);
						break;
					case 2:
						status = DeviceTracking.this.getResources().getString(R.string.stationary);
						break;
					case 3:
						status = DeviceTracking.this.getResources().getString(R.string.offline);
						break;
					case 4:
						status = DeviceTracking.this.getResources().getString(R.string.arrears);
						break;
				}
				if (deviceStatus.statusDesc != null && deviceStatus.statusDesc.length() > 0) {
					status+=" | " + deviceStatus.statusDesc;
				}
				String type="";//定位类型
				// Position type names; codes without a case give an empty name.
				switch(deviceStatus.positionType)
				{
					case 0:
						type="LBS";
						break;
					case 1:
						type=DeviceTracking.this.getResources().getString(R.string.GPS);
						break;
					case 2:type="WIFI";
						break;
					case 4:type="北斗";
						break;
					case 5:type="GLONASS";
						break;
				}

				textViewStatus1.setText(type + " " + status);
				String work=!TextUtils.isEmpty(deviceStatus.work)?deviceStatus.work+" | ":""; 

				work+=DeviceTracking.this.getResources().getString(R.string.speed)+":"+deviceStatus.speed+"Km/h  "+DeviceTracking.this.getResources().getString(R.string.course)+":"+DeviceTracking.this.getResources().getString(StatusHelper.getCourseName(Integer
						.parseInt(deviceStatus.course)));
				// Stop time is read as minutes and split into days, hours and minutes. Days appear
				// only when non-zero, and hours when hours or days are non-zero. Example: 1530
				// gives 1530/1440 = 1 day, 25-24 = 1 hour and 1530-1440-60 = 30 minutes; 45 gives
				// just 45 minutes.
				if(deviceStatus.stopped){//停留时长
					if(deviceStatus.stopTime!=null && deviceStatus.stopTime.length()>0)
					{

						int stmDay=Integer.parseInt(deviceStatus.stopTime)/(60*24);
						int stmHours=Integer.parseInt(deviceStatus.stopTime)/60;
						stmHours=stmHours-stmDay*24;
						int stmMinute=(Integer.parseInt(deviceStatus.stopTime)-stmDay*24*60-stmHours*60);
						work+=" | "+DeviceTracking.this.getResources().getString(R.string.parkingTime)+":"+
								(stmDay>0?stmDay+DeviceTracking.this.getResources().getString(R.string.day):"")+
								((stmHours>0||stmDay>0)?stmHours+DeviceTracking.this.getResources().getString(R.string.hour):"")+
								stmMinute+DeviceTracking.this.getResources().getString(R.string.minute);
					}
				}
				if(!TextUtils.isEmpty(deviceStatus.iccid))
				{
					work+=" | iccid:"+deviceStatus.iccid;
				}
				//设备电量
				if(deviceModel==106&&deviceStatus.battery>-1&&deviceStatus.battery < 25){
					textViewStatus1Alert.setVisibility(View.VISIBLE);
				}else{
					textViewStatus1Alert.setVisibility(View.GONE);
				}
				textViewStatus2.setText(work);
				if(!TextUtils.isEmpty(deviceStatus.timeNote))
				{
					textViewTime.setText(deviceStatus.positionTime+" "+deviceStatus.timeNote);
				}
				else
				{
					textViewTime.setText(deviceStatus.positionTime);
				}

				//更新
				mapFragment.addMarker(deviceMarker); 
				//车辆跟踪，按照车辆位置重绘地图
				if (trackMode == 2) { 
					// Following the device: recentres on every update, but sets zoom 16 only on
					// the first update after creation or a device change, so otherwise the user's
					// zoom is kept.
					CameraUpdate move = new CameraUpdate();
					move.setTarget(deviceLocation);
					if (pendingRecenter) {
						move.setZoom(16f);
					}
					mapFragment.moveCamera(move);   
				}else if(trackMode==0&&pendingRecenter){
					fitTrackToMap();
				} 
				// Cleared whatever the mode, so a later switch to mode 2 keeps the current zoom.
				pendingRecenter = false;
				drawTrack();
				updateDistance(); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	// 地图标注点击
	@Override
	public void onMarkerClick(Marker marker) { 
		// Tapping the device marker brings the bottom info panel back when it is hidden.
		setBottomVisible(true);
	}

	// ///////////////////////菜单
	private List<MenuItem> menuItems;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed, and only a first press, not a repeat, asks to exit. Other keys
		// (volume and the like) get the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			//返回确定用户是不是不真的要关闭应用
			confirmExit();
		}
		return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
	}

	/**
	 * After confirmation, clears the shared device id list and status map, stops the Alert
	 * service, opens Login and closes this screen; cancel only dismisses the dialog.
	 */
	private void confirmLogout()
	{
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_logout);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int position) {

				Application.deviceIdList=new ArrayList<>();
				Application.statusMap=new HashMap<>();
				Intent intent = new Intent();
				intent.setClass(DeviceTracking.this, Alert.class);
				stopService(intent);
				Intent intent2 = new Intent();
				intent2.setClass(DeviceTracking.this, Login.class);
				startActivity(intent2);

				DeviceTracking.this.finish();
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	/**
	 * Unlike logout, exit also clears the stored password and calls
	 * Application.getInstance().exit() before stopping the service, and it does not open Login.
	 */
	protected void confirmExit() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int position) {
						dialog.dismiss();
						Application.deviceIdList=new ArrayList<>();
						Application.statusMap=new HashMap<>();
						UserSettings.getInstance(DeviceTracking.this).setPassword("");
						Application.getInstance().exit();
						Intent intent = new Intent();
						intent.setClass(DeviceTracking.this, Alert.class);
						stopService(intent);
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

	/**
	 * Required by OnPageChangeListener; scroll state needs no handling here.
	 */
	@Override
	public void onPageScrollStateChanged(int state) { 

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}
	//底部提示点布局
	@Override
	public void onPageSelected(int position) { 
		// pages holds leftPage once buildMenu has run, and buildMenu is where this listener is
		// set, so the modulo never divides by zero. pageIndicators has the same length as pages.
		updatePageIndicator(position % pages.size());

	}
	//底部提示点更新
	private void updatePageIndicator(int focusIndex) {
		// Exactly one dot gets the focused drawable; an index outside the array leaves every dot
		// unfocused.
		for (int index = 0; index < pageIndicators.length; index++) {
			if (index == focusIndex) {
				pageIndicators[index]
						.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				pageIndicators[index]
						.setBackgroundResource(R.drawable.page_indicator_unfocused);
			}
		}
	}

	//px和dp转换
	public static int dpToPx(Context context, float dp) {
		// Scales by screen density and rounds to the nearest pixel by adding 0.5 before
		// truncating: 10 dp at density 2.75 gives 27.5+0.5, which is 28 px.
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}

	//菜单加载
	private void addMenuItem(int icon, int text, View.OnClickListener listener) {
		// Only collects the item; buildMenu turns it into views later.
		MenuItem item = new MenuItem();
		item.iconRes = icon;
		item.textRes = text;
		item.listener = listener;
		menuItems.add(item);
	}

	/**
	 * Lays menuItems out in rows of four, padded with blank items to a multiple of four. The first
	 * 12 slots go in the left page's table and the rest in the right page's, which is paged only
	 * past 12 slots. It then sizes the more-menu for the row count and recreates the page dots and
	 * the pager adapter.
	 */
	private void buildMenu() {
		pages.clear();
		pages.add(leftPage);
		menuItems.clear();
		if(UserSettings.getInstance(this).getUserType()!=0) {
			//加载菜单
			//个人资料
			addMenuItem(R.mipmap.ic_profile, R.string.UserInfo, new View.OnClickListener() {
				public void onClick(View v) {
					setMoreMenuVisible(false);
					Intent intent = new Intent();
					intent.setClass(DeviceTracking.this, UserInfo.class);
					DeviceTracking.this.startActivity(intent);

				}
			});
			addMenuItem(R.mipmap.ic_monitoring, R.string.Monitoring, new View.OnClickListener() {
				public void onClick(View v) {
					setMoreMenuVisible(false);
					Intent intent = new Intent();
					intent.setClass(DeviceTracking.this, Monitoring.class);
					DeviceTracking.this.startActivity(intent);

				}
			});
			addMenuItem(R.mipmap.ic_alertcenter, R.string.Message, new View.OnClickListener() {
				public void onClick(View v) {
					setMoreMenuVisible(false);
					Intent intent = new Intent();
					intent.setClass(DeviceTracking.this, Message.class);
					DeviceTracking.this.startActivity(intent);

				}
			});
		}

		//报警设置
		addMenuItem(R.mipmap.ic_notification, R.string.AlarmSetting, new View.OnClickListener() {
			public void onClick(View v) {
				setMoreMenuVisible(false);
				Intent intent = new Intent();
				intent.setClass(DeviceTracking.this, AlarmSet.class);
				DeviceTracking.this.startActivity(intent);

			}
		});

		//离线地图
		if(UserSettings.getInstance(this).getMapType()==2) {
			addMenuItem(R.mipmap.ic_offlmap, R.string.offlinemap, new View.OnClickListener() {
				public void onClick(View v) {
					setMoreMenuVisible(false);
					Intent intent = new Intent();
					intent.setClass(DeviceTracking.this, OfflineMap.class);
					DeviceTracking.this.startActivity(intent);
				}
			});

			//导航
			addMenuItem(R.mipmap.ic_nearby, R.string.Navigation, new View.OnClickListener() {
				public void onClick(View v) {
					setMoreMenuVisible(false);
					Intent intent = new Intent();
					intent.setClass(DeviceTracking.this, Navigation.class);
					DeviceTracking.this.startActivity(intent);

				}
			});
		}
		//修改密码
		addMenuItem(R.mipmap.ic_passowrd, R.string.change_password, new View.OnClickListener() {
			public void onClick(View v) {
				setMoreMenuVisible(false);
				Intent intent = new Intent();
				intent.setClass(DeviceTracking.this, Password.class);
				DeviceTracking.this.startActivity(intent);

			}
		});
		addMenuItem(R.mipmap.ic_logout, R.string.logout, new View.OnClickListener() {
			public void onClick(View v) {
				setMoreMenuVisible(false);
				confirmLogout();

			}
		});

		// Blank items have textRes 0 and render as empty cells. These calls add 3 to 8 items: 3
		// for user type 0 with map type other than 2, padded to 4, and 8 when both extra groups
		// are added.
		while(menuItems.size()%4!=0){
			menuItems.add(new MenuItem());
		}

		// 设置主菜单字体和图标
		TableLayout tabLayout = (TableLayout) leftPage.findViewById(R.id.home_tableLayout_left);
		tabLayout.removeAllViews(); 

		TableRow row=null;
		// Every fourth slot starts a new TableRow. Rows after the first get a 10 dp top margin,
		// except the row at slot 12, which starts the right table afresh.
		for (int i = 0; i < menuItems.size(); i++) {
			// 第13个按钮起，放在右页面
			if (i == 12) {  
				// 右边tableLayout
				tabLayout = (TableLayout) rightPage
						.findViewById(R.id.home_tableLayout_right);
				tabLayout.removeAllViews();
			}  

			if(i%4==0){
				row= new TableRow(this);

				TableLayout.LayoutParams tableParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				tableParams.weight =1;
				if(i/4>0&&i!=12)
					tableParams.setMargins(0, dpToPx(this,10),0, 0);
				row.setLayoutParams(tableParams);
				tabLayout.addView(row);
			}
			LinearLayout ll = new LinearLayout(this);
			ll.setOrientation(LinearLayout.VERTICAL);
			TableRow.LayoutParams rowParams = new TableRow.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rowParams.weight =1;
			ll.setLayoutParams(rowParams);

			// A real item gets a 40 dp icon button and a 12 sp grey label, both wired to the
			// item's listener. A blank item gets only an empty label of the same size, so the
			// columns stay even.
			if(menuItems.get(i).textRes!=0){
				// item图标
				Button iconBtn = new Button(this);
				LinearLayout.LayoutParams layParams = new LinearLayout.LayoutParams(
						dpToPx(this,40),dpToPx(this,40));
				layParams.gravity =Gravity.CENTER_HORIZONTAL;
				iconBtn.setLayoutParams(layParams); 
				iconBtn.setBackgroundResource(menuItems.get(i).iconRes);
				if (menuItems.get(i).listener != null) {
					iconBtn.setOnClickListener(menuItems.get(i).listener);
				}
				ll.addView(iconBtn);

				TextView tv = new TextView(this);
				LinearLayout.LayoutParams layParams2 = new LinearLayout.LayoutParams(
						dpToPx(this,70), dpToPx(this,20));
				layParams2.gravity =Gravity.CENTER_HORIZONTAL;
				layParams2.setMargins(0, dpToPx(this,5), 0, 0);
				tv.setLayoutParams(layParams2);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				tv.setTextColor(Color.GRAY);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
				tv.setText(menuItems.get(i).textRes);

				if (menuItems.get(i).listener != null) tv.setOnClickListener(menuItems.get(i).listener);
				ll.addView(tv);
			}else{
				TextView tv = new TextView(this);
				LinearLayout.LayoutParams layParams2 = new LinearLayout.LayoutParams(
						dpToPx(this,70), dpToPx(this,20));
				layParams2.gravity =Gravity.CENTER_HORIZONTAL;
				layParams2.setMargins(0, dpToPx(this,5), 0, 0);
				tv.setLayoutParams(layParams2);
				tv.setGravity(Gravity.CENTER_HORIZONTAL);
				ll.addView(tv);
			}


			row.addView(ll);
		} 

		// The dots go in viewGroup, which is hidden when there is only one page.
		ViewGroup group = (ViewGroup) this.findViewById(R.id.viewGroup);

		if(menuItems.size()>12){
			pages.add(rightPage);
		}else{
			group.setVisibility(View.GONE);
		}

		//菜单外围容器高度
		if(menuItems.size()>8){
			// Height by slot count: over 8 slots gives 250 dp, 5 to 8 slots give 170 dp, and up to
			// 4 slots give 90 dp.
			RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dpToPx(this,250)); 
			moreLayout.setLayoutParams(layParams);
		}else if(menuItems.size()>4){
			RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dpToPx(this,170)); 
			moreLayout.setLayoutParams(layParams);
		}else{
			RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dpToPx(this,90)); 
			moreLayout.setLayoutParams(layParams);
		}

		//提示显示小圆点
		pageIndicators = new ImageView[pages.size()];
		// Dot 0 starts focused, to match setCurrentItem(0) below; each dot is 10 by 10 px with 5
		// px side margins.
		for (int i = 0; i < pageIndicators.length; i++) {
			ImageView imageView = new ImageView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(10, 10);
			imageView.setLayoutParams(params);
			pageIndicators[i] = imageView;
			if (i == 0) {
				pageIndicators[i]
						.setBackgroundResource(R.drawable.page_indicator_focused);
			} else {
				pageIndicators[i]
						.setBackgroundResource(R.drawable.page_indicator_unfocused);
			}

			LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(
					new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			params2.leftMargin=5;
			params2.rightMargin=5;
			group.addView(imageView,params2);
		}

		// A new adapter is made on each rebuild, over the same pages list.
		viewPager.setAdapter(new MyViewPagerAdapter(pages));
		// 为viewPager添加事件
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(this);
	}

	// 用于ViewPager适配的类
	public class MyViewPagerAdapter extends PagerAdapter {
		/**
		 * Holds the list passed in by reference, so it reads whatever pages contains at the time
		 * of each call.
		 */
		private List<View> pageViews;

		public MyViewPagerAdapter(List<View> viewList) {
			this.pageViews = viewList;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes only the view from the container; it stays in the list, and instantiateItem
			// adds it back when the pager needs it.
			container.removeView(pageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The page view itself serves as the key object, which isViewFromObject compares by
			// identity.
			container.addView(pageViews.get(position), 0);
			return pageViews.get(position);
		}

		@Override
		public int getCount() {
			return pageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
