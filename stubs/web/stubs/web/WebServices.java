// Stand-in for the outside web services the app calls: the ARES company register, the EET sales
// registration, the carriers called directly (GLS Poland, Dachser, FOFR, Messenger, Ulozenka,
// INTIME, Mall) and the product image host. It runs them on loopback:
// - plain HTTP on a free port of 127.0.0.1 for the services whose address comes from the database
//   (url() gives the base: EET at /eet, Messenger /messenger/publicrest/, Ulozenka /ulozenka,
//   INTIME /intime, Mall /mall, images /img/<file>);
// - HTTPS on 127.0.0.1:443 for the hosts the code hard-codes. The test JVM maps those names to
//   127.0.0.1 with -Djdk.net.hosts.file=stubs/web/hosts and trusts the certificate that
//   stubs/web/keys.sh makes at build time (-Djavax.net.ssl.trustStore). Port 443 needs root (or a
//   lowered net.ipv4.ip_unprivileged_port_start). The port is held from start() to close() only;
//   start() waits while another JVM on this machine holds it.
package stubs.web;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebServices implements AutoCloseable
{
	/** Key store of the HTTPS stand-in, made by keys.sh; the password is the store's. */
	public static final String KEYSTORE=System.getProperty("web.keystore", "target/web/server.p12");
	public static final String PASSWORD="changeit";

	private final HttpServer http;
	private final HttpsServer https;
	private final ExecutorService pool=Executors.newCachedThreadPool();

	/** Starts both servers; images are served from imageFolder. */
	public static WebServices start(File imageFolder) throws Exception
	{
		return new WebServices(imageFolder);
	}

	private WebServices(File imageFolder) throws Exception
	{
		http=HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/eet", new EetService());
		http.createContext("/messenger/", new MessengerApi());
		http.createContext("/ulozenka/", new UlozenkaApi());
		http.createContext("/intime", new IntimeApi());
		http.createContext("/mall/", new MallApi());
		http.createContext("/img/", new ImageFolder(imageFolder));
		http.setExecutor(pool);

		https=bind443();
		https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		https.createContext(AresApi.PATH, new AresApi());
		https.createContext(GlsPolandApi.PATH, new GlsPolandApi());
		https.createContext(DachserApi.PATH, new DachserApi());
		HttpHandler fofr=new FofrApi();
		https.createContext(FofrApi.PATH_CODES, fofr);
		https.createContext(FofrApi.PATH_PRICE, fofr);
		https.setExecutor(pool);

		http.start();
		https.start();
	}

	/** Base of the plain HTTP services, e.g. http://127.0.0.1:40123 */
	public String url()
	{
		return "http://127.0.0.1:"+http.getAddress().getPort();
	}

	@Override
	public void close()
	{
		http.stop(0);
		https.stop(0);
		pool.shutdownNow();
	}

	private static HttpsServer bind443() throws IOException, InterruptedException
	{
		long end=System.currentTimeMillis()+120000;
		while(true)
		{
			try
			{
				return HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			}
			catch(BindException e)
			{
				// "Permission denied" will not pass by waiting; "Address already in use" will
				if(!String.valueOf(e.getMessage()).contains("in use") || System.currentTimeMillis()>end)
					throw new BindException("127.0.0.1:443: "+e.getMessage());
				Thread.sleep(200);
			}
		}
	}

	private static SSLContext sslContext() throws Exception
	{
		KeyStore ks=KeyStore.getInstance("PKCS12");
		try(InputStream is=new FileInputStream(KEYSTORE))
		{
			ks.load(is, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx=SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}
}
