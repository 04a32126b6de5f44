/*
 * Application subclass that keeps a static reference to itself and serves as the app-wide settings
 * store. onCreate loads each persisted value from the "PCTool" SharedPreferences into a field.
 * Each setter stages the value on one shared editor, commits it synchronously, and updates the
 * field only if the commit succeeds. The wifi and Bluetooth connection flags live only in memory
 * and reset with the process.
 */
package com.eltetia.dynaConnect.app;

import android.app.Application;
import android.content.SharedPreferences;

import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.logcat.CrashHandler;

public class PCToolApp extends Application {
    /**
     * Set in onCreate, so getApp returns null before the application has been created.
     */
    private static PCToolApp mApp;
    public static String wifiIp;

    private SharedPreferences mSharedPrefs;
    /**
     * One editor serves every setter, so a put staged by one setter is written by whichever commit
     * runs next.
     */
    private SharedPreferences.Editor mPrefEditor = null;

    private String deviceID;
    private String serverIP;
    private int TcpPort;
    private String firstStart;
    private String accessCode;
    private String bluetoothMac;
    private String wifiP2pName;
    private String btMacList;
    private boolean wifiConnect;

    /**
     * Unlike the fields below, both connection flags are never written to preferences.
     */
    private boolean btConnect;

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

    public static PCToolApp getApp() {
        return mApp;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Logs.d("onCreate");
        // Assigned first so that getApp returns this instance during the rest of startup.
        mApp = this;
        CrashHandler.getInstance().init(this);

        mSharedPrefs = getSharedPreferences("PCTool", MODE_PRIVATE);
        mPrefEditor = mSharedPrefs.edit();

        deviceID = readValue(PersistentValueType.DEVICE_ID, "");
        serverIP = readValue(PersistentValueType.SERVER_IP, "");
        try {
            // The port is stored as text. A value that does not parse, such as "abc", throws
            // NumberFormatException, which is caught, and TcpPort stays at its default of 0.
            TcpPort = Integer.valueOf(readValue(PersistentValueType.TCP_PORT, "0"));
        } catch (Exception e) {
            e.printStackTrace();
            Logs.d(e.getMessage());
        }
        // The first-start flag is kept as the string "true" or "false", not a boolean, with
        // "false" when unset.
        firstStart = readValue(PersistentValueType.FIRST_START, "false");
        accessCode = readValue(PersistentValueType.ACCESS_CODE, "");
        bluetoothMac = readValue(PersistentValueType.BT_MAC, "");
        wifiP2pName = readValue(PersistentValueType.WIFIP2P_NAME, "");
        btMacList = readValue(PersistentValueType.BTMAC_LIST, "");
    }

    public String readValue(PersistentValueType key, String defValue) {
        // The key is the enum constant's name, so DEVICE_ID reads the entry "DEVICE_ID".
        return this.mSharedPrefs.getString(key.toString(), defValue);
    }

    public void writePreferenceValue(PersistentValueType key, String value) {
        // This only stages the value. Nothing reaches disk until commitValues runs.
        this.mPrefEditor.putString(key.toString(), value);
    }

    public void commitValues() throws Exception {
        // commit() writes synchronously and returns false on failure. That result is turned into
        // an exception so setters can keep their field unchanged.
        if (!this.mPrefEditor.commit()) {
            throw new Exception("commit() failed");
        }
    }

    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        // If the commit fails, the field keeps its old value, but the staged put stays in the
        // shared editor and is saved by the next successful commit from any setter.
        writePreferenceValue(PersistentValueType.DEVICE_ID, deviceID);
        try {
            commitValues();
            this.deviceID = deviceID;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getServerIP() {
        return serverIP;
    }

    public void setServerIP(String serverIP) {
        writePreferenceValue(PersistentValueType.SERVER_IP, serverIP);
        try {
            commitValues();
            this.serverIP = serverIP;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getBluetoothMac() {
        return bluetoothMac;
    }

    public void setBluetoothMac(String bluetoothMac) {
        writePreferenceValue(PersistentValueType.BT_MAC, bluetoothMac);
        try {
            commitValues();
            this.bluetoothMac = bluetoothMac;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getWifiP2pName() {
        return wifiP2pName;
    }

    public void setWifiP2pName(String wifiP2pName) {
        writePreferenceValue(PersistentValueType.WIFIP2P_NAME, wifiP2pName);
        try {
            commitValues();
            this.wifiP2pName = wifiP2pName;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getFirstStart() {
        return firstStart;
    }

    public void setFirstStart(String firstStart) {
        writePreferenceValue(PersistentValueType.FIRST_START, firstStart);
        try {
            commitValues();
            this.firstStart = firstStart;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int getTcpPort() {
        return TcpPort;
    }

    public void setTcpPort(int tcpPort) {
        // Saved as decimal text, for example 8080 becomes "8080", which onCreate parses back with
        // Integer.valueOf.
        writePreferenceValue(PersistentValueType.TCP_PORT, String.valueOf(tcpPort));
        try {
            commitValues();
            this.TcpPort = tcpPort;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getAccessCode() {
        return accessCode;
    }

    public void setAccessCode(String accessCode) {
        writePreferenceValue(PersistentValueType.ACCESS_CODE, accessCode);
        try {
            commitValues();
            this.accessCode = accessCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getBtMacList() {
        return btMacList;
    }

    public void setBtMacList(String btMacList) {
        writePreferenceValue(PersistentValueType.BTMAC_LIST, btMacList);
        try {
            commitValues();
            this.btMacList = btMacList;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The constant names are the preference keys, so renaming one would leave its saved value
     * unreadable under the new key.
     */
    public enum PersistentValueType {
        DEVICE_ID,
        SERVER_IP,
        TCP_PORT,
        AUTO_UPLOAD,
        SHARE_PATH,
        ACCESS_CODE,
        BT_MAC,
        WIFIP2P_NAME,
        FIRST_START,
        BTMAC_LIST
    }
}
