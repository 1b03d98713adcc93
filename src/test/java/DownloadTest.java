/*
 * Checks that downloads are written through the file API: Phone's local server serves binary
 * bodies, the browser saves them under the first file-system root, and each test reads the result
 * overlay and then the file on disk. up() starts the emulator once for the class and maps that
 * root onto the home directory's .microemulator/filesystem folder, so saved bytes can be compared
 * directly. overlay() is the shared wait: it returns the page:60 layer's text once findPageWith(4)
 * finds no page, and closes the layer with key -7.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import org.junit.BeforeClass;
import org.junit.Test;

public class DownloadTest {
    private static File folder;

    @BeforeClass
    public static void up() throws Exception {
        Phone.start();
        // The device given by Phone.start() must offer the file API, or there would be no saved
        // files to compare.
        assertTrue(BrowserPage.hasFileApi);
        String root = (String) javax.microedition.io.file.FileSystemRegistry.listRoots().nextElement();
        folder = new File(System.getProperty("user.home"), ".microemulator/filesystem/" + root);
    }

    private static String overlay() throws Exception {
        // The text is read only once page:60 is on top and findPageWith(4) returns null; otherwise
        // Phone.waitFor throws after 15 seconds.
        Phone.waitFor(() -> "page:60".equals(Phone.topUrl()) && BrowserCanvas.findPageWith(4) == null);
        String text = BrowserCanvas.topRequest().text();
        Phone.key(-7);
        return text;
    }

    @Test
    public void aLinkToAFileSavesItUnderTheFirstRoot() throws Exception {
        // A fixed seed gives the same 150000 bytes on every run, so assertArrayEquals has a known
        // body to compare.
        byte[] data = new byte[150000];
        new Random(7).nextBytes(data);
        String url = Phone.serve("/files/data.bin", "application/octet-stream", data);
        File saved = new File(folder, "data.bin");
        // Deleting first keeps a file left by an earlier run from passing the byte comparison.
        saved.delete();
        Phone.open(Phone.serve("/files/list.html", "<title>Files</title><a href=\"data.bin\">get</a>"));
        // Item 0 is the only link, whose relative href resolves against /files/list.html to the
        // served /files/data.bin.
        Phone.tap(0);
        assertTrue(overlay().contains("data.bin"));
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        saved.delete();
        // the result's text box downloads a typed address
        Phone.tap(0);
        Phone.waitFor(() -> "page:60".equals(Phone.topUrl()) && BrowserCanvas.findPageWith(4) == null);
        Phone.choose("input:");
        Phone.waitFor(() -> Browser.display.getCurrent() == Browser.canvas.inputBox);
        Browser.canvas.inputBox.setString(url);
        // Firing menuCommands[9] with inputBox as its source submits the address typed into the
        // box.
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[9], Browser.canvas.inputBox);
        // The download must not replace the main page; the checks below also find its title still
        // Files and downloadTracker.current back at -1.
        assertSame(Phone.main(), BrowserCanvas.topPage());
        assertTrue(overlay().contains("data.bin"));
        assertArrayEquals(data, Files.readAllBytes(saved.toPath()));
        assertEquals("Files", Phone.main().request.title);
        assertEquals(-1, Browser.canvas.downloadTracker.current);
        saved.delete();
    }

    @Test
    public void aMissingFileOrAStopReportsFailure() throws Exception {
        Phone.open("page:65");
        // Serving /x only yields the server's base address; the replaced path has no entry in
        // Phone.pages, so the server answers 404.
        BrowserPage.push(new BrowserPage(Browser.canvas, Phone.serve("/x", "x").replace("/x", "/files/none.bin")));
        assertTrue(overlay().startsWith("[61]"));
        assertFalse(new File(folder, "none.bin").exists());
        // A path starting with /slow makes the server sleep 8000 ms before answering, which leaves
        // time to stop while findPageWith(4) still finds a page.
        BrowserPage.push(new BrowserPage(Browser.canvas, Phone.serve("/slow.bin", "application/octet-stream", new byte[9])));
        Phone.waitFor(() -> BrowserCanvas.findPageWith(4) != null);
        // Stopping with menuCommands[3] must give the same [61] overlay as the 404 and leave no
        // partial file.
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[3], Browser.canvas);
        assertTrue(overlay().startsWith("[61]"));
        assertFalse(new File(folder, "slow.bin").exists());
    }

    @Test
    public void theNameStopsAtTheQueryAndAnAddressWithNoNameFails() throws Exception {
        String under = Phone.serve("/files/under.html", "<title>Under</title>");
        new File(folder, "under.html").delete();
        Phone.open(under);
        String dir = under.replace("under.html", "");
        // A body is served at the folder address, so a failure here comes from the missing file
        // name, and the null hit count shows no request was sent.
        Phone.serve("/files/", "application/octet-stream", new byte[5]);
        BrowserPage.push(new BrowserPage(Browser.canvas, dir));
        assertTrue(overlay().startsWith("[61]"));
        assertNull(Phone.hits.get("/files/"));
        // a download deletes only what it wrote: here a folder of the same name
        File folderNamed = new File(folder, "sub");
        folderNamed.mkdir();
        Phone.serve("/files/sub", "application/octet-stream", new byte[5]);
        BrowserPage.push(new BrowserPage(Browser.canvas, dir + "sub"));
        assertTrue(overlay().startsWith("[61]"));
        // delete() returns true only if the folder still exists and is empty, so the failed
        // download did not remove or fill it.
        assertTrue(folderNamed.delete());
        Phone.serve("/files/q.bin", "application/octet-stream", new byte[3]);
        // The query is dropped from the name: q.bin?x=1 is saved as q.bin with the 3 served bytes.
        BrowserPage.push(new BrowserPage(Browser.canvas, dir + "q.bin?x=1"));
        overlay();
        File saved = new File(folder, "q.bin");
        assertEquals(3, saved.length());
        saved.delete();
        // OK on an empty download text box loads nothing
        int fetched = Phone.hits.get("/files/under.html");
        Browser.canvas.navigateTo("overlay:page:60");
        Phone.choose("input:");
        Phone.waitFor(() -> Browser.display.getCurrent() == Browser.canvas.inputBox);
        Browser.canvas.inputBox.setString("");
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[9], Browser.canvas.inputBox);
        // The pause gives an unwanted load time to happen before the hit count and the file are
        // checked.
        Thread.sleep(500);
        assertEquals(fetched, (int) Phone.hits.get("/files/under.html"));
        assertFalse(new File(folder, "under.html").exists());
    }
}
