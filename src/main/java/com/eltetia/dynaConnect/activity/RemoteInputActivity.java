/*
 * Lets the user drive a remote computer from this screen: typed text, a touch pad, mouse buttons
 * and navigation keys are each turned into commands sent through FtpClient. In real-time mode, a
 * text watcher restarts a three-second countdown on every edit, and when it runs out the text goes
 * into the on-screen history and is sent as SITEDC03. In manual mode the watcher is removed and
 * the send button does the same work. Touch pad drags become relative MouseMove deltas, and short
 * taps become left clicks, all sent as SITEDC07 through the one shared parameter object. A
 * broadcast receiver watches connection messages and can show an offline dialog or close Wi-Fi.
 */
package com.eltetia.dynaConnect.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.app.VirtualKey;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.adapter.InputHistoryAdapter;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.bean.SITEDC07Para;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.util.DeviceUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.ShowMessage;
import com.google.gson.Gson;

import java.util.ArrayList;

public class RemoteInputActivity extends BaseActivity implements View.OnClickListener {

    private ConstraintLayout ri_bottom_cl;
    private TextView ri_type_tv;
    private LinearLayout input_controller_mouse;
    private RecyclerView mInputHistoryRV;
    /**
     * History shown by the adapter, which holds this same list; it starts with a welcome line, and
     * every add must be followed by notifyDataSetChanged so the list view stays in step.
     */
    private ArrayList<String> mInputHistoryList = new ArrayList<>();
    private InputHistoryAdapter mInputHistoryAdapter;
    private Button mSendBt;
    private EditText mInputET;
    private TextView ri_send_time;
    private InputMethodManager mInputMethodManager;
    /**
     * Milliseconds left on the real-time countdown, used only for the label; it is reset to TIME
     * on each restart and on finish.
     */
    private int time = TIME;
    private TextWatcher mRealTimeTextWatcher;
    /**
     * One reusable parameter object for every mouse command: each send first overwrites the event
     * type, and moves also set the pointer delta.
     */
    private SITEDC07Para sitedc07Para = new SITEDC07Para();

    //触摸相关变量
    private static final int MOVE_THRESHOLD = 5;
    /**
     * Touch pad position of the last sent move, compared against MOVE_THRESHOLD in both axes.
     */
    private float moveX;
    private float moveY;
    private boolean isTouchMinute;

    /**
     * Touch pad point recorded on ACTION_DOWN; taps and the first move delta are measured from it.
     */
    private float[] mStartPt = new float[2];
    /**
     * Point of the last sent move; later deltas are taken from here, so each packet carries only
     * the motion since the previous one.
     */
    private float[] mRealtimePt = new float[2];
    /**
     * Set on ACTION_DOWN and cleared once the first move packet of the gesture is sent.
     */
    private boolean mIsFirstPt = false;
    /**
     * Time of the last throttled move check, used for the 20 ms gap between move packets.
     */
    private long touchLastTime = 0;

    private TextView tv_click;

    /**
     * Starting value for time: one second above the timer's 3000 ms, so the first tick subtracts
     * 1000 and shows "3s".
     */
    private static final int TIME = 4000;

