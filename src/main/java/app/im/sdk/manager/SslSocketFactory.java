/*
 * Supplies sockets for the connection through a single shared SocketFactory that delegates to the
 * SSL socket factory from HttpsUtils for the named certificate. Each connecting overload opens its
 * socket through that delegate, then turns on TCP keep-alive, removes the read timeout and leaves
 * Nagle's algorithm enabled. The no-argument overload instead returns a plain unconnected socket
 * with the same settings.
 */
package app.im.sdk.manager;

import app.chat.utils.HttpsUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;

/**
* @ClassName: SslSocketFactory
*
*/
public class SslSocketFactory extends SocketFactory {
    /**
     * Set once, inside the locked block of getInstance, and used by every connecting overload.
     */
    private static SocketFactory sslSocketFactory;
    private static volatile SslSocketFactory instance;
    /**
     * Not used by createSocket; each call keeps its new socket in a local variable.
     */
    private  Socket socket;
    /**
     * Double-checked locking on a volatile field: only the first call builds the delegate, so
     * certificateName from later calls is ignored and they get the same factory.
     */
    public static  SslSocketFactory getInstance(String certificateName) {
        if(instance == null) {
            synchronized (SslSocketFactory.class) {
                if(instance == null) {
                    // The delegate is assigned before the instance is published, so any thread
                    // that sees a non-null instance also sees the delegate.
                    sslSocketFactory = HttpsUtils.getSSLSocketFactory(certificateName);
                    instance = new SslSocketFactory();
                }
            }
        }
        return instance;
    }

    @Override
    public Socket createSocket() throws IOException {
        // Not created through the SSL delegate; the caller gets an unconnected plain socket.
        Socket socket = new Socket();
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        // The delegate opens the connection here, and the settings are applied to the already
        // connected socket.
        Socket socket = sslSocketFactory.createSocket(host, port);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        Socket socket = sslSocketFactory.createSocket(address, port);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        Socket socket = sslSocketFactory.createSocket(host, port, localAddress, localPort);
        configureSocket(socket);
        return socket;
    }

    @Override
    public Socket createSocket(InetAddress localAddress, int localPort, InetAddress address, int port) throws IOException {
        Socket socket = sslSocketFactory.createSocket(localAddress, localPort, address, port);
        configureSocket(socket);
        return socket;
    }
    /**
     * 保持长链接
     * @param socket
     * @throws IOException
     */
    private static void configureSocket(Socket socket) throws IOException {
        // A timeout of 0 makes reads block until data arrives, so the connection is not dropped
        // while idle, and setTcpNoDelay(false) keeps Nagle's algorithm, which batches small
        // writes.
        socket.setKeepAlive(true);
        socket.setSoTimeout(0);
        socket.setTcpNoDelay(false);
    }

}
