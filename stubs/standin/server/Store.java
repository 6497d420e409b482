package standin.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.ByteString;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in server for tests: everything the server holds, in memory, seeded from seed.json
 * (accounts, departments, contacts, groups); messages, files and sign-up requests are added
 * while it runs. Callers lock the store itself around reads and changes.
 */
final class Store {

    static final class User {
        String name;
        String password;
        String nickname;
        String phone;
        String akeyid;
        Akeychat.Sex sex = Akeychat.Sex.Male;
        long department;
        final Set<String> friends = new LinkedHashSet<>();
        long publicVersion = 1;
        long privateVersion = 1;
        long friendsVersion = 1;
        long groupsVersion = 1;
        Akeychat.E2EKeysPrivateBundle keys;
        /** Chats (user or group JID) whose pushes the user closed (true) or opened (false). */
        /** The public key of the hardware key the user bound, as the user published it. */
        String publicKey;
        /** Groups the user left or lost, for the next group list sync. */
        final Set<String> leftGroups = new LinkedHashSet<>();
        /** Users whose friend request (subscribe presence) to this user waits for an answer. */
        final Set<String> askedBy = new LinkedHashSet<>();
        /** Stanzas (XML text) that wait for the user to come online. */
        final List<String> offline = new ArrayList<>();
        /** The user's signed-in desktop sessions (seeded: no desktop client signs in here). */
        final List<JSONObject> desktops = new ArrayList<>();
        /** Per contact or group jid: whether its messages are pushed to the user (the push switch). */
        final Map<String, Boolean> push = new LinkedHashMap<>();
        /** Private settings the user changed ("on"/"off" switches, security phone). */
        final JSONObject props = new JSONObject();
        /** The bound security key (sn, passcode, switch, keydata, publicKey); null when none. */
        JSONObject askey;
        /** Per chat (conversation key), the last sequence number whose messages the user deleted. */
        final Map<String, Long> cleared = new LinkedHashMap<>();
        /** Per chat (conversation key), the last sequence number when a device of the user read the chat (its clean-unread presence). */
        final Map<String, Long> readUpTo = new LinkedHashMap<>();
        /** Per chat (conversation key), the sequence numbers of the single messages the user deleted. */
        final Map<String, Set<Long>> deleted = new LinkedHashMap<>();
        /** Cloud folders (id to name; 0 and 1 are the built-in ones, the user's own from 100) and the folder of each filed message (by sequence number). */
        final Map<Long, String> folders = new LinkedHashMap<>();
        final Map<Long, Long> filed = new LinkedHashMap<>();
        /** Region and labels (a JSON array text) of the public info; remark names (alias) per friend and special-attention lists per group, sorted by name as the app hashes them. */
        String region;
        String label;
        final Map<String, String> alias = new java.util.TreeMap<>();
        final Map<String, String> focus = new java.util.TreeMap<>();
        /** The channels and bots (inner ids) that the user follows, and the version of the followed channels' list. */
        final Set<String> channels = new LinkedHashSet<>();
        long channelsVersion = 1;
        final Set<String> bots = new LinkedHashSet<>();
    }

    static final class Group {
        String name;
        String subject;
        String owner;
        /** user name to nickname in the group (may be empty) */
        final Map<String, String> members = new LinkedHashMap<>();
        long version = 1;
        Akeychat.E2EKeysPrivateBundle keys;
        boolean open;
        /** Reviews (rating forms) by id; their answers are in each one's result list. */
        final Map<Long, Akeychat.MucReviewInfo> reviews = new LinkedHashMap<>();
        /** Join requests that wait for the owner: requester to reason. */
        final Map<String, String> requests = new LinkedHashMap<>();
        /** Settings the owner or a manager set (mucroom#updatenew), shown over the group's own in its info. */
        final Akeychat.MucRoomSetPropertiesRequest.Builder props = Akeychat.MucRoomSetPropertiesRequest.newBuilder();
        /** Per member: the sequence numbers of the messages mentioning them that they confirmed (no more top messages). */
        final Map<String, Set<Long>> confirmed = new LinkedHashMap<>();
        /** The sequence numbers of the messages marked for special attention. */
        final Set<Long> attention = new LinkedHashSet<>();
        /** Votes by id; the members' votes are in each one's result list. */
        final Map<Long, Akeychat.MucVoteInfo> votes = new LinkedHashMap<>();
    }

    static final class Stored {
        long seq;
        String id;
        String from;
        String xml;
        boolean received;
        /** Destroyed by its sender (in a group) or burnt by its reader: no more in the history. */
        boolean destroyed;
        /** What the other members (or the one-to-one peer) did with it, e.g. "read:bob" (read, received; in a group also destroyed, remotedestroyed). */
        final Set<String> marks = new LinkedHashSet<>();
    }

