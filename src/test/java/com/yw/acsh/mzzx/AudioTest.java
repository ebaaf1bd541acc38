/*
 * Robolectric tests of the Audio voice screen against the stub server. Each test logs in, can pick
 * a row of the device list, and opens Audio either through the tracking screen's button or by
 * Intent. It then drives the list, the dialogs and the replies. The list's position 0 is a header,
 * so the helpers subtract one from the count and add one to a row index. The commands the server
 * stored are read back through SettingRecord, newest first.
 */
package com.yw.acsh.mzzx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;
import android.view.*;
import android.widget.*;
import androidx.test.platform.app.InstrumentationRegistry;
import com.yw.acsh.mzzx.activity.Audio;
import com.yw.acsh.mzzx.activity.SettingRecord;
import com.yw.audio.VoiceRecord;
import com.yw.util.UserSettings;
import java.time.Duration;
import java.util.*;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** The voice screen; models 106 and 5 hide the tracking screen's audio button, so Intents start it. */
public class AudioTest extends AppTestBase {

    @Test
    public void listShowsNewestPageAtBottomAndPullLoadsOlderAbove() throws Exception {
        // The pull gesture on the list header only works in touch mode.
        ins().setInTouchMode(true); // a touch screen, as the user's
        Audio a = audio(0, false);
        ListView lv = list(a);
        waitFor(() -> rows(a) == 30);
        // Position 30 is the last of the 30 rows, after the header at 0, so the newest row is
        // scrolled into view.
        assertEquals(30, lv.getLastVisiblePosition());
        int top = id(row(a, 0));
        lv.setSelection(0);
        // A condition that is always true runs the main looper once, letting the selection settle
        // before the gesture.
        waitFor(() -> true);
        // Drags from y 5 to y 300 and releases, far enough past the header to start a refresh.
        for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 5 }, { MotionEvent.ACTION_MOVE, 300 }, { MotionEvent.ACTION_UP, 300 } })
            lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
        TextView header = (TextView) lv.getAdapter().getView(0, null, lv);
        assertEquals(a.getString(R.string.refreshing), "" + header.getText());
        waitFor(() -> rows(a) > 30);
        assertEquals(a.getString(R.string.pull_to_refresh), "" + header.getText());
        // The 30 rows shown before stay at the bottom, so the old top row now sits 30 rows above
        // the end and the older page is inserted above it.
        assertEquals(top, id(row(a, rows(a) - 30)));
        for (int i = 1; i < rows(a); i++)
            assertTrue(id(row(a, i - 1)) < id(row(a, i)));
    }

    @Test
    public void model91SendsSlxkvoiceAndEmptyDevicePollsUntilTheScreenLeavesAndDeleteAllClears() throws Exception {
        // Row 5 of the device list is a model 91 device with no voices, so the screen first
        // reports no result.
        Audio a = audio(5, true);
        toast(R.string.no_result);
        record91(a);
        assertTrue(waited());
        waitFor(() -> rows(a) == 1);
        assertEquals("30s", length(a, 0));
        assertEquals(Arrays.asList("SLXKVOICE 30"), commands(1));
        // Pausing the first screen should stop its polling; the 6 s wait below then shows that it
        // stopped, because its count stays at 1 while the second screen gets a new row.
        ins().callActivityOnPause(a);
        Audio b = start(new Intent(a, Audio.class));
        waitFor(() -> rows(b) == 1);
        record91(b);
        waitFor(() -> rows(b) == 2);
        long end = System.currentTimeMillis() + 6000;
        waitFor(() -> System.currentTimeMillis() > end);
        assertEquals(1, rows(a));
        click(b, R.id.btn_right);
        // Deleting all voices leaves no rows, and a new screen reports no result again.
        confirm();
        toast(R.string.deleteSuccess);
        assertEquals(0, rows(b));
        start(new Intent(a, Audio.class));
        toast(R.string.no_result);
    }

    @Test
    public void model106RecordsManuallyAndAutoWithTheServersVox() throws Exception {
        Audio a = audio(0, false);
        assertTrue(a.findViewById(R.id.ll_record2).isShown());
        waitFor(() -> rows(a) == 30);
        settle();
        click(a, R.id.btn_record_auto);
        // The auto spinner opens on the server's current value, index 1. Picking index 0 sends it,
        // and reopening shows 0.
        assertEquals(1, spinner().getSelectedItemPosition()); // VOX 1
        pick(0);
        toast(R.string.commandsendsuccess);
        settle();
        click(a, R.id.btn_record_auto);
        assertEquals(0, spinner().getSelectedItemPosition()); // the server now holds VOX 0
        click(a, R.id.btn_record_manual);
        assertEquals(6, spinner().getCount()); // 30 s to 5 minutes for a serial starting 8009
        // Index 2 of the six manual lengths is 120 s, and it appears as a new row at index 30,
        // below the 30 existing rows.
        pick(2);
        toast(R.string.commandsending);
        waitFor(() -> rows(a) == 31);
        assertEquals("120s", length(a, 30));
    }

    @Test
    public void tappingAVoicePlaysItsUrlAndTappingAgainOrLeavingStops() throws Exception {
        Audio a = audio(0, false);
        waitFor(() -> rows(a) == 30);
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((p, s) -> players.add(s));
        // Gives the shadow player 30 s of media for the newest row's URL, so that playing can
        // start.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(row(a, 29).getPath()), new ShadowMediaPlayer.MediaInfo(30000, 0));
        for (int i = 0; i < 3; i++) {
            // Position 30 is the newest row. The first tap plays, the second stops that player,
            // and the third creates a second player, giving two players in total.
            list(a).performItemClick(null, 30, 0);
            waitFor(() -> true);
        }
        assertEquals(2, players.size());
        assertEquals(State.END, players.get(0).getState());
        assertEquals(State.STARTED, players.get(1).getState());
        click(a, R.id.btn_left);
        assertTrue(a.isFinishing());
        // Finishing alone does not stop playback; the pause that follows ends the second player.
        ins().callActivityOnPause(a);
        assertEquals(State.END, players.get(1).getState());
    }

    @Test
    public void model184RecordsManuallyAndAutoAndWaitsForTheAnswer() throws Exception {
        // Row 1 of the device list opens with the audio button. Its screen hides the command
        // button and shows the manual and auto recording controls.
        Audio a = audio(1, true);
        assertFalse(a.findViewById(R.id.btn_command).isShown());
        assertTrue(a.findViewById(R.id.ll_record2).isShown());
        settle();
        int n = rows(a);
        click(a, R.id.btn_record_manual);
        // Four manual lengths here; index 1 is recorded as 40 s.
        assertEquals(4, spinner().getCount());
        pick(1);
        toast(R.string.commandsendsuccess);
        assertTrue(waited());
        waitFor(() -> rows(a) == n + 1);
        assertEquals("40s", length(a, n));
        click(a, R.id.btn_record_auto);
        assertEquals(1, spinner().getSelectedItemPosition()); // AMIC 1
        pick(0);
        toast(R.string.commandsendsuccess);
        settle();
        click(a, R.id.btn_record_auto);
        assertEquals(0, spinner().getSelectedItemPosition());
    }

    @Test
    public void model93DialogSendsItsThreeCommands() throws Exception {
        Audio a = audio(2, true);
        for (int i = 0; i < 3; i++) {
            click(a, R.id.btn_command);
            ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(i).performClick();
            toast(R.string.commandsendsuccess);
        }
        // Newest first, so the first of the three items sent the last command listed.
        assertEquals(Arrays.asList("SLXKQXVOICE", "SLXKVOICE 0", "SLXKVOICE 30"), commands(3));
    }

    @Test
    public void otherModelsSendRecAndLongAudioModeSrec() throws Exception {
        Audio a = audio(4, false);
        click(a, R.id.btn_command);
        confirm();
        toast(R.string.commandsendsuccess);
        // commit writes synchronously, so the next click already reads long-audio mode and offers
        // a length spinner in place of the confirm dialog.
        a.getSharedPreferences("user_settings", 0).edit().putBoolean("longAudioMode", true).commit();
        click(a, R.id.btn_command);
        pick(1);
        toast(R.string.commandsending);
        assertEquals(Arrays.asList("SREC 60", "REC"), commands(2));
    }

    @Test
    public void errorRepliesShowTheirToasts() throws Exception {
        Audio a = audio(3, true);
        click(a, R.id.btn_command);
        confirm();
        toast(R.string.device_offline);
        int[] replies = { R.string.command_send_failed, R.string.command_invalid, R.string.commandsave };
        // The replies "-3", "-4" and "-5" fed straight into onResponse give these three toasts in
        // order.
        for (int i = 0; i < 3; i++) {
            a.onResponse("SendCommandByAPP", 5, "-" + (i + 3));
            toast(replies[i]);
        }
        // An id the server does not know: the new screen finds no voices, and sending or deleting
        // reports failure.
        UserSettings.getInstance(a).setSelectedDeviceId(4242);
        Audio b = start(new Intent(a, Audio.class));
        toast(R.string.no_result);
        click(b, R.id.btn_command);
        confirm();
        toast(R.string.device_notexist);
        click(b, R.id.btn_right);
        confirm();
        toast(R.string.deleteFailed);
    }

    @Test
    public void longPressSharesAndDeletesTheRowPressed() throws Exception {
        Audio a = audio(0, false);
        waitFor(() -> rows(a) == 30);
        // List position 10 is row 9 because of the header, so the share text carries row 9's time.
        longPress(a, 10);
        shadowOf(dialog()).clickOnItem(0);
        Intent share = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("[Harbour Fleet Ltd]Voice recording  Time:" + row(a, 9).getCreateTime() + " Address:Harbour Road (120 m)",
                share.getStringExtra(Intent.EXTRA_TEXT));
        int newest = id(row(a, 29));
        // Deletes the newest row; a fresh screen must not bring it back either.
        longPress(a, 30);
        shadowOf(dialog()).clickOnItem(1);
        confirm();
        waitFor(() -> rows(a) == 29);
        assertNotEquals(newest, id(row(a, 28)));
        Audio b = start(new Intent(a, Audio.class));
        waitFor(() -> rows(b) == 30);
        assertTrue(id(row(b, 29)) < newest);
    }

    @Test
    public void aCommandStillUnansweredAfterThreeRetriesTimesOut() throws Exception {
        Audio a = audio(0, false);
        for (int i = 0; i < 4; i++) {
            long start = System.currentTimeMillis();
            // Four unanswered replies: only the fourth shows the timeout toast, and each call
            // returns quickly because the 5 s retry is posted to the looper, not slept.
            a.onResponse("GetResponse", 4, "{\"state\":0,\"isResponse\":0}");
            assertTrue(System.currentTimeMillis() - start < 2000); // the 5 s wait does not hold the screen
            waitFor(() -> true);
            assertEquals(i == 3, ShadowToast.showedToast(a.getString(R.string.commandsendtimeout)));
        }
    }

    /** Logs in, selects the device at that row of the device list and opens Audio. */
    private static Audio audio(int row, boolean button) throws Exception {
        Activity t = login(ACCOUNT, ACCOUNT_PASSWORD);
        if (row > 0) {
            click(t, R.id.btn_left);
            ListView lv = next(t).findViewById(R.id.listView);
            // The tracking screen is paused while the device list is in front and resumed after
            // the pick, so it takes up the newly selected device before the button check.
            ins().callActivityOnPause(t);
            waitFor(() -> lv.getCount() > row);
            lv.performItemClick(null, row, 0);
            ins().callActivityOnResume(t);
        }
        // Checks that the audio button is shown for exactly the models where the test expects it.
        assertEquals(button, t.findViewById(R.id.button_audio).getVisibility() == View.VISIBLE);
        if (!button)
            return start(new Intent(t, Audio.class));
        click(t, R.id.button_audio);
        return next(t);
    }

    /** Model 91 records after a confirm dialog. */
    private static void record91(Audio a) throws Exception {
        click(a, R.id.btn_command);
        assertEquals(a.getString(R.string.manual_recording), shadowOf(dialog()).getTitle());
        confirm();
        toast(R.string.commandsendsuccess);
    }

    /** Whether the wait dialog was shown. */
    private static boolean waited() {
        String wait = RuntimeEnvironment.getApplication().getString(R.string.commandsendwaitresponse);
        return ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> d instanceof ProgressDialog && wait.equals("" + shadowOf((ProgressDialog) d).getMessage()));
    }

    private static Instrumentation ins() {
        return InstrumentationRegistry.getInstrumentation();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.listview);
    }

    private static void longPress(Activity a, int position) {
        list(a).getOnItemLongClickListener().onItemLongClick(list(a), null, position, 0);
    }

    private static int rows(Activity a) {
        // Minus the header at position 0.
        return list(a).getCount() - 1;
    }

    private static VoiceRecord row(Activity a, int i) {
        return (VoiceRecord) list(a).getItemAtPosition(i + 1);
    }

    private static int id(VoiceRecord v) {
        return Integer.parseInt(v.getVoiceId());
    }

    private static String length(Activity a, int i) {
        return text(list(a).getAdapter().getView(i + 1, null, list(a)), R.id.textView_length);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static Spinner spinner() {
        // The spinner is the first child of the dialog's custom view.
        return (Spinner) ((ViewGroup) shadowOf(dialog()).getView()).getChildAt(0);
    }

    private static void pick(int position) throws Exception {
        spinner().setSelection(position);
        confirm();
    }

    private static void confirm() throws Exception {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static void settle() throws Exception {
        // Waits until the latest dialog, usually a sending progress dialog, has closed.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** Waits for the toast while the screen's clock runs on: a command's retry comes 5 s later. */
    private static void toast(int res) throws Exception {
        String text = RuntimeEnvironment.getApplication().getString(res);
        waitFor(() -> {
            // Moves the looper clock on by 1 s each turn, so delayed posts such as a 5 s retry run
            // while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return ShadowToast.showedToast(text);
        });
        // Clears the shown toasts, so a later wait cannot match an earlier toast.
        ShadowToast.reset();
    }

    /** The newest commands the server holds for the selected device, as SettingRecord lists them. */
    private static List<String> commands(int n) throws Exception {
        // Opens SettingRecord for the selected device and reads the first n names of its list.
        ListView lv = ((Activity) start(new Intent(RuntimeEnvironment.getApplication(), SettingRecord.class))).findViewById(R.id.listView);
        waitFor(() -> lv.getCount() >= n);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < n; i++)
            names.add(text(lv.getAdapter().getView(i, null, lv), R.id.list_item_textView_Name));
        return names;
    }
}
