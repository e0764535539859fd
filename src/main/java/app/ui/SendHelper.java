/*
 * Wires the positive button of an already shown dialog to a click action chosen by mode: mode 0
 * treats the payload as an EditText, and any other mode treats it as a Post and colours the button
 * as dangerous.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import art.lazying.echomind.MainActivity;

public final class SendHelper implements DialogInterface.OnShowListener {
        public final int mode;
        public final MainActivity activity; public final AlertDialog dialog; public final Object payload;

        public SendHelper(MainActivity activity, AlertDialog dialog, Object payload, int mode){this.mode=mode;this.activity=activity;this.dialog=dialog;this.payload=payload;}

        @Override public final void onShow(DialogInterface d){
            switch(mode){
            case 0:
                // Setting the listener on the button itself, after show, replaces the default
                // handler that would close the dialog on click.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener5(activity,(EditText)payload,dialog,8)); return;
            default:
                Button b=dialog.getButton(AlertDialog.BUTTON_POSITIVE); b.setTextColor(MainActivity.dangerColor); b.setOnClickListener(new ActionClickListener7(activity,b,dialog,(Post)payload,7)); return;
            }
        }
    }
