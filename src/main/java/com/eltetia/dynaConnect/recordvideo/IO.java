/*
 * Static helpers that write a whole buffer to a raw file descriptor through Os.write, looping
 * until nothing is left; the array form wraps its slice and delegates to the ByteBuffer form.
 */
package com.eltetia.dynaConnect.recordvideo;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.eltetia.dynaConnect.util.Logs;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

public final class IO {

    private IO() {
        // not instantiable
    }

    public static void writeFully(FileDescriptor fd, ByteBuffer from) throws Exception {
        // keep writing until everything is sent, retrying when interrupted
        int remaining = from.remaining();
        Logs.d("remaining:" + remaining);
        // Os.write advances the buffer position, so each pass resumes where the last one stopped;
        // EINTR is retried and any other errno becomes an IOException.
        while (remaining > 0) {
            try {
                int w = Os.write(fd, from);
                remaining -= w;
            } catch (ErrnoException e) {
                if (e.errno != OsConstants.EINTR) {
                    throw new IOException(e);
                }
            }
        }

    }

    public static void writeFully(FileDescriptor fd, byte[] buffer, int offset, int len) throws Exception {
        IO.writeFully(fd, ByteBuffer.wrap(buffer, offset, len));
    }

}
