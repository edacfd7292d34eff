package unnamed;

/**
 * Common type of whatever asks the server for something: API requests and the web view clients.
 * Site receives it with the hashes that a response reports.
 */
public interface RequestBase {
}
