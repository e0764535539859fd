package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

// Updates a value label as a seek bar moves: a scale multiplier (kind 0) or a percentage (other kinds).
public final class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final int kind;

    /**
     * This is a FontSizeControl for kind 0 and a SocialApi progress row for any other kind; a mismatch
     * throws ClassCastException.
     */
    public final Object target;

    public SeekBarListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private final void ignoreFirstBar(SeekBar seekBar) {
    }

    private final void ignoreSecondBar(SeekBar seekBar) {
    }

    private final void ignoreThirdBar(SeekBar seekBar) {
    }

    private final void ignoreFourthBar(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (kind) {
            case 0:
                Object[] formatArgs = new Object[1];
                FontSizeControl control = (FontSizeControl) target;
                TextView preview = control.preview;
                Locale locale = Locale.US;
                // The label shows getScale(), not the raw progress. Locale.US keeps a dot as the
                // decimal mark, so 1.5 shows "1.50x".
                formatArgs[0] = control.getScale();
                preview.setText(String.format(locale, "%.2fx", formatArgs));
                return;
            default:
                ((TextView) ((SocialApi) target).aux).setText(progress + "%");
                return;
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        int kind = this.kind;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int kind = this.kind;
    }
}
