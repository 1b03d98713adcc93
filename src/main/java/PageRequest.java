/*
 * Turns an HTML string into a flat list of word and break tokens, then wraps those tokens into
 * positioned text runs at the owning layer's width. Find, focus, hit testing, scrolling and
 * painting all read those runs. Links and form fields are kept in items, and tokens and runs refer
 * to them by index; forms hold each form's resolved action and its hidden fields, and formQuery
 * builds a submit address from them. parse must run before updateLayout, and updateLayout must run
 * before the runs are read; paint rebuilds the runs itself when setState has dropped them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One document in a layer: its address, fetch state, the lines and links made from its HTML,
 * focus, scroll, soft keys and find state.
 */
public final class PageRequest {
    public static Image[] sideIconStrip;
    public static Image[] tabIcons;
    /**
     * Shared counter across all instances; each constructor takes the next value, so a request
     * created later gets a higher priority.
     */
    private static int sequence;

    public BrowserPage owner;
    public String url;
    public String title;
    /** The document's HTML, kept so that a saved page's document can be stored. */
    public String source;
    /** Load state: 1 connecting, 2 waiting for the answer, 3 receiving. */
    public int kind;
    public boolean done;
    public boolean finished;
    public boolean aborted;
    /** Whether the document came from a web server. */
    public boolean remote;
    /** The width the lines were wrapped at. */
    public int length;
    public int priority;
    public int count;
    /** The edited field's kind in an editor layer: 97 keeps line breaks. */
    public int mode;
    public int leftKey;
    public int rightKey;
    /**
     * cancel copies these back into leftKey and rightKey when a find ends.
     */
    public int savedLeftKey;
    public int savedRightKey;
    public int loaded;
    public int total;
    /**
     * Index into items of the focused link or field, or -1 for none.
     */
    public int focus = -1;
    /**
     * Document y shown at the top of the view; clampScroll keeps it between 0 and height minus the
     * view height.
     */
    public int scrollY;
    /**
     * Total height of the placed lines, set at the end of updateLayout.
     */
    public int height;
    /** The speed-dial slot that the next typed address goes to, or -1. */
    public int inputSlot = -1;
    public String contentType;

    // Words and breaks: {text or null, {font, item, break lines, space before}}
    private Vector tokens = new Vector();
    // Links and fields: {address, {type, form}, name, value}; type 0 link, 1 text, 2 textarea, 3 submit
    public Vector items = new Vector();
    // Forms: {action, hidden fields as {name, value}}
    private Vector forms = new Vector();
    // Placed text: {text, {x, y, font, item, width, height}}
    private Vector runs = new Vector();
    /**
     * The find text in lower case; it is non-null only while a find is active.
     */
    private String findText;
    /**
     * Each hit is {run index, character offset in that run}, so hits must be collected again
     * whenever runs are rebuilt.
     */
    private Vector hits;
    /**
     * Zero-based position in hits of the hit being shown.
     */
    private int hitIndex;

    public PageRequest(BrowserPage owner, String url) {
        this.owner = owner;
        this.url = url;
        priority = ++sequence;
    }

    public boolean isRemote() {
        return remote;
    }

    public int getTotal() {
        return total;
    }

    public int getDone() {
        return loaded;
    }

    /** What has come so far, in bytes, for the receiving state's text. */
    public int elapsed() {
        return loaded;
    }

    public boolean hasSpeedDial() {
        return url != null && BrowserPage.keyOf(url) == -1;
    }

    public String getSpeedDial() {
        return url;
    }

    /** Pages carry no icon of their own. */
    public Image getIcon() {
        return null;
    }

    /** Memory pressure: from state 2 on, a document that is not shown drops its placed lines. */
    public void setState(int level) {
        // A level below 2, or the owner's current document, keeps its runs. runCount treats null
        // as no runs, and paint rebuilds them before drawing.
        if (level >= 2 && owner.request != this) {
            runs = null;
        }
    }

