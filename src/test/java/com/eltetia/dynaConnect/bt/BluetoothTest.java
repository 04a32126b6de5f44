package com.eltetia.dynaConnect.bt;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.MainActivity;
import com.eltetia.dynaConnect.activity.PcFileListActivity;
import com.eltetia.dynaConnect.activity.RemoteInputActivity;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;
import com.eltetia.dynaConnect.service.FtpBtFileCmdService;
import com.eltetia.dynaConnect.service.FtpBtService;
import com.eltetia.dynaConnect.service.FtpWifiService;
import com.eltetia.dynaConnect.util.DESUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothServerSocket;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import pc.PcStandIn;

/** Pairing, the phone's RFCOMM servers and the Bluetooth clients, on Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
    @Rule
    public final TestReset reset = new TestReset();

    /**
     * The access code the app sends as PASS, and the key the Pc uses to decrypt SITE arguments.
     */
    private static final String CODE = "20240613";
    private static final String PC_IP = "127.0.0.18";
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * One directory line and one file line of size 5. The size matches the five bytes "hello" that
     * the Pc serves for RETR, and the test expects Docs and report.txt as one two-cell grid row.
     */
    private static final String LISTING = "drwxr-xr-x   1 user group           0 Jan 02 10:00 Docs\r\n"
            + "-rw-r--r--   1 user group           5 Jan 02 10:00 report.txt\r\n";
    /**
     * Every Pc started in a test, so tearDown can stop and join each one.
     */
    private final List<Pc> peers = new ArrayList<>();
    private final List<ServiceController<?>> services = new ArrayList<>();
    /** Set when the test is over: readLine gives up at once. */
    private volatile boolean ended;
    private PcStandIn pcStandIn;
    private BluetoothDevice pc;

    @Before
    public void setUp() {
        // Set before anything logs in; each PASS sent to a Pc must carry this value.
        DynaApp.accessCode = CODE;
        DynaApp.bluetoothDevice = null;
        DynaApp.directory = null;
        DynaApp.downFileViewBeanList.clear();
        Application app = RuntimeEnvironment.getApplication();
        // Granted up front so no runtime permission request interrupts the flow.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADMIN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // This name is what the pairing test expects inside SITEDC11.
        adapter.setName("Phone-BT");
        // Its MAC equals the scanBtMac extra that startHome passes, so the app treats it as the
        // scanned PC.
        pc = ShadowBluetoothDevice.newInstance(MAC);
    }

    @After
    public void tearDown() throws Exception {
        // Set first so that any readLine still looping returns at its next check.
        ended = true;
        for (Pc peer : peers) {
            peer.done = true;
            // done stops the Pc loop; the interrupt wakes a sleep in send, and join waits up to
            // five seconds per peer.
            peer.interrupt();
            peer.join(5000);
        }
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        if (pcStandIn != null) {
            pcStandIn.stop();
        }
        // Clears the app's link flags so the next test's app does not start connected.
        DynaApp.getApp().setWifiConnect(false);
        DynaApp.getApp().setBtConnect(false);
    }

    /** Bonding with the scanned MAC sends SITEDC11 with the phone's name over the Wi-Fi link, starts both Bluetooth servers and logs in over RFCOMM. */
    @Test
    public void pairingSendsSiteDc11AndOpensBluetoothLink() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(PC_IP))) {
            port = free.getLocalPort();
        }
        // A loopback address of its own: the stand-in also binds the fixed projection port.
        pcStandIn = PcStandIn.start(Files.createTempDirectory("pc").toFile(), port, CODE, PC_IP);
        // The Wi-Fi link to the PC is up; type 1 sends no SITEDC01, whose phone IP would not be loopback here.
        DynaApp.ftpWifiClient = new FtpWifiClient(PC_IP, port, 1);
        DynaApp.ftpWifiClient.openConnect();
        DynaApp.getApp().setWifiConnect(true);
        Pc peer = new Pc();
        startHome();
        // Still null because the MAC is not among bonded devices, so the app must go through
        // discovery.
        assertNull(DynaApp.bluetoothDevice); // not bonded yet: discovery runs
        Intent bonded = new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, pc).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED);
        // Plays the system's bond-completed broadcast for the scanned device.
        RuntimeEnvironment.getApplication().sendBroadcast(bonded);
        until(() -> pc.equals(DynaApp.bluetoothDevice));
        // await gives null if the line does not arrive within 5000 ms.
        assertNotNull(pcStandIn.await("SITE SITEDC11 \"Phone-BT\"", 5000));
        List<String> started = new ArrayList<>();
        // getNextStartedService removes and returns each recorded startService intent until none
        // remain.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName());
        }
        assertTrue(started.toString(), started.containsAll(List.of(FtpBtService.class.getName(), FtpBtFileCmdService.class.getName())));
        // The app's RFCOMM client now connects to the socket of peer, created above, and logs in.
        until(() -> DynaApp.getApp().isBtConnect());
        // poll does not wait; it returns null, failing the assert, if the Pc has not read the line
        // yet.
        assertEquals("USER dynaConnect", peer.lines.poll());
        assertEquals("PASS " + CODE, peer.lines.poll());
    }

    /** A PC on the phone's RFCOMM servers: the text server logs it in and lists a phone folder; the file server refuses a wrong code. */
    @Test
    public void phoneServersLogInAndListFolder() throws Exception {
        // A folder under Config.directory that the LIST below names by the relative path btshare.
        File dir = new File(Config.directory, "btshare");
        dir.mkdirs();
        Files.write(new File(dir, "note.txt").toPath(), "hi".getBytes(StandardCharsets.UTF_8));
        // started only creates the service; connect waits for its server socket and connects pc to
        // it.
        BluetoothSocket text = connect(started(FtpBtService.class));
        // Login and LIST go in one write; the server reads them line by line from its socket
        // input.
        write(text, "USER dynaConnect\r\nPASS " + CODE + "\r\nLIST btshare\r\n");
        // The output sink holds everything the server wrote back on this socket.
        InputStream in = shadowOf(text).getOutputStreamSink();
        assertTrue(readLine(in).startsWith("220"));
        assertTrue(readLine(in).startsWith("331"));
        assertTrue(readLine(in).startsWith("230"));
        String head = readLine(in);
        assertTrue(head, head.startsWith("150 "));
        // The byte count follows "150 "; for "150 42", substring(4) is "42" and 42 bytes are read.
        byte[] data = new byte[Integer.parseInt(head.substring(4).trim())];
        // read may return fewer bytes than asked, so it loops until the array is full.
        for (int n = 0; n < data.length; ) {
            n += in.read(data, n, data.length - n);
        }
        assertTrue(new String(data, StandardCharsets.UTF_8).contains(" note.txt"));
        assertTrue(readLine(in).startsWith("226"));

        BluetoothSocket file = connect(started(FtpBtFileCmdService.class));
        // A PASS different from CODE, so the file server must answer 530.
        write(file, "USER dynaConnect\r\nPASS 00000000\r\n");
        InputStream fin = shadowOf(file).getOutputStreamSink();
        // Skips the 220 greeting and the 331 reply to USER.
        readLine(fin);
        readLine(fin);
        assertTrue(readLine(fin).startsWith("530"));
    }

    /** With only Bluetooth up: a bonded PC gets the link at once, remote input text goes out as SITE over FtpBtClient, and the PC file list lists and downloads over the Bluetooth clients. */
    @Test
    public void bluetoothOnlyCarriesSiteListAndDownload() throws Exception {
        // Already bonded, so the app connects at once, without discovery or a bond broadcast.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(pc));
        // Created before startHome so its socket is the one the app's first client connect
        // receives.
        Pc text = new Pc();
        startHome();
        until(() -> DynaApp.getApp().isBtConnect());
        // Wi-Fi is never connected in this test, so everything below has to go over Bluetooth.
        assertFalse(DynaApp.getApp().isWifiConnect());

        RemoteInputActivity input = Robolectric.buildActivity(RemoteInputActivity.class).setup().get();
        ((EditText) input.findViewById(R.id.ri_input_et)).setText("hello pc");
        input.onSend(input.findViewById(R.id.ri_send_bt));
        // The Pc has already decrypted the SITE argument with CODE, so the plaintext JSON is
        // compared directly.
        String site = text.sites.poll(5, TimeUnit.SECONDS);
        assertEquals("{\"Cmd\":\"SITEDC03\",\"Para\":\"hello pc\"}", site);

        PcFileListActivity files = Robolectric.buildActivity(PcFileListActivity.class).setup().get();
        // The RecyclerView's first child holds the grid rows, and each row holds the cells.
        ViewGroup items = (ViewGroup) ((RecyclerView) files.findViewById(R.id.file_list_rv)).getChildAt(0);
        // Waits for the LIST reply to fill one row with two cells, one per LISTING line.
        until(() -> items.getChildCount() == 1 && ((ViewGroup) items.getChildAt(0)).getChildCount() == 2); // one grid row
        ViewGroup cells = (ViewGroup) items.getChildAt(0);
        assertEquals("Docs", ((TextView) cells.getChildAt(0).findViewById(R.id.file_name_tv)).getText().toString());
        View row = cells.getChildAt(1);
        assertEquals("report.txt", ((TextView) row.findViewById(R.id.file_name_tv)).getText().toString());

        File local = new File(Config.DOWNLOAD_PATH, "report.txt");
        // Removes any earlier copy so the length check measures only this download.
        local.delete();
        // A new Pc: ShadowBluetoothDevice.reset in its constructor drops the old socket, so the
        // file client's connect gets this one.
        Pc fileLink = new Pc();
        row.findViewById(R.id.file_rl_download).performClick();
        // 5 is the size that the RETR reply declares with "150 5".
        until(() -> local.length() == 5);
        assertEquals("hello", new String(Files.readAllBytes(local.toPath()), StandardCharsets.UTF_8));
        // Checked with contains because the file link also carried USER, PASS and possibly other
        // lines before RETR.
        assertTrue(fileLink.lines.contains("RETR report.txt"));
    }

    private void startHome() {
        ShadowEnvironment.addExternalDir("sdcard");
        // A paused Choreographer keeps the spinner's frame loop from running except when until
        // moves the clock.
        ShadowChoreographer.setPaused(true); // the loading dialog's spinner repeats forever
        // Bound, not created: the phone's Wi-Fi server stays off in these tests.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), FtpWifiService.class),
                Robolectric.buildService(FtpWifiService.class).get().onBind(null));
        // The scanBtMac extra equals MAC, which ties the app's Bluetooth steps to pc.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("scanIp", "127.0.0.1").putExtra("scanPort", 1).putExtra("scanBtMac", MAC).putExtra("Acode", "1234");
        // setup takes the activity through create, start and resume and makes it visible.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** A Bluetooth service created for this test, destroyed in tearDown. */
    private Service started(Class<? extends Service> type) {
        // Created only, neither bound nor started; the controller is kept so tearDown can destroy
        // it.
        ServiceController<? extends Service> service = Robolectric.buildService(type).create();
        services.add(service);
        return service.get();
    }

    /** The PC connects to the listening socket of a started Bluetooth service. */
    private BluetoothSocket connect(Service service) throws Exception {
        // btServerSocket is read by reflection, and until waits because it may still be null right
        // after create.
        Field field = service.getClass().getDeclaredField("btServerSocket");
        field.setAccessible(true);
        until(() -> {
            try {
                return field.get(service) != null;
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        ShadowBluetoothServerSocket server = Shadow.extract(field.get(service));
        // deviceConnected hands pc's connection to the server socket's accept and returns that
        // connection's socket.
        return server.deviceConnected(pc);
    }

    private static void write(BluetoothSocket socket, String text) throws IOException {
        // Bytes fed here are what the other side reads from this socket's input stream.
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
        shadowOf(socket).getInputStreamFeeder().flush(); // wakes the reader at once
    }

    private static void until(BooleanSupplier condition) throws InterruptedException {
        // Every until gives its condition eight seconds.
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Paused frames (see startHome) run as the clock moves: each step lets one frame lift its layout barrier.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** One line from a shadow pipe; a pipe whose last writer thread ended is read again until new bytes come. */
    private String readLine(InputStream in) throws InterruptedException {
        StringBuilder line = new StringBuilder();
        long end = System.currentTimeMillis() + 20000;
        while (!ended && System.currentTimeMillis() < end) {
            int b;
            try {
                // An IOException here comes from a pipe whose last writer thread ended, so it
                // sleeps and retries instead of failing.
                b = in.read();
            } catch (IOException e) {
                Thread.sleep(10);
                continue;
            }
            // End of stream drops any partial line and returns null.
            if (b < 0) {
                break;
            } else if (b == '\n') {
                return line.toString();
            } else if (b != '\r') {
                line.append((char) b);
            }
        }
        // null also comes after 20 seconds without a line break, or once ended is set.
        return null;
    }

    /**
     * The PC's end of the next RFCOMM link the app opens (Robolectric hands every device the same
     * client socket until reset): login, SITE decrypted into sites, LIST and RETR framed as
     * "150 <count>", the bytes, "226".
     */
    private class Pc extends Thread {
        /**
         * lines keeps every line received in order; sites keeps each SITE argument after
         * decryption.
         */
        final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        final BlockingQueue<String> sites = new LinkedBlockingQueue<>();
        final BluetoothSocket socket;
        volatile boolean done;

        Pc() throws IOException {
            // Clears the shadow's socket so the next createRfcommSocketToServiceRecord, and the
            // app's next connect, get a new one.
            ShadowBluetoothDevice.reset();
            socket = pc.createRfcommSocketToServiceRecord(UUID.fromString(Config.UUID_TEXT));
            peers.add(this);
            setDaemon(true);
            start();
        }

        @Override
        public void run() {
            try {
                // Sends the greeting before reading anything.
                send("220 PC ready\r\n");
                for (String line; !done && (line = readLine(shadowOf(socket).getOutputStreamSink())) != null; ) {
                    lines.add(line);
                    // The text after the first space; a line with no space gives the whole line,
                    // since indexOf -1 plus 1 is 0.
                    String arg = line.substring(line.indexOf(' ') + 1);
                    if (line.startsWith("USER")) {
                        send("331 Password\r\n");
                    } else if (line.startsWith("PASS")) {
                        send(CODE.equals(arg) ? "230 Logged in\r\n" : "530 Login incorrect\r\n");
                    } else if (line.startsWith("SITE")) {
                        sites.add(new DESUtil().decrypt(arg, CODE));
                        send("200 SITE okay\r\n");
                    } else if (line.startsWith("LIST")) {
                        // The count is LISTING's character count, which equals its byte count
                        // because the text is ASCII.
                        send("150 " + LISTING.length() + "\r\n" + LISTING + "226 Done\r\n");
                    } else if (line.startsWith("RETR")) {
                        // "hello" runs straight into 226 with no line break, so only the count
                        // tells the reader where the data ends.
                        send("150 5\r\nhello226 Done\r\n");
                    } else {
                        send("502 Not here\r\n");
                    }
                }
            } catch (Exception e) {
                // Any failure is printed and ends this thread; the test then sees missing lines or
                // times out.
                e.printStackTrace();
            }
        }

        /** Writes again while the app thread that read last has ended and the next has not begun its read. */
        private void send(String text) throws Exception {
            // The retry window is eight seconds, the same as until.
            long end = System.currentTimeMillis() + 8000;
            while (true) {
                try {
                    write(socket, text);
                    return;
                } catch (IOException e) {
                    // Once done is set or the window has passed, the error is rethrown and ends
                    // run through its catch.
                    if (done || System.currentTimeMillis() > end) {
                        throw e;
                    }
                    Thread.sleep(10);
                }
            }
        }
    }
}
