/*
 * A response parser that consumes one JSON value and returns Boolean.TRUE whatever that value
 * holds.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 * For answers whose content does not matter: the value is skipped and the result is true.
 */
public final class NullResponseHandler implements ResponseParser {
    @Override
    public final Object parseResponse(JsonParser parser) throws IOException {
        // nextToken moves onto the value's first token; skipChildren then jumps past a whole
        // object or array, and does nothing for a scalar.
        parser.nextToken();
        parser.skipChildren();
        return Boolean.TRUE;
    }
}
