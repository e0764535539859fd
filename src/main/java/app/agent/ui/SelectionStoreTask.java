/*
 * Stores the option a user picked by index under this task's key in the panel. Kind 0 stores it as
 * a decline reason and any other kind as a message type.
 */
package app.agent.ui;

import java.util.List;

public final class SelectionStoreTask implements IndexCallback {
    public final String key;
    public final RequestsPanel presenter;
    public final List options;
    public final int kind;

    public SelectionStoreTask(RequestsPanel requestspanel, String key, List options, int kind) {
        this.kind = kind;
        presenter = requestspanel;
        this.key = key;
        this.options = options;
    }

    @Override
    public final void onSelected(int index) {
        // index must lie within options, since List.get throws otherwise.
        switch (kind) {
            case 0: {
                presenter.declineReasons.put(key, (String)options.get(index));
                break;
            }
            default: {
                presenter.messageTypes.put(key, (String)options.get(index));
            }
        }
    }
}
