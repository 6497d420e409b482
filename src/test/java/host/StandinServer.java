package host;

import java.io.File;
import java.net.Socket;

/**
 * Starts the stand-in server (stubs/standin/server) for a test class, unless one already listens; its ports are
 * the seed's (30149 and 30150, plain HTTP on 30151) or -Dstandin.httpsPort / -Dstandin.xmppPort / -Dstandin.httpPort.
 */
public final class StandinServer {
    private static Process server;

    private StandinServer() {
    }

    /** The enterprise address to type in the app to reach it. */
    public static String ensureRunning() throws Exception {
        int port = Integer.getInteger("standin.httpsPort", 30149);
        if (!listening(port)) {
            server = new ProcessBuilder("java", "-Dstandin.httpsPort=" + port,
                    "-Dstandin.xmppPort=" + Integer.getInteger("standin.xmppPort", 30150),
                    "-Dstandin.httpPort=" + Integer.getInteger("standin.httpPort", port + 2),
                    "-Dstandin.videoProvider=" + System.getProperty("standin.videoProvider", "mcu"),
                    "-cp", System.getProperty("java.class.path"), "standin.server.Main")
                    .redirectErrorStream(true).redirectOutput(new File("target/standin-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; i < 300 && !(listening(port) && listening(Integer.getInteger("standin.xmppPort", 30150))); i++) Thread.sleep(100); // a peer may connect at once
            if (!listening(port)) throw new IllegalStateException("the stand-in server did not start");
        }
        return port == 30149 ? "127.0.0.1" : "127.0.0.1:" + port;
    }

    /** Stops the server that ensureRunning started here, as when it goes out of reach; ensureRunning starts it again. */
    public static void stop() throws Exception {
        if (server == null) throw new IllegalStateException("the stand-in server was not started here");
        server.destroy();
        server.waitFor();
        server = null;
    }

    /** What the server started here has written to its log so far. */
    public static String log() throws Exception {
        return new String(java.nio.file.Files.readAllBytes(new File("target/standin-server.log").toPath()), "UTF-8");
    }

    /** The last SMS code that the server started here wrote to its log for the kind (register, reset) and user. */
    public static String smsCode(String kind, String user) throws Exception {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("SMS code for " + kind + " of " + user + ": (\\d+)").matcher(log());
        String code = null;
        while (m.find()) code = m.group(1);
        return code;
    }

    /** Opens or closes the workspace as the server's operator does; the app learns of it at its next sync. */
    public static void openWorkspace(boolean open) throws Exception {
        java.security.KeyStore keys = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        keys.load(null, null);
        try (java.io.InputStream in = new java.io.FileInputStream("stubs/standin/server/standin.crt")) {
            keys.setCertificateEntry("standin", java.security.cert.CertificateFactory.getInstance("X.509").generateCertificate(in));
        }
        javax.net.ssl.TrustManagerFactory trust = javax.net.ssl.TrustManagerFactory.getInstance("PKIX");
        trust.init(keys);
        javax.net.ssl.SSLContext tls = javax.net.ssl.SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL("https://127.0.0.1:"
                + Integer.getInteger("standin.httpsPort", 30149) + "/admin/workspace?open=" + open).openConnection();
        c.setSSLSocketFactory(tls.getSocketFactory());
        c.setHostnameVerifier((host, session) -> true);
        if (c.getResponseCode() != 200) throw new IllegalStateException("the stand-in server refused: " + c.getResponseCode());
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception notYet) {
            return false;
        }
    }
}
