/*
 * Routes SITE commands, file and thumbnail downloads, and connection shutdown to the shared client
 * that DynaApp holds for the active link. Wi-Fi is checked before Bluetooth, so Wi-Fi wins when
 * both report connected. Each sendSITEDCxx method wraps a payload in a SITEDCPara with a fixed
 * command name and passes it to sendSiteCommand. Results reach the rest of the app as JSON
 * broadcasts built by sendReceiverMessage.
 */
package com.eltetia.dynaConnect.ftp;

import android.content.Intent;
import android.system.ErrnoException;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.bean.SITEDCPara;
import com.eltetia.dynaConnect.util.FileUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.google.gson.Gson;

import java.io.IOException;

public class FtpClient {

    /**
     * Returns the chosen client's own result. It returns false when no link is up or the client
     * for the active link is still null; in that case the command is dropped and only logged.
     * skipIfBusy is passed on as the same varargs array, so a call with no flag stays without one
     * on the client side.
     */
    public static boolean sendSiteCommand(SITEDCPara sitedcPara,boolean... skipIfBusy){
        if (DynaApp.getApp().isWifiConnect()) {
            if(DynaApp.ftpWifiClient != null){
                return DynaApp.ftpWifiClient.sendSiteCommand(sitedcPara,skipIfBusy);
            }else{
                Logs.d("ftpWifiClient:"+DynaApp.ftpWifiClient);
            }
        }else if (DynaApp.getApp().isBtConnect()) {
            if(DynaApp.ftpBtClient != null){
                return DynaApp.ftpBtClient.sendSiteCommand(sitedcPara , skipIfBusy);
            }else{
                Logs.d("ftpBtClient:"+DynaApp.ftpBtClient);
            }
        }else{
            Logs.d("Device not connected");
        }
        return false;

    }

    /**
     * The result of sendSiteCommand is discarded here, and no skipIfBusy flag is forwarded.
     * SITEDC04, 05 and 06 behave the same way.
     */
    public static void sendSITEDC02(Object para){
        SITEDCPara param = new SITEDCPara();
        param.setCmd("SITEDC02");
        param.setPara(para);
        sendSiteCommand(param);
    }

    /**
     * This is the only wrapper that reports back whether a client accepted the command.
     */
    public static boolean sendSITEDC03(Object para){
        SITEDCPara param = new SITEDCPara();
        param.setCmd("SITEDC03");
        param.setPara(para);
       return sendSiteCommand(param);
    }

    public static void sendSITEDC04(Object para){
        SITEDCPara param = new SITEDCPara();
        param.setCmd("SITEDC04");
        param.setPara(para);
        sendSiteCommand(param);
    }

    public static void sendSITEDC05(Object para){
        SITEDCPara param = new SITEDCPara();
        param.setCmd("SITEDC05");
        param.setPara(para);
        sendSiteCommand(param);
    }

    public static void sendSITEDC06(Object para){
        SITEDCPara param = new SITEDCPara();
        param.setCmd("SITEDC06");
        param.setPara(para);
        sendSiteCommand(param);
    }

    /**
     * SITEDC07, 08, 10, 11 and 22 forward skipIfBusy, so callers can drop the command when the
     * client still has work pending.
     */
    public static void sendSITEDC07(Object para, boolean... skipIfBusy){
        SITEDCPara param = new SITEDCPara();
        param.setCmd("SITEDC07");
        param.setPara(para);
        sendSiteCommand(param,skipIfBusy);
    }

    public static void sendSITEDC08(Object para, boolean... skipIfBusy){
        SITEDCPara param = new SITEDCPara();
        param.setCmd("SITEDC08");
        param.setPara(para);
        sendSiteCommand(param,skipIfBusy);
    }

    public static void sendSITEDC10(Object para, boolean... skipIfBusy){
        SITEDCPara param = new SITEDCPara();
        param.setCmd("SITEDC10");
        param.setPara(para);
        sendSiteCommand(param, skipIfBusy);
    }

