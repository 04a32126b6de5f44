/*
 * Immutable pair of a display's size in its current orientation and its rotation, as built by the
 * DisplayManager wrapper.
 */
package com.eltetia.dynaConnect.recordvideo;

public final class DisplayInfo {
    private final Size size;
    private final int rotation;

    public DisplayInfo(Size size, int rotation) {
        this.size = size;
        this.rotation = rotation;
    }

    public Size getSize() {
        return size;
    }

    /**
     * One of Surface.ROTATION_0 .. ROTATION_270 (0 to 3).
     */
    public int getRotation() {
        return rotation;
    }
}
