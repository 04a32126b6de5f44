/*
 * Runs the PC as a separate JVM and lets a test wait for that process's output while it pumps the
 * phone's Robolectric main looper. A daemon thread copies the child's stdout into lines. pcLine
 * and waitFor both call step, which idles the looper, mirrors one start or stop request for
 * FtpWifiService into the service field, and sleeps in real time so the child and the server's
 * threads can progress. The order of calls is: construct, startPc, then waitFor or pcLine as
 * needed, and stop at the end.
 */
package com.eltetia.dynaConnect.link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.service.FtpWifiService;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The PC stand-in as a subprocess in the "dcpc" network namespace (stubs/pc/netns.sh: this host
 * 169.254.213.1, the PC 169.254.213.2), because the phone's server and the PC listen on the same
 * port; and the phone's main looper run meanwhile, FtpWifiService started and stopped as the app asks.
 */
public class PcProcess {
    /** What the PC printed, not yet taken by pcLine. */
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    /** A free port for the PC and the phone's server. */
    public final int port;
    /** The phone's server while the app has it started. */
    public ServiceController<FtpWifiService> service;
    private Process pc;

    public PcProcess() throws IOException {
        port = LinkedPhone.freePort();
    }

    /** Starts the PC stand-in over folder at ip:port and waits for its QR line. */
    public void startPc(File folder, String code, String ip) throws Exception {
        // surefire.test.class.path is read first and java.class.path is the fallback, so the child
        // JVM gets a class path that can load pc.PcStandIn.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        // stderr is merged into stdout, so a stack trace from the child also lands in lines and
        // can be seen when a wait fails.
        pc = new ProcessBuilder("ip", "netns", "exec", "dcpc", System.getProperty("java.home") + "/bin/java", "-cp", cp,
                "pc.PcStandIn", folder.getPath(), String.valueOf(port), code, ip).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(pc.getInputStream()))) {
                for (String s; (s = in.readLine()) != null; ) {
                    lines.add(s);
                }
            } catch (Exception e) {
                // the process ended
            }
        });
        // The thread is a daemon so that a reader blocked on a child that never ends cannot keep
        // the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // pcLine returns null after 750 rounds without a line holding "QR ", and this assert turns
        // that null into a failure.
        assertNotNull("PC stand-in did not start", pcLine("QR "));
    }

    /**
     * Runs the phone until done, at most 750 rounds of at least 20 ms (counted in rounds: Robolectric's
     * clocks are its own).
     */
    public void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int round = 0; !done.getAsBoolean(); round++) {
            // The check comes before each step, so done is asked at most 751 times and the phone
            // steps at most 750 times. The 20 ms sleeps alone make that at least 15 s of real
            // time.
            assertTrue("timed out", round < 750);
            step();
        }
    }

    /** The PC's next printed line containing text, running the phone meanwhile; null on time-out. */
    public String pcLine(String text) throws InterruptedException {
        for (int round = 0; round < 750; round++) {
            // Every queued line is taken in each round. A line that does not hold text is dropped,
            // so a later pcLine call can no longer find it.
            for (String s; (s = lines.poll()) != null; ) {
                if (s.contains(text)) {
                    return s;
                }
            }
            step();
        }
        return null;
    }

    private void step() throws InterruptedException {
        String wifi = FtpWifiService.class.getName();
        // idleFor advances Robolectric's clock by 20 ms and runs the main-looper tasks that fall
        // due, including any startService or stopService the app makes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Each step takes only one started and one stopped intent, and an intent for another
        // service is consumed and ignored. A start while a service already exists is skipped, as
        // is a stop when none is running.
        Intent started = shadowOf(DynaApp.getApp()).getNextStartedService();
        if (started != null && wifi.equals(started.getComponent().getClassName()) && service == null) {
            service = Robolectric.buildService(FtpWifiService.class, started).create();
        }
        Intent stopped = shadowOf(DynaApp.getApp()).getNextStoppedService();
        if (stopped != null && wifi.equals(stopped.getComponent().getClassName()) && service != null) {
            service.destroy();
            service = null;
        }
        // The real-time pause gives the child process and the server's socket threads time to act,
        // which advancing Robolectric's clock does not.
        Thread.sleep(20);
    }

    /** Ends the phone's server and the PC. */
    public void stop() throws InterruptedException {
        if (service != null) {
            service.destroy();
        }
        if (pc != null) {
            // Kills the child and waits up to 10 s for it to exit; the reader thread then reaches
            // end of stream and ends.
            pc.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }
}
