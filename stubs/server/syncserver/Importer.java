package syncserver;

// Stand-in for the ERP sync server's import of the handheld's upload (ConvHHC2PC_File 35): the
// MoneyData XML (windows-1250) of TaskComm's doUpload/uploadDoc goes into the server's tables -
// number series counters, companies and their people, articles and codes, stock defaults, cash
// documents (and the cash balance), documents (lines, details, VAT, packages; stock moved, orders
// covered, checks done) and activities (Adresar_Aktivita). A document sent again replaces the
// earlier copy.

import java.io.File;
import java.text.Normalizer;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import syncserver.SyncServer.Refusal;

final class Importer {
	private static final String GUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

	private final Store st;
	private final String hhc, user;
	private final Map<String, Map<String, String>> types = new HashMap<>();

	Importer(Store st, String hhc, String user) {
		this.st = st;
		this.hhc = hhc;
		this.user = user;
	}

	void run(File file) throws Exception {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
		} catch (Exception e) {
			throw new Refusal("The import file is not valid XML: " + e.getMessage());
		}
		if (!root.getNodeName().equals("MoneyData"))
			throw new Refusal("The import file has <" + root.getNodeName() + "> instead of <MoneyData>");
		st.exec("BEGIN");
		boolean done = false;
		try {
			for (Element e : Commands.children(root, null)) {
				switch (e.getNodeName()) {
					case "ServerConfig": break;
					case "CiselnaRada": ciselnaRada(e); break;
					case "Firma": firma(e); break;
					case "Artikl": artikl(e); break;
					case "Zasoba": zasoba(e); break;
					case "PoklDoklad": poklDoklad(e); break;
					case "Doklad": doklad(e); break;
					case "Aktivita": aktivita(e); break;
					default: throw new Refusal("Unexpected element <" + e.getNodeName() + "> in " + file.getName());
				}
			}
			st.exec("INSERT INTO Srv_Import (KodPda, Uzivatel, Soubor) VALUES (?, ?, ?)", hhc, user, file.getName());
			st.exec("COMMIT");
			done = true;
		} finally {
			if (!done)
				st.exec("ROLLBACK");
		}
	}

	/** Declared column types of a table, by lower-case name. */
	private Map<String, String> columns(String table) throws Exception {
		Map<String, String> m = types.get(table);
		if (m == null) {
			m = new LinkedHashMap<>();
			for (Object[] r : st.rows("SELECT name, type FROM pragma_table_info(?)", table))
				m.put(((String)r[0]).toLowerCase(), ((String)r[0]) + " " + r[1]);
			types.put(table, m);
		}
		return m;
	}

	/** The element's plain children that are columns of the table, as column = value. */
	private Map<String, Object> values(String table, Element e) throws Exception {
		Map<String, String> cols = columns(table);
		Map<String, Object> v = new LinkedHashMap<>();
		for (Element c : Commands.children(e, null)) {
			String col = cols.get(c.getNodeName().toLowerCase());
			if (col == null || !Commands.children(c, null).isEmpty())
				continue;
			String[] nt = col.split(" ");
			v.put(nt[0], convert(c.getTextContent(), nt.length > 1 ? nt[1] : "", c.getNodeName()));
		}
		return v;
	}

	private static Object convert(String s, String type, String field) throws Refusal {
		if (s == null || s.trim().isEmpty())
			return null;
		s = s.trim();
		switch (type.toLowerCase()) {
			case "datetime": return date(s);
			case "int": case "bit":
				try { return Math.round(Commands.num(s)); } catch (Refusal r) { throw new Refusal("Not a number in <" + field + ">: '" + s + "'"); }
			case "real":
				try { return Commands.num(s); } catch (Refusal r) { throw new Refusal("Not a number in <" + field + ">: '" + s + "'"); }
			default: return s;
		}
	}

	/** A date the app writes ("yyyy-MM-dd", optionally with a time) as the database keeps it. */
	static String date(String s) throws Refusal {
		if (s == null || s.trim().isEmpty())
			return null;
		String d = s.trim().replace('T', ' ');
		if (!d.matches("\\d{4}-\\d\\d-\\d\\d( \\d\\d:\\d\\d(:\\d\\d)?)?.*"))
			throw new Refusal("Not a date: '" + s + "'");
		if (d.length() == 10)
			return d + " 00:00:00";
		if (d.length() == 16)
			return d + ":00";
		return d.substring(0, 19);
	}

	private static String id(Element e, String what) throws Refusal {
		String id = Commands.child(e, "ID");
		if (id == null || !id.trim().matches(GUID))
			throw new Refusal(what + " without a valid ID");
		return id.trim();
	}

	/** The EET receipt of a sale, kept as the handheld sent it; its ID, or null. */
	private String eet(Element e) throws Exception {
		for (Element u : Commands.children(e, "EETUctenka")) {
			String id = id(u, "EETUctenka");
			upsert("EETUctenka", id, values("EETUctenka", u));
			return id;
		}
		return null;
	}

	private static String childId(Element e, String name) {
		for (Element c : Commands.children(e, name))
			return Commands.child(c, "ID");
		return null;
	}

	private void upsert(String table, String id, Map<String, Object> v) throws Exception {
		v.remove("ID");
		if (st.value("SELECT 1 FROM " + table + " WHERE ID = ?", id) == null) {
			v.put("ID", id);
			st.exec(String.format("INSERT INTO %s (%s) VALUES (%s)", table, String.join(", ", v.keySet()),
					String.join(", ", java.util.Collections.nCopies(v.size(), "?"))), v.values().toArray());
		} else if (!v.isEmpty()) {
			StringBuilder set = new StringBuilder();
			for (String k : v.keySet())
				set.append(set.length() > 0 ? ", " : "").append(k).append(" = ?");
			v.put("ID", id);
			st.exec(String.format("UPDATE %s SET %s WHERE ID = ?", table, set), v.values().toArray());
		}
	}

	private static String plain(Object s) {
		return s == null ? null : Normalizer.normalize(s.toString(), Normalizer.Form.NFD).replaceAll("\\p{M}", "");
	}

	private void ciselnaRada(Element e) throws Exception {
		String id = id(e, "CiselnaRada");
		Map<String, Object> v = values("CiselnaRada", e);
		Object old = st.value("SELECT Cislo FROM CiselnaRada WHERE ID = ?", id);
		if (old != null && v.get("Cislo") != null && ((Number)old).longValue() > ((Number)v.get("Cislo")).longValue())
			v.remove("Cislo");
		upsert("CiselnaRada", id, v);
	}

	private void firma(Element e) throws Exception {
		String id = id(e, "Firma");
		Map<String, Object> v = values("Firma", e);
		if (v.containsKey("ObchNazev"))
			v.put("ObchNazevDiacr", plain(v.get("ObchNazev")));
		if (v.containsKey("ProvNazev"))
			v.put("ProvNazevDiacr", plain(v.get("ProvNazev")));
		v.put("NewOrEdited", 0);
		upsert("Firma", id, v);
		for (Element o : Commands.children(e, "Osoba")) {
			String oid = id(o, "Osoba");
			if ("1".equals(Commands.child(o, "Deleted"))) {
				st.exec("DELETE FROM FirmaOsoba WHERE ID = ?", oid);
				continue;
			}
			Map<String, Object> ov = values("FirmaOsoba", o);
			ov.put("Firma", id);
			ov.put("NewOrEdited", 0);
			upsert("FirmaOsoba", oid, ov);
		}
	}

	private void artikl(Element e) throws Exception {
		String id = id(e, "Artikl");
		Map<String, Object> v = values("Artikl", e);
		v.put("NadrazenyArtikl_ID", Commands.child(e, "NadrazenyArtikl"));
		v.put("NazevDiacr", plain(v.get("Nazev")));
		v.put("NewOrEdited", 0);
		upsert("Artikl", id, v);
		for (Element b : Commands.children(e, "ArtiklIdentifikace")) {
			Map<String, Object> bv = values("ArtiklIdentifikace", b);
			bv.put("Artikl", id);
			bv.put("NewOrEdited", 0);
			upsert("ArtiklIdentifikace", id(b, "ArtiklIdentifikace"), bv);
		}
	}

	private void zasoba(Element e) throws Exception {
		String id = id(e, "Zasoba");
		if (st.value("SELECT 1 FROM Zasoba WHERE ID = ?", id) == null)
			st.exec("INSERT INTO Zasoba (ID, Sklad, Artikl, Mnozstvi, NewOrEdited) VALUES (?, ?, ?, 0, 0)", id, Commands.child(e, "Sklad"), Commands.child(e, "Artikl"));
		st.exec("UPDATE Zasoba SET VychoziSkPozice = ? WHERE ID = ?", Commands.child(e, "VychoziSkPozice"), id);
	}

	private void poklDoklad(Element e) throws Exception {
		Map<String, Object> v = values("PoklDoklad", e);
		v.put("EETUctenka", eet(e));
		v.put("Uploaded", 1);
		String id = id(e, "PoklDoklad");
		cash("PoklDoklad", id, -1);
		upsert("PoklDoklad", id, v);
		cash("PoklDoklad", id, 1);
	}

	/**
	 * Moves the ERP's cash balance (ServerConfig.VychoziStavPokladny, which a download hands out)
	 * by a cash document (sign 1) or takes it back (-1): cash sales 11 and receipts 9 in, payouts 10 out.
	 */
	private void cash(String table, String id, int sign) throws Exception {
		st.exec("UPDATE ServerConfig SET VychoziStavPokladny = round(VychoziStavPokladny + ? * IFNULL((SELECT SUM(CASE TypDokladu WHEN 10 THEN -CenaCelkem"
				+ " ELSE CenaCelkem END) FROM " + table + " WHERE ID = ? AND TypDokladu IN (9, 10, 11)), 0), 2)", sign, id);
	}

	private void aktivita(Element e) throws Exception {
		String[][] map = {{"Firma", "Firma_ID"}, {"Typ", "Typ_ID"}, {"Stredisko", "Stredisko_ID"}, {"Zakazka", "Zakazka_ID"}, {"Cinnost", "Cinnost_ID"},
				{"Vystavil", "Uzivatel_ID"}, {"Prideleno_ID", "Prideleno_ID"}, {"TypNazev", "Popis"}, {"Poznamka", "Poznamka"}, {"DatumZacatek", "DatumACasZahajeni"},
				{"DatumKonec", "DatumACasUkonceni"}, {"PlanDatumZacatek", "PlanovaneZahajeni"}, {"PlanDatumKonec", "PlanovaneUkonceni"},
				{"TerminSplneni", "Termin"}, {"Splneno", "Splneno"}};
		Map<String, String> cols = columns("Adresar_Aktivita");
		Map<String, Object> v = new LinkedHashMap<>();
		for (String[] m : map)
			v.put(m[1], convert(Commands.child(e, m[0]), cols.get(m[1].toLowerCase()).split(" ")[1], m[0]));
		v.put("Deleted", 0);
		upsert("Adresar_Aktivita", id(e, "Aktivita"), v);
	}

	private void doklad(Element e) throws Exception {
		String id = id(e, "Doklad");
		Map<String, Object> v = values("Doklad", e);
		Object typ = v.get("TypDokladu");
		if (typ == null)
			throw new Refusal("Doklad " + v.get("Cislo") + " without TypDokladu");
		int typDokladu = ((Number)typ).intValue();
		for (String f : new String[] {"OFirma", "ODodAdr"})
			for (Element c : Commands.children(e, f))
				firma(c);
		v.put("Firma", childId(e, "OFirma"));
		v.put("DodAdr", childId(e, "ODodAdr"));
		v.put("CelkovaHmotnostBaliku", convert(Commands.child(e, "CelkHmotnostBaliku"), "real", "CelkHmotnostBaliku"));
		v.put("EETUctenka", eet(e));
		for (Element vz : Commands.children(e, "Vzor"))
			v.put("VykryvaVzor", Commands.child(vz, "ArrID"));
		String kontrola = childId(e, "VzorKontrola");
		v.put("KontrolujeVzor", kontrola);
		v.put("Uploaded", 1);
		boolean known = st.value("SELECT 1 FROM Doklad WHERE ID = ?", id) != null;
		if (typDokladu == 16) {
			// a packing result: the packages of a document the server handed out, or a new one
			if (known) {
				v.keySet().retainAll(java.util.Arrays.asList("CelkovaHmotnostBaliku", "XmlInfo", "Poznamka", "PocetJednotek"));
			}
			upsert("Doklad", id, v);
			Map<String, Object> ev = new LinkedHashMap<>();
			ev.put("NewOrEdited", 0);
			ev.put("ZbyvaKUhrade", convert(Commands.child(e, "ZbyvaKUhrade"), "real", "ZbyvaKUhrade"));
			ev.put("TypZdrojDokladu", convert(Commands.child(e, "TypZdrojDokladu"), "int", "TypZdrojDokladu"));
			ev.put("BaleniID", Commands.child(e, "Baleni"));
			ev.put("CisloBoxu", Commands.child(e, "CisloBoxu"));
			upsert("ExpediceBaleni", id, ev);
			st.exec("UPDATE Srv_Pickovani SET Stav = 4 WHERE Doklad = ?", id);
		} else {
			if (known) {
				stock(id, -1);
				cash("Doklad", id, -1);
				st.exec("DELETE FROM DokladPolozkaDetail WHERE Polozka IN (SELECT ID FROM DokladPolozka WHERE Doklad = ?)", id);
				st.exec("DELETE FROM DokladPolozka WHERE Doklad = ?", id);
				st.exec("DELETE FROM DokladPolozkaDPH WHERE Doklad = ?", id);
			}
			upsert("Doklad", id, v);
			side(e, id, typDokladu);
			for (Element d : Commands.children(e, "PolozkaDPH")) {
				Map<String, Object> dv = values("DokladPolozkaDPH", d);
				dv.put("Doklad", id);
				dv.put("SazbaDPH", childId(d, "SazbaDPH"));
				upsert("DokladPolozkaDPH", id(d, "PolozkaDPH"), dv);
			}
			for (Element p : Commands.children(e, "Polozka"))
				polozka(p, id);
			stock(id, 1);
			cash("Doklad", id, 1);
			if (kontrola != null) {
				// the check is done: its template is not handed out again
				st.exec("DELETE FROM VzorKontrolaPolozkaDetail WHERE Polozka IN (SELECT ID FROM VzorKontrolaPolozka WHERE Vzor = ?)", kontrola);
				st.exec("DELETE FROM VzorKontrolaPolozka WHERE Vzor = ?", kontrola);
				st.exec("DELETE FROM VzorKontrola WHERE ID = ?", kontrola);
			}
		}
		st.exec("DELETE FROM DokladBalikDetail WHERE Balik IN (SELECT ID FROM DokladBalik WHERE Doklad = ?)", id);
		st.exec("DELETE FROM DokladBalik WHERE Doklad = ?", id);
		for (Element b : Commands.children(e, "Balik")) {
			String bid = id(b, "Balik");
			st.exec("INSERT INTO DokladBalik (ID, Doklad, Cislo, Rada, SSCC, XmlExData) VALUES (?, ?, ?, ?, ?, ?)", bid, id, Commands.child(b, "Cislo"),
					childId(b, "CisRadaBaliku"), Commands.child(b, "SSCC"), Commands.child(b, "XmlExData"));
			for (Element d : Commands.children(b, "Detail"))
				st.exec("INSERT INTO DokladBalikDetail (ID, Balik, Polozka, Artikl, Mnozstvi) VALUES (?, ?, ?, ?, ?)", id(d, "Detail"), bid,
						Commands.child(d, "PolozkaDokladuID"), Commands.child(d, "ArtiklID"), Commands.num(Commands.child(d, "Mnozstvi")));
		}
		String podpis = Commands.child(e, "PodpisImg");
		st.exec("DELETE FROM DokladPriloha WHERE Doklad = ? AND Typ = 1", id);
		if (podpis != null && !podpis.trim().isEmpty())
			st.exec("INSERT INTO DokladPriloha (ID, Doklad, Typ, Popis, Data) VALUES (?, ?, 1, ?, ?)", Store.newId(), id, Commands.child(e, "PodpisDescr"),
					Base64.getMimeDecoder().decode(podpis.trim()));
	}

	/** The type's own table: due date, validity, target stock, stock-take. */
	private void side(Element e, String id, int typ) throws Exception {
		for (String t : new String[] {"Objednavka", "Faktura", "FakturaPrijata", "Prevodka", "InventurniDoklad", "Nabidka"})
			st.exec("DELETE FROM " + t + " WHERE ID = ?", id);
		String splat = date(Commands.child(e, "datumSplatDod"));
		switch (typ) {
			case 1: case 20: st.exec("INSERT INTO Objednavka (ID, DatumObjednani) VALUES (?, ?)", id, date(Commands.child(e, "DatumDokladu"))); break;
			case 2: case 3: st.exec("INSERT INTO Faktura (ID, Dobropis, DatumSplatnosti) VALUES (?, ?, ?)", id, typ == 3 ? 1 : 0, splat); break;
			case 13: st.exec("INSERT INTO FakturaPrijata (ID, DatumSplatnosti) VALUES (?, ?)", id, splat); break;
			case 8: st.exec("INSERT INTO Prevodka (ID, CilovySklad) VALUES (?, ?)", id, Commands.child(e, "cilovySkladID")); break;
			case 12: st.exec("INSERT INTO InventurniDoklad (ID, Inventura, Sklad) VALUES (?, ?, (SELECT Sklad FROM Inventura WHERE ID = ?))", id,
					Commands.child(e, "inventuraID"), Commands.child(e, "inventuraID")); break;
			case 21: case 22: st.exec("INSERT INTO Nabidka (ID, DatumPlatnostOd, DatumPlatnostDo) VALUES (?, ?, ?)", id,
					date(Commands.child(e, "datumPlatnostOd")), date(Commands.child(e, "datumPlatnostDo"))); break;
			default:
		}
	}

	private void polozka(Element p, String doklad) throws Exception {
		String id = id(p, "Polozka");
		Map<String, Object> v = values("DokladPolozka", p);
		v.put("Doklad", doklad);
		v.put("Artikl", childId(p, "Artikl"));
		v.put("SazbaDPH", childId(p, "SazbaDPH"));
		v.put("PolozkaCenikuHladina", Commands.child(p, "PolozkaCenHlad"));
		for (Element a : Commands.children(p, "Artikl"))
			if (st.value("SELECT 1 FROM Artikl WHERE ID = ?", id(a, "Artikl")) == null)
				artikl(a);
		upsert("DokladPolozka", id, v);
		for (Element d : Commands.children(p, "Detail")) {
			Map<String, Object> dv = values("DokladPolozkaDetail", d);
			dv.put("Polozka", id);
			upsert("DokladPolozkaDetail", id(d, "Detail"), dv);
			// a serial number, batch or position new on the handheld becomes a stock detail
			detail(Commands.child(d, "ZasDetail"), (String)v.get("Sklad"), (String)v.get("Artikl"), Commands.child(d, "ZDPos"),
					Commands.child(d, "ZDSerie"), Commands.child(d, "ZDExspirace"));
		}
	}

	private void detail(String id, String sklad, String artikl, String pos, String serie, String expirace) throws Exception {
		if (id == null || !id.matches(GUID) || sklad == null || artikl == null || st.value("SELECT 1 FROM ZasobaDetail WHERE ID = ?", id) != null)
			return;
		st.exec("INSERT INTO ZasobaDetail (ID, Zasoba, SkPozice, Serie, Exspirace, DatumPrijmu, Mnozstvi) VALUES (?, ?, ?, ?, ?, datetime('now', 'localtime'), 0)",
				id, zasoba(st, sklad, artikl, null), pos, serie, date(expirace));
	}

	/** The stock row of an article in a warehouse, made when missing. */
	static String zasoba(Store st, String sklad, String artikl, String id) throws Exception {
		Object z = st.value("SELECT ID FROM Zasoba WHERE Sklad = ? AND Artikl = ?", sklad, artikl);
		if (z != null)
			return (String)z;
		String nid = id != null && st.value("SELECT 1 FROM Zasoba WHERE ID = ?", id) == null ? id : Store.newId();
		st.exec("INSERT INTO Zasoba (ID, Sklad, Artikl, Mnozstvi, Objednano, Rezervovano, VydejDoMinusu, NewOrEdited) VALUES (?, ?, ?, 0, 0, 0, 0, 0)", nid, sklad, artikl);
		return nid;
	}

	/**
	 * Moves the stock of a document's lines (sign 1) or takes the movement back (-1): issue,
	 * receipt, transfer to the target warehouse; and covers (or uncovers) the order lines.
	 */
	void stock(String doklad, int sign) throws Exception {
		Object[] hdr = st.rows("SELECT D.TypSklPohybu, P.CilovySklad FROM Doklad D LEFT JOIN Prevodka P ON P.ID = D.ID WHERE D.ID = ?", doklad).get(0);
		int typ = hdr[0] == null ? 0 : ((Number)hdr[0]).intValue();
		List<Object[]> lines = st.rows("SELECT ID, Sklad, Artikl, IFNULL(Mnozstvi, 0), VykryvaPolozku, Zasoba FROM DokladPolozka WHERE Doklad = ? AND Artikl IS NOT NULL", doklad);
		for (Object[] l : lines) {
			double q = ((Number)l[3]).doubleValue() * sign;
			if (l[1] != null && (typ == 1 || typ == 2 || typ == 3))
				move((String)l[0], (String)l[1], (String)l[2], (String)l[5], typ == 2 ? q : -q, "ZasDetail");
			if (typ == 3 && hdr[1] != null)
				move((String)l[0], (String)hdr[1], (String)l[2], null, q, "ZasDetail2");
			if (l[4] != null)
				st.exec("UPDATE VzorPolozka SET Mnozstvi = IFNULL(Mnozstvi, 0) - ? WHERE ID = ?", q, l[4]);
		}
		for (Object[] vz : st.rows("SELECT DISTINCT VP.Vzor, V.TypVzoru FROM DokladPolozka P INNER JOIN VzorPolozka VP ON VP.ID = P.VykryvaPolozku"
				+ " INNER JOIN Vzor V ON V.ID = VP.Vzor WHERE P.Doklad = ?", doklad)) {
			st.exec("UPDATE Vzor SET PocetPolozekProVykryti = (SELECT COUNT(*) FROM VzorPolozka WHERE Vzor = ? AND Mnozstvi > 0) WHERE ID = ?", vz[0], vz[0]);
			st.exec("UPDATE " + (Integer.valueOf(1).equals(vz[1]) ? "Objednavky_ObjednavkaPrijata" : "Objednavky_ObjednavkaVydana")
					+ " SET PriznakVyrizeno = (SELECT PocetPolozekProVykryti = 0 FROM Vzor WHERE ID = ?) WHERE ID = ?", vz[0], vz[0]);
		}
	}

	private void move(String line, String sklad, String artikl, String zasobaId, double q, String detailColumn) throws Exception {
		String z = zasoba(st, sklad, artikl, zasobaId);
		st.exec("UPDATE Zasoba SET Mnozstvi = IFNULL(Mnozstvi, 0) + ? WHERE ID = ?", q, z);
		double sign = Math.signum(q);
		for (Object[] d : st.rows("SELECT " + detailColumn + ", IFNULL(Mnozstvi, 0) FROM DokladPolozkaDetail WHERE Polozka = ? AND " + detailColumn + " IS NOT NULL", line))
			st.exec("UPDATE ZasobaDetail SET Mnozstvi = IFNULL(Mnozstvi, 0) + ? WHERE ID = ?", sign * ((Number)d[1]).doubleValue(), d[0]);
	}
}
