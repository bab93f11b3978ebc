/*
 * Socket factory for the Apache HTTP client that opens TLS connections through Android's
 * SSLCertificateSocketFactory. It enables only the protocols whose names lack "ssl", sets the SNI
 * host name on API 17 and above, and checks the host name after the handshake. Only the layered
 * createSocket builds a connection; the plain createSocket and connectSocket overrides return
 * null.
 */
package com.jallador.m2active.client.http;

import android.annotation.TargetApi;
import android.net.SSLCertificateSocketFactory;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpParams;

class TlsSocketFactory2 implements LayeredSocketFactory
    {
    final RequestTask owner;

    TlsSocketFactory2(final RequestTask owner_)
        {
        owner = owner_;
        }

    @Override
    public boolean isSecure(final Socket socket)
        {
        // A socket counts as secure only when it is an SSLSocket that is already connected.
        return (socket instanceof SSLSocket) && socket.isConnected();
        }

    @Override
    public Socket createSocket()
        {
        return null;
        }

    @Override
    public Socket connectSocket(final Socket sock,
            final String host,
            final int port,
            final InetAddress localAddress,
            final int localPort,
            final HttpParams params)
        {
        return null;
        }

    // LayeredSocketFactory
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    @Override
    public Socket createSocket(final Socket socket,
            final String host,
            final int port,
            final boolean autoClose)
                    throws IOException
        {
        // 0 is passed as the handshake timeout; the instanceof check guards the downcast below.
        final SocketFactory sf = SSLCertificateSocketFactory.getDefault(0);
        if (sf instanceof SSLCertificateSocketFactory)
            {
            final SSLCertificateSocketFactory sslcsf = (SSLCertificateSocketFactory)sf;
            final Socket s = sslcsf.createSocket(InetAddress.getByName(host), port);
            if (s instanceof SSLSocket)
                {
                final SSLSocket ss = (SSLSocket)s;

                // Disable every protocol named SSL, leaving only TLS
                final ArrayList enabledProtocols = new ArrayList();
                // The filter starts from the protocols the socket supports, not from those it has
                // enabled by default.
                final String[] ep = ss.getSupportedProtocols();
                for (int i = 0; i < ep.length; i++)
                    {
                    // A case-insensitive match: "SSLv3" is dropped, while "TLSv1" and "TLSv1.2"
                    // stay.
                    if (!ep[i].toLowerCase().contains("ssl"))
                	enabledProtocols.add(ep[i]);
                    }
                ss.setEnabledProtocols((String[])enabledProtocols.toArray(new String[enabledProtocols.size()]));

                // Set SNI Host name
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            	sslcsf.setHostname(ss, host);

                // Check that the certificate matches the requested host name
                ss.startHandshake();
                // This check runs after the handshake, so the session holds the peer certificate;
                // on a mismatch the socket is closed and an exception is thrown before the
                // connection reaches the HTTP client.
                if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ss.getSession()))
                    {
                    ss.close();
                    throw new SSLPeerUnverifiedException("Hostname not verified: " + host);
                    }

                return ss;
                }
            }

        // Reached when the default factory or the socket it makes is not the SSL type.
        return null;
        }
    }
