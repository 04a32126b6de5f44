/*
 * Shows a list of FilesBean entries as list rows or grid cells and handles the actions on each
 * item: deleting local files, multi-selecting files for sharing, tapping and long-pressing. Much
 * of the behaviour comes from static state that other classes share. HomeFragment.isTable picks
 * the layout, HomeFragment.isDownFile and listThumbnailState pick the controls and icons, and
 * FileDownloadActivity.selectState and selectFilesBean hold the selection mode and the chosen
 * files. A long press on a file in normal mode sets selectState to 1 and greys out the activity's
 * sort and view controls, so rows bound after that show checkboxes. Ticking a checkbox adds the
 * file to selectFilesBean, up to nine files, and then calls the registered addClickListener.
 */
package com.eltetia.dynaConnect.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.activity.FileDownloadActivity;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.fragment.HomeFragment;
import com.eltetia.dynaConnect.ftp.FileManager;
import com.eltetia.dynaConnect.util.DateUtil;
import com.eltetia.dynaConnect.util.FileUtil;
import com.eltetia.dynaConnect.util.Logs;

import java.io.File;
import java.util.ArrayList;

/**
 * Keeps no copy of the data, so every remove or selection change here is made directly on the list
 * the caller passed in.
 */
public class FileAdapter extends RecyclerView.Adapter {
    /**
     * This is the same ArrayList the constructor received, so the owner sees rows removed by the
     * delete button and the selected flags set here.
     */
    private final ArrayList<FilesBean> mFileList;
    private Context context;
    public FileDownloadActivity fileDownloadActivity;
    private OnItemClickListener itemClickListener = null;
    private OnItemTouchListener itemTouchListener = null;
    /**
     * Called after every checkbox tap with no null check, so it must be registered through
     * setAddClickListener before any checkbox can be tapped.
     */
    private addClickListener addClickListener = null;
    /**
     * If a row's file name equals this value, the delete button refuses to delete that file and
     * shows the "downloading" toast instead.
     */
    public static String cmdDownloadFileName;

