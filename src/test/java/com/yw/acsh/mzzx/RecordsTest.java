/*
 * Robolectric tests for the warnings list, command records, the user profile and the SIM query
 * screen. Lists come in pages of 30: scroll flings a list so that further pages load, drag sends a
 * touch drag used right after a refresh, and list waits until a list holds a given count. row
 * joins a row's visible texts, each followed by a bar, and time takes the third of them, so rows
 * are checked as text. open and sim reach screens through the device menu, select first picks a
 * device from the device list, and warnings starts DeviceMessage directly for one device id.
 */
package com.yw.acsh.mzzx;

import static com.yw.acsh.mzzx.R.id.*;
import static com.yw.acsh.mzzx.R.string.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.*;
import android.widget.*;

import com.yw.acsh.mzzx.activity.*;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/** Warnings, command records, the profile and the SIM query, from the launcher against the stub. */
public class RecordsTest extends AppTestBase {

    @Test
    public void warningsPageDeleteAndRefresh() throws Exception {
        Activity screen = open(login(ACCOUNT, ACCOUNT_PASSWORD), rl_message);
        // The first page of 1001's warnings holds 30 rows; each begins with the device name, the
        // warning type and a time starting with 20.
        ListView list = list(screen, 30);
        assertTrue(row(list, 0).startsWith("Van 01|Power cut|20"));
        String newest = time(list, 0);
        // The long click needs a laid-out child, so the test waits for one.
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performLongClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(sure_to_delete), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Confirming removes one row, and the new first row's time sorts before the deleted one's.
        waitFor(() -> list.getCount() == 29);
        assertTrue(newest.compareTo(time(list, 0)) > 0);
        // The fling loads a further page; each row's time must sort strictly after the next row's,
        // so pages join in one order with no repeated row.
        scroll(list);
        waitFor(() -> list.getCount() > 29);
        for (int i = 1; i < list.getCount(); i++)
            assertTrue(time(list, i - 1).compareTo(time(list, i)) > 0);
        screen.findViewById(button_refresh).performClick();
        drag(list); // before the reply: the rows shown are gone, and the list knows it
        // After refresh the first page is back to 30 rows, and the deleted warning is not among
        // them.
        waitFor(() -> list.getCount() == 30);
        assertTrue(newest.compareTo(time(list, 0)) > 0);
    }

