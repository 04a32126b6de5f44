/*
 * Adds only a session type tag to the Wi-Fi data socket class; SessionThread logs it when a
 * session starts.
 */
package com.eltetia.dynaConnect.ftp.bt.ftpserver.server;

/**
 * The data channel of a Bluetooth session. There is no PASV port: a transfer is framed on the
 * session's own socket ("150 <byte count>", the bytes, "226").
 */
public class LocalDataSocket extends com.eltetia.dynaConnect.ftp.wifi.ftpserver.server.LocalDataSocket {
    /** 1 for FtpBtService sessions, 2 for FtpBtFileCmdService sessions. */
    int type;

    /**
     * Must be set before the SessionThread is built, because the SessionThread constructor reads
     * it.
     */
    public void setType(int type) {
        this.type = type;
    }
}