    /** Ends a find: the hits go and the saved soft keys come back. */
    public void cancel() {
        // Does nothing unless a find is running, so it can be called freely.
        if (findText != null) {
            findText = null;
            hits = null;
            leftKey = savedLeftKey;
            rightKey = savedRightKey;
            owner.backPending = false;
        }
    }

    /** Ends the editing of a field. */
    public void close() {
        // The field's bracketed text may now have a new width, so the lines are wrapped again.
        updateLayout();
    }

    /** Takes the text of the address box; true when it was meant for a speed-dial slot. */
    public boolean submitInput(String text, boolean drop) {
        // No slot is waiting, so the caller is told the text was not consumed here.
        if (inputSlot < 0) {
            return false;
        }
        int slot = inputSlot;
        // The slot is cleared before the checks, so a dropped or blank entry also ends slot mode.
        inputSlot = -1;
        String address = BrowserPage.withScheme(text.trim());
        // Still returns true: the text was meant for the slot, but the slot's entry stays as it
        // was.
        if (drop || address.length() == 0) {
            return true;
        }
        // entry[0] takes the address with its scheme and entry[1] the text as typed. The whole
        // list is then written back and the text added to recent entries.
        Object[] entry = (Object[]) BrowserPage.speedDial.elementAt(slot);
        entry[0] = address;
        entry[1] = text.trim();
        BrowserPage.writeCache(BrowserPage.speedDial, true);
        Browser.canvas.addRecent(text);
        return true;
    }

    /** Starts a find: counts the places where text stands. */
    public int applyText(String text) {
        owner.softKeyMode = 0;
        // Both the find text and each run's text are lowered, so matching ignores case.
        findText = text.toLowerCase();
        collectHits();
        return hits.size();
    }

    /** Shows hit number (from 1, wrapping round) and scrolls it into view. */
    public void showHit(int number) {
        if (hits == null || hits.isEmpty()) {
            return;
        }
        // number counts from 1 and wraps round; for example, 5 with 3 hits gives index 1, the
        // second hit.
        hitIndex = (number - 1) % hits.size();
        // The hit's first element is a run index; that run's top and bottom are scrolled into
        // view.
        Object[] run = (Object[]) runs.elementAt(((int[]) hits.elementAt(hitIndex))[0]);
        int[] place = (int[]) run[1];
        showArea(place[1], place[1] + place[5]);
    }

    public int hitIndex() {
        return hitIndex;
    }

    private void collectHits() {
        hits = new Vector();
        if (findText == null || findText.length() == 0) {
            return;
        }
        for (int i = 0; i < runs.size(); i++) {
            String text = ((String) ((Object[]) runs.elementAt(i))[0]).toLowerCase();
            // Matches are found within a single run only, so a phrase split across runs or lines
            // is not found. The search resumes after each match, so "aa" in "aaaa" gives two hits,
            // at 0 and 2.
            for (int at = text.indexOf(findText); at >= 0; at = text.indexOf(findText, at + findText.length())) {
                hits.addElement(new int[]{i, at});
            }
        }
    }

    // ---- HTML to words ----

