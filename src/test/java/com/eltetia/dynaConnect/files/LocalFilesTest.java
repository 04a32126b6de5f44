/*
 * Exercises FileDownloadActivity over real files in Config.DOWNLOAD_PATH. settings empties that
 * folder and resets the static view and selection state of HomeFragment and FileDownloadActivity.
 * Each test then writes files with chosen modification ages and builds the activity with start.
 * The helpers read what the RecyclerView shows by walking its view tree. Loads finish off the main
 * thread, so expect and waitFor poll: each round idles the main looper 20 ms and sleeps 10 ms of
 * real time, and the test fails after 10 s with the names then shown. tap waits out the screen's
 * click debounce before every click.
 */
package com.eltetia.dynaConnect.files;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.FileDownloadActivity;
import com.eltetia.dynaConnect.activity.ShareActivity;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.util.FileUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** FileDownloadActivity over the download folder and the storage root. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {
    @Rule
    public final TestReset reset = new TestReset();

    /**
     * The folder the screen lists first; it is emptied before each test.
     */
    private final File download = new File(Config.DOWNLOAD_PATH);
    private FileDownloadActivity activity;

    @Before
    public void settings() {
        // Frames only as the test moves the clock on: the loading dialog's endless rotation would
        // otherwise keep an idling main looper drawing frames forever.
        ShadowChoreographer.setPaused(true);
        // One storage for the whole run, as on a phone: Config took its paths from the first test's.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(Config.directory));
        // Storage is shared by the whole run, so files left by earlier tests are removed here.
        FileUtil.deleteDirectory(Config.DOWNLOAD_PATH);
        // These static fields keep their values across tests in the same JVM, so each test sets
        // them back to known values before the activity reads them.
        HomeFragment.isDownFile = true;
        HomeFragment.isTable = 0;
        HomeFragment.listThumbnailState = 0;
        HomeFragment.state = 0;
        HomeFragment.model = 0;
        FileDownloadActivity.selectState = 0;
        // The screen runs as if linked; disconnect turns this off after each test.
        DynaApp.getApp().setWifiConnect(true);
    }

    @After
    public void disconnect() {
        DynaApp.getApp().setWifiConnect(false);
    }

    /**
     * Writes the file's own name as its content and backdates its modification time by age ms,
     * which sets the date order. For example, ages of 3,000,000, 2,000,000 and 1,000,000 ms make
     * a.jpg the oldest and b.txt the newest.
     */
    private File file(File dir, String name, long age) throws Exception {
        File f = new File(dir, name);
        // Creates missing parent folders, so a file can be placed inside a new subfolder.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), name.getBytes());
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    private void start() throws Exception {
        activity = Robolectric.buildActivity(FileDownloadActivity.class).setup().get();
    }

    private static void idle() {
        // Runs main-looper tasks falling due in the next 20 ms of looper time.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10 s of wall-clock time, since the loads run on real threads.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // The failure message carries the names shown at that moment.
            assertTrue("timed out at " + names(), System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    /** The rows now shown, by name. */
    private List<View> rows() {
        List<View> rows = new ArrayList<>();
        collect(activity.findViewById(R.id.file_list_rv), rows);
        return rows;
    }

    private static void collect(View v, List<View> rows) {
        // A view with id item_layout counts as one row and is not searched further. Other view
        // groups are searched recursively.
        if (v.getId() == R.id.item_layout) {
            rows.add(v);
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), rows);
            }
        }
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (View row : rows()) {
            names.add(((TextView) row.findViewById(R.id.file_name_tv)).getText().toString());
        }
        return names;
    }

    private void expect(String... names) throws InterruptedException {
        List<String> want = Arrays.asList(names);
        // Waits until the exact names and their order match, so a partial or stale list keeps the
        // poll going.
        waitFor(() -> want.equals(names()));
    }

    private View row(String name) {
        for (View row : rows()) {
            if (name.equals(((TextView) row.findViewById(R.id.file_name_tv)).getText().toString())) {
                return row;
            }
        }
        // Lists the names shown, so a failure shows what the screen held instead.
        throw new AssertionError(name + " not in " + names());
    }

    /** A tap; the screen ignores taps within Config.MIN_CLICK_DELAY_TIME of the last one. */
    private void tap(View v) throws InterruptedException {
        // Waits 10 ms past the debounce window in real time, so this tap counts even right after
        // the previous one.
        Thread.sleep(Config.MIN_CLICK_DELAY_TIME + 10);
        // performClick returns true only when a click listener ran, so tapping a view with no
        // listener fails the test.
        assertTrue(v.performClick());
        idle();
    }

    private void tap(int id) throws InterruptedException {
        tap(activity.findViewById(id));
    }

    @Test
    public void browsesSortsOpensDeletesAndSendsSelected() throws Exception {
        file(download, "a.jpg", 3_000_000);
        File b = file(download, "b.txt", 1_000_000);
        File c = file(download, "c.pdf", 2_000_000);
        file(new File(download, "folder"), "inner.txt", 0);
        start();
        // Default order: the folder first, then files by name ascending.
        expect("folder", "a.jpg", "b.txt", "c.pdf");
        // The name column has room on a file row and on a folder row, whose anchors are gone.
        idle();
        assertTrue(row("folder").findViewById(R.id.file_name_tv).getWidth() > 0);
        assertTrue(row("a.jpg").findViewById(R.id.file_name_tv).getWidth() > 0);
        tap(R.id.ll_list_order);
        // List order reverses the name order; the folder stays first.
        expect("folder", "c.pdf", "b.txt", "a.jpg");
        tap(R.id.ll_date_order);
        // Date order puts the newest first: b.txt (1,000,000 ms old), then c.pdf, then a.jpg.
        expect("folder", "b.txt", "c.pdf", "a.jpg");
        tap(R.id.ll_type_order);
        // Type order sorts by extension: jpg, pdf, txt.
        expect("folder", "a.jpg", "c.pdf", "b.txt");
        tap(R.id.ll_list_Thumbnail);
        // The thumbnail switch shows grid rows that contain state_grid; a second tap returns to
        // list rows without it.
        waitFor(() -> rows().size() == 4 && rows().get(0).findViewById(R.id.state_grid) != null);
        tap(R.id.ll_list_Thumbnail);
        waitFor(() -> rows().size() == 4 && rows().get(0).findViewById(R.id.state_grid) == null);

        tap(R.id.tv_sd_file_manager);
        // The storage root is listed; it contains dynaConnectMate, the folder that holds download.
        waitFor(() -> names().contains("dynaConnectMate"));
        tap(R.id.tv_app_down_file);
        // Back in the download folder, the type order chosen earlier still holds.
        expect("folder", "a.jpg", "c.pdf", "b.txt");
        tap(row("folder"));
        expect("inner.txt");
        tap(R.id.about_iv_back);
        expect("folder", "a.jpg", "c.pdf", "b.txt");

        // Tapping a file outside selection opens it with a view intent.
        tap(row("a.jpg"));
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/jpeg", open.getType());
        // The file is offered through the app's FileProvider authority, and the MIME type follows
        // the extension.
        assertEquals("content://com.eltetia.dynaConnect.provider/external/dynaConnectMate/download/a.jpg", open.getData().toString());

        // The row's file_iv_download button deletes the file here: it leaves the list and the
        // disk.
        tap(row("c.pdf").findViewById(R.id.file_iv_download));
        expect("folder", "a.jpg", "b.txt");
        assertFalse(c.exists());

        // A long press on a file starts the selection with it; a folder is refused.
        assertTrue(row("b.txt").performLongClick());
        idle();
        // The folder is refused with a toast and is not added to the selection.
        tap(row("folder"));
        assertEquals(activity.getString(R.string.no_support_Dir_share), ShadowToast.getTextOfLatestToast());
        tap(row("a.jpg"));
        // Two entries after a.jpg is added, which enables sending to the PC.
        assertEquals(2, FileDownloadActivity.selectFilesBean.size());
        assertTrue(activity.ll_send_to_pc.isClickable());
        tap(activity.ll_send_to_pc);
        // The selection goes to ShareActivity as one send-multiple intent, b.txt first as it was
        // selected first.
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(ShareActivity.class.getName(), send.getComponent().getClassName());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).toString().endsWith("/download/b.txt"));
        // The URI's last segment resolves back under DOWNLOAD_PATH to b.txt's own path.
        assertEquals(b.getPath(), new File(Config.DOWNLOAD_PATH, uris.get(0).getLastPathSegment()).getPath());
    }

    /** Reloads queued behind a running one show each entry once. */
    @Test
    public void queuedReloadsShowEachFileOnce() throws Exception {
        file(download, "a.txt", 0);
        file(download, "b.txt", 0);
        start();
        expect("a.txt", "b.txt");
        // While the latch holds, this task occupies the executor, so both refreshes below are
        // submitted while a load is running.
        CountDownLatch running = new CountDownLatch(1);
        ExecutorService loads = ReflectionHelpers.getField(activity, "fileDownloadThread");
        loads.execute(() -> {
            try {
                running.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        activity.onBGARefreshLayoutBeginRefreshing(null);
        activity.onBGARefreshLayoutBeginRefreshing(null);
        running.countDown();
        // The test treats completion of this empty task as the point where the work queued ahead
        // of it has run.
        Future<?> loaded = loads.submit(() -> { });
        waitFor(loaded::isDone);
        idle();
        // Two refreshes ran after the first load, yet each file is listed only once.
        assertEquals(Arrays.asList("a.txt", "b.txt"), names());
    }

    @Test
    public void selectionStopsAtNineFiles() throws Exception {
        // Ten files, f0.txt to f9.txt, one more than the selection allows.
        for (int i = 0; i < 10; i++) {
            file(download, "f" + i + ".txt", 0);
        }
        start();
        waitFor(() -> rows().size() == 10);
        // f0.txt starts the selection; the taps on f1 to f9 add eight more, and the tap on f9 is
        // refused with the limit toast.
        assertTrue(row("f0.txt").performLongClick());
        idle();
        for (int i = 1; i < 10; i++) {
            tap(row("f" + i + ".txt"));
        }
        assertEquals(9, FileDownloadActivity.selectFilesBean.size());
        assertEquals(activity.getString(R.string.share_error_limit_file), ShadowToast.getTextOfLatestToast());
    }
}
