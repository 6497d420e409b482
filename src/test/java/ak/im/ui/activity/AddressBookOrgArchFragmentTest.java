/*
 * Opens the enterprise address book, expands two departments by tapping their rows, and compares
 * the flattened list of department and user names. It then inserts a load-status row for Lab
 * through the adapter directly and checks where it lands. Finally it types a search term and
 * expects a single colleague. Each helper fetches the adapter from the current activity again on
 * every call.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.Department;
import app.im.module.LoadStatusItem;
import app.im.module.User;
import app.im.ui.view.AddressOrgAdapter;
import host.AppHost;

/** The enterprise address book opens departments to their people from the server, and finds colleagues by name. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class AddressBookOrgArchFragmentTest {

    @Test
    public void departmentTreeOpensToItsPeopleAndSearchFindsColleagues() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        host.current().startActivity(new Intent(host.current(), AddressBookActivity.class));
        assertTrue(host.waitFor(AddressBookActivity.class, 5000));
        host.settle(2000);
        open(host, "Head office");
        open(host, "Lab");
        // The order shows each expanded department followed by the people under it.
        assertEquals("[Head office, alice, Lab, bob, carol, u13800000004, u00447700900123]", rows(host).toString());
        // A department's new load-status row goes after the people shown under it.
        int at = 0;
        while (!(adapter(host).getObject(at) instanceof Department) || !"Lab".equals(((Department) adapter(host).getObject(at)).getDisplayName())) at++;
        Department lab = (Department) adapter(host).getObject(at);
        // The status is keyed by Lab's id and the level one below Lab's.
        LoadStatusItem status = LoadStatusItem.getLoadStatus(lab.getmId(), lab.getLevel() + 1);
        adapter(host).updateLoadStatus(status, lab);
        assertEquals(status, adapter(host).getObject(at + 4));

        host.type(R.id.search_enterprise_address_book, "Car");
        host.settle(3000);
        // After the server search has had three seconds, only carol is left in the list.
        assertEquals("[carol]", rows(host).toString());
    }

    /**
     * The cast assumes the list's adapter is an AddressOrgAdapter; any other adapter makes it
     * fail.
     */
    private static AddressOrgAdapter adapter(AppHost host) {
        return (AddressOrgAdapter) ((RecyclerView) host.current().findViewById(R.id.address_book_listview)).getAdapter();
    }

    /** The departments and people that the list shows, in order. */
    private static List<String> rows(AppHost host) {
        List<String> out = new ArrayList<>();
        // Items of other types, such as load-status rows, are left out of the names.
        for (int i = 0; i < adapter(host).getItemCount(); i++) {
            Object o = adapter(host).getObject(i);
            if (o instanceof Department) out.add(((Department) o).getDisplayName());
            if (o instanceof User) out.add(((User) o).getName());
        }
        return out;
    }

    /** Taps the row of the named department. */
    private static void open(AppHost host, String name) throws Exception {
        RecyclerView list = host.current().findViewById(R.id.address_book_listview);
        // Only the rows currently laid out are searched, so the department has to be on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View tagged = row.findViewById(R.id.name);
            // The department is found by the Department tag on the row's name view, not by the
            // text shown.
            if (tagged != null && tagged.getTag() instanceof Department && name.equals(((Department) tagged.getTag()).getDisplayName())) {
                row.performClick();
                host.settle(2000);
                return;
            }
        }
        // The error lists the rows present, to show what the list held instead.
        throw new AssertionError("no " + name + " in " + rows(host));
    }
}
