/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: hands out the
 * DirectGraphics that draws on a given MIDP Graphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
