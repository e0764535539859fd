/*
 * Looks up people for a mention in the composer in three steps chosen by mode. Mode 0 checks that
 * the panel is alive and that closeCount still equals the request id, then runs mode 1 on the
 * panel's executor. Mode 1 calls getPeople off the main thread and hands a mode 2 task to
 * runOnUiThread. Mode 2 applies the result only if nothing it depends on has changed, so an older
 * lookup cannot overwrite the current state.
 */
package app.agent.ui;

import android.widget.EditText;

import org.json.JSONObject;

public final class RequestTask2 implements Runnable {
    public final int requestId;
    public final String name;
    public final String value;
    public final long ownerId;
    public final RequestsPanel presenter;
    public final int cursor;
    /**
     * Holds a String in modes 0 and 1 and the lookup result in mode 2.
     */
    public final Object payload;
    public final int mode;

    public RequestTask2(RequestsPanel presenter, String name, String value, int requestId, String payload, int cursor, long ownerId) {
        this.mode = 1;
        this.presenter = presenter;
        this.name = name;
        this.value = value;
        this.requestId = requestId;
        this.payload = payload;
        this.cursor = cursor;
        this.ownerId = ownerId;
    }

    public RequestTask2(RequestsPanel presenter, int requestId, String name, String value, String payload, int cursor, long ownerId) {
        this.mode = 0;
        this.presenter = presenter;
        this.requestId = requestId;
        this.name = name;
        this.value = value;
        this.payload = payload;
        this.cursor = cursor;
        this.ownerId = ownerId;
    }

    public RequestTask2(RequestsPanel presenter, int requestId, String name, String value, int cursor, long ownerId, JSONObject payload) {
        this.mode = 2;
        this.presenter = presenter;
        this.requestId = requestId;
        this.name = name;
        this.value = value;
        this.cursor = cursor;
        this.ownerId = ownerId;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            default: {
                break;
            }
            case 2: {
                JSONObject payload = (JSONObject)this.payload;
                EditText input = this.presenter.composer;
                // The people list is applied only if nothing changed since the request: the same
                // workspace, the same composer text and cursor, a mention token still set, and a
                // result for the same owner.
                if (this.presenter.isAlive()
                        && this.presenter.isComposerVisible()
                        && !this.presenter.loading
                        && this.requestId == this.presenter.closeCount
                        && this.name.equals(this.presenter.workspaceId)
                        && this.value.equals(input.getText().toString())
                        && this.cursor == input.getSelectionStart()
                        && this.presenter.mentionToken != null
                        && this.ownerId == payload.optLong("owner_id")) {
                    this.presenter.contextUsers = payload.optJSONArray("people");
                    this.presenter.renderWorkspaces();
                    return;
                }
                break;
            }
            case 1: {
                try {
                    JSONObject result = this.presenter.accountSource.getPeople(this.name, this.value);
                    // This task's payload string becomes mode 2's value, which mode 2 compares
                    // with the composer text.
                    this.presenter.activity.runOnUiThread(new RequestTask2(this.presenter, this.requestId, this.name, (String)this.payload, this.cursor, this.ownerId, result));
                }
                catch (Exception exception) {
                    // a failed lookup leaves the current suggestions in place
                }
                break;
            }
            case 0: {
                if (this.presenter.isAlive() && this.requestId == this.presenter.closeCount) {
                    // If closeCount changed since the request was made, nothing is looked up.
                    this.presenter.executor.execute(new RequestTask2(this.presenter, this.name, this.value, this.requestId, (String)this.payload, this.cursor, this.ownerId));
                }
                break;
            }
        }
    }
}
