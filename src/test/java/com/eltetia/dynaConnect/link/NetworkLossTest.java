/*
 * Brings HomeFragment into a linked state by sending a successful access-code result through
 * FtpClient.sendReceiverMessage, then broadcasts a Wi-Fi disconnect and checks the app's Wi-Fi
 * flag and the home icons. linkedHome and loseWifi each idle the main looper for 100 ms after
 * their input, so the message handlers and the connectivity receiver have run before any assert.
 * The two tests differ only in the PC address, and that address decides whether the loss ends the
 * link.
 */
package com.eltetia.dynaConnect.link;

import static com.eltetia.dynaConnect.link.ConnectTest.icon;
import static org.junit.Assert.*;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.fragment.HomeFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkLossTest {
    @Rule
    public final TestReset reset = new TestReset();

    /** Wi-Fi drops (NetWorkReceiver's "120", command 6): the link ends and the icons go off. */
    @Test
    public void wifiLossEndsLink() {
        HomeFragment home = linkedHome(ConnectTest.PC_IP);
        loseWifi();
        assertFalse(DynaApp.getApp().isWifiConnect());
        assertEquals(R.mipmap.icon_ppt_disabled, icon(home, R.id.home_iv_ppt));
        assertEquals(R.mipmap.icon_clipboard_disabled, icon(home, R.id.home_iv_clipboard));
        assertEquals(R.mipmap.home_ic_stat_wifi_disabled, icon(home, R.id.home_iv_wifi_stat));
    }

    /** On Wi-Fi Direct the PC is reached without the Wi-Fi network, so its loss keeps the link. */
    @Test
    public void wifiDirectLinkSurvivesWifiLoss() {
        HomeFragment home = linkedHome(Config.WIFIP2PIP);
        loseWifi();
        assertTrue(DynaApp.getApp().isWifiConnect());
        assertEquals(R.mipmap.home_ic_ppt, icon(home, R.id.home_iv_ppt));
    }

    /** HomeFragment after the PC's login to the phone (no scan, so no PIN): icons on. */
    private static HomeFragment linkedHome(String ip) {
        HomeFragment home = ConnectTest.startHome(ip, 40000, "583016", false);
        // The message has the shape the server broadcasts after a PC logs in: cmd
        // Validate_AcessCodeResult, para "true" and command 1. The icon assert below fails early
        // if the link never came up, so a later failure points at the Wi-Fi handling instead.
        MessageData login = new MessageData();
        login.setCmd("Validate_AcessCodeResult");
        login.setPara("true");
        login.setCommand(1L);
        FtpClient.sendReceiverMessage(login);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(R.mipmap.home_ic_ppt, icon(home, R.id.home_iv_ppt));
        return home;
    }

    static void loseWifi() {
        // A connectivity receiver reads a disconnected TYPE_WIFI NetworkInfo from
        // EXTRA_NETWORK_INFO on a CONNECTIVITY_ACTION broadcast. sendBroadcast only queues the
        // delivery; the idle call below is what runs it.
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        DynaApp.getApp().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }
}
