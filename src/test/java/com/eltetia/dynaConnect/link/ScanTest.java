/*
 * Checks that ScanActivity reads the QR text printed by PcStandIn from a camera preview frame and
 * turns it into link settings. The test starts PcStandIn in-process on a free port, takes its
 * JSON, opens ScanActivity and fires the surface callbacks so the activity's camera is set up. It
 * then feeds two frames through Robolectric's camera shadow: a blank one that must start nothing,
 * and one drawn by frame that must start MainActivity. The asserts compare the intent extras,
 * DynaApp's statics and the persisted port with the JSON and the arguments the PC was started
 * with.
 */
package com.eltetia.dynaConnect.link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.MainActivity;
import com.eltetia.dynaConnect.activity.ScanActivity;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import pc.PcStandIn;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    @Rule
    public final TestReset reset = new TestReset();

    /** A loopback address of its own, so the stand-in's fixed projection port clashes with no other run. */
    private static final String LOOPBACK = "127.0.0.3";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private PcStandIn pc;

    @After
    public void stopPc() throws Exception {
        if (pc != null) {
            // The PC is stopped after every test, a failing one included, so its ports are
            // released.
            pc.stop();
        }
    }

    /** A preview frame holding the PC's QR text stores the link settings and opens MainActivity with them. */
    @Test
    public void qrFrameOpensMainWithExtras() throws Exception {
        int port = LinkedPhone.freePort();
        pc = PcStandIn.start(folder.getRoot(), port, "483920", LOOPBACK);
        // The PC prints "QR " followed by the JSON, so substring(3) leaves the JSON alone.
        String qr = pc.await("QR ", 5000).substring(3);
        JsonObject json = JsonParser.parseString(qr).getAsJsonObject();
        // The flag is cleared first, so the later assertTrue shows that the scan set it.
        HomeFragment.scanStatus = false;

        ScanActivity activity = Robolectric.buildActivity(ScanActivity.class).setup().get();
        // The SurfaceView is taken as the first child of the content frame. Calling surfaceCreated
        // on each of its registered callbacks is what the camera field must have been set by
        // before it is read by reflection.
        SurfaceView surface = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        SurfaceHolder holder = surface.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        Camera camera = ReflectionHelpers.getField(activity, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // An NV21 frame holds width times height luma bytes plus half as many chroma bytes. An
        // all-black frame holds no code, so no activity may start.
        shadowOf(camera).invokePreviewCallback(new byte[size.width * size.height * 3 / 2]);
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(camera).invokePreviewCallback(frame(qr, size.width, size.height));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LOOPBACK, intent.getStringExtra("scanIp"));
        assertEquals(port, intent.getIntExtra("scanPort", 0));
        assertEquals(json.get("scanBtMac").getAsString(), intent.getStringExtra("scanBtMac"));
        assertEquals(json.get("scanIsCall").getAsString(), intent.getStringExtra("scanIsCall"));
        assertEquals("483920", intent.getStringExtra("Acode"));
        assertEquals(json.get("Pname").getAsString(), intent.getStringExtra("Pname"));
        assertEquals(LOOPBACK, DynaApp.ip);
        assertEquals(port, DynaApp.port);
        assertEquals("483920", DynaApp.accessCode);
        assertEquals(json.get("Pname").getAsString(), DynaApp.wifiP2pName);
        // The port is persisted as a string under PersistentValueType.PORT.
        assertEquals(String.valueOf(port), DynaApp.getApp().readValue(DynaApp.PersistentValueType.PORT, ""));
        assertTrue(HomeFragment.scanStatus);
        // After a successful scan the camera is released and the activity finishes itself.
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(activity.isFinishing());
    }

    /** An NV21 preview frame whose luminance plane shows the QR code of text on white. */
    private static byte[] frame(String text, int width, int height) throws Exception {
        // The code is drawn as a square on the shorter side so that it fits the frame. With a
        // 640x480 preview, side is 480 and the array is 640*480*3/2 = 460800 bytes.
        int side = Math.min(width, height);
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
        byte[] data = new byte[width * height * 3 / 2];
        // A value of 128 leaves the chroma half neutral. The loop below overwrites the first
        // width*height bytes with 0 for dark modules and 255 everywhere else, so the strip beside
        // the square is white.
        Arrays.fill(data, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // BitMatrix.get takes x first, then y. The bounds check keeps the read inside the
                // side-by-side matrix.
                boolean dark = x < side && y < side && matrix.get(x, y);
                data[y * width + x] = (byte) (dark ? 0 : 255);
            }
        }
        return data;
    }
}
