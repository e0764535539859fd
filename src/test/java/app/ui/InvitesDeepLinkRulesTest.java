/*
 * Robolectric tests for DeepLink. parseUrl turns relative paths, listed https hosts, localhost
 * over http and the echomind scheme into a typed link, and fromMap does the same for push
 * payloads; NotificationModel routing is checked as well.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvitesDeepLinkRulesTest {

    @Test
    public void acceptedFormsAndHosts() {
        // A trailing slash is accepted, and kind 1 marks post links in both the /@user/p/id and
        // /post/id forms.
        assertEquals(42, DeepLink.parseUrl("/p/42/").postId);
        assertEquals(1, DeepLink.parseUrl("https://links.example/@ann_lee/p/7").kind);
        assertEquals(1, DeepLink.parseUrl("https://links-alt.example/post/7?comment_id=3").kind);
        assertEquals("g-1", DeepLink.parseUrl("http://localhost:8080/group/g-1").groupId);
        assertEquals("ann_lee", DeepLink.parseUrl("echomind://profile/@ann_lee").username);
        // The tab query picks the kind: chat gives 2, posts with a group_id gives 4, memory gives
        // 5.
        assertEquals(2, DeepLink.parseUrl("/app?tab=chat").kind);
        assertEquals(5, DeepLink.parseUrl("/app?tab=memory").kind);
        assertEquals(4, DeepLink.parseUrl("/app?tab=posts&group_id=g-2").kind);
        // These are refused: an unlisted host, plain http to a non-local host, other schemes, an
        // empty or zero id, the one-letter username in /@a/p/4, /app without a tab, a
        // protocol-relative URL and an unknown path.
        for (String rejected : new String[]{"https://evil.example/p/1", "http://links.example/p/1", "ftp://localhost/p/1", "/p//42", "/p/0", "/@a/p/4", "/app", "//links.example/p/1", "/nowhere"}) {
            assertNull(rejected, DeepLink.parseUrl(rejected));
        }
    }

    @Test
    public void pushPayloadsAndNotificationRows() {
        HashMap<String, Object> payload = new HashMap<>();
        // click_action carries the link URL, and comment_id is read as a number next to it.
        payload.put("click_action", "https://links.example/p/9");
        payload.put("comment_id", "4");
        DeepLink post = DeepLink.fromMap(payload);
        assertEquals(9, post.postId);
        assertEquals(4, post.commentId);
        HashMap<String, Object> dm = new HashMap<>();
        // A dm_message type with no URL builds a kind 3 thread link from the sender and message
        // ids; an empty map yields null.
        dm.put("type", "dm_message");
        dm.put("message_id", "12");
        dm.put("sender_id", "8");
        DeepLink thread = DeepLink.fromMap(dm);
        assertEquals(3, thread.kind);
        assertEquals(8, thread.friendId);
        assertEquals(12, thread.dmMessageId);
        assertNull(DeepLink.fromMap(new HashMap<>()));
        // A follow notification routes to kind 6, the profile of user 6.
        NotificationModel follow = new NotificationModel(1, "follow", "", false, 6, "ann_lee", "", 0, 0, "", 0, 0, "", "", 0, "", null);
        assertEquals(6, follow.toRouteParams().kind);
        assertEquals(6, follow.toRouteParams().profileUserId);
    }
}
