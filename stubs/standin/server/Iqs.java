/*
 * Answers the app's own IQs from the in-memory Store. answer() holds the Store's monitor for the
 * whole reply and dispatches on the namespace part after XmppServer.IQ_PREFIX; unmatched ops fall
 * through to group() for the JSON room changes. Protobuf replies go out Base64-coded in a result
 * child through proto(). News for other users (presences, room updates, votes, articles) is handed
 * to server.deliver while the lock is still held. No SMS or push service is reached: codes and
 * call invites only appear in Main.log.
 */
package standin.server;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Akeychat;
import com.google.protobuf.MessageLite;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in server for tests: answers the app's own IQs sent to the server domain, from what the
 * Store holds. A request is (element, namespace); protobuf ones carry Base64 in &lt;req&gt; and
 * get Base64 in &lt;result&gt;, JSON ones get the children their providers read.
 */
final class Iqs {

    private static final String P = XmppServer.IQ_PREFIX;
    /**
     * Uploads use fixed 1 MiB chunks, and all users together share one 1 GiB limit, since used()
     * sums every file the Store holds.
     */
    private static final long CHUNK_SIZE = 1024 * 1024;
    private static final long MAX_CAPACITY = 1024L * 1024 * 1024;
    private static final String STANZAS = "urn:ietf:params:xml:ns:xmpp-stanzas";

    private Iqs() {
    }

