/*
 * Blocking InputStream whose read calls publish a pending request (offset, length, buffer) and
 * register it with BrowserPage. The page serves the request and clears buffer to signal
 * completion. Until then the reader calls readChunk on its page and sleeps up to 1000 ms per
 * round. Close, abort and finish all delegate to the page, so page must be set before any of them
 * is used.
 */
import java.io.IOException;
import java.io.InputStream;

public final class ConnectionInputStream extends InputStream {

    public int status; // 32 = aborted

    // Reference to page
    public BrowserPage page;

    public boolean closed;
    public int connectionId;
    public boolean aborted;
    public boolean timedOut;
    // Pending read request
    public int offset;
    public int length;
    public int bytesLeft;
    public byte[] buffer;

    private byte[] singleByte = new byte[1];

    public final int statusFlags() {
        int code = status;
        // Full screen adds bit 0x10, so an aborted stream (32) in full screen reports 48.
        if(BrowserPage.fullScreen) { code |= 0x10; }
        return code;
    }
    public final int read() throws IOException {
        if(read(singleByte, 0, 1) < 0) { return -1; }
        // Masking maps a byte of -1 to 255, so only end of stream yields -1.
        return singleByte[0] & 0xFF;
    }
    public final int read(byte[] data, int index, int count) throws IOException {
        offset = index;
        length = count;
        buffer = data;
        BrowserPage.register(this);
        // The page clears buffer once the request is served
        while(!(closed && buffer != null)) {
            // A cleared buffer means the request was served, and length is returned as the result.
            if(buffer == null) { return length; }
            // Read data
            page.readChunk(this);
            BrowserPage.sleepOn(this, 1000);
        }
        throw new IOException();
    }

    public final void close() throws IOException {
        page.shutdown(connectionId, 6);
    }
    public final void shutdown(boolean cleanup) throws IOException {
        closed = true;
        if(cleanup) { close(); }
    }
    public final void abort() throws IOException {
        close();
        // The aborted code is set after close has asked the page to shut the connection down.
        status = 32;
        BrowserPage.setBusy(true);
    }
    public final void finish() {
        page.stopClock();
    }
    
    public final String getErrorMessage() {
        if(timedOut) { return "Timeout"; }
        return page.errorMessage;
    }
    public final boolean hasFlag() { return page.flag; }
}
