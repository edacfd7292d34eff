package unnamed;

/**
 * Receives Site load and unload events and changes to the geolocation-required flag.
 */
public interface SiteCallback {
    public abstract void onSiteLoaded(Site site);

    public abstract void onSiteUnloaded(Site site);

    public abstract void onGeolocationRequired(boolean required);
}
