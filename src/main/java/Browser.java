/*
 * Runs the MIDlet lifecycle. startApp stores the running instance and its Display each time,
 * returns early when resuming from pause, and otherwise builds a BrowserCanvas once, guarded by
 * the static started flag. destroyApp marks the app destroyed and, only when canvas has been set,
 * saves page state and the saved pages under "h1" and may cancel the canvas timer. exit routes
 * through destroyApp before notifyDestroyed so that saving happens first.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Browser extends MIDlet {
    public static Display display;
    private boolean paused;

    private static boolean started;
    public static boolean destroyed;
    public static Browser instance;

    public static BrowserCanvas canvas;

    public static void exit() {
        instance.destroyApp(false);
        instance.notifyDestroyed();
    }
    public void pauseApp() {
        paused = true;
    }
    public void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        // If resuming from background
        if(paused) {
            paused = false;
            return;
        }
        // Prevent re-entry if already initialized
        if(started) { return; }
        started = true;
        new BrowserCanvas();
    }
    public void destroyApp(boolean unconditional) {
        destroyed = true;
        if (canvas != null) {
            // In full screen the selection is reset to -1 before saveState, so no selected item is
            // stored.
            if (BrowserPage.fullScreen) { BrowserPage.selectedIndex = -1; }
            BrowserPage.saveState(true);
            BrowserPage.saveDocuments("h1", BrowserCanvas.savedPages);
            if (!BrowserPage.connected) { canvas.timer.cancel(); }
        }
        // Clearing started lets a later startApp build a fresh canvas.
        started = false;
        return;
    }

}
