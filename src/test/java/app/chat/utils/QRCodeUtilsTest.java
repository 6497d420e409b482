/*
 * Round-trips QR codes. Content built by getQRCodeEncrypedContent is drawn to a bitmap, read back
 * by the Rx scanner and classified by flatRecognisedQRCodeData. The second test compares each
 * refusal's error message with the matching string resource.
 */
package app.chat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.R;
import app.im.sdk.manager.AppConfigManager;

/** A QR code the app draws is read back by its scanner path and sorted by its type. */
@RunWith(RobolectricTestRunner.class)
public class QRCodeUtilsTest {

    private static String message(Throwable t) {
        return t.getMessage();
    }

    @Test
    public void drawnUrlCodeIsReadBackAndOpensAsWebLink() {
        String content = QRCodeUtils.getQRCodeEncrypedContent("https://127.0.0.1/page", "url");
        Bitmap code = QRCodeUtils.encodeAsBitmap(content, Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        assertNotNull(code);
        // blockingFirst waits for the scanner's first emission, and the text read must equal the
        // encoded content exactly.
        String read = QRCodeUtils.readQRCodeInfoFromBitmapByRX(code).blockingFirst();
        assertEquals(content, read);
        Object result = AkeyChatUtils.flatRecognisedQRCodeData(read).blockingFirst();
        // A url-type code classifies to a JSON object whose name field is the original URL.
        assertEquals("https://127.0.0.1/page", ((JSONObject) result).getString("name"));
    }

    @Test
    public void unreadableOrForeignCodesAreRefused() {
        Bitmap blank = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // materialize turns the error into a notification, so its message can be compared instead
        // of blockingFirst throwing.
        assertEquals(string(R.string.can_read_info_from_qr_code),
                message(QRCodeUtils.readQRCodeInfoFromBitmapByRX(blank).materialize().blockingFirst().getError()));
        // plain text is no code of the app's
        assertEquals(string(R.string.error_qr_code_type),
                message(AkeyChatUtils.flatRecognisedQRCodeData("hello").materialize().blockingFirst().getError()));
        // a type the app does not know
        String unknown = QRCodeUtils.getQRCodeEncrypedContent("x", "coupon");
        // An unknown type gets the same message as an unreadable image, not the wrong-type message
        // that plain text gets.
        assertEquals(string(R.string.can_read_info_from_qr_code),
                message(AkeyChatUtils.flatRecognisedQRCodeData(unknown).materialize().blockingFirst().getError()));
        // a group the user does not have, while offline
        AppConfigManager.getInstance().setUsername("tester");
        String group = QRCodeUtils.getQRCodeEncrypedContent("g1@conference.example", "groupinfo");
        // Only the presence of an error is checked here, not its message.
        assertNotNull(AkeyChatUtils.flatRecognisedQRCodeData(group).materialize().blockingFirst().getError());
    }

    private static String string(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }
}
