/*
 * Reuses the Wi-Fi session on a BluetoothSocket by passing its streams to the parent and
 * overriding the data socket hooks. Opening a data socket only sets a flag, and data bytes go to
 * the same output as replies, so a listing arrives as the 150 line, then the bytes, then the 226
 * line. PASS is answered here by comparing its parameter with the access code.
 */
package com.eltetia.dynaConnect.ftp.bt.ftpserver.server;

import android.bluetooth.BluetoothSocket;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.ftp.wifi.ftpserver.server.FtpCmd;
import com.eltetia.dynaConnect.util.Logs;

import java.io.IOException;
import java.util.Locale;

/**
 * The phone's FTP session over RFCOMM: the Wi-Fi session's commands on the Bluetooth socket's
 * streams, with each transfer framed on that same socket.
 */
public class SessionThread extends com.eltetia.dynaConnect.ftp.wifi.ftpserver.server.SessionThread {
    /**
     * True between openDataSocket and closeDataSocket; this is the data channel's only state.
     */
    private boolean dataOpen;

    public SessionThread(BluetoothSocket socket, LocalDataSocket localDataSocket) throws IOException {
        super(socket, socket.getInputStream(), socket.getOutputStream(), localDataSocket);
        Logs.d("bt session type:" + localDataSocket.type);
    }

    /**
     * PASS only answers here: the Wi-Fi PASS reports its result as the Wi-Fi link's login.
     */
    @Override
    protected void dispatch(String line) {
        // The command word is upper-cased in Locale.US before the comparison, so "pass x" also
        // matches.
        if (line.split(" ")[0].toUpperCase(Locale.US).equals("PASS")) {
            // Must equal the access code exactly; any other value gets 530.
            writeString(FtpCmd.getParameter(line).equals(DynaApp.accessCode) ? "230 Access granted\r\n" : "530 Login incorrect\r\n");
        } else {
            super.dispatch(line);
        }
    }

    /** No passive port over Bluetooth: PASV gets 502. */
    @Override
    public int onPasv() {
        return 0;
    }

    @Override
    public boolean openDataSocket() {
        dataOpen = true;
        return true;
    }

    @Override
    public boolean isDataSocketOpen() {
        return dataOpen;
    }

    @Override
    public boolean sendViaDataSocket(byte[] bytes) {
        try {
            // Written to the session's control output, so data shares one stream with the reply
            // lines and has to fall between the 150 and 226 lines.
            out.write(bytes);
            out.flush();
            return true;
        } catch (IOException e) {
            Logs.i("Couldn't write bt data: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void closeDataSocket() {
        dataOpen = false;
    }
}
