package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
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

/** Of the phone's contacts, the ones without an account are listed as well, to be invited by SMS. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class AddPhoneInviteTest {

    @Test
    public void phoneContactsWithoutAnAccountAreListed() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        org.robolectric.Robolectric.setupContentProvider(AddPhoneActivityTest.PhoneBook.class, Phone.CONTENT_URI.getAuthority());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        host.current().startActivity(new Intent(host.current(), AddPhoneActivity.class));
        host.waitFor(AddPhoneActivity.class, 5000);
        host.settle(3000);
        ListAdapter rows = ((ListView) host.current().findViewById(R.id.contacts_list)).getAdapter();
        List<String> unregistered = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            User u = (User) rows.getItem(i);
            if (u.getName() == null && u.getPhoneName() != null) unregistered.add(u.getPhoneName() + " " + u.getPhoneNumber() + " " + u.getContacFriend());
        }
        assertEquals("[Plumber 13900000009 " + app.Constants.CONTACT_NOT_REGISTERED + "]", unregistered.toString());
    }
}
