/*
 * Walks an organization through its whole life on AgentWorkspacesActivity. Ann creates and renames
 * it and invites bob, who first declines. Bob is then re-invited, joins and leaves. After a third
 * invitation, accepted through the API, ann removes bob and deletes the organization. Membership
 * is checked through spaces, which renders the overview as "name:state" pairs. act and confirm
 * each wait for the panel to stop loading, so steps run in order.
 */
package art.lazying.echomind;

import static art.lazying.echomind.AgentTestSupport.*;
import static art.lazying.echomind.GroupsTestSupport.*;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AgentWorkspacesTest {

    /**
     * Unlike AgentTestSupport.open, no intent is passed; the wait covers only the panel's overview
     * and loading flag.
     */
    static AgentWorkspacesActivity open(String sessionId) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("echomind_native", 0).edit().putString("session_id", sessionId).commit();
        AgentWorkspacesActivity screen = Robolectric.buildActivity(AgentWorkspacesActivity.class).setup().get();
        waitFor(() -> screen.panel.overview != null && !screen.panel.loading);
        return screen;
    }

    static void act(AgentWorkspacesActivity screen, String button) throws Exception {
        click(screen.getWindow().getDecorView(), button);
        waitFor(() -> !screen.panel.loading);
    }

    /**
     * Idles the main looper after the positive button so posted work runs before the loading wait.
     */
    static void confirm(AgentWorkspacesActivity screen) throws Exception {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> !screen.panel.loading);
    }

    /** The caller's organizations on the stand-in, with their state. */
    static String spaces(String sessionId) {
        try {
            JSONArray list = overview(sessionId, "").getJSONArray("workspaces");
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < list.length(); i++) {
                text.append(list.getJSONObject(i).getString("name")).append(':').append(list.getJSONObject(i).getString("state")).append(' ');
            }
            return text.toString().trim();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends an invitation directly, bypassing the screen, to re-invite bob between UI steps.
     */
    static void invite(String sessionId, String workspaceId, String username) throws Exception {
        TestAccounts.call("POST", "/api/agent/collaboration", sessionId, new JSONObject().put("action", "invite").put("workspace_id", workspaceId).put("username", username));
    }

    @Test
    public void organizationsAreCreatedRenamedSharedLeftAndDeleted() throws Exception {
        String bob = TestAccounts.newUsername("agorgb");
        String bobSession = TestAccounts.signUp(bob);
        String ann = TestAccounts.signedIn("agorga");
        AgentWorkspacesActivity screen = open(ann);
        View root = screen.getWindow().getDecorView();
        click(root, "Create an organization");
        input(root, "Organization name").setText("Acme");
        act(screen, "Create organization");
        // The new organization's id is kept for the later direct invitations.
        String workspaceId = screen.panel.workspaceId;
        // "Organization & members" is clicked again before each member action in this test,
        // including after dialogs close.
        click(root, "Organization & members");
        act(screen, "Rename organization");
        firstInput(dialog().getWindow().getDecorView()).setText("Acme Labs");
        confirm(screen);
        click(root, "Organization & members");
        input(root, "Invite exact username").setText(bob);
        act(screen, "Send invitation");
        // Right after the invitation, bob sees the organization as invited.
        assertEquals("Acme Labs:invited", spaces(bobSession));

        AgentWorkspacesActivity bobScreen = open(bobSession);
        act(bobScreen, "Decline invitation");
        // Declining leaves no entry at all, not a declined state.
        assertEquals("", spaces(bobSession));
        invite(ann, workspaceId, bob);
        // Bob's screen is opened again so it loads the new invitation.
        bobScreen = open(bobSession);
        act(bobScreen, "Join organization");
        assertEquals("Acme Labs:active", spaces(bobSession));
        click(bobScreen.getWindow().getDecorView(), "Organization & members");
        act(bobScreen, "Leave organization");
        confirm(bobScreen);
        assertEquals("", spaces(bobSession));

        invite(ann, workspaceId, bob);
        // Accepting through the API makes bob an active member, so ann's screen can remove him.
        TestAccounts.call("POST", "/api/agent/collaboration", bobSession, new JSONObject().put("action", "accept").put("workspace_id", workspaceId));
        screen = open(ann);
        root = screen.getWindow().getDecorView();
        click(root, "Organization & members");
        act(screen, "Remove @" + bob);
        confirm(screen);
        assertEquals("", spaces(bobSession));
        click(root, "Organization & members");
        act(screen, "Delete organization");
        // Deleting requires typing the organization's name in the confirmation dialog.
        firstInput(dialog().getWindow().getDecorView()).setText("Acme Labs");
        confirm(screen);
        assertEquals("", spaces(ann));
    }
}
