package cz.zenrario.mobiles5;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Xml;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.xmlpull.v1.XmlSerializer;

class TaskComm extends AsyncTask<Void, Integer, Void> {
	// messages to the UI
	private ProgressDialogEx dlgProg	= null;
	private String  strLastErr          = "";
	private boolean resultOK		    = false;		// TRUE -> operace probehla OK

	// other properties
	private Context context			= null;
	private SetupComm setup			= null;

	public  HashMap<Integer, Object> extraData = new HashMap<>();

	// value for a quoted SQL string literal
	private static String sqlText(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	//-------------------------------------[ CREATE PACK NUMBERS ]----------------------------------

	void createPackNumbers() throws Exception {
		if (!connect())
			return;

		final ODoklad doklad = (ODoklad)extraData.get(3);
		final OCiselnaRadaBaliku baliku = (OCiselnaRadaBaliku)extraData.get(4);
		final ArrayList<ODokladBalik> dokladBaliky_ = (ArrayList<ODokladBalik>)extraData.get(5);
		final int cntPacks = (Integer)extraData.get(6);
		final HashMap<String, String> record = new HashMap<>();
		final CommCommand cmd = new CommCommand();

		// -- get data

		final SingleAddress dodAddr = doklad.getDodAddr();
		final double cod = (baliku != null && baliku.dobirka ?
				(baliku.canEditCOD() ?
						GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "COD"))
						: doklad.getDefaultCOD())
				: 0);

		final boolean sprintPack = (baliku != null &&
				(baliku.typ == 20 ||
						baliku.typ == 27 ||
						(baliku.typ == 0 && PPL.IsPPLSprint(baliku)))
		);

		publishProgress(8);

		// -- carrier specific data (some carriers return their pack numbers directly)

