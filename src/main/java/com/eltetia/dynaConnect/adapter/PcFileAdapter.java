/*
 * Binds the list of remote PC files to a RecyclerView, chooses list or grid rows from
 * HomeFragment.isTablePC, and draws each file's download state. It reads that state from the
 * file's own bean, from the global queue DynaApp.downFileViewBeanList, and from any copy already
 * saved under Config.DOWNLOAD_PATH. Tapping a row's download area adds a bean to that shared
 * queue, at most six entries. The first entry becomes state 1 (downloading) and the rest wait as
 * state 2. Starting a download only opens an FTP connection over Wi-Fi or Bluetooth on a
 * single-thread executor; a failed connection posts message 401, which empties the queue and
 * redraws the list.
 */
package com.eltetia.dynaConnect.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.activity.PcFileListActivity;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.ftp.FtpBtFileCmdClient;
import com.eltetia.dynaConnect.ftp.FtpWifiClient;
import com.eltetia.dynaConnect.util.FileUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.widget.RingProgressBar;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Rows match queued downloads by path, built as DynaApp.directory immediately followed by the file
 * name, with no separator added. Every check in this class builds the path the same way, so a bean
 * queued from one directory can be found again when the same directory is shown.
 */
public class PcFileAdapter extends RecyclerView.Adapter {

    private OnItemClickListener itemClickListener = null;//点击事件
    private Context context;
    /**
     * The constructor stores the caller's list reference rather than a copy, so changes the
     * activity makes to that list are seen on the next bind or count.
     */
    public ArrayList<FilesBean> mFileList;//文件列表
    /**
     * Shows dialogs and toasts, sends the refresh broadcast, and closes the Wi-Fi or Bluetooth
     * link when a connection attempt fails.
     */
    private PcFileListActivity activity;
    public static int num = 0;

    public PcFileAdapter(PcFileListActivity activity, ArrayList<FilesBean> list) {
        this.activity = activity;
        this.mFileList = list;
    }

