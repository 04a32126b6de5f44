/*
 * Shows the files of one local folder as a list or a three-column grid. The user can enter
 * subfolders and go back up to a root, open files, or pick up to ten files and pass them to a
 * share screen. Each reload goes through initAdapter: a single-thread executor reads the folder,
 * sortFile sorts it on the UI thread by name, date or type as set in the static HomeFragment
 * fields state and model, and the UI thread then refills filesBeanList with folders first.
 * Selection mode is the static pair selectState and selectFilesBean. Entering or leaving it
 * enables or grays the view and sort controls, and most menu actions end with
 * onBGARefreshLayoutBeginRefreshing, which clears the selection and lists the current folder
 * again. A Handler on the main looper dismisses the loading dialog on message 200, sent when a
 * load finishes, or on message 400, sent ten seconds after a load starts.
 */
package com.eltetia.dynaConnect.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingoogolapple.refreshlayout.BGAMoocStyleRefreshViewHolder;
import cn.bingoogolapple.refreshlayout.BGARefreshLayout;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.adapter.FileAdapter;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.ftp.FileManager;
import com.eltetia.dynaConnect.util.DateUtil;
import com.eltetia.dynaConnect.util.DeviceUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.github.promeg.pinyinhelper.Pinyin;
import com.google.gson.Gson;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * A pull-down on the refresh layout reaches onBGARefreshLayoutBeginRefreshing through the delegate
 * set in initView. Clicks on the toolbar and sort-menu views are dispatched by view id in onClick.
 */
public class FileDownloadActivity extends BaseActivity implements View.OnClickListener, BGARefreshLayout.BGARefreshLayoutDelegate {

    /**
     * Set in onCreate before super.onCreate runs, so it always refers to the newest instance of
     * this screen.
     */
    public static FileDownloadActivity fileDownloadActivity;
    public static CountDownTimer countDownTimer;
    /**
     * Top folder of the current source: Config.DOWNLOAD_PATH when HomeFragment.isDownFile is true,
     * otherwise Config.directory. back() finishes the screen instead of climbing above it.
     */
    private String rootPath;

    private TextView tv_download_or_local;
    public static TextView tv_app_down_file, tv_sd_file_manager, ll_sort_Select, ll_sort_Send, ll_sort_List, ll_sort_Thumbnail, ll_sort_Descending, ll_sort_Ascending, ll_sort_name, ll_sort_time, ll_sort_type;
    /**
     * Backing list of mFileListAdapter, with directories first. It is cleared and refilled only on
     * the UI thread, and the positions in item clicks index into it.
     */
    private ArrayList<FilesBean> filesBeanList = new ArrayList<>();
    /**
     * Scratch list of the "/"-separated segments of folderPath. back() and the load worker in
     * initAdapter rebuild it on each call, so it keeps nothing between calls.
     */
    private ArrayList<String> folderPathList = new ArrayList<>();
    private FileAdapter mFileListAdapter;
    public static LinearLayout ll_list_type, ll_list_order;
    private LinearLayout download_home_back, Ascending_Descending_total;
    private BGARefreshLayout mRefreshLayout;
    public static ImageView iv_list_Thumbnail, iv_list_order, iv_order_order;
    public ImageView iv_select_mode, iv_send_file_pc;
    private ImageView about_tv_sort, file_change_select;

    public static LinearLayout ll_sort_Send_all, ll_sort_List_all, ll_sort_Thumbnail_all, ll_sort_name_all, ll_sort_time_all, ll_sort_type_all, ll_sort_Descending_all, ll_sort_Ascending_all;
    private LinearLayout ll_sort_Select_all;
    public static LinearLayout ll_list_Thumbnail;
    private RecyclerView mFileListRV;
    private LinearLayout ll_list_Thumbnail_Thumbnail, ll_select_mode, ll_date_order, ll_type_order, ll_download_menu_up, ll_list_Thumbnail_up, ll_sort, ll_lsit_list, ll_list_order_up, ll_name_order;
    public LinearLayout ll_send_to_pc;
    private LinearLayout file_change, ll_list_type_up, ll_sort_size_all;
    private TextView ll_sort_size, tv_click;
    private ImageView hit_circle_Ascending, hit_circle_Descending, hit_circle_List, hit_circle_Thumbnail, hit_circle_name, hit_circle_time, hit_circle_type;
    /**
     * 0 is normal browsing and 1 is selection mode. Item clicks, back(), sortFile's icon choice
     * and sortInit's label all branch on it. Because it is static, it outlives this instance.
     */
    static public int selectState;
    /**
     * Files picked in selection mode, capped at ten because the add is refused once ten are held.
     * sendFileToPc reads it. back(), the select toggles and every pull refresh clear it.
     */
    static public ArrayList<FilesBean> selectFilesBean = new ArrayList<>();
    public static boolean fileUpdate = true, keycode_back;
    private RelativeLayout file_rl_none;
    private AlertDialog alertDialog;
    /**
     * Absolute path of the folder on screen. initAdapter lists it, a directory tap replaces it
     * with that directory's path, back() trims its last segment, and setRootPath resets it to
     * rootPath.
     */
    private String folderPath;
    private boolean isFirstError = true;
    private boolean isCleanUpLoadFile = true;
    /**
     * Mirror of HomeFragment.model, updated together with it by each click that changes the sort
     * order.
     */
    private int lastmodel = 0;

