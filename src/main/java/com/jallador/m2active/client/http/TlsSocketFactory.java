/*
 * Creates TLS sockets for Apache HttpClient from a single SSLContext that checks servers with
 * DefaultTrustManager. The context is built lazily on the first socket request and then reused by
 * this factory. connectSocket takes the given socket or a new unconnected one and binds it when a
 * local address or port is requested. It then connects with the connection timeout from the params
 * and applies the read timeout.
 */
package com.jallador.m2active.client.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Initializes a socket layer to run on TLS (based on whatever default security providers are available.)
 */
public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {

    /**
     * Built on first use by getSslContext and kept for the lifetime of this factory.
     */
    private SSLContext context = null;

    private static SSLContext createTlsContext() throws IOException {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null SecureRandom lets
            // the platform choose one.
            ctx.init(null, new TrustManager[] { new DefaultTrustManager() }, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
    }
    
    private SSLContext getSslContext() throws IOException {
        if (context == null) {
            context = createTlsContext();
        }
        return context;
    }
    
	@Override
	public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
		
		int timeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
        
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A socket passed in by the caller must already be an SSLSocket, or this cast fails.
        SSLSocket sslsock = (SSLSocket) ((sock != null) ? sock : createSocket());
        
        // Binds only when a local address or a positive port is given. A negative port becomes 0
        // so the system picks one; for example, a local address with port -1 binds to port 0.
        if ((localAddress != null) || (localPort > 0)) {
            // socket not bound
            int bport = (localPort < 0) ? 0 : localPort; // indicates any
            InetSocketAddress isa = new InetSocketAddress(localAddress, bport);
            sslsock.bind(isa);
        }

        // A connection timeout of 0 means waiting without limit. The read timeout is applied only
        // after the connection is made.
        sslsock.connect(remoteAddress, timeout);
        sslsock.setSoTimeout(soTimeout);
        return sslsock;
	}

	@Override
	public Socket createSocket() throws IOException {
		return getSslContext().getSocketFactory().createSocket();
	}

	@Override
	public boolean isSecure(Socket sock) {
		// Every socket this factory creates is TLS, so every socket is reported as secure.
		return true;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Wraps an already connected socket in TLS for the given host and port. autoClose decides
		// whether closing the TLS socket also closes the underlying one.
		return getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);
	}

}
