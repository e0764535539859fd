package app.preview;

import android.graphics.Bitmap;

import java.io.File;

/**
 * A loaded Agent attachment preview: kind is image, pdf, text or audio; only audio keeps its file.
 */
public final class PreviewSpec {
    public final String kind;
    public final Bitmap bitmap;
    public final String text;
    public final File file;

    public PreviewSpec(String kind, Bitmap bitmap, String text, File file) {
        this.kind = kind;
        this.bitmap = bitmap;
        this.text = text;
        this.file = file;
    }
}
