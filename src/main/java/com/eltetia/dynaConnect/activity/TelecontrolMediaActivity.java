/*
 * Turns the phone into a remote touchpad and media controller for a connected host. Finger drags
 * on the pad become relative MouseMove messages and short taps become left clicks, all sent
 * through FtpClient.sendSITEDC07. Media keys go out through sendSITEDC02, and they repeat every
 * 100 ms on a background thread while held, stopped by a shared volatile flag. An optional sensor
 * switch turns a left-right shake of the phone into play/pause. A broadcast receiver reacts to
 * server messages by dropping the Wi-Fi link or showing an offline dialog.
 */
package com.eltetia.dynaConnect.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.app.VirtualKey;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.bean.SITEDC07Para;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.util.DeviceUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.ShowMessage;
import com.google.gson.Gson;

/**
 * Implements the click listener for the toolbar and media buttons and the sensor listener for the
 * shake gesture; the pad and held media keys get their own touch listeners in initData.
 */
public class TelecontrolMediaActivity extends BaseActivity implements View.OnClickListener,SensorEventListener {
    /**
     * One parameter object is shared by the pad, the left button and onClick, and each send sets
     * only the event type (plus the pointer for moves), so a click carries whichever pointer was
     * set last.
     */
    private SITEDC07Para sitedc07Para = new SITEDC07Para();
    /**
     * Down point of the current touch, used for the 20-pixel tap radius and for the first move
     * delta.
     */
    private float[] mStartPt = new float[2];
    /**
     * Last position whose delta was sent; each later step reports the offset from here, so the
     * host receives relative steps rather than running totals.
     */
    private float[] mRealtimePt = new float[2];
    /**
     * Pixels the finger must travel on one axis from moveX/moveY before another step is sent; this
     * is separate from the 20-pixel tap radius.
     */
    private static final int MOVE_THRESHOLD = 5;
    /**
     * True from ACTION_DOWN until the first move that leaves the tap radius.
     */
    private boolean mIsFirstPt = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_telecontrol_media);
        // The layout must be set first because all three init methods look up views; initEvent
        // registers the receiver that onDestroy unregisters.
        initData();
        initView();
        initEvent();
    }

    private void initData() {
        LinearLayout llTouch = findViewById(R.id.controller_mouse_ll_touch);
        llTouch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                float[] diffPt = new float[2];
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        Logs.d("onTouch: 起始位置：(" + event.getX() + "," + event.getY());
                        // A new gesture re-arms the first-move path, while moveX, moveY and
                        // touchLastTime are not reset and keep their values from earlier gestures.
                        mStartPt = new float[]{event.getX(), event.getY()}.clone();
                        mIsFirstPt = true;

                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Moves within 20 px of the down point on both axes are ignored so a
                        // wobbling tap is not sent as motion; for example, down at (100,100) and a
                        // move to (115,90) sends nothing.
                        if (Math.abs(mStartPt[0] - event.getX()) < 20 && Math.abs(mStartPt[1] - event.getY()) < 20) {
                            // 超过点击区域大小，才算位移事件
                            Logs.d("过滤点击事件");
                        } else if (mIsFirstPt) {
                            Logs.d("onTouch: 实时位置1：(" + event.getX() + "," + event.getY());
                            // The first move outside the radius reports the whole offset from the
                            // down point, so down (100,100) and move (130,105) sends (30,5), and
                            // it makes that position the base for later steps.
                            diffPt = new float[]{event.getX() - mStartPt[0], event.getY() - mStartPt[1]};
                            sitedc07Para.setMouseEventType("MouseMove");
                            sitedc07Para.setPointer(diffPt);
                            FtpClient.sendSITEDC07(sitedc07Para);
                            mRealtimePt = new float[]{event.getX(), event.getY()}.clone();
                            mIsFirstPt = false;
                        } else {
                            // Rate limit: a move is considered only when more than 20 ms have
                            // passed since the last considered one, because touchLastTime is set
                            // to now just below and moves arriving sooner are dropped.
                            if (System.currentTimeMillis() - touchLastTime > 20) {
                                isTouchMinute = true;
                                touchLastTime = 0;
                            } else {
                                isTouchMinute = false;
                            }
                            if (isTouchMinute) {
                                touchLastTime = System.currentTimeMillis();
                                // The threshold is measured from moveX/moveY, which only these two
                                // branches update, while the sent delta is measured from
                                // mRealtimePt; both branches send the same data, with the X test
                                // taking precedence.
                                if (Math.abs(event.getX() - moveX) > MOVE_THRESHOLD) {
                                    // 横轴有大幅度，则执行横轴移动
                                    Logs.d("onTouch: 实时位置2：(" + event.getX() + "," + event.getY());
                                    diffPt = new float[]{event.getX() - mRealtimePt[0], event.getY() - mRealtimePt[1]};
                                    sitedc07Para.setMouseEventType("MouseMove");
                                    sitedc07Para.setPointer(diffPt);
                                    // Repeated steps use the two-argument send with false, whereas
                                    // the first move and clicks use the one-argument form.
                                    FtpClient.sendSITEDC07(sitedc07Para, false);
                                    mRealtimePt = new float[]{event.getX(), event.getY()}.clone();
                                    moveX = event.getX();
                                    moveY = event.getY();
                                } else if (Math.abs(event.getY() - moveY) > MOVE_THRESHOLD) {
                                    // 竖轴有大幅度，则执行竖轴移动
                                    Logs.d("onTouch: 实时位置3：(" + event.getX() + "," + event.getY());
                                    diffPt = new float[]{event.getX() - mRealtimePt[0], event.getY() - mRealtimePt[1]};
                                    sitedc07Para.setMouseEventType("MouseMove");
                                    sitedc07Para.setPointer(diffPt);
                                    FtpClient.sendSITEDC07(sitedc07Para, false);
                                    mRealtimePt = new float[]{event.getX(), event.getY()}.clone();
                                    moveX = event.getX();
                                    moveY = event.getY();
                                } else {
                                    Logs.d("onTouch:移动未超过设置距离");
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting within 20 px of the down point on both axes counts as a tap and
                        // is sent as a left click; a drag that ends back near its start also lands
                        // here.
                        if (Math.abs(mStartPt[0] - event.getX()) < 20 && Math.abs(mStartPt[1] - event.getY()) < 20) {
                            // 低于点击区域大小，才算点击事件
                            sitedc07Para.setMouseEventType("MouseLeftClick");
                            FtpClient.sendSITEDC07(sitedc07Para);
                        }
                        Logs.d("onTouch: 结束位置：(" + event.getX() + "," + event.getY());
                        break;
                }
                // Returning true claims the whole gesture, so the pad keeps receiving its MOVE and
                // UP events.
                return true;
            }
        });
        Button btnMouseLeft = findViewById(R.id.controller_mouse_left_button);

        btnMouseLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Down and up are sent as separate messages, so holding the button keeps
                        // the host's left button pressed until release.
                        sitedc07Para.setMouseEventType("MouseLeftDown");
                        FtpClient.sendSITEDC07(sitedc07Para);
                        break;

                    case MotionEvent.ACTION_UP:
                        sitedc07Para.setMouseEventType("MouseLeftUp");
                        FtpClient.sendSITEDC07(sitedc07Para);
                        break;
                }
                // Returning false lets the Button's own touch handling run too, which claims the
                // gesture and so still delivers the later UP here.
                return false;
            }
        });


        ImageView mediaVolumeUp = findViewById(R.id.media_iv_up);
        ImageView mediaPrev = findViewById(R.id.media_iv_prev);
        ImageView mediaNext = findViewById(R.id.media_iv_next);
        ImageView mediaVolumeDown = findViewById(R.id.media_iv_down);

        mediaVolumeUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Holding starts a repeat loop for this key, and lifting the finger (or a
                        // cancelled gesture) clears longClicked, which stops it.
                        longClockVolume(VirtualKey.VK_VOLUME_UP);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // The flag is shared by all four keys, so releasing any one of them stops
                        // every repeat loop then running.
                        longClicked = false;
                        break;
                }
                return false;
            }
        });
        mediaPrev.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Previous and next track repeat while held, the same way the volume keys
                        // do.
                        longClockVolume(VirtualKey.VK_MEDIA_PREV_TRACK);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        longClicked = false;
                        break;
                }
                return false;
            }
        });
        mediaNext.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        longClockVolume(VirtualKey.VK_MEDIA_NEXT_TRACK);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        longClicked = false;
                        break;
                }
                return false;
            }
        });
        mediaVolumeDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        longClockVolume(VirtualKey.VK_VOLUME_DOWN);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        longClicked = false;
                        break;
                }
                return false;
            }
        });

    }

    private void initView() {
        TextView title = findViewById(R.id.controller_toolbar_tv_title);
        title.setText(this.getString(R.string.telecontrol_media));
        title.setTextSize(15);

        Switch sensorSwitch = findViewById(R.id.controller_toolbar_sw_sensor);
        sensorSwitch.setText(this.getString(R.string.sensor_title));
        // Checking the switch starts listening for motion and shows a hint dialog; unchecking
        // stops listening.
        sensorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    try {
                        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (mSensorManager != null) {
                        // Linear acceleration leaves out gravity, so a phone held still reads near
                        // zero; SENSOR_DELAY_GAME samples often enough to catch a quick swing.
                        linearAccelerationSensor = mSensorManager.getDefaultSensor(
                                Sensor.TYPE_LINEAR_ACCELERATION);
                        mSensorManager.registerListener(TelecontrolMediaActivity.this, linearAccelerationSensor,
                                SensorManager.SENSOR_DELAY_GAME);
                    }
                    // Back presses and outside touches are disabled, so the dialog closes only
                    // through its OK button.
                    final AlertDialog sensorDialog = new AlertDialog.Builder(TelecontrolMediaActivity
                            .this)
                            .create();
                    sensorDialog.setTitle(R.string.sensor_dialog_title);
                    sensorDialog.setMessage(TelecontrolMediaActivity.this.getString(R.string
                            .sensor_media_content));
                    sensorDialog.setCancelable(false);
                    sensorDialog.setCanceledOnTouchOutside(false);
                    sensorDialog.setButton(AlertDialog.BUTTON_POSITIVE, TelecontrolMediaActivity.this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            sensorDialog.dismiss();
                        }
                    });
                    sensorDialog.show();

                } else {
                    if (mSensorManager != null)
                        mSensorManager.unregisterListener(TelecontrolMediaActivity.this);
                }
            }
        });

    }

    private void initEvent() {
        // Listens for the app's server broadcast, whose payload arrives as JSON in the "data"
        // extra.
        IntentFilter messageFilter = new IntentFilter("com.eltetia.dynaConnect.server.broadcast");
        DeviceUtil.registerReceiver(this.getBaseContext(), messageReceiver, messageFilter);
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msg = intent.getStringExtra("data");
            if (TextUtils.isEmpty(msg)) {
                Logs.d("Base data is empty!" + msg);
                return;
            }
            // Gson maps the JSON onto MessageData, and cmd selects the branch; any other cmd value
            // is ignored.
            MessageData messageData = new Gson().fromJson(msg, MessageData.class);
            String cmd = messageData.getCmd();
            switch (cmd) {
                case Config.NETWORK_CHANGE_EVENT:
                    long command = messageData.getCommand();
                    Logs.d("command:" + command);
                    // Command 6 drops the Wi-Fi connection unless the stored address is empty or
                    // equals Config.WIFIP2PIP.
                    if (command == Config.WIFI_DISCONNECT) {
                        /** 如果已连接主机wifi，则断开wifi */
                        if (!TextUtils.isEmpty(DynaApp.ip) && !DynaApp.ip.equals(Config.WIFIP2PIP)) {
                            closeWifi();
                        }
                    }
                    break;
                case "Validate_AcessCodeResult":
                    // isDisConnect makes the offline dialog appear once, and later results return
                    // early here.
                    if (isDisConnect) {
                        return;
                    }

                    /** wifi和蓝牙都未连接时，显示离线对话框 */
                    if (!DynaApp.getApp().isWifiConnect()&!DynaApp.getApp().isBtConnect()) {
                        isDisConnect = true;
                        ShowMessage.showOfflineDialog(TelecontrolMediaActivity.this);
                    }
                    break;
            }
        }
    };

    private SensorManager mSensorManager;
    private Sensor linearAccelerationSensor;
    /**
     * Position at the last rate-limited move step, compared against MOVE_THRESHOLD.
     */
    private float moveX, moveY;
    /**
     * Whether the 500 ms cooldown after the last shake has passed.
     */
    private boolean isMinute;
    /**
     * Most negative and most positive X acceleration since the last reset, truncated to int; 0
     * means nothing beyond the limit has been seen.
     */
    private int xMINValues;
    private int xMAXValues;
    /**
     * X-axis limits in m/s²; because of int truncation a reading of 10.9 counts as 10, so at least
     * 11 or -11 is needed.
     */
    private final int MAX = 10;
    private final int MIN = -10;
    /**
     * Time the last shake fired, or 0 once the cooldown check has passed.
     */
    private long lastTime;
    /**
     * Which side swung first in the current shake.
     */
    private boolean isXRight;
    /**
     * Time of the last move that passed the 20 ms rate limit on the pad.
     */
    private long touchLastTime = 0;
    private boolean isTouchMinute;
    /**
     * Written on the UI thread and read by the repeat thread; volatile makes the cleared value
     * visible so the loop stops.
     */
    private volatile boolean longClicked = false;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.controller_toolbar_iv_back:
                // Stops any held-key loop before the screen closes.
                longClicked=false;
                finish();
                break;
            case R.id.controller_mouse_right:
                sitedc07Para.setMouseEventType("MouseRightClick");
                FtpClient.sendSITEDC07(sitedc07Para);
                break;
            case R.id.media_iv_play_or_pause:
                // Media and window keys go out as single virtual key codes through SITEDC02, while
                // mouse actions use SITEDC07.
                FtpClient.sendSITEDC02(VirtualKey.VK_MEDIA_PLAY_OR_PAUSE);
                break;
            case R.id.media_rl_full:
                FtpClient.sendSITEDC02(VirtualKey.VK_ALT_ENTER);
                break;
            case R.id.media_rl_exit:
                FtpClient.sendSITEDC02(VirtualKey.VK_MEDIA_ESC);
                break;
        }
    }

    /** 长按音量相关按键 */
    private void longClockVolume(final int key) {
        // The flag is set before the thread starts so its first check passes; each press starts
        // its own thread.
        longClicked = true;
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Sends first, then waits 100 ms and checks again, so holding for 350 ms sends at
                // about 0, 100, 200 and 300 ms, four in all.
                while (longClicked) {
                    FtpClient.sendSITEDC02(key);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        // An interrupt only skips the rest of the wait, and the loop then rechecks
                        // the flag.
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A key still held when the screen goes stops repeating.
        longClicked = false;
        // The sensor may still be registered if the switch was left on.
        if (mSensorManager != null)
            mSensorManager.unregisterListener(this);
        if (messageReceiver != null)
            unregisterReceiver(messageReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the repeat flag and closes, and returning true keeps the default back
        // handling from also running.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            longClicked=false;
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = event.values;
        int sensorType = event.sensor.getType();
        if (sensorType == Sensor.TYPE_LINEAR_ACCELERATION) {
            // An event can fire only when more than 500 ms have passed since the last shake, which
            // is always true once lastTime is 0; during the cooldown the peaks are cleared on
            // every event, so swings then are discarded.
            if (System.currentTimeMillis() - lastTime > 500) {
                isMinute = true;
                lastTime = 0;
            } else {
                isMinute = false;
                xMINValues = 0;
                xMAXValues = 0;
            }
            // Peaks persist across events until a shake fires or the cooldown clears them, so the
            // two swings need not arrive in consecutive samples.
            if ((int) values[0] > MAX) {
                if (values[0] > xMAXValues)
                    xMAXValues = (int) values[0];
            }
            if ((int) values[0] < MIN) {
                if (values[0] < xMINValues)
                    xMINValues = (int) values[0];
            }

            // Records which side peaked first: a positive peak alone sets right and a negative
            // peak alone sets left, and once both exist the value is left unchanged.
            if (xMAXValues > MAX & xMINValues == 0) {
                isXRight = true;
            }
            if (xMAXValues == 0 & xMINValues < MIN) {
                isXRight = false;
            }

            // For readings of 12 then -11.5, the first sets xMAXValues to 12 and isXRight to true,
            // the second sets xMINValues to -11, and the shake fires; both directions send
            // play/pause and differ only in the log.
            if (xMAXValues > MAX & xMINValues < MIN && isMinute) {
                // Starts the 500 ms cooldown.
                lastTime = System.currentTimeMillis();
                // 确保只加速一次;
                if (isXRight) {
                    Logs.d("右边框加速");
                    FtpClient.sendSITEDC02(VirtualKey.VK_MEDIA_PLAY_OR_PAUSE);
                } else {
                    Logs.d("左边框加速");
                    FtpClient.sendSITEDC02(VirtualKey.VK_MEDIA_PLAY_OR_PAUSE);
                }
                // Clearing the peaks means the next shake needs a fresh pair of swings.
                xMINValues = 0;
                xMAXValues = 0;
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // Accuracy changes are only logged and do not affect shake detection.
        Logs.d("====Sensor:" + sensor + " accuracy:" + accuracy);
    }

}
