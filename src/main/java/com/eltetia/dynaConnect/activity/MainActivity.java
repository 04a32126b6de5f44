/*
 * Main screen with two swipeable tabs, home and mine, kept in step with a radio group, plus the
 * runtime permission requests the app needs. onCreate picks the camera and Bluetooth permission
 * set for the running Android version. initData asks for all-files access, initView builds the
 * pager and passes the launch intent's scan extras to the home tab, initEvent starts background
 * file work, and initPermission requests Bluetooth or location access. The scan button opens
 * ScanActivity only once the chosen set is accepted. A 2-second timer waits for the contacts grant
 * before syncing contacts, and a double back press disconnects and exits.
 */
package com.eltetia.dynaConnect.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RadioGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.fragment.MineFragment;
import com.eltetia.dynaConnect.ftp.FileManager;
import com.eltetia.dynaConnect.util.DateUtil;
import com.eltetia.dynaConnect.util.FileUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.permissions.OnPermissionCallback;
import com.eltetia.dynaConnect.util.permissions.XXPermissions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 程序主界面
 */
public class MainActivity extends BaseActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {

    private RadioGroup main_rg_oper;
    private ViewPager main_viewPager;

    /**
     * Tab页面列表
     */
    private ArrayList<Fragment> fragmentList;
    private int selected_position;
    /**
     * Starts empty and is set in each onCreate from one of the three version-specific arrays
     * below; the scan button and the permission result both read it.
     */
    private static String[] PERMISSION_GROUP = new String[]{};// 权限组

