package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Quantity numpad for a document line; it opens a nested instance of itself to edit the line's
 * sub-lines.
 */
public class DlgNumpad extends Dialog implements OnHeaderListGetValueListener, OnHeaderListGetColorListener,
        OnHeaderListUpdateDataListener, View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener,
        AdapterView.OnItemClickListener, OnWghListener {

    private HeaderList listSubLn = null;
    private CheckBox chbVratka = null;
    public DialogInterface.OnClickListener okListener = null;
    public boolean bEditDetails = false;                                        // editovat detaily dokladové položky
    public boolean bReadOnly = false;
    double ocekavaneMnozstvi = 0.0;
    public OZasoba zasoba = new OZasoba();
    public OArtikl artikl = new OArtikl();
    public ODoklad docHdr = null;
    public ODokladPolozka docLine = new ODokladPolozka();
    public ArrayList<ODokladPolozkaDetail> arrDocDetails = null;
    public double initQty = 0;                                                // počáteční množství
    private DlgNumpad numPadSubLn = null;                                        // numpad pro editaci podlinie
    public HashMap<String, ArrayList<ODokladPolozkaDetail>> mapSubLnDetail = null;
    public boolean isSubLn = false;

    /**
     * The nested numpad is created once and then reused, so its listener and fields are assigned
     * again on every call.
     */
    private void onEditSubLine(final ODokladPolozka editLine, OZasoba zasoba, boolean longEvent) {
        if (numPadSubLn == null) {                                                // editace podlinie
            (numPadSubLn = new DlgNumpad(getContext(), null)).arrDocDetails =
                    new ArrayList<>();
            numPadSubLn.docHdr = docHdr;
            numPadSubLn.isSubLn = true;
        } else {
            numPadSubLn.reset();
        }
        numPadSubLn.bReadOnly = bReadOnly;
        numPadSubLn.artikl.copyFrom(editLine.getArtikl());
        numPadSubLn.docLine.copyFrom(editLine);
        numPadSubLn.zasoba.copyFrom(zasoba);
        // The expected quantity comes from the parent line's current quantity.
        numPadSubLn.ocekavaneMnozstvi = editLine.getSubLnExpQty(docLine.mnozstvi);
        numPadSubLn.initQty = numPadSubLn.docLine.mnozstvi;

        if (!bReadOnly) {
            numPadSubLn.okListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface du, int i) {
                    try {
                        ODokladPolozka docLine2 = ((DlgNumpad) du).docLine;
                        boolean insert = !GM.isGuidValid(docLine2.id);
                        if (insert) {
                            docLine2.id = GM.newGuid();
                            docLine2.vazbaIgnorovatPomer = true;
                        }

                        // Unchanged content returns early, so recalculation and the list refresh
                        // are skipped.
                        if (editLine.equalsContent(docLine2))
                            return;

                        editLine.copyFrom(docLine2);
                        if (((DlgNumpad) du).bEditDetails) {
                            if (!CoApp.podpolozkyMenitMnozstvi) {        // podpoložky nesmí měnit množství
                                // Absolute values are compared so negative quantities are capped
                                // the same way. Example: linked quantity 2, entered -3, so 3 > 2
                                // and the line is capped.
                                if (Math.abs(editLine.mnozstvi) > Math.abs(editLine.getVazbaMnozstvi(docLine.mnozstvi))) {
                                    // With several details only the message is shown and the
                                    // quantity stays as entered.
                                    if (((DlgNumpad) du).arrDocDetails.size() == 1)    // jediný detail - nastavit množství i podpoložce
                                        editLine.mnozstvi = ((DlgNumpad) du).arrDocDetails.get(0).mnozstvi = editLine.getVazbaMnozstvi(docLine.mnozstvi);
                                    GM.ShowInfo(getContext(), String.format("%s (%s %s)",
                                            getContext().getResources().getString(R.string.errComponentQty),
                                            GM.formatQty(editLine.getVazbaMnozstvi(docLine.mnozstvi)), artikl.MJ));
                                }
                            }
                            CopyDetails(((DlgNumpad) du).arrDocDetails, docLine2.id, mapSubLnDetail);
                        } else {                                    // kontrola zavoz / vykryti kontroly množstvím z dokladu
                            String resMessage = "";
                            // The cap applies only with a header and a valid template or check id
                            // whose matching setting is on. Example: entered 12 with template 10
                            // gives 10.
                            if (editLine.mnozstvi > editLine.mnozstviVzor && docHdr != null &&
                                    (GM.isGuidValid(editLine.polozkaVzorID) && (CoApp.zavozVykrytJenDoVyseObj || CoApp.zavozVykrytPresne) ||
                                            GM.isGuidValid(editLine.polozkaKontrolaID) && (CoApp.kontrolaJenDoVyseDokl || CoApp.kontrolaVykrytPresne))) {
                                editLine.mnozstvi = editLine.mnozstviVzor;
                                // When both ids are valid, the delivery message wins.
                                resMessage = getContext().getResources().getString(GM.isGuidValid(editLine.polozkaVzorID) ? R.string.errDelivMax : R.string.errKontrolaMax);
                            }
                            // kontrola množství na skladě, pokud se nesmí jít do mínusu
                            if (!zasoba.vydejDoMinusu
                                    && ((DlgNumpad) du).artikl.typArtiklu != 1
                                    && ((DlgNumpad) du).artikl.typArtiklu != 5) {
                                switch (docHdr.typSklPohybu) {
                                    case 2:
                                        if (docHdr.typDokladu != 19) {
                                            // Here the stock check works on saved minus new.
                                            // Example: saved 5, new 1, stock 3 gives 4 > 3, so the
                                            // quantity becomes 2.
                                            if (editLine.mnozstviUlozene - editLine.mnozstvi > zasoba.mnozstvi) {
                                                editLine.mnozstvi = GM.round(editLine.mnozstviUlozene - zasoba.mnozstvi, CoApp.qtyDecPlaces);
                                                if (isSubLn)
                                                    editLine.roundVazbaMnozstvi();
                                                resMessage = String.format("%s %s %s",
                                                        getContext().getResources().getString(R.string.msgMinQty),
                                                        GM.formatQty(editLine.mnozstvi), artikl.MJ);
                                            }
                                            // The break sits inside the if, so document type 19
                                            // falls through to the check below.
                                            break;
                                        }
                                        // typ dokladu 19 se kontroluje jako pohyb 1 a 3
                                    case 1:
                                    case 3:
                                        // Example: saved 2, new 10, stock 5 gives 8 > 5, so the
                                        // quantity becomes 7.
                                        if (editLine.mnozstvi - editLine.mnozstviUlozene > zasoba.mnozstvi) {
                                            editLine.mnozstvi = GM.round(editLine.mnozstviUlozene + zasoba.mnozstvi, CoApp.qtyDecPlaces);
                                            if (isSubLn)
                                                editLine.roundVazbaMnozstvi();
                                            resMessage = String.format("%s %s %s",
                                                    getContext().getResources().getString(R.string.msgMaxQty),
                                                    GM.formatQty(editLine.mnozstvi), artikl.MJ);
                                        }
                                        break;
                                }
                            }
                            // Only one message is shown; a stock message replaces an earlier cap
                            // message.
                            if (!TextUtils.isEmpty(resMessage)) GM.ShowInfo(getContext(), resMessage);
                        }

                        // Recalculation runs after all caps, so totals follow the final quantity.
                        editLine.recalculate();
                        // Only a new line is appended and the adapter notified; existing lines
                        // just need their views redrawn.
                        if (insert) {
                            docLine.arrSubLines.add(editLine);
                            ((HeaderListArrayAdapter) listSubLn.getListView().getAdapter()).notifyDataSetChanged();
                        }
                        listSubLn.getListView().invalidateViews();
                    } catch (Exception e) {
                        GM.ShowError(getContext(), R.string.errDataUpdate);
                    }
                }
            };
            // Editing is refused before the dialog opens when stock is negative for movements 1
            // and 3, using the same article type exemptions as the OK check.
            if (numPadSubLn.artikl.typArtiklu != 1
                    && numPadSubLn.artikl.typArtiklu != 5
                    && zasoba.mnozstvi < 0.0 && !zasoba.vydejDoMinusu
                    && (docHdr.typSklPohybu == 1 || docHdr.typSklPohybu == 3)) {
                GM.ShowError(getContext(), R.string.errStoreQtyNegative);
                return;
            }
       }
       // edit detaily dokladové položky
        if (mapSubLnDetail != null) {
            // Copies are edited, so the map changes only through CopyDetails on OK.
            ArrayList<ODokladPolozkaDetail> arr = mapSubLnDetail.get(numPadSubLn.docLine.id);
            if (arr != null)
                for (ODokladPolozkaDetail det : arr)
                    numPadSubLn.arrDocDetails.add(new ODokladPolozkaDetail(det));
        }
        // Existing details always force detail editing; otherwise the line decides, and only when
        // editable.
        numPadSubLn.bEditDetails = numPadSubLn.arrDocDetails.size() > 0;
        if (!bReadOnly && !numPadSubLn.bEditDetails)
            numPadSubLn.bEditDetails = numPadSubLn.docLine.isEditDetails(numPadSubLn.artikl, docHdr);

        // bez detailů: změnit množství o 1 (nahoru, nebo dolů u záporného množství či opačné vratky)
        if (!bReadOnly && !numPadSubLn.bEditDetails && (numPadSubLn.docLine.mnozstvi == 0 || !longEvent))
            if (!(numPadSubLn.docLine.mnozstvi < 0 || numPadSubLn.docLine.mnozstvi == 0 && numPadSubLn.docLine.vazbaVratka != chbVratka.isChecked()))
                numPadSubLn.docLine.mnozstvi++;
            else
                numPadSubLn.docLine.mnozstvi--;

        // With scanner-only entry or no-confirm scanning, the stepped quantity is applied at once
        // without showing the dialog.
        if (!bReadOnly && !longEvent && (CoApp.zadavatMnozstviPouzeScannerem || CoApp.scanovatBezPotvrzovani) && !numPadSubLn.bEditDetails) {
            numPadSubLn.okListener.onClick(numPadSubLn, DialogInterface.BUTTON_POSITIVE);
        } else
            numPadSubLn.show();
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is unchecked, so any throwable leaves as is; the return type lets callers write
        // throw rethrow(e).
        throw (T) thrown;
    }

}
