/*
 * Covers the stored lists: bookmarks, speed dial, history, saved pages and typed addresses, plus
 * the order in which the cached lists are read back. Each test drives the UI through Phone's open,
 * choose and key helpers, then inspects the static Vectors on BrowserPage and BrowserCanvas, whose
 * entries are Object arrays with the address at index 0. The emulator is started once and the
 * lists keep their contents across tests, so checks use the last element or a size relative to the
 * one read before. pageMenu() runs one page-menu item and closes the page:70 layer it expects.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.List;
import org.junit.BeforeClass;
import org.junit.Test;

public class ListsTest {
    @BeforeClass
    public static void up() throws Exception {
        Phone.start();
    }

    private static void pageMenu(String item) {
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[2], Browser.canvas);
        Phone.choose(item);
        assertEquals("page:70", Phone.topUrl());
        Phone.key(-7);
    }

    private static String lastAddress(Vector list) {
        // Vector.lastElement throws on an empty list, so this is only called after an entry was
        // added.
        return (String) ((Object[]) list.lastElement())[0];
    }

    @Test
    public void bookmarksAreAddedListedOpenedByHashAndDeleted() throws Exception {
        String url = Phone.serve("/mark.html", "<title>Marked</title>m");
        Phone.open(url);
        pageMenu("page:83");
        assertEquals(url, lastAddress(BrowserPage.bookmarks));
        Phone.open("page:90");
        assertTrue(Phone.main().request.text().contains("Marked"));
        Phone.open("page:65");
        Phone.key('#');
        // The digit is the bookmark count, so with 3 bookmarks the keys are '#' then '3', which
        // opens the newest one added above.
        Phone.key('0' + BrowserPage.bookmarks.size());
        assertEquals("Marked", Phone.loaded());
        Phone.open("page:90");
        Phone.choose(url);
        assertEquals("Marked", Phone.loaded());
        Phone.open("page:90");
        Phone.key(-2);
        // dispatchKey is private, so key -8 is sent through reflection after -2 moved the focus
        // down one item; it must bring up the page:99 layer.
        Method dispatch = BrowserCanvas.class.getDeclaredMethod("dispatchKey", int.class, int.class);
        dispatch.setAccessible(true);
        dispatch.invoke(Browser.canvas, -8, 0);
        assertEquals("page:99", Phone.topUrl());
        Phone.key(-7);
        // The count is taken before confirming dialog:page:99, so the check below proves exactly
        // one bookmark was removed.
        int count = BrowserPage.bookmarks.size();
        Phone.key(-6);
        Phone.choose("dialog:page:99");
        Phone.key(-6);
        assertEquals(count - 1, BrowserPage.bookmarks.size());
    }

    @Test
    public void anEmptySpeedDialSlotTakesATypedAddressAndStarOpensIt() throws Exception {
        String url = Phone.serve("/dial.html", "<title>Dialled</title>d");
        Phone.open("page:65");
        // Choosing an empty slot opens the text box instead of loading, which the wait below
        // relies on.
        Phone.choose("dial:2");
        Phone.waitFor(() -> Browser.display.getCurrent() == Browser.canvas.inputBox);
        Browser.canvas.inputBox.setString(url);
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[9], Browser.canvas.inputBox);
        assertEquals("Dialled", Phone.loaded());
        // The typed address is stored in slot 2 as well as loaded.
        assertEquals(url, ((Object[]) BrowserPage.speedDial.elementAt(2))[0]);
        // back shows the start page as it is now
        Phone.key(-7);
        assertEquals("page:65", Phone.main().request.url);
        assertEquals(url, Phone.main().request.itemAddress(2));
        // Star keys count slots from 1: slot 2 is opened with '3'.
        Phone.key('*');
        Phone.key('3');
        assertEquals("Dialled", Phone.loaded());
    }

    @Test
    public void historyListsNewestFirstOpensAndClears() throws Exception {
        String a = Phone.serve("/ha.html", "<title>HA</title>");
        String b = Phone.serve("/hb.html", "<title>HB</title>");
        Phone.open(a);
        Phone.open(b);
        // The history entry for b is waited for, since the list checked next is built from
        // historyList.
        Phone.waitFor(() -> b.equals(BrowserCanvas.historyList.lastElement()));
        Phone.open("page:91");
        // historyList has b last, but page:91 lists it first, so the items run newest first.
        assertEquals(b, Phone.main().request.itemAddress(0));
        assertEquals(a, Phone.main().request.itemAddress(1));
        Phone.choose(a);
        assertEquals("HA", Phone.loaded());
        Phone.open("page:91");
        Phone.key(-6);
        Phone.choose("dialog:page:50");
        Phone.key(-6);
        assertTrue(BrowserCanvas.historyList.isEmpty());
        // the rebuilt list keeps its own soft keys, and back goes back
        Phone.main().pollInput();
        assertEquals(25, BrowserCanvas.leftKeyIndex);
        // After clearing, key -7 still returns to HA, the page opened from the list.
        Phone.key(-7);
        assertEquals("HA", Phone.loaded());
    }

    @Test
    public void aSavedPageOpensWithoutTheNetworkAfterItsRequestIsDropped() throws Exception {
        String url = Phone.serve("/saved.html", "<title>Saved</title>kept text");
        Phone.open(url);
        pageMenu("page:96");
        Object[] entry = (Object[]) BrowserCanvas.savedPages.lastElement();
        assertEquals(url, entry[0]);
        Phone.open("page:65");
        // Removing the body makes the server answer 404, and trimCaches(2) must drop entry[8], so
        // the page can only come from the saved copy.
        Phone.pages.remove("/saved.html");
        BrowserCanvas.trimCaches(2);
        assertNull(entry[8]);
        int fetched = Phone.hits.get("/saved.html");
        Phone.open("page:136");
        Phone.choose(url);
        assertEquals("Saved", Phone.loaded());
        assertEquals("kept text", Phone.main().request.text());
        // An unchanged hit count proves the saved page opened without a request.
        assertEquals(fetched, (int) Phone.hits.get("/saved.html"));
        Phone.open("page:136");
        Phone.key(-2);
        Phone.key(-6);
        Phone.choose("dialog:page:139");
        Phone.key(-6);
        assertTrue(!BrowserCanvas.savedPages.contains(entry));
        // Once the entry is deleted, readDocument finds nothing for its entry[7].
        assertNull(BrowserPage.readDocument("h1", (byte[]) entry[7]));
    }

    @Test
    public void typedAddressesFillTheBoxAndAreCleared() throws Exception {
        Phone.open("page:65");
        Browser.canvas.addRecent("one.invalid");
        Phone.waitFor(() -> Phone.main().activeRequest() == null);
        Browser.canvas.showInput(null);
        // menuCommands[15] from the text box opens a List of typed addresses; menuCommands[9] on
        // that List copies the chosen one into the box, and menuCommands[10] returns to the
        // canvas.
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[15], Browser.canvas.inputBox);
        Phone.waitFor(() -> Browser.display.getCurrent() instanceof List);
        List list = (List) Browser.display.getCurrent();
        assertEquals("one.invalid", list.getString(0));
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[9], list);
        assertEquals("one.invalid", Browser.canvas.inputBox.getString());
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[10], Browser.canvas.inputBox);
        Phone.waitFor(() -> Browser.display.getCurrent() == Browser.canvas);
        // Key -7 is pressed until a page with hasInput(1) is on top, so menuCommands[11] is fired
        // from it.
        while (!BrowserCanvas.topPage().hasInput(1)) {
            Phone.key(-7);
        }
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[11], Browser.canvas);
        assertEquals("page:32", Phone.topUrl());
        Phone.key(-6);
        assertTrue(BrowserCanvas.recentUrls.isEmpty());
        BrowserCanvas.recentUrls.addElement("stale");
        // openStore("eurls") reloads recentUrls from its record store, which clearing emptied, so
        // the entry added only in memory is gone.
        BrowserPage.openStore("eurls");
        assertTrue(BrowserCanvas.recentUrls.isEmpty());
    }

    @Test
    public void theFourListsAreReadBackInTheOrderRunReadsThem() throws Exception {
        // saveState(true) writes the lists and initCache restarts reading, so each readCache(true,
        // "", 0) returns the next list in the order given, compared by address.
        BrowserPage.saveState(true);
        BrowserPage.initCache();
        Vector[] lists = {BrowserCanvas.savedPages, BrowserPage.bookmarks, BrowserPage.speedDial,
            BrowserPage.searchEngines};
        for (Vector list : lists) {
            Vector read = BrowserPage.readCache(true, "", 0);
            assertEquals(list.size(), read.size());
            for (int i = 0; i < list.size(); i++) {
                assertEquals(((Object[]) list.elementAt(i))[0], ((Object[]) read.elementAt(i))[0]);
            }
        }
        // A fifth read with false, null and 67 finds no entries.
        assertEquals(0, BrowserPage.readCache(false, null, 67).size());
    }
}
