/*
 * Progress comes once before the request is sent; the outcome arrives through onResult with either
 * a result or an error.
 */
package unnamed;

import com.welbemex.kurogo.core.error.KurogoError;

/**
 * Receives the progress and the outcome of an ApiRequest: the parsed result, or an error.
 */
public interface ApiCallback {
    void passThroughProgress(ApiRequest request, String url, String path);

    void onResult(Object result, KurogoError error);
}
