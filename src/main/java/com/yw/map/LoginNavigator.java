package com.yw.map;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.yw.util.Application;
import com.yw.util.UserSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Map fragment of the tracking screen. It keeps the camera, the markers by id, one polyline and
 * the listeners, reports the phone's own location and looks up addresses.
 * <p/>
 * The real map SDK and its renderer are not part of this source. The view made here is a plain
 * stand-in for it: the markers' icons and the polyline are drawn at their offset from the camera
 * target, scaled by the zoom, on a plain background.
 * <p/>
 * Setters may be called before the view exists; everything is kept here and drawn once it does.
 * onResume and onPause may run more than once, also while the fragment is not attached.
 */
public class LoginNavigator extends Fragment {
	private static final float MIN_ZOOM = 3;
	private static final float MAX_ZOOM = 19;

	private final CameraUpdate camera = new CameraUpdate();
	private final Map<String, Marker> markers = new LinkedHashMap<String, Marker>();
	private PolylineOptions polyline;
	private int layer = 1;
	private boolean myLocationEnabled;
	private boolean resumed;
	// Set while location updates are requested.
	private LocationManager locationManager;
	private StandInView mapView;
	private MapEvents.OnMapStatusChangedListener statusListener;
	private MapEvents.OnMyLocationListener myLocationListener;
	private MapEvents.OnGeocodeListener geocodeListener;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final LocationListener fixListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (myLocationListener != null) {
				myLocationListener.onMyLocationChanged(toLatLng(location.getLatitude(), location.getLongitude()));
			}
		}

		// Abstract before API 30, so they are written out.
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LoginNavigator() {
		camera.setZoom(12);
	}

	public static LoginNavigator newInstance() {
		return new LoginNavigator();
	}

	/** "google" for map type 2, otherwise "baidu". */
	public static String getMapTypeName() {
		return UserSettings.getInstance(Application.getInstance()).getMapType() == 2 ? "google" : "baidu";
	}

	public static LatLng toLatLng(double lat, double lng) {
		return new LatLng(lat, lng);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mapView = new StandInView(inflater.getContext());
		return mapView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mapView = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;
		startLocation();
	}

	@Override
	public void onPause() {
		super.onPause();
		resumed = false;
		stopLocation();
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			startLocation();
		} else {
			stopLocation();
		}
	}

	public void setOnFMapStatusChangedListener(MapEvents.OnMapStatusChangedListener listener) {
		statusListener = listener;
	}

	public void setOnFMyLocationListener(MapEvents.OnMyLocationListener listener) {
		myLocationListener = listener;
	}

	public void setOnGeocodeListener(MapEvents.OnGeocodeListener listener) {
		geocodeListener = listener;
	}

	public CameraUpdate getCamera() {
		return camera;
	}

	public float getMinZoom() {
		return MIN_ZOOM;
	}

	public float getMaxZoom() {
		return MAX_ZOOM;
	}

	/** Moves to the update's target and zoom; either one left unset keeps the current value. */
	public void moveCamera(CameraUpdate update) {
		if (update.getTarget() != null) {
			camera.setTarget(update.getTarget());
		}
		if (update.getZoom() > 0) {
			camera.setZoom(clampZoom(update.getZoom()));
		}
		cameraChanged();
	}

	public void zoomTo(float zoom) {
		camera.setZoom(clampZoom(zoom));
		cameraChanged();
	}

	/** Centres on the middle of the points with the largest zoom that shows them all. */
	public void showPoints(List<LatLng> points) {
		if (points.isEmpty()) return;
		double minLat = 90, maxLat = -90, minLng = 180, maxLng = -180;
		for (LatLng p : points) {
			minLat = Math.min(minLat, p.getLat());
			maxLat = Math.max(maxLat, p.getLat());
			minLng = Math.min(minLng, p.getLng());
			maxLng = Math.max(maxLng, p.getLng());
		}
		double span = Math.max(maxLat - minLat, maxLng - minLng);
		int size = mapView != null && mapView.getWidth() > 0 && mapView.getHeight() > 0
				? Math.min(mapView.getWidth(), mapView.getHeight()) : 512;
		// The span takes at most 3/4 of the view at 256 * 2^zoom / 360 pixels per degree.
		float zoom = span > 0 ? (float) Math.floor(Math.log(size * 0.75 * 360 / (256 * span)) / Math.log(2)) : MAX_ZOOM;
		camera.setTarget(toLatLng((minLat + maxLat) / 2, (minLng + maxLng) / 2));
		camera.setZoom(clampZoom(zoom));
		cameraChanged();
	}

	/** The map type from UserSettings: 2 is Google. */
	public int getMapType() {
		return UserSettings.getInstance(context()).getMapType();
	}

	/** Keeps the layer: 1 plain, 2 satellite. */
	public void setMapLayer(int mapType, int layer) {
		this.layer = layer;
		invalidate();
	}

	/** Adds the marker, replacing one with the same id. */
	public void addMarker(Marker marker) {
		markers.put(marker.getId(), marker);
		invalidate();
	}

	public void drawPolyline(PolylineOptions options) {
		polyline = options;
		invalidate();
	}

	public void clearMap() {
		markers.clear();
		polyline = null;
		invalidate();
	}

	/**
	 * Looks up the address of the point off the main thread and hands its first line, or "" when
	 * there is none, to the OnGeocodeListener on the main thread.
	 */
	public void reverseGeocode(final LatLng latLng) {
		final Context appContext = context().getApplicationContext();
		new Thread(new Runnable() {
			@Override
			public void run() {
				String line = "";
				try {
					List<Address> list = new Geocoder(appContext).getFromLocation(latLng.getLat(), latLng.getLng(), 1);
					if (list != null && !list.isEmpty() && list.get(0).getAddressLine(0) != null) {
						line = list.get(0).getAddressLine(0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final String poi = line;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (geocodeListener != null) {
							geocodeListener.onGeocode(poi);
						}
					}
				});
			}
		}).start();
	}

	/** The activity while attached, otherwise the application. */
	private Context context() {
		Context c = getActivity();
		return c != null ? c : Application.getInstance();
	}

	private float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}

	private void cameraChanged() {
		invalidate();
		// Like a map SDK, it tells of the change afterwards on the main thread. The listener reads
		// the target, so it is told only once there is one.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (statusListener != null && camera.getTarget() != null) {
					statusListener.onMapStatusChanged(camera);
				}
			}
		});
	}

	private void invalidate() {
		if (mapView != null) mapView.invalidate();
	}

	/** Requests GPS and network fixes while enabled and resumed; a missing permission is skipped. */
	private void startLocation() {
		if (!myLocationEnabled || !resumed || locationManager != null) return;
		LocationManager lm = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getAllProviders();
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (!providers.contains(provider)) continue;
			try {
				lm.requestLocationUpdates(provider, 5000, 0, fixListener);
				locationManager = lm;
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}
	}

	private void stopLocation() {
		if (locationManager != null) {
			locationManager.removeUpdates(fixListener);
			locationManager = null;
		}
	}

	/** Stand-in for the map renderer: equirectangular, centred on the camera target. */
	private class StandInView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		StandInView(Context context) {
			super(context);
		}

		private double scale() {
			return 256 * Math.pow(2, camera.getZoom()) / 360;
		}

		private float x(LatLng p) {
			return (float) (getWidth() / 2 + (p.getLng() - camera.getTarget().getLng()) * scale());
		}

		private float y(LatLng p) {
			return (float) (getHeight() / 2 - (p.getLat() - camera.getTarget().getLat()) * scale());
		}

		/** The marker's icon with its bounds centred on the marker's point, or null. */
		private Drawable icon(Marker marker) {
			if (marker.getPosition() == null || marker.getIcon() == 0) return null;
			Drawable d = getContext().getDrawable(marker.getIcon());
			int w = d.getIntrinsicWidth() / 2, h = d.getIntrinsicHeight() / 2;
			int cx = (int) x(marker.getPosition()), cy = (int) y(marker.getPosition());
			d.setBounds(cx - w, cy - h, cx + w, cy + h);
			return d;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(layer == 2 ? Color.rgb(74, 92, 64) : Color.rgb(238, 234, 226));
			if (camera.getTarget() == null) return;
			if (polyline != null && polyline.getPoints() != null) {
				paint.setColor(polyline.getColor());
				paint.setStrokeWidth(polyline.getWidth());
				LatLng prev = null;
				for (LatLng p : polyline.getPoints()) {
					if (prev != null) canvas.drawLine(x(prev), y(prev), x(p), y(p), paint);
					prev = p;
				}
			}
			for (Marker marker : markers.values()) {
				Drawable d = icon(marker);
				if (d != null) d.draw(canvas);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP && camera.getTarget() != null) {
				for (Marker marker : new ArrayList<Marker>(markers.values())) {
					Drawable d = icon(marker);
					if (d != null && marker.getOnMarkerClickListener() != null
							&& d.getBounds().contains((int) event.getX(), (int) event.getY())) {
						marker.getOnMarkerClickListener().onMarkerClick(marker);
					}
				}
			}
			return true;
		}
	}
}
