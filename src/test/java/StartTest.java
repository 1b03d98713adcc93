/*
 * Starts the app and checks that the start page comes up with an HH:MM clock in the canvas status
 * text, and that pausing then restarting keeps the same canvas and page.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsStartPageWithClock() throws Exception {
        Phone.start();
        assertEquals("page:65", Phone.topUrl());
        assertTrue(BrowserPage.firstStartDone);
        // statusText is private, so reflection reads it.
        java.lang.reflect.Field f = BrowserCanvas.class.getDeclaredField("statusText");
        f.setAccessible(true);
        assertTrue(((String) f.get(Browser.canvas)).matches("\\d\\d:\\d\\d"));
        BrowserCanvas canvas = Browser.canvas;
        Browser.instance.pauseApp();
        Browser.instance.startApp();
        org.junit.Assert.assertSame(canvas, Browser.canvas);
        assertEquals("page:65", Phone.topUrl());
        Phone.key(-2);
        assertEquals(0, BrowserCanvas.topRequest().focus);
    }
}