    /** The reply's child (an "error" element makes an error reply); an element with an empty name for a result without child; null when unknown. */
    static Xml.El answer(Store store, String me, Xml.El q, String ns, XmppServer server) throws Exception {
        String req = q.childText("req");
        Xml.El r = new Xml.El(q.name, q.attr("xmlns"));
        if ("urn:xmpp:ping".equals(ns) || "urn:ietf:params:xml:ns:xmpp-session".equals(ns)) {
            // Ping and session IQs get an empty result before the lock is taken, so they never
            // wait on other requests.
            return new Xml.El("");
        }
        synchronized (store) {
            Store.User u = store.users.get(me);
            if ("jabber:iq:roster".equals(ns)) {
                for (String f : u.friends) {
                    Store.User fu = store.users.get(f);
                    r.add(new Xml.El("item").set("jid", store.jid(f)).set("name", fu.nickname).set("subscription", "both"));
                }
                return r;
            }
            if ("jabber:iq:register".equals(ns) && "set".equals(q.parent.attr("type"))) { // the in-band password change
                String password = q.childText("password");
                // The in-band change only checks that the username is the sender's own and that
                // the new password is non-empty; no old password is asked for.
                if (!me.equals(q.childText("username")) || password == null || password.isEmpty()) {
                    return error(1, "not allowed");
                }
                u.password = password;
                return new Xml.El("");
            }
            if (!ns.startsWith(P)) {
                return null;
            }
            String op = ns.substring(P.length());
            switch (op) {
                case "keysbundlequery":
                    return proto(r, Akeychat.E2EKeyBundleQueryResponse.newBuilder().setKeybundle(u.keys).build());
                case "friendkeysbundlequery": {
                    String name = XmppServer.local(Akeychat.FriendE2EKeyBundleQueryRequest.parseFrom(XmppServer.unb64(req)).getUsername());
                    Store.User f = store.users.get(name);
                    Akeychat.FriendE2EKeyBundleQueryResponse.Builder b = Akeychat.FriendE2EKeyBundleQueryResponse.newBuilder();
                    if (f != null) {
                        b.setKeybundle(Store.publicKeys(f.keys));
                    }
                    return proto(r, b.build());
                }
                case "mucroomkeysbundlequery": {
                    Store.Group g = store.groups.get(XmppServer.local(
                            Akeychat.MucroomE2EKeyBundleQueryRequest.parseFrom(XmppServer.unb64(req)).getMucroom()));
                    Akeychat.MucroomE2EKeyBundleQueryResponse.Builder b = Akeychat.MucroomE2EKeyBundleQueryResponse.newBuilder();
                    if (g != null && g.members.containsKey(me)) {
                        b.setKeybundle(g.keys);
                    }
                    return proto(r, b.build());
                }
                case "allinfosync":
                    return proto(r, allSync(store, u, Akeychat.AllSyncRequest.parseFrom(XmppServer.unb64(req))));
                case "allinfocheck":
                    return proto(r, Akeychat.AllInfoCheckResponse.newBuilder()
                            .setPublicInfoMessageMd5(md5(store.publicInfo(u)))
                            .setPrivateInfoMessageMd5(md5(privateInfo(u)))
                            .setFriendsMessageMd5(md5(friends(store, u)))
                            .setMucroomsMessageMd5(md5(rooms(store, u)))
                            .setAkeyXiaomiInfoMessageMd5(md5(assistant()))
                            .build());
                case "allbotsinfosync":
                    return proto(r, bots(store, u, Akeychat.AllBotsInfoSyncRequest.parseFrom(XmppServer.unb64(req == null ? "" : req))));
                case "toparticle": { // a page of the top articles, its index counted from 1
                    Akeychat.TopArticleQueryRequest q2 = Akeychat.TopArticleQueryRequest.parseFrom(XmppServer.unb64(req));
                    // With index 1 and len 10 over 3 articles, from is 0 and to is 3; index 0
                    // counts as 1, and an index past the end gives an empty page rather than an
                    // error.
                    int from = (int) Math.min(Math.max(q2.getIndex() - 1, 0), store.articles.size());
                    int to = (int) Math.min(from + Math.max(q2.getLen(), 0), store.articles.size());
                    return proto(r, Akeychat.TopArticleQueryResponse.newBuilder().addAllArticles(store.articles.subList(from, to))
                            .setTotalCount(store.articles.size()).setResult(Akeychat.OpBaseResult.newBuilder().setReturnCode(0)).build());
                }
                // These three ops change nothing here and get an empty result.
                case "mucroom#joinall":
                case "assurance":
                case "xiaomipush":
                    return new Xml.El("");
                case "mucroom#request_new": {
                    com.alibaba.fastjson.JSONArray list = new com.alibaba.fastjson.JSONArray();
                    for (Store.Group g : store.groups.values()) {
                        for (Map.Entry<String, String> q2 : g.requests.entrySet()) {
                            if (g.owner.equals(me) || q2.getKey().equals(me)) {
                                list.add(request(store, g, q2.getKey(), q2.getValue(), g.owner.equals(me) ? "from" : "to"));
                            }
                        }
                    }
                    return r.text("result", list.toJSONString());
                }
                case "mucroom#sub": {
                    JSONObject j = XmppServer.json(req);
                    Store.Group g = store.groups.get(j.getString("mucroomname"));
                    if (g == null || g.members.containsKey(me)) {
                        return r.text("result", "failed");
                    }
                    g.requests.put(me, j.getString("reason") == null ? "" : j.getString("reason"));
                    groupEvent(store, server, g.owner, "mucroom_request", request(store, g, me, g.requests.get(me), "from"));
                    return r.text("result", "success");
                }
                case "mucroom#reply": {
                    com.alibaba.fastjson.JSONArray versions = new com.alibaba.fastjson.JSONArray();
                    for (Object o : com.alibaba.fastjson.JSON.parseArray(req)) {
                        JSONObject j = (JSONObject) o;
                        Store.Group g = store.groups.get(j.getString("mucroomname"));
                        String requester = j.getString("requester");
                        if (g == null || !g.owner.equals(me) || g.requests.remove(requester) == null) {
                            return r.text("result", "failed");
                        }
                        if ("allow".equals(j.getString("reply"))) {
                            store.addMembers(g, java.util.Collections.singletonList(requester));
                            store.users.get(requester).leftGroups.remove(g.name);
                        }
                        JSONObject reply = request(store, g, requester, "", "to");
                        reply.put("reply", j.getString("reply"));
                        groupEvent(store, server, requester, "mucroom_reply", reply);
                        JSONObject v = new JSONObject();
                        v.put("roomname", g.name);
                        v.put("versioncode", g.version);
                        versions.add(v);
                    }
                    return r.text("result", "success").text("versioncodelist", versions.toJSONString())
                            .text("mucroomlistversioncode", "" + u.groupsVersion);
                }
                case "mucreview#create": {
                    Akeychat.MucReviewCreateRequest q2 = Akeychat.MucReviewCreateRequest.parseFrom(XmppServer.unb64(req));
                    Store.Group g = store.groups.get(q2.getMucroomname());
                    if (g == null || !g.members.containsKey(me)) {
                        return null;
                    }
                    // The id is the first 8 hex characters of a new Store id, read as a number.
                    long id = Long.parseLong(store.newId().substring(0, 8), 16);
                    g.reviews.put(id, Akeychat.MucReviewInfo.newBuilder().setMucReviewId(id).setOriginator(me)
                            .setSubject(q2.getSubject()).addAllMucReviewItemList(q2.getMucReviewItemListList())
                            .addAllAttachmentList(q2.getAttachmentListList()).setVisiblePersonnel(q2.getVisiblePersonnel())
                            .setStatus(Akeychat.TaskStatus.Running).setResult(Akeychat.MucReviewResult.getDefaultInstance()).build());
                    return proto(r, Akeychat.MucReviewCreateResponse.newBuilder().setMucReviewId(id).build());
                }
                case "mucreview#list": {
                    Store.Group g = store.groups.get(Akeychat.MucReviewInfoListRequest.parseFrom(XmppServer.unb64(req)).getMucroomname());
                    Akeychat.MucReviewInfoListResponse.Builder b = Akeychat.MucReviewInfoListResponse.newBuilder();
                    for (Akeychat.MucReviewInfo x : g == null || !g.members.containsKey(me) ? new ArrayList<Akeychat.MucReviewInfo>() : g.reviews.values()) {
                        b.addMucReviewList(review(x, me));
                    }
                    return proto(r, b.build());
                }
                case "mucreview#query":
                case "mucreview#review":
                case "mucreview#close":
                case "mucreview#delete": {
                    Akeychat.MucReviewRequest q2 = Akeychat.MucReviewRequest.parseFrom(XmppServer.unb64(req)); // id and room: fields 1, 2 of each
                    Store.Group g = store.groups.get(q2.getMucroomname());
                    Akeychat.MucReviewInfo x = g == null || !g.members.containsKey(me) ? null : g.reviews.get(q2.getMucReviewId());
                    // Any member may query or answer a review; only the originator may close or
                    // delete it, and every other case returns null, the unknown-request answer.
                    if (x == null || (!op.endsWith("query") && !op.endsWith("review") && !me.equals(x.getOriginator()))) {
                        return null;
                    }
                    if (op.endsWith("query")) {
                        return proto(r, Akeychat.MucReviewInfoQueryResponse.newBuilder().setMucReviewInfo(review(x, me)).build());
                    } else if (op.endsWith("close")) {
                        g.reviews.put(x.getMucReviewId(), x.toBuilder().setStatus(Akeychat.TaskStatus.Closed).build());
                        return proto(r, Akeychat.MucReviewCloseResponse.getDefaultInstance());
                    } else if (op.endsWith("delete")) {
                        g.reviews.remove(x.getMucReviewId());
                        return proto(r, Akeychat.MucReviewDeleteResponse.getDefaultInstance());
                    } else if (x.getStatus() == Akeychat.TaskStatus.Closed) {
                        return proto(r, Akeychat.MucReviewResponse.newBuilder().setResult(XmppServer.fail(1, "closed")).build());
                    } else {
                        // A member's new answer replaces their earlier one: the list is rebuilt
                        // without the asker's entries, then the new answer is appended.
                        Akeychat.MucReviewResult.Builder res = x.getResult().toBuilder().clearUserReviewResultList();
                        for (Akeychat.UserMucReviewResult y : x.getResult().getUserReviewResultListList()) {
                            if (!me.equals(y.getReviewer())) {
                                res.addUserReviewResultList(y);
                            }
                        }
                        res.addUserReviewResultList(q2.getMyReviewedResult().toBuilder().setReviewer(me));
                        g.reviews.put(x.getMucReviewId(), x.toBuilder().setResult(res).build());
                        return proto(r, Akeychat.MucReviewResponse.newBuilder().setResult(XmppServer.ok()).build());
                    }
                }
                case "publicmuc": {
                    Akeychat.PublicMucGetRequest g = Akeychat.PublicMucGetRequest.parseFrom(XmppServer.unb64(req));
                    List<Store.Group> found = new ArrayList<>();
                    for (Store.Group x : store.groups.values()) {
                        if (x.open && (g.getFilter().isEmpty() || x.name.equals(g.getFilter()) || x.subject.contains(g.getFilter()))) {
                            found.add(x);
                        }
                    }
                    Akeychat.PublicMucGetResponse.Builder b = Akeychat.PublicMucGetResponse.newBuilder()
                            .setResult(XmppServer.ok()).setTotalCount(found.size());
                    for (Store.Group x : page(found, g.getIndex(), g.getLen())) {
                        b.addPublicMucList(Akeychat.MucroomBasicSearchInfo.newBuilder().setMucroom(store.roomInfo(x))
                                .setIsMember(x.members.containsKey(me)).setOwner(store.stranger(store.users.get(x.owner))));
                    }
                    return proto(r, b.build());
                }
                case "changedmessagesync": {
                    Akeychat.ChangedMessageSyncResponse.Builder b = Akeychat.ChangedMessageSyncResponse.newBuilder();
                    for (Akeychat.ChatSessionInfo s : sessions(store, me)) {
                        b.addAddedSessionList(s);
                    }
                    return proto(r, b.build());
                }
                case "getchatsession": {
                    String sid = Akeychat.ChatSessionRequest.parseFrom(XmppServer.unb64(req)).getSessionId();
                    Akeychat.ChatSessionResponse.Builder b = Akeychat.ChatSessionResponse.newBuilder();
                    for (Akeychat.ChatSessionInfo s : sessions(store, me)) {
                        if (s.getSessionId().equals(sid)) {
                            b.setChatSession(s);
                        }
                    }
                    return proto(r, b.build());
                }
                case "sessionmessage": {
                    Akeychat.ChatSessionMessageGetRequest g = Akeychat.ChatSessionMessageGetRequest.parseFrom(XmppServer.unb64(req));
                    Akeychat.ChatSessionMessageGetResponse.Builder b = Akeychat.ChatSessionMessageGetResponse.newBuilder();
                    // a negative len asks for the messages up to message_seq_no, a positive one for those from it
                    long first = g.getLen() < 0 ? g.getMessageSeqNo() + g.getLen() + 1 : g.getMessageSeqNo();
                    for (Store.Stored s : history(store, me, g.getSessionId())) {
                        if (s.seq >= first && s.seq < first + Math.abs(g.getLen())) {
                            b.addMsgs(Akeychat.IMMessage.newBuilder().setContent(s.xml).setSeqNo(s.seq).setStatus(status(store, me, g.getSessionId(), s)));
                        }
                    }
                    return proto(r, b.build());
                }
                case "sessionmessagestatus": {
                    Akeychat.ChatSessionMessageStatusGetRequest g = Akeychat.ChatSessionMessageStatusGetRequest.parseFrom(XmppServer.unb64(req));
                    Akeychat.ChatSessionMessageStatusGetResponse.Builder b = Akeychat.ChatSessionMessageStatusGetResponse.newBuilder();
                    for (Store.Stored s : history(store, me, g.getSessionId())) {
                        if (s.seq >= g.getFirstMessageSeqNo() && s.seq <= g.getLastMessageSeqNo()) {
                            b.addMsgs(Akeychat.IMMessageStatus.newBuilder().setId(s.id == null ? "" : s.id).setStatus(status(store, me, g.getSessionId(), s)));
                        }
                    }
                    return proto(r, b.build());
                }
                case "messagemanagement": { // a page (counted from 1) of a chat's messages of the content type (files) whose name holds the filter, and their count
                    Akeychat.MessageManagementGetRequest q2 = Akeychat.MessageManagementGetRequest.parseFrom(XmppServer.unb64(req));
                    List<String> found = new ArrayList<>();
                    for (Store.Stored s : history(store, me, q2.getSessionId())) {
                        if (q2.getMsgtype() == Akeychat.MessageContentType.FileContent && "file".equals(property(s.xml, "ctrl.msgtype"))
                                && fileNamed(s.xml, q2.getFilter())) {
                            found.add(s.xml);
                        }
                    }
                    return proto(r, Akeychat.MessageManagementGetResponse.newBuilder().setResult(XmppServer.ok()).setTotalCount(found.size())
                            .addAllMsgContent(page(found, q2.getIndex(), q2.getLen())).build());
                }
                case "capacitymanagement": { // a page (len: its first, counted from 1; index: its size) of the attachments (stored files) that the user
                    // sent in their one-to-one chats (with: the user) or of the group (with), whose name holds the filter, largest or newest first
                    JSONObject j = XmppServer.json(req);
                    List<String> found = attachments(store, me, "session_groupchat".equals(j.getString("session_id")) ? me + "_" + j.getString("with") : null,
                            j.getString("filter") == null ? "" : j.getString("filter"));
                    boolean bySize = "SortBySizeDesc".equals(j.getString("sort_type"));
                    found.sort(java.util.Comparator.comparingLong((String x) -> bySize ? XmppServer.json(property(x, "storage")).getLongValue("size")
                            : Long.parseLong(property(x, "timestamp"))).reversed());
                    return proto(r, Akeychat.CapacityManagementGetResponse.newBuilder().setResult(XmppServer.ok()).setTotalCount(found.size())
                            .addAllMsgContent(page(found, j.getIntValue("len"), j.getIntValue("index"))).build());
                }
                case "mucmessagestatus": { // what each other member did with a group message: read, destroyed or remotedestroyed
                    JSONObject j = XmppServer.json(req);
                    Store.Group g = store.groups.get(j.getString("mucroom"));
                    String did = j.getString("messagetype");
                    com.alibaba.fastjson.JSONArray list = new com.alibaba.fastjson.JSONArray();
                    for (Store.Stored s : g == null || !g.members.containsKey(me) ? new ArrayList<Store.Stored>() : store.conv("g:" + g.name).msgs) {
                        // Only the message with the matching id yields rows, one per member other
                        // than its sender; a member without the mark gets the status prefixed with
                        // un.
                        for (String n : s.id != null && s.id.equals(j.getString("messageid")) ? g.members.keySet() : new ArrayList<String>()) {
                            if (!n.equals(s.from)) {
                                list.add(new JSONObject().fluentPut("username", n).fluentPut("status", s.marks.contains(did + ":" + n) ? did
                                        : "remotedestroyed".equals(did) ? "unremotedetroyed" : "un" + did));
                            }
                        }
                    }
                    return r.text("result", new JSONObject().fluentPut("return_code", 0).fluentPut("description", "success")
                            .fluentPut("mucmemstatus", list).toJSONString());
                }
                case "userpublicinfo": {
                    Akeychat.UserPublicSetRequest g = Akeychat.UserPublicSetRequest.parseFrom(XmppServer.unb64(req));
                    for (Store.User x : store.users.values()) {
                        if (g.hasAkeyid() && !x.name.equals(me) && g.getAkeyid().equals(x.akeyid)) {
                            return error(10001, "akeyid exists");
                        }
                    }
                    // Department 0, or none at all, always passes; any other id must be among the
                    // seed's departments.
                    boolean known = !g.hasDepartmentId() || g.getDepartmentId() == 0; // 0: in no department
                    for (Object o : store.seed.getJSONArray("departments")) {
                        known |= ((JSONObject) o).getLongValue("id") == g.getDepartmentId();
                    }
                    if (!known) { // a department that is not (or no longer) in the tree
                        return new Xml.El("error").set("type", "cancel").add(new Xml.El("item-not-found", STANZAS));
                    }
                    u.nickname = g.hasNickname() ? g.getNickname() : u.nickname;
                    u.sex = g.hasSex() ? g.getSex() : u.sex;
                    u.akeyid = g.hasAkeyid() ? g.getAkeyid() : u.akeyid;
                    u.department = g.hasDepartmentId() ? g.getDepartmentId() : u.department;
                    u.region = g.hasRegion() ? g.getRegion() : u.region;
                    u.label = g.hasLabel() ? g.getLabel() : u.label;
                    // An empty binding id unbinds the key. A binding id, or a passcode flag for an
                    // already bound key, updates sn and switch, and whichever of the two was not
                    // sent keeps its old value.
                    if (g.hasBindingId() && g.getBindingId().isEmpty()) {
                        u.askey = null;
                    } else if (g.hasBindingId() || (g.hasPasscode() && u.askey != null)) {
                        u.askey = u.askey == null ? new JSONObject() : u.askey;
                        u.askey.put("sn", g.hasBindingId() ? g.getBindingId() : u.askey.getString("sn"));
                        u.askey.put("switch", g.hasPasscode() ? (g.getPasscode() ? "on" : "off") : u.askey.getString("switch"));
                    }
                    u.publicKey = g.hasPublicKey() ? g.getPublicKey() : u.publicKey;
                    return proto(r, Akeychat.UserPublicSetResponse.newBuilder().setResult(XmppServer.ok())
                            .setVersioncode(++u.publicVersion).build());
                }
                case "userbasic": {
                    String filter = Akeychat.UserBasicGetRequest.parseFrom(XmppServer.unb64(req)).getFilter();
                    Akeychat.UserBasicGetResponse.Builder b = Akeychat.UserBasicGetResponse.newBuilder().setResult(XmppServer.ok());
                    for (Store.User x : store.users.values()) {
                        // The asker is listed only on an exact match of their name or ID; other
                        // users are listed when Store.matches says so.
                        if (x == u ? me.equals(filter) || filter.equals(u.akeyid) : Store.matches(x, filter)) { // the asker by name or ID, too
                            b.addUsers(Akeychat.UserBasicSearchInfo.newBuilder().setUser(store.stranger(x))
                                    .setAkeyid(x.akeyid == null ? "" : x.akeyid).setIsFriend(u.friends.contains(x.name)));
                        }
                    }
                    return proto(r, b.build());
                }
                case "multiusersearch": {
                    com.alibaba.fastjson.JSONArray found = new com.alibaba.fastjson.JSONArray();
                    for (Object n : XmppServer.json(req).getJSONArray("names")) {
                        Store.User x = store.users.get(String.valueOf(n));
                        if (x != null) {
                            JSONObject j = new JSONObject();
                            j.put("name", x.name);
                            j.put("nick", x.nickname);
                            j.put("friend", u.friends.contains(x.name) ? "yes" : "no");
                            found.add(j);
                        }
                    }
                    return r.text("result", found.toJSONString());
                }
                case "usersbasicinfoquery": {
                    Akeychat.UsersBasicInfoQueryResponse.Builder b = Akeychat.UsersBasicInfoQueryResponse.newBuilder();
                    for (String n : Akeychat.UsersBasicInfoQueryRequest.parseFrom(XmppServer.unb64(req)).getUsernameListList()) {
                        Store.User x = store.users.get(XmppServer.local(n));
                        if (x != null) {
                            b.addUserBasicInfoList(store.stranger(x));
                        }
                    }
                    return proto(r, b.build());
                }
                case "publicuser": {
                    Akeychat.PublicUserGetRequest g = Akeychat.PublicUserGetRequest.parseFrom(XmppServer.unb64(req));
                    List<Store.User> found = new ArrayList<>();
                    for (Store.User x : store.users.values()) {
                        if (Store.matches(x, g.getFilter())) {
                            found.add(x);
                        }
                    }
                    Akeychat.PublicUserGetResponse.Builder b = Akeychat.PublicUserGetResponse.newBuilder().setTotalCount(found.size());
                    for (Store.User x : page(found, g.getIndex(), g.hasLen() ? g.getLen() : found.size())) {
                        b.addPublicUserList(store.stranger(x));
                    }
                    return proto(r, b.build());
                }
                case "publicuserdepartment": {
                    Akeychat.PublicUserDepartmentRequest g = Akeychat.PublicUserDepartmentRequest.parseFrom(XmppServer.unb64(req));
                    Akeychat.PublicUserDepartmentResponse.Builder b = Akeychat.PublicUserDepartmentResponse.newBuilder();
                    for (Object o : store.seed.getJSONArray("departments")) {
                        JSONObject d = (JSONObject) o;
                        // sub-departments at the top only: the app opens a department's own from its tree
                        if (d.getLongValue("parent") == g.getDepartmentId() && g.getDepartmentId() == 0) {
                            b.addDepartment(Akeychat.Department.newBuilder().setDepartmentId(d.getLongValue("id"))
                                    .setName(d.getString("name")).setParentDepartmentId(d.getLongValue("parent"))
                                    .setCount(count(store, d.getLongValue("id"))));
                        }
                    }
                    List<Store.User> found = new ArrayList<>();
                    for (Store.User x : store.users.values()) {
                        if (x.department == g.getDepartmentId()) {
                            found.add(x);
                        }
                    }
                    b.setTotalCount(found.size());
                    for (Store.User x : page(found, g.getIndex(), g.hasLen() ? g.getLen() : found.size())) {
                        b.addPublicUserList(store.stranger(x));
                    }
                    return proto(r, b.build());
                }
                case "addfriend": {
                    String name = XmppServer.local(Akeychat.AddFriendRequest.parseFrom(XmppServer.unb64(req)).getUsername());
                    Akeychat.OpBaseResult res = store.users.containsKey(name) && !name.equals(me)
                            ? XmppServer.ok() : XmppServer.fail(1, "no such user");
                    if (res.getReturnCode() == 0) {
                        // The friendship takes effect at once, with no request for the other user
                        // to accept; server.befriended then tells the other side.
                        store.befriend(me, name);
                        server.befriended(name, me);
                    }
                    return proto(r, Akeychat.AddFriendResponse.newBuilder().setResult(res).build());
                }
                case "voipinviterequest": {
                    Akeychat.VoipInviteRequest inv = Akeychat.VoipInviteRequest.parseFrom(XmppServer.unb64(req));
                    String callee = XmppServer.local(inv.getPeerJid());
                    boolean known = store.users.containsKey(callee) && !callee.equals(me);
                    if (known) {
                        // The caller is stored first; voipreadyrequest checks the caller against
                        // that first entry, and the HTTP members query lists these parties.
                        store.calls.put(inv.getVoipSessionId(), new ArrayList<>(java.util.Arrays.asList(me, callee)));
                        voipInvitePush(store, me, callee, inv);
                    }
                    return proto(r, Akeychat.VoipInviteResponse.newBuilder()
                            .setResult(known ? XmppServer.ok() : XmppServer.fail(1, "no such user")).build());
                }
                case "voipreadyrequest": { // the callee's app took the pushed invite: the caller hears of it (voip_notify)
                    Akeychat.VoipReadyRequest ready = Akeychat.VoipReadyRequest.parseFrom(XmppServer.unb64(req));
                    List<String> parties = store.calls.get(ready.getVoipSessionId());
                    String caller = XmppServer.local(ready.getPeerJid());
                    if (parties == null || !parties.contains(me) || !parties.get(0).equals(caller)) {
                        return error(1, "no such call");
                    }
                    Xml.El m = new Xml.El("message").set("from", store.jid(me)).set("to", store.jid(caller)).set("id", store.newId())
                            .add(new Xml.El("body").add(XmppServer.b64(Akeychat.VoipNotify.newBuilder().setPeerJid(store.jid(me))
                                    .setStatus(Akeychat.VoipReadyStatus.VoipReady).setType(ready.getType())
                                    .setVoipSessionId(ready.getVoipSessionId()).build())));
                    XmppServer.setProp(m, "message.prop.type", "message.prop.type.sys");
                    XmppServer.setProp(m, "message.prop.sys.msgtype", "voip_notify");
                    XmppServer.setProp(m, "message.prop.timestamp", "" + System.currentTimeMillis());
                    server.deliver(caller, store.jid(caller), m.toString());
                    return r.text("result", "success");
                }
                case "mcuinviterequest": {
                    JSONObject inv = JSONObject.parseObject(req);
                    List<String> parties = new ArrayList<>(java.util.Collections.singletonList(me));
                    for (String m : inv.getJSONArray("members").toJavaList(String.class)) {
                        if (store.users.containsKey(m) && !parties.contains(m)) {
                            parties.add(m);
                        }
                    }
                    store.calls.put(inv.getString("voipsessionid"), parties);
                    return proto(r, Akeychat.McuInviteResponse.getDefaultInstance());
                }
                case "licenseorder": { // an unpaid order at the licence's prices, stamped with the time it was made; the app pays it with Alipay
                    Akeychat.LicenseOrderCreateRequest o = Akeychat.LicenseOrderCreateRequest.parseFrom(XmppServer.unb64(req));
                    JSONObject licence = store.seed.getJSONObject("license");
                    // A count of 0 or less is billed as 1. ACTIVATION_CODE orders use the seed's
                    // code price, any other type the membership price; for example, count 3 at
                    // price 100 gives 300. Nothing here ever marks an order paid.
                    long count = Math.max(o.getCount(), 1);
                    String id = "order-" + store.newId();
                    store.orders.computeIfAbsent(me, k -> new ArrayList<>()).add(Akeychat.LicenseOrderInfo.newBuilder()
                            .setOrderId(id).setOrderType(o.getOrderType()).setPayType(o.getPayType()).setCount(count).setFinishTime(System.currentTimeMillis())
                            .setTotalAmount(count * licence.getLongValue(o.getOrderType() == Akeychat.OrderType.ACTIVATION_CODE
                                    ? "oneYearVipCodePrice" : "oneYearVipPrice")).build());
                    return proto(r, Akeychat.LicenseOrderCreateResponse.newBuilder().setAlipayInfo(Akeychat.AlipayInfo.newBuilder()
                            .setOrderStr("out_trade_no=" + id + "&total_amount=" + store.orders.get(me).get(store.orders.get(me).size() - 1)
                                    .getTotalAmount())).build());
                }
                case "queryorder":
                    return proto(r, Akeychat.QueryOrderResponse.newBuilder()
                            .addAllLicenseOrderInfo(store.orders.getOrDefault(me, new ArrayList<>())).build());
                case "queryactivationcode": // codes come with paid code orders only
                    return proto(r, Akeychat.QueryActivationCodeResponse.getDefaultInstance());
                case "activateuser": // the stand-in holds no activation codes
                    return proto(r, Akeychat.ActivateUserResponse.newBuilder()
                            .setResult(XmppServer.fail(1, "Invalid activation code")).build());
                case "externalapplications": {
                    Akeychat.QueryExternalAppsResponse.Builder b = Akeychat.QueryExternalAppsResponse.newBuilder();
                    for (Object o : store.seed.getJSONArray("apps")) {
                        JSONObject c = (JSONObject) o;
                        Akeychat.ExternalAppTypeWithApps.Builder t = Akeychat.ExternalAppTypeWithApps.newBuilder()
                                .setId(c.getLongValue("id")).setName(c.getString("name")).setPriority(c.getLongValue("priority"));
                        for (Object a : c.getJSONArray("apps")) {
                            JSONObject x = (JSONObject) a;
                            t.addExternalApplications(Akeychat.ExternalApplication.newBuilder().setId(x.getLongValue("id"))
                                    .setName(x.getString("name")).setAppurl(x.getString("appurl")).setIconurl(x.getString("iconurl"))
                                    .setPriority(x.getLongValue("priority")).setExternalApplicationPlatform(Akeychat.AppPlt.Android));
                        }
                        b.addExternalAppTypeWithApps(t);
                    }
                    return proto(r, b.build());
                }
                case "seaweedfschunksuploadtoken": {
                    long size = Akeychat.GetSeaweedfsUploadTokenRequest.parseFrom(XmppServer.unb64(req)).getSize();
                    Akeychat.GetSeaweedfsUploadTokenResponse.Builder b = Akeychat.GetSeaweedfsUploadTokenResponse.newBuilder()
                            .setResult(XmppServer.ok()).setFid(store.newId()).setChunksize(CHUNK_SIZE);
                    // The upload is refused when all stored files plus this size exceed 1 GiB.
                    // Above one chunk, one chunk fid is handed out per started MiB, so 2.5 MiB
                    // gives 3 and exactly 1 MiB gives none.
                    if (used(store) + size > MAX_CAPACITY) {
                        b.setResult(XmppServer.fail(1, "storage full"));
                    } else if (size > CHUNK_SIZE) {
                        for (long i = 0; i < (size + CHUNK_SIZE - 1) / CHUNK_SIZE; i++) {
                            b.addChunkfidList(store.newId());
                        }
                    }
                    return proto(r, b.build());
                }
                case "seaweedfscapacity": { // the size of the files that the storage list of the session (the group's, or the user's) shows
                    String sid = Akeychat.GetSeaweedfsCapacityRequest.parseFrom(XmppServer.unb64(req)).getSessionId();
                    String key = store.convOfSession(me, sid);
                    long used = 0;
                    for (String x : attachments(store, me, key != null && key.startsWith("g:") ? sid : null, "")) {
                        used += XmppServer.json(property(x, "storage")).getLongValue("size");
                    }
                    return proto(r, Akeychat.GetSeaweedfsCapacityResponse.newBuilder().setCurrentcapacity(used).setMaxcapacity(MAX_CAPACITY).build());
                }
                case "userpropertiesset":
                    // Any JSON keys are merged into props unchecked, and on() later reads any of
                    // them as a switch.
                    u.props.putAll(XmppServer.json(req));
                    u.privateVersion++;
                    return r.text("result", "success");
                case "user#setsearchswitch": {
                    if (req == null) {
                        return r.text("result", "{\"phonesearch\":\"" + (on(u, "phonesearch") ? "on" : "off")
                                + "\",\"akeyidsearch\":\"" + (on(u, "akeyidsearch") ? "on" : "off") + "\"}");
                    }
                    for (Map.Entry<String, Object> e : XmppServer.json(req).entrySet()) {
                        // Empty values are skipped, so one request can change one switch and leave
                        // the other as it was.
                        if (!"".equals(e.getValue())) {
                            u.props.put(e.getKey(), e.getValue());
                        }
                    }
                    return r.text("result", "success").text("versioncode", "" + ++u.privateVersion);
                }
                case "userprop#pushstatus": {
                    JSONObject j = XmppServer.json(req);
                    u.push.put(j.getString("jid"), "open".equals(j.getString("pushstatus")));
                    return r.text("result", "success").text("versioncode", "" + ++u.privateVersion);
                }
                case "securityphone":
                case "cancelsecurityphone": {
                    JSONObject j = req == null ? new JSONObject() : XmppServer.json(req);
                    // Without smscode this is the first step: a code for the new number, or for
                    // the current security phone when cancelling, is logged and its reqid
                    // returned. With smscode, the reqid, kind, user and code must all match.
                    if (!j.containsKey("smscode")) {
                        String phone = op.equals("securityphone") ? j.getString("phonenum") : privateInfo(u).getSecurityphone();
                        return r.text("result", "{\"reqid\":\"" + sms(store, op, me, phone) + "\"}");
                    }
                    Store.Pending p = store.pending.get(j.getString("reqid"));
                    if (p == null || !op.equals(p.kind) || !me.equals(p.name) || !p.code.equals(j.getString("smscode"))) {
                        return error(1, "wrong sms code");
                    }
                    store.pending.remove(j.getString("reqid"));
                    u.props.put("securityphone", op.equals("securityphone") ? p.value : "");
                    return r.text("result", "success").text("versioncode", "" + ++u.privateVersion);
                }
                case "securityoperation": {
                    JSONObject j = XmppServer.json(req);
                    if (j.containsKey("operationtype")) {
                        String reqid = sms(store, op, me, privateInfo(u).getSecurityphone());
                        Store.Pending p = store.pending.get(reqid);
                        // Two codes are made: the pending code for the security phone and a second
                        // registered code kept in value; the check needs both, as seccode and
                        // regcode.
                        p.value = store.newCode();
                        Main.log("SMS code for " + op + "-registered of " + me + ": " + p.value + " (reqid " + reqid + ")");
                        return r.text("result", "{\"reqid\":\"" + reqid + "\"}");
                    }
                    Store.Pending p = store.pending.get(j.getString("reqid"));
                    boolean ok = p != null && op.equals(p.kind) && me.equals(p.name) && p.code.equals(j.getString("seccode"))
                            && p.value.equals(j.getString("regcode"));
                    if (ok) {
                        store.pending.remove(j.getString("reqid"));
                    }
                    return r.text("result", ok ? "success" : "failed");
                }
                case "queryaskeydata": {
                    Akeychat.OfAskeyDataResponse.Builder b = Akeychat.OfAskeyDataResponse.newBuilder().setResult(XmppServer.ok());
                    if (u.askey != null && u.askey.containsKey("passcode")) {
                        b.setAskeyData(Akeychat.OfAskeyDataRequestForCU.newBuilder().setPasscode(u.askey.getString("passcode")));
                    }
                    return proto(r, b.build());
                }
                case "setsoftshield":
                case "setsecuritypasscode": {
                    Akeychat.SetSecurityPasscode s = op.equals("setsoftshield") ? null : Akeychat.SetSecurityPasscode.parseFrom(XmppServer.unb64(req));
                    Akeychat.SetSoftShield n = s != null ? null : Akeychat.SetSoftShield.parseFrom(XmppServer.unb64(req));
                    // Setting a passcode needs a key that is already bound, while a soft shield
                    // always starts a fresh key record.
                    if (s != null && u.askey == null) {
                        return proto(r, Akeychat.UserPublicSetResponse.newBuilder().setResult(XmppServer.fail(1, "no key bound")).build());
                    }
                    if (n != null) {
                        u.askey = new JSONObject();
                        u.askey.put("publicKey", n.getPublicKey());
                    }
                    u.askey.put("sn", s != null ? s.getSn() : n.getSn());
                    u.askey.put("passcode", s != null ? s.getPasscode() : n.getPasscode());
                    u.askey.put("switch", s != null ? s.getSecuritySwitch() : n.getSecuritySwitch());
                    u.askey.put("keydata", s != null ? s.getKeydata() : n.getKeydata());
                    return proto(r, Akeychat.UserPublicSetResponse.newBuilder().setResult(XmppServer.ok())
                            .setVersioncode(++u.publicVersion).build());
                }
                case "cleanmessage#cleanallmessage": {
                    for (Map.Entry<String, Store.Conv> e : store.convs.entrySet()) {
                        // Every conversation in the Store is marked cleared up to its current seq
                        // for this user, and history() and sessions() then skip those messages.
                        u.cleared.put(e.getKey(), e.getValue().seq);
                    }
                    server.deliver(me, store.jid(me), new Xml.El("presence").set("from", q.parent.attr("from")).set("to", store.jid(me))
                            .add(new Xml.El("x", "http://akey.im/protocol/xmpp/presence/cleanmessage#cleanallmessage")).toString());
                    return r;
                }
                case "miyundirectoryquery":
                case "miyundirectorycreate":
                case "miyundirectorymodify":
                case "miyundirectorydelete":
                case "miyunmessageset":
                case "miyunmessagedirectoryquery":
                    return folders(store, me, op, req, r);
                case "onlinedesktopsessions": {
                    Akeychat.DesktopSessionGetResponse.Builder b = Akeychat.DesktopSessionGetResponse.newBuilder().setResult(XmppServer.ok());
                    for (JSONObject d : u.desktops) {
                        b.addDesktopsessions(Akeychat.DesktopDessionInfo.newBuilder().setSessionid(d.getString("sessionid"))
                                .setUsername(me).setDevicename(d.getString("devicename")).setPlatform(d.getString("platform"))
                                .setAppversion(d.getString("appversion")).setResource(d.getString("resource"))
                                .setIp(d.getString("ip")).setLastlogintime(d.getString("lastlogintime")));
                    }
                    return proto(r, b.build());
                }
                case "deletedesktopsession": {
                    String id = req == null ? null : Akeychat.SessionID.parseFrom(XmppServer.unb64(req)).getSessionid();
                    List<String> ended = new ArrayList<>();
                    // The predicate adds the resource only when the id matches, so ended holds
                    // exactly the removed sessions; a missing id removes them all.
                    boolean gone = u.desktops.removeIf(d -> (id == null || id.equals(d.getString("sessionid"))) && ended.add(d.getString("resource")));
                    for (String resource : ended) {
                        server.signedOff(me, resource);
                    }
                    return proto(r, gone ? XmppServer.ok() : XmppServer.fail(1, "no such session"));
                }
                case "mucroombasic": {
                    String filter = Akeychat.MucroomBasicGetRequest.parseFrom(XmppServer.unb64(req)).getFilter();
                    Akeychat.MucroomBasicGetResponse.Builder b = Akeychat.MucroomBasicGetResponse.newBuilder().setResult(XmppServer.ok());
                    for (Store.Group g : store.groups.values()) {
                        if (filter.isEmpty() || g.name.equals(filter) || (g.subject != null && g.subject.contains(filter))) {
                            b.addMucrooms(Akeychat.MucroomBasicSearchInfo.newBuilder().setMucroom(store.roomInfo(g))
                                    .setIsMember(g.members.containsKey(me)).setOwner(store.stranger(store.users.get(g.owner))));
                        }
                    }
                    return proto(r, b.build());
                }
                case "mucroom":
                    if ("create".equals(q.name)) {
                        JSONObject j = XmppServer.json(req);
                        String name = j.getString("name");
                        if (name == null || store.groups.containsKey(name)) {
                            return r.text("result", "failed");
                        }
                        Store.Group g = store.addGroup(name, j.getString("subject"), me, XmppServer.names(j));
                        // The creator is taken off leftGroups so that a name they left before is
                        // no longer synced as deleted.
                        u.leftGroups.remove(name);
                        for (String n : g.members.keySet()) {
                            if (!n.equals(me)) {
                                invited(store, server, g, me, n, java.util.Collections.singletonList(me));
                            }
                        }
                        return groupResult(r, g, u).text("muckeybundle", XmppServer.b64(g.keys));
                    }
                    return null;
                case "session#delete": { // the session and its messages leave the user's history
                    String key = store.convOfSession(me, Akeychat.ChatSessionDeleteRequest.parseFrom(XmppServer.unb64(req)).getSessionId());
                    if (key == null) {
                        return error(1, "no such session");
                    }
                    u.cleared.put(key, store.conv(key).seq);
                    return proto(r, Akeychat.ChatSessionDeleteResponse.getDefaultInstance());
                }
                case "singlechatmessage#delete": { // messages leave the asker's own history (the other party keeps theirs); the asker's devices hear of it
                    Akeychat.ChatMessageDeleteRequest q2 = Akeychat.ChatMessageDeleteRequest.parseFrom(XmppServer.unb64(req));
                    String key = store.convOfSession(me, q2.getSessionId());
                    if (key == null) { // no req (none of the messages had a sequence number): nothing to drop
                        return proto(r, Akeychat.ChatMessageDeleteResponse.newBuilder()
                                .setResult(req == null ? XmppServer.ok() : XmppServer.fail(1, "no such session")).build());
                    }
                    u.deleted.computeIfAbsent(key, k -> new java.util.LinkedHashSet<>()).addAll(q2.getSeqNosList());
                    server.deliver(me, store.jid(me), new Xml.El("presence").set("from", store.domain).set("to", store.jid(me))
                            .add(new Xml.El("x", "http://akey.im/protocol/xmpp/presence/singlechatmessage#delete").add(XmppServer.b64(
                                    Akeychat.ChatMessageDeletePresence.newBuilder().addAllSeqNos(q2.getSeqNosList()).setSessionId(q2.getSessionId()).build()))).toString());
                    return proto(r, Akeychat.ChatMessageDeleteResponse.newBuilder().setResult(XmppServer.ok()).build());
                }
                case "userprop#pushsoundswitch":
                    u.props.put("pushsoundswitch", "close".equals(XmppServer.json(req).getString("pushsoundswitch")) ? "off" : "on");
                    return r.text("result", "success").text("versioncode", "" + ++u.privateVersion);
                case "search#akeyid": { // a user by unique ID (the asker too): name, ID, nickname and whether a friend
                    String id = q.childText("akeyid");
                    for (Store.User x : store.users.values()) {
                        if (x.akeyid != null && x.akeyid.equals(id) && (x == u || on(x, "akeyidsearch"))) {
                            r.add(new Xml.El("item").set("name", x.name).set("asimid", x.akeyid).set("nick", x.nickname)
                                    .set("friend", u.friends.contains(x.name) ? "yes" : "no"));
                        }
                    }
                    return r;
                }
                case "userexpropertiesset": { // a remark name (alias) of a friend, the special-attention list of a group
                    JSONObject j = XmppServer.json(req);
                    if (j.containsKey("alias")) {
                        u.alias.put(j.getString("name"), j.getString("alias"));
                    }
                    if (j.containsKey("focusList")) {
                        u.focus.put(j.getString("name"), j.getString("focusList"));
                    }
                    return r.text("result", "success").text("versioncode", "" + ++u.privateVersion);
                }
                case "mucroom#updatenew": { // the owner's or a manager's group settings; the other members hear of them
                    Akeychat.MucRoomSetPropertiesRequest q2 = Akeychat.MucRoomSetPropertiesRequest.parseFrom(XmppServer.unb64(req));
                    Store.Group g = store.groups.get(q2.getMucroommname());
                    if (g == null || !(g.owner.equals(me) || g.props.getMucroomManagersList().contains(me))) {
                        return proto(r, Akeychat.MucRoomSetPropertiesResponse.newBuilder().setResult(XmppServer.fail(1, "not the owner")).build());
                    }
                    // Managers are replaced rather than added to: the list is cleared when the
                    // request sends managers or the empty flag, because mergeFrom appends repeated
                    // fields.
                    if (q2.hasEmptyMucroomManagers() || q2.getMucroomManagersCount() > 0) {
                        g.props.clearMucroomManagers();
                    }
                    g.props.mergeFrom(q2);
                    g.subject = q2.hasSubject() ? q2.getSubject() : g.subject;
                    g.open = q2.hasIsPublic() ? q2.getIsPublic() : g.open;
                    store.groupChanged(g);
                    roomUpdate(store, server, g, me, Akeychat.MucRoomUpdatePresenceMessage.newBuilder().setUpdateFields(q2));
                    return proto(r, Akeychat.MucRoomSetPropertiesResponse.newBuilder().setResult(XmppServer.ok())
                            .setVersioncode(g.version).setListversioncode(u.groupsVersion).build());
                }
                case "sessiongrouptopmessagequery": // the messages that mention the member and that they did not confirm
                case "sessiongroupattentionmessage": { // the messages marked for special attention
                    Akeychat.GroupAttentionMessageGetRequest q2 = Akeychat.GroupAttentionMessageGetRequest.parseFrom(XmppServer.unb64(req)); // the same fields as the top query
                    String key = store.convOfSession(me, q2.getSessionId());
                    Store.Group g = key == null || !key.startsWith("g:") ? null : store.groups.get(key.substring(2));
                    List<Akeychat.IMMessage> found = new ArrayList<>();
                    for (Store.Stored s : g == null ? new ArrayList<Store.Stored>() : history(store, me, q2.getSessionId())) {
                        // For the top query, a message counts when someone else sent it, its at
                        // property holds a quote followed by the member's name or it is an
                        // attention message, and the member has not confirmed its seq.
                        boolean mark = op.endsWith("query") ? !me.equals(s.from) && (mentions(s.xml, "at", "\"" + me) || mentions(s.xml, "attention", "attention"))
                                && !g.confirmed.getOrDefault(me, java.util.Collections.emptySet()).contains(s.seq)
                                : g.attention.contains(s.seq) || mentions(s.xml, "attention", "attention");
                        if (mark && (q2.getLen() < 0 ? s.seq <= q2.getMessageSeqNo() : s.seq >= q2.getMessageSeqNo())) {
                            found.add(Akeychat.IMMessage.newBuilder().setContent(s.xml).setSeqNo(s.seq).setStatus(status(store, me, q2.getSessionId(), s)).build());
                        }
                    }
                    // With 7 matches, len -3 keeps the last 3 up to the seqNo, and len 3 keeps the
                    // first 3 from it.
                    int n = (int) Math.min(found.size(), Math.abs(q2.getLen())); // a negative len: the last ones up to the seqNo
                    found = q2.getLen() < 0 ? found.subList(found.size() - n, found.size()) : found.subList(0, n);
                    return proto(r, op.endsWith("query") ? Akeychat.GroupUnconfirmedTopMessageGetResponse.newBuilder().addAllMsgs(found).setResult(XmppServer.ok()).build()
                            : Akeychat.GroupAttentionMessageGetResponse.newBuilder().addAllMsgs(found).setResult(XmppServer.ok()).build());
                }
                case "sessiongrouptopmessageconfirm": { // the member's devices hear that it is confirmed
                    Akeychat.GroupTopMessageConfirmRequest q2 = Akeychat.GroupTopMessageConfirmRequest.parseFrom(XmppServer.unb64(req));
                    String key = store.convOfSession(me, q2.getSessionId());
                    if (key == null || !key.startsWith("g:")) {
                        return proto(r, Akeychat.GroupTopMessageConfirmResponse.newBuilder().setResult(XmppServer.fail(1, "no such group")).build());
                    }
                    store.groups.get(key.substring(2)).confirmed.computeIfAbsent(me, k -> new java.util.LinkedHashSet<>()).addAll(q2.getSeqNosList());
                    server.deliver(me, store.jid(me), new Xml.El("presence").set("from", store.domain).set("to", store.jid(me))
                            .add(new Xml.El("x", "http://akey.im/protocol/xmpp/presence/sessiongrouptopmessageconfirm").add(XmppServer.b64(
                                    Akeychat.GroupTopMessageConfirmPresence.newBuilder().addAllSeqNos(q2.getSeqNosList()).setSessionId(q2.getSessionId()).build()))).toString());
                    return proto(r, Akeychat.GroupTopMessageConfirmResponse.newBuilder().setResult(XmppServer.ok()).build());
                }
                case "attentionmessagemanagement": { // a member marks messages for special attention, or unmarks them; all members hear of it
                    Akeychat.AttentionMessageManagementRequest q2 = Akeychat.AttentionMessageManagementRequest.parseFrom(XmppServer.unb64(req));
                    String key = store.convOfSession(me, q2.getSessionId());
                    if (key == null || !key.startsWith("g:")) {
                        return proto(r, Akeychat.AttentionMessageManagementResponse.newBuilder().setResult(XmppServer.fail(1, "no such group")).build());
                    }
                    Store.Group g = store.groups.get(key.substring(2));
                    if (q2.getCancel()) {
                        g.attention.removeAll(q2.getSeqNosList());
                    } else {
                        g.attention.addAll(q2.getSeqNosList());
                    }
                    for (String n : g.members.keySet()) {
                        server.deliver(n, store.jid(n), new Xml.El("presence").set("from", store.domain).set("to", store.jid(n))
                                .add(new Xml.El("x", "http://akey.im/protocol/xmpp/presence/attentionmessagemanagement").add(XmppServer.b64(
                                        Akeychat.AttentionMessageManagementPresence.newBuilder().setCancel(q2.getCancel())
                                                .addAllSeqNos(q2.getSeqNosList()).setSessionId(n + "_" + g.name).build()))).toString());
                    }
                    return proto(r, Akeychat.AttentionMessageManagementResponse.newBuilder().setResult(XmppServer.ok()).build());
                }
                case "mucroomownerchange": { // the owner hands the group to a member; the other members hear of it
                    JSONObject j = XmppServer.json(req);
                    Store.Group g = store.groups.get(XmppServer.local(j.getString("mucroom")));
                    String owner = XmppServer.local(j.getString("owner"));
                    if (g == null || !g.owner.equals(me) || owner.equals(me) || !g.members.containsKey(owner)) {
                        return r.text("result", "failed");
                    }
                    g.owner = owner;
                    store.groupChanged(g);
                    roomUpdate(store, server, g, me, Akeychat.MucRoomUpdatePresenceMessage.newBuilder().setOwner(owner));
                    return r.text("result", "success");
                }
                case "mucroom#invite":
                case "mucroom#roomdestroy":
                case "mucroom#kick":
                case "mucroom#quit": { // as group() does them; then each one who left, and the members, get the room's presence with the reason;
                    // each one added gets the room's invite and the others their join presence; the members of a dissolved group get its news
                    JSONObject j = XmppServer.json(req);
                    String room = j.getString("mucroom") != null ? j.getString("mucroom") : j.getString("name");
                    Store.Group g = room == null ? null : store.groups.get(XmppServer.local(room));
                    // The members before the change are saved so that, after group() runs, the
                    // loops can tell who left (in before but no longer a member) and who joined.
                    List<String> before = g == null ? new ArrayList<String>() : new ArrayList<>(g.members.keySet());
                    Xml.El res = group(store, u, op, q, req, r);
                    for (String gone : before) {
                        // For each one who left, every member from before, the leaver included,
                        // gets an unavailable presence whose reason is the op after mucroom#, such
                        // as kick or quit.
                        for (String n : g.members.containsKey(gone) ? new ArrayList<String>() : before) {
                            server.deliver(n, store.jid(n), new Xml.El("presence").set("type", "unavailable").set("from", store.roomJid(g.name) + "/" + gone)
                                    .set("to", store.jid(n)).add(mucUser(store, g, "none", "none", gone, me, op.substring(8), n)).toString());
                        }
                    }
                    for (String n : g == null ? new ArrayList<String>() : g.members.keySet()) {
                        if (!before.contains(n)) {
                            invited(store, server, g, me, n, before);
                        } else if (!store.groups.containsKey(g.name)) {
                            server.deliver(n, store.jid(n), new Xml.El("message").set("from", store.roomJid(g.name)).set("to", store.jid(n)).set("id", store.newId())
                                    .add(mucUser(store, g, "none", "none", n, me, new JSONObject().fluentPut("reason", "destory")
                                            .fluentPut("subject", store.jid(g.owner)).toJSONString(), n)).toString());
                        }
                    }
                    return res;
                }
                case "mucvote#create": {
                    Akeychat.MucVoteCreateRequest q2 = Akeychat.MucVoteCreateRequest.parseFrom(XmppServer.unb64(req));
                    Store.Group g = store.groups.get(q2.getMucroomname());
                    if (g == null || !g.members.containsKey(me)) {
                        return null;
                    }
                    long id = Long.parseLong(store.newId().substring(0, 8), 16);
                    g.votes.put(id, Akeychat.MucVoteInfo.newBuilder().setMucVoteId(id).setMucroomname(g.name).setOriginator(me)
                            .setSubject(q2.getSubject()).addAllOptionList(q2.getOptionListList()).setMaxUserOptionCount(q2.getMaxUserOptionCount())
                            .addAllAttachmentList(q2.getAttachmentListList()).setVisiblePersonnel(q2.getVisiblePersonnel())
                            .setStatus(Akeychat.TaskStatus.Running).setResult(Akeychat.MucVoteResult.getDefaultInstance()).build());
                    publish(store, server, g, me, XmppServer.b64(Akeychat.MucVoteMessageInfo.newBuilder().setMucVoteId(id)
                            .addAllOptionList(q2.getOptionListList()).setSubject(q2.getSubject()).build()));
                    return proto(r, Akeychat.MucVoteCreateResponse.newBuilder().setMucVoteId(id).build());
                }
                case "mucvote#list": {
                    Store.Group g = store.groups.get(Akeychat.MucVoteInfoListRequest.parseFrom(XmppServer.unb64(req)).getMucroomname());
                    Akeychat.MucVoteInfoListResponse.Builder b = Akeychat.MucVoteInfoListResponse.newBuilder();
                    for (Akeychat.MucVoteInfo x : g == null || !g.members.containsKey(me) ? new ArrayList<Akeychat.MucVoteInfo>() : g.votes.values()) {
                        b.addMucVoteList(vote(x, me));
                    }
                    return proto(r, b.build());
                }
                case "mucvote#query":
                case "mucvote#vote":
                case "mucvote#optionresult":
                case "mucvote#close":
                case "mucvote#delete": { // a member queries or votes (once, again to change it), the originator closes or deletes
                    Akeychat.MucVoteCloseRequest q2 = Akeychat.MucVoteCloseRequest.parseFrom(XmppServer.unb64(req)); // id and room: fields 1, 2 of each
                    Store.Group g = store.groups.get(q2.getMucroomname());
                    Akeychat.MucVoteInfo x = g == null || !g.members.containsKey(me) ? null : g.votes.get(q2.getMucVoteId());
                    if (x == null || ((op.endsWith("close") || op.endsWith("delete")) && !me.equals(x.getOriginator()))) {
                        return null;
                    }
                    if (op.endsWith("query")) {
                        return proto(r, Akeychat.MucVoteInfoQueryResponse.newBuilder().setMucVoteInfo(vote(x, me)).build());
                    } else if (op.endsWith("optionresult")) {
                        int option = Akeychat.MucVoteOptionResultRequest.parseFrom(XmppServer.unb64(req)).getOptionIndex();
                        Akeychat.MucVoteOptionResultResponse.Builder b = Akeychat.MucVoteOptionResultResponse.newBuilder();
                        for (Akeychat.UserMucVoteResult y : x.getResult().getUserVoteResultListList()) {
                            if (y.getOptionIndexList().contains(option)) {
                                b.addVoterList(y.getVoter());
                            }
                        }
                        return proto(r, b.build());
                    } else if (op.endsWith("close")) {
                        g.votes.put(x.getMucVoteId(), x.toBuilder().setStatus(Akeychat.TaskStatus.Closed).build());
                        return proto(r, Akeychat.MucVoteCloseResponse.getDefaultInstance());
                    } else if (op.endsWith("delete")) {
                        g.votes.remove(x.getMucVoteId());
                        return proto(r, Akeychat.MucVoteDeleteResponse.getDefaultInstance());
                    }
                    Akeychat.UserMucVoteResult mine = Akeychat.MucVoteRequest.parseFrom(XmppServer.unb64(req)).getMyVotedResult().toBuilder().setVoter(me).build();
                    // With 3 options and a maximum of 2, the choice 0 and 2 passes, while an empty
                    // choice, option 3, or all three options fail; a maximum of 0 allows any
                    // count.
                    if (x.getStatus() == Akeychat.TaskStatus.Closed || mine.getOptionIndexCount() == 0 || mine.getOptionIndexList().stream().anyMatch(i -> i < 0 || i >= x.getOptionListCount())
                            || (x.getMaxUserOptionCount() > 0 && mine.getOptionIndexCount() > x.getMaxUserOptionCount())) {
                        return proto(r, Akeychat.MucVoteResponse.newBuilder().setResult(XmppServer.fail(1, "closed or too many options")).build());
                    }
                    Akeychat.MucVoteResult.Builder res = x.getResult().toBuilder().clearUserVoteResultList();
                    for (Akeychat.UserMucVoteResult y : x.getResult().getUserVoteResultListList()) {
                        if (!me.equals(y.getVoter())) {
                            res.addUserVoteResultList(y);
                        }
                    }
                    g.votes.put(x.getMucVoteId(), x.toBuilder().setResult(res.addUserVoteResultList(mine)).build());
                    return proto(r, Akeychat.MucVoteResponse.newBuilder().setResult(XmppServer.ok()).build());
                }
                case "querychannel": { // by inner id, or by a part of the name, or the channel ID
                    Akeychat.ChannelQueryRequest q2 = Akeychat.ChannelQueryRequest.parseFrom(XmppServer.unb64(req));
                    Akeychat.ChannelQueryResponse.Builder b = Akeychat.ChannelQueryResponse.newBuilder();
                    for (Akeychat.ChannelInfo c : store.channels.values()) {
                        if (q2.getQueryType() == Akeychat.ChannelQueryRequestType.ChannelInnerIdType ? c.getInnerId().equals(q2.getFilter())
                                : c.getName().contains(q2.getFilter()) || c.getChannelId().equals(q2.getFilter())) {
                            b.addChannels(c);
                        }
                    }
                    return proto(r, b.build());
                }
                case "subscribechannel":
                case "unsubscribechannel": { // the user's devices hear of it; a new follower gets the channel's latest article
                    String id = Akeychat.SubscribeChannelRequest.parseFrom(XmppServer.unb64(req)).getInnerId(); // the same field in both
                    boolean follow = op.startsWith("sub");
                    Akeychat.ChannelInfo c = store.channels.get(id);
                    Akeychat.OpBaseResult res = c == null ? XmppServer.fail(1, "no such channel")
                            : u.channels.contains(id) == follow ? XmppServer.fail(follow ? 1 : 200107, follow ? "followed" : "not followed") : XmppServer.ok();
                    if (res.getReturnCode() == 0) {
                        if (follow) {
                            u.channels.add(id);
                        } else {
                            u.channels.remove(id);
                        }
                        u.channelsVersion++;
                        server.deliver(me, store.jid(me), new Xml.El("presence").set("from", store.domain).set("to", store.jid(me))
                                .add(new Xml.El("x", P + op).add(XmppServer.b64(follow
                                        ? Akeychat.ChannelSubscribePrecense.newBuilder().setChannelInfo(c).setSubscriberChannelsVersioncode(u.channelsVersion).build()
                                        : Akeychat.ChannelUnSubscribePrecense.newBuilder().setChannelInnerId(id).setSubscriberChannelsVersioncode(u.channelsVersion).build()))).toString());
                        List<Akeychat.Article> list = store.channelArticles.get(id);
                        // A new follower gets the channel's latest article at once;
                        // channelArticles is read without a default, so every channel needs a list
                        // there.
                        if (follow && !list.isEmpty()) {
                            article(store, server, me, list.get(list.size() - 1));
                        }
                    }
                    return proto(r, follow ? Akeychat.SubscribeChannelResponse.newBuilder().setResult(res).build()
                            : Akeychat.UnSubscribeChannelResponse.newBuilder().setResult(res).build());
                }
                case "channelarticlehistory": { // newest first, pages counted from 1
                    Akeychat.ChannelArticleHistoryQueryRequest q2 = Akeychat.ChannelArticleHistoryQueryRequest.parseFrom(XmppServer.unb64(req));
                    List<Akeychat.Article> list = new ArrayList<>(store.channelArticles.getOrDefault(q2.getChannelInnerId(), new ArrayList<>()));
                    java.util.Collections.reverse(list);
                    return proto(r, Akeychat.ChannelArticleHistoryQueryResponse.newBuilder().addAllArticles(page(list, (int) q2.getIndex(), (int) q2.getLen()))
                            .setTotalCount(list.size()).setResult(XmppServer.ok()).build());
                }
                case "querybot": { // by inner id, or by a part of the name, or the bot ID
                    Akeychat.BotQueryRequest q2 = Akeychat.BotQueryRequest.parseFrom(XmppServer.unb64(req));
                    Akeychat.BotQueryResponse.Builder b = Akeychat.BotQueryResponse.newBuilder();
                    for (Akeychat.BotInfo c : store.bots.values()) {
                        if (q2.getQueryType() == Akeychat.BotQueryRequestType.BotInnerIdType ? c.getInnerId().equals(q2.getFilter())
                                : c.getName().contains(q2.getFilter()) || c.getBotId().equals(q2.getFilter())) {
                            b.addBots(c);
                        }
                    }
                    return proto(r, b.build());
                }
                case "subscribebot":
                case "unsubscribebot": { // the user's devices hear of it
                    String id = Akeychat.SubscribeBotRequest.parseFrom(XmppServer.unb64(req)).getInnerId(); // the same field in both
                    boolean follow = op.startsWith("sub");
                    Akeychat.BotInfo c = store.bots.get(id);
                    Akeychat.OpBaseResult res = c == null ? XmppServer.fail(1, "no such bot")
                            : u.bots.contains(id) == follow ? XmppServer.fail(1, follow ? "followed" : "not followed") : XmppServer.ok();
                    if (res.getReturnCode() == 0) {
                        if (follow) {
                            u.bots.add(id);
                        } else {
                            u.bots.remove(id);
                        }
                        server.deliver(me, store.jid(me), new Xml.El("presence").set("from", store.domain).set("to", store.jid(me))
                                .add(new Xml.El("x", P + op).add(XmppServer.b64(follow ? Akeychat.BotSubscribePresence.newBuilder().setBotInfo(c).build()
                                        : Akeychat.BotUnSubscribePresence.newBuilder().setBotInnerId(id).build()))).toString());
                    }
                    return proto(r, follow ? Akeychat.SubscribeBotResponse.newBuilder().setResult(res).build()
                            : Akeychat.UnSubscribeBotResponse.newBuilder().setResult(res).build());
                }
                default:
                    return group(store, u, op, q, req, r);
            }
        }
    }

