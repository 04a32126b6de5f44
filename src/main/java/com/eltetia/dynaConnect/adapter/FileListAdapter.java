/*
 * Shows downloaded files and folders in a RecyclerView, with one row per DownloadFolderData in a
 * list that the adapter shares with its caller. onBindViewHolder fills each row with the entry's
 * name and modified date, plus a size and type icon for files. It also sets a delete button that
 * checks the static BaseActivity.downFileViewBeanList for an entry of the same name still
 * downloading before removing the file or folder under URL.DOWNLOAD. Row taps are passed to an
 * OnItemClickListener registered through setOnItemClickListener, and setProcessList refills the
 * shared list in place.
 */
package com.eltetia.dynaConnect.adapter;

import android.content.Context;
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
import com.eltetia.dynaConnect.app.PCToolApp;
import com.eltetia.dynaConnect.app.URL;
import com.eltetia.dynaConnect.bean.DownloadFolderData;
import com.eltetia.dynaConnect.util.DateUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.file.FileUtil;

import java.io.File;
import java.util.ArrayList;

public class FileListAdapter extends RecyclerView.Adapter {
    private Context context;
    /**
     * Stays null until setOnItemClickListener is called; row taps do nothing while it is null.
     */
    private OnItemClickListener itemClickListener = null;
    /**
     * The caller's list object itself, not a copy, so removals in the delete handler and refills
     * in setProcessList are visible to the caller.
     */
    private ArrayList<DownloadFolderData> mFileList;

    public FileListAdapter(Context context, ArrayList<DownloadFolderData> list) {
        this.context = context;
        mFileList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_file_status, parent, false);
        // ItemView looks up every child view once here, so binding only sets values on cached
        // references.
        return new ItemView(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemView itemView = (ItemView) holder;
        // A null or empty list, or a position past its end, leaves the recycled row showing
        // whatever it was last bound to.
        if (mFileList == null || mFileList.isEmpty() || position >= mFileList.size()) {
            Logs.d("onBindViewHolder: 没有获取到list数据");
            return;
        }
        boolean isFile = mFileList.get(position).isFile();
        long time = mFileList.get(position).getModifiedTime();
        String fileName = mFileList.get(position).getName();
        long fileSize = mFileList.get(position).getSize();

        itemView.fileModifiedTimeTv.setText(DateUtil.getDatedd(time));
        itemView.fileNameTv.setText(mFileList.get(position).getName());
        // 自定义删除按钮
        itemView.file_bt_download.setBackgroundResource(R.mipmap.file_ic_delete);
        // Made visible on every bind, so a recycled row always shows the delete button.
        itemView.file_bt_download.setVisibility(View.VISIBLE);
        itemView.file_bt_download.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // The entry counts as downloading if any bean in the static list has exactly the
                // same name, e.g. a row "a.mp4" cannot be deleted while a bean named "a.mp4" is
                // listed.
                boolean isLoading = false;
                if (BaseActivity.downFileViewBeanList != null) {
                    for (int i = 0; i < BaseActivity.downFileViewBeanList.size(); i++) {
                        if (fileName.equals(BaseActivity.downFileViewBeanList.get(i).getName())) {
                            isLoading = true;
                        }
                    }
                }
                if (isLoading) {
                    Toast.makeText(context, context.getString(R.string.file_download), Toast.LENGTH_SHORT).show();
                } else {
                    // The path is the download folder plus the row's name, so the name must be the
                    // plain entry name inside that folder.
                    String directory = URL.DOWNLOAD + "/" + fileName;
                    Logs.d("directory:" + directory);
                    File file = new File(directory);
                    if (file.exists()) {
                        // Folders go through FileUtil.deleteDirectory because File.delete fails on
                        // a non-empty directory.
                        if (file.isFile()) {
                            file.delete();
                        } else {
                            FileUtil.deleteDirectory(directory);
                        }
                        // Drops the entry and redraws the whole list.
                        mFileList.remove(position);
                        notifyDataSetChanged();
                    } else {
                        // When nothing exists on disk at that path, the row stays in the list and
                        // a toast shows the file name.
                        Toast.makeText(PCToolApp.getApp(), fileName + "不存在！", Toast.LENGTH_SHORT).show();
                    }
                }

            }

        });
        // Files show a size and a type icon; folders hide the size with INVISIBLE, which keeps its
        // space in the layout, and use the home_ic_down icon.
        if (isFile) {
            itemView.fileSizeTv.setText(FileUtil.fileSize(fileSize));
            itemView.fileSizeTv.setVisibility(View.VISIBLE);
            if (fileName.contains(".")) {
                // The text after the last dot is the type, e.g. "report.final.pdf" gives "pdf" and
                // "archive." gives an empty string, which falls to default.
                String types = fileName.substring(fileName.lastIndexOf(".") + 1);
                // Matching is case-sensitive, so "PHOTO.JPG" gets the generic icon; several
                // extensions share one icon, such as png, jpeg, jpg and gif for images.
                switch (types) {
                    case "png":
                        itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_image);
                        break;
                    case "jpeg":
                    case "jpg":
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
                        itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_doc);
                        break;
                    case "docx":
                        itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_doc);
                        break;
                    case "xls":
                        itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_xls);
                        break;
                    case "xlsx":
                        itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_xls);
                        break;
                    case "ppt":
                        itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_ppt);
                        break;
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
                        break;
                }
            } else {
                itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_other);
            }
        } else {
            itemView.fileSizeTv.setVisibility(View.INVISIBLE);
            itemView.fileStatusIv.setImageResource(R.mipmap.home_ic_down);
        }
        // Reports the position captured when this row was bound.
        itemView.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != itemClickListener) {
                    itemClickListener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per list entry.
        return  mFileList.size();
    }

    /**
     * Type 1 only for the position equal to the list size, one past the last row counted by
     * getItemCount; rows within the list get 0.
     */
    public int getItemViewType(int position) {
        if (position == mFileList.size()) {
            return 1;
        }
        return 0;
    }

    /**
     * Refills the existing list object rather than replacing it, and does not notify, so the
     * caller calls notifyDataSetChanged afterward; passing the adapter's own list empties it,
     * since clear runs before addAll.
     */
    public void setProcessList(ArrayList<DownloadFolderData> processList) {
        mFileList.clear();
        mFileList.addAll(processList);
    }

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    /**
     * Caches the child views of item_file_status by id; file_bt_download holds the delete button.
     */
    public class ItemView extends RecyclerView.ViewHolder {
        RelativeLayout itemLayout;
        ImageView fileStatusIv;
        TextView fileNameTv, fileSizeTv, fileModifiedTimeTv, file_bt_download;
        ItemView(View view) {
            super(view);
            itemLayout = (RelativeLayout) view.findViewById(R.id.item_layout);
            fileStatusIv = (ImageView) view.findViewById(R.id.file_status_iv);
            fileNameTv = (TextView) view.findViewById(R.id.file_name_tv);
            fileSizeTv = (TextView) view.findViewById(R.id.file_size_tv);
            fileModifiedTimeTv = (TextView) view.findViewById(R.id.file_modified_time_tv);
            file_bt_download = (TextView) view.findViewById(R.id.file_bt_download);
        }
    }

    /**
     * Receives the position of the tapped row as it was bound.
     */
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

}
