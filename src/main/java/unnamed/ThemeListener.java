/*
 * Callback run on the main thread after SiteTheme applies a fresh theme.
 */
package unnamed;

public interface ThemeListener {
    void onThemeChanged();
}
