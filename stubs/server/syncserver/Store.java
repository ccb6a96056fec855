package syncserver;

// Stand-in for the ERP sync server's database: the server keeps its company data in one SQLite file
// (sqlite-jdbc), laid out as the device database (data/device.sql) plus the ERP tables
// (data/erp.sql), filled at first start from data/sample.sql. It also builds the device database
// for a download and writes query results as the XML the app reads.

import java.io.File;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.sqlite.Function;
import org.sqlite.SQLiteDataSource;

final class Store {
	/** Key of the values the app passes through GM.decrypt3DES. */
	static final byte[] KEY_3DES = "hhc-sync-3des-key-000024".getBytes(StandardCharsets.US_ASCII);
	static final int DB_VERSION = 64;

	final Connection db;

	Store(File file) throws Exception {
		boolean fresh = !file.exists();
		db = open(file);
		if (fresh) {
			try {
				script("device.sql");
				script("erp.sql");
				script("sample.sql");
			} catch (Exception e) {
				db.close();
				Files.delete(file.toPath());
				throw e;
			}
		}
	}

	private static Connection open(File file) throws Exception {
		SQLiteDataSource ds = new SQLiteDataSource();
		ds.setUrl("jdbc:sqlite:" + file.getAbsolutePath());
		Connection c = ds.getConnection();
		Function.create(c, "newid", new Function() {
			@Override protected void xFunc() throws SQLException { result(newId()); }
		});
		Function.create(c, "enc3des", new Function() {
			@Override protected void xFunc() throws SQLException { result(encrypt3DES(value_text(0))); }
		});
		Function.create(c, "pwdhash", new Function() {
			@Override protected void xFunc() throws SQLException { result(pwdHash(value_text(0))); }
		});
		Function.create(c, "eetcert", new Function() {
			@Override protected void xFunc() throws SQLException {
				byte[] b = eetCert();
				if (b == null)
					result();
				else
					result(b);
			}
		});
		return c;
	}

	static String newId() {
		return UUID.randomUUID().toString().toUpperCase();
	}

	static String resource(String name) throws Exception {
		try (InputStream in = Store.class.getResourceAsStream("/syncserver/data/" + name)) {
			if (in == null)
				throw new IllegalStateException("missing data/" + name);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** Runs a data file: statements end with ";" at a line end, "--" lines are comments. */
	void script(String name) throws Exception {
		runScript(db, resource(name));
	}

	private static void runScript(Connection c, String text) throws SQLException {
		StringBuilder sql = new StringBuilder();
		try (Statement st = c.createStatement()) {
			st.execute("BEGIN");
			for (String line : text.split("\n")) {
				if (line.trim().startsWith("--"))
					continue;
				sql.append(line).append('\n');
				if (line.trim().endsWith(";")) {
					st.execute(sql.toString());
					sql.setLength(0);
				}
			}
			st.execute("COMMIT");
		}
	}

	PreparedStatement prepare(String sql, Object... args) throws SQLException {
		PreparedStatement ps = db.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}

	int exec(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args)) {
			return ps.executeUpdate();
		}
	}

