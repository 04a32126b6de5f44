package com.eltetia.dynaConnect.link;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.MainActivity;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.service.FtpWifiService;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The Wi-Fi link with the PC stand-in, which runs as a subprocess in the "dcpc" network namespace
 * (stubs/pc/netns.sh: this host 169.254.213.1, the PC 169.254.213.2), because the phone's server and
 * the PC listen on the same port.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
    @Rule
    public final TestReset reset = new TestReset();

    /**
     * The PC's address inside the namespace; the phone side is 169.254.213.1.
     */
    static final String PC_IP = "169.254.213.2";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Stays null until startPc runs, which is why tearDown checks it.
     */
    private PcProcess pc;

    @After
    public void tearDown() throws Exception {
        if (pc != null) {
            pc.stop();
        }
    }

    /** Server, login to the PC, SITEDC01, the PC's login, PIN dialog, SITEDC22 both ways, icons on. */
    @Test
    public void scannedPcLinksAfterPinConfirmed() throws Exception {
        startPc("583016");
        HomeFragment home = startHome("583016", true);
        // pcLine waits for the PC to log its login to the phone at this host's address and the
        // PC's port.
        assertNotNull(pc.pcLine("LINK 169.254.213.1:" + pc.port + " login true"));
        pc.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        // The PIN dialog shows the access code from the scan.
        assertTrue(shadowOf(pin).getMessage().toString().contains("583016"));
        assertTrue(DynaApp.getApp().isWifiConnect());
        // Until the PIN is confirmed the link is up, but the feature icons stay disabled.
        assertEquals(R.mipmap.icon_ppt_disabled, icon(home, R.id.home_iv_ppt));

        pin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The SITE line is the command the phone sent to the PC, and the SENT line is the PC's
        // reply going the other way.
        assertNotNull(pc.pcLine("SITE SITEDC22 \"True\""));
        assertNotNull(pc.pcLine("SENT SITEDC22 True"));
        pc.waitFor(() -> icon(home, R.id.home_iv_ppt) == R.mipmap.home_ic_ppt);
        assertEquals(R.mipmap.home_ic_media, icon(home, R.id.home_iv_media));
        assertEquals(R.mipmap.home_ic_input, icon(home, R.id.home_iv_input));
        assertEquals(R.mipmap.home_ic_cp, icon(home, R.id.home_iv_clipboard));
        assertEquals(R.mipmap.icon_stat_wifi, icon(home, R.id.home_iv_wifi_stat));
        // A verifyState of 2 is the value both linked paths reach: here after the PIN, and in the
        // third test without one.
        assertEquals(2, home.verifyState);
    }

    /** The PC refuses the phone's access code: failure toast, service stopped, no link. */
    @Test
    public void wrongAccessCodeFails() throws Exception {
        startPc("583016");
        // The phone is started with 999999 while the PC expects 583016.
        HomeFragment home = startHome("999999", true);
        String failed = home.getString(R.string.connect_status);
        pc.waitFor(() -> failed.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(DynaApp.getApp().isWifiConnect());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(pc.service);
        assertEquals(R.mipmap.icon_ppt_disabled, icon(home, R.id.home_iv_ppt));
        // Neither SITE nor LINK lines are logged, so the PC never logged in to the phone and no
        // command was exchanged.
        assertTrue(pc.lines.stream().noneMatch(s -> s.startsWith("SITE ") || s.startsWith("LINK ")));
    }

    /** A link made without a scan (no PIN) and then lost comes back from a feature button. */
    @Test
    public void lostLinkReconnectsFromFeatureButton() throws Exception {
        startPc("583016");
        // With scanned false there is no PIN step, so the icons turn on as soon as the link is
        // made.
        HomeFragment home = startHome("583016", false);
        pc.waitFor(() -> icon(home, R.id.home_iv_ppt) == R.mipmap.home_ic_ppt);
        assertEquals(2, home.verifyState);

        NetworkLossTest.loseWifi();
        pc.waitFor(() -> pc.service == null && icon(home, R.id.home_iv_ppt) == R.mipmap.icon_ppt_disabled);
        assertFalse(DynaApp.getApp().isWifiConnect());

        // Moves the clock 1 s, so the work queued at start runs before the intents are drained
        // below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        while (shadowOf(home.getActivity()).getNextStartedActivity() != null) {
            // the permission requests made at start
        }
        // Clicking a feature while unlinked must reconnect instead of opening the feature, as the
        // toast and the empty started queue show.
        home.getView().findViewById(R.id.home_iv_ppt).performClick();
        String back = home.getString(R.string.reConnect_success);
        pc.waitFor(() -> back.equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(DynaApp.getApp().isWifiConnect());
        assertEquals(R.mipmap.home_ic_ppt, icon(home, R.id.home_iv_ppt));
        assertNull(shadowOf(home.getActivity()).getNextStartedActivity());
    }

    /** Runs the PC stand-in in the namespace on a free port. */
    private void startPc(String code) throws Exception {
        pc = new PcProcess();
        pc.startPc(folder.getRoot(), code, PC_IP);
    }

    /** MainActivity as ScanActivity leaves it: settings stored, extras given; the phone's server runs when asked. */
    public static HomeFragment startHome(String ip, int port, String code, boolean scanned) {
        ShadowEnvironment.addExternalDir("sdcard");
        // The loading dialog's spinner repeats forever: let frames run only as the test moves the clock.
        ShadowChoreographer.setPaused(true);
        DynaApp app = DynaApp.getApp();
        app.setIp(ip);
        app.setPort(port);
        app.setAccessCode(code);
        HomeFragment.scanStatus = scanned;
        // What Android hands back to HomeFragment's ServiceConnection: the service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FtpWifiService.class), new FtpWifiService.MyBinder());
        Intent intent = new Intent(app, MainActivity.class).putExtra("scanIp", ip).putExtra("scanPort", port)
                .putExtra("scanBtMac", "").putExtra("scanIsCall", "false").putExtra("Acode", code).putExtra("Pname", "pc-stand-in");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Returns the first HomeFragment among the activity's fragments, and fails the test if
        // there is none.
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment) {
                return (HomeFragment) fragment;
            }
        }
        throw new AssertionError("no HomeFragment");
    }

    private HomeFragment startHome(String code, boolean scanned) {
        return startHome(PC_IP, pc.port, code, scanned);
    }

    /**
     * Returns the resource ID the view's drawable was created from, so it can be compared with
     * R.mipmap values.
     */
    static int icon(HomeFragment home, int id) {
        return shadowOf(((ImageView) home.getView().findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
