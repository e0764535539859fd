/*
 * Records checkbox toggles from a multi-choice dialog. For modes 0 and 1 the state is a boolean
 * array, and each toggle is written at the clicked index. For any other mode the state is the
 * MainActivity, and the clicked friend's id is added to or removed from its attachments list.
 */
package app.ui;

import android.content.DialogInterface;

import art.lazying.echomind.MainActivity;

import java.util.ArrayList;

public final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
  public final int mode;
  public final Object state;

  public MultiChoiceListener(int mode, Object state) {
    this.mode = mode;
    this.state = state;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which, boolean isChecked) {
    switch (mode) {
      case 0: {
      // The dialog's item index is used directly as the array index, so the array must have at
      // least as many slots as the dialog has items.
      boolean[] selected = (boolean[]) state;
      selected[which] = isChecked;
        return;
      }
      case 1: {
      boolean[] selected = (boolean[]) state;
      selected[which] = isChecked;
        return;
      }
      default: {
      MainActivity mainActivity = (MainActivity) state;
      ArrayList attachments = mainActivity.attachments;
      // The index is taken from the activity's friends list, so the dialog items must be in the
      // same order as that list.
      int audienceUserId = ((SenderInfo) mainActivity.friends.get(which)).id;
      // The contains check keeps each id in the list at most once, even if the same item is
      // checked twice.
      if (isChecked && !attachments.contains(audienceUserId)) {
        attachments.add(audienceUserId);
      } else if (!isChecked) {
        // The boxing cast makes remove(Object) delete the matching id value rather than treating
        // the id as a list position.
        attachments.remove((Integer) audienceUserId);
      }
      }
    }
  }
}
