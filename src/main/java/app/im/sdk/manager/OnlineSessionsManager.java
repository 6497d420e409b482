/*
 * Queries and removes the user's desktop login sessions over the XMPP connection held by
 * ConnectionManager, and converts protobuf session info into OnlineSession objects. Both network
 * methods follow one pattern: build a custom IQ, register a collector filtered on that IQ's stanza
 * id, send it, wait up to Smack's default reply timeout, then check for no reply or an error
 * reply. Every failure path logs a warning and returns null rather than throwing. The manager
 * holds no state besides its lazily created singleton.
 */
package app.im.sdk.manager;

import app.im.module.OnlineSession;
import app.im.module.OnlineSessionPage;
import app.chat.utils.AppLogger;
import app.smack.DeleteDesktopSessionIQ;
import app.smack.OnlineSessionsIQ;

import com.asim.protobuf.Akeychat;

import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;

public class OnlineSessionsManager {
    private static OnlineSessionsManager instance;
    private String tag = "OnlineSessionsManager";

    private OnlineSessionsManager() {

    }

    /**
     * Creates the single instance on the first call and returns it on every later call.
     */
    public static OnlineSessionsManager getInstance() {
        if (instance == null) {
            instance = new OnlineSessionsManager();
        }

        return instance;
    }

    /**
     * Returns null for null input; otherwise each field is copied only when the protobuf reports
     * it as set, so unset fields keep OnlineSession's own defaults.
     */
    public OnlineSession generateOneSession(Akeychat.DesktopDessionInfo info) {
        OnlineSession session = null;
        if (info == null) {
            AppLogger.w(tag, "info is null");
            return null;
        }

        session = new OnlineSession();
        if (info.hasSessionid()) {
            session.setSessionid(info.getSessionid());
        }

        if (info.hasUsername()) {
            session.setUsername(info.getUsername());
        }

        if (info.hasDevicename()) {
            session.setDevicename(info.getDevicename());
        }

        if (info.hasPlatform()) {
            session.setPlatform(info.getPlatform());
        }

        if (info.hasAppversion()) {
            session.setAppversion(info.getAppversion());
        }

        if (info.hasResource()) {
            session.setResource(info.getResource());
        }

        if (info.hasIp()) {
            session.setIp(info.getIp());
        }

        if (info.hasLastlogintime()) {
            session.setLastlogintime(info.getLastlogintime());
        }

        return session;
    }

    /**
     * Returns a page holding the total count and the session list from the reply, or null when
     * there is no connection, sending fails, the reply times out or cannot be read, or the server
     * answers with an error.
     */
    public OnlineSessionPage queryOnlineDesktopSessions() {
        XMPPConnection connection = null;
        OnlineSessionPage result_page = null;
        connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            AppLogger.w(tag, "connection is null, query-OnlineSessions failed");
            return null;
        } else {
            OnlineSessionsIQ query_sess_iq = new OnlineSessionsIQ(true);
            // The collector is created before sending, so a reply that arrives at once is still
            // caught; the id filter matches only the reply to this request.
            StanzaCollector collect = connection.createStanzaCollector(new StanzaIdFilter(query_sess_iq.getStanzaId()));
            try {
                connection.sendStanza(query_sess_iq);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w(tag, "encounter excp(fail) when query-OnlineSessions to server.");
                // Cancelling unregisters the collector from the connection, since no reply will be
                // awaited.
                collect.cancel();
                return null;
            }
            OnlineSessionsIQ query_sess_resp = null;
            try {
                // nextResult returns null when no matching stanza arrives within the timeout; a
                // reply of another type makes the cast throw, which the catch below turns into
                // null.
                query_sess_resp = (OnlineSessionsIQ) collect.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                collect.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w(tag, "encounter excp(fail) when parse query-OnlineSessions result.");
                return null;
            }
            // Reached on a timeout.
            if (query_sess_resp == null) {
                AppLogger.w(tag, "encounter excp (no resp) when send query-OnlineSessions info.");
                return null;
            } else {
                // An IQ of error type carries a StanzaError, which is logged instead of building a
                // page.
                if (query_sess_resp.getError() != null) {
                    AppLogger.w(tag, "encounter excp (err code) when send query-OnlineSessions info." + query_sess_resp.getError().toString());
                    return null;
                } else {
                    result_page = new OnlineSessionPage();
                    result_page.setmTotalCount(query_sess_resp.getmTotalCount());
                    result_page.setmOnlineSessions(query_sess_resp.getmOnlineSessions());

                }
            }
        }

        return result_page;
    }

    /**
     * Sends the session ids as a single string in one request and returns "success" only when the
     * reply has a result with return code 0. Every other outcome returns null.
     */
    public String deleteDesktopSessions(String sessionIds) {
        String result_session_ids = null;
        XMPPConnection connection = null;
        connection = ConnectionManager.Companion.getInstance().getConnection();
        if (connection == null) {
            AppLogger.w(tag, "connection is null, delete-DesktopSession failed");
            return null;
        } else {
            // The IQ is built straight from the caller's string; this method neither parses nor
            // checks it.
            DeleteDesktopSessionIQ del_DesktopSession_iq = new DeleteDesktopSessionIQ(sessionIds);
            StanzaCollector collect = connection.createStanzaCollector(new StanzaIdFilter(del_DesktopSession_iq.getStanzaId()));
            try {
                connection.sendStanza(del_DesktopSession_iq);
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w(tag, "encounter excp(fail) when delete-DesktopSession to server.");
                collect.cancel();
                return null;
            }
            DeleteDesktopSessionIQ del_DesktopSession_resp_iq = null;
            try {
                // As in the query method, a timeout yields null and a reply of another type throws
                // in the cast.
                del_DesktopSession_resp_iq = (DeleteDesktopSessionIQ) collect.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                collect.cancel();
            } catch (Exception e) {
                e.printStackTrace();
                AppLogger.w(tag, "encounter excp(fail) when parse delete-DesktopSession result.");
                return null;
            }
            if (del_DesktopSession_resp_iq == null) {
                AppLogger.w(tag, "encounter excp (no resp) when send delete-DesktopSession info.");
                return null;
            } else {
                if (del_DesktopSession_resp_iq.getError() != null) {
                    AppLogger.w(tag, "encounter excp (err code) when send delete-DesktopSession info." + del_DesktopSession_resp_iq.getError().toString());
                    return null;
                } else {
                    Akeychat.OpBaseResult result = del_DesktopSession_resp_iq.getmResponse();
                    // A missing result or any non-zero return code falls through to the failure
                    // log below.
                    if (result != null && result.getReturnCode() == 0) {
                        AppLogger.i(tag, "delete-DesktopSession successful");
                        return "success";
                    }
                }
                AppLogger.i(tag, "delete-DesktopSession failed");
            }
        }
        // result_session_ids is never assigned, so this line always returns null.
        return result_session_ids;
    }
}
