package ak.im;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.util.PacketParserUtils;

import ak.im.listener.ConnectionListener;
import app.im.module.ServerConfig;
import app.im.module.User;
import app.im.sdk.manager.AKeyManager;
import app.im.sdk.manager.AppConfigManager;
import app.im.sdk.manager.UserManager;

/**
 * A signed-in account's local state without a server: the server found is "localhost", and the
 * app's own post-connect step opens the account's database and hands it to the managers, and the
 * security mode is on.
 */
public final class LocalAccount {
    private LocalAccount() {
    }

    public static void signIn(String user) {
        ServerConfig server = new ServerConfig();
        server.setXmppDomain("localhost");
        AppConfigManager.getInstance().saveServerIntoRAM(server);
        AppConfigManager.getInstance().setUsername(user);
        new ConnectionListener().newConnection(null);
        // as the first sync does where the server offers no plain mode
        AKeyManager.getInstance().setSecMode("running_switch_on");
    }

    /** Adds name@localhost, with the nickname (or none), to the local contacts. */
    public static void contact(String name, String nickName) {
        User u = new User();
        u.setName(name);
        u.setJID(name + "@localhost");
        u.setNickName(nickName);
        UserManager.getInstance().addOneUserIntoContacters(u);
    }

    /** A plain text from bob to alice as the server delivers it, with its sequence number; more properties override. */
    public static Message text(String id, String body, int seq, String... more) throws Exception {
        String[] props = {"message.prop.id", id, "message.prop.type", "message.prop.type.chat",
                "message.prop.security", "plain", "message.prop.chattype", "single",
                "message.prop.destroy", "never_burn", "message.prop.time", "2026-12-16 07:00:0" + seq,
                "message.prop.timestamp", "178186680000" + seq, "message.prop.seqNo", "" + seq,
                "message.prop.with", "alice@localhost", "message.prop.im.msgtype", "text"};
        String[] all = java.util.Arrays.copyOf(props, props.length + more.length);
        System.arraycopy(more, 0, all, props.length, more.length);
        return chat("bob@localhost/phone", "alice@localhost", body, all);
    }

    /** A chat stanza as the server delivers it, with the app's message properties. */
    public static Message chat(String from, String to, String body, String... props) throws Exception {
        StringBuilder xml = new StringBuilder("<message type='chat' from='" + from + "' to='" + to
                + "'><body>" + body + "</body><properties xmlns='http://www.jivesoftware.com/xmlns/xmpp/properties'>");
        for (int i = 0; i < props.length; i += 2) {
            xml.append("<property><name>").append(props[i]).append("</name><value type='string'>")
                    .append(props[i + 1]).append("</value></property>");
        }
        return PacketParserUtils.parseStanza(xml.append("</properties></message>").toString());
    }
}
