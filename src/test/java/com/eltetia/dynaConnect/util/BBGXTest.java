/*
 * Tests the APK downloader BBGX and OkHttpUtils.getData against local HTTP servers. start runs a
 * download with a Handler on its own HandlerThread that copies the what and arg1 of each posted
 * message into a queue. until112 reads that queue up to the 112 message that every run ends with;
 * arg1 0 there marks success and 2 marks failure in these tests. serve answers by path, and its
 * /held path blocks on the two latches so that one download can be kept open while another runs.
 */
package com.eltetia.dynaConnect.util;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.HandlerThread;

import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.util.installapk.BBGX;
import com.eltetia.dynaConnect.util.okhttp.OkHttpUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BBGXTest {
    @Rule
    public final TestReset reset = new TestReset();

    /**
     * held opens once the /held request has reached the server; release lets that request answer.
     */
    private final CountDownLatch held = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    /** Runs BBGX.execute and returns the [what, arg1] of each message it posts, up to 112. */
    private static List<int[]> download(String url) throws Exception {
        return download(url, null);
    }

    /** Runs BBGX.downloadApk into file (BBGX.execute when file is null); returns the messages, up to 112. */
    private static List<int[]> download(String url, File file) throws Exception {
        return until112(start(url, file));
    }

    /** Starts a download as {@link #download(String, File)} does; [what, arg1] of each message goes into the queue. */
    private static BlockingQueue<int[]> start(String url, File file) {
        BlockingQueue<int[]> queue = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("bbgx");
        thread.start();
        // The handler only records messages, and returning the result of add marks each one
        // handled. Quitting on 112 with quitSafely still delivers messages already due, and it
        // frees the thread after the last one.
        Handler handler = new Handler(thread.getLooper(), msg -> {
            if (msg.what == 112) {
                thread.quitSafely();
            }
            return queue.add(new int[]{msg.what, msg.arg1});
        });
        if (file == null) {
            new BBGX().execute(handler, url);
        } else {
            new BBGX().downloadApk(handler, url, file);
        }
        return queue;
    }

    private static List<int[]> until112(BlockingQueue<int[]> queue) throws Exception {
        List<int[]> got = new ArrayList<>();
        int[] m;
        do {
            // Each message must arrive within 10 s of the one before, so a download that never
            // ends fails the test instead of hanging it.
            m = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no 112 message", m);
            got.add(m);
        } while (m[0] != 112);
        return got;
    }

    /** A loopback server answering body with 404 on /missing, else 200; /held waits for release, then 206. */
    private HttpServer serve(byte[] body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The thread pool lets /held wait on its latch while other requests are still answered;
        // with the default executor, handlers run one at a time on the server's own thread.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            int status = ex.getRequestURI().getPath().equals("/missing") ? 404 : 200;
            if (ex.getRequestURI().getPath().equals("/held")) {
                status = 206;
                held.countDown();
                try {
                    // Waits at most 10 s and then answers anyway, so a test that fails before
                    // counting down does not leave a server thread stuck.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /** The APK is fetched from the server into the download folder; 110, 111 and 112/0 are posted. */
    @Test
    public void downloadsApkAndReportsProgress() throws Exception {
        // 5000 bytes of a varying pattern, so the file comparison catches shifted, repeated or
        // missing chunks.
        byte[] apk = new byte[5000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) (i * 7);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", ex -> {
            ex.sendResponseHeaders(200, apk.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(apk);
            }
        });
        server.start();
        new File(Config.DOWNLOAD_PATH).mkdirs(); // the app's start makes this folder
        try {
            List<int[]> got = download("http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk");
            // Two messages come before any result, and the run ends with 112 and arg1 0. The file
            // dynaConnectMate.apk in the download folder must hold the exact bytes served.
            assertEquals(110, got.get(0)[0]);
            assertEquals(111, got.get(1)[0]);
            assertArrayEquals(new int[]{112, 0}, got.get(got.size() - 1));
            assertArrayEquals(apk, Files.readAllBytes(new File(Config.DOWNLOAD_PATH, "dynaConnectMate.apk").toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** Nothing listening: the request fails and 112 carries arg1 2, with no start before it. */
    @Test
    public void unreachableServerReportsFailure() throws Exception {
        int port;
        // Binds a free port and closes it again, which leaves a port with nothing listening.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        List<int[]> got = download("http://127.0.0.1:" + port + "/app.apk");
        // Only one message is posted: the failure comes before the 110 that a successful start
        // posts.
        assertEquals(1, got.size());
        assertArrayEquals(new int[]{112, 2}, got.get(0));
    }

    /** Two downloads at once: the one that ends first does not move where the other one writes. */
    @Test
    public void twoDownloadsAtOnceEachWriteTheirOwnFile() throws Exception {
        byte[] apk = "apk body".getBytes();
        HttpServer server = serve(apk);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        File dir = Files.createTempDirectory("apk").toFile();
        try {
            // The first download blocks inside the server until release, and held.await confirms
            // its request arrived before the second download starts.
            BlockingQueue<int[]> first = start(url + "/held", new File(dir, "a.apk"));
            assertTrue(held.await(10, TimeUnit.SECONDS));
            // The second download runs through to its 112 while the first is still open.
            download(url + "/b.apk", new File(dir, "b.apk"));
            release.countDown();
            // The first download then succeeds and its bytes land in a.apk, the file it was given.
            List<int[]> got = until112(first);
            assertArrayEquals(new int[]{112, 0}, got.get(got.size() - 1));
            assertArrayEquals(apk, Files.readAllBytes(new File(dir, "a.apk").toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** An error page is reported as a failure (112/2), and a full body sent for a range replaces the part. */
    @Test
    public void errorStatusFailsAndFullBodyForRangeStartsAtZero() throws Exception {
        byte[] apk = "apk body".getBytes();
        HttpServer server = serve(apk);
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        File part = Files.createTempFile("part", ".apk").toFile();
        new File(Config.DOWNLOAD_PATH).mkdirs();
        try {
            List<int[]> got = download(url + "/missing");
            assertArrayEquals(new int[]{112, 2}, got.get(got.size() - 1));
            // The part file starts with the first 4 bytes of the body, "apk ". The server ignores
            // any range and sends all 8 bytes with 200, so an append would leave 12 bytes; the
            // check requires the part to have been rewritten from byte 0.
            Files.write(part.toPath(), Arrays.copyOf(apk, 4));
            got = download(url + "/app.apk", part);
            assertArrayEquals(new int[]{112, 0}, got.get(got.size() - 1));
            assertArrayEquals(apk, Files.readAllBytes(part.toPath()));
        } finally {
            server.stop(0);
        }
    }

    /** A GET answered with 404 calls failure(), so its caller is not left waiting. */
    @Test
    public void getDataReportsErrorStatus() throws Exception {
        HttpServer server = serve("not found".getBytes());
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/missing";
            OkHttpUtils.getOkHttpUtils().getData(url, null, new OkHttpUtils.ResponseListener() {
                @Override
                public void secceed(String result) {
                    got.add(result);
                }

                @Override
                public void failure() {
                    got.add("failure");
                }
            });
            // Had secceed run instead, the polled value would be the page text; if neither ran,
            // poll gives null after 10 s.
            assertEquals("failure", got.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
