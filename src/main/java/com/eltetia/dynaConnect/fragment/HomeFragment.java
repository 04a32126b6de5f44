/*
 * Runs one PC session screen. initData binds FtpWifiService and starts Bluetooth, the service's
 * FTPSERVER_STARTED broadcast makes startWifiFtpClient open the command client, and its
 * Validate_AcessCodeResult broadcasts drive the session. verifyState moves from 0 to 1 (PIN
 * dialog) to 2 (verified) and back to 0, which decides whether icons are enabled and whether
 * buttons may rebind the service. File and thumbnail downloads are queues in DynaApp's static
 * lists: one executor opens an FTP client per item and a two-thread pool runs each transfer.
 * Worker threads reach the UI only through handler, and onDestroy clears the queues and releases
 * receivers and services.
 */
package com.eltetia.dynaConnect.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.activity.FileDownloadActivity;
import com.eltetia.dynaConnect.activity.PcFileListActivity;
import com.eltetia.dynaConnect.activity.RemoteInputActivity;
import com.eltetia.dynaConnect.activity.TelecontrolMediaActivity;
import com.eltetia.dynaConnect.activity.TelecontrolPPTActivity;
import com.eltetia.dynaConnect.adapter.FileAdapter;
import com.eltetia.dynaConnect.adapter.PcFileAdapter;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.ContactData;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.ftp.FileManager;
import com.eltetia.dynaConnect.ftp.FtpBtClient;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;
import com.eltetia.dynaConnect.listener.DirectActionListener;
import com.eltetia.dynaConnect.receiver.BtListener;
import com.eltetia.dynaConnect.receiver.BtReceiver;
import com.eltetia.dynaConnect.receiver.DirectReceiver;
import com.eltetia.dynaConnect.receiver.NetWorkReceiver;
import com.eltetia.dynaConnect.service.FtpBtFileCmdService;
import com.eltetia.dynaConnect.service.FtpBtService;
import com.eltetia.dynaConnect.service.FtpWifiService;
import com.eltetia.dynaConnect.service.ScreenRecorderService;
import com.eltetia.dynaConnect.util.DateUtil;
import com.eltetia.dynaConnect.util.DeviceUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.ShowMessage;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Home screen of one PC connection. Connection parameters come from the fragment arguments. This
 * class drives Wi-Fi (FTP through a bound FtpWifiService), Wi-Fi Direct and Bluetooth pairing.
 * Most state changes travel as MessageData JSON broadcasts on
 * "com.eltetia.dynaConnect.server.broadcast": this fragment sends them through handler case 7 and
 * receives them in messageReceiver.
 */
public class HomeFragment extends BaseFragment {

