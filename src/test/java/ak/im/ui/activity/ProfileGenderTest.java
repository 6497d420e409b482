package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.R;
import host.AppHost;
import host.HostDebug;

/**
 * From the side menu's head, my profile's avatar offers the camera and the album, and its gender row opens the
 * nickname and gender editor alone (not the remark or group editors); choosing the other gender there is what the
 * profile then shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class ProfileGenderTest {
    @Test
    public void genderChosenInTheEditorIsShown() throws Exception {
        AppHost host = AppHost.signedIn("carol", "carol-pass");
        host.openSideMenu();
        AppHost.tap(host.current().findViewById(R.id.ll_head), 0);
        assertTrue(host.waitFor(ProfileActivity.class, 5000));
        assertFalse("the AKey ID stands beside the id row the profile hides", host.current().findViewById(R.id.tv_asimid).isShown());
        host.click(R.id.iv_avatar); // the avatar's chooser: camera first, then album, as its buttons act
        Dialog chooser = ShadowDialog.getLatestDialog();
        assertEquals(host.current().getString(R.string.shooting), ((Button) chooser.findViewById(R.id.btn_1)).getText().toString());
        assertEquals(host.current().getString(R.string.get_picture_from_album), ((Button) chooser.findViewById(R.id.btn_2)).getText().toString());
        chooser.dismiss();
        String shown = ((TextView) host.current().findViewById(R.id.tv_gender)).getText().toString();
        boolean female = host.current().getString(R.string.female).equals(shown);
        AppHost.tap(host.current().findViewById(R.id.layout_gender), 0);
        assertTrue(host.waitFor(UserInfoModActivity.class, 5000));
        assertTrue(host.current().findViewById(R.id.nickname_input).isShown());
        assertFalse(host.current().findViewById(R.id.remark_input).isShown());
        assertFalse(host.current().findViewById(R.id.mod_info_input).isShown());
        host.click(female ? R.id.gender_radio_male : R.id.gender_radio_female);
        host.click(R.id.nickname_cfm_btn);
        assertTrue(host.waitFor(ProfileActivity.class, 5000));
        String want = host.current().getString(female ? R.string.male : R.string.female);
        TextView gender = host.current().findViewById(R.id.tv_gender);
        for (int i = 0; i < 50 && !want.contentEquals(gender.getText()); i++) host.settle(100);
        assertEquals(want, gender.getText().toString());
    }
}
