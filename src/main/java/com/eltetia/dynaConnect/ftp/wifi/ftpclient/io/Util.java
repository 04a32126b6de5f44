/*
 * Copies a file's bytes between streams for phone–PC transfers, polling shared state to cancel the
 * copy and periodically restarting a shared timeout timer. copyStream also broadcasts progress
 * through FtpClient.sendReceiverMessage, with one command for type 2 and another otherwise, and
 * sends final messages after the loop. copyStreamThumbnail copies the same way but sends no
 * messages. Both read and clear ShareActivity.keycode_back, read the DynaApp lists and directory,
 * and cancel ShareActivity.countDownTimer when they finish.
 */
package com.eltetia.dynaConnect.ftp.wifi.ftpclient.io;

import android.text.TextUtils;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.activity.PcFileListActivity;
import com.eltetia.dynaConnect.activity.ShareActivity;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.util.Logs;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class consists exclusively of static methods that operate on or return
 * streams.
 */
public final class Util
{

    /**
     * The default buffer size for use in the copy methods
     * (value: {@value}).
     */
    public static final int DEFAULT_COPY_BUFFER_SIZE = 1024;

    /**
     * Don't allow creating instances.
     */
    private Util()
    {
        /* nop */
    }

    /**
     * Copies all bytes from the input stream to the output stream and reports
     * the progress. Does not close or flush either stream.
     * 
     * @param source
     *            the input stream to read from
     * @param dest
     *            the output stream to write to
     * @return the number of bytes copied, or -1 on error
     */
    public static long copyStream(InputStream source, OutputStream dest, int bufferSize, long streamSize, CopyStreamListener streamListener, FilesBean filesBean, int type) {
        // Any exception, including a null filesBean, is caught and yields -1, and then no final
        // message is sent.
        try {
            // A bufferSize of zero or less falls back to 1024.
            bufferSize = (bufferSize > 0) ? bufferSize : DEFAULT_COPY_BUFFER_SIZE;
            byte[] buffer = new byte[bufferSize];
            long total = 0;
            // Counts bytes sent since the last type 2 progress message; it is reset after each
            // one, so the receiver gets increments rather than totals.
            long totalSend = 0;
            int num;
            // 1 when the download was cancelled by the user
            int result = 0;
            Logs.d("filesBean:" + filesBean);
            String name = filesBean.getName();
            // Starting at -1 makes the first chunk of a named file differ from any real
            // percentage, so it always sends a progress message.
            int percentage = -1;
            long fileSize = filesBean.getSize();
            // Zero makes the first chunk restart the timer, because the time since the epoch far
            // exceeds 500 ms.
            long lastTimerRestart = 0;
            Logs.d("type:" + type);
            // With a zero size nothing is read and total stays 0, but the timer is still cancelled
            // and the final messages are still sent.
            if (fileSize != 0) {
                // Clears any earlier back press so that only a press during this copy stops it.
                ShareActivity.keycode_back = false;
                while ((num = source.read(buffer)) != -1) {
                    // A back press ends the copy with result still 0, so the final message does
                    // not mark it as cancelled; the bytes copied so far are returned.
                    if (ShareActivity.keycode_back) {
                        ShareActivity.keycode_back = false;
                        break;
                    }
                    // Only the first queued entry is checked. When its path equals directory plus
                    // name (or just name if directory is null), its state is 0 and its type is not
                    // 3, the partial file under DOWNLOAD_PATH is deleted and result becomes 1. The
                    // chunk just read is never written.
                    if (DynaApp.downFileViewBeanList.size() > 0) {
                        FilesBean file = DynaApp.downFileViewBeanList.get(0);
                        String remotePath = DynaApp.directory == null ? name : DynaApp.directory + name;
                        if (remotePath.equals(file.getPath())) {
                            if (file.getState() == 0) {
                                if (file.getType() != 3) {
                                    File deleteFile = new File(Config.DOWNLOAD_PATH + "/" + name);
                                    if (deleteFile.exists()) {
                                        deleteFile.delete();
                                    }
                                    Logs.d("\u53d6\u6d88\u4e0b\u8f7d\u6210\u529f\uff01");
                                    result = 1;
                                    break;
                                }
                            }
                        }
                    }

                    // On a zero-length read, one byte is read directly; -1 ends the loop. That
                    // byte is not added to totalSend and sends no progress message.
                    if(num == 0){
                        int singleByte = source.read();
                        if (singleByte < 0){
                            break;
                        }
                        // With a null dest, bytes are still read and counted but discarded.
                        if (dest != null) {
                            dest.write(singleByte);
                        }
                        total++;
                        if (streamListener != null) {
                            streamListener.bytesTransferred(total, 1, streamSize);
                        }
                    }else {
                        if (dest != null) {
                            dest.write(buffer, 0, num);
                        }
                        total += num;
                        totalSend += num;
                        if (streamListener != null) {
                            streamListener.bytesTransferred(total, num, streamSize);
                        }
                        // Without a name, timer restarts and progress messages are skipped.
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }

                        int newPercentage = -1;
                        // The timer is restarted at most once every 500 ms; cancel then start
                        // resets its countdown. Timer errors are only printed, so copying goes on.
                        boolean refreshUpdate = (System.currentTimeMillis() - lastTimerRestart) > 500;
                        if (refreshUpdate) {
                            lastTimerRestart = System.currentTimeMillis();
                            try {
                                // restart the transfer timeout
                                if (ShareActivity.countDownTimer != null) {
                                    ShareActivity.countDownTimer.cancel();
                                }
                                if (ShareActivity.countDownTimer != null) {
                                    ShareActivity.countDownTimer.start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // Computed in float: 512 of 2048 bytes gives 25. A stream longer than
                        // fileSize gives values above 100.
                        newPercentage = (int) ((float) total / (float) fileSize * 100f);
                        refreshUpdate = newPercentage != percentage;
                        // The non-short-circuit | evaluates both sides. A message goes out when
                        // the whole percentage changes or when the file list asks for a refresh,
                        // and clearing that flag makes one request produce one message.
                        if (PcFileListActivity.isPcFileListRefreshView | refreshUpdate) {
                            PcFileListActivity.isPcFileListRefreshView = false;
                            // Type 2 sends the running total as text and the bytes since the last
                            // message as command; other types send the total with stroke set.
                            if (type == 2) {

                                MessageData messageData = new MessageData();
                                messageData.setCmd("File_SendFileToPC");
                                messageData.setName(name);
                                messageData.setText("" + total);
                                messageData.setCommand(totalSend);
                                FtpClient.sendReceiverMessage(messageData);
                                totalSend = 0;
                            } else {
                                Logs.d("percentage:" + newPercentage);
                                MessageData messageData = new MessageData();
                                messageData.setCmd("File_SendFileToPhone");
                                messageData.setName(name);
                                messageData.setText("" + total);
                                messageData.setStroke(true);
                                FtpClient.sendReceiverMessage(messageData);
                            }
                        }
                        percentage = newPercentage;
                    }
                }
            }

            // Runs after a finished, cancelled or skipped loop alike.
            try {
                // stop the transfer timeout
                if (ShareActivity.countDownTimer != null) {
                    ShareActivity.countDownTimer.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            Logs.d("\u6587\u4ef6\u53d1\u9001\u5b8c\u6210:" + total);
            // Type 2 reports only the total. Other types report the total with command set to
            // result (1 after a list cancel, otherwise 0), then send a second, nameless message
            // with stroke cleared.
            if (type == 2) {
                MessageData messageData = new MessageData();
                messageData.setCmd("File_SendFileToPC");
                messageData.setName(name);
                messageData.setText("" + total);
                FtpClient.sendReceiverMessage(messageData);

            } else {
                MessageData messageData = new MessageData();
                messageData.setCmd("File_SendFileToPhone");
                messageData.setName(name);
                messageData.setText("" + total);
                messageData.setStroke(true);
                messageData.setCommand(result);
                FtpClient.sendReceiverMessage(messageData);
                MessageData messageData2 = new MessageData();
                messageData2.setCmd("File_SendFileToPhone");
                messageData2.setStroke(false);
                FtpClient.sendReceiverMessage(messageData2);
            }

            // After a cancel this is the count of bytes written so far; -1 is returned only on an
            // exception.
            return total;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Copies all bytes from the input stream to the output stream. Does not
     * close or flush either stream.
     *
     * @param source the input stream to read from
     * @param dest   the output stream to write to
     * @return the number of bytes copied, or -1 on error
     */
    public static long copyStreamThumbnail(InputStream source, OutputStream dest, int bufferSize, long streamSize, CopyStreamListener streamListener, FilesBean filesBean, int type) {
        // Same loop as copyStream, except that the cancel check uses pcFileViewBeanList and
        // deletes under PC_THUMBNAIL_PATH, and no progress or final messages are sent.
        try {
            bufferSize = (bufferSize > 0) ? bufferSize : DEFAULT_COPY_BUFFER_SIZE;
            byte[] buffer = new byte[bufferSize];
            long total = 0;
            int num;
            Logs.d("filesBean:" + filesBean);
            String name = filesBean.getName();
            long fileSize = filesBean.getSize();
            long lastTimerRestart = 0;
            Logs.d("type:" + type);
            if (fileSize != 0) {
                ShareActivity.keycode_back = false;
                while ((num = source.read(buffer)) != -1) {
                    if (ShareActivity.keycode_back) {
                        ShareActivity.keycode_back = false;
                        break;
                    }
                    if (DynaApp.pcFileViewBeanList.size() > 0) {
                        FilesBean file = DynaApp.pcFileViewBeanList.get(0);
                        String remotePath = DynaApp.directory == null ? name : DynaApp.directory + name;
                        if (remotePath.equals(file.getPath())) {
                            if (file.getState() == 0) {
                                if (file.getType() != 3) {
                                    File deleteFile = new File(Config.PC_THUMBNAIL_PATH + "/" + name);
                                    if (deleteFile.exists()) {
                                        deleteFile.delete();
                                    }
                                    Logs.d("\u53d6\u6d88\u4e0b\u8f7d\u6210\u529f\uff01");
                                    // No cancel marker is kept, so a caller sees only a smaller
                                    // byte count.
                                    break;
                                }
                            }
                        }
                    }

                    if (num == 0) {
                        int singleByte = source.read();
                        if (singleByte < 0) {
                            break;
                        }
                        if (dest != null) {
                            dest.write(singleByte);
                        }
                        total++;
                        if (streamListener != null) {
                            streamListener.bytesTransferred(total, 1, streamSize);
                        }
                    } else {
                        if (dest != null) {
                            dest.write(buffer, 0, num);
                        }
                        total += num;
                        if (streamListener != null) {
                            streamListener.bytesTransferred(total, num, streamSize);
                        }
                        if (TextUtils.isEmpty(name)) {
                            continue;
                        }

                        // Restarts the timer at most every 500 ms, as in copyStream, so a slow
                        // thumbnail transfer does not time out.
                        boolean refreshUpdate = (System.currentTimeMillis() - lastTimerRestart) > 500;
                        if (refreshUpdate) {
                            lastTimerRestart = System.currentTimeMillis();
                            try {
                                // restart the transfer timeout
                                if (ShareActivity.countDownTimer != null) {
                                    ShareActivity.countDownTimer.cancel();
                                }
                                if (ShareActivity.countDownTimer != null) {
                                    ShareActivity.countDownTimer.start();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }
            // Cancels the timer whether the loop finished, was cancelled or never ran.
            try {
                // stop the transfer timeout
                if (ShareActivity.countDownTimer != null) {
                    ShareActivity.countDownTimer.cancel();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Logs.d("\u6587\u4ef6\u53d1\u9001\u5b8c\u6210:" + total);
            // After a cancel this is the count of bytes written so far; -1 is returned only on an
            // exception.
            return total;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

}
