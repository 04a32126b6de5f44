/*
 * Turns the phone into a presentation remote and touchpad for a connected computer. Touches on the
 * pad become relative mouse moves and clicks, sent through FtpClient.sendSITEDC07 with one shared
 * SITEDC07Para that each handler rewrites before sending. Buttons send virtual keys through
 * sendSITEDC02. An optional switch registers a linear-acceleration listener that turns a sideways
 * shake into page down or page up. A broadcast receiver registered in initEvent reacts to
 * connection messages, and onDestroy unregisters the sensor listener and that receiver.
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
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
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

public class TelecontrolPPTActivity extends BaseActivity implements View.OnClickListener, SensorEventListener {
  /**
   * One parameter object is reused for every mouse command; handlers set the event type, and for
   * moves the pointer delta, just before each send.
   */
  private SITEDC07Para sitedc07Para = new SITEDC07Para();

  /**
   * Finger-down position; the tap zone and the first move are measured from it.
   */
  private float[] mStartPt = new float[2];
  /**
   * Position at which the last move was sent; later deltas are measured from here, so motion below
   * the threshold accumulates instead of being lost.
   */
  private float[] mRealtimePt = new float[2];
  /**
   * Set on ACTION_DOWN and cleared once the first move leaving the tap zone has been sent relative
   * to mStartPt.
   */
  private boolean mIsFirstPt = false;
  /**
   * Pixels the finger must travel on X or Y from moveX/moveY before another throttled move is
   * sent.
   */
  private static final int MOVE_THRESHOLD = 5;
  private float moveX;
  private float moveY;

  private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      String data = intent.getStringExtra("data");
      Logs.d("PcFileList data:" + data);
      if (TextUtils.isEmpty(data)) {
        Logs.d("Base data is empty!" + data);
        return;
      }
      // The "data" extra holds a JSON MessageData; only two cmd values are handled and any other
      // is ignored.
      MessageData messageData = new Gson().fromJson(data, MessageData.class);
      String cmd = messageData.getCmd();
      if (cmd.equals("Validate_AcessCodeResult")) {
        // Once isDisConnect is set, later results return here, so the offline dialog is not shown
        // again while it stays set.
        if (isDisConnect) {
          return;
        }
        if (!DynaApp.getApp().isWifiConnect() & !DynaApp.getApp().isBtConnect()) {
          isDisConnect = true;
          ShowMessage.showOfflineDialog(TelecontrolPPTActivity.this);
        }
      } else if (cmd.equals(Config.NETWORK_CHANGE_EVENT)) {
        long command = messageData.getCommand();
        Logs.d("command:" + command);
        // A Wi-Fi disconnect only leads to closeWifi when DynaApp.ip is non-empty and differs from
        // Config.WIFIP2PIP.
        if (command == Config.WIFI_DISCONNECT && !TextUtils.isEmpty(DynaApp.ip) && !DynaApp.ip.equals(Config.WIFIP2PIP)) {
          closeWifi();
        }
      }
    }
  };

  /**
   * Largest and smallest truncated X accelerations beyond ±10 seen since the last reset; 0 means
   * no peak on that side yet.
   */
  private int xMINValues;
  private int xMAXValues;
  private final int MAX = 10;
  private final int MIN = -10;
  /**
   * lastTime marks the last shake-triggered page turn for the 500 ms lockout; touchLastTime marks
   * the last move that passed the 20 ms gate.
   */
  private long lastTime = 0;
  private long touchLastTime = 0;
  private boolean isMinute;
  private boolean isXRight;
  private boolean isTouchMinute;

  private SensorManager mSensorManager;
  private Sensor linearAccelerationSensor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_telecontrol_ppt);
    initView();
    initEvent();
  }

  private void initView() {
    TextView textView = findViewById(R.id.controller_toolbar_tv_title);
    textView.setText(getString(R.string.telecontrol_ppt));
    textView.setTextSize(15.0f);
    ((Switch) findViewById(R.id.controller_toolbar_sw_sensor)).setText(getString(R.string.sensor_title));
    ((Switch) findViewById(R.id.controller_toolbar_sw_sensor)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (isChecked) {
          try {
            mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (mSensorManager != null) {
            linearAccelerationSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
            // From here readings arrive in onSensorChanged at the game rate until the switch is
            // turned off or the activity is destroyed.
            mSensorManager.registerListener(TelecontrolPPTActivity.this, linearAccelerationSensor, SensorManager.SENSOR_DELAY_GAME);
          }
          // The notice can only be closed with its OK button; it does not affect the listener
          // registered above.
          final AlertDialog dialog = new AlertDialog.Builder(TelecontrolPPTActivity.this).create();
          dialog.setTitle(R.string.sensor_dialog_title);
          dialog.setMessage(getString(R.string.sensor_ppt_content));
          dialog.setCancelable(false);
          dialog.setCanceledOnTouchOutside(false);
          dialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int which) {
              dialog.dismiss();
            }
          });
          dialog.show();
        } else if (mSensorManager != null) {
          mSensorManager.unregisterListener(TelecontrolPPTActivity.this);
        }
      }
    });
  }

  private void initEvent() {
    IntentFilter intentFilter = new IntentFilter("com.eltetia.dynaConnect.server.broadcast");
    DeviceUtil.registerReceiver(getBaseContext(), messageReceiver, intentFilter);
    LinearLayout linearLayout = findViewById(R.id.controller_mouse_ll_touch);
    // Down and up are sent separately so the computer sees the button held while the finger stays
    // on it; returning false leaves the event to the view's own handling.
    findViewById(R.id.controller_mouse_left_button).setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
          case MotionEvent.ACTION_DOWN:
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
    DisplayMetrics displayMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getRealMetrics(displayMetrics);
    linearLayout.setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
          case MotionEvent.ACTION_MOVE:
            // Moves that stay within 20px of the start point are treated as a tap
            if (Math.abs(mStartPt[0] - motionEvent.getX()) >= 20.0f || Math.abs(mStartPt[1] - motionEvent.getY()) >= 20.0f) {
              // The first move out of the tap zone is sent as the offset from the down point,
              // using the one-argument send, and it leaves moveX/moveY untouched.
              if (mIsFirstPt) {
                Logs.d("onTouch: 实时位置1：(" + motionEvent.getX() + "," + motionEvent.getY());
                float[] pointer = new float[]{motionEvent.getX() - mStartPt[0], motionEvent.getY() - mStartPt[1]};
                sitedc07Para.setMouseEventType("MouseMove");
                sitedc07Para.setPointer(pointer);
                FtpClient.sendSITEDC07(sitedc07Para);
                mRealtimePt = new float[]{motionEvent.getX(), motionEvent.getY()}.clone();
                mIsFirstPt = false;
                break;
              }
              // Throttle: a move counts only if more than 20 ms passed since touchLastTime, which
              // is then restamped even when no move is sent; a move 15 ms after the last accepted
              // check is dropped.
              if (System.currentTimeMillis() - touchLastTime > 20) {
                isTouchMinute = true;
                touchLastTime = 0;
              } else {
                isTouchMinute = false;
              }
              if (isTouchMinute) {
                touchLastTime = System.currentTimeMillis();
                // Example: mRealtimePt (100,100), moveX 100, event at (107,102); |7| > 5, so delta
                // (7,2) is sent and the stored positions become (107,102). If neither axis changed
                // by more than 5px, nothing is sent.
                if (Math.abs(motionEvent.getX() - moveX) > MOVE_THRESHOLD) {
                  Logs.d("onTouch: 实时位置2：(" + motionEvent.getX() + "," + motionEvent.getY());
                  float[] pointerX = new float[]{motionEvent.getX() - mRealtimePt[0], motionEvent.getY() - mRealtimePt[1]};
                  Logs.d("mPointer x:" + pointerX[0] + " y:" + pointerX[1]);
                  sitedc07Para.setMouseEventType("MouseMove");
                  sitedc07Para.setPointer(pointerX);
                  FtpClient.sendSITEDC07(sitedc07Para, false);
                  mRealtimePt = new float[]{motionEvent.getX(), motionEvent.getY()}.clone();
                  moveX = motionEvent.getX();
                  moveY = motionEvent.getY();
                } else if (Math.abs(motionEvent.getY() - moveY) > MOVE_THRESHOLD) {
                  touchLastTime = System.currentTimeMillis();
                  Logs.d("onTouch: 实时位置3：(" + motionEvent.getX() + "," + motionEvent.getY());
                  float[] pointerY = new float[]{motionEvent.getX() - mRealtimePt[0], motionEvent.getY() - mRealtimePt[1]};
                  Logs.d("mPointer x:" + pointerY[0] + " y:" + pointerY[1]);
                  sitedc07Para.setMouseEventType("MouseMove");
                  sitedc07Para.setPointer(pointerY);
                  FtpClient.sendSITEDC07(sitedc07Para, false);
                  mRealtimePt = new float[]{motionEvent.getX(), motionEvent.getY()}.clone();
                  moveX = motionEvent.getX();
                  moveY = motionEvent.getY();
                } else {
                  Logs.d("onTouch:移动未超过设置距离");
                }
              }
              break;
            } else {
              Logs.d("过滤点击事件");
              break;
            }
          case MotionEvent.ACTION_DOWN:
            Logs.d("onTouch: 起始位置：(" + motionEvent.getX() + "," + motionEvent.getY());
            // Each gesture restarts from here, re-arming the first-move case.
            mStartPt = new float[]{motionEvent.getX(), motionEvent.getY()}.clone();
            mIsFirstPt = true;
            break;
          case MotionEvent.ACTION_UP:
            // A release within 20px of the down point on both axes is sent as a left click, even
            // if moves were sent while the finger was away.
            if (Math.abs(mStartPt[0] - motionEvent.getX()) < 20.0f && Math.abs(mStartPt[1] - motionEvent.getY()) < 20.0f) {
              sitedc07Para.setMouseEventType("MouseLeftClick");
              FtpClient.sendSITEDC07(sitedc07Para);
            }
            Logs.d("onTouch: 结束位置：(" + motionEvent.getX() + "," + motionEvent.getY());
            break;
        }
        // Returning true claims the gesture so MOVE and UP events keep reaching this listener.
        return true;
      }
    });
  }

  /**
   * Mouse right click and slide navigation keys are sent directly; the slide buttons send the same
   * PGUP/PGDOWN keys as the shake gesture.
   */
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.controller_mouse_right:
        sitedc07Para.setMouseEventType("MouseRightClick");
        FtpClient.sendSITEDC07(sitedc07Para);
        return;
      case R.id.controller_toolbar_iv_back:
        finish();
        return;
      case R.id.ppt_bt_last:
        FtpClient.sendSITEDC02(VirtualKey.VK_PGUP);
        return;
      case R.id.ppt_bt_next:
        FtpClient.sendSITEDC02(VirtualKey.VK_PGDOWN);
        return;
      case R.id.ppt_ib_exit:
        FtpClient.sendSITEDC02(VirtualKey.VK_PPT_ESC);
        return;
      case R.id.ppt_ib_full:
        FtpClient.sendSITEDC02(VirtualKey.VK_F5);
        return;
      default:
        return;
    }
  }

  /**
   * Releases the sensor listener if the sensor service was obtained, then the broadcast receiver
   * registered in initEvent.
   */
  protected void onDestroy() {
    super.onDestroy();
    if (mSensorManager != null) {
      mSensorManager.unregisterListener(this);
    }
    if (messageReceiver != null) {
      unregisterReceiver(messageReceiver);
    }
  }

  /**
   * Back finishes the screen and consumes the key; any other key gets the default handling.
   */
  public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
    if (keyCode != KeyEvent.KEYCODE_BACK) {
      return super.onKeyDown(keyCode, keyEvent);
    }
    finish();
    return true;
  }

  public void onSensorChanged(SensorEvent sensorEvent) {
    float[] values = sensorEvent.values;
    if (sensorEvent.sensor.getType() == Sensor.TYPE_LINEAR_ACCELERATION) {
      // Within 500 ms of a page turn, isMinute is false and both peaks are cleared on every
      // reading, so the rebound of a shake cannot turn a second page. After that, lastTime is 0
      // and the gate stays open until the next turn.
      if (System.currentTimeMillis() - lastTime > 500) {
        isMinute = true;
        lastTime = 0;
      } else {
        isMinute = false;
        xMINValues = 0;
        xMAXValues = 0;
      }
      // Truncation means a reading must reach 11 or -11 to count; 10.9 becomes 10 and is ignored.
      if (((int) values[0]) > MAX && values[0] > xMAXValues) {
        xMAXValues = (int) values[0];
      }
      if (((int) values[0]) < MIN && values[0] < xMINValues) {
        xMINValues = (int) values[0];
      }
      // The direction of the first strong X acceleration decides which way the page turns
      if (xMAXValues > MAX && (xMINValues == 0)) {
        isXRight = true;
      }
      if ((xMAXValues == 0) && xMINValues < MIN) {
        isXRight = false;
      }
      // A turn needs a peak above 10 and one below -10. Example: readings 12 then -11. The first
      // sets xMAXValues to 12 with xMINValues 0, so isXRight is true; the second sets xMINValues
      // to -11, both peaks exist, and PGDOWN is sent.
      if (xMAXValues <= MAX || xMINValues >= MIN || !isMinute) {
        return;
      }
      lastTime = System.currentTimeMillis();
      if (isXRight) {
        Logs.d("右边框加速");
        FtpClient.sendSITEDC02(VirtualKey.VK_PGDOWN);
        Logs.d("page_down");
      } else {
        Logs.d("左边框加速");
        FtpClient.sendSITEDC02(VirtualKey.VK_PGUP);
        Logs.d("page_up");
      }
      // Clearing the peaks makes the next shake start its direction detection afresh.
      xMINValues = 0;
      xMAXValues = 0;
    }
  }

  /**
   * Accuracy changes are only logged and do not affect shake detection.
   */
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
    Logs.d("====Sensor:" + sensor + " accuracy:" + accuracy);
  }
}
