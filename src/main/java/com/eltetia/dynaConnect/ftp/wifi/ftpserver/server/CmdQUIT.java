/*
 * Handles FTP QUIT: sends the 221 reply first, then closes the session socket, ending the
 * connection.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import com.eltetia.dynaConnect.util.Logs;

public class CmdQUIT extends FtpCmd implements Runnable {
	public CmdQUIT(SessionThread sessionThread, String input) {
		super(sessionThread);
	}

	public void run() {
		Logs.d("QUIT executing");
		sessionThread.writeString("221 Goodbye\r\n");
		sessionThread.closeSocket();
	}
}
