package cz.zenrario.mobiles5;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Xml;
import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import org.xmlpull.v1.XmlSerializer;

/**
 * Background task for server communication. Callers pass input through extraData and read resultOK
 * and strLastErr afterwards; failures publish a negative progress code (-2 or -3) after setting
 * strLastErr.
 */
class TaskComm extends AsyncTask<Void, Integer, Void> {
	private ProgressDialogEx dlgProg = null;
	private String strLastErr = "";
	private boolean resultOK = false;
	private Context context = null;

	public HashMap<Integer, Object> extraData = new HashMap<Integer, Object>();

	@SuppressWarnings("unchecked")
	void uploadDoc() throws Exception {
		Cursor rs = null;
		int j;
		StringBuilder sb = new StringBuilder();
		String fname, docID, docTable;
		HashMap<String, Object> hmArtikly = null;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		OutputStreamWriter sw = null;
		XmlSerializer ser = null;
		try {
			docID = (String) extraData.get(0);
			j = (Integer) extraData.get(1);
			try {
				// This charset must match the encoding declared in startDocument, or the server
				// would misread non-ASCII text.
				sw = new OutputStreamWriter(bs, Charset.forName("CP1250"));
				ser = Xml.newSerializer();
				ser.setOutput(sw);
				ser.startDocument("windows-1250", null);
				ser.startTag("", "MoneyData");
				// ulozim aktualni nastaveni klienta do logu serveru
				ser.startTag("", "ServerConfig");
				GM.addXmlElement(ser, "Version", CoApp.version);
				GM.addXmlElement(ser, "EtiketyVSzObj", CoApp.etiketyVSzObj ? "1" : "0");
				GM.addXmlElement(ser, "KontrolaDokladuDetaily",
						CoApp.kontrolaDetaily ? "1" : "0");
				GM.addXmlElement(ser, "Kontrola_VykrytPresne",
						CoApp.kontrolaVykrytPresne ? "1" : "0");
				// Closes the innermost open tag, here ServerConfig.
				ser.endTag(ser.getNamespace(), ser.getName());

				// Kinds 9 and 10 are cash documents. The same test at the flag update picks the
				// table, so both places must stay in sync.
				if (j != 9 && j != 10) {
					ODoklad doklad = new ODoklad(docID);
					if (!doklad.isValid()) {
						synchronized (strLastErr) {
							strLastErr = String.format("Internal ERROR: no document found with ID '%s'", docID);
						}
						publishProgress(-3);
						return;
					}
					fname = String.format("Import%s.xml", doklad.cisloDokladu);

					// A numbering series is exported only when the document has no valid S5 series
					// GUID.
					if (!GM.isGuidValid(doklad.ciselnaRadaS5ID)
							&& doklad.ciselnaRada != null && doklad.ciselnaRada.isValid()) {
						doklad.ciselnaRada.saveToXML(ser);
					}

					if (doklad.dodavatel.isValid() && doklad.dodavatel.newOrEdited) {
						doklad.dodavatel.saveToXML(ser);
						// Collects quoted company IDs, such as 'a','b', for the IN list that
						// clears Firma flags after a successful import.
						if (sb.length() > 0)
							sb.append(",");
						sb.append(String.format("'%s'", doklad.dodavatel.id));
					}

					if (doklad.odberatel.isValid() && doklad.odberatel.newOrEdited) {
						doklad.odberatel.saveToXML(ser);
						if (sb.length() > 0)
							sb.append(",");
						sb.append(String.format("'%s'", doklad.odberatel.id));
					}

					if (doklad.dodaciAdr.isValid() && doklad.dodaciAdr.newOrEdited) {
						doklad.dodaciAdr.saveToXML(ser);
						if (sb.length() > 0)
							sb.append(",");
						sb.append(String.format("'%s'", doklad.dodaciAdr.id));
					}

					rs = DBase.db
							.rawQuery(
									"SELECT A.* FROM Artikl A"
											+ " INNER JOIN DokladPolozka DP ON (DP.Artikl = A.ID)"
											+ " WHERE DP.Doklad = ? AND (A.NewOrEdited = 1"
											+ " OR A.ID IN (SELECT Artikl FROM ArtiklIdentifikace"
											+ " WHERE NewOrEdited = 1))",
									new String[] { String.valueOf(doklad.id) });
					if (rs.moveToFirst()) {
						hmArtikly = new HashMap<String, Object>();
						OArtikl art = new OArtikl();
						while (!rs.isAfterLast()) {
							art.load(rs);
							// The join returns one row per item line, so the same article can
							// repeat and is written only once.
							if (!hmArtikly.containsKey(art.id)) {
								hmArtikly.put(art.id, 0);
								art.saveToXML(ser);
							}
							rs.moveToNext();
						}
					}
					rs.close();

					doklad.saveToXML(ser);
				} else {
					OPokladniDoklad pklDoklad = new OPokladniDoklad(docID);
					if (!pklDoklad.isValid()) {
						synchronized (strLastErr) {
							strLastErr = String.format("Internal ERROR: no cash document found with ID '%s'",
									docID);
						}
						publishProgress(-3);
						return;
					}
					fname = String.format("Import%s.xml", pklDoklad.cisloDokladu);

					if (!GM.isGuidValid(pklDoklad.ciselnaRadaS5ID)) {
						OCiselnaRada cr = new OCiselnaRada(pklDoklad.fromMenu.cisRadaID);
						cr.saveToXML(ser);
					}

					if (pklDoklad.odberatel.isValid() && pklDoklad.odberatel.newOrEdited) {
						pklDoklad.odberatel.saveToXML(ser);
						if (sb.length() > 0)
							sb.append(",");
						sb.append(String.format("'%s'", pklDoklad.odberatel.id));
					}

					pklDoklad.saveToXML(ser);
				}

				// Every changed stock row is sent, not only rows tied to this document, which is
				// why all such flags are cleared later.
				rs = DBase.db.rawQuery("SELECT * FROM Zasoba WHERE NewOrEdited = 1", null);
				if (rs.moveToFirst()) {
					OZasoba zas = new OZasoba();
					while (!rs.isAfterLast()) {
						zas.load(rs);
						zas.saveToXML(ser);
						rs.moveToNext();
					}
				}
				rs.close();
				// Closes MoneyData.
				ser.endTag(ser.getNamespace(), ser.getName());
				ser.endDocument();
				ser.flush();
			} catch (Exception ex) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s\n\n%s", context.getString(R.string.errExportData),
							ex.getMessage());
				}
				publishProgress(-3);
				return;
			} finally {
				try {
					// Closing the writer flushes any buffered bytes into bs before they are sent.
					sw.close();
				} catch (Exception ex2) {
				}
			}
			//
			// 1. pripojeni
			if (!connect()) {
				return;
			}
			//
			// 2. odeslani dokladu
			synchronized (strLastErr) {
				strLastErr = context.getString(R.string.msgSendData);
			}
			publishProgress(7);
			if (!sendFile(fname, bs.toByteArray())) {
				return;
			}
			bs.reset();
			//
			// 3. spusteni importu
			dlgProg.setCancelable(false, R.string.msgImportRunning);
			publishProgress(5);
			CommCommand cmd = new CommCommand(35, fname);
			// Only reply command 10 counts as success.
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s%s", context.getString(R.string.errConvertOnServer),
							cmd.getErrorMessage());
				}
				publishProgress(-2);
				return;
			}
		} finally {
			try {
				// Runs on every early return, so the flags below are set only after a successful
				// import.
				disconnect();
			} catch (Exception ex2) {
			}
			try {
				bs.close();
			} catch (Exception ex2) {
			}
			try {
				if (rs != null && !rs.isClosed())
					rs.close();
			} catch (Exception ex2) {
			}
		}
		//
		// nastavim priznaky uploadu
		try {
			publishProgress(9);
			docTable = (j != 9 && j != 10 ? "Doklad" : "PoklDoklad");
			DBase.db.execSQL(String.format("UPDATE %s SET Uploaded = 1 WHERE ID = ?", docTable),
					new Object[] { docID });
			// Kind 16 also clears the packing flag for the same ID.
			if (j == 16)
			{
				DBase.db.execSQL("UPDATE ExpediceBaleni SET NewOrEdited = 0 WHERE ID = ?",
						new Object[] { docID });
			}
			if (sb.length() > 0) {
				DBase.db.execSQL(String.format(
						"UPDATE Firma SET NewOrEdited = 0 WHERE ID IN (%s)", sb.toString()));
			}
			// hmArtikly is non-null only if at least one changed article was exported.
			if (hmArtikly != null && hmArtikly.size() > 0) {
				DBase.db.execSQL("UPDATE Artikl SET NewOrEdited = 0 WHERE ID IN "
						+ "(SELECT Artikl FROM DokladPolozka WHERE Doklad = ?)",
						new Object[] { docID });
				DBase.db.execSQL("UPDATE ArtiklIdentifikace SET NewOrEdited = 0 WHERE Artikl IN "
						+ "(SELECT Artikl FROM DokladPolozka WHERE Doklad = ?)",
						new Object[] { docID });
			}
			DBase.db.execSQL("UPDATE Zasoba SET NewOrEdited = 0 WHERE NewOrEdited = 1");
			resultOK = true;
		} catch (Exception ex) {
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n%s", context.getString(R.string.errUpdateUplData),
						ex.getMessage());
			}
			publishProgress(-3);
			return;
		}
	}

	void createDocNo() throws Exception {
		if (!connect()) {
			return;
		} else {
			publishProgress(5);
		}
		// Requests a document number, sending for example "S5CisRada|<id>|3".
		CommCommand cmd = new CommCommand(33, String.format("S5CisRada|%s|%d",
				(String) extraData.get(0), (Integer) extraData.get(1)));
		if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n%s", context.getString(R.string.errServerDocNo),
						cmd.getErrorMessage());
			}
			publishProgress(-2);
			return;
		}
		disconnect();
		// Decodes the reply only when its length fits the buffer. A valid reply holds two
		// pipe-separated values, stored under keys 7 and 2.
		if (cmd.dataLen > 0 && cmd.dataLen <= cmd.data.length) {
			extraData.clear();
			ArrayList<String> vals = new ArrayList<String>();
			GM.splitToList("|", new String(cmd.data, 0, cmd.dataLen, "UTF-16LE"), vals);
			if (vals.size() == 2) {
				extraData.put(7, vals.get(0));
				extraData.put(2, vals.get(1));
				resultOK = true;
				return;
			}
		}
		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errServerDocNo);
		}
		publishProgress(-2);
	}
}
