package app.chat.utils;

import android.content.res.AssetManager;
import android.net.http.SslCertificate;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.SocketFactory;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.AppContext;
import app.im.module.ServerConfig;
import app.im.sdk.manager.AppConfigManager;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 * HTTPS set-up for the app server, the discovery server and the XMPP socket. A server is trusted
 * when the system's CAs or one of the app's own certificates (assets/certs/*.crt, PEM or DER)
 * vouch for its chain. The host is checked as {@link AkeyChatUtils#isNeedVerifyCertificate}
 * says: a name against the certificate's names, an IP address against its addresses. Requests
 * carry the access token in the "X-Access-Token" header.
 */
public class HttpsUtils {

    private static final String TAG = "HttpsUtils";
    private static final String CERT_DIR = "certs";
    private static final String TOKEN_HEADER = "X-Access-Token";

    private static volatile X509TrustManager trustManager;

    /** The app's own certificates: just certs/{name}.crt when that exists, else all of certs/. */
    private static List<X509Certificate> bundledCertificates(String name) {
        List<X509Certificate> certs = new ArrayList<>();
        try {
            AssetManager assets = AppContext.get().getAssets();
            String[] files = assets.list(CERT_DIR);
            if (files == null) {
                return certs;
            }
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (String f : files) {
                if (name != null && !f.equals(name + ".crt")) {
                    continue;
                }
                try (InputStream in = assets.open(CERT_DIR + "/" + f)) {
                    certs.add((X509Certificate) cf.generateCertificate(in));
                }
            }
            if (certs.isEmpty() && name != null) {
                return bundledCertificates(null);
            }
        } catch (Exception e) {
            AppLogger.w(TAG, "read bundled certificates failed: " + e);
        }
        return certs;
    }

    private static X509TrustManager systemTrustManager(KeyStore keyStore) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }
        throw new IllegalStateException("no X509TrustManager");
    }

    /** Trusts what the system trusts, and what the given certificates sign. */
    private static X509TrustManager buildTrustManager(List<X509Certificate> own) throws Exception {
        final X509TrustManager system = systemTrustManager(null);
        final X509TrustManager bundled;
        if (own.isEmpty()) {
            bundled = null;
        } else {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null, null);
            for (int i = 0; i < own.size(); i++) {
                ks.setCertificateEntry("own" + i, own.get(i));
            }
            bundled = systemTrustManager(ks);
        }
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                system.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                try {
                    system.checkServerTrusted(chain, authType);
                } catch (CertificateException e) {
                    if (bundled == null) {
                        throw e;
                    }
                    bundled.checkServerTrusted(chain, authType);
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return system.getAcceptedIssuers();
            }
        };
    }

    private static X509TrustManager trustManager() throws Exception {
        if (trustManager == null) {
            synchronized (HttpsUtils.class) {
                if (trustManager == null) {
                    trustManager = buildTrustManager(bundledCertificates(null));
                }
            }
        }
        return trustManager;
    }

    private static SSLSocketFactory sslFactory(X509TrustManager tm) throws Exception {
        return sslContext(tm).getSocketFactory();
    }

    private static SSLContext sslContext(X509TrustManager tm) throws Exception {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, new TrustManager[]{tm}, null);
        return context;
    }

    private static boolean isIpAddress(String host) {
        return host != null && (host.matches("[0-9.]+") || host.contains(":"));
    }

    /** Names and IP addresses are both checked against the certificate. */
    private static final HostnameVerifier HOSTNAME_VERIFIER = (hostname, session) -> isIpAddress(hostname)
            ? OkHostnameVerifier.INSTANCE.verify(hostname, session)
            : HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);

    /**
     * Whether the certificate that a WebView refused (it trusts the system's CAs alone, and hands
     * over no chain) is one that the app trusts for host, as its own connections would.
     */
    public static boolean isTrustedCertificate(SslCertificate certificate, String host) {
        try {
            byte[] der = SslCertificate.saveState(certificate).getByteArray("x509-certificate");
            X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(der));
            trustManager().checkServerTrusted(new X509Certificate[]{cert}, "UNKNOWN");
            return OkHostnameVerifier.INSTANCE.verify(host, cert);
        } catch (Exception e) {
            return false;
        }
    }

    /** The TLS context of the XMPP connection's STARTTLS, trusting as getSSLSocketFactory does. */
    public static SSLContext getSSLContext(String certificateName) throws Exception {
        return sslContext(buildTrustManager(bundledCertificates(certificateName)));
    }

    /** The socket factory of the XMPP connection; certificateName picks certs/{name}.crt. */
    public static SocketFactory getSSLSocketFactory(String certificateName) {
        try {
            return sslFactory(buildTrustManager(bundledCertificates(certificateName)));
        } catch (Exception e) {
            AppLogger.w(TAG, "ssl socket factory failed: " + e);
            return SSLSocketFactory.getDefault();
        }
    }

    /**
     * A client for the server at url. The access token goes into every request; with
     * readTokenPerRequest the current token is read at each request instead, for a client that
     * lives longer than one login.
     */
    public static OkHttpClient.Builder getOkHttpClientBuilder(String url, final String accessToken,
                                                              final boolean readTokenPerRequest) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS);
        try {
            X509TrustManager tm = trustManager();
            builder.sslSocketFactory(sslFactory(tm), tm);
        } catch (Exception e) {
            AppLogger.w(TAG, "trust set-up failed, system defaults stay: " + e);
        }
        boolean verifyName = true;
        try {
            verifyName = url == null || AkeyChatUtils.isNeedVerifyCertificate(new URL(url));
        } catch (Exception e) {
            AppLogger.w(TAG, "bad url " + url);
        }
        builder.hostnameVerifier(verifyName ? HOSTNAME_VERIFIER
                : (hostname, session) -> isIpAddress(hostname));
        builder.addInterceptor(chain -> {
            String token = readTokenPerRequest ? AppConfigManager.getInstance().getAccessToken() : accessToken;
            Request request = chain.request();
            if (token != null && !token.isEmpty()) {
                request = request.newBuilder().header(TOKEN_HEADER, token).build();
            }
            return chain.proceed(request);
        });
        return builder;
    }

    /** The body of a GET, or null when the request fails or the server answers with an error. */
    public static byte[] getBytesFromHttpsUrl(String url, int timeoutMs, String accessToken) {
        OkHttpClient client = getOkHttpClientBuilder(url, accessToken, false)
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();
        try (Response response = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                AppLogger.w(TAG, "get " + url + " answered " + response.code());
                return null;
            }
            return response.body().bytes();
        } catch (IOException e) {
            AppLogger.w(TAG, "get " + url + " failed: " + e);
            return null;
        }
    }

    /** POSTs a form-encoded body; the answer's text, or "conn_excp" when the server can't be reached. */
    public static String sendHttpsPost(String url, String data) {
        OkHttpClient client = getOkHttpClientBuilder(url, AppConfigManager.getInstance().getAccessToken(), false).build();
        RequestBody body = RequestBody.create(MediaType.parse("application/x-www-form-urlencoded"),
                data == null ? "" : data);
        try (Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute()) {
            return response.body() == null ? null : response.body().string();
        } catch (IOException e) {
            AppLogger.w(TAG, "post " + url + " failed: " + e);
            return "conn_excp";
        }
    }

    /** Whether the app server (or, before one is chosen, the discovery server) answers at all. */
    public static boolean canOpenUrl() {
        ServerConfig server = AppConfigManager.getInstance().getServer();
        String url = server != null && server.getAppSrvHost() != null
                ? "https://" + server.getAppSrvHost() + ":" + server.getAppSrvPort() + "/"
                : ServerConfig.getDiscoverUrl();
        if (url == null) {
            return false;
        }
        OkHttpClient client = getOkHttpClientBuilder(url, null, false)
                .connectTimeout(5, TimeUnit.SECONDS).readTimeout(5, TimeUnit.SECONDS).build();
        try (Response response = client.newCall(new Request.Builder().url(url).head().build()).execute()) {
            return true;
        } catch (IOException e) {
            AppLogger.w(TAG, "can not open " + url + ": " + e);
            return false;
        }
    }
}
