/*
 * Starting with no options uses the emulator's own device, where hasFileApi is false, so a file
 * link shows the page:70 message ending with the file's address instead of saving it. Phone.start
 * returns at once if a canvas exists, so these options only apply to a first start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NoFileApiTest {
    @Test
    public void onTheEmulatorsOwnPhoneAFileGivesAMessage() throws Exception {
        Phone.start(new String[0]);
        assertFalse(BrowserPage.hasFileApi);
        String url = Phone.serve("/f.zip", "application/zip", new byte[]{1, 2, 3});
        Phone.open(Phone.serve("/links.html", "<title>L</title><a href=\"f.zip\">f</a>"));
        Phone.tap(0);
        Phone.waitFor(() -> "page:70".equals(Phone.topUrl()));
        assertEquals("page:70", Phone.topUrl());
        assertTrue(BrowserCanvas.topRequest().text().replace("\n", "").endsWith(url));
    }
}
