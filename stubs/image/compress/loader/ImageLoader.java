// Stand-in for the image compressor image.compress (not served), done with android.graphics: each
// image is scaled down by powers of two until its longer side is at most 1280 px and written as a
// JPEG into the app's cache folder.
package image.compress.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageLoader {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;
    private final Context context;
    private final List<File> sources = new ArrayList<>();

    private ImageLoader(Context context) {
        this.context = context;
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(File file) {
        sources.add(file);
        return this;
    }

    /** The compressed files, in the order they were loaded. */
    public List<File> get() throws IOException {
        List<File> out = new ArrayList<>(sources.size());
        for (File f : sources) {
            out.add(compress(f));
        }
        return out;
    }

    /** The compressed file of one image. */
    public File get(String path) throws IOException {
        return compress(new File(path));
    }

    private File compress(File source) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getPath(), opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) throw new IOException("not an image: " + source);
        opts.inSampleSize = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getPath(), opts);
        if (bitmap == null) throw new IOException("cannot decode: " + source);
        File target = new File(context.getCacheDir(), "compress_" + System.nanoTime() + ".jpg");
        try (OutputStream os = new FileOutputStream(target)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os)) throw new IOException("cannot write: " + target);
        } finally {
            bitmap.recycle();
        }
        return target;
    }
}
