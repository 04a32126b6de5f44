/*
 * Downloads the update APK from scratch and passes its progress to an Android Handler as messages.
 * execute removes any earlier copy of the target file and then calls downloadApk. downloadApk
 * hands the URL and file to the shared OkHttpUtils downloader, whose listener callbacks run on
 * background threads; the Handler carries each event to its own thread. Message what 110 marks the
 * start, 111 carries progress, and 112 marks the end.
 */
package com.eltetia.dynaConnect.util.installapk;

import android.os.Handler;
import android.os.Message;

import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.util.Logs;
import com.eltetia.dynaConnect.util.okhttp.DownloadListener;
import com.eltetia.dynaConnect.util.okhttp.OkHttpUtils;

import java.io.File;

/**
 * APK下载
 */
public class BBGX {

    public void execute(Handler handler,String url) {
        final String path = Config.DOWNLOAD_PATH;
        // Deleting the old file matters because the downloader resumes from the file's current
        // length. A leftover 1000-byte file would make it ask for bytes=999- and write from offset
        // 999 instead of starting at zero.
        File file = new File(path, "dynaConnectMate.apk");
        if (file.isFile() && file.exists()) {
            file.delete();
            file = new File(path, "dynaConnectMate.apk");
        }
        Logs.d("url:" + url);
        downloadApk(handler, url, file);
    }

    public void downloadApk(Handler handler,String url,File file) {
        Logs.d("\u4e0b\u8f7dapk\u66f4\u65b0\u5305");
        OkHttpUtils.getOkHttpUtils().downLoad(url, file, new DownloadListener() {
            @Override
            public void start(long totalLength) {
                Logs.d("\u5f00\u59cb\u4e0b\u8f7d");
                handler.sendEmptyMessage(110);
            }

            @Override
            public void loading(int total, int current) {
                // arg1 is the number of bytes read so far and arg2 the expected total; the
                // downloader has already cast both to int.
                Message message = handler.obtainMessage();
                message.what = 111;
                message.arg1 = current;
                message.arg2 = total;
                handler.sendMessage(message);
            }

            @Override
            public void complete(File file) {
                Logs.d("\u4e0b\u8f7d\u6210\u529f");
                Message message = handler.obtainMessage();
                message.what = 112;
                // On message 112, arg1 tells the endings apart: 0 here for complete, 1 when
                // reading or writing broke off, and 2 when the request failed or returned an error
                // status.
                message.arg1 = 0;
                handler.sendMessage(message);
            }

            @Override
            public void loadfail(String failMsg) {
                Message message = handler.obtainMessage();
                message.what = 112;
                message.arg1 = 1;
                handler.sendMessage(message);
                Logs.d("\u4e0b\u8f7d\u4e2d\u65ad\uff0c\u8bf7\u91cd\u65b0\u4e0b\u8f7d");
            }

            @Override
            public void fail(int errorCode, String failMsg) {
                Message message = handler.obtainMessage();
                message.what = 112;
                message.arg1 = 2;
                handler.sendMessage(message);
                Logs.d("\u4e0b\u8f7d\u5931\u8d25\uff0c\u8bf7\u786e\u4fdd\u7f51\u7edc\u6b63\u5e38");
            }
        });
    }

}
