/*
 * Shared helpers for the Agent tests. Threads and exchanges are created through the HTTP routes,
 * EditTexts are found by hint, and the collaboration overview is fetched for a session. open
 * stores the session id in preferences, grants AI consent, builds AgentActivity and waits until
 * both its thread list and its requests panel have loaded, so tests can act on the screen right
 * away.
 */
package art.lazying.echomind;

import static art.lazying.echomind.GroupsTestSupport.waitFor;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import app.ui.AiConsent;
import art.lazying.echomind.agent.AgentActivity;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Steps the Agent tests share: threads on the stand-in and the Agent screen as the app starts it. */
final class AgentTestSupport {

    private AgentTestSupport() {
    }

    /**
     * Creates a chat-mode thread with the given title and returns its thread_id.
     */
    static String thread(String sessionId, String title) throws Exception {
        return TestAccounts.call("POST", "/api/agent/threads", sessionId, new JSONObject().put("mode", "chat").put("title", title))
                .getJSONObject("thread").getString("thread_id");
    }

    /** One exchange on the stand-in: the message is sent and its task run. */
    static void exchange(String sessionId, String threadId, String text) throws Exception {
        // Each post gets a fresh idempotency key from System.nanoTime, so repeated texts count as
        // separate messages; the returned task_id is fetched right away, before the next exchange
        // starts.
        String task = TestAccounts.call("POST", "/api/agent/threads/" + threadId + "/messages", sessionId,
                new JSONObject().put("content", text).put("idempotency_key", "test-" + System.nanoTime())).getString("task_id");
        TestAccounts.call("GET", "/api/agent/tasks/" + task, sessionId, null);
    }

    /** The field showing hint. */
    static EditText input(View root, String hint) {
        // Depth-first: root is checked first, then children in order, and the first match wins;
        // String.valueOf turns a missing hint into "null", so such fields never match an ordinary
        // hint.
        if (root instanceof EditText && hint.equals(String.valueOf(((EditText) root).getHint()))) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = input(((ViewGroup) root).getChildAt(i), hint);
            if (found != null) {
                return found;
            }
        }
        // Null when no field in the tree has the hint.
        return null;
    }

    static JSONObject overview(String sessionId, String workspaceId) throws Exception {
        // Callers pass "" as workspaceId for the overview used in their checks.
        return TestAccounts.call("GET", "/api/agent/collaboration?workspace=" + workspaceId, sessionId, null);
    }

    /** The Agent screen of sessionId, started with the intent MainActivity uses, its thread loaded. */
    static AgentActivity open(String sessionId) throws Exception {
        // commit writes synchronously, so the session id is stored before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("echomind_native", 0).edit().putString("session_id", sessionId).commit();
        AiConsent.permissionGranted.set(true);
        AgentActivity agent = Robolectric.buildActivity(AgentActivity.class, new Intent(RuntimeEnvironment.getApplication(), AgentActivity.class)).setup().get();
        // Waits for the thread list, the initial load and the requests overview, which later
        // clicks on the panel need.
        waitFor(() -> agent.listLoaded && !agent.loadingInitial && agent.requestsPanel != null && agent.requestsPanel.overview != null);
        return agent;
    }
}
