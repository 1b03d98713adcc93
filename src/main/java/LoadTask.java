/**
 * Worker thread whose constructor picks a mode. Mode 0 (page constructor) loads a page into the
 * canvas and appends its URL to history. Mode -1 downloads the URL against the request's base URL
 * and reports success as an overlay. Mode 1 sends a failure overlay with "s=0".
 */
public final class LoadTask extends Thread {

    public BrowserPage page;
    public LoadRequest request;
    public String url;
    public int mode;

    public LoadTask(BrowserPage pg, String url0) {
        page = pg;
        url = url0;
    }

    public LoadTask(LoadRequest req, String url0) {
        mode = -1;
        request = req;
        url = url0;
    }

    public LoadTask(LoadRequest req) {
        mode = 1;
        request = req;
    }

    public final void run() {
        if (mode == 1) {
            // Report failure as an overlay
            request.page.sendOverlay("overlay:" + BrowserPage.overlayId(60), request.target, "s=0");
        } else if (mode != -1) {
            Browser.canvas.loadPage(page);

            // History gets the URL only after loadPage returns.
            BrowserCanvas.historyList.add(url);
        } else {
            // Download the URL and report the result as an overlay
            request.busy = true;
            if (DownloadTracker.download(url, request.baseUrl)) {
                String name = url.substring(url.lastIndexOf('/') + 1);
                request.page.sendOverlay("overlay:" + BrowserPage.overlayId(60),
                    request.target, "s=1&u=" + name);
            }
            request.busy = false;
        }
    }

}
