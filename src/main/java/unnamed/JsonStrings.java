/*
 * Reads the next JSON token as a string; if the token is anything else, it skips any object or
 * array that starts there and returns null, and a read error also gives null.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

public final class JsonStrings {
    public static String readStringValue(JsonParser parser) {
        String value = null;

        try {
            if (parser.nextToken() == JsonToken.VALUE_STRING) {
                value = parser.getText();
            } else {
                parser.skipChildren();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return value;
    }
}
