/*
 * Holds a response body stream and its header map; HttpRequest fills in the status, MIME type,
 * encoding, last-modified time and max age after construction.
 */
package unnamed;

import java.io.InputStream;
import java.util.Map;

/**
 * A response body with its headers, from the network or from the cache.
 */
public final class HttpResponse {
    public final InputStream data;
    public final Map headers;
    public int statusCode;
    public String mimeType;
    public String encoding;
    public long lastModified;
    public int maxAge;

    public HttpResponse(InputStream data, Map headers) {
        this.data = data;
        this.headers = headers;
    }
}
