/*
 * Wraps each test in a JUnit rule that first makes one native bitmap call, resets the app's
 * statics, then runs the test while a daemon watchdog thread sleeps alongside it. If LIMIT_MS
 * passes, the watchdog writes every thread's stack into the shared late buffer, prints it, and
 * interrupts the test thread. If the test is still running a minute after that, the watchdog halts
 * the JVM. The test thread resets again in a finally block and raises the dump as an
 * AssertionError only when the test itself returned normally. reset closes any open links before
 * it nulls the fields that hold them.
 */
package com.eltetia.dynaConnect;

import android.graphics.Bitmap;

import com.eltetia.dynaConnect.activity.FileDownloadActivity;
import com.eltetia.dynaConnect.activity.PcFileListActivity;
import com.eltetia.dynaConnect.activity.ShareActivity;
import com.eltetia.dynaConnect.adapter.FileAdapter;
import com.eltetia.dynaConnect.adapter.PcFileAdapter;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.ftp.FileManager;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;
import com.eltetia.dynaConnect.service.ScreenRecorderService;
import com.eltetia.dynaConnect.util.DateUtil;
import com.eltetia.dynaConnect.util.LanguageUtil;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Every test as a fresh start of the app in a JVM shared by the whole suite: Robolectric makes a
 * new DynaApp per test but keeps the classes, so the app's statics (links, lists, screen modes, the
 * last tap) are put back to their start values and the links a test left are closed, before and
 * after each test. A test still running after LIMIT_MS fails with every thread's stack instead of
 * hanging the run. In native graphics mode the test's own thread makes the first native call that
 * needs Robolectric's JNI class table: the runtime fills it on that call and, when two of the app's
 * threads make it together, runs one of them with the other's JNIEnv and aborts the JVM.
 * Use: {@code @Rule public final TestReset reset = new TestReset();}
 */
public class TestReset implements TestRule {
    /**
     * Five minutes in milliseconds; the message divides it by 1000 and prints 300 s.
     */
    static final long LIMIT_MS = 300_000;

