/*
 * Runs screen projection end to end under Robolectric: PcStandIn on its own loopback address, the
 * phone's FtpWifiService, MainActivity's consent dialog and capture request,
 * ScreenRecorderService, and DesktopConnection's stream to the PC. Three shadows make the JVM
 * behave like the device: DeviceSocket hands out the JVM socket's descriptor, DeviceOs writes to
 * it, and Screen feeds one frame into the encoder and records when the service releases it.
 * instrumentedPackages is needed because Robolectric only applies shadows to classes it
 * instruments, such as DesktopConnection. within idles the main looper in a polling loop of up to
 * 5 s, and await, stopped, capture and startProjection build on it to wait for the PC's lines,
 * stop requests, the dialog and the started service.
 */
package com.eltetia.dynaConnect.projection;

import static com.eltetia.dynaConnect.link.LinkedPhone.freePort;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaCodec;
import android.os.Binder;
import android.os.Build;
import android.os.Looper;
import android.system.Os;
import android.view.WindowManager;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.MainActivity;
import com.eltetia.dynaConnect.bean.SITEDC01Para;
import com.eltetia.dynaConnect.bean.SITEDCPara;
import com.eltetia.dynaConnect.recordvideo.DesktopConnection;
import com.eltetia.dynaConnect.service.FtpWifiService;
import com.eltetia.dynaConnect.service.ScreenRecorderService;
import com.eltetia.dynaConnect.util.DESUtil;
import com.google.gson.Gson;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketImpl;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;

import pc.PcStandIn;

