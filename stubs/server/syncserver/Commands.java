package syncserver;

// Stand-in for the ERP sync server's custom commands (CustomCommand 33, "Name|arguments") that
// TaskComm sends: login user, document numbers, T-SQL run on the server's tables, stock, picking,
// packing, checks, order fulfilment, mini-audit, documents to pay, printing, carriers; and the
// history file (ConvPC2HHC_Hist 34). Read replies are "zipped XML" of attribute-only elements.

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import syncserver.SyncServer.Refusal;
import syncserver.SyncServer.Reply;

final class Commands {
	private Commands() {}

	static Reply run(SyncServer srv, SyncServer.Session ses, String text) throws Exception {
		Store st = srv.store;
		int p = text.indexOf('|');
		String name = p < 0 ? text : text.substring(0, p), arg = p < 0 ? "" : text.substring(p + 1);
		String[] a = arg.split("\\|", -1);
		switch (name) {
			case "LoginUserID":
				ses.user = arg.isEmpty() ? SyncServer.ZERO_GUID : arg;
				return Reply.ok();
			case "ExportFileName":
				return Reply.ok();
			case "S5CisRada":
				return Reply.ok(docNumber(st, a[0]));
			case "SqlTable":
				return Reply.ok(st.dataSet(tsql(arg)).getBytes("UTF-8"));
			case "SqlExecute":
				sqlExecute(st, arg);
				return Reply.ok();
			case "ZasobaRead":
				return zipped(zasoba(st, a[0], a.length > 1 ? a[1] : ""));
			case "PickRead":
			case "PickOPRead":
				return zipped(pickRead(st, ses.hhc, name.equals("PickOPRead") ? arg : null));
			case "PickSave":
			case "PickOPSave":
				pickSave(st, arg);
				return Reply.ok();
			case "PickBalRead":
				return zipped(pickBalRead(st, ses.hhc, arg));
			case "PickBalCancel":
				st.exec("UPDATE Srv_Pickovani SET Stav = 2, KodPda = NULL WHERE Doklad = ? AND Stav = 3", arg);
				return Reply.ok();
			case "KontrolaRead":
				return zipped(kontrolaRead(st, arg));
			case "VyrizovaniRead":
				return zipped(vyrizovaniRead(st, arg));
			case "MiniInvRead":
				return zipped(miniInvRead(st, a[0], a.length > 1 ? a[1] : ""));
			case "MiniInvSave":
				miniInvSave(st, arg);
				return Reply.ok();
			case "DocKUhrade":
				return zipped(docKUhrade(st, a[0].equals("1"), a.length > 1 ? a[1] : ""));
			case "PrnForm":
				st.exec("INSERT INTO Srv_Tisk (KodPda, Tiskarna, Text) VALUES (?, ?, ?)", ses.hhc, a[0], arg);
				return Reply.ok();
			case "PPLRoute":
			case "MeestCreate":
			case "ZASILKOVNA":
			case "KURYR123":
			case "JAPO":
			case "RABEN":
			case "SPS":
			case "DHLFreightSK":
			case "GLS":
			case "DHLFreightCZFreApi":
				return Reply.ok(Carriers.run(srv, ses.hhc, name, parse(arg)));
			default:
				return Reply.err("Unknown command '" + name + "'");
		}
	}

	private static Reply zipped(String xml) throws Exception {
		return Reply.ok(SyncServer.zipXml("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Data>\n" + xml + "</Data>\n"));
	}

	/** An XML argument: it travels as UTF-16 text, so its declared encoding is ignored. */
	static Element parse(String xml) throws Refusal {
		try {
			Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
			return d.getDocumentElement();
		} catch (Exception e) {
			throw new Refusal("Invalid XML: " + e.getMessage());
		}
	}