    /** The JSON group changes: invite, kick, quit, destroy, nickname. */
    private static Xml.El group(Store store, Store.User u, String op, Xml.El q, String req, Xml.El r) {
        // Only members may act. Kick and destroy need the owner, and the owner can't quit, so
        // ownership has to move through mucroomownerchange first.
        if (!java.util.Arrays.asList("mucroom#invite", "mucroom#kick", "mucroom#quit", "mucroom#roomdestroy",
                "mucroom#nickname").contains(op)) {
            return null;
        }
        JSONObject j = XmppServer.json(req);
        String room = j.getString("mucroom") != null ? j.getString("mucroom") : j.getString("name");
        Store.Group g = room == null ? null : store.groups.get(XmppServer.local(room));
        if (g == null || !g.members.containsKey(u.name)) {
            return r.text("result", "failed");
        }
        switch (op) {
            case "mucroom#invite":
                store.addMembers(g, XmppServer.names(j));
                for (String n : XmppServer.names(j)) {
                    if (store.users.containsKey(n)) {
                        store.users.get(n).leftGroups.remove(g.name);
                    }
                }
                return groupResult(r, g, u);
            case "mucroom#kick":
                if (!g.owner.equals(u.name)) {
                    return r.text("result", "failed");
                }
                store.groupChanged(g);
                for (String n : XmppServer.names(j)) {
                    // The owner can't be kicked, and names that are not in the room are skipped.
                    if (!n.equals(g.owner) && g.members.remove(n) != null) {
                        store.users.get(n).leftGroups.add(g.name);
                    }
                }
                return groupResult(r, g, u);
            case "mucroom#quit":
                if (g.owner.equals(u.name)) {
                    return r.text("result", "failed");
                }
                store.groupChanged(g);
                g.members.remove(u.name);
                u.leftGroups.add(g.name);
                return groupResult(r, g, u);
            case "mucroom#roomdestroy":
                if (!g.owner.equals(u.name)) {
                    return r.text("result", "failed");
                }
                store.groupChanged(g);
                for (String n : g.members.keySet()) {
                    store.users.get(n).leftGroups.add(g.name);
                }
                store.groups.remove(g.name);
                return groupResult(r, g, u);
            case "mucroom#nickname":
                g.members.put(u.name, j.getString("nickname"));
                store.groupChanged(g);
                return groupResult(r, g, u);
            default:
                return null;
        }
    }