    public void parse(String html) {
        // Tokens, items and forms start over, but runs are left alone; updateLayout has to follow
        // before the new content can be shown.
        source = html;
        tokens = new Vector();
        items = new Vector();
        forms = new Vector();
        // Tags and closing tags are found in this lowered copy, so that matching ignores case.
        String lower = html.toLowerCase();
        StringBuffer word = new StringBuffer();
        // space records whitespace seen before the word being built; bold counts nested bold tags;
        // link and form hold the current item and form index, or -1.
        boolean space = false;
        int bold = 0;
        int heading = 0;
        int link = -1;
        int form = -1;
        int n = html.length();
        int i = 0;
        while (i < n) {
            char c = html.charAt(i);
            if (c == '<') {
                // Any tag ends the word being built. For example, "a<b>b</b>" gives two tokens,
                // "a" and "b", and neither is marked as spaced.
                space = addWord(word, bold, heading, link, space);
                if (lower.startsWith("<!--", i)) {
                    int end = lower.indexOf("-->", i + 4);
                    // A comment with no end skips the rest of the document.
                    i = end < 0 ? n : end + 3;
                    continue;
                }
                int end = html.indexOf('>', i);
                // A tag with no closing '>' takes the rest of the document as its text.
                if (end < 0) {
                    end = n;
                }
                String tag = html.substring(i + 1, end);
                i = end + 1;
                String name = tagName(tag);
                // tagName keeps a leading slash, so a closing tag is known by that slash.
                boolean closing = name.startsWith("/");
                if (closing) {
                    name = name.substring(1);
                }
                if (!closing && (name.equals("script") || name.equals("style") || name.equals("title")
                        || name.equals("textarea"))) {
                    // These elements hold raw text up to the matching close tag. It is not parsed
                    // as markup: the title fills title, a textarea becomes a type 2 field, and
                    // script and style text is dropped.
                    int close = lower.indexOf("</" + name, i);
                    if (close < 0) {
                        close = n;
                    }
                    String inner = html.substring(i, close);
                    int after = html.indexOf('>', close);
                    i = after < 0 ? n : after + 1;
                    if (name.equals("title")) {
                        title = collapse(decode(inner)).trim();
                    } else if (name.equals("textarea")) {
                        String value = decode(inner);
                        // A newline right after the opening textarea tag is not part of the value.
                        if (value.startsWith("\n")) {
                            value = value.substring(1);
                        }
                        addField(2, attribute(tag, "name"), value, form, space);
                        space = false;
                    }
                    continue;
                }
                // A break of 0 lines only ends the line; block elements give 1, which updateLayout
                // turns into a half-line gap.
                if (name.equals("br")) {
                    addBreak(0);
                } else if (name.equals("p") || name.equals("ul") || name.equals("ol") || name.equals("table")
                        || name.equals("blockquote") || name.equals("pre") || name.equals("hr")
                        || name.length() == 2 && name.charAt(0) == 'h' && name.charAt(1) >= '1' && name.charAt(1) <= '6') {
                    addBreak(1);
                    // The second character tells h1 to h6 from hr. An opening heading sets the
                    // flag and any closing heading clears it, so headings are not counted when
                    // nested.
                    if (name.charAt(0) == 'h' && name.length() == 2 && name.charAt(1) != 'r') {
                        heading = closing ? 0 : 1;
                    }
                } else if (name.equals("div") || name.equals("li") || name.equals("tr") || name.equals("dt")
                        || name.equals("dd") || name.equals("form") || name.equals("center")) {
                    addBreak(0);
                    if (name.equals("form")) {
                        form = closing ? -1 : addForm(tag);
                    }
                } else if (name.equals("b") || name.equals("strong") || name.equals("th")) {
                    // Clamped at 0 so that stray closing tags cannot make later bold tags cancel
                    // out.
                    bold = Math.max(0, bold + (closing ? -1 : 1));
                } else if (name.equals("a")) {
                    // Every a tag, opening or closing, ends the current link. Only an opening tag
                    // with href starts a new type 0 item whose address is resolved against this
                    // page's url.
                    link = -1;
                    String href = closing ? null : attribute(tag, "href");
                    if (href != null) {
                        link = addItem(BrowserPage.resolve(url, href), 0, null, null, -1);
                    }
                } else if (name.equals("img") && !closing) {
                    String alt = attribute(tag, "alt");
                    if (alt != null && alt.trim().length() > 0) {
                        // The alt text becomes one word in the current style and link, standing in
                        // for the image.
                        word.append(collapse(alt).trim());
                        space = addWord(word, bold, heading, link, space);
                    }
                } else if (name.equals("input") && !closing) {
                    String type = attribute(tag, "type");
                    type = type == null ? "text" : type.toLowerCase();
                    String fieldName = attribute(tag, "name");
                    String value = attribute(tag, "value");
                    if (type.equals("hidden")) {
                        // Hidden inputs go into their form's list, not into items; outside a form
                        // they are dropped.
                        if (form >= 0 && fieldName != null) {
                            ((Vector) ((Object[]) forms.elementAt(form))[1])
                                    .addElement(new String[]{fieldName, value == null ? "" : value});
                        }
                    } else if (type.equals("submit")) {
                        // A submit button with no value is labelled with BrowserPage.getText(15).
                        addField(3, fieldName, value == null ? BrowserPage.getText(15) : value, form, space);
                        space = false;
                    } else if (type.equals("text") || type.equals("search") || type.equals("password")
                            || type.equals("email") || type.equals("url") || type.equals("tel") || type.equals("number")) {
                        addField(1, fieldName, value == null ? "" : value, form, space);
                        space = false;
                    }
                }
            } else if (c == '&') {
                int semi = html.indexOf(';', i);
                // Takes at most 10 characters up to and including the ';'. For "&amp;" the ref is
                // "&amp;" and decodes to "&", so it is known and i moves on by 5. For "&foo;"
                // decode returns the text unchanged, so only a literal '&' is added and i moves on
                // by 1.
                String ref = semi > i && semi - i < 10 ? html.substring(i, semi + 1) : "&";
                String decoded = decode(ref);
                boolean known = decoded.length() == 1;
                // a decoded space stays inside its word
                word.append(known ? decoded.replace(' ', '\u00a0') : "&");
                i += known ? ref.length() : 1;
            } else if (c <= ' ') {
                space = addWord(word, bold, heading, link, space);
                space = true;
                i++;
            } else {
                word.append(c);
                i++;
            }
        }
        // Flushes a word still being built at the end of the input.
        addWord(word, bold, heading, link, space);
        finished = true;
    }

