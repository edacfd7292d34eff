package unnamed;

/**
 * Receives Site load events, the end of its config fetch, and the start of a refresh or switch.
 */
public interface SiteCallback {
    public abstract void onSiteLoaded(Site site);

    public abstract void onSiteConfigFetched(Site site);

    public abstract void onSiteRefreshing(boolean useLocationParams);
}
