package syncserver;

// Stand-in for the desktop ERP sync server the app talks to over TCP (CoCommunication, TaskComm,
// CommCommand, Protocol, FileData, FileFlag, SetupComm). Frames are int32 little-endian code +
// int32 little-endian length + payload, text in UTF-16LE; every request gets exactly one answer.
// Handhelds log in with "<hhcCode>|AND-<serial>", download the device database, upload documents
// for import, and run the custom commands (Commands). Files live in its own folder, one sub-folder
// per handheld. Addresses of the web services in its data start with {web}, which it replaces with
// the web stand-in's base address (setWeb) in the database a handheld downloads. Run by the tests
// in-process, or by itself:
//   java -cp target/test-classes:<sqlite-jdbc.jar> syncserver.SyncServer [port] [folder] [web base]

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class SyncServer {
	static final int AnswerOK = 10, AnswerErr = 11, Login = 20, ConvPC2HHC = 30, CustomCommand = 33,
			ConvPC2HHC_Hist = 34, ConvHHC2PC_File = 35, FileOpen = 100, FileClose = 101, FileRead = 102,
			FileWrite = 103, FileGetLength = 107, FileExists = 111;
	static final String ZERO_GUID = "00000000-0000-0000-0000-000000000000";

	final File dir;
	final Store store;
	private ServerSocket listener;
	private volatile String web;
	private final Set<Socket> open = ConcurrentHashMap.newKeySet();

	public SyncServer(File dir) throws Exception {
		this.dir = dir.getAbsoluteFile();
		this.dir.mkdirs();
		store = new Store(new File(this.dir, "server.db3"));
	}

	/** Listens on the loopback address; port 0 takes a free one. Returns the port. */
	public int start(int port) throws IOException {
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Socket s = listener.accept();
					open.add(s);
					Thread h = new Thread(() -> new Session(s).run(), "syncserver-session");
					h.setDaemon(true);
					h.start();
				} catch (IOException e) {
					// closed by stop()
				}
			}
		}, "syncserver");
		t.setDaemon(true);
		t.start();
		return listener.getLocalPort();
	}

	/** Base address of the web stand-in (e.g. http://127.0.0.1:40123) put in place of {web}; null leaves those addresses empty. */
	public void setWeb(String url) {
		web = url;
	}

	public void stop() {
		try { listener.close(); } catch (Exception ignored) {}
		for (Socket s : open)
			try { s.close(); } catch (Exception ignored) {}
	}

	/** First value of a query on the server's tables. */
	public Object value(String sql, Object... args) throws Exception {
		synchronized (store) {
			return store.value(sql, args);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		SyncServer srv = new SyncServer(new File(args.length > 1 ? args[1] : "target/syncserver"));
		srv.setWeb(args.length > 2 ? args[2] : null);
		System.out.println("sync server on 127.0.0.1:" + srv.start(port) + ", data in " + srv.dir);
		Thread.currentThread().join();
	}

	/** A path the app names ("<hhc>\<file>", backslashes) inside the server's folder. */
	File resolve(String path) throws IOException {
		File f = dir;
		for (String part : path.replace('\\', '/').split("/")) {
			if (part.isEmpty() || part.equals("."))
				continue;
			if (part.equals("..") || part.contains(":"))
				throw new IOException("Invalid path: " + path);
			f = new File(f, part);
		}
		if (f.equals(dir))
			throw new IOException("Invalid path: " + path);
		return f;
	}

	static byte[] utf16(String s) {
		return s.getBytes(StandardCharsets.UTF_16LE);
	}

	/** A "zipped XML" reply: a ZIP archive whose first entry is the XML in UTF-8. */
	static byte[] zipXml(String xml) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(b)) {
			z.putNextEntry(new ZipEntry("data.xml"));
			z.write(xml.getBytes(StandardCharsets.UTF_8));
			z.closeEntry();
		}
		return b.toByteArray();
	}

	/** One answer frame. */
	static final class Reply {
		final int code;
		final byte[] data;

		Reply(int code, byte[] data) { this.code = code; this.data = data; }

		static Reply ok() { return new Reply(AnswerOK, new byte[0]); }
		static Reply ok(String text) { return new Reply(AnswerOK, utf16(text)); }
		static Reply ok(byte[] data) { return new Reply(AnswerOK, data); }
		static Reply err(String message) { return new Reply(AnswerErr, utf16(message)); }
	}

	/** A refusal whose message goes back to the handheld. */
	static final class Refusal extends Exception {
		Refusal(String message) { super(message); }
	}

	/** One connection: its login, its open file. */
	final class Session {
		final Socket socket;
		String hhc, user = ZERO_GUID;
		private RandomAccessFile file;

		Session(Socket socket) { this.socket = socket; }

		void run() {
			try (Socket s = socket) {
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				while (true) {
					int code, len;
					try {
						code = Integer.reverseBytes(in.readInt());
						len = Integer.reverseBytes(in.readInt());
					} catch (EOFException eof) {
						break;
					}
					if (len < 0)
						break;
					byte[] data = new byte[len];
					in.readFully(data);
					Reply r;
					try {
						r = handle(code, data);
					} catch (Refusal e) {
						r = Reply.err(e.getMessage());
					} catch (Exception e) {
						r = Reply.err(e.getClass().getSimpleName() + ": " + e.getMessage());
					}
					out.writeInt(Integer.reverseBytes(r.code));
					out.writeInt(Integer.reverseBytes(r.data.length));
					out.write(r.data);
					out.flush();
				}
			} catch (IOException e) {
				// the handheld went away
			} finally {
				closeFile();
				open.remove(socket);
			}
		}

		Reply handle(int code, byte[] data) throws Exception {
			String text = new String(data, StandardCharsets.UTF_16LE);
			if (code == Login)
				return login(text);
			if (hhc == null) {
				// printPDF talks to the server without logging in: the text is a print job
				if (code == CustomCommand) {
					synchronized (store) {
						store.exec("INSERT INTO Srv_Tisk (Tiskarna, Text) VALUES (?, ?)", "PDF", text);
					}
					return Reply.ok();
				}
				return Reply.err("Not logged in");
			}
			switch (code) {
				case ConvPC2HHC: {
					File hd = resolve(hhc), db = new File(hd, "MobileS5A_Data.db3");
					hd.mkdirs();
					synchronized (store) {
						store.exportDevice(db, hhc, web);
					}
					try (OutputStream z = new GZIPOutputStream(new FileOutputStream(new File(hd, "MobileS5A_Data.zip")))) {
						Files.copy(db.toPath(), z);
					}
					Files.delete(db.toPath());
					return Reply.ok();
				}
				case ConvPC2HHC_Hist: {
					File hd = resolve(hhc);
					hd.mkdirs();
					String xml;
					synchronized (store) {
						xml = Commands.history(store, text);
					}
					Files.write(new File(hd, "MobileS5A_Hist.zip").toPath(), zipXml(xml));
					return Reply.ok();
				}
				case ConvHHC2PC_File: {
					File f = resolve(hhc + "\\" + text);
					if (!f.isFile())
						throw new Refusal("File not found: " + text);
					synchronized (store) {
						new Importer(store, hhc, user).run(f);
					}
					return Reply.ok();
				}
				case CustomCommand:
					synchronized (store) {
						return Commands.run(SyncServer.this, this, text);
					}
				case FileOpen:
					return openFile(data);
				case FileClose:
					closeFile();
					return Reply.ok();
				case FileRead: {
					if (file == null)
						throw new Refusal("No file open");
					int n = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).getInt();
					byte[] b = new byte[(int)Math.max(0, Math.min(n, file.length() - file.getFilePointer()))];
					file.readFully(b);
					return Reply.ok(b);
				}
				case FileWrite:
					if (file == null)
						throw new Refusal("No file open");
					file.write(data);
					return Reply.ok();
				case FileGetLength:
					if (file == null)
						throw new Refusal("No file open");
					return Reply.ok(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(file.length()).array());
				case FileExists:
					return resolve(text).exists() ? Reply.ok() : Reply.err("File not found: " + text);
				default:
					return Reply.err("Unsupported command " + code);
			}
		}

		private Reply login(String text) throws Exception {
			int p = text.indexOf('|');
			String code = p < 0 ? text : text.substring(0, p), serial = p < 0 ? "" : text.substring(p + 1);
			synchronized (store) {
				List<Object[]> r = store.rows("SELECT Serial FROM Srv_Hhc WHERE Kod = ?", code);
				if (code.isEmpty() || r.isEmpty())
					return Reply.err("Unknown handheld number '" + code + "'");
				String bound = (String)r.get(0)[0];
				if (bound == null || bound.isEmpty())
					store.exec("UPDATE Srv_Hhc SET Serial = ? WHERE Kod = ?", serial, code);
				else if (!bound.equals(serial))
					return Reply.err("Handheld number '" + code + "' belongs to another device");
			}
			hhc = code;
			return Reply.ok();
		}

		private Reply openFile(byte[] data) throws Exception {
			ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
			int mode = bb.getInt(), access = bb.getInt();
			String path = new String(data, 8, data.length - 8, StandardCharsets.UTF_16LE);
			File f = resolve(path);
			closeFile();
			boolean exists = f.isFile();
			if (!exists && (mode == 3 || mode == 5))
				throw new Refusal("File not found: " + path);
			if (exists && mode == 1)
				throw new Refusal("File exists: " + path);
			if ((access & 2) != 0)
				f.getParentFile().mkdirs();
			file = new RandomAccessFile(f, (access & 2) != 0 ? "rw" : "r");
			if (mode == 2 || mode == 5)
				file.setLength(0);
			if (mode == 6)
				file.seek(file.length());
			return Reply.ok();
		}

		private void closeFile() {
			if (file != null)
				try { file.close(); } catch (IOException ignored) {}
			file = null;
		}
	}
}
