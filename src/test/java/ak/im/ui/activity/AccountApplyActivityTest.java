/*
 * Tests the account application form, which is opened from the sign-in screen through AppHost. The
 * first test presses commit after filling each field and reads the latest toast to see which check
 * fails first: nickname, gender, ID number, organization, then ID photo. The second test points
 * the app at StandinServer and fetches the SMS code from that server. It then attaches one
 * generated PNG to all three photo slots through the album chooser, submits the form, and checks
 * the server's log and the status row on the query screen.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.R;
import host.AppHost;
import host.GroupMembersTest;
import host.HostDebug;
import host.StandinServer;

/** The account application form, opened from the sign-in screen, tells what is wrong before anything is sent. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class AccountApplyActivityTest {
    @Test
    public void formRefusesLatinNamesBadIdNumbersAndMissingPhotos() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        // Two seconds let the launcher finish starting before the guide is passed.
        host.settle(2000);
        host.passGuide();
        host.click(R.id.apply_account_txt); // the sign-in screen's entry
        // waitFor polls until the form is the current activity or 5000 ms pass.
        assertTrue(host.waitFor(AccountApplyActivity.class, 5000));
        AccountApplyActivity form = (AccountApplyActivity) host.current();
        TextView remark = form.findViewById(R.id.et_remark); // empty until the applicant writes one, its hint naming it
        assertEquals("", remark.getText().toString());
        assertEquals(form.getString(R.string.remark), remark.getHint().toString());
        ((EditText) form.findViewById(R.id.account_txt)).setText("13800000000");
        ((EditText) form.findViewById(R.id.pwd_txt)).setText("secret1");
        EditText name = form.findViewById(R.id.nickname_edit_txt);
        EditText idNo = form.findViewById(R.id.et_id_no);

        // A Latin name is refused with the nickname-not-null toast, and the field is emptied, as
        // if nothing had been entered.
        name.setText("Bob");
        form.findViewById(R.id.btn_commit_apply).performClick();
        assertEquals("", name.getText().toString());
        assertEquals(form.getString(R.string.nickname_not_null), ShadowToast.getTextOfLatestToast());

        // A name in Chinese characters passes, so the next refusal concerns the gender.
        name.setText("\u5f20\u4e09");
        form.findViewById(R.id.btn_commit_apply).performClick();
        assertEquals(form.getString(R.string.pls_choose_gander), ShadowToast.getTextOfLatestToast());
        GroupMembersTest.tap(host, form.findViewById(R.id.tv_gander), 0); // the gender row, then Female in its chooser
        AppHost.tap(shadowOf(form.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_2), 0);
        // An 18-character value with a letter at both ends is refused as an illegal ID number.
        idNo.setText("X2345678901234567X");
        form.findViewById(R.id.btn_commit_apply).performClick();
        assertEquals(form.getString(R.string.illegal_id_no), ShadowToast.getTextOfLatestToast());

        // This value is accepted, since the next refusal is about the organization name.
        idNo.setText("11010519491231002X");
        form.findViewById(R.id.btn_commit_apply).performClick();
        assertEquals(form.getString(R.string.org_name_should_not_be_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.et_org_name)).setText("Lab");
        // With the text fields complete, the first missing photo reported is the front of the ID.
        form.findViewById(R.id.btn_commit_apply).performClick();
        assertEquals(form.getString(R.string.pls_choose_id_front), ShadowToast.getTextOfLatestToast());

        View certificate = form.findViewById(R.id.iv_org_certify); // the certificate slot, after a swipe to the form's end
        // The slot's grandparent is a ScrollView, so the slot can be reached on a 640dp screen by
        // scrolling.
        assertTrue("the form scrolls", certificate.getParent().getParent() instanceof ScrollView);
        GroupMembersTest.tap(host, certificate, 0);
        View chooser = shadowOf(form.getApplication()).getLatestPopupWindow().getContentView();
        assertTrue(chooser.isShown());
        // The photo chooser uses btn_2 for picking from the album, the same id that picks Female
        // in the gender chooser.
        assertEquals(form.getString(R.string.get_picture_from_album), ((TextView) chooser.findViewById(R.id.btn_2)).getText().toString());
    }

    @Test
    public void applicationSendsTheGenderChosenOnTheForm() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        host.settle(2000);
        // chooseServer points the app at StandinServer, starting that server first if it is not
        // yet running.
        host.chooseServer(StandinServer.ensureRunning());
        View entry = null;
        // Polls for up to 200 rounds of 100 ms until the sign-in screen's entry exists and is
        // shown.
        for (int i = 0; i < 200 && ((entry = host.current().findViewById(R.id.apply_account_txt)) == null || !entry.isShown()); i++) host.settle(100);
        AppHost.tap(entry, 0);
        assertTrue(host.waitFor(AccountApplyActivity.class, 5000));
        AccountApplyActivity form = (AccountApplyActivity) host.current();
        host.type(R.id.account_txt, "13800000007");
        GroupMembersTest.tap(host, form.findViewById(R.id.get_sms_code_txt), 0);
        String code = null;
        // Polls StandinServer for up to 10 seconds for the code it recorded for this number under
        // "apply"; code stays null if none arrives.
        for (int i = 0; i < 100 && (code = StandinServer.smsCode("apply", "13800000007")) == null; i++) host.settle(100);
        host.type(R.id.verify_code_edit_text, code);
        host.type(R.id.pwd_txt, "secret1");
        host.type(R.id.nickname_edit_txt, "\u674e\u56db");
        GroupMembersTest.tap(host, form.findViewById(R.id.tv_gander), 0); // the gender row, then Female in its chooser
        AppHost.tap(shadowOf(form.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_2), 0);
        host.type(R.id.et_id_no, "11010519491231002X");
        host.type(R.id.et_org_name, "Lab");
        File picture = new File(form.getCacheDir(), "card.png");
        // ImageIO on the JVM writes a real 64 by 40 RGB PNG into the app's cache directory, so the
        // form has a file to load as the picked picture.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(64, 40, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", picture);
        // Each pair holds a slot's image view and its "add" label; the label hides once a picture
        // is set, and the loop below waits for that.
        int[][] slots = {{R.id.iv_id_front, R.id.tv_add_id_front}, {R.id.iv_id_back, R.id.tv_add_id_back}, {R.id.iv_org_certify, R.id.tv_add_org_certify}};
        for (int[] slot : slots) { // each photo from the album, by the slot's chooser
            GroupMembersTest.tap(host, form.findViewById(slot[0]), 0);
            AppHost.tap(shadowOf(form.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.btn_2), 0);
            host.settle(300);
            // The album pick is answered by handing RESULT_OK and the file's Uri back to the form
            // for the intent it started; that recorded intent is consumed.
            shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
            for (int i = 0; i < 100 && form.findViewById(slot[1]).isShown(); i++) host.settle(100);
        }
        GroupMembersTest.tap(host, form.findViewById(R.id.btn_commit_apply), 0);
        // The latest toast is the failure message, so a refused submission shows the server's
        // text; the wait allows 20 seconds.
        assertTrue(ShadowToast.getTextOfLatestToast(), host.waitFor(QueryApplyActivity.class, 20000));
        // StandinServer's log records the gender that arrived with the application, so this line
        // proves the chooser's Female reached the server.
        assertTrue("the server did not get the chosen gender", StandinServer.log().contains("account application of 13800000007: sex female"));
        RecyclerView rows = host.current().findViewById(R.id.rv_apply_info); // the query screen lists the application, under review
        // Rows arrive after the query screen loads, so this polls for up to 10 seconds for the
        // first one.
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) host.settle(100);
        TextView status = rows.getChildAt(0).findViewById(R.id.tv_status);
        assertTrue(status.isShown() && status.getHeight() > 0);
        // The status line is the apply_status_x template filled with the applying text.
        assertEquals(form.getString(R.string.apply_status_x, form.getString(R.string.applying)), status.getText().toString());
    }
}
