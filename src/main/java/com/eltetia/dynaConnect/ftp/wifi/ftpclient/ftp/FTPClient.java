/*
 * Wraps a commons-net FTPClient behind the app's own API, passing most calls straight through and
 * turning listings into the app's FTPFile. Downloads and uploads take the raw data stream from
 * commons-net, copy it with io/Util, close it and then finish the command with
 * completePendingCommand. connect also returns the control socket, so callers can reach that
 * socket directly.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpclient.ftp;

import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.ftp.FTPFile;
import com.eltetia.dynaConnect.ftp.wifi.ftpclient.io.Util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The app's FTP client on commons-net. Transfers go through io/Util, which broadcasts the progress
 * and stops on a cancel.
 */
public class FTPClient {
    /**
     * One commons-net client per instance; it holds the connection and login state across calls.
     */
    private final Client client = new Client();

    /** Opens up the control socket, which commons-net keeps to itself. */
    private static class Client extends org.apache.commons.net.ftp.FTPClient {
        Socket socket() {
            // _socket_ is the protected field in which commons-net keeps the control socket.
            return _socket_;
        }
    }

    public void setControlEncoding(String encoding) {
        client.setControlEncoding(encoding);
    }

    public Socket connect(String host, int port) throws IOException {
        client.connect(host, port);
        // Read after connect has returned, when the field holds the open control socket.
        return client.socket();
    }

    public int getReplyCode() {
        return client.getReplyCode();
    }

    public void disconnect() throws IOException {
        client.disconnect();
    }

    public boolean login(String user, String password) throws IOException {
        return client.login(user, password);
    }

    public String getSystemType() throws IOException {
        return client.getSystemType();
    }

    public void configure(FTPClientConfig config) {
        client.configure(config);
    }

    public void enterLocalPassiveMode() {
        client.enterLocalPassiveMode();
    }

    public boolean setFileType(int fileType) throws IOException {
        return client.setFileType(fileType);
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    public FTPFile[] listFiles(String path) throws IOException {
        // Each commons-net entry is wrapped, so thumbnail paths after a tab are split off by the
        // app's FTPFile.
        org.apache.commons.net.ftp.FTPFile[] files = client.listFiles(path);
        FTPFile[] result = new FTPFile[files.length];
        for (int i = 0; i < files.length; i++) {
            result[i] = new FTPFile(files[i]);
        }
        return result;
    }

    /**
     * Downloads files.getPath() into out; type 0 is a thumbnail, 1 a file. A cancelled download
     * still counts as done: only a refused or broken transfer gives false.
     */
    public boolean retrieveFile(FilesBean files, OutputStream out, int type) throws IOException {
        InputStream in = client.retrieveFileStream(files.getPath());
        // A null stream means the server did not start the transfer; no completePendingCommand is
        // sent in that case.
        if (in == null) {
            return false;
        }
        long copied = type == 0
                ? Util.copyStreamThumbnail(in, out, client.getBufferSize(), files.getSize(), null, files, type)
                : Util.copyStream(in, out, client.getBufferSize(), files.getSize(), null, files, type);
        // The data stream has to be closed before completePendingCommand, which then reads the
        // transfer's final reply.
        in.close();
        // The result is not checked, so a failing final reply does not change the value returned.
        client.completePendingCommand();
        return copied != -1;
    }

    /** Uploads in under files.getName(), with progress as type 2 (to the PC). */
    public boolean storeFile(FilesBean files, InputStream in) throws IOException {
        // Stores under the bare name, in the server's current directory.
        OutputStream out = client.storeFileStream(files.getName());
        if (out == null) {
            return false;
        }
        long copied = Util.copyStream(in, out, client.getBufferSize(), files.getSize(), null, files, 2);
        out.close();
        // Both the server's final reply and the copy must succeed for true.
        return client.completePendingCommand() && copied != -1;
    }

    public boolean sendSiteCommand(String arguments) throws IOException {
        // Sends SITE with the given argument; commons-net gives true on a 2xx reply.
        return client.sendSiteCommand(arguments);
    }
}