    private TextView fd_storage;
    /**
     * Created by the first load and then reused, so folder loads run one at a time in the order
     * they were requested. onDestroy shuts it down.
     */
    private ExecutorService fileDownloadThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Published before super.onCreate, so the static field is already set while the base class
        // initializes.
        fileDownloadActivity = this;
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_file_download);
        initData();
        initView();
        // setRootPath must run before initEvent, because initEvent ends with
        // initAdapter(folderPath) and folderPath is set here. initView must come before both,
        // because both use the views it looks up.
        setRootPath();
        initEvent();
        sortInit();
    }

    private void initData() {
        rootPath = Config.DOWNLOAD_PATH;
        // A leading slash yields an empty first segment, so "/a/b" splits into ["", "a", "b"] and
        // gives 3. setRootPath recomputes this value for the source that is actually chosen.
        rootLength = rootPath.split("/").length;
        Logs.d("rootLength: " + rootLength);
        // Starts in step with the shared sort order chosen elsewhere.
        lastmodel = HomeFragment.model;
    }

    private void initView() {
        fd_storage = findViewById(R.id.fd_storage);
        mRefreshLayout = findViewById(R.id.refreshLayout);
        // The refresh header only plays an animation. onBGARefreshLayoutBeginRefreshing ends it at
        // once, and the loading dialog shows the real wait.
        mRefreshLayout.setDelegate(this);
        BGAMoocStyleRefreshViewHolder moocStyleRefreshViewHolder = new BGAMoocStyleRefreshViewHolder(this, true);
        moocStyleRefreshViewHolder.setOriginalImage(R.mipmap.eltetia_loading);
        moocStyleRefreshViewHolder.setUltimateColor(R.color.white);
        mRefreshLayout.setRefreshViewHolder(moocStyleRefreshViewHolder);
        file_rl_none = findViewById(R.id.file_rl_none);

        ll_sort = findViewById(R.id.ll_sort);
        file_change = findViewById(R.id.file_change);
        download_home_back = findViewById(R.id.download_home_back);
        tv_download_or_local = findViewById(R.id.tv_download_or_local);
        ll_sort_Select = findViewById(R.id.ll_sort_Select);
        iv_send_file_pc = findViewById(R.id.iv_send_file_pc);
        file_change_select = findViewById(R.id.file_change_select);

        hit_circle_Ascending = findViewById(R.id.hit_circle_Ascending);
        hit_circle_Descending = findViewById(R.id.hit_circle_Descending);
        hit_circle_name = findViewById(R.id.hit_circle_name);
        hit_circle_type = findViewById(R.id.hit_circle_type);
        hit_circle_time = findViewById(R.id.hit_circle_time);
        hit_circle_List = findViewById(R.id.hit_circle_List);
        hit_circle_Thumbnail = findViewById(R.id.hit_circle_Thumbnail);

        iv_list_Thumbnail = findViewById(R.id.iv_list_Thumbnail);
        iv_order_order = findViewById(R.id.iv_order_order);
        iv_list_order = findViewById(R.id.iv_list_order);
        iv_select_mode = findViewById(R.id.iv_select_mode);

        Ascending_Descending_total = findViewById(R.id.Ascending_Descending_total);
        ll_sort_Ascending_all = findViewById(R.id.ll_sort_Ascending_all);
        ll_sort_Descending_all = findViewById(R.id.ll_sort_Descending_all);
        ll_sort_Send_all = findViewById(R.id.ll_sort_Send_all);
        // Send starts disabled and only becomes clickable once something is selected while Wi-Fi
        // is connected.
        ll_sort_Send_all.setClickable(false);
        ll_sort_List_all = findViewById(R.id.ll_sort_List_all);
        ll_sort_Thumbnail_all = findViewById(R.id.ll_sort_Thumbnail_all);
        ll_sort_name_all = findViewById(R.id.ll_sort_name_all);
        ll_sort_time_all = findViewById(R.id.ll_sort_time_all);
        ll_sort_type_all = findViewById(R.id.ll_sort_type_all);
        home_download_return = findViewById(R.id.home_download_return);
        ll_sort_Select_all = findViewById(R.id.ll_sort_Select_all);
        ll_lsit_list = findViewById(R.id.ll_lsit_list);
        ll_list_Thumbnail_Thumbnail = findViewById(R.id.ll_list_Thumbnail_Thumbnail);
        ll_download_menu_up = findViewById(R.id.ll_download_menu_up);
        ll_list_Thumbnail_up = findViewById(R.id.ll_list_Thumbnail_up);
        ll_list_Thumbnail = findViewById(R.id.ll_list_Thumbnail);
        ll_list_type = findViewById(R.id.ll_list_type);
        ll_list_type_up = findViewById(R.id.ll_list_type_up);
        ll_list_order = findViewById(R.id.ll_list_order);
        ll_list_type_up = findViewById(R.id.ll_list_type_up);
        ll_select_mode = findViewById(R.id.ll_select_mode);
        ll_send_to_pc = findViewById(R.id.ll_send_to_pc);
        ll_send_to_pc.setClickable(false);
        ll_name_order = findViewById(R.id.ll_name_order);
        ll_date_order = findViewById(R.id.ll_date_order);
        ll_type_order = findViewById(R.id.ll_type_order);
        tv_sd_file_manager = findViewById(R.id.tv_sd_file_manager);
        tv_app_down_file = findViewById(R.id.tv_app_down_file);

        ll_sort_Send = findViewById(R.id.ll_sort_Send);
        // Gray text marks Send as unavailable until the first selection.
        ll_sort_Send.setTextColor(Color.parseColor("#A9A9A9"));
        ll_sort_List = findViewById(R.id.ll_sort_List);
        ll_sort_Thumbnail = findViewById(R.id.ll_sort_Thumbnail);
        ll_sort_Descending = findViewById(R.id.ll_sort_Descending);
        ll_sort_Ascending = findViewById(R.id.ll_sort_Ascending);
        ll_sort_name = findViewById(R.id.ll_sort_name);
        ll_sort_time = findViewById(R.id.ll_sort_time);
        ll_sort_type = findViewById(R.id.ll_sort_type);

        about_tv_sort = findViewById(R.id.about_tv_sort);
        tv_click = findViewById(R.id.tv_click);
        // Each touch closes the first open overlay in this order: sort menu, view-mode popup,
        // sort-type popup, source switcher. The touch is consumed only when an overlay was closed;
        // with none open it goes on to tv_click's normal handling.
        tv_click.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (ll_sort.getVisibility() == View.VISIBLE) {
                    ll_sort.setVisibility(View.INVISIBLE);
                    return true;
                }
                if (ll_list_Thumbnail_up.getVisibility() == View.VISIBLE) {
                    ll_list_Thumbnail_up.setVisibility(View.INVISIBLE);
                    return true;
                }
                if (ll_list_type_up.getVisibility() == View.VISIBLE) {
                    ll_list_type_up.setVisibility(View.INVISIBLE);
                    return true;
                }
                if (file_change.getVisibility() == View.VISIBLE) {
                    file_change.setVisibility(View.INVISIBLE);
                    return true;
                }
                return false;
            }
        });

    }

    /**
     * Number of "/"-separated segments of rootPath. back() stops climbing at this count, and
     * initAdapter starts the displayed relative path at this index.
     */
    private int rootLength;

    /**
     * Returns the view, sort and source controls to normal mode: clickable, black text and normal
     * icons. It then empties the selection. Every pull refresh runs it.
     */
    private void refreshSelect() {
        ll_sort_List_all.setClickable(true);
        ll_sort_Thumbnail_all.setClickable(true);
        ll_sort_name_all.setClickable(true);
        ll_sort_time_all.setClickable(true);
        ll_sort_type_all.setClickable(true);
        ll_sort_Descending_all.setClickable(true);
        ll_sort_Ascending_all.setClickable(true);
        ll_list_Thumbnail.setClickable(true);
        ll_list_type.setClickable(true);
        ll_list_order.setClickable(true);
        tv_app_down_file.setClickable(true);
        tv_sd_file_manager.setClickable(true);
        iv_list_order.setImageResource(R.mipmap.order_order);

        // The view-mode icon follows HomeFragment.isTable: 1 shows the thumbnail icon, any other
        // value shows the list icon.
        if (1 == HomeFragment.isTable) {
            iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail);
        } else {
            iv_list_Thumbnail.setImageResource(R.mipmap.list_list);
        }

        if (HomeFragment.state == 0) {
            iv_order_order.setImageResource(R.mipmap.name_name);
        } else if (1 == HomeFragment.state) {
            iv_order_order.setImageResource(R.mipmap.date_date);
        } else if (2 == HomeFragment.state) {
            iv_order_order.setImageResource(R.mipmap.type_type);
            ll_list_order.setClickable(false);
            iv_list_order.setImageResource(R.mipmap.order_order_off);
        }
        ll_sort_List.setTextColor(Color.parseColor("#000000"));
        ll_sort_Thumbnail.setTextColor(Color.parseColor("#000000"));
        ll_sort_name.setTextColor(Color.parseColor("#000000"));
        ll_sort_time.setTextColor(Color.parseColor("#000000"));
        ll_sort_type.setTextColor(Color.parseColor("#000000"));
        ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
        ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
        tv_sd_file_manager.setTextColor(Color.parseColor("#000000"));
        tv_app_down_file.setTextColor(Color.parseColor("#000000"));
        // Restores the menu entry's label to "select" and drops any picked files.
        ll_sort_Select.setText(R.string.menu_select);
        selectFilesBean.clear();
    }


    /**
     * Runs on a pull-down and is also called directly by onClick after a sort, order, source or
     * send change, so that the current folder is listed again with the new settings.
     */
    @Override
    public void onBGARefreshLayoutBeginRefreshing(BGARefreshLayout refreshLayout) {

        Logs.d("onBGARefreshLayoutBeginRefreshing: 下划刷新");
        // The pull animation ends immediately; the reload below shows its own loading dialog
        // instead.
        mRefreshLayout.endRefreshing();
        mRefreshLayout.endLoadingMore();
        ll_sort_Select.setText(R.string.menu_select);
        selectFilesBean.clear();
        // Any reload started here also leaves selection mode.
        selectState = 0;
        refreshSelect();
        initAdapter(folderPath);

    }

    @Override
    public boolean onBGARefreshLayoutBeginLoadingMore(BGARefreshLayout refreshLayout) {
        // Returning false tells the layout that no load-more step starts, so paging is never used.
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed here. back() decides between leaving selection mode,
        // going up one folder and finishing.
        switch (keyCode) {

            case KeyEvent.KEYCODE_BACK:
                back();
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void back() {
        ll_sort.setVisibility(View.INVISIBLE);
        // In normal mode, back goes up one folder. In selection mode, it only leaves selection
        // mode and stays in the same folder.
        if (selectState == 0) {
            mFileListAdapter.notifyDataSetChanged();
            Logs.d("folderPath bank:" + folderPath);
            folderPathList.clear();
            // An empty folderPath leaves nothing to go up from, so the screen closes.
            if (TextUtils.isEmpty(folderPath)) {
                finish();
            } else {
                // Java's split drops trailing empty strings, so "/a/b/c" and "/a/b/c/" both give
                // ["", "a", "b", "c"].
                String[] split = folderPath.split("/");
                for (int i = 0; i < split.length; i++) {
                    folderPathList.add(split[i]);
                }
                Logs.d("rootLength:" + rootLength);
                Logs.d("folderPathList.size:" + folderPathList.size());

                StringBuffer stringBuffer = new StringBuffer();
                // Joins every segment except the last, each followed by "/": ["", "a", "b", "c"]
                // becomes "/a/b/", the parent of "/a/b/c".
                for (int i = 0; i < folderPathList.size() - 1; i++) {
                    Logs.d("folderPath:" + folderPathList.get(i));
                    stringBuffer.append(folderPathList.get(i) + "/");

                }
                String backPath = stringBuffer.toString();
                Logs.d("backPath:" + backPath);

                // With rootPath "/a/b" (rootLength 3), "/a/b/c" has 4 segments, so the screen
                // moves to "/a/b/". At "/a/b" itself the count is 3, which is not more than 3, so
                // the screen finishes instead of climbing above the root.
                if (folderPathList.size() > rootLength) {
                    folderPath = backPath;
                    initAdapter(backPath);
                } else {
                    finish();
                }
            }
        } else {
            // Leaving selection mode drops the selection, re-enables the view and sort controls,
            // and reloads the same folder.
            ll_sort_Select.setText(R.string.menu_select);
            selectFilesBean.clear();
            selectState = 0;

            ll_sort_Send_all.setClickable(false);
            ll_sort_List_all.setClickable(true);
            ll_sort_Thumbnail_all.setClickable(true);
            ll_sort_name_all.setClickable(true);
            ll_sort_time_all.setClickable(true);
            ll_sort_type_all.setClickable(true);
            ll_sort_Descending_all.setClickable(true);
            ll_sort_Ascending_all.setClickable(true);
            ll_list_Thumbnail.setClickable(true);
            ll_list_type.setClickable(true);
            ll_list_order.setClickable(true);
            tv_app_down_file.setClickable(true);
            tv_sd_file_manager.setClickable(true);

            if (1 == HomeFragment.isTable) {
                iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail);
            } else {
                iv_list_Thumbnail.setImageResource(R.mipmap.list_list);
            }
            // The sort-key icon follows HomeFragment.state: 0 is name, 1 is date, 2 is type. With
            // type sort the order icon shows its off image.
            if (HomeFragment.state == 0) {
                iv_order_order.setImageResource(R.mipmap.name_name);
                iv_list_order.setImageResource(R.mipmap.order_order);
            } else if (1 == HomeFragment.state) {
                iv_order_order.setImageResource(R.mipmap.date_date);
                iv_list_order.setImageResource(R.mipmap.order_order);
            } else if (2 == HomeFragment.state) {
                iv_order_order.setImageResource(R.mipmap.type_type);
                iv_list_order.setImageResource(R.mipmap.order_order_off);
            }

            // Send goes back to gray because the selection was just emptied.
            ll_sort_Send.setTextColor(Color.parseColor("#9A9A9A"));
            ll_sort_List.setTextColor(Color.parseColor("#000000"));
            ll_sort_Thumbnail.setTextColor(Color.parseColor("#000000"));
            ll_sort_name.setTextColor(Color.parseColor("#000000"));
            ll_sort_time.setTextColor(Color.parseColor("#000000"));
            ll_sort_type.setTextColor(Color.parseColor("#000000"));
            ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
            ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
            tv_app_down_file.setTextColor(Color.parseColor("#000000"));
            tv_sd_file_manager.setTextColor(Color.parseColor("#000000"));
            // The reload redraws the items without selection marks, and sortFile sets the sort-key
            // icon back from its off variant.
            initAdapter(folderPath);
        }
    }

    private static final float MAX_SCROLL_SPEED = 100f;
    private static final float SCROLL_FRICTION = 0.5f;

    /**
     * Reads one directory level into FilesBeans, recording the directory flag, absolute path,
     * last-modified milliseconds, name and byte length. listFiles returns null when the path is
     * not a readable directory, and that case yields an empty list. Entries come in whatever order
     * the file system returns them, so callers sort them afterwards.
     */
    private ArrayList<FilesBean> getFileList(String dirPath) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        ArrayList<FilesBean> dirList = new ArrayList<>();

        if (files == null) {
            Logs.d("onCreate: 空目錄");
            return dirList;
        }
        for (File file : files) {
            FilesBean fb = new FilesBean();
            fb.setDir(file.isDirectory());
            fb.setPath(file.getAbsolutePath());
            fb.setModifiedTime(file.lastModified());
            fb.setName(file.getName());
            fb.setSize(file.length());
            dirList.add(fb);
        }
        return dirList;
    }

    /**
     * Work buffer for a load. getFileList fills it, sortFile sorts it or has it replaced, and
     * initAdapter then splits it into folders and files. The adapter never holds this list
     * directly.
     */
    private ArrayList<FilesBean> beanList;

    // 根据名字排列：汉字、字母数字、日文/全角、其他字符依次排列
    private void orderByName(ArrayList<FilesBean> filesBeans) {
        // Compares names by a key built from the upper-cased name: Chinese characters become
        // pinyin through Pinyin.toPinyin, and a one-character prefix ranks the group that the
        // name's first character falls into.
        Collections.sort(filesBeans, new Comparator<FilesBean>() {
            @Override
            public int compare(FilesBean thisFile, FilesBean otherFile) {
                String thisName = thisFile.getName().toUpperCase();// 将名字都设为大写
                String otherName = otherFile.getName().toUpperCase();
                // An empty name becomes "~", so charAt(0) below always has a character to read;
                // such names then sort with the "other characters" group.
                if (thisName.length() < 1) thisName = "~" + thisName;
                if (otherName.length() < 1) otherName = "~" + otherName;
                boolean zh1_IsChinese = Pinyin.isChinese(thisName.charAt(0));//判断是否汉字
                boolean zh2_IsChinese = Pinyin.isChinese(otherName.charAt(0));
                String zh1 = Pinyin.toPinyin(thisName, "");// 汉字转为无分隔的拼音
                String zh2 = Pinyin.toPinyin(otherName, "");
                char thisZiMu = zh1.toCharArray()[0];//字符串转数组
                char otherZiMu = zh2.toCharArray()[0];
                // The prefixes rank by code point: '{' 123 < '|' 124 < '}' 125 < '~' 126. Names
                // whose converted first character is a digit or Latin letter therefore come first,
                // names starting with a Chinese character next, then names starting in the ranges
                // 0x3000–0x30FF, 0xFF00–0xFFEF or 0x4E00–0x9FAF, and everything else last.
                if (zh1_IsChinese) {//汉字
                    thisName = "|" + zh1;
                } else if ((thisZiMu > 47 && thisZiMu < 58) || (thisZiMu > 64 && thisZiMu < 91) || (thisZiMu > 96 && thisZiMu < 123)) {// 数字和字母
                    thisName = "{" + zh1;
                } else if (
                        (thisZiMu >= 0x3000 && thisZiMu <= 0x30ff) ||
                                (thisZiMu >= 0xFF00 && thisZiMu <= 0xFFEF) ||
                                (thisZiMu >= 0x4E00 && thisZiMu <= 0x9FAF)) {
                    thisName = "}" + zh1;
                } else {// 其他字符排在最后
                    thisName = "~" + zh1;
                }

                if (zh2_IsChinese) {
                    otherName = "|" + zh2;
                } else if ((otherZiMu > 47 && otherZiMu < 58) || (otherZiMu > 64 && otherZiMu < 91) || (otherZiMu > 96 && otherZiMu < 123)) {
                    otherName = "{" + zh2;
                } else if ((otherZiMu >= 0x3000 && otherZiMu <= 0x30ff) ||
                        (otherZiMu >= 0xFF00 && otherZiMu <= 0xFFEF) ||
                        (otherZiMu >= 0x4E00 && otherZiMu <= 0x9FAF)) {
                    otherName = "}" + zh2;
                } else {
                    otherName = "~" + zh2;
                }

                int thisLength = thisName.length();
                int otherLength = otherName.length();
                int min = Math.min(thisLength, otherLength);
                char thisChar;
                char otherChar;

                // Walks both keys in step. The first position whose characters still differ after
                // upper-casing decides: "{A.TXT" sorts before "{B.TXT" because 'A' − 'B' = −1.
                for (int i = 0; i < min; i++) {
                    thisChar = thisName.charAt(i);
                    otherChar = otherName.charAt(i);
                    if (thisChar != otherChar) {
                        thisChar = Character.toUpperCase(thisChar);
                        otherChar = Character.toUpperCase(otherChar);
                        if (thisChar != otherChar) {
                            return thisChar - otherChar;
                        }
                    }
                }
                // When one key is a prefix of the other, the shorter key comes first: "{AB"
                // against "{ABC" returns 3 − 4 = −1.
                return thisLength - otherLength;

            }
        });
    }

    /**
     * Sorts by name with a Collator for the UI language: Japanese for "ja", Chinese for "zh",
     * English otherwise. model 0 compares (this, other) for ascending order, and any other value
     * swaps the arguments for descending order. The list sorted is the field beanList; sortFile
     * passes that same list as the argument.
     */
    private void orderByName2(ArrayList<FilesBean> filesBeanList, int model) {

        Collections.sort(beanList, new Comparator<FilesBean>() {
            @Override
            public boolean equals(Object obj) {
                return true;
            }

            @Override
            public int compare(FilesBean thisFile, FilesBean otherFile) {
                String thisName = thisFile.getName();
                String otherName = otherFile.getName();
                // The language is read from the current configuration on every comparison, so the
                // collation follows the locale active at sorting time.
                String language = FileDownloadActivity.this.getResources().getConfiguration().locale.getLanguage();
                if (language.equals("ja")) {
                    if (model == 0) {
                        return Collator.getInstance(Locale.JAPANESE).compare(thisName, otherName);
                    } else {
                        return Collator.getInstance(Locale.JAPANESE).compare(otherName, thisName);
                    }
                } else if (language.equals("zh")) {
                    if (model == 0) {
                        return Collator.getInstance(Locale.CHINESE).compare(thisName, otherName);
                    } else {
                        return Collator.getInstance(Locale.CHINESE).compare(otherName, thisName);
                    }
                } else {
                    if (model == 0) {
                        return Collator.getInstance(Locale.ENGLISH).compare(thisName, otherName);
                    } else {
                        return Collator.getInstance(Locale.ENGLISH).compare(otherName, thisName);
                    }
                }

            }
        });
    }


    /**
     * Orders entries by last-modified time: model 0 puts the oldest first, and any other value
     * puts the newest first. The long difference is mapped to −1, 0 or 1 instead of being cast to
     * int, so gaps wider than the int range keep their sign.
     */
    private void orderByDate(ArrayList<FilesBean> filesBeanList, int model) {
        Collections.sort(filesBeanList, new Comparator<FilesBean>() {
            @Override
            public boolean equals(Object obj) {
                return true;
            }

            @Override
            public int compare(FilesBean fb1, FilesBean fb2) {
                // For example, times 1000 and 3000 give l = −2000. model 0 then returns −1 and the
                // older fb1 goes first; model 1 returns 1 and fb1 goes after.
                long l = fb1.getModifiedTime() - fb2.getModifiedTime();

                if (model == 0) {
                    if (l > 0)
                        return 1;
                    else if (l == 0)
                        return 0;
                    else
                        return -1;
                } else {
                    if (l > 0)
                        return -1;
                    else if (l == 0)
                        return 0;
                    else
                        return 1;
                }
            }
        });
    }

    /**
     * Orders beanList ascending by name with a Collator for Locale.JAPAN. File sizes are not
     * compared.
     */
    private void orderByLength() {
        Collections.sort(beanList, new Comparator<FilesBean>() {

            @Override
            public boolean equals(Object obj) {
                return true;
            }

            @Override
            public int compare(FilesBean thisFile, FilesBean otherFile) {
                String thisName = thisFile.getName();
                String otherName = otherFile.getName();

                return Collator.getInstance(java.util.Locale.JAPAN).compare(thisName, otherName);
            }
        });
    }

    //普通文件根据文件类型排列
    private void orderByType(ArrayList<FilesBean> list) {

        // Builds the type order into a new list that replaces beanList. All folders come first,
        // newest first. Then come files with a dot in the name, grouped by upper-cased extension.
        // Files whose name has no dot come last, newest first. The list passed in is copied and
        // not reordered itself.
        ArrayList<FilesBean> mFiles = (ArrayList<FilesBean>) list.clone();  // 克隆了两遍
        ArrayList<FilesBean> mFiles2 = (ArrayList<FilesBean>) list.clone();

        ArrayList<FilesBean> onesDir = new ArrayList<>(list.size());// 目录
        ArrayList<FilesBean> ones = new ArrayList<>(list.size());// 没有扩展名的文件
        ArrayList<ArrayList<FilesBean>> typeDesList = new ArrayList<>(list.size());
        ArrayList<String> exList = new ArrayList<>(list.size());

        for (int i = 0; i < mFiles.size(); i++) {
            ArrayList<FilesBean> typeDesList2 = new ArrayList<>(list.size());
            String exName;
            FilesBean o = mFiles.get(i);
            String fileName = o.getName();

            // Folders go to onesDir and names without a dot go to ones. A file with a dot either
            // starts a new extension group or is skipped, because the scan of an earlier file
            // already put it in that group.
            if (o.isDir()) {
                onesDir.add(o);
            } else {
                if (fileName.contains(".")) {

                    // The extension is the text after the last dot, upper-cased: "a.tar.gz" gives
                    // "GZ", and "notes." gives an empty string.
                    exName = o.getName().substring(o.getName().lastIndexOf(".") + 1).toUpperCase();
                    if (exList.contains(exName)) continue;

                    typeDesList2.add(o); // 每个扩展名一组
                    exList.add(exName);

                    // Collects the later entries with the same extension, so "x.JPG" and "y.jpg"
                    // share one group, led by whichever appears first.
                    for (int j = i + 1; j < mFiles2.size(); j++) {
                        FilesBean o2 = mFiles2.get(j);
                        String next = o2.getName().substring(o2.getName().lastIndexOf(".") + 1).toUpperCase();
                        if (exName.equals(next)) {
                            typeDesList2.add(o2);
                        }
                    }
                } else
                    ones.add(o);

            }
            // Folders, the current group and the dot-less files are each put in newest-first order
            // (model 1).
            orderByDate(onesDir, 1);
            orderByDate(typeDesList2, 1);
            orderByDate(ones, 1);

            // A group list is added on every pass. It is empty for folders, dot-less files and
            // skipped entries, and empty groups add nothing when the groups are concatenated
            // below.
            typeDesList.add(typeDesList2);
        }

        ArrayList<FilesBean> sortedFiles = new ArrayList<>(list.size());
        for (int i = 0; i < typeDesList.size(); i++) {
            sortedFiles.addAll(typeDesList.get(i));
        }
        // orderByStr compares only extensions, and Collections.sort is stable, so files sharing an
        // extension keep their newest-first order from the group.
        orderByStr(sortedFiles);

        ArrayList<FilesBean> fileSum = new ArrayList<>(list.size());
        // Final order: folders, then files with an extension, then files without one.
        fileSum.addAll(onesDir);
        fileSum.addAll(sortedFiles);
        fileSum.addAll(ones);

        beanList = (ArrayList<FilesBean>) fileSum.clone();

    }


    /**
     * 根据文件扩展名（.XXX）来排序
     */
    private void orderByStr(ArrayList<FilesBean> typeDesList) {
        // Orders entries by upper-cased extension: the text after the last dot, or the whole name
        // when there is no dot. An extension starting with a Chinese character gets the prefix '{'
        // (123). One starting with ASCII punctuation or any character above 'z' (122) gets '~'
        // (126). Letters and digits stay unprefixed. As a result, "DOC" and "PDF" sort before
        // Chinese-led extensions, which sort before symbol-led ones.
        Collections.sort(typeDesList, new Comparator<FilesBean>() {
            @Override
            public boolean equals(Object obj) {

                return true;
            }

            @Override
            public int compare(FilesBean fb1, FilesBean fb2) {

                String zh1 = fb1.getName().toUpperCase();
                String zh2 = fb2.getName().toUpperCase();

                String ext1 = zh1.substring(zh1.lastIndexOf(".") + 1);
                String ext2 = zh2.substring(zh2.lastIndexOf(".") + 1);
                // A name ending in a dot has an empty extension, which becomes "~". Because '~' is
                // above 122, the check below adds a second "~", which places such files after all
                // the others.
                if (ext1.length() < 1) ext1 = "~" + ext1;
                if (ext2.length() < 1) ext2 = "~" + ext2;
                boolean zh_IsChinese1 = Pinyin.isChinese(ext1.charAt(0));
                boolean zh_IsChinese2 = Pinyin.isChinese(ext2.charAt(0));

                ext1 = Pinyin.toPinyin(ext1, "");
                ext2 = Pinyin.toPinyin(ext2, "");

                char zh1_ZiMu = ext1.toCharArray()[0];//字符串转数组
                char zh2_ZiMu = ext2.toCharArray()[0];

                if (zh_IsChinese1) {
                    ext1 = "{" + ext1;
                } else if (zh1_ZiMu > 122 || (zh1_ZiMu > 32 && zh1_ZiMu < 48) || (zh1_ZiMu > 57 && zh1_ZiMu < 65) ||
                        (zh1_ZiMu > 90 && zh1_ZiMu < 97)) {
                    ext1 = "~" + ext1;
                }

                if (zh_IsChinese2) {
                    ext2 = "{" + ext2;
                } else if (zh2_ZiMu > 122 || (zh2_ZiMu > 32 && zh2_ZiMu < 48) || (zh2_ZiMu > 57 && zh2_ZiMu < 65) ||
                        (zh2_ZiMu > 90 && zh2_ZiMu < 97)) {
                    ext2 = "~" + ext2;
                }

                int l1 = ext1.length();//读取长度
                int l2 = ext2.length();
                int min = Math.min(l1, l2);
                char ch1;
                char ch2;

                // For example, "a.pdf" and "b.doc" give "PDF" and "DOC". The first characters
                // differ and 'P' − 'D' = 12, so the .doc file comes first. Equal extensions fall
                // through to the length check and return 0.
                for (int a = 0; a < min; a++) {
                    ch1 = ext1.charAt(a);//字符串某一位字符，目的转int比较
                    ch2 = ext2.charAt(a);
                    if (ch1 != ch2) {//不相同转大写再比较
                        ch1 = Character.toUpperCase(ch1);//字符变大写
                        ch2 = Character.toUpperCase(ch2);
                        if (ch1 != ch2) {
                            return ch1 - ch2;
                        }
                    }
                }
                return l1 - l2;
            }
        });
    }

    /**
     * A type order over the whole list that does not separate folders. Entries are grouped by
     * extension, compared case-insensitively (the whole name when there is no dot), and groups
     * keep the order in which their first entry appears. Later groups whose newGetType key equals
     * an earlier group's key are appended directly after that group. The result replaces beanList.
     */
    private void orderByType2(ArrayList<FilesBean> list) {
        ArrayList<FilesBean> mFiles = (ArrayList<FilesBean>) list.clone();  // 克隆了两遍
        ArrayList<FilesBean> mFiles2 = (ArrayList<FilesBean>) list.clone();

        ArrayList<ArrayList<FilesBean>> typeDesList = new ArrayList<>(list.size());
        ArrayList<String> exList = new ArrayList<>(list.size());

        for (int i = 0; i < mFiles.size(); i++) {
            ArrayList<FilesBean> typeDesList2 = new ArrayList<>(list.size());
            FilesBean o = mFiles.get(i);
            String name = o.getName();
            String exName = name.substring(name.lastIndexOf(".") + 1);

            typeDesList2.add(o);
            // Taking the group leader out of mFiles2 keeps it from matching itself in the scan
            // below.
            mFiles2.remove(o); // 已加入分组的文件不再参与后续比较

            for (int j = 0; j < mFiles2.size(); j++) {
                FilesBean o2 = mFiles2.get(j);
                String next = o2.getName().substring(o2.getName().lastIndexOf(".") + 1);
                if (exName.equalsIgnoreCase(next)) {
                    typeDesList2.add(o2);
                    Logs.d("add(o2):" + o2.getName());
                    // A matched entry also leaves mFiles, so the outer loop never starts a second
                    // group with it. j-- revisits the index that the removal shifted down.
                    mFiles.remove(o2);
                    mFiles2.remove(o2);
                    j--;
                }
            }
            Logs.d("desList start: " + typeDesList2);
            orderByName2(typeDesList2, 1);
            Logs.d("desList end: " + typeDesList2);
            typeDesList.add(typeDesList2);
            exList.add(o.newGetType(o));
        }

        ArrayList<FilesBean> fileSum = new ArrayList<>(list.size());
        ArrayList<String> exList2 = (ArrayList<String>) exList.clone();
        // Index i only moves past each group that is kept. Groups merged into it are removed from
        // exList, exList2 and typeDesList at the same index, which keeps the three lists aligned.
        for (int i = 0; i < exList.size(); ) {
            String ex = exList.get(i);
            ArrayList<FilesBean> arr = typeDesList.get(i);

            fileSum.addAll(arr);

            i++;

            // 合并后面同类型的分组
            for (int j = i; j < exList2.size(); j++) {
                String onceEx = exList2.get(j);
                ArrayList<FilesBean> arrFile = typeDesList.get(j);
                if (onceEx.equals(ex)) {

                    fileSum.addAll(arrFile);

                    exList.remove(j);
                    exList2.remove(j);
                    typeDesList.remove(j);
                    j--;
                }
            }

        }

        beanList = (ArrayList<FilesBean>) fileSum.clone();

    }

    /**
     * Unregisters the broadcast receiver and stops the load executor. shutdown lets a load that is
     * already queued run to its end but accepts no new ones.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }
        if (fileDownloadThread != null) {
            fileDownloadThread.shutdown();
        }

    }

    /**
     * 处理事件
     */
    private void initEvent() {
        // Registers the receiver, sets the list's layout manager, and installs the adapter with
        // its click handlers, then starts the first load of folderPath. The adapter receives
        // filesBeanList itself, so later clear/addAll calls followed by notifyDataSetChanged
        // update what is shown.
        IntentFilter filter = new IntentFilter("com.eltetia.dynaConnect.server.broadcast");
        DeviceUtil.registerReceiver(this.getBaseContext(), messageReceiver, filter);
        mFileListRV = findViewById(R.id.file_list_rv);
        mFileListRV.setScrollbarFadingEnabled(true);

        // isTable 0 gives a vertical list; any other value gives a three-column grid.
        if (HomeFragment.isTable == 0) {
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(RecyclerView.VERTICAL);
            mFileListRV.setLayoutManager(manager);
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            mFileListRV.setLayoutManager(gridLayoutManager);
        }

        // 初始化 adapter
        mFileListAdapter = new FileAdapter(this, filesBeanList);
        mFileListRV.setAdapter(mFileListAdapter);


        // 为 RecyclerView 列表项点击事件
        mFileListAdapter.setOnItemClickListener(new FileAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, boolean isSelected) {
                // position indexes filesBeanList, the list the adapter shows.
                FilesBean fb = filesBeanList.get(position);
                // In normal mode, a tapped folder is entered and a tapped file is opened.
                if (selectState == 0) {
                    ll_sort_Select.setText(R.string.menu_select);
                    if (fb.isDir()) {
                        folderPath = fb.getPath();
                        Logs.d("itemPath:" + folderPath);
                        initAdapter(folderPath);
                    } else {
                        //打开文件
                        String name = fb.getName();
                        boolean flag = false;
                        // The path is stored in Config.LocalPath before the checks below, so it is
                        // set even when opening is refused.
                        Config.LocalPath = fb.getPath();
                        // Opening is refused with a toast while a download entry with the same
                        // name has state 1, or when the name equals
                        // FileAdapter.cmdDownloadFileName.
                        if (DynaApp.downFileViewBeanList != null) {
                            for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                                if (name.equals(DynaApp.downFileViewBeanList.get(i).getName()) && DynaApp.downFileViewBeanList.get(i).getState() == 1) {
                                    flag = true;
                                }
                            }
                        }
                        if (name.equals(FileAdapter.cmdDownloadFileName)) {
                            flag = true;
                        }
                        if (flag) {
                            Toast.makeText(FileDownloadActivity.this, getString(R.string.file_download), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Logs.d("onItemClick: gson :" + new Gson().toJson(fb));
                        openFile(new File(fb.getPath()));
                    }
                } else {
                    // In selection mode, isSelected tells whether the tap selected or deselected
                    // the item.
                    ll_sort_Select.setText(R.string.menu_select_cancel);
                    if (isSelected) {
                        // The size check runs before the add, so a tap with ten files already
                        // chosen shows the limit toast and the selection stays at ten.
                        if (selectFilesBean.size() > 9) {
                            MyLongToast(getString(R.string.share_error_limit_file));
                        } else {
                            selectFilesBean.add(fb);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Send turns on only when something is chosen and DynaApp reports
                                // Wi-Fi as connected; otherwise the send controls keep their
                                // previous state.
                                if (selectFilesBean.size() > 0 && DynaApp.getApp().isWifiConnect()) {
                                    iv_send_file_pc.setImageResource(R.mipmap.icon_send_file_pc_on);
                                    ll_send_to_pc.setClickable(true);
                                    ll_sort_Send_all.setClickable(true);
                                    ll_sort_Send.setTextColor(Color.parseColor("#000000"));
                                    mFileListAdapter.notifyDataSetChanged();
                                }
                            }
                        });

                    } else {
                        // Deselecting removes the entry by FilesBean equality. The send controls
                        // turn gray once nothing is left.
                        selectFilesBean.remove(fb);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (selectFilesBean.isEmpty()) {
                                    iv_send_file_pc.setImageResource(R.mipmap.icon_send_file_pc);
                                    ll_send_to_pc.setClickable(false);
                                    ll_sort_Send_all.setClickable(false);
                                    ll_sort_Send.setTextColor(Color.parseColor("#A9A9A9"));
                                }
                                FileDownloadActivity.this.mFileListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    // Item marks are redrawn after both the select and the deselect branch.
                    FileDownloadActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileDownloadActivity.this.mFileListAdapter.notifyDataSetChanged();
                        }
                    });


                }


            }
        });

        // The adapter's addClick callback refreshes the send controls through sizeChanged.
        mFileListAdapter.setAddClickListener(new FileAdapter.addClickListener() {


            @Override
            public void addClick() {
                sizeChanged();
            }
        });
        // First load of the screen. folderPath was already set by setRootPath in onCreate.
        initAdapter(folderPath);

    }

    /**
     * 处理事件
     */
    private void initEventList() {
        // Rebuilds the layout manager and adapter for the current isTable after a switch between
        // list and thumbnail. Its click handling matches initEvent, except that Config.LocalPath
        // is not stored. No reload happens here: the new adapter shows the existing filesBeanList
        // as it stands.
        IntentFilter filter = new IntentFilter("com.eltetia.dynaConnect.server.broadcast");
        DeviceUtil.registerReceiver(this.getBaseContext(), messageReceiver, filter);
        mFileListRV = findViewById(R.id.file_list_rv);
        mFileListRV.setScrollbarFadingEnabled(true);

        if (HomeFragment.isTable == 0) {
            LinearLayoutManager manager = new LinearLayoutManager(this);
            manager.setOrientation(RecyclerView.VERTICAL);
            mFileListRV.setLayoutManager(manager);
        } else {
            GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 3);
            mFileListRV.setLayoutManager(gridLayoutManager);
        }

        // 初始化 adapter
        mFileListAdapter = new FileAdapter(this, filesBeanList);
        mFileListRV.setAdapter(mFileListAdapter);


        // 为 RecyclerView 列表项点击事件
        mFileListAdapter.setOnItemClickListener(new FileAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, boolean isSelected) {
                FilesBean fb = filesBeanList.get(position);
                if (selectState == 0) {
                    ll_sort_Select.setText(R.string.menu_select);
                    if (fb.isDir()) {
                        folderPath = fb.getPath();
                        Logs.d("itemPath:" + folderPath);
                        initAdapter(folderPath);
                    } else {
                        //打开文件
                        String name = fb.getName();
                        boolean flag = false;
                        if (DynaApp.downFileViewBeanList != null) {
                            for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                                if (name.equals(DynaApp.downFileViewBeanList.get(i).getName()) && DynaApp.downFileViewBeanList.get(i).getState() == 1) {
                                    flag = true;
                                }
                            }
                        }
                        if (name.equals(FileAdapter.cmdDownloadFileName)) {
                            flag = true;
                        }
                        if (flag) {
                            Toast.makeText(FileDownloadActivity.this, getString(R.string.file_download), Toast.LENGTH_SHORT).show();
                            return;
                        }

                        Logs.d("onItemClick: gson :" + new Gson().toJson(fb));
                        openFile(new File(fb.getPath()));
                    }
                } else {
                    ll_sort_Select.setText(R.string.menu_select_cancel);
                    if (isSelected) {
                        if (selectFilesBean.size() > 9) {
                            MyLongToast(getString(R.string.share_error_limit_file));
                        } else {
                            selectFilesBean.add(fb);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (selectFilesBean.size() > 0 && DynaApp.getApp().isWifiConnect()) {
                                    iv_send_file_pc.setImageResource(R.mipmap.icon_send_file_pc_on);
                                    ll_send_to_pc.setClickable(true);
                                    ll_sort_Send_all.setClickable(true);
                                    ll_sort_Send.setTextColor(Color.parseColor("#000000"));
                                    mFileListAdapter.notifyDataSetChanged();
                                }
                            }
                        });

                    } else {
                        selectFilesBean.remove(fb);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (selectFilesBean.isEmpty()) {
                                    iv_send_file_pc.setImageResource(R.mipmap.icon_send_file_pc);
                                    ll_send_to_pc.setClickable(false);
                                    ll_sort_Send_all.setClickable(false);
                                    ll_sort_Send.setTextColor(Color.parseColor("#A9A9A9"));
                                }
                                FileDownloadActivity.this.mFileListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    FileDownloadActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            FileDownloadActivity.this.mFileListAdapter.notifyDataSetChanged();
                        }
                    });


                }


            }
        });

        mFileListAdapter.setAddClickListener(new FileAdapter.addClickListener() {


            @Override
            public void addClick() {
                sizeChanged();
            }
        });

    }

    /**
     * Orders files according to HomeFragment.state (0 name, 1 date, 2 type) and updates the key
     * markers and the key icon, using the off icons in selection mode. Sorting runs only when
     * model fits the key: 0 or 1 for name and date, 2 for type; in any other combination the
     * listFiles order stays. orderByType assigns a new list to beanList instead of sorting in
     * place, so callers must read the field again afterwards.
     */
    private void sortFile(ArrayList<FilesBean> files) {
        ll_list_type_up.setVisibility(View.INVISIBLE);
        switch (HomeFragment.state) {
            case 0: // 名称
                hit_circle_name.setVisibility(View.VISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.INVISIBLE);
                if (selectState == 0) {
                    iv_order_order.setImageResource(R.mipmap.name_name);
                } else {
                    iv_order_order.setImageResource(R.mipmap.name_name_off);
                }

                if (HomeFragment.model == 0 || HomeFragment.model == 1) {
                    orderByName2(files, HomeFragment.model);
                }

                break;
            case 1: // 日期
                hit_circle_name.setVisibility(View.INVISIBLE);
                hit_circle_time.setVisibility(View.VISIBLE);
                hit_circle_type.setVisibility(View.INVISIBLE);
                if (selectState == 0) {
                    iv_order_order.setImageResource(R.mipmap.date_date);
                } else {
                    iv_order_order.setImageResource(R.mipmap.date_date_off);
                }
                if (HomeFragment.model == 0 || HomeFragment.model == 1) {
                    orderByDate(files, HomeFragment.model);
                }
                break;
            case 2: // 类型
                hit_circle_name.setVisibility(View.INVISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.VISIBLE);

                // Type sort has a fixed order, so the ascending and descending menu items are
                // grayed and disabled.
                ll_sort_Descending_all.setClickable(false);
                ll_sort_Ascending_all.setClickable(false);
                ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));

                if (selectState == 0) {
                    iv_order_order.setImageResource(R.mipmap.type_type);
                } else {
                    iv_order_order.setImageResource(R.mipmap.type_type_off);
                }

                if (HomeFragment.model == 2) {
                    orderByType(files);
                }

                break;

            default:
                break;
        }
    }

    /**
     * Runs sortFile on the UI thread, since it also sets the sort controls, and waits for it.
     */
    private void sortFileOnUiThread() {
        FutureTask<Void> sorted = new FutureTask<>(() -> sortFile(beanList), null);
        runOnUiThread(sorted);
        try {
            // get() blocks the load worker until sortFile has finished on the UI thread. A failure
            // is only printed, and the load continues with beanList as it stands.
            sorted.get();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called through the adapter's addClick. Recomputes the send controls from the selection:
     * enabled when something is chosen and Wi-Fi is connected, grayed when the selection is empty,
     * and unchanged when files are chosen but Wi-Fi is off.
     */
    public void sizeChanged() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (selectFilesBean.size() > 0 && DynaApp.getApp().isWifiConnect()) {
                    iv_send_file_pc.setImageResource(R.mipmap.icon_send_file_pc_on);
                    ll_send_to_pc.setClickable(true);
                    ll_sort_Send_all.setClickable(true);
                    ll_sort_Send.setTextColor(Color.parseColor("#000000"));
                }
                if (selectFilesBean.isEmpty()) {
                    iv_send_file_pc.setImageResource(R.mipmap.icon_send_file_pc);
                    ll_send_to_pc.setClickable(false);
                    ll_sort_Send_all.setClickable(false);
                    ll_sort_Send.setTextColor(Color.parseColor("#A9A9A9"));
                }

                FileDownloadActivity.this.mFileListAdapter.notifyDataSetChanged();
            }
        });

    }

    private LinearLayout home_download_return;

    // 排序选择显示布局
    private void sortInit() {

        // Sets the menu markers from the static HomeFragment settings when the screen opens: the
        // source label, list or thumbnail mode, the sort order (model 2 disables the order
        // toggles) and the select label. It then clears any selection left from before.
        if (HomeFragment.isDownFile) {
            tv_download_or_local.setText(getString(R.string.phone_file));
        } else {
            tv_download_or_local.setText(getString(R.string.menu_file_manage_change));
        }

        switch (HomeFragment.isTable) {
            case 0: // 列表
                hit_circle_List.setVisibility(View.VISIBLE);
                hit_circle_Thumbnail.setVisibility(View.INVISIBLE);
                iv_list_Thumbnail.setImageResource(R.mipmap.list_list);
                ll_sort.setVisibility(View.INVISIBLE);
                break;
            case 1: // 缩略图
                hit_circle_List.setVisibility(View.INVISIBLE);
                hit_circle_Thumbnail.setVisibility(View.VISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);
                iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail);
                break;
            default:
                break;
        }
        switch (HomeFragment.model) {
            case 0: // 升序
                hit_circle_Ascending.setVisibility(View.VISIBLE);
                hit_circle_Descending.setVisibility(View.INVISIBLE);

                ll_sort_Ascending_all.setClickable(true);
                ll_sort_Descending_all.setClickable(true);
                iv_list_order.setImageResource(R.mipmap.order_order);
                ll_list_order.setClickable(true);

                break;
            case 1: // 降序
                hit_circle_Ascending.setVisibility(View.INVISIBLE);
                hit_circle_Descending.setVisibility(View.VISIBLE);

                ll_sort_Ascending_all.setClickable(true);
                ll_sort_Descending_all.setClickable(true);
                iv_list_order.setImageResource(R.mipmap.order_order);
                ll_list_order.setClickable(true);

                break;
            case 2:
                hit_circle_Ascending.setVisibility(View.INVISIBLE);
                hit_circle_Descending.setVisibility(View.INVISIBLE);
                ll_sort_Ascending_all.setClickable(false);
                ll_sort_Descending_all.setClickable(false);
                iv_list_order.setImageResource(R.mipmap.order_order_off);
                ll_list_order.setClickable(false);

                break;
            default:
                break;
        }
        switch (selectState) {
            case 0:
                ll_sort_Select.setText(R.string.menu_select);
                break;
            case 1:
                ll_sort_Select.setText(R.string.menu_select_cancel);
                break;
            default:
                break;
        }
        selectFilesBean.clear();
    }

    /**
     * Loads dirPath the same way initAdapter does, with three differences: it also calls
     * FileManager.getInstance on the worker, it shows only the source root in fd_storage, and it
     * fills filesBeanList and switches the empty view in a single UI step.
     */
    private void initAdapterHome(String dirPath) {
        showLoadingDialog();

        // If message 200 never arrives, message 400 dismisses the loading dialog after 10 000 ms.
        handler.sendEmptyMessageDelayed(400, 10000);

        if (fileDownloadThread == null) {
            fileDownloadThread = Executors.newSingleThreadExecutor();
        }
        fileDownloadThread.execute(() -> {
            if (beanList != null) beanList.clear();
            this.beanList = getFileList(dirPath);

            FileManager.getInstance(this.getBaseContext());

            sortFileOnUiThread();

            List<FilesBean> dirs = new ArrayList<>();
            List<FilesBean> file = new ArrayList<>();
            // dirs 仅文件夹，file 仅文件
            for (int i = 0; i < this.beanList.size(); i++) {
                FilesBean fb = this.beanList.get(i);
                if (fb.isDir())
                    dirs.add(fb);
                else
                    file.add(fb);
            }

            folderPathList.clear();

            // The displayed path is a fixed label for the download source, or Config.directory
            // plus "/".
            String showPath = HomeFragment.isDownFile ? "dynaConnectMate/download/" : Config.directory + "/";
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fd_storage.setText(showPath);
                    fd_storage.setVisibility(View.VISIBLE);
                }
            });

            Message message = new Message();
            message.what = 200;
            handler.sendMessage(message);
            //刷新适配器
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    filesBeanList.clear();
                    filesBeanList.addAll(dirs);
                    filesBeanList.addAll(file);
                    mFileListAdapter.notifyDataSetChanged();
                    if (filesBeanList.size() == 0) {
                        mFileListRV.setVisibility(View.GONE);
                        file_rl_none.setVisibility(View.VISIBLE);
                    } else {
                        mFileListRV.setVisibility(View.VISIBLE);
                        file_rl_none.setVisibility(View.GONE);
                    }
                }
            });
        });
    }

    /**
     * Reloads dirPath. On the worker the folder is read and sorted with the current settings, and
     * the UI thread then replaces filesBeanList with the result. When done, message 200 dismisses
     * the loading dialog and the list or the empty view is shown.
     */
    private void initAdapter(String dirPath) {
        showLoadingDialog();
        // With no selection, the send controls are grayed now, before the load starts. A non-empty
        // selection leaves them as they are.
        if (selectFilesBean.isEmpty()) {
            iv_send_file_pc.setImageResource(R.mipmap.icon_send_file_pc);
            ll_send_to_pc.setClickable(false);
            ll_sort_Send_all.setClickable(false);
            ll_sort_Send.setTextColor(Color.parseColor("#A9A9A9"));
        }

        // If message 200 never arrives, message 400 dismisses the loading dialog after 10 000 ms.
        handler.sendEmptyMessageDelayed(400, 10000);

        // The single-thread executor is created lazily, so overlapping load requests queue up and
        // run one after another.
        if (fileDownloadThread == null) {
            fileDownloadThread = Executors.newSingleThreadExecutor();
        }
        Logs.d("clear:");
        fileDownloadThread.execute(() -> {
            // Clearing empties only the previous work buffer. filesBeanList was filled from
            // separate lists, so the screen keeps its items until the UI step below replaces them.
            if (beanList != null) beanList.clear();
            this.beanList = getFileList(dirPath);

            // Blocks this worker until the sort has run on the UI thread. beanList is read again
            // afterwards because type sort replaces the list.
            sortFileOnUiThread();


            List<FilesBean> dirs = new ArrayList<>();
            List<FilesBean> file = new ArrayList<>();
            // dirs 仅文件夹，file 仅文件
            for (int i = 0; i < this.beanList.size(); i++) {
                FilesBean fb = this.beanList.get(i);
                if (fb.isDir())
                    dirs.add(fb);
                else
                    file.add(fb);
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Folders always come before files, whatever order was chosen; inside each part
                    // the sort order is kept. The list changes here, on the UI thread, only.
                    filesBeanList.clear();
                    filesBeanList.addAll(dirs);
                    filesBeanList.addAll(file);
                    mFileListAdapter.notifyDataSetChanged();
                    // Selection mode is offered only when the folder holds at least one file. A
                    // folder containing only subfolders grays the select controls.
                    if (file.isEmpty()) {
                        ll_select_mode.setClickable(false);
                        ll_sort_Select_all.setClickable(false);
                        ll_sort_Select.setTextColor(Color.parseColor("#A9A9A9"));
                        iv_select_mode.setImageResource(R.mipmap.select_select_off);
                    } else {
                        ll_select_mode.setClickable(true);
                        iv_select_mode.setImageResource(R.mipmap.select_select);
                        ll_sort_Select_all.setClickable(true);
                        ll_sort_Select.setTextColor(Color.parseColor("#000000"));
                    }
                }
            });

            folderPathList.clear();
            // Builds the part of folderPath below the root for fd_storage. With rootPath "/a/b"
            // (rootLength 3) and folderPath "/a/b/c/d", the segments at index 3 and up give
            // "c/d/". At the root itself the part is empty, and only the label is shown.
            if (!TextUtils.isEmpty(folderPath)) {
                String[] split = folderPath.split("/");
                for (int i = 0; i < split.length; i++) {
                    folderPathList.add(split[i]);
                }
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < folderPathList.size(); i++) {
                    if (i >= rootLength) {
                        Logs.d("folderPath:" + folderPathList.get(i));
                        stringBuffer.append(folderPathList.get(i) + "/");
                    }
                }
                String fpPath = stringBuffer.toString();
                if (TextUtils.isEmpty(fpPath)) {
                    fpPath = "";
                }
                Logs.d("fpPath:" + fpPath);
                // The prefix is a fixed label for the download source, or Config.directory plus
                // "/", rather than the full root path.
                String showPath = HomeFragment.isDownFile ? "dynaConnectMate/download/" : Config.directory + "/";
                String finalFpPath = fpPath;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fd_storage.setText(showPath + finalFpPath);
                        fd_storage.setVisibility(View.VISIBLE);
                    }
                });

            }
            // All these posts go to the main looper in order. Message 200 therefore dismisses the
            // dialog after the list has been replaced, and the last runnable then chooses between
            // the list and the empty view.
            Message message = new Message();
            message.what = 200;
            handler.sendMessage(message);
            //刷新适配器
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mFileListAdapter.notifyDataSetChanged();
                    // filesBeanList is empty when the folder has no entries or could not be read;
                    // in that case file_rl_none is shown instead of the list.
                    if (filesBeanList.size() == 0) {
                        mFileListRV.setVisibility(View.GONE);
                        file_rl_none.setVisibility(View.VISIBLE);
                    } else {
                        mFileListRV.setVisibility(View.VISIBLE);
                        file_rl_none.setVisibility(View.GONE);
                    }
                }
            });
        });
    }


    /**
     * Hands the selected files to the share screen. With several selected, paths no longer on disk
     * are dropped and the rest go through shareSendMultiple. A single existing file goes through
     * shareSendSingle. Nothing happens when nothing is selected, or when the single selected file
     * is gone.
     */
    public void sendFileToPc() {
        if (selectFilesBean.size() > 1) {// 发送多个文件
            ArrayList<String> paths = new ArrayList<>();
            for (int i = 0; i < selectFilesBean.size(); i++) {
                String path = selectFilesBean.get(i).getPath();
                File file = new File(path);
                if (file.exists()) {
                    paths.add(path);
                }
            }
            shareSendMultiple(paths);
        } else if (1 == selectFilesBean.size()) {// 发送单个文件
            String path = selectFilesBean.get(0).getPath();
            File file = new File(path);
            if (file.exists()) {
                shareSendSingle(path);
            }
        }

    }

    /**
     * Sends the RecyclerView a synthetic ACTION_CANCEL at (0, 0) stamped with the current uptime.
     * This ends any touch gesture in progress before a menu or popup opens.
     */
    public static void forceStopRecyclerViewScroll(RecyclerView mRecyclerView) {
        long now = SystemClock.uptimeMillis();
        MotionEvent cancelEvent = MotionEvent.obtain(now, now,
                MotionEvent.ACTION_CANCEL, 0, 0, 0);
        mRecyclerView.dispatchTouchEvent(cancelEvent);
    }

    /**
     * Dispatches clicks by view id. Most handlers first drop clicks that DateUtil.isClickTooFast
     * reports as too quick. Handlers that change the sort key, order or source store the new value
     * in HomeFragment's static fields and end with onBGARefreshLayoutBeginRefreshing, so the
     * folder is listed again.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // 返回上一级
            case R.id.about_iv_back:
                back();
                break;

            // 退出
            case R.id.home_download_return:
                finish();
                ll_sort.setVisibility(View.INVISIBLE);

                break;
            // 排序菜单
            case R.id.about_tv_sort:
                if (DateUtil.isClickTooFast()) {
                    return;
                }
                forceStopRecyclerViewScroll(mFileListRV);
                // Toggles the sort menu between visible and invisible; any other visibility state
                // is left as it is.
                if (View.INVISIBLE == ll_sort.getVisibility())
                    ll_sort.setVisibility(View.VISIBLE);
                else if (ll_sort.getVisibility() == View.VISIBLE)
                    ll_sort.setVisibility(View.INVISIBLE);

                break;

            // 降序
            case R.id.ll_sort_Descending_all:
                if (DateUtil.isClickTooFast())
                    return;
                // model 1 means descending for name and date sort; the refresh applies it.
                HomeFragment.model = 1;
                lastmodel = 1;
                hit_circle_Ascending.setVisibility(View.INVISIBLE);
                hit_circle_Descending.setVisibility(View.VISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);
                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);

                break;

            // 升序
            case R.id.ll_sort_Ascending_all:
                if (DateUtil.isClickTooFast())
                    return;
                // model 0 means ascending; as with descending, the refresh re-sorts the current
                // folder.
                HomeFragment.model = 0;
                lastmodel = 0;
                hit_circle_Ascending.setVisibility(View.VISIBLE);
                hit_circle_Descending.setVisibility(View.INVISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);
                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);

                break;

            // 选择
            case R.id.ll_sort_Select_all:
                // Toggles selection mode from the sort menu. ll_select_mode below does the same
                // and also closes the two popups.
                if (DateUtil.isClickTooFast())
                    return;

                ll_sort.setVisibility(View.INVISIBLE);
                // Entering selection mode disables and grays every view, sort and source control,
                // so the listing cannot change while files are being picked.
                if (selectState == 0) {
                    selectState = 1;

                    ll_sort_List_all.setClickable(false);
                    ll_sort_Thumbnail_all.setClickable(false);
                    ll_sort_name_all.setClickable(false);
                    ll_sort_time_all.setClickable(false);
                    ll_sort_type_all.setClickable(false);
                    ll_sort_Descending_all.setClickable(false);
                    ll_sort_Ascending_all.setClickable(false);
                    ll_list_Thumbnail.setClickable(false);
                    ll_list_type.setClickable(false);
                    ll_list_order.setClickable(false);
                    tv_app_down_file.setClickable(false);
                    tv_sd_file_manager.setClickable(false);

                    if (1 == HomeFragment.isTable) {
                        iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail_off);
                    } else {
                        iv_list_Thumbnail.setImageResource(R.mipmap.list_list_off);
                    }
                    if (HomeFragment.state == 0) {
                        iv_order_order.setImageResource(R.mipmap.name_name_off);
                    } else if (1 == HomeFragment.state) {
                        iv_order_order.setImageResource(R.mipmap.date_date_off);
                    } else if (2 == HomeFragment.state) {
                        iv_order_order.setImageResource(R.mipmap.type_type_off);
                    }

                    iv_list_order.setImageResource(R.mipmap.order_order_off);

                    ll_sort_List.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_Thumbnail.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_name.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_time.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_type.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));
                    tv_app_down_file.setTextColor(Color.parseColor("#A9A9A9"));
                    tv_sd_file_manager.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_Select.setText(R.string.menu_select_cancel);
                } else {

                    // Leaving selection mode restores the controls, except that type sort (state
                    // 2) keeps the order toggle off. The selection is then dropped.
                    ll_sort_List_all.setClickable(true);
                    ll_sort_Thumbnail_all.setClickable(true);
                    ll_sort_name_all.setClickable(true);
                    ll_sort_time_all.setClickable(true);
                    ll_sort_type_all.setClickable(true);
                    ll_sort_Descending_all.setClickable(true);
                    ll_sort_Ascending_all.setClickable(true);
                    ll_list_Thumbnail.setClickable(true);
                    ll_list_type.setClickable(true);
                    ll_list_order.setClickable(true);
                    tv_app_down_file.setClickable(true);
                    tv_sd_file_manager.setClickable(true);
                    iv_list_order.setImageResource(R.mipmap.order_order);

                    if (1 == HomeFragment.isTable) {
                        iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail);
                    } else {
                        iv_list_Thumbnail.setImageResource(R.mipmap.list_list);
                    }

                    if (HomeFragment.state == 0) {
                        iv_order_order.setImageResource(R.mipmap.name_name);
                    } else if (1 == HomeFragment.state) {
                        iv_order_order.setImageResource(R.mipmap.date_date);
                    } else if (2 == HomeFragment.state) {
                        iv_order_order.setImageResource(R.mipmap.type_type);
                        ll_list_order.setClickable(false);
                        iv_list_order.setImageResource(R.mipmap.order_order_off);
                    }

                    ll_sort_List.setTextColor(Color.parseColor("#000000"));
                    ll_sort_Thumbnail.setTextColor(Color.parseColor("#000000"));
                    ll_sort_name.setTextColor(Color.parseColor("#000000"));
                    ll_sort_time.setTextColor(Color.parseColor("#000000"));
                    ll_sort_type.setTextColor(Color.parseColor("#000000"));
                    ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
                    ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
                    tv_app_down_file.setTextColor(Color.parseColor("#000000"));
                    tv_sd_file_manager.setTextColor(Color.parseColor("#000000"));
                    ll_sort_Select.setText(R.string.menu_select);
                    selectFilesBean.clear();
                    selectState = 0;
                }

                // The reload redraws the adapter with or without selection marks, and sortFile
                // picks the matching icons.
                initAdapter(folderPath);
                break;

            // 选择模式
            case R.id.ll_select_mode:
                if (DateUtil.isClickTooFast())
                    return;
                forceStopRecyclerViewScroll(mFileListRV);
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_Thumbnail_up.setVisibility(View.INVISIBLE);
                ll_list_type_up.setVisibility(View.INVISIBLE);
                if (selectState == 0) {
                    selectState = 1;

                    ll_sort_List_all.setClickable(false);
                    ll_sort_Thumbnail_all.setClickable(false);
                    ll_sort_name_all.setClickable(false);
                    ll_sort_time_all.setClickable(false);
                    ll_sort_type_all.setClickable(false);
                    ll_sort_Descending_all.setClickable(false);
                    ll_sort_Ascending_all.setClickable(false);
                    ll_list_Thumbnail.setClickable(false);
                    ll_list_type.setClickable(false);
                    ll_list_order.setClickable(false);
                    tv_app_down_file.setClickable(false);
                    tv_sd_file_manager.setClickable(false);

                    if (1 == HomeFragment.isTable) {
                        iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail_off);
                    } else {
                        iv_list_Thumbnail.setImageResource(R.mipmap.list_list_off);
                    }
                    if (HomeFragment.state == 0) {
                        iv_order_order.setImageResource(R.mipmap.name_name_off);
                    } else if (1 == HomeFragment.state) {
                        iv_order_order.setImageResource(R.mipmap.date_date_off);
                    } else if (2 == HomeFragment.state) {
                        iv_order_order.setImageResource(R.mipmap.type_type_off);
                    }

                    iv_list_order.setImageResource(R.mipmap.order_order_off);

                    ll_sort_List.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_Thumbnail.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_name.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_time.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_type.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));
                    tv_app_down_file.setTextColor(Color.parseColor("#A9A9A9"));
                    tv_sd_file_manager.setTextColor(Color.parseColor("#A9A9A9"));
                    ll_sort_Select.setText(R.string.menu_select_cancel);
                } else {

                    ll_sort_List_all.setClickable(true);
                    ll_sort_Thumbnail_all.setClickable(true);
                    ll_sort_name_all.setClickable(true);
                    ll_sort_time_all.setClickable(true);
                    ll_sort_type_all.setClickable(true);
                    ll_sort_Descending_all.setClickable(true);
                    ll_sort_Ascending_all.setClickable(true);
                    ll_list_Thumbnail.setClickable(true);
                    ll_list_type.setClickable(true);
                    ll_list_order.setClickable(true);
                    tv_app_down_file.setClickable(true);
                    tv_sd_file_manager.setClickable(true);
                    iv_list_order.setImageResource(R.mipmap.order_order);

                    if (1 == HomeFragment.isTable) {
                        iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail);
                    } else {
                        iv_list_Thumbnail.setImageResource(R.mipmap.list_list);
                    }

                    if (HomeFragment.state == 0) {
                        iv_order_order.setImageResource(R.mipmap.name_name);
                    } else if (1 == HomeFragment.state) {
                        iv_order_order.setImageResource(R.mipmap.date_date);
                    } else if (2 == HomeFragment.state) {
                        iv_order_order.setImageResource(R.mipmap.type_type);
                        ll_list_order.setClickable(false);
                        iv_list_order.setImageResource(R.mipmap.order_order_off);
                    }

                    ll_sort_List.setTextColor(Color.parseColor("#000000"));
                    ll_sort_Thumbnail.setTextColor(Color.parseColor("#000000"));
                    ll_sort_name.setTextColor(Color.parseColor("#000000"));
                    ll_sort_time.setTextColor(Color.parseColor("#000000"));
                    ll_sort_type.setTextColor(Color.parseColor("#000000"));
                    ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
                    ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
                    tv_sd_file_manager.setTextColor(Color.parseColor("#000000"));
                    tv_app_down_file.setTextColor(Color.parseColor("#000000"));
                    ll_sort_Select.setText(R.string.menu_select);
                    selectFilesBean.clear();
                    selectState = 0;
                }

                initAdapter(folderPath);
                break;

            // 发送
            case R.id.ll_sort_Send_all:
                if (DateUtil.isClickTooFast())
                    return;
                // Sending happens only in selection mode. The refresh afterwards clears the
                // selection and reloads the folder.
                if (selectState != 0) {
                    sendFileToPc();
                    onBGARefreshLayoutBeginRefreshing(mRefreshLayout);
                    ll_sort.setVisibility(View.INVISIBLE);
                }
                break;
            // 列表
            case R.id.ll_sort_List_all:
                if (DateUtil.isClickTooFast())
                    return;
                // Switches to list view. initEventList installs a LinearLayoutManager and a new
                // adapter over the current items, and selection mode is left without a reload.
                HomeFragment.isTable = 0;
                HomeFragment.listThumbnailState = 0;

                hit_circle_List.setVisibility(View.VISIBLE);
                hit_circle_Thumbnail.setVisibility(View.INVISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);
                iv_list_Thumbnail.setImageResource(R.mipmap.list_list);
                initEventList();
                ll_sort_Select.setText(R.string.menu_select);
                selectFilesBean.clear();
                selectState = 0;

                break;
            // 缩略图
            case R.id.ll_sort_Thumbnail_all:
                if (DateUtil.isClickTooFast())
                    return;
                // Switches to the three-column grid in the same way as the list item above.
                HomeFragment.isTable = 1;
                HomeFragment.listThumbnailState = 1;

                hit_circle_List.setVisibility(View.INVISIBLE);
                hit_circle_Thumbnail.setVisibility(View.VISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);
                iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail);
                initEventList();
                ll_sort_Select.setText(R.string.menu_select);
                selectState = 0;
                break;
            // 按名称排序
            case R.id.ll_sort_name_all:
                if (DateUtil.isClickTooFast())
                    return;
                // Choosing name sort always resets the order to ascending (model 0).
                HomeFragment.state = 0;
                HomeFragment.model = 0;
                lastmodel = 0;
                hit_circle_name.setVisibility(View.VISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.INVISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);
                iv_order_order.setImageResource(R.mipmap.name_name);


                if (HomeFragment.model == 0) {
                    hit_circle_Ascending.setVisibility(View.VISIBLE);
                    hit_circle_Descending.setVisibility(View.INVISIBLE);
                } else if (1 == HomeFragment.model) {
                    hit_circle_Ascending.setVisibility(View.INVISIBLE);
                    hit_circle_Descending.setVisibility(View.VISIBLE);
                }

                ll_sort_Descending_all.setClickable(true);
                ll_sort_Ascending_all.setClickable(true);
                ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
                ll_list_order.setClickable(true);
                iv_list_order.setImageResource(R.mipmap.order_order);
                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);
                break;
            // 按日期排序
            case R.id.ll_sort_time_all:
                if (DateUtil.isClickTooFast())
                    return;
                // Date sort starts newest first (model 1).
                HomeFragment.state = 1;
                HomeFragment.model = 1;
                lastmodel = 1;
                hit_circle_name.setVisibility(View.INVISIBLE);
                hit_circle_time.setVisibility(View.VISIBLE);
                hit_circle_type.setVisibility(View.INVISIBLE);
                if (HomeFragment.model == 0) {
                    hit_circle_Ascending.setVisibility(View.VISIBLE);
                    hit_circle_Descending.setVisibility(View.INVISIBLE);
                } else if (1 == HomeFragment.model) {
                    hit_circle_Ascending.setVisibility(View.INVISIBLE);
                    hit_circle_Descending.setVisibility(View.VISIBLE);
                }

                ll_sort_Descending_all.setClickable(true);
                ll_sort_Ascending_all.setClickable(true);
                ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_order.setClickable(true);
                iv_order_order.setImageResource(R.mipmap.date_date);
                iv_list_order.setImageResource(R.mipmap.order_order);
                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);
                break;
            // 按类型排序
            case R.id.ll_sort_type_all:
                if (DateUtil.isClickTooFast())
                    return;
                // Type sort uses model 2, which sortFile requires before it runs orderByType.
                // Ascending and descending do not apply, so they are disabled.
                HomeFragment.state = 2;
                HomeFragment.model = 2;
                lastmodel = 2;
                hit_circle_name.setVisibility(View.INVISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.VISIBLE);
                hit_circle_Ascending.setVisibility(View.INVISIBLE);
                hit_circle_Descending.setVisibility(View.INVISIBLE);
                ll_sort_Descending_all.setClickable(false);
                ll_sort_Ascending_all.setClickable(false);
                ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_order.setClickable(false);
                iv_list_order.setImageResource(R.mipmap.order_order_off);
                iv_order_order.setImageResource(R.mipmap.type_type);


                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);
                break;
            case R.id.tv_app_down_file:
                if (DateUtil.isClickTooFast())
                    return;
                // Switches the source to Config.DOWNLOAD_PATH. setRootPath moves rootPath,
                // rootLength and folderPath there before the reload.
                Config.LocalPath_Flag = false;
                HomeFragment.isDownFile = true;
                file_change.setVisibility(View.INVISIBLE);
                tv_download_or_local.setText(getString(R.string.phone_file));
                setRootPath();
                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);
                break;
            case R.id.tv_sd_file_manager:
                if (DateUtil.isClickTooFast())
                    return;
                // Switches the source to Config.directory in the same way.
                Config.LocalPath_Flag = true;
                HomeFragment.isDownFile = false;
                file_change.setVisibility(View.INVISIBLE);
                tv_download_or_local.setText(getString(R.string.menu_file_manage_change));
                setRootPath();
                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);
                break;
            case R.id.ll_list_order:
                if (DateUtil.isClickTooFast())
                    return;
                forceStopRecyclerViewScroll(mFileListRV);
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_Thumbnail_up.setVisibility(View.INVISIBLE);
                ll_list_type_up.setVisibility(View.INVISIBLE);
                // Toggles the order: model 0 becomes 1, and any other value becomes 0.
                if (HomeFragment.model == 0) {
                    HomeFragment.model = 1;
                    lastmodel = 1;
                    hit_circle_Ascending.setVisibility(View.INVISIBLE);
                    hit_circle_Descending.setVisibility(View.VISIBLE);
                } else {
                    HomeFragment.model = 0;
                    lastmodel = 0;
                    hit_circle_Ascending.setVisibility(View.VISIBLE);
                    hit_circle_Descending.setVisibility(View.INVISIBLE);
                }

                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);
                break;

            case R.id.ll_list_Thumbnail:
                if (DateUtil.isClickTooFast())
                    return;

                forceStopRecyclerViewScroll(mFileListRV);
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_type_up.setVisibility(View.INVISIBLE);

                // Toggles between list and grid and rebuilds the adapter; selection mode is left
                // without a reload.
                if (HomeFragment.isTable == 0) {
                    HomeFragment.isTable = 1;
                    HomeFragment.listThumbnailState = 1;
                    hit_circle_List.setVisibility(View.INVISIBLE);
                    hit_circle_Thumbnail.setVisibility(View.VISIBLE);
                    iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail);
                } else {
                    HomeFragment.isTable = 0;
                    HomeFragment.listThumbnailState = 0;
                    hit_circle_List.setVisibility(View.VISIBLE);
                    hit_circle_Thumbnail.setVisibility(View.INVISIBLE);
                    iv_list_Thumbnail.setImageResource(R.mipmap.list_list);
                }
                initEventList();
                selectState = 0;
                break;

            case R.id.ll_list_type:
                if (DateUtil.isClickTooFast())
                    return;
                forceStopRecyclerViewScroll(mFileListRV);
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_Thumbnail_up.setVisibility(View.INVISIBLE);

                // Toggles the sort-type popup after closing the sort menu and the view-mode popup.
                if (View.INVISIBLE == ll_list_type_up.getVisibility())
                    ll_list_type_up.setVisibility(View.VISIBLE);
                else if (ll_list_type_up.getVisibility() == View.VISIBLE)
                    ll_list_type_up.setVisibility(View.INVISIBLE);
                break;

            case R.id.download_home_back:
                finish();
                break;
            case R.id.ll_send_to_pc:
                if (DateUtil.isClickTooFast())
                    return;
                ll_sort.setVisibility(View.INVISIBLE);
                ll_list_Thumbnail_up.setVisibility(View.INVISIBLE);
                ll_list_type_up.setVisibility(View.INVISIBLE);

                // Same send path as the menu item, but without the selection-mode check;
                // sendFileToPc does nothing when nothing is selected.
                sendFileToPc();
                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);
                break;
            case R.id.ll_name_order:
                if (DateUtil.isClickTooFast())
                    return;
                // Toolbar counterpart of the name item in the sort menu: name sort, ascending,
                // then a reload.
                HomeFragment.state = 0;
                HomeFragment.model = 0;
                lastmodel = 0;
                hit_circle_name.setVisibility(View.VISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.INVISIBLE);
                iv_order_order.setImageResource(R.mipmap.name_name);

                ll_list_type_up.setVisibility(View.INVISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);

                if (HomeFragment.model == 0) {
                    hit_circle_Ascending.setVisibility(View.VISIBLE);
                    hit_circle_Descending.setVisibility(View.INVISIBLE);
                } else if (1 == HomeFragment.model) {
                    hit_circle_Ascending.setVisibility(View.INVISIBLE);
                    hit_circle_Descending.setVisibility(View.VISIBLE);
                }

                ll_sort_Descending_all.setClickable(true);
                ll_sort_Ascending_all.setClickable(true);
                ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
                ll_list_order.setClickable(true);
                iv_list_order.setImageResource(R.mipmap.order_order);
                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);
                break;
            case R.id.ll_date_order:
                if (DateUtil.isClickTooFast())
                    return;
                // Toolbar counterpart of the date item: date sort, newest first, then a reload.
                HomeFragment.state = 1;
                HomeFragment.model = 1;
                lastmodel = 1;
                hit_circle_name.setVisibility(View.INVISIBLE);
                hit_circle_time.setVisibility(View.VISIBLE);
                hit_circle_type.setVisibility(View.INVISIBLE);
                iv_order_order.setImageResource(R.mipmap.date_date);

                ll_list_type_up.setVisibility(View.INVISIBLE);
                ll_list_order.setClickable(true);
                ll_sort.setVisibility(View.INVISIBLE);


                if (HomeFragment.model == 0) {
                    hit_circle_Ascending.setVisibility(View.VISIBLE);
                    hit_circle_Descending.setVisibility(View.INVISIBLE);
                } else if (1 == HomeFragment.model) {
                    hit_circle_Ascending.setVisibility(View.INVISIBLE);
                    hit_circle_Descending.setVisibility(View.VISIBLE);
                }

                ll_sort_Descending_all.setClickable(true);
                ll_sort_Ascending_all.setClickable(true);
                ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
                iv_list_order.setImageResource(R.mipmap.order_order);
                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);
                break;
            case R.id.ll_type_order:
                if (DateUtil.isClickTooFast())
                    return;
                // Toolbar counterpart of the type item: type sort with the order toggles disabled,
                // then a reload.
                HomeFragment.state = 2;
                HomeFragment.model = 2;
                lastmodel = 2;
                hit_circle_name.setVisibility(View.INVISIBLE);
                hit_circle_time.setVisibility(View.INVISIBLE);
                hit_circle_type.setVisibility(View.VISIBLE);
                ll_list_order.setClickable(false);
                iv_list_order.setImageResource(R.mipmap.order_order_off);
                iv_order_order.setImageResource(R.mipmap.type_type);

                ll_list_type_up.setVisibility(View.INVISIBLE);
                ll_sort.setVisibility(View.INVISIBLE);

                hit_circle_Ascending.setVisibility(View.INVISIBLE);
                hit_circle_Descending.setVisibility(View.INVISIBLE);
                ll_sort_Descending_all.setClickable(false);
                ll_sort_Ascending_all.setClickable(false);
                ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
                ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));


                onBGARefreshLayoutBeginRefreshing(mRefreshLayout);
                break;
            case R.id.file_change_select:
                if (DateUtil.isClickTooFast())
                    return;

                // Shows or hides the switcher between the two sources.
                if (View.INVISIBLE == file_change.getVisibility())
                    file_change.setVisibility(View.VISIBLE);
                else if (file_change.getVisibility() == View.VISIBLE)
                    file_change.setVisibility(View.INVISIBLE);
                break;
            default:
                break;
        }
    }

    /**
     * Chooses the root for the current source and restarts browsing there. rootLength is
     * recomputed for back() and for the relative path, and folderPath is reset so that the next
     * load lists the root.
     */
    private void setRootPath() {
        if (HomeFragment.isDownFile)
            rootPath = Config.DOWNLOAD_PATH;
        else
            rootPath = Config.directory;

        rootLength = rootPath.split("/").length;
        folderPath = rootPath;
    }

    /**
     * Bound to the looper of the thread that constructs the activity, which is the main thread, so
     * messages sent from the load worker are handled on the UI thread. Message 100 shows the
     * loading dialog; 200 (load or share finished) and 400 (the ten-second fallback) dismiss it.
     */
    Handler handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    showLoadingDialog();
                    break;
                case 200:
                    disLoadingDialog();
                    break;
                case 400:
                    disLoadingDialog();
                    break;

            }
        }
    };


    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        // Receives the broadcast registered in initEvent. It parses the JSON in the "data" extra
        // into MessageData with Gson and switches on its command. An empty or missing extra is
        // logged and ignored.
        @Override

        public void onReceive(Context context, Intent intent) {
            String text = intent.getStringExtra("data");
            if (TextUtils.isEmpty(text)) {
                Logs.d("Base data is empty!" + text);
                return;
            }
            MessageData messageData = new Gson().fromJson(text, MessageData.class);
            String cmd = messageData.getCmd();
            boolean stroke = messageData.isStroke();
            switch (cmd) {
                // For this command only the stroke flag is logged; the list is not reloaded.
                case "File_SendFileToPhone":
                    Logs.d("stroke:" + stroke);

                    break;

            }
        }
    };

    /**
     * Plain holder for one share target. getShareApps fills the label, icon, package and activity
     * name; codesize and isSystemApp are not set there.
     */
    public class AppInfoVo {
        private String appName;

        private String launcherName;

        private long codesize;

        public String getLauncherName() {
            return launcherName;
        }

        public void setLauncherName(String launcherName) {
            this.launcherName = launcherName;
        }

        public long getCodesize() {
            return codesize;
        }

        public void setCodesize(long codesize) {
            this.codesize = codesize;
        }

        /* 应用程序的图标 */
        private Drawable icon;
        /* 应用程序所对应的包名 */
        private String packageName;
        /*
         * 该应用程序是否是系统自带的<br/> true:系统应用<br/> false:用户应用
         */
        private boolean isSystemApp;


        public Drawable getIcon() {
            return icon;
        }

        public void setIcon(Drawable icon) {
            this.icon = icon;
        }

        public String getAppName() {
            return appName;
        }

        public void setAppName(String appName) {
            this.appName = appName;
        }

        public String getPackageName() {
            return packageName;
        }

        public void setPackageName(String packageName) {
            this.packageName = packageName;
        }

        public boolean isSystemApp() {
            return isSystemApp;
        }

        public void setSystemApp(boolean isSystemApp) {
            this.isSystemApp = isSystemApp;
        }
    }

    /**
     * Starts ShareActivity in this app with ACTION_SEND and one file stream. If the file has
     * disappeared since it was selected, nothing starts and the controls are not reset.
     */
    private void shareSendSingle(String path) {
        List<AppInfoVo> shareApps = getShareApps(FileDownloadActivity.this);

        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The explicit component decides which activity is started.
        ComponentName component = new ComponentName("com.eltetia.dynaConnect",
                "com.eltetia.dynaConnect.activity.ShareActivity");

        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.equals("ja")) {
            intent.setPackage("eltetia スマホコネクション");
        } else {
            intent.setPackage("dynaConnect Mate");
        }

        intent.setComponent(component);
        File file = new File(path);
        if (file.exists()) {
            // From API 23 (M) on, the file is sent as a content URI from the FileProvider with
            // authority "<package>.provider", and read permission is granted to the receiver.
            // Older versions pass a file URI.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Uri uri = FileProvider.getUriForFile(FileDownloadActivity.this, getPackageName() + ".provider", file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                Uri uri = Uri.fromFile(file);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            intent.setType("*/*");

            file.canWrite();
            file.canRead();

            startActivity(intent);
            // resetStatus restores the controls. The selection itself is cleared by the refresh
            // that onClick runs after sending.
            resetStatus();
        }
    }

    /**
     * Sends all paths to ShareActivity in one ACTION_SEND_MULTIPLE intent, each as a FileProvider
     * content URI in the EXTRA_STREAM list. The FileProvider is used on every API level here.
     */
    private void shareSendMultiple(ArrayList<String> paths) {

        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (int i = 0; i < paths.size(); i++) {
            File file = new File(paths.get(i));
            Uri uri = FileProvider.getUriForFile(FileDownloadActivity.this, getPackageName() + ".provider", file);
            uris.add(uri);
        }

        List<AppInfoVo> shareApps = getShareApps(FileDownloadActivity.this);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ComponentName component = new ComponentName("com.eltetia.dynaConnect",
                "com.eltetia.dynaConnect.activity.ShareActivity");

        String language = getResources().getConfiguration().locale.getLanguage();
        if (language.equals("ja")) {
            intent.setPackage("eltetia スマホコネクション");
        } else {
            intent.setPackage("dynaConnect Mate");
        }

        intent.setComponent(component);
        intent.setType("*/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        startActivity(intent);
        resetStatus();

    }

    /**
     * Puts the toolbar and sort menu back into normal mode after a share and sends message 200 to
     * dismiss any loading dialog. It leaves selectState and selectFilesBean untouched; the send
     * handlers in onClick follow with onBGARefreshLayoutBeginRefreshing, which clears them.
     */
    private void resetStatus() {
        Message message = new Message();
        message.what = 200;
        handler.sendMessage(message);

        ll_sort_Select.setText(R.string.menu_select);

        ll_sort_Send_all.setClickable(false);
        ll_sort_Send.setTextColor(Color.parseColor("#A9A9A9"));
        iv_send_file_pc.setImageResource(R.mipmap.icon_send_file_pc);
        ll_send_to_pc.setClickable(false);

        ll_sort_List_all.setClickable(true);
        ll_sort_List.setTextColor(Color.parseColor("#000000"));

        ll_sort_Thumbnail_all.setClickable(true);
        ll_sort_Thumbnail.setTextColor(Color.parseColor("#000000"));

        // 缩略图  和  列表
        ll_list_Thumbnail.setClickable(true);
        if (HomeFragment.isTable == 0) {
            iv_list_Thumbnail.setImageResource(R.mipmap.list_list);
        } else {
            iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail);
        }

        ll_sort_name_all.setClickable(true);
        ll_sort_name.setTextColor(Color.parseColor("#000000"));

        ll_sort_time_all.setClickable(true);
        ll_sort_time.setTextColor(Color.parseColor("#000000"));

        ll_sort_type_all.setClickable(true);
        ll_sort_type.setTextColor(Color.parseColor("#000000"));
        ll_list_type.setClickable(true);

        // 降序 和 升序
        if (HomeFragment.state == 0) {
            iv_order_order.setImageResource(R.mipmap.name_name);

            ll_sort_Descending_all.setClickable(true);
            ll_sort_Ascending_all.setClickable(true);
            ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
            ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
        } else if (1 == HomeFragment.state) {
            iv_order_order.setImageResource(R.mipmap.date_date);

            ll_sort_Descending_all.setClickable(true);
            ll_sort_Ascending_all.setClickable(true);
            ll_sort_Descending.setTextColor(Color.parseColor("#000000"));
            ll_sort_Ascending.setTextColor(Color.parseColor("#000000"));
        } else if (2 == HomeFragment.state) {
            iv_order_order.setImageResource(R.mipmap.type_type);

            ll_sort_Descending_all.setClickable(false);
            ll_sort_Ascending_all.setClickable(false);
            ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
            ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));
        }


        iv_list_order.setImageResource(R.mipmap.order_order);
        ll_list_order.setClickable(true);

        // The order marker follows model; model 2 (type sort) shows neither marker.
        if (HomeFragment.model == 0) {
            hit_circle_Ascending.setVisibility(View.VISIBLE);
            hit_circle_Descending.setVisibility(View.INVISIBLE);
        } else if (1 == HomeFragment.model) {
            hit_circle_Ascending.setVisibility(View.INVISIBLE);
            hit_circle_Descending.setVisibility(View.VISIBLE);
        } else {
            hit_circle_Ascending.setVisibility(View.INVISIBLE);
            hit_circle_Descending.setVisibility(View.INVISIBLE);
        }


    }

    /**
     * 获取分享列表
     */
    public List<AppInfoVo> getShareApps(Context ctx) {
        PackageManager pManager = ctx.getPackageManager();
        List<AppInfoVo> mApps = new ArrayList<AppInfoVo>();
        List<ResolveInfo> mInfo = new ArrayList<ResolveInfo>();
        Intent shareIntent = new Intent(Intent.ACTION_SEND, null);
        shareIntent.addCategory(Intent.CATEGORY_DEFAULT);
        shareIntent.setType("*/*");
        mInfo = ctx.getPackageManager().queryIntentActivities(shareIntent, 0);
        for (int i = 0; i < mInfo.size(); i++) {
            AppInfoVo bean = new AppInfoVo();
            ResolveInfo temp = mInfo.get(i);
            bean.setAppName(temp.loadLabel(pManager).toString());
            bean.setIcon(temp.loadIcon(pManager));
            bean.setPackageName(temp.activityInfo.packageName);
            bean.setLauncherName(temp.activityInfo.name);
            mApps.add(bean);
        }
        return mApps;
    }

}
