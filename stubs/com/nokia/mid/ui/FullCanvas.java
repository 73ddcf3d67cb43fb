/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: a MIDP Canvas that
 * takes the whole screen, with no title or command area.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