    /** The messages of one chat: two users, or a group. */
    static final class Conv {
        final List<Stored> msgs = new ArrayList<>();
        long seq;
    }

    /** An SMS code request (sign-up, password reset, account application, security phone). */
    static final class Pending {
        String kind;
        String name;
        String code;
        boolean verified;
        /** What the code confirms, e.g. the phone number to bind. */
        String value;
    }

    final String domain;
    final JSONObject seed;
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Group> groups = new LinkedHashMap<>();
    final Map<String, Conv> convs = new LinkedHashMap<>();
    final Map<String, byte[]> files = new LinkedHashMap<>();
    final Map<String, String> fileNames = new LinkedHashMap<>();
    final Map<String, String> tokens = new LinkedHashMap<>();
    final Map<String, Pending> pending = new LinkedHashMap<>();
    final List<JSONObject> applications = new ArrayList<>();
    /** Calls by session id: the caller, then the parties invited. */
    final Map<String, List<String>> calls = new LinkedHashMap<>();
    /** The top articles (news tab), in the order the seed lists them. */
    final List<Akeychat.Article> articles = new ArrayList<>();
    /** The version of the global settings (the workspace among them); it rises each time the operator changes them. */
    long settingsVersion = 1;
    /** The seeded channels and bots by inner id, each channel's articles (oldest first), each bot's answer (its text, %s the message's). */
    final Map<String, Akeychat.ChannelInfo> channels = new LinkedHashMap<>();
    final Map<String, List<Akeychat.Article>> channelArticles = new LinkedHashMap<>();
    final Map<String, Akeychat.BotInfo> bots = new LinkedHashMap<>();
    final Map<String, String> botAnswers = new LinkedHashMap<>();
    /** Membership orders by user, oldest first; none is ever paid (payment is the Alipay app's), so none has codes. */
    final Map<String, List<Akeychat.LicenseOrderInfo>> orders = new LinkedHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long counter = System.currentTimeMillis() % 100000;

    Store(JSONObject seed) {
        this.seed = seed;
        this.domain = seed.getString("domain");
        for (Object o : seed.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            addUser(u.getString("name"), u.getString("password"), u.getString("nickname"), u.getString("phone"))
                    .department = u.getLongValue("department");
            users.get(u.getString("name")).akeyid = u.getString("akeyid");
            if (u.containsKey("desktops")) {
                users.get(u.getString("name")).desktops.addAll(u.getJSONArray("desktops").toJavaList(JSONObject.class));
            }
            users.get(u.getString("name")).sex = "female".equals(u.getString("sex")) ? Akeychat.Sex.Female : Akeychat.Sex.Male;
            if (u.containsKey("binding")) { // the name of the key the user bound ("akey.sw_S..." for the app's software key)
                users.get(u.getString("name")).askey = new JSONObject().fluentPut("sn", u.getString("binding")).fluentPut("switch", "off");
                // the bound key's public key (the user's identity key), which a temporary secure session needs
                users.get(u.getString("name")).askey.put("publicKey", XmppServer.hex(users.get(u.getString("name")).keys.getIdentityKey().getPublicKey().toByteArray()));
            }
        }
        for (Object o : seed.getJSONArray("friends")) {
            JSONArray pair = (JSONArray) o;
            befriend(pair.getString(0), pair.getString(1));
        }
        for (Object o : seed.getJSONArray("groups")) {
            JSONObject g = (JSONObject) o;
            List<String> members = g.getJSONArray("members").toJavaList(String.class);
            addGroup(g.getString("name"), g.getString("subject"), g.getString("owner"), members).open = g.getBooleanValue("public");
        }
        for (Object o : seed.containsKey("articles") ? seed.getJSONArray("articles") : new JSONArray()) {
            JSONObject a = (JSONObject) o;
            articles.add(Akeychat.Article.newBuilder().setArticleId(a.getString("id")).setChannelName(a.getString("channel"))
                    .setTitle(a.getString("title")).setDigest(a.getString("digest")).setUpdateTime(a.getLongValue("time"))
                    .setAllowForwarding(a.getBooleanValue("forwarding")).build());
        }
        for (Object o : seed.containsKey("channels") ? seed.getJSONArray("channels") : new JSONArray()) {
            JSONObject c = (JSONObject) o;
            String id = c.getString("id");
            channels.put(id, Akeychat.ChannelInfo.newBuilder().setInnerId(id).setChannelId(c.getString("channelId")).setName(c.getString("name"))
                    .setDescription(c.getString("description")).setOrganization(c.getString("organization"))
                    .setOrganizationDescription(c.getString("organizationDescription")).setManager(c.getString("manager"))
                    .setCreateTime(c.getLongValue("time")).setUpdateTime(c.getLongValue("time")).setVersioncode(1).build());
            List<Akeychat.Article> list = new ArrayList<>();
            for (Object x : c.getJSONArray("articles")) {
                JSONObject a = (JSONObject) x;
                list.add(Akeychat.Article.newBuilder().setArticleId(a.getString("id")).setChannelInnerId(id).setChannelName(c.getString("name"))
                        .setTitle(a.getString("title")).setDigest(a.getString("digest")).setUpdateTime(a.getLongValue("time"))
                        .setAllowForwarding(a.getBooleanValue("forwarding")).build());
            }
            channelArticles.put(id, list);
        }
        for (Object o : seed.containsKey("bots") ? seed.getJSONArray("bots") : new JSONArray()) {
            JSONObject c = (JSONObject) o;
            Akeychat.BotInfo.Builder b = Akeychat.BotInfo.newBuilder().setInnerId(c.getString("id")).setBotId(c.getString("botId"))
                    .setName(c.getString("name")).setDescription(c.getString("description")).setIsPublic(true).setManager(c.getString("manager"))
                    .setCreateTime(c.getLongValue("time")).setUpdateTime(c.getLongValue("time")).setVersioncode(1);
            for (Object x : c.getJSONArray("menu")) {
                b.addMenu(Akeychat.BotMenuItem.newBuilder().setName(((JSONObject) x).getString("name"))
                        .setContent(((JSONObject) x).getString("url")).setType(Akeychat.BotMenuType.BotMenuUrl));
            }
            bots.put(c.getString("id"), b.build());
            botAnswers.put(c.getString("id"), c.getString("answer"));
        }
    }

