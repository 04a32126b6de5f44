/*
 * Takes files or text shared to the app through Android's send and send-multiple intents and sends
 * them through FtpWifiClient, or sends text through FtpClient.sendSITEDC03. Once the handler sees
 * Wi-Fi connected, shareEvent checks the shared paths, appends each file to the app-wide
 * DynaApp.upLoadFileBeansList queue and asks for confirmation; OK calls ftpClient, which opens a
 * new FtpWifiClient on a single worker thread. Broadcasts from the server then drive the transfer:
 * File_FtpClientResult uploads the queue head on a new thread, upLoadFile pops it and reconnects
 * for the next one, and File_SendFileToPC moves the per-file and overall progress rings. Worker
 * threads report back through handler message codes. The first failure or the final success shows
 * a dialog through showShareInfo, whose closeFile call clears the queue, connection, timer and
 * receiver unless isCleanUpLoadFile is false.
 */
package com.eltetia.dynaConnect.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.system.ErrnoException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.adapter.ShareFileAdapter;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;
import com.eltetia.dynaConnect.util.DeviceUtil;
import com.eltetia.dynaConnect.util.FileUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.URLEncodeing;
import com.eltetia.dynaConnect.widget.RingProgressBar;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 分享
 */
public class ShareActivity extends BaseActivity {

    /**
     * Adapter over the files of the current share. It is set only after every file passes
     * validation, and handler case 7 checks it for null, so no list refresh happens for text
     * shares or rejected files.
     */
    private ShareFileAdapter shareFileAdapter;

    private ImageView home_iv_wifi_stat;
    /**
     * Overall progress ring for all queued files. It is fed from readFilesSize / filesSize and
     * forced to 100 by message 1.
     */
    private RingProgressBar share_rpb_download;
    private RecyclerView share_rv_files;
    private TextView share_tv_speed;

    /**
     * Intent already handled by shareEvent. A non-null value makes the next shareEvent call reset
     * it to null instead of processing the share again.
     */
    private Intent shareIntent;

    /**
     * The one dialog reference for this screen. Every branch dismisses the old dialog before
     * building a new one, so at most one of them is left showing.
     */
    private AlertDialog alertDialog;

    /**
     * Latch so handler case 0 starts shareEvent only the first time Wi-Fi is seen connected, even
     * though Validate_AcessCodeResult posts message 0 again later.
     */
    private boolean isFirstConnect = true;
    /**
     * Shared latch across handler cases 0, 4 and 5 and the timer's onFinish, so only the first
     * failure of a session shows an error dialog.
     */
    private boolean isFirstError = true;
    /**
     * Pre-incremented by each message 7, so the first finished upload scrolls the list to position
     * 1, the second to 2, and so on.
     */
    int scrollToPosition = 0;
    /**
     * When false, closeFile leaves the timer, the FTP connection and the shared upload queue alone
     * and only unregisters the receiver.
     */
    private boolean isCleanUpLoadFile = true;

    /**
     * Stamped on each File_FtpClientResult broadcast. It is the start time for the speed shown
     * during File_SendFileToPC.
     */
    private long lastTime; //最近读取时间

    /**
     * Static flag set to true by closeFile whenever it runs its cleanup branch.
     */
    public static boolean keycode_back;
    /**
     * Static, so it outlives a single instance. It is created only while null, and closeFile
     * cancels it and resets it to null so the next instance builds a fresh one.
     */
    public static CountDownTimer countDownTimer;

    /**
     * initData posts message 0 before initView runs, but the handler handles it on a later pass of
     * the main looper, after onCreate returns. By then the views that message 0 touches are bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);

        initData();
        initView();
    }

    /**
     * Set by any failed validation check in shareEvent; once true, the share is dropped and the
     * activity finishes.
     */
    private boolean isErrorExit = false;

