/*
 * A two-step callback: onReady comes before loading, and onFinished comes after it.
 */
package unnamed;

/**
 * Told by IntentUtils.fetchUrl when the URL may be loaded and when loading has finished.
 */
public interface LoadCallback {
    void onReady();

    void onFinished();
}
