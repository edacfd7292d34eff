/*
 * Builds an error from an HTTP status and a url: the status becomes the code and picks the title,
 * and together with the url it forms the detail.
 */
package com.welbemex.kurogo.core.error;

import unnamed.StringResources;

/**
 * A failed HTTP status: the status is the code.
 */
public class KurogoHttpError extends KurogoError {

    public KurogoHttpError(int status, String url) {
        super(status, text(titleFor(status)), "HTTP " + status + (url != null ? " " + url : ""));
    }

    /**
     * 410 is checked first, then any status of 500 or more, then 400; anything else, such as 404,
     * gets the generic title. Status 503 with url u gives the detail "HTTP 503 u".
     */
    private static int titleFor(int status) {
        if (status == 410) {
            return StringResources.http_error_server_gone;
        } else if (status >= 500) {
            return StringResources.http_error_internal_server_error;
        } else if (status == 400) {
            return StringResources.http_error_bad_request;
        }
        return StringResources.generic_error_title;
    }
}
