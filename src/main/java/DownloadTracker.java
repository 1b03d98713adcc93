import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Saves downloads with the file API under the phone's first file root. current and total feed
 * the progress bar; current is -1 while nothing downloads.
 */
public final class DownloadTracker {
    public int current = -1;
    public int total;
    /** Whether the last download was saved whole. */
    public boolean saved;
    private final String root;

    public DownloadTracker() {
        // Fails with NoClassDefFoundError where the phone has no file API
        Enumeration roots = FileSystemRegistry.listRoots();
        root = roots.hasMoreElements() ? (String) roots.nextElement() : "";
    }

    /**
     * Saves one download and returns whether it arrived whole; the tracker is reset first and
     * current always ends at -1.
     */
    public static boolean download(String url, String baseUrl) {
        DownloadTracker tracker = Browser.canvas.downloadTracker;
        BrowserPage page = BrowserCanvas.findPageWith(4);
        tracker.saved = false;
        tracker.current = 0;
        tracker.total = 0;
        FileConnection file = null;
        OutputStream out = null;
        ConnectionInputStream in = null;
        boolean written = false;
        try {
            String address = BrowserPage.resolve(baseUrl, url);
            // the file's name: after the last slash, before any query
            String name = address.indexOf('?') < 0 ? address : address.substring(0, address.indexOf('?'));
            // An address ending in a slash leaves an empty name, which is refused with the address
            // as the message.
            name = name.substring(name.lastIndexOf('/') + 1);
            if (name.length() == 0) {
                throw new IOException(address);
            }
            in = page.openStream(address, page.request);
            // A negative total from the request shows as 0.
            tracker.total = Math.max(0, page.request.getTotal());
            file = (FileConnection) Connector.open("file:///" + tracker.root + name);
            if (file.exists()) {
                file.truncate(0);
            } else {
                file.create();
            }
            // Set only once the file was created or truncated, so a failure before that never
            // deletes a file that was already there.
            written = true;
            out = file.openOutputStream();
            byte[] buffer = new byte[2048];
            int count;
            while ((count = in.read(buffer, 0, buffer.length)) > 0) {
                out.write(buffer, 0, count);
                tracker.current += count;
            }
            // A stopped download counts as not saved even when the loop ended normally.
            tracker.saved = !page.request.aborted;
        } catch (Throwable e) {
            // String.valueOf turns a null message into the text "null", not a null field.
            page.errorMessage = String.valueOf(e.getMessage());
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                if (file != null) {
                    // a broken or stopped download leaves no partial file
                    if (!tracker.saved && written && file.exists()) {
                        file.delete();
                    }
                    file.close();
                }
            } catch (Throwable e) {
                // A failing close or delete also reports the download as not saved.
                tracker.saved = false;
            }
            page.closeConnection();
            // Back to -1 so the progress bar goes away.
            tracker.current = -1;
            Browser.canvas.requestRepaint();
        }
        return tracker.saved;
    }
}
