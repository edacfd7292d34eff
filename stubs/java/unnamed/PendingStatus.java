// Stand-in for a pending Google Play services call: a(listener) hands the call's Status to the
// listener.
package unnamed;

import com.google.android.gms.common.api.Status;

public final class PendingStatus {
    private final Status status;

    PendingStatus(Status status) {
        this.status = status;
    }

    public void a(qq listener) {
        listener.a(this.status);
    }
}
