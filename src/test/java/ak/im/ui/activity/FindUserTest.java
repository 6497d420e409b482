/*
 * Drives one signed-in AppHost through two lookups: alice's own QR code is opened from the side
 * menu and decoded back into a user, then bob's ID is searched on the add-user screen. Each step
 * reads views from host.current(), so each waitFor must pass before the next step touches the
 * screen.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.chat.utils.AkeyChatUtils;
import app.chat.utils.QRCodeUtils;
import app.im.module.User;
import host.AppHost;
import host.HostDebug;

/** A user is found by unique ID (a friend's chat opens), and one's own QR code, read back, finds oneself. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class FindUserTest {
    @Test
    public void userIsFoundByIdAndOwnQrCodeFindsOneself() throws Exception {
        AppHost host = AppHost.signedIn("alice", "alice-pass");
        host.awaitSideMenu();
        // The settle lets the side menu's pending work run before its QR code entry is clicked.
        host.settle(2000);
        host.click(R.id.qr_code); // the side menu's QR code of mine
        assertTrue(host.waitFor(QRCodeActivity.class, 5000));
        host.settle(2000);
        ImageView code = host.current().findViewById(R.id.qr_code_img);
        assertEquals("the QR code's size", "600x600", code.getWidth() + "x" + code.getHeight());
        // The image's drawable is cast to BitmapDrawable, so any other drawable kind fails here
        // with a ClassCastException; blockingFirst waits for the first decoded string.
        String read = QRCodeUtils.readQRCodeInfoFromBitmapByRX(((BitmapDrawable) code.getDrawable()).getBitmap()).blockingFirst();
        // The decoded text is parsed again and its first result is cast to User. Getting alice's
        // own name back shows that the code encodes the signed-in account.
        assertEquals("alice", ((User) AkeyChatUtils.flatRecognisedQRCodeData(read).blockingFirst()).getName());

        host.current().startActivity(new Intent(host.current(), AddUserActivity.class));
        assertTrue(host.waitFor(AddUserActivity.class, 5000));
        host.type(R.id.search_user_input, "bob01");
        host.click(R.id.confirm_btn);
        assertTrue(host.waitFor(ChatActivity.class, 10000)); // bob is a friend: his chat opens
        // The typed ID "bob01" differs from the account name, so this checks that the search
        // resolved it to bob's JID rather than echoing the input.
        assertEquals("bob@localhost", host.current().getIntent().getStringExtra("aim_user"));
    }
}
