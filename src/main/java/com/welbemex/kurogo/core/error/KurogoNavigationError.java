/*
 * Link and bridge-call errors all carry the single code 400, with a title and detail supplied by
 * the caller.
 */
package com.welbemex.kurogo.core.error;

/**
 * An error in handling a link or a page's bridge call.
 */
public class KurogoNavigationError extends KurogoError {
    public static final int CODE = 400;

    public KurogoNavigationError(String title, String detail) {
        super(CODE, title, detail);
    }
}
