/*
 * Robolectric tests for the device list opened from the tracking screen's left button, the
 * SearchDevice screen and the device menu opened from the settings row. Each test logs in through
 * the base class helpers, then drives views with clicks, editor actions and key events and checks
 * what appears. Rows are read by asking each list's adapter for fresh views, so checks do not
 * depend on which rows are laid out on screen. rows joins one text per row with commas, assertRow
 * checks a row's two status texts, colours and background, and started reads the activity a screen
 * launched.
 */
package com.yw.acsh.mzzx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.yw.acsh.mzzx.activity.*;
import com.yw.util.UserSettings;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 5: the device list, device search and the device menu. */
public class DeviceListTest extends AppTestBase {
    /**
     * Id of the name text in a device list row; rows and assertRow both read it.
     */
    private static final int NAME = R.id.devicelist_item_textView_name;

    @Test
    public void listShowsDevicesAndATapSelectsOneForTracking() throws Exception {
        Activity tracking = login(ACCOUNT, ACCOUNT_PASSWORD);
        Activity list = openList(tracking);
        ListView lv = list.findViewById(R.id.listView);
        assertEquals("Van 01,Truck 02,Car 03,Car 04,Bike 05,Van 06", rows(lv, NAME));
        // Expected data: the first device is moving, drawn in green on an orange background; the
        // second is stationary in red and the fourth offline in grey; the second status text is
        // empty for all three.
        assertRow(lv, 0, "Moving", "", Color.GREEN, Color.rgb(255, 117, 0));
        assertRow(lv, 1, "Stationary", "", Color.RED, Color.WHITE);
        assertRow(lv, 3, "Offline", "", Color.GRAY, Color.WHITE);
        // The right button opens UserList; started takes that launch off the list screen's queue
        // of started activities.
        list.findViewById(R.id.btn_right).performClick();
        assertEquals(UserList.class.getName(), started(list));

        // Tapping Truck 02 finishes the list, but the tracking title keeps the old device until
        // the tracking screen goes through a pause and a resume.
        lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, 1);
        assertTrue(list.isFinishing());
        assertEquals("Van 01", text(tracking, R.id.textView_Title));
        Instrumentation host = InstrumentationRegistry.getInstrumentation();
        host.callActivityOnPause(tracking);
        host.callActivityOnResume(tracking);
        assertEquals("Truck 02", text(tracking, R.id.textView_Title));
    }

    @Test
    public void detailStatusShowsItsLabelAndDetail() throws Exception {
        ListView lv = openList(login(ACCOUNT, ACCOUNT_PASSWORD)).findViewById(R.id.listView);
        // Car 03 shows its label in the first status text and its detail in the second, on a white
        // background although it is moving.
        assertRow(lv, 2, "Moving", "ACC on", Color.GREEN, Color.WHITE);
    }

    @Test
    public void tabsCountTheSearchAndKeepTheChosenTab() throws Exception {
        Activity list = openList(login(ACCOUNT, ACCOUNT_PASSWORD));
        ListView lv = list.findViewById(R.id.listView);
        // Counts before any search: six devices, five online, one offline.
        assertEquals("All(6) Online(5) Offline(1)", tabs(list));
        list.findViewById(R.id.rbtn_offline).performClick();
        assertEquals("Car 04", rows(lv, NAME));

        EditText search = list.findViewById(R.id.editText_Search);
        search.setText("car");
        // Masking the field's IME options with IME_MASK_ACTION gives the action code its keyboard
        // key sends, so this runs the search as that key would.
        search.onEditorAction(search.getImeOptions() & EditorInfo.IME_MASK_ACTION);
        // The search for car narrows the counts to two, and the offline tab stays chosen, so only
        // the offline match is listed.
        assertEquals("All(2) Online(1) Offline(1)", tabs(list));
        assertEquals("Car 04", rows(lv, NAME));

        search.setText("9300");
        // The Enter key starts a search too; 9300 matches one online device, so with the offline
        // tab still chosen the list is empty until the online tab is picked.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals("All(1) Online(1) Offline(0)", tabs(list));
        assertEquals("", rows(lv, NAME));
        list.findViewById(R.id.rbtn_online).performClick();
        assertEquals("Car 03", rows(lv, NAME));
    }

    @Test
    public void refreshAsksTheServerAgainAndShowsItsError() throws Exception {
        Activity list = openList(login(ACCOUNT, ACCOUNT_PASSWORD));
        // The refresh after this asks with a user id that the test expects to fail, so the
        // getdataerror toast must follow.
        UserSettings.getInstance(list).setUserId(99);
        list.findViewById(R.id.btn_refresh).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(list.getString(R.string.getdataerror), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchPicksADeviceAndTellsTheApp() throws Exception {
        SearchDevice search = openSearch();
        ListView lv = search.findViewById(R.id.lv);
        find(search, "bike");
        assertEquals("Bike 05", rows(lv, R.id.tv_name));
        // Tapping the one result finishes the search screen, broadcasts the device id with the
        // fromSearch flag, and stores 1005 as the selected device.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        assertTrue(search.isFinishing());
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals("com.fw.gps.device", last.getAction());
        assertEquals(1005, last.getIntExtra("deviceId", 0));
        assertTrue(last.getBooleanExtra("fromSearch", false));
        assertEquals(1005, UserSettings.getInstance(search).getSelectedDeviceId());
    }

    @Test
    public void searchMatchesNamesInPartSerialsWholeIgnoringCase() throws Exception {
        SearchDevice search = openSearch();
        ListView lv = search.findViewById(R.id.lv);
        // Upper-case VAN matches both van names, so names match by part and ignore case.
        find(search, "VAN");
        assertEquals("Van 01,Van 06", rows(lv, R.id.tv_name));
        // A blank query keeps the previous results and shows no toast.
        find(search, "  ");
        assertEquals("Van 01,Van 06", rows(lv, R.id.tv_name));
        assertNull(ShadowToast.getLatestToast());
        // The first eight digits of Van 01's serial find nothing and show no_result, while the
        // full twelve digits below find it.
        find(search, "80091001");
        assertEquals("", rows(lv, R.id.tv_name));
        assertEquals(search.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
        find(search, "800910010001");
        assertEquals("Van 01", rows(lv, R.id.tv_name));
    }

    @Test
    public void deviceMenuOpensItsScreensAndHidesRecord() throws Exception {
        Activity tracking = login(ACCOUNT, ACCOUNT_PASSWORD);
        tracking.findViewById(R.id.linearLayout_setting).performClick();
        Activity more = next(tracking);
        int[] ids = { R.id.rl_command, R.id.rl_message, R.id.rl_info, R.id.rl_mileage, R.id.rl_pay };
        Class<?>[] screens = { Setting.class, DeviceMessage.class, DeviceInfo.class, Report.class, SIMQuery.class };
        // Each menu row must start its own screen; started consumes one launch per click, so ids
        // and screens are paired by index.
        for (int i = 0; i < ids.length; i++) {
            more.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), started(more));
        }
        assertEquals(View.GONE, more.findViewById(R.id.rl_record).getVisibility());
    }

    /**
     * The tracking screen's left button opens the device list, and next returns the screen that
     * click started.
     */
    private static Activity openList(Activity tracking) throws Exception {
        tracking.findViewById(R.id.btn_left).performClick();
        return next(tracking);
    }

    /**
     * Logs in, which loads the account's devices, finishes the tracking screen, then starts
     * SearchDevice directly from the application context.
     */
    private static SearchDevice openSearch() throws Exception {
        login(ACCOUNT, ACCOUNT_PASSWORD).finish();
        return start(new Intent(RuntimeEnvironment.getApplication(), SearchDevice.class));
    }

    /**
     * getNextStartedActivity removes the intent it returns, so successive calls walk through the
     * launches in order; a click that started nothing fails here on a null intent.
     */
    private static String started(Activity from) {
        return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Joins the three tab labels with spaces, e.g. All(6) Online(5) Offline(1).
     */
    private static String tabs(Activity list) {
        return text(list, R.id.rbtn_all) + " " + text(list, R.id.rbtn_online) + " " + text(list, R.id.rbtn_offline);
    }

    /**
     * Builds each row afresh with getView and no recycled view and joins the chosen text with
     * commas: three rows give a,b,c, and an empty adapter gives an empty string.
     */
    private static String rows(ListView lv, int id) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            names.append(i > 0 ? "," : "").append(label(lv.getAdapter().getView(i, null, lv), id).getText());
        }
        return names.toString();
    }

    private static TextView label(View row, int id) {
        return row.findViewById(id);
    }

    /**
     * Status and detail are compared as one status|detail string, so a failure shows both; the
     * name and both status texts must share one colour, and the row background must be a
     * ColorDrawable of the given colour, or the cast fails.
     */
    private static void assertRow(ListView lv, int i, String status, String detail, int colour, int background) {
        View row = lv.getAdapter().getView(i, null, lv);
        TextView first = label(row, R.id.devicelist_item_textView_status1);
        TextView second = label(row, R.id.devicelist_item_textView_status2);
        assertEquals(status + "|" + detail, first.getText() + "|" + second.getText());
        for (TextView t : new TextView[] { label(row, NAME), first, second }) assertEquals(colour, t.getCurrentTextColor());
        assertEquals(background, ((ColorDrawable) row.getBackground()).getColor());
    }
}
