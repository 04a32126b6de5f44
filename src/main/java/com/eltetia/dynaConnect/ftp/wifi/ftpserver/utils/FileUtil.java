/*
 * Renames files and folders with File.renameTo, then asks Android's MediaScannerConnection to scan
 * both the vanished and the new paths. The scan lets the media store drop the old entries and add
 * the new ones. For a folder, addPaths walks the renamed tree and pairs each file with the path it
 * had before. Nothing is scanned when the rename fails.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.utils;

import android.media.MediaScannerConnection;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.util.Logs;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Renames for the phone's FTP server. The media store is told of the old and the new paths, so
 * the media listings (LIST IMAGE, VIDEO, ...) show the new names.
 */
public class FileUtil {

    /** Returns false when the rename failed. */
    public static boolean renameFolder(File from, File to, DynaApp app) {
        // renameTo reports failure only through its result and does not throw.
        if (!from.renameTo(to)) {
            Logs.d("renameFolder failed: " + from.getPath());
            return false;
        }
        List<String> paths = new ArrayList<>();
        // The walk runs on to because from no longer exists after the rename.
        addPaths(to, from.getPath(), to.getPath(), paths);
        MediaScannerConnection.scanFile(app, paths.toArray(new String[0]), null, null);
        return true;
    }

    /** Returns false when the move failed. */
    public static boolean moveFile(File from, File to, DynaApp app) {
        if (!from.renameTo(to)) {
            Logs.d("moveFile failed: " + from.getPath());
            return false;
        }
        MediaScannerConnection.scanFile(app, new String[]{from.getPath(), to.getPath()}, null, null);
        return true;
    }

    /** Adds each file under dir with its path before the rename. */
    private static void addPaths(File dir, String oldRoot, String newRoot, List<String> paths) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Only files are added; folders are walked into but not scanned themselves.
            if (file.isDirectory()) {
                addPaths(file, oldRoot, newRoot, paths);
            } else {
                paths.add(file.getPath());
                // This swaps the new prefix for the old one: with newRoot /a/New and oldRoot
                // /a/Old, /a/New/x.jpg also yields /a/Old/x.jpg.
                paths.add(oldRoot + file.getPath().substring(newRoot.length()));
            }
        }
    }
}
