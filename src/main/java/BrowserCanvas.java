/*
 * Runs the browser's full-screen canvas. At construction it probes the device through the platform
 * string, vendor classes, system properties, screen size and colour depth, and sets BrowserPage's
 * capability and workaround flags; a startup thread then measures image scaling speed, builds the
 * soft-key Command table, loads stored bookmarks and shows the start page. Pages sit in a static
 * stack whose last element is the top: key, pointer and command events are normalised (vendor key
 * codes, landscape rotation, speed-dial pairs, key repeat) and go to the top page or become
 * internal page URLs loaded through loadUrl. paint draws the stack from the lowest layer that must
 * show upwards, optionally through an offscreen image drawn rotated in strips for landscape, then
 * the soft-key bar and the title bar. Repeat, clock and long-press work runs on one Timer and
 * returns through synchronized methods, while trimCaches frees cached page requests and images
 * when memory runs short.
 */
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class BrowserCanvas extends Canvas implements CommandListener, Runnable {
    /**
     * Mapped key code that is auto-repeating; keyPressed sets it when isRepeatKey accepts the key,
     * and paint re-dispatches it with a growing repeatStep.
     */
    public int repeatKey;
    public static int fontScale;
    public static int zoomLevel;
    /**
     * Height in pixels of the bottom soft-key bar, set by computeLayout; after its final clamp it
     * is 14, 15 or at least 18.
     */
    public static int toolbarHeight;
    /**
     * Startup stage counter bumped by run; the splash progress bar in paint uses 256 * (1 +
     * paintCount) of a 1280 total.
     */
    public int paintCount = 0;
    public static boolean debugMode;
    public static boolean fullRedraw;
    /**
     * Set when the left soft key debounce swallows a press, so that the matching release is
     * swallowed as well.
     */
    private static boolean softKeyDownPending;
    public static boolean showBadge;
    /**
     * Stays false until run has finished startup; while false, paint only draws the splash screen.
     */
    private boolean painted;
    /**
     * 42 skin colours read from row 21 of the skin image by computeLayout; the drawing code uses
     * fixed indexes, such as 1 for bar labels and 2 for labels of a pressed soft key.
     */
    public static int[] palette;
    private Image splashImage;
    /**
     * Time at which the current start-page step began; paint spreads 512 progress units of that
     * step over 30 seconds from here.
     */
    public static long progressStartMillis;
    public static String versionString;
    /**
     * Set by startClock; fillPaintBar derives its animated dots from the time elapsed since this
     * value.
     */
    public static long loadingStartMillis;
    public static PageTimerTask pendingTask;
    /**
     * Command or BrowserPage under the current touch, or null; while it is non-null, key presses,
     * releases and repeats are ignored.
     */
    private Object pressedTarget;
    /**
     * Typed addresses, oldest first; addRecent moves a repeated entry to the end and keeps at most
     * 31 entries.
     */
    public static Vector recentUrls;
    public static Vector historyList = new Vector();
    /**
     * Stored page entries as Object[]; slot 8 holds a cached PageRequest or null, which
     * releaseCaches and clearCachedRefs clear.
     */
    public static Vector savedPages;
    public static String userAgentString;
    public static String lastUrl = "";
    public static String lastTitle = "";
    public static boolean showMenuBadge;
    /**
     * Time of the last left soft key release while debouncing is on, else -1; a new left press
     * within 100 ms of it is swallowed.
     */
    private static long lastSoftKeyMillis;
    /**
     * When true, the next commandAction call only clears it and returns, so exactly one command is
     * dropped.
     */
    public boolean suppressCommand = false;
    /**
     * Clock text shown in the centre of the bar when nothing else occupies it; empty when the
     * clock is off.
     */
    private String statusText;
    public static String zeroValue = "0";
    public static int tileCount;
    /**
     * Back buffer created lazily by paint when double buffering or landscape is in use;
     * sizeChanged drops it when its size no longer fits.
     */
    public static Image offscreenImage;
    public static int lastLeftSlot;
    public static int sideBarHeight;
    public static Image dotIcon;
    /**
     * Command table indexed by role; run fills the slots, and slot 23 holds an empty-label command
     * that stands for a soft key with nothing assigned.
     */
    public static final Command[] menuCommands;
    public static boolean busy;
    private int splashTicks;
    /**
     * The left, right and centre indexes last pushed to the system Commands; drawBar resyncs only
     * when one of them differs.
     */
    public static int lastRightSlot;
    public static boolean menuOpen;
    public static int defaultSoftKey;
    /**
     * Indexes into menuCommands for the centre, left and right bar positions; 23 means the
     * position is empty.
     */
    public static int centerKeyIndex;
    public static int leftKeyIndex;
    public static int rightKeyIndex;
    public static int lastCenterKeyIndex;
    public static boolean pendingRemove;
    /**
     * Extra key codes that auto-repeat when the top page takes no text input; the array is empty,
     * so only the input rule in isRepeatKey applies.
     */
    private static final int[] repeatKeys;
    private PageTimerTask hideTask;
    private TimerTask clockTask;
    public static PageTimerTask tipTask;
    /**
     * Raw code of the last pressed key; keyReleased acts only on a release of this code and then
     * sets Integer.MAX_VALUE, so duplicate releases are ignored.
     */
    private int lastKey;
    /**
     * Time at which tickRepeat next fires a repeat step; first set to press time plus
     * BrowserPage.repeatDelay, then 40 ms apart.
     */
    public long nextTickMillis;
    /**
     * Current time cast to int at the start of each paint; easeValue measures animation progress
     * against it, so all animations in one frame share a clock.
     */
    private static int paintStartMillis;
    /**
     * One colour per row of the bar gradient, sideBarHeight entries, taken from the first column
     * of the scaled skin image.
     */
    public int[] sideBarColors;
    /**
     * Number of repeats sent for the held key, or -1 when no key is repeating; pages receive
     * repeatStep >= 0 as their visibility argument during paint.
     */
    public int repeatStep = -1;
    public PageTimerTask repeatTask;
    /**
     * Last shouldShowBar result seen by paint; a change triggers refresh on all pages because the
     * usable height changes.
     */
    private boolean wasConnected;
    /**
     * Page stack; the last element is the top page that gets keys and is painted last, and index 0
     * is the base page made by run.
     */
    private static Vector pages;
    private boolean repeatPending;
    /**
     * Key sequence that toggles flagAn when typed in full; keyHistory is a sliding window of the
     * same length holding the latest mapped keys.
     */
    private static final int[] quitKeys;
    private int[] keyHistory = new int[BrowserCanvas.quitKeys.length];
    /**
     * First key of a speed-dial pair (# or *), or 0; the next key is combined with it by
     * dispatchKey.
     */
    public int pendingKey = 0;
    public Image backgroundImage;
    public static int sideIconSize;
    /**
     * Timer task that ends a pending speed-dial pair after 1.5 s; while it exists, landscape digit
     * remapping is off.
     */
    public PageTimerTask holdTask;
    /**
     * Incremented on each pointer press; a long-press timer fires only if the count still matches
     * the one it captured.
     */
    private int clickCount;
    /**
     * True on touch devices from construction and after each pointer press, false once a key is
     * dispatched; isIdle reads it.
     */
    public boolean pointerDown;
    public static byte[] fontData;
    public Image arrowIcon;
    public static int canvasWidth;
    public static Image iconLeft;
    public static int canvasHeight;
    public static int screenWidth;
    public static int screenHeight;
    public DownloadTracker downloadTracker;
    public Image splashLogo;
    public static boolean firstRun;
    public static int lastPagePos;
    public Image sideBarBackground;
    public Image softKeyBg;
    public int iconOffsetY;
    public Image sideBarIcon;
    public Image badgeImage;
    public Image keyArrowImage;
    public Image softKeyGradient;
    public Image softKeyShadow;
    public static Image pressedIcon;
    public static Image pressedIconAlt;
    public static Image halfIcon;
    public boolean hideScheduled;
    /**
     * needsRepaint is set when a paint has been asked for and not yet completed; repaintRequested
     * asks paint to schedule one more frame.
     */
    private static boolean needsRepaint;
    private static boolean repaintRequested;
    /**
     * The real screen Graphics kept while paint draws into offscreenGraphics; the finished buffer
     * is copied onto it.
     */
    private static Graphics pendingGraphics;
    private static Graphics offscreenGraphics;
    private static Sprite offscreenSprite;
    public TextBox inputBox;
    public TimerTask minuteTask;
    public Timer timer;

    static {
        fontScale = 1;
        defaultSoftKey = 3;
        // 39 slots filled by run; slot 23 is created only when still null, so an existing
        // placeholder is kept.
        menuCommands = new Command[39];
        repeatKeys = new int[]{};
        quitKeys = new int[]{};
        // Starting at -1 means lastSoftKeyMillis + 100 is in the past, so the first left soft key
        // press is never debounced.
        lastSoftKeyMillis = -1;
        pages = new Vector();
        firstRun = true;
        // Matches the -1 that showStartPage puts in BrowserPage.startIndex, which paint treats as
        // no step running yet.
        lastPagePos = -1;
        recentUrls = new Vector();
    }

    /**
     * Cancels the pending hide timer if there is one and clears both hide fields; every key and
     * pointer press calls this first.
     */
    private void cancelHideTask() {
        if (hideTask != null) {
            hideTask.cancel();
        }
        hideScheduled = false;
        hideTask = null;
    }

    /**
     * Device set-up runs before the screen is shown: it opens stores, classifies the platform,
     * sets layout and workaround flags, loads settings, builds fonts, then shows the canvas and
     * starts run on a new thread. Order matters because later tests read flags set earlier, such
     * as platform, hasPointer, plainFonts and skipSms.
     */
    public BrowserCanvas() {
        splashTicks = 0;
        inputBox = null;
        statusText = "";
        timer = new Timer();
        Browser.canvas = this;
        // The record stores are opened before loadSettings near the end of the constructor reads
        // from them.
        BrowserPage.openStore("eurls");
        BrowserPage.openStore("");
        BrowserPage.openStore("");
        BrowserPage.initStore();
        // The user agent property may be missing; every later use checks it for null first, except
        // one platform 4 test.
        BrowserPage.userAgent = Browser.instance.getAppProperty("Operette-UA");
        String platformProperty;
        // Lower-cased platform string, or an empty string when the property is absent, so the
        // substring tests below never see null.
        String platformName = (platformProperty = BrowserPage.getSystemProperty("microedition.platform")) == null
                ? "" : platformProperty.toLowerCase();
        String modelProperty;
        String deviceModel = (modelProperty = BrowserPage.getSystemProperty("device.model")) == null
                ? "" : modelProperty.toLowerCase();
        int numAlphaLevels;
        // alphaBlend needs more than 2 alpha levels and alphaSmooth more than 4; a display with
        // 256 levels gets both, one with 2 levels gets neither.
        BrowserPage.alphaBlend = (numAlphaLevels = Browser.display.numAlphaLevels()) > 2;
        BrowserPage.alphaSmooth = numAlphaLevels > 4;
        BrowserPage.hasPointer = Browser.canvas.hasPointerEvents();
        BrowserPage.hasPointerMotion = Browser.canvas.hasPointerMotionEvents();
        BrowserPage.secureMode = BrowserPage.probeFeature(new char[]{});
        // secureMode ends up true when either of the two probeFeature calls returns true; the
        // second runs only after the first fails.
        if (!BrowserPage.secureMode) {
            BrowserPage.secureMode = BrowserPage.probeFeature(new char[]{});
        }
        // A FileConnection version property is taken as the sign that the file API exists;
        // permission checks and device rules below may still clear hasFileApi.
        BrowserPage.hasFileApi = System.getProperty("microedition.io.file.FileConnection.version") != null;
        // checkPermission returns 1 for allowed, 0 for denied and -1 for unknown, and the raw int
        // is kept because platform 1 later treats any nonzero value as usable.
        BrowserPage.canReadFiles = Browser.instance.checkPermission("javax.microedition.io.Connector.file.read");
        BrowserPage.canWriteFiles = Browser.instance.checkPermission("javax.microedition.io.Connector.file.write");
        // A user agent match sets platform 5 and isSagem before the chain below, which can still
        // replace the platform code.
        if (BrowserPage.userAgent != null && BrowserPage.userAgent.toLowerCase().indexOf("sagem") >= 0) {
            BrowserPage.platform = 5;
            BrowserPage.isSagem = true;
        }
        if (platformName.startsWith("")) {
            BrowserPage.platform = 8;
        }
        // Classification chain: the first matching test fixes the platform code (7, 0, 6, 2, 1, 3,
        // 4 or 5); when no branch assigns one, the value set by the tests just above stays.
        if (platformName.startsWith("rim wireless")) {
            BrowserPage.platform = 7;
        } else if (platformName.indexOf("nokia") < 0 && !platformName.equals("siemens_sx1")
                && !platformName.equals("sendo x") && !platformName.equals("panasonic x700")) {
            if (platformName.indexOf("palm") >= 0 && !platformName.startsWith("windows ce")) {
                BrowserPage.platform = 6;
            } else if (BrowserPage.hasClass("")) {
                BrowserPage.platform = 2;
            } else if (!BrowserPage.hasClass("com.motorola.phonebook.PhoneBookRecord")
                    && !BrowserPage.hasClass("com.motorola.Dialer")
                    && !BrowserPage.hasClass("com.motorola.phone.Dialer")
                    && !BrowserPage.hasClass("com.motorola.graphics.j3d.Light")
                    && !BrowserPage.hasClass("com.motorola.lwt.ComponentScreen")
                    && !BrowserPage.hasClass("com.motorola.game.GameScreen")
                    && !BrowserPage.hasClass("com.motorola.funlight.FunLight")
                    && !BrowserPage.hasClass("com.motorola.multimedia.Lighting")
                    && !BrowserPage.hasClass("com.motorola.io.ConnectorEvent")
                    && !BrowserPage.hasClass("com.motorola.extensions.ScalableJPGImage")
                    && BrowserPage.getSystemProperty("batterylevel") == null
                    && BrowserPage.getSystemProperty("BatteryLevel") == null) {
                // Platform 3 is chosen from the platform string or an IMEI property; failing that,
                // platform 4 is chosen when any of the listed vendor utility classes is present.
                if (platformName.indexOf("sonyericsson") < 0 && !platformName.equals("symbian os")
                        && BrowserPage.getSystemProperty("com.sonyericsson.IMEI") == null
                        && BrowserPage.getSystemProperty("com.sonyericsson.imei") == null) {
                    if (!BrowserPage.hasClass("com.samsung.util.AudioClip")
                            && !BrowserPage.hasClass("com.samsung.util.LCDLight")
                            && !BrowserPage.hasClass("com.samsung.util.SM")
                            && !BrowserPage.hasClass("com.samsung.util.SMS")
                            && !BrowserPage.hasClass("com.samsung.util.Vibration") && !deviceModel.startsWith("")) {
                        // This is the only place that sets platform 5 while clearing isSagem, so a
                        // device matched here by platform string differs from one matched by user
                        // agent.
                        if (platformName.startsWith("sagem")) {
                            BrowserPage.isSagem = false;
                            BrowserPage.platform = 5;
                        }
                    } else {
                        BrowserPage.platform = 4;
                    }
                } else {
                    BrowserPage.platform = 3;
                }
            } else {
                BrowserPage.platform = 1;
            }
        } else {
            BrowserPage.platform = 0;
        }
        // Runtime detection by class; jblend changes scrolling, key handling and alpha settings in
        // several blocks below.
        boolean jblend = BrowserPage.hasClass("com.jblend.util.Case");
        String profiles = BrowserPage.getSystemProperty("microedition.profiles");
        int width = getWidth();
        int height = getHeight();
        int numColors = Browser.display.numColors();
        String configuration;
        boolean configMatch = (configuration = BrowserPage.getSystemProperty("microedition.configuration")) != null
                && configuration.indexOf("") >= 0;
        // Screens 128 pixels wide or narrower are flagged narrow, except on platform 3.
        if (width <= 128 && BrowserPage.platform != 3) {
            BrowserPage.narrowScreen = true;
        }
        // Set for platforms whose SMS support must not be probed; when it stays false the
        // messaging class test below runs.
        boolean skipSms = false;
        // Picks the base layout code per platform and, for several, the flagN and scrollFlag
        // settings; the per-platform blocks that follow may change these again.
        switch (BrowserPage.platform) {
            case 0:
                BrowserPage.layout = 4;
                if (platformName.indexOf("") != -1 || platformName.indexOf("") != -1
                        || platformName.startsWith("nokia9300/") || platformName.startsWith("")
                        || platformName.startsWith("nokia9500/")) {
                    BrowserPage.layout = 10;
                    BrowserPage.flagN = true;
                }
                if (platformName.startsWith("nokian") || platformName.startsWith("")
                        || System.getProperty("com.nokia.mid.countrycode") != null
                        || platformName.startsWith("nokia6124") || platformName.startsWith("nokia6120")
                        || platformName.startsWith("nokia6121") || platformName.startsWith("nokia5700")
                        || platformName.startsWith("nokia6110") || platformName.startsWith("nokia5500")) {
                    BrowserPage.flagN = true;
                }
                if (platformName.startsWith("")) {
                    BrowserPage.flagN = false;
                }
                // Touch devices on this platform get scrollFlag 1.
                if (BrowserPage.hasPointer) {
                    BrowserPage.scrollFlag = 1;
                }
                break;

            case 1:
                if (BrowserPage.hasClass("com.mot.iden.multimedia.Lighting")) {
                    BrowserPage.layout = 6;
                } else {
                    BrowserPage.layout = 5;
                }
                if (BrowserPage.hasPointer) {
                    BrowserPage.scrollFlag = 1;
                }
                break;

            case 2:
                BrowserPage.layout = 7;
                if (platformName.startsWith("")) {
                    BrowserPage.layout = 0;
                }
                break;

            case 3:
                if (platformName.indexOf("") == -1 && platformName.indexOf("") == -1) {
                    BrowserPage.flagN = true;
                }
                BrowserPage.layout = 3;
                // On platform 3 a symbian platform string overrides the default layout 3 with
                // layout 0.
                if (platformName.indexOf("symbian") >= 0) {
                    BrowserPage.layout = 0;
                    break;
                }
                if (platformName.indexOf("") >= 0) {
                    BrowserPage.layout = 0;
                    break;
                }
                if (platformName.indexOf("") < 0 && platformName.indexOf("") < 0 && platformName.indexOf("") < 0) {
                    break;
                }
                BrowserPage.layout = 10;
                break;

            case 4:
                BrowserPage.layout = 8;
                break;

            case 6:
                BrowserPage.layout = 13;
                BrowserPage.flagN = true;
                break;

            case 7:
                BrowserPage.layout = 0;
                BrowserPage.flagN = true;
                break;

            // Covers platform 5, platform 8 and any code not listed above; touch devices get
            // scrollFlag 1 unless the platform string names an emulator.
            default:
                BrowserPage.layout = 2;
                if (BrowserPage.hasPointer && platformName.indexOf("emulator") == -1) {
                    BrowserPage.scrollFlag = 1;
                }
                if (BrowserPage.platform == 8 && platformName.startsWith("")) {
                    break;
                }
                if (platformName.indexOf("motoq") >= 0) {
                    BrowserPage.flagN = false;
                    BrowserPage.layout = 10;
                    BrowserPage.scrollFlag = 1;
                    BrowserPage.keyRepeatFlag = true;
                    break;
                }
                if (platformName.indexOf("palm treo 700w") >= 0) {
                    BrowserPage.flagN = true;
                    BrowserPage.layout = 10;
                    BrowserPage.keyRepeatFlag = true;
                    break;
                }
                // scrollFlag 1 is kept only for the jblend runtime, the fastdac runtime, windows
                // or intent platform strings, or a jbed screen larger than 128 in both directions;
                // everything else leaves here.
                if (!jblend && !platformName.equals("jbed-fastdac") && platformName.indexOf("windows") < 0
                        && platformName.indexOf("intent") < 0
                        && (!platformName.equals("jbed") || height <= 128 || width <= 128)) {
                    break;
                }
                BrowserPage.scrollFlag = 1;
                break;
        }
        // A vendor system class together with the default layout 2 switches to layout 9 and sets
        // flagN.
        if (BrowserPage.hasClass("com.sprintpcs.util.System") && BrowserPage.layout == 2) {
            BrowserPage.layout = 9;
            BrowserPage.flagN = true;
        }
        String nokiaKeyMap = "";
        String sonyKeyMap = "";
        // Platform 0 tuning keyed on screen width and device-model prefixes of the platform
        // string; each matched model turns on its own set of input, scaling and file flags.
        if (BrowserPage.platform == 0) {
            if (width < 176) {
                BrowserPage.smallSideBar = true;
            }
            // Exactly 176 pixels wide sets wideFlag, flagN and heightScale 150 together.
            if (width == 176) {
                BrowserPage.wideFlag = true;
                BrowserPage.flagN = true;
                BrowserPage.heightScale = 150;
            }
            // A 240 x 248 screen only counts when configMatch is also true.
            if (width == 240 && height == 248 && configMatch) {
                BrowserPage.flagA5 = true;
            }
            if (platformName.indexOf("3220") >= 0) {
                BrowserPage.flagC5 = true;
            }
            if (platformName.startsWith("") && BrowserPage.indexOfVersion(platformName, "") <= 0
                    || platformName.startsWith("") && BrowserPage.indexOfVersion(platformName, "/04.60") <= 0
                    || platformName.startsWith("") && BrowserPage.indexOfVersion(platformName, "") <= 0
                    || platformName.startsWith("") && BrowserPage.indexOfVersion(platformName, "") <= 0) {
                BrowserPage.debounceLeftSoftKey = true;
            }
            if (platformName.startsWith("nokia3230/")) {
                BrowserPage.windowedInput = true;
            }
            if (platformName.startsWith("nokia6260/")) {
                BrowserPage.flagO2 = true;
                BrowserPage.skipScaleTest = true;
            }
            if (platformName.startsWith("nokia6280/")) {
                BrowserPage.flagN2 = true;
            }
            if (platformName.startsWith("nokia6600/")) {
                BrowserPage.windowedInput = true;
                BrowserPage.newInputBoxEachTime = true;
                BrowserPage.flagO2 = true;
                BrowserPage.skipScaleTest = true;
            }
            if (platformName.startsWith("nokia6620/")) {
                BrowserPage.flagO2 = true;
                BrowserPage.skipScaleTest = true;
            }
            // On this model the file API stays on only if indexOfVersion finds the firmware marker
            // at position zero or later.
            if (platformName.startsWith("nokia6630/")) {
                BrowserPage.alertAfterInput = true;
                BrowserPage.flagN2 = true;
                if (BrowserPage.indexOfVersion(platformName, "/6.03.40") < 0) {
                    BrowserPage.hasFileApi = false;
                }
            }
            if (platformName.startsWith("nokia6670/")) {
                BrowserPage.flagO2 = true;
                BrowserPage.skipScaleTest = true;
            }
            if (platformName.startsWith("nokia6680/")) {
                BrowserPage.flagW = true;
            }
            if (platformName.startsWith("nokia7610/")) {
                BrowserPage.windowedInput = true;
                BrowserPage.flagO2 = true;
                BrowserPage.skipScaleTest = true;
            }
            if (platformName.startsWith("nokia7710/")) {
                BrowserPage.windowedInput = true;
                BrowserPage.flagO2 = true;
                BrowserPage.skipScaleTest = true;
            }
            if (platformName.startsWith("nokia9300/") || platformName.startsWith("")) {
                BrowserPage.flagO2 = true;
                BrowserPage.skipScaleTest = true;
                BrowserPage.flagG2 = true;
            }
            if (platformName.startsWith("nokia9500/")) {
                BrowserPage.flagO2 = true;
                BrowserPage.skipScaleTest = true;
                BrowserPage.flagG2 = true;
            }
            if (platformName.startsWith("")) {
                BrowserPage.flagG2 = true;
            }
            // Platform 0 uses the first key translation table; normalizeKey looks raw codes up in
            // keyChars and returns the character at the same index of keyMap.
            BrowserPage.keyChars = "";
            BrowserPage.keyMap = nokiaKeyMap;
        }
        // Platform 3 tuning: sidebar size by width, full-screen and scaling flags by platform
        // string, and a text length limit of 2475 where multipart messaging exists without the
        // AMMS manager.
        if (BrowserPage.platform == 3) {
            if (width <= 176) {
                BrowserPage.smallSideBar = true;
            }
            if (platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0) {
                BrowserPage.flagP = true;
                if (platformName.indexOf("") < 0) {
                    BrowserPage.flagQ2 = true;
                }
            }
            if (platformName.indexOf("") >= 0) {
                BrowserPage.noFullScreen = true;
                BrowserPage.flagK2 = true;
                BrowserPage.skipScaleTest = true;
            }
            if (platformName.indexOf("symbian") >= 0) {
                BrowserPage.flagK2 = true;
                BrowserPage.skipScaleTest = true;
            }
            if (BrowserPage.hasClass("javax.wireless.messaging.MultipartMessage")
                    && !BrowserPage.hasClass("javax.microedition.amms.GlobalManager")) {
                BrowserPage.maxLength = 2475;
            }
            // Two model prefixes on platform 3 use the second key translation table instead of
            // none.
            if (platformName.startsWith("sonyericssonp1") || platformName.startsWith("sonyericssonm600")) {
                BrowserPage.keyChars = "";
                BrowserPage.keyMap = sonyKeyMap;
            }
            if (width <= 176) {
                BrowserPage.flagP2 = true;
            }
        }
        // Platform 1 tuning: keys act on release, input is limited to 1024 characters and the
        // cache to 290, with extra flags for jblend and for a lighting class.
        if (BrowserPage.platform == 1) {
            // The file API stays on only if both permissions are nonzero, so unknown (-1) counts
            // as granted and only an explicit 0 turns it off.
            BrowserPage.hasFileApi = BrowserPage.hasFileApi && BrowserPage.canReadFiles != 0
                    && BrowserPage.canWriteFiles != 0;
            BrowserPage.keysOnRelease = true;
            BrowserPage.maxLength = 1024;
            BrowserPage.cacheLimit = 290;
            if (width <= 176) {
                BrowserPage.flagJ6 = true;
            }
            if (width >= 240) {
                BrowserPage.flagE2 = true;
            }
            if (platformName.indexOf("symbian") >= 0) {
                BrowserPage.flagK2 = true;
                BrowserPage.skipScaleTest = true;
            }
            // Under jblend, both alpha modes are turned off and the first key translation table is
            // used.
            if (jblend) {
                BrowserPage.alphaBlend = false;
                BrowserPage.alphaSmooth = false;
                BrowserPage.keyChars = "";
                BrowserPage.keyMap = nokiaKeyMap;
            }
            if (BrowserPage.hasClass("com.mot.iden.multimedia.Lighting")) {
                BrowserPage.flagAltLayout = true;
                BrowserPage.flagZ4 = true;
                BrowserPage.skipScaleTest = true;
                BrowserPage.slowScaling = true;
                BrowserPage.flagB3 = true;
                BrowserPage.plainFonts = true;
                BrowserPage.flagG5 = true;
                BrowserPage.flagJ2 = true;
            }
        }
        // Platform 4 tuning: several exact screen-size and colour-depth combinations each pick a
        // flag, and flagT, flagZ4 and flagE2 are always set on this platform.
        if (BrowserPage.platform == 4) {
            if (deviceModel.startsWith("")) {
                BrowserPage.flagM2 = true;
                BrowserPage.smallIcons = 2;
            }
            // The 240 x 286 match also needs 2 alpha levels, 65536 colours and configMatch, and
            // limits input text to 256 characters.
            if (platformName.equals("") && numAlphaLevels == 2 && configMatch && width == 240 && height == 286
                    && numColors == 65536) {
                BrowserPage.flagV2 = true;
                BrowserPage.maxLength = 256;
            }
            if (width == 240 && height == 279 && numColors == 65536 && numAlphaLevels == 256 && configMatch) {
                BrowserPage.flagU2 = true;
            }
            if (width <= 176 && numAlphaLevels == 2) {
                BrowserPage.flagAb = true;
            }
            BrowserPage.flagT = true;
            if (width == 320 && height == 186 && numColors == 65536 && numAlphaLevels == 65536) {
                BrowserPage.flagX2 = true;
            }
            BrowserPage.flagZ4 = true;
            if (width == 128 && height == 144 || width == 176 && height == 204 || width == 220 && height == 160) {
                BrowserPage.flagAltLayout = true;
            }
            BrowserPage.flagE2 = true;
            if (platformName.startsWith("") || BrowserPage.userAgent != null && BrowserPage.userAgent.indexOf("") != -1
                    || BrowserPage.userAgent.indexOf("") != -1) {
                BrowserPage.hasFileApi = false;
            }
        }
        if (platformName.indexOf("") < 0 && platformName.indexOf("") < 0) {
            if (BrowserPage.platform == 2) {
                BrowserPage.flagB6 = true;
                BrowserPage.flagB3 = true;
                BrowserPage.skipScaleTest = true;
                BrowserPage.keyRepeatFlag = true;
                BrowserPage.doubleBuffer = true;
                if (width < 176) {
                    BrowserPage.smallSideBar = true;
                }
                if (platformName.indexOf("") >= 0) {
                    BrowserPage.repaintWholeScreen = true;
                }
                if (platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0) {
                    BrowserPage.flagK = true;
                }
                if (platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0 || platformName.indexOf("") >= 0
                        || platformName.indexOf("") >= 0) {
                    BrowserPage.flagAh = true;
                }
            }
        } else {
            BrowserPage.flagA5 = true;
            BrowserPage.platform = 2;
        }
        if (BrowserPage.platform == 8 && platformName.startsWith("")) {
            BrowserPage.keysOnRelease = true;
            BrowserPage.systemSoftKeys = true;
        }
        // Platform 6 tuning: key repeat and direct painting are on, heightScale is 79, and double
        // buffering is added when the canvas does not buffer itself.
        if (BrowserPage.platform == 6) {
            BrowserPage.keyRepeatFlag = true;
            BrowserPage.flagAa = true;
            BrowserPage.paintDirectly = true;
            BrowserPage.flagI2 = 2000;
            BrowserPage.flagX2 = true;
            BrowserPage.flagAh = true;
            BrowserPage.flagJ6 = true;
            BrowserPage.flagU = true;
            BrowserPage.flagC5 = true;
            BrowserPage.heightScale = 79;
            if (!Browser.canvas.isDoubleBuffered()) {
                BrowserPage.doubleBuffer = true;
            }
        }
        // Platform 7 uses the first key translation table, system soft keys and direct painting,
        // and skips the SMS probe.
        if (BrowserPage.platform == 7) {
            BrowserPage.keyChars = "";
            BrowserPage.keyMap = nokiaKeyMap;
            BrowserPage.flagAc = true;
            BrowserPage.systemSoftKeys = true;
            BrowserPage.paintDirectly = true;
            BrowserPage.flagAh = true;
            skipSms = true;
        }
        // Settings for platform -1, which none of the classification branches above assigns.
        if (BrowserPage.platform == -1) {
            if (platformName.startsWith("")) {
                BrowserPage.systemSoftKeys = true;
            }
            if (platformName.startsWith("windows ce")) {
                BrowserPage.flagA5 = true;
                // Windows platform strings use system soft keys when there is no touch input or
                // for one named model.
                if (!Browser.canvas.hasPointerEvents() || platformName.indexOf("palm treo 700w") >= 0) {
                    BrowserPage.systemSoftKeys = true;
                }
                BrowserPage.flagAa = true;
            }
            if (jblend) {
                BrowserPage.keysOnRelease = true;
                // The condition groups as (matching platform string and 320 x 186) or any 240 x
                // 268 screen.
                if (platformName.equals("") && width == 320 && height == 186 || width == 240 && height == 268) {
                    Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
                    // When bold small text is no wider than plain small text for the same sample
                    // string, bold fonts are turned off through plainFonts.
                    if (Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
                            .stringWidth(BrowserPage.getText(7))
                            <= font.stringWidth(BrowserPage.getText(7))) {
                        BrowserPage.plainFonts = true;
                    }
                }
            } else if (platformName.equals("")) {
                BrowserPage.flagA5 = true;
                if (width == 128 && height == 129) {
                    BrowserPage.flagL = true;
                }
            }
            if (platformName.equals("jbed")) {
                BrowserPage.flagW2 = true;
                BrowserPage.flagY2 = true;
                if (width == 128 && (height == 110 || height == 142)) {
                    BrowserPage.flagL = true;
                }
            }
            if (platformName.equals("jbed-fastdac")) {
                BrowserPage.systemSoftKeys = true;
                BrowserPage.flagA5 = true;
                BrowserPage.maxLength = 260;
            }
            if (platformName.equals("intent jte")) {
                if (!Browser.canvas.hasPointerEvents()) {
                    BrowserPage.systemSoftKeys = true;
                }
                BrowserPage.flagAe = true;
            }
            // One runtime at exactly 240 x 325 with 65536 colours and 256 alpha levels is forced
            // to touch input with pointer motion and small icons.
            if (platformName.equals("jbed-fastbcc") && width == 240 && height == 325 && numColors == 65536
                    && numAlphaLevels == 256 && configMatch) {
                BrowserPage.smallIcons = 2;
                BrowserPage.hasPointer = true;
                BrowserPage.hasPointerMotion = true;
            }
            if (BrowserPage.userAgent != null && BrowserPage.userAgent.toLowerCase().indexOf("") >= 0) {
                BrowserPage.flagE2 = false;
            } else {
                BrowserPage.flagE2 = true;
            }
            if (platformName.startsWith("maui") || platformName.startsWith("")) {
                BrowserPage.flagAh = true;
            }
        }
        // A vendor system class or a vendor profile in microedition.profiles sets flagY2 and skips
        // the SMS probe; on platform -1 it also adjusts release handling, alpha and key repeat by
        // screen size.
        if (BrowserPage.hasClass("com.sprintpcs.util.System") || profiles != null && profiles.indexOf("SPRINTPCS-1.0") >= 0) {
            BrowserPage.flagY2 = true;
            skipSms = true;
            if (BrowserPage.platform == -1) {
                if (width == 176 && (height == 177 || height == 182) || width == 128 && height == 136) {
                    BrowserPage.keysOnRelease = true;
                }
                if (width == 176 && height == 185 && numColors == 65536 && numAlphaLevels == 256) {
                    BrowserPage.alphaSmooth = false;
                }
                if (Browser.canvas.hasRepeatEvents() && numAlphaLevels == 256) {
                    BrowserPage.keyRepeatFlag = true;
                }
            }
        }
        // SMS counts as supported only when both the connection and text message classes exist.
        if (!skipSms) {
            BrowserPage.hasSms = BrowserPage.hasClass("javax.wireless.messaging.MessageConnection")
                    && BrowserPage.hasClass("javax.wireless.messaging.TextMessage");
        }
        // Two user-agent prefixes set flagAi directly and skip the sprite rotation test.
        if (BrowserPage.userAgent != null && (BrowserPage.userAgent.startsWith("Samsung-SPHA900")
                || BrowserPage.userAgent.startsWith("Samsung-SPHA920"))) {
            BrowserPage.flagAi = true;
        } else {
            // Paints a rotated sprite and checks whether the transform is applied correctly
            Image target;
            // Two rotated copies are painted into a 10 x 20 image, the second one at y 10.
            Graphics targetGraphics = (target = Image.createImage(10, 20)).getGraphics();
            Image source = Image.createImage(10, 10);
            Sprite sprite = new Sprite(source);
            Graphics sourceGraphics = source.getGraphics();
            sprite.setTransform(Sprite.TRANS_ROT90);
            sourceGraphics.setColor(0);
            sourceGraphics.fillRect(0, 0, 5, 5);
            sprite.setPosition(0, 0);
            sprite.paint(targetGraphics);
            sourceGraphics.setColor(0xFFFFFF);
            sourceGraphics.fillRect(0, 0, 10, 10);
            sourceGraphics.setColor(0);
            sourceGraphics.fillRect(5, 0, 5, 5);
            sprite.setPosition(0, 10);
            sprite.paint(targetGraphics);
            int[] pixel = new int[1];
            // Reads the bottom-right pixel (9, 19), which lies in the second copy; any colour
            // other than black sets flagAh.
            target.getRGB(pixel, 0, 1, 9, 19, 1, 1);
            if ((pixel[0] & 0xffffff) != 0) {
                BrowserPage.flagAh = true;
            }
        }
        // Stored settings are applied after detection, so saved choices can override detected
        // defaults before they are written back.
        BrowserPage.loadSettings();
        BrowserPage.saveSettings();
        BrowserPage.initCache();
        // Any Throwable from building the tracker turns the file API off, so later code can trust
        // hasFileApi to mean a tracker exists.
        if (BrowserPage.hasFileApi) {
            try {
                downloadTracker = new DownloadTracker();
            } catch (Throwable e) {
                BrowserPage.hasFileApi = false;
            }
        }
        // Spaces are added only before non-empty parts; with versionA "x" and an empty versionB
        // the result is productName, " hifi", " x".
        versionString = new StringBuffer().append(BrowserPage.productName).append(" hifi")
                .append(BrowserPage.versionA.length() > 0 ? " " : "").append(BrowserPage.versionA)
                .append(BrowserPage.versionB.length() > 0 ? " " : "").append(BrowserPage.versionB).append("").toString();
        // Slash-separated agent string built from productName, the fixed middle part and both
        // version parts, even when those parts are empty.
        userAgentString = new StringBuffer().append(BrowserPage.productName).append("/4.1.11933/hifi/")
                .append(BrowserPage.versionA).append("/").append(BrowserPage.versionB).toString();
        // On touch devices pointerDown starts true, so isIdle reports idle until a key is first
        // dispatched.
        pointerDown = BrowserPage.hasPointer;
        // When plainFonts is set, the bold slots get style 0, so fonts 1, 3 and 5 are plain too.
        int boldStyle = !BrowserPage.plainFonts ? Font.STYLE_BOLD : 0;
        // Index pairs hold small, medium and large sizes; each even index is plain and the next
        // odd index is the bold variant.
        BrowserPage.fonts = new Font[6];
        BrowserPage.fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        BrowserPage.fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_SMALL);
        BrowserPage.fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        BrowserPage.fonts[3] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_MEDIUM);
        BrowserPage.fonts[4] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        BrowserPage.fonts[5] = Font.getFont(Font.FACE_PROPORTIONAL, boldStyle, Font.SIZE_LARGE);
        // Full-screen mode is skipped where it is disabled or where soft keys are left to the
        // system as Commands.
        if (!BrowserPage.noFullScreen && !BrowserPage.systemSoftKeys) {
            setFullScreenMode(true);
        }
        Browser.display.setCurrent(this);
        // The rest of startup continues on a separate thread in run, so the constructor returns as
        // soon as the canvas is current.
        new Thread(this).start();
    }

    /**
     * Builds two translucent black overlays for paint: a 4-row fade under the title bar and a
     * 1-row shadow above the soft-key bar. Alpha values 0xB3, 0x73, 0x33 and 0x1A are about 70,
     * 45, 20 and 10 percent; the shadow uses 0x73.
     */
    private void createGradients() {
        int width = canvasWidth;
        if (BrowserPage.flagP2) {
            int size;
            int[] pixels = new int[size = width * 10];
            for (int i = 0; i < size; i++) {
                pixels[i] = -1;
            }
            Image.createRGBImage(pixels, width, 10, false);
        }
        // Row-major ARGB buffer of width * 4 pixels; row r of column i sits at i + r * width.
        int[] rows = new int[width << 2];
        for (int i = 0; i < width; i++) {
            rows[i] = 0xB3000000;
            rows[i + width] = 0x73000000;
            rows[i + 2 * width] = 0x33000000;
            rows[i + 3 * width] = 0x1A000000;
        }
        softKeyGradient = Image.createRGBImage(rows, width, 4, true);
        int[] line = new int[width];
        for (int i = 0; i < width; i++) {
            line[i] = 0x73000000;
        }
        softKeyShadow = Image.createRGBImage(line, width, 1, true);
    }

    /**
     * Frees cached page data under memory pressure. For level 2 and above or a negative level it
     * gathers cached requests that are not their owner's current request, changes their state and
     * may clear their entry references; then every page releases cache at minLevel, and images go
     * too when minLevel is at least 1.
     */
    private static void releaseCaches(int level, int minLevel) {
        try {
            if (level >= 2 || level < 0) {
                Vector keep = new Vector();
                Vector entries = new Vector();
                // Saved pages are scanned from the last entry back, and each page's cache
                // likewise, which sets the order in which keep is filled.
                for (int i = savedPages.size() - 1; i >= 0; i--) {
                    collectCandidate(level, keep, entries, (Object[]) savedPages.elementAt(i));
                }
                for (int i = 0; i < pages.size(); i++) {
                    BrowserPage page = (BrowserPage) pages.elementAt(i);
                    for (int j = page.cacheEntries.size() - 1; j >= 0; j--) {
                        collectCandidate(level, keep, entries, (Object[]) page.cacheEntries.elementAt(j));
                    }
                }
                // Requests in keep get state 2 and lose their entry reference; all other collected
                // requests get state minLevel + 1. With trimCaches(2) every candidate lands in
                // keep, so all are cleared.
                for (int i = entries.size() - 1; i >= 0; i--) {
                    Object[] entry = (Object[]) entries.elementAt(i);
                    PageRequest request = (PageRequest) entry[8];
                    if (keep.contains(request)) {
                        request.setState(2);
                        entry[8] = null;
                    } else {
                        request.setState(minLevel + 1);
                    }
                }
            }
            for (int i = pages.size(); i-- > 0;) {
                ((BrowserPage) pages.elementAt(i)).releaseCacheLevel(minLevel);
            }
            // Images are released only when the requested level is 1 or more; releaseCacheLevel(1)
            // and trimCaches(1) leave them.
            if (minLevel >= 1) {
                BrowserPage.releaseImages(null);
            }
        } catch (OutOfMemoryError e) {
            // Out of memory again: drop every cached request that is not shown
            for (int i = 0; i < savedPages.size(); i++) {
                Object[] entry = (Object[]) savedPages.elementAt(i);
                PageRequest request;
                if ((request = (PageRequest) entry[8]) != null && request.owner.request != request) {
                    entry[8] = null;
                }
            }
            for (int i = 0; i < pages.size(); i++) {
                BrowserPage page = (BrowserPage) pages.elementAt(i);
                for (int j = 0; j < page.cacheEntries.size(); j++) {
                    Object[] entry = (Object[]) page.cacheEntries.elementAt(j);
                    PageRequest request;
                    if ((request = (PageRequest) entry[8]) != null && request.owner.request != request) {
                        entry[8] = null;
                    }
                }
            }
        }
        // Runs after both the normal and the out-of-memory path so the cleared references can be
        // collected before the caller retries.
        System.gc();
    }

    /**
     * Clears the cached request slot of every saved entry and of the base page's cache entries,
     * without the owner check used by releaseCaches.
     */
    public static void clearCachedRefs() {
        for (int i = 0; i < savedPages.size(); i++) {
            ((Object[]) savedPages.elementAt(i))[8] = null;
        }
        BrowserPage page = (BrowserPage) pages.firstElement();
        for (int i = 0; i < page.cacheEntries.size(); i++) {
            ((Object[]) page.cacheEntries.elementAt(i))[8] = null;
        }
    }

    /**
     * Adds an entry once when it holds a cached request that is not its owner's current one. A
     * negative level keeps the five lowest priorities in ascending order; any other level keeps
     * every request.
     */
    private static void collectCandidate(int level, Vector keep, Vector entries, Object[] entry) {
        PageRequest request;
        if ((request = (PageRequest) entry[8]) != null && !entries.contains(entry) && request.owner.request != request) {
            entries.addElement(entry);
            if (!keep.contains(request)) {
                if (level < 0) {
                    // keep the five requests with the lowest priority, sorted
                    int i;
                    // Finds the first kept request with a higher priority; with kept priorities 1,
                    // 3, 3, 7 a new 3 goes in at index 3, after the equal ones.
                    for (i = 0; i < keep.size() && ((PageRequest) keep.elementAt(i)).priority <= request.priority; i++) {
                    }
                    keep.insertElementAt(request, i);
                    // Dropping the last element removes the highest priority, so keep never grows
                    // past five.
                    if (keep.size() > 5) {
                        keep.removeElementAt(keep.size() - 1);
                        return;
                    }
                } else {
                    keep.addElement(request);
                }
            }
        }
    }

    /**
     * Adds the new page to the stack before loading, so lookups such as findPage and topPage see
     * it while it loads; then paints at once on direct-paint devices or schedules a repaint.
     */
    public void pushPage(String url, String target, int mode, BrowserPage owner) {
        BrowserPage page = new BrowserPage(mode, owner);
        pages.addElement(page);
        page.load(url, null, target);
        page.refresh();
        if (BrowserPage.paintDirectly) {
            PageTimerTask.paintNow();
            return;
        }
        repaint();
    }

    /** Puts a page on the stack when it is not there yet and loads its pending address, blocking. */
    public void loadPage(BrowserPage page) {
        synchronized (this) {
            if (!pages.contains(page)) {
                pages.addElement(page);
            }
        }
        // Runs outside the monitor, so synchronized event handlers are not held up while the fetch
        // blocks.
        page.fetch();
    }

    /**
     * Loads into the top page; a null source is ignored.
     */
    public synchronized void loadUrl(String src, String target, String payload) {
        if (src != null) {
            // Loading the menu page's address marks the menu closed.
            if (BrowserPage.urlOf(src).equals(BrowserPage.pageUrl(66))) {
                menuOpen = false;
            }
            // The first load of either start address marks homeOpened and calls setDirty(false);
            // later loads skip this.
            if (!BrowserPage.homeOpened && (src.equals(BrowserPage.pageUrl(65)) || src.equals(BrowserPage.homeUrl))) {
                BrowserPage.homeOpened = true;
                BrowserPage.setDirty(false);
            }
            topPage().load(src, target, payload);
        }
    }

    /**
     * Long-press timer callback: stops loading the pressed page only when no newer press happened
     * since the timer was set and a target is still held.
     */
    private synchronized void handlePressTimeout(int click) {
        if (click == clickCount && pressedTarget != null) {
            ((BrowserPage) pressedTarget).stopLoad();
        }
    }

    /**
     * Asks every page in the stack to refresh, from bottom to top.
     */
    private static void repaintPages() {
        for (int i = 0; i < pages.size(); i++) {
            ((BrowserPage) pages.elementAt(i)).refresh();
        }
    }

    /**
     * Central command handler for the canvas and for the input, recent-list and text screens.
     * Commands from the canvas become internal URLs; commands from other screens fill, clear or
     * submit the input box and decide which screen shows next.
     */
    public synchronized void commandAction(Command cmd, Displayable src) {
        if (suppressCommand) {
            suppressCommand = false;
            return;
        }
        // While the top page waits for a back action, the stop command cancels the top request
        // instead of anything else.
        if (cmd == menuCommands[3] && topPage().backPending) {
            topRequest().cancel();
            return;
        }
        // On flagP devices a cancel that follows raw key -11 sets suppressCommand, so the next
        // command is dropped.
        if (BrowserPage.flagP && cmd == menuCommands[4] && lastKey == -11) {
            suppressCommand = true;
        }
        if (cmd == menuCommands[14]) {
            Browser.exit();
            return;
        }
        // An open overlay page is closed by any command and the command itself is dropped.
        if (closeTopOverlay()) {
            return;
        }
        if (src == this) {
            navigateTo(commandUrl(cmd));
            return;
        }
        // nextDisplay starts as the canvas; cancel (4) and back (10) keep it, except from a List
        // where they return to the input box.
        Displayable nextDisplay = this;
        if (cmd != menuCommands[4] && cmd != menuCommands[10]) {
            if (cmd != menuCommands[9] && cmd != List.SELECT_COMMAND && cmd != menuCommands[19]) {
                // Other commands leave the display unchanged unless their branch sets it.
                nextDisplay = null;
                if (cmd == menuCommands[15]) {
                    if (BrowserPage.windowedInput) {
                        setFullScreenMode(false);
                    }
                    // Recent addresses are listed newest first because recentUrls stores them
                    // oldest first.
                    List list = new List(BrowserPage.getText(6), List.IMPLICIT);
                    for (int i = recentUrls.size() - 1; i >= 0; i--) {
                        list.append((String) recentUrls.elementAt(i), null);
                    }
                    list.setSelectCommand(menuCommands[9]);
                    list.addCommand(menuCommands[4]);
                    addExitCommand(list);
                    list.setCommandListener(this);
                    Browser.display.setCurrent(list);
                } else if (cmd == menuCommands[18]) {
                    try {
                        BrowserPage page;
                        // Copies the current page's address into the input box only when it is not
                        // an internal page; any Throwable on the way leaves the box empty.
                        if (BrowserPage.keyOf((page = findPageWith(1)).request.url) == -1) {
                            inputBox.setString(page.request.url);
                        }
                    } catch (Throwable e) {
                        inputBox.setString("");
                    }
                } else if (cmd == menuCommands[11] && inputBox != null && src == inputBox) {
                    inputBox.setString("");
                }
            } else if (src instanceof List) {
                List list = (List) src;
                int selected;
                if ((selected = list.getSelectedIndex()) >= 0) {
                    inputBox.setString(list.getString(selected));
                }
                nextDisplay = inputBox;
            } else if (src instanceof TextBox) {
                // Line and paragraph separators become newlines; newlines are then replaced unless
                // the request mode is 97, with the value 0 for the main input box and a space for
                // other text boxes.
                String text = ((TextBox) src).getString();
                if (topRequest() != null && topRequest().mode != 97 && text.indexOf('\n') != -1
                        || text.indexOf('\u2028') != -1 || text.indexOf('\u2029') != -1) {
                    StringBuffer buffer = new StringBuffer(text);
                    BrowserPage.replaceAll(buffer, '\u2029', '\n');
                    BrowserPage.replaceAll(buffer, '\u2028', '\n');
                    if (topRequest().mode != 97) {
                        BrowserPage.replaceAll(buffer, '\n', src == inputBox ? 0 : ' ');
                    }
                    text = buffer.toString();
                }
                // Submission is routed by what the top page is showing; the first matching case
                // handles the text.
                submit: {
                    if (cmd == menuCommands[19]) {
                        navigateTo(BrowserPage.pageUrl(47));
                    } else if (topPage().hasInput(16)) {
                        topPage().submitText(text);
                    } else if (BrowserPage.keyOf(topRequest().url) == 109) {
                        // Search pages format the text into the template of the selected search
                        // engine.
                        showOverlayInput((String) BrowserPage.getTextArray(BrowserPage.searchEngines,
                                BrowserPage.pendingIndex)[0], text);
                    } else if (topPage().softKeyMode == 127) {
                        PageRequest request;
                        BrowserPage owner;
                        try {
                            request = topRequest();
                            owner = topPage();
                            if (request.applyText(text) == 0) {
                                owner.load(new StringBuffer().append("overlay:").append(BrowserPage.pageUrl(46))
                                        .toString(), null, null);
                                break submit;
                            }
                            request.showHit(1);
                        } catch (Throwable e) {
                            break submit;
                        }
                        owner.backPending = true;
                        request.savedLeftKey = request.leftKey;
                        request.savedRightKey = request.rightKey;
                        request.leftKey = 24;
                        request.rightKey = 3;
                    } else if (BrowserPage.keyOf(topRequest().url) == 60) {
                        BrowserPage.push(new BrowserPage(this, text));
                    } else if (!topRequest().submitInput(text, false)) {
                        addRecent(text);
                    }
                }
                // On these devices a 50 ms info alert is shown first and then the canvas, so
                // nextDisplay is cleared to avoid a second switch.
                if (BrowserPage.alertAfterInput) {
                    Alert alert;
                    (alert = new Alert(BrowserPage.productName, BrowserPage.getText(22), null, AlertType.INFO))
                            .setTimeout(50);
                    Browser.display.setCurrent(alert, this);
                    nextDisplay = null;
                }
            }
        } else if (src instanceof List) {
            nextDisplay = inputBox;
        }
        // Returning to the canvas restores full-screen mode, which showInput turned off on
        // windowed-input devices.
        if (BrowserPage.windowedInput && nextDisplay == this) {
            setFullScreenMode(true);
        }
        if (nextDisplay != null) {
            Browser.display.setCurrent(nextDisplay);
        }
    }

    /**
     * Opens the address input box with a fresh command set. Recent addresses are offered only when
     * there are some, and the current address only when the current page is not an internal one.
     */
    public void showInput(String text) {
        if (BrowserPage.windowedInput) {
            setFullScreenMode(false);
        }
        // A reused box first has all its commands removed, so conditional ones left from an
        // earlier call do not remain.
        if (BrowserPage.newInputBoxEachTime) {
            inputBox = createInputBox();
        } else {
            inputBox.removeCommand(menuCommands[9]);
            inputBox.removeCommand(menuCommands[10]);
            inputBox.removeCommand(menuCommands[15]);
            inputBox.removeCommand(menuCommands[18]);
            inputBox.removeCommand(menuCommands[14]);
            inputBox.removeCommand(menuCommands[11]);
        }
        inputBox.addCommand(menuCommands[9]);
        inputBox.addCommand(menuCommands[10]);
        inputBox.addCommand(menuCommands[11]);
        if (recentUrls.size() > 0) {
            inputBox.addCommand(menuCommands[15]);
        }
        if (BrowserPage.keyOf(findPageWith(1).request.url) == -1) {
            inputBox.addCommand(menuCommands[18]);
        }
        addExitCommand(inputBox);
        inputBox.setCommandListener(this);
        if (text == null) {
            inputBox.setString("");
        } else {
            inputBox.setString(text);
        }
        Browser.display.setCurrent(inputBox);
    }

    /**
     * Adds the exit command only on flagK2 devices and ignores a null screen.
     */
    private static void addExitCommand(Screen screen) {
        if (screen != null && BrowserPage.flagK2) {
            screen.addCommand(menuCommands[14]);
        }
    }

    private static void drawLabel(Graphics g, int font, String s, int x, int anchor) {
        BrowserPage.drawText(g, font, s, x, canvasHeight - (toolbarHeight >> 1) - 1
                - (BrowserPage.lineHeight(font) + BrowserPage.labelWidths[font + 6] >> 1), anchor);
    }

    /**
     * Repaints only the soft-key bar once startup is over, the whole screen during startup or on
     * full-repaint devices, and paints at once on direct-paint devices.
     */
    public void requestRepaint() {
        if (BrowserPage.repaintWholeScreen) {
            repaint();
            return;
        }
        int barTop = canvasHeight - toolbarHeight;
        int width = canvasWidth;
        int barHeight = toolbarHeight;
        if (BrowserPage.paintDirectly) {
            PageTimerTask.paintNow();
            return;
        }
        if (painted && !firstRun) {
            int left = 0;
            int top = Math.max(barTop, 0);
            // In landscape the bar lies along the left edge of the physical screen, so the
            // rectangle is toolbarHeight wide and canvasWidth tall.
            if (BrowserPage.landscape) {
                repaint(left, 0, barTop + barHeight - top, width - left);
                return;
            }
            repaint(left, top, width - left, barTop + barHeight - top);
            return;
        }
        repaint();
    }

    /**
     * Marks that no key is repeating; tickRepeat and paint skip repeat work while it is -1.
     */
    private void resetRepeat() {
        repeatStep = -1;
    }

    /**
     * Startup sequence on its own thread: sizes and orientation, clock, speed tests, Command
     * table, layout, base page and stored lists, then the first-start wait and the start page.
     * Each paintCount step plus repaint and serviceRepaints moves the splash bar forward.
     */
    public void run() {
        setCommandListener(this);
        BrowserPage.setupDisplay();
        // canvasWidth and canvasHeight describe the page area and are swapped in landscape;
        // screenWidth and screenHeight stay physical.
        canvasWidth = screenWidth = getWidth();
        canvasHeight = screenHeight = getHeight();
        if (BrowserPage.landscape) {
            canvasWidth = screenHeight;
            canvasHeight = screenWidth;
        }
        // With the current value, setOrientation skips its change handling and only updates
        // leftKeyInTitle.
        setOrientation(BrowserPage.landscape);
        if (BrowserPage.clockOn) {
            if (minuteTask == null) {
                minuteTask = new PageTimerTask(2);
                // At second 45 the first run comes (61 - 45) * 1000 = 16000 ms later, one second
                // after the minute changes, then every 60 s.
                int second = Calendar.getInstance().get(Calendar.SECOND);
                // fire at the start of every minute
                timer.scheduleAtFixedRate(minuteTask, (61 - second) * 1000, 60000L);
                updateStatusText();
            }
        } else if (minuteTask != null) {
            minuteTask.cancel();
            minuteTask = null;
            requestRepaint();
        }
        paintCount++;
        // Speed test: scales an 80 x 80 image, each step asking for a height two pixels smaller,
        // for up to 1 s or until splashStep reaches 10.
        if (BrowserPage.splashStep < 0) {
            splashImage = Image.createImage(80, 80);
            if (!BrowserPage.skipScaleTest) {
                long deadline = System.currentTimeMillis() + 1000;
                do {
                    splashImage = BrowserPage.scaleImage(splashImage, 0, 80 - (BrowserPage.splashStep << 1), 1, true);
                    BrowserPage.splashStep++;
                } while (System.currentTimeMillis() < deadline && BrowserPage.splashStep < 10);
            } else {
                BrowserPage.splashStep = 3;
            }
            // Too few steps in the time marks scaling as slow and turns animations off.
            if (BrowserPage.splashStep < BrowserPage.splashTarget) {
                BrowserPage.slowScaling = true;
                BrowserPage.animations = false;
            }
        }
        // Second speed test: counts full-screen image draws done in 500 ms.
        if (BrowserPage.fadeStep < 0) {
            splashImage = Image.createImage(screenWidth, screenHeight);
            Graphics g1 = Image.createImage(screenWidth, screenHeight).getGraphics();
            long deadline = System.currentTimeMillis() + 500;
            do {
                BrowserPage.fadeStep++;
                g1.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            } while (System.currentTimeMillis() < deadline);
            // Platform 0 needs 87 draws in that time, other platforms 10; fewer turns animations
            // off.
            int requiredFadeSteps = 10;
            if (BrowserPage.platform == 0) {
                requiredFadeSteps = 87;
            }
            if (BrowserPage.fadeStep < requiredFadeSteps) {
                BrowserPage.animations = false;
            }
        }
        repaint();
        serviceRepaints();
        // Commands 10 and 7 are taken off the canvas before being rebuilt, on flagAc devices only.
        if (BrowserPage.flagAc) {
            if (menuCommands[10] != null) {
                removeCommand(menuCommands[10]);
            }
            if (menuCommands[7] != null) {
                removeCommand(menuCommands[7]);
            }
        }
        // Command types per device; later rules override earlier ones, so flagM2 wins over flagQ2,
        // which wins over flagAc and systemSoftKeys.
        int selectType = Command.OK;
        int backType = Command.CANCEL;
        int cancelType = Command.BACK;
        int stopType = Command.STOP;
        int clearType = Command.ITEM;
        switch (BrowserPage.platform) {
            case 2:
                backType = Command.ITEM;
                break;
            case 3:
                backType = Command.BACK;
                break;
            default:
                break;
        }
        if (BrowserPage.systemSoftKeys) {
            clearType = Command.SCREEN;
            cancelType = Command.SCREEN;
            stopType = Command.SCREEN;
            backType = Command.SCREEN;
            selectType = Command.ITEM;
        }
        if (BrowserPage.flagAc) {
            stopType = Command.CANCEL;
            cancelType = Command.CANCEL;
            backType = Command.CANCEL;
        }
        if (BrowserPage.flagQ2) {
            backType = Command.ITEM;
        }
        if (BrowserPage.flagM2) {
            selectType = Command.CANCEL;
            backType = Command.ITEM;
        }
        // Labels come from BrowserPage.getText; several slots share a label but differ in type or
        // priority, and commandUrl maps each one to its page.
        menuCommands[0] = new Command(BrowserPage.getText(28), Command.SCREEN, 1);
        menuCommands[1] = new Command(BrowserPage.getText(43), Command.SCREEN, 1);
        menuCommands[2] = new Command(BrowserPage.getText(70), Command.SCREEN, 1);
        menuCommands[10] = new Command(BrowserPage.getText(1), backType, 10);
        menuCommands[3] = new Command(BrowserPage.getText(3), stopType, 20);
        menuCommands[15] = new Command(BrowserPage.getText(6), Command.ITEM, 20);
        menuCommands[18] = new Command(BrowserPage.getText(106), Command.ITEM, 20);
        menuCommands[11] = new Command(BrowserPage.getText(19), clearType, 20);
        menuCommands[17] = new Command(BrowserPage.getText(5), Command.SCREEN, 20);
        menuCommands[12] = new Command(BrowserPage.getText(4), cancelType, 10);
        menuCommands[14] = new Command(BrowserPage.getText(10), Command.EXIT, 10);
        menuCommands[4] = new Command(BrowserPage.getText(4), cancelType, 10);
        menuCommands[5] = new Command(BrowserPage.getText(11), selectType, 1);
        menuCommands[6] = new Command(BrowserPage.getText(12), backType, 10);
        menuCommands[8] = new Command(BrowserPage.getText(62), Command.SCREEN, 1);
        menuCommands[9] = new Command(BrowserPage.getText(0), selectType, 1);
        menuCommands[7] = new Command(BrowserPage.getText(17), Command.SCREEN, 1);
        menuCommands[16] = new Command(BrowserPage.getText(66), Command.SCREEN, 10);
        menuCommands[13] = new Command(BrowserPage.getText(104), Command.SCREEN, 1);
        menuCommands[19] = new Command(BrowserPage.getText(108), Command.ITEM, 20);
        menuCommands[20] = new Command(BrowserPage.getText(21), Command.SCREEN, 1);
        menuCommands[21] = new Command(BrowserPage.getText(109), Command.SCREEN, 1);
        menuCommands[22] = new Command(BrowserPage.getText(135), Command.SCREEN, 1);
        menuCommands[37] = new Command(BrowserPage.getText(35), Command.SCREEN, 1);
        menuCommands[38] = new Command(BrowserPage.getText(3), cancelType, 1);
        menuCommands[27] = new Command(BrowserPage.getText(168), Command.SCREEN, 1);
        menuCommands[28] = new Command("", Command.SCREEN, 1);
        menuCommands[29] = new Command(BrowserPage.getText(15), selectType, 1);
        menuCommands[24] = new Command(BrowserPage.getText(138), Command.SCREEN, 1);
        menuCommands[25] = new Command(BrowserPage.getText(28), Command.SCREEN, 1);
        menuCommands[26] = new Command(BrowserPage.getText(14), backType, 10);
        menuCommands[36] = new Command(BrowserPage.getText(156), selectType, 1);
        if (menuCommands[23] == null) {
            menuCommands[23] = new Command("", Command.BACK, 1);
        }
        // Both soft keys start empty until drawBar chooses them.
        leftKeyIndex = 23;
        rightKeyIndex = 23;
        inputBox = createInputBox();
        computeLayout();
        BrowserPage.refreshIcons();
        if (BrowserPage.hasPointer) {
            // Touch slop is min(width, height) / 26 with a floor of 6; 240 x 320 gives 9, and a
            // 128-wide screen gives 6.
            BrowserPage.touchSlop = Math.max(6, Math.min(screenWidth, screenHeight) / 26);
        }
        // Base page of kind 1 at index 0 of the stack; findPageWith(1) and clearCachedRefs rely on
        // it.
        pages.addElement(new BrowserPage(1, null));
        // Stored lists are read back; a missing saved-page list becomes an empty Vector with room
        // for 30.
        savedPages = BrowserPage.readCache(true, "", 0);
        if (savedPages == null) {
            savedPages = new Vector(30);
        }
        BrowserPage.bookmarks = BrowserPage.readCache(true, "", 0);
        BrowserPage.speedDial = BrowserPage.readCache(true, "", 0);
        BrowserPage.searchEngines = BrowserPage.readCache(true, "", 0);
        if (BrowserPage.bookmarks == null) {
            BrowserPage.bookmarks = new Vector();
        }
        // True only when no speed-dial list was stored, which lets default bookmarks fill
        // speed-dial slots below.
        boolean freshHistory = false;
        if (BrowserPage.speedDial == null) {
            BrowserPage.speedDial = new Vector();
            freshHistory = true;
        }
        // Speed dial is padded to at least 9 entries of kind 83 with 0 in slot 6.
        while (BrowserPage.speedDial.size() < 9) {
            Object[] entry;
            (entry = BrowserPage.newEntry())[5] = new Integer(83);
            entry[6] = new Integer(0);
            BrowserPage.speedDial.addElement(entry);
        }
        // Missing search engines get the defaults; with flagAl the first stored engine is replaced
        // by the first default and the list is written back.
        if (BrowserPage.searchEngines == null) {
            BrowserPage.searchEngines = BrowserPage.readCache(false, null, 67);
        } else if (BrowserPage.flagAl) {
            Vector vector;
            if ((vector = BrowserPage.readCache(false, null, 67)).size() > 0) {
                BrowserPage.searchEngines.setElementAt(vector.elementAt(0), 0);
            }
            BrowserPage.writeCache(BrowserPage.searchEngines, false);
        }
        // One-time import of default bookmarks: only entries whose address is not an internal
        // page, and not already present by text, are taken; addEntry decides whether one goes to
        // speed dial (on a fresh list) or to bookmarks.
        if (!BrowserPage.defaultBookmarksImported) {
            Vector vector = BrowserPage.readCache(false, null, 66);
            int slot = 0;
            for (int i = 0; i < vector.size(); i++) {
                Object[] entry;
                if (BrowserPage.keyOf((String) (entry = (Object[]) vector.elementAt(i))[0]) == -1) {
                    String text = BrowserPage.textOf((String) entry[0]);
                    int k = 0;
                    while (k < BrowserPage.bookmarks.size() && !BrowserPage.textOf(
                            (String) ((Object[]) BrowserPage.bookmarks.elementAt(k))[0]).equals(text)) {
                        k++;
                    }
                    // already known entries are skipped
                    if (k < BrowserPage.bookmarks.size()) {
                        continue;
                    }
                    if (BrowserPage.addEntry(entry, 1)) {
                        if (freshHistory) {
                            BrowserPage.speedDial.setElementAt(entry, slot++);
                        }
                    } else {
                        BrowserPage.bookmarks.addElement(entry);
                    }
                }
            }
            BrowserPage.writeCache(BrowserPage.bookmarks, true);
            BrowserPage.writeCache(BrowserPage.speedDial, true);
        }
        BrowserPage.defaultBookmarksImported = true;
        // Pairs of bookmarks with equal keys both get new keys, and kinds other than 97 and 82
        // become 65; duplicateKeysFixed is set, and the list saved, only when a pair was found, so
        // the scan repeats each start until then.
        if (!BrowserPage.duplicateKeysFixed) {
            boolean duplicates = false;
            for (int i = 0; i < BrowserPage.bookmarks.size() - 1; i++) {
                Object[] entry;
                byte[] key = (byte[]) (entry = (Object[]) BrowserPage.bookmarks.elementAt(i))[7];
                for (int j = i + 1; j < BrowserPage.bookmarks.size(); j++) {
                    Object[] other = (Object[]) BrowserPage.bookmarks.elementAt(j);
                    if (BrowserPage.sameBytes(key, (byte[]) other[7])) {
                        duplicates = true;
                        if (entry != null) {
                            if (BrowserPage.kindOf(entry, 5) != 97 && BrowserPage.kindOf(entry, 5) != 82) {
                                entry[5] = new Integer(65);
                            }
                            entry[7] = BrowserPage.newKey();
                            entry = null;
                        }
                        if (BrowserPage.kindOf(other, 5) != 97 && BrowserPage.kindOf(other, 5) != 82) {
                            other[5] = new Integer(65);
                        }
                        other[7] = BrowserPage.newKey();
                    }
                }
            }
            if (duplicates) {
                BrowserPage.duplicateKeysFixed = true;
                BrowserPage.writeCache(BrowserPage.bookmarks, false);
                BrowserPage.setDirty(false);
            }
        }
        BrowserPage.updateMemory();
        // More than 200000 bytes free sets wideFlag; less than width * height * 4 + 50000 sets
        // flagAh, e.g. 357200 for 240 x 320.
        if (BrowserPage.freeMemory > 200000L) {
            BrowserPage.wideFlag = true;
        }
        if (BrowserPage.freeMemory < (getWidth() * getHeight() << 2) + 50000) {
            BrowserPage.flagAh = true;
        }
        paintCount++;
        repaint();
        serviceRepaints();
        boolean startShown = false;
        if (!BrowserPage.firstStartDone) {
            startShown = true;
            BrowserPage.homeOpened = false;
            showStartPage();
            // Pumps events until firstRun is cleared elsewhere, keeping this thread inside startup
            // meanwhile.
            while (firstRun) {
                BrowserPage.pumpEvents(this, 0);
            }
            // If the first start is still not done, the canvas is marked painted and startup ends
            // here without loading images or opening the start page again.
            if (!BrowserPage.firstStartDone) {
                painted = true;
                repaint();
                return;
            }
        }
        if (!BrowserPage.flagA5) {
            Image image;
            // hasSmallBadge is true only when image 6 loads and is exactly one pixel wide.
            BrowserPage.hasSmallBadge = (image = BrowserPage.loadImage(6)) != null && image.getWidth() == 1;
        }
        loadImages();
        paintCount++;
        repaint();
        serviceRepaints();
        if (!startShown) {
            showStartPage();
        }
        painted = true;
        repaint();
        serviceRepaints();
        BrowserPage.setDirty(false);
    }

    /**
     * Page y for a screen point: in landscape screenWidth - x, otherwise y; with width 240 a touch
     * at (40, 100) becomes page point (100, 200) together with orientedX.
     */
    private static int flipX(int x, int y) {
        if (BrowserPage.landscape) {
            return screenWidth - x;
        }
        return y;
    }

    /**
     * Calls drawBar without graphics, which still chooses the soft-key slots and resyncs system
     * Commands but draws nothing.
     */
    private void refreshBar() {
        drawBar(null);
    }

    /**
     * Page x for a screen point: the screen y in landscape, otherwise the screen x.
     */
    private static int orientedX(int x, int y) {
        if (BrowserPage.landscape) {
            return y;
        }
        return x;
    }

    /**
     * Closes a page's editor when it takes text input, flags it removed, takes it off the stack,
     * then lets closeTopOverlay close an overlay that may now be on top.
     */
    public void removePage(BrowserPage page) {
        if (page.hasInput(16)) {
            page.editor.close();
        }
        page.removed = true;
        pages.removeElement(page);
        closeTopOverlay();
        repaint();
    }

    /**
     * Closes the stacked page showing the given internal address; without force, a page with
     * pending input is left open and false is returned.
     */
    public static boolean dismissPage(int urlIndex, boolean force) {
        BrowserPage page;
        if ((page = findPage(BrowserPage.pageUrl(urlIndex))) != null && (force || page.inputPending == null)) {
            page.pendingClose = true;
            page.markClosed();
            return true;
        }
        return false;
    }

    private static boolean topPageAcceptsInput() {
        BrowserPage page;
        if ((page = topPage()) != null && page.hasInput(16)) {
            return true;
        }
        return false;
    }

    /**
     * True while the home page has not been opened and a non-empty pending address is waiting to
     * be resumed.
     */
    private static boolean hasPendingUrl() {
        if (!BrowserPage.homeOpened && BrowserPage.pendingUrl != null && BrowserPage.pendingUrl.length() > 0) {
            return true;
        }
        return false;
    }

    /**
     * Loads toolbar and tab artwork once and keeps it in static fields; the arrow icon is rebuilt
     * on each call because it depends on toolbarHeight.
     */
    public void loadImages() {
        byte[] data = BrowserPage.readFont(8);
        Object[] icon = new Object[3];
        BrowserPage.decodeIcon(data, 0, data.length, 256, icon);
        // Bars under 18 pixels scale the arrow to 12 pixels tall; its width becomes pixel count /
        // 12.
        if (toolbarHeight < 18) {
            icon[0] = BrowserPage.scaleIcon((int[]) icon[0], ((Integer) icon[1]).intValue(),
                    ((Integer) icon[2]).intValue(), 12, 1, true);
            icon[1] = new Integer(((int[]) icon[0]).length / 12);
            icon[2] = new Integer(12);
        }
        arrowIcon = Image.createRGBImage((int[]) icon[0], ((Integer) icon[1]).intValue(),
                ((Integer) icon[2]).intValue(), true);
        // Centres the arrow in the bar: bar 18 and arrow 12 give (6 >> 1) - 1 = 2.
        iconOffsetY = (toolbarHeight - arrowIcon.getHeight() >> 1) - 1;
        keyArrowImage = BrowserPage.makeIcon(icon, sideBarColors, -iconOffsetY);
        if (PageRequest.sideIconStrip == null) {
            PageRequest.sideIconStrip = new Image[4];
            Image image;
            if ((image = BrowserPage.loadImage(2)) != null) {
                // The strip image stacks four 11 x 10 side icons at y 0, 10, 20 and 30; the small
                // 4-pixel pieces at y 40 and 44 are cut only when alpha blending is on.
                PageRequest.sideIconStrip[0] = BrowserPage.cropImage(image, 0, 0, 11, 10, 0);
                PageRequest.sideIconStrip[1] = BrowserPage.cropImage(image, 0, 10, 11, 10, 0);
                PageRequest.sideIconStrip[2] = BrowserPage.cropImage(image, 0, 20, 11, 10, 0);
                PageRequest.sideIconStrip[3] = BrowserPage.cropImage(image, 0, 30, 11, 10, 0);
                if (BrowserPage.alphaBlend) {
                    dotIcon = BrowserPage.cropImage(image, 0, 40, 4, 4, 0);
                    halfIcon = BrowserPage.cropImage(image, 4, 40, 4, 4, 0);
                    pressedIcon = BrowserPage.cropImage(image, 0, 44, 4, 4, 0);
                    pressedIconAlt = BrowserPage.cropImage(image, 4, 44, 1, 4, 0);
                    iconLeft = BrowserPage.cropImage(image, 4, 44, 1, 4, 6);
                }
            }
        }
        if (PageRequest.tabIcons == null) {
            PageRequest.tabIcons = new Image[6];
            if (BrowserPage.alphaSmooth) {
                // Smooth-alpha devices load six tab icons starting at image 71, or five on flagO2
                // or flagK2 devices; others load five from image 77.
                for (int i = 0; (!BrowserPage.flagO2 && !BrowserPage.flagK2) ? i < 6 : i < 5; i++) {
                    PageRequest.tabIcons[i] = BrowserPage.loadImage(71 + i);
                }
            } else {
                for (int i = 0; i < 5; i++) {
                    PageRequest.tabIcons[i] = BrowserPage.loadImage(77 + i);
                }
            }
        }
        if (fontData == null) {
            fontData = BrowserPage.readFont(3);
        }
    }

    /**
     * Shifts the window of recent keys left, appends the new key and compares it with quitKeys
     * from the start; a full match toggles flagAn, deletes a record store and vibrates for 500 ms.
     * Returning at the last index keeps the loop inside both arrays.
     */
    private void checkKeySequence(int key) {
        if (quitKeys.length == 0) {
            return;
        }
        for (int i = 1; i < keyHistory.length; i++) {
            keyHistory[i - 1] = keyHistory[i];
        }
        keyHistory[keyHistory.length - 1] = key;
        for (int i = 0; keyHistory[i] == quitKeys[i]; i++) {
            if (i == keyHistory.length - 1) {
                if (!BrowserPage.flagAn) {
                    BrowserPage.flagAn = true;
                } else {
                    BrowserPage.flagAn = false;
                }
                try {
                    RecordStore.deleteRecordStore("");
                } catch (Throwable e) {
                }
                Browser.display.vibrate(500);
                return;
            }
        }
    }

    /**
     * Sizes the bar from the command labels: both bar slots are reset to -128, every soft-key
     * label and texts 20 to 23 are written into them, and the two results are stored at index 6
     * and 7. Empty strings are then written to slots 0 to 5 and subtracted, leaving differences
     * that drawLabel uses to place text vertically.
     */
    public void computeLayout() {
        BrowserPage.labelWidths[BrowserPage.slotOf(0)] = BrowserPage.keyFlags[BrowserPage.slotOf(0)] = -128;
        BrowserPage.labelWidths[BrowserPage.slotOf(1)] = BrowserPage.keyFlags[BrowserPage.slotOf(1)] = -128;
        for (int i = 0; i <= 14; i++) {
            BrowserPage.writeSlot(BrowserPage.slotOf(0), menuCommands[i].getLabel());
            BrowserPage.writeSlot(BrowserPage.slotOf(1), menuCommands[i].getLabel());
        }
        for (int i = 20; i <= 23; i++) {
            BrowserPage.writeSlot(BrowserPage.slotOf(0), BrowserPage.getText(i));
            BrowserPage.writeSlot(BrowserPage.slotOf(1), BrowserPage.getText(i));
        }
        BrowserPage.labelWidths[6] = BrowserPage.keyFlags[BrowserPage.slotOf(0)];
        BrowserPage.labelWidths[7] = BrowserPage.keyFlags[BrowserPage.slotOf(1)];
        BrowserPage.keyFlags[6] = BrowserPage.keyFlags[BrowserPage.slotOf(0)];
        BrowserPage.keyFlags[7] = BrowserPage.keyFlags[BrowserPage.slotOf(1)];
        for (int i = 0; i < 6; i++) {
            BrowserPage.labelWidths[i] = BrowserPage.keyFlags[i] = -128;
            BrowserPage.writeSlot(i, "");
        }
        BrowserPage.labelWidths[6] -= BrowserPage.keyFlags[BrowserPage.slotOf(0)];
        BrowserPage.labelWidths[7] -= BrowserPage.keyFlags[BrowserPage.slotOf(1)];
        BrowserPage.keyFlags[6] -= BrowserPage.keyFlags[BrowserPage.slotOf(0)];
        BrowserPage.keyFlags[7] -= BrowserPage.keyFlags[BrowserPage.slotOf(1)];
        // The bar is the larger of the two slot widths plus 3; touch devices other than platform 6
        // add 4, or 10 with flagM2.
        toolbarHeight = Math.max(BrowserPage.slotWidth(0), BrowserPage.slotWidth(1)) + 3;
        sideBarHeight = Math.max(10, BrowserPage.lineHeight(1)) + 3;
        if (BrowserPage.hasPointer && BrowserPage.platform != 6) {
            toolbarHeight += (BrowserPage.flagM2 ? 1 : 0) * 6 + 4;
        }
        // Under 16 the height is raised to at least 14, otherwise to at least 18, so 12 becomes 14
        // and 16 or 17 become 18.
        toolbarHeight = Math.max(toolbarHeight, toolbarHeight < 16 ? 14 : 18);
        palette = new int[42];
        sideBarColors = new int[sideBarHeight];
        Image skin;
        // A skin resource is preferred and the built-in image 68 is the fallback; with neither,
        // the palette stays all zeros.
        if ((skin = BrowserPage.loadPng("/s.png")) == null) {
            skin = BrowserPage.loadImage(68);
        }
        if (skin != null) {
            skin.getRGB(palette, 0, 42, 0, 21, 42, 1);
            for (int i = 0; i < 42; i++) {
                palette[i] = palette[i] & ~0;
            }
            // The title icon (x 62) and badge (x 82) are cut only when the skin is wide enough for
            // them; softKeyBg comes from x 42 scaled to toolbarHeight - 1.
            if (skin.getWidth() > 62) {
                sideBarIcon = BrowserPage.scaleImage(Image.createImage(skin, 62, 0, 20, 22, 0), 1, sideBarHeight, 1, false);
            }
            if (skin.getWidth() > 82) {
                badgeImage = BrowserPage.scaleImage(Image.createImage(skin, 82, 0, 20, 22, 0), 1, sideBarHeight, 1, false);
            }
            softKeyBg = BrowserPage.scaleImage(Image.createImage(skin, 42, 0, 20, 20, 0), 0, toolbarHeight - 1, 1, false);
            // Scales the 42 x 22 bar background to sideBarHeight and reads its first column into
            // sideBarColors, one colour per row.
            Image.createImage(skin = BrowserPage.scaleImage(Image.createImage(skin, 0, 0, 42, 22, 0), 1, sideBarHeight,
                    1, false), 0, 0, 1, sideBarHeight, 0).getRGB(sideBarColors, 0, 1, 0, 0, 1, sideBarHeight);
        }
        sideBarBackground = skin;
        BrowserPage.palette = palette;
        // Title icons are at most 16 pixels and leave 2 pixels above and below inside the bar.
        sideIconSize = Math.min(16, sideBarHeight - 4);
        BrowserPage.releaseImages(null);
        repaintPages();
    }

    /**
     * With an input page, every key repeats except select (-5), the left soft key (-6) and the
     * right soft key (-7), which also repeats when the right slot is 26; otherwise only codes in
     * repeatKeys repeat.
     */
    private static boolean isRepeatKey(int key) {
        if (topPageAcceptsInput()) {
            if (key != -5 && key != -6 && (key != -7 || rightKeyIndex == 26)) {
                return true;
            }
            return false;
        }
        int[] keys = repeatKeys;
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns a raw key code into the browser's codes: -6 left soft key, -7 right soft key, -5
     * select, game actions 1, 6, 2, 5 for up, down, left, right, -9 and -10 for side keys, and
     * backKey for erase. Tests run in a fixed order: input passthrough, key table, platform 3
     * codes, key names, raw code lists, digits, then game actions.
     */
    private int normalizeKey(int key) {
        boolean acceptsInput;
        // Keys that the input page can type are passed through unchanged.
        if ((acceptsInput = topPageAcceptsInput()) && BrowserPage.findKey(key, -1, false) != -1) {
            return key;
        }
        // The back code is the right soft key (-6 instead of -7 in landscape), but becomes -8 when
        // the left slot is 2 or the page takes input; rightSoftKey keeps the soft key value.
        int backKey = -7;
        if (BrowserPage.landscape) {
            backKey = -6;
        }
        int rightSoftKey = backKey;
        if (leftKeyIndex == 2 || acceptsInput) {
            backKey = -8;
        }
        String name = null;
        try {
            // getKeyName may throw for unknown codes; the name then stays null and only the
            // numeric rules apply.
            name = getKeyName(key);
        } catch (Throwable e) {
        }
        int index;
        if (BrowserPage.keyChars != null && (index = BrowserPage.keyChars.indexOf((char) key)) >= 0) {
            return BrowserPage.keyMap.charAt(index);
        }
        if (BrowserPage.platform == 3) {
            if (key == -14) {
                return -6;
            }
            if (key == -13) {
                return -7;
            }
            if (key == -20 || key == -22) {
                return 0;
            }
            // On platform 3, raw -11 reaches the page unchanged on internal page 60 and acts as
            // the right soft key elsewhere.
            if (key == -11) {
                if (topRequest() != null && topRequest().url.equals(BrowserPage.pageUrl(60))) {
                    return key;
                }
                return rightSoftKey;
            }
        }
        if (name != null) {
            String s;
            if ((s = name.toLowerCase()).equals("sk2(left)")) {
                return -6;
            }
            if (s.equals("sk1(right)")) {
                return -7;
            }
            if (BrowserPage.isSagem && key == -7) {
                return -6;
            }
            if (BrowserPage.isSagem && key == -6) {
                return -7;
            }
            if (key == 105) {
                return -6;
            }
            if (key == -20 && s.equals("symbol")) {
                return -11;
            }
            // Names with "soft" count from their last character: "soft1" gives -6, "soft2" or
            // "soft4" gives -7, as do names starting with left or right.
            if (s.indexOf("soft") >= 0) {
                if (s.charAt(s.length() - 1) == '1' || s.startsWith("left")) {
                    return -6;
                }
                if (s.charAt(s.length() - 1) == '2' || s.charAt(s.length() - 1) == '4' || s.startsWith("right")) {
                    return -7;
                }
            }
            if (s.equals("clear") || s.equals("backspace") || s.equals("back")) {
                return backKey;
            }
            if (s.equals("select") || s.equals("") || s.equals("send") || s.equals("fire")
                    || s.equals("navi-center") || s.equals("start") || s.equals("enter")) {
                return -5;
            }
            if (s.equals("") || s.equals("navi-up") || s.equals("up arrow")) {
                return 1;
            }
            if (s.equals("down") || s.equals("navi-down") || s.equals("down arrow")) {
                return 6;
            }
            if (s.equals("left") || s.equals("navi-left") || s.equals("left arrow")) {
                return 2;
            }
            if (s.equals("right") || s.equals("navi-right") || s.equals("right arrow")) {
                return 5;
            }
            if (s.equals("sidedown") || s.equals("")) {
                return -10;
            }
            if (s.equals("sideup") || s.equals("")) {
                return -9;
            }
            if (BrowserPage.flagAc) {
                // On flagAc devices a 0 or space key becomes '8' (56) unless a speed-dial pair is
                // pending.
                if (pendingKey == 0 && (s.equals("0") || s.equals("space"))) {
                    return 56;
                }
                if (s.equals("trackball")) {
                    return -5;
                }
                if (s.equals("escape")) {
                    return key;
                }
                if (s.equals("backspace")) {
                    return backKey;
                }
            }
            if (s.equals("") || s.equals("")) {
                return -6;
            }
            if (s.equals("") || s.equals("")) {
                return -7;
            }
        }
        if (key == -11 && BrowserPage.platform == 0) {
            return 0;
        }
        if (key == -22 && BrowserPage.platform == 2) {
            return 0;
        }
        if (key == -6 || key == -21 || key == 21 || key == 65 || key == 66 || key == -202 || key == 113 || key == 57345) {
            return -6;
        }
        if (key == -7 || key == -22 || key == 22 || key == 67 || key == 68 || key == 106 || key == -203 || key == 112
                || key == 57346) {
            return -7;
        }
        if (key == -5 || key == -10 || key == -20 || key == 20 || key == 23 || key == -14 || key == -26 || key == -200
                || key == 13) {
            return -5;
        }
        if (key == -8 || key == -11 || key == -16 || key == -19 || key == -204) {
            return backKey;
        }
        // Digits, '#' and '*' return before getGameAction is asked, since that call may report a
        // direction for a digit key.
        switch (key) {
            case 35:
            case 42:
            case 48:
            case 49:
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
                return key;
            default:
                int gameAction;
                try {
                    gameAction = getGameAction(key);
                } catch (Throwable e) {
                    return key;
                }
                // FIRE (8) becomes select; other game actions are returned as is, and a code with
                // no action comes back unchanged.
                if (gameAction != 0) {
                    if (gameAction == 8) {
                        return -5;
                    }
                    return gameAction;
                }
                return key;
        }
    }

    /**
     * In landscape, directions turn a quarter: up to left, left to down, right to up, down to
     * right. Digits 2, 4, 6, 8 follow the same turn unless a speed-dial pair is pending, and the
     * soft keys swap except on flagG2 screens wider than 300.
     */
    private int mapKeyOrientation(int key) {
        if (topPageAcceptsInput() && BrowserPage.findKey(key, -1, false) != -1) {
            return key;
        }
        if (BrowserPage.landscape) {
            switch (key) {
                case 1:
                    return 2;
                case 2:
                    return 6;
                case 5:
                    return 1;
                case 6:
                    return 5;
                default:
                    if (holdTask == null) {
                        switch (key) {
                            case 50:
                                return 52;
                            case 52:
                                return 56;
                            case 54:
                                return 50;
                            case 56:
                                return 54;
                            default:
                                break;
                        }
                    }
                    if (BrowserPage.flagG2 && screenWidth > 300) {
                        break;
                    }
                    if (key == -6) {
                        return -7;
                    }
                    if (key == -7) {
                        return -6;
                    }
                    break;
            }
        }
        return key;
    }

    /**
     * Resumes the pending address when there is one, resetting startIndex once to -1; otherwise
     * opens internal page 65.
     */
    private void showStartPage() {
        if (hasPendingUrl()) {
            if (!BrowserPage.resumeStarted) {
                BrowserPage.resumeStarted = true;
                BrowserPage.startIndex = -1;
            }
            navigateTo(BrowserPage.pendingUrl);
            return;
        }
        navigateTo(BrowserPage.pageUrl(65));
    }

    /**
     * Maps a command to the address it opens; "menu:" and "dialog:" prefixes mark menus and
     * dialogs, several commands share a target, and unmapped commands give null.
     */
    private static String commandUrl(Command command) {
        if (command == menuCommands[0]) {
            return new StringBuffer().append("menu:").append(BrowserPage.pageUrl(66)).toString();
        } else if (command == menuCommands[11]) {
            return new StringBuffer().append("dialog:").append(BrowserPage.pageUrl(32)).toString();
        } else if (command == menuCommands[2]) {
            return new StringBuffer().append("menu:").append(BrowserPage.pageUrl(68)).toString();
        } else if (command == menuCommands[4]) {
            return BrowserPage.pageUrl(81);
        } else if (command == menuCommands[3]) {
            return BrowserPage.pageUrl(110);
        } else if (command == menuCommands[9] || command == menuCommands[36]) {
            return BrowserPage.pageUrl(113);
        } else if (command == menuCommands[10]) {
            return BrowserPage.pageUrl(114);
        } else if (command == menuCommands[1] || command == menuCommands[29]) {
            return BrowserPage.pageUrl(115);
        } else if (command == menuCommands[7]) {
            return BrowserPage.pageUrl(116);
        } else if (command == menuCommands[5]) {
            return BrowserPage.pageUrl(121);
        } else if (command == menuCommands[6]) {
            return BrowserPage.pageUrl(122);
        } else if (command == menuCommands[12] || command == menuCommands[38]) {
            return BrowserPage.pageUrl(117);
        } else if (command == menuCommands[13]) {
            return BrowserPage.homeUrl;
        } else if (command == menuCommands[20]) {
            return BrowserPage.pageUrl(92);
        } else if (command == menuCommands[22]) {
            return BrowserPage.pageUrl(96);
        } else if (command == menuCommands[8]) {
            return BrowserPage.pageUrl(93);
        } else if (command == menuCommands[21]) {
            return BrowserPage.pageUrl(94);
        } else if (command == menuCommands[17]) {
            return BrowserPage.pageUrl(83);
        } else if (command == menuCommands[37]) {
            return "openp:http://www.operamini.com/help/faq/#signed";
        } else if (command == menuCommands[27]) {
            return BrowserPage.pageUrl(59);
        } else if (command == menuCommands[24]) {
            return BrowserPage.pageUrl(51);
        } else if (command == menuCommands[25]) {
            return new StringBuffer().append("menu:").append(BrowserPage.pageUrl(128)).toString();
        } else if (command == menuCommands[26]) {
            return BrowserPage.pageUrl(132);
        } else {
            return null;
        }
    }

    /**
     * Switches landscape mode: relayouts, resizes, then reloads a finished page laid out for
     * another width, or offers an overlay when a loading page is wider and an update is available.
     * leftKeyInTitle is rotated without touch, inverted on flagG2 screens wider than 300.
     */
    public void setOrientation(boolean rotated) {
        if (rotated != BrowserPage.landscape) {
            BrowserPage.landscape = rotated;
            try {
                Browser.canvas.computeLayout();
                // -1 never equals a real size, so sizeChanged recomputes dimensions whenever the
                // screen size is already known.
                Browser.canvas.sizeChanged(-1, -1);
                BrowserPage page;
                if ((page = findPageWith(1)) != null && page.request != null) {
                    if (page.request.finished) {
                        if (page.request.length != canvasWidth) {
                            page.pendingClose = true;
                            page.markClosed();
                        }
                    } else if (page.request.length > canvasWidth && BrowserPage.hasUpdate) {
                        navigateTo(new StringBuffer().append("overlay:").append(BrowserPage.pageUrl(126)).toString());
                    }
                }
            } catch (Throwable e) {
                // On failure leftKeyInTitle is still brought up to date with the same rule before
                // the error is rethrown.
                BrowserPage.leftKeyInTitle = (rotated && !BrowserPage.hasPointer)
                        ^ (BrowserPage.flagG2 && screenWidth > 300);
                throw e;
            }
        }
        boolean hideLeft = rotated && !BrowserPage.hasPointer;
        if (BrowserPage.flagG2 && screenWidth > 300) {
            BrowserPage.leftKeyInTitle = !hideLeft;
            return;
        }
        BrowserPage.leftKeyInTitle = hideLeft;
    }

    /**
     * With show false the menu command is removed unless the left key is the menu; otherwise it is
     * added when the centre slot is empty and other slot rules allow. pendingRemove stores the
     * last request.
     */
    public void updateMenuKey(boolean show) {
        if (!show && leftKeyIndex != 1) {
            removeCommand(menuCommands[1]);
        } else if (leftKeyIndex != 36 && centerKeyIndex == 23 && (!topPage().hasInput(8) || leftKeyIndex != 7)) {
            addCommand(menuCommands[1]);
        }
        pendingRemove = show;
    }

    /**
     * Clears any pending speed-dial pair, cancels its timer and removes the top page when it is
     * the overlay for internal page 76; returns whether that happened.
     */
    private boolean closeTopOverlay() {
        boolean closed = false;
        pendingKey = 0;
        if (holdTask != null) {
            holdTask.cancel();
            holdTask = null;
        }
        if (topPage().hasInput(8) && topRequest().url.equals(BrowserPage.pageUrl(76))) {
            removePage(topPage());
            closed = true;
        }
        requestRepaint();
        return closed;
    }

    /**
     * Acts on a mapped key after startup: handles speed-dial pairs, soft keys, the delete key and
     * select, and sends everything else to the top page with the repeat count.
     */
    private void dispatchKey(int key, int repeat) {
        if (painted && !firstRun) {
            refreshBar();
            pointerDown = false;
            if (tipTask != null) {
                tipTask.cancel();
                tipTask = null;
            }
            if (BrowserPage.platform == 3 && key == -11) {
                commandAction(menuCommands[4], this);
                return;
            }
            BrowserPage page;
            // The speed-dial handling runs only when the top page has flag 1, or has flag 8 and
            // the key is not a direction.
            shortcuts: {
                if (!(page = topPage()).hasInput(1)) {
                    if (!page.hasInput(8)) {
                        break shortcuts;
                    }
                    // arrow keys go straight to the page
                    if (key == 1 || key == 6 || key == 2 || key == 5) {
                        break shortcuts;
                    }
                }
                int firstKey = this.pendingKey;
                if (BrowserPage.flagM2 && "".indexOf(key) != -1) {
                    switch (key) {
                        case 115:
                            key = 42;
                            break;
                        case 121:
                        case 122:
                            key = 35;
                            break;
                        default:
                            break;
                    }
                }
                // A pending first key combines with this one through keyText, and the result opens
                // when home has been opened; the key is consumed either way.
                if (firstKey != 0) {
                    // second key of a speed dial combination
                    if (BrowserPage.homeOpened && !firstRun) {
                        String url = BrowserPage.keyText(firstKey, key, false);
                        closeTopOverlay();
                        navigateTo(url);
                    }
                    return;
                }
                if (key == KEY_POUND || key == KEY_STAR) {
                    // '#' or '*' starts a pair only when home is open, no progress bar is showing
                    // and the page has flag 1; the pair times out after 1.5 s.
                    if (BrowserPage.homeOpened && !firstRun && !drawBar(null) && page.hasInput(1)) {
                        this.pendingKey = key;
                        requestRepaint();
                        holdTask = new PageTimerTask(4);
                        timer.schedule(holdTask, 1500);
                    }
                    return;
                }
            }
            if (key == -6) {
                // With system soft keys these arrive as Commands, so the raw keys are ignored.
                if (BrowserPage.systemSoftKeys) {
                    return;
                }
                commandAction(menuCommands[leftKeyIndex], this);
            } else if (key == -7) {
                if (BrowserPage.systemSoftKeys) {
                    return;
                }
                commandAction(menuCommands[rightKeyIndex], this);
            } else if (key == -8 && page != null && page.request != null && page.getCount() != -1) {
                int kind = BrowserPage.keyOf(page.request.url);
                int dialog = -1;
                switch (kind) {
                    case 90:
                        dialog = 99;
                        break;
                    case 91:
                        dialog = 50;
                        break;
                    case 109:
                        if (page.getCount() > 0) {
                            dialog = 43;
                            break;
                        }
                        dialog = -1;
                        break;
                    case 136:
                        dialog = 139;
                        break;
                    default:
                        break;
                }
                if (dialog != -1) {
                    navigateTo(new StringBuffer().append("dialog:").append(BrowserPage.pageUrl(dialog)).toString());
                }
            } else if (key == -5 && centerKeyIndex > 0 && centerKeyIndex != 23 && centerKeyIndex != 29) {
                if (centerKeyIndex == 28 && leftKeyIndex > -1) {
                    commandAction(menuCommands[leftKeyIndex], this);
                    return;
                }
                commandAction(menuCommands[centerKeyIndex], this);
                return;
            }
            page.handleKey(key, repeat);
            if (BrowserPage.paintDirectly) {
                PageTimerTask.paintNow();
                return;
            }
            repaint();
        }
    }

    /**
     * Platform key repeat is used only on keyRepeatFlag devices; it flags a pending repeat that
     * paint sends when repeatStep is 0 or more.
     */
    public synchronized void keyRepeated(int key) {
        if (BrowserPage.startingUp) {
            return;
        }
        if (pressedTarget != null) {
            return;
        }
        if (BrowserPage.keyRepeatFlag && isRepeatKey(mapKeyOrientation(normalizeKey(key)))) {
            repeatPending = true;
            requestRepaintFlag();
        }
    }

    public void navigateTo(String url) {
        loadUrl(url, null, null);
    }

    /**
     * Updates the drag target first, then sends the release to a held page or runs a held command
     * when the release is still over it; the hold is cleared either way.
     */
    public synchronized void pointerReleased(int x, int y) {
        BrowserPage.setupDisplay();
        BrowserPage.mixEntropy(x);
        BrowserPage.mixEntropy(y);
        BrowserPage.countInput(1);
        if (BrowserPage.startingUp) {
            return;
        }
        int px = orientedX(x, y);
        int py = flipX(x, y);
        pointerDragged(x, y);
        if (pressedTarget instanceof BrowserPage && ((BrowserPage) pressedTarget).kind == 1) {
            ((BrowserPage) pressedTarget).pointerRelease(px, py);
        } else if (hitTest(px, py) == pressedTarget && pressedTarget instanceof Command) {
            commandAction((Command) pressedTarget, this);
            requestRepaint();
        }
        pressedTarget = null;
    }

    /**
     * Starts a touch: commands with a "menu:" address act at once and hand the touch to the top
     * page, others wait for release; pressing a page pops the pages above it and arms a 1 s
     * long-press timer.
     */
    public synchronized void pointerPressed(int x, int y) {
        cancelHideTask();
        resetRepeat();
        pointerDown = true;
        clickCount++;
        BrowserPage.setupDisplay();
        BrowserPage.mixEntropy(x);
        BrowserPage.mixEntropy(y);
        BrowserPage.countInput(1);
        if (BrowserPage.startingUp) {
            return;
        }
        int px = orientedX(x, y);
        int py = flipX(x, y);
        pressedTarget = hitTest(px, py);
        if (pressedTarget instanceof Command) {
            if (BrowserPage.textStarts(commandUrl((Command) pressedTarget), "menu:")) {
                pointerReleased(x, y);
                pressedTarget = topPage();
            }
            requestRepaint();
            return;
        }
        if (pressedTarget instanceof BrowserPage && ((BrowserPage) pressedTarget).kind == 1) {
            // The timer and pointerDown run when nothing was popped or the page has flag 2; after
            // a pop without flag 2 the touch is dropped.
            if (!popPagesAbove((BrowserPage) pressedTarget) || ((BrowserPage) pressedTarget).hasInput(2)) {
                // long press detection
                timer.schedule(new TimerTask() {
                    public int clickId = clickCount;

                    public void run() {
                        handlePressTimeout(clickId);
                    }
                }, 1000);
                ((BrowserPage) pressedTarget).pointerDown(px, py);
                return;
            }
            pressedTarget = null;
        }
    }

    /**
     * Software key repeat driven by the 40 ms task: a due step moves the next tick 40 ms on and
     * asks paint to send the repeat. After 20 s past the last due time, the task is cancelled.
     */
    public synchronized void tickRepeat() {
        long now = System.currentTimeMillis();
        if (repeatStep >= 0 && now >= nextTickMillis) {
            nextTickMillis = now + 40;
            repeatPending = true;
            requestRepaintFlag();
            return;
        }
        if (now >= nextTickMillis + 20000) {
            repeatTask.cancel();
            repeatTask = null;
        }
    }

    /**
     * Handles a release: debounces the left soft key, ignores releases of any key other than the
     * last pressed one, and on keysOnRelease devices dispatches the key now.
     */
    public synchronized void keyReleased(int key) {
        BrowserPage.setupDisplay();
        BrowserPage.mixEntropy(key);
        BrowserPage.countInput(8);
        if (BrowserPage.startingUp && !isRepeatKey(normalizeKey(key))) {
            return;
        }
        if (pressedTarget != null) {
            return;
        }
        // The release of a swallowed press is swallowed too; otherwise a left soft key release
        // records its time for the next press.
        if (BrowserPage.debounceLeftSoftKey) {
            lastSoftKeyMillis = -1;
            if (key == -6) {
                if (softKeyDownPending) {
                    softKeyDownPending = false;
                    return;
                }
                lastSoftKeyMillis = System.currentTimeMillis();
            }
            softKeyDownPending = false;
        }
        if (key != lastKey) {
            return;
        }
        lastKey = Integer.MAX_VALUE;
        resetRepeat();
        int mapped = mapKeyOrientation(normalizeKey(key));
        if (BrowserPage.keysOnRelease && !isRepeatKey(mapped)) {
            checkKeySequence(mapped);
            dispatchKey(mapped, 0);
            // Platform 3 turns keysOnRelease on when -11 is pressed and off after its release, so
            // only that key acts on release there.
            if (mapped == -11 && BrowserPage.platform == 3) {
                BrowserPage.keysOnRelease = false;
            }
        }
    }

    /**
     * Handles a press: filters startup and touch, debounces, maps the code, then either defers to
     * keyReleased or dispatches now and starts repeating. Any Throwable trims caches at level 2
     * instead of reaching the platform.
     */
    public synchronized void keyPressed(int key) {
        try {
            BrowserPage.setupDisplay();
            BrowserPage.mixEntropy(key);
            if (BrowserPage.startingUp && !isRepeatKey(normalizeKey(key))) {
                return;
            }
            if (pressedTarget != null) {
                return;
            }
            if (BrowserPage.debounceLeftSoftKey && key == -6 && lastSoftKeyMillis + 100 > System.currentTimeMillis()) {
                softKeyDownPending = true;
                return;
            }
            if (BrowserPage.platform == -1 && key == lastKey + 100) {
                getKeyName(key);
            }
            if (BrowserPage.flagAe && key == 59440) {
                return;
            }
            lastKey = key;
            if (key == -11 && BrowserPage.platform == 3) {
                BrowserPage.keysOnRelease = true;
            }
            int mapped = mapKeyOrientation(normalizeKey(key));
            resetRepeat();
            cancelHideTask();
            if (BrowserPage.keysOnRelease && !isRepeatKey(mapped)) {
                return;
            }
            checkKeySequence(mapped);
            dispatchKey(mapped, 0);
            if (isRepeatKey(mapped)) {
                repeatKey = mapped;
                repeatStep = 0;
                nextTickMillis = System.currentTimeMillis() + BrowserPage.repeatDelay;
                // Without platform repeat a 40 ms timer drives tickRepeat; one task is shared and
                // stays until tickRepeat cancels it.
                if (!BrowserPage.keyRepeatFlag && repeatTask == null) {
                    repeatTask = new PageTimerTask(0);
                    timer.schedule(repeatTask, 40, 40);
                }
            }
        } catch (Throwable e) {
            trimCaches(2);
        }
    }

    /**
     * Starts the 500 ms clock task once and resets the loading time used for the animated dots.
     */
    public void startClock() {
        if (clockTask == null) {
            loadingStartMillis = System.currentTimeMillis();
            clockTask = new PageTimerTask(1);
            timer.schedule(clockTask, 0L, 500);
        }
    }

    public void stopClock() {
        if (clockTask != null) {
            clockTask.cancel();
            clockTask = null;
        }
    }

    /**
     * Eases a value from start to target over 160 ms with t + t^2 - t^3, t = elapsed / 160. At 80
     * ms from 0 to 100 it gives 62; in motion it sets both repaint flags so paint draws another
     * frame.
     */
    public static int easeValue(int current, int target, int start, int startTime) {
        if (!BrowserPage.animations) {
            return target;
        }
        int elapsed = Math.max(0, paintStartMillis - startTime);
        if (current != target && elapsed < 160) {
            needsRepaint = true;
            repaintRequested = true;
            return start + (int) ((long) (target - start) * elapsed * (160 * (160 + elapsed) - elapsed * elapsed) / 4096000L);
        }
        return target;
    }

    /**
     * Finds what a page-space point hits: the topmost page that accepts it, else a soft-key zone
     * of the bar. Zones are at least a third of the width at each side; on 240 pixels the left
     * zone ends at 80 and the right starts at 160.
     */
    private Object hitTest(int x, int y) {
        for (int i = pages.size(); i-- > 0;) {
            BrowserPage page;
            if ((page = (BrowserPage) pages.elementAt(i)).hit(x, y)) {
                return page;
            }
        }
        // drawBar runs first so the key indexes match the current state before the zones are
        // measured.
        refreshBar();
        if (shouldShowBar() && y > canvasHeight - toolbarHeight) {
            int leftEdge = BrowserPage.textWidth(1, menuCommands[leftKeyIndex].getLabel()) + 4;
            int rightEdge = rightKeyIndex == 12
                    ? canvasWidth - BrowserPage.textWidth(1, menuCommands[rightKeyIndex].getLabel()) - arrowIcon.getWidth() - 6
                    : canvasWidth - BrowserPage.textWidth(1, menuCommands[rightKeyIndex].getLabel()) - 4;
            if (leftEdge < canvasWidth / 3) {
                leftEdge = canvasWidth / 3;
            }
            if (rightEdge > canvasWidth / 3 << 1) {
                rightEdge = canvasWidth / 3 << 1;
            }
            if (x < leftEdge) {
                return menuCommands[leftKeyIndex];
            }
            if (x >= leftEdge && x <= rightEdge) {
                return menuCommands[centerKeyIndex];
            }
            if (x > rightEdge) {
                return menuCommands[rightKeyIndex];
            }
        }
        return null;
    }

    /**
     * Removes pages above the given one; nothing is removed while a task is in progress. Returns
     * whether any page was removed.
     */
    public boolean popPagesAbove(BrowserPage page) {
        if (BrowserPage.taskProgress >= 0) {
            return false;
        }
        boolean removed = false;
        BrowserPage top;
        while ((top = (BrowserPage) pages.elementAt(pages.size() - 1)) != page) {
            removePage(top);
            removed = true;
        }
        return removed;
    }

    /**
     * Fills the template with the value, which is URL-encoded first when the template is an http
     * address, and opens the result.
     */
    public void showOverlayInput(String template, String value) {
        if (template.startsWith("http://")) {
            value = BrowserPage.urlAsText(value, true);
        }
        navigateTo(new StringBuffer().append("").append(BrowserPage.formatOverlay(template, "", value)).toString());
    }

    /**
     * Builds an overlay body from a title and optional message and loads it as internal page 70 on
     * the top page.
     */
    public static void showOverlay(String title, String message) {
        StringBuffer buffer;
        BrowserPage.appendText((buffer = new StringBuffer()).append(""), title);
        if (message != null) {
            BrowserPage.appendText(buffer.append(""), message);
        }
        topPage().load(new StringBuffer().append("overlay:").append(BrowserPage.pageUrl(70)).toString(), null,
                buffer.toString());
    }

    public static void showOverlay(String message) {
        showOverlay(BrowserPage.getText(37), message);
    }

    /**
     * Stores a trimmed, non-empty address at the end of the recent list, moving a repeat there; at
     * 31 entries the oldest goes before adding, so the list stays at 31. Then opens it.
     */
    public void addRecent(String url) {
        String trimmed;
        if (!(trimmed = url.trim()).equals("") && trimmed.length() > 0) {
            if (recentUrls.contains(trimmed)) {
                recentUrls.removeElement(trimmed);
            }
            if (recentUrls.size() > 30) {
                recentUrls.removeElement(recentUrls.firstElement());
            }
            recentUrls.addElement(trimmed);
            navigateTo(new StringBuffer().append("").append(trimmed).toString());
        }
    }

    /**
     * Only the first request before a paint calls repaint, with serviceRepaints on platform 6;
     * every call sets repaintRequested so paint schedules one more frame.
     */
    public static void requestRepaintFlag() {
        if (!needsRepaint) {
            needsRepaint = true;
            Browser.canvas.repaint();
            if (BrowserPage.platform == 6) {
                Browser.canvas.serviceRepaints();
            }
        }
        repaintRequested = true;
    }

    /**
     * A held page gets every drag, switching to another kind-1 page with flag 2 under the point; a
     * held command is released when the point leaves it.
     */
    public synchronized void pointerDragged(int x, int y) {
        BrowserPage.setupDisplay();
        BrowserPage.mixEntropy(x);
        BrowserPage.mixEntropy(y);
        BrowserPage.countInput(1);
        if (BrowserPage.startingUp) {
            return;
        }
        int px = orientedX(x, y);
        int py = flipX(x, y);
        if (pressedTarget instanceof BrowserPage && ((BrowserPage) pressedTarget).kind == 1) {
            Object hit = hitTest(px, py);
            if (hit instanceof BrowserPage && ((BrowserPage) hit).kind == 1 && ((BrowserPage) hit).hasInput(2)) {
                pressedTarget = hit;
            }
            ((BrowserPage) pressedTarget).pointerDrag(px, py);
            return;
        }
        if (hitTest(px, py) != pressedTarget) {
            pressedTarget = null;
            requestRepaint();
        }
    }

    /**
     * Decides the soft-key slots and the progress shown, then draws the bar when graphics is
     * given. Progress comes from startup (of 160), a task (with percent), a file transfer, or the
     * active request; with none, the bar shows the clock or a speed-dial hint. Returns whether
     * progress is shown.
     */
    private boolean drawBar(Graphics graphics) {
        boolean showProgress = true;
        int total = 0;
        int done = 0;
        StringBuffer text = new StringBuffer();
        int textMode = 0;
        leftKeyIndex = 23;
        rightKeyIndex = 23;
        if (BrowserPage.startingUp) {
            total = 160;
            done = BrowserPage.startupProgress;
        } else if (BrowserPage.taskProgress >= 0) {
            total = BrowserPage.progressTotal;
            done = BrowserPage.taskProgress;
            textMode = 2;
        } else if (BrowserPage.hasFileApi
                && (Browser.canvas.downloadTracker.current >= 0 || BrowserPage.uploadDone >= 0)) {
            // The counter that is further along decides the label; an upload of 500 against no
            // download (-1) shows uploading. Totals are divided by 1000, so 153600 of 512000
            // prints 153/512.
            boolean uploading = BrowserPage.uploadDone > Browser.canvas.downloadTracker.current;
            total = uploading ? BrowserPage.uploadTotal : Browser.canvas.downloadTracker.total;
            done = uploading ? BrowserPage.uploadDone : Browser.canvas.downloadTracker.current;
            rightKeyIndex = 3;
            text.append(uploading ? "Uploading " : "Downloading ").append(done / 1000).append('/').append(total / 1000)
                    .append("");
        } else {
            if (findPageWith(1) == null) {
                return false;
            }
            PageRequest request;
            if ((request = findPageWith(1).activeRequest()) == null && findPageWith(4) != null) {
                request = findPageWith(4).activeRequest();
            }
            if (request != null && !request.done) {
                BrowserPage page;
                // A page with flag 8 supplies its own soft keys; otherwise stop is 38 for a remote
                // request and 3 for a local one.
                if ((page = findPageWith(8)) != null && page.request != null) {
                    leftKeyIndex = page.request.leftKey;
                    rightKeyIndex = page.request.rightKey;
                } else if (request != null && request.isRemote()) {
                    rightKeyIndex = 38;
                } else {
                    rightKeyIndex = 3;
                }
                total = request.getTotal();
                done = request.getDone();
                switch (request.kind) {
                    case 1:
                        text.append(BrowserPage.getText(20));
                        textMode = 1;
                        break;
                    case 2:
                        text.append(BrowserPage.getText(22));
                        textMode = 1;
                        break;
                    case 3:
                    case 4:
                        text.append(BrowserPage.getText(23));
                        text.append(' ').append(request.elapsed() / 1000).append('/').append(total / 1000).append("");
                        break;
                    default:
                        break;
                }
            } else {
                showProgress = false;
                topPage().pollInput();
            }
        }
        // With system soft keys the matching Commands are re-added on each slot change; the centre
        // command is added only on flagAc devices, where the menu command is deferred through
        // pendingRemove.
        if (BrowserPage.systemSoftKeys) {
            // soft keys are shown as system commands
            if (leftKeyIndex != lastLeftSlot || rightKeyIndex != lastRightSlot || centerKeyIndex != lastCenterKeyIndex) {
                if (!firstRun) {
                    if (BrowserPage.systemSoftKeys) {
                        for (int i = 0; i < menuCommands.length; i++) {
                            if (menuCommands[i] != null && i != 23 && i != 28) {
                                removeCommand(menuCommands[i]);
                                if (leftKeyIndex == i || rightKeyIndex == i || centerKeyIndex == i) {
                                    if (BrowserPage.flagAc) {
                                        if (i == 1) {
                                            pendingRemove = true;
                                        } else {
                                            addCommand(menuCommands[i]);
                                        }
                                    } else if (i != centerKeyIndex) {
                                        addCommand(menuCommands[i]);
                                    }
                                }
                            }
                        }
                        lastLeftSlot = leftKeyIndex;
                        lastRightSlot = rightKeyIndex;
                        lastCenterKeyIndex = centerKeyIndex;
                    }
                    if (BrowserPage.flagAc) {
                        addCommand(menuCommands[14]);
                        updateMenuKey(pendingRemove);
                    }
                }
            }
            if (!showProgress) {
                return false;
            }
        }
        if (graphics == null) {
            return showProgress;
        }
        int leftWidth = 0;
        int rightWidth = 0;
        int barTop = canvasHeight - toolbarHeight;
        int width = canvasWidth;
        int barHeight = toolbarHeight;
        if (!BrowserPage.systemSoftKeys) {
            graphics.setColor(palette[26]);
            graphics.drawLine(0, barTop, width - 1, barTop);
            int gap;
            // Any height above the gradient is filled with its first colour, so the gradient lines
            // stay at the bottom of the bar.
            if ((gap = Math.max(0, barHeight - sideBarHeight)) > 0) {
                BrowserPage.fillArea(graphics, 0, barTop + 1, canvasWidth, gap, sideBarColors[0]);
            }
            gap++;
            for (int i = 0; i < sideBarHeight; i++) {
                graphics.setColor(sideBarColors[i]);
                graphics.drawLine(0, barTop + i + gap, width - 1, barTop + i + gap);
            }
            String leftLabel = menuCommands[leftKeyIndex].getLabel();
            String rightLabel = menuCommands[rightKeyIndex].getLabel();
            String centerLabel = menuCommands[centerKeyIndex].getLabel();
            if (BrowserPage.leftKeyInTitle) {
                leftLabel = "";
            }
            leftWidth = BrowserPage.textWidth(0, leftLabel)
                    + (leftKeyIndex != 23 && !BrowserPage.leftKeyInTitle ? 4 : 0);
            int rightText = BrowserPage.textWidth(0, rightLabel);
            int rightDiff = rightKeyIndex - 23;
            // 4 pixels of padding unless the slot is empty
            rightWidth = rightText + ((rightDiff | -rightDiff) >>> 31 << 2);
            int centerText = BrowserPage.textWidth(1, centerLabel);
            // (d | -d) >>> 31 is 1 for any nonzero d and 0 for zero; slot 12 gives -11 and 4
            // pixels, slot 23 gives 0.
            int centerDiff = centerKeyIndex - 23;
            int centerWidth = centerText + ((centerDiff | -centerDiff) >>> 31 << 2);
            // Side labels are shortened when either reaches half the space beside the centre
            // label; width 240 and centre 40 allow 99 pixels each.
            if (leftWidth >= width - centerWidth >> 1 || rightWidth >= width - centerWidth >> 1) {
                leftLabel = BrowserPage.truncate(0, leftLabel, (width - centerWidth >> 1) - 1, ".");
                leftWidth = BrowserPage.textWidth(0, leftLabel);
                rightLabel = BrowserPage.truncate(0, rightLabel, (width - centerWidth >> 1) - 1, ".");
                rightWidth = BrowserPage.textWidth(0, rightLabel);
            }
            // The arrow goes with slots 12, 38 or 3 on a remote request, and only when it fits
            // beside the label.
            boolean showArrow = rightKeyIndex == 12 || rightKeyIndex == 38 || rightKeyIndex == 3
                    && topPage().activeRequest() != null && topPage().activeRequest().isRemote();
            if (arrowIcon != null) {
                showArrow = showArrow && arrowIcon.getWidth() + 1 + rightWidth < (width - centerWidth >> 1) - 1;
            }
            if (showArrow) {
                rightWidth += arrowIcon.getWidth();
            }
            graphics.setColor(palette[1]);
            if (pressedTarget == menuCommands[leftKeyIndex] && menuCommands[leftKeyIndex] != menuCommands[23]) {
                BrowserPage.drawHighlight(graphics, 0, barTop, leftWidth, toolbarHeight - 1);
                graphics.setColor(palette[2]);
            }
            drawLabel(graphics, 0, leftLabel, 2, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(palette[1]);
            if (pressedTarget == menuCommands[rightKeyIndex] && menuCommands[rightKeyIndex] != menuCommands[23]) {
                BrowserPage.drawHighlight(graphics, width - rightWidth, barTop, rightWidth, toolbarHeight - 1);
                graphics.setColor(palette[2]);
                if (showArrow) {
                    graphics.drawImage(arrowIcon, width - rightWidth + 1, canvasHeight - arrowIcon.getHeight() - iconOffsetY,
                            Graphics.TOP | Graphics.LEFT);
                }
            } else if (showArrow) {
                graphics.drawImage(keyArrowImage, width - rightWidth + 1, canvasHeight - arrowIcon.getHeight() - iconOffsetY,
                        Graphics.TOP | Graphics.LEFT);
            }
            drawLabel(graphics, 0, rightLabel, width - 2, Graphics.TOP | Graphics.RIGHT);
            if (pressedTarget == menuCommands[centerKeyIndex] && menuCommands[centerKeyIndex] != menuCommands[23]) {
                BrowserPage.drawHighlight(graphics, (width >> 1) - (centerWidth >> 1), barTop, centerWidth, toolbarHeight - 1);
                graphics.setColor(palette[2]);
            }
            if (!BrowserPage.leftKeyInTitle) {
                drawLabel(graphics, 1, centerLabel, width >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (showProgress) {
            fillPaintBar(graphics, done, total, leftWidth, canvasHeight - toolbarHeight,
                    canvasWidth - rightWidth - leftWidth, toolbarHeight, textMode, text);
        } else if (centerKeyIndex == 23) {
            int statusWidth = BrowserPage.textWidth(0, statusText);
            if (leftWidth + (statusWidth >> 1) + 1 < width >> 1 && rightWidth + (statusWidth >> 1) + 1 < width >> 1) {
                int firstChar = this.pendingKey;
                char secondChar = ' ';
                PageRequest request;
                String dial;
                // Without a pending pair the current page's speed-dial address is matched against
                // the # and * combinations from keyText to find the pair to show.
                if (firstChar == 0 && (request = topPage().request) != null && request.hasSpeedDial()
                        && (dial = topPage().request.getSpeedDial()) != null) {
                    char[] combo = new char[2];
                    if (BrowserPage.textStarts(dial, "speeddial:")) {
                        dial = dial.substring(12);
                    }
                    search:
                    for (int i = 0; i < 2; i++) {
                        char prefix = "#*".charAt(i);
                        for (int j = 0; j < 12 && j < "".length(); j++) {
                            char digit = "".charAt(j);
                            String target;
                            if ((target = BrowserPage.keyText(prefix, digit, false)) != null && (target.equals(dial)
                                    || target.equals(new StringBuffer().append("").append(dial).toString())
                                    || target.equals(new StringBuffer().append("nint:").append(dial).toString())
                                    || target.startsWith("feed:start") && dial.startsWith("feed:start"))) {
                                combo[0] = prefix;
                                combo[1] = digit;
                                break search;
                            }
                        }
                    }
                    // While the page has flag 2 and the menu is closed, a match only schedules a
                    // tip after 1.5 s; otherwise the pair is drawn in the bar.
                    if (topPage().hasInput(2) && !menuOpen) {
                        if (combo[0] != '\0' && tipTask == null) {
                            tipTask = new PageTimerTask(24);
                            timer.schedule(tipTask, 1500);
                        }
                    } else {
                        firstChar = combo[0];
                        secondChar = combo[1];
                    }
                }
                if (firstChar != 0) {
                    graphics.drawImage(softKeyBg, (width >> 1) - 1, barTop + 1, Graphics.TOP | Graphics.RIGHT);
                    graphics.drawImage(softKeyBg, width >> 1, barTop + 1, Graphics.TOP | Graphics.LEFT);
                    graphics.setColor(palette[31]);
                    drawLabel(graphics, 1, String.valueOf((char) firstChar), (width - softKeyBg.getWidth() >> 1) - 1,
                            Graphics.TOP | Graphics.HCENTER);
                    drawLabel(graphics, 1, String.valueOf(secondChar), width + softKeyBg.getWidth() >> 1,
                            Graphics.TOP | Graphics.HCENTER);
                } else {
                    graphics.setColor(palette[1]);
                    drawLabel(graphics, 0, statusText, width >> 1, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
        return showProgress;
    }

    /**
     * Draws a progress bar in the given box: outline, filled and empty gradients with a three-line
     * bevel at the edge, then the label centred and shortened to fit.
     */
    private void fillPaintBar(Graphics graphics, int done, int total, int left, int top, int width, int height,
            int mode, StringBuffer text) {
        int value = BrowserPage.clamp(done, 0, total);
        graphics.setColor(palette[26]);
        graphics.drawRect(left, top, width - 1, height);
        left++;
        top++;
        width -= 2;
        // Zero total gives an empty bar; width 100, done 30 and total 120 give 25 filled pixels.
        int filled = total != 0 ? width * value / total : 0;
        BrowserPage.fillGradient(graphics, left, top, filled, height, palette[38], palette[39]);
        int rest = width - filled;
        BrowserPage.fillGradient(graphics, left + filled, top, rest, height, palette[29], palette[30]);
        if (rest >= 1) {
            graphics.setColor(palette[21]);
            graphics.drawLine(left + filled, top, left + filled, top + height - 2);
        }
        if (rest >= 2) {
            graphics.setColor(palette[22]);
            graphics.drawLine(left + 1 + filled, top, left + 1 + filled, top + height - 2);
            graphics.drawLine(left + 1 + filled, top, width, top);
        }
        if (rest >= 3) {
            graphics.setColor(palette[23]);
            graphics.drawLine(left + 2 + filled, top + 1, left + 2 + filled, top + height - 2);
            graphics.drawLine(left + 2 + filled, top + 1, width, top + 1);
        }
        graphics.setColor(palette[28]);
        if (mode == 2) {
            text.append(' ').append(value * 100 / Math.max(total, 1)).append('%');
        }
        // The width is measured before the dots are added, so the label stays still while they
        // change.
        int length = text.length();
        int textWidth = BrowserPage.textWidth(0, text.toString());
        if (mode == 1) {
            // animated dots
            text.append("...".substring(0, (int) (System.currentTimeMillis() - loadingStartMillis >> 9) & 3));
        }
        String s = text.toString();
        // On overflow the text is shortened, keeping the dots in mode 1 or a "..." ending in other
        // modes.
        if ((width - textWidth >> 1) + BrowserPage.textWidth(0, s) > width) {
            text.delete(0, length);
            if (mode != 1) {
                text.insert(0, "...");
            }
            s = BrowserPage.truncate(0, s, width, text.toString());
            textWidth = BrowserPage.textWidth(0, s);
        }
        drawLabel(graphics, 0, s, left + (width >> 1) - (textWidth >> 1), Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Searches from the top of the stack, so the highest page showing the address wins.
     */
    public static BrowserPage findPage(String url) {
        for (int i = pages.size(); i-- > 0;) {
            BrowserPage page;
            if ((page = (BrowserPage) pages.elementAt(i)).request != null && url.equals(page.request.url)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Highest page with the given flag, or null.
     */
    public static BrowserPage findPageWith(int flag) {
        for (int i = pages.size(); i-- > 0;) {
            BrowserPage page;
            if ((page = (BrowserPage) pages.elementAt(i)).hasInput(flag)) {
                return page;
            }
        }
        return null;
    }

    public static BrowserPage topPage() {
        if (pages.isEmpty()) {
            return null;
        }
        return (BrowserPage) pages.lastElement();
    }

    public static PageRequest topRequest() {
        return topPage().request;
    }

    /**
     * Idle while a touch is in use or the top page has no request; otherwise paint lets the top
     * page draw its extra layer.
     */
    public boolean isIdle() {
        return pointerDown || topPage().request == null;
    }

    /**
     * The bar is hidden only when no progress shows and either system soft keys are used or hasBar
     * is set with no input and no soft keys on the top request. drawBar(null) runs as part of the
     * test and updates the key slots.
     */
    public boolean shouldShowBar() {
        if ((BrowserPage.hasBar && !topPageAcceptsInput()
                && (pages.size() <= 0 || topRequest().leftKey <= 0 && topRequest().rightKey <= 0)
                || BrowserPage.systemSoftKeys) && !drawBar(null)) {
            return false;
        }
        return true;
    }

    public boolean isSpecialView() {
        if (BrowserPage.hasBar && (!BrowserPage.leftKeyInTitle || !shouldShowBar())) {
            return false;
        }
        return true;
    }

    public void toggleLayoutMode() {
        BrowserPage.hasBar = !BrowserPage.hasBar;
        repaintPages();
        repaint();
    }

    /**
     * Draws the splash screen until startup ends, then the page stack, soft-key bar and title bar,
     * through a back buffer when needed. Any Throwable trims caches at level 2 instead of reaching
     * the platform.
     */
    public synchronized void paint(Graphics g) {
        if (!painted || firstRun) {
            // startup screen
            if (backgroundImage == null) {
                try {
                    backgroundImage = BrowserPage.loadImage(83);
                    backgroundImage = BrowserPage.scaleImage(backgroundImage, 0, screenHeight, 0, false);
                } catch (Throwable e) {
                    trimCaches(2);
                    return;
                }
            }
            try {
                if (backgroundImage != null) {
                    // The background is drawn at every pixel column; a one-pixel-wide image tiles
                    // the width this way.
                    for (int x = 0; x < screenWidth; x++) {
                        g.drawImage(backgroundImage, x, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
                if (splashLogo == null) {
                    splashLogo = BrowserPage.loadImage(69);
                }
                if (splashLogo != null) {
                    g.drawImage(splashLogo, getWidth() >> 1, getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                // After two startup steps, progress is 768 of 1280. With pending pages the total
                // grows by 512 per step, and the running step adds up to 512 over 30 s, so 15 s
                // adds 256.
                int total = 1280;
                int progress = 256 * (1 + paintCount);
                StringBuffer sb;
                if (hasPendingUrl()) {
                    sb = new StringBuffer(BrowserPage.getText(113));
                    total = 1280 + 512 * BrowserPage.startupSteps.length;
                    if (BrowserPage.startupDone) {
                        progress += 512 * BrowserPage.startupSteps.length;
                    } else {
                        progress += 512 * Math.max(0, BrowserPage.startIndex);
                        if (BrowserPage.startIndex == lastPagePos && BrowserPage.startIndex != -1) {
                            progress += 512 * BrowserPage.clamp((int) (System.currentTimeMillis() - progressStartMillis),
                                    0, 30000) / 30000;
                        } else {
                            progressStartMillis = System.currentTimeMillis();
                            lastPagePos = BrowserPage.startIndex;
                        }
                    }
                } else {
                    sb = new StringBuffer(BrowserPage.getText(134));
                }
                int barY = getHeight() - BrowserPage.fonts[0].getHeight() - 15;
                g.setColor(0x394C84);
                // The bar starts at a tenth of the width and is at most 80 percent wide: 240 wide
                // with 768 of 1280 gives 115 of 192 pixels.
                g.fillRect(getWidth() / 10, barY, (getWidth() << 3) * progress / (10 * total), 10);
                g.drawRect(getWidth() / 10, barY, (getWidth() << 3) / 10, 10);
                g.setColor(0x394C84);
                g.setFont(BrowserPage.fonts[0]);
                g.drawString(sb.toString(), getWidth() >> 1, getHeight() - 2, Graphics.BOTTOM | Graphics.HCENTER);
            } catch (Throwable e) {
                trimCaches(2);
                return;
            }
            if (BrowserPage.flagAw && paintCount > 2) {
                splashTicks++;
            }
            return;
        }
        // Splash images are dropped once normal painting begins.
        splashLogo = null;
        backgroundImage = null;
        if (BrowserPage.doubleBuffer || BrowserPage.landscape) {
            if (offscreenImage == null) {
                // Heap accounting at 2 bytes per pixel, 4 beyond 65536 colours: 240 x 320 counts
                // 153600 or 307200 bytes.
                int size = screenWidth * screenHeight << 1;
                try {
                    if (Browser.display.numColors() > 65536) {
                        size <<= 1;
                    }
                    if (BrowserPage.landscape) {
                        // In landscape the buffer is as tall as the screen is wide, and with
                        // flagE2 only as wide as the shorter side; the sprite rotates it a quarter
                        // turn on output.
                        offscreenImage = Image.createImage(BrowserPage.flagE2 ? Math.min(screenHeight, screenWidth)
                                : screenHeight, screenWidth);
                        offscreenSprite = new Sprite(offscreenImage);
                        offscreenSprite.setTransform(Sprite.TRANS_ROT90);
                        offscreenSprite.setPosition(0, 0);
                    } else {
                        offscreenImage = Image.createImage(screenWidth, screenHeight);
                    }
                    offscreenGraphics = offscreenImage.getGraphics();
                    BrowserPage.heapUsed += size;
                } catch (Throwable e) {
                    trimCaches(2);
                    return;
                }
            }
            try {
                pendingGraphics = g;
                (g = offscreenGraphics).setClip(0, 0, offscreenImage.getWidth(), offscreenImage.getHeight());
            } catch (Throwable e) {
                trimCaches(2);
                return;
            }
        }
        try {
            // Cleared before drawing so easeValue calls in this frame can set it again to ask for
            // another frame.
            repaintRequested = false;
            // Repeat steps are sent from paint so that each one comes with a frame.
            if (repeatPending && repeatStep >= 0) {
                dispatchKey(repeatKey, ++repeatStep);
            }
            repeatPending = false;
            paintStartMillis = (int) System.currentTimeMillis();
            int stripWidth;
            // when rotated the screen is drawn in strips as wide as the offscreen image
            for (int offset = 0; offset < canvasWidth; offset += stripWidth) {
                if (BrowserPage.landscape) {
                    // The first strip takes the remainder: 320 wide in a 240 buffer gives 80, then
                    // 240.
                    stripWidth = offset == 0 && canvasWidth != offscreenImage.getWidth()
                            ? canvasWidth % offscreenImage.getWidth() : offscreenImage.getWidth();
                    g.translate(-offset - g.getTranslateX(), -g.getTranslateY());
                    g.setClip(-g.getTranslateX(), 0, stripWidth, offscreenImage.getHeight());
                } else {
                    stripWidth = canvasWidth;
                }
                if (wasConnected != shouldShowBar()) {
                    wasConnected = !wasConnected;
                    repaintPages();
                }
                int barPage = -1;
                int first = 0;
                BrowserPage base = null;
                // Scans from the top down to find the highest page with flag 21, which gets the
                // bar, and the lowest page where painting must start.
                for (int i = pages.size() - 1; i >= 0; i--) {
                    BrowserPage page = (BrowserPage) pages.elementAt(i);
                    if (barPage < 0 && page.hasInput(21)) {
                        barPage = i;
                    }
                    page.setVisible(repeatStep >= 0);
                    if (base == null || !page.isOpaque(base) || base.isTransparent()) {
                        first = i;
                        base = page;
                    }
                }
                for (; first < pages.size(); first++) {
                    BrowserPage page;
                    (page = (BrowserPage) pages.elementAt(first)).paint(g);
                    // The bar is drawn right after its page, so higher pages draw over it.
                    if (barPage == first) {
                        if (wasConnected) {
                            if (g.getClipY() + g.getClipHeight() > canvasHeight - toolbarHeight) {
                                drawBar(g);
                            }
                            if (!page.isSpecial() && g.getClipY() + g.getClipHeight() > canvasHeight - toolbarHeight - 1
                                    && BrowserPage.alphaBlend) {
                                if (softKeyShadow == null) {
                                    createGradients();
                                }
                                g.drawImage(softKeyShadow, 0, canvasHeight - toolbarHeight - 1,
                                        Graphics.TOP | Graphics.LEFT);
                            }
                        }
                        // Title bar: gradient, left-key label when it is shown there, page icon
                        // and title, count badge and menu badge, drawn from right to left.
                        if (isSpecialView()) {
                            if (g.getClipY() < sideBarHeight) {
                                // title bar
                                Image icon = null;
                                String title = null;
                                int iconLeftOffset = 0;
                                int textLeft = 2;
                                int count = 0;
                                PageRequest request = findPageWith(5).request;
                                int right = canvasWidth;
                                for (int i = 0; i < sideBarHeight; i++) {
                                    g.setColor(sideBarColors[i]);
                                    g.drawLine(0, i, right, i);
                                }
                                if (BrowserPage.leftKeyInTitle && !BrowserPage.systemSoftKeys) {
                                    String label = menuCommands[leftKeyIndex].getLabel();
                                    g.setColor(palette[1]);
                                    BrowserPage.drawText(g, 1, label, right - 2, 1, Graphics.TOP | Graphics.RIGHT);
                                    right -= BrowserPage.textWidth(1, label) + 4;
                                }
                                if (request != null) {
                                    title = request.title;
                                    icon = request.getIcon();
                                    count = request.count;
                                    if (icon != null) {
                                        textLeft = 2 + (4 + sideIconSize);
                                    }
                                }
                                // On platform 0 in portrait, the icon moves right by a fixed
                                // offset for screen heights 160, 208, 320 and 416.
                                if (!BrowserPage.landscape && BrowserPage.platform == 0) {
                                    switch (getHeight()) {
                                        case 160:
                                            iconLeftOffset = 13;
                                            break;
                                        case 208:
                                            iconLeftOffset = 17;
                                            break;
                                        case 320:
                                            iconLeftOffset = 22;
                                            break;
                                        case 416:
                                            iconLeftOffset = 28;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                int textX = textLeft + iconLeftOffset;
                                if (sideBarBackground != null) {
                                    BrowserPage.clipTo(g, g.getClipX(), g.getClipY(), g.getClipWidth(), sideBarHeight);
                                    g.drawImage(sideBarBackground, right, 0, Graphics.TOP | Graphics.RIGHT);
                                    right -= sideBarBackground.getWidth();
                                    // More than one item shows the icon; fewer than three adds a
                                    // crossed line over it.
                                    if (count > 1) {
                                        g.drawImage(sideBarIcon, right, sideBarHeight - sideBarIcon.getHeight() >> 1,
                                                Graphics.TOP | Graphics.RIGHT);
                                        if (count < 3) {
                                            g.setColor(0);
                                            g.drawLine(right - 1, 0, right - sideBarIcon.getWidth(), sideBarIcon.getHeight() - 2);
                                            g.drawLine(right + 1, 0, right - sideBarIcon.getWidth() + 2,
                                                    sideBarIcon.getHeight() - 2);
                                            g.setColor(0xFFFF00);
                                            g.drawLine(right, 0, right - sideBarIcon.getWidth() + 1, sideBarIcon.getHeight() - 2);
                                        }
                                        right -= sideBarIcon.getWidth();
                                    }
                                    BrowserPage.drawSideIcons(g);
                                }
                                if (showBadge || showMenuBadge) {
                                    g.drawImage(badgeImage, right, sideBarHeight - badgeImage.getHeight() >> 1,
                                            Graphics.TOP | Graphics.RIGHT);
                                    right -= badgeImage.getWidth();
                                }
                                if (title != null) {
                                    String shown = BrowserPage.truncate(1, title, right - textX, null);
                                    g.setColor(palette[0]);
                                    BrowserPage.drawText(g, 1, shown, textX, 1, Graphics.TOP | Graphics.LEFT);
                                    int space;
                                    // On internal pages titled with the product name, the first
                                    // word is drawn again in palette colour 37.
                                    if (BrowserPage.keyOf(request.url) != -1 && shown.equals(BrowserPage.productName)
                                            && (space = shown.indexOf(' ')) != -1) {
                                        g.setColor(palette[37]);
                                        BrowserPage.drawText(g, 1, shown.substring(0, space), textX, 1,
                                                Graphics.TOP | Graphics.LEFT);
                                    }
                                }
                                if (icon != null) {
                                    g.drawImage(icon, iconLeftOffset + 2, sideBarHeight - sideIconSize - 1 >> 1,
                                            Graphics.TOP | Graphics.LEFT);
                                }
                            }
                            if (g.getClipY() < sideBarHeight + 4 && BrowserPage.alphaBlend) {
                                if (softKeyGradient == null) {
                                    createGradients();
                                }
                                g.drawImage(softKeyGradient, 0, sideBarHeight, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                if (!isIdle()) {
                    topPage().drawSelf(g);
                }
                // The finished buffer or strip is copied to the screen; in landscape the rotated
                // sprite is placed at the strip's offset.
                if (BrowserPage.doubleBuffer || BrowserPage.landscape) {
                    if (BrowserPage.landscape) {
                        pendingGraphics.setClip(0, 0, screenWidth, screenHeight);
                        offscreenSprite.setPosition(0, offset);
                        offscreenSprite.paint(pendingGraphics);
                    } else {
                        pendingGraphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            // A frame that asked for more is followed by another paint, and afterPaint waits until
            // none is asked.
            if (repaintRequested) {
                if (BrowserPage.paintDirectly) {
                    PageTimerTask.paintNow();
                    return;
                }
                repaint();
                return;
            }
            if (needsRepaint) {
                needsRepaint = false;
                PageTimerTask.paintQueued = false;
                PageTimerTask.afterPaint(topRequest());
            }
        } catch (Throwable e) {
            trimCaches(2);
        }
    }

    /**
     * Runs only when a size is known and differs: updates dimensions, orientation and page
     * layouts, drops the gradients, and drops the back buffer when its size no longer fits,
     * returning its bytes to heapUsed.
     */
    public synchronized void sizeChanged(int w, int h) {
        if (screenWidth != 0 && screenHeight != 0 && (w != screenWidth || h != screenHeight)) {
            int width = getWidth();
            int height = getHeight();
            if (BrowserPage.landscape) {
                canvasWidth = height;
                canvasHeight = width;
            } else {
                canvasHeight = height;
                canvasWidth = width;
            }
            screenWidth = width;
            screenHeight = height;
            softKeyShadow = null;
            softKeyGradient = null;
            setOrientation(BrowserPage.landscape);
            for (int i = 0; i < pages.size(); i++) {
                BrowserPage page;
                if ((page = (BrowserPage) pages.elementAt(i)).request != null) {
                    page.request.updateLayout();
                }
            }
            repaintPages();
            if (offscreenImage != null && (offscreenImage.getWidth() != canvasWidth
                    || offscreenImage.getHeight() != canvasHeight)) {
                int size = offscreenImage.getWidth() * offscreenImage.getHeight() << 1;
                if (Browser.display.numColors() > 65536) {
                    size <<= 1;
                }
                BrowserPage.heapUsed -= size;
                offscreenSprite = null;
                offscreenImage = null;
            }
            repaint();
        }
    }

    /**
     * Any key repeat stops when the canvas is shown or hidden.
     */
    public synchronized void showNotify() {
        resetRepeat();
        repaint();
    }

    public synchronized void hideNotify() {
        resetRepeat();
    }

    /**
     * Tries a 400-character address box, then a 200-character one with no constraints when the
     * device rejects those settings.
     */
    private static TextBox createInputBox() {
        try {
            // TextField.SENSITIVE | TextField.URL
            return new TextBox(BrowserPage.getText(39), "", 400, 524292);
        } catch (IllegalArgumentException e) {
            return new TextBox(BrowserPage.getText(39), "", 200, 0);
        }
    }

    /**
     * Opens a text box after cancelling the top request; the title shows the size the device
     * accepted.
     */
    public static void openInputBox(String title, String text, int constraints) {
        PageRequest request;
        if ((request = topRequest()) != null) {
            request.cancel();
        }
        // The size is at least 5524 or the text length, unless a device limit is set.
        int maxLen = Math.max(5524, text.length());
        if (BrowserPage.maxLength > 0) {
            maxLen = BrowserPage.maxLength;
        }
        // shrink the size until the device accepts it
        while (maxLen > 255) {
            if (text.length() > maxLen) {
                text = text.substring(0, maxLen);
            }
            TextBox box;
            try {
                box = new TextBox("", text, maxLen, constraints);
            } catch (Throwable e) {
                // Each failure shrinks the size by a tenth: 2475, 2228, 2006 and so on while above
                // 255.
                maxLen -= maxLen / 10;
                continue;
            }
            if (title == null) {
                title = BrowserPage.getText(40);
            }
            box.setTitle(new StringBuffer().append(title).append(" (").append(box.getMaxSize()).append(")").toString());
            box.addCommand(menuCommands[9]);
            box.addCommand(menuCommands[10]);
            addExitCommand(box);
            // On flagL devices the first command from the box is dropped.
            Browser.canvas.suppressCommand = BrowserPage.flagL;
            box.setCommandListener(Browser.canvas);
            Browser.display.setCurrent(box);
            break;
        }
        if (!BrowserPage.flagA2) {
            BrowserPage.flagA2 = true;
            BrowserPage.setDirty(false);
        }
    }

    /**
     * Level n frees requests at level n and pages at level n - 1; trimCaches(2) clears every
     * collected request and all images.
     */
    public static void trimCaches(int level) {
        releaseCaches(level, level - 1);
    }

    public void updateStatusText() {
        statusText = BrowserPage.clockOn ? formatTime(-1, true, null) : "";
    }

    /**
     * Shifts the levels the other way; releaseCacheLevel(1) only asks pages to release at level 1.
     */
    public void releaseCacheLevel(int level) {
        releaseCaches(level - 1, level);
    }

    /**
     * Formats the hour and minute; an hour outside 0 to 23 is read from the calendar. 24-hour form
     * pads both parts, so 9:05 is "09:05"; 12-hour form gives 13:07 as "1:07" and hour 0 as 12.
     */
    public static String formatTime(int hour, boolean local, Calendar calendar) {
        Calendar time = calendar != null ? calendar : BrowserPage.getCalendar(false, local);
        if (hour < 0 || hour > 23) {
            hour = time.get(Calendar.HOUR_OF_DAY);
        }
        int minute = time.get(Calendar.MINUTE);
        if (BrowserPage.use24h) {
            return new StringBuffer().append(hour < 10 ? "0" : "").append(hour).append(":").append(minute < 10 ? "0" : "")
                    .append(minute).toString();
        }
        boolean morning = true;
        if (hour >= 12) {
            morning = false;
            hour -= 12;
        }
        return new StringBuffer().append(hour == 0 ? 12 : hour).append(":").append(minute < 10 ? "0" : "").append(minute)
                .append(morning ? "" : "").toString();
    }
}
