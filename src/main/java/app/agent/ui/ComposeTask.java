/*
 * Opens the composer for a request item. It selects a copy of the item, notes whom the message is
 * for, and swaps the composer text for the item's stored draft. It does nothing without a
 * composer, while another item is selected, or while the panel is loading.
 */
package app.agent.ui;

import android.widget.EditText;

import java.util.ArrayList;

import org.json.JSONObject;

public final class ComposeTask implements Runnable {
    public final long userId;
    public final JSONObject data;
    public final RequestsPanel presenter;

    public ComposeTask(RequestsPanel presenter, JSONObject data, long userId) {
        this.presenter = presenter;
        this.data = data;
        this.userId = userId;
    }

    @Override
    public final void run() {
        EditText editText = this.presenter.composer;
        if (editText == null || this.presenter.selectedItem != null || this.presenter.loading) {
            return;
        }
        // Items with no available actions for this user are not opened, and the first action
        // becomes the default answer type.
        ArrayList availableActions = RequestsPanel.availableActions(this.data, this.userId);
        if (availableActions.isEmpty()) {
            return;
        }
        try {
            // Copied through its JSON text, so later edits to selectedItem leave data unchanged.
            this.presenter.selectedItem = new JSONObject(this.data.toString());
            // If this user created the item, the other person is the recipient; otherwise it is
            // the creator.
            this.presenter.selectedItem.put("composer_person", "@" + this.data.optString(this.data.optLong("creator_id") == this.userId ? "recipient_username" : "creator_username"));
        }
        catch (Exception exception) {
            return;
        }
        this.presenter.requestDraft = this.presenter.accountSource.getSignedInUserId();
        this.presenter.taskDraft = this.presenter.workspaceId;
        this.presenter.defaultAnswerType = (String)availableActions.get(0);
        // The current text is saved before being replaced by the item's draft, which is empty if
        // none is stored.
        this.presenter.composerDraft = editText.getText().toString();
        editText.setText((CharSequence)this.presenter.messageDrafts.getOrDefault(this.data.optString("item_id"), ""));
        if (this.presenter.sheetDialog != null) {
            this.presenter.sheetDialog.dismiss();
        }
        this.presenter.renderWorkspaces();
        editText.requestFocus();
    }
}
