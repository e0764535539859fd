/*
 * Robolectric tests for the host rules in SocialApi and for the URL builders in ServerConfig and
 * AppUtils. The origin comes from the echomind.origin system property, so the expected URLs are
 * built from it instead of being fixed.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import java.net.MalformedURLException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartHostConfigTest {

    @Test
    public void listedHostsAreAllowedAndPlainHttpOnlyForLocalOnes() {
        // The first array lists the allowed hosts, the second the hosts that may also use plain
        // http.
        SocialApi hosts = new SocialApi(new String[]{"chat.primary.example", "localhost"}, new String[]{"localhost"});
        assertTrue(hosts.isAllowedUri(Uri.parse("https://chat.primary.example/app")));
        assertFalse(hosts.isAllowedUri(Uri.parse("http://chat.primary.example/app")));
        // Host matching ignores case and port.
        assertTrue(hosts.isAllowedUri(Uri.parse("http://LOCALHOST:8080/x")));
        assertFalse(hosts.isAllowedUri(Uri.parse("https://evil.example/")));
        assertFalse(hosts.isAllowedUri(Uri.parse("ftp://localhost/x")));
        // Null is refused, and a scheme other than http or https is refused even for localhost.
        assertFalse(hosts.isAllowedUri(null));
    }

    @Test
    public void pathsResolveOnTheOriginAndOtherHostsAreRefused() throws Exception {
        String origin = System.getProperty("echomind.origin");
        SocialApi config = ServerConfig.hostConfig;
        assertEquals(origin, ServerConfig.defaultHost);
        assertEquals(origin + "/app?tab=posts&native=android&legacy=1", ServerConfig.defaultOrigin);
        // A blank path resolves to the default origin page, a relative path is joined to the
        // origin with one slash, and an absolute URL is only trimmed.
        assertEquals(ServerConfig.defaultOrigin, config.resolveUrl(" "));
        assertEquals(origin + "/api/x", config.resolveUrl("api/x"));
        assertEquals("https://other.example/a", config.resolveUrl(" https://other.example/a "));
        // toUrl, unlike resolveUrl, throws MalformedURLException for a URL on another host.
        assertEquals(origin + "/api/x", config.toUrl("/api/x").toString());
        try {
            config.toUrl("https://other.example/a");
            fail("other host accepted");
        } catch (MalformedURLException expected) {
        }
        assertTrue(config.isSameOrigin(Uri.parse(origin + "/img.png")));
        assertFalse(config.isSameOrigin(Uri.parse("https://other.example/img.png")));
    }

    @Test
    public void urlHelpersBuildTheServerPaths() {
        String origin = System.getProperty("echomind.origin");
        // The websocket URL replaces the leading http with ws, so https becomes wss.
        assertEquals(origin.replaceFirst("^http", "ws") + "/ws/friends", AppUtils.websocketUrl("ws/friends"));
        // A negative since value is raised to 0, the device id is trimmed, and the commas in the
        // scopes list are encoded as %2C.
        assertEquals("/api/native/sync/delta?device_id=d1&since=0&scopes=posts%2Ccomments%2Cchat%2Cdm%2Cgroups%2Csettings&limit=200",
                AppUtils.syncDeltaUrl(-5, " d1 "));
        assertEquals("/api/groups/a%20b", AppUtils.groupUrl(" a b "));
        // The arguments 500, -1, -4, 3 come out as limit 100, offset 0, limit 0, offset 3, and the
        // "x" argument does not appear; the query parameters are in alphabetical order.
        assertEquals("/api/social/profile?followers_limit=100&followers_offset=0&following_limit=0&following_offset=3&user_id=7",
                AppUtils.profileUrl(7, "x", 500, -1, -4, 3));
        // The provider name is trimmed and lowercased; an unknown provider throws
        // IllegalArgumentException.
        assertEquals("/api/auth/oauth/google/start", AppUtils.oauthStartUrl(" Google "));
        try {
            AppUtils.oauthStartUrl("github");
            fail("unknown provider accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
