import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RestartTest {
    @Test
    public void exitSavesAndTheNextStartReopensTheLastPage() throws Exception {
        Phone.start();
        String url = Phone.serve("/last.html", "<title>Last</title>last");
        Phone.open(url);
        Phone.open("page:92");
        Phone.choose("page:93");
        Phone.choose("setting:clock");
        Phone.open(url);
        Browser.canvas.recentUrls.addElement("typed.example");
        BrowserCanvas first = Browser.canvas;
        Phone.key(-6);
        Phone.choose("exit:");
        assertTrue(Browser.destroyed);
        // the emulator starts the MIDlet again, with the record stores it kept
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.waitFor(() -> Browser.canvas != first && !BrowserCanvas.firstRun
                && Phone.main() != null && Phone.main().request != null);
        assertEquals(url, Phone.main().request.url);
        assertEquals("Last", Phone.main().request.title);
        assertTrue(BrowserPage.hasBar);
        assertFalse(BrowserPage.clockOn);
        assertTrue(BrowserCanvas.recentUrls.contains("typed.example"));
        assertTrue(BrowserCanvas.historyList.contains(url));
    }
}
