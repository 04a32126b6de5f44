package com.eltetia.dynaConnect.link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.activity.MainActivity;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.service.FtpWifiService;

import org.apache.commons.net.ftp.FTPClient;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import pc.PcStandIn;

/**
 * A phone linked to the PC stand-in: the PC (PcStandIn) on a loopback address of its own (its
 * projection port is fixed, so it clashes with no other stand-in), the phone's server
 * (FtpWifiService) on another port, MainActivity started with the QR extras, and the PC's login to
 * the phone (commons-net, as the stand-in does after SITEDC01) marking the link in HomeFragment.
 * The phone's command client is opened as type 1 so it sends no SITEDC01, whose IP
 * (DeviceUtil.getIp()) would be a non-loopback address here.
 */
public class LinkedPhone {
    static final String CODE = "13572468";
    static final String PC_IP = "127.0.0.3";
    final PcStandIn pc;
    /**
     * The PC's own FTP connection to the phone's server; ClipboardTest sends site commands through
     * it.
     */
    final FTPClient pcToPhone = new FTPClient();
    final ServiceController<FtpWifiService> server;
    final int pcPort;
    MainActivity activity;

    LinkedPhone() throws Exception {
        // A new free port for each instance, so several linked phones do not collide.
        pcPort = freePort();
        pc = PcStandIn.start(Files.createTempDirectory("pc").toFile(), pcPort, CODE, PC_IP);
        DynaApp app = DynaApp.getApp();
        app.setAccessCode(CODE);
        // The phone's server gets a second free port, separate from the PC's.
        app.setPort(freePort());
        AtomicBoolean started = new AtomicBoolean();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                started.set(true);
            }
        }, new IntentFilter(FtpWifiService.ACTION_STARTED), Context.RECEIVER_NOT_EXPORTED);
        server = Robolectric.buildService(FtpWifiService.class).create();
        // Waits until the service has broadcast ACTION_STARTED, so that the binder and port are
        // ready before anything connects.
        assertTrue(idleUntil(started::get));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FtpWifiService.class),
                server.get().onBind(null));
        // Type 1 means the client sends no SITEDC01, whose IP would not be the loopback one.
        DynaApp.ftpWifiClient = new FtpWifiClient(PC_IP, pcPort, 1);
        DynaApp.ftpWifiClient.openConnect();
    }

    /** Starts MainActivity as ScanActivity does and lets the PC log in to the phone. */
    MainActivity scanAndLink(String scanIsCall) throws IOException {
        ShadowEnvironment.addExternalDir("sdcard");
        // The loading dialog's spinner repeats forever: frames run only when the clock moves.
        ShadowChoreographer.setPaused(true);
        // false skips the PIN dialog, so the link completes as soon as the PC logs in.
        HomeFragment.scanStatus = false; // linked without the PIN step
        Intent intent = new Intent(DynaApp.getApp(), MainActivity.class)
                .putExtra("scanIp", PC_IP).putExtra("scanPort", pcPort)
                .putExtra("scanIsCall", scanIsCall).putExtra("Acode", CODE).putExtra("Pname", "pc");
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Connects the PC side to the phone's server on the port DynaApp reports.
        pcToPhone.connect("127.0.0.1", DynaApp.port);
        assertTrue(pcToPhone.login("dynaConnect", CODE));
        assertTrue(idleUntil(DynaApp.getApp()::isWifiConnect));
        return activity;
    }

    /** Runs the main looper, frames included, until done holds, for at most 10 s. */
    public static boolean idleUntil(BooleanSupplier done) {
        // Wall-clock limit of 10 s; each pass runs 20 ms of looper time, then sleeps 10 ms of real
        // time so background threads can progress.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early and counts as not done.
                return false;
            }
        }
        return false;
    }

    void stop() throws IOException {
        if (pcToPhone.isConnected()) {
            pcToPhone.disconnect();
        }
        server.destroy();
        DynaApp.ftpWifiClient = null;
        pc.stop();
    }

    public static int freePort() throws IOException {
        // Port 0 lets the OS pick a free port; the socket is closed before the port is returned.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
    /** A content provider that only answers queries. */
    public abstract static class QueryProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
