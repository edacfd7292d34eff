/*
 * Callbacks that one HttpRequest drives. A response yields a String from handleResponse, while
 * redirects and errors are reported without any result.
 */
package unnamed;

import com.welbemex.kurogo.core.error.KurogoError;

/**
 * Receives what an HttpRequest gets: the response, each redirect, or an error. Responses whose
 * type is not text are refused with error 5938 before their body is read.
 */
public interface ResponseHandler extends RequestBase {
    String handleResponse(HttpRequest request, HttpResponse response);

    void onRedirect(HttpRequest request, String fromUrl, String toUrl);

    void onError(KurogoError error);

    boolean isTextMimeType(String mimeType);
}
