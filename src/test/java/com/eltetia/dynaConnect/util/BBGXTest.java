package com.eltetia.dynaConnect.util;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.HandlerThread;

import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.util.installapk.BBGX;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BBGXTest {
    @Rule
    public final TestReset reset = new TestReset();

    /** Runs BBGX.execute and returns the [what, arg1] of each message it posts, up to 112. */
    private static List<int[]> download(String url) throws Exception {
        BlockingQueue<int[]> queue = new LinkedBlockingQueue<>();
        HandlerThread thread = new HandlerThread("bbgx");
        thread.start();
        Handler handler = new Handler(thread.getLooper(), msg -> queue.add(new int[]{msg.what, msg.arg1}));
        new BBGX().execute(handler, url);
        List<int[]> got = new ArrayList<>();
        int[] m;
        do {
            m = queue.poll(10, TimeUnit.SECONDS);
            assertNotNull("no 112 message", m);
            got.add(m);
        } while (m[0] != 112);
        thread.quit();
        return got;
    }

    /** Job 21: the APK is fetched from the server into the download folder; 110, 111 and 112/0 are posted. */
    @Test
    public void downloadsApkAndReportsProgress() throws Exception {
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
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        List<int[]> got = download("http://127.0.0.1:" + port + "/app.apk");
        assertEquals(1, got.size());
        assertArrayEquals(new int[]{112, 2}, got.get(0));
    }
}
