// Stand-in for the Google Play services API client's connection-failed listener.
package unnamed;

import com.google.android.gms.common.ConnectionResult;

public interface qk {
    void a(ConnectionResult result);
}
