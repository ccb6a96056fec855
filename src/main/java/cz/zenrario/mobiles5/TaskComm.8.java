package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Xml;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Background task for the pickup, packing, check and fulfilment exchanges with the server. Each
 * job sets resultOK only after the server replies with cmd 10 and any local import commits. On
 * failure it sets strLastErr and then publishes a negative progress code, so the progress handler
 * finds the message already in place.
 */
class TaskComm extends AsyncTask<Void, Integer, Void> {

	private Context context = null;
	private ProgressDialogEx dlgProg = null;
	private String strLastErr = "";
	private boolean resultOK = false;
	private int commType = 0;

	public HashMap<Integer, Object> extraData = new HashMap<Integer, Object>();

	void downloadPickup() throws Exception {
		CommCommand cc;

		if (!connect()) return;

		publishProgress(5);

		// Key 1 must hold a Boolean; a missing entry throws NullPointerException on unboxing.
		boolean pickupOP = (Boolean)extraData.get(1);
		// Example: "PickOPRead|42" for user id 42, or "PickRead|" with an empty argument.
		String cmdStr = pickupOP ? String.format("PickOPRead|%s", CoApp.user.id) : "PickRead|";
		cc = new CommCommand(33, cmdStr);

		// The reply must arrive and carry cmd 10 to count as success. Any other code, or a failed
		// send or receive, falls through to the error message built from cc.
		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			// The response is fully in cc.data, so the connection is released before the slower
			// parse and database work.
			disconnect();
			publishProgress(8);

			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);
			XmlPullParser xpp = xmlFactory.newPullParser();
			String xml = GM.getXmlFromZip(cc.data, cc.dataLen);

			ContentValues cv;
			OPickup pick = new OPickup();
			OPickupDoklad pickDoc = new OPickupDoklad();
			OPickupDokladPolozka pickDocItem = new OPickupDokladPolozka();
			OArtiklBC ib = new OArtiklBC();
			OArtiklMJ mj = new OArtiklMJ();