	/** First column of the first row, or null. */
	Object value(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			return rs.next() ? rs.getObject(1) : null;
		}
	}

	String text(String sql, Object... args) throws SQLException {
		Object v = value(sql, args);
		return v == null ? "" : v.toString();
	}

	List<Object[]> rows(String sql, Object... args) throws SQLException {
		List<Object[]> l = new ArrayList<>();
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			int n = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				Object[] r = new Object[n];
				for (int i = 0; i < n; i++)
					r[i] = rs.getObject(i + 1);
				l.add(r);
			}
		}
		return l;
	}

	/** A value as the ERP writes it into XML: bit as true/false, dates with 'T', plain decimals. */
	static String format(Object v, String declType) {
		if (v == null)
			return "";
		if ("bit".equalsIgnoreCase(declType))
			return v instanceof Number && ((Number)v).intValue() != 0 ? "true" : "false";
		if (v instanceof Double || v instanceof Float)
			return BigDecimal.valueOf(((Number)v).doubleValue()).stripTrailingZeros().toPlainString();
		String s = v.toString();
		if (s.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"))
			return s.replace(' ', 'T');
		return s;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Each row as an element whose attributes are the columns (NULLs left out). */
	int xmlRows(StringBuilder sb, String element, String sql, Object... args) throws SQLException {
		int n = 0;
		try (PreparedStatement ps = prepare(sql, args); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				sb.append('<').append(element);
				for (int i = 1; i <= md.getColumnCount(); i++) {
					Object v = rs.getObject(i);
					if (v != null)
						sb.append(' ').append(md.getColumnLabel(i)).append("=\"").append(escape(format(v, md.getColumnTypeName(i)))).append('"');
				}
				sb.append("/>\n");
				n++;
			}
		}
		return n;
	}

	/** A query result as .NET DataSet.WriteXml writes it: one Table element a row. */
	String dataSet(String sql) throws SQLException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<NewDataSet>\n");
		try (Statement st = db.createStatement(); ResultSet rs = st.executeQuery(sql)) {
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				sb.append("  <Table>");
				for (int i = 1; i <= md.getColumnCount(); i++) {
					String name = md.getColumnLabel(i);
					Object v = rs.getObject(i);
					if (v == null)
						sb.append('<').append(name).append("/>");
					else
						sb.append('<').append(name).append('>').append(escape(format(v, md.getColumnTypeName(i)))).append("</").append(name).append('>');
				}
				sb.append("</Table>\n");
			}
		}
		return sb.append("</NewDataSet>\n").toString();
	}

	/**
	 * Writes the database a handheld downloads: the device layout, filled from the server's
	 * tables. Documents stay on the server, except packing documents still to be packed; a
	 * stock-take and a menu item assigned to a handheld go only to that handheld. {web} in the
	 * web services' addresses becomes web (null: no address).
	 */
	void exportDevice(File out, String hhc, String web) throws Exception {
		Files.deleteIfExists(out.toPath());
		try (Connection c = open(out)) {
			runScript(c, resource("device.sql"));
			try (Statement st = c.createStatement()) {
				st.execute("PRAGMA user_version = " + DB_VERSION);
			}
		}
		String packing = "(SELECT D.ID FROM Doklad D INNER JOIN ExpediceBaleni E ON E.ID = D.ID WHERE D.TypDokladu = 16 AND D.ID NOT IN (SELECT Doklad FROM DokladBalik))";
		try (Statement st = db.createStatement()) {
			st.execute("ATTACH DATABASE '" + out.getAbsolutePath().replace("'", "''") + "' AS dev");
			boolean done = false;
			try {
				st.execute("BEGIN");
				for (Object[] t : rows("SELECT name FROM dev.sqlite_master WHERE type = 'table'")) {
					String name = (String)t[0];
					String where;
					switch (name) {
						case "Doklad": case "ExpediceBaleni": where = "ID IN " + packing; break;
						case "DokladPolozka": where = "Doklad IN " + packing; break;
						case "Inventura": where = "KodPda = '" + hhc.replace("'", "''") + "'"; break;
						case "Menu": where = "KodPda IS NULL OR KodPda = '" + hhc.replace("'", "''") + "'"; break;
						case "Aktivita": case "DokladBalik": case "DokladBalikDetail": case "DokladPolozkaDPH":
						case "DokladPolozkaDetail": case "DokladPriloha": case "EETUctenka": case "Faktura": case "FakturaPrijata":
						case "Historie": case "HistoriePolozka": case "InventurniDoklad": case "Nabidka": case "Navsteva":
						case "Objednavka": case "Pickup": case "PickupDoklad": case "PickupDokladPolozka": case "PoklDoklad":
						case "Prevodka": case "WghData": continue;
						default: where = "1 = 1";
					}
					StringBuilder cols = new StringBuilder();
					for (Object[] col : rows("SELECT name FROM pragma_table_info(?, 'dev')", name))
						cols.append(cols.length() > 0 ? ", " : "").append(col[0]);
					st.execute(String.format("INSERT INTO dev.%s (%s) SELECT %s FROM main.%s WHERE %s", name, cols, cols, name, where));
				}
				st.execute("UPDATE dev.Doklad SET Uploaded = 0"); // still to be packed on the handheld
				st.execute("UPDATE dev.ExpediceBaleni SET NewOrEdited = 0");
				for (String[] c : new String[][] {{"ServerConfig", "EETUrl"}, {"Artikl", "ObrazekUrl"}, {"CiselnaRadaBaliku", "DruhZasilky1"}})
					exec(String.format("UPDATE dev.%1$s SET %2$s = replace(%2$s, '{web}', ?) WHERE %2$s LIKE '{web}%%'", c[0], c[1]), web);
				st.execute("COMMIT");
				done = true;
			} finally {
				if (!done)
					st.execute("ROLLBACK");
				st.execute("DETACH DATABASE dev");
			}
		}
	}

	static String encrypt3DES(String plain) {
		if (plain == null || plain.isEmpty())
			return "";
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/PKCS5Padding");
			c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY_3DES, "DESede"));
			return Base64.getEncoder().encodeToString(c.doFinal(plain.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A user password as the app checks it: iterations#base64(salt16 + PBKDF2-HMAC-SHA1 20 bytes). */
	static String pwdHash(String pwd) {
		try {
			int iterations = 1000;
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(pwd.toCharArray(), salt, iterations, 160)).getEncoded();
			byte[] all = new byte[36];
			System.arraycopy(salt, 0, all, 0, 16);
			System.arraycopy(hash, 0, all, 16, 20);
			return iterations + "#" + Base64.getEncoder().encodeToString(all);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The EET sale point's certificate: the PKCS#12 store target/web/eet.p12 (password eet123) that
	 * stubs/web/keys.sh makes at build time, issued by the EET stand-in's authority; null without it.
	 */
	static byte[] eetCert() {
		try {
			return Files.readAllBytes(new File("target/web/eet.p12").toPath());
		} catch (Exception e) {
			return null;
		}
	}
}
