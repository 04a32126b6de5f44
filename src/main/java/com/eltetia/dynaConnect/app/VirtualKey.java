/*
 * Named integer key codes. The arrow, editing, paging, F5, media and volume values equal the
 * Windows virtual-key codes of the same names, while VK_PPT_ESC, VK_MEDIA_ESC and VK_ALT_ENTER
 * have values of their own.
 */
package com.eltetia.dynaConnect.app;

public class VirtualKey {


    /**
     * Written in hex: VK_RIGHT 0X27 is decimal 39 and VK_RETURN 0X0D is 13.
     */
    public static final int VK_RIGHT = 0X27;
    public static final int VK_LEFT = 0X25;
    public static final int VK_DOWN = 0X28;
    public static final int VK_UP = 0X26;
    public static final int VK_BACK = 0X8;
    public static final int VK_ESCAPE = 0X1B;
    public static final int VK_RETURN = 0X0D;

    public static final int VK_MEDIA_PLAY_OR_PAUSE = 0XB3;
    public static final int VK_MEDIA_PREV_TRACK = 0XB1;
    public static final int VK_MEDIA_NEXT_TRACK = 0XB0;


    public static final int VK_PPT_ESC = 0X3;
    public static final int VK_MEDIA_ESC = 0X4;
    public static final int VK_ALT_ENTER = 0XFA;
    public static final int VK_PGUP = 0X21;
    public static final int VK_PGDOWN = 0X22;
    public static final int VK_END = 0X23;
    public static final int VK_F5 = 0X74;

    public static final int VK_VOLUME_DOWN = 0XAE;
    public static final int VK_VOLUME_UP = 0XAF;
}
