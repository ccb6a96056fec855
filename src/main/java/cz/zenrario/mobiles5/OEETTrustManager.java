/*
 * Builds two X509TrustManagers with the default TrustManagerFactory algorithm. One uses the
 * platform's default trust store. The other exists only when the given key store holds at least
 * one certificate, and uses those certificates as its sole anchors. Server chains go to the
 * default manager first and reach the second only when the first rejects them. Client chains use
 * only the default, and accepted issuers are the union of both.
 */
package cz.zenrario.mobiles5;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the EET connection: the platform's default trust manager, and besides it the
 * certificates held in the sale point's PKCS12 (its certificate chain) as trust anchors.
 */
public class OEETTrustManager implements X509TrustManager {

	private X509TrustManager defaultTrustManager;
	private X509TrustManager certTrustManager;

	public OEETTrustManager(KeyStore ks) throws Exception {
		defaultTrustManager = getTrustManager(null);

		KeyStore anchors = KeyStore.getInstance(KeyStore.getDefaultType());
		anchors.load(null, null);
		int n = 0;
		Enumeration<String> aliases = ks.aliases();
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			// A key entry contributes its whole chain (own certificate plus issuers), a
			// certificate entry just its one certificate; getCertificateChain can return null,
			// hence the check below.
			Certificate[] chain = ks.isKeyEntry(alias) ? ks.getCertificateChain(alias) : new Certificate[] { ks.getCertificate(alias) };
			if (chain != null)
				for (Certificate c : chain)
					if (c != null)
						anchors.setCertificateEntry(String.format("c%d", n++), c);
		}
		// With no certificates found, certTrustManager stays null and server checks rely on the
		// default manager alone.
		if (n > 0)
			certTrustManager = getTrustManager(anchors);
	}

	private static X509TrustManager getTrustManager(KeyStore ks) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null key store makes the factory use the platform's default trust store.
		tmf.init(ks);
		// Only the first X509TrustManager the factory returns is used.
		for (TrustManager tm : tmf.getTrustManagers())
			if (tm instanceof X509TrustManager)
				return (X509TrustManager)tm;
		throw new Exception("No X509TrustManager available!");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		try {
			defaultTrustManager.checkServerTrusted(chain, authType);
		} catch (CertificateException e) {
			// Without a fallback, the default manager's exception is rethrown. With one, that
			// exception is dropped and the fallback's result or exception decides.
			if (certTrustManager == null)
				throw e;
			certTrustManager.checkServerTrusted(chain, authType);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		ArrayList<X509Certificate> issuers = new ArrayList<X509Certificate>(Arrays.asList(defaultTrustManager.getAcceptedIssuers()));
		if (certTrustManager != null)
			issuers.addAll(Arrays.asList(certTrustManager.getAcceptedIssuers()));
		return issuers.toArray(new X509Certificate[issuers.size()]);
	}
}
