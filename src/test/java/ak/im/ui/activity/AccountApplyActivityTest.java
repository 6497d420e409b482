package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.R;

/** J06: the account application form tells what is wrong before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class AccountApplyActivityTest {
    @Test
    public void formRefusesLatinNamesBadIdNumbersAndMissingPhotos() {
        AccountApplyActivity form = Robolectric.buildActivity(AccountApplyActivity.class).setup().get();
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
    }
}