    synchronized User addUser(String name, String password, String nickname, String phone) {
        User u = new User();
        u.name = name;
        u.password = password;
        u.nickname = nickname;
        u.phone = phone;
        u.keys = newKeys();
        users.put(name, u);
        return u;
    }

    synchronized void befriend(String a, String b) {
        User ua = users.get(a);
        User ub = users.get(b);
        if (ua != null && ub != null && ua.friends.add(b) | ub.friends.add(a)) {
            ua.friendsVersion++;
            ub.friendsVersion++;
        }
    }

    synchronized Group addGroup(String name, String subject, String owner, List<String> members) {
        Group g = new Group();
        g.name = name;
        g.subject = subject;
        g.owner = owner;
        g.keys = newKeys();
        groups.put(name, g);
        addMembers(g, members);
        g.members.putIfAbsent(owner, "");
        return g;
    }

    synchronized void addMembers(Group g, List<String> names) {
        for (String n : names) {
            if (users.containsKey(n) && !g.members.containsKey(n)) {
                g.members.put(n, "");
            }
        }
        groupChanged(g);
    }

    /** A group's data changed: it and the group list of each member get new versions. */
    synchronized void groupChanged(Group g) {
        g.version++;
        for (String m : g.members.keySet()) {
            users.get(m).groupsVersion++;
        }
    }

    String newId() {
        synchronized (random) {
            return Long.toHexString(++counter) + Long.toHexString(random.nextInt() & 0xffffffL);
        }
    }

    String newCode() {
        synchronized (random) {
            return String.format("%06d", random.nextInt(1000000));
        }
    }

    /**
     * Key pairs the server keeps for a user or group; the native crypto of the app uses them: P-256 pairs,
     * the private key as its 32-byte scalar, the public key as the 64 bytes X||Y.
     */
    private Akeychat.E2EKeysPrivateBundle newKeys() {
        ByteString[] id = pair();
        ByteString[] signed = pair();
        Akeychat.E2EKeysPrivateBundle.Builder b = Akeychat.E2EKeysPrivateBundle.newBuilder()
                .setIdentityKey(Akeychat.E2EIDKey.newBuilder().setPrivateKey(id[0]).setPublicKey(id[1]))
                .setSignedKey(Akeychat.E2ESignedKey.newBuilder().setPrivateKey(signed[0]).setPublicKey(signed[1]));
        for (int i = 0; i < 100; i++) { // the app picks one of 100 at random
            ByteString[] one = pair();
            b.addOneTimePreKeys(Akeychat.E2EOneTimeKey.newBuilder().setPrivateKey(one[0]).setPublicKey(one[1]));
        }
        return b.build();
    }

