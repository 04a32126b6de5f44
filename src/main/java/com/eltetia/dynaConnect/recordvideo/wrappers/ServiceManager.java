/*
 * Each wrapper is created on its first request and kept, so repeated calls return the same
 * instance and both wrappers share one platform manager.
 */
package com.eltetia.dynaConnect.recordvideo.wrappers;

import android.content.Context;

import com.eltetia.dynaConnect.DynaApp;

/**
 * Hands out the display and window wrappers, both on the public DisplayManager of the app.
 */
public final class ServiceManager {

    /**
     * Fetched from the application object when ServiceManager is constructed, so that object must
     * already exist by then.
     */
    private final android.hardware.display.DisplayManager manager =
            (android.hardware.display.DisplayManager) DynaApp.getApp().getSystemService(Context.DISPLAY_SERVICE);
    private DisplayManager displayManager;
    private WindowManager windowManager;

    public DisplayManager getDisplayManager() {
        if (displayManager == null) {
            displayManager = new DisplayManager(manager);
        }
        return displayManager;
    }

    public WindowManager getWindowManager() {
        if (windowManager == null) {
            windowManager = new WindowManager(manager);
        }
        return windowManager;
    }
}
