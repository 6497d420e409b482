/*
 * Scales, rotates, reads and saves bitmaps, and fetches images and files from the servers.
 * Decoding works in two passes: the image's bounds are read first (inJustDecodeBounds), then a
 * down-sampled bitmap is decoded, so a large picture is never loaded at full size. Every save
 * makes the parent folder with FileUtils.createDir before opening the stream. Downloads use the
 * client that HttpsUtils.getOkHttpClientBuilder makes, so they follow its trust and access-token
 * rules. The class is stateless.
 */
package app.chat.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ak.handler.ReceiveCallback;
import app.AppContext;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Bitmap helpers: scaling, rotation, reading and saving, and fetching images and files from
 * the servers.
 */
public class ImageUtils {

    private static final String TAG = "ImageUtils";
    /** File names are kept to this many characters, so a long key still makes a legal name. */
    private static final int MAX_NAME_LENGTH = 100;

    public static Bitmap zoomBitmap(Bitmap bitmap, int width, int height) {
        if (bitmap == null) {
            return null;
        }
        Matrix matrix = new Matrix();
        // Width and height are scaled independently, so the aspect ratio can change: 200x100
        // zoomed to 100x100 uses factors 0.5 and 1.0.
        matrix.postScale((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Scales to fit into width x height; keepRatio scales both sides by the same factor. */
    public static Bitmap zoomBitmapV2(Bitmap bitmap, int width, int height, boolean keepRatio) {
        // A null bitmap falls through to zoomBitmap, which returns null.
        if (bitmap == null || !keepRatio) {
            return zoomBitmap(bitmap, width, height);
        }
        // The smaller factor makes the whole image fit: 400x200 into 100x100 gives factors 0.25
        // and 0.5, so 0.25 and a 100x50 result.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        // Math.max keeps each side at least one pixel: 1000x2 into 100x100 scales by 0.1, and a
        // height of 0.2 would round to 0.
        return zoomBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)));
    }

    public static Bitmap rotaingImageView(int angle, Bitmap bitmap) {
        // The bitmap must not be null; for 90 and 270 degrees the width and height of the result
        // are swapped.
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void saveImage(Bitmap bitmap, String path) {
        // JPEG by default, which drops any transparency.
        saveImage(bitmap, path, true);
    }

    /** Writes a bitmap as JPEG, or as PNG (keeping transparency) when asJpeg is false. */
    public static void saveImage(Bitmap bitmap, String path, boolean asJpeg) {
        if (bitmap == null || path == null) {
            return;
        }
        File file = new File(path);
        FileUtils.createDir(file.getParentFile());
        try (OutputStream os = new FileOutputStream(file)) {
            // Quality 90 only affects JPEG, because PNG is lossless. A failure is only logged, so
            // the caller gets no signal that nothing was written.
            bitmap.compress(asJpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 90, os);
        } catch (IOException e) {
            AppLogger.w(TAG, "save " + path + " failed: " + e);
        }
    }

    public static void saveFile(byte[] data, String path) {
        // Unlike saveImage there is no null check, so data and path must not be null.
        File file = new File(path);
        FileUtils.createDir(file.getParentFile());
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(data);
        } catch (IOException e) {
            AppLogger.w(TAG, "save " + path + " failed: " + e);
        }
    }

    /** A file name made from a key: no path separators, at most MAX_NAME_LENGTH characters. */
    public static String decreaseFileNameLength(String name) {
        if (name == null) {
            return null;
        }
        // With separators replaced, a key can't reach into subfolders. Keys that differ only in
        // '/' against '_' map to the same name.
        String safe = name.replace('/', '_').replace('\\', '_');
        // The last 100 characters are kept: a 150-character name keeps characters 50 to 149, so
        // keys that differ only in their first 50 characters collide.
        return safe.length() > MAX_NAME_LENGTH ? safe.substring(safe.length() - MAX_NAME_LENGTH) : safe;
    }

    /** The local name of a source image with this key. */
    public static String getLocalSrcImageNameByKey(String key) {
        return key == null ? null : decreaseFileNameLength(key) + ".src";
    }

    public static String generateGroupAvatarAbsolutePath(String groupSimpleName) {
        // The group name is used as given, without the cleaning that decreaseFileNameLength does.
        return FileUtils.getUserImagePath() + "group_avatar_" + groupSimpleName + ".jpg";
    }

    public static boolean isGifImage(String path) {
        return path != null && isGifImage(new File(path));
    }

    /** Checks the "GIF8" signature. */
    public static boolean isGifImage(File file) {
        // Reads only the first four bytes, so a file whose head can't be read counts as not a GIF.
        byte[] head = FileUtils.getFileHead(4, file.getAbsolutePath());
        return head != null && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8';
    }

    /** Whether the file decodes as an image. */
    public static boolean isImage(String path) {
        int[] size = readBitmapSize(path);
        // When decoding fails BitmapFactory leaves outWidth and outHeight at -1, which this check
        // treats as not an image.
        return size[0] > 0 && size[1] > 0;
    }

    /** {width, height} of an image file, without decoding it; {-1, -1} when it is none. */
    public static int[] readBitmapSize(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // In bounds-only mode no pixels are decoded; only the outWidth and outHeight fields of
        // options are filled.
        BitmapFactory.decodeFile(path, options);
        return new int[]{options.outWidth, options.outHeight};
    }

