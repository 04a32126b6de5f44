/*
 * Base for the server's listing commands: subclasses turn one File into a line, listDirectory
 * gathers those lines, and sendListing writes them out. Both helpers return an error reply string
 * on failure and null on success, leaving the caller to write the error. sendListing needs the
 * data socket to be open already and closes it itself on both success and failure.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import java.io.File;
import java.nio.charset.StandardCharsets;

/** Builds "ls -l" lines and sends a listing: 150 on the control connection, the data, then 226. */
public abstract class CmdAbstractListing extends FtpCmd {

    /**
     * input is ignored; only the session is kept.
     */
    public CmdAbstractListing(SessionThread sessionThread, String input) {
        super(sessionThread);
    }

    /**
     * Returns one line including its line ending, or null to leave the entry out.
     */
    protected abstract String makeLsString(File file);

    /** Appends one line per entry of dir; returns an error reply or null. */
    public String listDirectory(StringBuilder response, File dir) {
        File[] entries = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read.
        if (entries == null) {
            return "500 Couldn't list directory. Check config and mount status.\r\n";
        }
        // Entries come in File.listFiles order, which is not sorted.
        for (File entry : entries) {
            String line = makeLsString(entry);
            if (line != null) {
                response.append(line);
            }
        }
        return null;
    }

    /** Sends listing over the data connection opened before; returns an error reply or null. */
    protected String sendListing(String listing) {
        // Encoded before sending, so the 150 count is in bytes, not characters: "é\r\n" is 4 bytes
        // but 3 characters.
        byte[] bytes = listing.getBytes(StandardCharsets.UTF_8);
        if (!sessionThread.isDataSocketOpen()) {
            return "425 Error opening data socket\r\n";
        }
        // The byte count is what a Bluetooth peer needs to frame the data; FTP clients ignore it
        sessionThread.writeString("150 " + bytes.length + "\r\n");
        if (!sessionThread.sendViaDataSocket(bytes)) {
            // The data socket is closed on failure too, before the error is returned.
            sessionThread.closeDataSocket();
            return "426 Data socket or network error\r\n";
        }
        sessionThread.closeDataSocket();
        sessionThread.writeString("226 Data transmission OK\r\n");
        return null;
    }
}
