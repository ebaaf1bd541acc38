/*
 * Drives the DeviceTracking screen against the served data for the DeviceList rows named in the
 * class comment. Each test calls open() to log in and wait for the first position time, then works
 * the screen by view id. click() performs the click and then idles the main looper. Map state that
 * has no view is read by reflection from private fields of the LoginNavigator map fragment:
 * markers, polyline and layer. The Geo shadow stands in for Geocoder, and fix() feeds a simulated
 * phone location a given number of metres north of the device marker; Geo's counter and the fix
 * clock are static and carry over between tests.
 */
package com.yw.acsh.mzzx;

import static android.view.View.*;
import static com.yw.acsh.mzzx.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.location.*;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import com.yw.acsh.mzzx.activity.*;
import com.yw.acsh.mzzx.activity.Message;
import com.yw.map.*;
import com.yw.util.*;
import java.lang.reflect.Field;
import java.util.*;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

/** DeviceList rows: 0 Van 01 (GPS), 1 Truck 02, 2 Car 03 (WIFI), 3 Car 04 (LBS, offline). */
@Config(shadows = TrackingTest.Geo.class)
public class TrackingTest extends AppTestBase {
    /**
     * Van 01's latitude; the marker and the polyline's first point must match it exactly.
     */
    static final double VAN = 22.54418;
    /**
     * Set by open(); every view helper reads from this activity.
     */
    DeviceTracking t;

    @Test
    public void liveStatusAtOnceAndEvery15s() throws Exception {
        open();
        is("Van 01", textView_Title);
        is("GPS Moving", textView_status1);
        is("Speed:46.5Km/h  Heading:Southeast | iccid:89860010010001000001", textView_status2);
        // A date of ten digits and dashes, a space, then an eight-character time of digits and
        // colons.
        assertTrue(s(textView_time).matches("[-\\d]{10} [:\\d]{8}"));
        assertEquals(VISIBLE, v(textView_status1_alert));
        marker(VAN, R.drawable.marker_moving);
        ((TextView) t.findViewById(textView_status1)).setText("");
        // Seeing "Refresh in 1s" and then a change, followed by "Refresh in 15s", shows the
        // countdown restarts at 15 after it runs out.
        waitFor(() -> s(textView_timeout).equals("Refresh in 1s"));
        waitFor(() -> !s(textView_timeout).equals("Refresh in 1s"));
        is("Refresh in 15s", textView_timeout);
        waitFor(() -> !s(textView_status1).isEmpty());
    }

    @Test
    public void listPickShowsOnResume() throws Exception {
        open();
        select(1);
        is("Truck 02", textView_Title);
        is("GPS Stationary", textView_status1);
        is("Speed:0.0Km/h  Heading:North | Parked:1d 2h 5min | iccid:89860120020002000002", textView_status2);
        assertEquals(GONE, v(textView_status1_alert));
        // Truck 02's latitude, now shown with the stationary icon.
        marker(22.5598, R.drawable.marker_stationary);
        click(button_audio);
        // The audio button is clickable for this device, whereas buttonsOpenScreens finds it GONE
        // for Van 01.
        assertEquals(Audio.class, next(t).getClass());
    }

    @Test
    public void unknownDevice() throws Exception {
        open();
        // 9999 is an id the served data does not hold; resume() makes the screen read the
        // selection again.
        UserSettings.getInstance(t).setSelectedDeviceId(9999);
        resume();
        waitFor(() -> "No data".equals(s(textView_status1)));
        assertTrue(((Map<?, ?>) field("markers")).isEmpty());
        // Cleared so the null check below sees only what the navigation click started.
        shadowOf(t).clearNextStartedActivities();
        click(btn_nav); // no position to navigate to
        assertNull(shadowOf(t).getNextStartedActivity());
        click(button_refresh);
        waitFor(() -> "Device does not exist".equals(toast()));
        // Feeds the screen a SendCommandByAPP reply of "-3" directly, checking the toast it maps
        // to.
        t.onResponse("SendCommandByAPP", 101, "-3");
        assertEquals("Command could not be sent", toast());
    }

    @Test
    public void geocodedAddressOncePerPosition() throws Exception {
        open();
        waitFor(() -> s(textView_address).startsWith("Lookup "));
        String address = s(textView_address);
        // Geo returns a new "Lookup n" on every call, so an unchanged address after the refresh
        // proves the same position was not looked up again.
        refresh();
        is(address, textView_address);
    }

