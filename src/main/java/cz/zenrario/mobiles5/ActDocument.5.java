package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.widget.AdapterView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActDocument extends ActProdSel implements OnHeaderListGetValueListener, OnHeaderListGetColorListener, AdapterView.OnItemLongClickListener {

	/** Maximalni poradi polozky dokladu. */
	private int maxPoradi = 0;

	private ODoklad hdrData = new ODoklad();
	private HashMap<String, Double> mapSkPos = new HashMap<String, Double>();
	private HashMap<String, ArrayList<ODokladPolozkaDetail>> mapLnDetail = new HashMap<String, ArrayList<ODokladPolozkaDetail>>();
	private ArrayList<ODokladBalik> arrPack = new ArrayList<ODokladBalik>();

	private String strSpecLineIN = "";

	private TextView tvLineCnt = null;
	private TextView tvMJCnt = null;
	private TextView tvNetPrice = null;
	private TextView tvTotPrice = null;

	/**
	 * Nacte informace o danem vzoru kontroly.
	 * 
	 * @param kontrolaID ID kontroly
	 * @param bExist doklad kontroly jiz je nacten
	 * @return FALSE neplatne ID
	 */
	private boolean initKontrola(final String kontrolaID, final boolean bExist) {

		// A new, editable document is built from scratch, so any previous header, lines, details
		// and packages are dropped first.
		if(!bExist && !bReadOnly) {
			hdrData.reset();
			mapLines.clear();
			mapLnDetail.clear();
			arrPack.clear();
		}

		Cursor cursor = null;
		try {

			// Only one check document may exist per template. If one is found, loading goes
			// through init() on that document instead of creating a new one.
			if(!bExist) {
				final String sSQL = "SELECT ID FROM Doklad WHERE KontrolujeVzor = ?";
				cursor = DBase.db.rawQuery(sSQL, new String[] { kontrolaID });
				if(cursor.moveToFirst()) {
					final String docID = DBase.getString(cursor, 0);
					cursor.close();
					return init(docID);
				}
				// Doklad kontroly zatim neexistuje, zalozi se ze vzoru.
				cursor.close();
				cursor = null;
			}

			final OVzorKontrola  vzor  = new OVzorKontrola(kontrolaID);
			if(!vzor.isValid()) {
				GM.ShowErrorAndFinish(this, "Internal ERROR: invalid document required!");
				return false;
			}

			hdrData.datumVytvoreni.setTimeInMillis(System.currentTimeMillis());

			hdrData.cisloDokladu = vzor.cisloDokladu;
			// A document counts as online if the intent says so or, when reopened, if its note
			// starts with "ONLINE:". Online forces bModified so the totals are recalculated and
			// then replaced by the template totals.
			hdrData.kontrolaOnline = getIntent().hasExtra("online") || 
									(bExist && hdrData.poznamka.startsWith("ONLINE:"));
			if(hdrData.kontrolaOnline) bModified = true;
			
			if(!bExist && !bReadOnly) {
				if(!getIntent().hasExtra("fromMenu")) {
					GM.ShowErrorAndFinish(this, "Internal ERROR: target document not specified!");
					return false;
				}

				hdrData.fromMenu.load(getIntent().getStringExtra("fromMenu"));
				hdrData.setType(hdrData.fromMenu.typDokladu);
				hdrData.dphStatID = vzor.dphStatID;
				hdrData.skupinaS5ID = hdrData.fromMenu.skupinaS5ID;
				hdrData.vzorKontrolaID = vzor.id;
				hdrData.nazev = String.format("Kontrola '%s - %s'", 
						vzor.cisloDokladu, GM.substring(20, vzor.nazev));
				hdrData.odberatel.copyFrom(vzor.firma);
				hdrData.dodaciAdr.copyFrom(vzor.dodaciAdr);
				hdrData.strediskoID = vzor.strediskoID;
				hdrData.zakazkaID  = vzor.zakazkaID;
				hdrData.cinnostID  = vzor.cinnostID;
				hdrData.kodMeny    = vzor.kodMeny;
				hdrData.poznamka   = vzor.poznamka;
			}
			hdrData.cilovySkladID  = vzor.cilovySkladID;

			hdrData.typZdrojDokladu  = vzor.typDokladu;

			String sql = "SELECT VP.*, Z.Mnozstvi AS ZasMnozstvi, Z.VydejDoMinusu, A.Nazev AS ArNazev, "+
					"A.Jednotka AS ArMJ, A.VychoziCena AS ArCena, A.VychoziTypCeny AS ArTypCeny, A.TypArtiklu AS ArTypAr, "+
					"A.TypEvidence AS ArTypEv, A.Hmotnost as ArHmotnost, A.DruhSazbyDPH AS ArDruhDPH, "+
					"A.PovahaDPH_ID AS ArPovahaDPH "+
					"FROM VzorKontrolaPolozka AS VP " +
					"INNER JOIN Artikl AS A ON (A.ID = VP.Artikl) "+
					"LEFT OUTER JOIN Zasoba AS Z ON (Z.Artikl = VP.Artikl AND Z.Sklad = VP.Sklad) "+
					"WHERE VP.Vzor = ?";

			cursor = DBase.db.rawQuery(sql, new String[] { kontrolaID });

			final List<ODokladPolozka> arrNested = new ArrayList<ODokladPolozka>();
			final OVzorKontrolaPolozka vzorLine = new OVzorKontrolaPolozka();
			final StringBuilder specLine = new StringBuilder();
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			final String lastStock = preferences.getString("prod_lastStock", "");

			for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
				vzorLine.load(cursor);

				// The first line's stock becomes the initial stock unless one is already set. A
				// line in the stock used last time always takes over, and that choice is stored
				// back after the loop.
				if(!GM.isGuidValid(iniStock) || vzorLine.skladID.equalsIgnoreCase(lastStock)) {
					iniStock = vzorLine.skladID;
				}

				ODokladPolozka docLine = null;
				if(bExist) {
					// Matching searches top-level lines and one level of sub-lines; deeper nesting
					// is not searched.
					for(final ODokladPolozka line: mapLines.values()) {
						if(vzorLine.id.equalsIgnoreCase(line.polozkaKontrolaID)) {
							docLine = line;
						} else if(line.hasSubLines()) {
							for(final ODokladPolozka line2: line.arrSubLines) {
								if(vzorLine.id.equalsIgnoreCase(line2.polozkaKontrolaID)) {
									docLine = line2;
									break;
								}
							}
						}
						if(docLine != null) break;
					}
					if(docLine != null) {
						/** Pro prehlednost. */
						docLine.nazev = DBase.getString(cursor, "ArNazev");
						docLine.vzorID = vzorLine.hdrID;
						docLine.vzorCisloDokladu = vzor.cisloDokladu;
						if(vzorLine.special) {
							if(specLine.length() > 0) {
								specLine.append(',');
							}
							specLine.append(String.format("'%s'", docLine.id));
						}
						continue;
					}
				}

				// Template lines with zero quantity are never added. In an existing document,
				// unmatched nested template lines are not added either.
				if(vzorLine.mnozstvi == 0 || bReadOnly ||
						(bExist && GM.isGuidValid(vzorLine.nadrazenaPolozkaID))) {
					continue;
				}

				docLine = new ODokladPolozka();
				docLine.id  = vzorLine.id;
				if(vzorLine.special) {
					if(specLine.length() > 0) {
						specLine.append(',');
					}
					specLine.append(String.format("'%s'", docLine.id));
				}

				// Nested template lines are linked to their parents only after the loop, because a
				// parent line may come later in the cursor than its child.
				if(GM.isGuidValid(vzorLine.nadrazenaPolozkaID)) {
					arrNested.add(docLine);
					docLine.nadrazenaPolozkaID =  vzorLine.nadrazenaPolozkaID;
				} else {
					mapLines.put(docLine.id, docLine);
				}

				docLine.poradi    = vzorLine.poradi;
				maxPoradi = Math.max(maxPoradi, docLine.poradi);
				docLine.nazev     = DBase.getString(cursor, "ArNazev");
				docLine.poznamka  = vzorLine.poznamka;
				docLine.artiklID  = vzorLine.artiklID;

				docLine.zasobaID  = vzorLine.zasobaID;
				docLine.skladID   = vzorLine.skladID;
				if(hdrData.typZdrojDokladu == 8) {
					docLine.zasobaCilID = OZasoba.getZasobaID(hdrData.cilovySkladID, docLine.artiklID, true);
				}
				/** Info o polozce kontroly. */
				docLine.vzorID = vzorLine.hdrID;
				docLine.vzorCisloDokladu = vzor.cisloDokladu;
				docLine.polozkaKontrolaID  = vzorLine.id;
				// The template quantity is kept as the target, and the counted quantity starts
				// from zero.
				docLine.mnozstviVzor = vzorLine.mnozstvi;
				/** Sledovana velicina. */
				docLine.mnozstvi  = 0;
				docLine.zadanaMJ  = DBase.getString(cursor, "ArMJ");

				docLine.pevnaCena = hdrData.pevneCeny;
				docLine.sleva     = hdrData.sleva;
				docLine.typCeny   = vzorLine.typCeny;
				docLine.sazbaDPH.load(vzorLine.sazbaDphID);

				docLine.cenaJednotkova  = vzorLine.cenaJednotkova;

				docLine.hmotnostJednotkova = DBase.getDouble(cursor, "ArHmotnost");

				docLine.typArtiklu  = DBase.getInt(cursor, "ArTypAr");

				docLine.vazbaTypVazby       = vzorLine.vazbaTypVazby;
				docLine.vazbaPocetCelek     = vzorLine.vazbaPocetCelek;
				docLine.vazbaPocetPrvek     = vzorLine.vazbaPocetPrvek;
				docLine.vazbaIgnorovatPomer = vzorLine.vazbaIgnorovatPomer;
				docLine.vazbaPricitatCenu   = vzorLine.vazbaPricitatCenu;
				docLine.vazbaZobrazovatNaVystupu = vzorLine.vazbaZobrazovatNaVystupu;
				// A negative template quantity marks the line as a return.
				docLine.vazbaVratka         = vzorLine.mnozstvi < 0;
				bModified = true;
			}

			if(!lastStock.equalsIgnoreCase(iniStock)) {
				preferences.edit().putString("prod_lastStock", iniStock).commit();
			}
			cursor.close();

			// Special line IDs are joined quoted and comma-separated, e.g. two special lines give
			// 'id1','id2'.
			strSpecLineIN = specLine.toString();

			if(bReadOnly) return true;

			// For new lines the document line ID equals the template line ID, so this rewrite
			// keeps the same value while tying the child into the parent's arrSubLines.
			for(final ODokladPolozka line: arrNested) {
				boolean bOk = false;
				for(final ODokladPolozka docLine: mapLines.values())
					if(line.nadrazenaPolozkaID.equalsIgnoreCase(docLine.polozkaKontrolaID)) {
						line.nadrazenaPolozkaID = docLine.id;
						docLine.arrSubLines.add(line);
						bOk = true;
						break;
					}
				// Thrown into the catch below, which shows the load error and finishes the
				// activity.
				if(!bOk) throw new Exception("Internal ERROR: Invalid NadrazenaPolozka_ID");
			}

			if(CoApp.kontrolaDetaily) {
				sql = "SELECT D.* FROM VzorKontrolaPolozkaDetail D " +
						"INNER JOIN VzorKontrolaPolozka P ON (P.ID = D.Polozka) " +
						"LEFT OUTER JOIN ZasobaDetail ZD ON (ZD.ID = D.ZasDetail) " +
						"LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice) "+
						"WHERE P.Vzor = ? "+
						"ORDER BY P.ID, ZD.Serie, SP.Kod";
				cursor = DBase.db.rawQuery(sql, new String[] { kontrolaID });
				for(cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {

					final String lineID = DBase.getString(cursor, "Polozka");
					ODokladPolozka docLine = null;
					for(final ODokladPolozka line: mapLines.values()) {
						if(lineID.equalsIgnoreCase(line.polozkaKontrolaID)) {
							docLine = line;
						} else if(line.hasSubLines()) {
							for(final ODokladPolozka line2: line.arrSubLines) {
								if(lineID.equalsIgnoreCase(line2.polozkaKontrolaID)) {
									docLine = line2;
									break;
								}
							}
						}
						if(docLine != null) break;
					}
					if(docLine == null) continue;
					ArrayList<ODokladPolozkaDetail> arrLnDetail = mapLnDetail.get(docLine.id);
					if(arrLnDetail == null) {
						arrLnDetail = new ArrayList<ODokladPolozkaDetail>();
						mapLnDetail.put(docLine.id, arrLnDetail);
					}

					final OVzorKontrolaPolozkaDetail vzorDetail = new OVzorKontrolaPolozkaDetail(cursor);
					// In an existing document, template details already copied are skipped, so
					// reopening never duplicates them.
					if(bExist) {
						boolean bSkip = false;
						for(int i = 0; i < arrLnDetail.size() && !bSkip; i++) {
							bSkip = vzorDetail.id.equalsIgnoreCase(arrLnDetail.get(i).detailKontrolaID);
						}
						if(bSkip) continue;
					}
					final ODokladPolozkaDetail docDetail = new ODokladPolozkaDetail();
					docDetail.id = GM.newGuid();
					docDetail.detailKontrolaID = vzorDetail.id;

					docDetail.zasDetail.copyFrom(vzorDetail.zasDetail);
					if(hdrData.typZdrojDokladu == 8) {
						final String zasobaID = OZasoba.getZasobaID(vzor.cilovySkladID, docLine.artiklID);
						docDetail.zasDetailCil.load(zasobaID, vzorDetail.cilovaSkPozID, docDetail.zasDetail.serie);
						// If the target stock detail does not exist yet, it is created with the
						// template's position, series and expiry and saved with zero quantity.
						if(!docDetail.zasDetailCil.isValid()) {
							docDetail.zasDetailCil.zasobaID = zasobaID;
							if(GM.isGuidValid(vzorDetail.cilovaSkPozID)) {
								docDetail.zasDetailCil.skPozID  = vzorDetail.cilovaSkPozID;
								OSkladovaPozice skPoz = new OSkladovaPozice(vzorDetail.cilovaSkPozID);
								docDetail.zasDetailCil.skPozKod = skPoz.kod;
							}
							docDetail.zasDetailCil.serie = docDetail.zasDetail.serie;
							docDetail.zasDetailCil.dtExpirace.setTimeInMillis(docDetail.zasDetail.dtExpirace.getTimeInMillis());
							docDetail.zasDetailCil.save(0.0, true);
						} else if(GM.isGuidValid(docDetail.zasDetailCil.skPozID)) {
							OSkladovaPozice skpoz = new OSkladovaPozice(docDetail.zasDetailCil.skPozID);
							docDetail.zasDetailCil.skPozKod = skpoz.kod;
						}
					}
					docDetail.mnozstvi = 0;
					/** Info o detailu kontroly. */
					docDetail.mnozstviVzor = vzorDetail.mnozstvi;
					arrLnDetail.add(docDetail);
				}
				cursor.close();
			}
			/** Precalculate. */
			if (bModified) {
				// When online, the template totals override the recalculated prices, but line and
				// unit counts still come from the recalculation.
				hdrData.recalculate(mapLines, true, true);
				if (hdrData.kontrolaOnline) {
					hdrData.cenaZaklad = vzor.cenaZaklad;
					hdrData.cenaDPH = vzor.cenaDPH;
					hdrData.cenaCelkem = vzor.cenaCelkem;
				}
			}
			// A check with no lines cannot be worked on, so the activity ends.
			if (hdrData.pocetPolozek == 0) {
				GM.ShowErrorAndFinish(this, R.string.errNoCheckGoods);
				return false;
			}

		} catch(Exception e) {
			GM.ShowErrorAndFinish(this, e, R.string.errDocLoad);
			return false;
		} finally {
			try {
				// Closes a cursor left open when an exception interrupted one of the loops.
				if(cursor != null && !cursor.isClosed()) cursor.close();
			} catch(Exception e){}
		}

		return true;
	}


	/**
	 * Naplni hodnoty pozic na skladu, ktere se budou aktualizovat.
	 */
	private void updateSkPosQty() {

		// Positions are collected only for document type 8. For other types both mapSkPos and
		// TmpSkPos are left unchanged.
		if(hdrData.typDokladu != 8) return;

		mapSkPos.clear();

		for(ArrayList<ODokladPolozkaDetail> arrDetail: mapLnDetail.values()) {
			for(ODokladPolozkaDetail detail: arrDetail) {
				if(!detail.zasDetail.isValid() || !GM.isGuidValid(detail.zasDetail.skPozID)) continue;
				double value = detail.mnozstvi;
				// Quantities on the same position are summed and rounded to two decimals, e.g.
				// 1.25 and 2.5 give 3.75.
				if(mapSkPos.containsKey(detail.zasDetail.skPozID)) {
					value = GM.round(detail.mnozstvi + mapSkPos.get(detail.zasDetail.skPozID), 2);
				}
				mapSkPos.put(detail.zasDetail.skPozID, value);
			}
		}

		// The method joins a transaction the caller already opened and only commits or ends one it
		// started itself.
		final boolean bTrns = DBase.db.inTransaction();
		try {
			final ContentValues values = new ContentValues();
			if(!bTrns) DBase.db.beginTransaction();
			// TmpSkPos is rebuilt with position IDs only, and the quantities stay in mapSkPos.
			DBase.db.execSQL("DELETE FROM TmpSkPos");
			for(String sp: mapSkPos.keySet()) {
				values.put("SkPos", sp);
				DBase.db.insertOrThrow("TmpSkPos", null, values);
			}
			if(!bTrns) DBase.db.setTransactionSuccessful();
		} finally {
			try {
				if(!bTrns && DBase.db.inTransaction()) DBase.db.endTransaction();
			} catch(Exception e){}
		}
	}

	
	/**
	 * Aktualizuje informace o stavu dokladu.
	 */
	private void updateStatus() {

		tvLineCnt.setText(String.format("%d", hdrData.pocetPolozek));
		tvMJCnt.setText(GM.formatQty(hdrData.pocetJednotek));
		// With prices hidden, the price views are left as they are.
		if(CoApp.zobrazovatCeny) {
			tvNetPrice.setText(GM.formatQty(hdrData.cenaZaklad));
			tvTotPrice.setText(GM.formatQty(hdrData.cenaCelkem));
		}
	}


}
