package androidx.activity;

import android.app.Activity;

// Stands in for androidx ComponentActivity: the common base of the app's activities.
public class m_2 extends Activity {
    public final androidx.activity.result.g_2 k = new i_2(this);
}
