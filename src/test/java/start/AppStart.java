/*
 * Runs the app once against whatever site server ROOT_SERVER names, with no local server and no
 * reset of static state, and prints what the Host shows once settled.
 */
package start;

import com.welbemex.kurogo.core.activity.StartUpActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start: run with `mvn -q test -Dtest=AppStart` while the site server answers at the
 * ROOT_SERVER setting (res/raw/app_settings.properties, or -DROOT_SERVER=…). Prints each screen the
 * app reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void run() {
        Host.installDeviceServices();
        Host host = new Host();
        host.launch(StartUpActivity.class);
        System.out.println(host.describe());
    }
}
