/*
 * Binds shared-file entries (FilesBean) to rows that show name, modified date, size, a type icon
 * chosen from the file extension, and an upload indicator. Each bound row hands its
 * RingProgressBar to its FilesBean, so progress can be drawn on that row later. Rows whose bean is
 * not in DynaApp.upLoadFileBeansList get a finished icon instead of the progress bar. Holders are
 * marked non-recyclable, so each row keeps the views its bean points at.
 */
package com.eltetia.dynaConnect.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.activity.ShareActivity;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.util.DateUtil;
import com.eltetia.dynaConnect.util.FileUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.widget.RingProgressBar;

import java.util.ArrayList;

public class ShareFileAdapter extends RecyclerView.Adapter {

    /**
     * Public and held by reference, so the activity can change entries in place before refreshing
     * the adapter.
     */
    public ArrayList<FilesBean> mFileList;
    private ShareActivity activity;
    /**
     * Holds only the most recently bound holder; each onBindViewHolder call overwrites it.
     */
    private ItemView itemView = null;

    public ShareFileAdapter(ShareActivity activity, ArrayList<FilesBean> fileList) {
        this.activity = activity;
        this.mFileList = fileList;
    }

    public class ItemView extends RecyclerView.ViewHolder {
        public RelativeLayout itemLayout;
        public TextView fileNameTv;
        public TextView fileSizeTv;
        public ImageView fileStatusIv;
        public TextView fileModifiedTimeTv;
        public RingProgressBar file_rpb_download;
        public ImageView file_iv_download;


        ItemView(View itemView) {
            super(itemView);
            itemLayout = itemView.findViewById(R.id.item_layout);
            fileStatusIv = itemView.findViewById(R.id.file_status_iv);
            fileNameTv = itemView.findViewById(R.id.file_name_tv);
            fileSizeTv = itemView.findViewById(R.id.file_size_tv);
            fileModifiedTimeTv = itemView.findViewById(R.id.file_modified_time_tv);
            file_iv_download = itemView.findViewById(R.id.file_iv_download);
            file_rpb_download = itemView.findViewById(R.id.file_rpb_download);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_status, parent, false);
        return new ItemView(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        itemView = ((ItemView) holder);
        // Turning off recycling keeps this row's progress bar from being reused for another file
        // while its bean still refers to it.
        itemView.setIsRecyclable(false);

        if (mFileList == null || mFileList.isEmpty() || position >= mFileList.size()) {
            Logs.d("onBindViewHolder: \u6ca1\u6709\u83b7\u53d6\u5230list\u6570\u636e");
            return;
        }

        FilesBean fileListItem = mFileList.get(position);
        // Gives the bean a reference to this row's progress bar, so code holding the bean can
        // update the row's progress.
        fileListItem.setRingProgressBar(itemView.file_rpb_download);

        String filesBeanName = fileListItem.getName();
        String datedd = DateUtil.getDatedd(fileListItem.getModifiedTime());
        long fileSize = fileListItem.getSize();


        itemView.fileNameTv.setText(filesBeanName);
        itemView.fileModifiedTimeTv.setText(datedd);

        String size = FileUtil.fileSize(fileSize);
        itemView.fileSizeTv.setText(size);
        itemView.fileSizeTv.setVisibility(View.VISIBLE);

        // List.contains compares with FilesBean's equals, so what counts as a match depends on
        // that method.
        boolean contains = DynaApp.upLoadFileBeansList.contains(fileListItem);
        Logs.d("name:" + filesBeanName + " contains:" + contains);
        // Files not in the upload list show the finished icon in place of the progress bar; files
        // still in the list keep the row's layout defaults here.
        if (!contains) {
            itemView.file_rpb_download.setVisibility(View.GONE);
            itemView.file_iv_download.setBackgroundResource(R.mipmap.file_ic_ok);
            itemView.file_iv_download.setVisibility(View.VISIBLE);
        }


        // A name without a dot gets the generic icon from the else branch.
        if (filesBeanName.contains(".")) {
            // Takes the text after the last dot and lower-cases it, so "Report.Final.PDF" gives
            // "pdf" and "a.tar.gz" gives "gz", which falls to the default icon; a name ending in
            // "." gives "", also the default.
            String ext = filesBeanName.substring(filesBeanName.lastIndexOf(".") + 1).toLowerCase();

            switch (ext) {
                case "txt":
                    itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_txt);
                    break;
                case "zip":
                case "rar":
                case "7z":
                    itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_zip);
                    break;
                case "mp3":
                case "wv":
                case "wav":
                case "ape":
                case "flac":
                case "aac":
                case "m4a":
                case "ogg":
                case "opus":
                    itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_music);
                    break;

                case "doc":
                case "docx":
                    itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_doc);
                    break;
                case "heic":
                case "png":
                case "jpg":
                case "jpeg":
                case "psd":
                case "bmp":
                case "gif":
                case "svg":
                case "ai":
                case "eps":
                case "raw": //相机RAW格式
                case "dxf":  //AutoCAD交换数据存储格式
                case "tga":
                case "tif":
                    itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_image);
                    break;
                case "pdf":
                    itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_pdf);
                    break;
                case "ppt":
                case "pptx":
                    itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_ppt);
                    break;
                case "xls":
                case "xlsx":
                    itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_xls);
                    break;
                case "avi":
                case "wmv":
                case "mkv":
                case "mov":
                case "3gp":
                case "mp4":
                case "flv":
                case "vob":
                case "asf":
                case "m4v":
                case "rm":
                case "rmvb":
                    itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_video);
                    break;
                default:
                    itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_other);
                    break;
            }
        } else {
            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_other);
        }
    }

    @Override
    public int getItemCount() {
        return mFileList.size();
    }

    //根据不同的条目位置返回不同的布局
    @Override
    public int getItemViewType(int position) {
        if (position == mFileList.size()) {
            return 1;
        }
        return 0;
    }
}