    /**
     * Built with the no-argument Handler on the UI thread, so messages posted from the executor
     * and upload threads are handled on the main thread. Codes used: 0 Wi-Fi state check, 1 all
     * files sent, 4 general failure, 5 permission failure, 7 one file finished.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Logs.d("msg.what:" + message.what);
            switch (message.what) {
                case 0: {
                    Logs.d("msg.what wifiConnect:" + DynaApp.getApp().isWifiConnect());
                    // Reads the app-wide flag that the Validate_AcessCodeResult broadcast sets,
                    // then updates the status icon in both branches.
                    if (DynaApp.getApp().isWifiConnect()) {

                        home_iv_wifi_stat.setImageResource(R.mipmap.icon_stat_wifi);

                        if (isFirstConnect) {
                            isFirstConnect = false;
                            shareEvent();
                        }

                    } else {
                        home_iv_wifi_stat.setImageResource(R.mipmap.home_ic_stat_wifi_disabled);
                        if (isFirstError) {
                            isFirstError = false;
                            showShareInfo(R.string.share_error); //分享失败信息
                        }
                    }
                    break;
                }
                case 1: {
                    // Message 1 forces the ring to 100 even when the summed byte counts fell short
                    // of filesSize.
                    if (share_rpb_download != null) {
                        share_rpb_download.setProgress(100);
                    }
                    showShareInfo(R.string.share_success); //分享成功信息
                    break;
                }
                // Posted by a failed connection, a failed upload without a permission message, or
                // a negative access-code result.
                case 4: {
                    if (isFirstError) {
                        isFirstError = false;
                        showShareInfo(R.string.share_error); //分享失败信息
                    }
                    break;
                }
                // Posted when the upload exception text names a permission error, so the user sees
                // a no-access message instead of the general failure.
                case 5: {
                    if (isFirstError) {
                        isFirstError = false;
                        showShareInfo(R.string.no_file_access); //无权限访问文件
                    }
                    break;
                }
                // Posted once per uploaded file from upLoadFile. It advances the list and redraws
                // the rows.
                case 7: {
                    if (shareFileAdapter != null) {
                        share_rv_files.smoothScrollToPosition(++scrollToPosition);
                        shareFileAdapter.notifyDataSetChanged();
                    }
                    break;
                }
            }
        }
    };

    //注册
    private void initData() {
        // Listens for app-internal server broadcasts. This registration is undone in closeFile and
        // in the busy branch of shareEvent, and both calls are wrapped in try, because Android
        // throws IllegalArgumentException when a receiver that is not registered is unregistered.
        IntentFilter filter = new IntentFilter("com.eltetia.dynaConnect.server.broadcast");
        DeviceUtil.registerReceiver(getBaseContext(), messageReceiver, filter);

        Logs.d("wifiConnect:" + DynaApp.getApp().isWifiConnect());
        // First check of the Wi-Fi state. If connected, this is what starts shareEvent.
        handler.sendEmptyMessage(0);

        // Another instance may have left the static timer in place; only a null timer is replaced.
        if (countDownTimer == null) {
            Logs.d("countDownTimer被创建了");
            // Runs 10 000 ms with a tick every 500 ms, about 20 ticks, and each tick only logs.
            countDownTimer = new CountDownTimer(10 * 1000, 500) {
                @Override
                public void onTick(long millisUntilFinished) {
                    Logs.d("ShareActivity countDownTimer onTick millisUntilFinished:" + millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    Logs.d("ShareActivity countDownTimer onFinish");
                    Logs.d("upLoadFileBeansList被清理了111");
                    DynaApp.upLoadFileBeansList.clear();
                    closeWifi();
                    if (isFirstError) {
                        isFirstError = false;
                        showShareInfo(R.string.share_error); //分享失败信息
                    }
                }
            };
        }

    }

    private void initView() {

        home_iv_wifi_stat = findViewById(R.id.home_iv_wifi_stat);
        share_rpb_download = findViewById(R.id.share_rpb_download);
        share_rv_files = findViewById(R.id.share_rv_files);
        share_tv_speed = findViewById(R.id.share_tv_speed);

        // Keeps the scrollbar visible instead of letting it fade.
        share_rv_files.setScrollbarFadingEnabled(false);
        LinearLayoutManager linearLayout = new LinearLayoutManager(this);
        linearLayout.setOrientation(LinearLayoutManager.VERTICAL);
        share_rv_files.setLayoutManager(linearLayout);
    }

    /**
     * Total bytes of all files queued by this share; denominator of the overall progress.
     */
    private long filesSize;
    /**
     * Running sum of the command values carried by File_SendFileToPC broadcasts for this share.
     */
    private long readFilesSize;
    /**
     * Created lazily by ftpClient. Its single thread runs connection attempts one after another,
     * and it is shut down in onDestroy.
     */
    private ExecutorService fileFtpClientThread;

