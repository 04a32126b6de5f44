/*
 * Writes text to a wrapped stream, adding a CR before each LF that does not already follow a CR.
 * All write variants funnel through write(int), so the CR flag carries across calls.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpclient.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that converts bare LF line endings to CR LF.
 */
public final class ToNetASCIIOutputStream extends FilterOutputStream
{

	/**
	 * Set only after a CR is written, so an LF right after it gets no second CR.
	 */
	private boolean __lastWasCR;

	public ToNetASCIIOutputStream(OutputStream output)
	{
		super(output);
		this.__lastWasCR = false;
	}

	@Override
	public synchronized void write(int ch) throws IOException
	{
		switch (ch)
		{
		case '\r':
			__lastWasCR = true;
			out.write('\r');
			return;
		// Falls through to default on purpose, so the LF itself is written and the flag is reset.
		// "a\n" becomes "a\r\n", while "\r\n" passes through unchanged.
		case '\n':
			if (!__lastWasCR)
				out.write('\r');

		default:
			__lastWasCR = false;
			out.write(ch);
			return;
		}
	}

	@Override
	public synchronized void write(byte[] buffer) throws IOException
	{
		write(buffer, 0, buffer.length);
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int length)
			throws IOException
	{
		while (length-- > 0)
		{
			// Bytes are sign-extended to int, but only CR and LF match a case, and write(int)
			// keeps the low eight bits.
			write(buffer[offset++]);
		}
	}

}
