/*
 * A single-method callback that receives its result as a String.
 */
package unnamed;

public interface JsValueCallback {
    void onResult(String result);
}
