/*
 * Reads the default display's real size, which includes the system bars, together with its
 * rotation from the platform DisplayManager and packs them into a DisplayInfo. The constructor is
 * package-private, so ServiceManager is the one that creates it.
 */
package com.eltetia.dynaConnect.recordvideo.wrappers;

import android.graphics.Point;
import android.view.Display;

import com.eltetia.dynaConnect.recordvideo.DisplayInfo;
import com.eltetia.dynaConnect.recordvideo.Size;

public final class DisplayManager {

    private final android.hardware.display.DisplayManager manager;

    DisplayManager(android.hardware.display.DisplayManager manager) {
        this.manager = manager;
    }

    /**
     * The default display's full size in its current orientation and its rotation.
     */
    public DisplayInfo getDisplayInfo() {
        Display display = manager.getDisplay(Display.DEFAULT_DISPLAY);
        Point size = new Point();
        display.getRealSize(size);
        return new DisplayInfo(new Size(size.x, size.y), display.getRotation());
    }
}
