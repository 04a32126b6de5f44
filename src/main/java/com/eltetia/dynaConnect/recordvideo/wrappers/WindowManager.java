/*
 * Reports rotations of the default display through the public DisplayManager listener API. Each
 * display change is compared with the last rotation seen, and only real changes reach the
 * IRotationWatcher. The callbacks run on the main looper, so the watcher must not block.
 */
package com.eltetia.dynaConnect.recordvideo.wrappers;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.Display;
import android.view.IRotationWatcher;

public final class WindowManager {

    private final android.hardware.display.DisplayManager manager;

    WindowManager(android.hardware.display.DisplayManager manager) {
        this.manager = manager;
    }

    /**
     * Calls the watcher, on the main thread, each time the default display's rotation changes.
     */
    public void registerRotationWatcher(final IRotationWatcher rotationWatcher) {
        manager.registerDisplayListener(new android.hardware.display.DisplayManager.DisplayListener() {
            // Read once at registration, so the first callback comes only when the rotation
            // differs from the one at that moment.
            private int rotation = manager.getDisplay(Display.DEFAULT_DISPLAY).getRotation();

            @Override
            public void onDisplayChanged(int displayId) {
                // The listener hears changes of every display, and all but the default display are
                // ignored here.
                if (displayId != Display.DEFAULT_DISPLAY) {
                    return;
                }
                int newRotation = manager.getDisplay(displayId).getRotation();
                // onDisplayChanged also fires for other changes, such as size or density, and
                // those are dropped here unless the rotation also changed.
                if (newRotation == rotation) {
                    return;
                }
                rotation = newRotation;
                try {
                    rotationWatcher.onRotationChanged(rotation);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDisplayAdded(int displayId) {
            }

            @Override
            public void onDisplayRemoved(int displayId) {
            }
        }, new Handler(Looper.getMainLooper()));
    }
}
