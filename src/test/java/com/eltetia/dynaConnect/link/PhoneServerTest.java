/*
 * Starts FtpWifiService under Robolectric before each test, connects commons-net's FTPClient to it
 * over loopback, and checks the replies, the files on disk and the broadcasts the server sends the
 * app. startServer records the "data" extra of every server broadcast in broadcasts, and
 * awaitBroadcast idles the main looper until one of them holds an expected JSON fragment. Media
 * supplies the media-store rows that the server's listings are built from; a test fills rows and
 * registers the provider before the listings ask for them. stopServer disconnects the client
 * before it destroys the service.
 */
package com.eltetia.dynaConnect.link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.AboutActivity;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.SITEDCPara;
import com.eltetia.dynaConnect.service.FtpWifiService;
import com.eltetia.dynaConnect.util.DESUtil;
import com.google.gson.Gson;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPConnectionClosedException;
import org.apache.commons.net.ftp.FTPFile;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The phone's FTP server (FtpWifiService) as the PC uses it: commons-net's FTPClient on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class PhoneServerTest {
    @Rule
    public final TestReset reset = new TestReset();

    static final String CODE = "86421357";

    /** The media store: one file, or each file of a folder, per table (images, video, audio, file) of the URI asked. */
    public static class Media extends LinkedPhone.QueryProvider {
        /**
         * The map is static, so the provider instance that Robolectric creates sees what a test
         * put in it. Keys are the table names used as the second URI path segment.
         */
        static final Map<String, File> rows = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "date_modified"});
            File file = rows.get(uri.getPathSegments().get(1));
            if (file != null && uri.getPathSegments().size() <= 3) {
                // A folder gives one row per file it holds, and every row has _id 1. date_modified
                // is in seconds: a file modified at 12 345 678 ms reports 12 345.
                for (File f : file.isDirectory() ? file.listFiles() : new File[]{file}) {
                    cursor.addRow(new Object[]{1L, f.getPath(), f.lastModified() / 1000});
                }
            }
            return cursor;
        }
    }

    private ServiceController<FtpWifiService> service;
    private final FTPClient pc = new FTPClient();
    private final List<String> broadcasts = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        DynaApp app = DynaApp.getApp();
        app.setAccessCode(CODE);
        // Each test takes a free port, so a port still held by another run cannot block this
        // server.
        app.setPort(LinkedPhone.freePort());
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the "data" string of each broadcast is kept; awaitBroadcast matches against
                // these strings.
                broadcasts.add(intent.getStringExtra("data"));
            }
        }, new IntentFilter("com.eltetia.dynaConnect.server.broadcast"), Context.RECEIVER_NOT_EXPORTED);
        // startCommand makes the service start listening. The loop below retries the connect every
        // 20 ms because the socket may not be bound yet, and it rethrows the last IOException
        // after 5 s.
        service = Robolectric.buildService(FtpWifiService.class).create().startCommand(0, 0);
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            try {
                pc.connect("127.0.0.1", DynaApp.port);
                break;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
        // The control connection uses UTF-8, so non-ASCII path names travel as UTF-8.
        pc.setControlEncoding("UTF-8");
        pc.setSoTimeout(10_000); // a command that gets no reply fails the test
    }

    @After
    public void stopServer() throws IOException {
        // The isConnected check skips the disconnect when there is no open connection; the service
        // is destroyed either way.
        if (pc.isConnected()) {
            pc.disconnect();
        }
        service.destroy();
    }

    /** Runs the main looper until a broadcast holding text arrived. */
    private boolean awaitBroadcast(String text) {
        // The predicate scans every broadcast seen so far, so a broadcast that arrived before this
        // call also counts.
        return LinkedPhone.idleUntil(() -> broadcasts.stream().anyMatch(b -> b.contains(text)));
    }

    private static File file(File dir, String name) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        // createNewFile returns false when the file already exists, so the isFile check lets a
        // test reuse a path.
        assertTrue(f.createNewFile() || f.isFile());
        return f;
    }

    private String listing(String arg) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (FTPFile f : pc.listFiles(arg)) {
            // Raw listing lines are joined with newlines, so the asserts match the server's own
            // text, including full paths, rather than parsed names.
            sb.append(f.getRawListing()).append('\n');
        }
        return sb.toString();
    }

    /** Login with the access code, media pages and a folder, rename, PWD, NOOP, SITEDC08, QUIT. */
    @Test
    public void pcUsesPhoneServer() throws Exception {
        File root = new File(Config.directory);
        // The media files sit under storage/emulated/0 inside the phone's root, which is the
        // prefix that the listings below must leave out.
        File media = new File(root, "storage/emulated/0/Media");
        Media.rows.put("images", file(media, "cat.png"));
        Media.rows.put("video", file(media, "clip.mp4"));
        Media.rows.put("audio", file(media, "song.mp3"));
        Media.rows.put("file", file(media, "report.pdf"));
        Robolectric.setupContentProvider(Media.class, "media");
        File docs = new File(root, "My Docs");
        file(docs, "a.txt");
        // The activity supplies R.string.screen_light for the dialog check, and it is running when
        // SITEDC08 arrives.
        AboutActivity screen = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertTrue(pc.login("dynaConnect", CODE));
        // Matching only a prefix of the JSON keeps the check independent of the fields that follow
        // para.
        assertTrue(awaitBroadcast("{\"cmd\":\"Validate_AcessCodeResult\",\"para\":\"true\""));
        // The listings below use data connections, and passive mode has the client connect to the
        // server for each one.
        pc.enterLocalPassiveMode();

        // An argument such as "IMAGE 1" names a media table and a page. The server answers with
        // the store's paths minus the storage/emulated/0 prefix, and the space after "cat.png"
        // shows that the path ends there. Page 2 is empty because one image does not fill page 1.
        String images = listing("IMAGE 1");
        assertTrue(images, images.contains("/Media/cat.png "));
        assertFalse(images.contains("/storage/emulated/0"));
        assertTrue(listing("VIDEO 1").contains("/Media/clip.mp4 "));
        assertTrue(listing("MUSIC").contains("/Media/song.mp3"));
        assertTrue(listing("DOCUMENT").contains("/Media/report.pdf"));
        assertEquals("", listing("IMAGE 2"));
        FTPFile[] folder = pc.listFiles("My Docs");
        assertEquals(1, folder.length);
        assertEquals("a.txt", folder[0].getName());

        // A rename is RNFR followed by RNTO. The file checks confirm the move on disk and not only
        // in the reply.
        assertTrue(pc.rename("My Docs/a.txt", "My Docs/b.txt"));
        assertTrue(new File(docs, "b.txt").isFile());
        assertFalse(new File(docs, "a.txt").exists());
        // No CWD was sent, so the working directory is still "/".
        assertEquals("/", pc.printWorkingDirectory());
        assertTrue(pc.sendNoOp());

        SITEDCPara para = new SITEDCPara();
        para.setCmd("SITEDC08");
        para.setPara("1");
        // The SITE argument is the SITEDCPara JSON encrypted by DESUtil with the access code as
        // key. The server broadcasts it as projectionScreen, and the app answers with the dialog
        // checked below.
        assertTrue(pc.sendSiteCommand(new DESUtil().encrypt(new Gson().toJson(para), CODE)));
        assertTrue(awaitBroadcast("projectionScreen"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.screen_light), shadowOf(dialog).getMessage().toString());

        assertTrue(pc.logout());
        try {
            // After QUIT the server closes the socket, so the next command must throw
            // FTPConnectionClosedException; the empty catch is where the test passes.
            pc.sendNoOp();
            fail("QUIT leaves the connection open");
        } catch (FTPConnectionClosedException expected) {
        }
    }

    /** An image deleted after page 1 was sent is left out of page 2. */
    @Test
    public void laterImagePageLeavesOutDeletedImage() throws Exception {
        File pics = new File(Config.directory, "storage/emulated/0/Pics");
        // With eleven images, page 1 is full at 10 and one image is left for page 2.
        for (int i = 0; i < 11; i++) {
            file(pics, i + ".png");
        }
        Media.rows.put("images", pics);
        Robolectric.setupContentProvider(Media.class, "media");
        assertTrue(pc.login("dynaConnect", CODE));
        pc.enterLocalPassiveMode();
        assertEquals(10, pc.listFiles("IMAGE 1").length);
        // Every file is deleted before page 2 is asked for, so that page must come back empty
        // rather than holding the one image left over.
        for (File f : pics.listFiles()) {
            assertTrue(f.delete());
        }
        assertEquals(0, pc.listFiles("IMAGE 2").length);
    }

    /** A wrong access code is refused and broadcast as Validate_AcessCodeResult "false". */
    @Test
    public void wrongAccessCodeIsRefused() throws Exception {
        assertFalse(pc.login("dynaConnect", "11111111"));
        // 530 is FTP's "not logged in" reply.
        assertEquals(530, pc.getReplyCode());
        // The trailing comma in the prefix shows that command 1 is followed by further fields in
        // the broadcast.
        assertTrue(awaitBroadcast("{\"cmd\":\"Validate_AcessCodeResult\",\"para\":\"false\",\"command\":1,"));
    }

    /** Paths outside the phone's root, RNTO without RNFR or into a missing folder, and unknown verbs are refused. */
    @Test
    public void refusesOutsideRootAndUnknownCommands() throws Exception {
        assertTrue(pc.login("dynaConnect", CODE));
        // These are the standard FTP reply codes: 550 refuses the path, 450 refuses the rename
        // source, and 502 marks a verb that is not implemented. The RNTO that follows gets 550
        // because the refused RNFR left no rename pending.
        assertEquals(550, pc.cwd("../.."));
        assertEquals(450, pc.sendCommand("RNFR", "../outside.txt"));
        assertEquals(550, pc.sendCommand("RNTO", "b.txt"));
        // Docs/c.txt is created only now, so this RNFR has a real source and gets 350 (pending).
        // The next RNTO then fails only because its target folder is missing.
        file(new File(Config.directory, "Docs"), "c.txt");
        assertEquals(350, pc.sendCommand("RNFR", "Docs/c.txt"));
        assertEquals(550, pc.sendCommand("RNTO", "Missing/c.txt"));
        assertEquals(502, pc.sendCommand("MKD", "x"));
    }
}
