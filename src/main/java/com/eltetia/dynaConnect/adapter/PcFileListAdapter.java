/*
 * Shows the files and folders of a remote directory as RecyclerView rows and lets the user queue
 * files for download into the phone's URL.DOWNLOAD folder. Each bind compares a file's remote size
 * with any local copy of the same name, and with the entries of the shared static
 * BaseActivity.downFileViewBeanList, to choose the download button's icon. It also hands the
 * button to matching list entries so they can redraw it later. A button click asks before
 * cancelling a listed path or overwriting an existing local file, then adds a FilesBean to that
 * list as the active or a waiting download and messages the activity. Starting a download opens a
 * Wi-Fi or Bluetooth client on a lazily created single-thread executor and keeps it in a
 * BaseActivity field; a failed connect clears the whole list.
 */
package com.eltetia.dynaConnect.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.activity.BaseActivity;
import com.eltetia.dynaConnect.activity.PcFileListActivity;
import com.eltetia.dynaConnect.app.PCToolApp;
import com.eltetia.dynaConnect.app.URL;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.ftp.FtpBtClient;
import com.eltetia.dynaConnect.ftp.FtpBtFileCmdClient;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.file.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Built on the raw RecyclerView.Adapter type, so holders arrive as RecyclerView.ViewHolder and are
 * cast to ItemView when bound.
 */
public class PcFileListAdapter extends RecyclerView.Adapter {
    /**
     * Set through setOnItemClickListener; while it is null, taps on a row are ignored.
     */
    private OnItemClickListener itemClickListener = null;
    /**
     * Holds the very list reference handed to the constructor, so changes the activity makes to
     * that list appear after notifyDataSetChanged without a new adapter.
     */
    public ArrayList<FilesBean> mFileList;
    /**
     * Each executor is created on the first download started over its transport and then reused;
     * being single-threaded, connection attempts on one transport run one after another in
     * submission order.
     */
    private ExecutorService wifiConnectThread , btConnectThread;
    /**
     * Used as the Context for dialogs and toasts, for sendReceiverMessage, and to post failure
     * handling back to the UI thread.
     */
    private PcFileListActivity activity;
    /**
     * Overwritten by every bind, so it refers only to the latest bound row; the listeners use
     * their own v or holder rather than this field.
     */
    private ItemView itemView;

