/*
 * Wraps an IOException raised during a stream copy, keeping it as the cause and recording how many
 * bytes were transferred before the failure.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpclient.io;

import java.io.IOException;

public class CopyStreamException extends IOException
{
	private static final long serialVersionUID = -2602899129433221532L;
	private final long totalBytesTransferred;

	public CopyStreamException(String message, long totalBytesTransferred, IOException e)
	{
		super(message);
		initCause(e);
		this.totalBytesTransferred = totalBytesTransferred;
	}

	public long getTotalBytesTransferred()
	{
		return totalBytesTransferred;
	}

	public IOException getIOException()
	{
		// The cast holds because the constructor only stores an IOException as the cause; it
		// returns null if null was passed.
		return (IOException) getCause();
	}

}
