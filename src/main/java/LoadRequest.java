/** Where a download came from: the layer that reports its result, the target and the base address. */
public final class LoadRequest {
    public BrowserPage page;
    public String target;
    public String baseUrl;
    public boolean busy;

    /**
     * Only the three given fields are set; busy starts false.
     */
    public LoadRequest(BrowserPage page, String target, String baseUrl) {
        this.page = page;
        this.target = target;
        this.baseUrl = baseUrl;
    }
}
