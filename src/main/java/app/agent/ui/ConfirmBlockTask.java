/*
 * Asks for confirmation before changing whether a target may send agent requests. The action it
 * passes flips the current state.
 */
package app.agent.ui;

public final class ConfirmBlockTask implements Runnable {
    public final boolean blocked;
    public final RequestsPanel presenter;
    public final long targetId;

    public ConfirmBlockTask(RequestsPanel requestspanel, boolean blocked, long targetId) {
        presenter = requestspanel;
        this.blocked = blocked;
        this.targetId = targetId;
    }

    @Override
    public final void run() {
        String title;
        String message;
        RequestsPanel requestspanel = presenter;
        // blocked is the current state: a blocked target is offered "allow" and any other target
        // is offered "block".
        if (blocked) {
            title = "Allow agent requests?";
        } else {
            title = "Block agent requests?";
        }
        message = "This changes collaboration requests only. Your friendship and ordinary messages stay unchanged.";
        Object args[] = new Object[6];
        args[0] = "action";
        args[1] = "block_requests";
        args[2] = "target_id";
        args[3] = targetId;
        args[4] = "blocked";
        // Carries the opposite of the current state, so confirming toggles it.
        args[5] = !blocked;
        requestspanel.confirm(title, message, args);
    }
}
