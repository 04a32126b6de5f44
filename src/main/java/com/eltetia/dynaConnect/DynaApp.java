/*
 * Keeps connection state for the whole process. On startup it loads the saved IP, port, access
 * code, Bluetooth MAC and Wi-Fi P2P name from a private preferences file into static fields. FTP
 * clients and file lists are also kept as statics so other classes can share them. Each setter
 * stages its key in the shared editor, commits synchronously, and updates the static field only if
 * the commit succeeds. onCreate must run before getApp, readValue or any setter, because those use
 * mApp and the preference objects it creates.
 */
package com.eltetia.dynaConnect;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.ftp.FtpBtClient;
import com.eltetia.dynaConnect.ftp.FtpBtFileCmdClient;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.logcat.CrashHandler;

import java.util.ArrayList;

public class DynaApp extends Application {

    /**
     * Assigned in onCreate, so getApp returns null until the Application object has been created.
     */
    private static DynaApp mApp;

    /**
     * A single editor is reused by every writer, and staged puts stay in it until the next
     * commitValues call.
     */
    public SharedPreferences.Editor mPrefEditor;
    public SharedPreferences mSharedPrefs;
    public static String ip;//wifi网络连接的ip
    public static String wifiP2pName;//WifiP2p p2p名称
    public static String btMac;//蓝牙连接的Mac地址
    public static String accessCode;//验证码
    /**
     * Keeps the int default 0 when the stored port text cannot be parsed in onCreate.
     */
    public static int port;//wifi网络连接的端口
    public static BluetoothDevice bluetoothDevice;

    public static FtpBtClient ftpBtClient;//FTP蓝牙下载客户端
    public static FtpBtFileCmdClient ftpBtFileCmdClient;//FTP蓝牙命令客户端
    public static FtpWifiClient ftpWifiClient;//wifi FTP 下载客户端
    public static FtpWifiClient ftpWifiClientFile;//wifi FTP 获取文件列表下载客户端
    public static FtpWifiClient ftpWifiClientThumbnail;//wifi FTP 获取缩略图下载客户端

    /**
     * These lists are static, so the process has one instance of each, shared by every screen that
     * reads or fills it.
     */
    public static ArrayList<FilesBean> downFileViewBeanList = new ArrayList<>();//Android 文件下载列表
    public static ArrayList<FilesBean> upLoadFileBeansList = new ArrayList<>();//Android 文件上传列表
    public static ArrayList<FilesBean> pcFileViewBeanList = new ArrayList<>();//pc 文件列表
    public static String directory;

    private boolean wifiConnect;//是否是wifi网络连接
    private boolean btConnect;//是否是蓝牙连接
    private boolean isShowStopScreenRecorderService;//屏幕录制Service

    public boolean isWifiConnect() {
        return wifiConnect;
    }

    public void setWifiConnect(boolean wifiConnect) {
        this.wifiConnect = wifiConnect;
    }

    public boolean isBtConnect() {
        return btConnect;
    }

    public void setBtConnect(boolean btConnect) {
        this.btConnect = btConnect;
    }

    public boolean isShowStopScreenRecorderService() {
        return isShowStopScreenRecorderService;
    }

    public void setShowStopScreenRecorderService(boolean showStopScreenRecorderService) {
        isShowStopScreenRecorderService = showStopScreenRecorderService;
    }

    public static DynaApp getApp() {
        return mApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logs.d("onCreate");
        mApp = this;
        mSharedPrefs = getSharedPreferences("dyna", Context.MODE_PRIVATE);
        mPrefEditor = mSharedPrefs.edit();
        // Gives an empty string when no IP has been stored yet.
        ip = readValue(PersistentValueType.IP, "");// IP初始化
        try {
            // setPort stores the port as text, so it is parsed back here. The default "0" gives 0.
            // Non-numeric text is logged and leaves port at its current value.
            port = Integer.parseInt(readValue(PersistentValueType.PORT, "0"));// 端口初始化
        } catch (Exception e) {
            e.printStackTrace();
            Logs.d(e.getMessage());
        }
        accessCode = readValue(PersistentValueType.ACCESS_CODE, "");// 验证码初始化
        btMac = readValue(PersistentValueType.BT_MAC, "");// 蓝牙Mac地址初始化
        wifiP2pName = readValue(PersistentValueType.WIFIP2P_NAME, "");// WifiP2p名称

        CrashHandler crashHandler = new CrashHandler();
        crashHandler.init(this);
    }


    /**
     * Each constant's toString is used as its preference key, so renaming a constant makes its
     * stored value unreachable.
     */
    public enum PersistentValueType{
        IP, PORT, ACCESS_CODE, BT_MAC, WIFIP2P_NAME;
    }

    public String readValue(PersistentValueType valueName, String defaultValue) {
        // Uses mSharedPrefs, which is assigned in onCreate, so calling this before then throws
        // NullPointerException.
        return mSharedPrefs.getString(valueName.toString(), defaultValue);
    }

    public void writePreferenceValue(PersistentValueType valueName, String value) {
        // Only stages the value in the shared editor; nothing is written to storage until
        // commitValues runs.
        mPrefEditor.putString(valueName.toString(), value);

    }

    public void commitValues() throws Exception{
        // commit() writes synchronously and returns false on failure. Turning that into an
        // exception lets each setter skip updating its static field.
        if(!mPrefEditor.commit()){
            throw new Exception("commit() failed");
        }
    }

    /**FTP连接IP**/
    public String getIp() {
        return ip;
    }

    /**
     * Writes the IP key and commits, then sets DynaApp.ip. If the commit fails, the exception is
     * printed and ip keeps its old value.
     */
    public void setIp(String ip) {
        writePreferenceValue(PersistentValueType.IP, ip);
        try {
            commitValues();
            DynaApp.ip = ip;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**蓝牙连接的Mac地址**/
    public String getBtMac() {
        return btMac;
    }

    public void setBtMac(String btMac) {
        // Same stage, commit, then assign order as setIp, so btMac changes only after a successful
        // write.
        writePreferenceValue(PersistentValueType.BT_MAC, btMac);
        try {
            commitValues();
            DynaApp.btMac = btMac;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**WifiP2p p2p名称**/
    public String getWifiP2pName() {
        return wifiP2pName;
    }

    public void setWifiP2pName(String wifiP2pName) {
        // Same as setIp: the static name is updated only when the commit succeeds.
        writePreferenceValue(PersistentValueType.WIFIP2P_NAME, wifiP2pName);
        try {
            commitValues();
            DynaApp.wifiP2pName = wifiP2pName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**FTP连接端口*/
    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        // The port is stored as its decimal string, for example 2121 becomes "2121", which
        // onCreate parses back with Integer.parseInt.
        writePreferenceValue(PersistentValueType.PORT, String.valueOf(port));
        try {
            commitValues();
            DynaApp.port = port;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**FTP连接验证码**/
    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        // The access code is committed before the static field changes, so a failed write leaves
        // the old code in use.
        writePreferenceValue(PersistentValueType.ACCESS_CODE, accessCode);
        try {
            commitValues();
            DynaApp.accessCode = accessCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