    /** A member added by another: the room's MUC invite to them, and their join presence (with the versions) to the members before, but the inviter. */
    private static void invited(Store store, XmppServer server, Store.Group g, String by, String n, List<String> before) {
        Xml.El m = new Xml.El("message").set("from", store.roomJid(g.name)).set("to", store.jid(n)).set("id", store.newId())
                .add(new Xml.El("x", "http://jabber.org/protocol/muc#user").add(new Xml.El("invite").set("from", store.jid(by))));
        XmppServer.setProp(m, "message.prop.timestamp", "" + System.currentTimeMillis());
        server.deliver(n, store.jid(n), m.toString());
        for (String o : before) {
            if (!o.equals(by)) {
                server.deliver(o, store.jid(o), new Xml.El("presence").set("from", store.roomJid(g.name) + "/" + n).set("to", store.jid(o))
                        .add(mucUser(store, g, "member", "moderator", n, by, null, o)).toString());
            }
        }
    }

    /** The room's muc#user item on a member (who), done by another (by), with the reason if any and the versions as the app of the one it goes to (to) reads them. */
    private static Xml.El mucUser(Store store, Store.Group g, String affiliation, String role, String who, String by, String reason, String to) {
        Xml.El item = new Xml.El("item").set("affiliation", affiliation).set("role", role).set("jid", store.jid(who))
                .add(new Xml.El("actor").set("jid", store.jid(by) + "/" + by));
        if (reason != null) {
            item.text("reason", reason);
        }
        return new Xml.El("x", "http://jabber.org/protocol/muc#user").add(item.text("versioncode", "" + g.version)
                .text("mucroomlistversioncode", "" + store.users.get(to).groupsVersion));
    }

