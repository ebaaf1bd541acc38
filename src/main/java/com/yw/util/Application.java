/*
 * Application subclass shared by every screen. It holds the process-wide instance, a lazily
 * restored device array backed by UserSettings, and a list of registered activities that exit
 * finishes. getDeviceArray needs onCreate to have run, because it reads settings through the
 * instance.
 */
package com.yw.util;

import android.app.Activity;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app: the shared device array and the open activities, so that exit can finish them.
 */
public class Application extends android.app.Application {

    private static Application instance;
    private static JSONArray deviceArray;
    public static List<Integer> deviceIdList = new ArrayList<Integer>();
    public static Map<Integer, Integer> statusMap = new HashMap<Integer, Integer>();
    private List<Activity> activities = new LinkedList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Clears the cache on each process start, so the first getDeviceArray call reloads from
        // the stored JSON.
        deviceArray = null;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Application getInstance() {
        return instance;
    }

    /**
     * The devices of the last GetDeviceList reply; null until a list was ever loaded.
     */
    public static JSONArray getDeviceArray() {
        // Lazily parses the "arr" array of the stored reply. If parsing fails, the field stays
        // null and the next call tries again.
        if (deviceArray == null && instance != null) {
            String json = UserSettings.getInstance(instance).getDeviceListJson();
            try {
                if (json != null) deviceArray = new JSONObject(json).getJSONArray("arr");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return deviceArray;
    }

    public void setDeviceArray(JSONArray array, String json) {
        // The array and the JSON are stored separately, so callers must pass an array parsed from
        // that same JSON, or a restart will restore different data.
        deviceArray = array;
        UserSettings.getInstance(this).setDeviceListJson(json);
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    /**
     * Finishes every open activity that registered itself.
     */
    public void exit() {
        // Iterates over a copy, so removeActivity calls made while finishing cannot disturb the
        // loop.
        for (Activity activity : new ArrayList<Activity>(activities)) {
            activity.finish();
        }
    }
}
