/*
 * Reacts to the switch for automatic session naming by locking the switch and showing a pending
 * status. It then hands the save to a SettingsSaveRunnable on the activity's executor.
 */
package app.agent.ui;

import android.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import art.lazying.echomind.agent.AgentActivity;

public final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final AgentActivity activity;
    public final Switch toggle;
    /**
     * These are one-element arrays shared with the save task and with whoever built this listener,
     * so each of them can read and set the flags.
     */
    public final boolean[] handled;
    public final boolean[] changed;
    public final TextView statusView;
    public final AlertDialog dialog;

    public CheckedChangeListener(AgentActivity agentActivity, boolean[] handled, boolean[] changed, Switch switchView, TextView textView, AlertDialog alertDialog) {
        this.activity = agentActivity;
        this.handled = handled;
        this.changed = changed;
        this.toggle = switchView;
        this.statusView = textView;
        this.dialog = alertDialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int ignored = AgentActivity.primaryColor;
        boolean[] handled = this.handled;
        // While handled[0] is set, changes are ignored and nothing is saved.
        if (handled[0]) {
            return;
        }
        this.changed[0] = true;
        AgentActivity agentActivity = this.activity;
        // Read before the save runs, so the save task gets the setting as it was before this
        // change.
        boolean wasEnabled = agentActivity.agentSettings.autoSessionNaming;
        Switch switchView = this.toggle;
        // Disabled so no second change starts while the save is pending.
        switchView.setEnabled(false);
        String status = agentActivity.strings.getLabel(24);
        TextView textView = this.statusView;
        textView.setText(status);
        textView.setTextColor(AgentActivity.pendingColor);
        agentActivity.executor.execute(new SettingsSaveRunnable(agentActivity, isChecked, this.dialog, handled, switchView, textView, wasEnabled));
    }
}
