/*
 * Setter-only holder of one mouse event's type and its pointer values.
 */
package com.eltetia.dynaConnect.bean;

/**
 * SITEDC07's Para: a mouse event for the PC and, for moves, the pointer offset (x, y).
 */
public class SITEDC07Para {
    private String MouseEventType;
    private float[] Pointer;

    public void setMouseEventType(String mouseEventType) {
        MouseEventType = mouseEventType;
    }

    /**
     * The caller's array is kept as given, so later changes to that array show here.
     */
    public void setPointer(float[] pointer) {
        Pointer = pointer;
    }
}
