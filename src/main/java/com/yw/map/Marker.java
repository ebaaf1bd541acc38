package com.yw.map;

/**
 * A marker on the map, kept by id: adding a marker with an id already shown replaces it.
 */
public class Marker {
	private String id;
	private int iconType;
	private int icon;
	private LatLng position;
	private OnMarkerClickListener listener;

	public interface OnMarkerClickListener {
		void onMarkerClick(Marker marker);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/** One of the MapIcons constants. */
	public void setIconType(int iconType) {
		this.iconType = iconType;
	}

	/** Drawable resource id of the icon; 0 for none. */
	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		this.listener = listener;
	}

	OnMarkerClickListener getOnMarkerClickListener() {
		return listener;
	}
}
