/*
 * Handles PASV by asking the session to open a listening data port.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

/** Opens the passive data port and tells it as 227 (h1,h2,h3,h4,p1,p2). */
public class CmdPASV extends FtpCmd {

    public CmdPASV(SessionThread sessionThread, String input) {
        super(sessionThread);
    }

    @Override
    public void run() {
        int port = sessionThread.onPasv();
        // onPasv gives 0 only when the ServerSocket could not be created.
        if (port == 0) {
            sessionThread.writeString("502 Couldn't open a port\r\n");
            return;
        }
        String host = sessionThread.getLocalAddress().getHostAddress().replace('.', ',');
        sessionThread.writeString("227 Entering Passive Mode (" + host + "," + (port >> 8) + "," + (port & 0xff) + ")\r\n");
    }
}
