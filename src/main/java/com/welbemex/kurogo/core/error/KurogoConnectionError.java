/*
 * Maps a connection failure code to a localized title and detail, then builds the error from them.
 * The constructor is private, so create is the only way to make one. Callers pass one of the code
 * constants and an optional cause, and the cause's message, when there is one, is added to the end
 * of the detail.
 */
package com.welbemex.kurogo.core.error;

import unnamed.StringResources;

/**
 * Errors raised on the device while reaching the server: the code picks the texts.
 */
public class KurogoConnectionError extends KurogoError {
    public static final int LOCATION_REQUIRED = 9;
    public static final int BAD_ADDRESS = 101;
    public static final int CONNECTION_NOT_ESTABLISHED = 102;
    public static final int JSON_PARSE = 103;
    public static final int TOO_MANY_REDIRECTS = 104;
    public static final int SERVER_NOT_KUROGO = 106;
    public static final int NOT_CONNECTED = 113;
    public static final int NO_SERVER_CONFIGURED = 114;
    /** The response is not text: it is handed on to an outside viewer. */
    public static final int NOT_TEXT = 5938;

    private KurogoConnectionError(int code, String title, String detail) {
        super(code, title, detail);
    }

    /**
     * Codes without a case of their own, CONNECTION_NOT_ESTABLISHED among them, fall to default
     * and get the connection-not-established texts; the code passed in is kept unchanged either
     * way. TOO_MANY_REDIRECTS uses that same detail text, and NO_SERVER_CONFIGURED and NOT_TEXT
     * share the generic description.
     */
    public static KurogoConnectionError create(int code, Throwable cause) {
        int title;
        int detail;
        switch (code) {
            case LOCATION_REQUIRED:
                title = StringResources.error_location_timeout;
                detail = StringResources.error_location_timeout_detail;
                break;
            case BAD_ADDRESS:
                title = StringResources.error_bad_address;
                detail = StringResources.error_bad_address_detail;
                break;
            case JSON_PARSE:
                title = StringResources.error_json_parse;
                detail = StringResources.error_json_parse_detail;
                break;
            case TOO_MANY_REDIRECTS:
                title = StringResources.error_too_many_redirects;
                detail = StringResources.error_connection_not_established_detail;
                break;
            case SERVER_NOT_KUROGO:
                title = StringResources.error_server_not_kurogo;
                detail = StringResources.error_server_not_kurogo_detail;
                break;
            case NOT_CONNECTED:
                title = StringResources.error_not_connected;
                detail = StringResources.error_not_connected_detail;
                break;
            case NO_SERVER_CONFIGURED:
                title = StringResources.server_not_configured_title;
                detail = StringResources.generic_error_description;
                break;
            case NOT_TEXT:
                title = StringResources.generic_error_title;
                detail = StringResources.generic_error_description;
                break;
            default:
                title = StringResources.error_connection_not_established;
                detail = StringResources.error_connection_not_established_detail;
        }
        String detailText = text(detail);
        // A cause whose message is "timeout" turns detail D into "D (timeout)". A null cause or a
        // null message leaves the resource text as it is.
        if (cause != null && cause.getMessage() != null) {
            detailText = detailText + " (" + cause.getMessage() + ")";
        }
        return new KurogoConnectionError(code, text(title), detailText);
    }
}
