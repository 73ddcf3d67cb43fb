/*
 * Stand-in for the phone's Nokia UI API, which no package registry serves: draws on the MIDP
 * Graphics it was made from, mirroring images through Graphics.drawRegion.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Draws the image with the given manipulation: FLIP_HORIZONTAL mirrors it left to right, 0
     * draws it plainly.
     */
    public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
    }
}
