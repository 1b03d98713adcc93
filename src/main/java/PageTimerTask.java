import java.util.TimerTask;

/**
 * The canvas's timer tasks, one mode each: 0 key repeat, 1 loading clock, 2 minute clock,
 * 4 end of a star or hash wait, 24 end of the shortcut tip.
 */
public final class PageTimerTask extends TimerTask {
    public static boolean paintQueued;
    private final int mode;

    public PageTimerTask(int mode) {
        this.mode = mode;
    }

    public void run() {
        BrowserCanvas canvas = Browser.canvas;
        switch (mode) {
            case 0:
                canvas.tickRepeat();
                break;
            case 1:
                canvas.requestRepaint();
                break;
            case 2:
                canvas.updateStatusText();
                canvas.repaint();
                break;
            case 4:
                // Clearing both the pending key and the task lets the next star or hash start a
                // new wait. Mode 24 falls through to default and only repaints.
                canvas.pendingKey = 0;
                canvas.holdTask = null;
                canvas.requestRepaint();
                break;
            default:
                canvas.requestRepaint();
                break;
        }
    }

    /** Asks for a repaint and serves it at once, once per queued paint. */
    public static void paintNow() {
        // The flag stops a paint that is asked for while serviceRepaints is still running from
        // starting a second, nested paint. It is cleared only after the queued paint has been
        // served.
        if (!paintQueued) {
            paintQueued = true;
            Browser.canvas.repaint();
            Browser.canvas.serviceRepaints();
            paintQueued = false;
        }
    }

    /** Called after a finished paint: wakes whoever waits for the screen in pumpEvents. */
    public static void afterPaint(PageRequest request) {
        // notifyAll throws IllegalMonitorStateException unless the caller holds this class's
        // monitor. Waiters must lock the same object.
        synchronized (PageTimerTask.class) {
            PageTimerTask.class.notifyAll();
        }
    }
}
