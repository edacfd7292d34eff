package unnamed;

/**
 * The result of an asynchronous request, as handed to a Callback.
 */
public final class DataResult {
}
