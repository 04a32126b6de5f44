/*
 * Progress and outcome callbacks for a file download, called by OkHttpUtils.downLoad on background
 * threads.
 */
package com.eltetia.dynaConnect.util.okhttp;

import java.io.File;

public interface DownloadListener {
    //开始
    void start(long totalLength);
    //进度
    void loading(int total, int current);
    //完成
    void complete(File file);
    //中断
    void loadfail(String failMsg);
    //失败
    void fail(int errorCode, String failMsg);
}
