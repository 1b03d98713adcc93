/*
 * Drives menus, dialogs, overlays and settings, which open as layers above the main page, and
 * checks which address is on top and which soft keys are offered. keysAre() calls pollInput on the
 * top page first, because leftKeyIndex and rightKeyIndex are checked only after that refresh.
 * yOf() turns an item index of the top layer into a screen y, so pointer presses hit items the way
 * a touch would.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {
    @BeforeClass
    public static void up() throws Exception {
        Phone.start();
    }

    private static void keysAre(int left, int right) {
        BrowserCanvas.topPage().pollInput();
        assertEquals(left, BrowserCanvas.leftKeyIndex);
        assertEquals(right, BrowserCanvas.rightKeyIndex);
    }

    @Test
    public void mainMenuOpensMovesSelectsAndCancels() throws Exception {
        Phone.open("page:65");
        Phone.key(-6);
        assertEquals("page:66", Phone.topUrl());
        assertTrue(BrowserCanvas.topPage().hasInput(8));
        // The main menu, page:66, takes input flag 8 and offers soft keys 9 and 12.
        keysAre(9, 12);
        Phone.key(-2);
        // Key -2 moves the focus from item 0 to item 1.
        assertEquals(1, BrowserCanvas.topRequest().focus);
        Phone.key(-7);
        assertSame(Phone.main(), BrowserCanvas.topPage());
        // The right key depends on history: 14 when the main page has no cacheEntries, 10
        // otherwise.
        keysAre(0, Phone.main().cacheEntries.isEmpty() ? 14 : 10);
        Phone.key(-6);
        Phone.choose("page:92");
        assertSame(Phone.main(), BrowserCanvas.topPage());
        assertEquals("page:92", Phone.main().request.url);
        Phone.key(-6);
        PageRequest menu = BrowserCanvas.topRequest();
        // Pressing and releasing on item 3, page:116, runs it, and the menu closes back to the
        // main page.
        Browser.canvas.pointerPressed(5, yOf(3));
        Browser.canvas.pointerReleased(5, yOf(3));
        assertEquals("page:116", menu.itemAddress(3));
        assertSame(Phone.main(), BrowserCanvas.topPage());
    }

    /** The screen y of an item of the top layer, which sits at the bottom above the soft keys. */
    private static int yOf(int item) {
        BrowserPage top = BrowserCanvas.topPage();
        int bottom = BrowserCanvas.canvasHeight - BrowserCanvas.toolbarHeight;
        // The layer is at most the space between the side bar and the bottom bar less 8; with
        // canvasHeight 320, toolbarHeight 20, sideBarHeight 20, a request 100 high and an item at
        // 10, bottom is 300, height is min(108, 272) = 108, and y is 300 - 108 + 4 + 10 + 2 = 208.
        int height = Math.min(top.request.height + 8, bottom - BrowserCanvas.sideBarHeight - 8);
        return bottom - height + 4 + top.request.bounds(item)[0] + 2;
    }

    @Test
    public void pageMenuAndListMenuOfferTheirItems() throws Exception {
        Phone.open(Phone.serve("/m.html", "<title>M</title>m"));
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[2], Browser.canvas);
        assertEquals("page:68", Phone.topUrl());
        assertEquals("page:116", BrowserCanvas.topRequest().itemAddress(0));
        Phone.key(-7);
        Phone.open("page:90");
        // The bookmark list shows keys 25 and 10, and -6 opens its own menu, page:128, rather than
        // page:66.
        keysAre(25, 10);
        Phone.key(-6);
        assertEquals("page:128", Phone.topUrl());
        assertEquals("page:113", BrowserCanvas.topRequest().itemAddress(0));
        assertEquals("dialog:page:99", BrowserCanvas.topRequest().itemAddress(1));
        Phone.key(-7);
        assertSame(Phone.main(), BrowserCanvas.topPage());
    }

    @Test
    public void dialogsTakeYesAndNo() throws Exception {
        Phone.open("page:65");
        // A dummy entry makes the clearing observable: key -7 answers no and keeps it, key -6
        // answers yes and clears the history.
        BrowserCanvas.historyList.addElement("http://example.invalid/");
        Browser.canvas.navigateTo("dialog:page:50");
        assertEquals("page:50", Phone.topUrl());
        keysAre(5, 6);
        Phone.key(-7);
        assertSame(Phone.main(), BrowserCanvas.topPage());
        assertFalse(BrowserCanvas.historyList.isEmpty());
        Browser.canvas.navigateTo("dialog:page:50");
        Phone.key(-6);
        assertSame(Phone.main(), BrowserCanvas.topPage());
        assertTrue(BrowserCanvas.historyList.isEmpty());
    }

    @Test
    public void overlaysShowTheirTextAndClose() throws Exception {
        Phone.open("page:65");
        BrowserCanvas.showOverlay("Title", "Some text");
        // showOverlay joins the title and text with a newline.
        assertEquals("Title\nSome text", BrowserCanvas.topRequest().text());
        keysAre(23, 12);
        Phone.key(-7);
        assertSame(Phone.main(), BrowserCanvas.topPage());
        Browser.canvas.navigateTo("overlay:page:76");
        assertTrue(BrowserCanvas.topRequest().text().contains(BrowserCanvas.versionString));
        Phone.key(-6);
        assertSame(Phone.main(), BrowserCanvas.topPage());
        Browser.canvas.navigateTo("overlay:page:126");
        assertEquals("page:116", BrowserCanvas.topRequest().itemAddress(0));
        Phone.key(-7);
    }

    @Test
    public void settingsToggleBarsOrientationAndClock() throws Exception {
        Phone.open("page:92");
        Phone.choose("page:93");
        assertTrue(BrowserPage.hasBar);
        // shouldShowBar is the inverse of hasBar, and each choice of page:93 flips it.
        assertFalse(Browser.canvas.shouldShowBar());
        assertFalse(Browser.canvas.isSpecialView());
        Phone.choose("page:93");
        assertFalse(BrowserPage.hasBar);
        assertTrue(Browser.canvas.shouldShowBar());
        int width = BrowserCanvas.canvasWidth;
        Phone.choose("page:94");
        assertTrue(BrowserPage.landscape);
        // Landscape makes the canvas as wide as the screen is high; choosing page:94 again
        // restores the width.
        assertEquals(BrowserCanvas.screenHeight, BrowserCanvas.canvasWidth);
        Phone.choose("page:94");
        assertEquals(width, BrowserCanvas.canvasWidth);
        Phone.choose("setting:24h");
        assertFalse(BrowserPage.use24h);
        // With use24h off, hour 15 is shown as 3.
        assertTrue(BrowserCanvas.formatTime(15, true, null).startsWith("3:"));
        Phone.choose("setting:24h");
        Phone.choose("setting:clock");
        assertFalse(BrowserPage.clockOn);
        // Turning the clock off drops minuteTask, and turning it back on creates a new one.
        assertEquals(null, Browser.canvas.minuteTask);
        Phone.choose("setting:clock");
        assertTrue(Browser.canvas.minuteTask != null);
    }
}