    /**
     * 分享事件
     */
    private void shareEvent() {

        // Only the first call after the intent arrives processes it. A later call takes the else
        // branch and clears shareIntent, so a third call would process the same intent again.
        if (shareIntent == null) {
            shareIntent = getIntent();
            Bundle extras = shareIntent.getExtras();
            String action = shareIntent.getAction();
            String type = shareIntent.getType();
            Logs.d("onResumed type：" + type);


            Logs.d("DynaApplication.downFileViewBeanList.size:" + DynaApp.downFileViewBeanList.size());
            Logs.d("DynaApplication.upLoadFileBeansList.size:" + DynaApp.upLoadFileBeansList.size());

            //判断传输列表是否正在传输
            if ((DynaApp.downFileViewBeanList != null && DynaApp.downFileViewBeanList.size() > 0)
                    | (DynaApp.upLoadFileBeansList != null && DynaApp.upLoadFileBeansList.size() > 0)) {

                // Runs when either app-wide transfer list is non-empty, so the share is refused:
                // nothing is queued, this screen stops hearing broadcasts, and a back-only dialog
                // explains why.
                share_rpb_download.setVisibility(View.INVISIBLE);
                // The queues and the connection belong to the transfer already running, however
                // this screen ends.
                isCleanUpLoadFile = false;

                // Unregistering here keeps this screen from reacting to the other transfer's
                // broadcasts. The later closeFile call tries again and its exception is caught.
                try {
                    if (messageReceiver != null) {
                        unregisterReceiver(messageReceiver);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                try {
                    if (alertDialog != null) {
                        alertDialog.dismiss();
                    }

                    alertDialog = new AlertDialog.Builder(this).create();

                    alertDialog.setTitle(R.string.share);
                    alertDialog.setMessage(getString(R.string.share_error_transmitting));
                    alertDialog.setCancelable(false);
                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.back), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            isCleanUpLoadFile = false;
                            finish();
                        }
                    });
                    alertDialog.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Leaves without adding anything to the upload queue.
                return;
            }

            // A single send with a declared MIME type. A file stream is preferred; text is used
            // only when no EXTRA_STREAM is present and the type starts with "text/".
            if (Intent.ACTION_SEND.equals(action) && type != null) {//分享一个文件或文本

                if (extras != null && extras.containsKey(Intent.EXTRA_STREAM)) {
                    Logs.d("分享1");
                    try {
                        Uri uri = extras.getParcelable(Intent.EXTRA_STREAM);
                        Logs.d("uri2:" + uri);
                        // The content URI is resolved to a file path through FileUtil.getPath and
                        // then URL-decoded before a File is built from it.
                        String path = FileUtil.getPath(this, uri);
                        Logs.d("send path:" + path);
                        String decoderPath = URLEncodeing.toURLDecoder(path);
                        Logs.d("send decoderPath:" + decoderPath);

                        final ArrayList<FilesBean> arrayList = new ArrayList<>();

                        File file = new File(decoderPath);
                        String name = file.getName();

                        // Type 3 and state 1 are the same values the multiple-file branch gives
                        // its first file.
                        FilesBean filesBean = new FilesBean();
                        filesBean.setName(name);
                        filesBean.setPath(file.getPath());
                        filesBean.setSize(file.length());
                        filesBean.setModifiedTime(file.lastModified());
                        filesBean.setType(3);
                        filesBean.setState(1);

                        // The bean joins the shared queue before validation. If a check below
                        // fails, finish leads to onDestroy, whose closeFile clears the queue again
                        // while isCleanUpLoadFile is true.
                        DynaApp.upLoadFileBeansList.add(filesBean);

                        arrayList.add(filesBean);

                        // File.length returns 0 for a file that does not exist, so filesSize is 0
                        // in that case, but the exists check below rejects such a file.
                        filesSize = file.length();
                        Logs.d("filesSize:" + filesSize);

                        // Checks run in order and the first match picks the toast. For example, an
                        // empty path is reported as missing before the Wi-Fi state is looked at,
                        // and a name such as "a:b.txt" or "50%.txt" is rejected as an illegal
                        // name.
                        if (TextUtils.isEmpty(decoderPath)) {
                            MyLongToast(getString(R.string.share_not_path)); // 分享文件不存在
                            isErrorExit = true;
                        } else if (!DynaApp.getApp().isWifiConnect()) {
                            MyLongToast(getString(R.string.share_error)); //分享失败
                            isErrorExit = true;
                        } else if (name.contains("\\") || name.contains("/") || name.contains(":")
                                || name.contains("*") || name.contains("?") || name.contains("\"")
                                || name.contains("<") || name.contains(">") || name.contains("|")
                                || name.contains("%")) {
                            MyLongToast(getString(R.string.share_file_name_error)); //文件名称不合法
                            isErrorExit = true;
                        } else if (isInAppDataDir(file)) {
                            MyLongToast(getString(R.string.no_file_access)); //无权限访问文件
                            isErrorExit = true;
                        } else if (!file.exists()) {
                            MyLongToast(getString(R.string.share_not_path)); // 分享文件不存在
                            isErrorExit = true;
                        }

                        if (isErrorExit) {
                            finish();
                        } else {
                            // Lists the one accepted file. Its row supplies the ring bar that
                            // File_SendFileToPC updates.
                            shareFileAdapter = new ShareFileAdapter(ShareActivity.this, arrayList);
                            share_rv_files.setAdapter(shareFileAdapter);

                            if (alertDialog != null) {
                                alertDialog.dismiss();
                            }

                            // Cancel finishes the activity, and onDestroy then clears the queued
                            // bean. OK calls ftpClient, which only connects; the upload itself
                            // waits for the server's File_FtpClientResult broadcast.
                            alertDialog = new AlertDialog.Builder(this).create();

                            alertDialog.setTitle(R.string.share);
                            alertDialog.setMessage(getString(R.string.ask_send));
                            alertDialog.setCancelable(false);
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ftpClient();
                                }
                            });
                            alertDialog.show();
                        }
                    } catch (Exception e) {
                        Logs.e(e.toString());
                    }
                } else if (type.startsWith("text/")) {
                    Logs.d("分享2");
                    try {
                        // Read once when the dialog is built; the OK listener uses this captured
                        // value.
                        final String text = shareIntent.getStringExtra(Intent.EXTRA_TEXT);
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }

                        alertDialog = new AlertDialog.Builder(this).create();

                        alertDialog.setTitle(R.string.share);
                        alertDialog.setMessage(getString(R.string.share_send_text));
                        alertDialog.setCancelable(false);
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Wi-Fi is checked again at confirmation time, because the state
                                // may have changed while the dialog was open.
                                if (!DynaApp.getApp().isWifiConnect()) {
                                    MyLongToast(getString(R.string.share_error)); //分享失败
                                    finish();
                                } else {
                                    // Null or empty text is sent as an empty string rather than
                                    // skipped.
                                    String textStr = "";
                                    if (!TextUtils.isEmpty(text)) {
                                        // Text is cut to 3000 characters. For longer text, the two
                                        // characters at indexes 2999 and 3000 are checked. If
                                        // containsEmoji returns true, 3001 characters are kept,
                                        // otherwise 3000, so a 5000-character text is sent as 3001
                                        // or 3000.
                                        if (text.length() > 3000) {
                                            // Indexes count UTF-16 units, so a character outside
                                            // the Basic Multilingual Plane whose two units sit at
                                            // 2999 and 3000 stays whole only with the 3001 cut.
                                            String lastStr = text.substring(2999, 3001);
                                            Logs.d("lastStr：" + lastStr);
                                            if (DeviceUtil.containsEmoji(lastStr)) {
                                                Logs.d("包含表情：" + lastStr);
                                                textStr = text.substring(0, 3001);
                                            } else {
                                                textStr = text.substring(0, 3000);
                                            }
                                        } else {
                                            textStr = text;
                                        }
                                    }
                                    Logs.d("textStr.length:" + textStr.length());
                                    // The call returns a boolean on the UI thread. On success,
                                    // showShareInfo runs closeFile and shows the result dialog; on
                                    // failure the screen finishes.
                                    if (FtpClient.sendSITEDC03(textStr)) {
                                        //发送成功
                                        showShareInfo(R.string.share_success);
                                    } else {
                                        MyLongToast(getString(R.string.share_error)); //分享失败
                                        finish();
                                    }
                                }
                            }
                        });
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {//分享多个文件
                // Several streams shared at once. Each one is validated like the single-file case,
                // and the first bad one stops the whole share.
                Logs.d("分享3");
                try {
                    if (extras != null) {
                        if (extras.containsKey(Intent.EXTRA_STREAM)) {

                            ArrayList<Uri> uriList = shareIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

                            // Up to 9 files are accepted; 10 or more are refused before any is
                            // queued. A null list passes this check, and the block below then does
                            // nothing and shows no dialog.
                            boolean isLimitFiles = (uriList != null) && uriList.size() > 9;
                            if (isLimitFiles) {
                                MyLongToast(getString(R.string.share_error_limit_file));
                                finish();
                                return;
                            }

                            final ArrayList<FilesBean> arrayList = new ArrayList<FilesBean>();

                            if (uriList != null) {

                                // Files that passed before a failing one are already in the shared
                                // queue. closeFile in onDestroy empties it after finish.
                                for (int i = 0; i < uriList.size(); i++) {
                                    Uri item = uriList.get(i);
                                    String path = URLEncodeing.toURLDecoder(FileUtil.getPath(this, item));
                                    File file = new File(path);
                                    String name = file.getName();

                                    if (TextUtils.isEmpty(path)) {
                                        MyLongToast(getString(R.string.share_not_path)); // 分享文件不存在
                                        isErrorExit = true;
                                        break;
                                    } else if (name.contains("\\") || name.contains("/") || name.contains(":")
                                            || name.contains("*") || name.contains("?") || name.contains("\"")
                                            || name.contains("<") || name.contains(">") || name.contains("|")
                                            || name.contains("%")) {
                                        MyLongToast(getString(R.string.share_file_name_error)); //文件名称不合法
                                        isErrorExit = true;
                                        break;
                                    } else if (isInAppDataDir(file)) {
                                        MyLongToast(getString(R.string.no_file_access)); //无权限访问文件
                                        isErrorExit = true;
                                        break;
                                    } else if (!file.exists()) {
                                        MyLongToast(getString(R.string.share_not_path)); // 分享文件不存在
                                        isErrorExit = true;
                                        break;
                                    }

                                    FilesBean filesBean = new FilesBean();
                                    filesBean.setName(file.getName());
                                    filesBean.setPath(file.getPath());
                                    filesBean.setSize(file.length());
                                    filesBean.setModifiedTime(file.lastModified());
                                    filesBean.setType(3);

                                    // Only the first file gets state 1; for three files the states
                                    // are 1, 2, 2.
                                    if (i == 0) {
                                        filesBean.setState(1);
                                    } else {
                                        filesBean.setState(2);
                                    }
                                    DynaApp.upLoadFileBeansList.add(filesBean);

                                    arrayList.add(filesBean);

                                    // filesSize starts at 0 because shareEvent processes an intent
                                    // once; for files of 100, 200 and 300 bytes it ends at 600.
                                    filesSize += file.length();
                                }

                                Logs.d("filesSize:" + filesSize);

                                // Any failed file drops the whole batch, even when earlier files
                                // were valid.
                                if (isErrorExit) {
                                    finish();
                                } else {
                                    shareFileAdapter = new ShareFileAdapter(ShareActivity.this, arrayList);
                                    share_rv_files.setAdapter(shareFileAdapter);

                                    if (alertDialog != null) {
                                        alertDialog.dismiss();
                                    }

                                    alertDialog = new AlertDialog.Builder(this).create();

                                    alertDialog.setTitle(R.string.share);
                                    alertDialog.setMessage(getString(R.string.ask_send));
                                    alertDialog.setCancelable(false);
                                    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                                    // As in the single-file case, OK only opens the connection;
                                    // each queued file is uploaded later from the
                                    // File_FtpClientResult broadcast.
                                    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ftpClient();
                                        }
                                    });
                                    alertDialog.show();
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Logs.d("分享3 Exception");
                }
            }
        } else {
            shareIntent = null;
        }
    }

    /**
     * Returns true when the file's canonical path equals one of this app's data directories or
     * lies below it. Canonical paths resolve ".." and symbolic links before comparing, and adding
     * the separator keeps a sibling from matching: with base "/d/app", "/d/app/f" matches but
     * "/d/apps/f" does not. An IOException counts as inside, so the file is refused.
     */
    private boolean isInAppDataDir(File file) {
        try {
            String filePath = file.getCanonicalPath();
            ArrayList<String> dirs = new ArrayList<>();
            dirs.add(getApplicationInfo().dataDir);
            // deviceProtectedDataDir exists only from API 24 (N) on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dirs.add(getApplicationInfo().deviceProtectedDataDir);
            }
            for (String dir : dirs) {
                // An empty entry would turn the prefix into a bare separator and match every
                // absolute path, so empty entries are skipped.
                if (TextUtils.isEmpty(dir)) {
                    continue;
                }
                String base = new File(dir).getCanonicalPath();
                if (filePath.equals(base) || filePath.startsWith(base + File.separator)) {
                    return true;
                }
            }
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Each call builds a new FtpWifiClient in the static DynaApp.ftpWifiClientFile and opens it on
     * the single worker thread. It is called once per file, from the confirm dialog and again from
     * upLoadFile.
     */
    private void ftpClient() {
        Logs.d("wifiConnect:" + DynaApp.getApp().isWifiConnect());
        if (fileFtpClientThread == null) {
            fileFtpClientThread = Executors.newSingleThreadExecutor();
        }

        fileFtpClientThread.execute(new Runnable() {
            @Override
            public void run() {
                if (DynaApp.getApp().isWifiConnect()) {
                    try {
                        DynaApp.ftpWifiClientFile = new FtpWifiClient(DynaApp.ip, DynaApp.port, 1);
                        DynaApp.ftpWifiClientFile.openConnect();
                    } catch (Exception e) {
                        // A failed connection posts message 4, which shows the share error through
                        // the isFirstError latch.
                        e.printStackTrace();
                        Logs.d("分享文件连接异常");
                        handler.sendEmptyMessage(4);
                    }
                } else {
                    // With Wi-Fi down, nothing is posted, so no dialog follows from this path.
                    Logs.d("disconnect");
                }
            }
        });
    }


    /**
     * Called on the upload thread after a file succeeds. For a queue [A, B], A's success removes
     * A, posts 7 and reconnects for B; B's success leaves the queue empty, closes the client and
     * posts 1.
     */
    private void upLoadFile() {
        if (DynaApp.upLoadFileBeansList.size() > 0) {
            final FilesBean filesBean = DynaApp.upLoadFileBeansList.get(0);
            Logs.d("remove filesBean:" + filesBean.toString());
            // remove(Object) drops the first equal element, which is the head just read.
            DynaApp.upLoadFileBeansList.remove(filesBean);

            handler.sendEmptyMessage(7);

            if (DynaApp.upLoadFileBeansList.size() > 0) {
                // The upload thread closes the connection after every file, so the next file needs
                // a fresh connect.
                ftpClient();
            } else {
                closeFtpFileClient();
                Logs.d("downFileViewBeanList：" + DynaApp.downFileViewBeanList.size());
                Logs.d("upLoadFileBeansList：" + DynaApp.upLoadFileBeansList.size());
                handler.sendEmptyMessage(1);
            }
        } else {
            closeFtpFileClient();
        }
    }


    /**
     * Each broadcast carries JSON in the "data" extra, which Gson parses into MessageData. The cmd
     * string picks the branch, and the numeric command is a flag or a byte count depending on the
     * branch.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String msgData = intent.getStringExtra("data");
            if (TextUtils.isEmpty(msgData)) {
                Logs.d("Main data is empty!" + msgData);
                return;
            }

            //解析json
            MessageData messageData = new Gson().fromJson(msgData, MessageData.class);
            final String cmd = messageData.getCmd();
            final long command = messageData.getCommand();
            switch (cmd) {
                case "Validate_AcessCodeResult": {

                    // Command 1 carries the access-code result in para. Either outcome updates the
                    // shared Wi-Fi flag and posts 0 to redraw the icon.
                    if (command == 1) {
                        String para = messageData.getPara();
                        if ("true".equals(para)) {
                            DynaApp.getApp().setWifiConnect(true);
                            handler.sendEmptyMessage(0);
                            Logs.d("wifi连接成功");
                        } else {
                            DynaApp.getApp().setWifiConnect(false);
                            handler.sendEmptyMessage(0);
                            Logs.d("wifi连接失败");
                        }
                    }
                    // Any result that leaves the flag false, including one without command 1, also
                    // posts the failure message 4.
                    if (!DynaApp.getApp().isWifiConnect()) {
                        handler.sendEmptyMessage(4);
                    }
                    break;
                }
                case Config.NETWORK_CHANGE_EVENT: {//断开连接
                    Logs.d("command:" + command);
                    // Only a Wi-Fi disconnect event on a non-empty IP other than Config.WIFIP2PIP
                    // leads to closeWifi.
                    if (command == Config.WIFI_DISCONNECT) {
                        if (!TextUtils.isEmpty(DynaApp.ip) && !DynaApp.ip.equals(Config.WIFIP2PIP)) {
                            closeWifi();
                        }
                    }
                    break;
                }
                case "File_FtpClientResult": {
                    Logs.d("command：" + command);
                    // Starts the speed clock for the file about to be uploaded.
                    lastTime = System.currentTimeMillis();
                    // The head is only read here; upLoadFile removes it after a successful upload,
                    // so a failed file stays queued until closeFile clears the list.
                    if (DynaApp.upLoadFileBeansList != null && DynaApp.upLoadFileBeansList.size() > 0) {
                        final FilesBean filesBean = DynaApp.upLoadFileBeansList.get(0);
                        if (command == 1) {
                            // uploadingSingle runs on its own thread so the receiver returns at
                            // once. The outcome reaches the UI only through upLoadFile or handler
                            // messages.
                            new Thread() {
                                @Override
                                public void run() {
                                    String exception = null;
                                    boolean isResult = false;
                                    try {
                                        isResult = DynaApp.ftpWifiClientFile.uploadingSingle(filesBean);
                                    } catch (IOException | ErrnoException e) {
                                        e.printStackTrace();
                                        exception = e.getMessage();
                                    }
                                    Logs.d("wifi share isResult:" + isResult);

                                    // The connection is closed after every file, whether the
                                    // upload succeeded or not.
                                    if (DynaApp.ftpWifiClientFile != null) {
                                        DynaApp.ftpWifiClientFile.closeConnect();
                                    }

                                    if (isResult) {
                                        upLoadFile();
                                    } else {
                                        // Matching the exception message chooses between the
                                        // permission dialog (5) and the general failure (4); a
                                        // false result with no exception also gives 4.
                                        if (exception != null && (exception.contains("Permission denied") || exception.contains("Operation not permitted"))) {
                                            handler.sendEmptyMessage(5);
                                        } else {
                                            handler.sendEmptyMessage(4);
                                        }
                                    }
                                }
                            }.start();
                        }
                    }
                    break;
                }
                case "File_SendFileToPC": {
                    try {
                        String progress = messageData.getText();
                        // Progress arrives as decimal text. Non-numeric text throws
                        // NumberFormatException, which the catch below takes, so that update is
                        // skipped.
                        long progress_read_size = Long.parseLong(progress);
                        float progressReal = 0;
                        if (DynaApp.upLoadFileBeansList.size() > 0) {
                            FilesBean item = DynaApp.upLoadFileBeansList.get(0);
                            String itemNameStr = item.getName();
                            String dirPath = messageData.getName();
                            // The same directory prefix goes on both names, so the comparison
                            // comes down to the reported name against the queue head's name;
                            // updates for any other file are ignored.
                            if (DynaApp.directory != null) {
                                dirPath = DynaApp.directory + dirPath;
                            }
                            String path = itemNameStr;
                            if (DynaApp.directory != null) {
                                path = DynaApp.directory + itemNameStr;
                            }

                            if (dirPath.equals(path)) {
                                // Per-file percentage from the reported bytes so far: 250 of 1000
                                // bytes gives 25.
                                progressReal = progress_read_size / (float) item.getSize() * 100;
                                readFilesSize += command;
                                // Overall percentage: readFilesSize 150 over filesSize 600 gives
                                // 25. Float division means a filesSize of 0 gives infinity or NaN
                                // instead of an exception.
                                int allFilesProgress = (int) ((float) (readFilesSize) / filesSize * 100);
                                share_rpb_download.setProgress(allFilesProgress);
                                RingProgressBar ringProgressBar = item.getRingProgressBar();
                                ringProgressBar.setVisibility(View.VISIBLE);
                                ringProgressBar.setProgress((int) progressReal);

                                long currentTime = System.currentTimeMillis();
                                // Speed in bytes per second: bytes of the current file so far,
                                // over the time since lastTime (stamped by File_FtpClientResult).
                                // The scaling runs before the division, so 500 bytes over 2000 ms
                                // gives 250. A zero interval throws ArithmeticException, which the
                                // catch below takes, so that update is skipped.
                                long speed = progress_read_size * 1000 / (currentTime - lastTime);
                                share_tv_speed.setVisibility(View.VISIBLE);
                                share_tv_speed.setText(FileUtil.fileSize(speed) + "/s");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }

        }
    };

    /**
     * Runs closeFile before showing anything, so any result dialog also stops the timer, closes
     * the connection, empties the queue and unregisters the receiver while isCleanUpLoadFile is
     * true. The only button finishes the activity.
     */
    private void showShareInfo(int msgId) {
        try {
            closeFile();

            if (alertDialog != null) {
                alertDialog.dismiss();
            }

            alertDialog = new AlertDialog.Builder(this).create();

            alertDialog.setTitle(R.string.share);
            alertDialog.setMessage(getString(msgId));
            alertDialog.setCancelable(false);
            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.back), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            // Keeps a dialog from being attached to an activity that is already finishing.
            if (!isFinishing()) {
                alertDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logs.d("onStop");
    }

    /**
     * closeFile runs again here even if a result dialog already called it; the repeated unregister
     * is caught inside. shutdown accepts no new tasks but lets a task already submitted finish.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.d("onDestroy");
        closeFile();
        if (fileFtpClientThread != null) {
            fileFtpClientThread.shutdown();
        }
    }

    /**
     * The cleanup branch depends on isCleanUpLoadFile. Unregistering the receiver always happens,
     * so no broadcast reaches this screen after it.
     */
    private void closeFile() {
        if (isCleanUpLoadFile) {
            if (countDownTimer != null) {
                countDownTimer.cancel();
                countDownTimer = null;
            }
            keycode_back = true;
            Logs.d("upLoadFileBeansList被清理了333");
            closeFtpFileClient();
            DynaApp.upLoadFileBeansList.clear();
        }

        // Unregistering twice throws IllegalArgumentException, which is caught here; closeFile may
        // run from showShareInfo and again from onDestroy.
        try {
            if (messageReceiver != null) {
                unregisterReceiver(messageReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the static client if one exists; the reference itself is kept.
     */
    private void closeFtpFileClient() {
        if (DynaApp.ftpWifiClientFile != null) {
            DynaApp.ftpWifiClientFile.closeConnect();
        }
    }


    /**
     * Back sets isCleanUpLoadFile to true even when the busy branch had set it false, so the
     * closeFile run by onDestroy then clears the queue, timer and connection.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: //返回键
                isCleanUpLoadFile = true;
                finish();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
