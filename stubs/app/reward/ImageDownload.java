package app.reward;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Future;

import tasks.ApiResult;

// Stands in for Firebase Messaging's ImageDownload (renamed by the app build): a notification's
// picture, loaded on an executor (future) and handed over through task.
public final class ImageDownload {

    public final URL url;
    public Future<?> future;
    public ApiResult task;

    public ImageDownload(URL url) {
        this.url = url;
    }

    public Bitmap load() throws IOException {
        byte[] bytes;
        try (InputStream in = url.openStream()) {
            bytes = in.readAllBytes();
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) {
            throw new IOException("Failed to decode image: " + url);
        }
        return bitmap;
    }

    public void close() {
        future.cancel(true);
    }

}
