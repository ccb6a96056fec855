package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DlgNumpad extends Dialog implements OnHeaderListGetValueListener, OnHeaderListGetColorListener, OnHeaderListUpdateDataListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, AdapterView.OnItemClickListener, OnWghListener {
    private HeaderList listDetails = null;
    public boolean bEditDetails = false; // enable multiple details for edit
    public boolean bReadOnly = false; // this object is for viewonly
    public OZasoba zasoba = new OZasoba(); // details of stock
    public OArtikl artikl = new OArtikl(); // details of article
    public ODoklad docHdr = null; // header of current document
    public ODokladPolozka docLine = new ODokladPolozka(); // line with quantity in current document
    public HashMap<String, ArrayList<ODokladPolozkaDetail>> mapSubLnDetail = null; // details of sub-lines
    public boolean isSubLn = false;

    /**
     * Defers checkAutoClose until the user dismisses an info message, so the dialog does not close
     * while the message is still on screen.
     */
    private DialogInterface.OnDismissListener onDismissAndCheckAutoclose = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {
            checkAutoClose();
        }
    };
    private boolean showStoreDetails = false;

    /**
     * Fills in a default quantity only for a new detail, where mnozstvi is 0. Returns false for an
     * existing detail or when the resulting quantity is not positive, for example when all stock
     * is already used.
     */
    private boolean initDetailQty(ODokladPolozkaDetail detail) {
        if (detail.mnozstvi != 0) return false;   //not new record
        detail.mnozstvi = 1;  //default quantity

        if (CoApp.predvyplnovatOcekMnozstvi && artikl.typEvidence != 1)  //not serial numbers
        {
            if (detail.mnozstviVzor > 0) {
                detail.mnozstvi = detail.mnozstviVzor;  //default quantity from stencil
            } else if (detail.mnozstviVzor == 0 && docLine != null) //not initialized yet, quantity from document, set the remaining quantity
            {
                if (docLine.mnozstviVzor > 0 && docLine.mnozstvi < docLine.mnozstviVzor) //set the quantity not delivered by stencil
                {
                    // Offers what the stencil still lacks. For example, stencil 10 with 4 already
                    // on the line gives 6.
                    detail.mnozstvi = GM.round(docLine.mnozstviVzor - docLine.mnozstvi, CoApp.qtyDecPlaces);
                } else if (docHdr.typSklPohybu == 3) {
                    if (artikl.typEvidence == 0 && !CoApp.existSkPos(docLine.skladID)) //serials and store positions are not used
                    {
                        if (zasoba.isValid() && docLine.mnozstvi < zasoba.mnozstvi) //set the quantity to quantity on stock that can be moved to target store
                            detail.mnozstvi = GM.round(zasoba.mnozstvi - docLine.mnozstvi, CoApp.qtyDecPlaces);
                    } else if (docLine.mnozstvi < detail.zasDetail.mnozstvi) //set the quantity needed for target store position, serial or store position is used
                        detail.mnozstvi = GM.round(detail.zasDetail.mnozstvi - docLine.mnozstvi, CoApp.qtyDecPlaces);
                }
            }
        }

        // The prefilled value is then clamped to available stock. Negative stock clamps to 0,
        // which makes the method return false.
        if (docHdr.typSklPohybu == 1 && detail.zasDetail.isValid() && detail.zasDetail.mnozstvi < detail.mnozstvi) //outgoing movement, cannot swap more than exists
        {
            detail.mnozstvi = detail.zasDetail.mnozstvi < 0 ? 0 : detail.zasDetail.mnozstvi;
        } else if (docHdr.typSklPohybu == 3) //balance the depot or store position
        {
            if (artikl.typEvidence == 0 && !CoApp.existSkPos(docLine.skladID)) //serials and store positions are not used
            {
                if (zasoba.isValid() && !zasoba.vydejDoMinusu && zasoba.mnozstvi < detail.mnozstvi)
                    detail.mnozstvi = zasoba.mnozstvi < 0 ? 0 : zasoba.mnozstvi;
            } else //serial or store position is used, balance the store position
            {
                if (detail.zasDetail.isValid() && detail.zasDetail.mnozstvi < detail.mnozstvi)
                    detail.mnozstvi = detail.zasDetail.mnozstvi < 0 ? 0 : detail.zasDetail.mnozstvi;
            }
        }

        return detail.mnozstvi > 0;
    }

    /**
     * Validates and clamps the edited detail, then inserts, updates or removes it in the list and
     * refreshes the view. Autoclose runs at the end only if no message was shown and no exception
     * occurred.
     */
    private void afterDetailEdited(ODokladPolozkaDetail editItem, int editPos, double defaultMnoz, boolean autoclose) {
        try {
            ArrayList<ODokladPolozkaDetail> mainList = getViewDetails();
            if (artikl.typEvidence == 1) //serial evidence
            {
                if (editItem.mnozstvi != 0) {
                    // Serial evidence allows only 0 or 1 per detail, so any nonzero entry,
                    // including a negative one, becomes 1.
                    editItem.mnozstvi = 1;
                }
            } else //only quantity evidence
            {
                if (isSubLn) {
                    editItem.mnozstvi = docLine.roundVazbaMnozstvi(editItem.mnozstvi);
                }
                // With a stencil, an entry over the stencil quantity is cut back to it.
                if (docHdr != null && editItem.mnozstvi > editItem.mnozstviVzor) {
                    if (GM.isGuidValid(editItem.detailVzorID) && CoApp.zavozVykrytJenDoVyseObj) //quantity must not exceed stencil quantity
                    {
                        editItem.mnozstvi = editItem.mnozstviVzor;
                        // The message keeps the autoclose request through its dismiss listener.
                        // Clearing autoclose stops the finally block from closing the dialog
                        // straight away.
                        GM.ShowInfo(getContext(), GM.isGuidValid(editItem.detailVzorID) ? R.string.errDelivMax : R.string.errKontrolaMax, !autoclose ? null : onDismissAndCheckAutoclose);
                        autoclose = false;
                    } else if (GM.isGuidValid(editItem.detailVzorID) && CoApp.zavozVykrytPresne) //quantities must be exactly equal
                    {
                        editItem.mnozstvi = editItem.mnozstviVzor;
                        GM.ShowInfo(getContext(), GM.isGuidValid(editItem.detailVzorID) ? R.string.errDelivMax : R.string.errKontrolaMax, !autoclose ? null : onDismissAndCheckAutoclose);
                        autoclose = false;
                    } else if (GM.isGuidValid(docHdr.vzorKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne)) //quantity must not exceed checking stencil quantity
                    {
                        editItem.mnozstvi = editItem.mnozstviVzor;
                        GM.ShowInfo(getContext(), GM.isGuidValid(editItem.detailVzorID) ? R.string.errDelivMax : R.string.errKontrolaMax, !autoclose ? null : onDismissAndCheckAutoclose);
                        autoclose = false;
                    }
                }

                // Stock checks are skipped only for plain quantity evidence without store
                // positions when negative issuing is allowed.
                if (artikl.typEvidence != 0 || CoApp.existSkPos(docLine.skladID) || !zasoba.vydejDoMinusu) //serials or store positions are used, or negative issuing is disabled
                {
                    // Totals cover the edited detail plus every other detail on the same stock
                    // detail, or all details in a simple transfer. The edited item is matched by
                    // id so it is counted once, with its new value.
                    double qtyFromSameDetails = editItem.mnozstvi; // sum of all details for same swap detail
                    double qtyUlozFromSameDet = editItem.mnozstviUlozene;
                    boolean bPransferSum = isPrevodSimple(); // flag for transfer that sums all details
                    if (editItem.zasDetail.isValid() || bPransferSum) // summarize quantities of all details for same swap detail
                    {
                        for (int i = 0; i < mainList.size(); i++) {
                            ODokladPolozkaDetail dp = mainList.get(i);
                            if (dp.id.equalsIgnoreCase(editItem.id))
                                continue; //don't add the currently edited detail
                            if (bPransferSum || dp.zasDetail.id.equalsIgnoreCase(editItem.zasDetail.id)) {
                                qtyFromSameDetails += dp.mnozstvi;
                                qtyUlozFromSameDet += dp.mnozstviUlozene;
                            }
                        }
                        qtyFromSameDetails = GM.round(qtyFromSameDetails, CoApp.qtyDecPlaces);
                        // The stored total is rounded to 4 places whatever qtyDecPlaces is.
                        qtyUlozFromSameDet = GM.round(qtyUlozFromSameDet, 4);
                        if (isSubLn) {
                            qtyFromSameDetails = docLine.roundVazbaMnozstvi(qtyFromSameDetails);
                        }
                    }

                    // Case 3 with a valid stock detail falls through into case 2 to check the
                    // target. Within case 2, type 3 then falls through into case 1 to check the
                    // source as well.
                    switch (docHdr.typSklPohybu) {
                        case 3:
                            if (!editItem.zasDetail.isValid()) //no store detail, check against depot stock
                            {
                                // Only the net increase over what is already stored counts against
                                // depot stock. For example, stock 5, other details 3, edited 4 and
                                // nothing stored gives a total of 7. The edited item becomes 4 - 7
                                // + 0 + 5 = 2.
                                if (qtyFromSameDetails - qtyUlozFromSameDet > zasoba.mnozstvi) {
                                    editItem.mnozstvi = GM.round(editItem.mnozstvi - qtyFromSameDetails + qtyUlozFromSameDet + zasoba.mnozstvi, CoApp.qtyDecPlaces); //decrease only the edited item
                                    if (isSubLn) {
                                        editItem.mnozstvi = docLine.roundVazbaMnozstvi(editItem.mnozstvi);
                                    }
                                    GM.ShowInfo(getContext(), String.format("%s %s %s", getContext().getResources().getString(R.string.msgMaxQty), GM.formatQty(editItem.mnozstvi), artikl.MJ), !autoclose ? null : onDismissAndCheckAutoclose);
                                    autoclose = false;
                                }
                                break;
                            }
                        case 2:
                            // for document type 19 the check applies only to sets with sub-lines
                            if (docHdr.typDokladu != 19 || docLine.getArtikl().typArtiklu == 4 && docLine.hasSubLines()) {
                                double maxMnoz = editItem.zasDetail.mnozstvi;
                                if (docHdr.typSklPohybu == 3) //check quantity against target
                                {
                                    if (CoApp.existSkPos(docHdr.cilovySkladID) || artikl.typEvidence != 0) //target serial or store position can be used, use quantity of this detail
                                        maxMnoz = editItem.zasDetailCil.mnozstvi;
                                    else //serial or store position cannot be used, use target store depot quantity
                                        maxMnoz = new OZasoba(docHdr.cilovySkladID, docLine.artiklID).mnozstvi;
                                }
                                // Here the check is on the decrease: stored minus new must not
                                // exceed maxMnoz. For example, stored 10, new 3 and max 5 gives 3
                                // - 3 + 10 - 5 = 5, so the decrease is exactly 5.
                                if (qtyUlozFromSameDet - qtyFromSameDetails > maxMnoz) {
                                    editItem.mnozstvi = GM.round(editItem.mnozstvi - qtyFromSameDetails + qtyUlozFromSameDet - maxMnoz, CoApp.qtyDecPlaces); //change only the edited item
                                    if (isSubLn) {
                                        editItem.mnozstvi = docLine.roundVazbaMnozstvi(editItem.mnozstvi);
                                    }
                                    GM.ShowInfo(getContext(), String.format("%s %s %s", getContext().getResources().getString(R.string.msgMinQty), GM.formatQty(editItem.mnozstvi), artikl.MJ), !autoclose ? null : onDismissAndCheckAutoclose);
                                    autoclose = false;
                                }
                                if (docHdr.typSklPohybu != 3) //only type 3 also checks quantity against source stock
                                    break;
                            }
                        case 1: //outgoing movement
                            // Same net-increase rule as the depot check, but against the stock
                            // detail quantity.
                            if (qtyFromSameDetails - qtyUlozFromSameDet > editItem.zasDetail.mnozstvi) {
                                editItem.mnozstvi = GM.round(editItem.mnozstvi - qtyFromSameDetails + qtyUlozFromSameDet + editItem.zasDetail.mnozstvi, CoApp.qtyDecPlaces); //change only the edited item
                                if (isSubLn) {
                                    editItem.mnozstvi = docLine.roundVazbaMnozstvi(editItem.mnozstvi);
                                }
                                GM.ShowInfo(getContext(), String.format("%s %s %s", getContext().getResources().getString(R.string.msgMaxQty), GM.formatQty(editItem.mnozstvi), artikl.MJ), !autoclose ? null : onDismissAndCheckAutoclose);
                                autoclose = false;
                            }
                            break;
                    }
                }
            }

            // insert item
            if (editPos < 0 || editPos >= mainList.size())   //new record
            {
                if (editItem.mnozstvi == 0)  //no quantity entered
                    return; //do not add the item

                // A new detail gets a fresh id, so the sum loop and CopyDetails can match it
                // later.
                editItem.id = GM.newGuid();
                ODokladPolozkaDetail.RoundListener roundListener = isSubLn && docLine != null ? new ODokladPolozkaDetail.RoundListener() {
                    @Override
                    public double onRound(double mnoz) {
                        return docLine.roundVazbaMnozstvi(mnoz);
                    }
                } : null;
                // Insertion keeps the list's current sort column and direction and returns the
                // resulting position for selection.
                editPos = editItem.insertToList(mainList, defaultMnoz, roundListener, false, listDetails.sortColId, listDetails.sortAsc);
            } else {
                // An existing detail stays only if it is a document detail or store details are
                // shown. On removal, editPos moves back one row, and it may become -1.
                if (editItem.isDocDetail() || showStoreDetails) //update the item in list
                    mainList.get(editPos).copyFrom(editItem);
                else //remove the item from list
                    mainList.remove(editPos--);
            }

            onDetailsChanged(editPos);
        } catch (Exception e) {
            // After an error the dialog must stay open so the error can be read.
            autoclose = false;
            GM.ShowError(getContext(), e, R.string.errDataUpdate);
        } finally {
            if (autoclose)
                checkAutoClose();
        }
    }

    /**
     * Does nothing unless details are editable. The adapter reads the list directly, so it is
     * notified before the line quantity is recomputed from the details.
     */
    private void onDetailsChanged(int pos) {
        if (!bEditDetails) return;

        try {
            HeaderListArrayAdapter adapter = (HeaderListArrayAdapter) listDetails.getListView().getAdapter();
            //the adapter is fetching list data directly
            adapter.notifyDataSetChanged();
            //synchronize managed details with document line list
            docLine.updateQtyFromDet(getViewDetails());

            updateQty(false);
            enableQty();

            // The position can be -1 or past the end after a removal.
            if (pos >= 0 && pos < getViewDetails().size()) {
                listDetails.getListView().setSelection(pos);
            }

            //update sub-lines quantity
            if (docLine.hasSubLines()) {
                docLine.updateQtyOnSubLines(docHdr, mapSubLnDetail);
            }
        } catch (Exception e) {
            GM.ShowError(getContext(), e, R.string.errDataUpdate);
        }
    }

    private void clearListDetails() {
        if (listDetails == null) return;
        getViewDetails().clear();
        ((HeaderListArrayAdapter) listDetails.getListView().getAdapter()).notifyDataSetChanged();
    }

    /**
     * Merges the edited details for one sub-line into the map. Details are matched by id; matched
     * ones take the new values, and new document details are added as copies.
     */
    public static void CopyDetails(ArrayList<ODokladPolozkaDetail> loadDetails, String subLineId, HashMap<String, ArrayList<ODokladPolozkaDetail>> mapSubLnDetail) {
        if (loadDetails == null || mapSubLnDetail == null) return;

        ArrayList<ODokladPolozkaDetail> existDet = mapSubLnDetail.get(subLineId);
        // When both lists are empty, no map entry is created.
        if (loadDetails.size() == 0 && (existDet == null || existDet.size() == 0))
            return; //nothing to store

        if (existDet == null) {
            existDet = new ArrayList<>();
            mapSubLnDetail.put(subLineId, existDet);
        }

        // Works on a copy so that removing matched entries leaves loadDetails unchanged.
        ArrayList<ODokladPolozkaDetail> toAddDet = new ArrayList<>();
        toAddDet.addAll(loadDetails);
        //update detail from edited list, remove details that are not document details
        for (int i = existDet.size() - 1; i >= 0; i--) {
            ODokladPolozkaDetail det = existDet.get(i);
            // Zeroed first, so a stored detail missing from the edited list keeps quantity 0 if it
            // is a document detail, and is dropped otherwise.
            det.mnozstvi = 0;
            if (GM.isGuidValid(det.id)) //stored detail, find equal detail from edited list
            {
                for (int j = 0; j < toAddDet.size(); j++) {
                    ODokladPolozkaDetail newDet = toAddDet.get(j);
                    // Details without a valid id cannot match a stored one and are added in the
                    // final loop.
                    if (!GM.isGuidValid(newDet.id)) //new detail
                        continue;
                    if (det.id.equalsIgnoreCase(newDet.id)) //same detail, replace all properties with new values
                    {
                        det.copyFrom(newDet);
                        toAddDet.remove(j);
                        break;
                    }
                }
            }
            if (!det.isDocDetail()) //not a document detail
                existDet.remove(i);
        }
        //add document details that were not found as edited
        for (int i = 0; i < toAddDet.size(); i++) {
            ODokladPolozkaDetail newDet = toAddDet.get(i);
            if (newDet.isDocDetail())
                existDet.add(new ODokladPolozkaDetail(newDet));
        }
    }

    private void onAddSubLine() {
        if (!CoApp.podpolozkyMenitMnozstvi || bReadOnly) return;

        // Adding a sub-line is blocked when a delivery or checking stencil fixes the quantities.
        if (GM.isGuidValid(docLine.polozkaVzorID) && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne) //stencil exists and exact quantity must be set
                || GM.isGuidValid(docLine.polozkaKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne)) //stencil exists and exact quantity must be set
        {
            GM.ShowInfo(getContext(), GM.isGuidValid(docLine.vzorID) ? R.string.errDelivMax : R.string.errKontrolaMax); //end with message
            return;
        }

        if (docHdr.isVyrobka()) {
            HeaderActivity act = HeaderActivity.fromContext(getContext());
            if (act instanceof ActDocument) {
                Intent i = new Intent(act, ActStockView.class);
                i.putExtra("select", 0);
                i.putExtra("fromMenu", docHdr.fromMenu.id);
                // The selection result comes back to the activity with request code 1.
                act.startActivityForResult(i, 1);
            }
        }
    }

    /**
     * Builds a new sub-line from the chosen article and store, then opens it for editing.
     */
    public void onAddSubLine(String subArtiklID, String subStoreID) {
        if (bReadOnly) return;

        try {
            ODokladPolozka editLine = new ODokladPolozka();
            editLine.init(docHdr, new OArtikl(subArtiklID), new OZasoba(subStoreID, subArtiklID), subStoreID, false);
            onEditSubLine(editLine, editLine.getZasoba(), true);
        } catch (Exception e) {
            GM.ShowError(getContext(), R.string.errDataRead);
        }
    }

    private void onEditSubLine(int pos) {
        onEditSubLine(pos, "");
    }

    private void onEditSubLine(int pos, String scanned) {
        // In scanner-only mode, editable dialogs accept only a scanned code.
        if (!bReadOnly && CoApp.zadavatMnozstviPouzeScannerem && TextUtils.isEmpty(scanned)) {
            GM.ShowError(getContext(), R.string.msgScannerRequired);
            return;
        }

        if (!TextUtils.isEmpty(scanned)) //find sub-line by barcode
        {
            // A scanned code overrides pos. If nothing matches, pos ends at the list size and the
            // not-found error is shown.
            for (pos = 0; pos < docLine.arrSubLines.size(); pos++) {
                List<String> arrBC = new ArrayList<>();
                arrBC.add(docLine.arrSubLines.get(pos).getArtikl().BC);
                if (docLine.arrSubLines.get(pos).getArtikl().arrAltBC != null && !docLine.arrSubLines.get(pos).getArtikl().arrAltBC.isEmpty())
                    for (OArtiklBC bc : docLine.arrSubLines.get(pos).getArtikl().arrAltBC)
                        arrBC.add(bc.carovyKod);
                // Matches the main barcode or any alternative barcode exactly.
                if (arrBC.contains(scanned))
                    break;
            }
        }

        if (pos >= 0 && pos < docLine.arrSubLines.size()) {
            ODokladPolozka editLine = docLine.arrSubLines.get(pos);
            // The last argument is true only when no barcode was scanned.
            onEditSubLine(editLine, new OZasoba(docLine.skladID, editLine.getArtikl().id), TextUtils.isEmpty(scanned));
        } else if (!TextUtils.isEmpty(scanned)) {
            GM.ShowError(getContext(), String.format("%s\n(%s)", getContext().getString(R.string.errProdNotFound), scanned));
        }
    }

}
