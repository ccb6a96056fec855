/*
 * Builds its own SSLContext in the constructor and sends both socket-creation overrides through
 * it, applying the enableProtocols list to each socket before returning it. createHttpClient
 * installs this factory as the https scheme of a new Apache DefaultHttpClient, so that client's
 * HTTPS connections are opened through these overrides. sslContext is set once per constructor and
 * only read afterwards.
 */
package cz.zenrario.mobiles5;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * SSL socket factory that uses CustomX509TrustManager, or the trust
 * managers of a supplied truststore, and restricts
 * created sockets to TLSv1.1 and TLSv1.2.
 */
class CustomSSLSocketFactory extends SSLSocketFactory {
	private SSLContext sslContext;
	private String[] enableProtocols = new String[] {"TLSv1.1", "TLSv1.2"};

	public CustomSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException, KeyStoreException, UnrecoverableKeyException 
	{
		  // The cast selects the superclass constructor that takes a KeyStore; the overridden
		  // createSocket methods use this class's own context instead.
		  super((KeyStore)null);
	      TrustManager tm = new CustomX509TrustManager();
	        // The protocol name only selects the SSLContext implementation; enableTLSOnSocket then
	        // replaces each socket's enabled protocols with TLSv1.1 and TLSv1.2.
	        this.sslContext = SSLContext.getInstance("TLSv1.1");
	        this.sslContext.init(null, new TrustManager[] { tm }, new SecureRandom()); 
	        setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}    
	
	public CustomSSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException 
	{
		super(truststore);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(truststore);
		sslContext = SSLContext.getInstance("TLSv1.1");
		// Trust decisions come from the truststore's trust managers; the null SecureRandom leaves
		// the random source to the provider default.
		sslContext.init(null, tmf.getTrustManagers(), null);
		setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}
	
	  @Override
	  public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
	    throws IOException, UnknownHostException
	  {
	    // Layers TLS over an already-connected socket; autoClose decides whether closing the TLS
	    // socket also closes the underlying one.
	    Socket s = sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	    return enableTLSOnSocket(s);
	  }

	  @Override
	  public Socket createSocket() throws IOException
	  {
	    Socket s = sslContext.getSocketFactory().createSocket();
	    return enableTLSOnSocket(s);
	  }
	  private Socket enableTLSOnSocket(Socket socket) {
		    if(socket != null && (socket instanceof SSLSocket)) {
		      ((SSLSocket)socket).setEnabledProtocols(enableProtocols);
		    }
		    return socket;
	  }
	  
	public DefaultHttpClient createHttpClient() 
	{
		DefaultHttpClient httpClient = new DefaultHttpClient();
		ClientConnectionManager cm = httpClient.getConnectionManager();
		SchemeRegistry sr = cm.getSchemeRegistry();
		// Port 443 applies when an https URL gives no port. The returned client reuses this
		// connection manager, whose registry now holds the factory, together with the first
		// client's parameters.
		sr.register(new Scheme("https", this, 443));
		DefaultHttpClient ret = new DefaultHttpClient(cm, httpClient.getParams());
		return ret;
	}

}
