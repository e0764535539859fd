/*
 * Once the dialog is shown, puts a ReportSubmitListener on its positive button. The listener gets
 * the spinner, input, label, text and limit captured at construction, plus the button and the
 * dialog itself.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import art.lazying.echomind.MainActivity;

public final class DialogShowListener3 implements DialogInterface.OnShowListener {
   public final MainActivity activity;
   public final AlertDialog dialog;
   public final Spinner spinner;
   public final EditText input;
   public final TextView label;
   public final String text;
   public final int limit;

   public DialogShowListener3(
      MainActivity activity,
      AlertDialog dialog,
      Spinner spinner,
      EditText input,
      TextView label,
      String text,
      int limit
   ) {
      super();
      this.activity = activity;
      this.dialog = dialog;
      this.spinner = spinner;
      this.input = input;
      this.label = label;
      this.text = text;
      this.limit = limit;
   }

   @Override
   public final void onShow(DialogInterface dialogInterface) {
      int inkColor = MainActivity.INK_COLOR;
      AlertDialog dialog = this.dialog;
      // getButton(-1) returns the positive button, which exists only once the dialog is shown,
      // hence onShow. Setting a click listener on the button directly replaces the default handler
      // that would close the dialog, so ReportSubmitListener receives the dialog.
      Button positiveButton = dialog.getButton(-1);
      positiveButton.setOnClickListener(
          new ReportSubmitListener(activity, spinner, input, label, positiveButton, dialog, text, limit)
      );
   }
}
