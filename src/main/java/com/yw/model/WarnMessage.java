package com.yw.model;

/**
 * One alarm message of a device.
 */
public class WarnMessage {
	public int id;
	public String createDate;
	public String deviceDate;
	public String name;
	public String warn;
	public boolean read;
}
