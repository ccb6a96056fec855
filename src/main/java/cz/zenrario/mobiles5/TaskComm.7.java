package cz.zenrario.mobiles5;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

class TaskComm extends AsyncTask<Void, Integer, Void> {
    private String strLastErr = "";
    private boolean resultOK = false;
    private Context context = null;
    public HashMap<Integer, Object> extraData = new HashMap<>();

    /**
     * Runs up to three independent phases, each chosen by an entry in extraData: key 11 downloads
     * activities, key 10 downloads document history, and keys 14 and 13 together refresh one stock
     * record. Any failure returns early with resultOK still false. A phase that fails sets
     * strLastErr and publishes -2 before returning.
     */
    void downloadOnlineData() throws Exception {
        // Key 0 holds the company GUID that every phase filters by. When it is absent, an empty
        // string is used.
        final String firmaGuid = this.extraData.containsKey(0) ? (String)this.extraData.get(0) : "";

        if (!connect())
            return;

        if (TaskComm.this.extraData.containsKey(11) && (Boolean)TaskComm.this.extraData.get(11)) {
            publishProgress(5);

            // Maps each column name to its index in the rows that getTable fills. The indices must
            // follow the column order of the SELECT below, or every field lands in the wrong
            // column.
            final HashMap<String, Integer> mapAktivita = new HashMap<>();
            mapAktivita.put("ID", 0);
            mapAktivita.put("DatumACasZahajeni", 1);
            mapAktivita.put("DatumACasUkonceni", 2);
            mapAktivita.put("Typ_ID", 3);
            mapAktivita.put("Stredisko_ID", 4);
            mapAktivita.put("Zakazka_ID", 5);
            mapAktivita.put("Cinnost_ID", 6);
            mapAktivita.put("Uzivatel_ID", 7);
            mapAktivita.put("Popis", 8);
            mapAktivita.put("Poznamka", 9);
            mapAktivita.put("Termin", 10);
            mapAktivita.put("Splneno", 11);
            mapAktivita.put("PlanovaneZahajeni", 12);
            mapAktivita.put("PlanovaneUkonceni", 13);
            mapAktivita.put("Prideleno_ID", 14);

            ArrayList<String[]> aktivity = new ArrayList<>();

            {
                CommCommand com = new CommCommand();
                // The row limit comes from the max_pocet_zobrazenych_aktivit preference, 20 by
                // default. Rows come newest first by Create_date, so the limit keeps the most
                // recent activities. Single quotes in the GUID are doubled so the value stays
                // inside its SQL literal; O'Brien becomes O''Brien.
                com.set(33, "SqlTable|" + String.format("SELECT TOP %s ID, DatumACasZahajeni, DatumACasUkonceni, Typ_ID, Stredisko_ID, Zakazka_ID, " +
                                "Cinnost_ID, Uzivatel_ID, Popis, Poznamka, Termin, Splneno, PlanovaneZahajeni, PlanovaneUkonceni, Prideleno_ID FROM Adresar_Aktivita " +
                                "WHERE ISNULL(Deleted, 0) = 0 AND Firma_ID = '%s' ORDER BY Create_date DESC", String.valueOf(PreferenceManager
                                .getDefaultSharedPreferences(TaskComm.this.context).getInt("max_pocet_zobrazenych_aktivit", 20)), firmaGuid.replace("'", "''")));
                if (!sendCommand(com) || !receiveCommand(com) || com.cmd != 10) {
                    synchronized (TaskComm.this.strLastErr) {
                        TaskComm.this.strLastErr = TaskComm.this.context.getString(R.string.errComm) + com.getErrorMessage();
                    }

                    publishProgress(-2);
                    return;
                }
                publishProgress(8);

                com.getTable(aktivity, mapAktivita);
            }

            ContentValues cv = new ContentValues();
            for (String[] akt : aktivity) {
                String akt_id = akt[mapAktivita.get("ID")];
                // The values object is reused across rows. Clearing it stops the insert-only
                // fields added below from leaking into the next row's update.
                cv.clear();
                cv.put("ID", akt_id);
                cv.put("PlanDatumCasZacatku", DBase.ensureDbTime(akt[mapAktivita.get("PlanovaneZahajeni")]));
                cv.put("PlanDatumCasKonce", DBase.ensureDbTime(akt[mapAktivita.get("PlanovaneUkonceni")]));
                cv.put("DatumCasZacatku", DBase.ensureDbTime(akt[mapAktivita.get("DatumACasZahajeni")]));
                cv.put("DatumCasKonce", DBase.ensureDbTime(akt[mapAktivita.get("DatumACasUkonceni")]));
                cv.put("Firma", firmaGuid);
                cv.put("TypAktivity", akt[mapAktivita.get("Typ_ID")]);
                cv.put("Stredisko", akt[mapAktivita.get("Stredisko_ID")]);
                cv.put("Zakazka", akt[mapAktivita.get("Zakazka_ID")]);
                cv.put("Cinnost", akt[mapAktivita.get("Cinnost_ID")]);
                cv.put("Vystavil", akt[mapAktivita.get("Uzivatel_ID")]);
                cv.put("Prideleno_ID", akt[mapAktivita.get("Prideleno_ID")]);
                cv.put("Poznamka", akt[mapAktivita.get("Poznamka")]);
                cv.put("TerminSplneni", DBase.ensureDbTime(akt[mapAktivita.get("Termin")]));
                // An empty value counts as not done. Otherwise only the text true, in any case,
                // counts as done.
                cv.put("Splneno", TextUtils.isEmpty(akt[mapAktivita.get("Splneno")]) ? false : akt[mapAktivita.get("Splneno")].equalsIgnoreCase("true"));
                cv.put("Uploaded", true);

                // Updates the existing row first and inserts only when no row matched. The three
                // visit fields are set only on insert, so an update never resets a visit already
                // planned on the device.
                if (DBase.db.update("Aktivita", cv, "ID=?", new String[]{akt_id}) < 1) {
                    cv.put("PlanovanaNavsteva", false);
                    cv.put("PoradiNavstevy", 0);
                    cv.put("StavNavstevy", 0);

                    DBase.db.insertOrThrow("Aktivita", null, cv);
                }
            }
        }

        if (TaskComm.this.extraData.containsKey(10) && (Boolean)TaskComm.this.extraData.get(10)) {
            publishProgress(5);

            CommCommand com = new CommCommand(34, firmaGuid);
            if (!sendCommand(com) || !receiveCommand(com) || com.cmd != 10) {
                synchronized (TaskComm.this.strLastErr) {
                    TaskComm.this.strLastErr = String.format("%s%s", TaskComm.this.context.getString(R.string.errConvertOnServer), com.getErrorMessage());
                }

                publishProgress(-2);
                return;
            }

            FileData file = new FileData();

            if (!receiveFile("MobileS5A_Hist.zip", file, false)) return;

            publishProgress(8);

            // The company's whole history is replaced by the downloaded file. The second statement
            // then drops every item whose document no longer exists, which includes items orphaned
            // earlier.
            DBase.db.execSQL("DELETE FROM Historie WHERE FirmaID = ?", new Object[]{firmaGuid});
            DBase.db.execSQL("DELETE FROM HistoriePolozka WHERE Historie NOT IN (SELECT ID FROM Historie)");

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(GM.getXmlFromZip(file.buff, file.length)));

            // Holds the ID of the most recent Doklad element so that the Polozka elements after it
            // are linked to it. An item that comes before any Doklad gets an empty parent ID.
            String currHist = "";
            ContentValues cv = new ContentValues();

            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String name = xpp.getName();

                    if (name.equalsIgnoreCase("Doklad") || name.equalsIgnoreCase("Polozka")) {
                        final boolean isDoklad = name.equalsIgnoreCase("Doklad");

                        // Each Doklad or Polozka element starts from empty values, so no attribute
                        // carries over from the previous element.
                        cv.clear();

                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            final String attribName = xpp.getAttributeName(i);
                            final String attribValue = xpp.getAttributeValue(i);

                            if (isDoklad) {
                                if (attribName.equalsIgnoreCase("ID")) {
                                    // The raw attribute value is kept for matching and linking.
                                    // The stored ID goes through DBase.dbGuid.
                                    currHist = attribValue;
                                    cv.put("ID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("TypDokladu")) {
                                    cv.put("TypDokladu", attribValue);
                                } else if (attribName.equalsIgnoreCase("Cislo")) {
                                    cv.put("Cislo", attribValue);
                                } else if (attribName.equalsIgnoreCase("DatumVytvoreni")) {
                                    cv.put("DatumVytvoreni", DBase.ensureDbTime(attribValue));
                                } else if (attribName.equalsIgnoreCase("DatumUhrady")) {
                                    cv.put("DatumUhrady", DBase.ensureDbTime(attribValue));
                                } else if (attribName.equalsIgnoreCase("DatumSplatDod")) {
                                    cv.put("DatumSplatDod", DBase.ensureDbTime(attribValue));
                                } else if (attribName.equalsIgnoreCase("Nazev")) {
                                    cv.put("Nazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("Vystavil")) {
                                    cv.put("Vystavil", attribValue);
                                } else if (attribName.equalsIgnoreCase("PrijatyDoklad")) {
                                    cv.put("PrijatyDoklad", attribValue);
                                } else if (attribName.equalsIgnoreCase("Poznamka")) {
                                    cv.put("Poznamka", attribValue);
                                } else if (attribName.equalsIgnoreCase("Firma")) {
                                    cv.put("FirmaID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("FirmaNazev")) {
                                    cv.put("FirmaNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("FirmaUlice")) {
                                    cv.put("FirmaUlice", attribValue);
                                } else if (attribName.equalsIgnoreCase("FirmaMisto")) {
                                    cv.put("FirmaMisto", attribValue);
                                } else if (attribName.equalsIgnoreCase("FirmaPsc")) {
                                    cv.put("FirmaPsc", attribValue);
                                } else if (attribName.equalsIgnoreCase("ZpusobPlatby")) {
                                    cv.put("ZpusobPlatbyID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("ZpPlatbyNazev")) {
                                    cv.put("ZpusobPlatbyNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("ZpusobDopravy")) {
                                    cv.put("ZpusobDopravyID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("ZpDopravyNazev")) {
                                    cv.put("ZpusobDopravyNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("DphStat_ID")) {
                                    cv.put("DphStat_ID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("Stredisko")) {
                                    cv.put("StrediskoID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("StrediskoNazev")) {
                                    cv.put("StrediskoNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("Zakazka")) {
                                    cv.put("ZakazkaID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("ZakazkaNazev")) {
                                    cv.put("ZakazkaNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("Cinnost")) {
                                    cv.put("CinnostID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("CinnostNazev")) {
                                    cv.put("CinnostNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("CenaZaklad")) {
                                    // Amounts and quantities go through GM.parseQty rather than
                                    // being stored as text.
                                    cv.put("CenaZaklad", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaDPH")) {
                                    cv.put("CenaDPH", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaCelkem")) {
                                    cv.put("CenaCelkem", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("ZbyvaKUhrade")) {
                                    cv.put("ZbyvaKUhrade", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("Sleva")) {
                                    cv.put("Sleva", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("KodMeny")) {
                                    cv.put("KodMeny", attribValue);
                                } else if (attribName.equalsIgnoreCase("PocetPolozek")) {
                                    cv.put("PocetPolozek", attribValue);
                                }
                            } else {
                                if (attribName.equalsIgnoreCase("ID")) {
                                    cv.put("ID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("Zasoba")) {
                                    cv.put("ZasobaID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("Sklad")) {
                                    cv.put("SkladID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("SkladNazev")) {
                                    cv.put("SkladNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("Artikl")) {
                                    cv.put("ArtiklID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("ArtiklNazev")) {
                                    cv.put("ArtiklNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("ArtiklKod")) {
                                    cv.put("ArtiklKod", attribValue);
                                } else if (attribName.equalsIgnoreCase("ArtiklKatalog")) {
                                    cv.put("ArtiklKatalog", attribValue);
                                } else if (attribName.equalsIgnoreCase("Mnozstvi")) {
                                    cv.put("Mnozstvi", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaJednotkova")) {
                                    cv.put("CenaJednotkova", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaPoSleve")) {
                                    cv.put("CenaPoSleve", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaZaklad")) {
                                    cv.put("CenaZaklad", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaDPH")) {
                                    cv.put("CenaDPH", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaCelkem")) {
                                    cv.put("CenaCelkem", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("TypCeny")) {
                                    cv.put("TypCeny", attribValue);
                                } else if (attribName.equalsIgnoreCase("DruhSazbyDPH")) {
                                    cv.put("DruhSazbyDPH", attribValue);
                                } else if (attribName.equalsIgnoreCase("SazbaDPH")) {
                                    cv.put("SazbaDPHID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("Poradi")) {
                                    cv.put("Poradi", attribValue);
                                } else if (attribName.equalsIgnoreCase("NadrazenaPolozka")) {
                                    cv.put("NadrazenaPolozka_ID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("VazbaTypVazby")) {
                                    cv.put("VazbaTypVazby", attribValue);
                                } else if (attribName.equalsIgnoreCase("VazbaPocetCelek")) {
                                    cv.put("VazbaPocetCelek", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("VazbaPocetPrvek")) {
                                    cv.put("VazbaPocetPrvek", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("VazbaIgnorovatPomer")) {
                                    // Only the text true, in any case, gives true. Any other
                                    // value, including an empty one, gives false.
                                    cv.put("VazbaIgnorovatPomer", attribValue.equalsIgnoreCase("true"));
                                } else if (attribName.equalsIgnoreCase("VazbaPricitatCenu")) {
                                    cv.put("VazbaPricitatCenu", attribValue.equalsIgnoreCase("true"));
                                } else if (attribName.equalsIgnoreCase("VazbaZobrazovatNaVystupu")) {
                                    cv.put("VazbaZobrazovatNaVystupu", attribValue.equalsIgnoreCase("true"));
                                }
                            }
                        }

                        if (isDoklad) {
                            if (DBase.db.update("Historie", cv, "ID=?", new String[]{currHist}) < 1)
                                DBase.db.insertOrThrow("Historie", null, cv);
                            else {
                                DBase.db.execSQL("DELETE FROM Historie WHERE ID = ?", new Object[]{currHist});
                                DBase.db.execSQL("DELETE FROM HistoriePolozka WHERE Historie = ?", new Object[]{currHist});
                            }
                        } else {
                            // Links the item to the latest Doklad seen before it in the file.
                            cv.put("Historie", currHist);
                            DBase.db.insertOrThrow("HistoriePolozka", null, cv);
                        }
                    }
                }
            }
        }

        // The stock phase runs only when both a warehouse (key 14) and an article (key 13) are
        // given.
        if (TaskComm.this.extraData.containsKey(14)&&TaskComm.this.extraData.containsKey(13)) {
            publishProgress(8);

            String skladId = (String)TaskComm.this.extraData.get(14);
            String artiklId = (String)TaskComm.this.extraData.get(13);

            // The pattern's ID is compared with the ID of the stock record the server returns.
            // When the pattern is not valid, the local pending quantities are not computed.
            final OZasoba pattern = new OZasoba(skladId, artiklId);
            String sql;
            SQLiteDatabase db;
            ContentValues cv;

            publishProgress(5);

            CommCommand com = new CommCommand(33, String.format("ZasobaRead|%s|%s", artiklId, skladId));
            if (!sendCommand(com) || !receiveCommand(com) || com.cmd != 10) {
                synchronized (TaskComm.this.strLastErr) {
                    TaskComm.this.strLastErr = TaskComm.this.context.getString(R.string.errComm) + com.getErrorMessage();
                }

                publishProgress(-2);
                return;
            }

            // The reply is already held in com.data, so the connection is closed before the local
            // processing starts.
            disconnect();
            publishProgress(8);

            // Checked after the network step and before any local write, so a cancelled task
            // leaves the database unchanged.
            if (isCancelled())
                return;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(GM.getXmlFromZip(com.data, com.dataLen)));

            // quantities from documents not yet uploaded, added on top of the server's stock
            HashMap<String, Double> stockDet = new HashMap<>();
            double stockMnozPlus = 0;

            db = DBase.db;

            try {
                if (pattern.isValid()) {
                    // Sums quantities from documents that are not yet uploaded, because the
                    // server's stock does not include them yet. Move type 2 adds, type 1
                    // subtracts, and type 3 (a transfer) subtracts from the source warehouse and
                    // adds to the target. Rows are sorted by item ID so all rows of one item are
                    // adjacent, which the first-row check below relies on.
                    sql = String.format("SELECT D.TypSklPohybu, DP.Mnozstvi, DP.Sklad, P.CilovySklad, DPD.Mnozstvi as DetMnozstvi, DPD.ZasDetail, DPD.ZasDetail2, DP.ID as PolID FROM DokladPolozka DP INNER JOIN Doklad D ON D.ID = DP.Doklad LEFT OUTER JOIN Prevodka P ON P.ID = D.ID LEFT OUTER JOIN DokladPolozkaDetail DPD ON DPD.Polozka = DP.ID WHERE D.Uploaded <> 1 AND D.TypSklPohybu IN (%d, %d, %d) AND DP.Artikl = ? AND (DP.Sklad = ? OR P.CilovySklad = ?) ORDER BY DP.ID", 2, 1, 3);
                    Cursor c = null;
                    try {
                        c = DBase.db.rawQuery(sql, new String[]{artiklId, skladId, skladId});

                        String oldPolID = "";

                        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                            double currMnoz;
                            String currPolId = DBase.getString(c, "PolID");

                            // The LEFT JOIN gives one row per detail of an item, so the item
                            // quantity is counted only on its first row. For example, an item of 5
                            // with three detail rows adds 5, not 15. Detail quantities are still
                            // summed on every row.
                            if (!currPolId.equalsIgnoreCase(oldPolID)) {
                                currMnoz = DBase.getDouble(c, "Mnozstvi");
                                oldPolID = currPolId;
                            } else
                                currMnoz = 0;

                            double detMnoz = DBase.getDouble(c, "DetMnozstvi");
                            String currZasDet = DBase.getString(c, "ZasDetail");
                            String currZasDet2 = DBase.getString(c, "ZasDetail2");

                            switch (DBase.getInt(c, "TypSklPohybu")) {
                                case 2:
                                    stockMnozPlus += currMnoz;

                                    // Per-detail changes are keyed by the detail ID. Rows without
                                    // a valid detail GUID change only the total.
                                    if (GM.isGuidValid(currZasDet))
                                        stockDet.put(currZasDet, (stockDet.containsKey(currZasDet) ? stockDet.get(currZasDet) : 0) + detMnoz);
                                    break;
                                case 1:
                                    stockMnozPlus -= currMnoz;

                                    if (GM.isGuidValid(currZasDet))
                                        stockDet.put(currZasDet, (stockDet.containsKey(currZasDet) ? stockDet.get(currZasDet) : 0) - detMnoz);
                                    break;
                                case 3:
                                    // Both branches can match when the source and target
                                    // warehouses are the same. The transfer then nets to zero.
                                    if (skladId.equalsIgnoreCase(DBase.getString(c, "Sklad"))) {
                                        stockMnozPlus -= currMnoz;

                                        if (GM.isGuidValid(currZasDet))
                                            stockDet.put(currZasDet, (stockDet.containsKey(currZasDet) ? stockDet.get(currZasDet) : 0) - detMnoz);
                                    }
                                    if (skladId.equalsIgnoreCase(DBase.getString(c, "CilovySklad"))) {
                                        stockMnozPlus += currMnoz;

                                        // For a transfer, the target side uses the second detail
                                        // ID, ZasDetail2.
                                        if (GM.isGuidValid(currZasDet2))
                                            stockDet.put(currZasDet2, (stockDet.containsKey(currZasDet2) ? stockDet.get(currZasDet2) : 0) + detMnoz);
                                    }
                                    break;
                            }
                        }
                    } finally {
                        if (c != null && !c.isClosed())
                            c.close();
                    }
                }

                cv = new ContentValues();

                // All stock writes share one transaction. An early return or an exception skips
                // setTransactionSuccessful, so the finally block rolls everything back.
                db.beginTransaction();

                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();

                        cv.clear();
                        if (tagName.equalsIgnoreCase("Zasoba")) {
                            OZasoba zas = new OZasoba();
                            zas.loadFromXML(parser);

                            // Without a valid pattern, any record from the server is accepted and
                            // no pending quantity is added. With a valid pattern, the IDs must
                            // match.
                            if (!pattern.isValid() || zas.id.equalsIgnoreCase(pattern.id)) {
                                cv.put("VychoziSkPozice", zas.vychoziSkPozID);
                                cv.put("Skupina", zas.skupinaID);
                                // Example: server stock 10, with a pending receipt of 3 and a
                                // pending issue of 1, gives 12.
                                cv.put("Mnozstvi", zas.mnozstvi + (pattern.isValid() ? stockMnozPlus : 0));
                                cv.put("Objednano", zas.objednano);
                                cv.put("Rezervovano", zas.rezervovano);
                                cv.put("VydejDoMinusu", zas.vydejDoMinusu);

                                // Rows are matched by warehouse and article. The ID, warehouse and
                                // article are written only when a new row is inserted.
                                if (db.update("Zasoba", cv, "Sklad=? AND Artikl=?", new String[]{skladId, artiklId}) <= 0) {
                                    cv.put("ID", zas.id);
                                    cv.put("Sklad", skladId);
                                    cv.put("Artikl", artiklId);

                                    db.insertOrThrow("Zasoba", null, cv);
                                }
                            } else {
                                synchronized (TaskComm.this.strLastErr) {
                                    // A record that exists with a different ID than the local one
                                    // aborts the phase. The return runs the finally block, which
                                    // rolls back any writes made so far.
                                    TaskComm.this.strLastErr = "Aktualizaci zásoby nelze provést, protože v Money existuje s jiným ID než zásoba v lokální databázi";
                                }

                                publishProgress(-2);
                                return;
                            }
                        } else if (tagName.equalsIgnoreCase("ZasobaDetail")) {
                            OZasobaDetail item = new OZasobaDetail();
                            item.loadFromXML(parser);

                            // A missing detail ID is first derived through the OZasobaDetail
                            // constructor from the stock ID, position and series. Only if that
                            // still gives no valid GUID is GM.newGuid() used.
                            if (!GM.isGuidValid(item.id))
                                item.id = new OZasobaDetail(item.zasobaID, item.skPozID, item.serie).id;

                            if (!GM.isGuidValid(item.id))
                                item.id = GM.newGuid();

                            cv.clear();

                            // Adds the pending change collected for this detail ID, if any, to the
                            // server quantity.
                            double mnoz = (double) item.mnozstvi + (stockDet.containsKey(item.id) ? stockDet.get(item.id) : 0);

                            cv.put("Mnozstvi", mnoz);
                            cv.put("Poznamka", item.poznamka);

                            // Matched by detail ID. The stock link, position, series and expiry
                            // are written only on insert, so existing rows keep their values for
                            // these.
                            if (db.update("ZasobaDetail", cv, "ID=?", new String[]{item.id}) <= 0) {
                                cv.put("ID", item.id);
                                cv.put("Zasoba", item.zasobaID);
                                cv.put("SkPozice", item.skPozID);
                                cv.put("Serie", item.serie);
                                cv.put("Exspirace", DBase.dbTime(item.dtExpirace));

                                db.insertOrThrow("ZasobaDetail", null, cv);
                            }
                        }
                    }
                }

                db.setTransactionSuccessful();
            } finally {
                // Errors from ending the transaction are swallowed so they do not hide an
                // exception already thrown from the try block.
                try {
                    if (db.inTransaction())
                        db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }

        // Reached only when every requested phase completed. This includes the case where no phase
        // was requested but connect() succeeded.
        TaskComm.this.resultOK = true;
    }
}
