/*
 * Click listener that re-syncs the invitations panel. Index 0 calls syncInvitations with false and
 * any other index calls it with true; both pass the same layout, label and icon button given at
 * construction.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class PanelToggleListener implements View.OnClickListener {
    /**
     * Only 0 is told apart. Every other value, negative ones included, takes the true branch.
     */
    public final int index;
    public final MainActivity activity;
    public final LinearLayout layout;
    public final TextView label;
    public final IconButton state;

    public PanelToggleListener(MainActivity mainActivity, LinearLayout linearLayout, TextView textView, IconButton iconButton, int i) {
        this.index = i;
        this.activity = mainActivity;
        this.layout = linearLayout;
        this.label = textView;
        this.state = iconButton;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.index;
        IconButton icon = this.state;
        TextView textView = this.label;
        LinearLayout layout = this.layout;
        MainActivity mainActivity = this.activity;
        switch(i) {
            case 0: {
                int inkColor = MainActivity.INK_COLOR;
                mainActivity.syncInvitations(false, layout, textView, icon);
                return;
            }
            default: {
                int inkColor = MainActivity.INK_COLOR;
                mainActivity.syncInvitations(true, layout, textView, icon);
                return;
            }
        }
    }
}
