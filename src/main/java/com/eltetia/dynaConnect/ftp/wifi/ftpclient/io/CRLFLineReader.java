/*
 * Reads lines from a character stream where only a CR LF pair ends a line, so a lone CR or LF
 * stays inside the returned text.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpclient.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader whose lines are terminated only by a CR LF pair.
 */
public final class CRLFLineReader extends BufferedReader
{
	private static final char CR = '\r';
	private static final char LF = '\n';

	public CRLFLineReader(Reader reader)
	{
		super(reader);
	}

	@Override
	public String readLine() throws IOException
	{
		StringBuilder sb = new StringBuilder();
		synchronized (lock)
		{
			boolean wasCR = false;
			for (;;)
			{
				int i = super.read();
				if (i == -1)
				{
					break;
				}
				// Input "a\rb\r\n" returns "a\rb": the CR was already appended, and substring
				// drops it. At end of stream a partial line is returned, or null if nothing was
				// read.
				if (wasCR && i == LF)
				{
					// end of line found
					return sb.substring(0, sb.length() - 1);
				}
				wasCR = (i == CR);
				sb.append((char) i);
			}
		}
		String ret = sb.toString();
		return ret.length() == 0 ? null : ret;
	}

}
