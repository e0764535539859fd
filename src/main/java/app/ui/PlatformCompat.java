package app.ui;

import android.media.Ringtone;
import android.view.WindowManager;

/** Setters for platform attributes that exist only on newer API levels. */
public abstract class PlatformCompat {
    /**
     * Call these only on API 28 or later, where both members exist.
     */
    public static final void setRingtoneLooping(Ringtone r) {
        r.setLooping(true);
    }
    public static final void setDisplayCutoutMode(WindowManager.LayoutParams attrs, int mode) {
        attrs.layoutInDisplayCutoutMode = mode;
    }
}
