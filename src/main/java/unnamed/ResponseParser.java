/*
 * The callback that ResponseMetadata.parse uses; it must consume the whole response value before
 * returning.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonParser;

import java.io.IOException;

/**
 * Turns the "response" value of a server answer into the request's result. The parser stands
 * before that value.
 */
public interface ResponseParser {
    Object parseResponse(JsonParser parser) throws IOException;
}
