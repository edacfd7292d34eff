/*
 * Fills its public fields in one pass of a streaming parser, reading the top object field by field
 * and skipping unknown keys. Callers read result, error and the hashes after parse returns. A key
 * missing from the JSON leaves its field as it was, so an instance reused across answers can keep
 * stale values.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.welbemex.kurogo.core.error.KurogoConnectionError;
import com.welbemex.kurogo.core.error.KurogoError;

import java.io.IOException;

/**
 * Reads a server answer: {"response": …, "error": {"code", "title", "message"} or null,
 * "stateHash": …, "deployHash": …}. API requests get it as their body; web pages carry it between
 * the KUROGO_API_JSON markers. The response value goes through the given parser; an error the
 * server reports becomes a KurogoError with the server's code, title and message.
 */
public final class ResponseMetadata {
    /**
     * One factory is shared by every instance; each parse creates its own parser from it.
     */
    private static final JsonFactory factory = new JsonFactory();

    public String stateHash;
    public String deployHash;
    public Object result;
    public KurogoError error;
    /**
     * Set whenever the answer has a response key, even when its value is null or was skipped for
     * want of a parser.
     */
    boolean hasResponse;

    public final void parse(String json, ResponseParser parser) {
        try {
            JsonParser jp = factory.createParser(json);
            // Anything but an object at the top sets the SERVER_NOT_KUROGO error. That includes an
            // array, a bare string, or empty input, where nextToken returns null.
            if (jp.nextToken() != JsonToken.START_OBJECT) {
                error = KurogoConnectionError.create(KurogoConnectionError.SERVER_NOT_KUROGO, null);
                return;
            }
            // Stops at the top object's closing brace, so any content after it is never read.
            while (jp.nextToken() == JsonToken.FIELD_NAME) {
                String name = jp.getCurrentName();
                if (name.equals("response")) {
                    hasResponse = true;
                    if (parser != null) {
                        result = parser.parseResponse(jp);
                    } else {
                        // nextToken steps onto the value so that skipChildren can pass over an
                        // object or array whole. For a scalar, skipChildren does nothing.
                        jp.nextToken();
                        jp.skipChildren();
                    }
                } else if (name.equals("error")) {
                    readError(jp);
                } else if (name.equals("stateHash")) {
                    stateHash = JsonStrings.readStringValue(jp);
                } else if (name.equals("deployHash")) {
                    deployHash = JsonStrings.readStringValue(jp);
                } else {
                    jp.nextToken();
                    jp.skipChildren();
                }
            }
        } catch (IOException e) {
            // On malformed JSON any partial result is dropped. Hashes and a server error read
            // before the failure stay set.
            result = null;
            error = KurogoConnectionError.create(KurogoConnectionError.JSON_PARSE, e);
        }
    }

    private void readError(JsonParser jp) throws IOException {
        // A null or other non-object value for error leaves error unchanged.
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            jp.skipChildren();
            return;
        }
        // These defaults make {"error": {}} still set an error, with code 0 and a null title and
        // message.
        int code = 0;
        String title = null;
        String message = null;
        while (jp.nextToken() == JsonToken.FIELD_NAME) {
            String name = jp.getCurrentName();
            if (name.equals("code")) {
                jp.nextToken();
                // Jackson converts a numeric string such as "9" to 9; a value that cannot convert
                // gives 0.
                code = jp.getValueAsInt();
            } else if (name.equals("title")) {
                title = JsonStrings.readStringValue(jp);
            } else if (name.equals("message")) {
                message = JsonStrings.readStringValue(jp);
            } else {
                jp.nextToken();
                jp.skipChildren();
            }
        }
        error = new KurogoError(code, title, message);
    }
}
