package app.ui;

import android.net.Uri;

import art.lazying.echomind.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Opens a picked content Uri each time the upload asks for the stream. */
public final class UriStreamSource implements InputSource {
    public final MainActivity activity;
    public final Uri uri;
    public final int kind;

    public UriStreamSource(MainActivity activity, Uri uri, int kind) {
        this.activity = activity;
        this.uri = uri;
        this.kind = kind;
    }

    @Override
    public InputStream open() throws IOException {
        InputStream stream = activity.getContentResolver().openInputStream(uri);
        if (stream == null) {
            throw new FileNotFoundException("The selected image could not be opened.");
        }
        return stream;
    }
}
