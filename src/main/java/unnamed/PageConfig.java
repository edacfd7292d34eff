/*
 * Holds one page's navbar and menu settings, read from a Jackson token stream by parse. parse
 * walks the options and fields members of the top-level object. The navigation field goes to
 * parseLevel, which descends through value and kgoDeflatedData to the sections, home links, search
 * form and footer. Unknown members are skipped, and an IOException mid-stream quietly ends
 * parsing, so callers get whatever was filled in over the defaults. The copy constructor yields a
 * distinct object, which NavMenu.setPageConfig treats as a new config.
 */
package unnamed;

import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import java.io.IOException;
import java.util.ArrayList;

public final class PageConfig {
    /**
     * Defaults stand when the JSON omits a member, though parse can replace the title with null.
     */
    public String title = "";
    public boolean hasNavigation = true;
    public boolean pullToRefresh = true;
    public boolean refreshOnReturn = false;
    public NavMenuItem siteHomeLink;
    public NavMenuItem navigationGroupHomeLink;
	/**
	 * Taken from the formatted member of menuImageURL; null when absent, in which case the menu
	 * button keeps its image.
	 */
	KurogoUrl menuImageUrl;
	public ArrayList sections;
	String footerHtml;
	/**
	 * In pixels, already scaled from the dp value in the JSON.
	 */
	int footerHeight;
    boolean hasSearchForm;
	String searchActionUrl;
	String searchInputName;
	String searchPlaceholder;

    /**
     * Only parse creates instances from scratch.
     */
    private PageConfig() {}

	/**
	 * Copies references, so both configs share the same sections list and link objects.
	 */
	public PageConfig(PageConfig other) {
		this.title = other.title;
        this.hasNavigation = other.hasNavigation;
        this.pullToRefresh = other.pullToRefresh;
        this.refreshOnReturn = other.refreshOnReturn;
		this.siteHomeLink = other.siteHomeLink;
		this.navigationGroupHomeLink = other.navigationGroupHomeLink;
		this.menuImageUrl = other.menuImageUrl;
		this.sections = other.sections;
		this.footerHtml = other.footerHtml;
		this.footerHeight = other.footerHeight;
        this.hasSearchForm = other.hasSearchForm;
		this.searchActionUrl = other.searchActionUrl;
		this.searchInputName = other.searchInputName;
		this.searchPlaceholder = other.searchPlaceholder;
	}