    /**
     * The viewType argument is not consulted; only the global isTablePC flag decides the layout,
     * so changing that flag affects only rows inflated afterwards.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (HomeFragment.isTablePC == 0) {
            //listView
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_status, parent, false);
        } else {
            //gridView
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_file_status, parent, false);
        }
        return new ItemView(view);
    }

    /**
     * 更新文件下载状态
     */
    Handler handler = new Handler() {
        // The Handler was created with no Looper argument, so it runs on the looper of the thread
        // that built the adapter. The executors' failure paths use it to get back to that thread.
        // Message 401 drops every queued download, including ones that had not started, and
        // redraws all rows.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 401) {
                //下载文件失败
                DynaApp.downFileViewBeanList.clear();//清空文件下载列表
                PcFileAdapter.this.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // itemView is an instance field that is overwritten on every bind. boundItemView keeps
        // this row's holder so the row click listener, which runs later, does not read whichever
        // row was bound last.
        itemView = (ItemView) holder;
        // Holders are marked non-recyclable, so every row keeps its own views; queued beans hold
        // references to those views, as set below.
        itemView.setIsRecyclable(false);
        final ItemView boundItemView = itemView;
        //更新UI
        if (mFileList != null && !mFileList.isEmpty() && position < mFileList.size()) {
            FilesBean bean = mFileList.get(position);
            boolean dir = bean.isDir();
            //文件名字
            final String fileName = bean.getName();
            String time = String.valueOf(bean.getModifiedTime());
            // The modified time is expected as a digit string of at least ten characters. For
            // example, 000011223344 becomes "0000/11/22 33:44". A shorter value throws
            // StringIndexOutOfBoundsException, which is not caught here.
            String fileModifiedTime = time.substring(0, 4) + "/" + time.substring(4, 6) + "/" + time.substring(6, 8) + " " + time.substring(8, 10) + ":" + time.substring(10);
            //文件大小--单位：B
            final long sizeByte = bean.getSize();
            itemView.fileNameTv.setText(fileName);
            itemView.fileModifiedTimeTv.setText(fileModifiedTime);

            /**
             * 文件下载状态
             */
            int state = bean.getState();

            // Folders skip the download status block entirely; their controls are hidden further
            // down.
            if (dir == false) {
                // state_grid is null-checked because the list layout may not contain it.
                if (itemView.state_grid!=null) {
                    itemView.state_grid.setVisibility(View.VISIBLE);
                }
                //文件下载状态显示
                //在可展示状态下
                itemView.file_iv_download.setBackgroundResource(R.mipmap.file_ic_download);//下载箭头
                itemView.file_iv_download.setVisibility(View.VISIBLE);
                // File.length() returns 0 for a missing file, so localFilelength is only
                // meaningful when isExists is true.
                File file = new File(Config.DOWNLOAD_PATH + "/" + fileName);
                boolean isExists = file.exists();
                long localFilelength = file.length();
                if (isExists) {
                    // A local copy whose length equals the remote size counts as complete. A copy
                    // of any other length shows as failed, unless a queue entry for this path is
                    // in state 1 (actively downloading).
                    if (localFilelength == sizeByte) {
                        itemView.file_rpb_download.setVisibility(View.GONE);
                        itemView.file_iv_download.setBackgroundResource(R.mipmap.file_ic_ok);
                    } else {
                        String localFilePath = Config.DOWNLOAD_PATH + "/" + fileName;
                        File localFile = new File(localFilePath);
                        if (localFile.exists()) {
                            boolean isDownLoading = false;
                            // The loop does not stop at the first match; any matching entry in
                            // state 1 marks the file as in progress.
                            for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                                String tempFilePath = fileName;
                                if (DynaApp.directory != null) {
                                    tempFilePath = DynaApp.directory + fileName;
                                }
                                if (tempFilePath.equals(DynaApp.downFileViewBeanList.get(i).getPath()) && DynaApp.downFileViewBeanList.get(i).getState() == 1) {
                                    isDownLoading = true;
                                }
                            }
                            if (!isDownLoading) {
                                itemView.file_rpb_download.setVisibility(View.GONE);
                                itemView.file_iv_download.setBackgroundResource(R.mipmap.file_ic_failed);
                            }

                        }

                    }
                }

                // The bean's own state is 0 here, but the queue may still hold an entry for this
                // path. The queue entry's state then decides the icon: 1 keeps the current views,
                // 2 shows the waiting icon, 3 shows the failed icon.
                if (state == 0) {
                    for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                        String tempFilePath = fileName;
                        if (DynaApp.directory != null) {
                            tempFilePath = DynaApp.directory + fileName;
                        }
                        if (tempFilePath.equals(DynaApp.downFileViewBeanList.get(i).getPath())) {
                            // Each branch hands this row's icon and progress ring to the queued
                            // entry. The entry then refers to the views currently bound for this
                            // name rather than to views from an earlier bind.
                            if (DynaApp.downFileViewBeanList.get(i).getState() == 1) {
                                //下载状态重置[防止显示问题]
                                FilesBean filesBean = DynaApp.downFileViewBeanList.get(i);
                                filesBean.setView(itemView.file_iv_download);
                                filesBean.setRingProgressBar(itemView.file_rpb_download);
                                //开始下载
                                PcFileListActivity.isPcFileListRefreshView = true;

                            } else if (DynaApp.downFileViewBeanList.get(i).getState() == 2) {
                                //下载状态重置[防止显示问题]
                                FilesBean filesBean = DynaApp.downFileViewBeanList.get(i);
                                filesBean.setView(itemView.file_iv_download);
                                filesBean.setRingProgressBar(itemView.file_rpb_download);
                                //设置待下载
                                itemView.file_iv_download.setBackgroundResource(R.mipmap.file_ic_waiting);
                            } else if (DynaApp.downFileViewBeanList.get(i).getState() == 3) {
                                //下载状态重置[防止显示问题]
                                FilesBean filesBean = DynaApp.downFileViewBeanList.get(i);
                                filesBean.setView(itemView.file_iv_download);
                                filesBean.setRingProgressBar(itemView.file_rpb_download);
                                //下载失败
                                itemView.file_rpb_download.setVisibility(View.GONE);
                                itemView.file_iv_download.setBackgroundResource(R.mipmap.file_ic_failed);
                            }
                        }
                    }
                } else if (state == 1) {
                    // State 1 on the row's bean only re-attaches views and raises the activity's
                    // static refresh flag; it leaves the icon set above unchanged.
                    for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                        String tempFilePath = fileName;
                        if (DynaApp.directory != null) {
                            tempFilePath = DynaApp.directory + fileName;
                        }
                        if (tempFilePath.equals(DynaApp.downFileViewBeanList.get(i).getPath())) {
                            FilesBean filesBean = DynaApp.downFileViewBeanList.get(i);
                            filesBean.setView(itemView.file_iv_download);
                            filesBean.setRingProgressBar(itemView.file_rpb_download);
                            //开始下载
                            PcFileListActivity.isPcFileListRefreshView = true;
                        }
                    }
                } else if (state == 2) {
                    //已添加到下载列表
                    for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                        String tempFilePath = fileName;
                        if (DynaApp.directory != null) {
                            tempFilePath = DynaApp.directory + fileName;
                        }
                        // After attaching views to any matching queue entry, the row always shows
                        // the waiting icon for state 2, even if no entry matched.
                        if (tempFilePath.equals(DynaApp.downFileViewBeanList.get(i).getPath())) {
                            FilesBean filesBean = DynaApp.downFileViewBeanList.get(i);
                            filesBean.setView(itemView.file_iv_download);
                            filesBean.setRingProgressBar(itemView.file_rpb_download);
                        }
                    }
                    itemView.file_rpb_download.setVisibility(View.GONE);
                    itemView.file_iv_download.setBackgroundResource(R.mipmap.file_ic_waiting);
                } else if (state == 3) {
                    //下载失败
                    itemView.file_rpb_download.setVisibility(View.GONE);
                    // State 3 overrides any icon chosen from the local file check above.
                    itemView.file_iv_download.setBackgroundResource(R.mipmap.file_ic_failed);
                }
            }

            /**
             * 下载事件
             */
            itemView.file_rl_download.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // The handler relies on the layout order inside file_rl_download: child 0
                        // must be the ImageView and child 1 the RingProgressBar. Otherwise the
                        // casts throw, and the catch below only prints the stack trace.
                        RelativeLayout rl = (RelativeLayout) v;
                        final ImageView imageView = (ImageView) rl.getChildAt(0);
                        final RingProgressBar ringProgressBar = (RingProgressBar) rl.getChildAt(1);
                        String currentPath = fileName;
                        if (DynaApp.directory != null) {
                            currentPath = DynaApp.directory + fileName;
                        }
                        // currentPath is empty or null only when DynaApp.directory is null and the
                        // name is empty or null. Such rows get a toast instead of a download.
                        if (!"".equals(currentPath) && null != currentPath) {
                            boolean isDownloading = false;
                            // A file counts as already queued if any entry has its path, whatever
                            // that entry's state.
                            for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                                String tempFilePath = fileName;
                                if (DynaApp.directory != null) {
                                    tempFilePath = DynaApp.directory + fileName;
                                }
                                if (tempFilePath.equals(DynaApp.downFileViewBeanList.get(i).getPath())) {
                                    isDownloading = true;
                                }
                            }
                            // For a queued file, a dialog offers continue, which does nothing, or
                            // cancel, which changes the queue entry as handled below.
                            if (isDownloading) {
                                AlertDialog.Builder ab = new AlertDialog.Builder(activity);
                                final AlertDialog dialog = ab.create();
                                dialog.setTitle(activity.getString(R.string.file_download));
                                dialog.setMessage(fileName + "\t" + activity.getString(R.string.file_download_content));
                                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.file_download_continue), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                    }
                                });
                                // Cancel handles two states. An active download (state 1) is set
                                // back to state 0 and stays in the queue. A waiting entry (state
                                // 2) is removed, and its icon is recomputed from the local file.
                                // Entries in state 3 are left untouched.
                                dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.file_cancel), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        for (int j = 0; j < DynaApp.downFileViewBeanList.size(); j++) {
                                            String tempFilePath = fileName;
                                            if (DynaApp.directory != null) {
                                                tempFilePath = DynaApp.directory + fileName;
                                            }
                                            if (tempFilePath.equals(DynaApp.downFileViewBeanList.get(j).getPath())) {
                                                FilesBean filesBean = DynaApp.downFileViewBeanList.get(j);
                                                if (filesBean.getState() == 1) {
                                                    //正在下载
                                                    DynaApp.downFileViewBeanList.get(j).setPath((DynaApp.directory == null) ? fileName : DynaApp.directory + fileName);
                                                    DynaApp.downFileViewBeanList.get(j).setState(0);
                                                    ringProgressBar.setVisibility(View.GONE);
                                                    imageView.setBackgroundResource(R.mipmap.file_ic_download);
                                                } else if (filesBean.getState() == 2) {
                                                    //待下载
                                                    final File file = new File(Config.DOWNLOAD_PATH + "/" + fileName);
                                                    boolean isExists = file.exists();
                                                    long localFilelength = file.length();
                                                    Logs.d("filesBean.getSizeByte:" + filesBean.getSize());
                                                    Logs.d("localFilelength:" + localFilelength);
                                                    if (isExists) {
                                                        //文件存在
                                                        if (localFilelength == filesBean.getSize()) {
                                                            //设置下载完成文件
                                                            ringProgressBar.setVisibility(View.GONE);
                                                            imageView.setBackgroundResource(R.mipmap.file_ic_ok);
                                                        } else {
                                                            ringProgressBar.setVisibility(View.GONE);
                                                            imageView.setBackgroundResource(R.mipmap.file_ic_failed);
                                                        }
                                                    } else {
                                                        ringProgressBar.setVisibility(View.GONE);
                                                        imageView.setBackgroundResource(R.mipmap.file_ic_download);
                                                    }
                                                    // Removing by object during the index loop shifts
                                                    // the following entries down by one position.
                                                    DynaApp.downFileViewBeanList.remove(filesBean);
                                                }
                                            }
                                        }
                                    }
                                });
                                dialog.show();

                            } else {
                                //判断本地是否已存在该文件
                                boolean isFileExists = FileUtil.isExists(Config.DOWNLOAD_PATH + "/" + fileName);

                                // If a copy already exists locally, the user must confirm before
                                // downloadFile runs; cancel leaves everything unchanged.
                                if (isFileExists) {

                                    AlertDialog.Builder ab = new AlertDialog.Builder(activity);
                                    AlertDialog dialog = ab.create();
                                    dialog.setMessage(activity.getString(R.string.file_exists));
                                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            downloadFile(imageView, ringProgressBar);
                                        }
                                    });
                                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                        }
                                    });
                                    dialog.show();

                                } else {
                                    downloadFile(imageView, ringProgressBar);
                                }
                            }

                        } else {
                            Logs.d("File path is empty!");
                            Toast.makeText(activity, "File path is empty!", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // Builds the queue bean from values captured at bind time: the name, the
                // directory-prefixed path, the size, this row's views and the adapter position.
                // Type 0 marks it as a download-list entry.
                private void downloadFile(final ImageView imageView, final RingProgressBar ringProgressBar) {
                    // The queue holds at most six entries; a seventh tap only shows the limit
                    // toast and sends no broadcast.
                    if (DynaApp.downFileViewBeanList.size() < 6) {

                        FilesBean filesBean = new FilesBean();
                        filesBean.setName(fileName);
                        //开始下载
                        filesBean.setPath((DynaApp.directory == null) ? fileName : DynaApp.directory + fileName);
                        filesBean.setSize(sizeByte);
                        filesBean.setView(imageView);
                        filesBean.setRingProgressBar(ringProgressBar);
                        filesBean.setPosition(position);//列表位置
                        //下载类型 0：下载列表
                        filesBean.setType(0);

                        // With an empty queue the new file starts at once unless uploads are
                        // pending, because downloads and uploads are not run together. In the
                        // upload case nothing is queued, but the broadcast below is still sent.
                        if (DynaApp.downFileViewBeanList.size() == 0) {
                            //判断上传列表是否有文件
                            if (DynaApp.upLoadFileBeansList.size() > 0) {
                                activity.MyToast(activity.getString(R.string.share_error_transmitting));
                            } else {
                                // Order matters: the bean is added to the queue as state 1 before
                                // ftpDownloadFile is called, so the connection is opened with the
                                // entry already in place.
                                filesBean.setState(1);
                                //开始下载
                                imageView.setVisibility(View.GONE);
                                ringProgressBar.setVisibility(View.VISIBLE);
                                DynaApp.downFileViewBeanList.add(filesBean);
                                Logs.d("filePath:" + filesBean.getPath() + " size:" + filesBean.getSize());
                                ftpDownloadFile();//线程下载文件
                            }
                        } else {

                            // In a non-empty queue, a state 1 entry means something is already
                            // transferring. The new file then just waits.
                            boolean isDownloading = false;
                            for (int j = 0; j < DynaApp.downFileViewBeanList.size(); j++) {
                                if (DynaApp.downFileViewBeanList.get(j).getState() == 1) {
                                    //存在下载中的文件
                                    Logs.d("isDownloading:" + DynaApp.downFileViewBeanList.get(j).getPath());
                                    isDownloading = true;
                                }
                            }
                            // If nothing is transferring, the head entry is promoted to state 1
                            // and its stored views switched to the progress ring. This requires
                            // getView and getRingProgressBar to be non-null on that entry. The log
                            // line prints the new bean's path, not the head's.
                            if (!isDownloading && DynaApp.downFileViewBeanList.size() > 0) {
                                //开始下载
                                FilesBean first = DynaApp.downFileViewBeanList.get(0);
                                first.setState(1);
                                first.getView().setVisibility(View.GONE);
                                first.getRingProgressBar().setVisibility(View.VISIBLE);
                                Logs.d("filePath:" + filesBean.getPath() + " size:" + filesBean.getSize());
                                ftpDownloadFile();//线程下载文件
                            }

                            // The new bean is always added as waiting, even when the head was just
                            // promoted. For example, a queue holding one stalled state 2 entry
                            // ends with that entry in state 1 and the new one in state 2.
                            filesBean.setState(2);
                            //已添加到下载列表
                            ringProgressBar.setVisibility(View.GONE);
                            imageView.setBackgroundResource(R.mipmap.file_ic_waiting);
                            DynaApp.downFileViewBeanList.add(filesBean);
                        }
                        //通知下载列表更新
                        MessageData mData = new MessageData();
                        // The command and stroke flag are passed to the activity so whatever
                        // listens can refresh the download list view.
                        mData.setCmd("File_SendFileToPhone");
                        mData.setStroke(true);
                        activity.sendReceiverMessage(mData);

                    } else {

                        Toast.makeText(activity, activity.getString(R.string.file_download_limit), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // Folders show only the folder icon and name. In list mode the next arrow shows and
            // the size is made invisible, keeping its space. In grid mode the arrow, size, time
            // and the grid status bar are removed.
            if (dir) {//文件夹
                itemView.file_rpb_download.setVisibility(View.GONE);
                itemView.file_iv_download.setVisibility(View.GONE);
                itemView.file_rl_download.setVisibility(View.GONE);
                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_dir);
                if (HomeFragment.isTablePC == 0) {
                    //listView
                    itemView.file_iv_next.setVisibility(View.VISIBLE);
                    itemView.fileSizeTv.setVisibility(View.INVISIBLE);
                    itemView.fileNameTv.setVisibility(View.VISIBLE);
                    itemView.fileModifiedTimeTv.setVisibility(View.VISIBLE);
                } else {
                    //gridView
                    itemView.file_iv_next.setVisibility(View.GONE);
                    // This grid branch calls state_grid without a null check, so the grid layout
                    // must contain R.id.state_grid.
                    itemView.state_grid.setVisibility(View.GONE);
                    itemView.fileNameTv.setVisibility(View.VISIBLE);
                    itemView.fileSizeTv.setVisibility(View.GONE);
                    itemView.fileModifiedTimeTv.setVisibility(View.GONE);
                }
            } else {
                /**
                 * 文件显示
                 */
                itemView.fileNameTv.setVisibility(View.VISIBLE);
                itemView.file_rl_download.setVisibility(View.VISIBLE);
                itemView.file_rpb_download.setVisibility(View.GONE);
                itemView.file_iv_next.setVisibility(View.GONE);
                itemView.file_iv_download.setVisibility(View.VISIBLE);//下载箭头
                // Only the file name part of the thumbnail path is used; the image is read from
                // the local PC thumbnail folder. decodeFile yields null when that file is missing
                // or cannot be decoded, which falls back to an extension icon.
                Bitmap bitmap = null;
                String thumbnailFilePath = bean.getThumbnailStr();
                if (null != thumbnailFilePath) {
                    String thumbnailName = thumbnailFilePath.substring(thumbnailFilePath.lastIndexOf("/") + 1);
                    Logs.d("thumbnailName:" + thumbnailName);
                    bitmap = BitmapFactory.decodeFile(Config.PC_THUMBNAIL_PATH + File.separator + thumbnailName);
                }
                // listThumbnailStatePC 0 shows the size and time with a type icon. Any other value
                // hides both and prefers the decoded thumbnail.
                if (HomeFragment.listThumbnailStatePC == 0) {
                    //显示列表
                    itemView.fileSizeTv.setText(FileUtil.fileSize(sizeByte));
                    itemView.fileSizeTv.setVisibility(View.VISIBLE);
                    itemView.fileModifiedTimeTv.setVisibility(View.VISIBLE);
                    //文件
                    if (fileName.contains(".")) {
                        String typeStr = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                        switch (typeStr) {
                            case "doc":
                            case "docx":
                                //doc图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_doc);
                                break;
                            case "xls":
                            case "xlsx":
                                //excel图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_xls);
                                break;
                            case "pptx":
                            case "ppt":
                                //ppt图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_ppt);
                                break;
                            case "pdf":
                                //pdf图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_pdf);
                                break;
                            case "txt":
                                //txt图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_txt);
                                break;

                            case "wv":
                            case "aac":
                            case "ape":
                            case "m4a":
                            case "mp3":
                            case "ogg":
                            case "wav":
                            case "flac":
                            case "opus":
                                //audio图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_music);
                                break;
                            case "rm":
                            case "3gp":
                            case "asf":
                            case "avi":
                            case "flv":
                            case "m4v":
                            case "mkv":
                            case "mp4":
                            case "mov":
                            case "vob":
                            case "wmv":
                            case "rmvb":
                                //video图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_video);
                                break;
                            case "ai":
                            case "bmp":
                            case "dxf":
                            case "eps":
                            case "gif":
                            case "jpg":
                            case "png":
                            case "psd":
                            case "raw":
                            case "svg":
                            case "tga":
                            case "tif":
                            case "jpeg":
                            case "heic":
                                //image图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_image);
                                break;
                            case "zip":
                            case "rar":
                            case "7z":
                                //zip图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_zip);
                                break;
                            default:
                                //other图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_other);
                                break;
                        }
                    } else {
                        itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_other);
                    }
                } else {
                    //显示缩略图
                    itemView.fileSizeTv.setVisibility(View.GONE);
                    itemView.fileModifiedTimeTv.setVisibility(View.GONE);
                    // A decoded thumbnail takes priority over the type icon.
                    if (null != bitmap) {
                        itemView.fileStatusIv.setImageBitmap(bitmap);
                    } else {
                        //文件
                        String typeStr = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                        // This branch has no dot check. For a name like "readme", lastIndexOf
                        // returns -1, so substring(0) yields the whole name, "readme", which falls
                        // to the default icon.
                        switch (typeStr) {
                            case "doc":
                            case "docx":
                                //doc图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_doc);
                                break;
                            case "xls":
                            case "xlsx":
                                //excel图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_xls);
                                break;
                            case "pptx":
                            case "ppt":
                                //ppt图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_ppt);
                                break;
                            case "pdf":
                                //pdf图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_pdf);
                                break;
                            case "txt":
                                //txt图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_txt);
                                break;

                            case "wv":
                            case "aac":
                            case "ape":
                            case "m4a":
                            case "mp3":
                            case "ogg":
                            case "wav":
                            case "flac":
                            case "opus":
                                //audio图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_music);
                                break;
                            case "rm":
                            case "3gp":
                            case "asf":
                            case "avi":
                            case "flv":
                            case "m4v":
                            case "mkv":
                            case "mp4":
                            case "mov":
                            case "vob":
                            case "wmv":
                            case "rmvb":
                                //video图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_video);
                                break;
                            case "ai":
                            case "bmp":
                            case "dxf":
                            case "eps":
                            case "gif":
                            case "jpg":
                            case "png":
                            case "psd":
                            case "raw":
                            case "svg":
                            case "tga":
                            case "tif":
                            case "jpeg":
                            case "heic":
                                //image图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_image);
                                break;
                            case "zip":
                            case "rar":
                            case "7z":
                                //zip图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_zip);
                                break;
                            default:
                                //other图标
                                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_other);
                                break;
                        }
                    }
                }
            }
            /**
             * 列表点击事件
             */
            itemView.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click reports this row's own icon, progress ring and position, captured
                    // at bind time; without a registered listener the tap is ignored.
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(boundItemView.file_iv_download, boundItemView.file_rpb_download, position);//返回点击子项位置
                    }
                }
            });
        } else {
            Logs.d("onBindViewHolder: 没有获取到list数据");
        }
    }

    @Override
    public int getItemCount() {
        // This throws if the adapter was built with a null list, although onBindViewHolder
        // tolerates one.
        return mFileList.size();
    }

    private PcFileAdapter.ItemView itemView;

    @Override
    public int getItemViewType(int position) {
        // Positions passed in run from 0 to size minus 1, so this normally returns 0.
        if (position == mFileList.size()) {
            return 1;
        } else {
            return 0;
        }

    }

    /**
     * 操作UI的内部类
     */
    public class ItemView extends RecyclerView.ViewHolder {

        /**
         * Views come from either item_file_status or grid_file_status, so any id missing from the
         * inflated layout stays null.
         */
        public RelativeLayout itemLayout;
        public ImageView fileStatusIv, file_iv_download, file_iv_next;
        public TextView fileNameTv;
        public TextView fileSizeTv;
        public TextView fileModifiedTimeTv;

        public CheckBox file_select_cb;//选择框
        public RelativeLayout file_rl_download;
        public RingProgressBar file_rpb_download;//下载进度
        LinearLayout state_grid;

        ItemView(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.item_layout);
            fileStatusIv = view.findViewById(R.id.file_status_iv);
            fileNameTv = view.findViewById(R.id.file_name_tv);
            fileSizeTv = view.findViewById(R.id.file_size_tv);
            fileModifiedTimeTv = view.findViewById(R.id.file_modified_time_tv);
            file_rl_download = view.findViewById(R.id.file_rl_download);
            file_iv_download = view.findViewById(R.id.file_iv_download);
            file_iv_next = view.findViewById(R.id.file_iv_next);
            file_rpb_download = view.findViewById(R.id.file_rpb_download);
            file_select_cb = view.findViewById(R.id.file_select_cb);
            // state_grid is looked up in both layouts and is null where the layout lacks it, hence
            // the null checks when binding.
            state_grid = view.findViewById(R.id.state_grid);
        }
    }

    /**
     * 创建一个接口用于实现点击事件
     */
    public interface OnItemClickListener {
        /**
         * The first argument is the row's download icon, not the clicked view; callers can use the
         * icon and ring to show download progress for that row.
         */
        void onItemClick(ImageView view, RingProgressBar ringProgressBar, int position);  //将onItemClick 方法定义为按钮的点击事件

    }

    /**
     * 提供给外部调用的点击事件方法
     *
     * @param listener 监听类对象
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Only one listener is kept; a later call replaces the earlier one, and null turns off row
        // clicks.
        this.itemClickListener = listener;
    }

    /**
     * ftp下载文件线程
     */
    private ExecutorService wifiConnectThread;


    public void ftpDownloadFile() {
        // Wi-Fi is checked first, so when both links report connected the Bluetooth branch is
        // never used. With neither connected, only a log line is written.
        if (DynaApp.getApp().isWifiConnect()) {
            if (wifiConnectThread == null) {
                // The executor is created on first use and then reused. Being single-threaded,
                // connection attempts queued by repeated calls, including thumbnail ones, run one
                // after another rather than at the same time.
                wifiConnectThread = Executors.newSingleThreadExecutor();
            }

            wifiConnectThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Each call replaces the global file client with a new one for the current
                        // host and port; the value 1 distinguishes it from the thumbnail client
                        // created with 2.
                        DynaApp.ftpWifiClientFile = new FtpWifiClient(DynaApp.ip, DynaApp.port, 1);
                        DynaApp.ftpWifiClientFile.openConnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logs.d("download file fial");
                        //下载列表刷新
                        handler.sendEmptyMessage(401);
                        // The 401 message is posted before the Wi-Fi link is closed, so the queue
                        // is cleared on the handler's thread while the close runs here on the
                        // executor thread.
                        activity.closeWifi();
                    }
                }
            });

        } else if (DynaApp.getApp().isBtConnect()) {
            // The Bluetooth executor is separate from the Wi-Fi one, so switching links does not
            // wait behind earlier Wi-Fi attempts.
            if (btConnectThread == null) {
                btConnectThread = Executors.newSingleThreadExecutor();
            }
            btConnectThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Without a paired device the task returns quietly: no 401 message is
                        // posted, so queued entries stay as they are.
                        if (DynaApp.bluetoothDevice == null) {
                            Logs.d("Text bluetooth device is empty!");
                            return;
                        }
                        //初始化连接蓝牙socket
                        DynaApp.ftpBtFileCmdClient = new FtpBtFileCmdClient(Config.UUID_FILE_CMD);
                        //开启socket连接
                        DynaApp.ftpBtFileCmdClient.openConnect();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Logs.d("download file fial");
                        //下载列表刷新
                        handler.sendEmptyMessage(401);
                        // On Bluetooth failure the queue is cleared through the handler and the
                        // Bluetooth link closed, the same steps as the Wi-Fi path.
                        activity.closeBt();
                    }
                }
            });
        } else {
            Logs.d("disconnect");
        }
    }

    /**
     * Created lazily in ftpDownloadFile.
     */
    private ExecutorService btConnectThread;

    /**
     * Opens the thumbnail FTP client over Wi-Fi only; with Bluetooth or no link nothing happens.
     */
    public void ftpDownloadThumbnail() {
        if (DynaApp.getApp().isWifiConnect()) {
            if (wifiConnectThread == null) {
                wifiConnectThread = Executors.newSingleThreadExecutor();
            }

            // This shares the Wi-Fi executor with file downloads, so a thumbnail connection waits
            // for any earlier file connection attempt to finish.
            wifiConnectThread.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A thumbnail failure also posts 401, so it empties the download queue
                        // just as a failed file connection does.
                        DynaApp.ftpWifiClientThumbnail = new FtpWifiClient(DynaApp.ip, DynaApp.port, 2);
                        DynaApp.ftpWifiClientThumbnail.openConnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Logs.d("download file fial");
                        //下载列表刷新
                        handler.sendEmptyMessage(401);
                        activity.closeWifi();
                    }
                }
            });

        }
    }
}
