/*
 * Exposes two raw resource identifiers from R as plain int constants.
 */
package unnamed;

public final class RawResourceIds {
    public static final int no_server_configured = R.raw.no_server_configured;
    public static final int server_gone = R.raw.server_gone;
}
