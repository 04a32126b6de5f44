/*
 * Answers the FTP NOOP command by writing a fixed "200" success reply to the session, ignoring any
 * argument text.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

public class CmdNOOP extends FtpCmd implements Runnable {
    public final static String message = "TEMPLATE!!";

    public CmdNOOP(SessionThread sessionThread, String input) {
        super(sessionThread);
    }

    @Override
    public void run() {
        sessionThread.writeString("200 NOOP ok\r\n");
    }
}