/** The PC's SITEDC08 through the phone server, the consent dialog and the capture result to the stream. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ProjectionTest.DeviceSocket.class, ProjectionTest.DeviceOs.class, ProjectionTest.Screen.class},
        instrumentedPackages = "com.eltetia.dynaConnect.recordvideo")
public class ProjectionTest {
    @Rule
    public final TestReset reset = new TestReset();

    static final String CODE = "86421357";
    /** The PC's own loopback address, so its port 17185 is free of other runs on 127.0.0.1. */
    static final String PC = "127.0.0.3";

    /** The device's libcore gives a socket's descriptor; the JVM keeps it in the socket impl. */
    @Implements(DesktopConnection.class)
    public static class DeviceSocket {
        @RealObject
        DesktopConnection real;

        @Implementation
        protected FileDescriptor getVideoFd() throws Exception {
            // Socket.getImpl and SocketImpl.getFileDescriptor are not public and are opened with
            // setAccessible. The chain runs from the connection's socket to its impl and from the
            // impl to its descriptor.
            Method impl = Socket.class.getDeclaredMethod("getImpl");
            Method fd = SocketImpl.class.getDeclaredMethod("getFileDescriptor");
            impl.setAccessible(true);
            fd.setAccessible(true);
            return (FileDescriptor) fd.invoke(impl.invoke(real.getSocket()));
        }
    }

    /** Os.write as on the device: writes the buffer's remaining bytes to the descriptor. */
    @Implements(Os.class)
    public static class DeviceOs {
        @Implementation
        protected static int write(FileDescriptor fd, ByteBuffer buffer) throws IOException {
            // The method reads from the buffer's position to its limit, so the position ends at
            // the limit, and it returns the number of bytes written.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            // The stream is left open because closing a FileOutputStream closes its descriptor,
            // which here belongs to the socket.
            new FileOutputStream(fd).write(bytes);
            return bytes.length;
        }
    }

    /** The screen: once the encoder starts, one frame reaches it (Robolectric's codec passes it on as encoded). */
    @Implements(MediaCodec.class)
    public static class Screen extends ShadowMediaCodec {
        /**
         * "frame" is 5 bytes, which is the length the stream's packet must carry.
         */
        static final byte[] FRAME = "frame".getBytes();
        /**
         * The field is null until the service releases the output buffer. It is volatile so that
         * within, polling on the test thread, sees a write made on the thread that releases the
         * buffer.
         */
        static volatile Boolean sent;
        @RealObject
        MediaCodec codec;

        @Override
        @Implementation
        protected void native_start() {
            super.native_start();
            // The field is reset at each start, so within waits for a release that follows this
            // start and not an earlier one.
            sent = null;
            // FRAME is queued with presentation time 1000 µs. The stream later holds 1000, then
            // the length 5, then the bytes.
            int index = codec.dequeueInputBuffer(0);
            codec.getInputBuffer(index).put(FRAME);
            codec.queueInputBuffer(index, 0, FRAME.length, 1000, 0);
        }

        /** The service hands the packet back once it is written to the PC. */
        @Override
        @Implementation
        protected void releaseOutputBuffer(int index, boolean render) {
            super.releaseOutputBuffer(index, render);
            sent = true;
        }
    }

    private PcStandIn pc;
    private ServiceController<FtpWifiService> server;

    @After
    public void stop() throws IOException {
        if (server != null) {
            server.destroy();
        }
        if (pc != null) {
            pc.stop();
        }
    }

    /** Idles the main looper until the PC stand-in printed a line holding text. */
    private String await(String text) throws Exception {
        // pc.await is called with a bound of 10 on each round, so the looper keeps being idled
        // while the test waits for the PC's output.
        return within(() -> pc.await(text, 10));
    }

    /** Idles the main looper until check gives a value (null after 5 s). */
    private static <T> T within(Callable<T> check) throws Exception {
        // The loop sleeps 10 ms between rounds and returns a value as soon as it is non-null.
        // After 5 s it returns whatever check gives, which may be null.
        for (long end = System.currentTimeMillis() + 5000; ; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = check.call();
            if (value != null || System.currentTimeMillis() > end) {
                return value;
            }
        }
    }

    /** The next stop request for ScreenRecorderService the activity made. */
    private static Intent stopped(Activity activity) throws Exception {
        return within(() -> {
            Intent intent = shadowOf(activity).getNextStoppedService();
            // Stop requests for other services are drained and skipped. A null means none are left
            // in this round, and within then tries again.
            while (intent != null && !intent.getComponent().getClassName().equals(ScreenRecorderService.class.getName())) {
                intent = shadowOf(activity).getNextStoppedService();
            }
            return intent;
        });
    }

    /** OK in the consent dialog, the capture result, and the service built from the intent the activity starts. */
    private ServiceController<ScreenRecorderService> startProjection(Activity activity, int result) throws Exception {
        capture(activity, result);
        Intent started = shadowOf(activity).getNextStartedService();
        // Start requests for other services are skipped until the one for ScreenRecorderService.
        while (!started.getComponent().getClassName().equals(ScreenRecorderService.class.getName())) {
            started = shadowOf(activity).getNextStartedService();
        }
        // startCommand(0, 1) means no flags and start id 1.
        return Robolectric.buildService(ScreenRecorderService.class, started).create().startCommand(0, 1);
    }

    /** OK in the consent dialog and the capture result. */
    private static void capture(Activity activity, int result) throws Exception {
        AlertDialog dialog = within(ShadowAlertDialog::getLatestAlertDialog);
        assertEquals(activity.getString(R.string.screen_light), shadowOf(dialog).getMessage().toString());
        // The dialog's OK button leads the activity to ask for screen capture, which the loop
        // below picks out.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // Results for other request codes are skipped until the request with request code 15.
        while (capture.requestCode != 15) {
            capture = shadowOf(activity).getNextStartedActivityForResult();
        }
        Intent data = new Intent();
        // Only an OK result carries data, a Binder under the media projection extra; a cancel gets
        // null data.
        data.putExtra("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", new Binder());
        shadowOf(activity).receiveResult(capture.intent, result, result == Activity.RESULT_OK ? data : null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean keepsScreenOn(Activity activity) {
        // Reads the FLAG_KEEP_SCREEN_ON bit of the window flags, which the tests expect set while
        // projection runs and cleared once it stops.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static ActivityController<MainActivity> main() {
        // The external dir is registered before the activity is set up.
        ShadowEnvironment.addExternalDir("sdcard");
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** PC "1", consent, capture; header with this device's sizes (scaled to 1280) and a framed packet; "0" and the exit stop it. */
    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    public void pcStartsAndStopsProjection() throws Exception {
        DynaApp app = DynaApp.getApp();
        app.setAccessCode(CODE);
        app.setPort(freePort());
        // The PC's address is set before the server starts, so the phone uses it for the link.
        DynaApp.ip = PC;
        server = Robolectric.buildService(FtpWifiService.class).create().startCommand(0, 0);
        int pcPort = freePort();
        pc = PcStandIn.start(Files.createTempDirectory("pc").toFile(), pcPort, CODE, PC);
        // The phone's SITEDC01 makes the PC log in to the phone's server.
        FTPClient phone = new FTPClient();
        // The test plays the phone's side toward the PC. SITEDC01 tells the PC where the phone's
        // server listens, and the PC logs in there and prints "login true".
        phone.connect(PC, pcPort);
        assertTrue(phone.login(PcStandIn.USER, CODE));
        SITEDC01Para login = new SITEDC01Para();
        login.setIP("127.0.0.1");
        login.setPort(DynaApp.port);
        SITEDCPara para = new SITEDCPara();
        para.setCmd("SITEDC01");
        para.setPara(login);
        phone.sendSiteCommand(new DESUtil().encrypt(new Gson().toJson(para), CODE));
        assertNotNull(pc.await("login true", 5000));
        phone.disconnect();

        ActivityController<MainActivity> controller = main();
        MainActivity activity = controller.get();
        // "proj 1" has the PC send its projection request through the phone's server, which leads
        // to the consent dialog.
        pc.send("proj 1");
        ServiceController<ScreenRecorderService> service = startProjection(activity, Activity.RESULT_OK);
        assertTrue(keepsScreenOn(activity));
        // The qualifiers give 360x780 dp at xxhdpi, a scale of 3, so the screen is 1080x2340
        // pixels. The video's long side is 1280, and its short side, 1080*1280/2340 ≈ 591, comes
        // out as 592 in the header.
        assertEquals("VIDEO header name=" + Build.MODEL + " width=1080 height=2340 videoWidth=592 videoHeight=1280",
                await("VIDEO header"));
        assertNotNull(within(() -> Screen.sent));

        pc.send("proj 0");
        // A stop request for ScreenRecorderService must appear. Destroying the service then ends
        // the stream, and the PC saves it.
        assertNotNull(stopped(activity));
        service.destroy();
        String saved = await("VIDEO saved");
        // The saved path follows " to " in the PC's line. The file holds one packet: an 8-byte
        // presentation time, a 4-byte length, then the payload.
        ByteBuffer stream = ByteBuffer.wrap(Files.readAllBytes(Paths.get(saved.substring(saved.indexOf(" to ") + 4))));
        assertEquals(1000, stream.getLong());
        assertEquals(Screen.FRAME.length, stream.getInt());
        assertEquals("frame", StandardCharsets.UTF_8.decode(stream).toString());
        // Idling lets the stop listener clear the screen flag and show the stop_recording toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keepsScreenOn(activity));
        assertEquals(activity.getString(R.string.stop_recording), ShadowToast.getTextOfLatestToast());

        // Destroying the activity issues one more stop request for the service.
        controller.pause().stop().destroy();
        assertNotNull(stopped(activity));
    }

    /** A refusal that no service answered lets the next "1" ask again; a second "1" while the consent dialog is open is ignored; a refused capture stops the service and the listener's stopService runs. */
    @Test
    public void refusedCaptureStopsService() throws Exception {
        MainActivity activity = main().get();
        // The first "1" shows dialog 1, and its cancelled capture starts no service. The second
        // "1" shows dialog 2, and the third is ignored while that dialog is open, so two dialogs
        // have been shown.
        activity.recordVideo("1");
        capture(activity, Activity.RESULT_CANCELED);
        activity.recordVideo("1");
        activity.recordVideo("1");
        assertEquals(2, ShadowAlertDialog.getShownDialogs().size());
        ServiceController<ScreenRecorderService> service = startProjection(activity, Activity.RESULT_CANCELED);
        // A cancelled result still starts the service, which then stops itself. The screen flag
        // stays set until the service is destroyed and its listener clears it.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertTrue(keepsScreenOn(activity));
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(keepsScreenOn(activity));
        assertEquals(activity.getString(R.string.stop_recording), ShadowToast.getTextOfLatestToast());
    }

    /** The header's name field keeps whole UTF-8 characters in 63 bytes and a zero; sizes are 16-bit big-endian. */
    @Test
    public void headerCutsNameAtCharacter() throws Exception {
        try (ServerSocket pcSide = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DesktopConnection connection = DesktopConnection.open("127.0.0.1", pcSide.getLocalPort());
            // 62 'a' characters plus "é" (two UTF-8 bytes) make 64 bytes, more than the 63 the
            // field holds. Keeping 63 would split the character, so the field keeps 62 bytes and
            // bytes 62 and 63 are zero.
            char[] name = new char[62];
            Arrays.fill(name, 'a');
            connection.send(connection.getVideoFd(), new String(name) + "\u00e9", 1080, 2340, 592, 1280);
            // The header is a 64-byte name field plus four 2-byte sizes, 72 bytes in all.
            byte[] header = new byte[72];
            try (Socket socket = pcSide.accept()) {
                new DataInputStream(socket.getInputStream()).readFully(header);
            }
            connection.getSocket().close();
            assertEquals(new String(name), new String(header, 0, 62, StandardCharsets.UTF_8));
            assertArrayEquals(new byte[2], Arrays.copyOfRange(header, 62, 64));
            // In big-endian order 1080 is 0x0438, giving bytes 4 and 0x38. Likewise 2340 is
            // 0x0924, 592 is 0x0250 and 1280 is 0x0500.
            assertArrayEquals(new byte[]{4, 0x38, 9, 0x24, 2, 0x50, 5, 0}, Arrays.copyOfRange(header, 64, 72));
        }
    }
}
