/*
 * Runs one FTP control connection on its own thread. It greets the client, reads command lines
 * until the stream ends or fails, and passes each line to dispatch. dispatch runs a command object
 * in place, on this thread, so commands are handled strictly one after another. The commands share
 * this session's chroot, working directory, pending rename source and data socket. PASV must come
 * before openDataSocket, since the latter accepts on the listener that PASV opened. When the loop
 * ends, the data socket and then the control connection are closed.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.util.Logs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * One client of the phone's FTP server: reads command lines and runs the command of each verb.
 * The command work only needs the streams, so a session over another transport passes its streams
 * to the protected constructor and overrides the data-connection methods.
 */
public class SessionThread extends Thread {
    /**
     * Used only for closing and, in getLocalAddress, cast to a Socket. A session built on another
     * Closeable therefore needs its own data-connection methods.
     */
    private final Closeable connection;
    protected final InputStream in;
    protected final OutputStream out;
    private final LocalDataSocket localDataSocket;
    private Socket dataSocket;
    /**
     * Every path a command resolves must stay under this root, which is read from Config.directory
     * when the session is created.
     */
    private final File chrootDir = new File(Config.directory);
    /**
     * The first relative paths resolve against the root until a CWD changes this.
     */
    private File workingDir = chrootDir;
    private File renameFrom;

    public SessionThread(Socket socket, LocalDataSocket localDataSocket) throws IOException {
        this(socket, socket.getInputStream(), socket.getOutputStream(), localDataSocket);
    }

    protected SessionThread(Closeable connection, InputStream in, OutputStream out, LocalDataSocket localDataSocket) {
        this.connection = connection;
        this.in = in;
        this.out = out;
        this.localDataSocket = localDataSocket;
    }

    @Override
    public void run() {
        Logs.i("SessionThread started");
        // The 220 greeting must come first, because FTP clients wait for it before sending USER.
        writeString("220 dynaConnect FTP server ready\r\n");
        try {
            // UTF-8 decoding keeps non-ASCII file names intact, and readLine strips the CR LF that
            // ends each command.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            // The loop ends at end of stream, or through the IOException below when quit or a
            // failed write closes the socket under the read.
            while ((line = reader.readLine()) != null) {
                Logs.d("Received line from client: " + line);
                dispatch(line);
            }
        } catch (IOException e) {
            Logs.i("Connection was dropped: " + e.getMessage());
        }
        // The data socket, including any leftover PASV listener, is closed before the control
        // connection.
        closeDataSocket();
        closeSocket();
    }

    protected void dispatch(String line) {
        int space = line.indexOf(' ');
        // Matching uses Locale.US, so "cwd" and "CWD" both hit whatever the device language; with
        // a Turkish locale, "list" would otherwise not become "LIST".
        String verb = (space < 0 ? line : line.substring(0, space)).trim().toUpperCase(Locale.US);
        switch (verb) {
            case "USER":
                // The reply is the whole effect of USER: no session state changes, and CmdPASS
                // reads none.
                writeString(Config.USER.equals(FtpCmd.getParameter(line)) ? "331 Send password\r\n" : "530 Invalid user\r\n");
                break;
            case "PASS":
                new CmdPASS(this, line).run();
                break;
            case "SYST":
                writeString("215 UNIX Type: L8\r\n");
                break;
            case "TYPE":
                // Any TYPE is acknowledged without being stored.
                writeString("200 Type set\r\n");
                break;
            case "PASV":
                new CmdPASV(this, line).run();
                break;
            case "CWD":
                new CmdCWD(this, line).run();
                break;
            case "PWD":
                new CmdPWD(this, line).run();
                break;
            case "LIST":
                new CmdLIST(this, line).run();
                break;
            case "RNFR":
                new CmdRNFR(this, line).run();
                break;
            case "RNTO":
                new CmdRNTO(this, line).run();
                break;
            case "SITE":
                new CmdSITE(this, line).run();
                break;
            case "NOOP":
                new CmdNOOP(this, line).run();
                break;
            case "QUIT":
                new CmdQUIT(this, line).run();
                break;
            default:
                // Verbs not listed here, such as RETR or STOR, get 502, and the session keeps
                // reading.
                writeString("502 Command not recognized\r\n");
        }
    }

    public void writeString(String str) {
        try {
            out.write(str.getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            Logs.i("Exception writing socket: " + e.getMessage());
            // A failed write leaves the control connection unusable, so it is closed, which also
            // ends the read loop in run.
            closeSocket();
        }
    }

    /** Address the client reached the server on, offered for the passive data connection. */
    public InetAddress getLocalAddress() {
        // The cast only holds for sessions made by the public Socket constructor.
        return ((Socket) connection).getLocalAddress();
    }

    public int onPasv() {
        return localDataSocket.onPasv(getLocalAddress());
    }

    public boolean openDataSocket() {
        // Blocks until the client connects to the PASV port, and returns false when no PASV came
        // first or accept failed.
        dataSocket = localDataSocket.onTransfer();
        return dataSocket != null;
    }

    public boolean isDataSocketOpen() {
        return dataSocket != null;
    }

    public boolean sendViaDataSocket(byte[] bytes) {
        try {
            // Expects openDataSocket to have succeeded. On a write error this returns false and
            // leaves the socket for closeDataSocket.
            OutputStream dataOut = dataSocket.getOutputStream();
            dataOut.write(bytes);
            dataOut.flush();
            return true;
        } catch (IOException e) {
            Logs.i("Couldn't write to data socket: " + e.getMessage());
            return false;
        }
    }

    public void closeDataSocket() {
        if (dataSocket != null) {
            try {
                dataSocket.close();
            } catch (IOException ignored) {
            }
            dataSocket = null;
        }
        // This also closes a listener left by a PASV that no transfer followed.
        localDataSocket.close();
    }

    public void closeSocket() {
        try {
            connection.close();
        } catch (IOException e) {
            Logs.i("Exception closing socket: " + e.getMessage());
        }
    }

    /** Ends the session: closing the connection ends the blocked read. */
    public void quit() {
        Logs.d("SessionThread told to quit");
        closeSocket();
    }

    public File getWorkingDir() {
        return workingDir;
    }

    public void setWorkingDir(File workingDir) {
        this.workingDir = workingDir;
    }

    public File getChrootDir() {
        return chrootDir;
    }

    public File getRenameFrom() {
        return renameFrom;
    }

    /**
     * Passing null clears a pending rename.
     */
    public void setRenameFrom(File renameFrom) {
        this.renameFrom = renameFrom;
    }
}
