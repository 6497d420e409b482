/*
 * Signs carol in, reaches her labels through ProfileActivity, then adds, renames and deletes
 * labels in one visit before reopening the screen to read what persisted. edit drives the
 * LabelEditActivity round trip both for adding and for renaming. row finds a label's text view in
 * the list, and labels reads every shown label in list order. Checks compare the list's toString,
 * so order matters: "[red, blue]" means a new label is appended.
 */
package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.R;
import host.AppHost;
import host.HostDebug;

/** In one visit of my labels I add two, edit the first and delete the second; the one left is kept. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class LabelActivityTest {

    @Test
    public void labelsAddedEditedAndDeletedInOneVisitAreSaved() throws Exception {
        AppHost host = AppHost.signedIn("carol", "carol-pass");
        host.current().startActivity(new Intent(host.current(), ProfileActivity.class)); // as the side menu's head does
        assertTrue(host.waitFor(ProfileActivity.class, 5000));
        host.click(R.id.layout_label);
        assertTrue(host.waitFor(LabelActivity.class, 5000));

        edit(host, host.current().findViewById(R.id.btn_add_label), "red");
        edit(host, host.current().findViewById(R.id.btn_add_label), "blue");
        assertEquals("[red, blue]", labels(host).toString());
        // Passing red's text view to edit opens the editor on that label. Confirming "green"
        // replaces it, so the list becomes [green, blue].
        edit(host, row(host, "red"), "green");
        // A long press on blue opens a popup, whose delete button is found through the
        // application's latest popup window.
        row(host, "blue").performLongClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.btn_delete_label).performClick();
        // Gives the delete time to finish before the list is read; only [green] should remain.
        host.settle(3000);
        assertEquals("[green]", labels(host).toString());

        host.click(R.id.title_back_btn); // a new visit shows what was saved
        assertTrue(host.waitFor(ProfileActivity.class, 5000));
        host.click(R.id.layout_label);
        assertTrue(host.waitFor(LabelActivity.class, 5000));
        assertEquals("[green]", labels(host).toString());
    }

    /** Taps the add button or a label's row, types the label in the editor and confirms it. */
    private static void edit(AppHost host, View button, String label) throws Exception {
        button.performClick();
        assertTrue(host.waitFor(LabelEditActivity.class, 5000));
        host.type(R.id.input_txt, label);
        host.click(R.id.input_cfm_btn);
        // The wait after confirming is longer than the 5 s allowed for opening the editor.
        assertTrue(host.waitFor(LabelActivity.class, 10000));
        // The settle lets the refreshed list lay out its rows before callers read them.
        host.settle(500);
    }

    private static View row(AppHost host, String label) {
        ViewGroup list = host.current().findViewById(R.id.rv_labels);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.tv_op_item);
            // contentEquals compares against the CharSequence directly. The text view itself is
            // returned, so clicks reach it rather than the row container.
            if (label.contentEquals(text.getText())) return text;
        }
        // A missing label fails the test here instead of returning null.
        throw new AssertionError("no row " + label);
    }

    private static List<String> labels(AppHost host) {
        ViewGroup list = host.current().findViewById(R.id.rv_labels);
        List<String> out = new ArrayList<>();
        // A hidden list gives an empty result. Only children already laid out are read, so rows
        // beyond them are not listed.
        for (int i = 0; list.isShown() && i < list.getChildCount(); i++) {
            out.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_op_item)).getText().toString());
        }
        return out;
    }
}
