// Stand-in for the Google Play services API client's connection callbacks: a(Bundle) connected,
// a(int) connection suspended with a cause.
package unnamed;

import android.os.Bundle;

public interface qj {
    void a(Bundle connectionHint);

    void a(int cause);
}
