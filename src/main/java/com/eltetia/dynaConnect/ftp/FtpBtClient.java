/*
 * Runs a line-based FTP client over one RFCOMM socket. openConnect connects to the service UUID
 * and logs in, and command writes one line and then blocks for the reply line. Listings go through
 * openData, which checks the 150 reply, reads its byte count and returns a stream that stops after
 * exactly that many bytes, leaving the 226 line for readLine. SITE messages are gson JSON,
 * DES-encrypted with the access code and sent from one worker thread. command is synchronized, and
 * listFiles holds the same lock for its whole exchange, so replies and data of different commands
 * do not interleave.
 */
package com.eltetia.dynaConnect.ftp;

import android.bluetooth.BluetoothSocket;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.SITEDCPara;
import com.eltetia.dynaConnect.util.DESUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.google.gson.Gson;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * FTP command lines to the PC over RFCOMM on DynaApp.bluetoothDevice. With no PASV a transfer is
 * framed on the same socket: "150 <byte count>", the bytes, "226".
 */
public class FtpBtClient {
    /**
     * The service record UUID as a string; it is parsed on each openConnect.
     */
    private final String uuid;
    private BluetoothSocket socket;
    /**
     * Buffered socket input shared by reply lines and framed data. Both must read through this one
     * buffer, or bytes already buffered for one reader would be lost to the other.
     */
    protected InputStream in;
    private OutputStream out;
    /**
     * Single-thread pool created on the first SITE send; it runs SITE commands one at a time, in
     * order.
     */
    private ThreadPoolExecutor btWriteTextThread; //text 发送

    public FtpBtClient(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Connects and logs in like the Wi-Fi client: USER dynaConnect, PASS the access code.
     */
    public void openConnect() throws IOException {
        Logs.d("bt ftp openConnect:" + uuid);
        // Needs DynaApp.bluetoothDevice to be set already; connect() blocks until the PC accepts
        // or the attempt fails.
        socket = DynaApp.bluetoothDevice.createRfcommSocketToServiceRecord(UUID.fromString(uuid));
        socket.connect();
        in = new BufferedInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        // The greeting is read first, and each later step runs only if the step before it returned
        // the expected code.
        String reply = readLine();
        if (reply.startsWith("220")) {
            reply = command("USER " + Config.USER);
            if (reply.startsWith("331")) {
                reply = command("PASS " + DynaApp.accessCode);
            }
        }
        // A failed step leaves a reply that is not 230, such as 530 after PASS or a greeting
        // without 220; the socket is closed before the throw.
        if (!reply.startsWith("230")) {
            closeSocket();
            throw new IOException("connect fail: " + reply);
        }
    }

    /**
     * Closes the socket; the Bluetooth link counts as down from here.
     */
    public void closeConnect() {
        closeSocket();
        // FtpBtFileCmdClient overrides this to close only its socket, without this flag.
        DynaApp.getApp().setBtConnect(false);
    }

    protected void closeSocket() {
        try {
            if (socket != null) {
                socket.close();
                Logs.i("bt logout");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public List<FTPFile> listFiles(String path) throws IOException {
        String listing;
        // Held across the command, the data and the 226 line, so a SITE command from the worker
        // cannot write in between.
        synchronized (this) {
            // An empty path sends a bare LIST.
            InputStream data = openData(path.isEmpty() ? "LIST" : "LIST " + path);
            listing = new String(readAll(data), "UTF-8");
            // The closing 226 line is read and not checked.
            readLine(); // 226
        }
        List<FTPFile> list = new ArrayList<FTPFile>();
        // Splits on LF or CRLF; empty lines, lines parse cannot read, and the . and .. entries are
        // all dropped.
        for (String line : listing.split("\r?\n")) {
            FTPFile item = line.isEmpty() ? null : FTPFile.parse(line);
            if (item != null && !item.getName().equals(".") && !item.getName().equals("..")) {
                list.add(item);
            }
        }
        return list;
    }

    public boolean sendSiteCommand(final SITEDCPara sitedcPara, boolean... skipIfBusy) {
        if (btWriteTextThread == null) {
            btWriteTextThread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedTransferQueue<Runnable>());
        }
        // As on Wi-Fi: with the flag given, a send is dropped while another is still queued.
        if (skipIfBusy.length > 0) {
            // Tasks submitted minus tasks finished, so a task that is queued or still running
            // counts as busy. Only the presence of the argument is checked, so passing false also
            // turns on dropping. A dropped send still returns true.
            long count = btWriteTextThread.getTaskCount() - btWriteTextThread.getCompletedTaskCount();
            if (count > 0) {
                return true;
            }
        }
        btWriteTextThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String para = new Gson().toJson(sitedcPara);
                    Logs.d("bt ftpdata:" + para);
                    // The reply to the SITE command is read and discarded.
                    command("SITE " + new DESUtil().encrypt(para, DynaApp.accessCode));
                } catch (Exception e) {
                    e.printStackTrace();
                    Logs.d("sendBtMsg Exception:" + e.toString());
                    // Any failure, including a lost link, closes the socket and marks Bluetooth as
                    // down.
                    closeConnect();
                }
            }
        });
        return true;
    }

    /**
     * Sends one command line and returns the reply line.
     */
    protected synchronized String command(String line) throws IOException {
        // The line is sent as UTF-8 with the CRLF ending FTP uses.
        out.write((line + "\r\n").getBytes("UTF-8"));
        out.flush();
        return readLine();
    }

    /**
     * Sends a transfer command and returns the framed data as a stream that ends after the byte
     * count of its "150" reply; the caller reads it and then the "226" line.
     */
    protected InputStream openData(String line) throws IOException {
        String reply = command(line);
        if (!reply.startsWith("150 ")) {
            throw new IOException(line.split(" ")[0] + " fail: " + reply);
        }
        // Bytes left in this frame, held in an array so the anonymous stream can change it; "150
        // 2048" allows 2048 bytes. A count that is not a number throws NumberFormatException
        // rather than IOException.
        final long[] left = {Long.parseLong(reply.substring(4).trim())};
        return new FilterInputStream(in) {
            @Override
            public int read() throws IOException {
                byte[] b = new byte[1];
                // Goes through the counted read, so single-byte reads also stop at the frame's
                // end; the mask gives 0 to 255, which keeps -1 free to mean the end.
                return read(b, 0, 1) == 1 ? b[0] & 0xff : -1;
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (left[0] <= 0) {
                    return -1;
                }
                // Never asks for more than the frame has left, so the bytes of the 226 line stay
                // in the input for readLine.
                int num = in.read(b, off, (int) Math.min(len, left[0]));
                if (num < 0) {
                    // The socket ended before the announced count arrived.
                    throw new IOException("bt data cut");
                }
                left[0] -= num;
                return num;
            }
        };
    }

    protected static byte[] readAll(InputStream data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int num;
        // Reads until end of stream, which for a framed stream comes after the announced byte
        // count.
        while ((num = data.read(buffer)) != -1) {
            bytes.write(buffer, 0, num);
        }
        return bytes.toByteArray();
    }

    protected String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time from the buffered stream, so nothing past the newline is
        // consumed; CR is dropped, so both CRLF and LF end a line.
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                throw new IOException("bt connection closed");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        // The bytes are decoded together at the end, so multi-byte UTF-8 characters are not split.
        String reply = line.toString("UTF-8");
        Logs.d("bt reply:" + reply);
        return reply;
    }
}
