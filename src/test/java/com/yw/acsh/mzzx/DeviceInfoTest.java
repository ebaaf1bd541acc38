/*
 * Robolectric tests of the DeviceInfo screen: shown details, editing and saving, and the
 * installation photos. Helpers log in, optionally pick a device row, open the device menu and then
 * DeviceInfo. Photos are taken by answering the camera or album request and then the crop request
 * with a red JPEG. One test routes only upload requests through a local proxy that refuses them,
 * to check retries and the multipart body.
 */
package com.yw.acsh.mzzx;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;
import com.yw.acsh.mzzx.activity.DeviceInfo;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.time.*;
import java.util.*;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

/**
 * Native graphics so that bitmaps hold real pixels for the JPEG encoding and the red check.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceInfoTest extends AppTestBase {
    /**
     * The device menu screen, kept so that reopen can start DeviceInfo again from it.
     */
    private Activity more;
    /**
     * Written by the refusing proxy: the request count, plus the last body and Content-Type it
     * received.
     */
    private int requests;
    private byte[] body;
    private String type;

    @Test
    public void detailsAndDescriptionOnlyForUserType1() throws Exception {
        DeviceInfo info = open(ACCOUNT, ACCOUNT_PASSWORD, -1);
        // The expiry instant formatted in the phone's current offset as date and time. In UTC+8 it
        // reads "2028-01-01 00:00:00".
        String expiry = String.format("%tF %<tT", Instant.parse("2027-12-31T16:00:00Z").atOffset(
                ZoneOffset.ofTotalSeconds(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000)));
        assertEquals(Arrays.asList("Van 01", "800910010001", expiry, "89860010010001000001", "YA-1001",
                "Vehicle unit V106", "13800001001", "Wang Fang", "13900001001", "Delivery van"), texts(info));
        info = open("tracker93", "123456", -1);
        assertEquals("930000010003", text(info, R.id.textView_devicesn));
        // Only user type 1 sees the description row.
        assertFalse(info.findViewById(R.id.relativeLayout_i).isShown());
    }

    @Test
    public void editMakesBoxesAndSaveStoresThemUnlessCarNumberIsTaken() throws Exception {
        DeviceInfo info = open(ACCOUNT, ACCOUNT_PASSWORD, 4);
        List<String> want = texts(info);
        assertEquals("Bike 05", want.get(0));
        ImageView button = info.findViewById(R.id.button_save);
        // The first press switches to edit mode: text views hide and the button shows the save
        // icon.
        button.performClick();
        assertFalse(info.findViewById(R.id.textView_devicecarno).isShown());
        assertEquals(R.drawable.save, shadowOf(button.getDrawable()).getCreatedFromResId());
        set(info, R.id.editText_devicecarno, "YA-1001");
        save(info, R.string.carno_exists);
        assertTrue(info.findViewById(R.id.editText_devicecarno).isShown());
        // The last five digits of the clock keep the values unique between runs, so the save is
        // not refused as taken.
        String n = "" + System.currentTimeMillis() % 100000;
        want.set(4, set(info, R.id.editText_devicecarno, "T7-" + n));
        want.set(6, set(info, R.id.editText_devicephone, "139" + n));
        want.set(7, set(info, R.id.editText_devicecontact, "Tester " + n));
        save(info, R.string.saveSucess);
        assertEquals(want, texts(info));
        assertFalse(info.findViewById(R.id.editText_devicecarno).isShown());
        // Reopening from the menu reloads from the server, which shows the values were stored
        // there.
        assertEquals(want, texts(reopen()));
    }

    @Test
    public void cameraPhotoIsCroppedShownUploadedAndLoaded() throws Exception {
        DeviceInfo info = open(ACCOUNT, ACCOUNT_PASSWORD, -1);
        shoot(info, R.id.iv1, R.string.update_success, false);
        assertTrue(red(info));
        DeviceInfo next = reopen();
        waitFor(() -> red(next));
    }

    @Test
    public void refusedUploadIsTriedThriceAsMultipartThenShowsError() throws Exception {
        ProxySelector system = ProxySelector.getDefault();
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            requests++;
            body = ex.getRequestBody().readAllBytes();
            type = ex.getRequestHeaders().getFirst("Content-Type");
            // A 404 with no body makes every upload fail.
            ex.sendResponseHeaders(404, -1);
            ex.close();
        });
        proxy.start();
        Proxy p = new Proxy(Proxy.Type.HTTP, proxy.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI u) {
                // Only paths ending in Upload.aspx go to the proxy; all other calls reach the stub
                // directly.
                return List.of(u.getPath().endsWith("Upload.aspx") ? p : Proxy.NO_PROXY);
            }

            public void connectFailed(URI u, SocketAddress a, IOException e) {
            }
        });
        byte[] crop;
        try {
            crop = shoot(open(ACCOUNT, ACCOUNT_PASSWORD, -1), R.id.iv3, R.string.update_error_again, true);
        } finally {
            // Restores the default selector even if the photo step fails, so later tests connect
            // directly again.
            ProxySelector.setDefault(system);
            proxy.stop(0);
        }
        // One request plus two retries.
        assertEquals(3, requests);
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets when slicing
        // the file part out of the body.
        String b = "--" + type.split("multipart/form-data; boundary=")[1], s = new String(body, "ISO-8859-1");
        assertTrue(s.startsWith(b + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\"3.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n") && s.endsWith("\r\n" + b + "--\r\n"));
        assertArrayEquals(crop, Arrays.copyOfRange(body, s.indexOf("\r\n\r\n") + 4, s.lastIndexOf("\r\n" + b)));
    }

    /** Logs in, picks that row of the device list (-1: Login's choice), opens the device menu and info. */
    private DeviceInfo open(String user, String pass, int row) throws Exception {
        Activity tracking = login(user, pass);
        // -1 keeps the device that Login selected.
        if (row >= 0) {
            tracking.findViewById(R.id.btn_left).performClick();
            ((ListView) next(tracking).findViewById(R.id.listView)).performItemClick(null, row, row);
        }
        tracking.findViewById(R.id.linearLayout_setting).performClick();
        more = next(tracking);
        return reopen();
    }

    private DeviceInfo reopen() throws Exception {
        more.findViewById(R.id.rl_info).performClick();
        DeviceInfo info = next(more);
        // A non-empty serial number means the details have arrived.
        waitFor(() -> text(info, R.id.textView_devicesn).length() > 0);
        return info;
    }

    /** The shown detail texts. */
    private static List<String> texts(Activity a) {
        List<String> list = new ArrayList<>();
        for (int id : new int[] { R.id.textView_devicename, R.id.textView_devicesn, R.id.textView_deviceexpreid,
                R.id.textView_ICCID, R.id.textView_devicecarno, R.id.textView_devicemodel, R.id.textView_devicephone,
                R.id.textView_devicecontact, R.id.textView_devicecontactphone, R.id.textView_desc })
            if (a.findViewById(id).isShown()) list.add(text(a, id));
        return list;
    }

    private static String set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
        return value;
    }

    private static void save(Activity a, int toast) throws Exception {
        a.findViewById(R.id.button_save).performClick();
        toast(a, toast);
    }

    private static void toast(Activity a, int toast) throws Exception {
        waitFor(() -> a.getString(toast).equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A red picture from the camera (or album) for that view, cropped, as those apps would. */
    private static byte[] shoot(DeviceInfo info, int view, int toast, boolean album) throws Exception {
        // FileProvider caches its roots; each test has its own storage.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        shadowOf(info.getApplication()).grantPermissions("android.permission.CAMERA",
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        info.findViewById(view).performClick();
        // The positive button takes a camera photo and the negative one opens the album.
        ShadowAlertDialog.getLatestAlertDialog().getButton(album ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        Uri out = null;
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        // Answers the pick or capture request first and the crop request second. Both steps write
        // the same JPEG, so the returned bytes are the cropped photo.
        for (String action : new String[] { album ? Intent.ACTION_GET_CONTENT : MediaStore.ACTION_IMAGE_CAPTURE,
                "com.android.camera.action.CROP" }) {
            Intent asked = shadowOf(info).getNextStartedActivityForResult().intent;
            assertEquals(action, asked.getAction());
            // The crop must work on the file the previous step wrote.
            if (out != null) assertEquals(out, asked.getData());
            out = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            // An album pick gives no output URI, so the photo goes to a cache file and is passed
            // back as the result's data.
            if (out == null) out = Uri.fromFile(new File(info.getCacheDir(), "album.jpg"));
            try (OutputStream os = info.getContentResolver().openOutputStream(out)) {
                jpeg.writeTo(os);
            }
            shadowOf(info).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(out));
        }
        toast(info, toast);
        return jpeg.toByteArray();
    }

    private static boolean red(DeviceInfo info) {
        Object d = ((ImageView) info.findViewById(R.id.iv1)).getDrawable();
        // A drawable that is not a bitmap counts as not red. The loose thresholds allow for JPEG
        // colour loss.
        int c = d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getPixel(8, 8) : 0;
        return Color.red(c) > 200 && Color.green(c) < 60;
    }
}
