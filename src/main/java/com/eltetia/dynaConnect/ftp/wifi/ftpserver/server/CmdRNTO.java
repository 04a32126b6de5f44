/*
 * Completes an FTP rename. The RNTO argument is resolved against the session's chroot and working
 * directory, and the source file stored by the earlier RNFR is moved to it. Before KitKat the move
 * goes through a unique temporary name in the working directory; on later releases it is handed to
 * FileUtil's folder or file move. Exactly one 250 or 550 reply is written, and the stored source
 * is cleared afterwards.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import android.os.Build;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.ftp.wifi.ftpserver.utils.FileUtil;
import com.eltetia.dynaConnect.util.Logs;

import java.io.File;
import java.io.IOException;

public class CmdRNTO extends FtpCmd implements Runnable {
	protected String input;

	public CmdRNTO(SessionThread sessionThread, String input) {
		super(sessionThread);
		this.input = input;
	}

	public void run() {
		Logs.d("RNTO executing");
		String param = getParameter(input);
		File toFile = inputPathToChrootedFile(sessionThread.getChrootDir(), sessionThread.getWorkingDir(), param);
		Logs.d("RNTO to file: " + toFile.getPath());

		// Starts as the generic failure. Each branch swaps in a more specific message, or sets it
		// to null on success, which selects the 250 reply.
		String errString = "550 Error during rename operation\r\n";
		if (violatesChroot(toFile)) {
			errString = "550 Invalid name or chroot violation\r\n";
		} else {
			File file = sessionThread.getRenameFrom();
			if (file == null) {
				errString = "550 Rename error, maybe RNFR not sent\r\n";
			} else {
				Logs.d("RNTO from file: " + file.getPath());

				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
					try {
						// createTempFile reserves a name not already used in the working
						// directory, so the first rename cannot collide with an existing entry.
						File temp = File.createTempFile("temp_" + file.getName(), null, sessionThread.getWorkingDir());
						if (file.isDirectory()) {
							// Only the unique path is needed; remove the created file so a directory can take its place
							String path = temp.getPath();
							temp.delete();
							temp = new File(path);
						}
						// Rename in two steps through the temporary name
						if (file.renameTo(temp)) {
							file.delete();
							if (temp.renameTo(toFile)) {
								errString = null;
							}
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					boolean renamed;
					if (file.isDirectory()) {
						renamed = FileUtil.renameFolder(file, toFile, DynaApp.getApp());
					} else {
						renamed = FileUtil.moveFile(file, toFile, DynaApp.getApp());
					}
					if (renamed) {
						errString = null;
					}
				}
			}
		}
		if (errString != null) {
			sessionThread.writeString(errString);
			Logs.d("RNFR failed: " + errString.trim());
		} else {
			sessionThread.writeString("250 rename successful\r\n");
		}
		// Cleared on success and failure alike, so a later RNTO without a new RNFR gets the "maybe
		// RNFR not sent" reply.
		sessionThread.setRenameFrom(null);
		Logs.d("RNTO finished");
	}
}
