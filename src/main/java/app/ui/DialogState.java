package app.ui;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The followers or following sheet of one profile: the loaded page, the filter text and the
 * views it updates.
 */
public final class DialogState {
    public final UserIdentity ownerId;
    public final String itemId;
    public AlertDialog dialog;
    public LinearLayout list;
    public Button anchor;
    public TextView label;
    public ItemBatch state;
    public String status = "";
    public boolean busy;

    public DialogState(UserIdentity ownerId, String itemId, ItemBatch state) {
        this.ownerId = ownerId;
        this.itemId = EchoMindRepository2.normalizeFriendListKind(itemId);
        this.state = state;
    }
}
