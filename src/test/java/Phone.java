import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** Test helper: the MIDlet started in MicroEmulator's Headless, and a local web server. */
public final class Phone {
    public static final Map<String, byte[]> pages = new HashMap<>();
    public static final Map<String, String> types = new HashMap<>();
    public static final Map<String, Integer> hits = new HashMap<>();
    public static HttpServer server;
    public static volatile String lastQuery;

    /** Starts the MIDlet on the stand-in phone and waits for its first page. */
    public static void start() throws Exception {
        start("-d", "org/microemu/device/default/nokia.xml");
    }

    /** Starts the MIDlet on a phone chosen by the options. */
    public static void start(String... phone) throws Exception {
        // Only one MIDlet runs per JVM. Later calls keep the first call's device, whatever options
        // they pass.
        if (Browser.canvas != null) {
            return;
        }
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--usesystemclassloader",
            "--rms", "memory", "--impl", "org.microemu.cldc.file.FileSystem"));
        args.addAll(java.util.Arrays.asList(phone));
        args.add("Browser");
        // A daemon thread, so the JVM can still exit while the emulator's main keeps running.
        Thread t = new Thread(() -> org.microemu.app.Headless.main(args.toArray(new String[0])));
        t.setDaemon(true);
        t.start();
        // painted is private and is read through reflection.
        java.lang.reflect.Field painted = BrowserCanvas.class.getDeclaredField("painted");
        painted.setAccessible(true);
        // keys count once run() has ended with the first page shown
        waitFor(() -> Browser.canvas != null && painted.getBoolean(Browser.canvas) && !BrowserCanvas.firstRun
                && BrowserCanvas.topPage() != null && BrowserCanvas.topPage().request != null);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    public static void waitFor(Check check) throws Exception {
        // The check is polled every 50 ms for at most 15 s, about 300 checks, before the wait
        // fails.
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /** Serves path with an HTML body on 127.0.0.1 and gives its address. */
    public static String serve(String path, String type, byte[] body) throws Exception {
        if (server == null) {
            // Port 0 takes any free port. The address returned below reads it back.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String p = exchange.getRequestURI().getPath();
                // Hits are counted before the slow delay and the 404, so missing paths are counted
                // too.
                hits.merge(p, 1, Integer::sum);
                lastQuery = exchange.getRequestURI().getRawQuery();
                // /slow paths answer after 8 s so a stop can be sent mid-download. An interrupt
                // returns without a reply.
                if (p.startsWith("/slow")) {
                    try {
                        Thread.sleep(8000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                byte[] data = pages.get(p);
                if (data == null) {
                    // A length of -1 sends the status with no body.
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    exchange.getResponseHeaders().add("Content-Type", types.get(p));
                    exchange.sendResponseHeaders(200, data.length);
                    try (OutputStream out = exchange.getResponseBody()) {
                        out.write(data);
                    }
                }
                exchange.close();
            });
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        // Serving a path again replaces its body and type. Removing it from pages makes it answer
        // 404.
        pages.put(path, body);
        types.put(path, type);
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public static String serve(String path, String html) throws Exception {
        return serve(path, "text/html; charset=utf-8", html.getBytes("UTF-8"));
    }

    public static void key(int code) {
        Browser.canvas.keyPressed(code);
        Browser.canvas.keyReleased(code);
    }

    public static String topUrl() {
        PageRequest r = BrowserCanvas.topRequest();
        return r == null ? null : r.url;
    }

    public static BrowserPage main() {
        return BrowserCanvas.findPageWith(1);
    }

    /** Opens an address on the main page and waits until it is shown. */
    public static void open(String url) throws Exception {
        Browser.canvas.navigateTo(url);
        // navigateTo returns before loading ends, so both an idle main page and the matching
        // address are required.
        waitFor(() -> main().activeRequest() == null && url.equals(main().request.url));
    }

    /** Waits until the main page has loaded, then gives its title. */
    public static String loaded() throws Exception {
        waitFor(() -> main().activeRequest() == null);
        return main().request.title;
    }

    /** Moves the top layer's focus with the up and down keys to the item with an address, then fires. */
    public static void choose(String address) {
        PageRequest r = BrowserCanvas.topRequest();
        int item = 0;
        // The address must be an item of the top layer, because the scan stops only when it finds
        // one.
        while (!address.equals(r.itemAddress(item))) {
            item++;
        }
        // -2 moves the focus down and -1 moves it up. The guard caps the moves at 40 if the focus
        // never reaches the item.
        for (int guard = 0; r.focus != item && guard < 40; guard++) {
            key(r.focus < item ? -2 : -1);
        }
        // -5 fires the focused item.
        key(-5);
    }

    /** Taps the middle of an item of the main page's document. */
    public static void tap(int item) {
        PageRequest r = main().request;
        int[] b = r.bounds(item);
        // The document y is shifted below the side bar and up by the scroll. For example, with
        // side bar 20, item top 100 and scrollY 40, the tap is at y = 82.
        int y = BrowserCanvas.sideBarHeight + b[0] - r.scrollY + 2;
        Browser.canvas.pointerPressed(6, y);
        Browser.canvas.pointerReleased(6, y);
    }
}
