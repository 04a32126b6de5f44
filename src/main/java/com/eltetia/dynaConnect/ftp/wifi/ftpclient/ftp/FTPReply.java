/*
 * Static-only helper that forwards reply-code checks to commons-net; it cannot be instantiated.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpclient.ftp;

public final class FTPReply {
    private FTPReply() {
    }

    /** True for 2xx replies. */
    public static boolean isPositiveCompletion(int reply) {
        // For example, 226 gives true and 550 gives false.
        return org.apache.commons.net.ftp.FTPReply.isPositiveCompletion(reply);
    }
}
