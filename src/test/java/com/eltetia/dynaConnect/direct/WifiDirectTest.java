/*
 * Drives the app's Wi-Fi Direct fallback under Robolectric. startUntilDiscovery opens the home
 * screen against an address where no PC answers yet, so the app's connect fails and it starts peer
 * discovery through the Radio shadow. The tests then either feed peers with a peers-changed
 * broadcast, check the config the app hands to connect, start the PC process and report a formed
 * group with a connection-changed broadcast, or advance the main looper to reach the discovery
 * timeout. Radio keeps its state in static fields, because Robolectric creates the shadow instance
 * itself. setUp clears those fields before each test, and the tests read them to see what the app
 * asked of the radio.
 */
package com.eltetia.dynaConnect.direct;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.link.ConnectTest;
import com.eltetia.dynaConnect.link.PcProcess;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;

/**
 * The Wi-Fi Direct fallback. The PC stand-in runs at the Wi-Fi Direct address
 * (pom: dynaConnect.wifiP2pIp, the "dcpc" namespace's 169.254.213.2, IPv4-mapped) as a subprocess, because the
 * phone's server and the PC listen on the same port; the radio is Robolectric's P2P shadow, given
 * here the calls it lacks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WifiDirectTest.Radio.class)
public class WifiDirectTest {
    @Rule
    public final TestReset reset = new TestReset();

    /**
     * Taken from the app's own Config, so the test and the app agree on the group owner's address;
     * the first test expects DynaApp.ip to equal it once linked.
     */
    static final String PC_IP = com.eltetia.dynaConnect.app.Config.WIFIP2PIP;
    /**
     * The same code goes to the home screen and to the PC process, so the PC accepts the app's
     * login.
     */
    static final String CODE = "583016";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Created in startUntilDiscovery, which every test calls first, and stopped in tearDown.
     */
    private PcProcess pc;

    /** The P2P radio: discovery finds the peers set here; connect and cancelConnect are recorded. */
    @Implements(WifiP2pManager.class)
    public static class Radio extends ShadowWifiP2pManager {
        /**
         * requestPeers reports whatever this list holds, so a test fills it after discovery starts
         * and before it sends the peers-changed broadcast.
         */
        static final ArrayList<WifiP2pDevice> peers = new ArrayList<>();
        /**
         * The shadow that took the discovery call, kept so the test can set connection info on the
         * same instance the app queries.
         */
        static Radio radio;
        /**
         * Non-null once the app has started discovery; startUntilDiscovery waits on this.
         */
        static WifiP2pManager.Channel channel;
        /**
         * The last config the app passed to connect, or null while no peer has been chosen.
         */
        static WifiP2pConfig connected;
        /**
         * The tests expect one cancel before the 15 s discovery timeout and a second only when the
         * timeout fires.
         */
        static int cancels;

        @Implementation
        protected void discoverPeers(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            radio = this;
            channel = c;
            // The success callback is posted to the main looper instead of being called here, so
            // the app gets it later, as it would from a real manager, and only when the looper
            // runs.
            new Handler(Looper.getMainLooper()).post(listener::onSuccess);
        }

        @Implementation
        protected void requestPeers(WifiP2pManager.Channel c, WifiP2pManager.PeerListListener listener) {
            // The list is read when the posted task runs, not when requestPeers is called, so
            // peers added in between are still reported.
            new Handler(Looper.getMainLooper()).post(() -> listener.onPeersAvailable(new WifiP2pDeviceList(peers)));
        }

        @Implementation
        protected void connect(WifiP2pManager.Channel c, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
            // Records the config, then still hands the call to ShadowWifiP2pManager's own connect.
            connected = config;
            super.connect(c, config, listener);
        }

        @Implementation
        protected void cancelConnect(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
            // Only counts the call; the listener is never told of success or failure.
            cancels++;
        }

        /**
         * This call and the three below are accepted and ignored: their listeners are never
         * called, so the app gets no answer from them.
         */
        @Implementation
        protected void stopPeerDiscovery(WifiP2pManager.Channel c, WifiP2pManager.ActionListener listener) {
        }

        @Implementation
        protected void requestNetworkInfo(WifiP2pManager.Channel c, WifiP2pManager.NetworkInfoListener listener) {
        }

        @Implementation
        protected void requestP2pState(WifiP2pManager.Channel c, WifiP2pManager.P2pStateListener listener) {
        }

        @Implementation
        protected void requestDeviceInfo(WifiP2pManager.Channel c, WifiP2pManager.DeviceInfoListener listener) {
        }
    }

    @Before
    public void setUp() {
        // The static fields outlive a test in the same JVM, so each test starts with no peers, no
        // channel, no connect and no cancels.
        Radio.peers.clear();
        Radio.channel = null;
        Radio.connected = null;
        Radio.cancels = 0;
    }

    @After
    public void tearDown() throws Exception {
        pc.stop();
    }

    /** No PC answers, discovery finds the named peer, the group forms and the link completes. */
    @Test
    public void failedConnectFindsPeerFormsGroupAndLinks() throws Exception {
        startUntilDiscovery();
        // Only the second peer should be chosen: the name was set as PC-Direct and the peer is
        // pc-direct, so the test expects the name match to ignore case and to skip LAPTOP.
        Radio.peers.add(peer("LAPTOP", "02:00:00:00:00:01"));
        Radio.peers.add(peer("pc-direct", "02:00:00:00:00:02"));
        DynaApp.getApp().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION));
        // The app reacts to the broadcast asynchronously, so the test polls until connect has been
        // called.
        pc.waitFor(() -> Radio.connected != null);
        assertEquals("02:00:00:00:00:02", Radio.connected.deviceAddress);
        assertEquals(WpsInfo.PBC, Radio.connected.wps.setup);

        // The PC starts only now, which is why the first connect attempt failed and discovery
        // began.
        pc.startPc(folder.getRoot(), CODE, InetAddress.getByName(PC_IP).getHostAddress());
        WifiP2pInfo info = new WifiP2pInfo();
        info.groupFormed = true;
        info.groupOwnerAddress = InetAddress.getByName(PC_IP);
        // Makes the connection info that ShadowWifiP2pManager reports on the captured channel show
        // a formed group owned by PC_IP.
        Radio.radio.setConnectionInfo(Radio.channel, info);
        DynaApp.getApp().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED)));
        // The PC process must log the link with a successful login on the app's port pc.port.
        assertNotNull(pc.pcLine("LINK 169.254.213.1:" + pc.port + " login true"));
        pc.waitFor(DynaApp.getApp()::isWifiConnect);
        assertEquals(PC_IP, DynaApp.ip);

        // The formed group dropped the discovery timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(1, Radio.cancels);
        assertTrue(DynaApp.getApp().isWifiConnect());
    }

    /** With no group formed, the attempt is cancelled 15 s after discovery started, not before. */
    @Test
    public void noGroupCancelsAfter15s() throws Exception {
        startUntilDiscovery();
        Dialog loading = ShadowDialog.getLatestDialog();
        // 14.9 s: just short of the timeout, so the loading dialog still shows and only the
        // earlier cancel has been made.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14900));
        assertTrue(loading.isShowing());
        assertEquals(1, Radio.cancels);
        // 200 ms more passes the 15 s mark: the timeout cancels a second time, closes the dialog
        // and leaves the app unlinked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(loading.isShowing());
        assertEquals(2, Radio.cancels);
        assertFalse(DynaApp.getApp().isWifiConnect());
    }

    /**
     * Builds a peer with the given name and address; status AVAILABLE marks the device as free to
     * connect.
     */
    private static WifiP2pDevice peer(String name, String address) {
        WifiP2pDevice device = new WifiP2pDevice();
        device.deviceName = name;
        device.deviceAddress = address;
        device.status = WifiP2pDevice.AVAILABLE;
        return device;
    }

    /** MainActivity as a scan of the Wi-Fi Direct PC leaves it, with no PC yet: the connect fails, discovery starts. */
    private void startUntilDiscovery() throws Exception {
        pc = new PcProcess();
        // The peer name the app will look for during discovery; it must be set before the home
        // screen starts.
        DynaApp.getApp().setWifiP2pName("PC-Direct");
        ConnectTest.startHome(PC_IP, pc.port, CODE, false);
        // Waits until discovery has begun and pc.service is null, then checks the app is not
        // linked.
        pc.waitFor(() -> Radio.channel != null && pc.service == null);
        assertFalse(DynaApp.getApp().isWifiConnect());
    }
}
