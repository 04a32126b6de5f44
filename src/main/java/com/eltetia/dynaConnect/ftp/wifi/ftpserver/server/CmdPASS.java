/*
 * Handles PASS. It compares the argument with the app's access code, answers the FTP client with
 * 230 or 530, and in both cases also reports the outcome to the PC as a Validate_AcessCodeResult
 * message through FtpClient.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.util.Logs;

/** The PC's side of the access-code check: the password must be the access code. */
public class CmdPASS extends FtpCmd {
    private final String input;

    public CmdPASS(SessionThread sessionThread, String input) {
        super(sessionThread);
        this.input = input;
    }

    @Override
    public void run() {
        // This is an exact, case-sensitive match on what getParameter leaves, so "PASS 1234  "
        // compares "1234".
        boolean valid = getParameter(input).equals(DynaApp.accessCode);
        Logs.d("PASS access code valid: " + valid);
        sessionThread.writeString(valid ? "230 Access granted\r\n" : "530 Login incorrect\r\n");
        MessageData messageData = new MessageData();
        messageData.setCmd("Validate_AcessCodeResult");
        messageData.setPara(valid ? "true" : "false");
        messageData.setCommand(1L);
        FtpClient.sendReceiverMessage(messageData);
    }
}
