package com.yw.util;

import com.yw.acsh.mzzx.R;

/**
 * Course names and marker icons for a device status.
 */
public class StatusHelper {

    private static final int[] COURSE_NAMES = { R.string.north, R.string.northeast, R.string.east,
            R.string.southeast, R.string.south, R.string.southwest, R.string.west, R.string.northwest };

    /**
     * The compass name of a course in degrees, in 45-degree sectors centred on each name: 0 to 22
     * is north, 23 is northeast, 338 is north again.
     */
    public static int getCourseName(int course) {
        return COURSE_NAMES[((course % 360 + 360 + 22) % 360) / 45];
    }

    /**
     * The map marker for a status: moving, stationary, or any other.
     */
    public static int getMarkerIcon(int course, int status) {
        if (status == 1) return R.drawable.marker_moving;
        if (status == 2) return R.drawable.marker_stationary;
        return R.drawable.marker_offline;
    }
}
