/*
 * Stores a text value under this task's key in one of the panel's maps chosen by kind: answers for
 * 0 and 1, decline explanations for 2, and message drafts for any other kind.
 */
package app.agent.ui;

public final class StringStoreTask implements StringCallback {
    public final String key;
    public final RequestsPanel presenter;
    public final int kind;

    public StringStoreTask(RequestsPanel requestspanel, String key, int kind) {
        this.kind = kind;
        presenter = requestspanel;
        this.key = key;
    }

    @Override
    public final void accept(String value) {
        // In every kind, a later value replaces an earlier one for the same key.
        switch (kind) {
            case 0: {
                presenter.answers.put(key, value);
                break;
            }
            case 1: {
                presenter.answers.put(key, value);
                break;
            }
            case 2: {
                presenter.declineExplanations.put(key, value);
                break;
            }
            default: {
                presenter.messageDrafts.put(key, value);
            }
        }
    }
}
