/*
 * Callback interface with a single method that receives a KurogoError.
 */
package unnamed;

import com.welbemex.kurogo.core.error.KurogoError;

public abstract interface ErrorCallback {
    public abstract void onError(KurogoError error);
}