    /** A new P-256 key pair: private scalar, public X||Y. */
    private ByteString[] pair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp256r1"), random);
            KeyPair p = g.generateKeyPair();
            ECPoint w = ((ECPublicKey) p.getPublic()).getW();
            return new ByteString[]{ByteString.copyFrom(bytes32(((ECPrivateKey) p.getPrivate()).getS())),
                    ByteString.copyFrom(bytes32(w.getAffineX())).concat(ByteString.copyFrom(bytes32(w.getAffineY())))};
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] bytes32(BigInteger n) {
        byte[] b = n.toByteArray();
        byte[] r = new byte[32];
        int len = Math.min(b.length, 32);
        System.arraycopy(b, b.length - len, r, 32 - len, len);
        return r;
    }

    static Akeychat.E2EKeysPublicBundle publicKeys(Akeychat.E2EKeysPrivateBundle k) {
        Akeychat.E2EKeysPublicBundle.Builder b = Akeychat.E2EKeysPublicBundle.newBuilder()
                .setIdentityKey(Akeychat.E2EIDKeyPublic.newBuilder().setPublicKey(k.getIdentityKey().getPublicKey()))
                .setSignedKey(Akeychat.E2ESignedKeyPublic.newBuilder().setPublicKey(k.getSignedKey().getPublicKey()));
        for (Akeychat.E2EOneTimeKey o : k.getOneTimePreKeysList()) {
            b.addOneTimePreKeys(Akeychat.E2EOneTimeKeyPublic.newBuilder().setPublicKey(o.getPublicKey()));
        }
        return b.build();
    }

    String jid(String name) {
        return name + "@" + domain;
    }

    String roomJid(String room) {
        return room + "@conference." + domain;
    }

    static String convKey(String a, String b) {
        return a.compareTo(b) < 0 ? "c:" + a + "|" + b : "c:" + b + "|" + a;
    }

    synchronized Conv conv(String key) {
        Conv c = convs.get(key);
        if (c == null) {
            c = new Conv();
            convs.put(key, c);
        }
        return c;
    }

    /** The conversation a session id of a user names: owner_peer, peer a user or a group. */
    synchronized String convOfSession(String owner, String sessionId) {
        if (sessionId == null || !sessionId.startsWith(owner + "_")) {
            return null;
        }
        String peer = sessionId.substring(owner.length() + 1);
        Group g = groups.get(peer);
        if (g != null) {
            return g.members.containsKey(owner) ? "g:" + peer : null;
        }
        return users.containsKey(peer) ? convKey(owner, peer) : null;
    }

    Akeychat.StrangerInfo stranger(User u) {
        Akeychat.StrangerInfo.Builder b = Akeychat.StrangerInfo.newBuilder().setUsername(u.name)
                .setDepartmentId(u.department).setSex(u.sex);
        if (u.nickname != null) {
            b.setNickname(u.nickname);
        }
        if (u.akeyid != null) {
            b.setAkeyid(u.akeyid);
        }
        return b.build();
    }

    Akeychat.UserPublicSyncResponse publicInfo(User u) {
        Akeychat.UserPublicSyncResponse.Builder b = Akeychat.UserPublicSyncResponse.newBuilder()
                .setUsername(u.name).setVersioncode(u.publicVersion).setDepartmentId(u.department)
                .setPublicKeyBundle(publicKeys(u.keys)).setSex(u.sex);
        if (u.publicKey != null) {
            b.setPublicKey(u.publicKey);
        }
        if (u.nickname != null) {
            b.setNickname(u.nickname);
        }
        if (u.akeyid != null) {
            b.setAkeyid(u.akeyid);
        }
        if (u.region != null) {
            b.setRegion(u.region);
        }
        if (u.label != null) {
            b.setLabel(u.label);
        }
        if (u.askey != null) {
            b.setBindingId(u.askey.getString("sn")).setPasscode(!"off".equals(u.askey.getString("switch")));
            if (u.askey.containsKey("publicKey")) {
                b.setPublicKey(u.askey.getString("publicKey"));
            }
        }
        return b.build();
    }

    Akeychat.MucRoomInfo roomInfo(Group g) {
        Akeychat.MucRoomInfo.Builder b = Akeychat.MucRoomInfo.newBuilder().setMucroommname(g.name)
                .setOwner(g.owner).setSubject(g.subject == null ? g.name : g.subject)
                .setVersioncode(g.version).setMemberCount(g.members.size()).setSecurity(false)
                .setPrivateKeyBundle(g.keys).setIsPublic(g.open);
        for (Map.Entry<com.google.protobuf.Descriptors.FieldDescriptor, Object> f : g.props.getAllFields().entrySet()) { // the settings, field by field name
            b.setField(Akeychat.MucRoomInfo.getDescriptor().findFieldByName(f.getKey().getName()), f.getValue());
        }
        for (Map.Entry<String, String> m : g.members.entrySet()) {
            b.addMemberinfolist(Akeychat.MucMemberInfo.newBuilder().setUsername(m.getKey()).setNickname(m.getValue()));
        }
        return b.build();
    }

    /** A user that matches a search text by name, ID, phone or nickname (ID and phone unless the user turned them off). */
    static boolean matches(User u, String filter) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        return filter.equals(u.name) || (filter.equals(u.akeyid) && !"off".equals(u.props.getString("akeyidsearch")))
                || (filter.equals(u.phone) && !"off".equals(u.props.getString("phonesearch")))
                || (u.nickname != null && u.nickname.contains(filter));
    }
}
