package com.yw.map;

/**
 * Listeners of LoginNavigator.
 */
public class MapEvents {
	/** Called after every camera change with the current camera. */
	public interface OnMapStatusChangedListener {
		void onMapStatusChanged(CameraUpdate camera);
	}

	/** Called with each fix of the phone's own position. */
	public interface OnMyLocationListener {
		void onMyLocationChanged(LatLng latlng);
	}

	/** Called on the main thread with an address line, or "" when none was found. */
	public interface OnGeocodeListener {
		void onGeocode(String poi);
	}
}
