package com.yw.model;

import android.view.View;

/**
 * An entry of the tracking screen's menu; textRes 0 marks a blank filler item.
 */
public class MenuItem {
	public int iconRes;
	public int textRes;
	public View.OnClickListener listener;
}
