/*
 * A value object for a research paper link; its strings are cleaned through
 * OnlyIdeasRepository.clean and its size is clamped to zero or more.
 */
package app.ui;

public final class ResearchPaper {

    public final String key;

    public final String title;
    public final String fallbackTitle;
    public final long sizeBytes;
    public final String url;

    public final LinkPreview source;

    public ResearchPaper(String key, String title, String fallbackTitle, long sizeBytes, String url, LinkPreview source) {
        this.key = OnlyIdeasRepository.clean(key);
        this.title = OnlyIdeasRepository.clean(title);
        this.fallbackTitle = OnlyIdeasRepository.clean(fallbackTitle);
        this.sizeBytes = Math.max(0L, sizeBytes);
        this.url = OnlyIdeasRepository.clean(url);
        this.source = source;
    }

    /**
     * Picks the title, then the fallback title, then "Research paper"; for example, an empty title
     * with fallback "Notes" gives "Notes".
     */
    public final String displayTitle() {
        return !title.isEmpty() ? title : !fallbackTitle.isEmpty() ? fallbackTitle : "Research paper";
    }

}
