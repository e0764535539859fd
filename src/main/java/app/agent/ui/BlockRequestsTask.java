/*
 * Sends a block_requests action for one target with blocked set to false, through the panel's
 * sendAction.
 */
package app.agent.ui;

public final class BlockRequestsTask implements Runnable {
    public final RequestsPanel presenter;
    public final long targetId;

    public BlockRequestsTask(RequestsPanel presenter, long targetId) {
        this.presenter = presenter;
        this.targetId = targetId;
    }

    @Override
    public final void run() {
        // The parameters go as alternating name and value pairs.
        Object[] params = new Object[]{
            "action", "block_requests",
            "target_id", this.targetId,
            "blocked", false
        };
        this.presenter.sendAction(params);
    }
}
