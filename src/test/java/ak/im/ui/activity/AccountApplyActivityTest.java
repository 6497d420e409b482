package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import app.R;
import host.AppHost;
import host.GroupMembersTest;
import host.HostDebug;

/** J06: the account application form, opened from the sign-in screen, tells what is wrong before anything is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class AccountApplyActivityTest {
    @Test
    public void formRefusesLatinNamesBadIdNumbersAndMissingPhotos() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        host.passGuide();
        host.click(R.id.apply_account_txt); // the sign-in screen's entry
        assertTrue(host.waitFor(AccountApplyActivity.class, 5000));
        AccountApplyActivity form = (AccountApplyActivity) host.current();
        TextView remark = form.findViewById(R.id.et_remark); // empty until the applicant writes one, its hint naming it
        assertEquals("", remark.getText().toString());
        assertEquals(form.getString(R.string.remark), remark.getHint().toString());
        ((EditText) form.findViewById(R.id.account_txt)).setText("13800000000");
        ((EditText) form.findViewById(R.id.pwd_txt)).setText("secret1");
        EditText name = form.findViewById(R.id.nickname_edit_txt);
        EditText idNo = form.findViewById(R.id.et_id_no);

        name.setText("Bob");
        form.findViewById(R.id.btn_commit_apply).performClick();
        assertEquals("", name.getText().toString());
        assertEquals(form.getString(R.string.nickname_not_null), ShadowToast.getTextOfLatestToast());

        name.setText("\u5f20\u4e09");
        idNo.setText("X2345678901234567X");
        form.findViewById(R.id.btn_commit_apply).performClick();
        assertEquals(form.getString(R.string.illegal_id_no), ShadowToast.getTextOfLatestToast());

        idNo.setText("11010519491231002X");
        form.findViewById(R.id.btn_commit_apply).performClick();
        assertEquals(form.getString(R.string.pls_choose_id_front), ShadowToast.getTextOfLatestToast());

        View certificate = form.findViewById(R.id.iv_org_certify); // the certificate slot, after a swipe to the form's end
        assertTrue("the form scrolls", certificate.getParent().getParent() instanceof ScrollView);
        GroupMembersTest.tap(host, certificate, 0);
        View chooser = shadowOf(form.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(chooser.isShown());
        assertEquals(form.getString(R.string.get_picture_from_album), ((TextView) chooser.findViewById(R.id.btn_2)).getText().toString());
    }
}
