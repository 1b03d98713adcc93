import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startShowsStartPageWithClock() throws Exception {
        Phone.start();
        assertEquals("page:65", Phone.topUrl());
        assertTrue(BrowserPage.flagAE);
        java.lang.reflect.Field f = BrowserCanvas.class.getDeclaredField("statusText");
        f.setAccessible(true);
        assertTrue(((String) f.get(Browser.canvas)).matches("\\d\\d:\\d\\d"));
        System.out.println(BrowserCanvas.topRequest().text());
    }
}
