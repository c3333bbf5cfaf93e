/*
 * Supplies TLS 1.2 sockets to the Apache HTTP client through both its plain and its layered socket
 * factory interfaces. Every socket comes from one SSLContext, created on first use with the
 * platform's default key and trust managers. connectSocket and the layered createSocket check the
 * host name with HttpsURLConnection's default verifier and close the socket when it fails. The
 * no-argument createSocket returns an unconnected socket for connectSocket to bind and connect.
 */
package com.dordator.expenses;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Factory für SSL Sockets.
 */
class EasySSLSocketFactory implements SocketFactory, LayeredSocketFactory {

	/**
	 * Built by the first getSSLContext call and reused for every later socket.
	 */
	private SSLContext sslcontext = null;

	private static final String TAG = EasySSLSocketFactory.class.getName();

	/**
	 * Erzeuge einen SSL Context mit den Standard-TrustManagern der Plattform
	 */
	private static SSLContext createEasySSLContext() throws IOException {
		Log.i(TAG, "createEasySSLContext");
		try {

			// init with nulls selects the default key managers, trust managers and random source;
			// any failure is rethrown as an IOException carrying only the message.
			SSLContext context = SSLContext.getInstance("TLSv1.2");
			context.init(null, null, null);
			return context;
		}
		catch (Exception e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Rückgabe des SSLContext, erzeugt ihn ggf. beim ersten Aufruf
	 * 
	 * @return SSLContext
	 */
	private SSLContext getSSLContext() throws IOException {
		Log.i(TAG, "getSSLContext");
		if (this.sslcontext == null) {
			this.sslcontext = createEasySSLContext();
		}

		Log.d(TAG, this.sslcontext.toString());
		return this.sslcontext;
	}

	private static void verifyHostname(SSLSocket socket, String host) throws IOException {
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		// Reading the session runs the handshake if it has not happened yet, so the certificate is
		// available for the name check.
		if (!verifier.verify(host, socket.getSession())) {
			socket.close();
			throw new SSLPeerUnverifiedException("Hostname not verified: " + host);
		}
	}

	/**
	 * @see org.apache.http.conn.scheme.SocketFactory#connectSocket(java.net.Socket,
	 *      java.lang.String, int, java.net.InetAddress, int,
	 *      org.apache.http.params.HttpParams)
	 */
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params)
			throws IOException, UnknownHostException, ConnectTimeoutException {
		Log.i(TAG, "connectSocket: " + host + ":" + port);
		// Both timeouts come from params in milliseconds, where 0 means waiting without limit.
		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
		// A socket passed in must already be an SSLSocket, or the cast throws.
		SSLSocket sslSocket = (SSLSocket) ((socket != null) ? socket : createSocket());

		// Binds locally only when an address or a positive port is given; a negative port then
		// becomes 0 so the system picks one.
		if ((localAddress != null) || (localPort > 0)) {
			if (localPort < 0) {
				localPort = 0; // SocketPort in der SocketAdresse 0 = wird
								// automatisch gewählt
			}
			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			sslSocket.bind(isa);
		}

		sslSocket.connect(remoteAddress, connTimeout);
		sslSocket.setSoTimeout(soTimeout);
		// The host name is checked after connecting and before the socket is returned to the
		// client.
		verifyHostname(sslSocket, host);
		return sslSocket;

	}

	/**
	 * @see org.apache.http.conn.scheme.SocketFactory#createSocket()
	 */
	public Socket createSocket() throws IOException {
		Log.i(TAG, "createSocket");
		return getSSLContext().getSocketFactory().createSocket();
	}

	/**
	 * @see org.apache.http.conn.scheme.SocketFactory#isSecure(java.net.Socket)
	 */
	public boolean isSecure(Socket socket) throws IllegalArgumentException {
		Log.i(TAG, "isSecure");
		// Reports every socket as secure without looking at it.
		return true;
	}

	/**
	 * @see org.apache.http.conn.scheme.LayeredSocketFactory#createSocket(java.net.Socket,
	 *      java.lang.String, int, boolean)
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
		Log.i(TAG, "createSocket: " + host + ":" + port);
		// Layers TLS over an already connected socket; autoClose decides whether closing the TLS
		// socket also closes the one beneath it.
		Socket resp = getSSLContext().getSocketFactory().createSocket(socket, host, port, autoClose);
		verifyHostname((SSLSocket) resp, host);
		return resp;
	}

}
