package androidx.activity;

import android.app.Dialog;
import android.content.Context;

// Stands in for androidx ComponentDialog: a dialog whose back press goes to an enabled callback
// registered through c, else closes the dialog.
public class o_2 extends Dialog {
    public final o_2 c = this;
    public androidx.fragment.app.d_2 d;

    public o_2(Context context) {
        super(context);
    }

    public static void a(o_2 dialog) {
        dialog.close();
    }

    public final void a(Dialog owner, androidx.fragment.app.d_2 callback) {
        this.d = callback;
    }

    private void close() {
        super.onBackPressed();
    }

    @Override // android.app.Dialog
    public void onBackPressed() {
        if (this.d != null && this.d.a) {
            this.d.handleOnBackPressed();
            return;
        }
        new c(2, this).run();
    }
}
