/*
 * Holds a fixed view of one run: id, title, agent id, tool calls, status, summary and events.
 * matches compares id, agent and tool-call list, and isTerminal reports whether the status is
 * final.
 */
package app.agent.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RunSnapshot {
    public final String id;
    public final String title;
    public final String agentId;
    public final List toolCalls;
    public final String status;
    public final String summary;
    public final List events;

    public RunSnapshot(String id, String title, String agentId, List toolCalls, String status, String summary, ArrayList events) {
        this.id = id;
        this.title = title;
        this.agentId = agentId;
        // Copying before wrapping keeps later changes to the caller's lists out of this snapshot;
        // a null list throws.
        this.toolCalls = Collections.unmodifiableList(new ArrayList(toolCalls));
        this.status = status;
        this.summary = summary;
        this.events = Collections.unmodifiableList(new ArrayList(events));
    }

    public final boolean matches(String expectedRunId, String expectedAgentId, List expectedToolCallIds) {
        // List equality depends on order, so the same tool calls in another order do not match.
        return this.id.equals(expectedRunId) && this.agentId.equals(expectedAgentId) && this.toolCalls.equals(expectedToolCallIds);
    }

    public final boolean isTerminal() {
        String str = this.status;
        // Any other status, including an unknown one, counts as not terminal.
        return "completed".equals(str) || "failed".equals(str) || "cancelled".equals(str);
    }
}
