package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import java.util.ArrayList;

public class DlgNumpad extends Dialog implements OnHeaderListGetValueListener, OnHeaderListGetColorListener
											   , OnHeaderListUpdateDataListener
											   , View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener
											   , AdapterView.OnItemClickListener
											   , OnWghListener
{
	private TextView tvDetail = null;
	private HeaderList listDetails = null, listSubLn = null;
	private TextView curTab = null;
	private TextView tabDetail = null, tabSubLn = null;
	public boolean bEditDetails = false;
	public boolean bReadOnly = false;
	public OZasoba zasoba = new OZasoba();
	public OArtikl artikl = new OArtikl();
	public ODoklad docHdr = null;
	public ODokladPolozka docLine = new ODokladPolozka();
	public ArrayList<ODokladPolozkaDetail> arrDocDetails = null; 
	private DlgNumpadDetail	numPadDetail = null;
	private DlgNumpad numPadSubLn = null;
	private DlgProdDetail dlgDetail = null;
	private int prevSortColID = 0;
	private boolean prevSortAsc = true;
	private boolean showStoreDetails = false;

	public void onBarCode(String barCode)
    {
        // A code that matches the current article confirms the dialog, but only when no child
        // dialog is open.
        if (CoApp.isScannedOK(barCode, artikl) && ((dlgDetail==null || !dlgDetail.isShowing()) && (numPadSubLn == null || !numPadSubLn.isShowing()) && (numPadDetail == null || !numPadDetail.isShowing())))
            buttonPressed(R.id.btnOK);
        else if ((dlgDetail != null) && dlgDetail.isShowing())
            dlgDetail.onBarCode(barCode);
        else if (bEditDetails || docLine.hasSubLines())
        {
            if (docLine.hasSubLines() && (numPadSubLn != null) && numPadSubLn.isShowing())
                numPadSubLn.onBarCode(barCode);
            else
            {
                CoApp.ean.update(barCode, false);
                // GS codes of articles with evidence carry the batch/serial, otherwise the plain EAN is used
                if (CoApp.ean.isGSCode && (artikl != null) && (artikl.typEvidence != 0)) barCode = CoApp.ean.sarze; else barCode = CoApp.ean.eanCode;
                if (bEditDetails && (numPadDetail != null) && numPadDetail.isShowing())
                    numPadDetail.onBarCode(barCode);
                else if ((docLine != null) && (artikl != null))
                {
                    // Sub-lines are looked up by the plain EAN, while details receive barCode,
                    // which may have been replaced by the batch above.
                    if (docLine.hasSubLines() && (!bEditDetails || (curTab != tabDetail)))
                    {
                        setCurTab(tabSubLn);
                        onEditSubLine(-1, CoApp.ean.eanCode);
                    }
                    else
                    {
                        setCurTab(tabDetail);
                        onEditDetail(-1, false, barCode);
                    }
                }
            }
        }
        else
        {
            // The code could not be used here, so only an error beep is given.
            HeaderActivity activity = HeaderActivity.fromContext(getContext());
            if (activity != null) activity.beepErr();
        }
    }

	@Override
	public String onGetValue(TextView fieldView, Object data, ColumnMapping column)
	{
		if (data instanceof ODokladPolozkaDetail)
		{
			ODokladPolozkaDetail line = (ODokladPolozkaDetail) data;
			switch (column.displayNameId)
			{
				case R.string.labelSkPosTo:
					return line.zasDetailCil.skPozKod;
				case R.string.labelSkPos:
					return line.zasDetail.skPozKod;
				case R.string.labelStockQty:
					// In the simple transfer case, the article's whole stock quantity is shown
					// instead of the detail's.
					return GM.formatQty((isPrevodSimple() ? zasoba.mnozstvi : line.zasDetail.mnozstvi), 2, 4);
				case R.string.labelQty:
					return GM.formatQty(line.mnozstvi, 2, 4);
				case R.string.labelExpQty:
					return GM.formatQty(line.mnozstviVzor, 2, 4);
				case R.string.labelStockToQty:
					return GM.formatQty(line.zasDetailCil.mnozstvi, 2, 4);
				case R.string.labelEvExspirace:
				case R.string.labelEvVyrobniCisla:
				case R.string.labelEvVyrobniSerie:
					return line.zasDetail.serie;
				case R.string.labelEvDatExsp:
					return GM.formatDate(line.zasDetail.dtExpirace);
			}
		}
		else if (data instanceof ODokladPolozka)
		{
			ODokladPolozka line = (ODokladPolozka) data;
			switch (column.displayNameId)
			{
				case R.string.labelCode:
					return line.getArtikl().kod;
				case R.string.labelName:
					return line.getArtikl().nazev;
				case R.string.labelQty:
					return GM.formatQty(line.mnozstvi, 2, 4);
				case R.string.labelExpQty:
					return GM.formatQty(line.getSubLnExpQty(docLine.mnozstvi), 2, 4);
				case R.string.labelUnitPrice:
					return GM.formatQty(line.cenaJednotkova, 2, 4);
				case R.string.labelPLU:
					return line.getArtikl().PLU;
				case R.string.labelBarCode:
					return line.getArtikl().BC;
				case R.string.labelBaleni:
					return line.getArtikl().baleni;
				case R.string.labelCatalog:
					return line.getArtikl().katalog;
				case R.string.labelNameFromCatalog:
					return line.getArtikl().altNazev;
				case R.string.labelVyrobce:
					return line.getArtikl().vyrobce;
				case R.string.labelZnacka:
					return line.getArtikl().znacka;
				case R.string.labelVarianta:
					return line.getArtikl().varianta;
				case R.string.labelShort12:
					return line.getArtikl().zkratka12;
				case R.string.labelShort20:
					return line.getArtikl().zkratka20;
				case R.string.labelStockQty:
					return GM.formatQty(line.getZasoba().mnozstvi, 2, 4);
			}
		}
		// Null is returned for any other data type or column.
		return null;
	}

	@Override
	public int onGetColor(Object data)
	{
		// Lines with a negative quantity are marked.
		if ((data instanceof ODokladPolozka) && (((ODokladPolozka) data).mnozstvi < 0))
			return CoApp.colorMark;
		else if (data instanceof ODokladPolozkaDetail)
		{
			ODokladPolozkaDetail detail = (ODokladPolozkaDetail) data;
			// A detail is coloured only when it has a quantity and either has an expected quantity
			// or store rows are shown. For example, 3 against 2 expected gives colorOver.
			if ((detail.mnozstvi > 0) && (showStoreDetails || (detail.mnozstviVzor > 0)))
				return ((detail.mnozstvi > detail.mnozstviVzor) ? CoApp.colorOver : CoApp.colorDone);
		}
		return 0;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View arg1, int index, long arg3)
	{
		try
		{
			if ((adapterView != null) && (adapterView instanceof ListView))
			{
				if ((listSubLn != null) && ((ListView) adapterView == listSubLn.getListView()))
					onEditSubLine(index);
				else
					onEditDetail(index); 
			}
		}
		catch (Exception ex)
		{
			GM.ShowError(getContext(), ex, R.string.errDataRead);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		// The context menu exists only on the detail and sub-line tabs.
		if ((curTab != tabDetail) && (curTab != tabSubLn)) return;
		new MenuInflater(getContext()).inflate(R.menu.detlist, menu);
		for (int i = 0; i < menu.size(); i++) 
			menu.getItem(i).setOnMenuItemClickListener(this);
	}

	@Override
	public boolean onMenuItemClick(MenuItem item)
	{
		if ((curTab != tabDetail) && (curTab != tabSubLn)) return false;
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId())
		{
			case R.id.mnuEdit:
				if (curTab == tabSubLn)
					onEditSubLine(menuInfo.position);
				else
					onEditDetail(menuInfo.position);
				// Returns false after starting the edit, unlike delete, which returns true once
				// handled.
				return false;
			case R.id.mnuDelete:
				ArrayList<ODokladPolozkaDetail> details1;
				if (!bReadOnly)
				{
                    ODokladPolozka line;
					if ((curTab == tabSubLn) && (menuInfo.position >= 0) && (menuInfo.position < docLine.arrSubLines.size()) && CoApp.podpolozkyMenitMnozstvi)
					{
                        line = docLine.arrSubLines.get(menuInfo.position);
						// Lines tied to a template or a control cannot be deleted while the
						// matching exact-fill setting is on.
						if (!(GM.isGuidValid(line.polozkaVzorID) && CoApp.zavozVykrytPresne) && !(GM.isGuidValid(line.polozkaKontrolaID) && CoApp.kontrolaVykrytPresne))
						{
							// an issue from stock must not leave the stock below zero
							if ((docHdr.typSklPohybu == 2) && (docHdr.typDokladu != 19))
							{
								OZasoba zas = new OZasoba(line.zasobaID);
								if (!zas.vydejDoMinusu && (line.getArtikl().typArtiklu != 1) && (line.getArtikl().typArtiklu != 5)
										&& ((line.mnozstviUlozene - zas.mnozstvi) > 0))
								{
									// The message shows the shortfall. For example, stored 5
									// against stock 3 gives 2, and the deletion is refused.
									GM.ShowInfo(getContext(), String.format("%s %s %s", getContext().getString(R.string.errDelItem), getContext().getString(R.string.msgMinQty), GM.formatQty(line.mnozstviUlozene - zas.mnozstvi)));
									return true;
								}
							}
							// The removed sub-line is kept in arrSubLinesDeleted with quantity 0
							// rather than being dropped.
							docLine.arrSubLines.remove(menuInfo.position);
							line.mnozstvi = 0;
							docLine.arrSubLinesDeleted.add(line);
							((HeaderListArrayAdapter) listSubLn.getListView().getAdapter()).notifyDataSetChanged();
							listSubLn.getListView().invalidateViews();
							return true;
						}
						// The template message is shown when the line has a valid template id,
						// otherwise the control message.
						GM.ShowInfo(getContext(), (GM.isGuidValid(line.polozkaVzorID) ? R.string.errZavozDelItemExact : R.string.errKontrolaDelItem));
						return true;
					}
					else if ((curTab == tabDetail) && (menuInfo.position >= 0) && (menuInfo.position < getViewDetails().size()))
					{
						details1 = getViewDetails();
						ODokladPolozkaDetail detail = details1.get(menuInfo.position);
						if (!(GM.isGuidValid(detail.detailVzorID) && CoApp.zavozVykrytPresne) && !(GM.isGuidValid(detail.detailKontrolaID) && CoApp.kontrolaVykrytPresne))
						{
							if ((docHdr.typSklPohybu == 3) || ((docHdr.typSklPohybu == 2) && (docHdr.typDokladu != 19)))
							{
								// Without the transfer branch below, the comparison is made
								// against the source detail stock.
								double fStyMnozCil = detail.zasDetail.mnozstvi; 
								// for a transfer the quantity on the target side is checked
								if (docHdr.typSklPohybu == 3)
									if (CoApp.existSkPos(docHdr.cilovySkladID) || (artikl.typEvidence != 0))
										fStyMnozCil = detail.zasDetailCil.mnozstvi;
									else
										fStyMnozCil = new OZasoba(docHdr.cilovySkladID, docLine.artiklID).mnozstvi;
								// A positive difference means the stored quantity is larger than
								// what is now available, so the deletion is refused.
								if ((detail.mnozstviUlozene - fStyMnozCil) > 0)
								{
									GM.ShowInfo(getContext(), String.format("%s %s %s", getContext().getString(R.string.errDelItem), getContext().getString(R.string.msgMinQty), GM.formatQty(detail.mnozstviUlozene - fStyMnozCil)));
									return true;
								}
							}
							if ((detail.mnozstviUlozene == 0) && (detail.mnozstviVzor == 0) && !showStoreDetails)
							{
								details1.remove(menuInfo.position);
								// Removing a row shifts the later rows up, so the refresh gets the
								// previous position. A row is removed only when it has no stored
								// and no expected quantity and store rows are hidden. Otherwise
								// its quantity is zeroed and the row stays.
								onDetailsChanged(menuInfo.position - 1); // pocet detailu je zmenen
							}
							else
							{
								detail.mnozstvi = 0;
								onDetailsChanged(menuInfo.position);
							}
							return true;
						}
						GM.ShowInfo(getContext(), (GM.isGuidValid(detail.detailVzorID) ? R.string.errZavozDelItemExact : R.string.errKontrolaDelItem));
						return true;
					}
				}
				return false;
			default:
				return false;
		}
	}

	private void checkAutoClose()
	{
		if (CoApp.zavozZavritPoVykryti && isVzorWithDet())
		{
			// Stops at the first detail whose quantity differs from the expected quantity. An
			// empty list closes the dialog at once.
			for (ODokladPolozkaDetail detail : getViewDetails())
				if (detail.mnozstviVzor != detail.mnozstvi)
					return;
			buttonPressed(R.id.btnOK);
		}
	}

	private int getDetailsCnt()
	{
		int cnt = 0;
		ArrayList<ODokladPolozkaDetail> details = null;
		// Before the dialog shows, or while the view list is empty, the count comes from
		// arrDocDetails. Otherwise only document details are counted, not store rows.
		if (!isShowing() && ((listDetails == null) || (getViewDetails().size() == 0)))
		{
			if (arrDocDetails != null) cnt = arrDocDetails.size();
		}
		else
		{
			details = getViewDetails();
			for (ODokladPolozkaDetail line : details) 
				if (line.isDocDetail())
					cnt++;
		}
		return cnt;
	}

	/**
	 * Returns null only when listDetails is null. In every other case an empty list is created and
	 * attached, so the caller gets a list the view also uses.
	 */
	private ArrayList<ODokladPolozkaDetail> getViewDetails()
	{
		if (listDetails == null)
			return null;
		ArrayList<ODokladPolozkaDetail> details = (ArrayList<ODokladPolozkaDetail>) listDetails.getData();
		if (details == null)
		{
			details = new ArrayList<ODokladPolozkaDetail>();
			listDetails.setData(details);
		}
		return details;
	}

	@Override
	public void onUpdateData(int columnID)
	{
		updateListDetails(showStoreDetails);
	}

	private void updateListDetails(boolean withStores)
	{
		// Articles without evidence in a warehouse without positions have no details to list.
		if ((artikl.typEvidence == 0) && !CoApp.existSkPos(docLine.skladID)) return;
		ArrayList<ODokladPolozkaDetail> details = getViewDetails();
		if (details == null) return;
		showStoreDetails = withStores;
		tvDetail.setCompoundDrawablesWithIntrinsicBounds(getContext().getResources().getDrawable(withStores ? R.drawable.ic_maximized : R.drawable.ic_minimized), null, null, null); 
		Cursor cur = null;
		int i = 0;
		if (!withStores)
		{
			// keep only the details that belong to the document
			for (i = details.size() - 1; i >= 0; i--)
				if (!((ODokladPolozkaDetail) details.get(i)).isDocDetail())
					details.remove(i);
		}
		else
		{
			try
			{
				String sql = "SELECT ZD.*, SP.Kod as skPosKod" +
						" FROM ZasobaDetail AS ZD INNER JOIN Zasoba AS Z ON (Z.Sklad=? AND Z.Artikl=? AND Z.ID = ZD.Zasoba)" +
						" LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice)" +
						" WHERE ZD.Mnozstvi > 0";
 				cur = DBase.db.rawQuery(sql, new String[] { String.valueOf(docLine.skladID), String.valueOf(docLine.artiklID) });
				cur.moveToFirst();
				while (!cur.isAfterLast())
				{
					ODokladPolozkaDetail line = new ODokladPolozkaDetail();
					line.zasDetail.load(cur);
					line.zasDetail.skPozKod = DBase.getString(cur, "skPosKod");
					// For stock movement type 2 in a warehouse with positions, only stock details
					// that have a valid position are offered.
					if ((docHdr.typSklPohybu != 2) || (docLine == null) || !CoApp.existSkPos(docLine.skladID) || GM.isGuidValid(line.zasDetail.skPozID))
						line.insertToList(details, line.mnozstvi, null, true, listDetails.sortColId, listDetails.sortAsc);
					cur.moveToNext();
				}
			}
			catch (Exception ex) 
			{
				GM.ShowError(getContext(), ex, R.string.errDbRead);
			}
			finally
			{
				try
				{
					// The cursor is closed even when reading fails part way.
					if ((cur != null) && !cur.isClosed()) cur.close(); 
				}
				catch (Exception ex)
				{
					// a failure while closing the cursor is ignored
				}
			}
		}
		// re-sort the list when the sort column or direction has changed
		if ((details.size() > 1) && ((listDetails.sortColId != prevSortColID) || (listDetails.sortAsc != prevSortAsc)))
		{
			// Every item is moved to a copy and then inserted again, so insertToList applies the
			// new sort order.
			try
			{
				ArrayList<ODokladPolozkaDetail> deleted = new ArrayList<ODokladPolozkaDetail>();
				for (ODokladPolozkaDetail item : details)
					deleted.add(item);
				details.clear();
				for (ODokladPolozkaDetail item : deleted)
					item.insertToList(details, item.mnozstvi, null, true, listDetails.sortColId, listDetails.sortAsc);
			}
			catch (Exception ex)
			{
				GM.ShowError(getContext(), ex, R.string.errDataRead);
			}
		}
		// The sort is remembered so the next refresh re-sorts only when it changes.
		prevSortColID = listDetails.sortColId;
		prevSortAsc = listDetails.sortAsc;
		if (listDetails != null)
			((HeaderListArrayAdapter) listDetails.getListView().getAdapter()).notifyDataSetChanged();
	}

	private void onEditDetail(int i)
	{
		onEditDetail(i, false, "");
	}

}
