/*
 * Browses a remote folder tree through an FTP client over Wi-Fi or Bluetooth, sorts its entries by
 * name, time or extension, shows them as a list or a three-column grid, and queues downloads of
 * tapped files. listFiles fetches on a worker thread and posts message 200. The handler then sorts
 * ftpFiles by HomeFragment.statePC and modelPC, rebuilds filesBeanList with folders first, and
 * calls initAdapter to redraw. The current remote path lives in the shared DynaApp.directory; it
 * is extended through dirName when a listing arrives and trimmed by goBack. Download progress
 * arrives as broadcasts, which messageReceiver applies to the head of
 * DynaApp.downFileViewBeanList.
 */
package com.eltetia.dynaConnect.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.adapter.PcFileAdapter;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.ftp.FTPFile;
import com.eltetia.dynaConnect.ftp.FtpBtFileCmdClient;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;
import com.eltetia.dynaConnect.util.DateUtil;
import com.eltetia.dynaConnect.util.DeviceUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.ShowMessage;
import com.eltetia.dynaConnect.widget.RingProgressBar;
import com.github.promeg.pinyinhelper.Pinyin;
import com.google.gson.Gson;

import java.io.File;
import java.text.Collator;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The activity is its own click listener for the toolbar and sort popups, and its own
 * pull-to-refresh delegate. Several fields are public static so that code outside this class can
 * read the live instance and the listing state.
 */
