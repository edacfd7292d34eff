/*
 * Holds app-wide theme values in one lazily created instance, starting from resource defaults and
 * then overlaid by a flat JSON object of named settings. getInstance replays the copy last saved
 * in shared preferences under "SiteTheme". loadTheme with fromCache false applies a fresh object,
 * saves the scalar entries it read, and notifies registered listeners once on the main thread.
 * Colors arrive as hex strings and sizes as CSS-like strings, and any value that does not parse
 * leaves its field at the current value.
 */
package unnamed;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.welbemex.kurogo.core.application.KurogoApplication;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SiteTheme {
    private static SiteTheme instance = null;
    public int baseFontSize;
    public int fullscreenLoaderBackgroundColor;
    public int fullscreenLoaderForegroundColor;
    public boolean homelinkShowBorder;
    /**
     * Weak references to ThemeListener objects, so registering does not keep a listener alive. The
     * list is emptied after each notification, so every registration is good for one change.
     */
    ArrayList listeners;
    public int navbarBackgroundColor;
    public int navbarBorderColor;
    public int navbarTextColor;
    public int navbarTextSize;
    public int navmenuBackgroundColor;
    public int navmenuBorderColor;
    public int navmenuFooterTextColor;
    public int navmenuLinkColor;
    public int navmenuLinkSelectedColor;
    public int navmenuListBackgroundColor;
    public int navmenuSecondaryTextColor;
    public int navmenuTextColor;
    public int standardPadding;
    private String fontFamily;
    /**
     * Defaults for the home link image size; they are also the base for em and % values given for
     * these two fields.
     */
    public int homelinkImageHeight = 48;
    public int homelinkImageWidth = 48;

    /**
     * Reads color defaults from the application's resources. The footer text and secondary text
     * share one default color, as do the menu background and the list background.
     */
    private SiteTheme() {
        Resources resources = KurogoApplication.getInstance().getResources();
        this.fontFamily = "sans-serif";
        this.navbarBackgroundColor = resources.getColor(ColorRes.defaultNavbarBackgroundColor);
        this.navbarBorderColor = resources.getColor(ColorRes.defaultNavbarBorderColor);
        this.navbarTextColor = resources.getColor(ColorRes.defaultNavbarTextColor);
        this.navmenuBackgroundColor = resources.getColor(ColorRes.defaultNavmenuBackgroundColor);
        this.navmenuBorderColor = resources.getColor(ColorRes.defaultNavmenuBorderColor);
        this.navmenuFooterTextColor = resources.getColor(ColorRes.defaultNavmenuSecondaryTextColor);
        this.navmenuLinkColor = resources.getColor(ColorRes.defaultNavmenuLinkColor);
        this.navmenuLinkSelectedColor = resources.getColor(ColorRes.defaultNavmenuLinkSelectedColor);
        this.navmenuListBackgroundColor = resources.getColor(ColorRes.defaultNavmenuBackgroundColor);
        this.navmenuTextColor = resources.getColor(ColorRes.defaultNavmenuTextColor);
        this.navmenuSecondaryTextColor = resources.getColor(ColorRes.defaultNavmenuSecondaryTextColor);
        this.fullscreenLoaderBackgroundColor = resources.getColor(ColorRes.defaultFullScreenLoaderBackgroundColor);
        this.fullscreenLoaderForegroundColor = resources.getColor(ColorRes.boldBlack);
        this.navbarTextSize = 18;
        this.baseFontSize = 16;
        this.standardPadding = 12;
        this.homelinkShowBorder = false;
        this.listeners = new ArrayList();
    }

    // Parses RGB, ARGB, RRGGBB or AARRGGBB hex (optionally prefixed with '#') into an ARGB int.
    private static int parseColor(String value, int fallback) {
        // Empty or non-hex input returns the fallback untouched, for example "red" or "#12".
        if (value.length() > 0 && value.matches("#?[[A-F][a-f][0-9]]{3,8}")) {
            if (value.charAt(0) == '#') {
                value = value.substring(1);
            }

            // 15 is the largest single hex digit and is doubled below to 255. Six or more digits
            // use 255 directly, so colors with no alpha part come out opaque.
            int alpha = 15;
            int digits;
            if (value.length() >= 6) {
                digits = 2;
                alpha = 255;
            } else {
                digits = 1;
            }

            // The four- and eight-digit forms carry alpha first: "8f00" gives alpha 8 and leaves
            // "f00".
            if (value.length() == 4 || value.length() == 8) {
                alpha = Integer.parseInt(value.substring(0, digits), 16);
                value = value.substring(digits);
            }

            int red = Integer.parseInt(value.substring(0, digits), 16);
            int green = Integer.parseInt(value.substring(digits, digits * 2), 16);
            int blue = Integer.parseInt(value.substring(digits * 2, digits * 3), 16);
            // Single hex digits are doubled, e.g. "f" becomes "ff"
            if (digits == 1) {
                alpha = alpha << 4 | alpha;
                red = red << 4 | red;
                green = green << 4 | green;
                blue = blue << 4 | blue;
            }

            // Packs the value as 0xAARRGGBB. "#f80" gives 255, 255, 136 and 0, so 0xFFFF8800; the
            // int is negative whenever alpha is above 127, as Android color ints are.
            fallback = ((alpha << 8 | red) << 8 | green) << 8 | blue;
        }

        return fallback;
    }

    // Parses a CSS-like size ("px"/"pt" absolute, "em"/"rem" and "%" relative to base).
    private static int parseDimension(String value, int fallback, int base) {
        // Empty input, or text without a number followed by a unit, returns the fallback.
        if (value.length() > 0) {
            Matcher matcher = Pattern.compile("([\\d\\.\\-]+)(\\w+|%)").matcher(value);
            if (matcher.find()) {
                float amount = Float.valueOf(matcher.group(1));
                // Zero and negative amounts are ignored and keep the fallback.
                if (amount > 0.0F) {
                    String unit = matcher.group(2);
                    // Pixel and point values are taken as given, so "12.7px" gives 12; any unit
                    // not handled here keeps the fallback.
                    if (!unit.equals("px") && !unit.equals("pt")) {
                        // With base 16, "1.5em" gives 24 and "50%" gives 8. Results are truncated
                        // toward zero, so "0.9em" gives 14.
                        if (unit.equals("em") || unit.equals("rem")) {
                            fallback = (int) ((float) base * amount);
                        } else if (unit.equals("%")) {
                            fallback = (int) ((float) base * amount / 100.0F);
                        }
                    } else {
                        fallback = (int) amount;
                    }
                }
            }
        }

        return fallback;
    }

    /**
     * Built on the first call. A saved theme is replayed with fromCache true, so start-up neither
     * rewrites the saved copy nor notifies listeners. Parse errors are swallowed, leaving whatever
     * fields were applied before the failure.
     */
    public static SiteTheme getInstance() {
        if (SiteTheme.instance == null) {
            SiteTheme.instance = new SiteTheme();
            String saved = AppConfig.getPrefs().getString("SiteTheme", null);
            if (saved != null) {
                try {
                    JsonParser parser = (new JsonFactory()).createParser(saved);
                    SiteTheme.instance.loadTheme(parser, true);
                } catch (JsonProcessingException e) {
                } catch (IOException e) {
                }
            }
        }

        return SiteTheme.instance;
    }

    /**
     * Held weakly, and dropped from the list after the next notification.
     */
    public final void addListener(final ThemeListener listener) {
        this.listeners.add(new WeakReference(listener));
    }

    /**
     * Reads one JSON object that maps setting names to scalar values. Input that is not an object
     * is skipped and nothing changes. Unknown names are ignored but still saved when fromCache is
     * false.
     */
    public final void loadTheme(JsonParser parser, boolean fromCache) throws IOException {
        ObjectNode savedTheme = null;
        // Only a fresh load builds the copy that is written to shared preferences.
        if (!fromCache) {
            savedTheme = (new ObjectMapper(new JsonFactory())).createObjectNode();
        }

        if (parser.nextToken() != JsonToken.START_OBJECT) {
            parser.skipChildren();
        } else {
            try {
                while (parser.nextToken() != JsonToken.END_OBJECT) {
                    String name = parser.getCurrentName();
                    // Objects and arrays under a name are skipped whole and are not saved.
                    if (!parser.nextToken().isScalarValue()) {
                        parser.skipChildren();
                        continue;
                    }

                    String text = parser.getText();
                    if (name.equals("navbar_background_color")) {
                        this.navbarBackgroundColor = parseColor(text, this.navbarBackgroundColor);
                    } else if (name.equals("navbar_border_color")) {
                        this.navbarBorderColor = parseColor(text, this.navbarBorderColor);
                    } else if (name.equals("navbar_text_color")) {
                        this.navbarTextColor = parseColor(text, this.navbarTextColor);
                    } else if (name.equals("navmenu_background_color")) {
                        this.navmenuBackgroundColor = parseColor(text, this.navmenuBackgroundColor);
                    } else if (name.equals("navmenu_border_color")) {
                        this.navmenuBorderColor = parseColor(text, this.navmenuBorderColor);
                    } else if (name.equals("navmenu_footer_text_color")) {
                        this.navmenuFooterTextColor = parseColor(text, this.navmenuFooterTextColor);
                    } else if (name.equals("navmenu_link_color")) {
                        this.navmenuLinkColor = parseColor(text, this.navmenuLinkColor);
                    } else if (name.equals("navmenu_link_selected_color")) {
                        this.navmenuLinkSelectedColor = parseColor(text, this.navmenuLinkSelectedColor);
                    } else if (name.equals("navmenu_list_background_color")) {
                        this.navmenuListBackgroundColor = parseColor(text, this.navmenuListBackgroundColor);
                    } else if (name.equals("navmenu_text_color")) {
                        this.navmenuTextColor = parseColor(text, this.navmenuTextColor);
                    } else if (name.equals("navmenu_secondary_text_color")) {
                        this.navmenuSecondaryTextColor = parseColor(text, this.navmenuSecondaryTextColor);
                    } else if (name.equals("fullscreen_loader_background_color")) {
                        this.fullscreenLoaderBackgroundColor = parseColor(text, this.fullscreenLoaderBackgroundColor);
                    } else if (name.equals("fullscreen_loader_foreground_color")) {
                        this.fullscreenLoaderForegroundColor = parseColor(text, this.fullscreenLoaderForegroundColor);
                    } else if (name.equals("base_font_size")) {
                        // base_font_size is computed against its own previous value. The size
                        // fields after it use baseFontSize as it stands when they are read, so
                        // their results depend on whether base_font_size comes earlier in the
                        // object.
                        this.baseFontSize = parseDimension(text, this.baseFontSize, this.baseFontSize);
                    } else if (name.equals("standard_padding")) {
                        this.standardPadding = parseDimension(text, this.standardPadding, this.baseFontSize);
                    } else if (name.equals("navbar_text_size")) {
                        this.navbarTextSize = parseDimension(text, this.navbarTextSize, this.baseFontSize);
                    } else if (name.equals("homelink_image_width")) {
                        // Image width and height use their own current value as the em and % base,
                        // so "200%" of 48 gives 96.
                        this.homelinkImageWidth = parseDimension(text, this.homelinkImageWidth, this.homelinkImageWidth);
                    } else if (name.equals("homelink_image_height")) {
                        this.homelinkImageHeight = parseDimension(text, this.homelinkImageHeight, this.homelinkImageHeight);
                    } else if (name.equals("homelink_show_border")) {
                        // "true" or "1" turns the border on and "false" or "0" turns it off; any
                        // other text keeps the current setting.
                        boolean showBorder = this.homelinkShowBorder;
                        if (text != null) {
                            if (!text.equals("true") && !text.equals("1")) {
                                if (text.equals("false") || text.equals("0")) {
                                    showBorder = false;
                                }
                            } else {
                                showBorder = true;
                            }
                        }

                        this.homelinkShowBorder = showBorder;
                    }

                    // Stores the raw text rather than the parsed value, so a later replay runs it
                    // through the same parsers; a repeated name keeps only its last text.
                    if (!fromCache) {
                        savedTheme.put(name, text);
                    }
                }

                if (!fromCache) {
                    // Listeners run later on the main thread, after every field here has already
                    // been updated. The list is emptied first, so a listener may register again
                    // from its callback.
                    if (this.listeners.size() > 0) {
                        (new Handler(Looper.getMainLooper())).post(new Runnable() {
                            @Override
                            public final void run() {
                                ArrayList notified = new ArrayList(SiteTheme.this.listeners);
                                SiteTheme.this.listeners.clear();
                                for (Object reference : notified) {
                                    // A listener that has been garbage-collected comes back null
                                    // from get and is skipped.
                                    ThemeListener listener = (ThemeListener) ((WeakReference) reference).get();
                                    if (listener != null) {
                                        listener.onThemeChanged();
                                    }
                                }
                            }
                        });
                    }

                    // Reached only when the whole object was read without an IOException; apply
                    // writes the value to disk in the background.
                    SharedPreferences.Editor editor = AppConfig.getPrefs().edit();
                    editor.putString("SiteTheme", savedTheme.toString());
                    editor.apply();
                }
            } catch (IOException e) {
            }
        }
    }
}