    private boolean addWord(StringBuffer word, int bold, int heading, int link, boolean space) {
        if (word.length() == 0) {
            return space;
        }
        String text = word.toString().replace('\u00a0', ' ');
        word.setLength(0);
        int font = heading > 0 ? 5 : bold > 0 ? 3 : 2;
        tokens.addElement(new Object[]{text, new int[]{font, link, 0, space ? 1 : 0}});
        // Returns false so the next word counts as spaced only if more whitespace follows.
        return false;
    }

    private void addBreak(int lines) {
        // A break token has null text, font 0 and no item.
        tokens.addElement(new Object[]{null, new int[]{0, -1, lines, 0}});
    }

    private void addField(int type, String name, String value, int form, boolean space) {
        int item = addItem(null, type, name, value, form);
        // The empty text is a placeholder; display puts the field's bracketed value in its place
        // during layout.
        tokens.addElement(new Object[]{"", new int[]{2, item, 0, space ? 1 : 0}});
    }

    private int addItem(String address, int type, String name, String value, int form) {
        items.addElement(new Object[]{address, new int[]{type, form}, name, value});
        return items.size() - 1;
    }

    private int addForm(String tag) {
        String action = attribute(tag, "action");
        // A form with no action passes the empty string to resolve.
        forms.addElement(new Object[]{BrowserPage.resolve(url, action == null ? "" : action), new Vector()});
        return forms.size() - 1;
    }

    private static String tagName(String tag) {
        int end = 0;
        // Reads up to whitespace, '>' or a '/' anywhere but the first character, so "br/" gives
        // "br" and "/p" stays "/p".
        while (end < tag.length() && tag.charAt(end) > ' ' && tag.charAt(end) != '>'
                && (end == 0 || tag.charAt(end) != '/')) {
            end++;
        }
        return tag.substring(0, end).toLowerCase();
    }

