/*
 * Checks page loading against pages served by the Phone harness: typed addresses, links,
 * scrolling, back history, stopping, reload, error pages, HTML parsing and wrapping. Phone.start
 * runs once for the class, so the canvas, the main page and static lists such as recentUrls and
 * historyList carry over between tests. Most tests open their own page first and wait on
 * Phone.loaded or a display change before asserting. The last two build a PageRequest directly,
 * parse markup and lay it out, with no network involved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import org.junit.BeforeClass;
import org.junit.Test;

public class WebTest {
    @BeforeClass
    public static void up() throws Exception {
        Phone.start();
    }

    @Test
    public void typedAddressLoadsThePage() throws Exception {
        String body = "<title>Typed</title><p>Hello there</p>";
        String url = Phone.serve("/typed.html", body);
        Browser.canvas.navigateTo("page:47");
        Phone.waitFor(() -> Browser.display.getCurrent() == Browser.canvas.inputBox);
        Browser.canvas.inputBox.setString(url.substring("http://".length()));
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[9], Browser.canvas.inputBox);
        assertEquals("Typed", Phone.loaded());
        // A second stream reads the raw body: at 38 ASCII bytes it ends before the 100-byte cap,
        // so the count equals body.length().
        ConnectionInputStream in = Phone.main().openStream(url, new PageRequest(Phone.main(), url));
        int bytes = 0;
        while (bytes < 100 && in.read() != -1) {
            bytes++;
        }
        in.close();
        assertEquals(body.length(), bytes);
        assertEquals(url, Phone.main().request.url);
        assertEquals("Hello there", Phone.main().request.text());
        assertTrue(BrowserCanvas.recentUrls.contains(url.substring(7)));
        assertTrue(BrowserCanvas.historyList.contains(url));
        Phone.waitFor(() -> Browser.display.getCurrent() == Browser.canvas);
        Browser.canvas.navigateTo("page:47");
        Phone.waitFor(() -> Browser.display.getCurrent() == Browser.canvas.inputBox);
        // Command 18 fills the box with the current page's address.
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[18], Browser.canvas.inputBox);
        assertEquals(url, Browser.canvas.inputBox.getString());
        // the emulator's own Menu is still the current screen when its clear reaches the box
        Browser.display.setCurrent(Browser.canvas);
        Phone.waitFor(() -> Browser.display.getCurrent() == Browser.canvas);
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[11], Browser.canvas.inputBox);
        assertEquals("", Browser.canvas.inputBox.getString());
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[10], Browser.canvas.inputBox);
        Phone.waitFor(() -> Browser.display.getCurrent() == Browser.canvas);
    }

    @Test
    public void linksAreFollowedByKeysAndTaps() throws Exception {
        Phone.serve("/dir/b.html", "<title>B</title><a href=\"../c.html\">to c</a>");
        Phone.serve("/c.html", "<title>C</title>c");
        Phone.open(Phone.serve("/dir/a.html", "<title>A</title>text <a href=\"b.html\">to b</a>"));
        // The first key focuses the link at index 0, and the next follows it; b.html resolves
        // inside /dir/, then ../c.html climbs back to /c.html.
        Phone.key(-2);
        assertEquals(0, Phone.main().request.focus);
        Phone.key(-5);
        assertEquals("B", Phone.loaded());
        Phone.tap(0);
        assertEquals("C", Phone.loaded());
        StringBuilder lines = new StringBuilder("<title>Long</title>");
        for (int i = 0; i < 80; i++) {
            lines.append("line ").append(i).append("<br>");
        }
        Phone.open(Phone.serve("/long.html", lines.toString()));
        PageRequest r = Phone.main().request;
        // One key scrolls by a screen S; dragging from y 150 to 100 adds 50, giving S+50, and the
        // opposite key takes S off again, leaving 50.
        Phone.key(-4);
        int screen = r.scrollY;
        assertTrue(screen > 0);
        Browser.canvas.pointerPressed(50, 150);
        Browser.canvas.pointerDragged(50, 100);
        Browser.canvas.pointerReleased(50, 100);
        assertEquals(screen + 50, r.scrollY);
        Phone.key(-3);
        assertEquals(50, r.scrollY);
    }

    @Test
    public void backGoesToThePreviousPageAndFetchesADroppedOne() throws Exception {
        String first = Phone.serve("/first.html", "<title>First</title>1");
        Phone.open(first);
        Phone.open(Phone.serve("/second.html", "<title>Second</title>2"));
        Phone.open(Phone.serve("/third.html", "<title>Third</title>3"));
        Phone.key(-7);
        assertEquals("Second", Phone.loaded());
        int fetched = Phone.hits.get("/first.html");
        // Dropping cached pages down to two forces the way back to First to fetch it again, so its
        // hit counter rises by exactly one.
        BrowserCanvas.trimCaches(2);
        Phone.key(-7);
        assertEquals("First", Phone.loaded());
        assertEquals(fetched + 1, (int) Phone.hits.get("/first.html"));
    }

    @Test
    public void stopAbortsASlowLoadAndKeepsThePage() throws Exception {
        Phone.open(Phone.serve("/before.html", "<title>Before</title>x"));
        Browser.canvas.navigateTo(Phone.serve("/slow.html", "<title>Slow</title>"));
        // Waiting until the request has kind 1 or more makes the stop key arrive mid-load; the
        // sleep below checks that a late reply does not replace the page.
        Phone.waitFor(() -> Phone.main().activeRequest() != null && Phone.main().activeRequest().kind >= 1);
        Phone.key(-7);
        assertNull(Phone.main().activeRequest());
        assertEquals("Before", Phone.main().request.title);
        Thread.sleep(200);
        assertEquals("Before", Phone.main().request.title);
        // a press held for a second stops a load too
        Browser.canvas.navigateTo(Phone.serve("/slow2.html", "<title>Slow</title>"));
        // The press is held until the load has gone, and only then released.
        Browser.canvas.pointerPressed(50, 100);
        Phone.waitFor(() -> Phone.main().activeRequest() == null);
        Browser.canvas.pointerReleased(50, 100);
        assertEquals("Before", Phone.main().request.title);
    }

    @Test
    public void reloadFetchesAgainAndHomeOpensTheStartPage() throws Exception {
        String url = Phone.serve("/reload.html", "<title>Old</title>");
        Phone.open(url);
        Phone.serve("/reload.html", "<title>New</title>");
        // The same path was served again with a new body, so command 7 must fetch rather than
        // reuse the old text; command 13 then opens page:65, the start address.
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[7], Browser.canvas);
        assertEquals("New", Phone.loaded());
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[13], Browser.canvas);
        assertEquals("page:65", Phone.main().request.url);
    }

    @Test
    public void errorsShowTheMessageOverlay() throws Exception {
        Phone.open(Phone.serve("/ok.html", "<title>Ok</title>"));
        // Swapping the file name keeps the served host and port, so the server answers 404 and
        // page:70 shows that code.
        Browser.canvas.navigateTo(Phone.serve("/ok.html", "x").replace("ok.html", "missing.html"));
        Phone.waitFor(() -> "page:70".equals(Phone.topUrl()));
        assertEquals("page:70", Phone.topUrl());
        assertTrue(BrowserCanvas.topRequest().text().contains("404"));
        Phone.key(-7);
        assertSame(Phone.main(), BrowserCanvas.topPage());
        assertEquals("Ok", Phone.main().request.title);
        int port;
        // Binding port 0 and closing the socket leaves a port with nothing listening, so the
        // connection fails and page:70 still carries a non-empty message.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Browser.canvas.navigateTo("http://127.0.0.1:" + port + "/");
        Phone.waitFor(() -> "page:70".equals(Phone.topUrl()));
        assertEquals("page:70", Phone.topUrl());
        assertFalse(BrowserCanvas.topRequest().text().trim().isEmpty());
    }

    @Test
    public void htmlBecomesLines() throws Exception {
        PageRequest r = new PageRequest(Phone.main(), "http://h/d/e.html");
        // Entities decode (&amp; to &, &lt;b&gt; to <b>, &#65;&#x42; to AB, &nbsp; to a space);
        // style, script and the comment leave no text; h1, p, div and br start lines; the img alt
        // text stays inline after the link.
        r.parse("<html><head><title>T &amp; U</title><style>p{}</style><script>if (a<b) x();</script></head>"
                + "<body><h1>Head</h1><p>a &lt;b&gt; &#65;&#x42;&nbsp;c</p><div><a href='../c.html?x=1'>link</a> "
                + "<img src=i.png alt='pic'></div><!-- hidden --><br>tail</body></html>");
        r.updateLayout();
        assertEquals("T & U", r.title);
        assertEquals("Head\na <b> AB c\nlink pic\ntail", r.text());
        assertEquals("http://h/c.html?x=1", r.itemAddress(0));
        // A path starting with / keeps the host, a bare ?q replaces only the query, and // takes a
        // new host.
        assertEquals("http://h/x/y", BrowserPage.resolve("http://h/d/e.html", "/x/y"));
        assertEquals("http://h/d/e.html?q", BrowserPage.resolve("http://h/d/e.html?p", "?q"));
        assertEquals("http://other/z", BrowserPage.resolve("http://h/d/e.html", "//other/z"));
    }

    @Test
    public void longTextWrapsAtTheScreenWidth() throws Exception {
        // Every laid-out line must fit the content width in fonts[2], and joining the lines
        // without spaces must give back the input, so wrapping breaks even the long word without
        // losing characters.
        PageRequest r = new PageRequest(Phone.main(), "http://h/");
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < 60; i++) {
            words.append("word").append(i).append(' ');
        }
        r.parse(words + "Averyveryveryveryveryveryveryveryveryveryveryverylongword");
        r.updateLayout();
        String[] lines = r.text().split("\n");
        assertTrue(lines.length > 5);
        for (String line : lines) {
            assertTrue(line, BrowserPage.fonts[2].stringWidth(line) <= Phone.main().contentWidth());
        }
        assertEquals((words + "Averyveryveryveryveryveryveryveryveryveryveryverylongword").replace(" ", ""),
                r.text().replace("\n", "").replace(" ", ""));
    }
}
