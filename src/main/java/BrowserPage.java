/*
 * Holds the browser's shared static state and helpers, and, per instance, one layer of the
 * canvas's page stack. An address reaches a layer through load, which does one of three things:
 * hands it down to the owner layer, runs it as an internal action, or opens it. Internal "page:"
 * addresses are built at once as HTML by internalPage. Web addresses go into loading, and a
 * LoadTask thread calls fetch, which connects through openStream and claim, parses the body and
 * shows it. show makes a document the layer's request, keeps the one before on the back stack and
 * saves the run state to the record stores, where the lists, settings, history and saved page
 * documents live as small binary records. Painting, soft keys, keys and the pointer then work on
 * the shown request inside the box each layer takes on the screen.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * One layer on the canvas's page stack (the main page, a menu, a dialog, an overlay, a field
 * editor or a download), and the browser's static state and helpers: device flags, settings, the
 * lists, text and image helpers and the record stores.
 */
public final class BrowserPage {
    // ---- device detection and screen ----
    public static int platform = -1;
    public static int layout;
    public static int scrollFlag;
    public static int smallIcons;
    public static int heightScale = 100;
    public static int maxLength;
    public static int cacheLimit;
    public static int flagI2;
    /**
     * Pixels the pointer may move, on either axis, before a press counts as a drag instead of a
     * tap.
     */
    public static int touchSlop = 6;
    public static int repeatDelay = 400;
    public static int splashStep;
    public static int splashTarget;
    public static int fadeStep;
    public static int canReadFiles;
    public static int canWriteFiles;
    public static String userAgent;
    public static String keyChars;
    public static String keyMap;
    /**
     * Feature and device flags. Of these, the code here reads hasFileApi, which decides whether a
     * non-text response starts a download layer or only shows an overlay.
     */
    public static boolean alphaBlend, alphaSmooth, hasPointer, hasPointerMotion, secureMode, hasFileApi, isSagem,
            narrowScreen, smallSideBar, wideFlag, keyRepeatFlag, hasSms, hasSmallBadge, hasUpdate, flagAltLayout;
    /**
     * Of these, duplicateKeysFixed, defaultBookmarksImported and flagA2 travel with the settings
     * record. startupDone is cleared by loadSettings and set once a page is shown on the main
     * layer or a load fails.
     */
    public static boolean flagA2, flagA5, flagAa, flagAb, flagAc, systemSoftKeys, flagAe, slowScaling, skipScaleTest,
            flagAh, flagAi, defaultBookmarksImported, flagAl, duplicateKeysFixed, flagAn, animations, flagAw,
            startupDone, flagB3, flagB6, flagC5, plainFonts, flagE2, leftKeyInTitle, flagG2, flagG5, paintDirectly,
            flagJ2, flagJ6, flagK, flagK2, flagL, newInputBoxEachTime, flagM2, flagN, flagN2, keysOnRelease, flagO2,
            flagP, flagP2, windowedInput, flagQ2, alertAfterInput, debounceLeftSoftKey, repaintWholeScreen, flagT,
            flagU, flagU2, flagV2, flagW, flagW2, noFullScreen, flagX2, doubleBuffer, flagY2, flagZ4;
    /** While startingUp, keys and the pointer wait and the bar shows startupProgress. */
    public static boolean homeOpened, startingUp, firstStartDone, resumeStarted;
    /** The screen is drawn turned. */
    public static boolean landscape;
    /** Progress of a percentage task, -1 when none runs. */
    public static int taskProgress = -1;
    public static int progressTotal;
    public static int startupProgress;
    public static int uploadDone = -1;
    public static int uploadTotal;
    public static Font[] fonts;
    public static int[] palette;
    /**
     * labelWidths and keyFlags are indexed by font slot. writeSlot raises both to the slot's line
     * height, and slotWidth reads keyFlags back.
     */
    public static int[] labelWidths = new int[8];
    public static int[] keyFlags = new int[8];
    /**
     * Set by updateMemory, which also runs after a record store write fails.
     */
    public static long freeMemory;
    /**
     * Reset to zero by releaseImages and refreshIcons.
     */
    public static long heapUsed;

    // ---- settings and lists ----
    public static final String productName = "Browser";
    public static final String versionA = "";
    public static final String versionB = "";
    /** Full screen: the title and soft-key bars hide where the page needs no soft keys. */
    public static boolean hasBar;
    public static boolean fullScreen;
    public static boolean clockOn = true;
    public static boolean use24h = true;
    public static boolean connected;
    /**
     * Starts as the internal address "page:65". loadSettings replaces it with the stored home
     * address.
     */
    public static String homeUrl = pageUrl(65);
    /** The last address shown, reopened by the next start. */
    public static String pendingUrl = "";
    public static int selectedIndex;
    /**
     * The search engine index chosen through a "search:" address, set before the input box opens.
     */
    public static int pendingIndex;
    /**
     * fetch sets this to 0 before the connection opens, to 1 once body bytes arrive and to 2
     * before parsing. loadSettings sets it back to -1.
     */
    public static int startIndex = -1;
    /**
     * Built from getText when the class loads, so each step reads as its bracketed index, such as
     * "[20]".
     */
    public static final String[] startupSteps = {getText(20), getText(22), getText(23)};
    /**
     * These lists, like the canvas's saved pages, hold Object[9] entries. Slot 0 is the address
     * (null for an empty speed-dial slot) and 1 the title. Slot 5 is a kind such as 'A', 'P' or
     * 'S', 6 a second number, 7 an 8-byte key, and 8 the parsed PageRequest while it is held in
     * memory.
     */
    public static Vector bookmarks;
    public static Vector speedDial;
    public static Vector searchEngines;
    /**
     * Counts the store records readCache has read since initCache, so successive calls read
     * records 1, 2, 3 and 4.
     */
    private static int listsRead;
    /**
     * Seeded with the start time and stirred by mixEntropy and countInput. newKey folds it into
     * every reseed.
     */
    private static long entropy = System.currentTimeMillis();
    private static Random random;
    /**
     * Raised by each openStream, so shutdown can tell whether an id belongs to the current stream.
     */
    private static int connectionIds;

    // ---- the layer ----
    public int kind;
    /**
     * Role bits fixed at construction: 1 the main page, 2 drag scrolling (only together with 1, as
     * 3), 4 a download, 8 another layer with an owner, 16 a field editor.
     */
    private final int flags;
    /**
     * The layer beneath. load and select hand addresses to it, and a download layer's owner is the
     * main page.
     */
    public BrowserPage owner;
    /**
     * The document the layer shows. For a download layer it is the transfer itself.
     */
    public PageRequest request;
    /**
     * The web document being fetched while request stays on screen. fetch shows it once parsed and
     * clears it; stopLoad clears it at once.
     */
    private PageRequest loading;
    /**
     * Whether the page shown before the pending load goes on the back stack when that load ends.
     * open sets it and fetch passes it to show.
     */
    private boolean addToBack;
    /**
     * The main page's back stack, with entries laid out as in the lists. Slot 8 keeps the document
     * that was left, so goBack can show it again without the network.
     */
    public Vector cacheEntries = new Vector();
    /**
     * In a field editor layer, the document whose field is being edited. editItem is that field's
     * item index.
     */
    public PageRequest editor;
    private int editItem;
    public boolean removed;
    public boolean pendingClose;
    public boolean backPending;
    public boolean flag;
    public Object inputPending;
    /**
     * Set to 0 before the input box opens for a speed-dial slot, a search or a typed address, and
     * to 127 for the input box of action 59.
     */
    public int softKeyMode;
    /**
     * The last load's failure text. openStream clears it, and sets it on a non-200 status so fetch
     * keeps that text.
     */
    public String errorMessage;
    /**
     * The address push starts a LoadTask for. open and the download constructor set it.
     */
    private String address;
    private HttpConnection connection;
    private InputStream source;
    /**
     * The current connection's stream. A newer openStream replaces it, which makes claim and
     * readChunk turn the old one away.
     */
    private ConnectionInputStream stream;
    private int pressX;
    private int pressY;
    /**
     * The press point and the document's scroll offset at press time, read by pointerDrag to
     * scroll by the distance moved.
     */
    private int pressScroll;
    private boolean dragged;
    /**
     * Set through setVisible. While true, drawSelf draws no focus frame.
     */
    private boolean keyHeld;

    /** Mode 1: a layer that takes the pointer (the main page when owner is null); 2: a field editor. */
    public BrowserPage(int mode, BrowserPage owner) {
        kind = mode;
        this.owner = owner;
        // The owner decides the role. No owner gives the main page (bits 1 and 2), mode 2 gives a
        // field editor (16), and anything else an overlay layer (8).
        flags = owner == null ? 3 : mode == 2 ? 16 : 8;
    }

    /** A download layer for an address; a download result it was typed into gives way. */
    public BrowserPage(BrowserCanvas canvas, String url) {
        BrowserPage top = BrowserCanvas.topPage();
        // Only the top layer is checked. An overlay-type layer whose document is internal page 60
        // is removed before this layer is built.
        if (top != null && top.hasInput(8) && top.request != null && keyOf(top.request.url) == 60) {
            canvas.removePage(top);
        }
        // The download belongs to the main page, whichever layer started it.
        owner = BrowserCanvas.findPageWith(1);
        flags = 4;
        address = withScheme(url.trim());
        request = new PageRequest(this, address);
        // The title is everything after the last '/': "f.zip" in that example. An address ending
        // in '/' gives an empty title.
        request.title = address.substring(address.lastIndexOf('/') + 1);
        request.remote = true;
        request.leftKey = 23;
        request.rightKey = 3;
    }

    public boolean hasInput(int mask) {
        // True when any bit of mask is set, so hasInput(20) asks whether the layer is a download
        // (4) or an editor (16).
        return (flags & mask) != 0;
    }

    // ---- addresses ----

    public static String pageUrl(int index) {
        // Internal pages are addressed as "page:" plus a number: pageUrl(65) gives "page:65".
        return "page:" + index;
    }

    public static String overlayId(int index) {
        return pageUrl(index);
    }