    /**
     * Runs 3000 ms and ticks every 1000 ms; the send happens in onFinish, so text goes out only
     * after three seconds with no edits, because every edit cancels and restarts the timer.
     */
    private CountDownTimer mSendTimer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millis) {
            // Example: after a restart, time is 4000, so ticks show 3s, then 2s, then 1s, with the
            // enter icon hidden while counting.
            time -= 1000;
            int value = time / 1000;
            ri_send_time.setText(value + "s");
            ri_send_time.setBackground(null);
        }

        @Override
        public void onFinish() {
            // Restores the countdown and the enter icon before sending so the next edit starts
            // from a clean state.
            time = TIME;
            ri_send_time.setText("");
            ri_send_time.setBackgroundResource(R.mipmap.icon_controller_enter);
            String text = mInputET.getText().toString();
            if (!TextUtils.isEmpty(text)) {
                mInputHistoryList.add(text);
                // Clearing the field runs the watcher while real-time mode is on: it cancels the
                // finished timer and, because the text is empty, only resets the label, so nothing
                // is sent twice.
                mInputET.setText("");
                mInputHistoryAdapter.notifyDataSetChanged();
                mInputHistoryRV.scrollToPosition(mInputHistoryAdapter.getItemCount() - 1);
                FtpClient.sendSITEDC03(text);
                Logs.d("onTextChanged: 发送内容：" + text);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData runs first because the adapter made in initView wraps the list already seeded
        // with the welcome line, and the listeners use the input method manager.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_input);
        initData();
        initView();
        initEvent();
    }

    private void initData() {
        mInputHistoryList.add(getString(R.string.input_welcome));
        mInputMethodManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    private void initView() {
        ri_bottom_cl = findViewById(R.id.ri_bottom_cl);
        ri_type_tv = findViewById(R.id.ri_type_tv);
        input_controller_mouse = findViewById(R.id.input_controller_mouse);
        TextView controller_toolbar_tv_title = findViewById(R.id.controller_toolbar_tv_title);
        controller_toolbar_tv_title.setText(getString(R.string.remote_input));
        //Realtime在Switch前面
        Switch sensorSwitch = findViewById(R.id.controller_toolbar_sw_sensor);
        // The switch is checked before its listener is attached, so the listener does not fire
        // here; the real-time setup is applied by hand below.
        sensorSwitch.setChecked(true);

        sensorSwitch.setText(getString(R.string.input_realtime));

        mInputET = findViewById(R.id.ri_input_et);
        mSendBt = findViewById(R.id.ri_send_bt);
        ri_send_time = findViewById(R.id.ri_send_time);
        mInputHistoryRV = findViewById(R.id.input_history_rv);

        LinearLayoutManager manager = new LinearLayoutManager(RemoteInputActivity.this);
        mInputHistoryRV.setLayoutManager(manager);
        mInputHistoryAdapter = new InputHistoryAdapter(mInputHistoryList);
        mInputHistoryRV.setAdapter(mInputHistoryAdapter);

        // Drives real-time sending: any change cancels the pending timer, and a non-empty result
        // starts a fresh three-second countdown.
        mRealTimeTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
                Logs.d("beforeTextChanged charSequence:" + charSequence + " start:" + start + " count:" + count + " after:" + after);
                if (mSendTimer != null) {
                    mSendTimer.cancel();
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                Logs.d("onTextChanged charSequence:" + charSequence + " start:" + start + " before:" + before + " count:" + count);
            }

            @Override
            public void afterTextChanged(Editable editable) {
                //CountDownTimer实现倒计时模拟
                Logs.d("afterTextChanged:" + editable);
                // An empty field leaves the timer cancelled, so clearing the text sends nothing
                // and just shows the enter icon again.
                if (!editable.toString().isEmpty()) {
                    time = TIME;
                    if (mSendTimer != null) {
                        mSendTimer.cancel();
                    }
                    mSendTimer.start();
                } else {
                    ri_send_time.setText("");
                    ri_send_time.setBackgroundResource(R.mipmap.icon_controller_enter);
                }
            }
        };

        // Same setup as the checked branch of the switch listener, needed because the initial
        // setChecked(true) ran before that listener was registered.
        mSendBt.setVisibility(View.GONE);
        mInputET.setText("");
        mInputET.setHint(getString(R.string.real_time_mode));
        mInputET.addTextChangedListener(mRealTimeTextWatcher);
        // Gaining focus switches to keyboard input: the mouse panel is hidden, the label changes
        // and the soft keyboard is forced open.
        mInputET.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ri_type_tv.setText(getString(R.string.input_type_touch));
                    input_controller_mouse.setVisibility(View.GONE);
                    mInputET.setFocusable(true);
                    mInputET.setFocusableInTouchMode(true);
                    mInputET.requestFocus();
                    mInputET.findFocus();
                    mInputMethodManager.showSoftInput(mInputET, InputMethodManager.SHOW_FORCED);
                }
            }
        });
        tv_click = findViewById(R.id.tv_click);
        // Touching this view leaves keyboard mode and hides both the mouse panel and the keyboard;
        // returning false lets the touch go on to the view's normal handling.
        tv_click.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                input_controller_mouse.setVisibility(View.GONE);
                mInputET.clearFocus();
                ri_type_tv.setText(getString(R.string.input_type_touch));
                mInputMethodManager.hideSoftInputFromWindow(mInputET.getWindowToken(), 0);
                return false;
            }
        });

        // Switches between real-time and manual sending; the field is cleared in both branches so
        // leftover text is not sent in the new mode.
        sensorSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    mSendBt.setVisibility(View.GONE);
                    ri_send_time.setVisibility(View.VISIBLE);
                    mInputET.setText("");
                    mInputET.setHint(getString(R.string.real_time_mode));
                    mInputET.addTextChangedListener(mRealTimeTextWatcher);
                } else {
                    mSendBt.setVisibility(View.VISIBLE);
                    ri_send_time.setVisibility(View.GONE);
                    mInputET.setText("");
                    mInputET.setHint("");
                    // Without this removal, edits in manual mode would still start the countdown
                    // and send text on their own.
                    mInputET.removeTextChangedListener(mRealTimeTextWatcher);
                }
            }
        });
    }

    private void initEvent() {
        // Receives the server's JSON broadcasts, handled by messageReceiver; it is unregistered in
        // onDestroy.
        IntentFilter intentFilter = new IntentFilter("com.eltetia.dynaConnect.server.broadcast");
        DeviceUtil.registerReceiver(getBaseContext(), messageReceiver, intentFilter);

        Button controller_mouse_left_button = findViewById(R.id.controller_mouse_left_button);
        // Press and release map to MouseLeftDown and MouseLeftUp, so a hold can drag on the remote
        // side; returning false keeps the button's own press handling.
        controller_mouse_left_button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        //按下
                        sitedc07Para.setMouseEventType("MouseLeftDown");
                        FtpClient.sendSITEDC07(sitedc07Para);
                        break;
                    case MotionEvent.ACTION_UP:
                        sitedc07Para.setMouseEventType("MouseLeftUp");
                        FtpClient.sendSITEDC07(sitedc07Para);
                        break;
                }
                return false;
            }
        });

        LinearLayout controller_mouse_ll_touch = findViewById(R.id.controller_mouse_ll_touch);
        // Turns drags into relative mouse moves and taps into left clicks; it returns true so this
        // view keeps getting the move and up events of each gesture.
        controller_mouse_ll_touch.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        // Any point within 20 px of the down point on both axes counts as tap
                        // jitter and moves nothing.
                        if (Math.abs(mStartPt[0] - motionEvent.getX()) < 20.0f && Math.abs(mStartPt[1] - motionEvent.getY()) < 20.0f) {
                            Logs.d("过滤点击事件");
                        } else {
                            // First move past the jitter zone sends the whole offset from the down
                            // point, then later moves are measured from mRealtimePt.
                            if (mIsFirstPt) {
                                Logs.d("onTouch: 实时位置1：(" + motionEvent.getX() + "," + motionEvent.getY());
                                float[] mPointer = new float[]{motionEvent.getX() - mStartPt[0], motionEvent.getY() - mStartPt[1]};
                                sitedc07Para.setMouseEventType("MouseMove");
                                sitedc07Para.setPointer(mPointer);
                                FtpClient.sendSITEDC07(sitedc07Para);
                                mRealtimePt = new float[]{motionEvent.getX(), motionEvent.getY()}.clone();
                                mIsFirstPt = false;
                            } else {
                                //20ms内发一次包
                                if ((System.currentTimeMillis() - touchLastTime) > 20) {
                                    isTouchMinute = true;
                                    touchLastTime = 0;
                                } else {
                                    isTouchMinute = false;
                                }
                                if (isTouchMinute) {
                                    touchLastTime = System.currentTimeMillis();
                                    // Example: mRealtimePt (100,100), moveX 100, event at
                                    // (108,103): 8 > 5, so the pointer sent is (8,3), and the
                                    // stored points become (108,103).
                                    if (Math.abs(motionEvent.getX() - moveX) > MOVE_THRESHOLD) {
                                        //实时位置，Pointer
                                        Logs.d("onTouch: 实时位置2：(" + motionEvent.getX() + "," + motionEvent.getY());
                                        float x = motionEvent.getX() - mRealtimePt[0];
                                        float y = motionEvent.getY() - mRealtimePt[1];
                                        float[] mPointer = new float[]{x, y};
                                        Logs.d("mPointer x:" + mPointer[0] + " y:" + mPointer[1]);
                                        sitedc07Para.setMouseEventType("MouseMove");
                                        sitedc07Para.setPointer(mPointer);
                                        FtpClient.sendSITEDC07(sitedc07Para, false);
                                        mRealtimePt = new float[]{motionEvent.getX(), motionEvent.getY()}.clone();
                                        moveX = motionEvent.getX();
                                        moveY = motionEvent.getY();
                                    } else if (Math.abs(motionEvent.getY() - moveY) > MOVE_THRESHOLD) {
                                        //实时位置，Pointer
                                        touchLastTime = System.currentTimeMillis();
                                        Logs.d("onTouch: 实时位置3：(" + motionEvent.getX() + "," + motionEvent.getY());
                                        float x = motionEvent.getX() - mRealtimePt[0];
                                        float y = motionEvent.getY() - mRealtimePt[1];
                                        float[] mPointer = new float[]{x, y};
                                        Logs.d("mPointer x:" + mPointer[0] + " y:" + mPointer[1]);
                                        sitedc07Para.setMouseEventType("MouseMove");
                                        sitedc07Para.setPointer(mPointer);
                                        FtpClient.sendSITEDC07(sitedc07Para, false);
                                        mRealtimePt = new float[]{motionEvent.getX(), motionEvent.getY()}.clone();
                                        moveX = motionEvent.getX();
                                        moveY = motionEvent.getY();
                                    } else {
                                        Logs.d("onTouch:移动未超过设置距离");
                                    }
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        Logs.d("onTouch: 起始位置：(" + motionEvent.getX() + "," + motionEvent.getY());
                        // Starts a gesture: a new reference point and a first move that still has
                        // to be sent.
                        mStartPt = new float[]{motionEvent.getX(), motionEvent.getY()}.clone();
                        mIsFirstPt = true;
                        break;
                    case MotionEvent.ACTION_UP:
                        //如果起点和结束点距离近的时候，判断为点击事件
                        if (Math.abs(mStartPt[0] - motionEvent.getX()) < 20.0f && Math.abs(mStartPt[1] - motionEvent.getY()) < 20.0f) {
                            sitedc07Para.setMouseEventType("MouseLeftClick");
                            FtpClient.sendSITEDC07(sitedc07Para);
                        }
                        Logs.d("onTouch: 结束位置：(" + motionEvent.getX() + "," + motionEvent.getY());
                        break;
                }
                return true;
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Views routed here are wired outside this class; this handler is not attached in the
        // shown setup code.
        int id = v.getId();
        if (id == R.id.controller_toolbar_iv_back) {
            finish();
        } else if (id == R.id.ri_type_tv) {
            // The label text holds the mode: when it shows the key text, the screen switches to
            // keyboard input, and when it shows the touch text, it switches back to the mouse
            // panel. Each branch sets the opposite label.
            if (ri_type_tv.getText().toString().equals(getString(R.string.input_type_key))) {
                input_controller_mouse.setVisibility(View.GONE);
                mInputET.setFocusable(true);
                mInputET.setFocusableInTouchMode(true);
                mInputET.requestFocus();
                mInputET.findFocus();
                mInputMethodManager.showSoftInput(mInputET, InputMethodManager.SHOW_FORCED);
                ri_type_tv.setText(getString(R.string.input_type_touch));
            } else if (ri_type_tv.getText().toString().equals(getString(R.string.input_type_touch))) {
                mInputET.clearFocus();
                input_controller_mouse.setVisibility(View.VISIBLE);
                mInputMethodManager.hideSoftInputFromWindow(mInputET.getWindowToken(), 0);
                ri_type_tv.setText(getString(R.string.input_type_key));
            }
        } else if (id == R.id.controller_mouse_right) {
            // The right button sends a single click event, with no separate down and up like the
            // left button.
            sitedc07Para.setMouseEventType("MouseRightClick");
            FtpClient.sendSITEDC07(sitedc07Para);
        }
    }

    /**
     * Manual-mode send, where the button is visible; it has the same history-and-send steps as the
     * timer's onFinish, and clearing the field does not start a countdown because the watcher is
     * removed in this mode.
     */
    public void onSend(View view) {
        String text = mInputET.getText().toString();
        if (!TextUtils.isEmpty(text)) {
            mInputHistoryList.add(mInputET.getText().toString());
            mInputHistoryAdapter.notifyDataSetChanged();
            mInputHistoryRV.scrollToPosition(mInputHistoryAdapter.getItemCount() - 1);
            FtpClient.sendSITEDC03(text);
            mInputET.setText("");
        }
    }

    // Key codes sent to the PC are Windows virtual-key codes
    public void onRiEsc(View view) {
        // Each of these key handlers sends one key code per call, with no separate press and
        // release.
        FtpClient.sendSITEDC02(VirtualKey.VK_ESCAPE);
    }

    public void onRiUp(View view) {
        FtpClient.sendSITEDC02(VirtualKey.VK_UP);
    }

    public void onRiEnd(View view) {
        FtpClient.sendSITEDC02(VirtualKey.VK_END);
    }

    public void onRiBack(View view) {
        FtpClient.sendSITEDC02(VirtualKey.VK_BACK);
    }

    public void onRiLeft(View view) {
        FtpClient.sendSITEDC02(VirtualKey.VK_LEFT);
    }

    public void onRiRight(View view) {
        FtpClient.sendSITEDC02(VirtualKey.VK_RIGHT);
    }

    public void onRiDown(View view) {
        FtpClient.sendSITEDC02(VirtualKey.VK_DOWN);
    }

    public void onRiEnter(View view) {
        FtpClient.sendSITEDC02(VirtualKey.VK_RETURN);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopping the receiver and the timer keeps later broadcasts or a pending onFinish from
        // touching this finished screen.
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }
        if (mSendTimer != null) {
            mSendTimer.cancel();
            // Nulling the timer makes the watcher's null checks skip cancel from now on.
            mSendTimer = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes this screen directly and consumes the key, instead of the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The payload is a JSON string in the "data" extra; empty payloads are only logged.
            String data = intent.getStringExtra("data");
            if (TextUtils.isEmpty(data)) {
                Logs.d("Base data is empty!" + data);
            } else {
                Gson gson = new Gson();
                MessageData messageData = gson.fromJson(data, MessageData.class);
                String cmd = messageData.getCmd();
                switch (cmd) {
                    case "Validate_AcessCodeResult":
                        // Once the offline dialog has been shown, later validation results return
                        // early, so the dialog is not shown again.
                        if (isDisConnect) {
                            return;
                        }
                        // The dialog appears only when neither Wi-Fi nor Bluetooth is connected;
                        // the non-short-circuit & still gives the same result as &&.
                        if (!DynaApp.getApp().isWifiConnect() & !DynaApp.getApp().isBtConnect()) {
                            isDisConnect = true;
                            ShowMessage.showOfflineDialog(RemoteInputActivity.this);
                        }
                        break;
                    case Config.NETWORK_CHANGE_EVENT:
                        long command = messageData.getCommand();
                        Logs.d("command:" + command);
                        // Only a Wi-Fi disconnect is acted on, and only when the stored IP is
                        // non-empty and differs from Config.WIFIP2PIP; otherwise the event is just
                        // logged.
                        if (command == Config.WIFI_DISCONNECT) {
                            if (!TextUtils.isEmpty(DynaApp.ip)) {
                                if (!DynaApp.ip.equals(Config.WIFIP2PIP)) {
                                    closeWifi();
                                }
                            }
                        }
                        break;
                }
            }
        }
    };

}