    /** The value of an attribute in a tag's text, decoded, or null. */
    public static String attribute(String tag, String name) {
        String lower = tag.toLowerCase();
        int at = 0;
        // The attribute name is searched for in a lowered copy, so name must be given in lower
        // case.
        while ((at = lower.indexOf(name, at)) >= 0) {
            int end = at + name.length();
            // The match must follow whitespace and come before '='. This rejects "data-name" when
            // looking for "name", and the search moves on past each rejected match.
            boolean start = at > 0 && lower.charAt(at - 1) <= ' ';
            while (end < lower.length() && lower.charAt(end) == ' ') {
                end++;
            }
            if (start && end < lower.length() && lower.charAt(end) == '=') {
                end++;
                while (end < tag.length() && tag.charAt(end) == ' ') {
                    end++;
                }
                // A name= that ends the tag gives an empty value.
                if (end >= tag.length()) {
                    return "";
                }
                char quote = tag.charAt(end);
                int stop;
                // A quoted value runs to the same quote, or to the end of the tag; an unquoted
                // value runs to whitespace or '>'. For example, href = "x.html" gives x.html.
                if (quote == '"' || quote == '\'') {
                    end++;
                    stop = tag.indexOf(quote, end);
                } else {
                    stop = end;
                    while (stop < tag.length() && tag.charAt(stop) > ' ' && tag.charAt(stop) != '>') {
                        stop++;
                    }
                }
                return decode(tag.substring(end, stop < 0 ? tag.length() : stop));
            }
            at = end;
        }
        return null;
    }

