/*
 * Base of the FTP command handlers, each holding the session it acts on. The static helpers first
 * cut the parameter out of the raw command line and then turn it into a File. violatesChroot
 * checks that File against the session's root before a command touches the disk.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import com.eltetia.dynaConnect.util.Logs;

import java.io.File;
import java.io.IOException;

/**
 * One FTP command of a session. Each takes the whole command line and runs on the session's
 * thread.
 */
public abstract class FtpCmd implements Runnable {
    protected SessionThread sessionThread;

    public FtpCmd(SessionThread sessionThread) {
        this.sessionThread = sessionThread;
    }

    /** What follows the first space, without trailing white space; "" when there is none. */
    public static String getParameter(String input) {
        int space = input.indexOf(' ');
        if (space == -1) {
            return "";
        }
        // Only the trailing run of white space is removed, so spaces inside the argument are kept:
        // "CWD my dir  " gives "my dir".
        return input.substring(space + 1).replaceAll("\\s+$", "");
    }

    /** An absolute parameter is taken from the chroot, a relative one from the working dir. */
    public static File inputPathToChrootedFile(File chrootDir, File workingDir, String param) {
        if (param.startsWith("/")) {
            // new File(parent, "/x") joins the two paths, so "/photos" lands under the chroot
            // rather than at the file-system root.
            return new File(chrootDir, param);
        }
        return new File(workingDir, param);
    }

    /** True when file lies outside the chroot (after resolving "..") or cannot be resolved. */
    public boolean violatesChroot(File file) {
        try {
            String chroot = sessionThread.getChrootDir().getCanonicalPath();
            String path = file.getCanonicalPath();
            // The separator in the check stops a sibling such as /sdcard/ftp2 from passing as
            // inside /sdcard/ftp.
            return !(path.equals(chroot) || path.startsWith(chroot + File.separator));
        } catch (IOException e) {
            Logs.i("Path canonicalization problem");
            return true;
        }
    }
}
