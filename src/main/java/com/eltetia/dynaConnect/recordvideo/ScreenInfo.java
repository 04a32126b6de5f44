/*
 * Immutable description of a capture: the captured content rectangle, the size of the encoded
 * video, and whether the screen is turned by 90 or 270 degrees. withRotation derives the
 * description for a new rotation.
 */
package com.eltetia.dynaConnect.recordvideo;

import android.graphics.Rect;

public final class ScreenInfo {
    private final Rect contentRect;
    private final Size videoSize;
    private final boolean rotated;

    public ScreenInfo(Rect contentRect, Size videoSize, boolean rotated) {
        this.contentRect = contentRect;
        this.videoSize = videoSize;
        this.rotated = rotated;
    }

    public Rect getContentRect() {
        return contentRect;
    }

    public Size getVideoSize() {
        return videoSize;
    }

    /**
     * Turning between portrait and landscape (odd and even rotation) swaps the axes of both
     * sizes; a turn by 180 degrees keeps this info.
     */
    public ScreenInfo withRotation(int rotation) {
        // Rotations 1 and 3 (90 and 270 degrees) have the low bit set, while 0 and 2 do not.
        boolean newRotated = (rotation & 1) != 0;
        if (rotated == newRotated) {
            return this;
        }
        return new ScreenInfo(Device.flipRect(contentRect), videoSize.rotate(), newRotated);
    }
}
