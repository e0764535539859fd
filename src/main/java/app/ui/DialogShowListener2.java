/*
 * On-show hook that wires a dialog after it appears, with the owner, first and second read
 * differently by mode. Modes 0 and 1 cast the owner to MainActivity and attach a
 * DialogClickListener4 to the positive button, passing the dialog and status view. Any other mode
 * casts the owner to AgentActivity and runs a UiTask5 on that activity's executor with two boolean
 * arrays and a switch. If the constructor arguments do not match the mode, these casts throw
 * ClassCastException.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.activity.m_2;

import art.lazying.echomind.MainActivity;
import art.lazying.echomind.agent.AgentActivity;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {
    public final int mode;
    public final m_2 activity;
    public final AlertDialog dialog;
    public final Object first;
    public final Object second;
    public final TextView statusView;

    public DialogShowListener2(m_2 owner, AlertDialog alertDialog, Object obj, Object obj2, TextView textView, int i) {
        this.mode = i;
        this.activity = owner;
        this.dialog = alertDialog;
        this.first = obj;
        this.second = obj2;
        this.statusView = textView;
    }

    @Override // android.content.DialogInterface.OnShowListener
    public final void onShow(DialogInterface dialogInterface) {
        int i = this.mode;
        Object obj = this.second;
        Object obj2 = this.first;
        m_2 owner = this.activity;
        switch (i) {
            case 0:
                MainActivity mainActivity = (MainActivity) owner;
                EditText editText = (EditText) obj2;
                String str = (String) obj;
                AlertDialog alertDialog = this.dialog;
                // Mode 0 colors the positive button and starts it disabled. A TextChangeWatcher
                // built with that button and the expected string is then attached to the field.
                Button button = alertDialog.getButton(-1);
                button.setTextColor(MainActivity.dangerColor);
                button.setEnabled(false);
                editText.addTextChangedListener(new TextChangeWatcher(button, str));
                // Mode 0 passes the button before the dialog, with tag 1. Mode 1 passes the dialog
                // before the button, with tag 2.
                button.setOnClickListener(new DialogClickListener4(mainActivity, editText, str, button, alertDialog, this.statusView, 1));
                return;
            case 1:
                MainActivity mainActivity2 = (MainActivity) owner;
                EditText editText2 = (EditText) obj2;
                InputPanelState inputPanelState = (InputPanelState) obj;
                AlertDialog alertDialog2 = this.dialog;
                Button button2 = alertDialog2.getButton(-1);
                button2.setOnClickListener(new DialogClickListener4(mainActivity2, editText2, inputPanelState, alertDialog2, button2, this.statusView, 2));
                return;
            default:
                AgentActivity agentActivity = (AgentActivity) owner;
                // statusView is cast to Switch here, so in this mode the TextView argument given
                // to the constructor must be a Switch. The work is handed to the executor instead
                // of running inside the show callback.
                agentActivity.executor.execute(new UiTask5(agentActivity, this.dialog, (boolean[]) obj2, (boolean[]) obj, (Switch) this.statusView, 18));
                return;
        }
    }
}
