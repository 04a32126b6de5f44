/*
 * Holds the current screen geometry and the video size to encode, keeping both up to date as the
 * display rotates. The constructor reads the display info once through ServiceManager and scales
 * it to the Options maxSize. It then registers a rotation watcher that replaces screenInfo and
 * forwards the rotation to the optional RotationListener. screenInfo and rotationListener are
 * guarded by the Device monitor, so the watcher callback, getScreenInfo and setRotationListener
 * see consistent values.
 */
package com.eltetia.dynaConnect.recordvideo;

import android.graphics.Rect;
import android.os.Build;
import android.os.RemoteException;
import android.view.IRotationWatcher;

import com.eltetia.dynaConnect.recordvideo.wrappers.ServiceManager;
import com.eltetia.dynaConnect.util.Logs;

public final class Device {

    public interface RotationListener {
        void onRotationChanged(int rotation);
    }

    private final ServiceManager serviceManager = new ServiceManager();

    private ScreenInfo screenInfo;
    private RotationListener rotationListener;

    public Device(Options options) {
        // 根据maxSize动态设置分辨率和比例
        Logs.d("maxSize:" + options.getMaxSize());
        // Computed before the watcher is registered, so the callback always has a non-null
        // screenInfo to derive its rotated copy from.
        screenInfo = computeScreenInfo(options.getMaxSize());
        registerRotationWatcher(new IRotationWatcher.Stub() {
            @Override
            public void onRotationChanged(int rotation) throws RemoteException {
                // Locks the outer Device so the update and the notification are atomic with
                // respect to getScreenInfo and setRotationListener.
                synchronized (Device.this) {
                    screenInfo = screenInfo.withRotation(rotation);

                    // notify
                    if (rotationListener != null) {
                        rotationListener.onRotationChanged(rotation);
                    }
                }
            }
        });
    }

    public synchronized ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    private ScreenInfo computeScreenInfo(int maxSize) {
        DisplayInfo displayInfo = serviceManager.getDisplayManager().getDisplayInfo();
        // Odd rotation values (1 and 3, i.e. 90° and 270°) mean the display is turned a quarter
        // turn from its natural orientation.
        boolean rotated = (displayInfo.getRotation() & 1) != 0;
        Size deviceSize = displayInfo.getSize();
        // no distinction of possible logical/physical size here

        Rect deviceRect = new Rect(0, 0, deviceSize.getWidth(), deviceSize.getHeight());
        Size videoSize = computeVideoSize(deviceRect.width(), deviceRect.height(), maxSize);

        return new ScreenInfo(deviceRect, videoSize, rotated);
    }

    private static Size computeVideoSize(int w, int h, int sizeLimit) {
        // Clearing the low three bits rounds down to a multiple of 8; e.g. 1082 becomes 1080.
        w &= ~7; // in case it's not a multiple of 8
        h &= ~7; // in case it's not a multiple of 8
        // A sizeLimit of 0 or less disables scaling, and the size is only rounded.
        if (sizeLimit > 0) {
            // 等比缩放, 只缩小不放大
            boolean portrait = h > w;
            int major = portrait ? h : w;
            int minor = portrait ? w : h;
            if (major > sizeLimit) {
                // Scales the short side in proportion and rounds it to a multiple of 8: for
                // 1080x2400 with limit 1280, minor = (1080*1280/2400 + 4) & ~7 = (576 + 4) & ~7 =
                // 576, giving 576x1280.
                minor = (minor * sizeLimit / major + 4) & ~7;
                major = sizeLimit;
            }
            w = portrait ? minor : major;
            h = portrait ? major : minor;
        }
        return new Size(w, h);
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    public void registerRotationWatcher(IRotationWatcher rotationWatcher) {
        serviceManager.getWindowManager().registerRotationWatcher(rotationWatcher);
    }

    public synchronized void setRotationListener(RotationListener rotationListener) {
        this.rotationListener = rotationListener;
    }

    /**
     * Swaps the axes, so left and right take the old top and bottom, turning a rect into its
     * transposed counterpart.
     */
    static Rect flipRect(Rect crop) {
        return new Rect(crop.top, crop.left, crop.bottom, crop.right);
    }

}
