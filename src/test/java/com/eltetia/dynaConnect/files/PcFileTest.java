/*
 * Exercises PcFileListActivity against a PcStandIn serving a temporary folder. setUp fills that
 * folder with files of set sizes and ages, starts PcStandIn on a free port, and opens the home
 * screen. It then clears the shared lists and leftover local files, opens the command client and
 * builds the activity, waiting until the five root entries are listed. The tests read the list
 * back by walking the view tree, tap rows to download or open files, and collect the view intents
 * the activity fires. Sort buttons are clicked through click, which clears the app's debounce time
 * first.
 */
package com.eltetia.dynaConnect.files;

import static com.eltetia.dynaConnect.link.LinkedPhone.freePort;
import static org.junit.Assert.*;
import static com.eltetia.dynaConnect.link.LinkedPhone.idleUntil;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.PcFileListActivity;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.link.ConnectTest;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;
import com.eltetia.dynaConnect.util.DateUtil;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import pc.PcStandIn;

/**
 * PcFileListActivity against the PC stand-in (in-process on a loopback address). The phone's own FTP server is not
 * started: it would take the same port on this host. MainActivity runs so that HomeFragment takes
 * the transfer results; the app's clients are opened as HomeFragment does it, the command client as
 * type 1 so that no SITEDC01 sends this host's non-loopback address to the PC. Bitmaps are decoded
 * for real (NATIVE), so that a missing thumbnail is found missing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PcFileTest {
    @Rule
    public final TestReset reset = new TestReset();

    /**
     * The access code given to both PcStandIn and the home screen.
     */
    static final String CODE = "24681357";
    /** A loopback address of its own, so that other runs of the stand-in on this host (its fixed video port) do not clash. */
    static final String PC_IP = "127.0.0.6";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private PcStandIn pc;
    private File folder;
    private PcFileListActivity activity;

    @Before
    public void setUp() throws Exception {
        folder = tmp.newFolder("pc");
        long now = System.currentTimeMillis();
        // Ages are spread an hour apart: e.bin is oldest at 5 h, then b.txt, c.pdf, a.png and docs
        // at 1 h. e.bin is 3 << 20 = 3,145,728 bytes, large enough for a download that is still
        // running when the test acts.
        file("e.bin", 3 << 20, now - 5 * 3600_000L);
        file("b.txt", 100_000, now - 4 * 3600_000L);
        file("c.pdf", 100_000, now - 3 * 3600_000L);
        // A real 7 by 5 PNG, so its thumbnail can be decoded and its width checked.
        BufferedImage image = new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB);
        ImageIO.write(image, "png", new File(folder, "a.png"));
        new File(folder, "a.png").setLastModified(now - 2 * 3600_000L);
        new File(folder, "docs").mkdir();
        Files.write(new File(folder, "docs/inner.txt").toPath(), "x".getBytes());
        // Set after inner.txt is written, because writing into the folder would update its time
        // again.
        new File(folder, "docs").setLastModified(now - 3600_000L);
        int port = freePort();
        pc = PcStandIn.start(folder, port, CODE, PC_IP);
        // Config's paths were fixed when the class loaded; the FileProvider resolves against this root.
        ShadowEnvironment.setExternalStorageDirectory(new File(Config.directory).toPath());
        ConnectTest.startHome(PC_IP, port, CODE, false);
        // The PC list's static sort and view settings outlive a test, so they are set back to
        // zero.
        HomeFragment.statePC = 0;
        HomeFragment.modelPC = 0;
        HomeFragment.isTablePC = 0;
        HomeFragment.listThumbnailStatePC = 0;
        // Empty queues, and no current directory, which the list reads as the PC's root.
        DynaApp.downFileViewBeanList.clear();
        DynaApp.pcFileViewBeanList.clear();
        DynaApp.directory = null;
        // Old downloads and thumbnails would make the size checks and the wait for the thumbnail
        // pass without any transfer.
        for (String dir : new String[]{Config.DOWNLOAD_PATH, Config.PC_THUMBNAIL_PATH}) {
            File[] left = new File(dir).listFiles();
            for (File f : left == null ? new File[0] : left) {
                f.delete();
            }
        }
        DynaApp.ftpWifiClient = new FtpWifiClient(PC_IP, port, 1);
        // The client is connected before the activity starts, so its first listing can go to the
        // PC.
        DynaApp.ftpWifiClient.openConnect();
        DynaApp.getApp().setWifiConnect(true);
        activity = Robolectric.buildActivity(PcFileListActivity.class).setup().get();
        // Waits until the root's five entries are shown.
        assertTrue(idleUntil(() -> names().size() == 5));
    }

    @After
    public void tearDown() throws IOException {
        DynaApp.getApp().setWifiConnect(false);
        DynaApp.ftpWifiClient = null;
        if (pc != null) {
            pc.stop();
        }
    }

    /** List, folder in and out, sorts, grid with thumbnails, pull refresh, download queue with the ring. */
    @Test
    public void browsesSortsAndDownloadsPcFiles() throws Exception {
        // Default order: the folder first, then names ascending.
        assertEquals(Arrays.asList("docs", "a.png", "b.txt", "c.pdf", "e.bin"), names());
        row("docs").performClick();
        assertTrue(idleUntil(() -> names().equals(List.of("inner.txt"))));
        // Inside a folder, the path line shows it relative to the PC's root.
        assertEquals("docs/", ((TextView) activity.findViewById(R.id.fd_storage)).getText().toString());
        // Back at the root, DynaApp.directory returns to null.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        assertTrue(idleUntil(() -> names().size() == 5));
        assertNull(DynaApp.directory);

        click(R.id.ll_list_order);
        // List order reverses the names; the folder stays first.
        assertEquals(Arrays.asList("docs", "e.bin", "c.pdf", "b.txt", "a.png"), names());
        click(R.id.ll_sort_time_all);
        // Time order puts the newest first: a.png (2 h), c.pdf, b.txt, e.bin (5 h).
        assertEquals(Arrays.asList("docs", "a.png", "c.pdf", "b.txt", "e.bin"), names());
        click(R.id.ll_sort_Ascending_all);
        // The ascending switch reverses this to oldest first.
        assertEquals(Arrays.asList("docs", "e.bin", "b.txt", "c.pdf", "a.png"), names());
        click(R.id.ll_sort_type_all);
        // Type order sorts by extension: bin, pdf, png, txt.
        assertEquals(Arrays.asList("docs", "e.bin", "c.pdf", "a.png", "b.txt"), names());

        File thumbnail = new File(Config.PC_THUMBNAIL_PATH, "a.png");
        // The thumbnail arrives in PC_THUMBNAIL_PATH in the background, so the test waits for the
        // file.
        assertTrue(idleUntil(thumbnail::exists));
        click(R.id.ll_list_Thumbnail);
        Drawable shown = ((ImageView) row("a.png").findViewById(R.id.file_status_iv)).getDrawable();
        // Width 7 matches the source image, showing the grid shows the decoded thumbnail and not a
        // placeholder.
        assertEquals(7, ((BitmapDrawable) shown).getBitmap().getWidth());

        // A file appears on the PC after the last listing; only a refresh can show it.
        Files.write(new File(folder, "new.txt").toPath(), "n".getBytes());
        View refresh = activity.findViewById(R.id.refreshLayout);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // A drag from y 0 to y 1500 on the refresh layout makes a pull-to-refresh gesture.
            refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, action == MotionEvent.ACTION_DOWN ? 0 : 1500, 0));
        }
        assertTrue(idleUntil(() -> names().contains("new.txt")));

        // Records the first queued download's ring progress on each progress report of a
        // PC-to-phone transfer.
        List<Integer> ring = new ArrayList<>();
        DynaApp.getApp().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                MessageData data = new Gson().fromJson(intent.getStringExtra("data"), MessageData.class);
                if ("File_SendFileToPhone".equals(data.getCmd()) && data.isStroke() && !DynaApp.downFileViewBeanList.isEmpty()) {
                    ring.add(ReflectionHelpers.getField(DynaApp.downFileViewBeanList.get(0).getRingProgressBar(), "progress"));
                }
            }
        }, new IntentFilter("com.eltetia.dynaConnect.server.broadcast"), Context.RECEIVER_NOT_EXPORTED);
        row("e.bin").performClick();
        row("c.pdf").performClick();
        // Both taps queue a download; the second entry has state 2 while the first is still
        // running.
        assertEquals(2, DynaApp.downFileViewBeanList.size());
        assertEquals(2, DynaApp.downFileViewBeanList.get(1).getState());
        // Waits until the queue has drained and c.pdf has reached its full size.
        assertTrue(idleUntil(() -> DynaApp.downFileViewBeanList.isEmpty() && new File(Config.DOWNLOAD_PATH, "c.pdf").length() == 100_000));
        assertEquals(3 << 20, new File(Config.DOWNLOAD_PATH, "e.bin").length());
        // Each file opens when done, the second after the first (once per message reaching its size).
        assertEquals(List.of("e.bin", "c.pdf"), opened().stream().distinct().toList());
        // At least one report showed progress above zero, so the ring moved during the transfer.
        assertTrue(ring.toString(), ring.stream().anyMatch(p -> p > 0));
    }

    /** A running download cancelled from its row's dialog stops and leaves no part file. */
    @Test
    public void cancelledDownloadStopsAndRemovesPartFile() {
        // The first tap starts the download; a second tap on the same row opens its dialog, whose
        // positive button cancels it.
        row("e.bin").performClick();
        row("e.bin").performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        File part = new File(Config.DOWNLOAD_PATH, "e.bin");
        assertTrue(idleUntil(() -> DynaApp.downFileViewBeanList.isEmpty()));
        // The partly written file is removed once the cancel ends.
        assertFalse(part.exists());
    }

    /** A file already downloaded with the PC's size opens at once, without a transfer. */
    @Test
    public void downloadedFileOfSameSizeOpensAtOnce() throws Exception {
        File local = new File(Config.DOWNLOAD_PATH, "b.txt");
        local.getParentFile().mkdirs();
        // A local b.txt with the same 100,000-byte size as the PC's copy.
        Files.write(local.toPath(), new byte[100_000]);
        row("b.txt").performClick();
        assertEquals(List.of("b.txt"), opened());
        // Nothing was queued, so no transfer took place.
        assertTrue(DynaApp.downFileViewBeanList.isEmpty());
    }

    /**
     * Writes size zero bytes and sets the modification time, which drives the time order.
     */
    private void file(String name, int size, long time) throws IOException {
        File f = new File(folder, name);
        Files.write(f.toPath(), new byte[size]);
        f.setLastModified(time);
    }

    private void click(int id) {
        // Clears the app's last click time, so the debounce cannot swallow a click that comes soon
        // after the previous one.
        ReflectionHelpers.setStaticField(DateUtil.class, "lastClickTime", 0L);
        activity.findViewById(id).performClick();
        // Gives the main looper 20 ms of looper time to redraw the list.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The names of the files the app asked to view since the last call, oldest first. */
    private List<String> opened() {
        List<String> names = new ArrayList<>();
        // Pops started intents until none remain. Each name is put at the front, so the list comes
        // out oldest first.
        for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) {
                names.add(0, i.getData().getLastPathSegment());
            }
        }
        return names;
    }

    /** The names the list shows, in order. */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        collect(activity.findViewById(R.id.file_list_rv), names, null);
        return names;
    }

    /** The clickable row of the named entry. */
    private View row(String name) {
        List<View> rows = new ArrayList<>();
        collect(activity.findViewById(R.id.file_list_rv), new ArrayList<>(), rows);
        for (View r : rows) {
            if (name.equals(((TextView) r.findViewById(R.id.file_name_tv)).getText().toString())) {
                return r;
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static void collect(View v, List<String> names, List<View> rows) {
        // A row is collected without stopping the walk, so its name view is still found inside it.
        if (v.getId() == R.id.item_layout && rows != null) {
            rows.add(v);
        }
        // A name view's text is recorded; other view groups are searched recursively.
        if (v.getId() == R.id.file_name_tv) {
            names.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), names, rows);
            }
        }
    }
}
