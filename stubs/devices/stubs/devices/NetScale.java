// Stand-in for a network weighing terminal: it answers each <RM1> (running) and <RN1> (final)
// request with a 66-character reading that carries the weight set by the test or the start, the
// terminal ident at 18..21, the gross weight at 23..30 and the terminal number at 52..54.
package stubs.devices;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

public final class NetScale implements Closeable {
	private final ServerSocket server;
	private volatile double weight;

	public NetScale(double weight) throws IOException {
		this.weight = weight;
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "NetScale");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	public void setWeight(double weight) {
		this.weight = weight;
	}

	/** The reading: "<" + status, ident, gross weight in kg with 3 decimals, terminal, CR LF. */
	private byte[] reading(boolean last) {
		char[] r = new char[66];
		Arrays.fill(r, ' ');
		put(r, 0, last ? "<RN1" : "<RM1");
		put(r, 5, "G");
		put(r, 18, "0001");
		put(r, 23, String.format(Locale.ROOT, "%8.3f", weight));
		put(r, 32, "kg");
		put(r, 52, "001");
		put(r, 63, ">\r\n");
		return new String(r).getBytes(StandardCharsets.US_ASCII);
	}

	private static void put(char[] r, int at, String s) {
		s.getChars(0, s.length(), r, at);
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept(); InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
				byte[] req = new byte[5];
				while (in.readNBytes(req, 0, 5) == 5) {
					out.write(reading(req[2] == 'N'));
					out.flush();
				}
			} catch (IOException e) {
				// the terminal closes when the app disconnects
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
