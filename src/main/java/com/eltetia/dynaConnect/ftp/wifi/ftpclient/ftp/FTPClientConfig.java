/*
 * Passes a system key, such as commons-net's UNIX key, straight to commons-net.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpclient.ftp;

/** The server's system type, which picks the listing parser. */
public class FTPClientConfig extends org.apache.commons.net.ftp.FTPClientConfig {
    public FTPClientConfig(String systemKey) {
        super(systemKey);
    }
}
