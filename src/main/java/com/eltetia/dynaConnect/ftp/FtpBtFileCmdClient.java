/*
 * Opens its own RFCOMM connection for file downloads, announces a successful login with a
 * broadcast, and fetches one file per download call through a framed RETR transfer. Closing it
 * leaves the shared Bluetooth state untouched. download is synchronized on the same lock as
 * command, so its reply, data and 226 line are not interleaved with other commands.
 */
package com.eltetia.dynaConnect.ftp;

import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.ftp.wifi.ftpclient.io.Util;
import com.eltetia.dynaConnect.util.Logs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bluetooth file client: one connection per download, as the Wi-Fi file client (type 1).
 */
public class FtpBtFileCmdClient extends FtpBtClient {

    public FtpBtFileCmdClient(String uuid) {
        super(uuid);
    }

    /**
     * Once logged in, File_FtpClientResult (command 1) starts the download of the queue head.
     */
    @Override
    public void openConnect() throws IOException {
        super.openConnect();
        MessageData messageData = new MessageData();
        messageData.setCmd("File_FtpClientResult");
        messageData.setCommand(1L);
        // Sent only after the login succeeds; if super.openConnect fails it throws first and no
        // message goes out.
        FtpClient.sendReceiverMessage(messageData);
    }

    /**
     * Closes only this file connection; the Bluetooth link stays up.
     */
    @Override
    public void closeConnect() {
        closeSocket();
    }

    public synchronized boolean download(FilesBean files, String localPath) throws IOException {
        File local = new File(localPath + "/" + files.getName());
        // Canonical paths resolve ".." and links, so a name such as "../x" that lands outside
        // localPath is refused before any file is created.
        if (!local.getCanonicalPath().startsWith(new File(localPath).getCanonicalPath() + File.separator)) {
            throw new IOException("invalid file name: " + files.getName());
        }
        Logs.d("localFile.getPath:" + local.getPath());
        InputStream data = openData("RETR " + files.getPath());
        // Opened only after the 150 reply, so a refused RETR throws before a local file exists.
        OutputStream os = new FileOutputStream(local);
        long total;
        // The folder name picks the copy mode: a path containing PCThumbnail gets the thumbnail
        // copy, any other path the file copy.
        if (localPath.contains("PCThumbnail")) {
            //缩略图
            total = Util.copyStreamThumbnail(data, os, 0, files.getSize(), null, files, 0);
        } else {
            //文件
            total = Util.copyStream(data, os, 0, files.getSize(), null, files, 1);
        }
        os.close();
        // A cancelled copy leaves the rest of the frame unread; it is skipped before the 226 line.
        byte[] rest = new byte[1024];
        // Drains the frame up to its byte count, so the next readLine sees the 226 line and not
        // leftover file data.
        while (data.read(rest) != -1) {
        }
        // True only if the copy gave a total of zero or more and the transfer ended with 226.
        return total >= 0 && readLine().startsWith("226");
    }
}
