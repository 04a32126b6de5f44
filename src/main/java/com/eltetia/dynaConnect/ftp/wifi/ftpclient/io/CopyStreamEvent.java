package com.eltetia.dynaConnect.ftp.wifi.ftpclient.io;

/**
 * Event of CopyStreamListener.bytesTransferred(CopyStreamEvent). Util reports progress through
 * the counting variant only, so no event is ever built.
 */
public class CopyStreamEvent {
}
