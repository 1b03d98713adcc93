/*
 * Checks that exit stores the browser's state and a restart reads it back. The test toggles
 * settings, bookmarks and saves a page through the page menu, fills speed-dial slot 4, and adds a
 * typed address, then exits by pressing -7 with no history. After initMIDlet(true) starts a new
 * canvas, each check compares restored state with what was set.
 */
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
        for (String item : new String[]{"page:83", "page:96"}) {
            Browser.canvas.commandAction(BrowserCanvas.menuCommands[2], Browser.canvas);
            Phone.choose(item);
            Phone.key(-7);
        }
        ((Object[]) BrowserPage.speedDial.elementAt(4))[0] = url;
        BrowserPage.writeCache(BrowserPage.speedDial, true);
        Browser.canvas.recentUrls.addElement("typed.example");
        // a list is not what the next start reopens
        Phone.open("page:91");
        BrowserCanvas first = Browser.canvas;
        // with nothing to go back to, the right soft key exits
        Phone.main().cacheEntries.removeAllElements();
        Phone.key(-7);
        assertTrue(Browser.destroyed);
        // the emulator starts the MIDlet again, with the record stores it kept
        ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.waitFor(() -> Browser.canvas != first && !BrowserCanvas.firstRun
                && Phone.main() != null && Phone.main().request != null);
        assertEquals(url, Phone.main().request.url);
        assertEquals("Last", Phone.main().request.title);
        // page:93 and setting:clock were each chosen once, leaving the bar on and the clock off.
        assertTrue(BrowserPage.hasBar);
        assertFalse(BrowserPage.clockOn);
        assertTrue(BrowserCanvas.recentUrls.contains("typed.example"));
        assertTrue(BrowserCanvas.historyList.contains(url));
        assertEquals(url, ((Object[]) BrowserPage.bookmarks.lastElement())[0]);
        assertEquals(url, ((Object[]) BrowserPage.speedDial.elementAt(4))[0]);
        Object[] saved = (Object[]) BrowserCanvas.savedPages.lastElement();
        assertEquals(url, saved[0]);
        assertTrue(BrowserPage.readDocument("h1", (byte[]) saved[7]).contains("last"));
    }
}
