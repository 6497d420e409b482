/*
 * Each test feeds a protobuf sync response to a manager singleton, then builds the list and info
 * activities with Robolectric and checks the texts they render. The setup sets a username, loads
 * the privacy config and stores a server config that names port 9 on the local machine. Texts are
 * gathered by walking the whole window's view tree.
 */
package app.im.sdk.manager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.asim.protobuf.Akeychat;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ak.im.ui.activity.BotInfoActivity;
import ak.im.ui.activity.BotListActivity;
import ak.im.ui.activity.ChannelInfoActivity;
import ak.im.ui.activity.ChannelListActivity;
import app.im.module.ServerConfig;

/** Channels and bots as the server's sync delivers them, listed and opened. */
@RunWith(RobolectricTestRunner.class)
public class ChannelAndBotManagerTest {

    @Before
    public void signedIn() {
        AppConfigManager.getInstance().setUsername("tester");
        AppConfigManager.getInstance().loadPrivacyConfig();
        // the server that discovery would name, on this machine with nothing listening
        AppConfigManager.getInstance().saveServerIntoRAM(ServerConfig.loads(("{'xmpp':{'ip':'127.0.0.1','domain':'example.test',"
                + "'port':9},'sip':{'ip':'127.0.0.1','domain':'example.test','port':9},"
                + "'appserver':{'ip':'127.0.0.1','port':9,'http_port':9}}").replace('\'', '"')));
    }

    /**
     * Idles the main looper ten times so posted view updates land, then gathers the text of every
     * TextView in the window.
     */
    private static List<String> texts(Activity a) {
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idle();
        List<String> out = new ArrayList<>();
        collect(a.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Depth-first, parents before children; empty texts are added too.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void syncedChannelIsListedAndOpensItsInfo() {
        ChannelManager.getSingleton().handleSyncChannelInfoResponse(Akeychat.ChannelsSyncResponse.newBuilder()
                .addAddChannels(Akeychat.ChannelInfo.newBuilder().setInnerId("news1").setName("Daily News")
                        .setDescription("What happened today").setVersioncode(1)).build());
        assertTrue(texts(Robolectric.buildActivity(ChannelListActivity.class).setup().get()).contains("Daily News"));
        // The info activity is given the channel's inner id under this extra key.
        Intent open = new Intent().putExtra("12CFF710F2357181", "news1");
        assertTrue(texts(Robolectric.buildActivity(ChannelInfoActivity.class, open).setup().get()).contains("What happened today"));

        // A sync that deletes the channel removes it, so a list built afresh no longer shows it.
        ChannelManager.getSingleton().handleSyncChannelInfoResponse(Akeychat.ChannelsSyncResponse.newBuilder()
                .addDeleteChannels("news1").build());
        assertFalse(texts(Robolectric.buildActivity(ChannelListActivity.class).setup().get()).contains("Daily News"));
    }

    @Test
    public void syncedBotIsListedAndOpensItsInfo() {
        // Same steps as the channel test, without a delete step.
        BotManager.getSingleton().handleSyncBotInfoResponse(Akeychat.AllBotsInfoSyncResponse.newBuilder()
                .addAddBots(Akeychat.BotInfo.newBuilder().setInnerId("helper1").setName("Help Bot")
                        .setDescription("Answers questions").setVersioncode(1)).build());
        assertTrue(texts(Robolectric.buildActivity(BotListActivity.class).setup().get()).contains("Help Bot"));
        Intent open = new Intent().putExtra("40AD75F28615AD86", "helper1");
        assertTrue(texts(Robolectric.buildActivity(BotInfoActivity.class, open).setup().get()).contains("Answers questions"));
    }
}