	/** Text of the first child element of that name, or null. */
	static String child(Element e, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && n.getNodeName().equalsIgnoreCase(name))
				return n.getTextContent();
		return null;
	}

	static List<Element> children(Element e, String name) {
		List<Element> l = new ArrayList<>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element && (name == null || n.getNodeName().equalsIgnoreCase(name)))
				l.add((Element)n);
		return l;
	}

	static double num(String s) throws Refusal {
		if (s == null || s.trim().isEmpty())
			return 0;
		try {
			return Double.parseDouble(s.trim().replace(',', '.'));
		} catch (NumberFormatException e) {
			throw new Refusal("Not a number: '" + s + "'");
		}
	}

	static String docNumber(Store st, String radaId) throws Exception {
		Object[] r = st.rows("SELECT Prefix, IFNULL(Cislo, 0) + 1, PocetMist FROM Srv_Rada WHERE ID = ?", radaId).stream().findFirst().orElse(null);
		if (r == null)
			throw new Refusal("Unknown number series " + radaId);
		long n = ((Number)r[1]).longValue();
		st.exec("UPDATE Srv_Rada SET Cislo = ? WHERE ID = ?", n, radaId);
		String digits = String.valueOf(n);
		int width = r[2] == null ? 0 : ((Number)r[2]).intValue();
		while (digits.length() < width)
			digits = "0" + digits;
		return n + "|" + (r[0] == null ? "" : r[0]) + digits;
	}

	private static final Pattern TOP = Pattern.compile("(?i)\\bSELECT\\s+TOP\\s+\\(?(\\d+)\\)?\\s+");
	private static final Pattern IF_NOT_EXISTS = Pattern.compile("(?is)^\\s*IF\\s+NOT\\s+EXISTS\\s*\\((.*?)\\)\\s*INSERT\\s+INTO\\s+(\\S+)\\s*\\(([^)]*)\\)\\s*VALUES\\s*\\((.*)\\)\\s*$");

	/** The app's T-SQL (SQL Server dialect) as SQLite runs it. */
	static String tsql(String sql) {
		sql = sql.replaceAll("(?i)\\bdbo\\.", "").replaceAll("(?i)\\bISNULL\\s*\\(", "IFNULL(");
		Matcher m = IF_NOT_EXISTS.matcher(sql);
		if (m.matches())
			sql = String.format("INSERT INTO %s (%s) SELECT %s WHERE NOT EXISTS (%s)", m.group(2), m.group(3), m.group(4), m.group(1));
		m = TOP.matcher(sql);
		if (m.find())
			sql = m.replaceFirst("SELECT ") + " LIMIT " + m.group(1);
		return sql;
	}

	/** Statements separated by ";" and a line end, all or none. */
	static void sqlExecute(Store st, String sql) throws Exception {
		st.exec("BEGIN");
		boolean done = false;
		try {
			for (String s : sql.split(";\\s*\\n"))
				if (!s.trim().isEmpty())
					st.exec(tsql(s));
			st.exec("COMMIT");
			done = true;
		} finally {
			if (!done)
				st.exec("ROLLBACK");
		}
	}

	/** Settings the download replies carry, from the server's ServerConfig. */
	private static String config(Store st, String element, String extra, Object... args) throws Exception {
		StringBuilder sb = new StringBuilder();
		st.xmlRows(sb, element, "SELECT SystemoveHeslo, CASE WHEN AutoZobrazovatObrazky = 1 THEN 'true' ELSE 'false' END AS ZobrazovatObrazky" + extra + " FROM ServerConfig LIMIT 1", args);
		return sb.toString();
	}

	/** Companies, articles and their codes and units that a reply's documents refer to. */
	private static void related(Store st, StringBuilder sb, String firmy, String artikly, Object id) throws Exception {
		st.xmlRows(sb, "Firma", "SELECT * FROM Firma WHERE ID IN (" + firmy + ")", id, id);
		st.xmlRows(sb, "Artikl", "SELECT ID, ObrazekUrl AS ArImageUrl, Nazev, Zkratka20, Zkratka12, Kod, PLU, Katalog, AltNazev, CarovyKod, Jednotka, Hmotnost, TypArtiklu, TypEvidence FROM Artikl WHERE ID IN (" + artikly + ")", id);
		st.xmlRows(sb, "ArtiklIdentifikace", "SELECT ID, Artikl, Kod, MJ FROM ArtiklIdentifikace WHERE Artikl IN (" + artikly + ")", id);
		st.xmlRows(sb, "ArtiklJednotka", "SELECT ID, Artikl, Kod, Mnozstvi, MnozstviVychozi FROM ArtiklJednotka WHERE Artikl IN (" + artikly + ")", id);
	}

	static String zasoba(Store st, String artikl, String sklad) throws Exception {
		StringBuilder sb = new StringBuilder();
		st.xmlRows(sb, "Zasoba", "SELECT ID, Sklad, Artikl, VychoziSkPozice, Skupina, Mnozstvi, Objednano, Rezervovano, VydejDoMinusu FROM Zasoba WHERE Artikl = ? AND Sklad = ?", artikl, sklad);
		st.xmlRows(sb, "ZasobaDetail", "SELECT D.ID, D.Zasoba, D.SkPozice, D.Mnozstvi, D.Serie, D.Exspirace, D.Poznamka FROM ZasobaDetail D INNER JOIN Zasoba Z ON Z.ID = D.Zasoba WHERE Z.Artikl = ? AND Z.Sklad = ?", artikl, sklad);
		return sb.toString();
	}

	/** Reserves the waiting pick jobs (OP mode: the received orders of that user) for this handheld. */
	static String pickRead(Store st, String hhc, String user) throws Exception {
		String which = "((Stav = 0 OR (Stav = 1 AND KodPda = ?)) AND " + (user == null ? "TypDokladu <> 1)" : "TypDokladu = 1 AND (Uzivatel IS NULL OR Uzivatel = ?))");
		Object[] args = user == null ? new Object[] {hhc} : new Object[] {hhc, user};
		if (st.rows("SELECT Vzor FROM Srv_Pickovani WHERE " + which, args).isEmpty())
			throw new Refusal("No documents to pick");
		String pickup = Store.newId();
		Object[] upd = user == null ? new Object[] {hhc, pickup, hhc} : new Object[] {hhc, pickup, hhc, user};
		st.exec("UPDATE Srv_Pickovani SET Stav = 1, KodPda = ?, Pickup = ? WHERE " + which, upd);
		StringBuilder sb = new StringBuilder(config(st, "PickData", ", ? AS ID, 'false' AS ScanQtyOnlyWgh", pickup));
		st.xmlRows(sb, "Doklad", "SELECT V.ID, J.TypDokladu, J.TypCilovehoDokladu, J.Poradi, V.Cislo, V.PrijatyDoklad AS CisloObjednavky, V.DatumVytvoreni,"
				+ " J.CisloBoxu, J.DatumPrirazeniBoxu, IFNULL(V.DodAdrNazev, F.Nazev) AS AdrNazev, IFNULL(V.DodAdrUlice, F.ObchUlice) AS AdrUlice,"
				+ " IFNULL(V.DodAdrMisto, F.ObchMisto) AS AdrMisto, IFNULL(V.DodAdrPsc, F.ObchPsc) AS AdrPsc, V.CenaCelkem, V.Param, ZD.Nazev AS ZpDopravyNazev,"
				+ " V.Poznamka, V.PocetPolozek, V.PocetJednotek, 0 AS PocetJednotekSpec"
				+ " FROM Srv_Pickovani J INNER JOIN Vzor V ON V.ID = J.Vzor LEFT JOIN Firma F ON F.ID = V.Firma LEFT JOIN ZpusobDopravy ZD ON ZD.ID = V.ZpusobDopravy"
				+ " WHERE J.Pickup = ? ORDER BY J.Poradi", pickup);
		String lines = "FROM VzorPolozka VP INNER JOIN Srv_Pickovani J ON J.Vzor = VP.Vzor INNER JOIN Artikl A ON A.ID = VP.Artikl"
				+ " LEFT JOIN Zasoba Z ON Z.Sklad = VP.Sklad AND Z.Artikl = VP.Artikl"
				+ " LEFT JOIN ZasobaDetail ZD ON ZD.ID = (SELECT ID FROM ZasobaDetail WHERE Zasoba = Z.ID ORDER BY Mnozstvi DESC LIMIT 1)"
				+ " LEFT JOIN SkladPozice P ON P.ID = IFNULL(ZD.SkPozice, Z.VychoziSkPozice) WHERE J.Pickup = ? AND VP.Mnozstvi > 0";
		st.xmlRows(sb, "Polozka", "SELECT VP.ID, VP.Vzor AS Doklad, IFNULL(ZD.ID, VP.ID) AS Detail, VP.Poradi, A.ID AS ArtiklID, A.ObrazekUrl AS ArImageUrl,"
				+ " A.Nazev AS ArNazev, A.CarovyKod AS ArCarovyKod, A.Jednotka AS ArJednotka, A.Zkratka12 AS ArZkratka12, A.Zkratka20 AS ArZkratka20,"
				+ " A.Kod AS ArKod, A.Katalog AS ArKatalog, A.TypEvidence, A.TypArtiklu, VP.Sklad AS SkladID, P.Kod AS SkPoziceKod, ZD.Serie, VP.Mnozstvi,"
				+ " 0 AS Tolerance, 'false' AS Special, CASE WHEN A.Jednotka = 'kg' THEN 'true' ELSE 'false' END AS VazenaPolozka, 'false' AS Nezobrazovat, 'true' AS ScanArtikl,"
				+ " CASE WHEN P.ID IS NULL THEN 'false' ELSE 'true' END AS ScanSkPozice, CASE WHEN A.TypEvidence IN (1, 2) THEN 'true' ELSE 'false' END AS ScanSerie,"
				+ " CASE WHEN J.TypDokladu = 1 THEN 'true' ELSE 'false' END AS ScanBox, 'false' AS ScanMnozstvi, VP.NadrazenaPolozka_ID, VP.Poznamka "
				+ lines + " ORDER BY VP.Poradi", pickup);
		st.xmlRows(sb, "ArtiklIdentifikace", "SELECT ID, Artikl, Kod, MJ FROM ArtiklIdentifikace WHERE Artikl IN (SELECT VP.Artikl " + lines + ")", pickup);
		st.xmlRows(sb, "ArtiklJednotka", "SELECT ID, Artikl, Kod, Mnozstvi, MnozstviVychozi FROM ArtiklJednotka WHERE Artikl IN (SELECT VP.Artikl " + lines + ")", pickup);
		return sb.toString();
	}

	/**
	 * A finished pick makes the target document of each picked order (stock issued, order lines
	 * covered) and leaves it in its box for packing; a cancelled pick releases the orders.
	 */
	static void pickSave(Store st, String xml) throws Exception {
		Element data = parse(xml);
		Element pick = children(data, "PickData").stream().findFirst().orElseThrow(() -> new Refusal("PickData missing"));
		String pickup = child(pick, "ID");
		if ("1".equals(child(pick, "Canceled"))) {
			st.exec("UPDATE Srv_Pickovani SET Stav = 0, KodPda = NULL, Pickup = NULL WHERE Pickup = ? AND Stav = 1", pickup);
			return;
		}
		Importer imp = new Importer(st, null, child(pick, "Picker"));
		for (Element doc : children(data, "Doklad")) {
			String vzor = child(doc, "ID");
			Object[] job = st.rows("SELECT TypCilovehoDokladu FROM Srv_Pickovani WHERE Vzor = ? AND Pickup = ? AND Stav = 1", vzor, pickup).stream().findFirst().orElse(null);
			if (job == null)
				throw new Refusal("Document " + child(doc, "Cislo") + " is not reserved for this pick");
			String id = Store.newId();
			st.exec("INSERT INTO Doklad (ID, TypSklPohybu, TypDokladu, Nazev, Cislo, PrijatyDoklad, VykryvaVzor, Vystavil, DatumVytvoreni, DatumDokladu, Firma, DodAdr,"
					+ " DodAdrNazev, DodAdrUlice, DodAdrMisto, DodAdrPsc, DodAdrStat, Stredisko, Zakazka, Cinnost, ZpusobPlatby, ZpusobDopravy, DphStat_ID, KodMeny, Uploaded)"
					+ " SELECT ?, 1, ?, Nazev, 'DL' || Cislo, PrijatyDoklad, ID, ?, datetime('now', 'localtime'), datetime('now', 'localtime'), Firma, DodAdr, DodAdrNazev, DodAdrUlice,"
					+ " DodAdrMisto, DodAdrPsc, DodAdrStat, Stredisko, Zakazka, Cinnost, ZpusobPlatby, ZpusobDopravy, DphStat_ID, KodMeny, 1 FROM Vzor WHERE ID = ?",
					id, job[0], child(pick, "Picker"), vzor);
			int poradi = 0;
			for (Element line : children(doc, "Polozka")) {
				double q = num(child(line, "MnozstviPickup"));
				if (q == 0)
					continue;
				String lineId = Store.newId(), detail = child(line, "Detail");
				if (st.exec("INSERT INTO DokladPolozka (ID, Doklad, Zasoba, Sklad, Artikl, VykryvaPolozku, VzorMnozstvi, Mnozstvi, TypCeny, SazbaDPH, CenaJednotkova, CenaPoSleve,"
						+ " CenaZaklad, CenaDPH, CenaCelkem, Poradi, NadrazenaPolozka_ID, Poznamka)"
						+ " SELECT ?, ?, Z.ID, VP.Sklad, VP.Artikl, VP.ID, VP.Mnozstvi, ?, VP.TypCeny, VP.SazbaDPH, VP.CenaJednotkova, VP.CenaJednotkova,"
						+ " round(? * VP.CenaJednotkova, 2), round(? * VP.CenaJednotkova * IFNULL(S.Sazba, 0) / 100, 2), round(? * VP.CenaJednotkova * (100 + IFNULL(S.Sazba, 0)) / 100, 2),"
						+ " ?, VP.NadrazenaPolozka_ID, VP.Poznamka FROM VzorPolozka VP LEFT JOIN Zasoba Z ON Z.Sklad = VP.Sklad AND Z.Artikl = VP.Artikl"
						+ " LEFT JOIN SazbaDPH S ON S.ID = VP.SazbaDPH WHERE VP.ID = ?", lineId, id, q, q, q, q, ++poradi, child(line, "ID")) == 0)
					// not on the order: packaging added on the handheld, issued from stock at no charge
					st.exec("INSERT INTO DokladPolozka (ID, Doklad, Zasoba, Sklad, Artikl, Mnozstvi, TypCeny, CenaJednotkova, CenaPoSleve, CenaZaklad, CenaDPH, CenaCelkem, Poradi)"
							+ " SELECT ?, ?, Z.ID, ?, A.ID, ?, 0, 0, 0, 0, 0, 0, ? FROM Artikl A LEFT JOIN Zasoba Z ON Z.Sklad = ? AND Z.Artikl = A.ID WHERE A.ID = ?",
							lineId, id, child(line, "SkladID"), q, poradi, child(line, "SkladID"), child(line, "ArtiklID"));
				if (st.value("SELECT ID FROM ZasobaDetail WHERE ID = ?", detail) != null)
					st.exec("INSERT INTO DokladPolozkaDetail (ID, Polozka, ZasDetail, Mnozstvi) VALUES (?, ?, ?, ?)", Store.newId(), lineId, detail, q);
			}
			st.exec("UPDATE Doklad SET PocetPolozek = (SELECT COUNT(*) FROM DokladPolozka WHERE Doklad = ?), PocetJednotek = (SELECT SUM(Mnozstvi) FROM DokladPolozka WHERE Doklad = ?),"
					+ " CenaZaklad = (SELECT SUM(CenaZaklad) FROM DokladPolozka WHERE Doklad = ?), CenaDPH = (SELECT SUM(CenaDPH) FROM DokladPolozka WHERE Doklad = ?),"
					+ " CenaCelkem = (SELECT SUM(CenaCelkem) FROM DokladPolozka WHERE Doklad = ?) WHERE ID = ?", id, id, id, id, id, id);
			imp.stock(id, 1);
			st.exec("UPDATE Srv_Pickovani SET Stav = 2, KodPda = NULL, Doklad = ?, CisloBoxu = ?, DatumPrirazeniBoxu = ? WHERE Vzor = ?",
					id, child(doc, "CisloBoxu"), Importer.date(child(doc, "DatumPrirazeniBoxu")), vzor);
		}
		st.exec("UPDATE Srv_Pickovani SET Stav = 0, KodPda = NULL, Pickup = NULL WHERE Pickup = ? AND Stav = 1", pickup);
	}

	/** The picked document in a box (or of that number), handed out for packing. */
	static String pickBalRead(Store st, String hhc, String box) throws Exception {
		Object id = st.value("SELECT J.Doklad FROM Srv_Pickovani J INNER JOIN Doklad D ON D.ID = J.Doklad WHERE J.Stav IN (2, 3) AND (J.CisloBoxu = ? OR D.Cislo = ?)", box, box);
		if (id == null)
			throw new Refusal("No picked document in box '" + box + "'");
		st.exec("UPDATE Srv_Pickovani SET Stav = 3, KodPda = ? WHERE Doklad = ?", hhc, id);
		StringBuilder sb = new StringBuilder(config(st, "PickBalData", ", CASE WHEN ExpBalTisknoutBaliky = 1 THEN 'true' ELSE 'false' END AS ExpBalTiskBaliky,"
				+ " CASE WHEN ExpBalTisknoutObsah = 1 THEN 'true' ELSE 'false' END AS ExpBalTiskObsah, CASE WHEN EtiketyVSzObj = 1 THEN 'true' ELSE 'false' END AS EtiketyVarSymZobj"));
		related(st, sb, "SELECT Firma FROM Doklad WHERE ID = ? UNION SELECT DodAdr FROM Doklad WHERE ID = ?", "SELECT Artikl FROM DokladPolozka WHERE Doklad = ?", id);
		st.xmlRows(sb, "Doklad", "SELECT D.ID, D.TypSklPohybu, D.TypProdCen, D.TypDokladu, D.Nazev, D.Cislo, D.PrijatyDoklad, D.VariabilniSymbol, D.TextOknoBaleni, D.Vystavil,"
				+ " D.Dodavatel, D.Firma, D.DodAdr, D.DatumVytvoreni, D.DatumDokladu, D.DodAdrNazev, D.DodAdrUlice, D.DodAdrMisto, D.DodAdrPsc, D.DodAdrStat, D.DodAdrOsoba,"
				+ " D.DodAdrTel, D.DodAdrMail, D.ZpusobPlatby, D.ZpusobDopravy, D.DphStat_ID, D.KodMeny, D.PevneCeny, D.Sleva, D.CenaZaklad, D.CenaDPH, D.CenaCelkem,"
				+ " D.Zaokrouhleni, D.PocetPolozek, D.PocetJednotek, D.Poznamka, D.Param, D.XmlInfo, D.CenaCelkem AS ZbyvaKUhrade, D.TypDokladu AS TypZdrojDokladu,"
				+ " J.Vzor AS Baleni, J.CisloBoxu FROM Doklad D INNER JOIN Srv_Pickovani J ON J.Doklad = D.ID WHERE D.ID = ?", id);
		lines(st, sb, id);
		return sb.toString();
	}

	private static void lines(Store st, StringBuilder sb, Object doc) throws Exception {
		st.xmlRows(sb, "Polozka", "SELECT ID, Zasoba, Sklad, Artikl, Stredisko, Zakazka, Cinnost, VykryvaPolozku, KontrolujePolozku, VzorMnozstvi, Mnozstvi, ZadanaMJ,"
				+ " PevnaCena, Sleva, TypCeny, SazbaDPH, PolozkaCeniku, PolozkaCenikuHladina AS PolozkaCenHlad, CenaJednotkova, CenaPoSleve, CenaZaklad, CenaDPH, CenaCelkem,"
				+ " Poradi, DatumDodani, Poznamka, NadrazenaPolozka_ID, VazbaTypVazby, VazbaPocetCelek, VazbaPocetPrvek, VazbaIgnorovatPomer, VazbaPricitatCenu,"
				+ " VazbaZobrazovatNaVystupu, Value10, Value17, ZarukaVzor FROM DokladPolozka WHERE Doklad = ? ORDER BY Poradi", doc);
	}

	/** A check template by its number (or ID), with its lines. */
	static String kontrolaRead(Store st, String number) throws Exception {
		Object id = st.value("SELECT ID FROM VzorKontrola WHERE Cislo = ? OR ID = ?", number, number);
		if (id == null)
			throw new Refusal("Document '" + number + "' not found");
		StringBuilder sb = new StringBuilder(config(st, "KontrolaData", ""));
		related(st, sb, "SELECT Firma FROM VzorKontrola WHERE ID = ? UNION SELECT DodAdr FROM VzorKontrola WHERE ID = ?", "SELECT Artikl FROM VzorKontrolaPolozka WHERE Vzor = ?", id);
		st.xmlRows(sb, "Doklad", "SELECT ID, Nazev, Cislo, VariabilniSymbol, TypDokladu, DatumVytvoreni, Firma, DodAdr, Stredisko, Zakazka, Cinnost, DphStat_ID, KodMeny,"
				+ " CenaZaklad, CenaDPH, CenaCelkem, Koncept, ZpusobProvedeni, Poznamka, CilovySklad AS CilovySkladID FROM VzorKontrola WHERE ID = ?", id);
		st.xmlRows(sb, "Polozka", "SELECT ID, Vzor AS Doklad, Zasoba, Sklad, Artikl, Mnozstvi, TypCeny, SazbaDPH, CenaJednotkova, NadrazenaPolozka_ID, VazbaTypVazby,"
				+ " VazbaPocetCelek, VazbaPocetPrvek, VazbaIgnorovatPomer, VazbaPricitatCenu, VazbaZobrazovatNaVystupu, Poradi, Special, Poznamka"
				+ " FROM VzorKontrolaPolozka WHERE Vzor = ? ORDER BY Poradi", id);
		return sb.toString();
	}

	/** An order to fulfil by its ID (or number), with its lines and their details. */
	static String vyrizovaniRead(Store st, String key) throws Exception {
		Object id = st.value("SELECT ID FROM Vzor WHERE ID = ? OR Cislo = ?", key, key);
		if (id == null)
			throw new Refusal("Order '" + key + "' not found");
		StringBuilder sb = new StringBuilder(config(st, "VyrizovaniData", ""));
		related(st, sb, "SELECT Firma FROM Vzor WHERE ID = ? UNION SELECT DodAdr FROM Vzor WHERE ID = ?", "SELECT Artikl FROM VzorPolozka WHERE Vzor = ?", id);
		st.xmlRows(sb, "Doklad", "SELECT * FROM Vzor WHERE ID = ?", id);
		st.xmlRows(sb, "Polozka", "SELECT * FROM VzorPolozka WHERE Vzor = ? ORDER BY Poradi", id);
		st.xmlRows(sb, "PolozkaDetail", "SELECT ID, Polozka AS VzorPolozka, ZasDetail, Mnozstvi FROM VzorPolozkaDetail WHERE Polozka IN (SELECT ID FROM VzorPolozka WHERE Vzor = ?)", id);
		return sb.toString();
	}

	/** The stock expected on one storage position, to be counted. */
	static String miniInvRead(Store st, String position, String sklad) throws Exception {
		if (st.value("SELECT ID FROM SkladPozice WHERE Kod = ? AND Sklad = ?", position, sklad) == null)
			throw new Refusal("Unknown storage position '" + position + "'");
		StringBuilder sb = new StringBuilder("<MiniInvData SkladovaPozice=\"" + Store.escape(position) + "\"/>\n");
		st.xmlRows(sb, "ZasobaDetail", "SELECT ZD.ID AS ZasobaDetail_ID, Z.ID AS Zasoba_ID, A.ID AS Artikl_ID, A.Kod, A.Katalog, A.Nazev, A.CarovyKod, A.Jednotka,"
				+ " S.Kod AS Sklad, ZD.Serie, ZD.Mnozstvi, 0 AS PickMnozstvi FROM ZasobaDetail ZD INNER JOIN Zasoba Z ON Z.ID = ZD.Zasoba"
				+ " INNER JOIN Artikl A ON A.ID = Z.Artikl INNER JOIN Sklad S ON S.ID = Z.Sklad INNER JOIN SkladPozice P ON P.ID = ZD.SkPozice"
				+ " WHERE P.Kod = ? AND Z.Sklad = ? ORDER BY A.Nazev", position, sklad);
		return sb.toString();
	}

	/** Books the counted differences into the stock. */
	static void miniInvSave(Store st, String xml) throws Exception {
		Element inv = parse(xml);
		if (!inv.getNodeName().equals("MiniInvResult"))
			throw new Refusal("Unexpected element <" + inv.getNodeName() + ">");
		for (Element p : children(inv, "Polozka")) {
			double diff = num(child(p, "MnozstviRozdil"));
			String detail = child(p, "ZasobaDetail_ID"), zasoba = child(p, "Zasoba_ID");
			if (detail == null || detail.equals(SyncServer.ZERO_GUID)) {
				String sklad = child(p, "Sklad_ID"), artikl = child(p, "Artikl_ID");
				Object pos = st.value("SELECT ID FROM SkladPozice WHERE Kod = ? AND Sklad = ?", child(p, "SkPoziceKod"), sklad);
				if (pos == null)
					throw new Refusal("Unknown storage position '" + child(p, "SkPoziceKod") + "'");
				zasoba = Importer.zasoba(st, sklad, artikl, null);
				detail = Store.newId();
				st.exec("INSERT INTO ZasobaDetail (ID, Zasoba, SkPozice, Serie, Exspirace, DatumPrijmu, Mnozstvi) VALUES (?, ?, ?, ?, ?, datetime('now', 'localtime'), 0)",
						detail, zasoba, pos, child(p, "Serie"), Importer.date(child(p, "Exspirace")));
			}
			st.exec("UPDATE ZasobaDetail SET Mnozstvi = IFNULL(Mnozstvi, 0) + ? WHERE ID = ?", diff, detail);
			st.exec("UPDATE Zasoba SET Mnozstvi = IFNULL(Mnozstvi, 0) + ? WHERE ID = ?", diff, zasoba);
		}
	}

	/** A customer's open documents: receivables (for a cash receipt) or payables (for a payout). */
	static String docKUhrade(Store st, boolean receivables, String firma) throws Exception {
		String dph = "(SELECT SUM(X.%s) FROM DokladPolozkaDPH X INNER JOIN SazbaDPH S ON S.ID = X.SazbaDPH WHERE X.Doklad = D.ID AND %s)";
		String first = "S.DruhSazby = 0 AND S.Sazba = (SELECT MAX(Sazba) FROM SazbaDPH WHERE DruhSazby = 0)";
		String second = "S.DruhSazby = 0 AND S.Sazba < (SELECT MAX(Sazba) FROM SazbaDPH WHERE DruhSazby = 0)";
		StringBuilder sb = new StringBuilder();
		st.xmlRows(sb, "Doklad", "SELECT * FROM (SELECT D.ID, D.TypDokladu, D.Nazev, D.Cislo, D.VariabilniSymbol AS VarSym, D.PrijatyDoklad, D.DatumVytvoreni AS DatumVystaveni,"
				+ " IFNULL(F.DatumSplatnosti, FP.DatumSplatnosti) AS DatumSplatnosti, D.CenaCelkem,"
				+ " round(D.CenaCelkem - IFNULL((SELECT SUM(P.CenaCelkem) FROM PoklDoklad P WHERE P.HradiDoklad = D.ID), 0), 2) AS ZbyvaKUhrade,"
				+ String.format(dph, "CenaZaklad", "S.DruhSazby = 2") + " AS DPH0Zaklad, "
				+ String.format(dph, "CenaZaklad", first) + " AS DPH11Zaklad, " + String.format(dph, "CenaDPH", first) + " AS DPH11Dan, "
				+ String.format(dph, "CenaZaklad", second) + " AS DPH12Zaklad, " + String.format(dph, "CenaDPH", second) + " AS DPH12Dan, "
				+ String.format(dph, "CenaZaklad", "S.DruhSazby = 1") + " AS DPH2Zaklad, " + String.format(dph, "CenaDPH", "S.DruhSazby = 1") + " AS DPH2Dan, D.Poznamka"
				+ " FROM Doklad D LEFT JOIN Faktura F ON F.ID = D.ID LEFT JOIN FakturaPrijata FP ON FP.ID = D.ID"
				+ " WHERE D.Firma = ? AND D.TypDokladu IN " + (receivables ? "(2)" : "(13)") + ") WHERE ZbyvaKUhrade > 0 ORDER BY DatumSplatnosti", firma);
		return sb.toString();
	}

	/** A company's document history (ConvPC2HHC_Hist): documents and their lines. */
	static String history(Store st, String firma) throws Exception {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<Historie>\n");
		for (Object[] d : st.rows("SELECT ID FROM Doklad WHERE Firma = ? AND TypDokladu NOT IN (14, 15, 16, 17, 18) ORDER BY DatumVytvoreni DESC LIMIT 50", firma)) {
			st.xmlRows(sb, "Doklad", "SELECT D.ID, D.TypDokladu, D.Cislo, D.DatumVytvoreni, IFNULL(FA.DatumSplatnosti, FP.DatumSplatnosti) AS DatumSplatDod, D.Nazev,"
					+ " U.Nazev AS Vystavil, D.PrijatyDoklad, D.Poznamka, D.Firma, F.Nazev AS FirmaNazev, F.ObchUlice AS FirmaUlice, F.ObchMisto AS FirmaMisto,"
					+ " F.ObchPsc AS FirmaPsc, D.ZpusobPlatby, ZP.Nazev AS ZpPlatbyNazev, D.ZpusobDopravy, ZD.Nazev AS ZpDopravyNazev, D.DphStat_ID,"
					+ " D.Stredisko, ST.Nazev AS StrediskoNazev, D.Zakazka, ZK.Nazev AS ZakazkaNazev, D.Cinnost, CI.Nazev AS CinnostNazev, D.CenaZaklad, D.CenaDPH,"
					+ " D.CenaCelkem, round(D.CenaCelkem - IFNULL((SELECT SUM(P.CenaCelkem) FROM PoklDoklad P WHERE P.HradiDoklad = D.ID), 0), 2) AS ZbyvaKUhrade,"
					+ " D.Sleva, D.KodMeny, D.PocetPolozek FROM Doklad D LEFT JOIN Firma F ON F.ID = D.Firma LEFT JOIN Uzivatel U ON U.ID = D.Vystavil"
					+ " LEFT JOIN Faktura FA ON FA.ID = D.ID LEFT JOIN FakturaPrijata FP ON FP.ID = D.ID LEFT JOIN ZpusobPlatby ZP ON ZP.ID = D.ZpusobPlatby"
					+ " LEFT JOIN ZpusobDopravy ZD ON ZD.ID = D.ZpusobDopravy LEFT JOIN Stredisko ST ON ST.ID = D.Stredisko LEFT JOIN Zakazka ZK ON ZK.ID = D.Zakazka"
					+ " LEFT JOIN Cinnost CI ON CI.ID = D.Cinnost WHERE D.ID = ?", d[0]);
			st.xmlRows(sb, "Polozka", "SELECT P.ID, P.Zasoba, P.Sklad, S.Nazev AS SkladNazev, P.Artikl, A.Nazev AS ArtiklNazev, A.Kod AS ArtiklKod, A.Katalog AS ArtiklKatalog,"
					+ " P.Mnozstvi, P.CenaJednotkova, P.CenaPoSleve, P.CenaZaklad, P.CenaDPH, P.CenaCelkem, P.TypCeny, DS.DruhSazby AS DruhSazbyDPH, P.SazbaDPH, P.Poradi,"
					+ " P.NadrazenaPolozka_ID AS NadrazenaPolozka, P.VazbaTypVazby, P.VazbaPocetCelek, P.VazbaPocetPrvek, P.VazbaIgnorovatPomer, P.VazbaPricitatCenu,"
					+ " P.VazbaZobrazovatNaVystupu FROM DokladPolozka P LEFT JOIN Sklad S ON S.ID = P.Sklad LEFT JOIN Artikl A ON A.ID = P.Artikl"
					+ " LEFT JOIN SazbaDPH DS ON DS.ID = P.SazbaDPH WHERE P.Doklad = ? ORDER BY P.Poradi", d[0]);
		}
		return sb.append("</Historie>\n").toString();
	}
}
