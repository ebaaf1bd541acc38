/*
 * Robolectric tests for starting and ending a session: an account login, a wrong password, a login
 * as a single device, logout from the more menu, exit by the back key, and a device login after an
 * account login. logout opens the more panel, finds the logout entry by its text with withText and
 * confirms the dialog through confirm. assertStopped then checks that the next service stop the
 * application recorded is for the Alert service.
 */
package com.yw.acsh.mzzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.acsh.mzzx.activity.DeviceTracking;
import com.yw.acsh.mzzx.activity.Login;
import com.yw.acsh.mzzx.activity.SearchDevice;
import com.yw.acsh.mzzx.service.Alert;
import com.yw.util.Application;
import com.yw.util.UserSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Log in, log out and exit, from the launcher against the stub.
 */
public class LoginTest extends AppTestBase {

    @Test
    public void accountLoginLoadsDevicesAndTracksTheFirst() throws Exception {
        // An account login loads six devices and selects the first, 1001, whose name becomes the
        // tracking title.
        DeviceTracking tracking = login(ACCOUNT, ACCOUNT_PASSWORD);
        assertEquals(6, Application.getDeviceArray().length());
        assertEquals(1001, UserSettings.getInstance(tracking).getSelectedDeviceId());
        assertEquals("Van 01", text(tracking, R.id.textView_Title));
        // Login starts the Alert service; building it with that same intent and running a start
        // command must put up a foreground notification.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(Alert.class.getName(), service.getComponent().getClassName());
        Alert alert = Robolectric.buildService(Alert.class, service).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(alert).getLastForegroundNotification());
    }

    @Test
    public void wrongPasswordShowsLoginFailedAndStays() throws Exception {
        // The login screen as launched; a wrong password must show login_failed and leave the
        // screen open.
        Activity login = launch();
        ((EditText) login.findViewById(R.id.editText_loginName)).setText(ACCOUNT);
        ((EditText) login.findViewById(R.id.editText_password)).setText("wrong");
        login.findViewById(R.id.button_login).performClick();
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(login.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
    }

    @Test
    public void deviceLoginTracksItsOneDevice() throws Exception {
        // Logging in with a device's own name and password selects that device and stores its
        // model and serial; the left button, which opens the device list, is hidden.
        DeviceTracking tracking = login("tracker93", "123456");
        UserSettings settings = UserSettings.getInstance(tracking);
        assertEquals(1003, settings.getSelectedDeviceId());
        assertEquals(93, settings.getDeviceModel());
        assertEquals("930000010003", settings.getSerialNumber());
        assertEquals("Car 03", text(tracking, R.id.textView_Title));
        assertEquals(View.GONE, tracking.findViewById(R.id.btn_left).getVisibility());
    }

    @Test
    public void logoutFromTheMenuReturnsToLoginAndStopsAlert() throws Exception {
        DeviceTracking tracking = login(ACCOUNT, ACCOUNT_PASSWORD);
        logout(tracking);
        // Logout starts Login and finishes the tracking screen.
        assertEquals(Login.class.getName(), shadowOf(tracking).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tracking.isFinishing());
        assertStopped();
    }

    @Test
    public void exitBlanksPasswordFinishesAndStopsAlert() throws Exception {
        DeviceTracking tracking = login(ACCOUNT, ACCOUNT_PASSWORD);
        // Back asks whether to exit; confirming blanks the saved password as well as finishing the
        // screen.
        tracking.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        confirm();
        assertEquals("", UserSettings.getInstance(tracking).getPassword());
        assertTrue(tracking.isFinishing());
        assertStopped();
    }

    @Test
    public void deviceLoginAfterAnAccountSearchesNoneOfItsDevices() throws Exception {
        // After logout, the device login must replace the account's devices: a search for van,
        // which matches two of the account's devices, finds nothing and shows no_result.
        logout(login(ACCOUNT, ACCOUNT_PASSWORD));
        login("tracker93", "123456").finish();
        SearchDevice search = start(new Intent(RuntimeEnvironment.getApplication(), SearchDevice.class));
        find(search, "van");
        assertEquals(0, ((ListView) search.findViewById(R.id.lv)).getAdapter().getCount());
        assertEquals(search.getString(R.string.no_result), ShadowToast.getTextOfLatestToast());
    }

    private static void logout(Activity tracking) throws Exception {
        tracking.findViewById(R.id.btn_right).performClick();
        waitFor(() -> true);
        // The logout entry is found by its visible text inside the more panel.
        withText(tracking.findViewById(R.id.rl_more), tracking.getString(R.string.logout)).performClick();
        confirm();
    }

    private static void confirm() throws Exception {
        // Presses the positive button of the newest alert dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static void assertStopped() {
        // getNextStoppedService takes the earliest stop not yet read off the application's record.
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(Alert.class.getName(), stopped.getComponent().getClassName());
    }

    /**
     * Depth-first, in child order: returns the first TextView whose text equals the given text
     * exactly, or null when none does.
     */
    private static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
