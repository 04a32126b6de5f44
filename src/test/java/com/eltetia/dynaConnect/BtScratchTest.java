package com.eltetia.dynaConnect;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.ftp.FTPFile;
import com.eltetia.dynaConnect.ftp.FtpBtClient;
import com.eltetia.dynaConnect.ftp.FtpBtFileCmdClient;
import com.eltetia.dynaConnect.ftp.bt.ftpserver.server.LocalDataSocket;
import com.eltetia.dynaConnect.ftp.bt.ftpserver.server.SessionThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BtScratchTest {
    static void pump(InputStream from, OutputStream to) {
        Thread t = new Thread(() -> {
            byte[] b = new byte[4096];
            int n;
            try {
                while ((n = from.read(b)) != -1) { to.write(b, 0, n); to.flush(); }
            } catch (Exception e) { System.out.println("pump end " + e); }
        });
        t.setDaemon(true);
        t.start();
    }

    BluetoothSocket link(FtpBtClient client, BluetoothDevice pc) throws Exception {
        BluetoothSocket server = org.robolectric.shadow.api.Shadow.newInstanceOf(BluetoothSocket.class);
        LocalDataSocket lds = new LocalDataSocket();
        lds.setType(1);
        new SessionThread(server, lds).start();
        Thread open = new Thread(() -> { try { client.openConnect(); Thread.sleep(60000); } catch (Exception e) { e.printStackTrace(); } });
        open.setDaemon(true);
        open.start();
        Field f = FtpBtClient.class.getDeclaredField("socket");
        f.setAccessible(true);
        BluetoothSocket c = null;
        while (c == null) { Thread.sleep(10); c = (BluetoothSocket) f.get(client); }
        pump(shadowOf(c).getOutputStreamSink(), shadowOf(server).getInputStreamFeeder());
        pump(shadowOf(server).getOutputStreamSink(), shadowOf(c).getInputStreamFeeder());
        while (!client.toString().isEmpty() && f.get(client) != null && ((java.io.InputStream) inField(client)) == null) Thread.sleep(10); Thread.sleep(300);
        return c;
    }

    static Object inField(FtpBtClient c) throws Exception { Field f = FtpBtClient.class.getDeclaredField("in"); f.setAccessible(true); return f.get(c); }

    @Test
    public void roundTrip() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        DynaApp.accessCode = "12345678";
        File root = new File(Config.directory);
        root.mkdirs();
        File dir = new File(root, "sub");
        dir.mkdirs();
        try (FileOutputStream o = new FileOutputStream(new File(dir, "a.txt"))) { o.write("hello".getBytes()); }
        BluetoothDevice pc = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        DynaApp.bluetoothDevice = pc;
        FtpBtClient client = new FtpBtClient(Config.UUID_TEXT);
        link(client, pc);
        List<FTPFile> files = client.listFiles("sub");
        assertEquals(1, files.size());
        assertEquals("a.txt", files.get(0).getName());
        assertEquals(5, files.get(0).getSize());
        System.out.println("LIST ok " + files);
        // PASV is refused, PWD answered on the same stream afterwards
        FtpBtFileCmdClient fc = new FtpBtFileCmdClient(Config.UUID_FILE_CMD);
        link(fc, pc);
        try { fc.listFiles("nonexist*"); } catch (Exception e) { System.out.println("expected " + e); }
        assertEquals(1, fc.listFiles("sub").size());
        FilesBean fb = new FilesBean();
        fb.setName("a.txt"); fb.setPath("sub/a.txt"); fb.setSize(5);
        File dl = new File(Config.directory, "dl"); dl.mkdirs();
        DynaApp.bluetoothDevice = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        FtpBtFileCmdClient pcClient = new FtpBtFileCmdClient(Config.UUID_FILE_CMD);
        Thread open = new Thread(() -> { try { pcClient.openConnect(); Thread.sleep(60000);} catch (Exception e) { e.printStackTrace(); } });
        open.setDaemon(true); open.start();
        Field f = FtpBtClient.class.getDeclaredField("socket"); f.setAccessible(true);
        BluetoothSocket c = null;
        while (c == null) { Thread.sleep(10); c = (BluetoothSocket) f.get(pcClient); }
        shadowOf(c).getInputStreamFeeder().write("220 hi\r\n331 pw\r\n230 ok\r\n150 5\r\nhello226 done\r\n".getBytes());
        Thread.sleep(500);
        assertTrue(pcClient.download(fb, dl.getPath()));
        assertEquals("hello", new String(Files.readAllBytes(new File(dl, "a.txt").toPath())));
        client.closeConnect();
        assertTrue(!DynaApp.getApp().isBtConnect());
    }
}
