/*
 * File-system helpers: making folders, mapping paths to MIME types, resolving shared content URIs
 * to file paths, formatting sizes and deleting folder trees. getPath is the involved one. It tries
 * the scheme first, then this app's provider authority, then the system document providers, and
 * last the _data column through getDataColumn. It returns null at whichever step cannot produce a
 * path. No state is kept between calls.
 */
package com.eltetia.dynaConnect.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.eltetia.dynaConnect.app.Config;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtil {

    /** Makes the folder (and its parents) when missing and returns its path. */
    public static String getDownLoadFilePath(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // The result of mkdirs is ignored, so the path comes back even when the folder could
            // not be made.
            dir.mkdirs();
        }
        return path;
    }

    /** Makes the image thumbnail folder when missing; true when it is there to write into. */
    public static boolean getThumbnailFilePath() {
        File dir = new File(Config.THUMBNAIL);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The result of mkdirs is false when the folder already exists, so isDirectory gives the
        // real answer. It is also false when a plain file has that name.
        return dir.isDirectory();
    }

    /** MIME type by the file's extension, or the any-type pattern when unknown. */
    public static String getMimeType(String path) {
        String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString());
        if (TextUtils.isEmpty(ext) && path.lastIndexOf(".") >= 0) {
            ext = path.substring(path.lastIndexOf(".") + 1);
        }
        // Lower-cased before lookup, so "REPORT.PDF" finds the same type as "report.pdf".
        String type = TextUtils.isEmpty(ext) ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
        return type == null ? "*/*" : type;
    }

    /**
     * File path of a shared URI: file:// as is, this app's FileProvider URIs
     * (content://&lt;package&gt;.provider/&lt;name&gt;/&lt;path&gt;) under external storage, document URIs of
     * external storage, downloads and media, and other content URIs through their _data column.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // root is the primary external storage; the provider and external-storage branches build
        // their paths under it.
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        if ((context.getPackageName() + ".provider").equals(uri.getAuthority())) {
            String p = uri.getPath();
            // Searching from index 1 skips the leading slash. A path with no second slash gives -1
            // and so null.
            int i = p == null ? -1 : p.indexOf('/', 1);
            return i < 0 ? null : root + p.substring(i);
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            // A limit of 2 keeps later colons in the second part: "primary:a:b.txt" gives
            // "primary" and "a:b.txt".
            String[] split = id.split(":", 2);
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    // Only the primary volume is resolved; ids of other volumes give null.
                    return "primary".equalsIgnoreCase(split[0]) && split.length > 1 ? root + "/" + split[1] : null;
                case "com.android.providers.downloads.documents":
                    if (id.startsWith("raw:")) {
                        // A "raw:" id carries the file path itself after its 4-char prefix.
                        return id.substring(4);
                    }
                    try {
                        // A non-numeric id makes parseLong throw, and the catch turns that into
                        // null.
                        return getDataColumn(context, ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id)), null, null);
                    } catch (Exception e) {
                        return null;
                    }
                case "com.android.providers.media.documents":
                    // The type before the colon picks the MediaStore table; any other type uses
                    // the external Files table.
                    Uri contentUri = "image".equals(split[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            : "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Files.getContentUri("external");
                    // The last part is the row id. For an id with no colon it is the whole id.
                    return getDataColumn(context, contentUri, "_id=?", new String[]{split[split.length - 1]});
            }
            // Document URIs of any other provider give null without a query.
            return null;
        }
        // Any other content URI is queried for its _data column; a provider without that column
        // leads to null.
        return getDataColumn(context, uri, null, null);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] args) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, args, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndexOrThrow throws when the column is absent, and the catch below
                // turns that into null.
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** Size for display: B, KB, MB or GB with up to two decimals, e.g. 1.5MB. */
    public static String fileSize(long size) {
        DecimalFormat df = new DecimalFormat("#.##");
        // 1023 gives "1023B", 1536 gives "1.5KB" and 1048576 gives "1MB", since "#.##" drops
        // trailing zeros. Negative sizes fall into the bytes branch unchanged.
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024L * 1024) {
            return df.format(size / 1024.0) + "KB";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / 1024.0 / 1024) + "MB";
        }
        return df.format(size / 1024.0 / 1024 / 1024) + "GB";
    }

    /** Deletes the folder with everything in it. */
    public static boolean deleteDirectory(String path) {
        File dir = new File(path);
        // listFiles is null for a missing path or a plain file. Those skip straight to the final
        // delete, which also removes a plain file.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    // Results of the inner deletes are ignored. If anything stays inside, the
                    // final delete of the folder returns false.
                    deleteDirectory(f.getPath());
                } else {
                    f.delete();
                }
            }
        }
        return dir.delete();
    }

    public static boolean isExists(String path) {
        return new File(path).exists();
    }
}