public class PcFileListActivity extends BaseActivity implements View.OnClickListener,
        BGARefreshLayout.BGARefreshLayoutDelegate {
    private RecyclerView mFileListRV;
    private RelativeLayout file_rl_none;
    private BGARefreshLayout mRefreshLayout;
    /**
     * Holds the raw listing from the last fetch. It is written on a worker thread and set to null
     * at the start of each fetch. The sort methods reorder it in place, except orderByType, which
     * swaps in a new list. The handler reads it on the main thread.
     */
    private List<FTPFile> ftpFiles;

    private PcFileAdapter fileListAdapter;
    /**
     * The adapter renders this list. The handler clears and refills it in place, so the adapter
     * must be notified after every change or it will index stale rows.
     */
    private ArrayList<FilesBean> filesBeanList = new ArrayList<>();
    /**
     * Holds the name of the folder just tapped. initAdapter appends it to DynaApp.directory once
     * that folder's listing has arrived and then resets it to null.
     */
    private String dirName;
    private NumberFormat numberFormat = null;
    /**
     * Lets listFiles start the adapter's thumbnail download only once. It opens again when a fetch
     * finds the shared thumbnail queue empty, and it is reset on destroy.
     */
    private boolean isDownload = true;
    /**
     * Set at the end of onCreate to the newest instance.
     */
    public static PcFileListActivity pcFileListActivity;//当前页面
    public static ArrayList<FilesBean> selectFilesBean = new ArrayList<>();
    public static int selectState;
    /**
     * The handler sets this to the number of entries, folders included, in the last non-empty
     * listing. An empty listing leaves the old value.
     */
    public static int fileCount;//文件数量
    /**
     * Every initAdapter call sets this to true. This class never sets it back to false.
     */
    public static boolean isPcFileListRefreshView;
    private LinearLayout ll_sort;//排序
    /**
     * In the sort popups, the hit_circle views mark the active choice and switch between VISIBLE
     * and INVISIBLE. The iv_ icons show the current key, view mode and direction on the toolbar.
     */
    private ImageView hit_circle_Ascending,hit_circle_Descending,hit_circle_name,hit_circle_time,hit_circle_type,hit_circle_List,hit_circle_Thumbnail,iv_list_Thumbnail,iv_order_order,iv_list_order;
    private LinearLayout ll_sort_Ascending_all,ll_sort_Descending_all,ll_sort_name_all,ll_sort_time_all,ll_sort_type_all,ll_sort_Select_all;
    private LinearLayout ll_name_order,ll_date_order,ll_type_order;

    /**
     * Shows the current remote path; it is hidden at the root.
     */
    private TextView fd_storage;
    private LinearLayout home_download_return;//回退
    private LinearLayout ll_download_menu_up,ll_select_mode,ll_send_to_pc;//下载选择
    private LinearLayout ll_list_order,ll_list_type,ll_list_type_up;//列表排序
    private LinearLayout  ll_list_Thumbnail_up,ll_list_Thumbnail;//  列表\缩略图

    private ImageView about_tv_sort;
    private TextView ll_sort_name,ll_sort_Descending,ll_sort_Ascending;
    private TextView ll_sort_type,ll_sort_time,ll_sort_size,tv_click;
    private LinearLayout pc_home_back;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pc_file_list);
        // The order matters. initView binds the views that sortInit and the handler use, and
        // initEvent creates the adapter and starts the first fetch. That fetch posts its result to
        // the main looper, so it is handled only after onCreate has returned.
        initData();
        initView();
        initEvent();
        sortInit(); //排序
        pcFileListActivity = PcFileListActivity.this;
    }

    private void initData() {
    }

    /**
     * Binds the views used by the click, sort and handler code and attaches the pull-to-refresh
     * header. It then picks the sort-key icon from HomeFragment.statePC: 0 for name, 1 for date, 2
     * for type, the same cases as sortFile. Any other value keeps the layout's default icon.
     */
    private void initView() {
        fd_storage = findViewById(R.id.fd_storage);

        mRefreshLayout = findViewById(R.id.refreshLayout);
        mRefreshLayout.setDelegate(this);
        // The MOOC-style header animates the app's loading image. Refresh callbacks come back
        // through the delegate set just above.
        BGAMoocStyleRefreshViewHolder moocStyleRefreshViewHolder = new BGAMoocStyleRefreshViewHolder(this, true);
        moocStyleRefreshViewHolder.setOriginalImage(R.mipmap.eltetia_loading);
        moocStyleRefreshViewHolder.setUltimateColor(R.color.white);
        mRefreshLayout.setRefreshViewHolder(moocStyleRefreshViewHolder);

        file_rl_none = findViewById(R.id.file_rl_none);
        ll_sort = findViewById(R.id.ll_sort);
        hit_circle_Ascending= findViewById(R.id.hit_circle_Ascending);
        hit_circle_Descending= findViewById(R.id.hit_circle_Descending);
        hit_circle_name= findViewById(R.id.hit_circle_name);
        hit_circle_type= findViewById(R.id.hit_circle_type);
        hit_circle_time= findViewById(R.id.hit_circle_time);
        hit_circle_List= findViewById(R.id.hit_circle_List);
        hit_circle_Thumbnail= findViewById(R.id.hit_circle_Thumbnail);
        iv_list_Thumbnail= findViewById(R.id.iv_list_Thumbnail);
        iv_order_order= findViewById(R.id.iv_order_order);
        if(HomeFragment.statePC == 0){
            iv_order_order.setImageResource(R.mipmap.name_name);
        }else if(1 == HomeFragment.statePC){
            iv_order_order.setImageResource(R.mipmap.date_date);
        }else if(2 == HomeFragment.statePC){
            iv_order_order.setImageResource(R.mipmap.type_type);
        }
        iv_list_order= findViewById(R.id.iv_list_order);
        ll_sort_Descending_all= findViewById(R.id.ll_sort_Descending_all);
        ll_sort_Ascending_all= findViewById(R.id.ll_sort_Ascending_all);
        ll_sort_name_all= findViewById(R.id.ll_sort_name_all);
        ll_sort_time_all= findViewById(R.id.ll_sort_time_all);
        ll_sort_type_all= findViewById(R.id.ll_sort_type_all);
        home_download_return= findViewById(R.id.home_download_return);
        ll_sort_Select_all= findViewById(R.id.ll_sort_Select_all);
        ll_download_menu_up= findViewById(R.id.ll_download_menu_up);
        ll_list_Thumbnail_up= findViewById(R.id.ll_list_Thumbnail_up);
        ll_list_Thumbnail= findViewById(R.id.ll_list_Thumbnail);
        ll_list_type= findViewById(R.id.ll_list_type);
        ll_list_type_up= findViewById(R.id.ll_list_type_up);
        ll_list_order= findViewById(R.id.ll_list_order);
        ll_list_type_up= findViewById(R.id.ll_list_type_up);
        ll_select_mode= findViewById(R.id.ll_select_mode);
        ll_send_to_pc= findViewById(R.id.ll_send_to_pc);
        ll_name_order= findViewById(R.id.ll_name_order);
        ll_date_order= findViewById(R.id.ll_date_order);
        ll_type_order= findViewById(R.id.ll_type_order);

        ll_sort_name = findViewById(R.id.ll_sort_name);
        ll_sort_time = findViewById(R.id.ll_sort_time);
        ll_sort_type = findViewById(R.id.ll_sort_type);
        about_tv_sort = findViewById(R.id.about_tv_sort);
        tv_click = findViewById(R.id.tv_click);
        ll_sort_Descending = findViewById(R.id.ll_sort_Descending);
        ll_sort_Ascending = findViewById(R.id.ll_sort_Ascending);
        pc_home_back = findViewById(R.id.home_download_return);


        // A touch on tv_click closes the first open popup, checked in this order: sort panel,
        // view-mode panel, type panel. It consumes the touch, so closing all three takes up to
        // three touches. With none open it returns false and the touch goes on as usual.
        tv_click.setOnTouchListener((v, event) ->{

                if(ll_sort.getVisibility()==View.VISIBLE){
                    ll_sort.setVisibility(View.INVISIBLE);
                    return true;
                }else if(ll_list_Thumbnail_up.getVisibility()==View.VISIBLE){
                    ll_list_Thumbnail_up.setVisibility(View.INVISIBLE);
                    return true;
                }else if(ll_list_type_up.getVisibility()==View.VISIBLE){
                    ll_list_type_up.setVisibility(View.INVISIBLE);
                    return true;
                }

            return false;

        } );

    }

    /**
     * Commits a navigation step and redraws. If directory is null and dirName is "Docs", the path
     * becomes "Docs/". Tapping "Photos" inside it then gives "Docs/Photos/". The path label
     * appears only for a non-empty path, and the list swaps with the empty placeholder by size.
     */
    private void initAdapter() {
        // dirName is non-null only after a folder tap. The path is appended here rather than at
        // tap time, so a folder whose listing fails never changes the path, because the handler
        // clears dirName before it calls this method.
        if (dirName != null) {
            if (DynaApp.directory == null) {
                DynaApp.directory = dirName + "/";
            } else {
                DynaApp.directory += dirName + "/";
            }
        }
            dirName = null;
            // An empty string goes back to null because goBack, the click handlers and the path
            // joins all test null to mean the root. After goBack leaves "" behind, the next redraw
            // restores null.
            if (TextUtils.isEmpty(DynaApp.directory)) {
                DynaApp.directory = null;
                fd_storage.setVisibility(View.GONE);
            }else {
                fd_storage.setText(DynaApp.directory);
                fd_storage.setVisibility(View.VISIBLE);
            }
            fileListAdapter.notifyDataSetChanged();
            // The list and the placeholder are swapped with INVISIBLE rather than GONE, so each
            // one keeps its space in the layout while hidden.
            if (filesBeanList.size() == 0) {
                mFileListRV.setVisibility(View.INVISIBLE);
                file_rl_none.setVisibility(View.VISIBLE);
            } else {
                mFileListRV.setVisibility(View.VISIBLE);
                file_rl_none.setVisibility(View.INVISIBLE);
            }
            PcFileListActivity.isPcFileListRefreshView = true;


    }
    /**
     * Pull-to-refresh ends the header animation at once and relies on the loading dialog from
     * listFiles to show progress. The current directory is then fetched again from the server.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {
        Logs.d("下划刷新:" + DynaApp.directory);
        mRefreshLayout.endRefreshing();
        mRefreshLayout.endLoadingMore();
        // The list is cleared and the adapter notified before the asynchronous fetch, so the rows
        // vanish at once and stay empty until message 200 refills them.
        filesBeanList.clear();
        listFiles(DynaApp.directory);
        fileListAdapter.notifyDataSetChanged();
    }


    /****************四个点刷新********************/
    public void Refreshing(BGARefreshLayout refreshLayout){
        // Re-sorts without asking the server. Message 200 makes the handler sort the ftpFiles
        // already held under the current statePC and modelPC and then rebuild the rows. If
        // ftpFiles is null, the handler takes its empty branch instead.
        Logs.d("Refreshing:" + DynaApp.directory);
        Message msg = new Message();
        msg.what = 200;
        handler.sendMessage(msg);
        // This notify runs before the queued message is handled. The rebuild then notifies again
        // through initAdapter.
        fileListAdapter.notifyDataSetChanged();
    }

    /**
     * Returning false declines load-more, so each folder arrives as one complete listing.
     */
    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        return false;
    }

    /****************返回键******************/
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 是否触发按键为back键
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back walks up one remote folder instead of closing the screen. goBack finishes the
            // activity only when directory is null, that is, at the root. Returning true stops the
            // default back handling.
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Lists the root and resets the shared path. listFiles turns a null path into an empty string,
     * and it does not read DynaApp.directory itself.
     */
    private void goHome() {
        listFiles(null);
        DynaApp.directory = null;
    }

    //返回上一级
    private void goBack() {
        // Drops the last path segment and lists what remains. At the root, where the path is null,
        // the screen closes instead.
        if (DynaApp.directory == null) {
            finish();
        } else {
            Logs.d("directory old:" + DynaApp.directory);

            // split drops the trailing empty string, so "Docs/Photos/" gives ["Docs","Photos"].
            // The loop keeps everything but the last part and rebuilds "Docs/". From "Docs/" it
            // keeps nothing and yields "".
            String[] dir = DynaApp.directory.split("/");
            Logs.d("dir.length:" + dir.length);
            StringBuilder dirB = new StringBuilder();
            for (int i = 0; i < dir.length - 1; i++) {
                Logs.d("dir:" + dir[i]);
                dirB.append(dir[i]).append("/");
            }
            DynaApp.directory = dirB.toString();
            Logs.d("directory new:" + DynaApp.directory);
            // An empty result lists the root. DynaApp.directory stays "" until initAdapter turns
            // it back into null after the listing arrives.
            if (TextUtils.isEmpty(DynaApp.directory)) {
                listFiles(null);
            } else {
                listFiles(DynaApp.directory);
            }

        }
    }

    /**
     * Resets the shared state so the next visit starts at the root: the path, the thumbnail gate
     * and the shared thumbnail queue. Pending 400 messages are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.d("onDestroy");
        DynaApp.directory = null;
        isDownload = true;
        DynaApp.pcFileViewBeanList.clear();
        // The unregister is wrapped so that a receiver that is not registered cannot make
        // onDestroy throw.
        if (messageReceiver != null) {
            try {
                unregisterReceiver(messageReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (handler != null) {
            handler.removeMessages(400);
        }
        // shutdown lets a connection task that is already queued finish but accepts no new ones.
        // ftpClient must therefore not run after this point.
        if (fileFtpClientThread != null) {
            fileFtpClientThread.shutdown();
        }

    }

    //获取文件列表
    private void listFiles(String filePath) {
        // Fetches a remote folder listing off the main thread over whichever link is up, Wi-Fi
        // first, then Bluetooth. Results go back only through message 200 to the handler. The
        // loading dialog shown here is dismissed by the handler.
        showLoadingDialog();
        Logs.d("wifiConnect:" + DynaApp.getApp().isWifiConnect() + " btConnect:" + DynaApp.getApp().isBtConnect());
        // ftpFiles is cleared first so that a failed fetch leaves null behind. The handler treats
        // null as an empty or vanished folder.
        ftpFiles = null;
        if (DynaApp.getApp().isWifiConnect()) {
            new Thread() {
                @Override
                public void run() {
                    if (DynaApp.ftpWifiClient == null) {
                        Logs.d("ftpWifiClient:" + DynaApp.ftpWifiClient);
                    } else {
                        try {
                            // A null or empty path is sent as an empty string.
                            ftpFiles = DynaApp.ftpWifiClient.listFiles(TextUtils.isEmpty(filePath) ? "" : filePath);
                            // A null listing posts 200, whose null branch clears dirName and
                            // dismisses the loading dialog.
                            if (ftpFiles == null) {
                                handler.sendEmptyMessage(200);
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // After an exception, closeWifi from the base class runs and ftpFiles
                            // stays null. The null check below then ends the thread without
                            // posting 200.
                            closeWifi();
                        }
                    }
                    Logs.d("DynaApp.pcFileViewBeanList.size()1:" + DynaApp.pcFileViewBeanList.size());
                    // An empty shared thumbnail queue reopens the gate, so this fetch may start a
                    // new thumbnail download.
                    if (DynaApp.pcFileViewBeanList.size() == 0) {
                        isDownload = true;
                    }
                    if (ftpFiles == null) {
                        return;
                    }
                    // Queues each entry that has a thumbnail path but no decodable image of that
                    // name in Config.PC_THUMBNAIL_PATH yet. A null decode covers both a missing
                    // file and an unreadable one.
                    for (int kk = 0; kk < ftpFiles.size(); kk++) {
                        FTPFile pcViewFile = ftpFiles.get(kk);
                        String thumbnailPath = pcViewFile.getThumbnail();
                        if (null != thumbnailPath) {
                            FilesBean filesBean = new FilesBean();

                            // Keeps the text after the last slash: "pics/thumb/a1.jpg" gives
                            // "a1.jpg". Without a slash, lastIndexOf returns -1 and the whole path
                            // is kept.
                            String fileName = thumbnailPath.substring(thumbnailPath.lastIndexOf("/") + 1);
                            Bitmap bitmap = BitmapFactory.decodeFile(Config.PC_THUMBNAIL_PATH + File.separator + fileName);
                            if (bitmap == null) {
                                filesBean.setName(fileName);
                                filesBean.setPath(thumbnailPath);
                                filesBean.setSize(pcViewFile.getSize());
                                filesBean.setType(0);
                                // The duplicate test relies on FilesBean.equals, so an entry
                                // already queued by an earlier fetch is not added twice.
                                if (!DynaApp.pcFileViewBeanList.contains(filesBean)) {
                                    DynaApp.pcFileViewBeanList.add(filesBean);
                                }
                            }

                        }
                    }
                    Logs.d("DynaApp.pcFileViewBeanList.size()2:" + DynaApp.pcFileViewBeanList.size());
                    // Only the first fetch after the gate opens calls ftpDownloadThumbnail.
                    // Further fetches skip the call while the queue still holds entries.
                    if (DynaApp.pcFileViewBeanList.size() > 0 && isDownload) {
                        isDownload = false;
                        fileListAdapter.ftpDownloadThumbnail();
                    }
                    Message msg = new Message();
                    msg.what = 200;
                    handler.sendMessage(msg);
                }
            }.start();

        } else if (DynaApp.getApp().isBtConnect()) {
            // The Bluetooth path only fetches and logs names; it queues no thumbnails. It posts
            // 200 even when the client is missing or the fetch throws, and then the handler
            // usually sees ftpFiles as null.
            new Thread() {
                @Override
                public void run() {
                    if (DynaApp.ftpBtClient == null) {
                        Logs.d("DynaApp.ftpBtClient null");
                    } else {
                        try {
                            ftpFiles = DynaApp.ftpBtClient.listFiles(TextUtils.isEmpty(filePath) ? "" : filePath);
                            if (ftpFiles == null) {
                                handler.sendEmptyMessage(200);
                                return;
                            }
                            /*** ftpFiles 打印文件信息*********/
                            for (int i = 0; i < ftpFiles.size(); i++) {
                                Logs.d("ftpFiles:" + ftpFiles.get(i).getName());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    Message msg = new Message();
                    msg.what = 200;
                    handler.sendMessage(msg);
                }
            }.start();

        } else {
            // With neither link up, the loading dialog shown above is left to message 400 or to a
            // later 200.
            Logs.d("disconnect");
        }

    }

    /**
     * Created with the no-argument constructor, this handler runs on the main looper, the thread
     * that builds the activity. 200 rebuilds the rows from ftpFiles. 400 only dismisses the
     * loading dialog. 401 refreshes the adapter and shows msg.obj, which must be a String, as a
     * long toast.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 200:
                    try {
                        Logs.d("PCFileList_ToPhone:" + ftpFiles);
                        // This branch covers a vanished folder, a failed Bluetooth fetch and a
                        // missing Bluetooth client alike. The rows are emptied and initAdapter
                        // shows the placeholder without extending the path.
                        if (ftpFiles == null) {
                            Logs.d("文件夹已移除刷新UI");
                            dirName = null;
                            filesBeanList.clear();
                            initAdapter();
                        } else {
                            filesBeanList.clear();
                            // An empty folder leaves filesBeanList empty. initAdapter then shows
                            // the placeholder.
                            if (ftpFiles.size() == 0) {
                            } else {
                                //排序
                                sortFile();
                                // sortFile has already ordered ftpFiles. Folders and files are
                                // gathered separately and folders appended first, so each group
                                // keeps the sorted order. Sorted [b.txt, A, a.txt, Z], with A and
                                // Z as folders, becomes [A, Z, b.txt, a.txt]. The loop reads the
                                // field afresh because orderByType replaces the list.
                                ArrayList<FilesBean> listDir = new ArrayList<>();
                                ArrayList<FilesBean> listFile = new ArrayList<>();
                                // Counts every entry, folders included.
                                fileCount = ftpFiles.size();
                                for (int i = 0; i < ftpFiles.size(); i++) {
                                    String name = ftpFiles.get(i).getName();
                                    boolean isDirectory = ftpFiles.get(i).isDirectory();
                                    ftpFiles.get(i).getTimestamp();
                                    long size = ftpFiles.get(i).getSize();
                                    String thumbnail = ftpFiles.get(i).getThumbnail();
                                    Logs.d("getThumbnail" + thumbnail);
                                    FilesBean filesBean = new FilesBean();
                                    filesBean.setName(name);
                                    filesBean.setDir(isDirectory);
                                    // getTimeLong is also the value orderByDate compares, so the
                                    // displayed order and the stored time come from one source.
                                    filesBean.setModifiedTime(ftpFiles.get(i).getTimeLong());
                                    filesBean.setModifiedTimeStr(ftpFiles.get(i).getTimeStr());
                                    filesBean.setSize(size);
                                    filesBean.setThumbnailStr(thumbnail);
                                    if (isDirectory) {
                                        listDir.add(filesBean);
                                    } else {
                                        listFile.add(filesBean);
                                    }
                                }

                                filesBeanList.addAll(listDir);
                                filesBeanList.addAll(listFile);
                            }
                            Logs.d("FilesBeanList:" + filesBeanList.toString());
                            initAdapter();
                        }
                    } catch (Exception e) {
                        // Any failure while sorting or converting shows the path-settings toast.
                        // The dialog is still dismissed below.
                        e.printStackTrace();
                        MyToast(getString(R.string.pc_file_path_set));
                    }
                    // The dialog closes on every 200. Queued 400 messages are removed because this
                    // message has already closed it.
                    disLoadingDialog();
                    if (handler != null) {
                        handler.removeMessages(400);
                    }
                    break;
                case 400:
                    disLoadingDialog();
                    Logs.d("disLoadingDialog");

                    break;
                case 401:
                    // The adapter is null-checked because a 401 could arrive before initEvent has
                    // created it.
                    if (fileListAdapter != null) {
                        fileListAdapter.notifyDataSetChanged();
                    }
                    String str = (String) msg.obj;
                    MyLongToast(str);
                    break;
            }
        }
    };

    /**
     * Reads the "data" extra as JSON MessageData and switches on its cmd string. An empty extra is
     * only logged. command and stroke are read up front but are used only by some cases.
     */
    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String data = intent.getStringExtra("data");
            if (TextUtils.isEmpty(data)) {
                Logs.d("Base data is empty!" + data);
            } else {
                Gson gson = new Gson();
                MessageData messageData = gson.fromJson(data, MessageData.class);
                long command = messageData.getCommand();
                boolean stroke = messageData.isStroke();
                String cmd = messageData.getCmd();
                switch (cmd) {
                    // With stroke set, the message reports progress for the head of the shared
                    // download queue. Otherwise it only refreshes the adapter so the icons redraw
                    // from the beans.
                    case "File_SendFileToPhone": { //接收PC的文件
                        Logs.d("stroke:" + "File_SendFileToPhone");
                        if (stroke) {
                            if (DynaApp.downFileViewBeanList.size() > 0) {
                                FilesBean downLoadFileViewBean = DynaApp.downFileViewBeanList.get(0);
                                String filName = downLoadFileViewBean.getName();
                                ImageView iconView = (ImageView) downLoadFileViewBean.getView();
                                RingProgressBar ringProgressBar = downLoadFileViewBean.getRingProgressBar();
                                long fileSize = downLoadFileViewBean.getSize();
                                boolean isOpen = downLoadFileViewBean.isOpen();
                                // Both sides get the same directory prefix, so the test amounts to
                                // comparing the queued name with the reported name.
                                if ((DynaApp.directory == null ? filName : DynaApp.directory + filName).equals(DynaApp.directory == null ? messageData.getName() : DynaApp.directory + messageData.getName())) {
                                    // The text field carries the bytes received so far, and an
                                    // empty value counts as 0. For example, 512 of 2048 bytes
                                    // gives 25.0, which the ring draws as 25.
                                    long receiveFileSize = TextUtils.isEmpty(messageData.getText()) ? 0 : Long.parseLong(messageData.getText());
                                    float downPro = (float) receiveFileSize / (float) fileSize * 100;//下载百分比
                                    // The ring and icon views were captured when the download was
                                    // queued. The row on screen changes only if those view objects
                                    // are still bound to that file.
                                    if (ringProgressBar != null) {
                                        iconView.setVisibility(View.GONE);
                                        ringProgressBar.setVisibility(View.VISIBLE);
                                        ringProgressBar.setProgress((int) downPro);
                                    }
                                    // The download counts as complete when the received count
                                    // reaches or passes the expected size. The icon then switches
                                    // to the done image.
                                    if (receiveFileSize >= fileSize) {
                                        Logs.d("下载完成：" + filName);
                                        if (iconView != null && ringProgressBar != null) {
                                            ringProgressBar.setVisibility(View.GONE);
                                            iconView.setBackgroundResource(R.mipmap.file_ic_ok);
                                        }
                                        // Beans queued from a tap have open set, so the finished
                                        // file is opened from Config.DOWNLOAD_PATH by its bare
                                        // name.
                                        if (isOpen) {
                                            String totalFileName = Config.DOWNLOAD_PATH + "/" + filName;
                                            File openFile = new File(totalFileName);
                                            openFile(openFile);
                                        }

                                    }

                                }
                            }
                        } else {
                            Logs.d("notifyDataSetChanged");
                            if (fileListAdapter != null) {
                                fileListAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Only redraws, so the adapter can pick up bean state that other code changed.
                case "File_SendFileToPhoneRefresh": {
                    if (fileListAdapter != null) {
                        fileListAdapter.notifyDataSetChanged();
                    }
                }
                    break;
                // On Wi-Fi loss, closeWifi runs only when an IP is known and it differs from
                // Config.WIFIP2PIP. A null or empty ip does nothing.
                case Config.NETWORK_CHANGE_EVENT:
                    Logs.d("command:" + command);
                    if (command == Config.WIFI_DISCONNECT) {
                        if (!TextUtils.isEmpty(DynaApp.ip)) {
                            if (!DynaApp.ip.equals(Config.WIFIP2PIP)) {
                                closeWifi();
                            }
                        }
                    }
                    break;
                // isDisConnect, from the base class, makes the offline dialog appear at most once.
                // The first result that arrives with neither link up sets the flag, and later
                // results return early.
                case "Validate_AcessCodeResult": {
                    if (isDisConnect) {
                        return;
                    }
                    if (!DynaApp.getApp().isWifiConnect() & !DynaApp.getApp().isBtConnect()) {
                        isDisConnect = true;
                        ShowMessage.showOfflineDialog(PcFileListActivity.this);
                    }
                }
                break;
            }
            }
        }
    };
    //初始化Event
    private void initEvent() {
        // Registers the receiver and sets a vertical linear layout for list mode (isTablePC 0) or
        // a three-column grid otherwise. It then attaches a new adapter over filesBeanList, wires
        // the item clicks, and starts the first fetch of DynaApp.directory.
        try {
            IntentFilter mainFilter = new IntentFilter("com.eltetia.dynaConnect.server.broadcast");
            // Registration goes through DeviceUtil with the base context. A failure is printed and
            // the screen still loads.
            DeviceUtil.registerReceiver(getBaseContext(), messageReceiver, mainFilter);

        } catch (Exception e) {
            e.printStackTrace();
        }
        mFileListRV = findViewById(R.id.file_list_rv);
        mFileListRV.setScrollbarFadingEnabled(true);
        // The layout manager must be chosen before setAdapter so the first bind already uses the
        // right shape.
        if (HomeFragment.isTablePC == 0) { //0 列表
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            mFileListRV.setLayoutManager(linearLayoutManager);

        }else { //1 缩略图
            GridLayoutManager manager = new GridLayoutManager(this,3);
            mFileListRV.setLayoutManager(manager);
        }
        fileListAdapter = new PcFileAdapter(PcFileListActivity.this, filesBeanList);
        mFileListRV.setAdapter(fileListAdapter);
        // A folder tap records dirName and fetches the joined path; the path itself changes only
        // when initAdapter commits it. A file tap opens a matching local copy, offers to cancel a
        // download that is already queued, or queues a new one.
        fileListAdapter.setOnItemClickListener((theIcon,theRingProgressBar, position) -> {
            FilesBean fileViewBean = PcFileListActivity.this.filesBeanList.get(position);
            String name = fileViewBean.getName();
            boolean isDir = fileViewBean.isDir();
            long size = fileViewBean.getSize();
            // When DynaApp.directory is null, the bare name is the path, so a root folder "Docs"
            // is fetched as "Docs".
            if (isDir) {
                dirName = name;
                listFiles(DynaApp.directory == null ? name : DynaApp.directory + name);
            } else {//判断文件是否已下载，大小匹配才打开
                String totalFileName = Config.DOWNLOAD_PATH + "/" + name;
                File originalPathFile = new File(totalFileName);
                boolean exists = originalPathFile.exists();
                Logs.d("exists:" + exists);
                long localFileLength = originalPathFile.length();
                Logs.d("size:" + size);
                Logs.d("localFileLength:" + localFileLength);
                // A local file counts as downloaded only when its length equals the remote size,
                // so a copy of 1000 out of 2000 bytes is fetched again. A missing file has length
                // 0, so the exists test is what rejects a zero-byte remote file that has no local
                // copy.
                if (exists & localFileLength == size) {//打开
                    openFile(originalPathFile);
                } else {
                    String filePath = DynaApp.directory == null ? name : DynaApp.directory + name;
                    if (!TextUtils.isEmpty(filePath)) {
                        boolean existsPath = false;
                        // Already-queued entries are matched by full remote path against each
                        // bean's path, which was set when the bean was queued.
                        for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                            String s = DynaApp.directory == null ? name : DynaApp.directory + name;
                            if (s.equals(DynaApp.downFileViewBeanList.get(i).getPath())) {
                                existsPath = true;
                            }
                        }
                        // For a path that is already queued, the dialog's negative button
                        // (continue) only dismisses. The positive button (cancel) walks the queue.
                        if (existsPath) {
                            AlertDialog alertDialog = new AlertDialog.Builder(PcFileListActivity.this).create();
                            alertDialog.setTitle(getString(R.string.file_download));
                            alertDialog.setMessage(name + "\t" + getString(R.string.file_download_content));
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.file_download_continue), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.file_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Cancel matches entries by name under the current directory.
                                    // An entry in state 1, the one started, goes back to state 0
                                    // and stays in the queue. An entry in state 2, waiting, is
                                    // removed.
                                    for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                                        String s = DynaApp.directory == null ? name : DynaApp.directory + name;
                                        String queuedPath = DynaApp.directory == null ? DynaApp.downFileViewBeanList.get(i).getName() : (DynaApp.directory + DynaApp.downFileViewBeanList.get(i).getName());
                                        if (s.equals(queuedPath)) {
                                            FilesBean downLoadFileViewBean = DynaApp.downFileViewBeanList.get(i);
                                            int state = downLoadFileViewBean.getState();
                                            if (state == 1) {
                                                DynaApp.downFileViewBeanList.get(i).setState(0);
                                                theRingProgressBar.setVisibility(View.GONE);
                                                theIcon.setBackgroundResource(R.mipmap.file_ic_download);
                                            } else if (state == 2) {
                                                String totalFileName = Config.DOWNLOAD_PATH + "/" + downLoadFileViewBean.getName();
                                                File originalPathFile = new File(totalFileName);
                                                boolean exists = originalPathFile.exists();
                                                Logs.d("exists:" + exists);
                                                long size = downLoadFileViewBean.getSize();
                                                long localFileLength = originalPathFile.length();
                                                Logs.d("size:" + size);
                                                Logs.d("localFileLength:" + localFileLength);
                                                if (exists) {
                                                    if (localFileLength == size) {//下载完成
                                                        theRingProgressBar.setVisibility(View.GONE);
                                                        theIcon.setBackgroundResource(R.mipmap.file_ic_ok);
                                                    } else {
                                                        theRingProgressBar.setVisibility(View.GONE);
                                                        theIcon.setBackgroundResource(R.mipmap.file_ic_failed);
                                                    }
                                                } else {
                                                    theRingProgressBar.setVisibility(View.GONE);
                                                    theIcon.setBackgroundResource(R.mipmap.file_ic_download);
                                                }
                                                DynaApp.downFileViewBeanList.remove(downLoadFileViewBean);
                                            }
                                        }
                                    }
                                    fileListAdapter.notifyDataSetChanged();
                                }
                            });
                            alertDialog.show();
                        } else {
                            // At most six entries may be queued. A tap while six are queued shows
                            // the limit toast and queues nothing.
                            if (DynaApp.downFileViewBeanList.size() < 6) {//限制下载个数
                                FilesBean fileViewBean1 = new FilesBean();
                                fileViewBean1.setPath(DynaApp.directory == null ? name : DynaApp.directory + name);
                                fileViewBean1.setName(name);
                                fileViewBean1.setSize(size);
                                fileViewBean1.setView(theIcon);
                                fileViewBean1.setRingProgressBar(theRingProgressBar);
                                fileViewBean1.setPosition(position);
                                fileViewBean1.setType(0);//下载
                                fileViewBean1.setOpen(true);
                                // With an empty queue the download starts at once. The bean
                                // becomes state 1, the ring replaces the icon, and ftpClient opens
                                // a file connection.
                                if (DynaApp.downFileViewBeanList.size() == 0) {
                                    Logs.d("filePath:" + (DynaApp.directory == null ? name : DynaApp.directory + name));
                                    // A pending upload (upLoadFileBeansList not empty) blocks the
                                    // start with a toast, and the bean is not queued, so the tap
                                    // can be repeated later.
                                    if (DynaApp.upLoadFileBeansList.size() > 0) {//上传未完成
                                        MyToast(getString(R.string.share_error_transmitting));
                                    } else {
                                        fileViewBean1.setState(1);
                                        theIcon.setVisibility(View.GONE);
                                        theRingProgressBar.setVisibility(View.VISIBLE);
                                        DynaApp.downFileViewBeanList.add(fileViewBean1);
                                        Logs.d("filePath:" + (DynaApp.directory == null ? name : DynaApp.directory + name) + " size:" + size);
                                        ftpClient();
                                    }

                                } else {
                                    // With a non-empty queue, the new bean waits in state 2. If no
                                    // entry is in state 1, the head of the queue is promoted to
                                    // state 1 so that one entry is marked as active.
                                    boolean isDownloading = false;
                                    for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                                        int state = DynaApp.downFileViewBeanList.get(i).getState();
                                        if (state == 1) {
                                            isDownloading = true;
                                            Logs.d("isDownloading:" + DynaApp.downFileViewBeanList.get(i).getPath());
                                        }
                                    }
                                    if (!isDownloading) {
                                        if (DynaApp.downFileViewBeanList.size() > 0) {
                                            DynaApp.downFileViewBeanList.get(0).setState(1);
                                            theIcon.setVisibility(View.GONE);
                                            theRingProgressBar.setVisibility(View.VISIBLE);
                                            Logs.d("filePath:" + (DynaApp.directory == null ? name : DynaApp.directory + name) + " size:" + size);
                                        }
                                    }
                                    // A waiting bean shows the waiting icon and hides its ring,
                                    // and it joins the queue at the tail.
                                    fileViewBean1.setState(2);//等待下载
                                    theRingProgressBar.setVisibility(View.GONE);
                                    theIcon.setBackgroundResource(R.mipmap.file_ic_waiting);
                                    DynaApp.downFileViewBeanList.add(fileViewBean1);
                                }
                                fileListAdapter.notifyDataSetChanged();
                                // After any queue change, including a start refused because of an
                                // upload, a File_SendFileToPhone message with stroke set goes to
                                // sendReceiverMessage in the base class.
                                MessageData messageData = new MessageData();
                                messageData.setCmd("File_SendFileToPhone");
                                messageData.setStroke(true);
                                sendReceiverMessage(messageData);
                            } else {
                                MyToast(getString(R.string.file_download_limit));
                            }
                        }

                    } else {
                        Logs.d("File path is empty!");
                        MyToast("File path is empty!");
                    }

                }
            }
        });
        // The first fetch uses the shared path, so a screen reopened before onDestroy has reset
        // the path lists that folder instead of the root.
        listFiles(DynaApp.directory);
    }
    //缩略图列表切换
    private void initEventList() {
        // Rebuilds the layout manager and adapter after a list or grid switch. Unlike initEvent it
        // starts no fetch, because filesBeanList already holds the current rows.
        try {
            IntentFilter mainFilter = new IntentFilter("com.eltetia.dynaConnect.server.broadcast");
            DeviceUtil.registerReceiver(getBaseContext(), messageReceiver, mainFilter);

        } catch (Exception e) {
            e.printStackTrace();
        }
        mFileListRV = findViewById(R.id.file_list_rv);
        mFileListRV.setScrollbarFadingEnabled(true);
        if (HomeFragment.isTablePC == 0) { //0 列表
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
            linearLayoutManager.setOrientation(RecyclerView.VERTICAL);
            mFileListRV.setLayoutManager(linearLayoutManager);

        }else { //1 缩略图
            GridLayoutManager manager = new GridLayoutManager(this,3);
            mFileListRV.setLayoutManager(manager);
        }
        fileListAdapter = new PcFileAdapter(PcFileListActivity.this, filesBeanList);
        mFileListRV.setAdapter(fileListAdapter);
        // This click handling is the same as in initEvent. A change to one copy has to be made to
        // the other, or the behaviour will differ after switching view mode.
        fileListAdapter.setOnItemClickListener((theIcon,theRingProgressBar, position) -> {
            FilesBean fileViewBean = PcFileListActivity.this.filesBeanList.get(position);
            String name = fileViewBean.getName();
            boolean isDir = fileViewBean.isDir();
            long size = fileViewBean.getSize();
            if (isDir) {
                dirName = name;
                listFiles(DynaApp.directory == null ? name : DynaApp.directory + name);
            } else {//判断文件是否已下载，大小匹配才打开
                String totalFileName = Config.DOWNLOAD_PATH + "/" + name;
                File originalPathFile = new File(totalFileName);
                boolean exists = originalPathFile.exists();
                Logs.d("exists:" + exists);
                long localFileLength = originalPathFile.length();
                Logs.d("size:" + size);
                Logs.d("localFileLength:" + localFileLength);
                if (exists & localFileLength == size) {//打开
                    openFile(originalPathFile);
                } else {
                    String filePath = DynaApp.directory == null ? name : DynaApp.directory + name;
                    if (!TextUtils.isEmpty(filePath)) {
                        boolean existsPath = false;
                        for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                            String s = DynaApp.directory == null ? name : DynaApp.directory + name;
                            if (s.equals(DynaApp.downFileViewBeanList.get(i).getPath())) {
                                existsPath = true;
                            }
                        }
                        if (existsPath) {
                            AlertDialog alertDialog = new AlertDialog.Builder(PcFileListActivity.this).create();
                            alertDialog.setTitle(getString(R.string.file_download));
                            alertDialog.setMessage(name + "\t" + getString(R.string.file_download_content));
                            alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.file_download_continue), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.file_cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                                        String s = DynaApp.directory == null ? name : DynaApp.directory + name;
                                        String queuedPath = DynaApp.directory == null ? DynaApp.downFileViewBeanList.get(i).getName() : (DynaApp.directory + DynaApp.downFileViewBeanList.get(i).getName());
                                        if (s.equals(queuedPath)) {
                                            FilesBean downLoadFileViewBean = DynaApp.downFileViewBeanList.get(i);
                                            int state = downLoadFileViewBean.getState();
                                            if (state == 1) {
                                                DynaApp.downFileViewBeanList.get(i).setState(0);
                                                theRingProgressBar.setVisibility(View.GONE);
                                                theIcon.setBackgroundResource(R.mipmap.file_ic_download);
                                            } else if (state == 2) {
                                                String totalFileName = Config.DOWNLOAD_PATH + "/" + downLoadFileViewBean.getName();
                                                File originalPathFile = new File(totalFileName);
                                                boolean exists = originalPathFile.exists();
                                                Logs.d("exists:" + exists);
                                                long size = downLoadFileViewBean.getSize();
                                                long localFileLength = originalPathFile.length();
                                                Logs.d("size:" + size);
                                                Logs.d("localFileLength:" + localFileLength);
                                                if (exists) {
                                                    if (localFileLength == size) {//下载完成
                                                        theRingProgressBar.setVisibility(View.GONE);
                                                        theIcon.setBackgroundResource(R.mipmap.file_ic_ok);
                                                    } else {
                                                        theRingProgressBar.setVisibility(View.GONE);
                                                        theIcon.setBackgroundResource(R.mipmap.file_ic_failed);
                                                    }
                                                } else {
                                                    theRingProgressBar.setVisibility(View.GONE);
                                                    theIcon.setBackgroundResource(R.mipmap.file_ic_download);
                                                }
                                                DynaApp.downFileViewBeanList.remove(downLoadFileViewBean);
                                            }
                                        }
                                    }
                                    fileListAdapter.notifyDataSetChanged();
                                }
                            });
                            alertDialog.show();
                        } else {
                            // The same six-entry queue limit as in initEvent applies here.
                            if (DynaApp.downFileViewBeanList.size() < 6) {//限制下载个数
                                FilesBean fileViewBean1 = new FilesBean();
                                fileViewBean1.setPath(DynaApp.directory == null ? name : DynaApp.directory + name);
                                fileViewBean1.setName(name);
                                fileViewBean1.setSize(size);
                                fileViewBean1.setView(theIcon);
                                fileViewBean1.setRingProgressBar(theRingProgressBar);
                                fileViewBean1.setPosition(position);
                                fileViewBean1.setType(0);//下载
                                fileViewBean1.setOpen(true);
                                if (DynaApp.downFileViewBeanList.size() == 0) {
                                    Logs.d("filePath:" + (DynaApp.directory == null ? name : DynaApp.directory + name));
                                    if (DynaApp.upLoadFileBeansList.size() > 0) {//上传未完成
                                        MyToast(getString(R.string.share_error_transmitting));
                                    } else {
                                        fileViewBean1.setState(1);
                                        theIcon.setVisibility(View.GONE);
                                        theRingProgressBar.setVisibility(View.VISIBLE);
                                        DynaApp.downFileViewBeanList.add(fileViewBean1);
                                        Logs.d("filePath:" + (DynaApp.directory == null ? name : DynaApp.directory + name) + " size:" + size);
                                        ftpClient();
                                    }

                                } else {
                                    boolean isDownloading = false;
                                    for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                                        int state = DynaApp.downFileViewBeanList.get(i).getState();
                                        if (state == 1) {
                                            isDownloading = true;
                                            Logs.d("isDownloading:" + DynaApp.downFileViewBeanList.get(i).getPath());
                                        }
                                    }
                                    if (!isDownloading) {
                                        if (DynaApp.downFileViewBeanList.size() > 0) {
                                            DynaApp.downFileViewBeanList.get(0).setState(1);
                                            theIcon.setVisibility(View.GONE);
                                            theRingProgressBar.setVisibility(View.VISIBLE);
                                            Logs.d("filePath:" + (DynaApp.directory == null ? name : DynaApp.directory + name) + " size:" + size);
                                        }
                                    }
                                    fileViewBean1.setState(2);//等待下载
                                    theRingProgressBar.setVisibility(View.GONE);
                                    theIcon.setBackgroundResource(R.mipmap.file_ic_waiting);
                                    DynaApp.downFileViewBeanList.add(fileViewBean1);
                                }
                                fileListAdapter.notifyDataSetChanged();
                                MessageData messageData = new MessageData();
                                messageData.setCmd("File_SendFileToPhone");
                                messageData.setStroke(true);
                                sendReceiverMessage(messageData);
                            } else {
                                MyToast(getString(R.string.file_download_limit));
                            }
                        }

                    } else {
                        Logs.d("File path is empty!");
                        MyToast("File path is empty!");
                    }

                }
            }
        });
    }


    /**
     * A single-thread executor, created lazily by ftpClient and shut down in onDestroy, so
     * connection attempts run one at a time in the order of the taps.
     */
    private ExecutorService fileFtpClientThread;

    /**
     * Opens a fresh file-transfer connection on the executor, choosing the link at run time rather
     * than at tap time.
     */
    private void ftpClient() {
        Logs.d("wifiConnect:" + DynaApp.getApp().isWifiConnect() + " btConnect:" + DynaApp.getApp().isBtConnect());
        if (fileFtpClientThread == null) {
            fileFtpClientThread = Executors.newSingleThreadExecutor();
        }
        fileFtpClientThread.execute(() -> {
            if (DynaApp.getApp().isWifiConnect()) {
                try {
                    // Each call builds a new client and stores it in the shared DynaApp field,
                    // replacing any earlier one.
                    DynaApp.ftpWifiClientFile = new FtpWifiClient(DynaApp.ip, DynaApp.port, 1);
                    DynaApp.ftpWifiClientFile.openConnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (DynaApp.getApp().isBtConnect()) {
                try {
                    if (DynaApp.bluetoothDevice == null) {
                        Logs.d("Text bluetooth device is empty!");
                    } else {
                        // A Bluetooth connection needs a known bluetoothDevice. Without one, the
                        // attempt is only logged.
                        DynaApp.ftpBtFileCmdClient = new FtpBtFileCmdClient(Config.UUID_FILE_CMD);
                        DynaApp.ftpBtFileCmdClient.openConnect();
                    }
                } catch (Exception e) {
                    // Only a Bluetooth failure calls closeBt from the base class. A Wi-Fi failure
                    // is printed and the executor moves on.
                    e.printStackTrace();
                    closeBt();
                }
            } else {
                Logs.d("disconnect");

            }
        });

    }

    /**
     * Stops a fling by dispatching a synthetic ACTION_CANCEL at (0,0). Callers run it before
     * opening a popup so a scrolling list does not keep the gesture.
     */
    public static void forceStopRecyclerViewScroll(RecyclerView recyclerView){
        MotionEvent motionEvent = MotionEvent.obtain(SystemClock.uptimeMillis(),SystemClock.uptimeMillis(),MotionEvent.ACTION_CANCEL,0,0,0);
        recyclerView.dispatchTouchEvent(motionEvent);
    }

    /**
     * HomeFragment.statePC holds the sort key (0 name, 1 date, 2 type) and modelPC the direction
     * (0 ascending, 1 descending, 2 for type sort, which has no direction). Both are static, so
     * the choice outlives this screen. Sort changes call Refreshing to re-sort the listing already
     * held.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.about_iv_back:  //返回键
                goBack();
                break;
            case R.id.about_tv_sort:  //排序键
                // isClickTooFast drops repeated taps so a popup is not toggled twice by one quick
                // double tap.
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                // The fling is stopped before the panel opens so the list does not keep scrolling
                // under it.
                PcFileListActivity.forceStopRecyclerViewScroll(mFileListRV);

                // This toggles between hidden and visible. A GONE panel is left as it is.
                if(View.INVISIBLE==ll_sort.getVisibility()){
                    ll_sort.setVisibility(View.VISIBLE);
                }else if(ll_sort.getVisibility()==View.VISIBLE){
                    ll_sort.setVisibility(View.INVISIBLE);
                }
                break;
            case R.id.download_home_back:
                finish();
                break;
            case R.id.home_download_return:
                finish();
                ll_sort.setVisibility(View.INVISIBLE);
                break;
                //排序
           case R.id.ll_date_order: //日期排序
               if (DateUtil.isClickTooFast()) {
                   return;
               }
               // Choosing date sets descending, so entries with the largest time value come first.
               // The if below then always takes the descending branch.
               HomeFragment.statePC =1;
               HomeFragment.modelPC = 1;
               hit_circle_name.setVisibility(View.INVISIBLE);
               hit_circle_time.setVisibility(View.VISIBLE);
               hit_circle_type.setVisibility(View.INVISIBLE);
               iv_order_order.setImageResource(R.mipmap.date_date);
               // Re-sorting is requested before the panels are hidden. The sort itself runs later,
               // when message 200 is handled.
               Refreshing(mRefreshLayout);
               ll_list_type_up.setVisibility(View.INVISIBLE);
               ll_list_order.setClickable(true);//可用
               ll_sort.setVisibility(View.INVISIBLE);
               if (HomeFragment.modelPC == 0) {
                   hit_circle_Ascending.setVisibility(View.VISIBLE);
                   hit_circle_Descending.setVisibility(View.INVISIBLE);
               } else if(1== HomeFragment.modelPC){
                   hit_circle_Ascending.setVisibility(View.INVISIBLE);
                   hit_circle_Descending.setVisibility(View.VISIBLE);
               }
               ll_sort_Descending_all.setClickable(true);
               ll_sort_Ascending_all.setClickable(true);
               ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
               ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
               iv_list_order.setImageResource(R.mipmap.order_order);
               break;

            // Flips isTablePC and listThumbnailStatePC together. initEventList then swaps the
            // layout manager and adapter over the same rows.
            case R.id.ll_list_Thumbnail: //列表缩略图
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                PcFileListActivity.forceStopRecyclerViewScroll(mFileListRV);
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_type_up.setVisibility(View.INVISIBLE);

                    // Anything other than 0 counts as grid mode, so the toggle turns any such
                    // value back into list mode.
                    if(HomeFragment.isTablePC == 0){
                        HomeFragment.isTablePC = 1;
                        HomeFragment.listThumbnailStatePC = 1;
                        hit_circle_List.setVisibility(View.INVISIBLE);
                        hit_circle_Thumbnail.setVisibility(View.VISIBLE);
                        iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail);
                    }else {
                        HomeFragment.isTablePC = 0;
                        HomeFragment.listThumbnailStatePC = 0;
                        hit_circle_List.setVisibility(View.VISIBLE);
                        hit_circle_Thumbnail.setVisibility(View.INVISIBLE);
                        iv_list_Thumbnail.setImageResource(R.mipmap.list_list);
                    }
                initEventList();
                break;
            // A direct choice of list mode. Unlike the toggle, it always sets 0 and rebuilds
            // through initEventList, even if list mode was already on.
            case R.id.ll_sort_List_all: //排序-列表-全部
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                HomeFragment.isTablePC = 0;
                HomeFragment.listThumbnailStatePC = 0;
                hit_circle_List.setVisibility(View.VISIBLE);
                hit_circle_Thumbnail.setVisibility(View.INVISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);
                iv_list_Thumbnail.setImageResource(R.mipmap.list_list);
                initEventList();

                break;
            case R.id.ll_sort_Thumbnail_all: //排序-缩略图-全部
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                HomeFragment.isTablePC = 1;
                HomeFragment.listThumbnailStatePC = 1;
                hit_circle_List.setVisibility(View.INVISIBLE);
                hit_circle_Thumbnail.setVisibility(View.VISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);
                iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail);
                initEventList();

                break;
            // Toggles the direction for name or date sorting. In type mode this button is made
            // unclickable, so the toggle is normally not reached there.
            case R.id.ll_list_order:
                if (DateUtil.isClickTooFast()) {
                    return;
                }


                PcFileListActivity.forceStopRecyclerViewScroll(mFileListRV);
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_Thumbnail_up.setVisibility(View.INVISIBLE);
                ll_list_type_up.setVisibility(View.INVISIBLE);

                // Any value other than 0, including 2, becomes ascending. 0 becomes descending.
                if (HomeFragment.modelPC == 0) {
                    HomeFragment.modelPC = 1;
                    hit_circle_Ascending.setVisibility(View.INVISIBLE);
                    hit_circle_Descending.setVisibility(View.VISIBLE);
                } else {
                    HomeFragment.modelPC = 0;
                    hit_circle_Ascending.setVisibility(View.VISIBLE);
                    hit_circle_Descending.setVisibility(View.INVISIBLE);
                }
               Refreshing(mRefreshLayout);
                break;
            // Sets descending without changing the key. In type mode this row is made unclickable.
            case R.id.ll_sort_Descending_all: //列表-全部-降序
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                HomeFragment.modelPC = 1;
                hit_circle_Ascending.setVisibility(View.INVISIBLE);
                hit_circle_Descending.setVisibility(View.VISIBLE);
                Refreshing(mRefreshLayout);
                ll_sort.setVisibility(View.INVISIBLE);
                break;
            case R.id.ll_sort_Ascending_all: //列表-全部-升序
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                HomeFragment.modelPC = 0;
                hit_circle_Ascending.setVisibility(View.VISIBLE);
                hit_circle_Descending.setVisibility(View.INVISIBLE);
                Refreshing(mRefreshLayout);
                ll_sort.setVisibility(View.INVISIBLE);

                break;
            // Opens or closes the sort-key popup. Like the sort panel toggle, it leaves a GONE
            // popup as it is.
            case R.id.ll_list_type: //类型选择弹窗
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                PcFileListActivity.forceStopRecyclerViewScroll(mFileListRV);
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_Thumbnail_up.setVisibility(View.INVISIBLE);
                if(View.INVISIBLE==ll_list_type_up.getVisibility()){
                    ll_list_type_up.setVisibility(View.VISIBLE);
                }else if(ll_list_type_up.getVisibility()==View.VISIBLE){
                    ll_list_type_up.setVisibility(View.INVISIBLE);
                }
                break;
            // Choosing name always resets the direction to ascending. It re-enables the direction
            // rows and order button that type sort had disabled, and restores their black text.
            case R.id.ll_name_order: //名称选择-名称
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                // Setting both values together keeps statePC and modelPC in a pair that sortFile
                // accepts.
                HomeFragment.statePC =0;
                HomeFragment.modelPC = 0;
                hit_circle_name.setVisibility(View.VISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.INVISIBLE);
                iv_order_order.setImageResource(R.mipmap.name_name);
                Refreshing(mRefreshLayout);
                ll_list_type_up.setVisibility(View.INVISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);
                if (HomeFragment.modelPC == 0) {
                    hit_circle_Ascending.setVisibility(View.VISIBLE);
                    hit_circle_Descending.setVisibility(View.INVISIBLE);
                } else if(1== HomeFragment.modelPC){
                    hit_circle_Ascending.setVisibility(View.INVISIBLE);
                    hit_circle_Descending.setVisibility(View.VISIBLE);
                }
                ll_sort_Descending_all.setClickable(true);
                ll_sort_Ascending_all.setClickable(true);
                ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
                ll_list_order.setClickable(true);//可用
                iv_list_order.setImageResource(R.mipmap.order_order);

                break;
            // Same effect as the name entry in the sort-key popup, triggered from the full sort
            // panel.
            case R.id.ll_sort_name_all: //排序-名称-全部
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                HomeFragment.statePC =0;
                HomeFragment.modelPC = 0;
                hit_circle_name.setVisibility(View.VISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.INVISIBLE);
                iv_order_order.setImageResource(R.mipmap.name_name);
                if (HomeFragment.modelPC == 0) {
                    hit_circle_Ascending.setVisibility(View.VISIBLE);
                    hit_circle_Descending.setVisibility(View.INVISIBLE);
                } else if(1== HomeFragment.modelPC){
                    hit_circle_Ascending.setVisibility(View.INVISIBLE);
                    hit_circle_Descending.setVisibility(View.VISIBLE);
                }
                ll_sort_Descending_all.setClickable(true);
                ll_sort_Ascending_all.setClickable(true);
                ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_order.setClickable(true);//可用
                iv_list_order.setImageResource(R.mipmap.order_order);
                Refreshing(mRefreshLayout);
                break;
            // Choosing date from the full sort panel also resets the direction, here to
            // descending.
            case R.id.ll_sort_time_all: //排序-日期-全部
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                HomeFragment.statePC =1;
                HomeFragment.modelPC = 1;
                hit_circle_name.setVisibility(View.INVISIBLE);
                hit_circle_time.setVisibility(View.VISIBLE);
                hit_circle_type.setVisibility(View.INVISIBLE);
                if (HomeFragment.modelPC == 0) {
                    hit_circle_Ascending.setVisibility(View.VISIBLE);
                    hit_circle_Descending.setVisibility(View.INVISIBLE);
                } else if(1== HomeFragment.modelPC){
                    hit_circle_Ascending.setVisibility(View.INVISIBLE);
                    hit_circle_Descending.setVisibility(View.VISIBLE);
                }
                ll_sort_Descending_all.setClickable(true);
                ll_sort_Ascending_all.setClickable(true);
                ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
                Refreshing(mRefreshLayout);
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_order.setClickable(true);//可用
                iv_order_order.setImageResource(R.mipmap.date_date);
                iv_list_order.setImageResource(R.mipmap.order_order);
                break;
            // Type sort has no direction. modelPC becomes 2, which is the only value that makes
            // sortFile call orderByType.
            case R.id.ll_type_order: //类型选择-类型
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                HomeFragment.statePC = 2;
                HomeFragment.modelPC = 2;
                hit_circle_name.setVisibility(View.INVISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.VISIBLE);
                ll_list_order.setClickable(false);//不可用
                iv_order_order.setImageResource(R.mipmap.type_type);
                Refreshing(mRefreshLayout);
                ll_list_type_up.setVisibility(View.INVISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);
                hit_circle_Ascending.setVisibility(View.INVISIBLE);
                hit_circle_Descending.setVisibility(View.INVISIBLE);
                // Both direction rows are disabled and greyed so the user cannot pair type sort
                // with a direction.
                ll_sort_Descending_all.setClickable(false);  //不可用
                ll_sort_Ascending_all.setClickable(false);  //不可用
                ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));
                iv_list_order.setImageResource(R.mipmap.order_order_off);
                break;
            // Same effect as the type entry in the sort-key popup, triggered from the full sort
            // panel.
            case R.id.ll_sort_type_all: //排序-类型-全部
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                HomeFragment.statePC = 2;
                HomeFragment.modelPC = 2;
                hit_circle_name.setVisibility(View.INVISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.VISIBLE);
                hit_circle_Ascending.setVisibility(View.INVISIBLE);
                hit_circle_Descending.setVisibility(View.INVISIBLE);
                ll_sort_Descending_all.setClickable(false);  //不可用
                ll_sort_Ascending_all.setClickable(false);  //不可用
                ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));
                Refreshing(mRefreshLayout);
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_order.setClickable(false);//不可用
                iv_order_order.setImageResource(R.mipmap.type_type);
                iv_list_order.setImageResource(R.mipmap.order_order_off);

                break;



        }
    }

    //排序
    private void sortFile(){
        // Sorts ftpFiles for the current choice and syncs the popup indicators with it. A statePC
        // and modelPC pair that no case accepts, such as name with modelPC 2, leaves the server's
        // order unchanged.
        ll_list_type_up.setVisibility(View.INVISIBLE);
        ll_sort.setVisibility(View.INVISIBLE);
        // Must run while ftpFiles is non-null, since every sort method walks it. The handler calls
        // it only on its non-empty branch.
        switch (HomeFragment.statePC){
            case 0: //名称
                hit_circle_name.setVisibility(View.VISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.INVISIBLE);
                iv_order_order.setImageResource(R.mipmap.name_name);

                // Name sort uses the locale collator in orderByName2.
                if(HomeFragment.modelPC == 0 || HomeFragment.modelPC ==1){
                    orderByName2(ftpFiles, HomeFragment.modelPC);
                }
                break;
            case 1: //时间
                hit_circle_name.setVisibility(View.INVISIBLE);
                hit_circle_time.setVisibility(View.VISIBLE);
                hit_circle_type.setVisibility(View.INVISIBLE);
                iv_order_order.setImageResource(R.mipmap.date_date);
                /***** 升序0、降序1  ****/
                if(HomeFragment.modelPC == 0 || HomeFragment.modelPC ==1){
                    // modelPC 0 puts the smallest time first and 1 the largest.
                    orderByDate(ftpFiles, HomeFragment.modelPC);
                }
                break;
            case 2: //类型
                hit_circle_name.setVisibility(View.INVISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.VISIBLE);
                iv_order_order.setImageResource(R.mipmap.type_type);
                ll_sort_Descending_all.setClickable(false);  //不可用
                ll_sort_Ascending_all.setClickable(false);  //不可用
                ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));
                // orderByType builds a new list and assigns it to ftpFiles, so the caller must
                // read the field again afterwards.
                if(HomeFragment.modelPC == 2){
                    orderByType(ftpFiles);
                }
                break;

        }
    }

    //排序初始化
    private void sortInit() {
        // Restores the popup indicators from the stored HomeFragment choices when the screen
        // opens, so the previous view mode and direction show up again. The sort-key icon was
        // already set in initView.
        Log.d("sortInit","sortInit: sortInit");
        switch (HomeFragment.isTablePC){
            case 0:
                hit_circle_List.setVisibility(View.VISIBLE);
                hit_circle_Thumbnail.setVisibility(View.INVISIBLE);
                iv_list_Thumbnail.setImageResource(R.mipmap.list_list);
                ll_sort.setVisibility(View.INVISIBLE);
                break;
            case 1:
                hit_circle_List.setVisibility(View.INVISIBLE);
                hit_circle_Thumbnail.setVisibility(View.VISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);
                iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail);
                break;
            default:
                break;
        }

        //名称/时间 顺序
        switch (HomeFragment.modelPC){
            case 0: //升序
                hit_circle_Ascending.setVisibility(View.VISIBLE);
                hit_circle_Descending.setVisibility(View.INVISIBLE);
                ll_sort_Ascending_all.setClickable(true);  //  选中 可用
                ll_sort_Descending_all.setClickable(true);  // 未 选中 可用
                ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
                iv_list_order.setImageResource(R.mipmap.order_order);
                ll_list_order.setClickable(true);//可用
                break;
            case 1: //降序
                hit_circle_Ascending.setVisibility(View.INVISIBLE);
                hit_circle_Descending.setVisibility(View.VISIBLE);
                ll_sort_Ascending_all.setClickable(true);  //  选中 可用
                ll_sort_Descending_all.setClickable(true);  // 未 选中 可用
                ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
                iv_list_order.setImageResource(R.mipmap.order_order);
                ll_list_order.setClickable(true);//可用
                break;
            // Type sort has no direction, so both direction rows and the order button are disabled
            // and greyed with #A9A9A9. Cases 0 and 1 re-enable them with black text.
            case 2: // 类型  不支持
                hit_circle_Ascending.setVisibility(View.INVISIBLE);
                hit_circle_Descending.setVisibility(View.INVISIBLE);
                ll_sort_Ascending_all.setClickable(false);  //不可用
                ll_sort_Descending_all.setClickable(false);  //不可用
                ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));
                iv_list_order.setImageResource(R.mipmap.order_order_off);
                ll_list_order.setClickable(false);//不可用
                break;
        }


    }

    /**
     * 按名称排序，sortOrder为1时降序
     */
    private void orderByName(final List<FTPFile> ftpFiles, final int sortOrder) {
        // Groups names by the class of their first character before comparing them. ASCII letters
        // and digits get "{", a Chinese first character "|", CJK punctuation, kana, full-width
        // forms and the ideograph block "}", and everything else "~". Because '{' < '|' < '}' <
        // '~', the groups sort in that order.
        Collections.sort(ftpFiles, new Comparator<FTPFile>() {
            @Override
            public int compare(FTPFile o1, FTPFile o2) {
                String str1 = o1.getName().toUpperCase();
                String str2 = o2.getName().toUpperCase();
                // An empty name becomes "~", so charAt(0) below cannot fail, and it lands in the
                // last group.
                if (str1.length() < 1) {
                    str1 = "~" + str1;
                }
                if (str2.length() < 1) {
                    str2 = "~" + str2;
                }
                // The Chinese test uses the text before pinyin conversion, because a converted
                // name starts with a Latin letter and would otherwise land in the ASCII group.
                boolean strStartIsCh = Pinyin.isChinese(str1.charAt(0));
                boolean srt2StartIsCh = Pinyin.isChinese(str2.charAt(0));
                str1 = Pinyin.toPinyin(str1, "");
                str2 = Pinyin.toPinyin(str2, "");
                char ch1 = str1.toCharArray()[0];
                char ch2 = str2.toCharArray()[0];
                if (strStartIsCh) {
                    str1 = "|" + str1;
                } else if (((ch1 > '/') && (ch1 < ':')) || ((ch1 > '@') && (ch1 < '[')) || ((ch1 > '`') && (ch1 < '{'))) {
                    str1 = "{" + str1;
                } else if (((ch1 >= 0x3000) && (ch1 <= 0x30ff))
                        || ((ch1 >= 0xff00) && (ch1 <= 0xffef))
                        || ((ch1 >= 0x4E00) && (ch1 <= 0x9faf))) {
                    // The prefix is added in front of the converted text, so the character loop
                    // compares the group marker first and the name after it.
                    str1 = "}" + str1;
                } else {
                    str1 = "~" + str1;
                }
                if (srt2StartIsCh) {
                    str2 = "|" + str2;
                } else if (((ch2 > '/') && (ch2 < ':')) || ((ch2 > '@') && (ch2 < '[')) || ((ch2 > '`') && (ch2 < '{'))) {
                    str2 = "{" + str2;
                } else if (((ch2 >= 0x3000) && (ch2 <= 0x30ff))
                        || ((ch2 >= 0xff00) && (ch2 <= 0xffef))
                        || ((ch2 >= 0x4E00) && (ch2 <= 0x9faf))) {
                    str2 = "}" + str2;
                } else {
                    str2 = "~" + str2;
                }
                int strLength1 = str1.length();
                int strLength2 = str2.length();
                int length = Math.min(strLength1, strLength2);
                // Compares character by character up to the shorter length, upper-casing each
                // differing pair.
                for (int i = 0; i < length; i++) {
                    char o1_char = str1.charAt(i);
                    char o2_char = str2.charAt(i);
                    if (o1_char != o2_char) {
                        char o1_charUp = Character.toUpperCase(o1_char);
                        char o2_charUp = Character.toUpperCase(o2_char);
                        if ((o1_charUp != o2_charUp) && (o1_charUp != o2_charUp)) {
                            // sortOrder of 1 negates each character difference and the length
                            // tie-break, giving descending order. Any other value is ascending.
                            // Example: "abc" vs "B1" become "{ABC" and "{B1", so 'A' < 'B' puts
                            // "abc" first in ascending order.
                            if (1 == sortOrder) {
                                return o2_charUp - o1_charUp;  //降序
                            } else {
                                return o1_charUp - o2_charUp;
                            }

                        }
                    }
                }

                // When one string is a prefix of the other, the lengths decide. In ascending
                // order, "{AB" sorts before "{ABC".
                if (1 == sortOrder) {
                    return strLength2 - strLength1;  //降序
                } else {
                    return strLength1 - strLength2;
                }

            }
        });
    }

    /**
     * Locale-aware name sort. It picks a Collator for Japanese, Chinese or English from the app's
     * current language and compares the names, swapped for any sortOrder other than 0. Under
     * English, "apple" sorts before "Banana" because the letters differ at the primary level,
     * which outranks case.
     */
    private void orderByName2(final List<FTPFile> ftpFiles, final int sortOrder){
        Collections.sort(ftpFiles, new Comparator<FTPFile>() {
            @Override
            public int compare(FTPFile o1, FTPFile o2) {
                String name1 = o1.getName();
                String name2 = o2.getName();
                // The language is read on every comparison, so a locale change made between two
                // sorts applies to the next one.
                String language = getResources().getConfiguration().locale.getLanguage();
                if ("ja".equals(language)) {
                    if(sortOrder == 0) {
                        return Collator.getInstance(Locale.JAPANESE).compare(name1, name2);
                    }else {
                        return Collator.getInstance(Locale.JAPANESE).compare(name2,name1);
                    }
                } else if ("zh".equals(language)) {
                    if(sortOrder == 0) {
                        return Collator.getInstance(Locale.CHINESE).compare(name1, name2);
                    }else {
                        return Collator.getInstance(Locale.CHINESE).compare(name2,name1);
                    }
                } else {
                    if(sortOrder == 0) {
                        return Collator.getInstance(Locale.ENGLISH).compare(name1, name2);
                    }else {
                        return Collator.getInstance(Locale.ENGLISH).compare(name2,name1);
                    }
                }

            }
        });

    }
    /*** 依据修改时间排序 **/
    private void orderByDate(final List<FTPFile> ftpFiles, final int sortOrder) {

        // Compares getTimeLong values and reduces the long difference to its sign, since a
        // Comparator returns an int. For times 5000 and 2000 the difference is 3000, so sortOrder
        // 0 returns 1 and any other value returns -1.
        Collections.sort(ftpFiles, new Comparator<FTPFile>() {
            @Override
            public int compare(FTPFile o1, FTPFile o2) {
                // Equal times return 0. Collections.sort is stable, so such entries keep their
                // prior order.
                long diff = o1.getTimeLong() - o2.getTimeLong();
                if (sortOrder == 0) {
                    if (diff > 0) {
                        return 1;
                    } else if (diff == 0) {
                        return 0;
                    } else {
                        return -1;
                    }
                }else {
                    if (diff > 0) {
                        return -1;
                    } else if (diff == 0) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }
        });
    }

    /**
     * 按文件名排序
     */
    private void orderByLength() {
        List list = new ArrayList();
        for (int i = 0; i < ftpFiles.size(); i++) {
            list.add(ftpFiles.get(i).getName());
        }
        Collections.sort(list);
    }

    /** 依据文件格式进行排序  **/

    private void orderByType(List<FTPFile> ftpFiles) {
        // Puts folders first, then files with an extension grouped by upper-cased extension, then
        // files with no dot. With b.TXT newer than c.txt, [b.TXT, dir, a.png, c.txt, readme]
        // becomes [dir, a.png, b.TXT, c.txt, readme].
        ArrayList<FTPFile> ftpFileList = (ArrayList<FTPFile>)ftpFiles;
        ArrayList<FTPFile> sortedList = null;
        ArrayList<FTPFile> directoryList = new ArrayList<>(ftpFiles.size());
        ArrayList<FTPFile> fileFTPFileList = new ArrayList<>(ftpFileList.size());
        List<List<FTPFile>> fileLists = new ArrayList<>(ftpFileList.size());
        ArrayList<String> str = new ArrayList<>(ftpFileList.size());
        // A group starts at the first file met with a new extension. str remembers extensions
        // already grouped, so later members are skipped when the loop reaches them.
        for (int i=0; i<ftpFileList.size(); i++) {
            ArrayList sort = new ArrayList<FTPFile>(ftpFileList.size());
            String type = null;
            FTPFile scFiles = ftpFileList.get(i);
            String name = scFiles.getName();
            if (scFiles.isDirectory()) {
                directoryList.add(scFiles);
            } else if(name.contains(".")) {
                // The text after the last dot, upper-cased, is the extension, so "archive.tar.gz"
                // falls under "GZ" and "A.Txt" matches "b.TXT".
                type = scFiles.getName().substring(scFiles.getName().lastIndexOf(".")+1).toUpperCase();
                if(str.contains(type)){
                    continue;
                }
                sort.add(scFiles);
                str.add(type);
                // A group begins at its earliest member, so scanning only from i+1 onward is
                // enough to collect every other member.
                for (int j = i+1; j<ftpFileList.size(); j++) {
                    FTPFile despFiles = ftpFileList.get(j);
                    String type2 = despFiles.getName().substring(despFiles.getName().lastIndexOf(".")+1).toUpperCase();
                    if(type.equals(type2)){
                        sort.add(despFiles);
                    }
                }
            } else {
                fileFTPFileList.add(scFiles);
            }
            // Each extension group, the folders and the no-extension files are ordered newest
            // first. orderByStr compares only extensions, and its stable sort keeps this date
            // order within each extension.
            orderByDate(directoryList, 1); //文件夹排序
            orderByDate(sort, 1);
            orderByDate(fileFTPFileList,1); //剩余文件排序
            fileLists.add(sort);
        }

        // Joins the groups in the order of their first appearance before the extension sort
        // rearranges them.
        ArrayList<FTPFile> flList = new ArrayList<>(ftpFileList.size());
        for (int i=0; i<fileLists.size(); i++) {
            flList.addAll(fileLists.get(i));
        }
        // Orders the joined groups by extension, so PNG files come before TXT files.
        orderByStr(flList);

        sortedList = new ArrayList<>(ftpFileList.size());
        sortedList.addAll(directoryList);
        sortedList.addAll(flList);
        sortedList.addAll(fileFTPFileList);
        // The field now holds the new list and the handler reads that order. The list that was
        // passed in keeps its original order.
        this.ftpFiles = sortedList;
    }

    /*** 后缀名字排序***/
    private void orderByStr(final ArrayList<FTPFile> ftpFiles) {
        // Sorts by extension text only: the part after the last dot, upper-cased and converted to
        // pinyin. Equal extensions compare as 0, leaving the order to the stable sort.
        Collections.sort(ftpFiles, new Comparator<FTPFile>() {
            @Override
            public int compare(FTPFile o1, FTPFile o2) {
                String str1 = o1.getName().toUpperCase();
                String str2 = o2.getName().toUpperCase();
                int str1Len = str1.lastIndexOf(".");
                int str2Len = str2.lastIndexOf(".");

                // lastIndexOf returns -1 when there is no dot, so the whole name is compared
                // instead.
                str1 = str1.substring(str1Len+1);
                str2 = str2.substring(str2Len+1);

                // The Chinese test runs before pinyin conversion, for the same reason as in
                // orderByName.
                boolean strStartIsCh = Pinyin.isChinese(str1.charAt(0));
                boolean srt2StartIsCh = Pinyin.isChinese(str2.charAt(0));
                str1 = Pinyin.toPinyin(str1, "");
                str2 = Pinyin.toPinyin(str2, "");

                char ch1 = str1.toCharArray()[0];
                char ch2 = str2.toCharArray()[0];
                if (strStartIsCh) {
                    str1=  "{" + str1;
                } else {
                    // A first character up to 'z' that is a space, a control character, a digit or
                    // an ASCII letter leaves the text as it is. Anything else, such as '_', gets
                    // "~". Plain extensions therefore come first, then Chinese ones marked "{",
                    // then the rest.
                    if (ch1 <= 'z' && (ch1 <= ' ' ||(ch1 >= '0' && ch1 <= '9') || (ch1 >= 'A' && ch1 <= 'Z') || (ch1 >= 'a' && ch1 <= 'z')) ) {
                    }else {
                        str1 = "~"+str1;
                    }

                }
                if (srt2StartIsCh) {
                    str2=  "{" + str2;
                } else {
                    if (ch2 <= 'z' && (ch2 <= ' ' ||(ch2 >= '0' && ch2 <= '9') || (ch2 >= 'A' && ch2 <= 'Z') || (ch2 >= 'a' && ch2 <= 'z'))){}else {
                        str2 = "~"+str2;
                    }
                }
                // Extensions that match up to the shorter length are ordered by length, so "JP"
                // comes before "JPG".
                int strLength1 = str1.length();
                int strLength2 = str2.length();
                int length = Math.min(strLength1, strLength2);
                for(int i = 0; i <length; i++){
                    char o1_char = str1.charAt(i);
                    char o2_char = str2.charAt(i);
                    if(o1_char != o2_char){
                        char o1_charUp = Character.toUpperCase(o1_char);
                        char o2_charUp = Character.toUpperCase(o2_char);
                        if((o1_charUp != o2_charUp) && (o1_charUp != o2_charUp)){
                            return o1_charUp - o2_charUp;
                        }
                    }
                }
                return  strLength1 - strLength2;
            }
        });
    }




    /**** Sort function ****/
    private void orderByType2() {
        // Groups ftpFiles by extension, ignoring case, and sorts each group with orderByName in
        // descending order. It then joins groups with equal newGetType values and assigns the
        // result to ftpFiles. ftpFileList and ftpFileListSort both refer to the ftpFiles list
        // itself, so each remove shrinks the list that the outer loop indexes.
        ArrayList<FTPFile> ftpFileList = (ArrayList<FTPFile>)ftpFiles;
        ArrayList<FTPFile> ftpFileListSort = (ArrayList<FTPFile>)ftpFiles;

        List<List<FTPFile>> fileStrList = new ArrayList<>(ftpFileList.size());

        ArrayList<String> fileNewStrList = new ArrayList<>(ftpFileList.size());

        for (int i=0; i<ftpFileList.size(); i++) {
            ArrayList<FTPFile> scFileStr = new ArrayList<>(ftpFiles.size());
            FTPFile scFiles = ftpFileList.get(i);
            // Takes the text after the last dot, or the whole name when there is no dot.
            String type = scFiles.getName().substring(scFiles.getName().lastIndexOf(".")+1);
            scFileStr.add(scFiles);
            ftpFileListSort.remove(scFiles);
            for (int j = 0; j<ftpFileListSort.size(); j++) {
                FTPFile desFile =  ftpFileListSort.get(j);
                String type2 = desFile.getName().substring(desFile.getName().lastIndexOf(".") + 1);
                if(type.equalsIgnoreCase(type2)){
                    scFileStr.add(desFile);
                    Logs.d("add(o2):" + desFile.getName());
                    ftpFileList.remove(desFile);
                    ftpFileListSort.remove(desFile);
                    // After a removal, j steps back so the element that moved into this index is
                    // checked too.
                    j--;

                }
            }
            Logs.d("desList start: " + scFileStr);

            // A sortOrder of 1 makes orderByName return descending order within the group.
            orderByName(scFileStr, 1);
            Logs.d("desList end: " + scFileStr);

            fileStrList.add(scFileStr);
            // The merge below keys groups by this newGetType value rather than by the extension
            // used to build them.
            fileNewStrList.add(scFiles.newGetType(scFiles));

        }
        ArrayList<FTPFile> fileList = new ArrayList<>(ftpFiles.size());
        // The clone is trimmed in step with fileNewStrList and fileStrList so that all three keep
        // matching indices.
        ArrayList<String> fileNewStrListClone = (ArrayList<String>) fileNewStrList.clone();

        // For each remaining group, later groups with an equal type key are appended right after
        // it and removed from all three lists, so each key is emitted once.
        for (int i = 0; i < fileNewStrList.size(); i++) {
            String newFirstFileType = fileNewStrList.get(i);
            fileList.addAll(fileStrList.get(i));
            for (int j = i+1; j <fileNewStrListClone.size(); j++) {
                if(fileNewStrListClone.get(j).equals(newFirstFileType)){
                    fileList.addAll(fileStrList.get(j));
                    fileNewStrList.remove(j);
                    fileNewStrListClone.remove(j);
                    fileStrList.remove(j);
                    // Stepping j back re-reads the index that the removal has just filled.
                    j--;
                }
            }
        }
        // The field receives the merged list, so later readers see the grouped order.
        ftpFiles = fileList;

    }
}
