/*
 * A checked exception carrying only a message, for requests refused before sending.
 */
package unnamed;

/**
 * A request that cannot be sent at all, such as one for a URL that is not http or https.
 */
public class RequestException extends Exception {
    public RequestException(String message) {
        super(message);
    }
}
