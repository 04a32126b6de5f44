package com.eltetia.dynaConnect.remote;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.TestReset;
import com.eltetia.dynaConnect.activity.RemoteInputActivity;
import com.eltetia.dynaConnect.activity.TelecontrolMediaActivity;
import com.eltetia.dynaConnect.activity.TelecontrolPPTActivity;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;

import pc.PcStandIn;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {
    @Rule
    public final TestReset reset = new TestReset();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by connect; it stays null in tests that never connect, which is what tearDown checks.
     */
    private PcStandIn pc;

    /** PC stand-in on a free port of its own loopback address, the app's Wi-Fi command client logged in to it. */
    private <T extends Activity> T connect(Class<T> type) throws Exception {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.23"))) {
            DynaApp.port = s.getLocalPort();
        }
        DynaApp.ip = "127.0.0.23";
        DynaApp.accessCode = "4711";
        pc = PcStandIn.start(tmp.getRoot(), DynaApp.port, DynaApp.accessCode, DynaApp.ip);
        // HomeFragment's client type 0 also sends SITEDC01, on which the PC dials the phone's own
        // (non-loopback) address; type 1 logs in the same way without it.
        DynaApp.ftpWifiClient = new FtpWifiClient(DynaApp.ip, DynaApp.port, 1);
        DynaApp.ftpWifiClient.openConnect();
        // Set before the activity is built, so its setup already sees a link.
        DynaApp.getApp().setWifiConnect(true);
        return Robolectric.buildActivity(type).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        if (pc != null) {
            FtpClient.closeFtpWifiConnect();
            pc.stop();
        }
    }

    private void expect(String site) throws InterruptedException {
        String line = pc.await("SITE SITEDC", 5000);
        assertEquals("SITE " + site, line);
    }

    /**
     * Runs the main-looper tasks that fall due within ms of fake time; the activities' timers
     * advance only through this, never through Thread.sleep.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Sends a touch event to the window at a point given in v's own coordinates. */
    private static void touch(View v, int action, float x, float y) {
        // getLocationInWindow gives v's top-left corner in window coordinates. Adding x and y and
        // dispatching from the root view sends the event through normal hit testing, so it reaches
        // v only if v really is at that spot.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        v.getRootView().dispatchTouchEvent(e);
        e.recycle();
    }

    /**
     * Each value becomes one linear-acceleration reading with that x and zero y and z, delivered
     * to every registered listener in order; shake(12, -12) is a swing one way and back.
     */
    private void shake(float... xs) {
        SensorManager sm = (SensorManager) DynaApp.getApp().getSystemService(Context.SENSOR_SERVICE);
        for (float x : xs) {
            shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(sm.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION))
                    .setValues(new float[]{x, 0, 0}).build());
        }
    }

    /**
     * The sensor has to be registered before the switch is turned on, so getDefaultSensor can find
     * it. The swing sent while the switch is still off must have no effect, which the callers
     * check by asserting that no line arrives.
     */
    private void sensorOn(Activity a) {
        SensorManager sm = (SensorManager) DynaApp.getApp().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION));
        shake(12, -12);
        ((Switch) a.findViewById(R.id.controller_toolbar_sw_sensor)).setChecked(true);
        // Turning the switch on shows a dialog, and that dialog must be the latest one and
        // showing.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Real-time and manual text, history, key buttons, label toggle and touchpad. */
    @Test
    public void remoteInputSendsTextKeysAndMouse() throws Exception {
        RemoteInputActivity a = connect(RemoteInputActivity.class);
        EditText et = a.findViewById(R.id.ri_input_et);
        // "h" stands for 2000 ms, then "hi" restarts the wait. After 2900 more ms it is still in
        // the field, and 200 ms later it has been sent and the field cleared, so the send fires
        // between 2900 and 3100 ms after the last edit.
        et.setText("h");
        idle(2000);
        et.setText("hi");
        idle(2900);
        assertEquals("hi", et.getText().toString());
        idle(200);
        expect("SITEDC03 \"hi\"");
        assertEquals("", et.getText().toString());

        ((Switch) a.findViewById(R.id.controller_toolbar_sw_sensor)).setChecked(false);
        et.setText("typed");
        idle(4000);
        assertEquals("typed", et.getText().toString());
        a.findViewById(R.id.ri_send_bt).performClick();
        expect("SITEDC03 \"typed\"");
        // Runs the pending UI work so the history list shows the new entry.
        idle(0);
        View history = a.findViewById(R.id.input_history_rv);
        // The welcome text and the two sent lines each appear in the history exactly once, so
        // neither send was added twice.
        for (String s : new String[]{a.getString(R.string.input_welcome), "hi", "typed"}) {
            ArrayList<View> found = new ArrayList<>();
            history.findViewsWithText(found, s, View.FIND_VIEWS_WITH_TEXT);
            assertEquals(s, 1, found.size());
        }

        int[] labels = {R.string.lbl_key_esc, R.string.lbl_key_up, R.string.lbl_key_end, R.string.lbl_key_back,
                R.string.lbl_key_left, R.string.lbl_key_down, R.string.lbl_key_right, R.string.lbl_key_enter};
        // codes[i] is the command argument expected for the button labelled labels[i].
        int[] codes = {27, 38, 35, 8, 37, 40, 39, 13};
        for (int k = 0; k < labels.length; k++) {
            // The lambda below needs an effectively final copy of k.
            int i = k;
            ArrayList<View> found = new ArrayList<>();
            a.getWindow().getDecorView().findViewsWithText(found, a.getString(labels[i]), View.FIND_VIEWS_WITH_TEXT);
            // FIND_VIEWS_WITH_TEXT matches any text that contains the search string, ignoring
            // case, so only views whose text equals the label exactly are kept before the first
            // one is clicked.
            found.removeIf(v -> !((TextView) v).getText().toString().equals(a.getString(labels[i])));
            found.get(0).performClick();
            expect("SITEDC02 " + codes[i]);
        }

        TextView label = a.findViewById(R.id.ri_type_tv);
        View mouse = a.findViewById(R.id.input_controller_mouse);
        // The label toggles between the touch and key texts. In touch mode the mouse panel is
        // gone, and the second click brings it back so the touchpad can be used.
        label.performClick();
        assertEquals(a.getString(R.string.input_type_touch), label.getText().toString());
        assertEquals(View.GONE, mouse.getVisibility());
        label.performClick();
        assertEquals(a.getString(R.string.input_type_key), label.getText().toString());
        assertEquals(View.VISIBLE, mouse.getVisibility());
        View pad = a.findViewById(R.id.controller_mouse_ll_touch);
        // The first expected line is [30, 5], the whole offset from the down at (10, 10) to (40,
        // 15), not the 5-pixel step to (15, 15).
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_MOVE, 15, 15);
        touch(pad, MotionEvent.ACTION_MOVE, 40, 15);
        expect("SITEDC07 {\"MouseEventType\":\"MouseMove\",\"Pointer\":[30.0,5.0]}");
        // After a real 200 ms pause the next move is counted from (40, 15): (50, 18) minus that
        // point is [10, 3].
        Thread.sleep(200);
        touch(pad, MotionEvent.ACTION_MOVE, 50, 18);
        expect("SITEDC07 {\"MouseEventType\":\"MouseMove\",\"Pointer\":[10.0,3.0]}");
        touch(pad, MotionEvent.ACTION_UP, 50, 18);
        // Lifting the finger after moving sends nothing within 200 ms.
        assertNull(pc.await("SITE", 200));
        // A short tap of 5 by 2 pixels is sent as a left click. It and the button events below
        // carry the last move offset [10, 3] rather than the tap's own movement.
        touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        touch(pad, MotionEvent.ACTION_UP, 15, 12);
        expect("SITEDC07 {\"MouseEventType\":\"MouseLeftClick\",\"Pointer\":[10.0,3.0]}");
        View left = a.findViewById(R.id.controller_mouse_left_button);
        // The left button sends a separate down and up as it is pressed and released, not a single
        // click.
        touch(left, MotionEvent.ACTION_DOWN, 5, 5);
        expect("SITEDC07 {\"MouseEventType\":\"MouseLeftDown\",\"Pointer\":[10.0,3.0]}");
        touch(left, MotionEvent.ACTION_UP, 5, 5);
        expect("SITEDC07 {\"MouseEventType\":\"MouseLeftUp\",\"Pointer\":[10.0,3.0]}");
        a.findViewById(R.id.controller_mouse_right).performClick();
        expect("SITEDC07 {\"MouseEventType\":\"MouseRightClick\",\"Pointer\":[10.0,3.0]}");
    }

    /** Media keys, hold-to-repeat until release or cancel, shake for play/pause with the switch on. */
    @Test
    public void mediaRemoteSendsKeysRepeatsAndShake() throws Exception {
        TelecontrolMediaActivity a = connect(TelecontrolMediaActivity.class);
        // ids[i] pairs with codes[i]; each click sends exactly one key command.
        int[] ids = {R.id.media_iv_play_or_pause, R.id.media_rl_full, R.id.media_rl_exit};
        int[] codes = {179, 250, 4};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            expect("SITEDC02 " + codes[i]);
        }
        int[] holds = {R.id.media_iv_up, R.id.media_iv_down, R.id.media_iv_prev, R.id.media_iv_next};
        int[] holdCodes = {175, 174, 177, 176};
        for (int i = 0; i < holds.length; i++) {
            View v = a.findViewById(holds[i]);
            // While a key is held it is sent again: two equal lines must arrive before the key is
            // released.
            touch(v, MotionEvent.ACTION_DOWN, 5, 5);
            expect("SITEDC02 " + holdCodes[i]);
            expect("SITEDC02 " + holdCodes[i]);
            // Two keys are lifted, two end with a cancelled gesture (the finger slid off).
            touch(v, i % 2 == 0 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_CANCEL, 5, 5);
            Thread.sleep(250);
            pc.lines.clear();
            assertNull(pc.await("SITE", 300));
        }
        sensorOn(a);
        // The swing sent before the switch came on produced nothing.
        assertNull(pc.await("SITE", 300));
        // With the switch on, a swing sends 179, the same code as the play-or-pause view.
        shake(12, -12);
        expect("SITEDC02 179");
    }

    /** Slide keys, and a swing right or left (one per 500 ms) with the switch on. */
    @Test
    public void slideRemoteSendsKeysAndSwings() throws Exception {
        TelecontrolPPTActivity a = connect(TelecontrolPPTActivity.class);
        // ids[i] pairs with codes[i].
        int[] ids = {R.id.ppt_bt_last, R.id.ppt_bt_next, R.id.ppt_ib_exit, R.id.ppt_ib_full};
        int[] codes = {33, 34, 3, 116};
        for (int i = 0; i < ids.length; i++) {
            a.findViewById(ids[i]).performClick();
            expect("SITEDC02 " + codes[i]);
        }
        sensorOn(a);
        assertNull(pc.await("SITE", 300));
        // A swing that starts positive sends 34, the ppt_bt_next code.
        shake(12, -12);
        expect("SITEDC02 34");
        // This opposite swing comes right after the last one, inside the 500 ms spacing. After a
        // real 600 ms wait the same swing is counted and sends 33, the ppt_bt_last code.
        shake(-12, 12, 0);
        Thread.sleep(600);
        shake(-12, 12);
        expect("SITEDC02 33");
    }

    /** All three: a failed access-code result with no link shows the offline dialog once; with a link none. */
    @Test
    public void offlineDialogOnceWithoutLink() {
        for (Class<? extends Activity> type : new Class[]{RemoteInputActivity.class,
                TelecontrolMediaActivity.class, TelecontrolPPTActivity.class}) {
            Activity a = Robolectric.buildActivity(type).setup().get();
            MessageData m = new MessageData();
            m.setCmd("Validate_AcessCodeResult");
            m.setPara("false");
            m.setCommand(1L);
            // Counts are compared with the number shown before, because earlier rounds of the loop
            // leave their dialogs in ShadowDialog's list.
            int before = ShadowDialog.getShownDialogs().size();
            // With the link marked up, the failed result shows no dialog.
            DynaApp.getApp().setWifiConnect(true);
            FtpClient.sendReceiverMessage(m);
            idle(0);
            assertEquals(before, ShadowDialog.getShownDialogs().size());
            DynaApp.getApp().setWifiConnect(false);
            // With no link, the same result sent twice adds exactly one dialog, so a second
            // failure does not stack another one.
            FtpClient.sendReceiverMessage(m);
            FtpClient.sendReceiverMessage(m);
            idle(0);
            assertEquals(type.getName(), before + 1, ShadowDialog.getShownDialogs().size());
            Dialog d = ShadowDialog.getLatestDialog();
            assertEquals(a.getString(R.string.connect_status),
                    shadowOf((android.app.AlertDialog) d).getMessage().toString());
        }
    }
}
