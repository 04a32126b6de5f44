/*
 * Answers the FTP PWD command with a 257 reply holding the session's working directory, shown
 * relative to the chroot directory. If a path cannot be resolved, the session socket is closed
 * instead.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import com.eltetia.dynaConnect.util.Logs;

import java.io.File;
import java.io.IOException;

public class CmdPWD extends FtpCmd implements Runnable {
	public CmdPWD(SessionThread sessionThread, String input) {
		super(sessionThread);
	}

	public void run() {
		Logs.d("PWD executing");

		try {
			String pwd = sessionThread.getWorkingDir().getCanonicalPath();

			// Strip the chroot prefix so the client sees a path relative to it
			File chrootdir = sessionThread.getChrootDir();
			// Assumes the working directory lies inside the chroot. For example, chroot /sdcard
			// and working dir /sdcard/Music give /Music.
			if (chrootdir != null)
				pwd = pwd.substring(chrootdir.getCanonicalPath().length());

			// When the working directory is the chroot itself, the stripped path is empty, so root
			// is reported.
			if (pwd.length() == 0)
				pwd = "/";
			sessionThread.writeString("257 \"" + pwd + "\"\r\n");
		}
		catch (IOException e) {
			Logs.e("PWD canonicalize");
			sessionThread.closeSocket();
		}
		Logs.d("PWD complete");
	}
}
