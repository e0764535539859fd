/*
 * Runs one action on a request item held by a RequestsPanel, chosen by mode: sending a stored or
 * fixed answer, completing the item, quoting its question into the composer, or declining it.
 * Answers, decline reasons and explanations are read from the panel's maps under this task's key,
 * and other callbacks fill those maps in before this runs.
 */
package app.agent.ui;

import android.widget.EditText;

import org.json.JSONObject;

public final class AnswerTask implements Runnable {
    public final String key;
    public final RequestsPanel presenter;
    public final JSONObject payload;
    public final int mode;

    /**
     * Both constructors set the same four fields and differ only in parameter order.
     */
    public AnswerTask(RequestsPanel presenter, String key, JSONObject payload, int mode) {
        this.mode = mode;
        this.presenter = presenter;
        this.payload = payload;
        this.key = key;
    }

    public AnswerTask(RequestsPanel presenter, JSONObject payload, String key, int mode) {
        this.mode = mode;
        this.presenter = presenter;
        this.payload = payload;
        this.key = key;
    }

    @Override
    public final void run() {
        Object[] objects;
        switch (mode) {
            case 3: {
                // The answer is sent only if it has non-blank text, so an unset or blank entry
                // sends nothing.
                String answer = (String)presenter.answers.getOrDefault(this.key, "");
                if (!answer.trim().isEmpty()) {
                    objects = new Object[]{"answer", answer};
                    presenter.sendItemAction(payload, "answer", objects);
                }
                break;
            }
            case 2: {
                // Here the key itself is sent as the answer value, not used to look one up.
                objects = new Object[]{"answer", this.key};
                presenter.sendItemAction(payload, "answer", objects);
                break;
            }
            case 1: {
                // Completes the item even when no answer is stored, sending an empty string.
                objects = new Object[]{"answer", presenter.answers.getOrDefault(this.key, "")};
                presenter.sendItemAction(payload, "complete", objects);
                break;
            }
            case 0: {
                EditText editText = presenter.composer;
                String editTextString = editText.getText().toString();
                presenter.parentItemId = this.key;
                // Keeps any existing composer text and adds a blank line, then the question and a
                // new line starting with "@". Blank composer text is dropped instead of kept.
                editText.setText(((editTextString.trim().isEmpty()) ? "" : editTextString.concat("\n\n")) + payload.optString("question") + "\n@");
                editText.setSelection(editText.length());
                presenter.selectedItem = null;
                presenter.sheetDialog.dismiss();
                presenter.renderWorkspaces();
                break;
            }
            default: {
                // Falls back to "declined" and writes that back, so the map holds the reason that
                // was sent.
                String reasonCode = (String)presenter.declineReasons.getOrDefault(this.key, "declined");
                presenter.declineReasons.put(this.key, reasonCode);
                objects = new Object[]{"reason_code", reasonCode, "reason", presenter.declineExplanations.getOrDefault(this.key, "")};
                presenter.sendItemAction(payload, "decline_request", objects);
            }
        }
    }
}