    /** Decodes the common character references. */
    public static String decode(String text) {
        // With no '&' the same string is returned at once.
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int semi;
            char decoded;
            // Only references with up to 9 characters between '&' and ';' are tried; unknown ones
            // stay as written, so "&lt;b&gt;" gives "<b>" while "&zz;" is kept.
            if (c == '&' && (semi = text.indexOf(';', i)) > i && semi - i < 10
                    && (decoded = entity(text.substring(i + 1, semi))) != 0) {
                out.append(decoded);
                i = semi;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static char entity(String name) {
        try {
            if (name.startsWith("#x") || name.startsWith("#X")) {
                // Numeric references are cast to char, so "#65" and "#x41" both give 'A'. A bad
                // number gives 0, which decode treats as unknown, and so does "#0".
                return (char) Integer.parseInt(name.substring(2), 16);
            }
            if (name.startsWith("#")) {
                return (char) Integer.parseInt(name.substring(1));
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        String[] names = {"amp", "lt", "gt", "quot", "apos", "nbsp", "copy", "reg", "mdash", "ndash", "hellip",
            "laquo", "raquo", "euro", "middot", "bull", "trade"};
        // Parallel to names: the name at index i maps to the character at i, so nbsp gives a plain
        // space. Names are matched with their case as written.
        String chars = "&<>\"' \u00a9\u00ae\u2014\u2013\u2026\u00ab\u00bb\u20ac\u00b7\u2022\u2122";
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return chars.charAt(i);
            }
        }
        return 0;
    }

    private static String collapse(String text) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Each run of whitespace becomes one space and leading whitespace is dropped; a
            // trailing space can remain, so callers trim.
            if (c > ' ') {
                out.append(c);
            } else if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                out.append(' ');
            }
        }
        return out.toString();
    }

    // ---- fields and forms ----

    public int itemType(int item) {
        // -1 is returned for plain text (item -1) and for any out-of-range index, so a type of 0
        // or less means plain text or a link.
        return item < 0 || item >= items.size() ? -1 : ((int[]) ((Object[]) items.elementAt(item))[1])[0];
    }

    public String itemAddress(int item) {
        return (String) ((Object[]) items.elementAt(item))[0];
    }

    public String fieldValue(int item) {
        return (String) ((Object[]) items.elementAt(item))[3];
    }

    public void setFieldValue(int item, String value) {
        ((Object[]) items.elementAt(item))[3] = value;
    }

    /** The address a form's submit button loads: its action with the name=value pairs. */
    public String formQuery(int button) {
        int form = ((int[]) ((Object[]) items.elementAt(button))[1])[1];
        // A button outside any form gives no address.
        if (form < 0) {
            return null;
        }
        Object[] entry = (Object[]) forms.elementAt(form);
        StringBuffer query = new StringBuffer();
        Vector hidden = (Vector) entry[1];
        // Hidden fields come first. Then, in document order, come the form's named text fields and
        // textareas and only the pressed button; other buttons and unnamed fields are left out.
        for (int i = 0; i < hidden.size(); i++) {
            String[] pair = (String[]) hidden.elementAt(i);
            appendPair(query, pair[0], pair[1]);
        }
        for (int i = 0; i < items.size(); i++) {
            Object[] item = (Object[]) items.elementAt(i);
            int[] kind = (int[]) item[1];
            if (kind[1] == form && item[2] != null && (kind[0] == 1 || kind[0] == 2 || i == button)) {
                appendPair(query, (String) item[2], (String) item[3]);
            }
        }
        String action = (String) entry[0];
        // Any fragment and any existing query in the action are dropped. For example, "/s?x=1#top"
        // with a field q gives "/s?q=" followed by q's encoded value.
        int hash = action.indexOf('#');
        if (hash >= 0) {
            action = action.substring(0, hash);
        }
        int mark = action.indexOf('?');
        return (mark >= 0 ? action.substring(0, mark) : action) + "?" + query.toString();
    }

    private static void appendPair(StringBuffer query, String name, String value) {
        if (query.length() > 0) {
            query.append('&');
        }
        // Names and values both pass through BrowserPage.urlAsText with true before being joined
        // with '='.
        query.append(BrowserPage.urlAsText(name, true)).append('=').append(BrowserPage.urlAsText(value, true));
    }

    // ---- lines ----

    /** Wraps the words at the layer's width. */
    public void updateLayout() {
        int width = owner.contentWidth();
        // Lines always wrap at width; length is the canvas width when the owner has input 1, and
        // the wrap width otherwise.
        length = owner.hasInput(1) ? BrowserCanvas.canvasWidth : width;
        runs = new Vector();
        int x = 0;
        int y = 0;
        int lineHeight = 0;
        int lineStart = 0;
        for (int t = 0; t < tokens.size(); t++) {
            Object[] token = (Object[]) tokens.elementAt(t);
            int[] style = (int[]) token[1];
            if (token[0] == null) {
                // A break ends a line that has text on it. A paragraph break at the start of a
                // line below the top adds a gap of half of lineHeight(2); a plain break on an
                // empty line adds nothing.
                if (x > 0 || style[2] > 0 && y > 0) {
                    y = endLine(lineStart, y, Math.max(lineHeight, style[2] > 0 && x == 0
                            ? BrowserPage.lineHeight(2) / 2 : 0));
                }
                lineStart = runs.size();
                x = 0;
                lineHeight = 0;
                continue;
            }
            Font font = BrowserPage.fonts[style[0]];
            String text = display(token, style);
            // A space is added only for a word marked as spaced that does not start the line.
            int spaceWidth = style[3] != 0 && x > 0 ? font.charWidth(' ') : 0;
            int textWidth = font.stringWidth(text);
            // A word that does not fit starts a new line, unless the line is empty.
            if (x > 0 && x + spaceWidth + textWidth > width) {
                y = endLine(lineStart, y, lineHeight);
                lineStart = runs.size();
                x = 0;
                lineHeight = 0;
                spaceWidth = 0;
            }
            // A word wider than the whole width is cut into pieces, each on its own line. For
            // example, with width 100 and 10-pixel characters, a 30-character word gives two
            // 10-character lines, then the last 10 characters (100 wide) are placed normally.
            while (textWidth > width && text.length() > 1) {
                int fit = text.length() - 1;
                while (fit > 1 && font.substringWidth(text, 0, fit) > width) {
                    fit--;
                }
                place(text.substring(0, fit), 0, y, style[0], style[1], false);
                y = endLine(lineStart, y, font.getHeight());
                lineStart = runs.size();
                text = text.substring(fit);
                textWidth = font.stringWidth(text);
            }
            place(text, x + spaceWidth, y, style[0], style[1], spaceWidth > 0);
            x += spaceWidth + textWidth;
            lineHeight = Math.max(lineHeight, font.getHeight());
        }
        // height ends below the last line. Hits are collected again because run indexes have
        // changed, and the scroll is clamped to the new height.
        height = endLine(lineStart, y, lineHeight);
        if (findText != null) {
            collectHits();
        }
        clampScroll();
    }

    private String display(Object[] token, int[] style) {
        int type = itemType(style[1]);
        // Plain text and links show their own text; fields show their value in brackets, with
        // wider brackets for a submit button.
        if (type <= 0) {
            return (String) token[0];
        }
        // Line breaks in a value are flattened so the field stays on one line.
        String value = fieldValue(style[1]).replace('\n', ' ').replace('\r', ' ');
        return type == 3 ? "[ " + value + " ]" : "[" + value + "]";
    }

    private void place(String text, int x, int y, int font, int item, boolean space) {
        if (space && !runs.isEmpty()) {
            Object[] last = (Object[]) runs.lastElement();
            int[] place = (int[]) last[1];
            // Only runs on the current line still have a top equal to y, since endLine moves
            // finished lines. Merging a spaced word into the previous run with the same font and
            // item keeps runs few; fields are never merged.
            if (place[1] == y && place[2] == font && place[3] == item && itemType(item) <= 0) {
                last[0] = last[0] + " " + text;
                place[4] = BrowserPage.fonts[font].stringWidth((String) last[0]);
                return;
            }
        }
        Font f = BrowserPage.fonts[font];
        runs.addElement(new Object[]{text, new int[]{x, y, font, item, f.stringWidth(text), f.getHeight()}});
    }

    private int endLine(int lineStart, int y, int lineHeight) {
        for (int i = lineStart; i < runs.size(); i++) {
            int[] place = (int[]) ((Object[]) runs.elementAt(i))[1];
            place[1] = y + lineHeight - place[5];
        }
        return y + lineHeight;
    }

    public int runCount() {
        return runs == null ? 0 : runs.size();
    }

    /** The text of all placed lines, a line each. */
    public String text() {
        StringBuffer out = new StringBuffer();
        int bottom = -1;
        int right = 0;
        for (int i = 0; i < runCount(); i++) {
            Object[] run = (Object[]) runs.elementAt(i);
            int[] place = (int[]) run[1];
            if (bottom != -1) {
                // A new line starts wherever a run's bottom differs from the previous one. A space
                // goes where a run starts to the right of the previous run's end, and touching
                // runs are joined directly.
                out.append(place[1] + place[5] != bottom ? "\n" : place[0] > right ? " " : "");
            }
            out.append(run[0]);
            bottom = place[1] + place[5];
            right = place[0] + place[4];
        }
        return out.toString();
    }

    // ---- focus and scroll ----

    /** Top and bottom of an item's lines, or null when it has none. */
    public int[] bounds(int item) {
        int[] box = null;
        for (int i = 0; i < runCount(); i++) {
            int[] place = (int[]) ((Object[]) runs.elementAt(i))[1];
            if (place[3] == item) {
                if (box == null) {
                    // The top comes from the item's first run; the bottom is the lowest of all its
                    // runs.
                    box = new int[]{place[1], place[1] + place[5]};
                } else {
                    box[1] = Math.max(box[1], place[1] + place[5]);
                }
            }
        }
        return box;
    }

    /** The item at a point of the document, or -1. */
    public int itemAt(int x, int y) {
        for (int i = 0; i < runCount(); i++) {
            int[] place = (int[]) ((Object[]) runs.elementAt(i))[1];
            // Two pixels of slack on each side make small links easier to point at. Plain text
            // runs (item -1) are skipped, and the first run that matches wins.
            if (place[3] >= 0 && x >= place[0] - 2 && x < place[0] + place[4] + 2 && y >= place[1]
                    && y < place[1] + place[5]) {
                return place[3];
            }
        }
        return -1;
    }

    private boolean visible(int item) {
        int[] box = bounds(item);
        // Any overlap with the view counts as visible.
        return box != null && box[1] > scrollY && box[0] < scrollY + owner.viewHeight();
    }

    /** Up (-1) or down (1): to the next item in view, else a scroll. */
    public void moveFocus(int direction) {
        if (!focusNext(direction)) {
            // Scrolls by a screen less one line, but at least one line; with a 16-pixel line and a
            // 200-pixel view that is 184. Focus that has left the view is dropped, and then focus
            // is tried again.
            scrollBy(direction * Math.max(BrowserPage.lineHeight(2), owner.viewHeight() - BrowserPage.lineHeight(2)));
            if (focus >= 0 && !visible(focus)) {
                focus = -1;
            }
            focusNext(direction);
        }
    }

    private boolean focusNext(int direction) {
        // With visible focus, the next visible item past it in the direction is taken. Otherwise
        // the first visible item in the direction is taken: the lowest index going down, the
        // highest going up. Items with no runs never get focus.
        boolean from = focus >= 0 && visible(focus);
        int view = owner.viewHeight();
        for (int k = 0; k < items.size(); k++) {
            int i = direction > 0 ? k : items.size() - 1 - k;
            int[] box = bounds(i);
            if (box == null || box[1] <= scrollY || box[0] >= scrollY + view) {
                continue;
            }
            if (from ? (direction > 0 ? i > focus : i < focus) : true) {
                focus = i;
                showArea(box[0], box[1]);
                return true;
            }
        }
        return false;
    }

    public void scrollBy(int delta) {
        scrollY += delta;
        clampScroll();
    }

    private void showArea(int top, int bottom) {
        int view = owner.viewHeight();
        // Bottom is handled before top, so an area taller than the view shows its top.
        if (bottom > scrollY + view) {
            scrollY = bottom - view;
        }
        if (top < scrollY) {
            scrollY = top;
        }
        clampScroll();
    }

    public void clampScroll() {
        // A document shorter than the view stays at 0. With height 500 and a 200-pixel view,
        // scrollY stays within 0 to 300.
        scrollY = Math.max(0, Math.min(scrollY, height - owner.viewHeight()));
    }

    // ---- drawing ----

    /** Frames the focused item's pieces of text. */
    public void drawFocus(Graphics g, int left, int top) {
        for (int i = 0; i < runCount(); i++) {
            int[] place = (int[]) ((Object[]) runs.elementAt(i))[1];
            if (place[3] == focus) {
                // The frame starts one pixel left of the run and ends at its right edge; it is one
                // pixel shorter than the run.
                g.drawRect(left + place[0] - 1, top + place[1] - scrollY, place[4] + 1, place[5] - 1);
            }
        }
    }

    /** Draws the lines in view at (left, top); the focused item is filled when showFocus. */
    public void paint(Graphics g, int left, int top, int view, boolean showFocus) {
        if (runs == null) {
            updateLayout();
        }
        // Only a hit whose index is still in range is marked.
        int[] hit = hits != null && hitIndex < hits.size() ? (int[]) hits.elementAt(hitIndex) : null;
        for (int i = 0; i < runs.size(); i++) {
            Object[] run = (Object[]) runs.elementAt(i);
            int[] place = (int[]) run[1];
            int y = top + place[1] - scrollY;
            // Runs entirely above or below the view are not drawn.
            if (place[1] + place[5] <= scrollY || place[1] >= scrollY + view) {
                continue;
            }
            String text = (String) run[0];
            int x = left + place[0];
            int type = itemType(place[3]);
            if (showFocus && place[3] == focus && focus >= 0) {
                g.setColor(0xB8CCF4);
                g.fillRect(x, y, place[4], place[5]);
            }
            if (hit != null && hit[0] == i) {
                Font font = BrowserPage.fonts[place[2]];
                g.setColor(0xFFE060);
                // The mark starts at the match's offset in the run. It is as wide as the matched
                // part of the run, or as the find text when the match runs past the run's end.
                g.fillRect(x + font.substringWidth(text, 0, hit[1]), y, font.stringWidth(findText.length()
                        <= text.length() - hit[1] ? text.substring(hit[1], hit[1] + findText.length()) : findText), place[5]);
            }
            // Links are drawn in the link colour and underlined on their bottom pixel row; all
            // other runs, fields included, are drawn in black.
            g.setColor(type == 0 ? 0x1030B0 : 0);
            BrowserPage.drawText(g, place[2], text, x, y, Graphics.TOP | Graphics.LEFT);
            if (type == 0) {
                g.drawLine(x, y + place[5] - 1, x + place[4] - 1, y + place[5] - 1);
            }
        }
    }
}
