/*
 * Wraps another SSLSocketFactory so that every socket it creates, through any createSocket
 * overload, comes back with only TLSv1.1 and TLSv1.2 enabled. Cipher-suite queries pass straight
 * through. The delegate does all creation and connecting. This class only replaces the enabled
 * protocol list on the result, which applies at the socket's handshake.
 */
package cz.zenrario.mobiles5;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory for the EET connection: it hands every call to the given factory and enables
 * TLSv1.1 and TLSv1.2 on the sockets it returns.
 */
public class OEETSocketFactory extends SSLSocketFactory {

	private SSLSocketFactory delegate;
	/**
	 * This list replaces the socket's enabled protocols rather than adding to them, so a protocol
	 * not named here is off. setEnabledProtocols throws IllegalArgumentException if the delegate's
	 * provider does not support a name.
	 */
	private String[] enableProtocols = new String[] {"TLSv1.1", "TLSv1.2"};

	public OEETSocketFactory(SSLSocketFactory delegate) {
		this.delegate = delegate;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		// Unconnected socket: the list set now applies once it is connected and handshakes.
		return enableTLSOnSocket(delegate.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over the existing socket s. autoClose decides whether closing the returned
		// socket also closes s.
		return enableTLSOnSocket(delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTLSOnSocket(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTLSOnSocket(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTLSOnSocket(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTLSOnSocket(delegate.createSocket(address, port, localAddress, localPort));
	}

	private Socket enableTLSOnSocket(Socket socket) {
		// Null and non-SSL sockets are returned unchanged, with no protocol list applied.
		if (socket != null && (socket instanceof SSLSocket))
			((SSLSocket)socket).setEnabledProtocols(enableProtocols);
		return socket;
	}
}
