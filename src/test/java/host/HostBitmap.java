package host;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLegacyBitmap;

/**
 * A scaled copy of a picture keeps its pixels, as on a device (Robolectric's legacy bitmaps keep only the copy's size),
 * so the reader's no-shot views can blur it.
 */
@Implements(Bitmap.class)
public class HostBitmap extends ShadowLegacyBitmap {
    @Implementation
    protected static Bitmap createBitmap(Bitmap src, int x, int y, int width, int height, Matrix m, boolean filter) {
        RectF to = new RectF(0, 0, width, height);
        if (m != null) m.mapRect(to);
        int w = Math.max(1, Math.round(to.width())), h = Math.max(1, Math.round(to.height()));
        int[] from = new int[width * height], pixels = new int[w * h];
        src.getPixels(from, 0, width, x, y, width, height);
        for (int i = 0; i < pixels.length; i++) pixels[i] = from[i / w * height / h * width + i % w * width / w];
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }
}