    @Override
    public Statement apply(Statement test, Description description) {
        return new Statement() {
            @Override
            public void evaluate() throws Throwable {
                // One 1x1 ARGB_8888 pixel is four bytes, so a 4-byte buffer fits it exactly; the
                // call runs on the test thread before any app thread exists.
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4));
                // Resetting before the test as well means its starting state does not depend on
                // whatever ran earlier in the shared JVM.
                reset();
                // Captured here because the watchdog must interrupt the thread running the test,
                // not itself.
                Thread runner = Thread.currentThread();
                // Serves as both lock and flag: it stays empty unless the watchdog fired, and both
                // threads touch it only inside synchronized blocks.
                StringBuilder late = new StringBuilder();
                Thread watchdog = new Thread(() -> {
                    try {
                        // An interrupt during this sleep means the test ended in time, and the
                        // watchdog returns without writing anything.
                        Thread.sleep(LIMIT_MS);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (late) {
                        late.append(description).append(" still running after ").append(LIMIT_MS / 1000).append(" s:");
                        // getAllStackTraces snapshots all live threads, so the dump also shows
                        // where app threads are blocked.
                        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
                            late.append("\n\"").append(t.getKey().getName()).append("\" ").append(t.getKey().getState());
                            for (StackTraceElement e : t.getValue()) {
                                late.append("\n    at ").append(e);
                            }
                        }
                    }
                    System.err.println(late);
                    // This wakes the test thread only from blocking calls such as sleep or join;
                    // code that ignores interrupts keeps running.
                    runner.interrupt();
                    try {
                        // A 60-second grace period; the interrupt in the finally below ends it
                        // once the test thread gets out.
                        Thread.sleep(60_000);
                    } catch (InterruptedException e) {
                        return;
                    }
                    System.err.println(description + " did not end when interrupted: stopping the test JVM");
                    // halt skips shutdown hooks, so a stuck non-daemon thread cannot keep the JVM
                    // alive; exit code 1 fails the run.
                    Runtime.getRuntime().halt(1);
                }, "TestReset watchdog");
                // Daemon, so a watchdog that is still sleeping never keeps the JVM from exiting.
                watchdog.setDaemon(true);
                watchdog.start();
                try {
                    test.evaluate();
                } finally {
                    // Ends the watchdog's first sleep so it returns silently; if it already fired,
                    // this cuts short its grace sleep so it does not halt.
                    watchdog.interrupt();
                    reset();
                }
                // Reached only when test.evaluate returned. A test that threw propagates its own
                // exception from the finally instead, though the dump was already printed to
                // stderr.
                synchronized (late) {
                    if (late.length() > 0) {
                        throw new AssertionError(late.toString());
                    }
                }
            }
        };
    }

    /** The app's statics as a new process has them; the links left in them closed. */
    static void reset() {
        // The three Wi-Fi clients are closed before their fields are nulled below, since
        // afterwards nothing here could reach them.
        for (FtpWifiClient client : new FtpWifiClient[]{DynaApp.ftpWifiClient, DynaApp.ftpWifiClientFile, DynaApp.ftpWifiClientThumbnail}) {
            if (client != null) {
                client.closeConnect();
            }
        }
        // The two Bluetooth links are closed through FtpClient's static methods before the ftpBt
        // fields are cleared.
        FtpClient.closeFtpBtConnect();
        FtpClient.closeFtpBtFileCmdConnect();
        DynaApp.ftpWifiClient = null;
        DynaApp.ftpWifiClientFile = null;
        DynaApp.ftpWifiClientThumbnail = null;
        DynaApp.ftpBtClient = null;
        DynaApp.ftpBtFileCmdClient = null;
        DynaApp.bluetoothDevice = null;
        DynaApp.directory = null;
        DynaApp.downFileViewBeanList.clear();
        DynaApp.upLoadFileBeansList.clear();
        DynaApp.pcFileViewBeanList.clear();

        // A chained assignment sets all five int fields to 1 in one statement.
        HomeFragment.model = HomeFragment.state = HomeFragment.isTable = HomeFragment.isTablePC = HomeFragment.modelPC = 1;
        HomeFragment.statePC = HomeFragment.listThumbnailState = HomeFragment.listThumbnailStatePC = 1;
        HomeFragment.isDownFile = true;
        HomeFragment.sendFileState = 0;
        HomeFragment.scanStatus = false;
        // ReflectionHelpers sets static fields by name, including private ones.
        ReflectionHelpers.setStaticField(HomeFragment.class, "YanZhengFlag_Load", false);
        ReflectionHelpers.setStaticField(HomeFragment.class, "YanZhengFlag_PC", false);

        // A timer left running would fire during the next test, so it is cancelled before its
        // reference is dropped.
        if (FileDownloadActivity.countDownTimer != null) {
            FileDownloadActivity.countDownTimer.cancel();
            FileDownloadActivity.countDownTimer = null;
        }
        FileDownloadActivity.fileDownloadActivity = null;
        FileDownloadActivity.selectState = 0;
        FileDownloadActivity.selectFilesBean.clear();
        FileDownloadActivity.fileUpdate = true;
        FileDownloadActivity.keycode_back = false;
        PcFileListActivity.pcFileListActivity = null;
        PcFileListActivity.selectFilesBean.clear();
        PcFileListActivity.selectState = 0;
        PcFileListActivity.fileCount = 0;
        PcFileListActivity.isPcFileListRefreshView = false;
        if (ShareActivity.countDownTimer != null) {
            ShareActivity.countDownTimer.cancel();
            ShareActivity.countDownTimer = null;
        }
        ShareActivity.keycode_back = false;
        PcFileAdapter.num = 0;
        FileAdapter.cmdDownloadFileName = null;
        Config.LocalPath_Flag = false;
        // LocalPath_Flag is false again and LocalPath returns to Config.directory.
        Config.LocalPath = Config.directory;

        FileManager.mapName.clear();
        // Nulling the singleton and its resolver keeps nothing from the previous test's app in
        // FileManager.
        ReflectionHelpers.setStaticField(FileManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FileManager.class, "mContentResolver", null);
        ReflectionHelpers.setStaticField(ScreenRecorderService.class, "mediaProjectionListener", null);
        // 0L puts the last tap at the epoch, as a new process starts.
        ReflectionHelpers.setStaticField(DateUtil.class, "lastClickTime", 0L);
        ReflectionHelpers.setStaticField(LanguageUtil.class, "language", null);
    }
}
