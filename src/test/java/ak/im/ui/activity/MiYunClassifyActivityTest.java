package ak.im.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import com.asim.protobuf.Akeychat;

import app.R;
import app.im.sdk.manager.MessageManager;
import host.AppHost;
import host.HostDebug;
import ak.im.ui.activity.settings.SecuritySettingActivityTest;
import ak.im.ui.activity.settings.SoftwareKeyBindingTest;
import app.im.sdk.manager.AKeyManager;

/** J25: in security mode (a bound key), cloud folders are listed, created, refused under a name in use, renamed and deleted on the server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class MiYunClassifyActivityTest {
    private static List<String> serverFolders() {
        List<String> names = new ArrayList<>();
        for (Akeychat.MiyunDirectory d : MessageManager.getInstance().queryClassifyFromServer()) names.add(d.getDirectoryId() + ":" + d.getName());
        return names;
    }

    /** Adds a folder as a user does: the add button, the name, the confirm button. */
    private static void add(AppHost host, String name) throws Exception {
        host.click(R.id.add_miyun_classify);
        ((EditText) ReflectionHelpers.getField(host.current(), "nameEditText")).setText(name);
        ((Button) ReflectionHelpers.getField(host.current(), "nameConfirmButton")).performClick();
        host.settle(2000);
    }

    @Test
    public void foldersAreKeptOnTheServer() throws Exception {
        AppHost host = SecuritySettingActivityTest.openSecuritySettings("carol");
        SoftwareKeyBindingTest.bindSoftwareKey(host);
        host.current().finish();
        assertTrue(host.waitFor(MainActivity.class, 5000));
        if (!AKeyManager.isSecurity()) host.click(R.id.aukey_online_img); // the folders show in security mode only
        assertTrue(AKeyManager.isSecurity());
        host.current().startActivity(new Intent(host.current(), MiYunClassifyActivity.class));
        assertTrue(host.waitFor(MiYunClassifyActivity.class, 5000));
        host.settle(2000);
        assertTrue(host.texts().contains("Collection"));

        add(host, "Trips");
        assertTrue(host.texts().contains("Trips"));
        assertEquals("[0:Default, 1:Collection, 100:Trips]", serverFolders().toString());
        add(host, "Collection");
        assertEquals("name used", ShadowToast.getTextOfLatestToast());
        assertEquals(3, serverFolders().size());

        ReflectionHelpers.callInstanceMethod(host.current(), "modifyClassify", ClassParameter.from(String.class, "Travel"),
                ClassParameter.from(long.class, 100L));
        host.settle(2000);
        assertEquals("[0:Default, 1:Collection, 100:Travel]", serverFolders().toString());
        ReflectionHelpers.callInstanceMethod(host.current(), "deleteClassify", ClassParameter.from(long.class, 100L));
        host.settle(2000);
        assertEquals("[0:Default, 1:Collection]", serverFolders().toString());
        assertTrue(!host.texts().contains("Travel"));
    }
}
