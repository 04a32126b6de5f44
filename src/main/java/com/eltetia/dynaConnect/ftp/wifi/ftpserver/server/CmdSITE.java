/*
 * Handles FTP SITE as a message channel. After a 250 reply, the second space-separated token is
 * decrypted with DynaApp.accessCode and parsed as JSON. Its Cmd field selects which receiver
 * command is forwarded through FtpClient.sendReceiverMessage. Unknown commands, a missing
 * argument, or any decryption or parsing failure end quietly with no further reply.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpserver.server;

import android.text.TextUtils;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.util.DESUtil;
import com.eltetia.dynaConnect.util.Logs;

import org.json.JSONObject;

public class CmdSITE extends FtpCmd implements Runnable {
	private String input;

	public CmdSITE(SessionThread sessionThread, String input) {
		super(sessionThread);
		this.input = input;
	}

	public void run() {
		// The reply is sent before the argument is examined, so the client gets it whatever
		// happens below.
		sessionThread.writeString("250 SITE is a NOP\r\n");
		Logs.d("input:" + input);
		// Only parts[1] is read, so the encrypted payload must contain no spaces. For example,
		// "SITE abc" splits into {SITE, abc}.
		String[] parts = input.split(" ");

		String command;
		String para;

		// The argument is an encrypted JSON object carrying "Cmd" and "Para"
		if (parts.length > 1) {
			try {
				String result = new DESUtil().decrypt(parts[1], DynaApp.accessCode);
				JSONObject jsonObject = new JSONObject(result);
				// optString returns an empty string for an absent key, so a missing Cmd is caught
				// by the isEmpty check below.
				command = jsonObject.optString("Cmd");
				para = jsonObject.optString("Para");
				if (!TextUtils.isEmpty(command)) {
					MessageData messageData = new MessageData();
					// Each known code maps to one receiver command name, with Para passed through;
					// codes not listed are ignored.
					switch (command) {
						case "SITEDC04":
							messageData.setCmd("ClipBoard_TextToPhone");
							if (TextUtils.isEmpty(para)) {
								messageData.setPara("");
							} else {
								messageData.setPara(para);
							}

							FtpClient.sendReceiverMessage(messageData);
							Logs.d("PC clip: " + para);
							break;
						case "SITEDC08":
							messageData.setCmd("projectionScreen");
							messageData.setPara(para);
							FtpClient.sendReceiverMessage(messageData);
							break;
						case "SITEDC22":
							messageData.setCmd("Pc_Link_Data");
							if (TextUtils.isEmpty(para)) {
								messageData.setPara("");
							} else {
								messageData.setPara(para);
							}

							FtpClient.sendReceiverMessage(messageData);
							Logs.d("PC clip: " + para);
							break;
					}
				}
			}catch (Exception e){
				e.printStackTrace();
			}
		}
	}
}
