/*
 * The MIDlet the phone launches: it makes the game canvas current and runs its tick loop on a
 * thread of its own. The canvas pauses and resumes its loops itself when hidden and shown.
 */
package pelraro;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class PelraRo extends MIDlet {
    BossCanvas canvas;

    /**
     * Also called when the phone resumes the MIDlet; the canvas and its loop are made only once,
     * and a resume shows the canvas again only if it was the current screen.
     */
    protected void startApp() {
        if (canvas == null) {
            canvas = new BossCanvas(Display.getDisplay(this), this);
            new Thread(canvas).start();
            Display.getDisplay(this).setCurrent(canvas);
        } else if (canvas.isShown()) {
            canvas.showNotify();
        }
    }

    /**
     * The phone pauses without hiding the canvas, so the loops are paused here.
     */
    protected void pauseApp() {
        canvas.hideNotify();
    }

    public void destroyApp(boolean unconditional) {
        if (canvas != null) {
            canvas.stop();
        }
        notifyDestroyed();
    }
}
