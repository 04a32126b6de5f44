/*
 * Checks that ShareActivity sends what other apps share to a PcStandIn: files as uploads and text
 * as a SITEDC03 line. connect starts PcStandIn on a free loopback port and logs in the command
 * client, so the PC holds a link before any share. share builds the activity from a share intent
 * and destroys it if it finishes at once. Each test then confirms the screen's dialog and polls
 * the main looper until the success message appears, or checks the refusal toast for bad input.
 * The getIp shadow keeps the link on loopback, and DynaApp's static fields carry the address,
 * port, code and upload queue between the test and the app.
 */
package com.eltetia.dynaConnect.files;

import static com.eltetia.dynaConnect.link.LinkedPhone.freePort;
import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.activity.ShareActivity;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;
import com.eltetia.dynaConnect.util.DeviceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import pc.PcStandIn;

/** ShareActivity sends shared files (STOR) and text (SITEDC03) to the PC stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShareToPcTest.LoopbackIp.class, instrumentedPackages = "com.eltetia.dynaConnect.util")
public class ShareToPcTest {
    @Rule
    public final TestReset reset = new TestReset();

    /** The phone's Wi-Fi address, sent in SITEDC01, is loopback here, so the PC's link stays on 127.0.0.1. */
    @Implements(DeviceUtil.class)
    public static class LoopbackIp {
        /**
         * Robolectric replaces this static method only because the class config lists
         * com.eltetia.dynaConnect.util among the instrumented packages.
         */
        @Implementation
        protected static String getIp() {
            return "127.0.0.1";
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PcStandIn pc;
    private File pcFolder;

    @Before
    public void connect() throws Exception {
        pcFolder = tmp.newFolder("pc");
        // The same port, address and code go to PcStandIn and to the app's client.
        DynaApp.port = freePort();
        DynaApp.ip = "127.0.0.1";
        DynaApp.accessCode = "123456";
        // An entry left in the upload queue makes ShareActivity report a transfer in progress, so
        // the queue starts empty.
        DynaApp.upLoadFileBeansList.clear();
        pc = PcStandIn.start(pcFolder, DynaApp.port, DynaApp.accessCode, DynaApp.ip);
        // As HomeFragment does: the command client (type 0) logs in and sends SITEDC01; the access-code check sets the link up.
        DynaApp.ftpWifiClient = new FtpWifiClient(DynaApp.ip, DynaApp.port, 0);
        DynaApp.ftpWifiClient.openConnect();
        // Fails unless the PC logs SITEDC01 within 5000 ms.
        assertNotNull(pc.await("SITE SITEDC01", 5000));
        DynaApp.getApp().setWifiConnect(true);
    }

    @After
    public void stop() throws Exception {
        DynaApp.getApp().setWifiConnect(false);
        pc.stop();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 15 s of wall-clock time, since uploads run on real threads; each round runs every due
        // main-looper task, then sleeps 1 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(1);
        }
    }

    /** Starts ShareActivity as the system does for a share; a screen that finishes at once is destroyed as Android would. */
    private static ShareActivity share(Intent intent) {
        // Points the intent at ShareActivity explicitly, as the system would when resolving the
        // share.
        intent.setClass(DynaApp.getApp(), ShareActivity.class);
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        if (controller.get().isFinishing()) {
            controller.pause().stop().destroy();
        }
        return controller.get();
    }

    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static int ring(ShareActivity activity, int id) {
        // Reads the ring view's private progress field by reflection.
        return ReflectionHelpers.getField(activity.findViewById(id), "progress");
    }

    private File file(File dir, String name, int size) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeding with the size gives each file fixed, size-specific content.
        new Random(size).nextBytes(data);
        Files.write(f.toPath(), data);
        return f;
    }

    private Intent multiple(ArrayList<Uri> uris) {
        return new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    }

    @Test
    public void sharedFilesAreStoredOnThePc() throws Exception {
        File shared = new File(Environment.getExternalStorageDirectory(), "Pictures");
        // 8,000,000 bytes, so the upload lasts long enough to report progress along the way.
        File one = file(shared, "one.bin", 8_000_000);
        ShareActivity activity = share(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM,
                FileProvider.getUriForFile(DynaApp.getApp(), "com.eltetia.dynaConnect.provider", one)));
        // The screen first asks the user to confirm the send.
        assertEquals(activity.getString(R.string.ask_send), dialogMessage());
        // After the screen's own receiver has taken each progress report, note the overall ring, the row's ring and the speed.
        ArrayList<String> seen = new ArrayList<>();
        DeviceUtil.registerReceiver(DynaApp.getApp(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getStringExtra("data").contains("File_SendFileToPC")) {
                    seen.add(ring(activity, R.id.share_rpb_download) + " " + ring(activity, R.id.file_rpb_download) + " "
                            + ((TextView) activity.findViewById(R.id.share_tv_speed)).getText());
                }
            }
        }, new IntentFilter("com.eltetia.dynaConnect.server.broadcast"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.getString(R.string.share_success).equals(dialogMessage()));
        // Reports still queued when the upload ends find the queue empty and change nothing, so look for one on its way.
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.matches("([1-9]|[1-9]\\d) [1-9]\\d* .+/s")));
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(pcFolder, "one.bin").toPath()));

        // Several files: this app's FileProvider and a file:// URI from another app, one after the other.
        File two = file(shared, "two.txt", 70_000);
        File three = file(tmp.newFolder("other"), "three.jpg", 50_000);
        // Two URIs in one share: the app's FileProvider URI for two.txt and a file URI for
        // three.jpg.
        ShareActivity second = share(multiple(new ArrayList<>(Arrays.asList(
                FileProvider.getUriForFile(DynaApp.getApp(), "com.eltetia.dynaConnect.provider", two), Uri.fromFile(three)))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> second.getString(R.string.share_success).equals(dialogMessage()));
        assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File(pcFolder, "two.txt").toPath()));
        assertArrayEquals(Files.readAllBytes(three.toPath()), Files.readAllBytes(new File(pcFolder, "three.jpg").toPath()));
        // The upload queue is empty after a successful share.
        assertTrue(DynaApp.upLoadFileBeansList.isEmpty());
    }

    @Test
    public void sharedTextGoesAsSitedc03CutAt3000() throws Exception {
        // 3100 characters; the PC should get only the first 3000, inside quotes.
        char[] text = new char[3100];
        Arrays.fill(text, 'x');
        ShareActivity activity = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, new String(text)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The text share completes within the main looper, so no polling is needed before the
        // success check.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.share_success), dialogMessage());
        String line = pc.await("SITE SITEDC03", 5000);
        assertEquals("SITE SITEDC03 \"" + new String(text, 0, 3000) + "\"", line);
    }

    @Test
    public void refusesBadNameMissingFileAndMoreThanNine() throws Exception {
        File other = tmp.newFolder("other");
        // A name containing '|' is refused: the screen finishes with the file-name toast.
        ShareActivity bad = share(new Intent(Intent.ACTION_SEND).setType("*/*").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file(other, "a|b.txt", 10))));
        assertTrue(bad.isFinishing());
        assertEquals(bad.getString(R.string.share_file_name_error), ShadowToast.getTextOfLatestToast());

        ArrayList<Uri> uris = new ArrayList<>();
        uris.add(Uri.fromFile(file(other, "ok.txt", 10)));
        // gone.txt is never written, so this share names a missing file.
        uris.add(Uri.fromFile(new File(other, "gone.txt")));
        ShareActivity missing = share(multiple(uris));
        assertTrue(missing.isFinishing());
        assertEquals(missing.getString(R.string.share_not_path), ShadowToast.getTextOfLatestToast());

        // Ten URIs in all, one over the limit of nine. gone.txt is still among them, yet the toast
        // expected is the limit one.
        for (int i = 0; i < 8; i++) {
            uris.add(Uri.fromFile(file(other, i + ".txt", 10)));
        }
        ShareActivity tooMany = share(multiple(uris));
        assertTrue(tooMany.isFinishing());
        assertEquals(tooMany.getString(R.string.share_error_limit_file), ShadowToast.getTextOfLatestToast());
        // No refused share reached the PC.
        assertTrue(pcFolder.list().length == 0);

        // Refused while another transfer runs; the screen going before its Back leaves that transfer's queue.
        DynaApp.upLoadFileBeansList.add(new FilesBean());
        ActivityController<ShareActivity> busy = Robolectric.buildActivity(ShareActivity.class, new Intent(Intent.ACTION_SEND)
                .setClass(DynaApp.getApp(), ShareActivity.class).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "x")).setup();
        ShadowLooper.idleMainLooper();
        assertEquals(busy.get().getString(R.string.share_error_transmitting), dialogMessage());
        // Destroying the refused screen leaves the other transfer's queue entry in place.
        busy.pause().stop().destroy();
        assertEquals(1, DynaApp.upLoadFileBeansList.size());
    }
}
