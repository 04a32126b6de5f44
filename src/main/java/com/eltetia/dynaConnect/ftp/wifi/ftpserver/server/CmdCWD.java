/*
 * Handles CWD. It resolves the argument against the chroot or the working directory and moves the
 * session's working directory only when the result stays inside the chroot and is an existing
 * directory. Otherwise the old working directory stays in force.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import java.io.File;

public class CmdCWD extends FtpCmd {
    private final String input;

    public CmdCWD(SessionThread sessionThread, String input) {
        super(sessionThread);
        this.input = input;
    }

    @Override
    public void run() {
        File dir = inputPathToChrootedFile(sessionThread.getChrootDir(), sessionThread.getWorkingDir(), getParameter(input));
        if (violatesChroot(dir) || !dir.isDirectory()) {
            sessionThread.writeString("550 Can't CWD to invalid directory\r\n");
        } else {
            sessionThread.setWorkingDir(dir);
            sessionThread.writeString("250 CWD successful\r\n");
        }
    }
}
