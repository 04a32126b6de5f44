/*
 * Mutable holder of one file's listing data, its place and state in a list or queue, and the view
 * and progress ring of its row while a transfer runs. equals and hashCode use only the fields that
 * identify the file. A bean found again in another listing therefore still matches, even after its
 * state, position, selection or view has changed. The view fields are transient, so serialisation
 * leaves them out.
 */
package com.eltetia.dynaConnect.bean;

import android.view.View;

import com.eltetia.dynaConnect.widget.RingProgressBar;

import java.util.Objects;

/**
 * A file row of the phone or PC lists and of the download/upload queues. The row's view and
 * progress ring are kept with it while a transfer runs.
 */
public class FilesBean {
    private String name;
    private String path;
    private long size;
    private boolean dir;
    /**
     * Part of equals and hashCode, so the same path with a different time counts as a different
     * file.
     */
    private long modifiedTime;
    private String modifiedTimeStr;
    private String thumbnailStr;
    private int type;
    private int state;
    private int position;
    private boolean open;
    private boolean selected;
    /**
     * transient: gson and Java serialisation both skip it, so a serialised bean carries no view.
     */
    private transient View view;
    private transient RingProgressBar ringProgressBar;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isDir() {
        return dir;
    }

    public void setDir(boolean dir) {
        this.dir = dir;
    }

    public long getModifiedTime() {
        return modifiedTime;
    }

    public void setModifiedTime(long modifiedTime) {
        this.modifiedTime = modifiedTime;
    }

    public String getModifiedTimeStr() {
        return modifiedTimeStr;
    }

    public void setModifiedTimeStr(String modifiedTimeStr) {
        this.modifiedTimeStr = modifiedTimeStr;
    }

    public String getThumbnailStr() {
        return thumbnailStr;
    }

    public void setThumbnailStr(String thumbnailStr) {
        this.thumbnailStr = thumbnailStr;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isOpen() {
        return open;
    }

    public void setOpen(boolean open) {
        this.open = open;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public RingProgressBar getRingProgressBar() {
        return ringProgressBar;
    }

    public void setRingProgressBar(RingProgressBar ringProgressBar) {
        this.ringProgressBar = ringProgressBar;
    }

    /**
     * Same groups as FileManager.newGetType(File): image/*, video/* or application/octet-stream,
     * by the name's extension.
     */
    public String newGetType(FilesBean filesBean) {
        // The bean passed in is examined, not this one; a null name throws here.
        String fileName = filesBean.getName();
        // Takes everything after the last dot and lower-cases it. With no dot, lastIndexOf gives
        // -1 and the whole name is used, so "README" becomes "readme" and falls to octet-stream,
        // while "a.tar.GZ" becomes "gz".
        String end = fileName.substring(fileName.lastIndexOf(".") + 1).toLowerCase();
        if (end.equals("jpg") || end.equals("jpeg") || end.equals("gif") || end.equals("png") || end.equals("bmp")) {
            return "image/*";
        } else if (end.equals("3gp") || end.equals("mp4") || end.equals("mkv") || end.equals("mov")) {
            return "video/*";
        }
        return "application/octet-stream";
    }

    /** Equal when they name the same file: name, path, size, kind, time and type. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FilesBean)) return false;
        FilesBean f = (FilesBean) o;
        // Primitives are compared first and the strings last; Objects.equals also counts two null
        // names or two null paths as equal.
        return size == f.size && dir == f.dir && modifiedTime == f.modifiedTime && type == f.type
                && Objects.equals(name, f.name) && Objects.equals(path, f.path);
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, so equal beans hash alike in sets and maps.
        return Objects.hash(name, path, size, dir, modifiedTime, type);
    }
}
