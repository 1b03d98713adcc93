/*
 * Drives the running browser through the Phone harness to check search engines, find-in-page and
 * form editing. Each test acts through menu commands, keys and taps, then checks the loaded title,
 * the last query sent or the page request's state. The helpers box and ok must follow an action
 * that shows a TextBox: box waits for it, and ok confirms it with command 9 and waits until the
 * canvas is back. Phone.start runs once for the class, so the static engine list and the main page
 * carry over between tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

public class SearchFindFormTest {
    @BeforeClass
    public static void up() throws Exception {
        Phone.start();
    }

    private static TextBox box() throws Exception {
        Phone.waitFor(() -> Browser.display.getCurrent() instanceof TextBox);
        return (TextBox) Browser.display.getCurrent();
    }

    private static void ok(TextBox box, String text) throws Exception {
        box.setString(text);
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[9], box);
        Phone.waitFor(() -> Browser.display.getCurrent() == Browser.canvas);
    }

    @Test
    public void anEngineTakesTheWordsIntoItsTemplate() throws Exception {
        String results = Phone.serve("/find", "<title>Results</title>found");
        // Slot 0 holds the address with {} where the typed words go, and slot 1 the name shown in
        // the list; the other slots stay null.
        Object[] engine = new Object[9];
        engine[0] = results + "?q={}&x=1";
        engine[1] = "Local";
        BrowserPage.searchEngines.addElement(engine);
        Phone.open("page:109");
        assertTrue(Phone.main().request.text().contains("Local"));
        // The engine was appended last, so its choice id is the final index, size minus one.
        Phone.choose("search:" + (BrowserPage.searchEngines.size() - 1));
        ok(box(), "two words é");
        assertEquals("Results", Phone.loaded());
        // The words are form-encoded into the {}: spaces become +, and é becomes its UTF-8 bytes
        // C3 A9, giving q=two+words+%C3%A9, while &x=1 stays as written.
        assertEquals("q=two+words+%C3%A9&x=1", Phone.lastQuery);
        Phone.open("page:109");
        Phone.choose("search:" + (BrowserPage.searchEngines.size() - 1));
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[10], box());
        // dispatchKey is private, so it is called by reflection with key -8; the test then expects
        // page:43 on top, and one more key removes the engine from the static list.
        Method dispatch = BrowserCanvas.class.getDeclaredMethod("dispatchKey", int.class, int.class);
        dispatch.setAccessible(true);
        dispatch.invoke(Browser.canvas, -8, 0);
        assertEquals("page:43", Phone.topUrl());
        Phone.key(-6);
        assertFalse(BrowserPage.searchEngines.contains(engine));
        assertEquals("[29]", Phone.main().request.text().replace("\n", ""));
    }

    @Test
    public void findShowsEachHitAndWrapsRound() throws Exception {
        // apple occurs three times, once capitalised and once after a paragraph break, so the hit
        // index runs 0, 1, 2 and wraps back to 0 after three presses.
        Phone.open(Phone.serve("/fruit.html", "<title>Fruit</title>apple banana Apple cherry<p>an apple"));
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[2], Browser.canvas);
        Phone.choose("page:59");
        assertEquals(127, Phone.main().softKeyMode);
        ok(box(), "apple");
        PageRequest r = Phone.main().request;
        BrowserCanvas.topPage().pollInput();
        assertEquals(24, BrowserCanvas.leftKeyIndex);
        assertEquals(3, BrowserCanvas.rightKeyIndex);
        assertEquals(0, r.hitIndex());
        Phone.key(-6);
        assertEquals(1, r.hitIndex());
        Phone.key(-6);
        Phone.key(-6);
        assertEquals(0, r.hitIndex());
        Phone.key(-7);
        // Leaving find with this key must not queue a back step, so the main page stays on top and
        // the left key index returns to 0.
        assertFalse(Phone.main().backPending);
        BrowserCanvas.topPage().pollInput();
        assertEquals(0, BrowserCanvas.leftKeyIndex);
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[2], Browser.canvas);
        Phone.choose("page:59");
        ok(box(), "kiwi");
        assertEquals("page:46", Phone.topUrl());
        Phone.key(-7);
        assertSame(Phone.main(), BrowserCanvas.topPage());
    }

    @Test
    public void formFieldsAreEditedAndTheFormIsSent() throws Exception {
        Phone.serve("/form/go", "<title>Sent</title>");
        Phone.open(Phone.serve("/form/page.html", "<title>Form</title><form action=\"go\" method=\"get\">"
                + "<input type=\"hidden\" name=\"h\" value=\"1\"><input name=\"q\" value=\"abc\">"
                + "<textarea name=\"t\">x</textarea><input type=\"submit\" name=\"s\" value=\"Go\"></form>"));
        PageRequest r = Phone.main().request;
        // Tap 0 opens the box of field q, holding abc, so the hidden input takes no tappable
        // place.
        Phone.tap(0);
        assertTrue(BrowserCanvas.topPage().hasInput(16));
        TextBox box = box();
        assertEquals("abc", box.getString());
        ok(box, "hello\nworld");
        assertSame(Phone.main(), BrowserCanvas.topPage());
        // The single-line input turns the newline into a space, while the textarea below keeps its
        // newline in the value.
        assertEquals("hello world", r.fieldValue(0));
        Phone.key(-2);
        Phone.key(-5);
        // Back in the field's box: the bars are painted at once; the right soft key closes the editor
        Browser.canvas.commandAction(BrowserCanvas.menuCommands[10], box());
        Phone.waitFor(() -> Browser.display.getCurrent() == Browser.canvas);
        Image shot = Image.createImage(BrowserCanvas.canvasWidth, BrowserCanvas.canvasHeight);
        Browser.canvas.paint(shot.getGraphics());
        int[] bar = new int[BrowserCanvas.canvasWidth];
        // Reads the pixel row two above the bottom; any non-white pixel shows the bars were drawn
        // straight after the box closed.
        shot.getRGB(bar, 0, bar.length, 0, BrowserCanvas.canvasHeight - 2, bar.length, 1);
        assertTrue(java.util.Arrays.stream(bar).anyMatch(pixel -> (pixel & 0xFFFFFF) != 0xFFFFFF));
        Phone.key(-7);
        assertSame(Phone.main(), BrowserCanvas.topPage());
        Phone.key(-5);
        ok(box(), "l1\nl2");
        assertEquals("l1\nl2", r.fieldValue(1));
        assertTrue(r.text().contains("[hello world][l1 l2][ Go ]"));
        Phone.key(-2);
        Phone.key(-5);
        assertEquals("Sent", Phone.loaded());
        // Fields go out in document order, the hidden one included, with the textarea newline as
        // %0A and the submit pair last.
        assertEquals("h=1&q=hello+world&t=l1%0Al2&s=Go", Phone.lastQuery);
        // a submit button outside any form does nothing, and back still goes back
        Phone.open(Phone.serve("/form/loose.html", "<title>Loose</title><input type=\"submit\" value=\"Go\">"));
        Phone.tap(0);
        Phone.key(-5);
        assertEquals("Loose", Phone.loaded());
        Phone.key(-7);
        assertEquals("Sent", Phone.loaded());
        // urlAsText escapes &, = and + as %26, %3D and %2B and turns a space into +, so typed text
        // cannot split the query.
        assertEquals("http://h/a?q=%26%3D+%2B", BrowserPage.formatOverlay("http://h/a?q={}", "",
                BrowserPage.urlAsText("&= +", true)));
    }
}
