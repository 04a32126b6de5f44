/*
 * Handles RNFR, the first half of a rename. The source is resolved and checked against the chroot,
 * then kept in the session's renameFrom until the next command reads it.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import java.io.File;

/** Notes the file that the following RNTO renames. */
public class CmdRNFR extends FtpCmd {
    private final String input;

    public CmdRNFR(SessionThread sessionThread, String input) {
        super(sessionThread);
        this.input = input;
    }

    @Override
    public void run() {
        File file = inputPathToChrootedFile(sessionThread.getChrootDir(), sessionThread.getWorkingDir(), getParameter(input));
        if (violatesChroot(file) || !file.exists()) {
            // Clearing it on failure means getRenameFrom no longer returns a file noted by an
            // earlier, successful RNFR.
            sessionThread.setRenameFrom(null);
            sessionThread.writeString("450 Cannot rename nonexistent file\r\n");
        } else {
            sessionThread.setRenameFrom(file);
            sessionThread.writeString("350 Filename noted, now send RNTO\r\n");
        }
    }
}
