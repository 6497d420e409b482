package standin.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in server for tests (discovery, app server, files and XMPP), on 127.0.0.1 only.
 * Usage: java -cp target/classes:DEPS standin.server.Main [seed.json]
 * (default stubs/standin/server/seed.json; standin.p12 beside it holds the TLS key, whose
 * certificate standin.crt the app trusts from assets/certs/; XMPP offers STARTTLS with it when
 * the seed says "starttls": true). Type 127.0.0.1 as the enterprise address in the app; the
 * discovery port is the app's default, 30149 (-Dstandin.httpsPort and -Dstandin.xmppPort move them;
 * then type 127.0.0.1:<httpsPort>). The app server's plain-HTTP port (firmware) is the HTTPS port + 2 unless
 * -Dstandin.httpPort moves it.
 */
public final class Main {

    private Main() {
    }

    static synchronized void log(String text) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + text);
    }

    public static void main(String[] args) throws Exception {
        File seedFile = new File(args.length > 0 ? args[0] : "stubs/standin/server/seed.json");
        JSONObject seed = JSON.parseObject(new String(Files.readAllBytes(seedFile.toPath()), StandardCharsets.UTF_8));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(seedFile.getAbsoluteFile().getParentFile(), "standin.p12"))) {
            ks.load(in, "standin".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "standin".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks); // its own certificate, as the app trusts it: the link previews fetch its own HTTPS pages
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        Store store = new Store(seed);
        int httpsPort = Integer.getInteger("standin.httpsPort", seed.getIntValue("httpsPort"));
        int xmppPort = Integer.getInteger("standin.xmppPort", seed.getIntValue("xmppPort"));
        int httpPort = Integer.getInteger("standin.httpPort", httpsPort + 2); // the app server's plain HTTP (firmware)
        new Http(store, httpsPort, xmppPort, httpPort).start(tls);
        new XmppServer(store, seed.getBooleanValue("starttls") ? tls : null).start(xmppPort);
        log("stand-in server: discovery/app server https://127.0.0.1:" + httpsPort + ", XMPP 127.0.0.1:" + xmppPort
                + ", plain HTTP 127.0.0.1:" + httpPort + " (domain " + store.domain + "), " + store.users.size() + " users");
    }
}
