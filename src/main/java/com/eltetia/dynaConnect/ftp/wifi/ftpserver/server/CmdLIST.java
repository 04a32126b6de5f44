package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.ftp.FileManager;
import com.eltetia.dynaConnect.util.Logs;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Handles LIST. The parameter is either a media keyword (IMAGE, VIDEO, MUSIC, DOCUMENT),
 * optionally followed by a numeric category, or a path relative to the working directory.
 */
public class CmdLIST extends CmdAbstractListing implements Runnable {
    private final String input;

    public CmdLIST(SessionThread sessionThread, String input) {
        super(sessionThread, input);
        this.input = input;
    }

    // 180 days in milliseconds
    public static final long MS_IN_SIX_MONTHS = 15552000000L;

    @Override
    public void run() {
        String errString = null;

        String param = getParameter(input);
        Logs.d("LIST parameter: " + param);

        // Category stays 0 unless there are exactly two space-separated tokens and the second is
        // a number, as in "IMAGE 2"; a path such as "My Docs" keeps category 0.
        int category = 0;
        String[] strings = param.split(" ");
        if (strings.length == 2 && strings[1].matches("\\d{1,9}"))
            category = Integer.parseInt(strings[1]);
        Logs.d("strings:" + strings.length);
        // Open the data socket
        if (sessionThread.openDataSocket()) {
            Logs.d("LIST/NLST done making socket");
        } else {
            sessionThread.closeDataSocket();
            Logs.d("425 Error opening data socket\r\n");
        }

        FileManager fileManager = FileManager.getInstance(DynaApp.getApp());
        if (strings[0].equals("IMAGE")) {
            errString = sendListing(fileManager.getImage(category));
        } else if (strings[0].equals("VIDEO")) {
            errString = sendListing(fileManager.getVideo(category));
        } else if (strings[0].equals("MUSIC")) {
            errString = sendListing(fileManager.getMusic());
        } else if (strings[0].equals("DOCUMENT")) {
            errString = sendListing(fileManager.getFile());
        } else {
            String file = param;
            if (file.equals("STORAGE")) {
                // STORAGE becomes a dashed token, so the loop below treats it like an option flag.
                file = "-1";
            }
            // Repeats because several leading option flags may precede the name.
            while (file.startsWith("-")) {
                Logs.d("LIST is skipping dashed arg " + file);
                file = getParameter(file);
            }

            File listFile = null;
            if (file.equals("")) { // Default to all files in the current dir
                listFile = sessionThread.getWorkingDir();
            } else if (file.contains("*")) {
                // Request for all .abc files in this directory. We don't
                // support
                // wildcards at all.
                errString = "550 LIST does not support wildcards\r\n";
            } else {
                // Request for a single specific item.
                listFile = new File(sessionThread.getWorkingDir(), file);
                // Targets outside the chroot are rejected before any filesystem query.
                if (violatesChroot(listFile)) {
                    errString = "450 Listing target violates chroot\r\n";
                    listFile = null;
                }
            }

            if (listFile != null) {
                // Check if this is a directory and list it if so
                if (listFile.isDirectory()) {
                    // Make a listing for everything in this directory, and send
                    // it.
                    StringBuilder lines = new StringBuilder();
                    errString = listDirectory(lines, listFile);
                    if (errString == null) {
                        // Sent only when the directory was read without error.
                        errString = sendListing(lines.toString());
                    }
                } else {
                    Logs.d("path:" + listFile.getPath());
                    String line = makeLsString(listFile);
                    if (line == null) {
                        errString = "450 Couldn't list that file\r\n";
                    } else {
                        errString = sendListing(line);
                    }
                }
            }
        }

        // Errors go to the control connection. The data socket is closed on every path, success or
        // failure.
        if (errString != null) {
            sessionThread.writeString(errString);
            Logs.d("LIST failed with: " + errString);
        } else {
            Logs.d("LIST completed OK");
        }
        sessionThread.closeDataSocket();
    }

    /**
     * Creates the string which is one line of a directory listing, describing the
     * passed file or directory.
     * <p/>
     * If the passed file does not exist, returns null.
     */
    @Override
    protected String makeLsString(File file) {
        String lastNamePart;
        StringBuilder ret = new StringBuilder();

        if (!file.exists()) {
            // This is bad. This should be caught at directory list time.
            Logs.i("makeLsString had nonexistent file");
            return null;
        }

        lastNamePart = file.getName();
        Logs.d("lastNamePart:" + lastNamePart);


        // Permission and owner columns, depending on the file type
        if (file.isDirectory()) {
            ret.append("drwxr-xr-x 1 owner group");
        } else {
            ret.append("-rw-r--r-- 1 owner group");
        }

        // Right-justify file.length() in a 13 char field
        String fileLenString = Long.toString(file.length());
        // Example: length 1234 has 4 digits, so 9 spaces are added. Lengths of 13 or more digits
        // get no padding.
        for (int lenDiff = 13 - fileLenString.length(); lenDiff > 0; --lenDiff) {
            ret.append(' ');
        }
        ret.append(fileLenString);
        long fileTime = file.lastModified();
        SimpleDateFormat fileDate;
        // Like ls, files modified within about six months show a time, and older ones show the
        // year. Future timestamps give a negative difference, so they also show a time.
        if ((System.currentTimeMillis() - fileTime) < MS_IN_SIX_MONTHS) {
            // Locale.US keeps English month abbreviations whatever the device locale.
            fileDate = new SimpleDateFormat(" MMM dd HH:mm ", Locale.US);
        } else {
            fileDate = new SimpleDateFormat(" MMM dd  yyyy ", Locale.US);
        }

        ret.append(fileDate.format(new Date(file.lastModified())));
        ret.append(lastNamePart);

        ret.append("\r\n");
        return ret.toString();
    }
}
