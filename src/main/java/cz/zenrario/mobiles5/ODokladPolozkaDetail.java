/*
 * Holds one detail line of a document item: a source stock detail (zasDetail), an optional target
 * stock detail (zasDetailCil), optional links to a template detail and a check detail, and three
 * quantities. It is filled from the DokladPolozkaDetail table by ID or from a cursor already on a
 * row. save writes it back and pushes the change made since loading to the template row and the
 * stock details. afterQtyEdited limits an edited quantity by template and stock, merges or inserts
 * the detail into the per-item list of a map keyed by item ID, and refreshes the item.
 * mnozstviUlozene keeps the loaded quantity, so save relies on it to compute the pending change.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlSerializer;

public class ODokladPolozkaDetail {
	public String id; // ID detailu polozky dokladu
	public OZasobaDetail zasDetail; // vazba na geodetail
	public OZasobaDetail zasDetailCil; // cilova pozice v systemu gedetailu
	public String detailVzorID; // nenull pokud pouze vykryva polozku vzoru
	public double mnozstviVzor; // mnozstvi v detail vzoru
	public String detailKontrolaID;
	public double mnozstviUlozene; // mnozstvi v DB
	public double mnozstvi;

	/**
	 * Set by storeID(true) and written back to id by storeID(false), so an id that save's insert
	 * branch assigned can be undone.
	 */
	private String idBeforeSave;

	/**
	 * Lets an insertToList caller adjust the quantity of an entry after the edit difference has
	 * been added to it.
	 */
	public interface RoundListener {
		double onRound (double qty);
	}

	public ODokladPolozkaDetail () {
		zasDetail = new OZasobaDetail();
		zasDetailCil = new OZasobaDetail();
		reset();
	}

	/**
	 * The cursor must already be on a row; otherwise the detail stays in its reset state.
	 */
	public ODokladPolozkaDetail (Cursor cursor) {
		zasDetail = new OZasobaDetail();
		zasDetailCil = new OZasobaDetail();
		load(cursor);
	}

	public ODokladPolozkaDetail (ODokladPolozkaDetail dpzd) {
		zasDetail = new OZasobaDetail();
		zasDetailCil = new OZasobaDetail();
		copyFrom(dpzd);
	}

	/**
	 * An ID that is not a valid GUID, or that matches no row, gives an empty detail.
	 */
	public ODokladPolozkaDetail (String detailID) {
		zasDetail = new OZasobaDetail();
		zasDetailCil = new OZasobaDetail();
		load(detailID);
	}

	/**
	 * Calling with false before any call with true sets id to null, because idBeforeSave starts
	 * unset.
	 */
	public void storeID (boolean store) {
		if (store)
			idBeforeSave = id;
		else
			id = idBeforeSave;
	}

	public boolean isValid () {
		return GM.isGuidValid(id);
	}

	public void reset () {
		id = "";
		zasDetail.reset();
		zasDetailCil.reset();
		detailVzorID = "";
		detailKontrolaID = "";
		mnozstviVzor = 0;
		mnozstviUlozene = 0;
		mnozstvi = 0;
	}

	public void copyFrom (ODokladPolozkaDetail o) {
		if (o == null) {
			reset();
			return;
		}

		// Copying a detail onto itself changes nothing.
		if (o == this) return;

		id = o.id;
		zasDetail.copyFrom(o.zasDetail);
		zasDetailCil.copyFrom(o.zasDetailCil);
		detailVzorID = o.detailVzorID;
		detailKontrolaID = o.detailKontrolaID;
		mnozstviVzor = o.mnozstviVzor;
		mnozstviUlozene = o.mnozstviUlozene;
		mnozstvi = o.mnozstvi;
	}

	/**
	 * The linked stock details are compared only by their id; TextUtils.equals treats two null
	 * strings as equal.
	 */
	public boolean equalsContent (ODokladPolozkaDetail o) {
		return o != null
			&& TextUtils.equals(id, o.id)
			&& TextUtils.equals(zasDetail.id, o.zasDetail.id)
			&& TextUtils.equals(zasDetailCil.id, o.zasDetailCil.id)
			&& TextUtils.equals(detailVzorID, o.detailVzorID)
			&& TextUtils.equals(detailKontrolaID, o.detailKontrolaID)
			&& mnozstviVzor == o.mnozstviVzor
			&& mnozstviUlozene == o.mnozstviUlozene
			&& mnozstvi == o.mnozstvi;
	}

	public void load (String detailID) {
		reset();

		// reset has already run, so an invalid ID leaves an empty detail without touching the
		// database.
		if (!GM.isGuidValid(detailID)) return;

		Cursor cursor = null;

		try {
			cursor = DBase.db.rawQuery(String.format("SELECT * FROM DokladPolozkaDetail WHERE ID = '%s'", detailID), null);
			if (cursor.moveToFirst())
				load(cursor);
		} finally {
			try {
				if (cursor != null && !cursor.isClosed()) cursor.close();
			} catch (Exception ex) { }
		}
	}

	public void load (Cursor cursor) {
		reset();

		// A cursor that is closed or not on a row leaves the reset values.
		if (cursor.isClosed() || cursor.isBeforeFirst() || cursor.isAfterLast()) return;

		id = DBase.getString(cursor, "ID");
		zasDetail.load(DBase.getString(cursor, "ZasDetail"));
		zasDetailCil.load(DBase.getString(cursor, "ZasDetail2"));
		detailVzorID = DBase.getString(cursor, "VykryvaDetail");
		detailKontrolaID = DBase.getString(cursor, "KontrolujeDetail");
		mnozstviVzor = DBase.getDouble(cursor, "VzorMnozstvi");
		// Both fields get the same column, so a freshly loaded detail has no pending change for
		// save.
		mnozstviUlozene = mnozstvi = DBase.getDouble(cursor, "Mnozstvi");
	}

	/**
	 * Nothing is written when both quantities are zero, except for document type 12. Example:
	 * loaded 5 and edited to 3 gives rozdilMnozstvi = -2, and the template row's Mnozstvi grows by
	 * 2.
	 */
	public void save (ODoklad doc, ODokladPolozka pol) throws Exception {
		if (doc.typDokladu == 12 || mnozstvi != 0 || mnozstviUlozene != 0) {
			// pri ukladani potrebuju zmenu mnozstvi oproti do db
			final double rozdilMnozstvi = GM.round(mnozstvi - mnozstviUlozene, 4);

			if (rozdilMnozstvi != 0) {
				if (GM.isGuidValid(detailVzorID)) {
					String sql = String.format("UPDATE VzorPolozkaDetail SET Mnozstvi=Mnozstvi-(%s) WHERE ID = '%s'",
						Double.toString(rozdilMnozstvi), detailVzorID);
					DBase.db.execSQL(sql);
				}

				// A stock detail with no stock record takes the item's record, or else the id of
				// the OZasoba built from the item's warehouse and article.
				if (!GM.isGuidValid(zasDetail.zasobaID)) {
					if (GM.isGuidValid(pol.zasobaID))
						zasDetail.zasobaID = pol.zasobaID;
					else
						zasDetail.zasobaID = new OZasoba(pol.skladID, pol.artiklID).id;
				}

				// Movement type 1 takes the difference off the source, while types 2 and 4 add it.
				// Type 3 moves it, e.g. a difference of 2 gives the target +2 and the source -2.
				// Any other type only calls save(0, true) on the source, and on the target as well
				// for document type 14 built from source type 8.
				switch (doc.typSklPohybu) {
				case 1:
					zasDetail.save(-rozdilMnozstvi);
					break;
				case 2:
					zasDetail.save(rozdilMnozstvi); // v kartotece zasob aktualizuju mnozstvi o rozdil
					break;
				case 3:
					if (!GM.isGuidValid(zasDetailCil.zasobaID))
						if (GM.isGuidValid(pol.zasobaCilID))
							zasDetailCil.zasobaID = pol.zasobaCilID;
						else
							zasDetailCil.zasobaID = new OZasoba(doc.cilovySkladID, pol.artiklID).id;

					zasDetailCil.save(rozdilMnozstvi);
					zasDetail.save(-rozdilMnozstvi);
					break;
				case 4:
					zasDetail.save(rozdilMnozstvi);
					break;
				default:
					// nutne vytvorit zasobu na sklade
					zasDetail.save(0, true);
					if (doc.typDokladu == 14 && doc.typZdrojDokladu == 8) {
						if (!GM.isGuidValid(zasDetailCil.zasobaID)) {
							zasDetailCil.zasobaID = pol.zasobaCilID;
						}
						zasDetailCil.save(0, true);
					}
					break;
				}
			}

			// The stock changes above are already applied before a zero-quantity detail is
			// deleted.
			if (doc.typDokladu != 12 && mnozstvi == 0) { // na vzoru se muze ulozit 0, pokud jsem vsechno vyvykryl
				// smazat detail
				DBase.db.execSQL(String.format("DELETE FROM DokladPolozkaDetail WHERE ID='%s'", id));
			} else { // update this detail
				ContentValues cv = new ContentValues();
				cv.put("Polozka", DBase.dbGuid(pol.id));
				cv.put("ZasDetail", DBase.dbGuid(zasDetail.id));
				cv.put("ZasDetail2", DBase.dbGuid(zasDetailCil.id));
				cv.put("VykryvaDetail", DBase.dbGuid(detailVzorID));
				cv.put("KontrolujeDetail", DBase.dbGuid(detailKontrolaID));
				cv.put("VzorMnozstvi", mnozstviVzor);
				cv.put("Mnozstvi", mnozstvi);

				// A stored quantity of 0 means the row is not in the table yet; for document type
				// 12 a row with zero quantity may exist, so it is updated first and inserted only
				// when no row matches. An update that hits no row is an error.
				if (mnozstviUlozene == 0 && (doc.typDokladu != 12 || DBase.db.update("DokladPolozkaDetail", cv, "ID=?", new String[] { id }) < 1)) { // insert
					if (!GM.isGuidValid(id))
						id = GM.newGuid();

					cv.put("ID", id);
					DBase.db.insertOrThrow("DokladPolozkaDetail", null, cv);
				} else { // update
					// An update that matches no row throws. Extra facts (ID, saved quantity,
					// article name, series, position) are added to the message when they can be
					// read; a failure while reading them is ignored, so the exception is still
					// thrown.
					if (DBase.db.update("DokladPolozkaDetail", cv, "ID=?", new String[] { id }) < 1) {
						String message = "Updating record in DokladPolozkaDetail failed!";
						try {
							message += String.format("\nID: %s\nSaved qty: %s)", id, GM.formatQty(mnozstviUlozene));

							if (pol != null && pol.getArtikl().isValid())
								message += "\nPolo\u017eka: " + pol.getArtikl().nazev;
							if (zasDetail != null) {
								if (!TextUtils.isEmpty(zasDetail.serie))
									message += "\nSérie: " + zasDetail.serie;
								if (!TextUtils.isEmpty(zasDetail.skPozKod))
									message += "\nPozice: " + zasDetail.skPozKod;
							}
						} catch (Exception ex) { }

						throw new Exception(message);
					}
				}
			}
		}
	}

	/**
	 * Series, expiry and source position are written only for a valid source detail, and the
	 * target position only for a valid target detail.
	 */
	public void saveToXML (XmlSerializer xmls) throws IllegalArgumentException, IllegalStateException, IOException {
		xmls.startTag("", "Detail");
		GM.addXmlElement(xmls, "ID", this.id);
		GM.addXmlElement(xmls, "ZasDetail", this.zasDetail.id);
		if (this.zasDetail.isValid()) {
			GM.addXmlElement(xmls, "ZDSerie", this.zasDetail.serie);
			GM.addXmlElement(xmls, "ZDExspirace", GM.formatDateForXML(this.zasDetail.dtExpirace));
			GM.addXmlElement(xmls, "ZDPos", this.zasDetail.skPozID);
		}
		GM.addXmlElement(xmls, "ZasDetail2", this.zasDetailCil.id);
		if (this.zasDetailCil.isValid()) {
			GM.addXmlElement(xmls, "ZD2Pos", this.zasDetailCil.skPozID);
		}
		GM.addXmlElement(xmls, "VykryvaDetail", this.detailVzorID);
		GM.addXmlElement(xmls, "KontrolujeDetail", this.detailKontrolaID);
		GM.addXmlElement(xmls, "VzorMnozstvi", GM.formatQty(this.mnozstviVzor, 4));
		GM.addXmlElement(xmls, "Mnozstvi", GM.formatQty(this.mnozstvi, 4));

		// Closes the innermost open tag, which is the Detail element opened above.
		xmls.endTag(xmls.getNamespace(), xmls.getName());
	}

	/**
	 * posInList is the edited entry's index, or any out-of-range value for a new detail. The
	 * method returns the final index, or -1 when a new zero-quantity detail is dropped outside
	 * document type 12.
	 */
	public int afterQtyEdited (ODoklad doc, ODokladPolozka pol, HashMap<String, ArrayList<ODokladPolozkaDetail>> allPolDets, int posInList, double qtyBeforEdit) throws Exception {
		ArrayList<ODokladPolozkaDetail> detList = allPolDets.get(pol.id);
		OArtikl art = pol.getArtikl();

		// For typEvidence 1 any nonzero quantity becomes 1, e.g. 3 or -2 turns into 1.
		if (art.typEvidence == 1) {
			if (mnozstvi != 0)
				mnozstvi = 1;
		} else {
			// napr. pri pouzivani vzoru nemuzu vydat vic nez je ve vzoru
			if ((mnozstvi > mnozstviVzor) && (doc != null) && (
				(GM.isGuidValid(detailVzorID)
					&& (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne))
				|| (GM.isGuidValid(doc.vzorKontrolaID)
					&& (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne)))
			) {
				// When the app options limit filling to the template amount, an edited quantity
				// above mnozstviVzor is cut down to it.
				mnozstvi = mnozstviVzor;
			}
			final OZasoba zas = pol.getZasoba();
			// Stock limits apply only when typEvidence is nonzero, the warehouse has stock
			// positions, or the stock cannot go negative.
			if (art.typEvidence != 0 || CoApp.existSkPos(pol.skladID) ||
				zas.vydejDoMinusu == false) {
				double sumaQty = mnozstvi;
				double uloz = mnozstviUlozene;
				// Other details of the item that share this stock detail id are added in, so the
				// limit covers their combined pending change.
				if (zasDetail.isValid() && detList != null) {
					for (int i = 0; i < detList.size(); i++) {
						// na ruznych detailech polozky nemuzu chytit stejny geodetail
						final ODokladPolozkaDetail det1 = detList.get(i);
						if (!det1.id.equalsIgnoreCase(id) && det1.zasDetail.id.equalsIgnoreCase(zasDetail.id)) {
							sumaQty += det1.mnozstvi;
							uloz += det1.mnozstviUlozene;
						}
					}
					sumaQty = GM.round(sumaQty, CoApp.qtyDecPlaces);
					uloz = GM.round(uloz, 4);
				}
				if (doc != null) switch (doc.typSklPohybu) {
				case 1: {
					// Example: stock detail holds 10; this detail 8 and another 5, both unsaved:
					// sumaQty 13 > 10, so mnozstvi = 8 - 13 + 0 + 10 = 5.
					if ((sumaQty - uloz) > zasDetail.mnozstvi) {
						mnozstvi = mnozstvi - sumaQty + uloz + zasDetail.mnozstvi;
						mnozstvi = GM.round(mnozstvi, CoApp.qtyDecPlaces);
					}
					break;
				}
				case 2: {
					// Example: uloz 10, sumaQty 2, stock 5: 8 > 5, so mnozstvi = 2 - 2 + 10 - 5 =
					// 5, which caps the reduction at the stock amount.
					if ((uloz - sumaQty) > zasDetail.mnozstvi) {
						mnozstvi = mnozstvi - sumaQty + uloz - zasDetail.mnozstvi;
						mnozstvi = GM.round(mnozstvi, CoApp.qtyDecPlaces);
					}
					break;
				}
				case 3: {
					// Without a valid stock detail, the limit is the stock record's mnozstvi.
					if (zasDetail.isValid()) {
						if ((sumaQty - uloz) > zasDetail.mnozstvi) {
							mnozstvi = mnozstvi - sumaQty + uloz + zasDetail.mnozstvi;
							mnozstvi = GM.round(mnozstvi, CoApp.qtyDecPlaces);
						}
					} else {
						if ((sumaQty - uloz) > zas.mnozstvi) {
							mnozstvi = mnozstvi - sumaQty + uloz + zas.mnozstvi;
							mnozstvi = GM.round(mnozstvi, CoApp.qtyDecPlaces);
						}
					}
					break;
				}
				}
			}
		}

		// An existing entry is overwritten while any quantity is nonzero or the document is type
		// 12; otherwise it is removed and the returned index moves one back, to -1 if it was
		// first.
		if ((detList != null) && (posInList >= 0) && (posInList < detList.size())) {
			// uprava detailu
			if (((doc != null && doc.typDokladu == 12) || mnozstvi != 0 || mnozstviUlozene != 0 || mnozstviVzor != 0)) {
				detList.get(posInList).copyFrom(this);
			} else {
				detList.remove(posInList);
				posInList--;
			}
		} else { // novy detail
			if (((doc == null || doc.typDokladu != 12) && (mnozstvi == 0))) {
				return -1;
			}

			// A new detail gets a fresh GUID before insertToList stores its copy.
			id = GM.newGuid();

			// With both the list and the map null, insertToList throws.
			if (detList == null && allPolDets != null) {
				detList = new ArrayList<>();
				allPolDets.put(pol.id, detList);
			}
			posInList = insertToList(detList, qtyBeforEdit);
		}

		// The item's totals are rebuilt from the list, then its sub-lines are updated from the
		// whole map.
		pol.updateQtyFromDet(detList);
		if (pol.hasSubLines()) pol.updateQtyOnSubLines(doc, allPolDets);

		return posInList;
	}

	public int insertToList (ArrayList<ODokladPolozkaDetail> detList, double qtyBeforEdit) throws Exception {
		return insertToList(detList, qtyBeforEdit, null);
	}

	public int insertToList (ArrayList<ODokladPolozkaDetail> detList, double qtyBeforEdit, RoundListener roundListener) throws Exception {
		return insertToList(detList, qtyBeforEdit, roundListener, false, 0, true);
	}

	/**
	 * An entry matching series, source position ID and target position ID (case-insensitive) takes
	 * the difference mnozstvi - qtyBeforEdit and its index is returned, unless isQty. Example:
	 * entry 4, this 6, qtyBeforEdit 2 gives 8. With no match, the detail goes before the first
	 * entry that sorts after it.
	 */
	public int insertToList (ArrayList<ODokladPolozkaDetail> detList, double qtyBeforEdit, RoundListener roundListener,
		boolean isQty, int sortBy, boolean sortASC) throws Exception
	{
		if (detList == null) throw new Exception("Internal ERROR: insertToList with null list");

		int posInList = -1;

		for (int i = 0; i < detList.size(); i++) {
			final ODokladPolozkaDetail det1 = detList.get(i);
			if (det1.zasDetail.serie.equalsIgnoreCase(zasDetail.serie) &&
				det1.zasDetail.skPozID.equalsIgnoreCase(zasDetail.skPozID) &&
				det1.zasDetailCil.skPozID.equalsIgnoreCase(zasDetailCil.skPozID)) {
				if (!isQty) {
					det1.mnozstvi = GM.round(det1.mnozstvi + (mnozstvi - qtyBeforEdit), CoApp.qtyDecPlaces);

					if (roundListener != null) {
						det1.mnozstvi = roundListener.onRound(det1.mnozstvi);
					}
				}

				return i;
			}
            // Once a slot is found, later entries are only checked for a match.
            if (posInList < 0) {
                int porovnat = det1.zasDetail.serie.compareToIgnoreCase(zasDetail.serie);
                int porovnatPos = det1.zasDetail.skPozKod.compareToIgnoreCase(zasDetail.skPozKod);
                int porovnatPosCil = det1.zasDetailCil.skPozKod.compareToIgnoreCase(zasDetailCil.skPozKod);

                // sortBy is compared with string resource IDs. Expiry sorts by expiry, then
                // series, then positions; stock position sorts by position code, then series;
                // anything else sorts by series, then positions. sortASC flips only the first key.
                switch (sortBy) {
                    case R.string.labelEvDatExsp:
                        long porExspr = (det1.zasDetail.dtExpirace.getTimeInMillis() - zasDetail.dtExpirace.getTimeInMillis());
                        if (((sortASC ? 1 : -1) * porExspr) > 0 ||
                            porExspr == 0 && (porovnat > 0 ||
                                porovnat == 0 && porovnatPos >= 0 && porovnatPosCil >= 0)) {
                            posInList = i;
                        }
                        break;
                    case R.string.labelSkPos:
                        if (((sortASC ? 1 : -1) * porovnatPos) > 0 ||
                            porovnatPos == 0 && porovnat >= 0) {
                            posInList = i;
                        }
                        break;
                    default:
                        if (((sortASC ? 1 : -1) * porovnat) > 0 ||
                            porovnat == 0 && porovnatPos >= 0 && porovnatPosCil >= 0) {
                            posInList = i;
                        }
                        break;
                }
            }
		}

		// With isQty this object itself is stored; otherwise a copy is stored, so later edits of
		// this object leave the list alone.
		final ODokladPolozkaDetail detail = isQty ? this : new ODokladPolozkaDetail(this);

		if (posInList >= 0) {
			detList.add(posInList, detail);
		} else {
			detList.add(detail);
			posInList = detList.size() - 1;
		}
		return posInList;
	}

	/**
	 * Same quantity test that afterQtyEdited uses to keep a list entry outside document type 12.
	 */
	public boolean isDocDetail () {
		return mnozstvi != 0 || mnozstviUlozene != 0 || mnozstviVzor != 0;
	}
}
