/*
 * Wraps a commons-net FTPFile parsed from a PC listing line and splits its name at the first tab
 * into a display name and a thumbnail path. Size, kind and timestamp come from the wrapped entry.
 * The timestamp is also offered as a yyyyMMddHHmm number and as a display string, both formatted
 * with Locale.US. FtpBtClient builds entries through parse, and the Wi-Fi FTPClient through the
 * constructor.
 */
package com.eltetia.dynaConnect.ftp;

import org.apache.commons.net.ftp.parser.UnixFTPEntryParser;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * One entry of a PC listing, parsed from a unix "ls -l" line by commons-net. For an image the PC
 * appends a tab and the PC path of its thumbnail to the line; that part is the thumbnail and not
 * part of the name.
 */
public class FTPFile {
    private final org.apache.commons.net.ftp.FTPFile file;
    private final String name;
    private final String thumbnail;

    public FTPFile(org.apache.commons.net.ftp.FTPFile file) {
        this.file = file;
        String raw = file.getName();
        // Only the first tab splits the name: "a.jpg\t/x/a.jpg" gives the name "a.jpg" and the
        // thumbnail "/x/a.jpg", and any later tabs stay in the thumbnail.
        int tab = raw.indexOf('\t');
        name = tab < 0 ? raw : raw.substring(0, tab);
        thumbnail = tab < 0 ? null : raw.substring(tab + 1);
    }

    /** Parses one listing line; null when it is no "ls -l" line. */
    public static FTPFile parse(String line) {
        // A new parser for each line; parseFTPEntry returns null for any line that does not match
        // its format.
        org.apache.commons.net.ftp.FTPFile file = new UnixFTPEntryParser().parseFTPEntry(line);
        return file == null ? null : new FTPFile(file);
    }

    public String getName() {
        return name;
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public long getSize() {
        return file.getSize();
    }

    public Calendar getTimestamp() {
        return file.getTimestamp();
    }

    /** The time as yyyyMMddHHmm digits, e.g. 202401311205. */
    public long getTimeLong() {
        // The digits run from year down to minute, so a larger number is a later time:
        // 202401311205 is later than 202401302359.
        return Long.parseLong(format("yyyyMMddHHmm"));
    }

    public String getTimeStr() {
        return format("yyyy-MM-dd HH:mm");
    }

    /** The PC path of the thumbnail, or null when the PC sent none. */
    public String getThumbnail() {
        return thumbnail;
    }

    public String newGetType(FTPFile ftpFile) {
        // Uses the given entry, not this one; only the name's extension matters, and the File is
        // never opened.
        return FileManager.newGetType(new File(ftpFile.getName()));
    }

    private String format(String pattern) {
        // A formatter is built per call, so no SimpleDateFormat instance is shared between
        // threads; the device's default time zone applies.
        return new SimpleDateFormat(pattern, Locale.US).format(file.getTimestamp().getTime());
    }

    @Override
    public String toString() {
        return name;
    }
}
