// Stand-in for a network printer reached over raw TCP ("port 9100" printing, PortType IP): it
// listens on a free loopback port and stores every job it receives, one job per connection.
package stubs.devices;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public final class NetPrinter implements Closeable {
	private final ServerSocket server;
	private final List<byte[]> jobs = new ArrayList<>();

	public NetPrinter() throws IOException {
		server = new ServerSocket(0, 10, InetAddress.getLoopbackAddress());
		Thread t = new Thread(this::serve, "NetPrinter");
		t.setDaemon(true);
		t.start();
	}

	public int port() {
		return server.getLocalPort();
	}

	/** Waits up to timeoutMs for job number index (0-based) and returns it, or null. */
	public synchronized byte[] awaitJob(int index, long timeoutMs) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMs;
		while (jobs.size() <= index && System.currentTimeMillis() < end) wait(50);
		return jobs.size() > index ? jobs.get(index) : null;
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
				ByteArrayOutputStream job = new ByteArrayOutputStream();
				in.transferTo(job);
				synchronized (this) {
					jobs.add(job.toByteArray());
					notifyAll();
				}
			} catch (IOException e) {
				// closed, or the sender broke off: the next connection is a new job
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
