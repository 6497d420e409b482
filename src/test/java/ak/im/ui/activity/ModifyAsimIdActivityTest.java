package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ak.im.ui.activity.settings.SecuritySettingActivityTest;
import app.R;
import host.AppHost;
import host.HostDebug;

/** A user without an ID sets one from the side menu's entry; the server refuses an ID that another user holds and keeps the new one. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ModifyAsimIdActivityTest {
    /** Types the ID, confirms, and confirms the dialog that warns it is set once. */
    private static void submit(AppHost host, String id) throws Exception {
        host.type(R.id.modify_asim_id_txt, id);
        host.click(R.id.modify_asim_cfm_btn);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle(3000);
    }

    @Test
    public void idIsSetOnTheServerUnlessAnotherUserHoldsIt() throws Exception {
        AppHost host = AppHost.signedIn("carol", "carol-pass");
        host.openSideMenu();
        AppHost.tap(host.current().findViewById(R.id.user_asimid_menu_layout), 0); // without an ID, its entry sets one
        assertTrue(host.waitFor(ModifyAsimIdActivity.class, 5000));
        Activity screen = host.current();

        submit(host, "alice01");
        assertEquals(screen.getString(R.string.search_asimid_exist), ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());

        submit(host, "carol_77");
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.asimid_modify_success_and_send), shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.settle(300);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("carol_77", shadowOf(screen).getResultIntent().getStringExtra("modify_asim_id"));

        assertEquals("carol_77", SecuritySettingActivityTest.serverPublic().getAkeyid());
    }
}
