package app.chat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Blurring for the anti-screenshot view: a blurred copy, the frames that fade the picture in
 * over it, the touch icon, and text turned into a picture.
 */
public class BlurUtils {

    private static final int FRAMES = 10;

    /**
     * Box blur of the given radius, three passes (close to a Gaussian). With canReuseInBitmap the
     * source bitmap itself is blurred, if it is mutable.
     */
    public static Bitmap doBlur(Bitmap source, int radius, boolean canReuseInBitmap) {
        if (source == null || radius < 1) {
            return source;
        }
        Bitmap bitmap = canReuseInBitmap && source.isMutable() ? source : source.copy(Bitmap.Config.ARGB_8888, true);
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        int[] tmp = new int[w * h];
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pix, tmp, w, h, radius, true);
            boxBlur(tmp, pix, w, h, radius, false);
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /** One box-blur pass along rows (horizontal) or columns, src to dst. */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w, len = horizontal ? w : h;
        for (int line = 0; line < lines; line++) {
            int a = 0, rr = 0, g = 0, b = 0;
            for (int i = -r; i <= r; i++) {
                int p = src[index(line, Math.min(Math.max(i, 0), len - 1), w, horizontal)];
                a += p >>> 24; rr += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
            }
            int n = 2 * r + 1;
            for (int i = 0; i < len; i++) {
                dst[index(line, i, w, horizontal)] = ((a / n) << 24) | ((rr / n) << 16) | ((g / n) << 8) | (b / n);
                int out = src[index(line, Math.max(i - r, 0), w, horizontal)];
                int in = src[index(line, Math.min(i + r + 1, len - 1), w, horizontal)];
                a += (in >>> 24) - (out >>> 24);
                rr += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                g += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                b += (in & 0xff) - (out & 0xff);
            }
        }
    }

    private static int index(int line, int i, int w, boolean horizontal) {
        return horizontal ? line * w + i : i * w + line;
    }

    public static Bitmap blur(Context context, Bitmap bitmap) {
        return doBlur(bitmap, 25, false);
    }

    /** Frames from the blurred background to the clear picture. */
    public static List<Bitmap> getImageFrames(Bitmap clear, Bitmap blurred, Context context) {
        if (clear == null || blurred == null) {
            return null;
        }
        List<Bitmap> frames = new ArrayList<>(FRAMES);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        for (int i = 1; i <= FRAMES; i++) {
            Bitmap frame = blurred.copy(Bitmap.Config.ARGB_8888, true);
            paint.setAlpha(255 * i / FRAMES);
            new Canvas(frame).drawBitmap(clear, 0, 0, paint);
            frames.add(frame);
        }
        return frames;
    }

    /** The round mark that shows where to touch: a white ring on a translucent disc, 48 dp. */
    public static Bitmap makeIcon(Context context) {
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(icon);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0x80000000);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(size / 12f);
        canvas.drawCircle(size / 2f, size / 2f, size / 3f, paint);
        return icon;
    }

    /** Draws text as a picture in the chat's image folder; the picture's file uri. */
    public String makeText2ImageV2(String text, String with, Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        int width = (int) (300 * density), pad = (int) (16 * density);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(18 * density);
        StaticLayout layout = new StaticLayout(text, paint, width - 2 * pad, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
        Bitmap bitmap = Bitmap.createBitmap(width, layout.getHeight() + 2 * pad, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        canvas.translate(pad, pad);
        layout.draw(canvas);
        File file = new File(FileUtils.getImagePathByWith(with) + "text_" + System.currentTimeMillis() + ".jpg");
        ImageUtils.saveImage(bitmap, file.getAbsolutePath());
        return Uri.fromFile(file).toString();
    }
}
