/*
 * Runs HTTP GETs and resumable file downloads on background threads, through a lazily created
 * singleton and a static pool of eight threads. getData appends query parameters and reports the
 * body text or a failure to a ResponseListener. downLoad requests the bytes from the file's
 * current length onward, counts progress in a network interceptor as the body is read, and writes
 * the bytes into the file at that offset. The pool is only created in getOkHttpUtils, so instances
 * must come from there before either method is called.
 */
package com.eltetia.dynaConnect.util.okhttp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public class OkHttpUtils {

    private static OkHttpUtils okHttpUtils = null;
    private static ExecutorService executorService = null;

    public static OkHttpUtils getOkHttpUtils() {
        if (okHttpUtils == null) {
            okHttpUtils = new OkHttpUtils();
        }
        if (executorService == null) {
            executorService = Executors.newFixedThreadPool(8);
        }
        return okHttpUtils;
    }

    public void getData(String urlPath, Map<String, String> params, ResponseListener responseListener) {
        // The pool thread only builds and enqueues the request. OkHttp's own threads later run the
        // callback, so responseListener is called on neither the caller's thread nor the pool's
        // thread.
        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String URLPATH = urlPath;
                    if (params != null) {
                        URLPATH = urlJoint(urlPath, params);
                    }
                    OkHttpClient okHttpClient = new OkHttpClient();
                    Request request = new Request.Builder()
                            .url(URLPATH)
                            .get()
                            .build();
                    okHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, final IOException e) {
                            responseListener.failure();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful()) {
                                String result = response.body().string();
                                responseListener.secceed(result);
                            } else {
                                response.close();
                                responseListener.failure();
                            }
                        }
                    });
                } catch (Exception e) {
                    // An error while building the URL or the request is only printed, and
                    // responseListener then gets neither callback.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 拼接url
     *
     * @param url
     * @param postDataParams
     */
    private static String urlJoint(final String url, Map<String, String> postDataParams) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder(url);
        boolean isFirst = true;
        for (Map.Entry<String, String> entry : postDataParams.entrySet()) {
            if (isFirst && !url.contains("?")) {
                result.append("?");
                isFirst = false;
            } else {
                result.append("&");
            }
            result.append(entry.getKey());
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }
        return result.toString();
    }




    /**
     * apk下载
     *
     * @param path
     * @param file
     * @param downloadListener
     */
    public void downLoad(final String path, final File file, final DownloadListener downloadListener) {
        executorService.execute(new Runnable() {
            // These fields are shared by the interceptor and the response callback of this one
            // download. startsPoint is first the resume offset and then the running byte count,
            // contentLength is the expected final size, and isFirstDownload makes that size be
            // computed only once.
            private boolean isFirstDownload;
            private long startsPoint;
            private long contentLength;
            @Override
            public void run() {
                isFirstDownload = true;
                startsPoint = file.length();
                // The resume point backs up one byte, so the last byte already on disk is fetched
                // and overwritten again. A 1000-byte file sends "bytes=999-" and writing starts at
                // offset 999, while an empty or missing file asks from 0.
                startsPoint = (startsPoint > 0) ? (startsPoint - 1) : startsPoint;
                Request request = new Request.Builder()
                        .url(path)
                        .get()
                        .header("RANGE", "bytes=" + startsPoint + "-")
                        .build();
                // As a network interceptor, this swaps in a response body whose source reports
                // progress on every read. That is the body onResponse later streams from, so
                // progress follows the actual write loop.
                Interceptor interceptor = new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response response = chain.proceed(chain.request());
                        return response.newBuilder()
                                .body(new ResponseBody() {
                                    @Override
                                    public MediaType contentType() {
                                        return response.body().contentType();
                                    }

                                    @Override
                                    public long contentLength() {
                                        return response.body().contentLength();
                                    }

                                    @Override
                                    public BufferedSource source() {
                                        return Okio.buffer(new ForwardingSource(response.body().source()) {
                                            @Override
                                            public long read(Buffer sink, long byteCount) throws IOException {
                                                if (isFirstDownload) {
                                                    isFirstDownload = false;
                                                    // Here contentLength() is the wrapping body's
                                                    // method, which gives the bytes left in this
                                                    // response. The total is therefore the offset plus
                                                    // the remainder: resuming at 999 with 4001 bytes
                                                    // remaining gives 5000.
                                                    contentLength = startsPoint + contentLength();
                                                }
                                                long bytesRead = super.read(sink, byteCount);
                                                // End of stream reads -1, which adds nothing to the
                                                // count.
                                                startsPoint = startsPoint + (bytesRead != -1 ? bytesRead : 0);
                                                downloadListener.loading((int) contentLength, (int) startsPoint);
                                                return bytesRead;
                                            }
                                        });
                                    }
                                }).build();
                    }
                };
                OkHttpClient okHttpClient = new OkHttpClient.Builder()
                        .addNetworkInterceptor(interceptor).build();
                Call call = okHttpClient.newCall(request);
                call.enqueue(new Callback() {
                    private InputStream is;
                    private RandomAccessFile raf;
                    private BufferedInputStream bis;

                    @Override
                    public void onFailure(Call call, final IOException e) {
                        // A failure at the connection level has no HTTP status, so the listener
                        // gets 400 along with the exception message.
                        downloadListener.fail(400, e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            downloadListener.fail(response.code(), response.message());
                            return;
                        }
                        // Any status other than 206 means the server sent the whole file rather
                        // than the range, so writing restarts at offset 0. Resetting startsPoint
                        // here, before the first body read, also makes the interceptor's total
                        // equal the full length instead of the offset plus the full length.
                        if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                            startsPoint = 0;
                        }
                        long contentLength = response.body().contentLength();
                        // With nothing to read, completion is reported at once and start is never
                        // called.
                        if (contentLength == 0) {
                            response.close();
                            downloadListener.complete(file);
                            return;
                        }
                        downloadListener.start(startsPoint + contentLength);
                        int len;
                        byte[] buff = new byte[1024];
                        try {
                            is = response.body().byteStream();
                            bis = new BufferedInputStream(is);
                            // Mode "rwd" writes each change to the file's content to storage
                            // synchronously. The seek places the first chunk at the resume offset,
                            // so the bytes before it are kept.
                            raf = new RandomAccessFile(file, "rwd");
                            raf.seek(startsPoint);
                            // Each read pulls data through the interceptor's source, so loading
                            // fires on this OkHttp thread as the loop consumes the body.
                            while ((len = bis.read(buff)) != -1) {
                                raf.write(buff, 0, len);
                            }
                            downloadListener.complete(file);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // An error part-way through reading or writing is reported as
                            // loadfail. The bytes already written stay in the file, where a later
                            // downLoad would resume from them.
                            downloadListener.loadfail(e.getMessage());
                        } finally {
                            try {
                                if (is != null) {
                                    is.close();
                                }
                                if (bis != null) {
                                    bis.close();
                                }
                                if (raf != null) {
                                    raf.close();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * okhttp的callback
     */
    public interface ResponseListener {
        void secceed(String result);

        void failure();
    }
}
