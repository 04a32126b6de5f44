package com.eltetia.dynaConnect.ftp.wifi.ftpclient.io;

import java.util.EventListener;

public interface CopyStreamListener extends EventListener
{
	
	/**
	 * Receives the running total, the bytes of the latest step and the stream size as the caller
	 * passed it. Util calls this with a count of 1 for single-byte reads.
	 */
	public void bytesTransferred(long totalBytesTransferred,
			int bytesTransferred, long streamSize);

	/**
	 * This method is invoked by the CopyStream instance when bytes have been
	 * read.
	 * 
	 * @param event
	 *            The CopyStreamEvent fired by the CopyStream.
	 */
	public void bytesTransferred(CopyStreamEvent event);
}
