package org.pjsip.pjsua2.app;

import static org.junit.Assert.assertNotNull;

import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ak.im.receiver.XMMessageReceiver;
import host.AppHost;
import host.HostDebug;
import host.StandinServer;

/**
 * Bob's side of {@link CallExchangeTest}, run in a JVM of its own (one app per process): signs in, and when alice's
 * call invite is pushed to him (the stand-in server prints the push it would hand to the push service), his app gets
 * it as the push SDK hands it on; the app tells the server it is ready. Run only by CallExchangeTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = HostDebug.class)
public class CallPeer {
    static final File READY = new File("target/call-peer.ready");

    @Test
    public void bobsAppTakesThePushedInvite() throws Exception {
        AppHost host = AppHost.signedIn("bob", "bob-pass", 90000);
        host.settle(3000); // the SIP engine registers after the sync
        Files.write(READY.toPath(), new byte[0]);
        String push = null;
        for (long end = System.currentTimeMillis() + 240000; push == null && System.currentTimeMillis() < end; ) {
            host.settle(500);
            Matcher m = Pattern.compile("Push voip_invite to bob: (\\{.*\\})")
                    .matcher(StandinServer.log());
            while (m.find()) push = m.group(1);
        }
        assertNotNull("no call invite was pushed to bob", push);
        MiPushMessage message = new MiPushMessage() { // as the push SDK hands a message sent to the user's alias
            @Override
            public String getAlias() {
                return "bob";
            }
        };
        message.getExtra().put("asim_message_type", "voip_invite");
        message.getExtra().put("asim_message_body", push);
        new XMMessageReceiver().onReceiveMessage(host.current(), message);
        host.settle(10000);
    }
}