		String sql;
		if (baliku != null) {
			final OFirma		odes	= new OFirma(baliku.odesilatelID);
			final SingleAddress		odAddr	= doklad.getFromAddr(odes);

			switch (baliku.typ) {
				// DHL Freight CZ route
				case 20: {
					sql = String.format("SELECT depo, region, sortcode FROM S5JET_Mobile_DHLFREIGHTCZ_Route WHERE ZipFrom <='%s' AND ZipTo>='%s'",
							sqlText(dodAddr.psc), sqlText(dodAddr.psc));
					cmd.set(33, "SqlTable|".concat(sql));
					if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}
					cmd.getTableRow(record);
					if (record.size() > 0) {
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightCZ", "Route",
								String.format("%s-%s-%s", record.get("depo"), record.get("region"), record.get("sortcode")));
					} else {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n%s: %s\n%s: %s",
									this.context.getString(R.string.errRouteData),
									this.context.getString(R.string.labelStateCode), dodAddr.kodStatu.ISO2,
									this.context.getString(R.string.labelZip), dodAddr.psc);
						}
						publishProgress(-2);
						return;
					}
					break;
				}

				//Meest
				case 11: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// get shipping data

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("MeestCreate|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// save ShipNo, labels etc. to XML

					String resXML = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					ArrayList<String> params = new ArrayList<>();

					GM.splitToList("|", new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE"), params);
					if (params.size() > 0)
						GM.setXmlValue(doklad.xmlInfo, "MEEST", "ParcelID", params.get(0));
					if (params.size() > 2) {
						int p1 = doklad.xmlInfo.indexOf("<items");
						if (p1 >= 0) {
							int p2 = doklad.xmlInfo.indexOf("</items>");
							if (p2 > p1) doklad.xmlInfo.delete(p1, p2 + "</items>".length());
						}
						doklad.xmlInfo.append(params.get(2));
					}
					if (params.size() > 1) {
						final String packNoList = params.get(1);

						for (int i = 0; i < cntPacks; i++) {
							ODokladBalik balik = null;

							for (ODokladBalik b : dokladBaliky_) {
								if (!GM.isGuidValid(b.ciselnaRadaID)) {
									balik = b;
									break;
								}
							}
							if (balik == null) {
								balik = new ODokladBalik();
								dokladBaliky_.add(balik);
							}
							balik.ciselnaRadaID = baliku.id;
							balik.cislo = packNoList;
							if (ssccs != null && i < ssccs.size())
								balik.SSCC = ssccs.get(i);
						}
					}

					// -- seems to be OK ...

					resultOK = true;
					return;
				}

				// Zasilkovna
				case 12: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// get shipping data

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("ZASILKOVNA|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// save ShipNo, labels etc. to XML

					String resXML = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE"), packNoList = null;
					int p = resXML.indexOf('|');

					if (p > 0) {
						packNoList = resXML.substring(0, p);
						resXML = resXML.substring(p + 1);
					} else {
						synchronized (strLastErr) {
							strLastErr = String.format("%s: %s",
									context.getString(R.string.errINTIMEPackQty), resXML);
						}
						publishProgress(-2);
						return;
					}

					ArrayList<String> params = new ArrayList<>();

					GM.splitToList(";", packNoList, params);
					if (cntPacks != params.size() / 2) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n\n(%d / %s: %d)",
									context.getString(R.string.errINTIMEPackQty), params.size() / 2,
									context.getString(R.string.labelExpQty), cntPacks);
						}
						publishProgress(-2);
						return;
					}

					StringBuilder packNoSumary = new StringBuilder();

					for (int i = 0; i < cntPacks; i++) {
						ODokladBalik balik = null;

						for (ODokladBalik b : dokladBaliky_) {
							if (!GM.isGuidValid(b.ciselnaRadaID)) {
								balik = b;
								break;
							}
						}
						if (balik == null) {
							if (dokladBaliky_.size() > 0)
								balik = dokladBaliky_.get(0);
							else {
								balik = new ODokladBalik();
								dokladBaliky_.add(balik);
							}
						}
						balik.ciselnaRadaID = baliku.id;
						balik.cislo = params.get(i * 2);
						if (ssccs != null && i < ssccs.size())
							balik.SSCC = ssccs.get(i);

						if (packNoSumary.length() > 0)
							packNoSumary.append(',');
						packNoSumary.append(params.get(i * 2 + 1));
					}

					final String codXml = (baliku.canEditCOD() ? GM.getXmlValue(doklad.xmlInfo, "COD") : "");
					doklad.xmlInfo.setLength(0);
					if (baliku.canEditCOD() && !TextUtils.isEmpty(codXml))
						GM.setXmlValue(doklad.xmlInfo, "ZASILK", "COD", codXml);
					GM.setXmlValue(doklad.xmlInfo, "ZASILK", "parcelID", packNoSumary.toString());
					GM.setXmlValue(doklad.xmlInfo, "ZASILK", "ZASlabels", resXML);

					resultOK = true;
					return;

				}


				// SK Post
				case 19: {
					// get route from the server

					if (SKPOST.pouzivaRouteTable(baliku)) {
						final ArrayList<String[]>	rows		= new ArrayList<>();
						final HashMap<String, Integer>	rowsLayout	= new HashMap<>();
						String[]					rowData		= null;
						List<String>				list		= new ArrayList<>();
						List<String>				range		= new ArrayList<>();

						rowsLayout.put("name", 0);
						rowsLayout.put("hss", 1);
						rowsLayout.put("oss", 2);
						rowsLayout.put("ou", 3);
						rowsLayout.put("postzip", 4);
						rowsLayout.put("rangezip", 5);

						final boolean			mergoj	= SKPOST.getService(baliku, "PR");

						// -- get the route with the nearest postzip <= 'customer.zip'
						sql = String.format("WITH TMP AS (select * from dbo.S5JET_Mobile_SKPOST_Routes WHERE PostZip <= '%s') " +
										"SELECT TOP 1 name, hss, oss, ou, postzip, %s AS rangezip FROM TMP ORDER BY PostZip DESC",
								sqlText(dodAddr.psc), (mergoj ? "MergedZip" : "AssignedZip"));
						cmd.set(33, "SqlTable|".concat(sql));
						if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
							synchronized (strLastErr) {
								strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
							}
							publishProgress(-2);
							return;
						}
						cmd.getTable(rows, rowsLayout);

						// -- VALIDATE ROWS
						// (1) the route matches if its postzip equals the customer's zip, or the zip lies in one of its zip ranges
						if (rows.size() > 0) {
							final String[] firstRow = rows.get(0);

							if (dodAddr.psc.equalsIgnoreCase(firstRow[rowsLayout.get("postzip")])) {
								rowData = firstRow;
							} else { // else: iterate, until zipRange <= SZip <= zipRange2!!
								list.clear();
								GM.splitToList(",", firstRow[rowsLayout.get("rangezip")], list);
								for(int i = 0; i < list.size() && rowData == null; i++) {
									range.clear();
									GM.splitToList("-", list.get(i), range);
									if ((range.size() == 1 && dodAddr.psc.equalsIgnoreCase(range.get(0))) ||
											(range.size() == 2 && (dodAddr.psc.compareTo(range.get(0))>=0) && (dodAddr.psc.compareTo(range.get(1))<=0))) {
										rowData = firstRow;
									}
								}
							}

							// (2) no match yet - search the routes of the same hss/oss/ou whose zip ranges contain the customer's zip
							if (rowData == null) {
								sql = String.format("SELECT name, hss, oss, ou, postzip, %s AS rangezip FROM dbo.S5JET_Mobile_SKPOST_Routes WHERE %s",
										(mergoj ? "MergedZip" : "AssignedZip"),
										(mergoj ? "MergedZip <> concat(PostZip, '-', PostZip)" : "PostZip <> AssignedZip")
								);
								if (!TextUtils.isEmpty(firstRow[rowsLayout.get("hss")])) sql += String.format(" AND hss = '%s'", sqlText(firstRow[rowsLayout.get("hss")]));
								if (!TextUtils.isEmpty(firstRow[rowsLayout.get("oss")])) sql += String.format(" AND OSS = '%s'", sqlText(firstRow[rowsLayout.get("oss")]));
								if (!TextUtils.isEmpty(firstRow[rowsLayout.get("ou")]))  sql += String.format(" AND OU = '%s'", sqlText(firstRow[rowsLayout.get("ou")]));
								cmd.set(33, "SqlTable|".concat(sql));
								if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
									synchronized (strLastErr) {
										strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
									}
									publishProgress(-2);
									return;
								}
								cmd.getTable(rows, rowsLayout);

								// -- now, iterate over all the records and take the first one whose zip ranges contain the customer's zip
								for(int i = 0; i < rows.size() && rowData == null; i++) {
									String[] ROW = rows.get(i);
									list.clear();
									GM.splitToList(",", ROW[rowsLayout.get("rangezip")], list);
									for(int j = 0; j < list.size() && rowData == null; j++) { // there are 1-n zip ranges delimited by a comma
										range.clear();
										GM.splitToList("-", list.get(j), range);
										if ((range.size() == 1 && dodAddr.psc.equalsIgnoreCase(range.get(0))) ||
											(range.size() == 2 && (dodAddr.psc.compareTo(range.get(0))>=0) && (dodAddr.psc.compareTo(range.get(1))<=0))) {
											rowData = ROW;
										}
									}
								}
							}
						}

						// -- report error if still no row
						if (rowData == null) {
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n%s: %s",
										this.context.getString(R.string.errRouteData),
										this.context.getString(R.string.labelZip), dodAddr.psc);
							}
							publishProgress(-2);
							return;
						}

						// -- append route code to XML
						GM.setXmlValue(doklad.xmlInfo, "SKPOST", "RouteCode",
								String.format("%s-%s  %s", rowData[rowsLayout.get("hss")], (mergoj ? "OSS" : "OU"), rowData[rowsLayout.get(mergoj ? "oss" : "ou")]));

						// -- append postofficeName to XML
						if (mergoj)
							GM.setXmlValue(doklad.xmlInfo, "SKPOST", "RouteName", rowData[rowsLayout.get("name")]);
					}
					break;
				}

				// FOFR
				case 21: {
					final FOFRConfig		config		= FOFR.getConfig(baliku);
					final SingleAddress		odAddrFofr	= doklad.getFromAddr(odes, false);
					final boolean			foreign		= !dodAddr.kodStatu.ISO2.equalsIgnoreCase("CZ") && !dodAddr.kodStatu.ISO2.equalsIgnoreCase("SK");
					final String			pscPrij		= foreign ? odAddrFofr.psc : dodAddr.psc;
					final List<NameValuePair>	params	= new ArrayList<>();
					final ArrayList<String>	codes		= new ArrayList<>();

					params.add(new BasicNameValuePair("pscodes", odAddrFofr.psc));
					params.add(new BasicNameValuePair("pscprij", pscPrij));
					params.add(new BasicNameValuePair("centre_origin", config.DepoZakladaci));

					// -- get the depot codes

					final DefaultHttpClient client = new CustomSSLSocketFactory().createHttpClient();
					final HttpGet get = new HttpGet("https://objednavky.fofrcz.cz/kody-a-vzdalenost.php?" + URLEncodedUtils.format(params, "utf-8"));
					final String response = getHttpResponse(client, get);

					GM.splitToList("^", response, codes);
					if (codes.size() < 3) {
						synchronized (strLastErr) {
							strLastErr = String.format("Návratová hodnota FOFR neobsahuje očekávané údaje - kód podací, kód dodací, vzdálenost\nURL: %s\nResponse: %s",
									get.getURI().toURL().toString(), response);
						}
						publishProgress(-2);
						return;
					}
					GM.setXmlValue(doklad.xmlInfo, "FOFR", "DepoPodaci", codes.get(0));
					GM.setXmlValue(doklad.xmlInfo, "FOFR", "DepoDodaci",
							dodAddr.kodStatu.ISO2.equalsIgnoreCase("SK") && codes.size() > 3 ? codes.get(3) : (foreign ? "CB" : codes.get(1)));

					// -- get the service module from the price calculation

					params.clear();
					params.add(new BasicNameValuePair("company_center", config.DepoZakladaci));
					params.add(new BasicNameValuePair("firm_id", config.CustID));
					params.add(new BasicNameValuePair("psc_od", odAddrFofr.psc));
					params.add(new BasicNameValuePair("psc_do", pscPrij));

					final StringBuilder goods = new StringBuilder();
					final char decSep = GM.getDecimalSeparator();
					try {
						GM.setDecimalSeparator(',');
						goods.append(GM.RStr(5, String.format("%d", cntPacks), '@'))
								.append(GM.RStr(7, GM.formatQty(doklad.hmotnostBalikuCelkem, 0, 2), '@'))
								.append(GM.RStr(7, GM.formatQty(GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "Objem")), 0, 2), '@'))
								.append(GM.RStr(8, GM.getXmlValue(doklad.xmlInfo, "TypObalu"), '@'))
								.append(GM.RStr(6, GM.formatQty(GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "Delka")), 0, 2), '@'))
								.append(GM.RStr(6, GM.formatQty(GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "Vyska")), 0, 2), '@'))
								.append(GM.RStr(6, GM.formatQty(GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "Sirka")), 0, 2), '@'))
								.append("T")
								.append(GM.RStr(11, "", '@'));
					} finally {
						GM.setDecimalSeparator(decSep);
					}
					params.add(new BasicNameValuePair("goods", goods.toString()));
					params.add(new BasicNameValuePair("dobirka", GM.formatQty(cod, 0)));
					params.add(new BasicNameValuePair("modul", config.SluzbaModul));

					final String priceResponse = getHttpResponse(client,
							new HttpGet("https://objednavky.fofrcz.cz/procedure/spocitej-fofr-cenu-xml.php?" + URLEncodedUtils.format(params, "utf-8")));
					GM.setXmlValue(doklad.xmlInfo, "FOFR", "SluzbaModul", GM.getXmlValue(priceResponse, "SELECTED_MODUL"));

					// -- goods name: document number and configured goods name, max. 25 chars

					String nazev = !TextUtils.isEmpty(doklad.prijatyDoklad) ? doklad.prijatyDoklad : doklad.cisloDokladu;
					if (!TextUtils.isEmpty(config.NazevZbozi)) {
						if (!TextUtils.isEmpty(nazev))
							nazev = nazev + "-";
						nazev = nazev + config.NazevZbozi;
					}
					GM.setXmlValue(doklad.xmlInfo, "FOFR", "NazevZbozi", nazev.length() > 25 ? nazev.substring(0, 25) : nazev);
					break;
				}

				// PPL
				case 0: {
					if (sprintPack) {
						sql = String.format("SELECT depo, region, sortcode FROM S5JET_Mobile_%s_Route WHERE ZipFrom <='%s' AND ZipTo>='%s'",
								"PPLS",
								sqlText(dodAddr.psc), sqlText(dodAddr.psc));
						cmd.set(33, "SqlTable|".concat(sql));
						if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
							synchronized (strLastErr) {
								strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
							}
							publishProgress(-2);
							return;
						}
						cmd.getTableRow(record);
						if (record.size() > 0) {
							final String route = String.format("%s-%s-%s", record.get("depo"), record.get("region"), record.get("sortcode"));
							GM.setXmlValue(doklad.xmlInfo, "PPL", "Route", route);
						} else {
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n%s: %s\n%s: %s",
										this.context.getString(R.string.errRouteData),
										this.context.getString(R.string.labelStateCode), dodAddr.kodStatu.ISO2,
										this.context.getString(R.string.labelZip), dodAddr.psc);
							}
							publishProgress(-2);
							return;
						}
					} else {
						// get the ProdType field
						int prodType = PPL.getType(baliku);

						// build the RouteRequest XML
						PPLConfig pplcfg = PPL.getConfig(baliku);
						StringWriter strWriter = new StringWriter();
						XmlSerializer xmlWriter = Xml.newSerializer();

						xmlWriter.setOutput(strWriter);
						xmlWriter.startDocument("UTF-8", null);
						xmlWriter.startTag("", "PPL");
						GM.addXmlElement(xmlWriter, "User", pplcfg.User);
						GM.addXmlElement(xmlWriter, "CustID", pplcfg.CustID);
						GM.addXmlElement(xmlWriter, "Pwd", pplcfg.PWD);
						GM.addXmlElement(xmlWriter, "SrvSD", "0");
						GM.addXmlElement(xmlWriter, "SrvED", PPL.hasService(baliku, "ED") ? "1" : "0");
						GM.addXmlElement(xmlWriter, "SrvMD", (prodType == 7 || prodType == 8) ? "1" : "0");
						GM.addXmlElement(xmlWriter, "Street", dodAddr.ulice);
						GM.addXmlElement(xmlWriter, "City", dodAddr.misto);
						GM.addXmlElement(xmlWriter, "Zip", dodAddr.psc);
						GM.addXmlElement(xmlWriter, "Country", dodAddr.kodStatu.ISO2);
						GM.addXmlElement(xmlWriter, "ProdType", String.format("%d", prodType));
						xmlWriter.endTag(xmlWriter.getNamespace(), xmlWriter.getName());
						xmlWriter.endDocument();
						xmlWriter.flush();

						// send the RouteRequest to the server
						cmd.set(33, "PPLRoute|".concat(strWriter.toString()));
						if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
							synchronized (strLastErr) {
								strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
							}
							publishProgress(-2);
							return;
						}

						// get the response
						String resXML = new String(cmd.data, 0, cmd.dataLen, "UTF-16LE");
						ArrayList<String> params = new ArrayList<>();

						GM.splitToList("|", new String(cmd.data, 0, cmd.dataLen, "UTF-16LE"), params);
						if (params.size() < 4) {
							synchronized (strLastErr) {
								strLastErr = String.format("Internal error: bad PPL route response (%s)", resXML);
							}
							publishProgress(-2);
							return;
						}

						// and fill the XML
						GM.setXmlValue(doklad.xmlInfo, "PPL", "DepoCode", params.get(0));
						GM.setXmlValue(doklad.xmlInfo, "PPL", "RouteOut", params.get(1));
						GM.setXmlValue(doklad.xmlInfo, "PPL", "RouteOutSD", params.get(2));
						GM.setXmlValue(doklad.xmlInfo, "PPL", "RouteHightlight", params.get(3));
					}
					break;
				}

				// UPS
				case 2: {
					sql = String.format("SELECT URC.routecode, VER.fileversion, VER.filecreated FROM S5JET_UPS_URC URC " +
									"LEFT JOIN S5JET_UPS_URCVER AS VER ON (1=1) " +
									"WHERE URC.CountryCode='%s' AND URC.PostalFrom<='%s' AND URC.PostalTo>='%s'",
							sqlText(dodAddr.kodStatu.ISO2),
							sqlText(dodAddr.psc), sqlText(dodAddr.psc));
					cmd.set(33, "SqlTable|".concat(sql));
					if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}
					cmd.getTableRow(record);
					if (record.size() > 0) {
						String  fileVer  = record.get("fileversion");
						String  fileDate = record.get("filecreated");
						fileVer = fileVer.replace("URC", "");
						fileVer = !TextUtils.isEmpty(fileVer)
								? String.format("%s %s", fileVer, fileDate)
								: "";
						GM.setXmlValue(doklad.xmlInfo, "UPS", "URC", record.get("routecode"));
						GM.setXmlValue(doklad.xmlInfo, "UPS", "URCVer", fileVer);
					}
					break;
				}

				//GP
				case 4:
				//GeisCargo
				case 16: {
					// get the depot and route
					sql = String.format("SELECT depocode, routecode FROM %s_Route WHERE CountryCode='%s' AND PostalFrom<='%s' AND PostalTo>='%s'",
							baliku.typ == 4 ? "S5JET_Mobile_GP" : "S5JET_Mobile_GeisCargo",
							sqlText(dodAddr.kodStatu.ISO2),
							sqlText(dodAddr.psc), sqlText(dodAddr.psc));
					cmd.set(33, "SqlTable|".concat(sql));
					if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}
					cmd.getTableRow(record);
					if (record.size() > 0) {
						GM.setXmlValue(doklad.xmlInfo, "GP", "Depo", record.get("depocode"));
						GM.setXmlValue(doklad.xmlInfo, "GP", "Trasa", record.get("routecode"));
					} else {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n%s: %s\n%s: %s",
									this.context.getString(R.string.errRouteData),
									this.context.getString(R.string.labelStateCode), dodAddr.kodStatu.ISO2,
									this.context.getString(R.string.labelZip), dodAddr.psc);
						}
						publishProgress(-2);
						return;
					}
					break;
				}

				//DPD
				case 3: {
					String sql1 = "SqlTable|";
					final HashMap<String, Integer>	rowsLayout	= new HashMap<>();
					final ArrayList<String[]>	rows		= new ArrayList<>();

					// get the ServiceID
					String serviceID = baliku.GetDPDServiceID(0);
					SingleAddress customerAddress = (serviceID.equals("337") || serviceID.equals("341") ?
							doklad.getDodAddr(true) : dodAddr);

					rowsLayout.put("ddepot", 0);
					rowsLayout.put("dsort", 1);
					rowsLayout.put("osort", 2);
					rowsLayout.put("fileversion", 3);
					rowsLayout.put("servicecodes", 4);
					rowsLayout.put("groupingpriority", 5);
					rowsLayout.put("routingplaces", 6);

					// get all rows with matched zip code range/postzip number
					sql = String.format("SELECT ddepot, dsort, osort, fileversion, servicecodes, groupingpriority, routingplaces" +
									" FROM S5JET_Mobile_DPD_Routes WHERE DestinationCountry='%s'" +
									" AND ((BeginPostCode<='%s' AND EndPostCode>='%s') OR BeginPostCode='%s')" +
									" ORDER BY RoutingPlaces, ServiceCodes",
							sqlText(customerAddress.kodStatu.ISO2),
							sqlText(customerAddress.psc),
							sqlText(customerAddress.psc),
							sqlText(customerAddress.psc));
					cmd.set(33, sql1 += sql);
					if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = this.context.getString(R.string.errComm) + cmd.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					cmd.getTable(rows, rowsLayout);
					if (rows.size() == 0) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n%s: %s\n%s: %s",
									this.context.getString(R.string.errRouteData),
									this.context.getString(R.string.labelStateCode), customerAddress.kodStatu.ISO2,
									this.context.getString(R.string.labelZip), customerAddress.psc);
						}
						publishProgress(-2);
						return;
					} else {
						// (1) iterate through all rows, until service is the same and return (2) if no such row, return first with empty service
						String[] suitedRow = null;
						for (String[] row : rows) {
							String sc = row[rowsLayout.get("servicecodes")];
							if (TextUtils.isEmpty(sc)) { // serviceCode is empty!
								if (suitedRow == null)
									suitedRow = row; // record found, but do not END yet!!!
							} else { // service code not empty -> check if it matches
								if (DPD.checkService(serviceID, sc)) { // suited row found - can be only from those with non-empty service code, END!
									suitedRow = row;
									break;
								}
							}
						}
						if (suitedRow != null) {
							GM.setXmlValue(doklad.xmlInfo, "DPD", "Country", customerAddress.kodStatu.ISO2);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "PostCode", customerAddress.psc);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "Depo", suitedRow[rowsLayout.get("ddepot")]);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "DSort", suitedRow[rowsLayout.get("dsort")]);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "OSort", suitedRow[rowsLayout.get("osort")]);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "GrpPrior", suitedRow[rowsLayout.get("groupingpriority")]);
							// limit length of routePlaces
							if (!TextUtils.isEmpty(suitedRow[rowsLayout.get("routingplaces")]) && suitedRow[rowsLayout.get("routingplaces")].length() <= 5)
								GM.setXmlValue(doklad.xmlInfo, "DPD", "SSort", suitedRow[rowsLayout.get("routingplaces")]);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "FileVer", suitedRow[rowsLayout.get("fileversion")]);
						} else {
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n%s: %s\n%s: %s",
										this.context.getString(R.string.errRouteData),
										this.context.getString(R.string.labelStateCode), customerAddress.kodStatu.ISO2,
										this.context.getString(R.string.labelZip), customerAddress.psc);
							}
							publishProgress(-2);
							return;
						}
					}
					break;
				}

				//KURYR123
				case 24: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// get parcel datas (SSCC + pack number)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("KURYR123|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					final String packInfo = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					int p = packInfo.indexOf('|');
					if (p <= 0) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s: %s",
									context.getString(R.string.errINTIMEPackQty), packInfo);
						}
						publishProgress(-2);
						return;
					}
					final String packNoList = packInfo.substring(0, p);
					final String REJRdata = packInfo.substring(p + 1);
					GM.setXmlValue(doklad.xmlInfo, "Kuryr123", "Kuryr123labels", REJRdata);
					GM.setXmlValue(doklad.xmlInfo, "Kuryr123", "ShipNo", packNoList);
					for (int i = 0; i < cntPacks; i++) {
						ODokladBalik balik = null;
						for (ODokladBalik b : dokladBaliky_) {
							if (!GM.isGuidValid(b.ciselnaRadaID)) {
								balik = b;
								break;
							}
						}
						if (balik == null) {
							balik = new ODokladBalik();
							dokladBaliky_.add(balik);
						}
						balik.ciselnaRadaID = baliku.id;
						balik.cislo = packNoList;
						if (ssccs != null && i < ssccs.size())
							balik.SSCC = ssccs.get(i);
					}

					// -- seems to be OK ...

					resultOK = true;
					return;
				}
				//JAPO
				case 25: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// get parcel datas (SSCC + pack number)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("JAPO|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// -- fill the baliks data
					String resXML = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					ArrayList<String> params = new ArrayList<>();
					GM.splitToList("|", resXML, params);
					if (params.size() != 2) {
						synchronized (strLastErr) {
							strLastErr = String.format("Návratová hodnota JAPO neobsahuje očekávané údaje - klíč zásilky a URL štítku (%s)", resXML);
						}
						publishProgress(-2);
						return;
					}

					// -- get PackNo list and fill the balik rec.
					final String packNoList = params.get(0);
					for (int i = 0; i < cntPacks; i++) {
						ODokladBalik balik = null;
						for (ODokladBalik b : dokladBaliky_) {
							if (!GM.isGuidValid(b.ciselnaRadaID)) {
								balik = b;
								break;
							}
						}
						if (balik == null) {
							if (dokladBaliky_.size() > 0)
								balik = dokladBaliky_.get(0);
							else {
								balik = new ODokladBalik();
								dokladBaliky_.add(balik);
							}
						}
						balik.ciselnaRadaID = baliku.id;
						balik.cislo = packNoList;
						if (ssccs != null && i < ssccs.size())
							balik.SSCC = ssccs.get(i);
					}

					GM.setXmlValue(doklad.xmlInfo, "JAPO", "JAPOlabelURL", params.get(1));

					// -- seems to be OK ...

					resultOK = true;
					return;
				}

				//Raben
				case 23: {

					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// -- get parcel datas (SSCC + pack number)
					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("RABEN|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}
					// response: pairs of tmpID|packNo, then ShipNo|RouteCode|Depo
					String res = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					final String[] params = res.split("\\|");

					if (params == null || params.length < 2) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s: %s", context.getString(R.string.errINTIMEPackQty), res);
						}
						publishProgress(-2);
						return;
					}

					final int shipIdx = cntPacks * 2;
					if (shipIdx + 3 != params.length) { // validate received count
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n\n(%d / %s: %d)\n\n%s",
									context.getString(R.string.errINTIMEPackQty), params.length - 2, context.getString(R.string.labelExpQty), cntPacks, res);
						}
						publishProgress(-2);
						return;
					}

					int[] cntSSCC = { 0 };
					for (ODokladBalik balik : dokladBaliky_) {
						boolean found = false;
						for (int i = 0; i < cntPacks; i++) { // search the response for the balik's TMPID
							if (balik.tmpID.equalsIgnoreCase(params[i * 2])) {
								balik.ciselnaRadaID = baliku.id;
								balik.cislo = params[i * 2 + 1];
								if (ssccs != null && cntSSCC[0] < ssccs.size())
									balik.SSCC = ssccs.get(cntSSCC[0]++);
								found = true;
								break;
							}
						}
						if (!found) { // balik was not found in the response - report error and stop
							synchronized (strLastErr) {
								strLastErr = String.format("Na serveru nebylo vygenerované číslo pro balení '%s'", balik.cislo);
							}
							publishProgress(-2);
							return;
						}
					}

					// save ShipNo, Route, depo
					Raben.SetShipNo(doklad, params[shipIdx]);
					Raben.SetRouteCode(doklad, params[shipIdx + 1]);
					Raben.SetDepo(doklad, params[shipIdx + 2]);

					resultOK = true;
					return;
				}

				// Sending SPS
				case 22: {

					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					// -- generate SSCC (if to be done)

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// -- SEND PACK DATA AND WAIT FOR SERVER RESPONSE (and fill balicky.cisloBaliku)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("SPS|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// -- get list of package numbers (PackNo list is separated by ';')
					String res = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					ArrayList<String> params = new ArrayList<>();

					GM.splitToList("|", new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE"), params);
					if (params.size() < 2) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s: %s", context.getString(R.string.errINTIMEPackQty), res);
						}
						publishProgress(-2);
						return;
					}

					ArrayList<String> params2 = new ArrayList<>();
					GM.splitToList(";", params.get(0), params2);
					if (cntPacks != params2.size()) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n\n(%d / %s: %d)",
									context.getString(R.string.errINTIMEPackQty), params2.size(), context.getString(R.string.labelExpQty), cntPacks);
						}
						publishProgress(-2);
						return;
					}

					for (int i = 0; i < cntPacks; i++) {
						ODokladBalik balik = null;

						for (ODokladBalik b : dokladBaliky_) {
							if (!GM.isGuidValid(b.ciselnaRadaID)) {
								balik = b;
								break;
							}
						}
						if (balik == null) {
							balik = new ODokladBalik();
							dokladBaliky_.add(balik);
						}
						balik.ciselnaRadaID = baliku.id;
						balik.cislo = params2.get(i);
						if (ssccs != null && i < ssccs.size())
							balik.SSCC = ssccs.get(i);
					}
					if (params.size() > 1) {
						StringBuilder labels = new StringBuilder();

						for (int i = 1; i < params.size(); i++) {
							if (i > 1) labels.append("|");
							labels.append(params.get(i));
						}
						GM.setXmlValue(doklad.xmlInfo, "SPS", "SPSlabels", labels.toString());
					}
					// -- seems to be OK ...

					resultOK = true;
					return;
				}

				// DHLFreightSK
				case 14: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					// -- generate SSCC (if to be done)

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// -- SEND PACK DATA AND WAIT FOR SERVER RESPONSE (and fill balicky.cisloBaliku)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("DHLFreightSK|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// -- get list of package numbers (PackNo list is separated by ';')
					String res = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					ArrayList<String> params = new ArrayList<>();

					GM.splitToList("|", new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE"), params);
					if (params.size() > 0)
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightSK", "ShipNo", params.get(0));
					if (params.size() > 2) {
						StringBuilder labels = new StringBuilder();
						for (int i = 2; i < params.size(); i++) {
							if (i > 2) labels.append("|");
							labels.append(params.get(i));
						}
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightSK", "DHLFreightLabels", labels.toString());
					}
					if (params.size() > 1) {
						ArrayList<String> params2 = new ArrayList<>();
						GM.splitToList(";", params.get(1), params2);
						if (cntPacks != params2.size()) {
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n\n(%d / %s: %d)",
										context.getString(R.string.errINTIMEPackQty), params2.size(), context.getString(R.string.labelExpQty), cntPacks);
							}
							publishProgress(-2);
							return;
						}

						for (int i = 0; i < cntPacks; i++) {
							ODokladBalik balik = null;

							for (ODokladBalik b : dokladBaliky_) {
								if (!GM.isGuidValid(b.ciselnaRadaID)) {
									balik = b;
									break;
								}
							}
							if (balik == null) {
								balik = new ODokladBalik();
								dokladBaliky_.add(balik);
							}
							balik.ciselnaRadaID = baliku.id;
							balik.cislo = params2.get(i);
							if (ssccs != null && i < ssccs.size())
								balik.SSCC = ssccs.get(i);
						}
					}

					// -- seems to be OK ...

					resultOK = true;
					return;
				}

				// GLS
				case 1: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					// -- generate SSCC (if to be done)

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// -- SEND PACK DATA AND WAIT FOR SERVER RESPONSE (and fill balicky.cisloBaliku)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("GLS|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// -- get list of package numbers (PackNo list is separated by '|')
					final String packInfo = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					final String[] params = packInfo.split("\\|");

					if (params == null || params.length < 2) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s: %s",
									this.context.getString(R.string.errINTIMEPackQty), packInfo);
						}
						publishProgress(-2);
						return;
					}

					if (params.length - 2 != cntPacks) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n\n(%d / %s: %d)\n\n%s",
									this.context.getString(R.string.errINTIMEPackQty), params.length - 2,
									this.context.getString(R.string.labelExpQty), cntPacks, packInfo);
						}
						publishProgress(-2);
						return;
					}

					for (int i = 0; i < cntPacks; i++) {
						ODokladBalik balik = null;

						for (ODokladBalik b : dokladBaliky_) {
							if (!GM.isGuidValid(b.ciselnaRadaID)) {
								balik = b;
								break;
							}
						}
						if (balik == null) {
							balik = new ODokladBalik();
							dokladBaliky_.add(balik);
						}
						balik.ciselnaRadaID = baliku.id;
						balik.cislo = params[i + 2];
						if (ssccs != null && i < ssccs.size())
							balik.SSCC = ssccs.get(i);
					}
					GM.setXmlValue(doklad.xmlInfo, "GLS", "Depo", params[0]);
					GM.setXmlValue(doklad.xmlInfo, "GLS", "Ridic", params[1]);

					resultOK = true;
					return;
				}

				// DHLFreightCZFreApi
				case 27: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					// -- generate SSCC (if to be done)

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// -- SEND DOKLAD DATA AND WAIT FOR SERVER RESPONSE (and fill dokladBalik)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("DHLFreightCZFreApi|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// -- get list of package numbers (PackNo list is separated by ';')
					final String packInfo = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					final ArrayList<String> params = new ArrayList<>();

					GM.splitToList("|", new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE"), params);
					if (params.size() > 0) {
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightCZFreApi", "DatovaVeta", params.get(0));
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightCZFreApi", "ShipNo", params.get(1));
					}
					if (params.size() > 3) {
						StringBuilder labels = new StringBuilder();
						for (int i = 3; i < params.size(); i++) {
							if (i > 3) labels.append("|");
							labels.append(params.get(i));
						}
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightCZFreApi", "DHLFreightLabels", labels.toString());
					}
					if (params.size() > 2) {
						final ArrayList<String> params2 = new ArrayList<>();
						GM.splitToList(";", params.get(2), params2);
						if (cntPacks != params2.size()) {
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n\n(%d / %s: %d)",
										context.getString(R.string.errINTIMEPackQty), params2.size(), context.getString(R.string.labelExpQty), cntPacks);
							}
							publishProgress(-2);
							return;
						}

						for (int i = 0; i < cntPacks; i++) {
							ODokladBalik balik = null;

							for (ODokladBalik b : dokladBaliky_) {
								if (!GM.isGuidValid(b.ciselnaRadaID)) {
									balik = b;
									break;
								}
							}
							if (balik == null) {
								balik = new ODokladBalik();
								dokladBaliky_.add(balik);
							}
							balik.ciselnaRadaID = baliku.id;
							balik.cislo = params2.get(i);
							if (ssccs != null && i < ssccs.size())
								balik.SSCC = ssccs.get(i);
						}
					}

					// -- seems to be OK ...

					resultOK = true;
					return;
				}
			}
		}

		// -- lock the number range, create the pack numbers and store the new counter; the range is unlocked again in any case

		try {
			sql = String.format("UPDATE S5JET_Mobile_CiselnaRada%s SET LockBy = '%s' WHERE (LockBy IS NULL OR LockBy = '') AND ID = '%s'",
					baliku == null ? "SSCC" : "Baliku",
					setup.hhcCode,
					baliku == null ? CoApp.SSCCradaID : baliku.id);
			if (baliku != null && baliku.generovatSSCC)
				sql += String.format(";\nUPDATE S5JET_Mobile_CiselnaRadaSSCC SET LockBy = '%s' WHERE (LockBy IS NULL OR LockBy = '') AND ID = '%s'",
						setup.hhcCode, CoApp.SSCCradaID);
			cmd.set(33, "SqlExecute|".concat(sql));
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);
				return;
			}

			// -- read the range

			if (baliku == null)
				sql = String.format("SELECT Cislo, CisloOd, CisloDo, Prefix, LockBy FROM S5JET_Mobile_CiselnaRadaSSCC WHERE ID = '%s'",
						CoApp.SSCCradaID);
			else
				sql = String.format("SELECT Cislo, CisloOd, CisloDo, PocetMist, Prefix, %sDobirka, LockBy FROM S5JET_Mobile_CiselnaRadaBaliku WHERE ID = '%s'",
						sprintPack ? "Cislo2, CisloOd2, CisloDo2, PocetMist2, Prefix2," : "",
						baliku.id);
			cmd.set(33, "SqlTable|".concat(sql));
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);
				return;
			}

			cmd.getTableRow(record);
			if (record.size() == 0) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s\n(%s)",
							this.context.getString(R.string.errNumRangeInvalid),
							baliku == null ? "SSCC" : baliku.kod);
				}
				publishProgress(-2);
				return;
			}
			if (!setup.hhcCode.equalsIgnoreCase(record.get("lockby"))) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s\n(%s)",
							this.context.getString(R.string.errNumRangeLocked), record.get("lockby"));
				}
				publishProgress(-2);
				return;
			}

			// sprint packs take their pack numbers from the second range (Cislo2 ...)
			final int		pocetMist	= (baliku == null ? 0 : Integer.parseInt(record.get(sprintPack ? "pocetmist2" : "pocetmist")));
			final String	prefix		= record.get(sprintPack ? "prefix2" : "prefix");
			final int		cisloOd		= Integer.parseInt(record.get(sprintPack ? "cislood2" : "cislood"));
			final int		cisloDo		= Integer.parseInt(record.get(sprintPack ? "cislodo2" : "cislodo"));
			int				cislo		= Integer.parseInt(record.get(sprintPack ? "cislo2" : "cislo"));

			if (cislo + cntPacks > cisloDo ||
					(sprintPack && Integer.parseInt(record.get("cislo")) + 1 > Integer.parseInt(record.get("cislodo")))) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s\n(%s)",
							this.context.getString(R.string.errNumRangeOut),
							baliku == null ? "SSCC" : baliku.kod);
				}
				publishProgress(-2);
				return;
			}
			if (cislo < cisloOd)
				cislo = cisloOd - 1;

			if (baliku != null) {
				baliku.cisloOd = cisloOd;
				baliku.cisloDo = cisloDo;
				baliku.prefix = prefix;
				if (sprintPack && baliku.prefix.length() + pocetMist != 19) {
					synchronized (strLastErr) {
						strLastErr = String.format("%s\n(%s)",
								"Číslo zásilky DHL Freight CZ musí začínat písmeny JJ a mít celkovou délku 19 znaků (prefix + počet míst). Zkontrolujte nastavení číselné řady balíku na serveru!",
								baliku.kod);
					}
					publishProgress(-2);
					return;
				}
			}

			// -- read the SSCC range (if to be generated)

			String ssccPrefix = "";
			int ssccNo;
			if (baliku != null && baliku.generovatSSCC) {
				sql = String.format("SELECT Cislo, CisloOd, CisloDo, Prefix, LockBy FROM S5JET_Mobile_CiselnaRadaSSCC WHERE ID = '%s'",
						CoApp.SSCCradaID);
				cmd.set(33, "SqlTable|".concat(sql));
				if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
					}
					publishProgress(-2);
					return;
				}

				final HashMap<String, String> ssccRecord = new HashMap<>();
				cmd.getTableRow(ssccRecord);
				if (ssccRecord.size() == 0) {
					synchronized (strLastErr) {
						strLastErr = String.format("%s\n(SSCC)",
								this.context.getString(R.string.errNumRangeInvalid));
					}
					publishProgress(-2);
					return;
				}
				if (!setup.hhcCode.equalsIgnoreCase(ssccRecord.get("lockby"))) {
					synchronized (strLastErr) {
						strLastErr = String.format("SSCC %s\n(%s)",
								this.context.getString(R.string.errNumRangeLocked), ssccRecord.get("lockby"));
					}
					publishProgress(-2);
					return;
				}

				final String ssccRangePrefix = ssccRecord.get("prefix");
				ssccNo = Integer.parseInt(ssccRecord.get("cislo"));
				final int ssccOd = Integer.parseInt(ssccRecord.get("cislood"));
				if (ssccNo + cntPacks > Integer.parseInt(ssccRecord.get("cislodo"))) {
					synchronized (strLastErr) {
						strLastErr = String.format("%s\n(SSCC)",
								this.context.getString(R.string.errNumRangeOut));
					}
					publishProgress(-2);
					return;
				}
				if (ssccNo < ssccOd)
					ssccNo = ssccOd - 1;
				ssccPrefix = ssccRangePrefix;
			} else {
				ssccNo = 0;
			}

			// -- create the pack numbers

			for (int i = 0; i < cntPacks; i++) {
				// these carriers use one number for all packs of the shipment
				if (i == 0 || baliku == null ||
						(baliku.typ != 16 && baliku.typ != 19 && baliku.typ != 21 && baliku.typ != 20))
					cislo++;

				ODokladBalik balik = null;
				for (ODokladBalik b : dokladBaliky_) {
					if (!GM.isGuidValid(b.ciselnaRadaID) &&
							(baliku != null || b.cislo == null || b.cislo.length() != 18)) {
						balik = b;
						break;
					}
				}
				if (balik == null) {
					balik = new ODokladBalik();
					dokladBaliky_.add(balik);
				}

				if (baliku != null) {
					balik.ciselnaRadaID = baliku.id;
					if (sprintPack) {
						final String packSuffix = (i <= 8 ? "0" + (i + 1) : String.valueOf(i + 1));
						balik.cislo = baliku.generatePackNo(this.context, cislo, pocetMist, i) + packSuffix;
					} else {
						balik.cislo = baliku.generatePackNo(this.context, cislo, pocetMist, i);
					}
					if (baliku.generovatSSCC)
						balik.SSCC = OCiselnaRadaBaliku.generateSSCC(this.context, ssccPrefix, ++ssccNo);
				} else {
					balik.cislo = OCiselnaRadaBaliku.generateSSCC(this.context, prefix, cislo);
					balik.SSCC = balik.cislo;
				}
			}

			// -- sprint: shipment number from the first range

			int newCislo;
			if (sprintPack) {
				baliku.cisloOd = Integer.parseInt(record.get("cislood"));
				baliku.cisloDo = Integer.parseInt(record.get("cislodo"));
				baliku.prefix = record.get("prefix").trim();
				final int shipPocetMist = Integer.parseInt(record.get("pocetmist"));
				final int shipCislo = Integer.parseInt(record.get("cislo"));
				newCislo = (shipCislo < baliku.cisloOd ? baliku.cisloOd - 1 : shipCislo) + 1;
				GM.setXmlValue(doklad.xmlInfo, "PPL", "SprintShipNo",
						baliku.generatePackNo(this.context, newCislo, shipPocetMist, 0));
			} else {
				newCislo = cislo;
			}

			// -- store the new counters

			sql = String.format("UPDATE S5JET_Mobile_CiselnaRada%s SET Cislo = %d %s WHERE LockBy = '%s' AND ID = '%s'",
					baliku == null ? "SSCC" : "Baliku",
					newCislo,
					sprintPack ? String.format(",Cislo2=%d", cislo) : "",
					setup.hhcCode,
					baliku == null ? CoApp.SSCCradaID : baliku.id);
			if (baliku != null && baliku.generovatSSCC)
				sql += String.format(";\nUPDATE S5JET_Mobile_CiselnaRadaSSCC SET Cislo = %d WHERE LockBy = '%s' AND ID = '%s'",
						ssccNo, setup.hhcCode, CoApp.SSCCradaID);
			cmd.set(33, "SqlExecute|".concat(sql));
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);
				return;
			}
		} finally {
			String unlockSql = String.format("UPDATE S5JET_Mobile_CiselnaRada%s SET LockBy = '' WHERE LockBy = '%s' AND ID = '%s'",
					baliku == null ? "SSCC" : "Baliku",
					setup.hhcCode,
					baliku == null ? CoApp.SSCCradaID : baliku.id);
			if (baliku != null && baliku.generovatSSCC)
				unlockSql += String.format(";\nUPDATE S5JET_Mobile_CiselnaRadaSSCC SET LockBy = '' WHERE LockBy = '%s' AND ID = '%s'",
						setup.hhcCode, CoApp.SSCCradaID);
			cmd.set(33, "SqlExecute|".concat(unlockSql));
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);
				return;
			}
		}

		// -- seems to be OK ...

		resultOK = true;
	}
}
