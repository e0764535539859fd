/*
 * Sizes an LruCache of bitmaps by byte count, so the constructor's limit is in bytes; null values
 * count as zero.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.LruCache;

public final class BitmapCache extends LruCache {
    public BitmapCache(int i) {
        super(i);
    }

    @Override
    public final int sizeOf(Object obj, Object obj2) {
        Bitmap bitmap = (Bitmap) obj2;
        if (bitmap == null) {
            return 0;
        }
        return bitmap.getByteCount();
    }
}