    /** A warning already deleted from another screen: the server refuses, and the row stays. */
    @Test
    public void refusedDeleteKeepsTheRow() throws Exception {
        login(ACCOUNT, ACCOUNT_PASSWORD);
        // Two DeviceMessage screens over the same 1001 warnings, each holding its first 30 rows.
        ListView first = list(warnings(1001), 30), second = list(warnings(1001), 30);
        for (ListView list : new ListView[] { first, second }) {
            // Both delete the row at position 29, the same warning, by calling the listener with
            // no row view; the first delete succeeds and leaves 29 rows, the second is refused,
            // keeps 30 and shows deleteFailed.
            list.getOnItemLongClickListener().onItemLongClick(list, null, 29, 0);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Waits for the newest dialog to close before the next screen acts.
            waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        }
        assertEquals(29, first.getCount());
        assertEquals(30, second.getCount());
        assertEquals(str(deleteFailed), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commandRecordsShowStatusTimesAndPage() throws Exception {
        DeviceTracking tracking = login(ACCOUNT, ACCOUNT_PASSWORD);
        // Picks row 5 of the device list and refreshes the tracking screen before opening the
        // command records for that device.
        select(tracking, 5);
        tracking.findViewById(button_refresh).performClick();
        waitFor(() -> true);
        Activity screen = start(new Intent(tracking, SettingRecord.class));
        ListView list = list(screen, 30);
        // sent matches a send time text between bars, such as |label:20...|, and all collects
        // every row's texts for the check after paging.
        String sent = "\\|" + str(sendtime) + ":20[^|]*\\|", all = "";
        // waiting: no response time, no response text
        assertTrue(row(list, 0).matches("CR\\|" + str(commandwaitsend) + sent + "\\|"));
        scroll(list);
        waitFor(() -> list.getCount() > 30);
        for (int i = 0; i < list.getCount(); i++) {
            all += row(list, i);
            // A successful command also shows a response time, and its response text is the row's
            // first word, captured as group 1, followed by OK, e.g. CR|...|...|...|CR OK|.
            if (row(list, i).contains(str(commandsendsuccess)))
                assertTrue(row(list, i).matches("(\\w+).*" + sent + str(responsetime) + ":20[^|]*\\|\\1 OK\\|"));
        }
        // Across all pages, both succeeded and still-sending commands must appear.
        assertTrue(all.contains(str(commandsendsuccess)) && all.contains("|" + str(commandsending) + "|"));
        screen.findViewById(button_refresh).performClick();
        drag(list);
        // Refresh returns the list to its first page of 30 rows.
        waitFor(() -> list.getCount() == 30);
        assertTrue(row(list, 0).startsWith("CR|"));
    }

    @Test
    public void profileShowsTheUserAndBackOnlyFromAnotherScreen() throws Exception {
        DeviceTracking tracking = login(ACCOUNT, ACCOUNT_PASSWORD);
        // The right button builds the more panel; the first cell of its left table opens the
        // profile.
        tracking.findViewById(btn_right).performClick();
        waitFor(() -> tracking.findViewById(home_tableLayout_left) != null);
        ViewGroup row = (ViewGroup) ((ViewGroup) tracking.findViewById(home_tableLayout_left)).getChildAt(0);
        ((ViewGroup) row.getChildAt(0)).getChildAt(0).performClick(); // profile, the first item
        Activity info = next(tracking);
        // Waits until the device count has text, then checks all profile fields as one joined
        // string.
        waitFor(() -> text(info, textView_deviceCount).length() > 0);
        assertEquals("Harbour Fleet Ltd|fleet|Li Wei|0755-2100 3300|ops@fleet.example|8 Harbour Road|6|", texts(info,
                textView_customername, textView_username, textView_contact, textView_contactphone, textView_email,
                textView_address, textView_deviceCount));
        assertTrue(text(info, textView_todayDeviceCount).matches("[0-4]")); // not 1004 and 1006: days ago
        // Opened from this panel, the back button is hidden; started with from set to menu, it is
        // shown.
        assertEquals(View.GONE, info.findViewById(button_back).getVisibility());
        Activity from = start(new Intent(info, UserInfo.class).putExtra("from", "menu"));
        assertEquals(View.VISIBLE, from.findViewById(button_back).getVisibility());
    }

    /**
     * LEGACY graphics mode keeps Robolectric's recording canvas, whose drawn arcs the test reads
     * back.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void simQueryShowsTheCardAndRecharges() throws Exception {
        // -1 leaves device 1001 selected; the operator icon must come from ic_mobile.
        Activity sim = sim(login(ACCOUNT, ACCOUNT_PASSWORD), -1);
        assertEquals(R.drawable.ic_mobile, shadowOf(((ImageView) sim.findViewById(iv_operator)).getDrawable()).getCreatedFromResId());
        assertEquals("China Mobile|1064810010001|Active|Normal|Data 1 GB / month|1024MB|300.25MB|In service|Service period|"
                + "2026-03-01\t~2027-02-28|2027-02-28|63|2026-12-01 08:00:00|Verified|460001001000001|89860010010001000001|",
                texts(sim, tv_operator, tv_SIM_No, tv_SIM_state, tv_operating_state, tv_current_set_meal, tv_total_flow,
                        tv_used_flow, tv_service_state, tv_s_c, tv_service_cycle, tv_renewal_deadline, tv_remaining_SMS,
                        tv_update_time, tv_certification, tv_IMSI, tv_ICCID));
        // The main looper runs two seconds of scheduled work before the bar is drawn into a
        // recording canvas.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Canvas canvas = new Canvas();
        sim.findViewById(circleBar).draw(canvas);
        // The second arc drawn must sweep the unused share of the 1024MB plan: 360 x (1024 -
        // 300.25) / 1024, about 254.44 degrees.
        assertEquals(360 * (1024 - 300.25) / 1024, shadowOf(canvas).getDrawnArc(1).sweepAngle, 0.01);

        sim.findViewById(btn_recharge).performClick();
        // Recharge starts Pay with the device id and the SIM number shown.
        Intent pay = shadowOf(sim).getNextStartedActivity();
        assertEquals(Pay.class.getName() + "|1001|1064810010001", pay.getComponent().getClassName() + "|"
                + pay.getIntExtra("DeviceID", 0) + "|" + pay.getStringExtra("SIM"));
        Activity other = start(new Intent(sim, SIMQuery.class).putExtra("DeviceID", 1004)); // 1001 stays selected
        // Either outcome may come; for 1004 the detail block must stay hidden.
        waitFor(() -> other.findViewById(tv_no_result).isShown() || other.findViewById(ll_detail).isShown());
        assertEquals(View.GONE, other.findViewById(ll_detail).getVisibility());
    }

    /** The service-cycle row: quiet expiry only (1002), no period (1003); then no SIM at all (1004). */
    @Test
    public void simServiceCycleRowAndNoSim() throws Exception {
        DeviceTracking tracking = login(ACCOUNT, ACCOUNT_PASSWORD);
        // Row 1 of the device list, Truck 02, shows a quiet expiry date in place of a service
        // period and no SMS left.
        Activity sim = sim(tracking, 1);
        assertEquals(str(quiet_expiration) + "|2027-05-31|988.60MB|0|",
                texts(sim, tv_s_c, tv_service_cycle, tv_used_flow, tv_remaining_SMS));
        // Row 2's card has no service period, so that whole row is hidden.
        sim = sim(tracking, 2);
        assertEquals(View.GONE, sim.findViewById(ll_service_cycle).getVisibility());
        assertEquals("China Telecom|500MB|12.35MB|", texts(sim, tv_operator, tv_total_flow, tv_used_flow));
        // Row 3 has no SIM: the message shows, and both the detail and the recharge button are
        // hidden.
        sim = sim(tracking, 3);
        assertEquals("No SIM card is registered for this device", text(sim, tv_no_result));
        assertEquals(View.GONE, sim.findViewById(ll_detail).getVisibility());
        assertEquals(View.GONE, sim.findViewById(btn_recharge).getVisibility());
    }

    /** 60 warnings (1005) load in two pages and ask for no third; 61 (1006) need a third. */
    @Test
    public void pageCountFromResSize() throws Exception {
        // Each pair is a device id and its expected warning total.
        for (int[] c : new int[][] { { 1005, 60 }, { 1006, 61 } }) {
            ListView list = list(warnings(c[0]), 30);
            int rows;
            // Flings until a fling adds no rows, so rows ends at the full count: for 1005 it reads
            // 30, then 60, then 60 again and stops.
            do {
                rows = list.getCount();
                scroll(list);
                waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
            } while (list.getCount() > rows);
            assertEquals(c[1], rows);
            assertNull(ShadowToast.getLatestToast()); // a request past the last page gets no_result
        }
    }

    /** No warnings (1002): state 2002 shows no_result; a device the server does not know: another state. */
    @Test
    public void noResultAgainstOtherErrorState() throws Exception {
        warnings(1002);
        // shownToastCount counts every toast so far, so the second device's toast is awaited as
        // count 2 rather than as the latest toast.
        waitFor(() -> ShadowToast.shownToastCount() == 1);
        assertEquals(str(no_result), ShadowToast.getTextOfLatestToast());
        warnings(9999);
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(str(getdataerror), ShadowToast.getTextOfLatestToast());
    }

    /** DeviceMessage as a host starts it for one device. */
    private static Activity warnings(int device) throws Exception {
        return start(new Intent(RuntimeEnvironment.getApplication(), DeviceMessage.class).putExtra("deviceId", device));
    }

    /** That row of the device menu (the tracking screen's settings row). */
    private static Activity open(DeviceTracking tracking, int row) throws Exception {
        tracking.findViewById(linearLayout_setting).performClick();
        Activity more = next(tracking);
        more.findViewById(row).performClick();
        return next(more);
    }

    /** Taps that row of the device list (btn_left). */
    private static void select(DeviceTracking tracking, int device) throws Exception {
        tracking.findViewById(btn_left).performClick();
        ((ListView) next(tracking).findViewById(listView)).performItemClick(null, device, device);
    }

    /** SIMQuery, once answered, for the device at that row of the device list (-1: as selected). */
    private static Activity sim(DeviceTracking tracking, int device) throws Exception {
        // A negative row skips the device list and keeps the current selection.
        if (device >= 0) select(tracking, device);
        Activity sim = open(tracking, rl_pay);
        // Either the detail block or the no-result text becomes visible.
        waitFor(() -> sim.findViewById(ll_detail).isShown() || sim.findViewById(tv_no_result).isShown());
        return sim;
    }

    private static ListView list(Activity screen, int rows) throws Exception {
        ListView list = screen.findViewById(listView);
        // Waits until exactly rows entries are listed.
        waitFor(() -> list.getCount() == rows);
        return list;
    }

    /** A fling down the list, run until it stops. */
    private static void scroll(ListView list) {
        // A fling at 20000 pixels per second, then five seconds of main looper time so the scroll,
        // and any page load it causes, can finish.
        list.fling(20000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /** A finger drags the list's rows up, as a user scrolls it. */
    private static void drag(ListView list) {
        // Down 10 pixels above the bottom, moves up through the middle to 10 pixels from the top,
        // then up, all at x 50 with zero times.
        int h = list.getHeight();
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, h - 10 }, { MotionEvent.ACTION_MOVE, h / 2 },
                { MotionEvent.ACTION_MOVE, 10 }, { MotionEvent.ACTION_UP, 10 } })
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
    }

    /** The texts a list row shows, in layout order, each followed by "|". */
    private static String row(ListView list, int i) {
        // Builds the row afresh; each visible child must be a TextView or the cast fails, and
        // hidden children are skipped, so field positions shift when one is hidden.
        ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
        String all = "";
        for (int c = 0; c < row.getChildCount(); c++)
            if (row.getChildAt(c).getVisibility() == View.VISIBLE) all += ((TextView) row.getChildAt(c)).getText() + "|";
        return all;
    }

    /** The time, the third text of a row. */
    private static String time(ListView list, int i) {
        // E.g. a row reading Van 01|Power cut|20...| splits into name, type and time, and index 2
        // is the time.
        return row(list, i).split("\\|")[2];
    }

    private static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    private static String texts(Activity activity, int... ids) {
        String all = "";
        // Each text is followed by a bar, the last one too, which is why expected strings end in
        // one.
        for (int id : ids) all += text(activity, id) + "|";
        return all;
    }
}
