/*
 * Plain data holder for a device's last reported position and state. Every field is public and
 * assigned directly, and the class holds no logic or checks.
 */
package com.yw.model;

/**
 * The latest position and state of a device.
 */
public class DeviceStatus {
	public int deviceId;
	public String deviceName;
	public String positionTime;
	public double lng;
	public double lat;
	public String course;
	public double speed;
	public boolean stopped;
	public String stopTime;
	public int positionType;
	public String statusDesc;
	public int status;
	public int battery;
	public String work;
	public String timeNote;
	public String iccid;
}
