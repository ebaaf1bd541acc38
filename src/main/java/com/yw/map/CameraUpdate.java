package com.yw.map;

/**
 * Map camera: target point and zoom. A null target or a zoom of 0 means "not set", so moving the
 * camera with it keeps the current value.
 */
public class CameraUpdate {
	private LatLng target;
	private float zoom;

	public LatLng getTarget() {
		return target;
	}

	public void setTarget(LatLng target) {
		this.target = target;
	}

	public float getZoom() {
		return zoom;
	}

	public void setZoom(float zoom) {
		this.zoom = zoom;
	}
}