    public static void sendSITEDC11(Object para, boolean... skipIfBusy){
        SITEDCPara param = new SITEDCPara();
        param.setCmd("SITEDC11");
        param.setPara(para);
        sendSiteCommand(param, skipIfBusy);
    }

    public static void sendSITEDC22(Object para, boolean... skipIfBusy){
        SITEDCPara param = new SITEDCPara();
        param.setCmd("SITEDC22");
        param.setPara(para);
        sendSiteCommand(param, skipIfBusy);
    }

    /**
     * Downloads over the Wi-Fi file client or the Bluetooth file-command client. It returns false
     * when neither link is up or the matching client is null. IOException and ErrnoException from
     * the client go straight to the caller.
     */
    public static boolean downloadFile(FilesBean files,String localPath)
            throws IOException, ErrnoException{
        FileUtil.getDownLoadFilePath(localPath);
        Logs.d("wifiConnect:"+DynaApp.getApp().isWifiConnect()+" btConnect:"+DynaApp.getApp().isBtConnect());
        if (DynaApp.getApp().isWifiConnect()) {
            if(DynaApp.ftpWifiClientFile != null){
                return DynaApp.ftpWifiClientFile.download(files,localPath);
            }else{
                Logs.d("DynaApplication.ftpWifiClientFile:"+DynaApp.ftpWifiClientFile);
            }

        }else if (DynaApp.getApp().isBtConnect()) {
            if(DynaApp.ftpBtFileCmdClient != null){
                return DynaApp.ftpBtFileCmdClient.download(files,localPath);
            }else{
                Logs.d("ftpBtFileCmdClient:"+DynaApp.ftpBtFileCmdClient);
            }
        }else{
            Logs.d("ftp disconnect");
        }

        return false;
    }

    /**
     * Routing matches downloadFile, except that Wi-Fi uses the dedicated thumbnail client.
     * Bluetooth shares ftpBtFileCmdClient with full-file downloads, so both kinds of transfer use
     * one client there.
     */
    public static boolean downloadThumbnail(FilesBean files,String localPath)
            throws IOException, ErrnoException{
        FileUtil.getDownLoadFilePath(localPath);
        Logs.d("wifiConnect:"+DynaApp.getApp().isWifiConnect()+" btConnect:"+DynaApp.getApp().isBtConnect());
        if (DynaApp.getApp().isWifiConnect()) {
            if(DynaApp.ftpWifiClientThumbnail != null){
                return DynaApp.ftpWifiClientThumbnail.download(files,localPath);
            }else{
                Logs.d("DynaApplication.ftpWifiClientFile:"+DynaApp.ftpWifiClientThumbnail);
            }

        }else if (DynaApp.getApp().isBtConnect()) {
            if(DynaApp.ftpBtFileCmdClient != null){
                return DynaApp.ftpBtFileCmdClient.download(files,localPath);
            }else{
                Logs.d("ftpBtFileCmdClient:"+DynaApp.ftpBtFileCmdClient);
            }
        }else{
            Logs.d("ftp disconnect");
        }

        return false;
    }

    /**
     * Each close method does nothing when its client was never created.
     */
    public static void closeFtpWifiConnect(){
        if(DynaApp.ftpWifiClient !=null){
            DynaApp.ftpWifiClient.closeConnect();
        }
    }

    public static void closeFtpBtConnect(){
        if(DynaApp.ftpBtClient !=null){
            DynaApp.ftpBtClient.closeConnect();
        }
    }
    public static void closeFtpBtFileCmdConnect(){
        if(DynaApp.ftpBtFileCmdClient !=null){
            DynaApp.ftpBtFileCmdClient.closeConnect();
        }
    }

    /**
     * Serializes the message with Gson and puts the JSON string in the data extra of a broadcast
     * with a fixed action. Receivers must parse that string back themselves.
     */
    public static void sendReceiverMessage(MessageData messageData){
        String para = new Gson().toJson(messageData);
        Intent serverIntent = new Intent("com.eltetia.dynaConnect.server.broadcast");
        serverIntent.putExtra("data",para);
        DynaApp.getApp().sendBroadcast(serverIntent);
    }

}
