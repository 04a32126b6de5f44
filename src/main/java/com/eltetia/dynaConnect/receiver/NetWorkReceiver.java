/*
 * Turns Wi-Fi state and connectivity broadcasts into a MessageData whose cmd is the network-change
 * event and whose command holds a state code, then rebroadcasts it as JSON. onReceive builds a
 * fresh message each time and stores it in a field that checkState then fills in, so checkState
 * relies on onReceive having set it first. A Wi-Fi state change always sends a message, a
 * connectivity change sends one only when network info is present, and other actions send nothing.
 */
package com.eltetia.dynaConnect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.util.Logs;
import com.google.gson.Gson;

/**
 * 网络状态广播，监听
 */
public class NetWorkReceiver extends BroadcastReceiver {
    /**
     * Rebuilt on each broadcast and shared between onReceive and checkState instead of being
     * passed as a parameter.
     */
    private MessageData messageData;
    @Override
    public void onReceive(Context context, Intent intent) {
        // Read before the action is known; only the connectivity branch uses it, and when the
        // extra is absent checkState returns without sending anything.
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        messageData = new MessageData();
        messageData.setCmd(Config.NETWORK_CHANGE_EVENT); //设置命令，这里是网络状态变化命令
        // -1 is the default command, and it is what gets sent when a connectivity change reports a
        // network type other than mobile or Wi-Fi.
        messageData.setCommand(-1L);
        String action = intent.getAction();
        switch (action){
            case WifiManager.WIFI_STATE_CHANGED_ACTION:
                // The raw WifiManager state code is forwarded as the command, with 0 if the extra
                // is missing.
                int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                Logs.d("wifiState:"+ state);
                messageData.setCommand(state);
                sendReceiverMessage(messageData);
                break;
            case ConnectivityManager.CONNECTIVITY_ACTION:
                //监听到网络变化
                checkState(networkInfo);
                break;
        }
    }

    private void checkState(NetworkInfo networkInfo) {
        if(null == networkInfo) return;
        int state = getState(networkInfo);//判断当前网络状态是否可用
        Logs.d("state:"+state);
        int type = networkInfo.getType();//获取当前网络类型
        switch (type){
            case ConnectivityManager.TYPE_MOBILE: // 移动网络类型
                // 0 from getState means the network is either not connected or not available.
                if (state == 0) {
                    Logs.d("数据断开");
                    messageData.setCommand(Config.MOBILE_DISCONNECT);
                } else {
                    Logs.d("数据连上");
                    messageData.setCommand(Config.MOBILE_CONNECT);
                }
                break;
            case ConnectivityManager.TYPE_WIFI: //wifi类型
                if (state == 0) {
                    Logs.d("WIFI断开");
                    messageData.setCommand(Config.WIFI_DISCONNECT);
                } else {
                    Logs.d("WIFI连上");
                    messageData.setCommand(Config.WIFI_CONNECT);
                }
                break;
        }
        //发送广播
        sendReceiverMessage(messageData);
    }

    private int getState(NetworkInfo networkInfo){
        // Connected alone is not enough: the network must also report itself available, so 1 is
        // returned only when both hold.
        if(NetworkInfo.State.CONNECTED == networkInfo.getState() && networkInfo.isAvailable()){
            return 1;
        }
        return 0;
    }
    /**
     * Serialises with a new Gson instance per call and broadcasts through the application context,
     * putting the JSON under the "data" extra.
     */
    public void sendReceiverMessage(MessageData messageData) {
        String sendData = new Gson().toJson(messageData);
        Intent intent = new Intent("com.eltetia.dynaConnect.server.broadcast");
        intent.putExtra("data", sendData);
        DynaApp.getApp().sendBroadcast(intent);
    }
}
