/*
 * Gathers the app's shared constants: storage paths, Bluetooth UUID strings, string keys for
 * events and results, service class names, request codes, network state codes and the PC address.
 * Three static fields are mutable and act as global state. The storage-root strings are computed
 * once, when the class is first loaded.
 */
package com.eltetia.dynaConnect.app;

import android.os.Environment;

public class Config {
    /**
     * Mutable, but THUMBNAIL and THUMBNAIL_DOWNLOAD copy its value when the class is loaded, so
     * assigning it later does not change them.
     */
    public static String directory = Environment.getExternalStorageDirectory().getAbsolutePath();

    public static final String THUMBNAIL = directory + "/dynaConnectMate/thumbnail";
    public static final String THUMBNAIL_DOWNLOAD = directory + "/dynaConnectMate/thumbnail_download";
    public static final String DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dynaConnectMate/download";
    /**
     * Unlike the other paths this one is relative, starting with "/" but with no storage root, so
     * users must prepend a base directory.
     */
    public static final String LOGCAT = "/dynaConnectMate/logcat/";
    public static final String PC_THUMBNAIL_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "//dynaConnectMate/PCThumbnail";
    public static final String APK = "dynaConnectMate.apk";
    public static final String USER = "dynaConnect";

    /**
     * Four UUID strings that differ only in their first field, so each constant below names a
     * separate channel.
     */
    public static final String UUID_TEXT = "00001101-0000-1000-8000-00805F9B34FB";
    public static final String UUID_FILE_CMD = "00001102-0000-1000-8000-00805F9B34FB";
    public static final String UUID_FILE_LIST = "00001106-0000-1000-8000-00805F9B34FB";
    public static final String UUID_FILE = "00001107-0000-1000-8000-00805F9B34FB";


    /**
     * Each key's value equals its own name, so senders and receivers can match on either the
     * constant or the literal.
     */
    public static final String BtScan_GPS = "BtScan_GPS";
    public static final String Bt_NotFoundBtDevice = "Bt_NotFoundBtDevice";
    public static final String Bt_SettingVisibleTime = "Bt_SettingVisibleTime";

    public static final String File_SendFileToPC = "File_SendFileToPC";
    public static final String File_SendFileToPhone = "File_SendFileToPhone";
    public static final String File_FtpClientResult = "File_FtpClientResult";
    public static final String Thumbnail_FtpClientResult = "Thumbnail_FtpClientResult";
    public static final String File_SendFileToPhoneRefresh = "File_SendFileToPhoneRefresh";

    public static final String ClipBoard_TextToPhone = "ClipBoard_TextToPhone";

    public static final String Pc_Link_Data = "Pc_Link_Data";
    public static final String Validate_AcessCodeResult = "Validate_AcessCodeResult";

    /**
     * Fully qualified service class names stored as strings, so they can be compared with a
     * service's class name.
     */
    public static final String ScreenRecorderService_Path = "com.eltetia.dynaConnect.service.ScreenRecorderService";
    public static final String FtpBtService_Path = "com.eltetia.dynaConnect.service.FtpBtService";
    public static final String FtpBtFileCmdService_Path = "com.eltetia.dynaConnect.service.FtpBtFileCmdService";
    public static final String FtpWifiService_Path = "com.eltetia.dynaConnect.service.FtpWifiService";

    /**
     * Request code for permission requests; the result callback matches on this value.
     */
    public static final int PERMISSIONS_REQUEST_CODE = 100;

    // socket 连接端口
    public static final int PORT_VIDEO = 17185;

    /**
     * The PC's Wi-Fi Direct address; the system property dynaConnect.wifiP2pIp points runs and
     * tests at another host.
     */
    public static final String WIFIP2PIP = System.getProperty("dynaConnect.wifiP2pIp", "192.168.137.1");

    public final static int MIN_CLICK_DELAY_TIME = 200;

    /**
     * Distinct codes 5 to 8 for Wi-Fi and mobile connect and disconnect states.
     */
    public final static int WIFI_CONNECT = 5;
    public final static int WIFI_DISCONNECT = 6;
    public final static int MOBILE_CONNECT = 7;
    public final static int MOBILE_DISCONNECT = 8;

    public final static String WIFI_DIRECT_FAIL = "WIFI_DIRECT_FAIL";
    public final static String HELP = "https://help.example/support/downloads/OnlineHelp-v1.1.pdf";
    public final static String DISCONNECT = "DISCONNECT";
    public final static String projectionScreen = "projectionScreen";

    /**
     * A String, not an int like the codes above, so it must be compared with equals.
     */
    public final static String NETWORK_CHANGE_EVENT = "120";
    /**
     * Mutable global state: LocalPath starts at the external storage root and can be reassigned at
     * run time, with LocalPath_Flag starting false.
     */
    public static boolean LocalPath_Flag = false;
    public static String LocalPath = Environment.getExternalStorageDirectory().getAbsolutePath();
}