    /**
     * Both references are stored as given; the list must not be null because getItemCount reads
     * its size directly.
     */
    public FileAdapter(Context context, ArrayList<FilesBean> list) {
        this.context = context;
        this.mFileList = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View itemView;

        // isTable 0 inflates the list row and any other value inflates the grid cell. state_grid
        // may not exist in every layout, which is why the bind code checks it for null before
        // using it.
        if (0 == HomeFragment.isTable) {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_file_status, viewGroup, false);
        } else {
            itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.grid_file_status, viewGroup, false);
        }
        return new ItemView(itemView);
    }


    @SuppressLint("SetTextI18n")
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder,
                                 final int position) {
        ItemView itemView = (ItemView) viewHolder;

        // Skips binding and leaves the recycled views as they were when the list is empty or the
        // position is beyond its end.
        if (mFileList == null || mFileList.isEmpty() || position >= mFileList.size()) {
            Logs.d("onBindViewHolder: 没有获取到list数据");
            return;
        }
        // These values are captured now so the click listeners below use the values from bind
        // time, not values read again when the click happens.
        final boolean isDir = mFileList.get(position).isDir();
        final long modifiedTime = mFileList.get(position).getModifiedTime();
        String fileName = mFileList.get(position).getName();
        final long fileSize = mFileList.get(position).getSize();
        final String path = mFileList.get(position).getPath();
        Logs.d("path:" + path);

        itemView.fileModifiedTimeTv.setText(DateUtil.getDate(modifiedTime));
        itemView.fileNameTv.setText(mFileList.get(position).getName());
        Logs.d("FileDownloadActivity.selectState: " + FileDownloadActivity.selectState);
        // Normal mode hides the checkbox and clears each row's selected flag as it binds, so
        // leaving select mode resets the flags of rows as they are shown again. The delete icon
        // appears only when isDownFile is true.
        if (FileDownloadActivity.selectState == 0) {
            itemView.file_select_cb.setVisibility(View.GONE);
            mFileList.get(position).setSelected(false);
            if (HomeFragment.isDownFile) {
                if (itemView.state_grid != null) {
                    itemView.state_grid.setVisibility(View.VISIBLE);
                }
                itemView.file_iv_download.setBackgroundResource(R.mipmap.file_ic_delete);
                itemView.file_iv_download.setVisibility(View.VISIBLE);
            } else {
                if (itemView.state_grid != null) {
                    itemView.state_grid.setVisibility(View.GONE);
                }
                itemView.file_iv_download.setVisibility(View.GONE);
            }
        } else {
            // Select mode always hides the delete icon. Only files get a visible checkbox, and its
            // tick follows the bean's selected flag, because recycled views would otherwise keep
            // the tick from an earlier row.
            if (HomeFragment.isDownFile) {
                if (itemView.state_grid != null) {
                    itemView.state_grid.setVisibility(View.VISIBLE);
                }
            } else {
                if (itemView.state_grid != null) {
                    itemView.state_grid.setVisibility(View.GONE);
                }
            }
            itemView.file_iv_download.setVisibility(View.GONE);

            if (!mFileList.get(position).isDir()) {
                itemView.file_select_cb.setVisibility(View.VISIBLE);
            } else {
                itemView.file_select_cb.setVisibility(View.GONE);
            }
            if (mFileList.get(position).isSelected()) {
                itemView.file_select_cb.setChecked(true);
            } else {
                itemView.file_select_cb.setChecked(false);
            }

        }

        // The delete button first checks whether the file is still being downloaded, then deletes
        // it locally or shows a toast.
        itemView.file_iv_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set if any entry in DynaApp.downFileViewBeanList has the same name
                // and state 1, or if the name equals cmdDownloadFileName. For example, "a.mp4"
                // with a matching entry in state 1 shows the file_download toast and nothing is
                // deleted.
                boolean flag = false;
                if (DynaApp.downFileViewBeanList != null) {
                    for (int i = 0; i < DynaApp.downFileViewBeanList.size(); i++) {
                        if (fileName.equals(DynaApp.downFileViewBeanList.get(i).getName()) && DynaApp.downFileViewBeanList.get(i).getState() == 1) {
                            flag = true;
                        }
                    }
                }
                if (fileName.equals(cmdDownloadFileName)) {
                    flag = true;
                }
                if (flag) {
                    Toast.makeText(context, context.getString(R.string.file_download), Toast.LENGTH_SHORT).show();
                } else {
                    // Directories go through FileUtil.deleteDirectory and plain files through
                    // File.delete. The row is removed from the list once the delete succeeded.
                    File file = new File(path);
                    // A path that no longer exists does not remove the row; the user only gets a
                    // "does not exist" toast with the file name.
                    if (file.exists()) {
                        boolean deleted;
                        if (file.isFile()) {
                            deleted = file.delete();
                        } else {
                            deleted = FileUtil.deleteDirectory(path);
                        }
                        // If the delete fails, the method returns without any message and the row
                        // stays in the list.
                        if (!deleted) {
                            return;
                        }
                        // Removes the row by the position captured at bind time.
                        // notifyDataSetChanged then rebinds every row, so the positions captured
                        // by other rows' listeners are refreshed.
                        mFileList.remove(position);
                        FileAdapter.this.notifyDataSetChanged();
                    } else {
                        Toast.makeText(context, fileName + " 不存在！", Toast.LENGTH_SHORT).show();
                    }

                }

            }
        });

        // Directories get the home_ic_down icon and no size text, whatever the thumbnail setting
        // is.
        if (isDir) {
            itemView.fileStatusIv.setImageResource(R.mipmap.home_ic_down);
            itemView.fileNameTv.setVisibility(View.VISIBLE);
            itemView.fileSizeTv.setVisibility(View.GONE);

            //上下排列
            if (1 == HomeFragment.isTable) {
                if (!HomeFragment.isDownFile) {
                    itemView.state_grid.setVisibility(View.GONE);
                } else {
                    itemView.state_grid.setVisibility(View.VISIBLE);
                }
            }
        } else {
            // The formatted size is shown only in the list layout; grid cells hide it.
            if (0 == HomeFragment.isTable) {
                itemView.fileSizeTv.setText(FileUtil.fileSize(fileSize));//list
                itemView.fileSizeTv.setVisibility(View.VISIBLE);
            } else {
                itemView.fileSizeTv.setVisibility(View.GONE);
            }
            itemView.fileNameTv.setText(mFileList.get(position).getName());
            itemView.fileNameTv.setVisibility(View.VISIBLE);

            // The thumbnail name replaces the last extension with ".jpg", so "clip.mp4" becomes
            // "clip.jpg" and "a.tar.gz" becomes "a.tar.jpg". contains tells whether
            // FileManager.mapName lists that thumbnail. Names without a dot never match.
            boolean contains = false;
            String thumbName = "";
            Logs.d("contains:" + contains);
            if (fileName.contains(".")) {
                thumbName = fileName.substring(0, fileName.lastIndexOf(".")) + ".jpg";
                contains = FileManager.mapName.contains(thumbName);
            }
            // listThumbnailState 0 means icon mode: the icon is picked from the extension, and
            // names without a dot get the generic icon.
            if (HomeFragment.listThumbnailState == 0) {//list
                if (fileName.contains(".")) {
                    // The extension is compared in lower case, so "Photo.JPG" gives "jpg" and the
                    // image icon. Extensions not listed fall to the generic icon.
                    String s = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                    switch (s) {
                        case "ai":
                        case "bmp":
                        case "jpg":
                        case "gif":
                        case "jpeg":
                        case "png":
                        case "heic":
                        case "tif":
                        case "tga":
                        case "svg":
                        case "raw":
                        case "eps":
                        case "psd":
                        case "dxf":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_image);
                            break;
                        case "avi":
                        case "rm":
                        case "rmvb":
                        case "mkv":
                        case "mp4":
                        case "mov":
                        case "asf":
                        case "wmv":
                        case "flv":
                        case "3gp":
                        case "m4v":
                        case "vob":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_video);
                            break;
                        case "aac":
                        case "ape":
                        case "wav":
                        case "m4a":
                        case "mp3":
                        case "ogg":
                        case "flac":
                        case "opus":
                        case "wv":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_music);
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
                        case "txt":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_txt);
                            break;
                        case "zip":
                        case "rar":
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
            } else {//thumbnail
                // Thumbnail mode loads the listed thumbnail from Config.THUMBNAIL_DOWNLOAD. If
                // decoding throws an exception, the generic image icon is shown instead.
                if (contains) {
                    try {
                        Bitmap bitmap = BitmapFactory.decodeFile(Config.THUMBNAIL_DOWNLOAD + File.separator + thumbName);
                        Logs.d("bitmap:" + bitmap);
                        itemView.fileStatusIv.setImageBitmap(bitmap);
                    } catch (Exception e) {
                        Logs.d("Exception e:" + e);
                        itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_image);
                    }

                } else {
                    // With no dot, lastIndexOf returns -1 and substring(0) keeps the whole name,
                    // so "readme" is looked up as "readme" and ends in the default icon.
                    String s = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
                    switch (s) {
                        case "ai":
                        case "bmp":
                        case "jpg":
                        case "gif":
                        case "jpeg":
                        case "png":
                        case "heic":
                        case "tif":
                        case "tga":
                        case "svg":
                        case "raw":
                        case "eps":
                        case "psd":
                        case "dxf":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_image);
                            break;
                        case "avi":
                        case "rm":
                        case "rmvb":
                        case "mkv":
                        case "mp4":
                        case "mov":
                        case "asf":
                        case "wmv":
                        case "flv":
                        case "3gp":
                        case "m4v":
                        case "vob":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_video);
                            break;
                        case "aac":
                        case "ape":
                        case "wav":
                        case "m4a":
                        case "mp3":
                        case "ogg":
                        case "flac":
                        case "opus":
                        case "wv":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_music);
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
                        case "txt":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_txt);
                            break;
                        case "zip":
                        case "rar":
                        case "7z":
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_zip);
                            break;
                        default:
                            itemView.fileStatusIv.setImageResource(R.mipmap.file_ic_other);
                            break;
                    }
                }
            }
        }


        // When onClick fires the checkbox has already toggled, so isChecked gives the new state.
        // size is a local copy and the ++ and -- below only change what is logged.
        itemView.file_select_cb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int size = FileDownloadActivity.selectFilesBean.size();
                Log.d("size1", "size: " + size);
                if (itemView.file_select_cb.isChecked()) {

                    // The cap is nine files. With 8 already selected the tap adds a ninth; with 9
                    // selected the toast is shown and the tick is undone.
                    if (size < 9) {
                        itemView.file_select_cb.setChecked(true);
                        mFileList.get(position).setSelected(true);

                        FileDownloadActivity.selectFilesBean.add(mFileList.get(position));
                        size++;
                        Log.d("++size1", "size: " + size);
                    } else {
                        Log.d("size", "size: " + size);
                        Toast.makeText(context, context.getString(R.string.share_error_limit_file), Toast.LENGTH_SHORT).show();
                        itemView.file_select_cb.setChecked(false);
                        mFileList.get(position).setSelected(false);
                    }


                } else {
                    // Unchecking removes the bean from the shared selection. This relies on it
                    // being the same object that was added, or on FilesBean.equals matching it.
                    FileDownloadActivity.selectFilesBean.remove(mFileList.get(position));
                    itemView.file_select_cb.setChecked(false);
                    mFileList.get(position).setSelected(false);
                    size--;
                    Log.d("--size1", "size: " + size);
                }
                // Tells the owner after every tap, whether the tap added, refused or removed a
                // file, so it can refresh anything that depends on selectFilesBean.
                addClickListener.addClick();
            }
        });


        // Row taps do nothing unless an itemClickListener is set. In select mode a tap toggles the
        // bean flag and the checkbox but does not change selectFilesBean. The listener gets the
        // position and the resulting checked state.
        itemView.itemLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    CheckBox file_select_cb = v.findViewById(R.id.file_select_cb);

                    if (FileDownloadActivity.selectState == 1) {
                        if (file_select_cb.isChecked()) {
                            mFileList.get(position).setSelected(false);
                            file_select_cb.setChecked(false);
                        } else {
                            // More than eight entries, so nine or more, refuses a new tick.
                            // Directories are refused with the directory toast in both branches.
                            if (FileDownloadActivity.selectFilesBean.size() > 8) {
                                if (mFileList.get(position).isDir()) {
                                    Toast.makeText(context, context.getString(R.string.no_support_Dir_share), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, context.getString(R.string.share_error_limit_file), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (!mFileList.get(position).isDir()) {
                                    mFileList.get(position).setSelected(true);
                                    file_select_cb.setChecked(true);
                                } else {
                                    Toast.makeText(context, context.getString(R.string.no_support_Dir_share), Toast.LENGTH_SHORT).show();
                                }
                            }

                        }

                    }
                    // Outside select mode the checkbox is hidden and was unchecked at bind time,
                    // so the listener receives false.
                    itemClickListener.onItemClick(position, file_select_cb.isChecked());
                }
            }
        });

        // The long press enters select mode only from normal mode and only on a file; directories
        // and presses during select mode do nothing, and the press is still consumed.
        itemView.itemLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (FileDownloadActivity.selectState == 0) {
                    if (!isDir) {

                        // The old selection is cleared before selectState becomes 1, so the next
                        // bind shows checkboxes with only the newly chosen file ticked.
                        FileDownloadActivity.selectFilesBean.clear();
                        FileDownloadActivity.selectState = 1;

                        // Turns off the sort, view and source controls of the activity while
                        // select mode lasts; they are reached through static fields of
                        // FileDownloadActivity.
                        FileDownloadActivity.ll_sort_List_all.setClickable(false);
                        FileDownloadActivity.ll_sort_Thumbnail_all.setClickable(false);
                        FileDownloadActivity.ll_sort_name_all.setClickable(false);
                        FileDownloadActivity.ll_sort_time_all.setClickable(false);
                        FileDownloadActivity.ll_sort_type_all.setClickable(false);
                        FileDownloadActivity.ll_sort_Descending_all.setClickable(false);
                        FileDownloadActivity.ll_sort_Ascending_all.setClickable(false);

                        FileDownloadActivity.ll_list_Thumbnail.setClickable(false);
                        FileDownloadActivity.ll_list_type.setClickable(false);
                        FileDownloadActivity.ll_list_order.setClickable(false);

                        FileDownloadActivity.tv_app_down_file.setClickable(false);
                        FileDownloadActivity.tv_sd_file_manager.setClickable(false);
                        // Swaps in the "off" icons that match the current layout and sort key.
                        // HomeFragment.state 0 is name, 1 is date and 2 is type; any other value
                        // leaves the sort icon as it is.
                        if (1 == HomeFragment.isTable) {
                            FileDownloadActivity.iv_list_Thumbnail.setImageResource(R.mipmap.thumbnail_thumbnail_off);
                        } else {
                            FileDownloadActivity.iv_list_Thumbnail.setImageResource(R.mipmap.list_list_off);
                        }
                        if (HomeFragment.state == 0) {
                            FileDownloadActivity.iv_order_order.setImageResource(R.mipmap.name_name_off);
                        } else if (1 == HomeFragment.state) {
                            FileDownloadActivity.iv_order_order.setImageResource(R.mipmap.date_date_off);
                        } else if (2 == HomeFragment.state) {
                            FileDownloadActivity.iv_order_order.setImageResource(R.mipmap.type_type_off);
                        }

                        FileDownloadActivity.iv_list_order.setImageResource(R.mipmap.order_order_off);


                        // Greys the text of the sort and source labels with the same colour so
                        // they look disabled.
                        FileDownloadActivity.ll_sort_List.setTextColor(Color.parseColor("#A9A9A9"));
                        FileDownloadActivity.ll_sort_Thumbnail.setTextColor(Color.parseColor("#A9A9A9"));
                        FileDownloadActivity.ll_sort_name.setTextColor(Color.parseColor("#A9A9A9"));
                        FileDownloadActivity.ll_sort_time.setTextColor(Color.parseColor("#A9A9A9"));
                        FileDownloadActivity.ll_sort_type.setTextColor(Color.parseColor("#A9A9A9"));
                        FileDownloadActivity.ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
                        FileDownloadActivity.ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));

                        FileDownloadActivity.ll_sort_Descending.setTextColor(Color.parseColor("#A9A9A9"));
                        FileDownloadActivity.ll_sort_Ascending.setTextColor(Color.parseColor("#A9A9A9"));

                        FileDownloadActivity.tv_app_down_file.setTextColor(Color.parseColor("#A9A9A9"));
                        FileDownloadActivity.tv_sd_file_manager.setTextColor(Color.parseColor("#A9A9A9"));

                        // The selection was just cleared and the item is a file, so this marks the
                        // pressed row as selected, ticks its checkbox and reports it as checked to
                        // the listener.
                        if (itemClickListener != null) {
                            CheckBox file_select_cb = v.findViewById(R.id.file_select_cb);
                            if (FileDownloadActivity.selectFilesBean.size() > 9) {
                                if (mFileList.get(position).isDir()) {
                                    Toast.makeText(context, context.getString(R.string.no_support_Dir_share), Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, context.getString(R.string.share_error_limit_file), Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                if (!mFileList.get(position).isDir()) {
                                    mFileList.get(position).setSelected(true);
                                    file_select_cb.setChecked(true);
                                } else {
                                    Toast.makeText(context, context.getString(R.string.no_support_Dir_share), Toast.LENGTH_SHORT).show();
                                }

                            }
                            itemClickListener.onItemClick(position, file_select_cb.isChecked());
                        }
                    }
                }
                // Returning true consumes the long press, so no normal click is delivered for the
                // same gesture.
                return true;
            }
        });

    }

    @Override
    public int getItemCount() {
        // The count is the list size; no extra footer row is counted.
        return mFileList.size();
    }


    /**
     * 返回指定的position位置条目类型,标识
     */
    @Override
    public int getItemViewType(int position) {
        // This returns 1 only for the index equal to the list size. onCreateViewHolder ignores the
        // view type and chooses the layout from isTable alone.
        if (position == mFileList.size()) {
            return 1;
        }
        return 0;
    }

    /**
     * Looks up each child view once per inflated view; the ids are resolved against whichever of
     * the two layouts was inflated.
     */
    public static class ItemView extends RecyclerView.ViewHolder {
        TextView fileNameTv;
        TextView fileSizeTv;
        TextView fileModifiedTimeTv;
        RelativeLayout itemLayout;
        ImageView fileStatusIv;
        ImageView file_iv_download;
        CheckBox file_select_cb;
        LinearLayout state_grid;
        ItemView(View view) {
            super(view);
            itemLayout = view.findViewById(R.id.item_layout);
            fileStatusIv = view.findViewById(R.id.file_status_iv);
            fileNameTv = view.findViewById(R.id.file_name_tv);
            fileSizeTv = view.findViewById(R.id.file_size_tv);
            fileModifiedTimeTv = view.findViewById(R.id.file_modified_time_tv);
            file_iv_download = view.findViewById(R.id.file_iv_download);
            file_select_cb = view.findViewById(R.id.file_select_cb);
            state_grid = view.findViewById(R.id.state_grid);
        }
    }

    /**
     * position is the adapter index that was captured when the row was bound; checked is the row
     * checkbox state after the tap has been handled.
     */
    public interface OnItemClickListener {
        void onItemClick(int position, boolean checked);
    }

    public interface OnItemTouchListener {
        void onItemClick(int position, boolean checked);
    }

    /**
     * Fired after every checkbox tap, including taps refused by the nine-file limit.
     */
    public interface addClickListener {
        void addClick();
    }

    /**
     * Row taps and the long-press selection are reported only after a listener is set here.
     */
    public void setOnItemClickListener(FileAdapter.OnItemClickListener l) {
        this.itemClickListener = l;
    }

    /**
     * Needed before any checkbox tap, because the checkbox handler calls this listener without
     * checking it.
     */
    public void setAddClickListener(FileAdapter.addClickListener addClickListener) {
        this.addClickListener = addClickListener;
    }
}