    public static int keyOf(String url) {
        // Null, or anything without the "page:" prefix, gives -1.
        if (url == null || !url.startsWith("page:")) {
            return -1;
        }
        try {
            // The rest must be a whole number: "page:92" gives 92, while "page:92x" throws and
            // gives -1.
            return Integer.parseInt(url.substring(5));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    public static String urlOf(String url) {
        // Only the first matching prefix is stripped: "overlay:page:70" gives "page:70".
        String[] prefixes = {"menu:", "dialog:", "overlay:"};
        for (int i = 0; i < prefixes.length; i++) {
            if (url.startsWith(prefixes[i])) {
                return url.substring(prefixes[i].length());
            }
        }
        return url;
    }

    /** Gives an address without a scheme (letters and a colon, no port after it) http://. */
    public static String withScheme(String url) {
        int colon = url.indexOf(':');
        // A colon ends a scheme only when it is not the first character and is followed by nothing
        // or by a non-digit, so the port in "host:8080/x" does not count.
        boolean scheme = colon > 0 && (colon + 1 == url.length() || url.charAt(colon + 1) < '0' || url.charAt(colon + 1) > '9');
        for (int i = 0; i < colon && scheme; i++) {
            char c = Character.toLowerCase(url.charAt(i));
            scheme = c >= 'a' && c <= 'z';
        }
        // An empty address stays empty, which open then ignores.
        return url.length() == 0 || scheme || keyOf(url) >= 0 ? url : "http://" + url;
    }

    /** An address as it is compared: no scheme, no trailing slash, lower case. */
    public static String textOf(String url) {
        String text = url == null ? "" : url.toLowerCase();
        if (text.startsWith("http://")) {
            text = text.substring(7);
        }
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    public static boolean textStarts(String text, String prefix) {
        // A null text starts with nothing.
        return text != null && text.startsWith(prefix);
    }

    /** Resolves a link against the address of the page it stands on. */
    public static String resolve(String base, String href) {
        href = href.trim();
        int colon = href.indexOf(':');
        // An href with its own scheme (a colon before any '/' or '?') is already absolute. With no
        // base, every href is returned trimmed.
        if (base == null || colon > 0 && href.substring(0, colon).indexOf('/') < 0 && href.substring(0, colon).indexOf('?') < 0) {
            return href;
        }
        int schemeEnd = base.indexOf("://");
        // A base without "://", such as an internal "page:" address, gives nothing to resolve
        // against, so the href only gets a scheme.
        if (schemeEnd < 0) {
            return withScheme(href);
        }
        if (href.startsWith("//")) {
            return base.substring(0, schemeEnd + 1) + href;
        }
        // host is the scheme and authority. path is everything from the first '/' after them, or
        // "/" when there is none.
        int hostEnd = base.indexOf('/', schemeEnd + 3);
        String host = hostEnd < 0 ? base : base.substring(0, hostEnd);
        String path = hostEnd < 0 ? "/" : base.substring(hostEnd);
        int cut = path.indexOf('#');
        // The base's fragment is dropped before anything is joined to the path.
        path = cut < 0 ? path : path.substring(0, cut);
        if (href.length() == 0 || href.startsWith("#")) {
            // An empty or fragment-only href gives the base without its fragment. The href's own
            // fragment is not kept.
            return host + path;
        }
        if (href.startsWith("/")) {
            // A root-relative href replaces the whole path and query.
            return host + href;
        }
        cut = path.indexOf('?');
        if (href.startsWith("?")) {
            return host + (cut < 0 ? path : path.substring(0, cut)) + href;
        }
        path = (cut < 0 ? path : path.substring(0, cut));
        path = path.substring(0, path.lastIndexOf('/') + 1) + href;
        // fold "." and ".." segments
        Vector parts = new Vector();
        // start begins at 1 to skip the path's leading '/'.
        int start = 1;
        // The query is cut off first, so a '/' inside it is not taken as a segment; it is put back
        // at the end.
        int query = path.indexOf('?');
        String tail = query < 0 ? "" : path.substring(query);
        path = query < 0 ? path : path.substring(0, query);
        while (start <= path.length()) {
            int end = path.indexOf('/', start);
            String part = path.substring(start, end < 0 ? path.length() : end);
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.removeElementAt(parts.size() - 1);
                }
            } else if (!part.equals(".")) {
                parts.addElement(part);
            }
            // A trailing "." or ".." keeps the result a directory: "/x/y/.." folds to "/x/" rather
            // than "/x".
            if ((part.equals("..") || part.equals(".")) && end < 0) {
                parts.addElement("");
            }
            // After the last segment, start moves past the end, which ends the loop.
            start = end < 0 ? path.length() + 1 : end + 1;
        }
        StringBuffer out = new StringBuffer(host);
        for (int i = 0; i < parts.size(); i++) {
            out.append('/').append(parts.elementAt(i));
        }
        return out.append(tail).toString();
    }

    /** URL-encodes text as UTF-8; spaces become '+' when asked. */
    public static String urlAsText(String text, boolean plusForSpace) {
        StringBuffer out = new StringBuffer();
        byte[] bytes;
        try {
            // The text is encoded as UTF-8 bytes, and each byte is written on its own.
            bytes = text.getBytes("UTF-8");
        } catch (IOException e) {
            // Without UTF-8 support, the platform's default encoding is used.
            bytes = text.getBytes();
        }
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            // Letters, digits and "-_.*" pass through. "a b/é" becomes "a+b%2F%C3%A9" with
            // plusForSpace and "a%20b%2F%C3%A9" without.
            if (b >= 'a' && b <= 'z' || b >= 'A' && b <= 'Z' || b >= '0' && b <= '9' || "-_.*".indexOf(b) >= 0) {
                out.append((char) b);
            } else if (b == ' ' && plusForSpace) {
                out.append('+');
            } else {
                // Each byte becomes two upper-case hex digits, high nibble first.
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    /** Decodes what urlAsText made. */
    public static String textOfUrl(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Only a '%' with two more characters after it is decoded; a '%' nearer the end is
            // written as it stands. A non-hex pair makes parseInt throw NumberFormatException to
            // the caller.
            if (c == '%' && i + 2 < text.length()) {
                out.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Every other character is written as one byte, with '+' as a space, so "a+b%2F"
                // decodes to "a b/". The bytes are then read back as UTF-8.
                out.write(c == '+' ? ' ' : c);
            }
        }
        try {
            return new String(out.toByteArray(), "UTF-8");
        } catch (IOException e) {
            return new String(out.toByteArray());
        }
    }

    /** Puts value into a template at the place named "{" + key + "}". */
    public static String formatOverlay(String template, String key, String value) {
        String place = "{" + key + "}";
        // Only the first "{key}" is replaced, and without one the value is appended. "Saved {n}"
        // with n = "x" gives "Saved x"; "Saved" gives "Savedx".
        int at = template.indexOf(place);
        return at < 0 ? template + value : template.substring(0, at) + value + template.substring(at + place.length());
    }

    /** Adds one field to a payload; the fields are URL-encoded and joined by '&'. */
    public static void appendText(StringBuffer payload, String text) {
        if (payload.length() > 0) {
            payload.append('&');
        }
        // Each field is encoded with %20 spaces, and a '&' inside it becomes %26, so '&' always
        // marks a field boundary for payloadField.
        payload.append(urlAsText(text, false));
    }

    /** Field i of a payload made by appendText, or "". */
    public static String payloadField(String payload, int field) {
        if (payload == null) {
            return "";
        }
        int start = 0;
        // Skips separators one at a time. For "a%26b&c", field 0 is "a&b", field 1 is "c", and
        // field 2 is "" because no second '&' is found.
        for (int i = 0; i < field && start >= 0; i++) {
            start = payload.indexOf('&', start);
            start = start < 0 ? -1 : start + 1;
        }
        if (start < 0) {
            return "";
        }
        int end = payload.indexOf('&', start);
        // The field runs to the next '&' or the end and is decoded by textOfUrl.
        return textOfUrl(payload.substring(start, end < 0 ? payload.length() : end));
    }

    public static String getText(int index) {
        // Gives the index in square brackets: getText(47) is "[47]". Internal page titles, link
        // texts and messages all take their text from here.
        return "[" + index + "]";
    }

    public static Object[] getTextArray(Vector list, int index) {
        // The element must be an Object[], or the cast throws ClassCastException.
        return (Object[]) list.elementAt(index);
    }

    public static void replaceAll(StringBuffer text, char from, char to) {
        // Runs from the end, so deleting a character does not shift the ones not yet visited. A to
        // of 0 deletes every from.
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) == from) {
                if (to == 0) {
                    text.deleteCharAt(i);
                } else {
                    text.setCharAt(i, to);
                }
            }
        }
    }

    public static int clamp(int value, int low, int high) {
        // When low exceeds high, low wins: clamp(5, 3, 1) gives 3.
        return Math.max(low, Math.min(value, high));
    }

    // ---- system ----

    public static boolean hasClass(String name) {
        try {
            // Any Throwable, a missing-class error included, reads as absent.
            Class.forName(name);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public static boolean probeFeature(char[] name) {
        return hasClass(new String(name));
    }

    public static String getSystemProperty(String name) {
        // A refused or failing lookup gives null, like an unset property.
        try {
            return System.getProperty(name);
        } catch (Throwable e) {
            return null;
        }
    }

    /** Compares the version after the first '/' of a platform name with a version; 0 without one. */
    public static int indexOfVersion(String name, String version) {
        // Returns -1, 0 or 1, comparing numbers part by part. A name without '/' compares equal to
        // everything.
        int slash = name.indexOf('/');
        if (slash < 0) {
            return 0;
        }
        String own = name.substring(slash + 1);
        // A leading '/' on the other version is ignored.
        String other = version.startsWith("/") ? version.substring(1) : version;
        int i = 0;
        int j = 0;
        while (i < own.length() || j < other.length()) {
            int a = 0;
            int b = 0;
            // Each pass reads one run of digits from both sides and then skips one separator
            // character. A side that has run out counts as 0, so "2" equals "2.0".
            while (i < own.length() && own.charAt(i) >= '0' && own.charAt(i) <= '9') {
                a = a * 10 + own.charAt(i++) - '0';
            }
            while (j < other.length() && other.charAt(j) >= '0' && other.charAt(j) <= '9') {
                b = b * 10 + other.charAt(j++) - '0';
            }
            if (a != b) {
                // Numbers are compared, not text: "X/2.10" against "2.9" reads 2 and 2, then 10
                // and 9, and returns 1.
                return a < b ? -1 : 1;
            }
            i++;
            j++;
        }
        return 0;
    }

    public static Calendar getCalendar(boolean utc, boolean local) {
        // GMT when utc is asked for or local is not; only local without utc gives the device's own
        // zone.
        return Calendar.getInstance(utc || !local ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
    }

    /** Each input's timing goes into the entropy for new keys. */
    public static void setupDisplay() {
        mixEntropy(0);
    }

    public static void mixEntropy(int value) {
        // Each call multiplies the old value by 31 and adds the value and the current time, so
        // both the order and the timing of calls change the result. The long wraps on overflow.
        entropy = entropy * 31 + value + System.currentTimeMillis();
    }

    public static void countInput(int weight) {
        // Adds the weight without the clock.
        entropy += weight;
    }

    public static void updateMemory() {
        freeMemory = Runtime.getRuntime().freeMemory();
    }

    /** Waits for the next paint, or ms milliseconds (100 when 0). */
    public static void pumpEvents(BrowserCanvas canvas, int ms) {
        // Waits on the PageTimerTask class monitor, so a notify on that monitor ends the wait
        // early. An ms of 0 or less waits 100 ms.
        synchronized (PageTimerTask.class) {
            try {
                PageTimerTask.class.wait(ms > 0 ? ms : 100);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and is set again on the thread, so the thread's owner
                // still sees it.
                Thread.currentThread().interrupt();
            }
        }
    }

    // ---- text and pictures ----

    public static int textWidth(int font, String text) {
        // font indexes fonts, which must be filled before any text helper runs.
        return fonts[font].stringWidth(text);
    }

    public static int lineHeight(int font) {
        return fonts[font].getHeight();
    }

    public static void drawText(Graphics g, int font, String text, int x, int y, int anchor) {
        g.setFont(fonts[font]);
        g.drawString(text, x, y, anchor);
    }

    public static String truncate(int font, String text, int width, String suffix) {
        // Text that fits is returned as it stands. Otherwise characters go from the end until the
        // rest plus the suffix fits.
        if (textWidth(font, text) <= width) {
            return text;
        }
        String end = suffix == null ? "" : suffix;
        int length = text.length();
        // When even the suffix alone is too wide, the loop stops at length 0 and only the suffix
        // is returned. A null suffix adds nothing.
        while (length > 0 && textWidth(font, text.substring(0, length) + end) > width) {
            length--;
        }
        return text.substring(0, length) + end;
    }

    public static int slotOf(int index) {
        return index;
    }

    /** Measures a label for a font slot; the slot keeps the tallest. */
    public static void writeSlot(int slot, String text) {
        // Both arrays keep the largest line height written for the slot, so a later smaller font
        // leaves them unchanged.
        int height = fonts[slot].getHeight();
        keyFlags[slot] = Math.max(keyFlags[slot], height);
        labelWidths[slot] = Math.max(labelWidths[slot], height);
    }

    public static int slotWidth(int index) {
        return keyFlags[slotOf(index)];
    }

    public static void drawHighlight(Graphics g, int x, int y, int width, int height) {
        // Palette colours 38 and 39 are the gradient's top and bottom.
        fillGradient(g, x, y, width, height, palette[38], palette[39]);
    }

    public static void fillArea(Graphics g, int x, int y, int width, int height, int color) {
        g.setColor(color);
        g.fillRect(x, y, width, height);
    }

    public static void fillGradient(Graphics g, int x, int y, int width, int height, int top, int bottom) {
        for (int i = 0; i < height; i++) {
            // Row i weights top by (height - i) and bottom by i, over height. With height 4 and
            // red going from 255 to 0, the rows get 255, 191, 127 and 63, so the last row stops
            // one step short of bottom. A height of 0 draws no rows and divides by nothing.
            int r = ((top >> 16 & 255) * (height - i) + (bottom >> 16 & 255) * i) / height;
            int gr = ((top >> 8 & 255) * (height - i) + (bottom >> 8 & 255) * i) / height;
            int b = ((top & 255) * (height - i) + (bottom & 255) * i) / height;
            g.setColor(r, gr, b);
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
    }

    public static void clipTo(Graphics g, int x, int y, int width, int height) {
        // Replaces the clip, unlike clipRect, which narrows it.
        g.setClip(x, y, width, height);
    }

    /** The title bar's status icon: the first strip icon on a secure page. */
    public static void drawSideIcons(Graphics g) {
        // Drawn only for the main page's document, and only when its address starts with "https:".
        BrowserPage page = BrowserCanvas.findPageWith(1);
        if (PageRequest.sideIconStrip != null && PageRequest.sideIconStrip[0] != null && page != null
                && page.request != null && textStarts(page.request.url, "https:")) {
            // Anchored top-right, 2 px in from the screen's right edge and 1 px down.
            g.drawImage(PageRequest.sideIconStrip[0], BrowserCanvas.canvasWidth - 2, 1, Graphics.TOP | Graphics.RIGHT);
        }
    }

    public static Image loadPng(String name) {
        try {
            // Any failure, a missing resource included, gives null.
            return Image.createImage(name);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Image loadImage(int index) {
        // Index 7 loads the resource "/7.png".
        return loadPng("/" + index + ".png");
    }

    public static byte[] readFont(int index) {
        byte[] data = readResource("/" + index);
        // A missing resource gives an empty array rather than null.
        return data == null ? new byte[0] : data;
    }

    private static byte[] readResource(String name) {
        InputStream in = BrowserPage.class.getResourceAsStream(name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Reads 1 KB at a time until read gives 0 or -1, then returns every byte read.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** Decodes image bytes into {ARGB pixels, width, height}; no bytes give a blank 7x7 icon. */
    public static void decodeIcon(byte[] data, int offset, int length, int alpha, Object[] icon) {
        int[] pixels;
        int width = 7;
        int height = 7;
        Image image = null;
        try {
            // No bytes, or bytes the platform cannot decode, leave image null.
            image = length > 0 ? Image.createImage(data, offset, length) : null;
        } catch (Throwable e) {
            image = null;
        }
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
            pixels = new int[width * height];
            image.getRGB(pixels, 0, width, 0, 0, width, height);
        } else {
            // The fallback is 49 pixels of value 0, fully transparent, at 7 by 7.
            pixels = new int[width * height];
        }
        // icon needs at least three slots: pixels, width and height, the layout makeIcon reads
        // back.
        icon[0] = pixels;
        icon[1] = new Integer(width);
        icon[2] = new Integer(height);
    }

    /** Scales ARGB pixels to a new height, keeping the proportions. */
    public static int[] scaleIcon(int[] pixels, int width, int height, int newHeight, int step, boolean smooth) {
        // The new width keeps the ratio and is at least 1, so a 20x10 icon scaled to height 5
        // becomes 10x5. A height of 0 is divided as 1.
        return scalePixels(pixels, width, height, Math.max(1, width * newHeight / Math.max(1, height)), newHeight);
    }

    /** Nearest-neighbour scaling of ARGB pixels. */
    private static int[] scalePixels(int[] pixels, int width, int height, int newWidth, int newHeight) {
        int[] out = new int[newWidth * newHeight];
        for (int y = 0; y < newHeight; y++) {
            for (int x = 0; x < newWidth; x++) {
                // Integer division picks, for each target pixel, the source pixel at or before its
                // scaled position. Halving a width of 4 samples columns 0 and 2.
                out[y * newWidth + x] = pixels[y * height / newHeight * width + x * width / newWidth];
            }
        }
        return out;
    }

    /** An icon laid over the bar's colours, row by row from offset. */
    public static Image makeIcon(Object[] icon, int[] colors, int offset) {
        int[] pixels = (int[]) icon[0];
        int width = ((Integer) icon[1]).intValue();
        int height = ((Integer) icon[2]).intValue();
        int[] out = new int[pixels.length];
        for (int y = 0; y < height; y++) {
            // Row y takes background colors[y - offset], clamped into the array. Rows above offset
            // use the first colour and rows past the end the last; an empty colors array blends
            // over black.
            int back = colors.length == 0 ? 0 : colors[clamp(y - offset, 0, colors.length - 1)];
            for (int x = 0; x < width; x++) {
                int p = pixels[y * width + x];
                int a = p >>> 24;
                // Each channel is alpha-blended over the background: a red pixel of alpha 128 over
                // black gives 255 * 128 / 255 = 128.
                int r = ((p >> 16 & 255) * a + (back >> 16 & 255) * (255 - a)) / 255;
                int g = ((p >> 8 & 255) * a + (back >> 8 & 255) * (255 - a)) / 255;
                int b = ((p & 255) * a + (back & 255) * (255 - a)) / 255;
                // The result is fully opaque, so the image is made without alpha processing.
                out[y * width + x] = 0xFF000000 | r << 16 | g << 8 | b;
            }
        }
        return Image.createRGBImage(out, width, height, false);
    }

    /** Scales an image to a height: mode 0 keeps the proportions, mode 1 keeps the width. */
    public static Image scaleImage(Image image, int mode, int size, int step, boolean smooth) {
        // A null image, or a size of 0 or less, comes back unchanged.
        if (image == null || size <= 0) {
            return image;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Mode 1 keeps the width and changes only the height. Any other mode keeps the ratio:
        // 100x50 at size 25 gives 50x25.
        int newWidth = mode == 1 ? width : Math.max(1, width * size / height);
        int[] pixels = new int[width * height];
        image.getRGB(pixels, 0, width, 0, 0, width, height);
        // Alpha is kept here, unlike makeIcon's opaque output.
        return Image.createRGBImage(scalePixels(pixels, width, height, newWidth, size), newWidth, size, true);
    }

    public static Image cropImage(Image image, int x, int y, int width, int height, int transform) {
        // Copies the region with the given transform. A region reaching outside the image makes
        // MIDP's Image.createImage throw IllegalArgumentException.
        return Image.createImage(image, x, y, width, height, transform);
    }

    /** Layers keep no pictures of their own; the shared ones stay loaded. */
    public static void releaseImages(Object keep) {
        heapUsed = 0;
    }

    /** The shared icons are loaded by the canvas; nothing to make again here. */
    public static void refreshIcons() {
        heapUsed = 0;
    }

    // ---- record stores ----

    private static byte[] readRecord(String store, int id) {
        try {
            // Opens without creating, so a store that does not exist throws and reads as null.
            RecordStore rs = RecordStore.openRecordStore(store, false);
            try {
                // An id greater than the number of records gives null.
                return id <= rs.getNumRecords() ? rs.getRecord(id) : null;
            } finally {
                // Closed in finally, so every open is matched even when getRecord throws.
                rs.closeRecordStore();
            }
        } catch (Throwable e) {
            return null;
        }
    }

    private static void writeRecord(String store, int id, byte[] data) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                // Pads with empty records until id exists. Writing id 4 into an empty store adds
                // four records and then sets the fourth.
                while (rs.getNumRecords() < id) {
                    rs.addRecord(new byte[0], 0, 0);
                }
                rs.setRecord(id, data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Throwable e) {
            // a full store keeps its old record
            updateMemory();
        }
    }

    /** Opens a named store and reads what it keeps: "eurls" holds the typed addresses. */
    public static void openStore(String name) {
        if (name.equals("eurls")) {
            // Record 1 holds the list in readList's format, and only each entry's address is
            // taken.
            Vector list = readList(readRecord(name, 1));
            // A store that cannot be read leaves recentUrls as it was.
            if (list != null) {
                BrowserCanvas.recentUrls.removeAllElements();
                for (int i = 0; i < list.size(); i++) {
                    BrowserCanvas.recentUrls.addElement(((Object[]) list.elementAt(i))[0]);
                }
            }
        }
    }

    /** Reads the saved history. */
    public static void initStore() {
        // Cleared first, so a missing or unreadable history store leaves the history empty.
        BrowserCanvas.historyList.removeAllElements();
        Vector list = readList(readRecord("history", 1));
        for (int i = 0; list != null && i < list.size(); i++) {
            BrowserCanvas.historyList.addElement(((Object[]) list.elementAt(i))[0]);
        }
    }

    public static void initCache() {
        // Must run before the lists are read from the store, so the first readCache reads record
        // 1.
        listsRead = 0;
    }

    /**
     * From the store (fromStore), the next of the four lists in the order they are read at start
     * (saved pages, bookmarks, speed dial, search engines), or null; else resource /id, or an
     * empty list.
     */
    public static Vector readCache(boolean fromStore, String name, int id) {
        if (fromStore) {
            // ++listsRead gives records 1 to 4 in call order, matching writeCache's index + 1.
            // Callers must read the four lists in that order.
            return readList(readRecord("lists" + name, ++listsRead));
        }
        // The resource uses the same format as a stored list. A missing or unreadable resource
        // gives a new empty Vector.
        Vector list = readList(readResource("/" + id));
        return list == null ? new Vector() : list;
    }

    public static void writeCache(Vector list, boolean now) {
        // A list's position here fixes its record number: saved pages 1, bookmarks 2, speed dial
        // 3, search engines 4.
        Vector[] order = {BrowserCanvas.savedPages, bookmarks, speedDial, searchEngines};
        for (int i = 0; i < order.length; i++) {
            // Matched by identity, so only these four Vector objects are written, and any other
            // list writes nothing.
            if (order[i] == list) {
                writeRecord("lists", i + 1, writeList(list));
            }
        }
        if (now) {
            saveSettings();
        }
    }

    private static Vector readList(byte[] data) {
        // No bytes, or the empty array writeList gives on failure, read as no list.
        if (data == null || data.length == 0) {
            return null;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Format: an int count, then per entry the address and title as UTF strings, the ints
            // of slots 5 and 6, and the key as an int length followed by its bytes.
            int count = in.readInt();
            Vector list = new Vector(count);
            for (int i = 0; i < count; i++) {
                Object[] entry = new Object[9];
                String address = in.readUTF();
                // An empty stored address comes back as null, which internal page 65 shows as an
                // empty speed-dial slot.
                entry[0] = address.length() == 0 ? null : address;
                entry[1] = in.readUTF();
                // Slots 2 to 4 and 8 stay null; a saved document is read separately through
                // readDocument.
                entry[5] = new Integer(in.readInt());
                entry[6] = new Integer(in.readInt());
                byte[] key = new byte[in.readInt()];
                in.readFully(key);
                entry[7] = key;
                list.addElement(entry);
            }
            return list;
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] writeList(Vector list) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(list.size());
            for (int i = 0; i < list.size(); i++) {
                Object[] entry = (Object[]) list.elementAt(i);
                // A null address or title is written as "". On reading, the address comes back as
                // null and the title as "".
                out.writeUTF(entry[0] == null ? "" : (String) entry[0]);
                out.writeUTF(entry[1] == null ? "" : (String) entry[1]);
                // A slot holding no Integer is written as 0.
                out.writeInt(kindOf(entry, 5));
                out.writeInt(kindOf(entry, 6));
                byte[] key = entry[7] == null ? new byte[0] : (byte[]) entry[7];
                out.writeInt(key.length);
                out.write(key);
            }
        } catch (IOException e) {
            // An encoding failure gives an empty array, which readList reads back as null.
            return new byte[0];
        }
        return bytes.toByteArray();
    }

    private static Vector addressList(Vector addresses) {
        // Wraps each plain address in an entry at slot 0, so the address lists share the entry
        // format.
        Vector list = new Vector();
        for (int i = 0; i < addresses.size(); i++) {
            Object[] entry = new Object[9];
            entry[0] = addresses.elementAt(i);
            list.addElement(entry);
        }
        return list;
    }

    /** Saves the typed addresses, the history, the lists and the settings. */
    public static void saveState(boolean all) {
        // Typed addresses and history are always written. show calls this with all false for every
        // page shown on the main layer.
        writeRecord("eurls", 1, writeList(addressList(BrowserCanvas.recentUrls)));
        writeRecord("history", 1, writeList(addressList(BrowserCanvas.historyList)));
        if (all) {
            // With all, the four lists follow, each to its own record of the "lists" store.
            writeCache(BrowserCanvas.savedPages, false);
            writeCache(bookmarks, false);
            writeCache(speedDial, false);
            writeCache(searchEngines, false);
        }
        saveSettings();
    }

    /** Writes the documents of a list's entries held in memory to a store, keyed by entry. */
    public static void saveDocuments(String store, Vector list) {
        for (int i = 0; list != null && i < list.size(); i++) {
            Object[] entry = (Object[]) list.elementAt(i);
            PageRequest request = (PageRequest) entry[8];
            // Only entries whose document is held in memory are written, and only when nothing is
            // stored under their key yet, so saving a list again adds no duplicates.
            if (request != null && request.source != null && readDocument(store, (byte[]) entry[7]) == null) {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    // Record format: int key length, the key, then the source as raw UTF-8 bytes
                    // running to the record's end.
                    out.writeInt(((byte[]) entry[7]).length);
                    out.write((byte[]) entry[7]);
                    out.write(request.source.getBytes("UTF-8"));
                    RecordStore rs = RecordStore.openRecordStore(store, true);
                    // Appended as a new record; findDocument finds it by key, not by id.
                    rs.addRecord(bytes.toByteArray(), 0, bytes.size());
                    rs.closeRecordStore();
                } catch (Throwable e) {
                    // A failed write, such as on a full store, leaves the entry without a stored
                    // document.
                    updateMemory();
                }
            }
        }
    }

    /** The document kept for a key in a store, or null; remove drops it instead. */
    private static String findDocument(String store, byte[] key, boolean remove) {
        try {
            // Opened with create true, so looking in a store that does not exist yet creates it
            // empty.
            RecordStore rs = RecordStore.openRecordStore(store, true);
            try {
                // Walks every id below the next one the store will give. Ids whose records were
                // deleted throw in getRecord and are skipped.
                for (int id = 1; id < rs.getNextRecordID(); id++) {
                    byte[] data;
                    try {
                        data = rs.getRecord(id);
                    } catch (Throwable e) {
                        continue;
                    }
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    byte[] own = new byte[in.readInt()];
                    in.readFully(own);
                    // The first record with the same key wins.
                    if (sameBytes(own, key)) {
                        if (remove) {
                            // With remove, the record is deleted and null returned, so the caller
                            // gets no text.
                            rs.deleteRecord(id);
                            return null;
                        }
                        // The text starts after the 4-byte length and the key: with an 8-byte key,
                        // at offset 12.
                        return new String(data, 4 + own.length, data.length - 4 - own.length, "UTF-8");
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Throwable e) {
            return null;
        }
        return null;
    }

    public static String readDocument(String store, byte[] key) {
        return findDocument(store, key, false);
    }

    /** Reads the settings; a start in a VM that ran the MIDlet before begins its run state anew. */
    public static void loadSettings() {
        // Static fields live as long as the VM, so the run state is cleared before the record is
        // read.
        homeOpened = false;
        resumeStarted = false;
        startupDone = false;
        startIndex = -1;
        BrowserCanvas.firstRun = true;
        // Without a record, as on a first start, every setting keeps its default.
        byte[] data = readRecord("settings", 1);
        if (data == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // The order must match saveSettings exactly: eight booleans, then the home address and
            // the pending address.
            clockOn = in.readBoolean();
            use24h = in.readBoolean();
            hasBar = in.readBoolean();
            landscape = in.readBoolean();
            firstStartDone = in.readBoolean();
            defaultBookmarksImported = in.readBoolean();
            duplicateKeysFixed = in.readBoolean();
            flagA2 = in.readBoolean();
            homeUrl = in.readUTF();
            pendingUrl = in.readUTF();
        } catch (IOException e) {
            // a short record from an older store keeps the defaults for the rest
            updateMemory();
        }
    }

    public static void saveSettings() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeBoolean(clockOn);
            out.writeBoolean(use24h);
            out.writeBoolean(hasBar);
            out.writeBoolean(landscape);
            out.writeBoolean(firstStartDone);
            out.writeBoolean(defaultBookmarksImported);
            out.writeBoolean(duplicateKeysFixed);
            out.writeBoolean(flagA2);
            out.writeUTF(homeUrl);
            // A null pendingUrl is written as "", which the next start reads back as empty.
            out.writeUTF(pendingUrl == null ? "" : pendingUrl);
        } catch (IOException e) {
            return;
        }
        // Written only when encoding succeeded; a failing write keeps the previous record.
        writeRecord("settings", 1, bytes.toByteArray());
    }

    /** The settings changed: saved at once when now, else with the next saveState (page shown or exit). */
    public static void setDirty(boolean now) {
        // Without now, nothing is written here.
        if (now) {
            saveSettings();
        }
    }

    // ---- list entries ----

    public static Object[] newEntry() {
        Object[] entry = new Object[9];
        // Each entry gets its own fresh key, which saved pages use to find their stored document.
        entry[7] = newKey();
        return entry;
    }

    public static byte[] newKey() {
        // Created on the first key, seeded from the entropy at that time.
        if (random == null) {
            random = new Random(entropy);
        }
        // Reseeded on every call with its own next value XORed with the current entropy, so input
        // timing stirred in since the last key changes the next one.
        random.setSeed(random.nextLong() ^ entropy);
        byte[] key = new byte[8];
        for (int i = 0; i < key.length; i++) {
            // Each byte is the low 8 bits of one nextInt.
            key[i] = (byte) random.nextInt();
        }
        return key;
    }

    public static boolean sameBytes(byte[] a, byte[] b) {
        // If either array is null or the lengths differ, they match only as the same reference.
        // null and null match; null and an empty array do not.
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }
        return true;
    }

    public static int kindOf(Object[] entry, int index) {
        // A missing or non-Integer slot reads as 0.
        return entry[index] instanceof Integer ? ((Integer) entry[index]).intValue() : 0;
    }

    /** Whether an entry is a speed-dial entry (kind 'S'), which goes to the dial, not the bookmarks. */
    public static boolean addEntry(Object[] entry, int slots) {
        // True only when slots is above 0 and the entry's kind is 'S'.
        return slots > 0 && kindOf(entry, 5) == 'S';
    }

    /** The address (or the title) behind '*' (speed-dial slot) or '#' (bookmark) and a digit 1-9. */
    public static String keyText(int prefix, int digit, boolean title) {
        // '*' reads the speed dial and '#' the bookmarks; any other prefix gives null.
        Vector list = prefix == '*' ? speedDial : prefix == '#' ? bookmarks : null;
        // digit is a character: '1' selects index 0 and '9' index 8. '0', or a position past the
        // list's end, gives null.
        int index = digit - '1';
        if (list == null || index < 0 || index > 8 || index >= list.size()) {
            return null;
        }
        Object[] entry = (Object[]) list.elementAt(index);
        // title picks slot 1, else slot 0, so an empty speed-dial slot gives null.
        return (String) entry[title ? 1 : 0];
    }

    /** The keypad key a text editor takes as typed, or -1. */
    public static int findKey(int key, int from, boolean shifted) {
        // Digits, '*' and '#' come back as they are; every other key gives from.
        return key >= '0' && key <= '9' || key == '*' || key == '#' ? key : from;
    }

    // ---- connections ----

    /** Notes a pending read: how many bytes it asks for. */
    public static void register(ConnectionInputStream in) {
        // The whole requested length counts as outstanding until readChunk reports what it read.
        in.bytesLeft = in.length;
    }

    public static void sleepOn(ConnectionInputStream in, int ms) {
        // Checks and waits under the stream's lock, the same lock readChunk holds when it clears
        // buffer and notifies, so the wake-up cannot slip in between the check and the wait.
        synchronized (in) {
            // Waits only while a read is pending (buffer set) and the stream is open, for at most
            // ms.
            if (in.buffer != null && !in.closed) {
                try {
                    in.wait(ms);
                } catch (InterruptedException e) {
                    // An interrupt closes the stream instead of being passed on.
                    in.closed = true;
                }
            }
        }
    }

    /** Marks a stopped load: no connection is in progress any more. */
    public static void setBusy(boolean stopped) {
        // connected is the inverse of stopped, and the repaint updates the bar.
        connected = !stopped;
        Browser.canvas.requestRepaint();
    }

    /** Starts a LoadTask that loads the layer's pending address. */
    public static void push(BrowserPage page) {
        // An empty address starts nothing; otherwise a new LoadTask thread starts for it.
        if (page.address.length() > 0) {
            new LoadTask(page, page.address).start();
        }
    }

    /** Serves a pending read of a stream from the connection behind it. */
    public void readChunk(ConnectionInputStream in) throws IOException {
        // A stream that is not this layer's current one, or a layer with no open body, has its
        // read refused by closing the stream.
        if (in != stream || source == null) {
            in.closed = true;
            return;
        }
        // Blocks this thread on the body. count is -1 at the end of the body.
        int count = source.read(in.buffer, in.offset, in.bytesLeft);
        // The result is handed over under the stream's lock: length takes the count, buffer null
        // marks the read done, and notifyAll wakes sleepOn.
        synchronized (in) {
            in.length = count;
            in.buffer = null;
            in.notifyAll();
        }
        // Bytes count toward the load in progress. A download layer has no loading, so they count
        // toward its shown transfer.
        PageRequest r = loading != null ? loading : request;
        if (count > 0 && r != null) {
            // the loading clock repaints the bar
            r.loaded += count;
            // The same stage value openStream sets once the body is open.
            r.kind = 3;
        }
    }

    public void shutdown(int connectionId, int reason) {
        ConnectionInputStream in = stream;
        // Only the current stream with the given id is shut down and woken. An older id leaves the
        // stream alone, but the connection is closed either way.
        if (in != null && in.connectionId == connectionId) {
            try {
                in.shutdown(false);
            } catch (IOException e) {
                // A failing shutdown still marks the stream closed.
                in.closed = true;
            }
            synchronized (in) {
                in.notifyAll();
            }
        }
        closeConnection();
    }

    public void closeConnection() {
        try {
            // The body is closed before the connection. Failures are ignored, and both fields are
            // cleared afterwards in every case.
            if (source != null) {
                source.close();
            }
        } catch (Throwable e) {
            source = null;
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Throwable e) {
            connection = null;
        }
        source = null;
        connection = null;
        connected = false;
    }

    public void stopClock() {
        Browser.canvas.stopClock();
    }

    /** Opens an address with GET, following redirects; the body is read through the stream it gives. */
    public ConnectionInputStream openStream(String url, PageRequest r) throws IOException {
        ConnectionInputStream in = new ConnectionInputStream();
        in.page = this;
        // Each stream gets a new id and becomes the layer's current one, so from now on claim and
        // readChunk turn away any older stream.
        in.connectionId = ++connectionIds;
        stream = in;
        errorMessage = null;
        connected = true;
        r.remote = true;
        // r.kind moves through 1, 2 and 3 as the connection opens, awaits its response and
        // delivers its body.
        r.kind = 1;
        String target = url;
        // Each pass opens one hop, and the loop ends only by returning or throwing.
        for (int redirects = 0;; redirects++) {
            HttpConnection c = (HttpConnection) Connector.open(target);
            // Claimed before the request is sent, so a stopLoad during the wait for the response
            // finds this connection and makes the later claim fail.
            claim(in, r, c, null);
            c.setRequestMethod(HttpConnection.GET);
            c.setRequestProperty("User-Agent", BrowserCanvas.userAgentString);
            r.kind = 2;
            int code = c.getResponseCode();
            String location = c.getHeaderField("Location");
            // A 3xx with a Location is followed while fewer than 5 redirects have been taken. So
            // at most five are followed, and a sixth 3xx ends as the non-200 error, e.g. "HTTP 302
            // Found".
            if (code >= 300 && code < 400 && location != null && redirects < 5) {
                c.close();
                // A relative Location is resolved against the hop that sent it.
                target = resolve(target, location);
                continue;
            }
            if (code != HttpConnection.HTTP_OK) {
                // Kept in errorMessage, so fetch reports the status rather than the exception's
                // text.
                errorMessage = "HTTP " + code + " " + c.getResponseMessage();
                throw new IOException(errorMessage);
            }
            // The request takes the final address after redirects.
            r.url = target;
            // getLength gives -1 when the server sends no length.
            r.total = (int) c.getLength();
            // Lower case, and "" when absent, so fetch's type tests can use plain startsWith.
            r.contentType = c.getType() == null ? "" : c.getType().toLowerCase();
            // The body is claimed under the same check, so a stop that came while the response was
            // read closes it at once.
            claim(in, r, c, c.openInputStream());
            r.kind = 3;
            return in;
        }
    }

    /** Makes a connection (and its body) the layer's, unless the load was stopped or replaced meanwhile. */
    private synchronized void claim(ConnectionInputStream in, PageRequest r, HttpConnection c, InputStream body)
            throws IOException {
        // Synchronized on the layer. A stop, or a newer openStream since this connection opened,
        // closes the connection and ends the load with IOException.
        if (r.aborted || stream != in) {
            if (body != null) {
                body.close();
            }
            c.close();
            throw new IOException(getText(3));
        }
        connection = c;
        source = body;
    }

    /** Loads the layer's pending address; runs on the LoadTask's thread. */
    public void fetch() {
        // A download layer runs its own transfer instead.
        if (hasInput(4)) {
            fetchDownload();
            return;
        }
        PageRequest r = loading;
        if (r == null) {
            return;
        }
        ConnectionInputStream in = null;
        boolean download = false;
        startIndex = 0;
        try {
            in = openStream(r.url, r);
            String type = r.contentType;
            // A declared type that is neither text nor XHTML goes to download; an empty type is
            // read as a page.
            if (type.length() > 0 && !type.startsWith("text/") && type.indexOf("xhtml") < 0) {
                download = true;
                // Returning here still runs finally, which closes the connection before
                // startDownload opens a new one.
                return;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[2048];
            // The whole body is gathered in memory in 2 KB reads before parsing.
            for (int n; (n = in.read(buffer, 0, buffer.length)) > 0;) {
                body.write(buffer, 0, n);
                startIndex = 1;
            }
            // The charset is everything after "charset=": "text/html; charset=iso-8859-1" gives
            // "iso-8859-1", decoded in upper case. No charset means UTF-8.
            String charset = type.indexOf("charset=") >= 0 ? type.substring(type.indexOf("charset=") + 8).trim() : "utf-8";
            String html;
            try {
                html = new String(body.toByteArray(), charset.toUpperCase());
            } catch (Throwable e) {
                // An unknown charset falls back to UTF-8.
                html = new String(body.toByteArray(), "UTF-8");
            }
            startIndex = 2;
            r.parse(html);
            // A stop during parsing leaves the page that was on screen.
            if (!r.aborted) {
                show(r, addToBack);
            }
        } catch (Throwable e) {
            // A stopped load reports nothing.
            if (!r.aborted) {
                // A status error from openStream keeps its text. Otherwise the exception's message
                // is used, or its toString when it has none.
                if (errorMessage == null) {
                    errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
                }
                // Once a stream exists, the reported text comes from its getErrorMessage instead.
                fail(in != null ? in.getErrorMessage() : errorMessage);
            }
        } finally {
            if (!r.aborted) {
                // a stopped load's connection was closed by stopLoad; another may be open now
                closeConnection();
            }
            synchronized (Browser.canvas) {
                // Cleared under the canvas lock, and only if no newer load has taken its place
                // meanwhile.
                if (loading == r) {
                    loading = null;
                }
            }
            // done is set even on failure, so a later stopLoad finds nothing to stop.
            r.done = true;
            stopClock();
            // A non-text response starts its download only after this load has fully ended.
            if (download && !r.aborted) {
                startDownload(r.url);
            }
            Browser.canvas.repaint();
        }
    }

    private void fail(String message) {
        synchronized (Browser.canvas) {
            // With nothing shown yet, as on a first load, internal page 65 is shown first so the
            // error overlay has a page under it.
            if (request == null) {
                show(internalPage(pageUrl(65), null), false);
            }
            startupDone = true;
            BrowserCanvas.firstRun = false;
            // The overlay's payload carries the title and the message as two fields, which
            // internal page 70 lays out.
            load("overlay:" + pageUrl(70), null, errorPayload(message));
        }
    }

    private static String errorPayload(String message) {
        StringBuffer payload = new StringBuffer();
        // Field 0 is text 37, the title. Field 1 is the message, empty when null.
        appendText(payload, getText(37));
        appendText(payload, message == null ? "" : message);
        return payload.toString();
    }

    private void startDownload(String url) {
        // Without the file API or a download tracker, only an overlay with text 61 and the address
        // is shown.
        if (!hasFileApi || Browser.canvas.downloadTracker == null) {
            synchronized (Browser.canvas) {
                BrowserCanvas.showOverlay(getText(61), url);
            }
            return;
        }
        // Otherwise a download layer is built for the address and push starts its LoadTask.
        push(new BrowserPage(Browser.canvas, url));
    }

    private void fetchDownload() {
        // Carries the owner, and the owner's current address or null when it shows nothing.
        LoadRequest task = new LoadRequest(owner, null, owner.request == null ? null : owner.request.url);
        Browser.canvas.startClock();
        // Both passes run on this thread, one after the other. The second, without an address,
        // runs only when the first left the tracker unsaved.
        new LoadTask(task, address).run();
        stopClock();
        if (!Browser.canvas.downloadTracker.saved) {
            new LoadTask(task).run();
        }
        // The layer removes itself when done, under the canvas lock.
        synchronized (Browser.canvas) {
            Browser.canvas.removePage(this);
        }
    }

    /** Shows an overlay (or any address) over this layer; safe from a loading thread. */
    public void sendOverlay(String url, String target, String payload) {
        // load may change the page stack, so it runs under the canvas lock. The repaint request
        // follows once the lock is released.
        synchronized (Browser.canvas) {
            load(url, target, payload);
        }
        Browser.canvas.repaint();
    }

    /** Stops a load of this layer, leaving the page shown before it. */
    public void stopLoad() {
        PageRequest r = loading;
        // For a download layer, the transfer is the shown request, not loading.
        if (hasInput(4)) {
            r = request;
        }
        // Nothing running, or the load has finished, leaves nothing to stop.
        if (r == null || r.done) {
            return;
        }
        // Set first, so claim, fetch and fetch's finally all see the stop.
        r.aborted = true;
        loading = null;
        ConnectionInputStream in = stream;
        try {
            if (in != null) {
                // The stream is aborted before the connection closes; an error from it is kept in
                // errorMessage.
                in.abort();
            }
        } catch (IOException e) {
            errorMessage = e.getMessage();
        }
        closeConnection();
        stopClock();
        // Stopping a first load leaves nothing shown, so internal page 65 takes its place.
        if (request == null) {
            show(internalPage(pageUrl(65), null), false);
        }
        BrowserCanvas.firstRun = false;
        Browser.canvas.repaint();
    }

    /**
     * The download's transfer, or the web load in progress, or null.
     */
    public PageRequest activeRequest() {
        if (hasInput(4)) {
            return request;
        }
        return loading;
    }

    // ---- loading addresses ----

    public void load(String url, String target, String payload) {
        if (url == null) {
            return;
        }
        BrowserCanvas canvas = Browser.canvas;
        // Menus, dialogs and overlays become new layers: urlOf strips the prefix, and pushPage
        // gets the bare address and payload with this layer as owner.
        if (url.startsWith("menu:") || url.startsWith("dialog:") || url.startsWith("overlay:")) {
            // An overlay-type layer with an owner removes itself and hands the address to the
            // owner, so a menu opened from a menu replaces it.
            if (!hasInput(1) && owner != null && !hasInput(16)) {
                // one layer over the main page at a time
                canvas.removePage(this);
                owner.load(url, target, payload);
                return;
            }
            canvas.pushPage(urlOf(url), payload, 1, this);
            return;
        }
        if (url.startsWith("openp:")) {
            try {
                // The rest of the address goes to the platform; any failure is shown as an
                // overlay.
                Browser.instance.platformRequest(url.substring(6));
            } catch (Throwable e) {
                BrowserCanvas.showOverlay(e.toString());
            }
            return;
        }
        // A web address, "page:65" or another main-page key leaves a non-main layer for its owner.
        // Because keyOf gives -1 for them, "dial:", "search:", "setting:" and "exit:" are handed
        // down too.
        if (!hasInput(1) && owner != null && (keyOf(url) == -1 || keyOf(url) == 65 || isMainPage(keyOf(url)))) {
            // a layer hands addresses of pages to the main page under it
            BrowserPage main = owner;
            canvas.removePage(this);
            main.load(url, target, payload);
            return;
        }
        int key = keyOf(url);
        // Internal keys that are actions end here; the rest are pages to show.
        if (key >= 0 && action(key, payload)) {
            return;
        }
        if (url.startsWith("dial:") || url.startsWith("search:") || url.startsWith("setting:") || url.equals("exit:")) {
            ownAction(url);
            return;
        }
        // Anything else opens as a page and goes on the back stack.
        open(url, payload, true);
    }

    private static boolean isMainPage(int key) {
        // These keys are shown in the main layer, not over it.
        return key == 65 || key == 90 || key == 91 || key == 92 || key == 109 || key == 136;
    }

    /** Shows an address in this layer: internal pages at once, web pages through a LoadTask. */
    private void open(String url, String payload, boolean remember) {
        // Internal pages are built at once, not loaded.
        if (keyOf(url) >= 0) {
            if (hasInput(1)) {
                // Only the main layer stops its web load first. Another layer leaves the main
                // page's load running.
                stopLoad();
            }
            show(internalPage(url, payload), remember);
            return;
        }
        url = withScheme(url.trim());
        if (url.length() == 0) {
            return;
        }
        // One web load per layer: the previous load is stopped before the new one is set up.
        stopLoad();
        PageRequest r = new PageRequest(this, url);
        r.remote = true;
        r.kind = 1;
        // The shown request stays on screen, and loading holds the new one until fetch shows it.
        loading = r;
        addToBack = remember;
        address = url;
        Browser.canvas.startClock();
        Browser.canvas.repaint();
        // The LoadTask runs fetch on its own thread.
        push(this);
    }

    /** Makes r the shown document; the one shown before goes on the back stack when remember. */
    private void show(PageRequest r, boolean remember) {
        synchronized (Browser.canvas) {
            // Only the main layer keeps a back stack. Showing the same address again, as a reload
            // does, adds no entry.
            if (remember && request != null && hasInput(1) && !request.url.equals(r.url)) {
                Object[] entry = newEntry();
                entry[0] = request.url;
                entry[1] = request.title;
                // The document goes with the entry, so goBack can show a web page again without
                // loading it.
                entry[8] = request;
                cacheEntries.addElement(entry);
            }
            request = r;
            r.done = true;
            r.updateLayout();
            if (hasInput(1)) {
                if (keyOf(r.url) == -1) {
                    // only a web page is reopened by the next start
                    pendingUrl = r.url;
                }
                // the emulator's window closes without destroyApp: keep the address and lists now
                saveState(false);
                // A page shown on the main layer ends the start-up.
                startupDone = true;
                // The first page of a run clears firstRun, and the first one ever also stores
                // firstStartDone straight away.
                if (BrowserCanvas.firstRun) {
                    BrowserCanvas.firstRun = false;
                    if (!firstStartDone) {
                        firstStartDone = true;
                        saveSettings();
                    }
                }
            }
        }
        Browser.canvas.repaint();
    }

    /** Reopens the page shown, from the web again or from the lists. */
    private void reload() {
        if (request != null) {
            // Opened without a back entry: web pages are fetched again and internal pages rebuilt
            // from the lists.
            open(request.url, null, false);
        }
    }

    private void goBack() {
        // With nothing to go back to, the current page stays.
        if (cacheEntries.isEmpty()) {
            return;
        }
        // A load in progress is stopped before the earlier page returns.
        stopLoad();
        Object[] entry = (Object[]) cacheEntries.lastElement();
        cacheEntries.removeElementAt(cacheEntries.size() - 1);
        PageRequest r = (PageRequest) entry[8];
        // an internal page is built again from the lists, as home does
        if (r != null && keyOf(r.url) == -1) {
            // A web page with a kept document is shown without the network. Everything else is
            // opened again by its address.
            show(r, false);
        } else {
            open((String) entry[0], null, false);
        }
    }

    /** Runs an internal address that is an action; false for a page to show. */
    private boolean action(int key, String payload) {
        BrowserCanvas canvas = Browser.canvas;
        // Most actions work on the main page, whichever layer runs them.
        BrowserPage main = BrowserCanvas.findPageWith(1);
        switch (key) {
            case 110:
                // Stops the download, then the main page's load.
                if (BrowserCanvas.findPageWith(4) != null) {
                    BrowserCanvas.findPageWith(4).stopLoad();
                }
                main.stopLoad();
                return true;
            case 117:
            case 81:
            case 132:
                // On the main page this stops the load; any other layer closes.
                if (hasInput(1)) {
                    stopLoad();
                } else {
                    canvas.removePage(this);
                }
                return true;
            case 113:
                select();
                return true;
            case 114:
                main.goBack();
                return true;
            case 115:
                main.load("menu:" + pageUrl(66), null, null);
                return true;
            case 116:
                main.reload();
                return true;
            case 121:
                // The dialog closes first. Its own document's key then tells confirm which dialog
                // answered.
                canvas.removePage(this);
                confirm(keyOf(request.url));
                return true;
            case 122:
                canvas.removePage(this);
                return true;
            case 47:
                // Clears the main page's soft-key mode and input slot, then opens the input box.
                main.softKeyMode = 0;
                if (main.request != null) {
                    main.request.inputSlot = -1;
                }
                canvas.showInput(null);
                return true;
            case 59:
                // Needs a shown document. The input box gets text 59 as its title, and the mode
                // becomes 127.
                if (main.request != null) {
                    BrowserCanvas.openInputBox(getText(59), "", 0);
                    main.softKeyMode = 127;
                }
                return true;
            case 51:
                if (main.request != null) {
                    main.request.showHit(main.request.hitIndex() + 2);
                }
                return true;
            case 83:
            case 96:
                // Key 83 keeps the main page in the bookmarks, 96 in the saved pages.
                keep(key == 83 ? bookmarks : BrowserCanvas.savedPages, main.request);
                return true;
            case 93:
                canvas.toggleLayoutMode();
                // Saved at once, then the settings page is rebuilt if shown, so its marks follow.
                setDirty(true);
                main.refreshSettings();
                return true;
            case 94:
                // Flips the orientation and saves it, as the layout toggle does.
                canvas.setOrientation(!landscape);
                setDirty(true);
                main.refreshSettings();
                canvas.repaint();
                return true;
            default:
                // Not an action: the key is a page to show.
                return false;
        }
    }

    private void ownAction(String url) {
        BrowserCanvas canvas = Browser.canvas;
        // Reached only on the main page, because load hands these addresses down from any layer
        // with an owner.
        if (url.equals("exit:")) {
            Browser.exit();
        } else if (url.startsWith("dial:")) {
            softKeyMode = 0;
            // The slot number follows "dial:". "dial:3" selects slot 3, counted from 0, while
            // internal page 65 labels it 4.
            request.inputSlot = Integer.parseInt(url.substring(5));
            canvas.showInput(null);
        } else if (url.startsWith("search:")) {
            softKeyMode = 0;
            // The search engine's list index follows "search:", as internal page 109 builds its
            // links.
            pendingIndex = Integer.parseInt(url.substring(7));
            canvas.showInput(null);
        } else if (url.equals("setting:clock")) {
            clockOn = !clockOn;
            // Turning the clock on starts a minute task only if none runs; turning it off cancels
            // the task.
            if (clockOn && canvas.minuteTask == null) {
                canvas.minuteTask = new PageTimerTask(2);
                // The first run waits until one second into the next minute: at second 45 the
                // delay is (61 - 45) * 1000 = 16000 ms. After that it runs every 60000 ms.
                canvas.timer.scheduleAtFixedRate(canvas.minuteTask,
                        (61 - Calendar.getInstance().get(Calendar.SECOND)) * 1000, 60000L);
            } else if (!clockOn && canvas.minuteTask != null) {
                canvas.minuteTask.cancel();
                canvas.minuteTask = null;
            }
            settingChanged();
        } else if (url.equals("setting:24h")) {
            use24h = !use24h;
            settingChanged();
        }
    }

    private void settingChanged() {
        // The status text is updated before the setting is saved and the settings page rebuilt.
        Browser.canvas.updateStatusText();
        setDirty(true);
        refreshSettings();
    }

    private void refreshSettings() {
        // Only internal page 92, the page that shows the marks, is rebuilt. It keeps its focus and
        // adds no back entry.
        if (request != null && keyOf(request.url) == 92) {
            PageRequest r = internalPage(request.url, null);
            r.focus = request.focus;
            show(r, false);
        }
    }

    /** Adds the shown page to the bookmarks or (with its document) to the saved pages. */
    private static void keep(Vector list, PageRequest r) {
        // Internal pages, and an empty main page, are not kept.
        if (r == null || keyOf(r.url) >= 0) {
            return;
        }
        Object[] entry = newEntry();
        entry[0] = r.url;
        // The title falls back to the address when empty.
        entry[1] = r.title != null && r.title.length() > 0 ? r.title : r.url;
        // Kind 'A' marks a bookmark, 'P' a saved page.
        entry[5] = new Integer(list == bookmarks ? 'A' : 'P');
        entry[6] = new Integer(0);
        list.addElement(entry);
        if (list == BrowserCanvas.savedPages) {
            // A saved page keeps its parsed document, and its source is written to store "h1"
            // under the entry's key.
            entry[8] = r;
            saveDocuments("h1", list);
        }
        // The list, then the settings, are written at once.
        writeCache(list, true);
        BrowserCanvas.showOverlay(getText(list == bookmarks ? 83 : 96), (String) entry[1]);
    }

    /** Yes in a dialog. */
    private void confirm(int dialog) {
        BrowserPage main = BrowserCanvas.findPageWith(1);
        // The main document's focus is the index of the chosen entry, because the list pages have
        // one link per entry, in list order.
        int focus = main.request == null ? -1 : main.request.focus;
        switch (dialog) {
            case 32:
                // Clearing the typed addresses or the history saves both lists straight away.
                BrowserCanvas.recentUrls.removeAllElements();
                saveState(false);
                break;
            case 50:
                BrowserCanvas.historyList.removeAllElements();
                saveState(false);
                break;
            case 43:
            case 99:
            case 139:
                // Dialog 43 removes from the search engines, 99 from the bookmarks, 139 from the
                // saved pages.
                Vector list = dialog == 43 ? searchEngines : dialog == 99 ? bookmarks : BrowserCanvas.savedPages;
                // A focus outside the list removes nothing, but the page below is still rebuilt.
                if (focus >= 0 && focus < list.size()) {
                    Object[] entry = (Object[]) list.elementAt(focus);
                    list.removeElementAt(focus);
                    if (dialog == 139) {
                        // A removed saved page also loses its stored document.
                        findDocument("h1", (byte[]) entry[7], true);
                    }
                    writeCache(list, true);
                }
                break;
            default:
                // Other dialogs change nothing and skip the rebuild.
                return;
        }
        // An internal main page is rebuilt so the list shows the change.
        if (main.request != null && keyOf(main.request.url) >= 0) {
            main.show(main.internalPage(main.request.url, null), false);
        }
    }

    /** Select: follows the focused link, edits the focused field, or sends its form. */
    private void select() {
        // In an editor layer, Select reopens the input box with the field's current value.
        if (hasInput(16) && editor != null) {
            // the box was left with Back: edit the field again
            BrowserCanvas.openInputBox(null, editor.fieldValue(editItem), 0);
            return;
        }
        PageRequest r = request;
        // Nothing focused, or a focus past the items, selects nothing.
        if (r == null || r.focus < 0 || r.focus >= r.items.size()) {
            return;
        }
        int type = r.itemType(r.focus);
        // Types 1 and 2 are edited in a new editor layer; type 2 gives its request mode 97.
        if (type == 1 || type == 2) {
            BrowserPage layer = new BrowserPage(2, this);
            layer.request = new PageRequest(layer, r.url);
            layer.request.mode = type == 2 ? 97 : 0;
            layer.request.leftKey = 36;
            layer.request.rightKey = 26;
            // The editor keeps the document and item, so submitText can write the typed text back.
            layer.editor = r;
            layer.editItem = r.focus;
            Browser.canvas.loadPage(layer);
            // The box opens after the layer is on the stack, holding the field's current value.
            BrowserCanvas.openInputBox(null, r.fieldValue(r.focus), 0);
            return;
        }
        // Type 3 sends its form as a query; any other item follows its address.
        String target = type == 3 ? r.formQuery(r.focus) : r.itemAddress(r.focus);
        if (target == null) {
            // a submit button outside any form
            return;
        }
        // "input:" only opens the input box, and the layer stays where it is.
        if (target.equals("input:")) {
            // the download overlay stays under its text box, which downloads what is typed
            Browser.canvas.showInput(null);
            return;
        }
        // A non-main layer closes before its link is followed.
        if (!hasInput(1) && owner != null) {
            Browser.canvas.removePage(this);
        }
        // On the main page's saved pages list (built from savedPages), a web link opens the stored
        // copy without the network.
        if (hasInput(1) && keyOf(r.url) == 136 && keyOf(target) == -1) {
            openSaved(r.focus);
        } else {
            // as the soft keys do, so that the start page counts as opened
            Browser.canvas.loadUrl(target, null, null);
        }
    }

    /** Opens a saved page from memory or from its stored document, with no network. */
    private void openSaved(int index) {
        Object[] entry = (Object[]) BrowserCanvas.savedPages.elementAt(index);
        PageRequest r = (PageRequest) entry[8];
        // When not in memory, the page is read from store "h1" by the entry's key, parsed, and
        // kept in slot 8 for next time.
        if (r == null) {
            String document = readDocument("h1", (byte[]) entry[7]);
            if (document == null) {
                // With no stored copy either, the address is loaded from the web and remembered.
                open((String) entry[0], null, true);
                return;
            }
            r = new PageRequest(this, (String) entry[0]);
            r.parse(document);
            entry[8] = r;
        }
        // Shown with a back entry, like any followed link.
        show(r, true);
    }

    /** The editor layer takes the text: the field gets it and the layer closes. */
    public void submitText(String text) {
        if (editor != null) {
            // Without an editor document, the layer only closes.
            editor.setFieldValue(editItem, text);
        }
        Browser.canvas.removePage(this);
    }

    // ---- internal pages ----

    private static String link(String address, String text) {
        // Both address and text are escaped, and each link ends its own line.
        return "<a href=\"" + escape(address) + "\">" + escape(text) + "</a><br>";
    }

    private static String escape(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; text != null && i < text.length(); i++) {
            char c = text.charAt(i);
            // &, <, > and " become entities; a null text gives "".
            int k = "&<>\"".indexOf(c);
            out.append(k < 0 ? String.valueOf(c) : new String[]{"&amp;", "&lt;", "&gt;", "&quot;"}[k]);
        }
        return out.toString();
    }

    private static String entryText(Object[] entry) {
        String title = (String) entry[1];
        // The title, or the address when the title is missing or empty.
        return title != null && title.length() > 0 ? title : (String) entry[0];
    }

    /** Builds an internal page with the same renderer as the web's. */
    private PageRequest internalPage(String url, String payload) {
        int key = keyOf(url);
        // Every page starts with a title of text key, except 70, which builds its own.
        StringBuffer html = new StringBuffer("<title>").append(getText(key)).append("</title>");
        PageRequest r = new PageRequest(this, url);
        switch (key) {
            case 65:
                // Up to 9 speed-dial entries, labelled from 1. An empty slot links to "dial:" with
                // its index so it can be filled.
                for (int i = 0; i < speedDial.size() && i < 9; i++) {
                    Object[] entry = (Object[]) speedDial.elementAt(i);
                    html.append(entry[0] == null ? link("dial:" + i, (i + 1) + " " + getText(47))
                            : link((String) entry[0], (i + 1) + " " + entryText(entry)));
                }
                html.append("<p>").append(link(pageUrl(47), getText(47))).append(link(pageUrl(90), getText(90)))
                        .append(link(pageUrl(91), getText(91))).append(link(pageUrl(109), getText(109)))
                        .append(link(pageUrl(136), getText(136))).append(link(pageUrl(92), getText(92)));
                break;
            case 66:
                html.append(link(pageUrl(47), getText(47))).append(link(homeUrl, getText(13)))
                        .append(link(pageUrl(114), getText(114))).append(link(pageUrl(116), getText(116)))
                        .append(link("menu:" + pageUrl(68), getText(68))).append(link(pageUrl(90), getText(90)))
                        .append(link(pageUrl(91), getText(91))).append(link(pageUrl(109), getText(109)))
                        .append(link(pageUrl(136), getText(136))).append(link(pageUrl(92), getText(92)))
                        .append(link("exit:", getText(10)));
                break;
            case 68:
                html.append(link(pageUrl(116), getText(116))).append(link(pageUrl(96), getText(96)))
                        .append(link(pageUrl(83), getText(83))).append(link(pageUrl(59), getText(59)));
                break;
            case 128:
                // The delete dialog depends on the list page under the menu: 90 gives 99, 91 gives
                // 50, 109 gives 43, and any other gives 139.
                int list = keyOf(BrowserCanvas.findPageWith(1).request.url);
                int dialog = list == 90 ? 99 : list == 91 ? 50 : list == 109 ? 43 : 139;
                html.append(link(pageUrl(113), getText(113))).append(link("dialog:" + pageUrl(dialog), getText(dialog)));
                break;
            case 90:
            case 109:
            case 136:
                Vector entries = key == 90 ? bookmarks : key == 109 ? searchEngines : BrowserCanvas.savedPages;
                for (int i = 0; i < entries.size(); i++) {
                    Object[] entry = (Object[]) entries.elementAt(i);
                    // Search engines link to "search:" with their index and show their title.
                    // Bookmarks and saved pages link to their address.
                    html.append(link(key == 109 ? "search:" + i : (String) entry[0], key == 109 ? (String) entry[1]
                            : entryText(entry)));
                }
                if (entries.isEmpty()) {
                    // An empty list shows text 29 in place of links.
                    html.append(getText(29));
                }
                break;
            case 91:
                // History is listed from its last element to its first.
                for (int i = BrowserCanvas.historyList.size() - 1; i >= 0; i--) {
                    String address = (String) BrowserCanvas.historyList.elementAt(i);
                    html.append(link(address, address));
                }
                if (BrowserCanvas.historyList.isEmpty()) {
                    html.append(getText(29));
                }
                break;
            case 92:
                // Each setting shows "[x] " or "[ ] " before its text. The first two run actions
                // 93 and 94; the next two are "setting:" addresses.
                html.append(link(pageUrl(93), mark(hasBar) + getText(93)))
                        .append(link(pageUrl(94), mark(landscape) + getText(94)))
                        .append(link("setting:clock", mark(clockOn) + getText(95)))
                        .append(link("setting:24h", mark(use24h) + getText(97)))
                        .append(link("dialog:" + pageUrl(32), getText(32))).append(link("overlay:" + pageUrl(76), getText(76)));
                break;
            case 70:
                // The title and bold heading are payload field 0 and the text is field 1, all
                // escaped. A null payload gives empty fields.
                html = new StringBuffer("<title>").append(escape(payloadField(payload, 0))).append("</title><b>")
                        .append(escape(payloadField(payload, 0))).append("</b><br>").append(escape(payloadField(payload, 1)));
                break;
            case 76:
                html.append(escape(BrowserCanvas.versionString));
                break;
            case 126:
                html.append(getText(126)).append("<br>").append(link(pageUrl(116), getText(116)));
                break;
            case 60:
                // A payload starting "s=1" means saved: "s=1&u=f.zip" gives text 60 followed by ":
                // f.zip". Anything else gives text 61.
                boolean saved = payload != null && payload.startsWith("s=1");
                html.append(getText(saved ? 60 : 61));
                if (saved && payload.indexOf("&u=") >= 0) {
                    html.append(": ").append(escape(payload.substring(payload.indexOf("&u=") + 3)));
                }
                // The "input:" link opens the input box through select.
                html.append("<br>").append(link("input:", getText(47)));
                break;
            default:
                // Any other key gives a page whose title and body are both its text.
                html.append(getText(key));
                break;
        }
        r.parse(html.toString());
        // Both keys are 0 on the main page, so pollInput falls back to its defaults there.
        r.leftKey = 0;
        r.rightKey = 0;
        if (!hasInput(1)) {
            boolean menu = key == 66 || key == 68 || key == 128;
            boolean dialog = key == 32 || key == 43 || key == 50 || key == 99 || key == 139;
            // isMenu and box recognise a menu by leftKey 9, so these values also decide the
            // layer's shape and width.
            r.leftKey = menu ? 9 : dialog ? 5 : 23;
            r.rightKey = menu ? 12 : dialog ? 6 : 12;
            // Layers start focused on their first item; the main page keeps the parser's focus.
            r.focus = r.items.isEmpty() ? -1 : 0;
        }
        return r;
    }

    private static String mark(boolean on) {
        return on ? "[x] " : "[ ] ";
    }

    // ---- the layer on the screen ----

    /** Soft keys from the shown document, or the main page's own. */
    public void pollInput() {
        PageRequest r = request;
        int left = 0;
        // The right soft key is 14 with an empty back stack and 10 with one. The document's own
        // keys replace both when either is set.
        int right = cacheEntries.isEmpty() ? 14 : 10;
        if (r != null && (r.leftKey > 0 || r.rightKey > 0)) {
            left = r.leftKey;
            right = r.rightKey;
        } else if (r != null) {
            int key = keyOf(r.url);
            // The main page's list pages get left key 25.
            if (key == 90 || key == 91 || key == 109 || key == 136) {
                left = 25;
            }
        }
        BrowserCanvas.leftKeyIndex = left;
        BrowserCanvas.rightKeyIndex = right;
        // The centre key is always 23.
        BrowserCanvas.centerKeyIndex = 23;
    }

    public int getCount() {
        // -1 when nothing is shown.
        return request == null ? -1 : request.items.size();
    }

    private int top() {
        // The side bar's height comes off the top only in the special view.
        return Browser.canvas.isSpecialView() ? BrowserCanvas.sideBarHeight : 0;
    }

    private int bottom() {
        // The toolbar's height comes off the bottom when the bar is shown.
        return Browser.canvas.shouldShowBar() ? BrowserCanvas.canvasHeight - BrowserCanvas.toolbarHeight
                : BrowserCanvas.canvasHeight;
    }

    /** The width the layer's document wraps at. */
    public int contentWidth() {
        if (hasInput(1)) {
            // The main page wraps 2 px in from each side: 236 px on a 240 px screen.
            return BrowserCanvas.canvasWidth - 4;
        }
        // A menu wraps at three quarters of the width less 8 (172 on 240), other layers at the
        // width less 28 (212). Both are their box less 4 px padding on each side.
        return hasInput(8) && request != null && isMenu() ? BrowserCanvas.canvasWidth * 3 / 4 - 8
                : BrowserCanvas.canvasWidth - 28;
    }

    private boolean isMenu() {
        // A menu is a document whose left soft key is 9, as internalPage sets for menu pages.
        return request != null && request.leftKey == 9;
    }

    /** The layer's box on the screen: x, y, width, height. */
    private int[] box() {
        int top = top();
        int bottom = bottom();
        // The main page, a layer with no document, a download and an editor all take the whole
        // area between the bars.
        if (hasInput(1) || request == null || hasInput(20)) {
            return new int[]{0, top, BrowserCanvas.canvasWidth, bottom - top};
        }
        // Other layers are as tall as their document plus 8 px of padding, but at least 8 px
        // shorter than the area.
        int height = Math.min(request.height + 8, bottom - top - 8);
        if (isMenu()) {
            // A menu sits at the bottom left, three quarters wide.
            return new int[]{0, bottom - height, BrowserCanvas.canvasWidth * 3 / 4, height};
        }
        // Other layers are centred with 10 px side margins. With an area from 0 to 300 and a 100
        // px document, the height is 108 and y is (300 - 108) / 2 = 96.
        return new int[]{10, top + (bottom - top - height) / 2, BrowserCanvas.canvasWidth - 20, height};
    }

    public int viewHeight() {
        int[] box = box();
        // A layer's view loses its 4 px padding at top and bottom.
        return hasInput(1) ? box[3] : box[3] - 8;
    }

    public void refresh() {
        if (request != null) {
            request.updateLayout();
        }
    }

    public void markClosed() {
        // Closing the main page reloads it; any other layer is removed.
        if (hasInput(1)) {
            reload();
        } else {
            Browser.canvas.removePage(this);
        }
    }

    public void releaseCacheLevel(int level) {
        // Passes the level to every document kept on the back stack.
        for (int i = 0; i < cacheEntries.size(); i++) {
            PageRequest r = (PageRequest) ((Object[]) cacheEntries.elementAt(i))[8];
            if (r != null) {
                r.setState(level);
            }
        }
    }

    public boolean isOpaque(BrowserPage above) {
        // Depends only on above, which counts as opaque unless it is transparent; every layer but
        // the main page is.
        return !above.isTransparent();
    }

    public boolean isTransparent() {
        return !hasInput(1);
    }

    public boolean isSpecial() {
        // Only a menu layer is special.
        return !hasInput(1) && isMenu();
    }

    public void setVisible(boolean held) {
        keyHeld = held;
    }

    public boolean hit(int x, int y) {
        // Download layers take no pointer input.
        if (hasInput(4)) {
            return false;
        }
        int[] box = box();
        // Inside the box, with the right and bottom edges excluded.
        return x >= box[0] && x < box[0] + box[2] && y >= box[1] && y < box[1] + box[3];
    }

    public void paint(Graphics g) {
        // Download layers, and any layer with nothing shown, paint nothing.
        if (hasInput(4) || request == null) {
            return;
        }
        int[] box = box();
        if (hasInput(1)) {
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();
            // The clip is narrowed to the box and restored afterwards, so the bars around the page
            // are left alone.
            g.clipRect(box[0], box[1], box[2], box[3]);
            fillArea(g, box[0], box[1], box[2], box[3], 0xFFFFFF);
            // The document is drawn 2 px from the left, from the box's top.
            request.paint(g, 2, box[1], box[3], false);
            g.setClip(clipX, clipY, clipW, clipH);
            return;
        }
        if (hasInput(16)) {
            return;
        }
        // the title bar under this layer leaves its clip behind
        g.setClip(box[0], box[1], box[2], box[3]);
        // A light panel with a palette[26] border. The document is clipped 1 px inside the border
        // and drawn with 4 px padding.
        fillArea(g, box[0], box[1], box[2], box[3], 0xF4F4F8);
        g.setColor(palette[26]);
        g.drawRect(box[0], box[1], box[2] - 1, box[3] - 1);
        g.clipRect(box[0] + 1, box[1] + 1, box[2] - 2, box[3] - 2);
        request.paint(g, box[0] + 4, box[1] + 4, box[3] - 8, true);
        // The clip is reset to the whole canvas, not to what it was before.
        g.setClip(0, 0, BrowserCanvas.canvasWidth, BrowserCanvas.canvasHeight);
    }

    /** The key focus on the top layer: a frame round the focused item. */
    public void drawSelf(Graphics g) {
        PageRequest r = request;
        // no frame while a held key scrolls
        if (r != null && r.focus >= 0 && hasInput(1) && !keyHeld) {
            int[] box = box();
            g.setClip(box[0], box[1], box[2], box[3]);
            // drawFocus draws at x 2, matching the offset paint uses for the main page.
            g.setColor(0x2050D0);
            r.drawFocus(g, 2, box[1]);
        }
    }

    public void handleKey(int key, int repeat) {
        PageRequest r = request;
        // Downloads, editors and layers with nothing shown take no keys.
        if (r == null || hasInput(20)) {
            return;
        }
        switch (key) {
            case 1:
                // Keys 1 and 6 move the focus back and forward one item.
                r.moveFocus(-1);
                break;
            case 6:
                r.moveFocus(1);
                break;
            case 2:
                // Keys 2 and 5 scroll by the view height less one line, so one line of the old
                // view stays in sight. A focus scrolled out of view is then dropped.
                r.scrollBy(-viewHeight() + lineHeight(2));
                dropHiddenFocus(r);
                break;
            case 5:
                r.scrollBy(viewHeight() - lineHeight(2));
                dropHiddenFocus(r);
                break;
            case -5:
                // Select acts only on the first press, not on repeats.
                if (repeat == 0) {
                    select();
                }
                break;
            default:
                break;
        }
    }

    private void dropHiddenFocus(PageRequest r) {
        int[] bounds = r.focus < 0 ? null : r.bounds(r.focus);
        // Dropped when the item's lower edge (bounds[1]) is at or above the view's top, or its
        // upper edge (bounds[0]) at or below the view's bottom.
        if (bounds != null && (bounds[1] <= r.scrollY || bounds[0] >= r.scrollY + viewHeight())) {
            r.focus = -1;
        }
    }

    public void pointerDown(int x, int y) {
        pressX = x;
        pressY = y;
        // The scroll offset at the press is kept, so drags scroll from it.
        pressScroll = request == null ? 0 : request.scrollY;
        dragged = false;
    }

    public void pointerDrag(int x, int y) {
        if (request == null) {
            return;
        }
        // A move past touchSlop on either axis makes the gesture a drag for the rest of the press,
        // so the release does not select.
        if (Math.abs(y - pressY) > touchSlop || Math.abs(x - pressX) > touchSlop) {
            dragged = true;
        }
        // Only the main page (bit 2) scrolls by dragging. A press at y 200 with scroll 50 dragged
        // to y 170 gives scroll 80, before clampScroll keeps it in range.
        if (dragged && hasInput(2)) {
            request.scrollY = pressScroll - (y - pressY);
            request.clampScroll();
            Browser.canvas.repaint();
        }
    }

    public void pointerRelease(int x, int y) {
        // A drag ends without a selection.
        if (request == null || dragged) {
            return;
        }
        int[] box = box();
        int inset = hasInput(1) ? 2 : 4;
        // The point becomes document coordinates: less the box origin and the inset, plus the
        // scroll. The inset is 2 px on the main page and 4 on other layers, which also have 4 px
        // of top padding.
        int item = request.itemAt(x - box[0] - inset, y - box[1] - (hasInput(1) ? 0 : 4) + request.scrollY);
        // A tap on an item focuses and selects it; a tap on nothing only repaints.
        if (item >= 0) {
            request.focus = item;
            select();
        }
        Browser.canvas.repaint();
    }
}
