/*
 * Builds QR code content for accounts and groups, turns content into an image either through the
 * app server or locally, and reads the text back from a photo or bitmap. Local drawing and reading
 * both go through ZXing; decode is shared by the path and bitmap readers. The Rx wrappers turn a
 * missing result into an error so subscribers do not have to check for null.
 */
package app.chat.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import ak.network.QrCodeApi;
import app.R;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import app.util.StringUtils;
import io.reactivex.Observable;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * QR codes of accounts and groups. The content is {"ver":2,"bi":hex(Base64(info JSON))} with the
 * info JSON {"type","name","info"}, the form AkeyChatUtils.flatRecognisedQRCodeData reads back.
 * Codes are drawn and read with ZXing.
 */
public class QRCodeUtils {

    private static final String TAG = "QRCodeUtils";
    private static final int SIZE = 600;

    /**
     * The name and type go in the inner JSON; info is always "".
     */
    public static String getQRCodeEncrypedContent(String name, String type) {
        JSONObject inner = new JSONObject();
        inner.put("type", type);
        inner.put("name", name);
        inner.put("info", "");
        // NO_WRAP keeps the Base64 text on one line, so its hex form holds no line breaks.
        String base64 = android.util.Base64.encodeToString(inner.toJSONString().getBytes(java.nio.charset.StandardCharsets.UTF_8),
                android.util.Base64.NO_WRAP);
        JSONObject outer = new JSONObject();
        outer.put("ver", 2);
        outer.put("bi", StringUtils.stringToHex(base64));
        return outer.toJSONString();
    }

    /** The code image the app server draws for content (POST app/get_qr_code, Base64 "qr_code"). */
    public static Observable<Bitmap> getQRCode(String content) {
        ServerConfig server = AppConfigManager.getInstance().getServer();
        // Base URL comes from the current server config, and a new Retrofit instance with the
        // access token is built on each call.
        String base = "https://" + server.getAppSrvHost() + ":" + server.getAppSrvPort() + "/";
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(base)
                .client(HttpsUtils.getOkHttpClientBuilder(base, AppConfigManager.getInstance().getAccessToken(), false).build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
                .build();
        Map<String, String> query = new HashMap<>();
        query.put("content", content);
        return retrofit.create(QrCodeApi.class).getQRCode(query).map(r -> {
            byte[] data = android.util.Base64.decode(r.qrCode, android.util.Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            // A missing or undecodable image throws, which reaches the subscriber as onError.
            if (bitmap == null) {
                throw new IllegalStateException("no qr image in answer");
            }
            return bitmap;
        });
    }

    /** Draws the code locally, with logo (if any) in the middle. */
    public static Bitmap encodeAsBitmap(String content, Bitmap logo) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            // A margin of 1 keeps a one-module quiet zone around the code.
            hints.put(EncodeHintType.MARGIN, 1);
            // SIZE is the requested width and height in pixels of the matrix.
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, SIZE, SIZE, hints);
            int w = matrix.getWidth(), h = matrix.getHeight();
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    // Pixels are row-major, index y * w + x, black for a set module.
                    pixels[y * w + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // A bitmap created from a pixel array is immutable, so a mutable copy is needed before
            // the logo can be drawn on it with a Canvas.
            Bitmap bitmap = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
            if (logo != null) {
                // The logo takes a fifth of the width and is centred, e.g. 600 gives a 120 pixel
                // side placed at 240.
                int side = w / 5;
                Bitmap scaled = Bitmap.createScaledBitmap(logo, side, side, true);
                new Canvas(bitmap).drawBitmap(scaled, (w - side) / 2f, (h - side) / 2f, null);
            }
            return bitmap;
        } catch (Exception e) {
            AppLogger.w(TAG, "encode failed: " + e);
            // Any encoding failure is logged and gives null.
            return null;
        }
    }

    /**
     * Null bitmaps and every decoding failure, including no code found, give null.
     */
    private static String decode(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))), hints);
            return result.getText();
        } catch (Exception e) {
            return null;
        }
    }

    /** The text of the QR code in the picture at path, or null when it holds none. */
    public static String handleQRCodeFormPhoto(String path) {
        if (!FileUtils.checkPathValid(path)) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image size, without allocating the pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        // The sample size doubles until both sides fit within 1200, e.g. 4000x3000 gives 4
        // (1000x750). If the size can not be read the sides are -1, the sample stays 1, and the
        // second decode yields null.
        while (options.outWidth / sample > 1200 || options.outHeight / sample > 1200) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decode(BitmapFactory.decodeFile(path, options));
    }

    /**
     * Null text becomes an error with the string resource's message; other text is emitted once.
     */
    private static Observable<String> orError(String text) {
        if (text == null) {
            return Observable.error(new RuntimeException(StringUtils2.getStrByResId(R.string.can_read_info_from_qr_code)));
        }
        return Observable.just(text);
    }

    public static Observable<String> recognizeQRCode(String path) {
        // defer runs the decoding only on subscribe, on the subscriber's thread, and again for
        // each subscription.
        return Observable.defer(() -> orError(handleQRCodeFormPhoto(path)));
    }

    public static Observable<String> readQRCodeInfoFromBitmapByRX(Bitmap bitmap) {
        return Observable.defer(() -> orError(decode(bitmap)));
    }
}
