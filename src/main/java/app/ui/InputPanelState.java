/*
 * Plain mutable holder for an input panel's flags, mode, two id sets and the views it uses. It has
 * no logic, so whatever code shares an instance must keep the fields consistent.
 */
package app.ui;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashSet;

public final class InputPanelState {
    public boolean locked;
    public boolean listening;
    public boolean expanded;
    public boolean ready;
    public int mode;
    /**
     * These are raw HashSets, so element types are not checked.
     */
    public final HashSet selectedIds = new HashSet();
    public final HashSet pendingIds = new HashSet();
    public LinearLayout container;
    public TextView statusText;
    public TextView hintText;
    public TextView errorText;
    public TextView counterText;
    public PostPage holder;
    public CommentPanel host;
    public EditText inputField;
    public IconButton sendButton;
    public IconButton secondaryButton;
    public IconButton primaryButton;
    public IconButton cancelButton;
    public LinearLayout footer;
    public LinearLayout toolbar;
    public LinearLayout actionRow;
}
