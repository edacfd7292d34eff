/*
 * Sets up and tears down each test: reset the app's statics, start a SiteServer serving
 * stubs/server/site.json, point ROOT_SERVER at its base URL, install the device packages and
 * create a fresh Host. The property and packages are in place before any test launches the app,
 * and stopServer clears the property so it doesn't carry into the next test.
 */
package start;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.util.function.Consumer;

import siteserver.SiteServer;

/**
 * Base of the app's tests: a site server stand-in on 127.0.0.1, the ROOT_SERVER setting pointed at
 * it, the device's services installed, and a host to run the app.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected SiteServer server;
    protected Host host;

    @Before
    public void startServer() throws IOException {
        AppState.reset();
        server = SiteServer.start(0, new File("stubs/server/site.json"));
        System.setProperty("ROOT_SERVER", server.baseUrl());
        Host.installDeviceServices();
        host = new Host();
    }

    @After
    public void stopServer() {
        System.clearProperty("ROOT_SERVER");
        server.stop();
    }

    /** A changed copy of the site description, for a server of the test's own. */
    protected static File siteFile(Consumer<ObjectNode> change) throws IOException {
        ObjectMapper json = new ObjectMapper();
        ObjectNode site = (ObjectNode) json.readTree(new File("stubs/server/site.json"));
        change.accept(site);
        // The file lives until the JVM exits, so a test can start its own SiteServer on it.
        File file = File.createTempFile("site", ".json");
        file.deleteOnExit();
        json.writeValue(file, site);
        return file;
    }
}
