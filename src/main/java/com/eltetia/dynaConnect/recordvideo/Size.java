/*
 * Immutable width and height in pixels, used for display and video sizes; rotate returns a new
 * instance and leaves this one unchanged.
 */
package com.eltetia.dynaConnect.recordvideo;

public final class Size {
    private final int width;
    private final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The same size turned by 90 degrees, e.g. 592x1280 becomes 1280x592.
     */
    public Size rotate() {
        return new Size(height, width);
    }
}
