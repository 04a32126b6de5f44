/*
 * Runs the screen capture as a foreground service. onStartCommand goes foreground, turns the
 * permission result in the intent into a MediaProjection and starts a worker thread running
 * record. record opens the connection, sends the header once and then repeats encode sessions,
 * each a fresh codec feeding one kept VirtualDisplay. The running flag, rotationChanged and the
 * connection are touched from the main thread, the worker and the rotation listener, hence the
 * volatile and atomic fields.
 */
package com.eltetia.dynaConnect.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Surface;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.recordvideo.DesktopConnection;
import com.eltetia.dynaConnect.recordvideo.Device;
import com.eltetia.dynaConnect.recordvideo.IO;
import com.eltetia.dynaConnect.recordvideo.Options;
import com.eltetia.dynaConnect.recordvideo.ScreenInfo;
import com.eltetia.dynaConnect.recordvideo.Size;
import com.eltetia.dynaConnect.util.Logs;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Mirrors the screen to the PC: the MediaProjection granted in BaseActivity ("code", "data")
 * draws into a VirtualDisplay whose surface feeds an H.264 MediaCodec encoder. After the 72-byte
 * header, each encoded packet goes to the PC on Config.PORT_VIDEO, preceded by a 12-byte frame
 * meta (pts, -1 for codec config, and size) while Options.isSendFrameMeta(). Any error, the PC
 * closing the connection or the projection ending stops the service.
 */
public class ScreenRecorderService extends Service {
    private static final String CHANNEL_ID = "notification_id_screen";
    /**
     * A fixed id, so every start updates the same notification rather than adding another.
     */
    private static final int NOTIFICATION_ID = 112;

    /**
     * Static because BaseActivity sets it on an instance of its own, not on the one the system
     * creates for startService.
     */
    private static MediaProjectionListener mediaProjectionListener;

    private MediaProjection mediaProjection;
    /**
     * Created by the first encode session and reused by every later one, then released in record's
     * finally block.
     */
    private VirtualDisplay virtualDisplay;
    /**
     * volatile because record sets it on the worker thread while onDestroy reads it on the main
     * thread to close the socket.
     */
    private volatile DesktopConnection desktopConnection;
    /**
     * Written on the main thread by onStartCommand and onDestroy, and polled by both loops on the
     * worker thread.
     */
    private volatile boolean running;
    /**
     * Set by the rotation listener and cleared by record before each session; the encode loop
     * tests it to end the current session.
     */
    private final AtomicBoolean rotationChanged = new AtomicBoolean();

