/*
 * Wraps a TCP socket to a desktop peer and writes a fixed 72-byte header describing the device.
 * open connects with a 5 s connect timeout and a 10 s read timeout, and returns null rather than
 * throwing when connecting fails. getVideoFd pulls the socket's underlying file descriptor out by
 * reflection, and send writes the header through IO to whatever descriptor it is given, such as
 * that one.
 */
package com.eltetia.dynaConnect.recordvideo;

import com.eltetia.dynaConnect.util.Logs;

import java.io.Closeable;
import java.io.FileDescriptor;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class DesktopConnection implements Closeable {

    /**
     * The device name occupies the first 64 bytes, so the whole header is 64 + 8 = 72 bytes.
     */
    private static final int DEVICE_NAME_FIELD_LENGTH = 64;

    private final Socket socket;

    public Socket getSocket() {
        return socket;
    }

    private FileDescriptor videoFd;

    private DesktopConnection(Socket socket) throws IOException {
        this.socket = socket;
    }

    /**
     * Any exception, including an unresolvable host or a connect timeout, is caught; the socket is
     * closed and null returned, so callers must check for null.
     */
    public static DesktopConnection open(String ip, int port) throws IOException {
        Socket socket = new Socket();
        DesktopConnection dc = null;
        try {
            InetSocketAddress socketAddress = new InetSocketAddress(ip, port);
            Logs.d("socket connect11:" + socket.isConnected());
            // The 10000 ms read timeout applies to later reads on the socket, while the connect
            // call itself waits up to 5000 ms.
            socket.setSoTimeout(10000);
            socket.connect(socketAddress, 5000);
            Logs.d("socket connect:" + socket.isConnected());

            dc = new DesktopConnection(socket);
        } catch (Exception e) {
            e.printStackTrace();
            Logs.d("socket connect exception!");
            socket.close();
        }
        return dc;
    }

    public void send(FileDescriptor fd, String deviceName, int width, int height, int videoWidth, int videoHeight) throws Exception {
        byte[] buffer = new byte[DEVICE_NAME_FIELD_LENGTH + 8];

        byte[] deviceNameBytes = deviceName.getBytes(StandardCharsets.UTF_8);
        // The limit passed is 64 - 1 = 63, leaving the last name byte free for a zero terminator.
        int len = StringUtils.getUtf8TruncationIndex(deviceNameBytes, DEVICE_NAME_FIELD_LENGTH - 1);
        System.arraycopy(deviceNameBytes, 0, buffer, 0, len);
        // byte[] are always 0, no need to fill
        buffer[DEVICE_NAME_FIELD_LENGTH + 0] = (byte) (width >> 8);
        // Each dimension is stored as two big-endian bytes, high byte first, so only the low 16
        // bits survive; e.g. width 1080 (0x0438) becomes 0x04, 0x38 at offsets 64 and 65.
        buffer[DEVICE_NAME_FIELD_LENGTH + 1] = (byte) width;
        buffer[DEVICE_NAME_FIELD_LENGTH + 2] = (byte) (height >> 8);
        buffer[DEVICE_NAME_FIELD_LENGTH + 3] = (byte) height;

        // Bytes 68 to 71 carry the encoded video size, following the device size at 64 to 67.
        buffer[DEVICE_NAME_FIELD_LENGTH + 4] = (byte) (videoWidth >> 8);
        buffer[DEVICE_NAME_FIELD_LENGTH + 5] = (byte) videoWidth;
        buffer[DEVICE_NAME_FIELD_LENGTH + 6] = (byte) (videoHeight >> 8);
        buffer[DEVICE_NAME_FIELD_LENGTH + 7] = (byte) videoHeight;
        Logs.d("发送尺寸 size result = width:" + width + " height:" + height
                + " videoWidth:" + videoWidth + " videoHeight:" + videoHeight);

        IO.writeFully(fd, buffer, 0, buffer.length);
    }

    public FileDescriptor getVideoFd() throws Exception {
        // getFileDescriptor$ is looked up by name on the socket's runtime class via reflection; if
        // it is absent, NoSuchMethodException propagates to the caller. The result is also kept in
        // videoFd.
        videoFd = (FileDescriptor) socket.getClass().getMethod("getFileDescriptor$").invoke(socket);
        Logs.d("fileDescriptor:" + videoFd);
        return videoFd;
    }

    @Override
    public void close() {
    }


}
