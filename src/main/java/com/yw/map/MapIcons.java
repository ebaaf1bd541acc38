package com.yw.map;

/**
 * Marker icon types.
 */
public class MapIcons {
	public static final int DEVICE = 1;
}
