/*
 * Builds one navigation menu entry from a JSON object read with a streaming Jackson parser,
 * keeping its title, subtitle, link and image. Only string values are used; nested or non-string
 * values are skipped, and an I/O error stops parsing and returns the item filled so far.
 */
package unnamed;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;

/**
 * A single navlist menu item.
 */
public final class NavMenuItem {

    /**
     * Private, so parse is the only way to obtain an item.
     */
    private NavMenuItem() {}
    
    public String url;
    public String title;
    String subtitle;
    public KurogoUrl urlLink;
    public KurogoUrl imageLink;

    /**
     * Parse a single nav menu item from json
     */
    public static NavMenuItem parse(JsonParser parser) {
        NavMenuItem ret = new NavMenuItem();
        
        try {
            
            while (parser.getCurrentToken() != JsonToken.START_OBJECT) parser.nextToken();
            // Each pass starts on a field name, and the nextToken below moves to its value, so the
            // loop stops at the object's closing brace.
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                String key = parser.getCurrentName();
                
                JsonToken token = parser.nextToken();
                if (token == JsonToken.VALUE_STRING) {
                    String val = parser.getText();
                
                    if (key.equals("title")) {
                        ret.title = val;
                    } else if (key.equals("subtitle")) {
                        ret.subtitle = val;
                    } else if (key.equals("url")) {
                        // An empty url leaves both url and urlLink null, so such an item carries
                        // no link.
                        if (val != null && val.length() > 0) {
                            ret.urlLink = KurogoUrl.getInstance(val);
                            ret.url = val;
                        }
                    } else if (key.equals("image")) {
                        if (val != null && val.length() > 0) {
                            ret.imageLink = KurogoUrl.getInstance(val);
                        }
                        
                    } else {
                        // Unknown keys with string values reach here; skipChildren does nothing on
                        // a scalar token, so the value is simply passed over.
                        parser.skipChildren();
                    }
                } else {
                    // Object and array values are skipped whole, leaving the parser on their end
                    // token so the loop can read the next field name.
                    parser.skipChildren();
                }
            }
            
        } catch (IOException e) {
            // Return whatever was parsed so far
        }

        return ret;
    }
}
