/*
 * Builds one TLS context in the constructor with a trust manager whose checks never throw, so any
 * certificate chain is accepted, and hands every createSocket variant to that context's socket
 * factory.
 */
package zalderex.transfer.client.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets that accept every server certificate (weakssl=dummy).
 */
public class DummySSLProtocolSocketFactory implements SecureProtocolSocketFactory {
	private SSLContext context = null;

	/**
	 * Declares Exception because SSLContext.getInstance and init throw checked exceptions when TLS
	 * is not available or the context cannot be set up.
	 */
	public DummySSLProtocolSocketFactory() throws Exception {
		TrustManager trustAll = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { trustAll }, null);
	}

	/**
	 * Layers TLS over an already connected socket; autoClose decides whether closing the TLS
	 * socket closes that socket too.
	 */
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return context.getSocketFactory().createSocket(socket, host, port, autoClose);
	}

	public Socket createSocket(String host, int port) throws IOException {
		return context.getSocketFactory().createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return context.getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
			HttpConnectionParams params) throws IOException {
		// Made unconnected so that the connection timeout from the parameters applies; a timeout
		// of 0 waits without limit, and the other variants connect with no timeout.
		Socket socket = context.getSocketFactory().createSocket();
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}
}
