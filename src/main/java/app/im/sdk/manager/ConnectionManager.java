package app.im.sdk.manager;

import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import ak.im.listener.XmppConnectionListener;
import app.AppContext;
import app.Constants;
import app.chat.utils.AppLogger;
import app.chat.utils.EventBusUtils;
import app.chat.utils.HttpsUtils;
import app.im.module.IQException;
import app.im.module.ServerConfig;
import app.smack.AKLoginException;
import app.smack.EndSessionInfo;
import app.smack.LoginResult;
import app.smack.SASLAsimMechanism;

import io.reactivex.Observable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ReconnectionManager;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.StreamError;
import org.jivesoftware.smack.roster.Roster;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

/**
 * Holds the one XMPP connection of the app. reconnect builds it from the discovered server
 * (AppConfigManager.getServer()) when there is none or that server changed, signs in with the ASIM
 * mechanism and hands the connection to the registered XmppConnectionListeners. State changes are broadcast as
 * Constants.ACTION_RECONNECT_STATE with "reconnect_state" = xmpp.connecting / xmpp.connected /
 * xmpp.disconnected. Java callers reach the instance through ConnectionManager.Companion.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";
    public static final String STATE_CONNECTING = "xmpp.connecting";
    public static final String STATE_CONNECTED = "xmpp.connected";
    public static final String STATE_DISCONNECTED = "xmpp.disconnected";
    /** Failed logins in a row after which background reconnects stop (see AKCoreService). */
    private static final int MAX_LOGIN_FAILED_TIMES = 5;
    private static final long CPU_LOCK_TIMEOUT = 60 * 1000L;

    public static final Companion Companion = new Companion();
    private static final ConnectionManager instance = new ConnectionManager();

    // Kotlin callers reach the companion's members on the class itself.
    public static ConnectionManager getInstance() {
        return instance;
    }

    /** Last login code (200 after a success); AKCoreService refuses automatic logins for some. */
    private static volatile int mLoginCode;
    /** Set while a clear-all-messages command from the server is being applied. */
    private static volatile boolean clearAllMessages;

    private volatile XMPPTCPConnection connection;
    /** The server the connection was built for: domain/address:port. */
    private String connectionTarget;
    private volatile boolean doLogin;
    private volatile String status = STATE_DISCONNECTED;
    private volatile int loginFailedTimes;
    private volatile String conflictHint;
    private final List<XmppConnectionListener> connectionChangeListeners = new CopyOnWriteArrayList<>();
    private PowerManager.WakeLock wakeLock;

    private final ConnectionListener stateListener = new ConnectionListener() {
        @Override
        public void connected(XMPPConnection c) {
            AppLogger.i(TAG, "connected");
        }

        @Override
        public void authenticated(XMPPConnection c, boolean resumed) {
            AppLogger.i(TAG, "authenticated, resumed:" + resumed);
        }

        @Override
        public void connectionClosed() {
            AppLogger.i(TAG, "connection closed");
            changeStatus(STATE_DISCONNECTED);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            AppLogger.w(TAG, "connection closed on error:" + e);
            if (e instanceof XMPPException.StreamErrorException) {
                StreamError error = ((XMPPException.StreamErrorException) e).getStreamError();
                if (error.getCondition() == StreamError.Condition.conflict) {
                    // Logged in on another device: the login code blocks automatic re-login.
                    EndSessionInfo info = error.getExtension(EndSessionInfo.elementName, EndSessionInfo.namespace);
                    conflictHint = info != null ? info.getmContent() : error.getDescriptiveText();
                    mLoginCode = 901;
                    EventBusUtils.sendEvent(new LoginResult(901, conflictHint));
                }
            }
            changeStatus(STATE_DISCONNECTED);
            maybeStartReconnect(false);
        }

        @Override
        public void reconnectionSuccessful() {
        }

        @Override
        public void reconnectingIn(int seconds) {
        }

        @Override
        public void reconnectionFailed(Exception e) {
        }
    };

    private ConnectionManager() {
    }

    /**
     * The Kotlin-style companion: the singleton and the login code live here.
     */
    public static final class Companion {

        private Companion() {
        }

        public static ConnectionManager getInstance() {
            return instance;
        }

        public void setmLoginCode(int code) {
            mLoginCode = code;
        }

        public void setClearAllMessages(boolean clear) {
            clearAllMessages = clear;
        }
    }

    public static int getLoginCode() {
        return mLoginCode;
    }

    public void setmLoginCode(int code) {
        mLoginCode = code;
    }

    public String getConflictHint() {
        return conflictHint;
    }

    public XMPPTCPConnection getConnection() {
        return connection;
    }

    public Roster getRoster() {
        XMPPTCPConnection c = connection;
        return c == null ? null : Roster.getInstanceFor(c);
    }

    /**
     * True when the connection is up and signed in.
     */
    public boolean isEffective() {
        XMPPTCPConnection c = connection;
        return c != null && c.isConnected() && c.isAuthenticated();
    }

    public boolean isDoLogin() {
        return doLogin;
    }

    public void setDoLogin(boolean doLogin) {
        this.doLogin = doLogin;
    }

    public String getStatus() {
        return status;
    }

    public void registerConnectionChangeListener(XmppConnectionListener listener) {
        connectionChangeListeners.add(listener);
    }

    public void unregisterConnectionChangeListeners() {
        connectionChangeListeners.clear();
    }

    public void increaseLoginFailedTimes() {
        loginFailedTimes++;
    }

    public void resetLoginFailedTimes() {
        loginFailedTimes = 0;
    }

    public boolean isFailedTimesOverflow() {
        return loginFailedTimes >= MAX_LOGIN_FAILED_TIMES;
    }

    /**
     * Connects to the discovered XMPP server and signs in. Errors are thrown to the
     * caller (AKCoreService maps them to login codes); a refusal from the server (AKLoginException)
     * is reported here with its own code and text.
     *
     * @param manual true for a login the user started
     */
    public void reconnect(boolean manual) throws Exception {
        ServerConfig server = AppConfigManager.getInstance().getServer();
        if (server == null) {
            throw new IllegalStateException("no server config");
        }
        AppLogger.i(TAG, "reconnect, manual:" + manual + ", server:" + server.getXmppIP() + ":" + server.getXmppPort());
        AppConfigManager config = AppConfigManager.getInstance();
        registerProviders();
        SASLAsimMechanism.initContext(AppContext.get(), SASLAsimMechanism.AsimConfig.newBuilder()
                .setVersion(config.getVersion())
                .setResource(config.getResource())
                .supportLDAP(server.isSupportLdap())
                .setAccessToken(config.getAccessToken()));
        SmackConfiguration.setDebuggerFactory(ConnectionDebugger::new);
        // The core service adds its chat and receipt listeners once, to this connection: it is kept
        // and signed in again while the server stays the same.
        String target = server.getXmppDomain() + "/" + server.getXmppIP() + ":" + server.getXmppPort();
        XMPPTCPConnection c = connection;
        if (c != null) {
            c.removeConnectionListener(stateListener);
            c.disconnect();
        }
        if (c == null || !target.equals(connectionTarget)) {
            c = buildConnection(server);
            connection = c;
            connectionTarget = target;
        }
        c.addConnectionListener(stateListener);
        changeStatus(STATE_CONNECTING);
        try {
            c.connect();
            c.login(config.getUsername(), config.getPassword());
        } catch (AKLoginException e) {
            AppLogger.w(TAG, "login refused:" + e.code + "," + e.description);
            mLoginCode = e.code;
            if (e.code == 901) {
                conflictHint = e.description;
            }
            EventBusUtils.sendEvent(new LoginResult(e.code, e.description));
            dropFailed(c);
            throw e;
        } catch (Exception e) {
            dropFailed(c);
            throw e;
        }
        mLoginCode = 200;
        resetLoginFailedTimes();
        changeStatus(STATE_CONNECTED);
        for (XmppConnectionListener listener : connectionChangeListeners) {
            listener.newConnection(c);
        }
        doLogin = false;
    }

    /**
     * A failed login is reported by the caller; no disconnected broadcast is sent, since that
     * would make the core service start another login.
     */
    private void dropFailed(XMPPTCPConnection c) {
        c.removeConnectionListener(stateListener);
        c.disconnect();
        status = STATE_DISCONNECTED;
    }

    private XMPPTCPConnection buildConnection(ServerConfig server) throws Exception {
        AppConfigManager config = AppConfigManager.getInstance();
        XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(server.getXmppDomain())
                .setHostAddress(java.net.InetAddress.getByName(server.getXmppIP()))
                .setPort(server.getXmppPort())
                .setUsernameAndPassword(config.getUsername(), config.getPassword())
                .setResource(config.getResource())
                .setSocketFactory(SslSocketFactory.getInstance(server.getXmppDomain()))
                .setCustomSSLContext(HttpsUtils.getSSLContext(server.getXmppDomain()))
                .setSecurityMode(ConnectionConfiguration.SecurityMode.ifpossible)
                .addEnabledSaslMechanism("ASIM")
                .setSendPresence(false)
                .setDebuggerEnabled(ConnectionDebugger.debugEnabled)
                .build();
        XMPPTCPConnection c = new XMPPTCPConnection(conf);
        c.setUseStreamManagement(false);
        ReconnectionManager.getInstanceFor(c).disableAutomaticReconnection();
        Roster.getInstanceFor(c).setSubscriptionMode(Roster.SubscriptionMode.manual);
        return c;
    }

    /**
     * Asks the core service for a new login (it listens for the connecting state). With force the
     * current connection is dropped first, even if it still looks connected.
     */
    public void maybeStartReconnect(boolean force) {
        XMPPTCPConnection c = connection;
        if (force && c != null && c.isConnected()) {
            c.disconnect();
        }
        if (doLogin || isEffective()) {
            return;
        }
        changeStatus(STATE_CONNECTING);
    }

    /**
     * Closes the connection, sending the given unavailable presence when not null.
     */
    public void disconnect(Presence unavailablePresence) {
        XMPPTCPConnection c = connection;
        if (c == null) {
            return;
        }
        try {
            if (unavailablePresence != null && c.isConnected()) {
                c.disconnect(unavailablePresence);
            } else {
                c.disconnect();
            }
        } catch (Exception e) {
            AppLogger.w(TAG, "disconnect failed:" + e);
        }
    }

    /**
     * Forgets the connection so that the next login builds it from the (new) server settings.
     */
    public void resetConnection() {
        XMPPTCPConnection c = connection;
        connection = null;
        if (c != null) {
            c.removeConnectionListener(stateListener);
            c.disconnect();
        }
        changeStatus(STATE_DISCONNECTED);
    }

    public void destroy() {
        resetConnection();
        doLogin = false;
        cpuUnlock();
    }

    public void sendPresence(Presence presence) {
        XMPPTCPConnection c = connection;
        if (c == null) {
            AppLogger.w(TAG, "no connection, presence not sent");
            return;
        }
        try {
            c.sendStanza(presence);
        } catch (Exception e) {
            AppLogger.w(TAG, "send presence failed:" + e);
        }
    }

    /**
     * Sends the IQ and waits for its reply (the default reply timeout). Returns the reply, or null
     * when offline, when sending fails, when no reply came or when the reply is an error.
     */
    public Stanza sendIQDirectly(IQ iq) {
        try {
            return sendAndWait(iq);
        } catch (IQException e) {
            AppLogger.w(TAG, "iq " + iq.getChildElementName() + " failed:" + e.status_code);
            return null;
        }
    }

    /**
     * Emits the reply of the IQ, or IQException OFFLINE / TIMEOUT / SERVER_INTERNAL_ERR (an error
     * reply).
     */
    public Observable<Stanza> sendIQWithRx(IQ iq) {
        return Observable.create(emitter -> {
            Stanza reply;
            try {
                reply = sendAndWait(iq);
            } catch (IQException e) {
                emitter.onError(e);
                return;
            }
            emitter.onNext(reply);
            emitter.onComplete();
        });
    }

    private Stanza sendAndWait(IQ iq) {
        XMPPTCPConnection c = connection;
        if (c == null || !c.isAuthenticated()) {
            throw new IQException(IQException.OFFLINE);
        }
        StanzaCollector collector = c.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
        Stanza reply;
        try {
            c.sendStanza(iq);
            reply = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
        } catch (Exception e) {
            throw new IQException(IQException.OFFLINE);
        } finally {
            collector.cancel();
        }
        if (reply == null) {
            throw new IQException(IQException.TIMEOUT);
        }
        if (reply instanceof IQ && ((IQ) reply).getType() == IQ.Type.error) {
            throw new IQException(IQException.SERVER_INTERNAL_ERR);
        }
        return reply;
    }

    /**
     * Keeps the CPU awake (while reconnecting or handling a push); released by cpuUnlock or after
     * one minute.
     */
    public synchronized void cpuLock() {
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) AppContext.get().getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "app:xmpp");
            wakeLock.setReferenceCounted(false);
        }
        wakeLock.acquire(CPU_LOCK_TIMEOUT);
    }

    public synchronized void cpuUnlock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }

    private void changeStatus(String newStatus) {
        status = newStatus;
        Intent intent = new Intent(Constants.ACTION_RECONNECT_STATE);
        intent.putExtra("reconnect_state", newStatus);
        AppContext.get().sendBroadcast(intent);
    }

    private static boolean providersRegistered;

    private static synchronized void registerProviders() {
        if (providersRegistered) {
            return;
        }
        SmackProviders.register();
        SASLAuthentication.registerSASLMechanism(new SASLAsimMechanism());
        providersRegistered = true;
    }
}
