/*
 * Holds one dialog's state. The owner, key, dialog and views are fixed, while the ItemBatch, the
 * status text and the busy flag are mutable for other code to update.
 */
package app.ui;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class ReportDialog {
   public final UserIdentity owner;
   public final String key;
   public final AlertDialog dialog;
   public final LinearLayout layout;
   public final TextView label;
   public final IconButton anchor;
   public ItemBatch state;
   public String status = "";
   public boolean busy;

   public ReportDialog(
      UserIdentity owner,
      String key,
      AlertDialog dialog,
      LinearLayout layout,
      TextView label,
      IconButton anchor
   ) {
      super();
      this.owner = owner;
      this.key = key;
      this.dialog = dialog;
      this.layout = layout;
      this.label = label;
      this.anchor = anchor;
      // state starts as an empty ItemBatch for the same key, with 0 and false, so it is not null
      // after construction.
      this.state = new ItemBatch(key, new ArrayList(), 0, false);
   }
}
