/*
 * Holds an error's code, title and detail and renders them three ways: a page message, a combined
 * message also used by toString, and a small HTML page. Subclasses look up their texts through
 * text, which needs the application instance to exist already.
 */
package com.welbemex.kurogo.core.error;

import android.text.TextUtils;

import com.welbemex.kurogo.core.application.KurogoApplication;

/**
 * An error shown to the user or handed to a page: a numeric code, a title and a detail text. Errors
 * that the server reports in its answer keep the server's code, title and message.
 */
public class KurogoError {
    public final int code;
    public final String title;
    private final String detail;

    public KurogoError(int code, String title, String detail) {
        this.code = code;
        // A null title becomes empty, so the message methods and htmlEncode never see null; the
        // detail may stay null.
        this.title = title != null ? title : "";
        this.detail = detail;
    }

    static String text(int resId) {
        return KurogoApplication.getInstance().getString(resId);
    }

    public String getDetail() {
        return detail;
    }

    /**
     * The text handed to pages: the detail, or the title when there is none.
     */
    public String getErrorMessage() {
        return detail != null && detail.length() > 0 ? detail : title;
    }

    public String getMessage() {
        // Title "Bad address" with detail "x" gives "Bad address: x"; a null or empty detail gives
        // the title alone.
        return detail != null && detail.length() > 0 ? title + ": " + detail : title;
    }

    /**
     * A small page that shows the title and the detail.
     */
    public String getHtml() {
        // Both texts are HTML-encoded before they go into the markup, and a null detail renders as
        // an empty paragraph.
        return "<html><head><meta name=\"viewport\" content=\"width=device-width\"/></head><body>"
                + "<h2>" + TextUtils.htmlEncode(title) + "</h2>"
                + "<p>" + TextUtils.htmlEncode(detail != null ? detail : "") + "</p></body></html>";
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + code + ": " + getMessage();
    }
}
