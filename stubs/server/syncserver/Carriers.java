package syncserver;

// Stand-in for the ERP sync server's carrier link: the shipment commands TaskComm sends
// ("<Carrier>|<shipment XML>", "PPLRoute|<PPL XML>") are registered by the server itself: parcel
// numbers come from the carrier's number range (S5JET_Mobile_CiselnaRadaBaliku of the parcel series
// with that carrier service), routes from its route tables, labels are ZPL kept in the handheld's
// folder.

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

import syncserver.SyncServer.Refusal;

final class Carriers {
	private Carriers() {}

	static byte[] run(SyncServer srv, String hhc, String command, Element xml) throws Exception {
		Store st = srv.store;
		String psc = text(xml, "ToPsc").replace(" ", ""), country = text(xml, "ToStatISO2");
		if (command.equals("PPLRoute")) {
			String zip = text(xml, "Zip").replace(" ", "");
			Object[] r = first(st.rows("SELECT depo, region, sortcode FROM S5JET_Mobile_PPLS_Route WHERE ZipFrom <= ? AND ZipTo >= ?", zip, zip));
			if (r == null)
				throw new Refusal("No PPL route for ZIP " + zip);
			return utf16(r[0] + "|" + r[1] + "|" + r[2] + "|" + (r[2] == null ? "" : r[2]));
		}
		int typ;
		switch (command) {
			case "MeestCreate": typ = 11; break;
			case "ZASILKOVNA": typ = 12; break;
			case "KURYR123": typ = 24; break;
			case "JAPO": typ = 25; break;
			case "RABEN": typ = 23; break;
			case "SPS": typ = 22; break;
			case "DHLFreightSK": typ = 14; break;
			case "GLS": typ = 1; break;
			default: typ = 27;
		}
		int count = (int)Commands.num(text(xml, "PackCnt"));
		if (count < 1)
			throw new Refusal("No parcels in the shipment");
		String service = text(xml, "PrepravniSluzbaID");
		Object[] rada = first(st.rows("SELECT S.ID, IFNULL(S.Cislo, 0), S.CisloDo, S.Prefix, S.PocetMist, IFNULL(S.Cislo2, 0), S.CisloDo2, S.Prefix2, S.PocetMist2"
				+ " FROM CiselnaRadaBaliku C INNER JOIN S5JET_Mobile_CiselnaRadaBaliku S ON S.ID = C.ID WHERE C.TypStitku = ? AND (C.PrepravniSluzbaID = ? OR ? = '')",
				typ, service, service));
		if (rada == null)
			throw new Refusal("No parcel number range for carrier service '" + service + "'");
		boolean twoRanges = rada[6] != null && ((Number)rada[6]).longValue() > 0;
		List<String> packs = numbers(st, rada, twoRanges ? 5 : 1, count);
		String ship = typ == 23 || typ == 14 || typ == 27 ? numbers(st, rada, 1, 1).get(0) : packs.get(0);
		StringBuilder labels = new StringBuilder();
		for (String no : packs)
			labels.append(String.format("^XA^CF0,40^FO40,40^FD%s %s^FS^FO40,100^BCN,120^FD%s^FS^FO40,260^FD%s %s^FS^XZ", command, ship, no, psc, text(xml, "ToMisto")));
		String list = String.join(";", packs);
		switch (command) {
			case "MeestCreate":
				return utf16(Store.newId() + "|" + ship + "|<items></items>");
			case "ZASILKOVNA": {
				List<String> l = new ArrayList<>();
				for (String no : packs) {
					l.add(no);
					l.add("Z" + no);
				}
				return utf16(String.join(";", l) + "|" + labels);
			}
			case "KURYR123":
				return utf16(ship + "|" + labels);
			case "JAPO": {
				File f = srv.resolve(hhc + "\\Labels\\" + ship + ".zpl");
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), labels.toString().getBytes(StandardCharsets.UTF_8));
				return utf16(ship + "|" + f.toURI());
			}
			case "RABEN": {
				List<Element> baliky = Commands.children(xml, "Balik");
				if (baliky.size() != count)
					throw new Refusal("Parcel count " + count + " does not match " + baliky.size() + " parcels");
				StringBuilder r = new StringBuilder();
				for (int i = 0; i < count; i++)
					r.append(Commands.child(baliky.get(i), "ID")).append('|').append(packs.get(i)).append('|');
				Object[] route = route(st, "RABEN", country, psc);
				return utf16(r + ship + "|" + route[1] + "|" + route[0]);
			}
			case "SPS":
				return utf16(list + "|" + labels);
			case "DHLFreightSK":
				return utf16(ship + "|" + list + "|" + labels);
			case "GLS": {
				Object[] route = route(st, "GLS", country, psc);
				return utf16(route[0] + "|" + route[1] + "|" + String.join("|", packs));
			}
			default:
				return utf16(String.format("%s;%d;%s;%s", ship, count, country, psc) + "|" + ship + "|" + list + "|" + labels);
		}
	}

	private static Object[] route(Store st, String carrier, String country, String psc) throws Exception {
		Object[] r = first(st.rows("SELECT Depo, Trasa FROM Srv_Route WHERE Dopravce = ? AND CountryCode = ? AND PostalFrom <= ? AND PostalTo >= ?", carrier, country, psc, psc));
		if (r == null)
			throw new Refusal("No " + carrier + " route for " + country + " " + psc);
		return r;
	}

	/** Takes count numbers from range 1 (column offset 1) or range 2 (offset 5) of the series. */
	private static List<String> numbers(Store st, Object[] rada, int at, int count) throws Exception {
		long from = ((Number)rada[at]).longValue(), to = rada[at + 1] == null ? Long.MAX_VALUE : ((Number)rada[at + 1]).longValue();
		if (from + count > to)
			throw new Refusal("The parcel number range is used up");
		st.exec(at == 1 ? "UPDATE S5JET_Mobile_CiselnaRadaBaliku SET Cislo = ? WHERE ID = ?" : "UPDATE S5JET_Mobile_CiselnaRadaBaliku SET Cislo2 = ? WHERE ID = ?", from + count, rada[0]);
		rada[at] = from + count;
		int width = rada[at + 3] == null ? 0 : ((Number)rada[at + 3]).intValue();
		List<String> l = new ArrayList<>();
		for (long n = from + 1; n <= from + count; n++) {
			String digits = String.valueOf(n);
			while (digits.length() < width)
				digits = "0" + digits;
			l.add((rada[at + 2] == null ? "" : rada[at + 2]) + digits);
		}
		return l;
	}

	private static String text(Element xml, String name) {
		String s = Commands.child(xml, name);
		return s == null ? "" : s.trim();
	}

	private static Object[] first(List<Object[]> rows) {
		return rows.isEmpty() ? null : rows.get(0);
	}

	private static byte[] utf16(String s) {
		return SyncServer.utf16(s);
	}
}
