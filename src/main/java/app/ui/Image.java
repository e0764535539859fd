package app.ui;

import android.net.Uri;

/**
 * An image the user picked: its content uri, display name and MIME type (null when unknown).
 */
public final class Image {
    public final Uri uri;
    public final String name;
    public final String mimeType;

    public Image(Uri uri, String name, String mimeType) {
        this.uri = uri;
        this.name = name;
        this.mimeType = mimeType;
    }
}
