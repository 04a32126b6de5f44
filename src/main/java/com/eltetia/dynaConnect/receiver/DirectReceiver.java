/*
 * Receives the four Wi-Fi P2P broadcasts that getIntentFilter lists and forwards each one to the
 * DirectActionListener, so it must be registered with that filter. State changes and own-device
 * changes are read straight from the intent extras. Peer changes and connection changes need a
 * second, asynchronous request on the WifiP2pManager channel, whose result reaches the listener
 * later from a callback.
 */
package com.eltetia.dynaConnect.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

import com.eltetia.dynaConnect.listener.DirectActionListener;
import com.eltetia.dynaConnect.util.Logs;

/**
 * Turns the Wi-Fi P2P broadcasts into the DirectActionListener callbacks.
 */
public class DirectReceiver extends BroadcastReceiver {

    private final WifiP2pManager wifiP2pManager;
    private final WifiP2pManager.Channel channel;
    private final DirectActionListener directActionListener;

    public DirectReceiver(WifiP2pManager wifiP2pManager, WifiP2pManager.Channel channel, DirectActionListener directActionListener) {
        this.wifiP2pManager = wifiP2pManager;
        this.channel = channel;
        this.directActionListener = directActionListener;
    }

    public static IntentFilter getIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logs.d("DirectReceiver:" + action);
        if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
            // A missing extra reads as -1, which counts as disabled like any value other than
            // WIFI_P2P_STATE_ENABLED.
            int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
            directActionListener.wifiP2pEnabled(state == WifiP2pManager.WIFI_P2P_STATE_ENABLED);
        } else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
            // The broadcast only says that the list changed, so requestPeers fetches the current
            // list and passes its devices on when the callback fires.
            wifiP2pManager.requestPeers(channel, peers -> directActionListener.onPeersAvailable(peers.getDeviceList()));
        } else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
            NetworkInfo networkInfo = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
            // A missing NetworkInfo is treated as a disconnection.
            if (networkInfo != null && networkInfo.isConnected()) {
                // Group details such as the owner and its address come from requestConnectionInfo,
                // not from this intent.
                wifiP2pManager.requestConnectionInfo(channel, info -> directActionListener.onConnectionInfoAvailable(info));
            } else {
                directActionListener.onDisconnection();
            }
        } else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
            // The device is passed on as read, which is null when the extra is absent.
            WifiP2pDevice device = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
            directActionListener.onSelfDeviceAvailable(device);
        }
    }
}
