/*
 * Mutable settings bean for the screen-recording and encoding path, filled through setters and
 * read by other classes; Device reads maxSize to size the video. All fields default to zero, null
 * or false except sendFrameMeta, which starts true. No setter checks its input, so any range
 * limits must be enforced by the caller.
 */
package com.eltetia.dynaConnect.recordvideo;

/**
 * 设置参数model类
 */
public class Options {
    /**
     * Longest video side in pixels; Device treats 0 or a negative value as no limit and still
     * rounds both sides down to multiples of 8.
     */
    private int maxSize;
    private String mime;
    private int bitRate;
    private int frameRate;
    private int maxFps;
    private int colorFormat;
    private int iFrameInterval;
    private int repeatPreviousFrameAfter;
    private boolean sendFrameMeta = true;
    private boolean control;

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public String getMime() {
        return mime;
    }

    public void setMime(String mime) {
        this.mime = mime;
    }

    public int getBitRate() {
        return bitRate;
    }

    public void setBitRate(int bitRate) {
        this.bitRate = bitRate;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public int getMaxFps() {
        return maxFps;
    }

    public void setMaxFps(int maxFps) {
        this.maxFps = maxFps;
    }

    public int getColorFormat() {
        return colorFormat;
    }

    public void setColorFormat(int colorFormat) {
        this.colorFormat = colorFormat;
    }

    public int getiFrameInterval() {
        return iFrameInterval;
    }

    public void setiFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }

    public int getRepeatPreviousFrameAfter() {
        return repeatPreviousFrameAfter;
    }

    public void setRepeatPreviousFrameAfter(int repeatPreviousFrameAfter) {
        this.repeatPreviousFrameAfter = repeatPreviousFrameAfter;
    }

    public boolean isSendFrameMeta() {
        return sendFrameMeta;
    }

    public void setSendFrameMeta(boolean sendFrameMeta) {
        this.sendFrameMeta = sendFrameMeta;
    }

    public boolean isControl() {
        return control;
    }

    public void setControl(boolean control) {
        this.control = control;
    }

    /**
     * Includes every field, so the whole configuration can be logged in one string.
     */
    @Override
    public String toString() {
        return "Options{" +
                "maxSize=" + maxSize +
                ", mime='" + mime + '\'' +
                ", bitRate=" + bitRate +
                ", frameRate=" + frameRate +
                ", maxFps=" + maxFps +
                ", colorFormat=" + colorFormat +
                ", iFrameInterval=" + iFrameInterval +
                ", repeatPreviousFrameAfter=" + repeatPreviousFrameAfter +
                ", sendFrameMeta=" + sendFrameMeta +
                ", control=" + control +
                '}';
    }
}
