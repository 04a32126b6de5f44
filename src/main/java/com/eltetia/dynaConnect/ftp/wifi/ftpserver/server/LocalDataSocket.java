/*
 * Manages the single listening socket of a session's passive mode. onPasv opens it, and onTransfer
 * accepts one data connection and then closes the listener. Because the listener is gone after
 * each transfer, every transfer needs its own PASV first.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import com.eltetia.dynaConnect.util.Logs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** The passive-mode data connection of one session: PASV listens, the transfer accepts. */
public class LocalDataSocket {
    private ServerSocket server;

    /** Listens on a free port of address; returns the port, or 0 on failure. */
    public int onPasv(InetAddress address) {
        // A repeated PASV drops the earlier listener rather than leaving it open.
        close();
        try {
            // Port 0 lets the system pick a free port. The backlog of 1 fits the single expected
            // connection, and the socket listens only on the given address.
            server = new ServerSocket(0, 1, address);
            return server.getLocalPort();
        } catch (IOException e) {
            Logs.e("Data socket creation error: " + e.getMessage());
            return 0;
        }
    }

    /** Waits for the client's data connection after PASV; null when there was no PASV. */
    public Socket onTransfer() {
        if (server == null) {
            Logs.i("PASV was not sent before the transfer");
            return null;
        }
        try {
            // This blocks the calling session thread until the client connects, and the finally
            // block closes the listener in both outcomes.
            return server.accept();
        } catch (IOException e) {
            Logs.i("Exception accepting PASV socket: " + e.getMessage());
            return null;
        } finally {
            close();
        }
    }

    public void close() {
        if (server != null) {
            try {
                server.close();
            } catch (IOException ignored) {
            }
            server = null;
        }
    }
}