    @Test
    public void serverAddressInChinese() throws Exception {
        Locale locale = Locale.getDefault();
        // Under a Chinese default locale the address is the server's "name (distance)" text rather
        // than a Geo "Lookup n"; the finally block restores the old locale for later tests.
        Locale.setDefault(Locale.CHINA);
        try {
            open();
            waitFor(() -> "Harbour Road (120 m)".equals(s(textView_address)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void phoneFixDistanceLineAndFollowing() throws Exception {
        open();
        var camera = map().getCamera();
        assertEquals("999m", fix(999.5));
        // 999.5 m north is toDegrees(999.5 / 6371000) ≈ 0.008989° of latitude, the same step fix()
        // applies, so the polyline's phone end must match within 1e-9.
        double phone = VAN + Math.toDegrees(999.5 / 6371000);
        var line = ((PolylineOptions) field("polyline")).getPoints();
        assertEquals(VAN, line.get(0).getLat(), 0);
        assertEquals(phone, line.get(1).getLat(), 1e-9);
        click(cb_person);
        assertEquals(phone, camera.getTarget().getLat(), 1e-9);
        click(cb_device);
        assertEquals(VAN, camera.getTarget().getLat(), 0);
        // Longitudes are equal, so the framing button puts the camera at the mean of the two
        // latitudes.
        click(btn_dp);
        assertEquals((VAN + phone) / 2, camera.getTarget().getLat(), 1e-9);
    }

    @Test
    public void distanceThresholds() throws Exception {
        open();
        // Van 01 (GPS) already shows 150 m and whole kilometres (1999.5 m gives "1km"); beyond
        // 3000 km the distance panel is hidden.
        assertEquals("150m", fix(150.5));
        assertEquals("1km", fix(1999.5));
        assertEquals("2999km", fix(2999500));
        assertEquals("hidden", fix(3000500));
        // Car 03 (WIFI) shows "Nearby" below 200 m, and Car 04 (LBS) does so below 500 m.
        select(2);
        assertEquals("Nearby", fix(199.5));
        assertEquals("200m", fix(200.5));
        select(3);
        assertEquals("Nearby", fix(499.5));
        assertEquals("500m", fix(500.5));
    }

    @Test
    public void refreshFetchesAndSendsCr() throws Exception {
        open();
        // resSize is device 1001's command count; a refresh must add exactly one, and the newest,
        // first in the list, must be CR.
        int before = commands().getInt("resSize");
        refresh();
        waitFor(() -> commands().getInt("resSize") == before + 1);
        assertEquals("CR", commands().getJSONArray("commandArr").getJSONObject(0).getString("commandName"));
        select(3);
        click(button_refresh);
        // Car 04 is offline, so its refresh ends in the offline toast.
        waitFor(() -> "Device is offline".equals(toast()));
    }

    @Test
    public void zoomLimitsAndLayer() throws Exception {
        open();
        View in = t.findViewById(button_zoomin), out = t.findViewById(button_zoomout);
        // Clicks until the button disables, capped at 20 so the loop ends even if it never does;
        // the zoom range proves to be 3 to 19.
        for (int i = 0; i < 20 && in.isEnabled(); i++) in.performClick();
        assertEquals(19, map().getCamera().getZoom(), 0);
        assertTrue(!in.isEnabled() && out.isEnabled());
        for (int i = 0; i < 20 && out.isEnabled(); i++) out.performClick();
        assertEquals(3, map().getCamera().getZoom(), 0);
        assertTrue(in.isEnabled() && !out.isEnabled());
        click(checkBox_maptype);
        // The map type checkbox toggles the layer between 1 and 2.
        assertEquals(2, field("layer"));
        click(checkBox_maptype);
        assertEquals(1, field("layer"));
    }

    @Test
    public void navigate() throws Exception {
        open();
        click(btn_nav);
        Intent geo = shadowOf(t).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, geo.getAction());
        assertEquals("geo:22.54418,114.0579", geo.getDataString());
        // With activity checking on, a start that no installed activity can handle fails as on a
        // device, so the second click shows the install toast.
        shadowOf(t.getApplication()).checkActivities(true);
        click(btn_nav);
        assertEquals("Please install a navigation app first", toast());
    }

    @Test
    public void bottomPanelAndMarkerClick() throws Exception {
        open();
        click(linearLayout_bottom_switch);
        assertEquals(GONE, v(linearLayout_bottom));
        click(linearLayout_bottom_switch2);
        assertEquals(VISIBLE, v(linearLayout_bottom));
        click(linearLayout_bottom_switch);
        View m = map().getView();
        // A tap-up in the middle of the map view, where the test expects the device marker, must
        // bring back the bottom panel that the switch hid.
        m.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, m.getWidth() / 2f, m.getHeight() / 2f, 0));
        assertEquals(VISIBLE, v(linearLayout_bottom));
    }

    @Test
    public void moreMenuByUserType() throws Exception {
        open();
        var items = new ArrayList<>(menu().values());
        Class<?>[] screens = { UserInfo.class, Monitoring.class, Message.class, AlarmSet.class, OfflineMap.class,
                Navigation.class, Password.class, Login.class };
        for (int i = 0; i < 8; i++) {
            items.get(i).performClick();
            // The eighth item, log out, asks for confirmation; its positive button leads to Login
            // and finishes t.
            if (i == 7) ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
            assertEquals(screens[i], next(t).getClass());
        }
        assertTrue(t.isFinishing());

        // The tracker93 login has no device-list button, and its menu shrinks to five items.
        open("tracker93", "123456");
        assertEquals(GONE, v(btn_left));
        is("WIFI Moving | ACC on", textView_status1);
        assertEquals("[Alarm setting, Offline map, Navigation, Change password, Log out]", menu().keySet().toString());
    }

    @Test
    public void buttonsOpenScreens() throws Exception {
        open();
        assertEquals(GONE, v(button_audio));
        int[] ids = { linearLayout_history, linearLayout_zone, linearLayout_setting, btn_panoview };
        Class<?>[] screens = { DeviceHistory.class, DeviceZone.class, DeviceMore.class, PanoViewG.class };
        for (int i = 0; i < 4; i++) {
            click(ids[i]);
            assertEquals(screens[i], next(t).getClass());
        }
    }

    @Test
    public void courseSectorEdges() {
        String[] names = "North Northeast East Southeast South Southwest West Northwest".split(" ");
        // For sector s = k/2 it tests 45s+338 and 45s+22 (mod 360), 22° either side of the centre;
        // for example s = 1 gives 23 and 67, both Northeast.
        for (int k = 0; k < 16; k++)
            assertEquals(names[k / 2], RuntimeEnvironment.getApplication().getString(
                    StatusHelper.getCourseName((45 * (k / 2) + (k % 2 == 0 ? 338 : 22)) % 360)));
    }

    private void open(String... user) throws Exception {
        // With no arguments the default account is used.
        t = user.length > 0 ? login(user[0], user[1]) : login(ACCOUNT, ACCOUNT_PASSWORD);
        waitFor(() -> !s(textView_time).isEmpty());
    }

    /** Picks a DeviceList row, then resumes as the host would. */
    private void select(int row) throws Exception {
        click(btn_left);
        DeviceList list = next(t);
        ((ListView) list.findViewById(listView)).performItemClick(null, row, row);
        resume();
        waitFor(() -> !s(textView_time).isEmpty());
    }

    private void resume() {
        // A pause then a resume make onResume run again, as when returning from another screen.
        Instrumentation host = ShadowInstrumentation.getInstrumentation();
        host.callActivityOnPause(t);
        host.callActivityOnResume(t);
    }

    /** Refresh shows the tracking request's dialog at once; waits for its reply. */
    private void refresh() throws Exception {
        // The latest dialog before the click must differ from the one after it, proving the
        // refresh opened its own dialog.
        Dialog login = ShadowDialog.getLatestDialog();
        click(button_refresh);
        Dialog fetching = ShadowDialog.getLatestDialog();
        assertNotSame(login, fetching);
        waitFor(() -> !fetching.isShowing());
    }

    /**
     * Advanced 10 s per fix, so each simulated location is later than the last within the run.
     */
    private static long clock;

    /** A phone fix metres north of the marker: the distance shown, or "hidden". */
    private String fix(double north) throws Exception {
        LatLng d = marker().getPosition();
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // Metres become degrees over a 6371000 m radius; for example 150.5 m is about 0.001353°.
        l.setLatitude(d.getLat() + Math.toDegrees(north / 6371000));
        l.setLongitude(d.getLng());
        l.setElapsedRealtimeNanos(clock += 10_000_000_000L);
        shadowOf((LocationManager) t.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        idle();
        return v(linearLayout_distance) == VISIBLE ? s(textView_distance).replace("Distance to device ", "") : "hidden";
    }

    private Marker marker() throws Exception {
        // Takes the first marker of the map; the callers expect just the device's.
        return (Marker) ((Map<?, ?>) field("markers")).values().iterator().next();
    }

    private void marker(double lat, int icon) throws Exception {
        assertEquals(lat, marker().getPosition().getLat(), 0);
        assertEquals(icon, marker().getIcon());
    }

    /** The more menu's labels, laid out. */
    private Map<String, View> menu() {
        click(btn_right);
        // Moves the main looper clock one second on before the menu is checked.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(VISIBLE, v(rl_more));
        Map<String, View> items = new LinkedHashMap<>();
        for (View v : t.findViewById(home_tableLayout_left).getTouchables())
            if (((TextView) v).length() > 0) items.put(((TextView) v).getText().toString(), v);
        return items;
    }

    private void click(int id) {
        t.findViewById(id).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private String s(int id) {
        return text(t, id);
    }

    private void is(String expected, int id) {
        assertEquals(expected, s(id));
    }

    private int v(int id) {
        return t.findViewById(id).getVisibility();
    }

    private LoginNavigator map() {
        return (LoginNavigator) t.getFragmentManager().findFragmentById(mapView);
    }

    private Object field(String name) throws Exception {
        // Only fields declared on LoginNavigator itself are found, not those of a superclass.
        Field f = LoginNavigator.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(map());
    }

    /** The server's commands of 1001, newest first. */
    private static JSONObject commands() throws Exception {
        // The whole reply body is read and parsed as one JSON object.
        return new JSONObject(new String(new java.net.URL(AppConfig.SERVICE_URL + "/GetCommandList?DeviceID=1001")
                .openStream().readAllBytes(), "UTF-8"));
    }

    /** The n-th reverse geocode of the run gives "Lookup n". */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Never reset by the tests, so lookup numbers keep rising across a run.
         */
        static int calls;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            Address a = new Address(Locale.US);
            // Pre-increment: the first lookup yields "Lookup 1".
            a.setAddressLine(0, "Lookup " + ++calls);
            return List.of(a);
        }
    }
}
