/*
 * Checks the app's entry and its screens. The first test launches the app, expects a Login
 * activity, and walks its view tree with collect to count edit fields and buttons. It prints each
 * shown text, or the hint in brackets when the text is empty. It then draws the decor view at
 * 360×640 into a PNG file. The second test logs in, then starts each listed screen in turn with a
 * plain Intent and checks that the screen stays open and is shown before finishing it.
 */
package com.yw.acsh.mzzx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.yw.acsh.mzzx.activity.*;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the launcher opens Login (also the README's start command, which prints its texts and
 * saves target/login.png), and every screen opens once a device is selected.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsLoginFieldsAndButton() throws Exception {
        Activity login = launch();
        assertEquals(Login.class, login.getClass());
        List<View> views = new ArrayList<View>();
        collect(login.getWindow().getDecorView(), views);
        int fields = 0, buttons = 0;
        for (View view : views) {
            // EditText is tested before Button, and neither is the other's subclass, so each view
            // is counted at most once; any TextView, fields and buttons included, may still be
            // printed below.
            if (view instanceof EditText) fields++;
            else if (view instanceof Button) buttons++;
            if (view instanceof TextView && view.isShown()) {
                TextView text = (TextView) view;
                // An empty field prints its hint in brackets, so blank inputs still show what they
                // are for.
                System.out.println("Login shows: " + (text.getText().length() > 0 ? text.getText() : "[" + text.getHint() + "]"));
            }
        }
        assertEquals(2, fields);
        assertEquals(1, buttons);

        View root = login.getWindow().getDecorView();
        // 360×640 px equals the configured w360dp-h640dp at mdpi, where one dp is one pixel;
        // NATIVE graphics mode makes draw produce real pixels.
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
        Bitmap bitmap = Bitmap.createBitmap(360, 640, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist
        // or the stream cannot be opened.
        FileOutputStream out = new FileOutputStream("target/login.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Login screen saved as target/login.png");
    }

    @Test
    public void everyScreenOpensForTheSelectedDevice() throws Exception {
        // Logging in leaves a selected device, which the screens below rely on; the activity that
        // login returns is not used and is finished.
        login(ACCOUNT, ACCOUNT_PASSWORD).finish();
        Class<?>[] screens = { DeviceTracking.class, DeviceList.class, SearchDevice.class, DeviceMore.class,
                DeviceMessage.class, DeviceInfo.class, SIMQuery.class, SettingRecord.class, UserInfo.class,
                Audio.class, Setting.class, Report.class, UserList.class, Pay.class, PanoViewG.class,
                PanoViewB.class, DeviceHistory.class, DeviceZone.class, Monitoring.class, Message.class,
                AlarmSet.class, OfflineMap.class, Navigation.class, Password.class };
        for (Class<?> screen : screens) {
            Activity activity = start(new Intent(RuntimeEnvironment.getApplication(), screen));
            waitFor(() -> true);
            // The screen's simple name is the failure message, so a failure says which screen
            // closed itself.
            assertFalse(screen.getSimpleName(), activity.isFinishing());
            assertTrue(activity.getWindow().getDecorView().isShown());
            activity.finish();
        }
    }

    /**
     * Collects the tree parent first (pre-order), with the starting view included.
     */
    private static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), into);
            }
        }
    }
}
