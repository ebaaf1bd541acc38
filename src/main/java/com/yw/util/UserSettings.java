/*
 * Singleton wrapper over the "user_settings" SharedPreferences file. It has typed getters and
 * setters per key and writes through one put helper that picks the editor method by value type. It
 * also builds the phone's UTC offset as text and keeps the raw device-list JSON for Application.
 */
package com.yw.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.TimeZone;

/**
 * The logged-in user and the selected device, kept in one SharedPreferences file.
 */
public class UserSettings {

    /**
     * The app's folder on external storage.
     */
    public static String appFolder = "mzzx";

    private static UserSettings instance;
    private Context context;
    private SharedPreferences preferences;

    private UserSettings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
    }

    public static synchronized UserSettings getInstance(Context context) {
        // Rebuilt whenever the caller's application context differs from the cached one, for
        // example when a new Application object starts. This keeps a stale context from being
        // held.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new UserSettings(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Integer and Boolean values get typed puts. Any other value is cast to String, so other types
     * throw ClassCastException, and null goes to putString, which removes the key.
     */
    private void put(String key, Object value) {
        SharedPreferences.Editor editor = preferences.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // apply updates the in-memory values at once and writes to disk in the background, so a
        // getter called right after already sees the new value.
        editor.apply();
    }

    /**
     * The phone's own UTC offset in hours, as text: "8", "-3.5".
     */
    public String getTimeZone() {
        // The offset is taken for the current instant, so it includes daylight saving. For
        // example, 28800000 ms gives 8.0, shown as "8", and -12600000 ms gives -3.5, shown as
        // "-3.5".
        double hours = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000.0;
        return hours == (int) hours ? String.valueOf((int) hours) : String.valueOf(hours);
    }

    /**
     * Integer keys default to 0 and string keys to "" when unset. The map type is the exception
     * and defaults to 2.
     */
    public int getUserId() { return preferences.getInt("userId", 0); }
    public void setUserId(int userId) { put("userId", userId); }

    public int getUserType() { return preferences.getInt("userType", 0); }
    public void setUserType(int userType) { put("userType", userType); }

    public int getLoginType() { return preferences.getInt("loginType", 0); }
    public void setLoginType(int loginType) { put("loginType", loginType); }

    public String getLoginName() { return preferences.getString("loginName", ""); }
    public void setLoginName(String loginName) { put("loginName", loginName); }

    public String getPassword() { return preferences.getString("password", ""); }
    public void setPassword(String password) { put("password", password); }

    public String getUserName() { return preferences.getString("userName", ""); }
    public void setUserName(String userName) { put("userName", userName); }

    public int getSelectedDeviceId() { return preferences.getInt("deviceId", 0); }
    public void setSelectedDeviceId(int deviceId) { put("deviceId", deviceId); }

    public String getSelectedDeviceName() { return preferences.getString("deviceName", ""); }
    public void setSelectedDeviceName(String deviceName) { put("deviceName", deviceName); }

    public void setSelectedSendCommand(String sendCommand) { put("sendCommand", sendCommand); }

    public void setXm(boolean xm) { put("isXm", xm); }

    public int getDeviceModel() { return preferences.getInt("deviceModel", 0); }
    public void setDeviceModel(int deviceModel) { put("deviceModel", deviceModel); }

    public String getSerialNumber() { return preferences.getString("serialNumber", ""); }
    public void setSerialNumber(String serialNumber) { put("serialNumber", serialNumber); }

    public int getMapType() { return preferences.getInt("mapType", 2); }

    /**
     * This class has no setter for this flag. Tests write it straight into the file, and the next
     * read sees it.
     */
    public boolean isLongAudioMode() { return preferences.getBoolean("longAudioMode", false); }

    public boolean isAudioSupported() { return preferences.getBoolean("audioSupported", false); }

    /**
     * The last GetDeviceList reply, so that the device array outlives the process.
     */
    String getDeviceListJson() { return preferences.getString("deviceList", null); }
    /**
     * Package-private so that only Application reads and writes the cached device list. Passing
     * null removes the key through put.
     */
    void setDeviceListJson(String json) { put("deviceList", json); }
}
