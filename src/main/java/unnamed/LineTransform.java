/*
 * A single-method callback that maps one input line to the line that replaces it.
 */
package unnamed;

/**
 * Rewrites one line of text read by StringUtils.
 */
public interface LineTransform {
    String transform(String line);
}
