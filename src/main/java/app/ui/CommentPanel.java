package app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * One post's comment panel: its views, the rendered comments by id and the load state. loadId
 * and generation let late results for an older load or render be dropped.
 */
public final class CommentPanel {
    public final Post post;
    public final int viewerId;
    public final LinkedHashMap<Integer, InputPanelState> holders = new LinkedHashMap<>();
    public final HashSet<Integer> renderedIds = new HashSet<>();
    public final HashSet<Integer> deletedIds = new HashSet<>();
    public LinearLayout container;
    public EditText input;
    public IconButton sendButton;
    public TextView statusText;
    public TextView statusView;
    public IconButton retryButton;
    public int loadId;
    public int generation;
    public boolean loading;
    public boolean loaded;
    public boolean failed;
    public boolean stale;
    public boolean refreshPending;
    public int totalCount;
    public int shownCount;

    /** viewerId is the number of comments fetched per page. */
    public CommentPanel(Post post, int viewerId) {
        this.post = post;
        this.viewerId = viewerId;
    }
}