    /** A group's change to its members but the one who made it: a roomupdate message from the room, from that member. */
    private static void roomUpdate(Store store, XmppServer server, Store.Group g, String by, Akeychat.MucRoomUpdatePresenceMessage.Builder news) {
        for (String n : g.members.keySet()) {
            if (!n.equals(by)) {
                String info = new JSONObject().fluentPut("name", g.name).fluentPut("protoinfo", XmppServer.b64(news.setVersioncode(g.version)
                        .setListversioncode(store.users.get(n).groupsVersion).build())).toJSONString();
                server.deliver(n, store.jid(n), new Xml.El("message").set("from", store.roomJid(g.name) + "/" + by).set("to", store.jid(n))
                        .set("id", store.newId()).add(new Xml.El("x", "http://jabber.org/protocol/muc#roomupdate").add(info)).toString());
            }
        }
    }

    /** Whether a stored message's Jive property (message.prop.NAME) holds the text. */
    private static boolean mentions(String xml, String name, String text) {
        String value = property(xml, name);
        return value != null && value.contains(text);
    }

    /** The value of a message property (message.prop.NAME) in a stored message's XML text; null when it has none. */
    private static String property(String xml, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("message\\.prop\\." + java.util.regex.Pattern.quote(name) + "</name>\\s*<value[^>]*>([^<]*)<").matcher(xml);
        return m.find() ? Xml.unescape(m.group(1)) : null;
    }

