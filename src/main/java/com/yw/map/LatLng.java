package com.yw.map;

/**
 * A map point in degrees. The map in this build uses the server's coordinates as they come, so the
 * Google and origin coordinates are the given ones.
 */
public class LatLng {
	private final double lat;
	private final double lng;

	public LatLng(double lat, double lng) {
		this.lat = lat;
		this.lng = lng;
	}

	public double getLat() {
		return lat;
	}

	public double getLng() {
		return lng;
	}

	public double getGoogleLat() {
		return lat;
	}

	public double getGoogleLng() {
		return lng;
	}

	public double getOriginLat() {
		return lat;
	}

	public double getOriginLng() {
		return lng;
	}
}