    public static Drawable bitmapToDrawable(Bitmap bitmap) {
        return bitmap == null ? null : new BitmapDrawable(AppContext.get().getResources(), bitmap);
    }

    public static Bitmap bytesToBitmap(byte[] bytes) {
        return bytes == null || bytes.length == 0 ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static Bitmap getImageThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // Example: 4000x3000 into 200x200 gives 20 and 15, so a sample size of 15, which the
        // decoder rounds down to a power of two, 8. Dividing by Math.max(1, ...) guards against a
        // zero target size.
        options.inSampleSize = Math.max(1, Math.min(options.outWidth / Math.max(1, width),
                options.outHeight / Math.max(1, height)));
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        // extractThumbnail centre-crops to exactly width x height and recycles the larger
        // intermediate bitmap.
        return bitmap == null ? null : ThumbnailUtils.extractThumbnail(bitmap, width, height,
                ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }

    public static Bitmap getBitMapFromUri(Uri uri) {
        try (InputStream in = AppContext.get().getContentResolver().openInputStream(uri)) {
            // Any failure, including a missing provider or a null uri, ends in the catch and gives
            // null.
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            AppLogger.w(TAG, "read " + uri + " failed: " + e);
            return null;
        }
    }

    /** The first frame of a video file. */
    public static Bitmap getVideoThumbnail(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            return retriever.getFrameAtTime();
        } catch (Exception e) {
            AppLogger.w(TAG, "video frame of " + path + " failed: " + e);
            return null;
        } finally {
            try {
                // release is wrapped on its own, so an error while releasing can't replace the
                // frame that was already returned.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    /** Decodes a picture at most 1280 px a side and turns it upright as its EXIF data says. */
    public static Bitmap handleSamplingAndRotationBitmap(Context context, Uri uri) throws IOException {
        final int max = 1280;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        int sample = 1;
        // The sample size doubles until both sides fit: 5000x3000 fails at 1 and 2 and passes at
        // 4, giving about 1250x750. If the first pass can't read the image, the sizes stay -1 and
        // the loop doesn't run.
        while (options.outWidth / sample > max || options.outHeight / sample > max) {
            sample *= 2;
        }
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        // The stream is opened again because the first pass used it up, and a content stream can't
        // be rewound.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        if (bitmap == null) {
            return null;
        }
        int orientation;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
        }
        // Only pure rotations are applied; mirrored or transposed EXIF orientations come back as
        // decoded.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return rotaingImageView(90, bitmap);
            case ExifInterface.ORIENTATION_ROTATE_180:
                return rotaingImageView(180, bitmap);
            case ExifInterface.ORIENTATION_ROTATE_270:
                return rotaingImageView(270, bitmap);
            default:
                return bitmap;
        }
    }

    public static Bitmap getBitmapFromUrl(String url, int timeoutMs) {
        return bytesToBitmap(HttpsUtils.getBytesFromHttpsUrl(url, timeoutMs, null));
    }

    /**
     * Downloads url into the account's file folder under fileName, reporting progress; a true
     * from onRecvProgress stops the download. Blocks until done, then calls onRecvResult.
     */
    public static void getFileSrcFromUrl(String url, long size, int timeoutMs, ReceiveCallback cb,
                                         String fileName, String token) {
        File target = new File(FileUtils.getUserFilePath() + fileName);
        FileUtils.createDir(target.getParentFile());
        // The download's own timeouts replace the builder's defaults for connecting and reading.
        OkHttpClient client = HttpsUtils.getOkHttpClientBuilder(url, token, false)
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                // On an error status only the folder exists; the target file is never opened.
                cb.onRecvResult(false, "http " + response.code());
                return;
            }
            String disposition = response.header("Content-Disposition");
            if (disposition != null && disposition.toLowerCase(Locale.US).contains("filename=")) {
                // For 'attachment; filename="a.pdf"' this reports a.pdf. The data is still saved
                // under fileName, so the server's name only reaches the callback.
                cb.receiveFileName(disposition.substring(disposition.toLowerCase(Locale.US).indexOf("filename=") + 9)
                        .replace("\"", "").trim());
            }
            // contentLength is -1 when the server gives no length, so the caller's size is used as
            // the total.
            long total = response.body().contentLength() > 0 ? response.body().contentLength() : size;
            String mime = response.body().contentType() == null ? null : response.body().contentType().toString();
            try (InputStream in = response.body().byteStream(); OutputStream os = new FileOutputStream(target)) {
                byte[] buf = new byte[8192];
                long done = 0;
                int n;
                while ((n = in.read(buf)) > 0) {
                    os.write(buf, 0, n);
                    done += n;
                    if (cb.onRecvProgress(done, total, mime)) {
                        // The stream is closed first so the file can be deleted. The
                        // try-with-resources close that follows has no further effect.
                        os.close();
                        FileUtils.deleteFile(target);
                        cb.onRecvResult(false, "cancelled");
                        return;
                    }
                }
            }
            cb.onRecvResult(true, target.getAbsolutePath());
        } catch (IOException e) {
            AppLogger.w(TAG, "download " + url + " failed: " + e);
            // A partly written file is removed so that a broken download isn't left behind under
            // fileName.
            FileUtils.deleteFile(target);
            cb.onRecvResult(false, e.toString());
        }
    }
}
