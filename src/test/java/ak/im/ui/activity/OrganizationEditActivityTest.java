package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import com.asim.protobuf.Akeychat;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.R;
import app.im.module.Department;
import host.AppHost;
import ak.im.ui.activity.settings.SecuritySettingActivityTest;
import host.Peer;

/** From my profile I pick my region, kept by the server, and my department in the organisation tree; my profile shows it and the server lists me in that department. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = host.HostDebug.class)
public class OrganizationEditActivityTest {

    @Test
    public void departmentPickedInTheTreeIsSavedOnTheServer() throws Exception {
        AppHost host = JoinGroupTest.signedIn();
        host.awaitSideMenu();
        host.click(R.id.ll_head);
        assertTrue(host.waitFor(ProfileActivity.class, 5000));
        host.click(R.id.layout_location); // the region picked is kept by the server
        assertTrue(host.waitFor(LocationProvinceActivity.class, 5000));
        for (int list : new int[]{R.id.province_list, R.id.citis_list, R.id.area_list}) {
            ((android.widget.ListView) host.current().findViewById(list)).performItemClick(null, 0, 0);
            host.settle(300);
        }
        assertTrue(host.waitFor(ProfileActivity.class, 5000));
        for (int i = 0; i < 50 && !SecuritySettingActivityTest.serverPublic().hasRegion(); i++) host.settle(100);
        assertEquals(app.im.sdk.manager.UserManager.getInstance().getUserMe().getRegion(), SecuritySettingActivityTest.serverPublic().getRegion());
        host.click(R.id.layout_org); // the server lets me edit my basic info
        assertTrue(host.waitFor(OrganizationEditActivity.class, 5000));
        host.settle(1000);
        host.click(R.id.select_organization_txt);
        assertTrue(host.waitFor(OrganizationSelectActivity.class, 5000));
        host.settle(2000);
        assertEquals(((android.widget.TextView) host.current().findViewById(R.id.name)).getPaint().measureText("Head office"), host.current().findViewById(R.id.name).getWidth(), 1); // the department's name is as wide as its text, not cut to the check box's width
        pick(host, "Head office");
        int[] title = new int[2], list = new int[2];
        host.current().findViewById(R.id.title_layout).getLocationOnScreen(title);
        host.current().findViewById(R.id.organization_recycler_view).getLocationOnScreen(list);
        assertTrue("the title row is not above the list", title[1] + host.current().findViewById(R.id.title_layout).getHeight() <= list[1]);
        assertEquals("Back to top level", ((android.widget.TextView) host.current().findViewById(R.id.back_root)).getText().toString());
        for (int control : new int[]{R.id.back_root, R.id.back_btn}) { // each goes from the department back to the top level
            AppHost.tap(host.current().findViewById(control), 0);
            host.settle(1000);
            row(host, "Head office");
            pick(host, "Head office");
        }
        for (int t = 0; t < 2; t++, host.settle(300)) AppHost.tap(row(host, "Lab").findViewById(R.id.checkbox_img), 0); // checked, then unchecked
        assertTrue(!host.current().findViewById(R.id.ensure_choose_org).isShown()); // unchecking hides the confirm bar with its button
        pick(host, "Lab");
        assertTrue(host.waitFor(OrganizationEditActivity.class, 5000));
        host.type(R.id.department_txt, "Bench");
        host.click(R.id.input_cfm_btn);
        assertTrue(host.waitFor(ProfileActivity.class, 5000)); // the profile shows the department saved
        assertEquals("Lab - Bench", ((android.widget.TextView) host.current().findViewById(R.id.tv_org)).getText().toString());

        try (Peer bob = new Peer("bob", "bob-pass")) {
            Akeychat.PublicUserDepartmentRequest ask = Akeychat.PublicUserDepartmentRequest.newBuilder().setDepartmentId(2).build();
            Akeychat.PublicUserDepartmentResponse lab = Akeychat.PublicUserDepartmentResponse.parseFrom(Base64.getMimeDecoder().decode(
                    bob.iq("get", "publicuserdepartment", Base64.getEncoder().encodeToString(ask.toByteArray()))));
            boolean there = false;
            for (Akeychat.StrangerInfo u : lab.getPublicUserListList()) there |= "alice".equals(u.getUsername());
            assertTrue(lab.toString(), there);
        }
    }

    /** Taps the row of the named department. */
    static void pick(AppHost host, String name) throws Exception {
        row(host, name).performClick();
        host.settle(1000);
    }

    /** The row of the named department. */
    static android.view.View row(AppHost host, String name) {
        RecyclerView list = host.current().findViewById(R.id.organization_recycler_view);
        for (int i = 0; i < list.getChildCount(); i++) {
            Object d = list.getChildAt(i).getTag();
            if (d instanceof Department && name.equals(((Department) d).getDisplayName())) return list.getChildAt(i);
        }
        throw new AssertionError("no " + name + " in the tree");
    }
}