    public PcFileListAdapter(PcFileListActivity activity , ArrayList<FilesBean> fileList) {
        super();
        // Only the reference is stored, so the caller's list and this adapter's list are the same
        // object.
        mFileList = fileList;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The same row layout is inflated for every viewType, so the value from getItemViewType
        // does not change how a row looks.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_status, parent, false);
        ItemView itemView = new ItemView(view);
        return itemView;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        itemView = (ItemView) holder;
        // With recycling turned off, this holder is not reused to show another file, which keeps a
        // button handed to a download-list entry below tied to this row.
        itemView.setIsRecyclable(false);
        // An empty or null list, or a position past its end, only logs a line instead of throwing.
        if (null != mFileList && !mFileList.isEmpty() && position < mFileList.size()) {
            final FilesBean filesBean = mFileList.get(position);
            final boolean isFolder = filesBean.isDir();
            final String fileName = filesBean.getName();
            // Turned into text by string concatenation and shown as is, with no date formatting.
            final String modifiedTime = filesBean.getModifiedTime() + "";
            final long sizeByte = filesBean.getSize();
            itemView.fileNameTv.setText(fileName);
            itemView.fileModifiedTimeTv.setText(modifiedTime);
            // State of the row's own bean, read separately from the states kept in the shared
            // download list; in the icons chosen below, 1 goes with the active download, 2 with
            // the waiting icon and 3 with the failed icon.
            final int state = filesBean.getState();
            if (!isFolder) {
                //对ftp目录文件进行判断,对下载列表进行对应显示
                File file = new File(URL.DOWNLOAD + "/" + fileName);
                // The local copy is matched only by name inside URL.DOWNLOAD. File.length() gives
                // 0 when the file is missing, and only the existing-file branch uses the length.
                boolean fileExist = file.exists();
                long localFilelength = file.length();
                if(fileExist){
                    // Equal byte counts count as finished: a remote 2048 and a local 2048 show the
                    // ok icon, while a local 1024 goes to the partial-copy branch.
                    if(localFilelength == sizeByte ){
                        itemView.file_bt_download.setText("");
                        itemView.file_bt_download.setBackgroundResource(R.mipmap.file_ic_ok);
                    }else{
                        File downFile = new File(URL.DOWNLOAD + "/" + fileName);
                        if(downFile.exists()){
                            boolean isDown = false;
                            // A partial local copy is shown as failed unless an entry for this
                            // path in the shared list is in state 1; in that case the button is
                            // left for the running download to update.
                            for(int i = 0; i < BaseActivity.downFileViewBeanList.size(); i++){
                                // Key used throughout to match download-list entries: the
                                // directory string with the name appended directly, or the bare
                                // name when no directory is set. For example, "/docs/" and "a.txt"
                                // give "/docs/a.txt".
                                String path = BaseActivity.directory == null ? fileName : (BaseActivity.directory+fileName);
                                if(path.equals(BaseActivity.downFileViewBeanList.get(i).getPath())){
                                    if(BaseActivity.downFileViewBeanList.get(i).getState() == 1){
                                        isDown = true;
                                    }
                                }
                            }
                            if(!isDown){
                                itemView.file_bt_download.setText("");
                                itemView.file_bt_download.setBackgroundResource(R.mipmap.file_ic_failed);
                            }
                        }
                    }
                }
                // For row state 0 the icon comes from the matching download-list entry: state 1
                // only rebinds its view, state 2 shows the waiting icon and state 3 the failed
                // icon.
                if(state == 0){
                    for(int i = 0; i < BaseActivity.downFileViewBeanList.size(); i++){
                        String path = BaseActivity.directory == null ? fileName : (BaseActivity.directory+fileName);
                        if(path.equals(BaseActivity.downFileViewBeanList.get(i).getPath())){
                            if(BaseActivity.downFileViewBeanList.get(i).getState() == 1){
                                // setView points the entry at this row's button, so later updates
                                // made through that entry's view land on the button now on screen.
                                BaseActivity.downFileViewBeanList.get(i).setView(itemView.file_bt_download);
                            }else if(BaseActivity.downFileViewBeanList.get(i).getState() == 2){
                                BaseActivity.downFileViewBeanList.get(i).setView(itemView.file_bt_download);
                                itemView.file_bt_download.setBackgroundResource(R.mipmap.file_ic_waiting);
                            }else if(BaseActivity.downFileViewBeanList.get(i).getState() == 3){
                                BaseActivity.downFileViewBeanList.get(i).setView(itemView.file_bt_download);
                                itemView.file_bt_download.setText("");
                                itemView.file_bt_download.setBackgroundResource(R.mipmap.file_ic_failed);
                            }
                        }
                    }
                }else if(state == 1){
                    // For row state 1 the matching entries only get the new button; its text and
                    // background are left as they are.
                    for(int i = 0; i < BaseActivity.downFileViewBeanList.size(); i++){
                        String path = BaseActivity.directory == null ? fileName : (BaseActivity.directory+fileName);
                        if(path.equals(BaseActivity.downFileViewBeanList.get(i).getPath())){
                            BaseActivity.downFileViewBeanList.get(i).setView(itemView.file_bt_download);
                        }
                    }
                }else if(state == 2){
                    // State 2 rebinds the matching entries and shows the waiting icon even when no
                    // entry matches.
                    for(int i = 0; i < BaseActivity.downFileViewBeanList.size(); i++){
                        String path = BaseActivity.directory == null ? fileName : (BaseActivity.directory+fileName);
                        if(path.equals(BaseActivity.downFileViewBeanList.get(i).getPath())){
                            BaseActivity.downFileViewBeanList.get(i).setView(itemView.file_bt_download);
                        }
                    }
                    itemView.file_bt_download.setText("");
                    itemView.file_bt_download.setBackgroundResource(R.mipmap.file_ic_waiting);
                }else if(state == 3){
                    // State 3 shows the failed icon without touching the download list.
                    itemView.file_bt_download.setText("");
                    itemView.file_bt_download.setBackgroundResource(R.mipmap.file_ic_failed);
                }
            }
            //item的下载点击事件
            itemView.file_bt_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    //点击下载
                    if(!TextUtils.isEmpty(PcFileListActivity.directory == null ? fileName : PcFileListActivity.directory+fileName)){
                        // Set when the shared download list already holds an entry for this path,
                        // which turns the click into a cancel prompt instead of a new download.
                        boolean isBreak = false;
                        for(int i = 0; i < BaseActivity.downFileViewBeanList.size(); i++){
                            String path = BaseActivity.directory == null ? fileName : (BaseActivity.directory+fileName);
                            if(path.equals(BaseActivity.downFileViewBeanList.get(i).getPath())){
                                isBreak = true;
                            }
                        }
                        if(isBreak){
                            AlertDialog dialog = new AlertDialog.Builder(activity).create();
                            dialog.setTitle(activity.getString(R.string.file_download));
                            dialog.setMessage(fileName+"\t"+activity.getString(R.string.file_download_content));
                            // The negative button, labelled as continue, only closes the dialog
                            // and leaves the download as it is.
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.file_download_continue), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            // The positive button cancels. An active entry (state 1) is reset to
                            // state 0 and stays in the list. A waiting entry (state 2) is removed,
                            // and its button shows ok, failed or download depending on the local
                            // copy.
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.file_download_determine), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    for(int i = 0; i < BaseActivity.downFileViewBeanList.size(); i++){
                                        String path = BaseActivity.directory == null ? fileName : (BaseActivity.directory+fileName);
                                        if(path.equals(BaseActivity.downFileViewBeanList.get(i).getPath())){
                                            FilesBean filesBean = BaseActivity.downFileViewBeanList.get(i);
                                            int state = filesBean.getState();
                                            if(state == 1){
                                                // The path written back equals the one just matched,
                                                // so only the state change and the download icon
                                                // take effect here.
                                                BaseActivity.downFileViewBeanList.get(i).setPath(BaseActivity.directory == null ? fileName : BaseActivity.directory+fileName);
                                                BaseActivity.downFileViewBeanList.get(i).setState(0);
                                                v.setBackgroundResource(R.mipmap.file_ic_download);
                                                ((TextView)v).setText("");
                                            }else if(state == 2){
                                                //对ftp目录文件进行判断,对下载列表进行对应显示
                                                File file = new File(URL.DOWNLOAD + "/" + fileName);
                                                // Same local-size comparison as in the bind: equal
                                                // lengths show ok, a shorter or longer copy shows
                                                // failed, and no local file shows the plain download
                                                // icon.
                                                boolean fileExist = file.exists();
                                                long localFilelength = file.length();
                                                Logs.d("filesBean.getSizeByte:"+filesBean.getSize());
                                                Logs.d("localFilelength:"+localFilelength);
                                                if(fileExist){
                                                    if(localFilelength == filesBean.getSize() ){
                                                        ((TextView)v).setText("");
                                                        v.setBackgroundResource(R.mipmap.file_ic_ok);
                                                    }else{
                                                        ((TextView)v).setText("");
                                                        v.setBackgroundResource(R.mipmap.file_ic_failed);
                                                    }
                                                }else{
                                                    ((TextView)v).setText("");
                                                    v.setBackgroundResource(R.mipmap.file_ic_download);
                                                }
                                                // Removes the matched entry object itself, so the
                                                // path no longer counts as queued on the next click
                                                // or bind.
                                                BaseActivity.downFileViewBeanList.remove(filesBean);
                                            }
                                        }
                                    }
                                }
                            });
                            // Returning here keeps a click on a path already in the list from
                            // queueing it a second time.
                            dialog.show();
                            return;
                        }
                        //判断是否在文件夹中已经存在了
                        if(FileUtil.isExists(URL.DOWNLOAD + "/" +fileName)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                            AlertDialog dialog = builder.create();
                            dialog.setMessage(activity.getString(R.string.file_exists));
                            // In this dialog the negative button, labelled ok, is the one that
                            // starts the download; the positive one only closes the dialog.
                            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    downloadFile(v);
                                }
                            });
                            dialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.file_download_determine), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            dialog.show();
                        }else{
                            downloadFile(v);
                        }
                    }else{
                        Logs.d("File path is empty!");
                        Toast.makeText(activity,"File path is empty!",Toast.LENGTH_SHORT).show();
                    }

                }

                // Queues one download and starts a connection when nothing is active; it runs on
                // the UI thread, from the click or from the overwrite dialog.
                private void downloadFile(View v) {
                    // Caps the shared list at six entries: with five already queued the file is
                    // added as the sixth, and with six the limit toast is shown instead.
                    if(BaseActivity.downFileViewBeanList.size() < 6) {
                        FilesBean filesBean = new FilesBean();
                        filesBean.setName(fileName);
                        filesBean.setPath(PcFileListActivity.directory == null ? fileName : PcFileListActivity.directory+fileName);
                        filesBean.setSize(sizeByte);
                        // The clicked button is stored in the entry so progress and state changes
                        // can be drawn on it later; position records the row it came from.
                        filesBean.setView(v);
                        filesBean.setPosition(position);
                        filesBean.setType(0);
                        //判断是否把当前任务加入下载list
                        if (BaseActivity.downFileViewBeanList.size() == 0) {
                            if(PCToolApp.getApp().isWifiConnect()){
                                filesBean.setState(1);
                                // Clearing the background to colour 0 removes the icon, so the
                                // "0%" text is what the button shows.
                                v.setBackgroundColor(0);
                                ((TextView) v).setText("0%");
                                BaseActivity.downFileViewBeanList.add(filesBean);
                                Logs.d("filePath:" + (PcFileListActivity.directory == null ? fileName : PcFileListActivity.directory + fileName) + " size:" + sizeByte);
                                ftpDownloadFile();
                            }else{
                                if (BaseActivity.upLoadFileBeansList.size() > 0){
                                    filesBean.setState(2);
                                    v.setBackgroundResource(R.mipmap.file_ic_waiting);
                                    ((TextView) v).setText("");
                                    BaseActivity.downFileViewBeanList.add(filesBean);
                                    Logs.d("主动下载放入集合等待下载2" + (filesBean.getPath()));
                                }else{
                                    filesBean.setState(1);
                                    v.setBackgroundColor(0);
                                    ((TextView) v).setText("0%");
                                    BaseActivity.downFileViewBeanList.add(filesBean);
                                    Logs.d("filePath:" + (PcFileListActivity.directory == null ? fileName : PcFileListActivity.directory + fileName) + " size:" + sizeByte);
                                    ftpDownloadFile();
                                }
                            }
                        } else {
                            // When entries are already queued, the loop checks whether any is
                            // active. If none is, the first entry is promoted to state 1 and a
                            // connection is started before the new file joins at the end.
                            boolean isDownloading = false;
                            for (int i = 0; i < BaseActivity.downFileViewBeanList.size(); i++) {
                                if (BaseActivity.downFileViewBeanList.get(i).getState() == 1) {
                                    Logs.d("isDownloading:" + BaseActivity.downFileViewBeanList.get(i).getPath());
                                    isDownloading = true;
                                }
                            }
                            if (!isDownloading) {
                                if(BaseActivity.downFileViewBeanList.size() > 0){
                                    BaseActivity.downFileViewBeanList.get(0).setState(1);
                                    // The first entry's stored button, which may belong to a
                                    // different row, gets the 0% text.
                                    View first = BaseActivity.downFileViewBeanList.get(0).getView();
                                    first.setBackgroundColor(0);
                                    ((TextView) first).setText("0%");
                                    Logs.d("filePath:" + (PcFileListActivity.directory == null ? fileName : PcFileListActivity.directory + fileName) + " size:" + sizeByte);
                                    ftpDownloadFile();
                                }
                            }
                            // The new file always waits here, even when the block above had just
                            // promoted the first entry.
                            filesBean.setState(2);
                            v.setBackgroundResource(R.mipmap.file_ic_waiting);
                            ((TextView) v).setText("");
                            BaseActivity.downFileViewBeanList.add(filesBean);
                        }
                        //通知接收方开始向手机发送文件
                        MessageData msg = new MessageData();
                        // Sent for every accepted click, whether the entry started or waits; a
                        // click refused at the six-entry limit sends nothing.
                        msg.setCmd("File_SendFileToPhone");
                        msg.setStroke(true);
                        activity.sendReceiverMessage(msg);
                    }else{
                        Toast.makeText(activity,activity.getString(R.string.file_download_limit),Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Folders keep the space of the size field (INVISIBLE) but drop the download button
            // entirely (GONE).
            if (isFolder) {
                //文件夹
                itemView.fileSizeTv.setVisibility(View.INVISIBLE);
                itemView.file_bt_download.setVisibility(View.GONE);
                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_dir);
            } else {
                // FileUtil.fileSize turns the raw byte count into the text shown for the size.
                itemView.fileSizeTv.setText(FileUtil.fileSize(sizeByte));
                itemView.fileSizeTv.setVisibility(View.VISIBLE);
                itemView.file_bt_download.setVisibility(View.VISIBLE);
                // The icon comes from the text after the last dot, matched case-sensitively.
                // "photo.jpg" gets the image icon, while "photo.JPG" and "data.tar.gz" fall to the
                // default. "notes." yields an empty type, which also gets the default.
                if (fileName.contains(".")) {
                    String fileType = fileName.substring(fileName.lastIndexOf(".") + 1);
                    switch (fileType) {
                        case "jpg":
                        case "jpeg":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_image);
                            break;
                        case "png":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_image);
                            break;
                        case "gif":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_image);
                            break;
                        case "mp3":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_music);
                            break;
                        case "mp4":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_video);
                            break;
                        case "avi":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_video);
                            break;
                        case "txt":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_txt);
                            break;
                        case "doc":
                        case "docx":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_doc);
                            break;
                        case "xls":
                        case "xlsx":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_xls);
                            break;
                        case "ppt":
                        case "pptx":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_ppt);
                            break;
                        case "pdf":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_pdf);
                            break;
                        case "zip":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_zip);
                            break;
                        case "rar":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_zip);
                            break;
                        case "7z":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_zip);
                            break;
                        default:
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_other);
                    }
                } else {
                    itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_other);
                }
            }
            // A tap on the row hands the listener the row's download button and its position
            // rather than the bean.
            itemView.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(((ItemView) holder).file_bt_download, position);
                    }
                }
            });
        } else {
            Logs.d("onBindViewHolder: 没有获取到list数据");
        }
    }
    @Override
    public int getItemCount() {
        // One row per entry in mFileList.
        return mFileList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Only a position equal to the list size gets type 1; every position below it gets 0.
        if (position == mFileList.size()) {
            return 1;
        }
        return 0;
    }

    /**
     * Holds the row's views, each looked up once when the layout is inflated, so binds do not
     * search the view tree again.
     */
    public class ItemView extends RecyclerView.ViewHolder {
        public RelativeLayout itemLayout;
        public ImageView fileStatusIv;
        public TextView fileNameTv;
        public TextView fileSizeTv;
        public TextView fileModifiedTimeTv;
        public TextView file_bt_download;

        ItemView(View itemView) {
            super(itemView);
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.item_layout);
            fileStatusIv = (ImageView) itemView.findViewById(R.id.file_status_iv);
            fileNameTv = (TextView) itemView.findViewById(R.id.file_name_tv);
            fileSizeTv = (TextView) itemView.findViewById(R.id.file_size_tv);
            fileModifiedTimeTv = (TextView) itemView.findViewById(R.id.file_modified_time_tv);
            file_bt_download = (TextView) itemView.findViewById(R.id.file_bt_download);
        }
    }
    /**
     * Callback for taps on a whole row; see the itemLayout listener in onBindViewHolder.
     */
    public interface OnItemClickListener {
        void onItemClick(TextView view, int position);
    }

    /**
     * Replaces any earlier listener; passing null stops row taps from being reported.
     */
    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    /**
     * Opens the file-transfer connection off the UI thread, checking Wi-Fi before Bluetooth. It
     * takes no file argument and only stores the new client in a BaseActivity field.
     */
    private void ftpDownloadFile() {
        if(PCToolApp.getApp().isWifiConnect()){
            // Created lazily on first use and kept for every later Wi-Fi download started by this
            // adapter.
            if (null == wifiConnectThread) {
                wifiConnectThread = Executors.newSingleThreadExecutor();
            }
            wifiConnectThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Every call builds a fresh client and stores it in the static field,
                        // replacing the client left by any earlier download.
                        BaseActivity.ftpWifiClientFile = new FtpWifiClient(PCToolApp.wifiIp, PCToolApp.getApp().getTcpPort(), 1);
                        BaseActivity.ftpWifiClientFile.openConnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logs.d("download file fial");
                        // Any failure to connect empties the whole download list, not just the
                        // current file, and then rebinds every row, on the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseActivity.downFileViewBeanList.clear();
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }else if(PCToolApp.getApp().isBtConnect()){
            if (null == btConnectThread) {
                btConnectThread = Executors.newSingleThreadExecutor();
            }
            btConnectThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // With no Bluetooth device known, the attempt only logs; no exception is
                        // thrown, so the list is not cleared.
                        if(FtpBtClient.bluetoothDevice == null ){
                            Logs.d("Text bluetooth device is empty!");
                        }else{
                            // As in the Wi-Fi branch, a fresh command client for the stored device
                            // is kept in a static BaseActivity field.
                            BaseActivity.ftpBtFileCmdClient = new FtpBtFileCmdClient(FtpBtClient.bluetoothDevice, "00001102-0000-1000-8000-00805F9B34FB");
                            BaseActivity.ftpBtFileCmdClient.openConnect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logs.d("download file fial");
                        // A failed Bluetooth connect empties the list and rebinds the rows, as the
                        // Wi-Fi branch does.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                BaseActivity.downFileViewBeanList.clear();
                                notifyDataSetChanged();
                            }
                        });
                    }
                }
            });
        }else{
            // With neither transport up nothing starts, and the entry already added by
            // downloadFile stays in the list in its current state.
            Logs.d("disconnect");
        }

    }
}
