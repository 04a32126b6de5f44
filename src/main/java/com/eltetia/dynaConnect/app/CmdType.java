/*
 * Shared constants for the app's Bluetooth and network links: service UUID strings, a video port,
 * identity strings, and the command-type names exchanged with the PC side.
 */
package com.eltetia.dynaConnect.app;

public class CmdType {

    /**
     * UUID_TEXT is the standard Serial Port Profile UUID. All four UUIDs share the Bluetooth base
     * UUID and differ only in the 16-bit short part.
     */
    public static final String UUID_TEXT = "00001101-0000-1000-8000-00805F9B34FB";
    public static final String UUID_FILE_LIST = "00001106-0000-1000-8000-00805F9B34FB";
    public static final String UUID_FILE_CMD = "00001102-0000-1000-8000-00805F9B34FB";
    public static final String UUID_FILE = "00001107-0000-1000-8000-00805F9B34FB";

    //video transfer port
    public static int PORT_VIDEO = 17185;

    /**
     * Unlike the constants around them, PORT_VIDEO, USER and WIFIP2PIP are not final and can be
     * reassigned at runtime. WIFIP2PIP takes Config's value once, when this class initializes.
     */
    public static String USER = "dynaConnect";

    //WifiP2p
    public static String WIFIP2PIP = Config.WIFIP2PIP;

    public static final String NETWORK_CHANGE_EVENT = "120";

    //bluetooth command type
    public static final String BtScan_GPS = "BtScan_GPS";
    /**
     * Each command string equals its constant's name, so the text sent or matched is the
     * identifier itself.
     */
    public static final String Bt_NotFoundBtDevice = "Bt_NotFoundBtDevice";
    public static final String Bt_SettingVisibleTime = "Bt_SettingVisibleTime";
    public static final String BtPair = "BtPair";
    public static final String DISCONNECT= "DISCONNECT";
    //for file receive
    public static final String File_SendFileToPC = "File_SendFileToPC";
    public static final String File_FtpClientResult = "File_FtpClientResult";
    public static final String File_SendFileToPhone = "File_SendFileToPhone";
    //for clipBoard receive
    public static final String ClipBoard_TextToPhone = "ClipBoard_TextToPhone";
    //for projection
    public static final String projectionScreen = "projectionScreen";
    //for access code
    public static final String Validate_AcessCodeResult = "Validate_AcessCodeResult";
}
