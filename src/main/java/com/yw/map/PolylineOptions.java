package com.yw.map;

import java.util.List;

/**
 * A line through points, drawn with a colour and a width in pixels.
 */
public class PolylineOptions {
	private int color;
	private float width;
	private List<LatLng> points;

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public float getWidth() {
		return width;
	}

	public void setWidth(float width) {
		this.width = width;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public void setPoints(List<LatLng> points) {
		this.points = points;
	}
}
