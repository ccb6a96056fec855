/*
 * Wraps the platform's default X.509 trust manager. The constructor picks it once from a
 * TrustManagerFactory, and every later check or issuer query is passed straight to it.
 */
package cz.zenrario.mobiles5;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of CustomSSLSocketFactory: it leaves every decision to the platform's default
 * trust manager.
 */
class CustomX509TrustManager implements X509TrustManager {

	private X509TrustManager defaultTrustManager;

	public CustomX509TrustManager() throws NoSuchAlgorithmException, KeyStoreException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory load the platform's default set of trusted certificate
		// authorities.
		tmf.init((KeyStore)null);
		// The first X509TrustManager found is kept. If there is none, the field stays null and
		// every later check fails with a NullPointerException.
		for (TrustManager tm : tmf.getTrustManagers())
			if (tm instanceof X509TrustManager) {
				defaultTrustManager = (X509TrustManager)tm;
				break;
			}
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// A rejected chain reaches the caller as the CertificateException the default manager
		// throws.
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}
}
