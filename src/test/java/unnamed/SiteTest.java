/*
 * Each test runs against its own SiteServer, which serves a temporary copy of the site file. This
 * lets a test edit the hashes the server reports. The ROOT_SERVER property points the app at that
 * server before the start screen is launched, and that screen must turn out to be a
 * KgouiWebViewActivity. openNewsAfterChange rewrites a hash, opens the News screen and returns
 * only the requests made after that. The two hash tests check which requests follow the change and
 * that the home screen is set to reload. Two further tests check that hello parsing skips unread
 * payload values and that theme listeners can register again.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.core.JsonFactory;
import com.welbemex.kurogo.core.activity.StartUpActivity;
import com.welbemex.kurogo.core.webview.KgouiWebViewActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import siteserver.SiteServer;
import start.AppTest;

/** The hashes a later answer reports: a change makes the app drop what it has of the old site. */
public class SiteTest extends AppTest {
    private Path siteFile;
    private SiteServer own;
    private KgouiWebViewActivity home;

    @Before
    public void startAtHome() throws IOException {
        // A fresh temporary copy per test, so rewriting hashes never touches the source file or
        // other tests.
        siteFile = File.createTempFile("site", ".json").toPath();
        Files.copy(Paths.get("stubs/server/site.json"), siteFile, StandardCopyOption.REPLACE_EXISTING);
        // Port 0 lets the system pick a free port. baseUrl reports the one in use.
        own = SiteServer.start(0, siteFile.toFile());
        // Must be set before launch so the app starts against this server.
        System.setProperty("ROOT_SERVER", own.baseUrl());
        home = (KgouiWebViewActivity) host.launch(StartUpActivity.class);
    }

    @After
    public void stopOwnServer() {
        // Stops each test's server so it does not keep running into later tests.
        own.stop();
    }

    /** The server's site now reports another hash; the user opens the News screen. */
    private List<String> openNewsAfterChange(String from, String to) throws IOException {
        // A literal text replace, so from must appear exactly, quotes included: "\"deploy-1\""
        // becomes "\"deploy-2\"". If it is absent, the file is left unchanged.
        Files.writeString(siteFile, Files.readString(siteFile).replace(from, to));
        int before = own.requests().size();
        // Precondition: home is not yet set to reload, so a later true must come from the change.
        assertFalse(home.forceReload);
        KurogoUrl.getInstance(own.baseUrl() + "/news/index").open(home);
        host.settle();
        List<String> requests = own.requests();
        // Only the requests logged after the change, counted from the size taken before opening
        // News.
        return requests.subList(before, requests.size());
    }

    @Test
    public void changedDeployHashRequestsHelloThenReloadsScreensAndConfig() throws Exception {
        List<String> requests = openNewsAfterChange("\"deploy-1\"", "\"deploy-2\"");

        int hello = requests.indexOf("GET /kurogo/hello.json");
        // Greater than 0: hello is not the first request after the change, and the site config is
        // fetched after it.
        assertTrue(hello > 0);
        assertTrue(requests.indexOf("GET /kurogo/siteconfig.json") > hello);
        assertTrue(home.forceReload);
        // The stored SiteInfo now holds the new deploy hash.
        assertTrue(AppConfig.getPrefs(Site.getCurrent().siteId).getString("SiteInfo", "").contains("deploy-2"));
    }

    @Test
    public void changedStateHashSetsUpNotificationsAgainAndReloadsScreens() throws Exception {
        List<String> requests = openNewsAfterChange("\"state-1\"", "\"state-2\"");

        // A state change alone registers for alerts again and does not send hello.
        assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /alerts/register.json")));
        assertFalse(requests.contains("GET /kurogo/hello.json"));
        assertTrue(home.forceReload);
    }

    @Test
    public void helloSkipsThePayloadValuesItDoesNotRead() throws IOException {
        Site site = Site.getCurrent();
        // The module's payload holds an object the parser does not read and an assets array.
        // appURL comes after them, so it is only read if both are skipped.
        String hello = "{\"modules\":[{\"id\":\"x\",\"parentId\":\"modo_native_log\","
                + "\"payload\":{\"other\":{\"c\":1},\"assets\":[{\"url\":\"/media/x.css\"}]}}],\"appURL\":\"http://after.invalid\"}";
        new HelloRequest(site, site).parseResponse(new JsonFactory().createParser(hello));
        assertEquals("http://after.invalid", site.appUrl);
    }

    @Test
    public void aThemeListenerThatRegistersAgainHearsTheNextChange() throws IOException {
        SiteTheme theme = SiteTheme.getInstance();
        int[] heard = {0};
        ThemeListener listener = new ThemeListener() {
            @Override
            public void onThemeChanged() {
                heard[0]++;
                // Adding itself back from inside the callback must count for the next load. The
                // test expects two loads to give two calls.
                theme.addListener(this);
            }
        };
        theme.addListener(listener);
        for (String color : new String[] {"#000000", "#111111"}) {
            theme.loadTheme(new JsonFactory().createParser("{\"navbar_text_color\":\"" + color + "\"}"), false);
            host.settle();
        }
        assertEquals(2, heard[0]);
        // The six-digit colour gets an opaque alpha: "#111111" gives 0xff111111.
        assertEquals(0xff111111, theme.navbarTextColor);
    }
}