    public static PageConfig parse(JsonParser jp) throws IOException {
        PageConfig config = new PageConfig();
        String fieldName;
        // Anything but an object at the start returns the defaults unchanged.
        if (jp.nextToken() == JsonToken.START_OBJECT) {
            try {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    fieldName = jp.getCurrentName();
                    // For a member that is not handled, skipChildren on its name token does
                    // nothing. The next pass reaches its value, which still reports the same name,
                    // and skipChildren then skips an object or array whole.
                    if (fieldName.equals("options")) {
                        if (jp.nextToken() == JsonToken.START_OBJECT) {
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jp.getCurrentName();
                                if (fieldName.equals("hasNavigation")) {
                                    // The stored flag is the inverse of the JSON value:
                                    // hasNavigation true gives false, which keeps the action bar
                                    // shown in NavBarController.applyPageConfig.
                                    config.hasNavigation = !jp.nextBooleanValue();
                                } else if (fieldName.equals("pullToRefresh")) {
                                    config.pullToRefresh = jp.nextBooleanValue();
                                } else if (fieldName.equals("refreshOnReturn")) {
                                    config.refreshOnReturn = jp.nextBooleanValue();
                                } else {
                                    jp.skipChildren();
                                }
                            }
                        }
                    } else if (fieldName.equals("fields")) {
                        if (jp.nextToken() == JsonToken.START_OBJECT) {
                            while (jp.nextToken() != JsonToken.END_OBJECT) {
                                fieldName = jp.getCurrentName();
                                if (fieldName.equals("title")) {
                                    // A title that is neither a string nor an object, or that
                                    // fails to read, becomes null.
                                    config.title = readTitle(jp);
                                } else if (fieldName.equals("navigation")) {
                                    // parseLevel consumes the navigation member's object, starting
                                    // at level 0.
                                    config.parseLevel(jp, 0);
                                } else if (fieldName.equals("menuImageURL")) {
                                    if (jp.nextToken() == JsonToken.START_OBJECT) {
                                        while (jp.nextToken() != JsonToken.END_OBJECT) {
                                            String field = jp.getCurrentName();
                                            // Only the formatted URL is kept; other members of
                                            // menuImageURL are skipped.
                                            if (field.equals("formatted")) {
                                                String url = JsonStrings.readStringValue(jp);
												config.menuImageUrl = KurogoUrl.getInstance(url);
                                            } else {
                                                jp.skipChildren();
                                            }
                                        }
                                    }
                                } else {
                                    jp.skipChildren();
                                }
                            }
                        }
                    } else {
                        jp.skipChildren();
                    }
                }
            } catch (IOException e) {
            }
        }
        // Also reached after an IOException, returning a partly filled config.
        return config;
    }

    /**
     * Reads one object per call and recurses one level per wrapper: level 0 looks for value, level
     * 1 for kgoDeflatedData, and level 2 holds the data. So
     * navigation.value.kgoDeflatedData.sections reaches the section list; other members at each
     * level are skipped.
     */
    private void parseLevel(JsonParser jp, int level) throws IOException {
        if (jp.nextToken() == JsonToken.START_OBJECT) {
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String field = jp.getCurrentName();
                if (level == 0) {
                    if (field.equals("value")) {
                        parseLevel(jp, 1);
                    } else {
                        jp.skipChildren();
                    }
                } else if (level == 1) {
                    if (field.equals("kgoDeflatedData")) {
                        parseLevel(jp, 2);
                    } else {
                        jp.skipChildren();
                    }
                } else if (level == 2) {
                    if (field.equals("sections")) {
                        // A new list each time sections appears, left empty if its value is not an
                        // array.
                        sections = new ArrayList<>();
                        if (jp.nextToken() == JsonToken.START_ARRAY) {
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                // Array entries that are not objects add no section.
                                if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                                    String heading = null;
                                    ArrayList links = new ArrayList();
                                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                                        String sectionsField = jp.getCurrentName();
                                        if (sectionsField.equals("heading")) {
                                            heading = JsonStrings.readStringValue(jp);
                                        } else if (sectionsField.equals("links")) {
                                            if (jp.nextToken() == JsonToken.START_ARRAY) {
                                                while (jp.nextToken() != JsonToken.END_ARRAY) {
                                                    links.add(NavMenuItem.parse(jp));
                                                }
                                            }
                                        } else {
                                            jp.skipChildren();
                                        }
                                    }
                                    // A section without a heading keeps a null heading; one
                                    // without links gets an empty list.
                                    sections.add(new NavSection(heading, links));
                                }
                            }
                        }

                    } else if (field.equals("siteHomeLink")) {
                        // Each home link is one NavMenuItem parsed from the member's value.
                        siteHomeLink = NavMenuItem.parse(jp);
                    } else if (field.equals("navigationGroupHomeLink")) {
                        navigationGroupHomeLink = NavMenuItem.parse(jp);
                    } else if (field.equals("siteSearchForm")) {
                        // Presence alone turns the search form on, even if its value is not an
                        // object.
                        hasSearchForm = true;
						if (jp.nextToken() == JsonToken.START_OBJECT) {
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String searchFormField = jp.getCurrentName();
								if (searchFormField.equals("actionURL")) {
									String url = JsonStrings.readStringValue(jp);
									// A null or empty actionURL leaves any earlier value in place.
									if (url != null && url.length() > 0) {
										searchActionUrl = url;
									}
								} else if (searchFormField.equals("textInputName")) {
									searchInputName = JsonStrings.readStringValue(jp);
								} else if (searchFormField.equals("textInputPlaceholder")) {
									searchPlaceholder = JsonStrings.readStringValue(jp);
								} else {
									jp.skipChildren();
								}
							}
                        }
                    } else if (field.equals("footer")) {
						if (jp.nextToken() == JsonToken.START_OBJECT) {
							while (jp.nextToken() != JsonToken.END_OBJECT) {
								String footerField = jp.getCurrentName();
                                if (footerField.equals("height")) {
                                    // A missing or non-integer height reads as 0. Heights are dp
                                    // scaled by densityDpi/160: 50 at 480 dpi gives 150 px.
                                    int height = jp.nextIntValue(0);
                                    DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
                                    footerHeight = (int) (height * (metrics.densityDpi / 160f));
								} else if (footerField.equals("html")) {
                                    footerHtml = JsonStrings.readStringValue(jp);
								} else {
									jp.skipChildren();
								}
							}
						}
                    } else {
                        jp.skipChildren();
                    }
                }
            }
        }
    }

    /**
     * Accepts a plain string or an object whose value member holds the title: {"value": "Maps"}
     * gives Maps. Read errors are swallowed and leave null.
     */
    private static String readTitle(JsonParser jp) {
        JsonToken token;
        String title = null;
        try {
            token = jp.nextToken();
            if (token == JsonToken.VALUE_STRING) {
                title = jp.getText();
            } else if (token == JsonToken.START_OBJECT) {
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String field = jp.getCurrentName();
                    if (field.equals("value")) {
                        title = JsonStrings.readStringValue(jp);
                    } else {
                        jp.skipChildren();
                    }
                }
            }
        } catch (IOException e) {
        }
        return title;
    }
}
