/*
 * Base class for app screens. It gives each screen a DeviceUtil, a non-cancelable loading dialog,
 * toasts, file opening, and a receiver for the app's server broadcast action while the screen is
 * started. A "projectionScreen" command with para "1" asks the user to confirm, requests
 * screen-capture permission, and starts ScreenRecorderService with the granted result; any other
 * para stops the service. sendReceiverMessage turns a MessageData into JSON and broadcasts it on
 * the same action through the main-thread handler. The mirroring and isMediaProjection flags keep
 * only one confirm dialog and one permission request pending at a time.
 */
package com.eltetia.dynaConnect.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.service.MediaProjectionListener;
import com.eltetia.dynaConnect.service.ScreenRecorderService;
import com.eltetia.dynaConnect.util.DeviceUtil;
import com.eltetia.dynaConnect.util.FileUtil;
import com.eltetia.dynaConnect.util.LanguageUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.ShowMessage;
import com.google.gson.Gson;

import java.io.File;

public class BaseActivity extends AppCompatActivity {

    /**
     * Created in onCreate before initView, so subclasses can use it in their own onCreate once
     * super.onCreate has returned.
     */
    public DeviceUtil deviceUtil;
    public Dialog loadingDialog;
    /**
     * Result of the capture-permission request, saved in onActivityResult and passed to the
     * service as the extras "code" and "data".
     */
    private int resultCode;
    private Intent data;
    /**
     * Cleared when the confirm dialog is shown and set again when the user taps OK, so start
     * commands that arrive while the dialog is open do not open more dialogs.
     */
    public boolean mirroring = true;
    /**
     * Marks the capture-permission result so onActivityResult can tell it apart from other
     * results.
     */
    private int SCREEN_CAPTURE_REQUEST_CODE = 15;
    /**
     * Allows one capture permission request at a time. readyScreen clears it, and the request's
     * result or the service's mediaProjection callback sets it again.
     */
    private boolean isMediaProjection = true;
    /**
     * Set when an APK was not opened because install permission is missing and the settings screen
     * was opened instead.
     */
    public boolean isInstallApk;
    public boolean isDisConnect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.d("onCreate");
        initData();
        initView();
        LanguageUtil.isLanguageChanged(this, StartActivity.class);
    }


    @Override
    protected void onResume() {
        super.onResume();
        //设置app不跟随系统字体变化
        Resources res = getResources();
        Configuration config = res.getConfiguration();
        // Setting fontScale to 1 on every resume keeps text at its designed size whatever the
        // system font setting is; updateConfiguration applies it to this activity's Resources.
        config.fontScale = 1f;
        res.updateConfiguration(config, res.getDisplayMetrics());
    }

    private void initData() {

        deviceUtil = new DeviceUtil();
    }

    private void initView() {
        loadingDialog = new Dialog(this, R.style.simple_dialog_x);// fullscreenDialog
        loadingDialog.setCancelable(false);// 设置点击屏幕Dialog不消失
        loadingDialog.setCanceledOnTouchOutside(false);// 设置点击屏幕Dialog不消失
        loadingDialog.setContentView(R.layout.layout_dialog);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered in onStart and unregistered in onStop, so only a started screen acts on
        // projection commands.
        IntentFilter filter = new IntentFilter("com.eltetia.dynaConnect.server.broadcast");
        DeviceUtil.registerReceiver(getBaseContext(), messageReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }
    }


    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The payload is a MessageData in JSON under the "data" extra, and empty or missing
            // payloads are ignored. sendReceiverMessage broadcasts on this same action, so this
            // receiver also sees this app's outgoing messages; they are ignored unless their cmd
            // is projectionScreen.
            String data = intent.getStringExtra("data");
            Logs.d("data:" + data);
            if(TextUtils.isEmpty(data)){
                return;
            }
            Gson gson = new Gson();
            MessageData messageData = gson.fromJson(data, MessageData.class);

            String cmd = messageData.getCmd();
            String para = messageData.getPara();

            if ("projectionScreen".equals(cmd)) {//投屏
                Logs.d("projectionScreen:" + para);
                recordVideo(para);
            }
        }
    };

    public void recordVideo(String para) {
        // para "1" starts mirroring; any other value, including null, stops ScreenRecorderService.
        // A start is skipped while the service runs or while a confirm dialog is open, which is
        // when mirroring is false.
        if ("1".equals(para)) {
            if (!deviceUtil.isServiceRunning(BaseActivity.this, "com.eltetia.dynaConnect.service.ScreenRecorderService") && mirroring) {
                screenAlertDialog();
            }
        } else {
            Intent intent = new Intent(DynaApp.getApp(), ScreenRecorderService.class);
            stopService(intent);
        }
    }

    private void screenAlertDialog() {
        // The dialog cannot be cancelled and has only an OK button, so mirroring stays false until
        // the user confirms.
        new AlertDialog.Builder(this)
                .setTitle(" ")
                .setMessage(getString(R.string.screen_light))
                .setIcon(R.mipmap.mine_ic_about)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mirroring = true;
                        readyScreen();
                    }
                }).create().show();
        // Cleared right after show() so the next command sees that a dialog is already on screen.
        mirroring = false;
    }

    private void readyScreen() {
        Boolean isScreenRecorderService = deviceUtil.isServiceRunning(this, "com.eltetia.dynaConnect.service.ScreenRecorderService");
        Logs.d("isScreenRecorderService:" + isScreenRecorderService);
        // If a recorder is already running, no new permission is requested.
        if (isScreenRecorderService) {
            Logs.d("投屏正在运行");
            return;
        }
        // A false value means a permission request is still waiting. onActivityResult or the
        // service's mediaProjection callback sets it back to true.
        if (isMediaProjection) {
            isMediaProjection = false;
            MediaProjectionManager mediaProjectionManager = null;
            try {
                mediaProjectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (mediaProjectionManager != null) {
                // The user's answer comes back in onActivityResult with
                // SCREEN_CAPTURE_REQUEST_CODE.
                startActivityForResult(mediaProjectionManager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST_CODE);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logs.d("onActivityResult");
        if (requestCode == SCREEN_CAPTURE_REQUEST_CODE) {//获取手机窗口信息
            // The request is answered, so the next start command may ask again.
            isMediaProjection = true;
            WindowManager windowManager = null;
            try {
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (windowManager != null) {
                DisplayMetrics metrics = new DisplayMetrics();
                windowManager.getDefaultDisplay().getMetrics(metrics);
            }

            // Saved whether or not the user granted capture; the service receives whatever code
            // and data came back.
            this.resultCode = resultCode;
            this.data = data;
            Logs.d("resultCode" + resultCode);
            Logs.d("data" + data);

            Boolean isScreenRecorderService = deviceUtil.isServiceRunning(BaseActivity.this, "com.eltetia.dynaConnect.service.ScreenRecorderService");
            Logs.d("isScreenRecorderService:" + isScreenRecorderService);
            // A running recorder is stopped first. The handler then checks after 200 ms, and every
            // 100 ms after that, until the service is gone, and restarts it with the new
            // permission. The app flag isShowStopScreenRecorderService is cleared before this
            // stop.
            if (isScreenRecorderService) {
                DynaApp.getApp().setShowStopScreenRecorderService(false);
                Logs.d("投屏正在运行先关闭后重新开启");
                Intent intent = new Intent(DynaApp.getApp(), ScreenRecorderService.class);
                stopService(intent);
                mHandler.sendEmptyMessageDelayed(0, 200);
            } else {
                startScreenRecorder();
            }
        }
    }

    /**
     * A Handler built with no Looper binds to the creating thread, here the main thread, so toasts
     * and broadcasts requested from other threads run there.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // what 0 waits for the service to stop, what 1 broadcasts a JSON string, and what
                // 2 shows the stop-recording toast.
                case 0:
                    Boolean isScreenRecorderService = deviceUtil.isServiceRunning(BaseActivity.this, "com.eltetia.dynaConnect.service.ScreenRecorderService");
                    Logs.d("isScreenRecorderService:" + isScreenRecorderService);
                    if (isScreenRecorderService) {
                        // Checks again in 100 ms until isServiceRunning reports that the service
                        // has stopped.
                        mHandler.sendEmptyMessageDelayed(0, 100);
                    } else {
                        startScreenRecorder();
                    }
                    break;
                case 1:
                    String resultData = (String) msg.obj;
                    Intent intent = new Intent("com.eltetia.dynaConnect.server.broadcast");
                    intent.putExtra("data", resultData);
                    sendBroadcast(intent);
                    break;
                case 2:
                    MyToast(getString(R.string.stop_recording));
                    break;
            }
        }
    };

    private void startScreenRecorder() {
        // This instance is used to register the listener and to name the class for the Intent;
        // startService makes the system create and run the service itself.
        ScreenRecorderService screenRecorderService = new ScreenRecorderService();
        screenRecorderService.setMediaProjectionListener(new MediaProjectionListener() {
            @Override
            public void mediaProjection() {
                //保持屏幕常亮
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Logs.d("投屏回调");
                // Projection has started, so a later start command may ask for permission again.
                isMediaProjection = true;
            }

            @Override
            public void stopService() {
                //取消屏幕常亮
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                Logs.d("stopService");
                // Posted to mHandler so the toast is shown on the main thread.
                mHandler.sendEmptyMessage(2);
            }
        });
        Intent intent = new Intent(DynaApp.getApp(), screenRecorderService.getClass());
        intent.putExtra("code", resultCode);
        intent.putExtra("data", data);
        startService(intent);
    }

    public void showLoadingDialog() {
        try {
            // Rebuilds the dialog if a subclass set it to null. Each show restarts the rotation
            // animation, and exceptions are printed and ignored.
            if (loadingDialog == null) {
                loadingDialog = new Dialog(this, R.style.simple_dialog_x);// fullscreenDialog
                loadingDialog.setCancelable(false);// 设置点击屏幕Dialog不消失
                loadingDialog.setCanceledOnTouchOutside(false);// 设置点击屏幕Dialog不消失
                loadingDialog.setContentView(R.layout.layout_dialog);
            }
            if (loadingDialog != null) {
                ImageView progress = loadingDialog.findViewById(R.id.iv_progress);
                LinearInterpolator lin = new LinearInterpolator();
                // The cast needs the root of anim_dialog_rotate to be an animation set.
                AnimationSet animation = (AnimationSet) AnimationUtils.loadAnimation(BaseActivity.this, R.anim.anim_dialog_rotate);
                animation.setInterpolator(lin);
                progress.startAnimation(animation);
                loadingDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void disLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    public void MyToast(String message) {
        // Null or empty messages show no toast.
        if (!TextUtils.isEmpty(message)) {
            try {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void MyLongToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            try {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void sendReceiverMessage(MessageData data) {
        Gson gson = new Gson();
        String msg = gson.toJson(data);
        // Sent as what 1 so mHandler broadcasts the JSON on the server action under the "data"
        // extra; sendMessage may be called from any thread.
        Message message = new Message();
        message.what = 1;
        message.obj = msg;
        mHandler.sendMessage(message);
    }

    /**
     * 打开指定文件
     *
     * @param file
     */
    public void openFile(File file) {
        try {
            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // 获取文件file的MIME类型
            String type = FileUtil.getMimeType(file.getPath());
            Logs.d("onItemClick: type：" + type);
            // On M and later the file is shared through a FileProvider content URI whose authority
            // is the package name plus ".provider"; older versions use a file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Uri uri = FileProvider.getUriForFile(this, this.getPackageName() + ".provider", file);
                intent.setDataAndType(uri, type);
            } else {
                Uri uri = Uri.fromFile(file);
                intent.setDataAndType(uri, type);
            }
            if (type != null && type.equals("application/vnd.android.package-archive")) {
                // On O and later, an APK is not launched without install permission: the settings
                // screen opens, isInstallApk is set, and the method returns.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean installAllowed = getPackageManager().canRequestPackageInstalls();
                    if (!installAllowed) {
                        //处理没有权限的情况
                        //打开“安装未知来源应用”权限设置界面
                        startInstallPermissionSettingActivity();
                        isInstallApk = true;
                        return;
                    }

                }
            }
            // If no app handles the type, startActivity throws and the catch shows the no-app
            // toast.
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            ShowMessage.showToast(this, getString(R.string.no_app),Toast.LENGTH_SHORT);
        }
    }

    /**
     * 打开权限设置页面
     *
     */
    public void startInstallPermissionSettingActivity() {
        // The package URI opens the unknown-sources setting for this app only.
        Uri packageURI = Uri.parse("package:" + getPackageName());
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void closeWifi() {
        // Sends a Validate_AcessCodeResult message with para "false" and command 1; closeBt below
        // sends the same message with command 2.
        MessageData messageData = new MessageData();
        messageData.setCmd("Validate_AcessCodeResult");
        messageData.setPara("false");
        messageData.setCommand(1);
        sendReceiverMessage(messageData);
    }

    public void closeBt() {
        MessageData messageData = new MessageData();
        messageData.setCmd("Validate_AcessCodeResult");
        messageData.setPara("false");
        messageData.setCommand(2);
        sendReceiverMessage(messageData);
    }

}