    /** A vote as one member sees it: their own vote, the count of each option and of voters beside all votes. */
    private static Akeychat.MucVoteInfo vote(Akeychat.MucVoteInfo x, String me) {
        // For options A, B and C, with one voter choosing 0 and another choosing 0 and 2, the
        // counts are 2, 0 and 1, and the total is 2.
        int[] counts = new int[x.getOptionListCount()];
        Akeychat.MucVoteResult.Builder res = x.getResult().toBuilder().clearOptionCount().clearMyVotedResult()
                .setTotalCount(x.getResult().getUserVoteResultListCount());
        for (Akeychat.UserMucVoteResult y : x.getResult().getUserVoteResultListList()) {
            for (int i : y.getOptionIndexList()) {
                counts[i]++;
            }
            if (me.equals(y.getVoter())) {
                res.setMyVotedResult(y);
            }
        }
        for (int c : counts) {
            res.addOptionCount(c);
        }
        return x.toBuilder().setResult(res).build();
    }

    /** A new vote in its group's history and to all its members: a muc_vote message from its originator in the room. */
    private static void publish(Store store, XmppServer server, Store.Group g, String from, String body) {
        Store.Conv c = store.conv("g:" + g.name);
        Store.Stored s = new Store.Stored();
        // The vote joins the group history with the next seq, so later history and session queries
        // include it.
        s.seq = ++c.seq;
        s.id = store.newId();
        s.from = from;
        Xml.El m = new Xml.El("message").set("type", "groupchat").set("from", store.roomJid(g.name) + "/" + from).set("id", s.id)
                .add(new Xml.El("body").add(body));
        for (String[] p : new String[][]{{"message.prop.type", "message.prop.type.ctrl"}, {"message.prop.ctrl.msgtype", "muc_vote"},
                {"message.prop.chattype", "group"}, {"message.prop.with", store.roomJid(g.name)}, {"message.prop.id", s.id},
                {"message.prop.timestamp", "" + System.currentTimeMillis()}, {"message.prop.seqNo", "" + s.seq}}) {
            XmppServer.setProp(m, p[0], p[1]);
        }
        s.xml = m.toString();
        c.msgs.add(s);
        for (String n : g.members.keySet()) {
            // The same element is reused for each member, with its to reset before it is
            // serialised.
            server.deliver(n, store.jid(n), m.set("to", store.jid(n)).toString());
        }
    }