    /**
     * delayedCount counts handler case 5 retries. Each retry waits 50 ms and at most 50 happen,
     * about 2.5 s, before it resets to 0 and gives up.
     */
    private int scanPort, delayedCount;
    /**
     * scanIp is the target address and becomes Config.WIFIP2PIP once a Wi-Fi Direct group forms.
     * scanBtMac is compared against bonded and discovered device addresses. Acode is the text
     * shown enlarged in both PIN dialogs.
     */
    private String scanIp, scanBtMac,Acode;
    /**
     * isSendContacts is true only when the scanIsCall argument is exactly "true", and it is
     * cleared after the first accepted validation so contacts go out once. isBtNotFindMac stays
     * true from discovery start until the wanted MAC is found. isFindWifiP2pDevice makes later
     * non-empty peer lists be ignored after a match.
     */
    private boolean isSendContacts, isBtNotFindMac, isFindWifiP2pDevice;
    private NetWorkReceiver netWorkReceiver;
    public static int model = 1, state = 1, isTable = 1, isTablePC = 1, modelPC = 1,
            statePC = 1, listThumbnailState = 1, listThumbnailStatePC = 1;
    public static boolean isDownFile = true;
    public static int sendFileState = 0;
    /**
     * Read and cleared by the Validate_AcessCodeResult handling. Only while it is true does a
     * first success lead to the PIN dialog instead of immediate acceptance.
     */
    public static boolean scanStatus = false;
    private BtReceiver btReceiver;
    private ImageView home_iv_wifi_stat;
    private TextView home_tv_download_file, home_tv_pc_device_name;
    private ImageView home_iv_ppt,home_iv_media,home_iv_input,home_iv_clipboard;
    private Dialog loadingDialog;
    /**
     * When true, the next Validate_AcessCodeResult dismisses the loading dialog and may show the
     * one-time connect_status toast, then resets the flag. Both the success and failure branches
     * set it again.
     */
    private boolean wifiFirstConnect;
    private AlertDialog alertDialog;
    private WifiP2pDevice mWifiP2pDevice;
    /**
     * Lets onChannelDisconnected reopen Wi-Fi Direct only once. Both the first channel loss and
     * onDisconnection clear it.
     */
    private boolean wifiP2pFirstConnect;
    private DirectReceiver directReceiver;
    private WifiP2pManager wifiP2pManager;
    private WifiP2pManager.Channel channel;
    /**
     * Location permissions checked before the BtScan_GPS dialog and requested, under
     * Config.PERMISSIONS_REQUEST_CODE, when the check fails.
     */
    private static final String[] PERMISSION_GROUP = { Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    FileDownloadActivity fileDownloadActivity;
    /**
     * Limits handler case 5's fallback to openWifiP2p to one attempt per fragment instance.
     */
    private boolean isFirstWifiP2pConnect = true;
    /**
     * 0 = not verified, 1 = PIN dialog shown and awaiting confirmation, 2 = verified. Only state 2
     * lets the feature buttons rebind the Wi-Fi service when the link is down.
     */
    public  int verifyState = 0;
    /**
     * Both flags are static, so they outlive this fragment instance. _Load is set when the user
     * confirms the PIN, and _PC is set when the PC sends Pc_Link_Data "True". verifyConnect and
     * verifyDisConnect clear both.
     */
    private static boolean YanZhengFlag_Load = false;
    private static boolean YanZhengFlag_PC = false;
    private String Pname;
    /**
     * Ensures the connect_status failure toast after the first validation result is shown at most
     * once.
     */
    private boolean isFirstConnectStatus = true;
    /**
     * Set when a button press starts a rebind of a verified session. It shows the reconnect line
     * in the loading dialog, allows verifyConnect on the next success, and is cleared once handler
     * case 0 reports the outcome.
     */
    private boolean reConnectStatus = false;
    private AlertDialog waitAlertDialog;
    private AlertDialog codeAlertDialog;
    /**
     * Two threads, so a thumbnail transfer and a file transfer can run at the same time. It is
     * shut down in onDestroy.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(2);
    public DeviceUtil deviceUtil;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initData runs before the layout is inflated, so it must not touch the view fields; those
        // are bound later in onViewCreated.
        initData();
        return inflater.inflate(R.layout.fragment_home, container, false);
    }

    private void initData() {
        wifiP2pFirstConnect = true;
        if (deviceUtil == null) {
            deviceUtil = new DeviceUtil();
        }
        wifiFirstConnect = false;
        // The arguments bundle is required here; a missing bundle would throw before any
        // connection work starts.
        Bundle bundle = getArguments();
        scanIp = bundle.getString("scanIp");
        scanPort = bundle.getInt("scanPort");
        scanBtMac = bundle.getString("scanBtMac");
        String scanIsCall = bundle.getString("scanIsCall");
        Acode = bundle.getString("Acode");
        Logs.d("Acode received:" + !TextUtils.isEmpty(Acode));
        Pname=bundle.getString("Pname");
        Logs.d("Pname:"+Pname);
        if ("true".equals(scanIsCall)) {
            isSendContacts = true;
        } else {
            isSendContacts = false;
        }
        Logs.d("初始化 scanIp："+scanIp+" scanPort:"+scanPort+" scanBtMac:"+scanBtMac+" isSendContacts:"+isSendContacts);
        // Receivers, including messageReceiver, are registered only when an IP was passed. Without
        // one, none of the broadcast-driven handling below runs for this instance, and a non-zero
        // port alone just shows the connect_status toast.
        if (!TextUtils.isEmpty(scanIp)) {
            showLoadingDialog(true);
            registerReceiver();
        } else {
            disLoadingDialog();
            if (0 != scanPort) {
                MyLongToast(getString(R.string.connect_status));
            }
        }
        // With an IP, binding FtpWifiService starts the path that ends in FTPSERVER_STARTED and
        // startWifiFtpClient.
        if (TextUtils.isEmpty(scanIp)) {
            wifiFirstConnect = true;
        } else {
            Logs.d("执行普通ip连接");
            startWifiFtpService();
        }
        // Bluetooth is started independently of Wi-Fi whenever a MAC argument is present.
        if (!TextUtils.isEmpty(scanBtMac)) {
            Logs.d("bt ftp client");
            startBt();
        }

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        home_iv_wifi_stat = view.findViewById(R.id.home_iv_wifi_stat);
        home_iv_ppt = view.findViewById(R.id.home_iv_ppt);
        home_iv_media = view.findViewById(R.id.home_iv_media);
        home_iv_input = view.findViewById(R.id.home_iv_input);
        home_iv_clipboard = view.findViewById(R.id.home_iv_clipboard);
        TextView home_tv_pc_file =  view.findViewById(R.id.home_tv_pc_file);
        TextView home_tv_local_file = view.findViewById(R.id.home_tv_local_file);
        home_tv_pc_device_name = view.findViewById(R.id.home_tv_pc_device);
        home_tv_pc_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                // goPPT, goMedia, goInput and sendClipboard use the same rule. With Wi-Fi down, a
                // session verified before (verifyState 2) rebinds FtpWifiService and shows the
                // reconnect line. Any other state only shows the "connect to PC" dialog.
                if (!DynaApp.getApp().isWifiConnect()) {
                    if (2 == verifyState){
                        reConnectStatus = true;
                        showLoadingDialog(true);
                        startWifiFtpService();
                    }else {
                        ShowMessage.showDialog(getActivity(), getString(R.string.connect_pc));
                    }
                } else {
                    PcFileAdapter.num = 0;
                    Intent intent = new Intent(getActivity(), PcFileListActivity.class);
                    startActivity(intent);
                }
            }
        });

        home_tv_local_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                // selectState is reset to 0 before FileDownloadActivity opens.
                FileDownloadActivity.selectState = 0;
                Intent intent = new Intent(getActivity(), FileDownloadActivity.class);
                startActivity(intent);
                // getBitmapFromFile on Config.DOWNLOAD_PATH runs on a plain thread alongside the
                // activity start; any exception is only printed.
                new Thread() {
                    public void run() {
                        FileManager fileManager = FileManager.getInstance(DynaApp.getApp());
                        try {
                            fileManager.getBitmapFromFile(Config.DOWNLOAD_PATH);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }.start();
            }
        });

        home_iv_ppt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPPT();
            }
        });
        home_iv_media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goMedia();
            }
        });
        home_iv_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goInput();
            }
        });
        home_iv_clipboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendClipboard();
            }
        });

        home_tv_download_file = view.findViewById(R.id.home_tv_download_file);
        // The download link is shown only if files are already queued when the view is built;
        // File_SendFileToPhone broadcasts keep it in step afterwards.
        if(null != DynaApp.downFileViewBeanList && DynaApp.downFileViewBeanList.size() > 0) {
            home_tv_download_file.setVisibility(View.VISIBLE);
            home_tv_download_file.setText(getString(R.string.file_download));
        }
    }

    private void goPPT() {
        if (DateUtil.isClickTooFast()) {
            return;
        }
        if (!DynaApp.getApp().isWifiConnect()) {
            if (2 == verifyState){
                reConnectStatus = true;
                showLoadingDialog(true);
                startWifiFtpService();
            }else {
                ShowMessage.showDialog(getActivity(), getString(R.string.connect_pc));
            }
        } else {
            // TelecontrolPPTActivity opens only while DynaApp reports the Wi-Fi link as connected.
            Intent intent = new Intent(getActivity(),TelecontrolPPTActivity.class);
            startActivity(intent);
        }
    }

    private void goMedia() {
        if (DateUtil.isClickTooFast()) {
            return;
        }
        if (!DynaApp.getApp().isWifiConnect()) {
            if (2 == verifyState){
                reConnectStatus = true;
                showLoadingDialog(true);
                startWifiFtpService();
            }else {
                ShowMessage.showDialog(getActivity(), getString(R.string.connect_pc));
            }
        } else {
            Intent intent = new Intent(getActivity(), TelecontrolMediaActivity.class);
            startActivity(intent);
        }
    }
    private void goInput() {
        if (DateUtil.isClickTooFast()) {
            return;
        }
        if (!DynaApp.getApp().isWifiConnect()) {
            if (2 == verifyState){
                reConnectStatus = true;
                showLoadingDialog(true);
                startWifiFtpService();
            }else {
                ShowMessage.showDialog(getActivity(), getString(R.string.connect_pc));
            }
        } else {
            Intent remote = new Intent(getActivity(), RemoteInputActivity.class);
            startActivity(remote);
        }
    }
    private void sendClipboard() {
        if (DateUtil.isClickTooFast()) {
            return;
        }
        if (!DynaApp.getApp().isWifiConnect()) {
            if (2 == verifyState){
                reConnectStatus = true;
                showLoadingDialog(true);
                startWifiFtpService();
            }else {
                ShowMessage.showDialog(getActivity(), getString(R.string.connect_pc));
            }
        } else {
            // Clipboard text is read through deviceUtil. A null or empty clip only shows
            // clipboard_empty and nothing is sent to the PC.
            String data = deviceUtil.getPrimaryClip(getActivity());
            if (TextUtils.isEmpty(data)) {
                MyToast(getString(R.string.clipboard_empty));
            } else {
                Logs.d("data.length:" + data.length());
                if (!TextUtils.isEmpty(data)) {
                    // Text over 3000 chars is cut. The two chars at indices 2999 and 3000 decide
                    // the length: 3001 chars are kept when DeviceUtil.containsEmoji returns true
                    // for them, otherwise 3000. A 5000-char text goes out as 3001 or 3000 chars; a
                    // 3000-char text is sent whole.
                    if (data.length() > 3000) {
                        String lastStr = data.substring(2999, 3001);
                        Logs.d("lastStr：" + lastStr);
                        if (DeviceUtil.containsEmoji(lastStr)) {
                            Logs.d("包含表情：" + lastStr);
                            data = data.substring(0, 3001);
                        } else {
                            data = data.substring(0, 3000);
                        }
                    }
                } else {
                    data = "";
                }
                Logs.d("textStr.length:" + data.length());
                // The text goes to the PC through FtpClient.sendSITEDC04, and the confirmation
                // toast is shown right after the call without checking any result.
                FtpClient.sendSITEDC04(data);
                MyToast(getString(R.string.send_clipboard_to_pc));
            }
        }
    }
    /**
     * true enables the four feature icons and shows the device name, overwriting its text only
     * when DynaApp.wifiP2pName is non-empty. false greys the icons, hides the download link, and
     * makes the name INVISIBLE so its layout space is kept.
     */
    void refreshUiState(boolean isConnect) {
        if (isConnect) {
            if (!TextUtils.isEmpty(DynaApp.wifiP2pName)) {
                home_tv_pc_device_name.setText(DynaApp.wifiP2pName);
            }
            home_iv_ppt.setImageResource(R.mipmap.home_ic_ppt);
            home_iv_input.setImageResource(R.mipmap.home_ic_input);
            home_iv_clipboard.setImageResource(R.mipmap.home_ic_cp);
            home_iv_media.setImageResource(R.mipmap.home_ic_media);
            home_tv_pc_device_name.setVisibility(View.VISIBLE);
        } else {
            home_tv_download_file.setVisibility(View.GONE);
            home_iv_ppt.setImageResource(R.mipmap.icon_ppt_disabled);
            home_iv_input.setImageResource(R.mipmap.icon_input_disabled);
            home_iv_clipboard.setImageResource(R.mipmap.icon_clipboard_disabled);
            home_iv_media.setImageResource(R.mipmap.icon_media_disabled);
            home_tv_pc_device_name.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * BIND_AUTO_CREATE creates FtpWifiService if it isn't running, and binding results arrive in
     * wifiConnection. Each call binds again with the same connection object, and stopWifiService
     * undoes it. Exceptions, such as a detached fragment with no activity, are only logged.
     */
    public void startWifiFtpService() {
        Logs.d("startWifiFtpService 启动WiFi服务");
        try {
            Intent wifiService = new Intent(DynaApp.getApp(), FtpWifiService.class);
            getActivity().bindService(wifiService, wifiConnection, Service.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Logs.d("Exception:"+e);
            e.printStackTrace();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        // Refreshes the icons from the current connection flag every time the fragment becomes
        // visible.
        handler.sendEmptyMessage(0);
        LocationManager locationManager = null;
        try {
            locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // A non-null alertDialog means a location prompt was shown before leaving for settings.
        // Coming back with GPS on dismisses it and retries Bluetooth, and Wi-Fi Direct too when
        // scanIp holds Config.WIFIP2PIP.
        if (gps) {
            if(alertDialog != null){
                alertDialog.dismiss();
                alertDialog = null;
                Logs.d("已获取定位启动蓝牙");
                startBt();
                Logs.d("scanIp:"+scanIp);
                if(!TextUtils.isEmpty(scanIp) && scanIp.contains(Config.WIFIP2PIP)){
                    openWifiP2p();
                }
            }
        }
    }

    /**
     * A Handler built without a Looper uses the thread that creates it, here the main thread
     * during fragment construction. Worker threads therefore post here to reach the UI: 0
     * refreshes state, 5 handles a failed command client, 6 is the Wi-Fi Direct timeout, 7 sends a
     * broadcast and 401 shows a long toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Logs.d("isWifiConnect:" + DynaApp.getApp().isWifiConnect());
                    // A pending reconnect (reConnectStatus with verifyState 2) reports its result
                    // once, then the flag is cleared.
                    if (DynaApp.getApp().isWifiConnect()) {
                        if (reConnectStatus && 2 == verifyState) {
                            MyToast(getString(R.string.reConnect_success));
                            reConnectStatus = false;
                        }
                    } else {
                        if (reConnectStatus && 2 == verifyState){
                            MyToast(getString(R.string.reConnect_faile));
                            reConnectStatus = false;
                        }
                        // The connected branch leaves the icons alone; they are enabled only by
                        // verifyConnect, so a connected but unverified session keeps them grey.
                        home_iv_wifi_stat.setImageResource(R.mipmap.home_ic_stat_wifi_disabled);
                        refreshUiState(false);
                        FileAdapter.cmdDownloadFileName = "";
                    }
                    break;
                case 5:
                    // Sent when the command client fails to open. The service is stopped, then
                    // isServiceRunning is polled every 50 ms. After 50 polls, about 2.5 s, the
                    // count resets and nothing else happens, so neither the fallback nor closeWifi
                    // runs in that case.
                    stopWifiService();
                    Boolean serviceRunning = deviceUtil.isServiceRunning(getActivity(), "com.eltetia.dynaConnect.service.FtpWifiService");
                    Logs.d("wifi serviceRunning:" + serviceRunning);
                    if (serviceRunning) {
                        Logs.d("正在运行50ms后暂停");
                        if (delayedCount < 50) {
                            delayedCount++;
                            handler.sendEmptyMessageDelayed(5, 50);
                        } else {
                            delayedCount = 0;
                        }
                    } else {
                        boolean isOpenWifi = deviceUtil.isOpenWifi(getContext());
                        Logs.d("isOpenWifi:" + isOpenWifi);
                        // Once the service has stopped, a Wi-Fi Direct session with Wi-Fi on falls
                        // back to openWifiP2p once. Every other case ends the session through
                        // closeWifi's synthetic failure result.
                        if (isOpenWifi && isFirstWifiP2pConnect && !TextUtils.isEmpty(scanIp) && scanIp.contains(Config.WIFIP2PIP)) {
                            isFirstWifiP2pConnect = false;
                            openWifiP2p();
                        } else {
                            // isAdded guards getString, which needs the fragment to be attached.
                            if (!isOpenWifi && isAdded()) {
                                MyToast( getString(R.string.open_wifi));
                            }
                            closeWifi();
                        }
                    }
                    break;
                case 6:
                    // Posted 12 s or 15 s after peer discovery starts and removed when a group
                    // forms or a matched peer is already connected. When it runs, no Direct
                    // connection was made, so the dialog is dropped and the attempt cancelled.
                    disLoadingDialog();
                    cancelWifiP2pConnect();
                    break;
                case 7:
                    if (getActivity() != null) {
                        try {
                            Intent intent = new Intent("com.eltetia.dynaConnect.server.broadcast");
                            // setPackage limits delivery to receivers in this app's own package.
                            intent.setPackage(getActivity().getPackageName());
                            String data = (String) msg.obj;
                            intent.putExtra("data", data);
                            getActivity().sendBroadcast(intent);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                    break;
                case 401:
                    String errorStr = (String) msg.obj;
                    MyLongToast(errorStr);
                    break;
            }
        }
    };

    /**
     * Parses the broadcast's "data" extra as MessageData and switches on its cmd string. The same
     * channel carries messages this fragment posts through handler case 7 and messages sent from
     * elsewhere in the app.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            String errorStr;
            Logs.d("data:" + data);
            String cmd;
            if (TextUtils.isEmpty(data)) {
                Logs.d("Main data is empty!" + data);
            } else {
                MessageData messageData = new Gson().fromJson(data, MessageData.class);
                cmd = messageData.getCmd();
                String para = messageData.getPara();
                long command = messageData.getCommand();
                switch (cmd) {
                    case "Bt_SettingVisibleTime":
                        try {
                            Intent visibleIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
                            // Asks the system to make the phone discoverable for 600 seconds;
                            // startActivity shows the platform prompt.
                            visibleIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 600);
                            startActivity(visibleIntent);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "BtScan_GPS":
                        // When checkPermission returns true, a location-settings prompt is shown.
                        // Command 1 picks the Bluetooth texts and any other value picks the Wi-Fi
                        // Direct texts. Keeping the dialog in alertDialog lets onStart detect the
                        // return from settings.
                        if (deviceUtil.checkPermission(getActivity(), PERMISSION_GROUP)) {
                            alertDialog = new AlertDialog.Builder(getActivity()).create();
                            alertDialog.setTitle(1 == command ? getString(R.string.bt_location_title) : getString(R.string.wifip2p_location_title));
                            alertDialog.setMessage(1 == command ? getString(R.string.bt_location_content) : getString(R.string.wifip2p_location_content));
                            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.not_open), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    disLoadingDialog();
                                }
                            });
                            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.to_setting), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent();
                                    intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    try {
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                        // Some devices have no location settings screen, so the
                                        // general settings screen is tried next.
                                        intent.setAction(Settings.ACTION_SETTINGS);
                                        try {
                                            startActivity(intent);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            });
                            alertDialog.show();
                        } else {
                            //申请权限
                            ActivityCompat.requestPermissions(getActivity(), PERMISSION_GROUP, Config.PERMISSIONS_REQUEST_CODE);
                        }
                        break;
                    case Config.NETWORK_CHANGE_EVENT:
                        Logs.d("command:" + command);
                        // Only a Wi-Fi disconnect on a non-Direct session ends it. Wi-Fi Direct
                        // sessions ignore this event because their link doesn't depend on the
                        // regular Wi-Fi network.
                        if (Config.WIFI_DISCONNECT == command && !TextUtils.isEmpty(scanIp) && !scanIp.contains(Config.WIFIP2PIP)) {
                            closeWifi();
                        }
                        break;
                    case "WIFI_DIRECT_FAIL":
                        errorStr = messageData.getText();
                        Logs.d("WIFI_DIRECT_FAIL errorStr:" + errorStr);
                        // The Wi-Fi Direct attempt is cancelled only when the message text equals
                        // Config.WIFIP2PIP exactly.
                        if (Config.WIFIP2PIP.equals(errorStr)) {
                            cancelWifiP2pConnect();
                        }
                        break;
                    case "Validate_AcessCodeResult":
                        Logs.d("command：" + command);
                        Logs.d("para：" +para);
                        // Results with another command skip both branches but still reach the
                        // wifiFirstConnect check below.
                        if (1 == command) {
                            if("true".equals(para)){
                                if(!DynaApp.getApp().isWifiConnect()) {
                                    // The first success after a scan shows the PIN dialog
                                    // (verifyState becomes 1). A reconnect of a verified session,
                                    // or a success without scanStatus, is accepted at once. A
                                    // success while already connected changes nothing.
                                    if (0 == verifyState && scanStatus) {
                                        verifyState = 1;
                                        scanStatus = false;
                                        verifyPcCode();
                                        Logs.d("verifyPcCode");
                                    } else if ((2 == verifyState && reConnectStatus || !scanStatus)){
                                        verifyConnect();
                                        Logs.d("verifyConnect");
                                    }
                                    Logs.d("wifi连接成功");
                                    // All success paths mark the link up and post case 0,
                                    // including the PIN path, whose icons still wait for
                                    // verifyConnect.
                                    DynaApp.getApp().setWifiConnect(true);
                                    wifiFirstConnect = true;
                                    handler.sendEmptyMessage(0);
                                    // Contacts are sent on a separate thread and only once,
                                    // because the flag is cleared first.
                                    if (isSendContacts) {
                                        isSendContacts = false;
                                        new Thread() {
                                            public void run() {
                                                getContactsList();
                                            }
                                        }.start();
                                    }
                                }
                            } else {
                                // On failure: mark disconnected, stop the service and close any
                                // PIN dialog. The session also ends when a PIN dialog was pending
                                // (verifyState 1).
                                Logs.d("wifi连接失败");
                                DynaApp.getApp().setWifiConnect(false);
                                wifiFirstConnect = true;
                                handler.sendEmptyMessage(0);
                                stopWifiService();
                                if (waitAlertDialog != null) {
                                    waitAlertDialog.cancel();
                                }
                                if(codeAlertDialog !=null){
                                    codeAlertDialog.cancel();
                                }
                                if(1 == verifyState){
                                    verifyDisConnect();
                                }
                            }
                            // With a Bluetooth adapter present but switched off, no Bluetooth step
                            // will close the loading dialog, so it is dismissed here.
                            if (BluetoothAdapter.getDefaultAdapter() != null && !BluetoothAdapter.getDefaultAdapter().isEnabled()){
                                disLoadingDialog();
                            }
                        }
                        Logs.d("tcpfirstConnect:" + wifiFirstConnect);
                        // Consumed by the first result after the flag was set, whether success or
                        // failure. The failure toast appears only for the first result that has an
                        // IP, guarded by isFirstConnectStatus.
                        if (wifiFirstConnect) {
                            wifiFirstConnect = false;
                            disLoadingDialog();
                            Logs.d("scanIp:" + scanIp);
                            boolean wifiConnect = DynaApp.getApp().isWifiConnect();
                            Logs.d("wifiConnect:" + wifiConnect);
                            if (!TextUtils.isEmpty(scanIp) && isFirstConnectStatus) {
                                isFirstConnectStatus = false;
                                if (!wifiConnect) {
                                    MyLongToast( getString(R.string.connect_status));
                                }
                            }
                        }
                        break;
                    case "Pc_Link_Data":
                        Log.d("Pc_Link_Data","verifyConnect: Pc_Link_Data");
                        // The comparison is case-sensitive, so only "True" marks the PC as
                        // confirmed.
                        if ("True".equals(messageData.getPara())){
                            YanZhengFlag_PC=true;
                            Logs.d("YanZhengFlag_PC:"+YanZhengFlag_PC);
                        }
                        // Once the local user has confirmed, any Pc_Link_Data completes
                        // verification and closes the waiting dialog.
                        if (YanZhengFlag_Load){
                            if (waitAlertDialog != null) {
                                waitAlertDialog.cancel();
                            }
                            verifyConnect();
                        }
                        break;
                    case "Thumbnail_FtpClientResult":
                        Logs.d("Thumbnail_FtpClientResult command：" + command);
                        // Command 1 means a thumbnail client is ready. Only the head of
                        // pcFileViewBeanList is fetched, and each later item opens its own client
                        // through goDownThumbnailFile, so three thumbnails use three connections
                        // in turn.
                        if (1 == command) {
                            //已连接
                            if(null != DynaApp.pcFileViewBeanList && DynaApp.pcFileViewBeanList.size() > 0){
                                FilesBean filesBean = DynaApp.pcFileViewBeanList.get(0);
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            boolean isDownload = FtpClient.downloadThumbnail(filesBean, Config.PC_THUMBNAIL_PATH);
                                            Logs.d("isDownload:" + isDownload);
                                            if (DynaApp.ftpWifiClientThumbnail != null) {
                                                DynaApp.ftpWifiClientThumbnail.closeConnect();
                                            }
                                            // A failed fetch marks the link down and posts a
                                            // synthetic failure before advancing.
                                            // ftpDownloadThumbnail then sees the link down and
                                            // opens no further client, so the chain ends.
                                            if (!isDownload) {
                                                DynaApp.getApp().setWifiConnect(false);
                                                closeWifi();
                                            }
                                            goDownThumbnailFile();
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                            if (DynaApp.ftpWifiClientThumbnail != null) {
                                                DynaApp.ftpWifiClientThumbnail.closeConnect();
                                            }
                                            Logs.d(e.getMessage());
                                            String errorStr;
                                            // The FileNotFoundException message is mapped to a
                                            // user text, but for thumbnails that text is only
                                            // logged. The queue still advances to the next item.
                                            if (e.getMessage().contains("Permission denied") || e.getMessage().contains("Operation not permitted")) {
                                                errorStr = getString(R.string.no_file_access);
                                            } else if (e.getMessage().contains("File name too long")) {
                                                errorStr = getString(R.string.file_enametoolong);
                                            } else {
                                                errorStr = getString(R.string.file_download_fail);
                                            }
                                            Logs.d(errorStr);
                                            Logs.d("wifi downloadFile:" + e.getMessage());
                                            goDownThumbnailFile();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            if (DynaApp.ftpWifiClientThumbnail != null) {
                                                DynaApp.ftpWifiClientThumbnail.closeConnect();
                                            }
                                            Logs.d("wifi downloadFile:" + e.getMessage());
                                            DynaApp.getApp().setWifiConnect(false);
                                            closeWifi();
                                        }
                                    }
                                });
                            }
                        }
                        break;
                    case "File_FtpClientResult":
                        Logs.d("File_FtpClientResult command：" + command);
                        if (1 == command) {
                            //已连接 ready to down
                            if(null != DynaApp.downFileViewBeanList && DynaApp.downFileViewBeanList.size() > 0){
                                FilesBean filesBean = DynaApp.downFileViewBeanList.get(0);
                                executor.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Logs.d("FileDownload :");
                                            boolean isDownload = FtpClient.downloadFile(filesBean, Config.DOWNLOAD_PATH);
                                            Logs.d("isDownload :" + isDownload);
                                            if (DynaApp.ftpWifiClientFile != null) {
                                                DynaApp.ftpWifiClientFile.closeConnect();
                                            }
                                            // A failed transfer refreshes the file list, marks the
                                            // link down and posts a synthetic failure, but still
                                            // posts command 2 below, so the failed item is removed
                                            // from the queue.
                                            if (!isDownload) {
                                                MessageData messageData = new MessageData();
                                                messageData.setCmd("File_SendFileToPhoneRefresh");
                                                sendReceiverMessage(messageData);
                                                DynaApp.getApp().setWifiConnect(false);
                                                closeWifi();
                                            }
                                            // The queue moves on (goDownloadFile, which drops the head) on the main
                                            // thread from a broadcast that follows copyStream's last progress one, so
                                            // PcFileListActivity still finds this file at the head for its completion.
                                            MessageData doneData = new MessageData();
                                            doneData.setCmd("File_FtpClientResult");
                                            doneData.setCommand(2L);
                                            FtpClient.sendReceiverMessage(doneData);
                                        } catch (FileNotFoundException e) {
                                            e.printStackTrace();
                                            if (DynaApp.ftpWifiClientFile != null) {
                                                DynaApp.ftpWifiClientFile.closeConnect();
                                            }
                                            Logs.d(e.getMessage());
                                            String errorStr;
                                            if (e.getMessage().contains("Permission denied") || e.getMessage().contains("Operation not permitted")) {
                                                errorStr = getString(R.string.no_file_access);
                                            } else if (e.getMessage().contains("File name too long")) {
                                                errorStr = getString(R.string.file_enametoolong);
                                            } else {
                                                errorStr = getString(R.string.file_download_fail);
                                            }
                                            Logs.d(errorStr);
                                            Logs.d("wifi downloadFile:" + e.getMessage());
                                            // A file-level error is shown to the user through
                                            // handler case 401. Then goFileAndSendMessage drops
                                            // the item and moves on; unlike the command 2 path,
                                            // this runs on the executor thread.
                                            Message msg = new Message();
                                            msg.what = 401;
                                            msg.obj = errorStr;
                                            handler.sendMessage(msg);
                                            goFileAndSendMessage();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            if (DynaApp.ftpWifiClientFile != null) {
                                                DynaApp.ftpWifiClientFile.closeConnect();
                                            }
                                            Logs.d("wifi downloadFile:" + e.getMessage());
                                            // Connection-level errors mark the link down before
                                            // advancing, so the ftpDownloadFile call inside
                                            // goDownloadFile only logs "disconnect" and no next
                                            // client is opened.
                                            DynaApp.getApp().setWifiConnect(false);
                                            closeWifi();
                                            goFileAndSendMessage();
                                        }
                                    }
                                });
                            }
                        } else if (2 == command) {
                            // Command 2 arrives on the main thread after a transfer ends and
                            // advances the queue there.
                            goDownloadFile();
                        }
                        break;
                    case "File_SendFileToPhone":
                        // Keeps the download link visible exactly while files remain queued.
                        if(DynaApp.downFileViewBeanList.size() > 0) {
                            home_tv_download_file.setVisibility(View.VISIBLE);
                            home_tv_download_file.setText(getString(R.string.file_download));
                        }else{
                            home_tv_download_file.setVisibility(View.GONE);
                        }
                        break;
                    case "DISCONNECT":
                        Logs.d("DISCONNECT");
                        // Ends the whole host activity. verifyDisConnect posts this to end a
                        // rejected or cancelled session.
                        getActivity().finish();
                        break;
                        case "ClipBoard_TextToPhone":
                        Logs.d("PC ClipBoard_TextToPhone:" + messageData.getPara());
                        // Copies the PC's text into the phone clipboard through deviceUtil.
                        deviceUtil.updatePrimaryClip(getActivity(), messageData.getPara());
                        MyToast(getString(R.string.get_pc_clipboard));

                        break;
                }
            }
        }
    };
    /**
     * The dialog is built once and reused, and the spin animation restarts on every call. Passing
     * false does nothing, so disLoadingDialog is the only way to close it.
     */
    public void showLoadingDialog(boolean bool) {
        if (bool) {
            try {
                if (loadingDialog == null) {
                    loadingDialog = new Dialog(getActivity(), R.style.simple_dialog_x);
                    loadingDialog.setCancelable(true);
                    loadingDialog.setCanceledOnTouchOutside(false);
                    loadingDialog.setContentView(R.layout.layout_dialog);
                }
                ImageView iv_progress = loadingDialog.findViewById(R.id.iv_progress);
                // The reconnect line appears only for a button-triggered rebind of a verified
                // session.
                if(reConnectStatus && 2 == verifyState){
                    TextView reConnect_tv = loadingDialog.findViewById(R.id.reConnect_tv);
                    reConnect_tv.setVisibility(View.VISIBLE);
                }
                LinearInterpolator lin = new LinearInterpolator();  //设置动画匀速运动
                AnimationSet operatingAnim = (AnimationSet) AnimationUtils.loadAnimation(getActivity(), R.anim.anim_dialog_rotate);
                operatingAnim.setInterpolator(lin);
                iv_progress.startAnimation(operatingAnim);
                if (loadingDialog != null) {
                    loadingDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Dismisses without discarding the instance, so showLoadingDialog can show the same dialog
     * again.
     */
    public void disLoadingDialog() {
        try {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 发送广播信息
     */
    public void sendReceiverMessage(MessageData msgData) {
        // Serializing here and sending through handler case 7 lets worker threads call this; the
        // broadcast itself is always sent from the main thread.
        String msgDataStr = new Gson().toJson(msgData);
        Message handlerMessage = new Message();
        handlerMessage.what = 7;
        handlerMessage.obj = msgDataStr;
        handler.sendMessage(handlerMessage);
    }
    /**
     * Posts a Validate_AcessCodeResult with command 1 and para "false", so every disconnect goes
     * through messageReceiver's failure branch: link down, service stopped, PIN dialogs closed.
     */
    public void closeWifi() {
        MessageData messageData = new MessageData();
        messageData.setCmd("Validate_AcessCodeResult");
        messageData.setPara("false");
        messageData.setCommand(1L);
        sendReceiverMessage(messageData);
    }
    public void getContactsList() {
        try {
            if (deviceUtil == null) {
                deviceUtil = new DeviceUtil();
            }
            ArrayList<ContactData> contactDatas = deviceUtil.readContacts();
            // Contacts are sent in pages of 300. For 650 contacts posTotal is 650/300 + 1 = 3,
            // giving pages 0–300, 300–600 and 600–650. For exactly 300 the second page is the
            // empty range 300–300 and goes out as "[]". For 0 contacts a single "[]" is sent.
            int pageSize = 300;
            int fromIndex = 0;
            int toIndex;
            int posTotal = contactDatas.size() / pageSize;
            posTotal = posTotal + 1;
            if (posTotal <= 1) {
                FtpClient.sendSITEDC05(new Gson().toJson(contactDatas));
            } else {
                for (int i = 1; i <= posTotal; i++) {
                    if (i == posTotal) {
                        toIndex = contactDatas.size();
                    } else {
                        toIndex = fromIndex + pageSize;
                    }
                    List<ContactData> listPage = contactDatas.subList(fromIndex, toIndex);
                    FtpClient.sendSITEDC05(new Gson().toJson(listPage));
                    fromIndex = toIndex;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logs.d("getFilesList Exception!");
        }
    }
    /**
     * Needs scanBtMac. A bonded device with that address is stored and connectBt runs at once;
     * otherwise discovery starts and btListener takes over. A device left in
     * DynaApp.bluetoothDevice from earlier also counts as paired, since the loop only ever sets
     * it.
     */
    public void startBt() {
        if (TextUtils.isEmpty(scanBtMac)) {
            return;
        }
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On Android 12 and later, a missing Bluetooth permission makes the method return
                // silently without dismissing the loading dialog.
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED
                        || ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }else if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                    for (BluetoothDevice bluetoothDevice : pairedDevices) {
                        if (bluetoothDevice.getAddress().equals(scanBtMac)) {
                            DynaApp.bluetoothDevice = bluetoothDevice;
                            Logs.d("发现已配对的蓝牙设备：" + scanBtMac);
                        }
                    }
                    Logs.d("DynaApplication.bluetoothDevice:" + DynaApp.bluetoothDevice);
                    if (DynaApp.bluetoothDevice == null) {
                        if (!TextUtils.isEmpty(scanBtMac)) {
                            // A discovery already running is cancelled so startDiscovery begins a
                            // fresh scan.
                            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                            }
                            boolean isDiscovery = BluetoothAdapter.getDefaultAdapter().startDiscovery();
                            // If discovery can't start, openGps(1) prompts for location only when
                            // GPS is off; otherwise nothing further happens.
                            if (!isDiscovery){
                                openGps(1);
                            }
                            Logs.d("未发现配对的蓝牙设备:" + isDiscovery);
                        } else {
                            //结束蓝牙连接bt搜索
                            disLoadingDialog();
                        }
                    } else {
                        Logs.d("已配对过的蓝牙直接执行连接");
                        connectBt();
                    }
                } else {
                    // With the adapter off, enable() is requested and the dialog closed.
                    // btListener.stateOn later calls startBt again.
                    BluetoothAdapter.getDefaultAdapter().enable();
                    disLoadingDialog();
                }
            }else {
                // Android 11 and earlier follow the same steps without the runtime permission
                // check.
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
                    for (BluetoothDevice bluetoothDevice : pairedDevices) {
                        if (bluetoothDevice.getAddress().equals(scanBtMac)) {
                            DynaApp.bluetoothDevice = bluetoothDevice;
                            Logs.d("发现已配对的蓝牙设备：" + scanBtMac);
                        }
                    }
                    Logs.d("DynaApplication.bluetoothDevice:" + DynaApp.bluetoothDevice);
                    if (DynaApp.bluetoothDevice == null) {
                        if (!TextUtils.isEmpty(scanBtMac)) {
                            if (BluetoothAdapter.getDefaultAdapter().isDiscovering()) {
                                BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
                            }
                            boolean isDiscovery = BluetoothAdapter.getDefaultAdapter().startDiscovery();
                            if (!isDiscovery){
                                openGps(1);
                            }
                            Logs.d("未发现配对的蓝牙设备:" + isDiscovery);
                        } else {
                            //结束蓝牙连接bt搜索
                            disLoadingDialog();
                        }
                    } else {
                        Logs.d("已配对过的蓝牙直接执行连接");
                        connectBt();
                    }
                } else {
                    BluetoothAdapter.getDefaultAdapter().enable();
                    disLoadingDialog();
                }
            }
        }
    }

    /**
     * Starts the phone's two Bluetooth FTP servers and connects the text client to the PC; the
     * Bluetooth link counts as up once that client has logged in.
     */
    private void connectBt() {
        getActivity().startService(new Intent(DynaApp.getApp(), FtpBtService.class));
        getActivity().startService(new Intent(DynaApp.getApp(), FtpBtFileCmdService.class));
        // Each call creates a new FtpBtClient and replaces the static one. The Bluetooth flag is
        // set only after openConnect returns; a failure is only logged and leaves the flag
        // untouched.
        new Thread() {
            public void run() {
                try {
                    DynaApp.ftpBtClient = new FtpBtClient(Config.UUID_TEXT);
                    DynaApp.ftpBtClient.openConnect();
                    DynaApp.getApp().setBtConnect(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    Logs.d("bt connect fail:" + e.getMessage());
                }
            }
        }.start();
    }

    /**
     * Posts BtScan_GPS with command (1 Bluetooth, 2 Wi-Fi Direct) only when the GPS provider is off;
     * otherwise nothing happens.
     */
    private void openGps(int command) {
        LocationManager locationManager = null;
        try {
             locationManager = (LocationManager) DynaApp.getApp().getSystemService(Context.LOCATION_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        Logs.d("gps:" + gps);

        if (!gps) {
            MessageData messageData = new MessageData();
            messageData.setCmd("BtScan_GPS");
            messageData.setCommand(command);
            sendReceiverMessage(messageData);
            Logs.d("请开启精准定位！");
        }
    }
    @Override
    public void onStop() {
        super.onStop();
        Logs.d("onStop");
        // The loading dialog is dismissed whenever the fragment stops, and onStart doesn't show it
        // again.
        disLoadingDialog();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logs.d("onDestroy");
        // The link flag is cleared first and a pending Wi-Fi Direct timeout is dropped. The three
        // static queues are then cleared, which affects every screen that reads them.
        DynaApp.getApp().setWifiConnect(false);
        try {
            handler.removeMessages(6);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            home_tv_download_file.setVisibility(View.GONE);
            DynaApp.downFileViewBeanList.clear();
            DynaApp.upLoadFileBeansList.clear();
            DynaApp.pcFileViewBeanList.clear();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each unregister has its own try, because a receiver may never have been registered (no
        // IP given) and one failure must not skip the rest.
        try {
            if (netWorkReceiver != null) {
                getActivity().unregisterReceiver(netWorkReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        FileAdapter.cmdDownloadFileName = "";

        stopWifiService();
        getActivity().stopService(new Intent(DynaApp.getApp(), ScreenRecorderService.class));
        getActivity().stopService(new Intent(DynaApp.getApp(), FtpBtService.class));
        getActivity().stopService(new Intent(DynaApp.getApp(), FtpBtFileCmdService.class));
        try {
            if (btReceiver != null) {
                getActivity().unregisterReceiver(btReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (messageReceiver != null) {
                getActivity().unregisterReceiver(messageReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (directReceiver != null) {
                getActivity().unregisterReceiver(directReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (ftpBroadcastReceiver != null) {
                getActivity().unregisterReceiver(ftpBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // shutdown stops new tasks but doesn't interrupt transfers or connection opens already
        // running.
        executor.shutdown();
        if (wifiConnectThread != null) {
            wifiConnectThread.shutdown();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Config.PERMISSIONS_REQUEST_CODE) {

            // Permission state is re-read with checkSelfPermission instead of grantResults. An
            // empty permissions array leaves isAllGranted true.
            boolean isAllGranted = true;
            for (int i = 0; i < permissions.length; i++) {
                if (ContextCompat.checkSelfPermission(getActivity(), permissions[i]) == PackageManager.PERMISSION_DENIED) {
                    isAllGranted = false;
                }
            }

            if (isAllGranted) {
                // After the grant, the location prompt always uses the Bluetooth texts, and its
                // negative button does nothing.
                alertDialog = new AlertDialog.Builder(getActivity()).create();
                alertDialog.setTitle( getString(R.string.bt_location_title));
                alertDialog.setMessage(getString(R.string.bt_location_content));
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.not_open), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.to_setting), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            startActivity(intent);
                        } catch (ActivityNotFoundException ex) {
                            intent.setAction(Settings.ACTION_SETTINGS);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                });
                alertDialog.show();


            }


        }
    }
    /**
     * Follows the Wi-Fi FTP service's lifecycle. Its start opens the command client, and its stop
     * unbinds and stops the service.
     */
    private BroadcastReceiver ftpBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logs.d("action:" + action);
            switch (action) {
                case "com.eltetia.dynaConnect.service.ftpserver.FTPSERVER_STARTED":
                    startWifiFtpClient();
                    break;
                case "com.eltetia.dynaConnect.service.ftpserver.FTPSERVER_STOPPED":
                    stopWifiService();
                    break;
            }
        }
    };

    /**
     * Keeps the binder only while bound and calls getStringInfo on it at connect.
     * onServiceDisconnected runs only when the service is lost unexpectedly, not on unbind.
     */
    private ServiceConnection wifiConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            wifiMyBinder = (FtpWifiService.MyBinder) service;
            wifiMyBinder.getStringInfo();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            wifiMyBinder = null;
        }
    };
    private FtpWifiService.MyBinder wifiMyBinder;

    /**
     * Each call drops any pending timeout, replaces the Direct receiver, initializes a new channel
     * and restarts discovery. An earlier channel is not closed here; cancelWifiP2pConnect does
     * that.
     */
    private void openWifiP2p() {
        try {
            handler.removeMessages(6);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (directReceiver != null) {
                getActivity().unregisterReceiver(directReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logs.d("openWifiP2p");
        try {
            wifiP2pManager = (WifiP2pManager) getActivity().getSystemService(Context.WIFI_P2P_SERVICE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(wifiP2pManager != null) {
            // Passing the main Looper makes channel callbacks, including directActionListener, run
            // on the main thread.
            channel = wifiP2pManager.initialize(getActivity(), Looper.getMainLooper(), directActionListener);
        }
        // On Android 10 and later, group, network and state queries are only logged.
        // requestDeviceInfo stores this phone's own device, which a matched peer later replaces.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            wifiP2pManager.requestGroupInfo(channel, new WifiP2pManager.GroupInfoListener() {
                @Override
                public void onGroupInfoAvailable(WifiP2pGroup group) {
                    Logs.d("WifiP2pGroup:" + group);
                }
            });
            wifiP2pManager.requestNetworkInfo(channel, new WifiP2pManager.NetworkInfoListener() {
                @Override
                public void onNetworkInfoAvailable(NetworkInfo networkInfo) {
                    Logs.d("NetworkInfo:" + networkInfo);
                }
            });
            wifiP2pManager.requestP2pState(channel, new WifiP2pManager.P2pStateListener() {
                @Override
                public void onP2pStateAvailable(int state) {
                    if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
                        Logs.d("Wi-Fi p2p 已禁用。");
                    } else if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
                        Logs.d("Wi-Fi p2p 已启用。");
                    }
                }
            });

            WifiP2pConfig.Builder b = new WifiP2pConfig.Builder();
            b.setNetworkName("DIRECT-xy");
            b.setPassphrase("aaaaaaaa");
            WifiP2pConfig config = b.build();
            config.groupOwnerIntent = 15;

            wifiP2pManager.requestDeviceInfo(channel, new WifiP2pManager.DeviceInfoListener() {
                @Override
                public void onDeviceInfoAvailable(WifiP2pDevice wifiP2pDevice) {
                    Logs.d("wifiP2pDevice:" + wifiP2pDevice);
                    mWifiP2pDevice = wifiP2pDevice;
                }
            });
        }
        stopPeerDiscovery();
        directReceiver = new DirectReceiver(wifiP2pManager, channel, directActionListener);
        getActivity().registerReceiver(directReceiver, DirectReceiver.getIntentFilter());
        // A leftover invitation is cancelled before discovery starts, so an old connect attempt
        // doesn't collide with the new one.
        if (wifiP2pManager != null && channel != null) {
            wifiP2pManager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    Logs.d("取消邀请成功");
                }

                @Override
                public void onFailure(int errorCode) {
                    Logs.d("取消邀请失败：" + errorCode);
                }
            });

            // 查找设备
            wifiP2pManager.discoverPeers(channel, new WifiP2pManager.ActionListener() {
                @Override
                public void onSuccess() {
                    isFindWifiP2pDevice = false;
                    // The timeout is 15 s when scanIp equals Config.WIFIP2PIP and 12 s when it
                    // only contains it, and it resets the match flag for the new scan.
                    if (Config.WIFIP2PIP.equals(scanIp)) {
                        handler.sendEmptyMessageDelayed(6, 15000);
                    } else {
                        handler.sendEmptyMessageDelayed(6, 12000);
                    }
                    Logs.d("WIFI直连启动搜索成功");
                }

                @Override
                public void onFailure(int reasonCode) {
                    Logs.d("WIFI直连启动搜索失败:" + reasonCode);
                    disLoadingDialog();
                    // When discovery can't start, openGps(2) shows the Wi-Fi Direct location
                    // prompt only if GPS is off.
                    openGps(2);
                }
            });
        }
    }
    /**
     * Receives events from DirectReceiver and from the channel, all on the main thread.
     */
    DirectActionListener directActionListener = new DirectActionListener() {

        @Override
        public void wifiP2pEnabled(boolean enabled) {
            Logs.d("enabled:" + enabled);
        }

        @Override
        public void onConnectionInfoAvailable(final WifiP2pInfo wifiP2pInfo) {
            StringBuilder stringBuilder = new StringBuilder();
            // mWifiP2pDevice may be either this phone or the matched peer, depending on which
            // callback set it last.
            if (mWifiP2pDevice != null) {
                stringBuilder = stringBuilder.append("连接的设备名：").append(mWifiP2pDevice.deviceName).append("\n")
                        .append("连接的设备的地址：").append(mWifiP2pDevice.deviceAddress);
            }
            stringBuilder = stringBuilder.append("\n")
                    .append("是否群主：").append(wifiP2pInfo.isGroupOwner ? "是群主" : "非群主").append("\n")
                    .append("群主IP地址：").append(wifiP2pInfo.groupOwnerAddress.getHostAddress());

            Logs.d(stringBuilder.toString());
            // A formed group cancels the timeout, points scanIp and DynaApp.ip at Config.WIFIP2PIP
            // and binds the service. From here the normal FTP path runs over the Direct link.
            if (wifiP2pInfo.groupFormed) { // 指示p2p组是否已成功组成。
                Logs.d("指示p2p组是否已成功组成");
                try {
                    handler.removeMessages(6);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                scanIp = Config.WIFIP2PIP;
                DynaApp.ip = Config.WIFIP2PIP;
                startWifiFtpService();
            }
        }

        @Override
        public void onDisconnection() {
            Logs.d("onDisconnection");
            wifiP2pFirstConnect = false;
        }

        @Override
        public void onSelfDeviceAvailable(WifiP2pDevice wifiP2pDevice) {
            mWifiP2pDevice = wifiP2pDevice;
            Logs.d("onSelfDeviceAvailable");
            Logs.d("DeviceName: " + wifiP2pDevice.deviceName);
            Logs.d("DeviceAddress: " + wifiP2pDevice.deviceAddress);
            Logs.d("Status: " + wifiP2pDevice.status);
        }

        @Override
        public void onPeersAvailable(Collection<WifiP2pDevice> wifiP2pDeviceList) {
            Logs.d("onPeersAvailable :" + wifiP2pDeviceList.size());
            Logs.d("isFindWifiP2pDevice :" + isFindWifiP2pDevice);
            // Once a match is found, later non-empty lists are ignored. An empty list passes the
            // check but has nothing to loop over.
            if (isFindWifiP2pDevice && wifiP2pDeviceList.size() > 0) {
                return;
            }
            String wifiP2pName = DynaApp.wifiP2pName;
            for (WifiP2pDevice wifiP2pDevice : wifiP2pDeviceList) {
                Logs.d("wifiP2pDevice: " + wifiP2pDevice.toString());
                String deviceName = wifiP2pDevice.deviceName;
                Logs.d("scanIp: " + scanIp);
                Logs.d("deviceName: " + deviceName);
                Logs.d("wifiP2pName: " + wifiP2pName);
                // A peer matches only on a Direct session, when its name equals
                // DynaApp.wifiP2pName ignoring case. AVAILABLE connects, CONNECTED binds the
                // service at once, INVITED waits, and FAILED or UNAVAILABLE ends the session.
                if (!TextUtils.isEmpty(scanIp) && scanIp.contains(Config.WIFIP2PIP) && deviceName.equalsIgnoreCase(wifiP2pName)) {
                    Logs.d("匹配名称:" + wifiP2pName);
                    isFindWifiP2pDevice = true;
                    mWifiP2pDevice = wifiP2pDevice;
                    switch (wifiP2pDevice.status) {
                        case WifiP2pDevice.CONNECTED: // 已连接
                            Logs.d("已连接");
                            try {
                                handler.removeMessages(6);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            DynaApp.ip = Config.WIFIP2PIP;
                            startWifiFtpService();
                            break;
                        case WifiP2pDevice.INVITED: // 已邀请
                            Logs.d("已邀请");
                            break;
                        case WifiP2pDevice.FAILED: // 失败
                            Logs.d("失败");
                            closeWifi();
                            break;
                        case WifiP2pDevice.AVAILABLE: // 可用
                            Logs.d("可用");
                            wifiP2pConnect();
                            break;
                        case WifiP2pDevice.UNAVAILABLE: // 不可用
                            Logs.d("不可用");
                            closeWifi();
                            break;
                    }
                }
            }
        }

        @Override
        public void onChannelDisconnected() {
            Logs.d("onChannelDisconnected");
            // Only the first channel loss reopens Wi-Fi Direct; later losses are only logged.
            if (wifiP2pFirstConnect) {
                wifiP2pFirstConnect = false;
                openWifiP2p();
            }
        }
    };

    /**
     * Removes the current group, then finds a method named deletePersistentGroup by reflection and
     * calls it for network ids 0 to 31. If the platform has no such method, the loop does nothing.
     * One exception stops the remaining ids; results are only logged.
     */
    private void deletePersistentGroups() {
        if (wifiP2pManager != null && channel != null) {
            try {
                wifiP2pManager.removeGroup(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Logs.d("断开连接成功");
                    }

                    @Override
                    public void onFailure(int reason) {
                        Logs.d("断开连接失败:" + reason);
                    }

                });
                Method[] methods = WifiP2pManager.class.getMethods();
                for (int i = 0; i < methods.length; i++) {
                    if (methods[i].getName().equals("deletePersistentGroup")) {
                        // Delete any persistent group
                        for (int netId = 0; netId < 32; netId++) {
                            methods[i].invoke(wifiP2pManager, channel, netId, new WifiP2pManager.ActionListener() {

                                @Override
                                public void onSuccess() {
                                    Logs.d("移除组成功");
                                }

                                @Override
                                public void onFailure(int reason) {
                                    Logs.d("移除组失败：" + reason);
                                }
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logs.d("移除WifiP2p组失败");
            }
        }

    }


    /**
     * Results are only logged; callers don't wait for the stop to finish before continuing.
     */
    private void stopPeerDiscovery() {
        if (wifiP2pManager != null && channel != null) {
            wifiP2pManager.stopPeerDiscovery(channel, new WifiP2pManager.ActionListener() { // 停止扫描。

                @Override
                public void onSuccess() { // 停止扫描成功。
                    Logs.d("停止扫描成功");
                }

                @Override
                public void onFailure(int reasonCode) { // 停止扫描失败。
                    Logs.d("停止扫描失败");
                }
            });
        }

    }
    /**
     * Requires mWifiP2pDevice to be the matched peer, which onPeersAvailable sets just before
     * calling. Stored groups are cleared first, then a push-button (PBC) connect is requested.
     */
    private void wifiP2pConnect() {
        deletePersistentGroups();
        Logs.d("执行连接");
        final String deviceName = mWifiP2pDevice.deviceName;
        // 连接配置

        WifiP2pConfig config = new WifiP2pConfig();
        config.deviceAddress = mWifiP2pDevice.deviceAddress;
        config.wps.setup = WpsInfo.PBC;
        Logs.d("wifiP2pDevice.deviceAddress:" + mWifiP2pDevice.deviceAddress);
        wifiP2pManager.connect(channel, config, new WifiP2pManager.ActionListener() {

            @Override
            public void onSuccess() {
                Logs.d("与WIFI直连设备：" + deviceName + "连接中");
                // The success callback only means the request was accepted; the actual link is
                // reported later through onConnectionInfoAvailable.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MyToast(getString(R.string.wifip2p));
                    }
                });

            }

            @Override
            public void onFailure(int reason) {// 连接失败的原因。
                Logs.d("与设备" + mWifiP2pDevice.deviceName + "连接失败:" + reason);
                // On failure the still-pending case 6 timeout handles the teardown.
                stopPeerDiscovery();
            }
        });

    }
    /**
     * The single-thread executor runs connection opens one at a time. The command client uses
     * third argument 0, the file client 1 and the thumbnail client 2, each kept in its own DynaApp
     * field. A failed command client posts handler case 5.
     */
    private void startWifiFtpClient() {
        if (wifiConnectThread == null) {
            wifiConnectThread = Executors.newSingleThreadExecutor();
        }
        wifiConnectThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    Logs.d("scanIp:" + scanIp + " scanPort:" + scanPort);
                    DynaApp.ftpWifiClient = new FtpWifiClient(scanIp, scanPort, 0);
                    DynaApp.ftpWifiClient.openConnect();
                } catch (Exception e) {
                    e.printStackTrace();
                    Logs.d("wifi cmd connect error");
                    handler.sendEmptyMessage(5);
                }
            }
        });
    }
    /**
     * Created lazily by the first connection request and shut down in onDestroy.
     */
    private ExecutorService wifiConnectThread;
    /**
     * Opens a new file client only while the link is up and replaces the previous one in
     * DynaApp.ftpWifiClientFile. Failures are only printed.
     */
    private void ftpDownloadFile() {
        if (DynaApp.getApp().isWifiConnect()) {
            if (wifiConnectThread == null) {
                wifiConnectThread = Executors.newSingleThreadExecutor();
            }
            wifiConnectThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DynaApp.ftpWifiClientFile = new FtpWifiClient(scanIp, scanPort, 1);
                        DynaApp.ftpWifiClientFile.openConnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Logs.d("disconnect");
        }
    }
    /**
     * Same as ftpDownloadFile, for the thumbnail client in DynaApp.ftpWifiClientThumbnail.
     */
    public void ftpDownloadThumbnail() {
        if (DynaApp.getApp().isWifiConnect()) {
            if (wifiConnectThread == null) {
                wifiConnectThread = Executors.newSingleThreadExecutor();
            }
            wifiConnectThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        DynaApp.ftpWifiClientThumbnail = new FtpWifiClient(scanIp, scanPort, 2);
                        DynaApp.ftpWifiClientThumbnail.openConnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } else {
            Logs.d("disconnect");
        }
    }
    /**
     * Cancels any invitation, removes groups and closes the channel. The field keeps the closed
     * channel until openWifiP2p initializes a new one. Exceptions are only printed.
     */
    private void cancelWifiP2pConnect() {
        if (wifiP2pManager != null && channel != null) {

            try {
                wifiP2pManager.cancelConnect(channel, new WifiP2pManager.ActionListener() {
                    @Override
                    public void onSuccess() {
                        Logs.d("取消邀请成功222");
                    }

                    @Override
                    public void onFailure(int errorCode) {
                        Logs.d("取消邀请失败222：" + errorCode);
                    }
                });
                deletePersistentGroups();
                channel.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * The service may be both bound and started, so both are undone. Unbinding when not bound
     * throws IllegalArgumentException, which the first try absorbs.
     */
    private void stopWifiService() {
        Logs.d("startWifiFtpService 关闭wifi服务");
        try {
            if (wifiConnection != null) {
                getActivity().unbindService(wifiConnection);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            getActivity().stopService(new Intent(DynaApp.getApp(), FtpWifiService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Drops the head, which is the item just finished or failed, and broadcasts
     * File_SendFileToPhone so the link follows the queue. With queue [A, B], A is removed, B is
     * marked state 1 and a new file client opens. Once B finishes, the queue is empty, the client
     * is closed and the same message is broadcast again.
     */
    private void goDownloadFile() {
        Logs.d("111downFileViewBeans.size:" + DynaApp.downFileViewBeanList.size());
        if (DynaApp.downFileViewBeanList.size() > 0) {
            FilesBean downFileViewBean = DynaApp.downFileViewBeanList.get(0);
            String fileName = downFileViewBean.getName();
            String filePath;
            // The paths built here and below are only logged.
            if (null != DynaApp.directory) {
                filePath = DynaApp.directory + fileName;
            } else {
                filePath = fileName;
            }
            Logs.d(filePath);
            DynaApp.downFileViewBeanList.remove(downFileViewBean);
            MessageData messageData=new MessageData();
            messageData.setCmd("File_SendFileToPhone");
            messageData.setStroke(false);
            sendReceiverMessage(messageData);
            if (DynaApp.downFileViewBeanList.size() > 0) {
                FilesBean nextFilesBean = DynaApp.downFileViewBeanList.get(0);
                String name = nextFilesBean.getName();
                String path = nextFilesBean.getPath();
                long size = nextFilesBean.getSize();
                nextFilesBean.setState(1);
                Logs.d("tcp waiting down：" + path);
                String pathNew;
                if (null != DynaApp.directory) {
                    pathNew = DynaApp.directory + name;
                } else {
                    pathNew = name;
                }
                Logs.d("filePath:" + pathNew + " size:" + size);
                ftpDownloadFile();
            } else {
                closeFtpFileClient();
                Logs.d("downFileViewBeanList：" + DynaApp.downFileViewBeanList.size());
                Logs.d("upLoadFileBeansList：" + DynaApp.upLoadFileBeansList.size());
                sendReceiverMessage(messageData);
            }
        } else {
            closeFtpFileClient();
        }
    }
    /**
     * Same queue step as goDownloadFile for pcFileViewBeanList, but with no broadcasts.
     */
    private void goDownThumbnailFile() {
        Logs.d("111downFileViewBeans.size:" + DynaApp.pcFileViewBeanList.size());
        if (DynaApp.pcFileViewBeanList.size() > 0) {
            FilesBean downFileViewBean = DynaApp.pcFileViewBeanList.get(0);
            String fileName = downFileViewBean.getName();
            String filePath;
            if (null != DynaApp.directory) {
                filePath = DynaApp.directory + fileName;
            } else {
                filePath = fileName;
            }
            Logs.d(filePath);
            DynaApp.pcFileViewBeanList.remove(downFileViewBean);
            if (DynaApp.pcFileViewBeanList.size() > 0) {
                FilesBean nextFilesBean = DynaApp.pcFileViewBeanList.get(0);
                String name = nextFilesBean.getName();
                String path = nextFilesBean.getPath();
                long size = nextFilesBean.getSize();
                nextFilesBean.setState(1);
                Logs.d("tcp waiting down：" + path);
                String pathNew;
                if (null != DynaApp.directory) {
                    pathNew = DynaApp.directory + name;
                } else {
                    pathNew = name;
                }
                Logs.d("filePath:" + pathNew + " size:" + size);
                ftpDownloadThumbnail();
            } else {
                closeFtpThumbnailFileClient();
                Logs.d("pcFileViewBeanList：" + DynaApp.pcFileViewBeanList.size());
            }
        } else {
            closeFtpThumbnailFileClient();
        }
    }
    private void closeFtpFileClient() {
        if (DynaApp.ftpWifiClientFile != null) {
            DynaApp.ftpWifiClientFile.closeConnect();
        }
    }
    private void closeFtpThumbnailFileClient() {
        if (DynaApp.ftpWifiClientThumbnail != null) {
            DynaApp.ftpWifiClientThumbnail.closeConnect();
        }
    }
    /**
     * Called only from initData when an IP was passed. It registers the network, message,
     * FTP-server and Bluetooth receivers that onDestroy unregisters; the message and FTP receivers
     * go through DeviceUtil.registerReceiver.
     */
    private void registerReceiver() {
        netWorkReceiver = new NetWorkReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        getActivity().registerReceiver(netWorkReceiver, intentFilter);
        IntentFilter msgFilter = new IntentFilter("com.eltetia.dynaConnect.server.broadcast");
        DeviceUtil.registerReceiver(getActivity(), messageReceiver, msgFilter);
        IntentFilter intentFilter2 = new IntentFilter();
        intentFilter2.addAction("com.eltetia.dynaConnect.service.ftpserver.FTPSERVER_STARTED");
        intentFilter2.addAction("com.eltetia.dynaConnect.service.ftpserver.FTPSERVER_STOPPED");
        DeviceUtil.registerReceiver(getActivity(), ftpBroadcastReceiver, intentFilter2);

        btReceiver = new BtReceiver();
        IntentFilter intentFilterBt = new IntentFilter();
        intentFilterBt.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilterBt.addAction(BluetoothAdapter.EXTRA_STATE);
        intentFilterBt.addAction(BluetoothAdapter.EXTRA_PREVIOUS_STATE);

        intentFilterBt.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        intentFilterBt.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilterBt.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilterBt.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilterBt.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

        intentFilterBt.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        intentFilterBt.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        getActivity().registerReceiver(btReceiver, intentFilterBt);
        // The listener is attached right after registration; BtReceiver forwards its Bluetooth
        // events to it.
        btReceiver.setBtListener(btListener);
    }

    /**
     * Carries the Bluetooth flow. Adapter on retries startBt, discovery finds the MAC and bonds
     * it, and a completed bond connects. On Android 12 and later, most callbacks return early
     * without BLUETOOTH_CONNECT.
     */
    BtListener btListener = new BtListener() {
        @Override
        public void stateOff() {
            Logs.d("蓝牙关闭");

        }

        @Override
        public void stateOn() {
            Logs.d("蓝牙开启");
            // Asks the phone to become discoverable and retries the connection once the adapter is
            // on.
            MessageData messageData = new MessageData();
            messageData.setCmd("Bt_SettingVisibleTime");
            sendReceiverMessage(messageData);
            startBt();
        }

        @Override
        public void discoveryStarted() {
            Logs.d("扫描开始");
            isBtNotFindMac = true;
        }

        @Override
        public void discoveryFinished() {
            Logs.d("扫描完成");
            // Still true means the wanted MAC never appeared, so Bt_NotFoundBtDevice is broadcast
            // and the dialog closed.
            if (isBtNotFindMac) {
                Logs.d("手机未扫描到电脑的蓝牙设备，请确保连接电脑的蓝牙设备可见，或通过电脑蓝牙添加手机蓝牙设备。");
                MessageData messageData = new MessageData();
                messageData.setCmd("Bt_NotFoundBtDevice");
                sendReceiverMessage(messageData);
                //未匹配蓝牙设备
                disLoadingDialog();
            }
        }

        @Override
        public void found(BluetoothDevice bluetoothDevice) {
            // Only the first sighting of the wanted address counts. Bonding starts only if the
            // device isn't bonded yet; an existing bond is left to bondBonded or to startBt.
            if (bluetoothDevice.getAddress().equals(scanBtMac) && isBtNotFindMac) {
                isBtNotFindMac = false;

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }else {
                        Logs.d("匹配的设备:" + bluetoothDevice.getName());
                        if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                            bluetoothDevice.createBond();
                        }
                    }
                }else {
                    Logs.d("匹配的设备:"+ bluetoothDevice.getName());
                    if (bluetoothDevice.getBondState() == BluetoothDevice.BOND_NONE) {
                        bluetoothDevice.createBond();
                    }
                }
            }
        }

        @Override
        public void bondNone(BluetoothDevice bluetoothDevice) {
            // The cached device is cleared before the permission check, so it is dropped even when
            // the name can't be logged.
            DynaApp.bluetoothDevice = null;

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }else {
                    Logs.d("移除配对:" + bluetoothDevice.getName());
                }
            }else {
                Logs.d("移除配对:" + bluetoothDevice.getName());
            }
        }

        @Override
        public void bondBonding(BluetoothDevice bluetoothDevice) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }else {
                    Logs.d("正在配对:" + bluetoothDevice.getName());
                }
            }else {
                Logs.d("正在配对:" + bluetoothDevice.getName());
            }
        }

        @Override
        public void bondBonded(BluetoothDevice bluetoothDevice) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }else {
                    Logs.d("配对成功:" + bluetoothDevice.getName());
                    // Stores the bonded device, sends the phone's adapter name (or "" without an
                    // adapter) through sendSITEDC11, then starts the Bluetooth FTP services and
                    // client.
                    DynaApp.bluetoothDevice = bluetoothDevice;
                    FtpClient.sendSITEDC11(BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().getName() : "");
                    connectBt();
                }
            }else {
                Logs.d("配对成功:" + bluetoothDevice.getName());
                DynaApp.bluetoothDevice = bluetoothDevice;
                FtpClient.sendSITEDC11(BluetoothAdapter.getDefaultAdapter() != null ? BluetoothAdapter.getDefaultAdapter().getName() : "");
                connectBt();
            }
        }

        @Override
        public void pairingRequest(BluetoothDevice bluetoothDevice) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }else {
                    Logs.d("配对请求:" + bluetoothDevice.getName());
                }
            }else {
                Logs.d("配对请求:" + bluetoothDevice.getName());
            }
        }

        @Override
        public void aclConnected(BluetoothDevice bluetoothDevice) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }else {
                    Logs.d("蓝牙连接成功:" + bluetoothDevice.getName());
                }
            }else {
                Logs.d("蓝牙连接成功:" + bluetoothDevice.getName());
            }
        }

        @Override
        public void aclDisconnected(BluetoothDevice bluetoothDevice) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }else {
                    Logs.d("蓝牙断开连接:" + bluetoothDevice.getName());
                }
            }else {
                Logs.d("蓝牙断开连接:" + bluetoothDevice.getName());
            }
        }
    };
    /**
     * Shows Acode enlarged to 30 dp, with the span placed at the first occurrence of Acode in the
     * message. The dialog can't be cancelled, so only its buttons close it. OK tells the PC "True"
     * through sendSITEDC22 and either finishes verification, if the PC already confirmed, or
     * switches to the waiting dialog.
     */
    private void verifyPcCode() {
        AlertDialog.Builder dialog =new AlertDialog.Builder(this.getContext());
        dialog.setTitle(this.getString(R.string.Verify_your_device));
        String message = this.getString(R.string.Pin_confirm)+"\n"+"\n"+"\n"+Acode+"\n";
        SpannableStringBuilder spannableStringBuilder =new SpannableStringBuilder(message);
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(30,true),message.indexOf(Acode),message.indexOf(Acode)+Acode.length(),SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog.setMessage(spannableStringBuilder)
                .setIcon(R.mipmap.mine_ic_about)
                .setCancelable(false)
                .setPositiveButton(this.getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        YanZhengFlag_Load =true;
                        FtpClient.sendSITEDC22("True");
                        if (YanZhengFlag_PC)
                        {
                            verifyConnect();
                        }else {
                            waitePcVerify();
                        }
                    }
                })
                .setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        verifyDisConnect();
                    }
                });
        codeAlertDialog =dialog.create();
        codeAlertDialog.show();
    }
    /**
     * Waits for the PC; Pc_Link_Data closes it and verifies, and Cancel rejects the session.
     */
    private void waitePcVerify(){
        AlertDialog.Builder dialog =new AlertDialog.Builder(this.getContext());
        dialog.setTitle(this.getString(R.string.Verify_your_device));
        String message = this.getString(R.string.Pin_confirm)+"\n"+"\n"+"\n"+Acode+"\n"+"\n"+"\n"+this.getString(R.string.wait_condirmation);
        SpannableStringBuilder spannableStringBuilder =new SpannableStringBuilder(message);
        spannableStringBuilder.setSpan(new AbsoluteSizeSpan(30,true),message.indexOf(Acode),message.indexOf(Acode)+Acode.length(),SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        dialog.setMessage(spannableStringBuilder)
                .setIcon(R.mipmap.mine_ic_about)
                .setCancelable(false)
                .setNegativeButton(this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                            verifyDisConnect();
                    }
                });
        waitAlertDialog =dialog.create();
        waitAlertDialog.show();

    }
    /**
     * Session accepted: both flags are cleared, verifyState 2 enables button reconnects, and the
     * icons are enabled.
     */
    private void verifyConnect() {
        Log.d("verifyConnect", "verifyConnect: verifyConnect");
        YanZhengFlag_Load = false;
        YanZhengFlag_PC = false;
        verifyState = 2;
        home_iv_wifi_stat.setImageResource(R.mipmap.icon_stat_wifi);
        refreshUiState(true);
    }

    /**
     * 取消确认
     */
    private void verifyDisConnect(){
        Log.d("verifyConnect", "verifyConnect: verifyConnect");
        // Resets verification, closes both PIN dialogs and posts DISCONNECT, which finishes the
        // host activity through messageReceiver.
        verifyState =0;
        YanZhengFlag_Load =false;
        YanZhengFlag_PC = false;
        if(waitAlertDialog !=null){
            waitAlertDialog.cancel();
        }
        if(codeAlertDialog !=null){
            codeAlertDialog.cancel();
        }
        MessageData messageData = new MessageData();
        messageData.setCmd("DISCONNECT");
        sendReceiverMessage(messageData);
        home_iv_wifi_stat.setImageResource(R.mipmap.home_ic_stat_wifi_disabled);
        FileAdapter.cmdDownloadFileName = "";
    }
    /**
     * Advances the file queue and broadcasts File_SendFileToPhone once more. It is called from the
     * download executor thread.
     */
    private void goFileAndSendMessage(){
        goDownloadFile();

        MessageData messageData=new MessageData();
        messageData.setCmd("File_SendFileToPhone");
        messageData.setStroke(false);
        sendReceiverMessage(messageData);
    }
}