    /**
     * Used on Android 12 (API 31 and 32).
     */
    private final String[] PERMISSION_GROUP_ANDROID12 = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
    };

    /**
     * Used on API 33 and above; it is the Android 12 set plus nearby Wi-Fi devices.
     */
    private final String[] PERMISSION_GROUP_ANDROID13 = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.NEARBY_WIFI_DEVICES,
    };
    /**
     * Used on Android 11 (API 30) and below, where only the camera is requested for scanning.
     */
    private static final String[] PERMISSION_GROUP_OLD = new String[]{
            Manifest.permission.CAMERA,
    };

    /**
     * Requested with code 1 when the screen is launched for a call and contacts are not yet
     * granted.
     */
    private static final String[] PERMISSION_CONTACTS = new String[]{
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Message 0, posted 200 ms after a confirmed back press, exits through deviceUtil.exitApp;
     * other message codes are ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    deviceUtil.exitApp(MainActivity.this);
                    break;
            }
        }
    };

    /**
     * Filled by initPermission only when a Bluetooth permission is missing; it holds either the
     * three Android 12 Bluetooth permissions or the two location permissions.
     */
    private List<String> mPermissionList = new ArrayList<>();
    /**
     * Scheduled only from initView; once stopTimer cancels and nulls it, this activity instance
     * cannot schedule it again.
     */
    Timer mtimer = new Timer();//同步联系人
    /**
     * Runs every 2 s on the timer's thread and does nothing while contacts are denied; on the
     * first run that sees the grant it syncs contacts on a new thread and stops the timer, so the
     * sync starts at most once.
     */
    public TimerTask mtask = new TimerTask() {
        @Override
        public void run() {
            int read_contacts = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_CONTACTS);
            if (read_contacts == PackageManager.PERMISSION_GRANTED) {

                new Thread() {
                    @Override
                    public void run() {
                        // Gives this thread a Looper for the contact sync. The looper is quit
                        // after the sync, so Looper.loop() handles what is pending and returns.
                        Looper.prepare();
                        // A fresh HomeFragment that is never shown is used only to call
                        // getContactsList; it is not the instance in the pager.
                        HomeFragment homeFragment = new HomeFragment();
                        homeFragment.getContactsList();
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                    }
                }.start();

                stopTimer(); //停止定时器
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Example: API 31 fails the first test (31 > 30) and passes the second (31 ≤ 32), so the
        // Android 12 set is used; anything above 32 reaches the last branch.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {//Android 11
            PERMISSION_GROUP = PERMISSION_GROUP_OLD;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2) {//Android 12
            PERMISSION_GROUP = PERMISSION_GROUP_ANDROID12;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {//Android 13
            PERMISSION_GROUP = PERMISSION_GROUP_ANDROID13;
        }
        // These steps run on every creation, including recreation after a configuration change, so
        // the permission prompts and background threads can repeat.
        initData();
        initView();
        initEvent();
        initPermission();
    }

    /**
     * 权限请求
     */
    private void initPermission() {
        // The request below runs when any of the three Bluetooth permissions is denied.
        int read_bluetooth_connect = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT);
        // On versions below Android 12 the newer Bluetooth permissions do not exist and check as
        // denied, so the request below is made at every start there.
        int read_bluetooth_admin = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_ADMIN);
        int read_bluetooth_scan = ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN);

        if (read_bluetooth_connect != PackageManager.PERMISSION_GRANTED
                || read_bluetooth_admin != PackageManager.PERMISSION_GRANTED
                || read_bluetooth_scan != PackageManager.PERMISSION_GRANTED) {

            //大于等于Android12
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and above the Bluetooth runtime permissions are requested; below that,
                // the two location permissions are requested instead.
                mPermissionList.add(Manifest.permission.BLUETOOTH_SCAN);
                mPermissionList.add(Manifest.permission.BLUETOOTH_ADVERTISE);
                mPermissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
                Logs.d("大于等于 Android12 ");
            } else {
                //小于Android12
                mPermissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                mPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                Logs.d("小于 Android12");
            }

            //申请权限
            if (mPermissionList.size() > 0) {
                // The list is never empty here because both branches add entries; the answer
                // arrives in onRequestPermissionsResult, which acts only on
                // Config.PERMISSIONS_REQUEST_CODE.
                ActivityCompat.requestPermissions(this, mPermissionList.toArray(new String[0]), 1001);
                Logs.d("mPermissionList.size() > 0");
            }
        }
    }

    /**
     * Android 11及以上申请所有文件读取权限
     *
     * @param context
     */
    public static void checkStorageManagerPermission(Context context) {
        // Does nothing below API 30; on 30 and above it opens the system all-files-access screen
        // only while the app lacks that access, and FLAG_ACTIVITY_NEW_TASK lets a non-activity
        // Context start it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }
    }

    /**
     * 使用XXPermissions申请所有文件读取权限
     */
    private void checkPermisssion() {
        // Asks for the same all-files access through XXPermissions; only the granted callback is
        // overridden, and it just logs the result.
        XXPermissions.with(this)
                .permission("android.permission.MANAGE_EXTERNAL_STORAGE")
                .request(new OnPermissionCallback() {

                    @Override
                    public void onGranted(List<String> permissions, boolean all) {
                        Logs.d("permissions:" + permissions);
                        Logs.d("all:" + all);
                    }
                });
    }

    private void initData() {
        checkStorageManagerPermission(this);
        checkPermisssion();
        // Clears the isDisConnect flag inherited from BaseActivity before deviceUtil.backgrounder
        // is called.
        isDisConnect = false;
        deviceUtil.backgrounder(MainActivity.this);

    }

    private void initView() {
        main_rg_oper = findViewById(R.id.main_rg_oper);
        main_rg_oper.setOnCheckedChangeListener(this);
        main_viewPager = findViewById(R.id.main_viewPager);

        fragmentList = new ArrayList<>();
        HomeFragment homeFragment = new HomeFragment();
        MineFragment mineFragment = new MineFragment();

        // Extras come from whoever launched this screen; a missing string stays null and a missing
        // port becomes 0.
        Intent getIntent = getIntent();
        String scanIp = getIntent.getStringExtra("scanIp");
        int scanPort = getIntent.getIntExtra("scanPort", 0);
        String scanBtMac = getIntent.getStringExtra("scanBtMac");
        String scanIsCall = getIntent.getStringExtra("scanIsCall");
        String Acode = getIntent.getStringExtra("Acode");
        String Pname = getIntent.getStringExtra("Pname");
        Logs.d("scanIsCall:" + scanIsCall);

        // Only the exact string "true" starts the contacts path; if contacts are already granted,
        // the timer is never scheduled and no sync starts from here.
        if (scanIsCall != null && scanIsCall.equals("true")) {
            int read_contacts = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS);
            if (read_contacts != PackageManager.PERMISSION_GRANTED) {
                // Requests contacts with code 1 and, without waiting for the answer, polls from
                // now on every 2 s through mtask until the grant appears.
                ActivityCompat.requestPermissions(MainActivity.this, PERMISSION_CONTACTS, 1);

                //每隔2秒检查一次
                mtimer.schedule(mtask, 0, 2000);
            }
        }

        // Index 0 is home and index 1 is mine; the radio-group, page-change and back-key handlers
        // all rely on this order.
        fragmentList.add(homeFragment);
        fragmentList.add(mineFragment);

        Bundle bundle = new Bundle();//bundle用于在fragment之间传递信息
        bundle.putString("scanIp", scanIp);
        bundle.putInt("scanPort", scanPort);
        bundle.putString("scanBtMac", scanBtMac);
        bundle.putString("scanIsCall", scanIsCall);
        bundle.putString("Acode", Acode);
        bundle.putString("Pname", Pname);

        // Only the home tab receives the scan extras; the mine tab gets no arguments.
        homeFragment.setArguments(bundle);//传递参数给fragment

        //创建适配器
        TabFragmentPagerAdapter tabAdapter = new TabFragmentPagerAdapter(getSupportFragmentManager());
        //绑定适配器
        main_viewPager.setAdapter(tabAdapter);
        main_viewPager.setCurrentItem(0, true);
        //页面变化监听
        main_viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Keeps selected_position for onKeyDown and checks the matching radio button, so
                // swiping and tapping stay in step; that check fires onCheckedChanged, which asks
                // for the page already shown.
                selected_position = position;
                if (position == 0) {
                    main_viewPager.setCurrentItem(0, true);
                    main_rg_oper.check(R.id.main_rg_rb_home);
                } else if (position == 1) {
                    main_viewPager.setCurrentItem(1, true);
                    main_rg_oper.check(R.id.main_rg_rb_mine);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    private void initEvent() {
        //读取手机存储文件 生成缩略图
        new Thread() {
            @Override
            public void run() {
                // Both threads start together with no ordering between them; thumbnails are saved
                // only when getThumbnailFilePath returns true.
                boolean isFindFile = FileUtil.getThumbnailFilePath();
                if (isFindFile) {
                    FileManager.getInstance(DynaApp.getApp()).saveImageThumbnail();
                }
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                FileManager fileManager = FileManager.getInstance(DynaApp.getApp());
                try {
                    // An exception while reading the download path is printed and ends only this
                    // thread.
                    fileManager.getBitmapFromFile(Config.DOWNLOAD_PATH);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * 停止定时器，清空定时器
     */
    private void stopTimer() {
        // The null checks make a second call harmless, since both the timer task and onDestroy
        // call this.
        if (null != mtimer) {
            mtimer.cancel();
            mtimer = null;
        }
        if (null != mtask) {
            mtask.cancel();
            mtask = null;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The contacts timer's thread ends with the screen, whether or not it was scheduled.
        stopTimer();
    }

    @Override
    public void onClick(View view) {
        //检查是否快速点击
        if (DateUtil.isClickTooFast()) {
            return;
        }
        // Opens ScanActivity when deviceUtil.checkPermission accepts this version's set; otherwise
        // it requests the set, and onRequestPermissionsResult then opens the scanner or the
        // settings dialog.
        if (view.getId() == R.id.main_iv_scan) {//扫描
            boolean isHavePermission = deviceUtil.checkPermission(this, PERMISSION_GROUP);
            Logs.d("isHavePermission:" + isHavePermission);
            if (isHavePermission) {
                Intent scandIntent = new Intent(this, ScanActivity.class);
                startActivity(scandIntent);
            } else {
                ActivityCompat.requestPermissions(this, PERMISSION_GROUP, Config.PERMISSIONS_REQUEST_CODE);
            }
        }
    }

    /**
     * Time of the last back press that showed the exit toast; it starts at 0, so the first press
     * always only shows the toast.
     */
    private long firstTime = 0;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 退出程序
            if (selected_position == 1) {
                main_viewPager.setCurrentItem(0, true);
                main_rg_oper.check(R.id.main_rg_rb_home);
            } else {
                // Example: a toast at t = 10 000 ms and then a press at 11 500 ms gives 1 500 ≤ 2
                // 000, so the app disconnects; a press at 12 500 ms instead shows the toast again
                // and restarts the window.
                long secondTime = System.currentTimeMillis();
                if (secondTime - firstTime > 2000) {
                    MyToast(getString(R.string.main_exit));
                    firstTime = secondTime;
                    return true;
                } else {
                    // Sends DISCONNECT and calls recordVideo("0") first; the exit itself is
                    // deferred 200 ms through the handler rather than done here.
                    MessageData message = new MessageData();
                    message.setCmd("DISCONNECT");
                    sendReceiverMessage(message);
                    recordVideo("0");
                    handler.sendEmptyMessageDelayed(0, 200);
                }
            }
        }
        // The back key is always consumed, so the default finish never runs; other keys keep their
        // default action.
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int i) {
        // A radio tap moves the pager, and onPageSelected then records selected_position.
        switch (i) {
            case R.id.main_rg_rb_home:
                main_viewPager.setCurrentItem(0, true);
                break;
            case R.id.main_rg_rb_mine:
                main_viewPager.setCurrentItem(1, true);
                break;
            default:
                break;
        }
    }

    private class TabFragmentPagerAdapter extends FragmentPagerAdapter {

        //构造方法

        public TabFragmentPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        //每个item的视图【对应的Fragment】
        @Override
        public Fragment getItem(int position) {
            // Reads the outer fragmentList, which initView fills before the adapter is attached;
            // positions 0 and 1 map to home and mine.
            return fragmentList.get(position);
        }

        //页卡数量
        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Decides from deviceUtil.checkPermission on the whole set rather than from grantResults;
        // other request codes are ignored here.
        if (requestCode == Config.PERMISSIONS_REQUEST_CODE) { // 扫描所需权限
            if (deviceUtil.checkPermission(this, PERMISSION_GROUP)) {//有授权权限
                Intent scandIntent = new Intent(this, ScanActivity.class);
                startActivity(scandIntent);
            } else {
                showNeedPermission();
            }
        }
    }

    /**
     * Shown when the scan permissions are still missing after a request. Cancel only closes the
     * dialog, and the positive button opens this app's system details page, where permissions can
     * be granted by hand.
     */
    public void showNeedPermission() {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setTitle(R.string.permissions_title);
        alert.setMessage(getString(R.string.need_permissions));
        alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.to_setting),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starting the settings screen can throw if no activity handles it; the
                        // error is printed and the dialog just closes.
                        try {
                            Intent intent = new Intent();
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package",
                                    getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
        alert.show();
    }
}
