/*
 * Registers PhoneBook as the provider for the contacts authority and grants READ_CONTACTS, so
 * AddPhoneActivity, opened in a signed-in app, reads two fixed contacts. After the server lookup
 * has time to finish, the adapter's User items are split into two groups. Those with an account
 * name are offered to add, and those with only a phone-book name are listed for an SMS invite.
 * Each item is flattened to a string with its contact-friend flag, and each group is compared
 * whole.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.User;
import host.AppHost;

/**
 * Of the phone's contacts, the ones with an account are found by the server and offered to add, their names from the
 * phone book; the ones without an account are listed as well, to be invited by SMS.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class AddPhoneActivityTest {

    @Test
    public void phoneContactsWithAnAccountAreOffered() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        // The provider has to be registered before the activity opens, so its contact query
        // reaches PhoneBook.
        org.robolectric.Robolectric.setupContentProvider(PhoneBook.class, Phone.CONTENT_URI.getAuthority());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        host.current().startActivity(new Intent(host.current(), AddPhoneActivity.class));
        host.waitFor(AddPhoneActivity.class, 5000);
        // Three seconds allow the server to answer which numbers have accounts.
        host.settle(3000);
        ListAdapter rows = ((ListView) host.current().findViewById(R.id.contacts_list)).getAdapter();
        List<String> offered = new ArrayList<>(), unregistered = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            User u = (User) rows.getItem(i);
            // A null account name marks a contact without an account; items with neither name end
            // up in neither list.
            if (u.getName() != null) offered.add(u.getName() + " " + u.getPhoneName() + " " + u.getContacFriend());
            else if (u.getPhoneName() != null) unregistered.add(u.getPhoneName() + " " + u.getPhoneNumber() + " " + u.getContacFriend());
        }
        // The formatted number +86 138-0000-0004 was matched to the account u13800000004, which
        // keeps the phone-book name, and is not yet a friend.
        assertEquals("[u13800000004 Dave at work " + app.Constants.CONTACT_NOT_FRIEND + "]", offered.toString());
        assertEquals("[Plumber 13900000009 " + app.Constants.CONTACT_NOT_REGISTERED + "]", unregistered.toString());
    }

    /** The phone's contacts: one with an account, one without. */
    public static class PhoneBook extends android.content.ContentProvider {
        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; it holds no state to set up.
            return true;
        }

        @Override
        public android.database.Cursor query(android.net.Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor book = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER});
            book.addRow(new Object[]{"Dave at work", "+86 138-0000-0004"});
            book.addRow(new Object[]{"Plumber", "13900000009"});
            return book;
        }

        @Override
        public String getType(android.net.Uri uri) {
            // The provider is read-only, so the type and the write methods return null or zero and
            // change nothing.
            return null;
        }

        @Override
        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(android.net.Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(android.net.Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