    /**
     * This writes the static field, so a listener set through any instance is the one the running
     * service calls.
     */
    public void setMediaProjectionListener(MediaProjectionListener listener) {
        mediaProjectionListener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logs.d("ScreenRecorderService onStartCommand");
        // The mediaProjection type must be in force before getMediaProjection (Android 14).
        startForegroundNotification();
        // onDestroy reads this flag: while it is true, destroying the service also calls
        // stopService on the listener.
        DynaApp.getApp().setShowStopScreenRecorderService(true);
        if (mediaProjectionListener != null) {
            mediaProjectionListener.mediaProjection();
        }
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        // A refused or missing permission result yields null here.
        mediaProjection = manager.getMediaProjection(intent.getIntExtra("code", 0), intent.getParcelableExtra("data"));
        if (mediaProjection == null) {
            // Capture was refused.
            stopSelf();
            // The service is not restarted after being killed unless new start intents are
            // pending, so the intent read above is never null.
            return START_NOT_STICKY;
        }
        // Android 14 requires a callback before createVirtualDisplay.
        mediaProjection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                // The projection can also end from outside, for example when the user stops it in
                // the system UI, and the service then shuts down.
                stopSelf();
            }
        }, new Handler(Looper.getMainLooper()));
        // running is set before the thread starts, so the first encode loop already sees it.
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "ScreenRecorder").start();
        return START_NOT_STICKY;
    }

    private void record() {
        try {
            Options options = new Options();
            options.setMaxSize(1280);
            options.setMime(MediaFormat.MIMETYPE_VIDEO_AVC);
            // These settings reach the MediaFormat in encode: 8,000,000 bit/s, 60 frames per
            // second, and a key frame every 10 seconds, since KEY_I_FRAME_INTERVAL is in seconds.
            options.setBitRate(8000000);
            options.setFrameRate(60);
            // COLOR_FormatSurface makes the codec take its input from createInputSurface rather
            // than from byte buffers.
            options.setColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            options.setiFrameInterval(10);
            // The value is in microseconds, so on a still screen the encoder repeats the last
            // frame after 100 ms and the PC keeps receiving frames.
            options.setRepeatPreviousFrameAfter(100000);
            Device device = new Device(options);
            device.setRotationListener(new Device.RotationListener() {
                @Override
                public void onRotationChanged(int rotation) {
                    // Only the flag is set here; the encode loop sees it at its next check, at
                    // most one 100 ms dequeue timeout later.
                    rotationChanged.set(true);
                }
            });
            desktopConnection = DesktopConnection.open(DynaApp.ip, Config.PORT_VIDEO);
            if (desktopConnection == null) {
                // Without a connection, the finally block still releases everything and stops the
                // service.
                return;
            }
            // All video bytes, meta included, go through this descriptor with IO.writeFully.
            FileDescriptor fd = desktopConnection.getVideoFd();
            ScreenInfo screenInfo = device.getScreenInfo();
            Rect contentRect = screenInfo.getContentRect();
            Size videoSize = screenInfo.getVideoSize();
            // The header is sent once per connection with the device name, the content size and
            // the video size at start; sessions that follow a rotation send none.
            desktopConnection.send(fd, Device.getDeviceName(), contentRect.width(), contentRect.height(),
                    videoSize.getWidth(), videoSize.getHeight());
            // A rotation ends one encoder session; the next one takes the turned video size.
            do {
                // Clearing the flag first means a rotation during the session ends only that
                // session, after which the loop starts the next one.
                rotationChanged.set(false);
                // getScreenInfo is asked again for each session, so after a turn to landscape a
                // 592x1280 video becomes 1280x592.
                encode(options, device.getScreenInfo().getVideoSize(), fd);
            } while (running && rotationChanged.get());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Released once after the last session, because every session shares the same
            // VirtualDisplay.
            if (virtualDisplay != null) {
                virtualDisplay.release();
            }
            closeConnection();
            // This stops the service even when record ends on its own, for example after a write
            // error.
            stopSelf();
        }
    }

    /**
     * Closes the socket itself (DesktopConnection.close() leaves it open), so the PC sees the end
     * and a blocked write returns.
     */
    private void closeConnection() {
        if (desktopConnection != null) {
            try {
                desktopConnection.getSocket().close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void encode(Options options, Size size, FileDescriptor fd) throws Exception {
        // The encoder's size must match the VirtualDisplay size set below, so both take it from
        // size.
        MediaFormat format = MediaFormat.createVideoFormat(options.getMime(), size.getWidth(), size.getHeight());
        format.setInteger(MediaFormat.KEY_BIT_RATE, options.getBitRate());
        format.setInteger(MediaFormat.KEY_FRAME_RATE, options.getFrameRate());
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, options.getColorFormat());
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, options.getiFrameInterval());
        format.setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, options.getRepeatPreviousFrameAfter());
        MediaCodec codec = MediaCodec.createEncoderByType(options.getMime());
        Surface surface = null;
        try {
            // MediaCodec needs configure, then createInputSurface, then start, in that order.
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            surface = codec.createInputSurface();
            int dpi = getResources().getDisplayMetrics().densityDpi;
            // One projection gives one VirtualDisplay (Android 14), so a new session resizes it.
            if (virtualDisplay == null) {
                // AUTO_MIRROR shows the default display's content on the virtual display, whose
                // frames go straight into the encoder's surface.
                virtualDisplay = mediaProjection.createVirtualDisplay("ScreenRecorder", size.getWidth(), size.getHeight(),
                        dpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, surface, null, null);
            } else {
                virtualDisplay.resize(size.getWidth(), size.getHeight(), dpi);
                // The surface belongs to this session's codec; the previous session's surface was
                // already released by its finally block.
                virtualDisplay.setSurface(surface);
            }
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            while (running && !rotationChanged.get()) {
                // The 100 ms timeout, in microseconds, makes sure the running and rotation flags
                // are checked again at least that often while no output comes.
                int index = codec.dequeueOutputBuffer(info, 100000);
                // Negative results are try-again or format-change notices that carry no data.
                if (index < 0) {
                    continue;
                }
                ByteBuffer buffer = codec.getOutputBuffer(index);
                if (options.isSendFrameMeta()) {
                    ByteBuffer meta = ByteBuffer.allocate(12);
                    // Codec config packets, such as the H.264 SPS and PPS, have no display time,
                    // so -1 marks them for the PC.
                    boolean config = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    // The meta is 12 bytes: an 8-byte pts or -1, then a 4-byte payload size, both
                    // big-endian as ByteBuffer writes by default; flip rewinds it for reading.
                    meta.putLong(config ? -1 : info.presentationTimeUs).putInt(info.size).flip();
                    IO.writeFully(fd, meta);
                }
                // getOutputBuffer sets the buffer's position and limit to the valid data, which is
                // info.size bytes.
                IO.writeFully(fd, buffer);
                // false because an encoder has nothing to render; the buffer only goes back to the
                // codec.
                codec.releaseOutputBuffer(index, false);
            }
        } finally {
            // Only the codec and its surface end with the session, while the VirtualDisplay is
            // kept and gets the next session's surface.
            codec.release();
            if (surface != null) {
                surface.release();
            }
        }
    }

    private void startForegroundNotification() {
        Notification.Builder builder = new Notification.Builder(this)
                .setSmallIcon(R.mipmap.dynaconnect)
                .setWhen(System.currentTimeMillis());
        // Notification channels exist from API 26 (O), and a notification must name one there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(CHANNEL_ID);
            // IMPORTANCE_MIN keeps the ongoing notification silent and low in the shade.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.title_features),
                    NotificationManager.IMPORTANCE_MIN);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 (Q) the service type is passed explicitly, and it must match the
            // mediaProjection type the service declares.
            startForeground(NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
        } else {
            startForeground(NOTIFICATION_ID, builder.build());
        }
    }

    @Override
    public void onDestroy() {
        Logs.d("ScreenRecorderService onDestroy");
        // Clearing running ends the worker's loops, and closing the socket makes a write that is
        // under way return.
        running = false;
        closeConnection();
        if (mediaProjection != null) {
            // Capture stops here even while the worker thread is still finishing.
            mediaProjection.stop();
        }
        // BaseActivity clears the flag when it stops the service only to start it again.
        if (DynaApp.getApp().isShowStopScreenRecorderService() && mediaProjectionListener != null) {
            mediaProjectionListener.stopService();
        }
        super.onDestroy();
    }
}