    /** The followed channels, and those no more followed, as the channel sync gives them. */
    private static Akeychat.ChannelsSyncResponse channels(Store store, Store.User u) {
        Akeychat.ChannelsSyncResponse.Builder b = Akeychat.ChannelsSyncResponse.newBuilder().setVersioncode(u.channelsVersion);
        for (Akeychat.ChannelInfo c : store.channels.values()) {
            if (u.channels.contains(c.getInnerId())) {
                b.addAddChannels(c);
            } else {
                b.addDeleteChannels(c.getInnerId());
            }
        }
        return b.build();
    }

    /** A channel's article to a follower: an articles message from the channel (its body the Base64 of Articles). */
    private static void article(Store store, XmppServer server, String to, Akeychat.Article a) {
        String channel = a.getChannelInnerId() + "@channel." + store.domain;
        Xml.El m = new Xml.El("message").set("type", "chat").set("from", channel).set("to", store.jid(to)).set("id", store.newId())
                .add(new Xml.El("body").add(XmppServer.b64(Akeychat.Articles.newBuilder().addArticles(a).build())));
        for (String[] p : new String[][]{{"message.prop.type", "message.prop.type.ctrl"}, {"message.prop.ctrl.msgtype", "articles"},
                {"message.prop.im.msgtype", "articles"}, {"message.prop.chattype", "channel"}, {"message.prop.security", "plain"},
                {"message.prop.destroy", "never_burn"}, {"message.prop.with", store.jid(to)}, {"message.prop.id", m.attr("id")},
                {"message.prop.timestamp", "" + System.currentTimeMillis()},
                {"message.prop.time", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())}}) {
            XmppServer.setProp(m, p[0], p[1]);
        }
        server.deliver(to, store.jid(to), m.toString());
    }

    /** The bots sync: the followed bots the app lacks or holds in an older version, and those it holds that are no more followed. */
    private static Akeychat.AllBotsInfoSyncResponse bots(Store store, Store.User u, Akeychat.AllBotsInfoSyncRequest q) {
        Akeychat.AllBotsInfoSyncResponse.Builder b = Akeychat.AllBotsInfoSyncResponse.newBuilder();
        Map<String, Long> held = new java.util.HashMap<>();
        for (Akeychat.BotSyncInfo x : q.getMyBotList()) {
            held.put(x.getInnerId(), x.getVersioncode());
            // The app's held bots that the user no longer follows are deleted; followed bots the
            // app lacks are added, and those it holds at a lower versioncode are updated.
            if (!u.bots.contains(x.getInnerId())) {
                b.addDeleteBots(x.getInnerId());
            }
        }
        for (String id : u.bots) {
            Akeychat.BotInfo c = store.bots.get(id);
            if (!held.containsKey(id)) {
                b.addAddBots(c);
            } else if (held.get(id) < c.getVersioncode()) {
                b.addUpdateBots(c);
            }
        }
        return b.build();
    }

    /** A review as one member sees it: their own answer and the count of answers beside all answers. */
    private static Akeychat.MucReviewInfo review(Akeychat.MucReviewInfo x, String me) {
        Akeychat.MucReviewResult.Builder res = x.getResult().toBuilder()
                .setTotalCount(x.getResult().getUserReviewResultListCount()).clearMyReviewResult();
        for (Akeychat.UserMucReviewResult y : x.getResult().getUserReviewResultListList()) {
            if (me.equals(y.getReviewer())) {
                res.setMyReviewResult(y);
            }
        }
        return x.toBuilder().setResult(res).build();
    }

    /** A join request as the app reads it: the group, the requester, the reason, and who asks ("to": the requester). */
    private static JSONObject request(Store store, Store.Group g, String requester, String reason, String direction) {
        JSONObject j = new JSONObject();
        j.put("mucroomname", g.name);
        j.put("requester", requester);
        j.put("reason", reason);
        j.put("direction", direction);
        j.put("subject", g.subject);
        j.put("description", "{\"security\":\"false\",\"news\":\"\",\"avatarUrl\":\"\"}");
        j.put("ownerjid", store.jid(g.owner));
        j.put("ownernickname", store.users.get(g.owner).nickname);
        return j;
    }

    /** A group event message (join request or its answer) from the server to a user. */
    private static void groupEvent(Store store, XmppServer server, String to, String type, JSONObject body) {
        Xml.El m = new Xml.El("message").set("from", store.domain).set("to", store.jid(to)).set("id", store.newId())
                .add(new Xml.El("body").add(body.toJSONString()));
        XmppServer.setProp(m, "message.prop.ctrl.msgtype", type);
        server.deliver(to, store.jid(to), m.toString());
    }

    private static Xml.El groupResult(Xml.El r, Store.Group g, Store.User u) {
        return r.text("result", "success").text("versioncode", "" + g.version)
                .text("mucroomlistversioncode", "" + u.groupsVersion);
    }

    /** The user's cloud folders: list, create, rename, delete (its messages go back to folder 0), file messages, a folder's messages; the app keeps ids below 100 as built-in. */
    private static Xml.El folders(Store store, String me, String op, String req, Xml.El r) throws Exception {
        Store.User u = store.users.get(me);
        u.folders.putIfAbsent(0L, "Default");
        u.folders.putIfAbsent(1L, "Collection");
        byte[] in = XmppServer.unb64(req == null ? "" : req);
        switch (op) {
            case "miyundirectoryquery": {
                Akeychat.MiyunDirectoryQueryResponse.Builder b = Akeychat.MiyunDirectoryQueryResponse.newBuilder();
                for (Map.Entry<Long, String> f : u.folders.entrySet()) {
                    b.addMiyunDirectory(Akeychat.MiyunDirectory.newBuilder().setDirectoryId(f.getKey()).setName(f.getValue())
                            .setParentDirectoryId(0).setCount(java.util.Collections.frequency(u.filed.values(), f.getKey())));
                }
                return proto(r, b.build());
            }
            case "miyunmessagedirectoryquery": { // a page (counted from 1) of the messages of the user's own chat (the cloud) filed there
                Akeychat.MiyunMessageDirectoryQueryRequest q = Akeychat.MiyunMessageDirectoryQueryRequest.parseFrom(in);
                List<String> filed = new ArrayList<>();
                for (Store.Stored s : history(store, me, me + "_" + me)) {
                    if (u.filed.getOrDefault(s.seq, -1L) == q.getDirectoryId()) {
                        filed.add(s.xml);
                    }
                }
                return proto(r, Akeychat.MiyunMessageDirectoryQueryResponse.newBuilder().setResult(XmppServer.ok()).setTotalCount(filed.size())
                        .addAllMsgContent(page(filed, (int) q.getIndex(), (int) q.getLen())).build());
            }
            case "miyundirectorycreate": {
                String name = Akeychat.MiyunDirectoryCreateRequest.parseFrom(in).getName();
                if (u.folders.containsValue(name)) {
                    return proto(r, Akeychat.MiyunDirectoryCreateResponse.newBuilder().setResult(XmppServer.fail(1, "name used")).build());
                }
                // User folders start at 100: with only 0 and 1 present the first is 100, and the
                // next is 101.
                long id = Math.max(100, java.util.Collections.max(u.folders.keySet()) + 1);
                u.folders.put(id, name);
                return proto(r, Akeychat.MiyunDirectoryCreateResponse.newBuilder().setResult(XmppServer.ok()).setDirectoryId(id).build());
            }
            case "miyundirectorymodify": {
                Akeychat.MiyunDirectoryModifyRequest m = Akeychat.MiyunDirectoryModifyRequest.parseFrom(in);
                boolean ok = m.getDirectoryId() >= 100 && u.folders.containsKey(m.getDirectoryId()) && !u.folders.containsValue(m.getName());
                if (ok) {
                    u.folders.put(m.getDirectoryId(), m.getName());
                }
                return proto(r, Akeychat.MiyunDirectoryModifyResponse.newBuilder()
                        .setResult(ok ? XmppServer.ok() : XmppServer.fail(1, "cannot rename")).build());
            }
            case "miyundirectorydelete": {
                long id = Akeychat.MiyunDirectoryDeleteRequest.parseFrom(in).getDirectoryId();
                boolean ok = id >= 100 && u.folders.remove(id) != null;
                // Messages filed in the deleted folder go back to folder 0.
                u.filed.replaceAll((seq, dir) -> dir == id ? 0L : dir);
                return proto(r, Akeychat.MiyunDirectoryDeleteResponse.newBuilder()
                        .setResult(ok ? XmppServer.ok() : XmppServer.fail(1, "cannot delete")).build());
            }
            default: {
                Akeychat.MiyunMessageSetRequest m = Akeychat.MiyunMessageSetRequest.parseFrom(in);
                boolean ok = u.folders.containsKey(m.getDirectoryId());
                for (long seq : ok ? m.getSeqNosList() : new ArrayList<Long>()) {
                    u.filed.put(seq, m.getDirectoryId());
                }
                return proto(r, Akeychat.MiyunMessageSetResponse.newBuilder()
                        .setResult(ok ? XmppServer.ok() : XmppServer.fail(1, "no such folder")).build());
            }
        }
    }

    /**
     * The push of a call invite to the callee (the app's voip_invite, as its push service hands it on). No push
     * service is reachable from here, so it is printed on the console, as SMS codes are.
     */
    private static void voipInvitePush(Store store, String caller, String callee, Akeychat.VoipInviteRequest inv) {
        JSONObject body = new JSONObject(true);
        body.put("caller", store.jid(caller));
        body.put("voipSessionId", inv.getVoipSessionId());
        body.put("type", inv.getType() == Akeychat.VoIPType.VideoCall ? "Video" : "Audio");
        body.put("timestamp", System.currentTimeMillis());
        Main.log("Push voip_invite to " + callee + ": " + body.toJSONString());
    }

    /** An error reply whose text is the JSON the app reads (return_code, description). */
    private static Xml.El error(int code, String description) {
        return new Xml.El("error").set("type", "cancel").add(new Xml.El("bad-request", STANZAS))
                .add(new Xml.El("text", STANZAS).add("{\"return_code\":" + code + ",\"description\":\"" + description + "\"}"));
    }

    /** A new SMS code request of a user for a value (printed, as SMS codes are); its request id (a UUID, as the app checks). */
    private static String sms(Store store, String kind, String name, String value) {
        Store.Pending p = new Store.Pending();
        p.kind = kind;
        p.name = name;
        p.value = value;
        p.code = store.newCode();
        String reqid = java.util.UUID.randomUUID().toString();
        store.pending.put(reqid, p);
        Main.log("SMS code for " + kind + " of " + name + ": " + p.code + " (reqid " + reqid + ")");
        return reqid;
    }

    /** An empty message is sent as one space: the providers decode only text they are handed. */
    private static Xml.El proto(Xml.El r, MessageLite m) {
        String b64 = XmppServer.b64(m);
        return r.text("result", b64.isEmpty() ? " " : b64);
    }

    /** The app hashes the Base64 text of each data set the same way (lists sorted by name). */
    private static String md5(MessageLite m) throws Exception {
        return XmppServer.hex(MessageDigest.getInstance("MD5").digest(XmppServer.b64(m).getBytes("UTF-8")));
    }

    /** The app's pages start at a position counted from 1 (a search asks from 0, also the first). */
    private static <T> List<T> page(List<T> list, int index, int len) {
        // An index of 0 or 1 both start at the first item; for 5 items, index 3 and len 2 give the
        // third and fourth.
        int from = Math.min(Math.max(index - 1, 0), list.size());
        return list.subList(from, Math.min(list.size(), from + Math.max(len, 0)));
    }

    private static long count(Store store, long department) {
        long n = 0;
        for (Store.User x : store.users.values()) {
            if (x.department == department) {
                n++;
            }
        }
        return n;
    }

    private static long used(Store store) {
        long n = 0;
        for (byte[] f : store.files.values()) {
            n += f.length;
        }
        return n;
    }

    static Akeychat.UserPrivateSyncResponse privateInfo(Store.User u) {
        Akeychat.UserPrivateSyncResponse.Builder b = Akeychat.UserPrivateSyncResponse.newBuilder()
                .setUsername(u.name).setVersioncode(u.privateVersion).setPhonesearch(on(u, "phonesearch"))
                .setAkeyidsearch(on(u, "akeyidsearch")).setSendRecvReadReceipts(on(u, "sendRecvReadReceipts"))
                .setShowReceiptsLabel(on(u, "showReceiptsLabel"));
        if (u.props.containsKey("sendDestroyReceipts")) {
            b.setSendDestroyReceipts(on(u, "sendDestroyReceipts"));
        }
        // These two switches are off unless set, whereas on() alone counts a missing key as on.
        b.setSecModeSwitchHidden(u.props.containsKey("secModeSwitchHidden") && on(u, "secModeSwitchHidden"));
        b.setSecurityModeAutoClose(u.props.containsKey("securityModeAutoClose") && on(u, "securityModeAutoClose"));
        if (!u.push.isEmpty() || !u.alias.isEmpty() || !u.focus.isEmpty()) {
            Akeychat.UserPrivateWithProperties.Builder w = Akeychat.UserPrivateWithProperties.newBuilder();
            for (Map.Entry<String, String> e : u.alias.entrySet()) {
                w.addAlias(Akeychat.UserPrivateWithString.newBuilder().setWithId(e.getKey()).setValue(e.getValue()));
            }
            for (Map.Entry<String, String> e : u.focus.entrySet()) {
                w.addFocusList(Akeychat.UserPrivateWithString.newBuilder().setWithId(e.getKey()).setValue(e.getValue()));
            }
            for (Map.Entry<String, Boolean> e : u.push.entrySet()) {
                w.addPushstatus(Akeychat.UserPrivateWithBoolean.newBuilder().setWithId(e.getKey()).setValue(e.getValue()));
            }
            b.setWithProperties(w);
        }
        b.setPushsoundswitch(on(u, "pushsoundswitch"));
        // The security phone falls back to the sign-up phone when none was set.
        String phone = u.props.containsKey("securityphone") ? u.props.getString("securityphone") : u.phone;
        if (phone != null) {
            b.setSecurityphone(phone);
        }
        return b.build();
    }

    /** A switch is on unless the user turned it "off". */
    private static boolean on(Store.User u, String key) {
        return !"off".equals(u.props.getString(key));
    }

    static Akeychat.FriendsSyncResponse friends(Store store, Store.User u) {
        Akeychat.FriendsSyncResponse.Builder b = Akeychat.FriendsSyncResponse.newBuilder().setVersioncode(u.friendsVersion);
        for (String f : new java.util.TreeSet<>(u.friends)) {
            b.addAddFriends(store.publicInfo(store.users.get(f)));
        }
        return b.build();
    }

    static Akeychat.MucRoomSyncResponse rooms(Store store, Store.User u) {
        Akeychat.MucRoomSyncResponse.Builder b = Akeychat.MucRoomSyncResponse.newBuilder().setVersioncode(u.groupsVersion)
                .addAllDeleteMucRooms(u.leftGroups);
        List<String> strangers = new ArrayList<>();
        for (Store.Group g : new java.util.TreeMap<>(store.groups).values()) {
            if (g.members.containsKey(u.name)) {
                b.addAddMucRooms(store.roomInfo(g));
                for (String m : g.members.keySet()) {
                    if (!m.equals(u.name) && !u.friends.contains(m) && !strangers.contains(m)) {
                        strangers.add(m);
                        b.addSyncMucStrangers(store.stranger(store.users.get(m)));
                    }
                }
            }
        }
        return b.build();
    }

    private static Akeychat.AllSyncResponse allSync(Store store, Store.User u, Akeychat.AllSyncRequest q) {
        Akeychat.AllSyncResponse.Builder b = Akeychat.AllSyncResponse.newBuilder();
        if (q.hasMyPublicSync()) {
            b.setUserPublicSyncResponse(store.publicInfo(u));
        }
        if (q.hasMyPrivateSync()) {
            b.setUserPrivateSyncResponse(privateInfo(u));
        }
        if (q.hasAkeyXiaomiSync()) {
            b.setAkeyXiaomiSyncResponse(assistant());
        }
        if (q.hasFriendsSyncRequest()) {
            b.setFriendsSyncResponse(friends(store, u));
        }
        if (q.hasMucroomsSyncRequest()) {
            b.setMucRoomSyncResponse(rooms(store, u));
        }
        if (q.hasChannelsSync()) {
            b.setChannelsSyncResponse(channels(store, u));
        }
        if (q.hasLicenseConfigSync()) { // the licence's prices and limits, from the seed
            JSONObject l = store.seed.getJSONObject("license");
            b.setLicenseSyncResponse(Akeychat.LicenseSyncResponse.newBuilder().setVersioncode(l.getLongValue("versionCode"))
                    .setOneYearVipPrice(l.getLongValue("oneYearVipPrice")).setOneYearVipCodePrice(l.getLongValue("oneYearVipCodePrice"))
                    .setMaxCodeBuyCount(l.getLongValue("maxCodeBuyCount")).setCodeExpiredTime(l.getLongValue("codeExpiredTime"))
                    .setNormalMiyunCapality(l.getLongValue("normalMiYunCapacity")).setVipMiyunCapality(l.getLongValue("vipMiYunCapacity"))
                    .setMaxNoshotCount(l.getLongValue("maxNoShotCount")).setMaxRemoteDestroyCount(l.getLongValue("maxRemoteDestroyCount"))
                    .setMaxUnstableSessionCount(l.getLongValue("maxUnstableSessionCount")).setMaxSipCount(l.getLongValue("maxSipCount")));
        }
        if (q.hasGlobalParamsSync()) {
            b.setGlobalParamsSyncResponse(Akeychat.GlobalParamsSyncResponse.newBuilder().setVersioncode(store.settingsVersion)
                    .setSupportPlainMode(true).setAutoAddFriend(false).setForbiddenEditUserBasicinfo(false).setWorkspace(Akeychat.Workspace.newBuilder()
                            .setName(store.seed.getJSONObject("workspace").getString("name"))
                            .setFuncOpen(store.seed.getJSONObject("workspace").getBooleanValue("funcOpen"))
                            .setBannerUrl(store.seed.getJSONObject("workspace").getString("bannerUrl"))));
        }
        return b.build();
    }

    /** The assistant: the customer-service account, whose chat is the app's feedback. */
    private static Akeychat.AkeyXiaomiSyncResponse assistant() {
        return Akeychat.AkeyXiaomiSyncResponse.newBuilder().setUsername("customerservice").setNickname("Customer service")
                .setVersioncode(1).build();
    }

    /** As the asker sees it: a received message read by the asker, else Sended (the app reads Received as its peer's receipt); a sent one read by the peer, or by some or all of the group's other members. */
    private static Akeychat.MessageStatus status(Store store, String me, String sessionId, Store.Stored s) {
        // The session id is the asker's name, an underscore, then the peer, so the peer is what
        // follows; for a group it is the room name.
        String peer = sessionId.substring(me.length() + 1);
        if (s.marks.contains("read:" + (me.equals(s.from) ? peer : me))) {
            return Akeychat.MessageStatus.Readed;
        }
        boolean some = false;
        boolean all = true;
        for (String n : me.equals(s.from) && store.groups.containsKey(peer) ? store.groups.get(peer).members.keySet() : java.util.Collections.<String>emptySet()) {
            some |= s.marks.contains("read:" + n);
            // The asker's own mark is not needed for all; in a 3-member group, one other reader
            // gives SomeReaded and both others give AllReaded.
            all &= n.equals(me) || s.marks.contains("read:" + n);
        }
        return some ? (all ? Akeychat.MessageStatus.AllReaded : Akeychat.MessageStatus.SomeReaded)
                : me.equals(s.from) && s.received ? Akeychat.MessageStatus.Received : Akeychat.MessageStatus.Sended;
    }

    /** Whether the message carries stored files, the first of which has a name that holds the filter (case ignored). */
    private static boolean fileNamed(String xml, String filter) {
        String storage = property(xml, "storage");
        com.alibaba.fastjson.JSONArray files = storage == null ? null : XmppServer.json(storage).getJSONArray("files");
        return files != null && !files.isEmpty() && files.getString(0).toLowerCase().contains(filter.toLowerCase());
    }

    /** The attachments (stored files) that the user sent in their one-to-one chats, or those of the group's session, whose name holds the filter. */
    private static List<String> attachments(Store store, String me, String groupSession, String filter) {
        List<String> found = new ArrayList<>();
        for (Akeychat.ChatSessionInfo c : sessions(store, me)) {
            if (groupSession != null ? !c.getSessionId().equals(groupSession) : c.getType() != Akeychat.ChatType.SingleChat) {
                continue;
            }
            for (Store.Stored s : history(store, me, c.getSessionId())) {
                if ((groupSession != null || me.equals(s.from)) && fileNamed(s.xml, filter)) {
                    found.add(s.xml);
                }
            }
        }
        return found;
    }

    private static List<Store.Stored> history(Store store, String me, String sessionId) {
        String key = store.convOfSession(me, sessionId);
        List<Store.Stored> kept = new ArrayList<>();
        for (Store.Stored s : key == null || !store.convs.containsKey(key) ? kept : store.convs.get(key).msgs) {
            // A message is hidden when its seq is at or below the user's cleared seq, when it is
            // destroyed, or when this user deleted it.
            if (s.seq > store.users.get(me).cleared.getOrDefault(key, 0L) && !s.destroyed
                    && !store.users.get(me).deleted.getOrDefault(key, java.util.Collections.emptySet()).contains(s.seq)) {
                kept.add(s);
            }
        }
        return kept;
    }

    /** The user's sessions: each chat with a user or group that holds messages. */
    private static List<Akeychat.ChatSessionInfo> sessions(Store store, String me) {
        List<Akeychat.ChatSessionInfo> list = new ArrayList<>();
        for (Map.Entry<String, Store.Conv> e : store.convs.entrySet()) {
            String key = e.getKey();
            String peer;
            String peerJid;
            Akeychat.ChatType type;
            if (key.startsWith("g:")) {
                peer = key.substring(2);
                Store.Group g = store.groups.get(peer);
                if (g == null || !g.members.containsKey(me)) {
                    continue;
                }
                peerJid = store.roomJid(peer);
                type = Akeychat.ChatType.GroupChat;
            } else {
                // One-to-one keys hold two names split by a bar after a two-character prefix.
                String[] pair = key.substring(2).split("\\|");
                if (!pair[0].equals(me) && !pair[1].equals(me)) {
                    continue;
                }
                peer = pair[0].equals(me) ? pair[1] : pair[0];
                peerJid = store.jid(peer);
                type = Akeychat.ChatType.SingleChat;
            }
            if (e.getValue().seq <= store.users.get(me).cleared.getOrDefault(key, 0L)) {
                continue;
            }
            int unread = 0;
            long readUpTo = store.users.get(me).readUpTo.getOrDefault(key, 0L);
            for (Store.Stored s : e.getValue().msgs) { // unread: neither read by a device of the user (its receipt) nor up to a chat's read
                // Unread counts other senders' messages above the chat's read seq that carry no
                // read mark from the user.
                if (s.seq > readUpTo && !s.marks.contains("read:" + me) && !me.equals(s.from) && !s.destroyed) {
                    unread++;
                }
            }
            list.add(Akeychat.ChatSessionInfo.newBuilder().setSessionId(me + "_" + peer).setPeername(peerJid)
                    .setType(type).setLastMessageSeqNo(e.getValue().seq).setUnReadCount(unread).build());
        }
        return list;
    }
}
