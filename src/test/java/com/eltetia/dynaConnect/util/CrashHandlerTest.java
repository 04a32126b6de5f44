/*
 * Checks that CrashHandler, once initialised, writes an exception left uncaught on another thread
 * to a log file under external storage and then passes it on to the default handler it replaced.
 * The handler found when the test object is made is put back after the test, so the handlers set
 * here do not leak into later tests.
 */
package com.eltetia.dynaConnect.util;

import static org.junit.Assert.*;

import android.os.Environment;

import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.util.logcat.CrashHandler;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Rule
    public final TestReset reset = new TestReset();

    private final Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(saved);
    }

    /** A crash on a thread is written with its stack trace, then the replaced handler still gets it. */
    @Test
    public void uncaughtExceptionIsLoggedAndHandedOn() throws Exception {
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler); // DynaApp installed it
        AtomicReference<Throwable> previous = new AtomicReference<>();
        // The recorder has to be the default before init, because the test expects init to pick up
        // the handler in place at that moment.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> previous.set(e));
        new CrashHandler().init(RuntimeEnvironment.getApplication());

        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom in worker");
        }, "worker");
        thread.start();
        // The assertions run once the thread has died, or after 5 s at most.
        thread.join(5000);

        assertEquals("boom in worker", previous.get().getMessage());
        File[] logs = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + Config.LOGCAT).listFiles();
        // Exactly one file, so the crash was written once.
        assertEquals(1, logs.length);
        String text = new String(Files.readAllBytes(logs[0].toPath()));
        assertTrue(text, text.contains("java.lang.IllegalStateException: boom in worker"));
        assertTrue(text, text.contains("at " + CrashHandlerTest.class.getName()));
        assertTrue(text, text.contains("thread: worker"));
    }
}
