package unnamed;

/**
 * A KurogoUrl subtype that keeps the link string it was created from.
 */
public final class StringNavLink extends KurogoUrl {
    public StringNavLink(String url) {
        super(url);
        // Keeps the exact string passed in, separate from what KurogoUrl does with it.
        rawUrl = url;
    }

    public String rawUrl;
}