			try {
				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();

				// Everything written while parsing is in one transaction. Any return or exception
				// before setTransactionSuccessful makes the finally block roll back every row
				// saved so far, not just the failing element.
				DBase.db.beginTransaction();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String name = xpp.getName();
						if (name.equalsIgnoreCase("PickData")) {
							cv = new ContentValues();
							pick.loadFromXML(xpp, cv);
							// The same OPickup, OPickupDoklad and item objects are reused for
							// every element, so each load must overwrite all the fields that save
							// uses.
							pick.save(true);

							// The empty where clause updates every ServerConfig row. A result
							// below 1 means the table has no row; the import aborts and the
							// transaction rolls back.
							if (DBase.db.update("ServerConfig", cv, "", null) < 1) {
								synchronized (strLastErr) {
									strLastErr = "Updating record in ServerConfig failed!";
								}
								publishProgress(-2);
								return;
							}

						} else if (name.equalsIgnoreCase("Doklad")) {
							pickDoc.loadFromXML(xpp);
							pickDoc.save(true);

						} else if (name.equalsIgnoreCase("Polozka")) {
							pickDocItem.loadFromXML(xpp);
							pickDocItem.save(true);

						} else if (name.equalsIgnoreCase("ArtiklIdentifikace")) {
							ib.loadFromXML(xpp);
							ib.save();

						} else if (name.equalsIgnoreCase("ArtiklJednotka")) {
							mj.loadFromXML(xpp);
							mj.save();
						}
					}
					eventType = xpp.next();
				}

				DBase.db.setTransactionSuccessful();

			} finally {
				try { if (DBase.db.inTransaction()) DBase.db.endTransaction(); } catch (Exception x) { }
			}

			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}

	void uploadPickup(boolean sendAllAttr) throws Exception {
		StringWriter writer = new StringWriter();
		OPickup pick = new OPickup();

		Cursor cursor = null, csNR = null;

		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(writer);

			// start DOCUMENT
			xmlSerializer.startDocument("windows-1250", null);
			xmlSerializer.startTag("", "Data");

			// The XML is built completely before connecting. An export error is reported with code
			// -3, and no connection is opened.
			pick.load();

			// A non-positive end time counts as unset, and the current time is sent instead.
			if (pick.dtKonec.getTimeInMillis() <= 0)
				pick.dtKonec.setTimeInMillis(System.currentTimeMillis());
			pick.saveToXML(xmlSerializer, sendAllAttr);

			OPickupDoklad pd = new OPickupDoklad();
			cursor = DBase.db.rawQuery("SELECT * FROM PickupDoklad", null);
			// moveToFirst followed by the isAfterLast test also covers an empty result: the loop
			// body never runs.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				pd.load(cursor);
				pd.saveToXML(xmlSerializer, pick.pickupOP);
				cursor.moveToNext();
			}
			cursor.close();

			OCiselnaRada nr = new OCiselnaRada();
			csNR = DBase.db.rawQuery("SELECT DISTINCT M.CiselnaRada FROM PickupDoklad PD INNER JOIN Menu M ON M.ID = PD.FromMenu", null);
			csNR.moveToFirst();
			while (!csNR.isAfterLast()) {
				String radaS5ID = DBase.getString(csNR, 0);

				nr.load(radaS5ID);
				// only number series without a valid S5 GUID are exported
				if (nr.isValid() && !GM.isGuidValid(nr.radaS5ID))
					nr.saveToXML(xmlSerializer);

				csNR.moveToNext();
			}
			csNR.close();

			// end DOCUMENT
			xmlSerializer.endTag(xmlSerializer.getNamespace(), xmlSerializer.getName());
			xmlSerializer.endDocument();
			xmlSerializer.flush();

		} catch (Exception e) {
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n%s", context.getString(R.string.errExportData), e.getMessage());
			}
			publishProgress(-3);
			return;

		} finally {
			try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch (Exception x) {}
			try { if (csNR != null && !csNR.isClosed()) csNR.close(); } catch (Exception x) {}
		}

		if (!connect()) return;

		// This is made non-cancellable before the save is sent, so the user cannot abandon it
		// while the server is applying the data.
		dlgProg.setCancelable(false, R.string.msgImportRunning);

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.msgSendData);
		}
		publishProgress(7);

		// The serialized XML follows the first '|', for example "PickSave|<Data>...</Data>".
		// pickupOP loaded from the database picks the command.
		String cmdStr = String.format("%s|%s", pick.pickupOP ? "PickOPSave" : "PickSave", writer.toString());
		CommCommand cc = new CommCommand(33, cmdStr);

		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}

	void downloadBaleni() throws Exception {
		CommCommand cc;

		// Key 0 must hold the document ID. It is read before connecting, and a wrong type fails
		// before any network work.
		String docID = (String)extraData.get(0);

		if (!connect()) return;

		publishProgress(5);

		String cmdStr = String.format("PickBalRead|%s", docID.replace("|", "")); // '|' separates command fields
		cc = new CommCommand(33, cmdStr);

		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			disconnect();
			publishProgress(8);

			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);

			XmlPullParser xpp = xmlFactory.newPullParser();
			String xml = GM.getXmlFromZip(cc.data, cc.dataLen);

			ContentValues cv;
			ODoklad doc = new ODoklad();
			ODokladPolozka docItem = new ODokladPolozka();
			OFirma firma = new OFirma();
			OArtikl artikl = new OArtikl();
			OArtiklBC ib = new OArtiklBC();
			OArtiklMJ mj = new OArtiklMJ();

			String cfgVal;

			try {
				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();

				DBase.db.beginTransaction();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String name = xpp.getName();
						if (name.equalsIgnoreCase("PickBalData")) {
							cv = new ContentValues();

							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String attrName = xpp.getAttributeName(i);
								cfgVal = xpp.getAttributeValue(i);

								// The value is stored in ServerConfig exactly as received. Only
								// the in-memory copy in CoApp is decrypted.
								if (attrName.equalsIgnoreCase("SystemoveHeslo")) {
									CoApp.systemoveHeslo = GM.decrypt3DES(cfgVal);
									cv.put("SystemoveHeslo", cfgVal);

								} else if (attrName.equalsIgnoreCase("ZobrazovatObrazky")) {
									// Only "true", in any case, sets the flag. Any other value
									// clears it. Attributes that are absent leave both the stored
									// and in-memory values unchanged.
									CoApp.autoShowImg = cfgVal.equalsIgnoreCase("true");
									cv.put("AutoZobrazovatObrazky", CoApp.autoShowImg);

								} else if (attrName.equalsIgnoreCase("ExpBalTiskBaliky")) {
									CoApp.expBalTisknoutBaliky = cfgVal.equalsIgnoreCase("true");
									cv.put("ExpBalTisknoutBaliky", CoApp.expBalTisknoutBaliky);

								} else if (attrName.equalsIgnoreCase("ExpBalTiskObsah")) {
									CoApp.expBalTisknoutObsah = cfgVal.equalsIgnoreCase("true");
									cv.put("ExpBalTisknoutObsah", CoApp.expBalTisknoutObsah);

								} else if (attrName.equalsIgnoreCase("EtiketyVarSymZobj")) {
									CoApp.etiketyVSzObj = cfgVal.equalsIgnoreCase("true");
									cv.put("EtiketyVSzObj", CoApp.etiketyVSzObj);
								}
							}

							if (DBase.db.update("ServerConfig", cv, "", null) < 1) {
								synchronized (strLastErr) {
									strLastErr = "Updating record in ServerConfig failed!";
								}
								publishProgress(-2);
								return;
							}

						} else if (name.equalsIgnoreCase("Doklad")) {
							doc.loadFromXML(xpp);

							// A local copy marked NewOrEdited must not be overwritten. The check
							// runs before deleteDoc, and aborting here rolls back the whole
							// import.
							if (DatabaseUtils.longForQuery(DBase.db, "SELECT COUNT(*) FROM ExpediceBaleni WHERE ID = ? AND NewOrEdited = 1", new String[] { String.valueOf(doc.id) }) > 0) {
								synchronized (strLastErr) {
									strLastErr = String.format("Internal ERROR: database already contains document ID = '%s'", doc.id);
								}
								publishProgress(-2);
								return;
							}
							CoApp.deleteDoc(doc.id);

							// The document is saved as type 16 whatever type the XML carried.
							doc.setType(16);
							doc.save(true);

						} else if (name.equalsIgnoreCase("Polozka")) {
							docItem.loadFromXML(xpp);
							// An item is saved against the most recent Doklad, so each Polozka
							// must follow its Doklad in the XML.
							docItem.save(doc);

						} else if (name.equalsIgnoreCase("Firma")) {
							firma.loadFromXML(xpp);
							firma.save();

						} else if (name.equalsIgnoreCase("Artikl")) {
							artikl.loadFromXML(xpp);
							artikl.save();

						} else if (name.equalsIgnoreCase("ArtiklIdentifikace")) {
							ib.loadFromXML(xpp);
							ib.save();

						} else if (name.equalsIgnoreCase("ArtiklJednotka")) {
							mj.loadFromXML(xpp);
							mj.save();
						}
					}
					eventType = xpp.next();
				}

				DBase.db.setTransactionSuccessful();

				// The map is cleared and reused for the result: key 0 now holds the ID of the last
				// Doklad parsed.
				extraData.clear();
				extraData.put(0, doc.id);

			} finally {
				try { if (DBase.db.inTransaction()) DBase.db.endTransaction(); } catch (Exception x) { }
			}

			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}

	void cancelBaleni() throws Exception {
		CommCommand cc;

		String docID = (String)extraData.get(0);

		if (!connect()) return;

		dlgProg.setCancelable(false, R.string.msgImportRunning);

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.msgSendData);
		}
		publishProgress(7);

		String cmdStr = String.format("PickBalCancel|%s", docID);
		cc = new CommCommand(33, cmdStr);

		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			// The local document is deleted only after the server confirms the cancel, and only
			// for job type 14.
			if (commType == 14)
				CoApp.deleteDoc(docID);

			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}

	void downloadKontrola() throws Exception {
		CommCommand cc;

		// These jobs take the document ID from key 2 but return the downloaded ID under key 0.
		String docID = (String)extraData.get(2);

		if (!connect()) return;

		publishProgress(5);

		String cmdStr = String.format("KontrolaRead|%s", docID.replace("|", "")); // '|' separates command fields
		cc = new CommCommand(33, cmdStr);

		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			disconnect();
			publishProgress(8);

			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);

			XmlPullParser xpp = xmlFactory.newPullParser();
			String xml = GM.getXmlFromZip(cc.data, cc.dataLen);

			ContentValues cv;
			OVzorKontrola doc = new OVzorKontrola();
			OVzorKontrolaPolozka docItem = new OVzorKontrolaPolozka();
			OFirma firma = new OFirma();
			OArtikl artikl = new OArtikl();
			OArtiklBC ib = new OArtiklBC();
			OArtiklMJ mj = new OArtiklMJ();

			String cfgVal;

			try {
				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();

				DBase.db.beginTransaction();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String name = xpp.getName();
						if (name.equalsIgnoreCase("KontrolaData")) {
							cv = new ContentValues();

							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String attrName = xpp.getAttributeName(i);
								cfgVal = xpp.getAttributeValue(i);

								if (attrName.equalsIgnoreCase("SystemoveHeslo")) {
									CoApp.systemoveHeslo = GM.decrypt3DES(cfgVal);
									cv.put("SystemoveHeslo", cfgVal);

								} else if (attrName.equalsIgnoreCase("ZobrazovatObrazky")) {
									CoApp.autoShowImg = cfgVal.equalsIgnoreCase("true");
									cv.put("AutoZobrazovatObrazky", CoApp.autoShowImg);
								}
							}

							if (DBase.db.update("ServerConfig", cv, "", null) < 1) {
								synchronized (strLastErr) {
									strLastErr = "Updating record in ServerConfig failed!";
								}
								publishProgress(-2);
								return;
							}

						} else if (name.equalsIgnoreCase("Doklad")) {
							doc.loadFromXML(xpp);
							// The old header and items are removed before the fresh copy is saved.
							// The detail cleanup must run after the item delete, because it
							// removes details whose item no longer exists.
							DBase.db.execSQL("DELETE FROM VzorKontrola WHERE ID = ?", new Object[] { doc.id });
							DBase.db.execSQL("DELETE FROM VzorKontrolaPolozka WHERE Vzor = ?", new Object[] { doc.id });
							DBase.db.execSQL("DELETE FROM VzorKontrolaPolozkaDetail WHERE Polozka NOT IN (SELECT ID FROM VzorKontrolaPolozka)");

							doc.save(true);

						} else if (name.equalsIgnoreCase("Polozka")) {
							docItem.loadFromXML(xpp);
							docItem.save(true);

						} else if (name.equalsIgnoreCase("Firma")) {
							firma.loadFromXML(xpp);
							firma.save();

						} else if (name.equalsIgnoreCase("Artikl")) {
							artikl.loadFromXML(xpp);
							artikl.save();

						} else if (name.equalsIgnoreCase("ArtiklIdentifikace")) {
							ib.loadFromXML(xpp);
							ib.save();

						} else if (name.equalsIgnoreCase("ArtiklJednotka")) {
							mj.loadFromXML(xpp);
							mj.save();
						}
					}
					eventType = xpp.next();
				}

				DBase.db.setTransactionSuccessful();

				extraData.clear();
				extraData.put(0, doc.id);

			} finally {
				try { if (DBase.db.inTransaction()) DBase.db.endTransaction(); } catch (Exception x) { }
			}

			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}

	void downloadVyrizovani() throws Exception {
		CommCommand cc;

		String docID = (String)extraData.get(2);

		if (!connect()) return;

		publishProgress(5);

		String cmdStr = String.format("VyrizovaniRead|%s", docID.replace("|", "")); // '|' separates command fields
		cc = new CommCommand(33, cmdStr);

		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			disconnect();
			publishProgress(8);

			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);

			XmlPullParser xpp = xmlFactory.newPullParser();
			String xml = GM.getXmlFromZip(cc.data, cc.dataLen);

			ContentValues cv;
			OVzor doc = new OVzor();
			OVzorPolozka docItem = new OVzorPolozka();
			OVzorPolozkaDetail vd = new OVzorPolozkaDetail();
			OFirma firma = new OFirma();
			OArtikl artikl = new OArtikl();
			OArtiklBC ib = new OArtiklBC();
			OArtiklMJ mj = new OArtiklMJ();

			String cfgVal;

			try {
				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();

				DBase.db.beginTransaction();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String name = xpp.getName();
						if (name.equalsIgnoreCase("VyrizovaniData")) {
							cv = new ContentValues();

							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String attrName = xpp.getAttributeName(i);
								cfgVal = xpp.getAttributeValue(i);

								if (attrName.equalsIgnoreCase("SystemoveHeslo")) {
									CoApp.systemoveHeslo = GM.decrypt3DES(cfgVal);
									cv.put("SystemoveHeslo", cfgVal);

								} else if (attrName.equalsIgnoreCase("ZobrazovatObrazky")) {
									CoApp.autoShowImg = cfgVal.equalsIgnoreCase("true");
									cv.put("AutoZobrazovatObrazky", CoApp.autoShowImg);
								}
							}

							if (DBase.db.update("ServerConfig", cv, "", null) < 1) {
								synchronized (strLastErr) {
									strLastErr = "Updating record in ServerConfig failed!";
								}
								publishProgress(-2);
								return;
							}

						} else if (name.equalsIgnoreCase("Doklad")) {
							doc.loadFromXML(xpp);

							// A template already referenced by any local document through
							// VykryvaVzor is treated as executed. The whole import is refused and
							// rolled back instead of being replaced.
							if (DatabaseUtils.longForQuery(DBase.db, "SELECT COUNT(*) FROM Doklad WHERE VykryvaVzor = ?", new String[] { String.valueOf(doc.id) }) > 0) {
								synchronized (strLastErr) {
									strLastErr = String.format("Internal ERROR: document '%s' is already executed", doc.cisloDokladu);
								}
								publishProgress(-2);
								return;
							}

							DBase.db.execSQL("DELETE FROM Vzor WHERE ID = ?", new Object[] { doc.id });
							DBase.db.execSQL("DELETE FROM VzorPolozka WHERE Vzor = ?", new Object[] { doc.id });
							// This must follow the VzorPolozka delete, so that details of the
							// removed items become orphans and are cleared. PolozkaDetail elements
							// later in the XML are then saved fresh.
							DBase.db.execSQL("DELETE FROM VzorPolozkaDetail WHERE Polozka NOT IN (SELECT ID FROM VzorPolozka)");

							doc.save(true);

						} else if (name.equalsIgnoreCase("Polozka")) {
							docItem.loadFromXML(xpp);
							docItem.save(true);

						} else if (name.equalsIgnoreCase("PolozkaDetail")) {
							vd.loadFromXML(xpp);
							vd.save(true);

						} else if (name.equalsIgnoreCase("Firma")) {
							firma.loadFromXML(xpp);
							firma.save();

						} else if (name.equalsIgnoreCase("Artikl")) {
							artikl.loadFromXML(xpp);
							artikl.save();

						} else if (name.equalsIgnoreCase("ArtiklIdentifikace")) {
							ib.loadFromXML(xpp);
							ib.save();

						} else if (name.equalsIgnoreCase("ArtiklJednotka")) {
							mj.loadFromXML(xpp);
							mj.save();
						}
					}
					eventType = xpp.next();
				}

				DBase.db.setTransactionSuccessful();

				extraData.clear();
				extraData.put(0, doc.id);

			} finally {
				try { if (DBase.db.inTransaction()) DBase.db.endTransaction(); } catch (Exception x) { }
			}

			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}
}
