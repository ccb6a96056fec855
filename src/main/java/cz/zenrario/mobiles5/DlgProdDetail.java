/*
 * Shows one article, held in the public data field, as a tabbed dialog and lets a few of its
 * fields be edited. onCreate builds the five tabs and the column layouts of the three HeaderLists
 * once. Each onStart refills the info table, composition list, stock spinner, note and picture
 * from the local database. Choosing a stock runs onSelStock, which rebuilds the stock table, calls
 * onUpdateData for the detail lines and queries the variants, all filtered by the static
 * lastStock. Edits go into data and set bModified, so OK asks before saving and Back asks before
 * discarding.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Acts as its own colour, item-click and update-data listener for the HeaderLists it hosts, so
 * their callbacks land in onGetColor, onItemClick and onUpdateData.
 */
public class DlgProdDetail extends Dialog implements OnHeaderListGetColorListener,
		AdapterView.OnItemClickListener, OnHeaderListUpdateDataListener
{

	/**
	 * Makes the next onStart open the picture tab, which onCreate adds fifth (index 4). If that
	 * index is out of range or its tab is hidden, onStart falls back to tab 0.
	 */
	public static void ensureTabPicture() {
		DlgProdDetail.lastTab = 4;
	}

	/**
	 * Only the inflater is captured here, and views are looked up in onCreate. When the host is a
	 * HeaderActivity, that activity's enableEDITSCANOnDismiss listener runs whenever this dialog
	 * is dismissed.
	 */
	public DlgProdDetail(Context context) {
		super(context);
		mInflater = getLayoutInflater();

		if (context instanceof HeaderActivity) {
			HeaderActivity activity = (HeaderActivity) context;
			setOnDismissListener(activity.enableEDITSCANOnDismiss);
		}
	}

	/**
	 * Runs once per instance, before the first onStart. The order in which tabs are added fixes
	 * the indexes used elsewhere: 0 info, 1 composition, 2 stores, 3 note, 4 picture.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.proddetail);

		findViewById(R.id.btnOK).setOnClickListener(onBtnClick);
		findViewById(R.id.btnRefresh).setOnClickListener(onBtnClick);

		labelName = (TextView) findViewById(R.id.tvName);
		labelName.setMovementMethod(ScrollingMovementMethod.getInstance());

		Resources res = getContext().getResources();

		tabHost = (TabHost) findViewById(android.R.id.tabhost);
		tabContent = (FrameLayout) findViewById(android.R.id.tabcontent);
		// A TabHost found by id, rather than hosted by a TabActivity, needs setup() before any tab
		// is added.
		tabHost.setup();

		tabHost.addTab(tabHost
				.newTabSpec("")
				.setContent(R.id.tabBasic)
				.setIndicator(getContext().getString(R.string.labelInfo),
						res.getDrawable(android.R.drawable.ic_dialog_info)));
		tabHost.addTab(tabHost
				.newTabSpec("")
				.setContent(R.id.tabSlozeni)
				.setIndicator(
						getContext().getString(R.string.labelComponents),
						getContext().getResources().getDrawable(
								R.drawable.ic_tab_store)));
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tabStore)
				.setIndicator(getContext().getString(R.string.labelStores),
						res.getDrawable(R.drawable.ic_tab_store)));
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tabNote)
				.setIndicator(getContext().getString(R.string.labelNote),
						res.getDrawable(R.drawable.ic_dialog_doc)));
		tabHost.addTab(tabHost.newTabSpec("").setContent(R.id.tabPicture)
				.setIndicator(getContext().getString(R.string.labelImg),
						res.getDrawable(R.drawable.ic_tab_gallery)));

		// The listener records the chosen tab in the static lastTab, so the next dialog reopens on
		// it.
		tabHost.setOnTabChangedListener(onTabChanged);

		spStock = (Spinner) findViewById(R.id.spStock);

		listSlozeni = (HeaderList) findViewById(R.id.tabSlozeni);
		// The composition keeps the database order given by S.Poradi, so user sorting is turned
		// off.
		listSlozeni.noSort = true;

		ColumnMapping cmName = new ColumnMapping("Nazev", 0,
				R.string.labelName);
		ColumnMapping cmCatalog = new ColumnMapping("Katalog", 0,
				R.string.labelCatalog);
		ColumnMapping cmPocetPrvek = new ColumnMapping("PocetPrvek", 2,
				R.string.labelPocet);
		ColumnMapping cmPocetCelek = new ColumnMapping("PocetCelek", 2,
				R.string.labelPocetCelek);

		listSlozeni.availColumns.add(cmName);
		listSlozeni.availColumns
				.add(new ColumnMapping("Zkratka20", 0, R.string.labelShort20));
		listSlozeni.availColumns
				.add(new ColumnMapping("Zkratka12", 0, R.string.labelShort12));
		listSlozeni.availColumns.add(cmCatalog);
		listSlozeni.availColumns.add(new ColumnMapping("AltNazev", 0,
				R.string.labelNameFromCatalog));
		listSlozeni.availColumns.add(new ColumnMapping("Kod", 0,
				R.string.labelCode));
		listSlozeni.availColumns.add(new ColumnMapping("PLU", 0,
				R.string.labelPLU));
		listSlozeni.availColumns.add(new ColumnMapping("CarovyKod", 0,
				R.string.labelBarCode));
		listSlozeni.availColumns.add(cmPocetPrvek);
		listSlozeni.availColumns.add(cmPocetCelek);
		listSlozeni.availColumns.add(new ColumnMapping("IgnorovatPomer", 2,
				R.string.labelIgnorovatPomer));

		// init default columns
		listSlozeni.defaultColumns.add(new Column(cmName, -2, Gravity.LEFT,
				20, 0, Color.rgb(255, 255, 192),
				new Row[] { new Row(new Column[] { new Column(cmCatalog, -2,
						Gravity.LEFT, 12, 0), }) }));
		listSlozeni.defaultColumns.add(new Column(cmPocetPrvek,
				95, Gravity.RIGHT, 20, 0,
				new Row[] { new Row(new Column[] { new Column(cmPocetCelek, -2,
						Gravity.RIGHT, 12, 0), }) }));
		// Hands this dialog to the list as the listener for its colour, click and update
		// callbacks.
		listSlozeni.init(this);

		listDetails = (HeaderList) findViewById(R.id.listDetail);
		// The detail and variant lists get different prefSuffix values ("PDDet", "PDVar"), while
		// the composition list keeps its default.
		listDetails.prefSuffix = "PDDet";

		ColumnMapping cmStock = new ColumnMapping("sklad", 0, R.string.labelStock);
		ColumnMapping cmSkPos = new ColumnMapping("skPos", 0, R.string.labelSkPos);
		ColumnMapping cmSerie = new ColumnMapping("Serie", 0, R.string.labelSerie);
		ColumnMapping cmExp = new ColumnMapping("Exspirace", 3, R.string.labelEvDatExsp);
		ColumnMapping cmQty = new ColumnMapping("Mnozstvi", 2, R.string.labelStockQty);

		listDetails.availColumns.add(cmSkPos);
		listDetails.availColumns.add(cmSerie);
		listDetails.availColumns.add(cmExp);
		listDetails.availColumns.add(cmStock);
		listDetails.availColumns.add(cmQty);
		listDetails.availColumns.add(new ColumnMapping("Poznamka", 0, R.string.labelNote));

		// init default columns
		listDetails.defaultColumns.add(new Column(cmStock, -2, Gravity.LEFT, 14, 0,
				new Row[] { new Row(new Column[] { new Column(cmSkPos, -2, Gravity.LEFT, 14, 0), }) }));
		listDetails.defaultColumns.add(new Column(cmSerie, 100,
				Gravity.LEFT, 14, 0,
				new Row[] { new Row(new Column[] { new Column(cmExp, -2,
						Gravity.LEFT, 14, 0), }) }));
		listDetails.defaultColumns.add(new Column(cmQty, 90, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 20, 0));

		listDetails.init(this);
		// The colour listener is cleared after init for this list. onGetColor reads Vratka, a
		// column that only the composition query returns.
		listDetails.getColorListener = null;

		listVar = (HeaderList) findViewById(R.id.listVar);
		listVar.noSort = true;
		listVar.prefSuffix = "PDVar";

		ColumnMapping cmVarName = new ColumnMapping("Nazev", 0, R.string.labelName);
		ColumnMapping cmVarCatalog = new ColumnMapping("Katalog", 0, R.string.labelCatalog);
		ColumnMapping cmVarVar = new ColumnMapping("Varianta", 0, R.string.labelVarianta);
		ColumnMapping cmVarSklad = new ColumnMapping("sklad", 0, R.string.labelStock);
		ColumnMapping cmVarQty = new ColumnMapping("storeQty", 2, R.string.labelStockQty);
		ColumnMapping cmVarObjednano = new ColumnMapping("Objednano", 2, R.string.labelObjednano);
		ColumnMapping cmVarRezervovano = new ColumnMapping("Rezervovano", 2, R.string.labelRezervovano);

		listVar.availColumns.add(cmVarName);
		listVar.availColumns.add(new ColumnMapping("Zkratka20", 0, R.string.labelShort20));
		listVar.availColumns.add(new ColumnMapping("Zkratka12", 0, R.string.labelShort12));
		listVar.availColumns.add(cmVarCatalog);
		listVar.availColumns.add(new ColumnMapping("AltNazev", 0, R.string.labelNameFromCatalog));
		listVar.availColumns.add(new ColumnMapping("Kod", 0, R.string.labelCode));
		listVar.availColumns.add(new ColumnMapping("PLU", 0, R.string.labelPLU));
		listVar.availColumns.add(new ColumnMapping("CarovyKod", 0, R.string.labelBarCode));
		listVar.availColumns.add(new ColumnMapping("Baleni", 0, R.string.labelBaleni));
		listVar.availColumns.add(new ColumnMapping("Znacka", 0, R.string.labelZnacka));
		listVar.availColumns.add(cmVarVar);
		listVar.availColumns.add(new ColumnMapping("Vyrobce", 0, R.string.labelVyrobce));
		listVar.availColumns.add(new ColumnMapping("Poznamka", 0, R.string.labelNote));
		listVar.availColumns.add(cmVarSklad);
		listVar.availColumns.add(cmVarQty);
		listVar.availColumns.add(cmVarObjednano);
		listVar.availColumns.add(cmVarRezervovano);

		// init default columns
		listVar.defaultColumns.add(new Column(cmVarName, -2, Gravity.LEFT,
				20, 0, Color.rgb(255, 255, 192),
				new Row[] {
						new Row(new Column[] {
								new Column(cmVarVar, -2, Gravity.LEFT, 12, 0),
								new Column(cmVarSklad, -2, Gravity.RIGHT, 12, 0), })}));
		listVar.defaultColumns.add(new Column(cmVarQty,
				95, Gravity.RIGHT
						| Gravity.CENTER_VERTICAL, 20, 0,
				new Row[] {
						new Row(new Column[] {
								new Column(cmVarObjednano, -2, Gravity.RIGHT, 12, 0),
								new Column(cmVarRezervovano, -2, Gravity.RIGHT, 12, 0), }) }));

		listVar.init(this);
		// The variant cursor has no Vratka column either, so this list is also left without the
		// colour callback.
		listVar.getColorListener = null;

		subTabStore = (TextView) findViewById(R.id.subTabStore);
		subTabStore.setOnClickListener(onSelSubTab);

		subTabStoreDet = (TextView) findViewById(R.id.subTabDetail);
		subTabStoreDet.setOnClickListener(onSelSubTab);

		subTabVar = (TextView) findViewById(R.id.subTabVar);
		subTabVar.setOnClickListener(onSelSubTab);

		// lastSubTab holds the view id of the sub-tab chosen in an earlier dialog. The variant and
		// detail ids are restored as they were, and 0 or any other value selects the store
		// summary.
		setCurSubTab(lastSubTab == R.id.subTabVar ? subTabVar :
			lastSubTab == R.id.subTabDetail ? subTabStoreDet : subTabStore);
	}

	/**
	 * Runs on every show(), so a reused instance reloads whatever article data holds at that
	 * moment. For that reason data and curStockID are set before show().
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// Every showing starts unmodified, so OK and Back close without asking until an edit sets
		// the flag.
		bModified = false;

		// The online refresh is offered only when no inventories exist, the article is not a
		// complete set, and its type is not 1.
		findViewById(R.id.btnRefresh).setVisibility(
				!CoApp.existujiInventury && !data.isSadaKomplet()
						&& data.typArtiklu != 1 ? View.VISIBLE : View.GONE);

		labelName.setText(data.nazev);

		TableLayout tl = (TableLayout) findViewById(R.id.tableBasic);
		// The table is rebuilt from scratch on each showing, so rows from a previous article never
		// remain.
		tl.removeAllViews();

		tl.addView(createTableRow(R.string.labelTypArtilu, CoApp
				.getTypArtikluName(data.typArtiklu)));

		// The evidence type is shown only for article types 0, 4 and 6; every other type gets a
		// dash.
		if (data.typArtiklu == 0
				|| data.typArtiklu == 4
				|| data.typArtiklu == 6) {
			tl.addView(createTableRow(R.string.labelTypEvidenceArtiklu,
					CoApp.getTypEvidenceArtikluName(data.typEvidence)));
		} else {
			tl.addView(createTableRow(R.string.labelTypEvidenceArtiklu, "-"));
		}

		tl.addView(createTableRow(R.string.labelShort20, data.zkratka20));
		tl.addView(createTableRow(R.string.labelShort12, data.zkratka12));
		tl.addView(createTableRow(R.string.labelCode, data.kod));
		tl.addView(createTableRow(R.string.labelPLU, data.PLU));
		tl.addView(createTableRow(R.string.labelCatalog, data.katalog));
		tl.addView(createTableRow(R.string.labelNameFromCatalog, data.altNazev));
		tl.addView(createTableRow(R.string.labelBC, data.BC));
		tl.addView(createTableRow(R.string.labelBaleni, data.baleni));
		tl.addView(createTableRow(R.string.labelZnacka, data.znacka));
		tl.addView(createTableRow(R.string.labelVyrobce, data.vyrobce));
		tl.addView(createTableRow(R.string.labelMJ, data.MJ));

		tl.addView(createTableRow(R.string.labelWeight,
				GM.formatQty(data.hmotnost, 0, 3)));

		// Prices are shown only when CoApp.zobrazovatCeny is set. A negative default price is
		// displayed as 0, followed by a with-VAT or without-VAT label chosen by typVychoziCeny.
		if (CoApp.zobrazovatCeny) {
			tl.addView(createTableRow(
					getContext().getString(R.string.labelPriceSell),
					String.format("%s %s", GM.formatQty(
							data.vychoziCena < 0 ? 0 : data.vychoziCena, 2, CoApp.priceDecPlaces),
							getContext().getString(
									data.typVychoziCeny == 0 ? R.string.labelWoVAT
											: R.string.labelInclVAT))));

			// If the VAT rate cannot be loaded, only its row is left out; the empty catch lets the
			// rest of onStart go on.
			try {
				OSazbaDPH dph = new OSazbaDPH();
				// The rate is looked up for the current date, so it follows the rate valid today.
				dph.load(data.druhSazbyDPH, data.povahaDphID, "",
						new GregorianCalendar());
				tl.addView(createTableRow(R.string.labelVATRate,
						GM.formatQty(dph.sazba)));
			} catch (Exception e) {
			}
		}

		Cursor cur = null;
		try {
			String q;

			// fill composition
			if (data.typArtiklu == 2
					|| data.typArtiklu == 3
					|| data.typArtiklu == 4) {
				// Only types 2, 3 and 4 have a composition, so tab 1 is shown and filled for them
				// and hidden otherwise. A hidden tab 1 also makes the lastTab check at the end
				// fall back to tab 0.
				tabHost.getTabWidget().getChildAt(1).setVisibility(View.VISIBLE);

				// For returned components (Vratka = 1), the quantity is negated. For example,
				// PocetPrvek 2 becomes -2, while PocetCelek is passed through unchanged.
				q = String.format(
						"SELECT 0 as _id, S.ArtiklPrvek, S.PocetCelek, CASE WHEN S.Vratka = 1 THEN S.PocetPrvek*(-1) ELSE S.PocetPrvek end as PocetPrvek, S.IgnorovatPomer, S.Vratka, A.Nazev, A.Katalog, A.AltNazev, A.Zkratka20, A.Zkratka12, A.Kod, A.PLU, A.CarovyKod FROM ArtiklSlozeni AS S LEFT OUTER JOIN Artikl AS A ON (A.ID = S.ArtiklPrvek) WHERE Artikl = '%s' ORDER BY S.Poradi ASC",
						data.id);

				// The previous cursor is first taken away from the activity's management and then
				// closed. Its replacement is handed over below, so only one composition cursor
				// stays managed.
				Cursor curOld = listSlozeni.getCursor();
				if (curOld != null) {
					HeaderActivity.fromContext(getContext()).stopManagingCursor(
							curOld);
					if (!curOld.isClosed())
						curOld.close();
				}
				// After startManagingCursor this cursor belongs to the activity and the list. cur
				// is reused for the stock query next, so the finally block never closes it.
				cur = DBase.db.rawQuery(q, null);

				HeaderActivity.fromContext(getContext()).startManagingCursor(
						cur);
				listSlozeni.setCursor(cur);
			} else {
				tabHost.getTabWidget().getChildAt(1).setVisibility(View.GONE);
			}

			// The selection listener is detached while the adapter is cleared and refilled, and is
			// reattached only after notifyDataSetChanged.
			spStock.setOnItemSelectedListener(null);
			@SuppressWarnings("unchecked")
			ArrayAdapter<SpinnerString> adapterStock = (ArrayAdapter<SpinnerString>) spStock.getAdapter();

			// The adapter is created on the first showing and reused afterwards. Later showings
			// only clear and refill it.
			if (adapterStock == null) {
				adapterStock = new ArrayAdapter<SpinnerString>(getContext(),
						R.layout.rowspinner, new ArrayList<SpinnerString>());
				// Automatic notification is off, so the whole refill is announced once by the
				// single notifyDataSetChanged below.
				adapterStock.setNotifyOnChange(false);
				adapterStock.setDropDownViewResource(R.layout.rowspinner);
				spStock.setAdapter(adapterStock);
			}

			adapterStock.clear();

			// lastPos is the spinner's selection from before the refill. newPos starts at the
			// first entry and moves to whichever entry equals lastStock.
			int lastPos = spStock.getSelectedItemPosition(), newPos = 0;
			// The "current" entry exists only when curStockID is a valid GUID. For example, if
			// lastStock is the current-stock sentinel but curStockID is empty, nothing matches,
			// and newPos stays 0, which selects "All".
			if (GM.isGuidValid(curStockID)) {
				adapterStock.add(new SpinnerString(getContext().getString(
						R.string.filterCurrent), STOCKFILTER_CURRENT));
				if (lastStock.equalsIgnoreCase(STOCKFILTER_CURRENT))
					newPos = adapterStock.getCount() - 1;
			}

			adapterStock.add(new SpinnerString(getContext().getString(
					R.string.filterAll), STOCKFILTER_ALL));
			if (lastStock.equalsIgnoreCase(STOCKFILTER_ALL))
				newPos = adapterStock.getCount() - 1;

			q = "SELECT ID, Nazev FROM Sklad ORDER BY Nazev";
			cur = DBase.db.rawQuery(q, null);
			for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
				SpinnerString s = new SpinnerString(cur.getString(1),
						cur.getString(0));
				adapterStock.add(s);
				// Real stock IDs are compared case-sensitively here, while the two sentinels above
				// are compared ignoring case.
				if (TextUtils.equals(lastStock, s.value))
					newPos = adapterStock.getCount() - 1;
			}
			cur.close();
			adapterStock.notifyDataSetChanged();
			spStock.setOnItemSelectedListener(onSelStock);
			// Clamps newPos into the adapter's range, so the setSelection below always gets a
			// valid index.
			if (newPos < 0 || newPos >= adapterStock.getCount())
				newPos = 0;

			if (newPos >= 0 && newPos < adapterStock.getCount()) {
				spStock.setSelection(newPos);
				// the spinner fires no selection event when the position did not change
				if (newPos == lastPos)
					onSelStock.onItemSelected(spStock, null, newPos, 0);
			}

			((TextView) findViewById(R.id.tabNote)).setText(data.poznamka);

			// The picture tab prefers the stored image blob. The URL is loaded only when no blob
			// was found or decoding it failed.
			boolean imgShown = false;
			ImageViewEx iv = (ImageViewEx) findViewById(R.id.tabPicture);

			if (GM.isGuidValid(data.imgID)) {
				q = String.format(
						"SELECT ImageData FROM ArtiklObrazek WHERE id = '%s'",
						data.imgID);
				cur = DBase.db.rawQuery(q, null);
				if (cur.moveToFirst()) {
					try {
						// Inside this block, data means the blob bytes and hides the article field
						// of the same name.
						byte[] data = cur.getBlob(0);
						if (data != null && data.length > 0) {
							iv.setImageBitmap(BitmapFactory.decodeByteArray(
									data, 0, data.length), true);

							imgShown = true;
						}
					} catch (Exception e) {
					}
				}
				cur.close();
			}

			// Reached when the article has no valid image ID, when the query returned no row, or
			// when the blob was empty or could not be decoded.
			if (!imgShown)
				iv.setImageURL(data.imgUrl, false);

		} catch (Exception e) {
			// An exception here skips the remaining sections of this try, so the note and picture
			// can keep what the previous showing put there.
			GM.ShowError(getContext(), e, R.string.errDbRead);
		} finally {
			// Closes whichever cursor cur still holds if it is open. Managed composition cursors
			// were replaced in cur before any later query ran.
			try {
				if (cur != null && !cur.isClosed())
					cur.close();
			} catch (Exception e) {
			}
		}

		// Falls back to the first tab when the remembered index does not exist or its tab was
		// hidden for this article type, for example composition on a plain article.
		if (lastTab < 0 || lastTab >= tabHost.getTabWidget().getTabCount()
				|| tabHost.getTabWidget().getChildAt(lastTab)
						.getVisibility() == View.GONE)
			lastTab = 0;
		tabHost.setCurrentTab(lastTab);
	}

	/**
	 * Colours composition rows that are returns with CoApp.colorMark. Other rows return 0, and so
	 * does any row whose Vratka cannot be read, after an error message is shown.
	 */
	@Override
	public int onGetColor(Object item) {
		try {
			Cursor cur = (Cursor) item;
			if (DBase.getBool(cur, "Vratka"))
				return CoApp.colorMark;
		} catch (Exception e) {
			GM.ShowError(getContext(), e, R.string.errDataRead);
		}

		return 0;
	}

	/**
	 * Opens a nested detail dialog for the article behind a tapped row. Taps on the stock detail
	 * list and on lists without a HeaderListCursorAdapter are ignored.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position,
			long id) {
		try {
			if (parent == null
					|| !(parent.getAdapter() instanceof HeaderListCursorAdapter))
				return;

			if (listDetails != null
					&& parent instanceof ListView
					&& (ListView) parent == listDetails.getListView())
				return;

			Context ctx = getContext();
			// The nested dialog needs a HeaderActivity, either directly or as the base context of
			// a wrapper, because cursor management and dismiss handling go through it.
			if (!(ctx instanceof HeaderActivity
					|| (ctx instanceof ContextWrapper && (((ContextWrapper) ctx)
							.getBaseContext() instanceof HeaderActivity)))) return;

			HeaderListCursorAdapter adapterDetail = (HeaderListCursorAdapter) parent
					.getAdapter();
			Cursor cur = (Cursor) adapterDetail.getItem(position);
			if (cur != null) {
				// One nested dialog is created on first use and reused afterwards; each tap
				// reloads its data.
				if (dlgDetail == null) dlgDetail = new DlgProdDetail(ctx);

				// Column 1 holds the article ID in both the composition query (S.ArtiklPrvek) and
				// the variant query (A.ID).
				dlgDetail.data.load(DBase.getString(cur, 1));
				// The current stock is passed on, so the nested dialog's "current" filter means
				// the same stock as here.
				dlgDetail.curStockID = curStockID;
				dlgDetail.show();
			}
		} catch (Exception e) {
			GM.ShowError(getContext(), e, R.string.errDataRead);
		}
	}

	/**
	 * Builds one label/value row. The barcode row uses a layout with a print button, and other
	 * labels go through the string overload.
	 */
	protected View createTableRow(int idLabel, String value) {
		View row;
		if (idLabel == R.string.labelBC) {
			row = mInflater.inflate(R.layout.rowtable_printbc, null);
			((TextView) row.findViewById(R.id.tvLabel)).setText(getContext()
					.getString(idLabel));
			((TextView) row.findViewById(R.id.tvValue))
					.setText(TextUtils.isEmpty(value) ? " " : value);

			row.findViewById(R.id.btnPrint).setOnClickListener(onPrintBc);
		} else
			row = createTableRow(getContext().getString(idLabel), value);

		TextView tvValue = (TextView) row.findViewById(R.id.tvValue);
		// The value view takes the label's string resource id as its view id. editValue, getValue,
		// setValue and the labelDefSkPos lookup in onSelStock all map a view back to its field
		// through this id.
		tvValue.setId(idLabel);

		// Only these labels become tappable for editing. labelDefSkPos also gets a tag in
		// onSelStock, and editValue needs that tag.
		switch (idLabel) {
		case R.string.labelBC:
		case R.string.labelCatalog:
		case R.string.labelCode:
		case R.string.labelDefSkPos:
		case R.string.labelPLU:
		case R.string.labelShort12:
		case R.string.labelShort20:
		case R.string.labelWeight:
			tvValue.setOnClickListener(onDataClick);
			break;
		case R.string.labelNameFromCatalog:
			break;
		}

		return row;
	}

	/**
	 * An empty or null value is shown as a single space, so the value cell never holds empty text.
	 */
	protected View createTableRow(String label, String value) {
		View row = mInflater.inflate(R.layout.rowtable, null);
		((TextView) row.findViewById(R.id.tvLabel)).setText(label);
		((TextView) row.findViewById(R.id.tvValue))
				.setText(TextUtils.isEmpty(value) ? " " : value);
		return row;
	}

	/**
	 * Rebuilds the stock detail list from ZasobaDetail for this article, selecting only the
	 * columns listDetails currently shows. onSelStock calls it with -1, and command is not read
	 * here.
	 */
	@Override
	public void onUpdateData(int command) {
		try {
			String q;
			Cursor cur = listDetails.getCursor();
			if (cur != null) {
				HeaderActivity.fromContext(getContext()).stopManagingCursor(
						cur);
				if (!cur.isClosed())
					cur.close();
			}

			StringBuilder s = new StringBuilder();
			// A constant _id column is included because Android's CursorAdapter requires a column
			// with that name.
			s.append("SELECT 0 as _id ");

			ArrayList<ColumnMapping> cols = new ArrayList<ColumnMapping>();
			listDetails.shownColumns.toArray(cols);

			for (ColumnMapping cm : cols) {
				if (TextUtils.isEmpty(cm.dbName))
					continue;

				s.append(',');

				// The stock position and stock name come from the joined SkladPozice and Sklad
				// tables. Every other shown column is read from ZasobaDetail under its own name.
				switch (cm.displayNameId) {
				case R.string.labelSkPos:
					s.append("SP.Kod AS " + cm.dbName);
					break;
				case R.string.labelStock:
					s.append("S.Nazev AS " + cm.dbName);
					break;
				default:
					s.append("ZD." + cm.dbName + " AS " + cm.dbName);
				}
			}

			// Detail lines with zero quantity are left out. A position is joined only when it
			// belongs to the same stock as the line.
			s.append(String
					.format(" FROM ZasobaDetail AS ZD "
							+ "INNER JOIN Zasoba AS Z ON (ZD.Zasoba = Z.ID AND Z.Artikl='%s') "
							+ "INNER JOIN Sklad AS S ON (S.ID = Z.Sklad) "
							+ "LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice AND SP.Sklad = S.ID) "
							+ "WHERE ZD.Mnozstvi <> 0", data.id));

			// With the "all" sentinel there is no stock filter. The "current" sentinel filters by
			// curStockID, and any other lastStock value is used as the stock ID itself.
			if (!lastStock.equalsIgnoreCase(STOCKFILTER_ALL)) {
				String stock = curStockID;
				if (!lastStock.equalsIgnoreCase(STOCKFILTER_CURRENT))
					stock = lastStock;

				s.append(String.format(" AND S.ID = '%s'", stock));
			}

			// A sort chosen in the list overrides the default order of stock, position, expiry and
			// series.
			String order = listDetails.getSqlSort();
			if (TextUtils.isEmpty(order))
				s.append(" ORDER BY S.Nazev, SP.Kod, ZD.Exspirace, ZD.Serie");
			else
				s.append(String.format(" ORDER BY %s", order));

			q = s.toString();
			cur = DBase.db.rawQuery(q, null);
			HeaderActivity.fromContext(getContext()).startManagingCursor(
					cur);
			listDetails.setCursor(cur);
		} catch (Exception e) {
			GM.ShowError(getContext(), R.string.errDbRead);
		}
	}

	/**
	 * Sends a scanned code to whichever edit dialog is open. If none is open, the host activity
	 * beeps an error.
	 */
	public void onBarCode(String scannedCode) {
		if (dlgProdBC != null && dlgProdBC.isShowing()) {
			// The scan is passed through CoApp.ean, and its eanCode, not the raw scan, reaches the
			// barcode dialog.
			CoApp.ean.update(scannedCode, false);
			dlgProdBC.onBarCode(CoApp.ean.eanCode);
			// Pressing OK from code runs the same duplicate checks and saving as a manual tap.
			dlgProdBC.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		} else if (dlgBC != null && dlgBC.isShowing()) {
			// In the text editor the scan replaces the value and is confirmed straight away.
			if (etEditValue != null && etEditValue.isShown()) {
				etEditValue.setText(scannedCode);
				dlgBC.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			} else if (spEditSkPoz != null && spEditSkPoz.isShown()) {
				// Selects the first position whose kod matches the scan, ignoring case, and
				// confirms it. If none matches, the error below names the scanned code.
				for (int i = 0; i < spEditSkPoz.getCount(); i++) {
					OSkladovaPozice skPos = (OSkladovaPozice) spEditSkPoz
							.getItemAtPosition(i);
					if (skPos.kod.equalsIgnoreCase(scannedCode)) {
						spEditSkPoz.setSelection(i);
						dlgBC.getButton(AlertDialog.BUTTON_POSITIVE)
								.performClick();

						return;
					}
				}

				GM
						.ShowError(
								getContext(),
								String.format("%s\n(%s)",
										getContext().getString(
												R.string.errSkPosNotFound),
										scannedCode));
			}
		} else {
			HeaderActivity activity = HeaderActivity
					.fromContext(getContext());
			if (activity != null)
				activity.beepErr();
		}
	}

	/**
	 * Back closes at once when nothing was edited. Otherwise cancel runs only after the user
	 * confirms msgCancel.
	 */
	@Override
	public void onBackPressed() {
		if (!bModified)
			cancel();
		else
			GM.ShowQuestion(getContext(), R.string.msgCancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancel();
						}
					}, null);
	}

	// ------------------------------------------------------------------------

	protected static final String STOCKFILTER_CURRENT = "00000000-0000-0000-0000-000000000000".replace('0', '2');
	/**
	 * This constant and the one above are GUID-shaped sentinels that differ from each other and
	 * are stored in lastStock instead of a stock ID. CURRENT means the caller's curStockID, and
	 * ALL means no stock filter.
	 */
	protected static final String STOCKFILTER_ALL = "00000000-0000-0000-0000-000000000000".replace('0', '1');

	/**
	 * Static, so the stock choice survives from one dialog instance to the next.
	 */
	private static String lastStock = STOCKFILTER_CURRENT;
	/**
	 * lastTab is a tab index and lastSubTab is a view id. Both are static and restored by the next
	 * dialog.
	 */
	private static int lastTab = 0, lastSubTab = 0;

	/**
	 * Set only when setValue changes a field or an alternative barcode is added. It is cleared on
	 * each onStart.
	 */
	private boolean bModified = false;
	/**
	 * The field edit dialog is built on the first edit and reused. Its text box and position
	 * spinner are kept in etEditValue and spEditSkPoz.
	 */
	private AlertDialog dlgBC = null;
	private DlgProdBarcode dlgProdBC = null;
	private EditText etEditValue = null;
	private Spinner spEditSkPoz = null;
	private LayoutInflater mInflater = null;
	private TabHost tabHost = null;
	private HeaderList listSlozeni = null, listDetails = null, listVar = null;
	private FrameLayout tabContent = null;
	private Spinner spStock = null;
	private TextView labelName = null, curSubTab = null, subTabStore = null,
			subTabStoreDet = null, subTabVar = null;
	/**
	 * The tab content never gets shorter than this. It grows with the tallest tab seen.
	 */
	private int prevHeight = 200;

	// ------------------
	public OArtikl data = new OArtikl();
	/**
	 * Used for the "current" spinner entry only when it is a valid GUID. It is also passed to
	 * nested dialogs.
	 */
	public String curStockID = "";

	private DlgProdDetail dlgDetail = null;

	// events
	private View.OnClickListener onSelSubTab = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The id is stored before switching, so reopening the dialog restores this sub-tab.
			lastSubTab = v.getId();
			setCurSubTab(v);
		}
	};

	private TabHost.OnTabChangeListener onTabChanged = new TabHost.OnTabChangeListener() {
		@Override
		public void onTabChanged(String tabId) {
			lastTab = tabHost.getCurrentTab();

			// The minimum height only grows. For example, starting at 200, a 350-pixel tab raises
			// it to 350, and a later 300-pixel tab leaves it at 350, so switching tabs does not
			// shrink the dialog.
			int h = tabContent.getHeight();
			if (h > prevHeight) {
				prevHeight = h;
				tabContent.setMinimumHeight(prevHeight);
			}
		}
	};

	/**
	 * Runs on each stock choice, from onStart and from the refresh callback. It rebuilds the store
	 * table, the detail list and the variant list with the same stock filter.
	 */
	private AdapterView.OnItemSelectedListener onSelStock = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {

			SpinnerString ss = (SpinnerString) parent
					.getItemAtPosition(position);
			// A null item skips everything, including the lastStock update and the list reloads.
			if (ss == null) return;

			// Stored before querying, because onUpdateData and the variant query below read the
			// filter from lastStock.
			lastStock = ss.value;

			String q;
			Cursor cur = null;

			try {
				Resources res = getContext().getResources();
				TableLayout tl = (TableLayout) findViewById(R.id.tableStore);
				tl.removeAllViews();

				StringBuilder s = new StringBuilder();
				s.append(String
						.format("SELECT S.ID, S.Nazev AS SkladNazev, SZ.Nazev AS GrpNazev, Z.NakupniCena, Z.Mnozstvi, Z.Rezervovano, Z.Objednano, SP.Kod AS VychoziPoziceKod, Z.ID AS Zasoba_ID FROM Zasoba AS Z INNER JOIN Sklad AS S ON (S.ID = Z.Sklad AND Z.Artikl = '%s') LEFT OUTER JOIN SkupinaZasob AS SZ ON (SZ.ID = Z.Skupina) LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = Z.VychoziSkPozice)",
								data.id));

				// A single stock gets a WHERE clause. All stocks get an ORDER BY on the stock name
				// and no filter.
				if (!lastStock.equalsIgnoreCase(STOCKFILTER_ALL)) {
					String stock = curStockID;
					if (!lastStock.equalsIgnoreCase(STOCKFILTER_CURRENT))
						stock = lastStock;

					s.append(String.format(" WHERE S.ID = '%s'", stock));
				} else
					s.append(" ORDER BY S.Nazev");

				q = s.toString();
				cur = DBase.db.rawQuery(q, null);

				for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext()) {
					View row;

					// A thin separator line (2dp high, 4dp margins) is added before every stock
					// block except the first.
					if (tl.getChildCount() > 0) {
						int axSize = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 2,
								res.getDisplayMetrics());

						LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.MATCH_PARENT, axSize);
						View w = new View(getContext());
						w.setBackgroundColor(res.getColor(R.color.separator));

						tl.addView(w, llp);

						int m = (int) TypedValue.applyDimension(
								TypedValue.COMPLEX_UNIT_DIP, 4,
								res.getDisplayMetrics());
						// Margins are set on the params the view already uses and then applied
						// again, so the separator has space above and below.
						llp.setMargins(0, m, 0, m);
						w.setLayoutParams(llp);
					}

					row = createTableRow(R.string.labelStock,
							DBase.getString(cur, "SkladNazev"));
					tl.addView(row);

					// The default position row appears only when CoApp.getSkPos finds positions
					// for this stock. The Zasoba ID stored as the tag lets editValue load the
					// stock record to change.
					if (CoApp.getSkPos(DBase.getString(cur, "ID")) != null) {
						row = createTableRow(R.string.labelDefSkPos,
								DBase.getString(cur, "VychoziPoziceKod"));

						TextView tvValue = (TextView) row
								.findViewById(R.string.labelDefSkPos);
						tvValue.setTag(DBase.getString(cur, "Zasoba_ID"));
						tvValue.setOnClickListener(onDataClick);

						tl.addView(row);
					}
					// Column 2 is GrpNazev, and a missing group shows the "no group" label.
					row = createTableRow(
							R.string.labelGrp,
							cur.isNull(2) ? getContext().getString(
									R.string.filterProdNoGrp) : DBase
									.getString(cur, "GrpNazev"));
					tl.addView(row);
					// The purchase price needs both price flags and is shown with the default
					// currency code.
					if (CoApp.zobrazovatCeny && CoApp.zobrazovatNakupniCeny) {
						row = createTableRow(
								getContext().getString(R.string.labelPriceBuy),
								GM.formatQty(
										DBase.getDouble(cur, "NakupniCena"),
										2, CoApp.priceDecPlaces)
										+ " " + CoApp.vychoziKodMeny);
						tl.addView(row);
					}

					// When inventories exist, quantity rows are not shown at all.
					if (!CoApp.existujiInventury) {
						row = createTableRow(
								R.string.labelQty,
								String.format(
										"%s [%s]",
										GM.formatQty(DBase
												.getDouble(cur, "Mnozstvi")),
										data.MJ));
						tl.addView(row);
						row = createTableRow(
								R.string.labelRezervovano,
								GM.formatQty(DBase.getDouble(cur,
										"Rezervovano")));
						tl.addView(row);
						row = createTableRow(
								R.string.labelObjednano,
								GM.formatQty(DBase.getDouble(cur,
										"Objednano")));
						tl.addView(row);
						// Expected quantity is stock minus reserved plus ordered. For example, 10
						// - 3 + 5 = 12.
						row = createTableRow(
								R.string.labelPredpokladano,
								GM.formatQty(
										DBase.getDouble(cur, "Mnozstvi")
												- DBase.getDouble(cur,
														"Rezervovano")
												+ DBase.getDouble(cur,
														"Objednano")));
						tl.addView(row);
						// Available quantity is stock minus reserved. For example, 10 - 3 = 7.
						row = createTableRow(
								R.string.labelDostupne,
								GM.formatQty(DBase.getDouble(cur,
										"Mnozstvi")
										- DBase.getDouble(cur, "Rezervovano")));
						tl.addView(row);
					}
				}
				cur.close();

			} catch (Exception e) {
				GM.ShowError(getContext(), R.string.errDbRead);
			} finally {
				try {
					if (cur != null && !cur.isClosed())
						cur.close();
				} catch (Exception e) {
				}
			}

			// Refreshes the detail list with the lastStock just stored.
			onUpdateData(-1);

			// varianty
			try {
				cur = listVar.getCursor();
				if (cur != null) {
					HeaderActivity.fromContext(
							getContext()).stopManagingCursor(cur);
					if (!cur.isClosed())
						cur.close();
				}

				// Without a valid parent article there are no variants. The null cursor then
				// clears the list.
				if (!GM.isGuidValid(data.nadrazenyArtiklID)) {
					cur = null;
				} else {
					StringBuilder s = new StringBuilder();
					s.append("SELECT 0 as _id, A.ID");

					ArrayList<ColumnMapping> cols = new ArrayList<ColumnMapping>();
					listVar.shownColumns.toArray(cols);

					for (ColumnMapping cm : cols) {
						if (TextUtils.isEmpty(cm.dbName))
							continue;
						s.append(',');

						// Ordered and reserved come from Zasoba. storeQty is mapped to Z.Mnozstvi,
						// sklad to the stock name, and anything else to the Artikl column of the
						// same name.
						switch (cm.displayNameId) {
						case R.string.labelObjednano:
						case R.string.labelRezervovano:
							s.append("Z." + cm.dbName + " AS " + cm.dbName);
							break;
						default:
							if (cm.dbName.compareToIgnoreCase("storeQty") == 0)
								s.append("Z.Mnozstvi AS " + cm.dbName);
							else if (cm.dbName.compareToIgnoreCase("sklad") == 0)
								s.append("S.Nazev AS " + cm.dbName);
							else
								s.append("A." + cm.dbName + " AS " + cm.dbName);
						}
					}

					s.append(String
							.format(" FROM Artikl AS A LEFT OUTER JOIN Zasoba AS Z ON (Z.Artikl=A.ID) "
									+ "LEFT OUTER JOIN Sklad AS S ON (S.ID = Z.Sklad)", curStockID));
					// Variants are the other articles with the same parent, one row per stock
					// record. The left joins also keep articles that have no stock record.
					s.append(String.format(
							" WHERE A.ID <> '%s' AND A.NadrazenyArtikl_ID = '%s'",
							data.id, data.nadrazenyArtiklID));

					// The same three-way stock filter as the store table and the detail list.
					if (!lastStock.equalsIgnoreCase(STOCKFILTER_ALL)) {
						String stock = curStockID;
						if (!lastStock.equalsIgnoreCase(STOCKFILTER_CURRENT))
							stock = lastStock;

						s.append(String.format(" AND S.ID = '%s'", stock));
					}
					s.append(" ORDER BY A.Nazev, A.Varianta, S.Nazev");

					q = s.toString();
					cur = DBase.db.rawQuery(q, null);
					HeaderActivity.fromContext(getContext())
							.startManagingCursor(cur);
				}

				listVar.setCursor(cur);
			} catch (Exception e) {
				GM.ShowError(getContext(), R.string.errDbRead);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	/**
	 * OK closes at once when nothing changed. Otherwise it asks, saves data and closes; a failed
	 * save shows an error and keeps the dialog open.
	 */
	private View.OnClickListener onBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnOK:
				if (!bModified)
					dismiss();
				else
					GM.ShowQuestion(getContext(), R.string.msgConfirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// The article is flagged as edited before save, so the
										// save records it as changed.
										data.newOrEdited = true;
										data.save();
									} catch (Exception e) {
										GM.ShowError(
												getContext(),
												R.string.errDbSave);
										return;
									}
									dismiss();
								}
							}, null);
				return;
			case R.id.btnRefresh:
				// After the online load, onSelStock is rerun for the current spinner entry,
				// whether or not the load succeeded.
				CoCommunication.CommResultListener postRefresh = new CoCommunication.CommResultListener() {
					@Override
					public void onResult(boolean success, Bundle data) {
						// reload data
						onSelStock.onItemSelected(spStock,
								null, spStock.getSelectedItemPosition(),
								0);
					}
				};

				// Both sentinel values request curStockID, and any other lastStock value is sent
				// as the stock ID.
				String stock = curStockID;
				if (lastStock.equalsIgnoreCase(STOCKFILTER_ALL)
						|| lastStock.equalsIgnoreCase(STOCKFILTER_CURRENT))
					stock = curStockID;
				else
					stock = lastStock;

				CoCommunication.loadOnlineZasoba(getContext(), stock, data.id,
						postRefresh);
			}
		}
	};

	private View.OnClickListener onPrintBc = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Printing needs a main barcode. An empty one only shows msgBarCodeEmpty.
			if (TextUtils.isEmpty(data.BC))
				GM.ShowError(getContext(), R.string.msgBarCodeEmpty);
			else {
				CoPrint.printLabelArtikl(getContext(), data, null);
			}
		}
	};

	private View.OnClickListener onDataClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (!(v instanceof TextView))
				return;

			editValue((TextView) v);
		}
	};

	/**
	 * Highlights the chosen sub-tab and shows only its pane: the store table, the detail list or
	 * the variant list. Choosing the sub-tab that is already current does nothing.
	 */
	private void setCurSubTab(View subTab) {
		if (subTab == null) return;

		try {
			if (curSubTab == subTab) return;

			if (curSubTab != null) {
				curSubTab.setTextColor(Color.WHITE);
				curSubTab.setBackgroundColor(getContext().getResources()
						.getColor(R.color.dialog_dark));
			}

			// The old sub-tab is dimmed before the check, so a view that is not a TextView leaves
			// none highlighted but does not break the switch.
			if (subTab instanceof TextView) {
				curSubTab = (TextView) subTab;
				curSubTab.setTextColor(Color.BLACK);
				curSubTab.setBackgroundColor(0);
			}

			findViewById(R.id.paneStore).setVisibility(
					curSubTab == subTabStore ? View.VISIBLE : View.GONE);

			listDetails.setVisibility(
					curSubTab == subTabStoreDet ? View.VISIBLE : View.GONE);

			listVar.setVisibility(
					curSubTab == subTabVar ? View.VISIBLE : View.GONE);
		} catch (Exception e) {
			GM.ShowError(getContext(), e,
					"Store tab switching failed!");
		}
	}

	// --------------------------------------------------------------------

	private void editValue(TextView tvValue) {
		// The value view's id is the label's resource id set in createTableRow, and it decides
		// which field is edited.
		int idLabel = tvValue.getId();

		// add (another) BC?
		if (idLabel == R.string.labelBC) {
			// Barcodes use their own dialog, created once. It can either replace the main barcode
			// or add an alternative one.
			if (dlgProdBC == null)
				dlgProdBC = new DlgProdBarcode(getContext());

			DlgProdBarcode.OKListener okListener = new DlgProdBarcode.OKListener() {

				@Override
				public void onOK(final String value, final boolean addToAlt) {
					if (!TextUtils.isEmpty(value)) {
						Cursor cur = null;

						try {
							// Looks for another article that already uses the code as its main
							// barcode, using a LIKE match with the code as given.
							String q = "SELECT * FROM Artikl WHERE CarovyKod LIKE ?";
							String[] args = new String[] { value };
							// For a saved article, the search also covers codes in
							// ArtiklIdentifikace and leaves this article out of both parts.
							if (data.isValid()) {
								q += String
										.format(" AND ID <> '%s' UNION ALL SELECT A.* FROM Artikl A INNER JOIN ArtiklIdentifikace AI ON AI.Artikl = A.ID WHERE AI.Kod LIKE ? AND A.ID <> ?",
												data.id);
								args = new String[] { value, value, data.id };
							}
							cur = DBase.db.rawQuery(q, args);

							// Only the first match is named in the question.
							if (cur.moveToFirst()) {
								final OArtikl another = new OArtikl(cur);

								String msg = String.format("%s '%s' = '%s'\n%s\n\n%s",
										getContext().getString(R.string.msgArtiklExists),
										getContext().getString(idLabel), value,
										getContext().getString(R.string.confirmContinueAnyway),
										another.nazev);

								GM.ShowQuestion(getContext(), msg, 
										new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										
										if (!addToAlt)
											setValue(tvValue, value);
										else {
											if (data.addAltBC(value)) bModified = true;
										}

										dlgProdBC.dismiss();
									}
								}, null);

								// Returning here skips the dismiss below, so the barcode dialog
								// stays open unless the user confirms. Choosing the negative
								// answer leaves it open.
								return;
							} else {
								// With no duplicate, the code either replaces the main barcode or
								// is added as an alternative. Only a successful add marks the
								// article modified.
								if (!addToAlt)
									setValue(tvValue, value);
								else {
									if (data.addAltBC(value)) bModified = true;
								}
							}
						} catch (Exception e) {
							GM.ShowError(
									getContext(), R.string.errDbRead);
						} finally {
							try {
								if (cur != null && !cur.isClosed())
									cur.close();
							} catch (Exception e) {
							}
						}
					}
					// Also reached when the entered value is empty, which just closes the dialog.
					dlgProdBC.dismiss();
				}
			};
			// init receives the article and the listener before every show, so a reused dialog
			// works on the current data.
			dlgProdBC.init(data, okListener);

			dlgProdBC.show();

			return;
		}
		// ------------------------------------------------------

		// show alert dialog with edit box or spinner
		if (dlgBC == null) {
			// The layout holds both editors. Only one of them is shown per edit.
			View v = mInflater.inflate(R.layout.proddetail_edit, null);

			etEditValue = (EditText) v.findViewById(R.id.etValue);
			spEditSkPoz = (Spinner) v.findViewById(R.id.spValue);

			// The positive button starts with no listener and gets a real one after show().
			dlgBC = new AlertDialog.Builder(getContext())
					.setIcon(R.drawable.ic_dialog_edit)
					.setCancelable(true)
					.setView(v)
					.setPositiveButton(R.string.labelOk,
							null)
					.setNegativeButton(R.string.labelCancel, null).create();
		}

		// The default position is the only field edited with the spinner; all the others use the
		// text box.
		final boolean editSkPos = (idLabel == R.string.labelDefSkPos);

		if (editSkPos) {
			// The Zasoba ID comes from the view's tag. Without a valid stock record the edit is
			// not opened.
			OZasoba z = getZasoba(tvValue);
			if (z == null || !z.isValid()) return;

			ArrayList<OSkladovaPozice> poz = CoApp.getSkPos(z.skladID);

			ArrayAdapter<OSkladovaPozice> a = new ArrayAdapter<OSkladovaPozice>(
					getContext(), R.layout.rowspinner, poz);
			a.setDropDownViewResource(R.layout.rowspinner);
			spEditSkPoz.setAdapter(a);
			a.notifyDataSetChanged();

			// select current value
			if (GM.isGuidValid(z.vychoziSkPozID)) {
				// Preselects the current default position when it is in the list. Otherwise the
				// spinner stays at its initial selection.
				for (int iPoz = 0; iPoz < spEditSkPoz.getCount(); iPoz++) {
					OSkladovaPozice curPoz = (OSkladovaPozice) spEditSkPoz
							.getItemAtPosition(iPoz);

					if (curPoz.id.equalsIgnoreCase(z.vychoziSkPozID)) {
						spEditSkPoz.setSelection(iPoz);
						break;
					}
				}
			}
		} else {
			// Short12 is limited to 12 characters, and every other text field to 20.
			etEditValue.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					idLabel == R.string.labelShort12 ? 12 : 20) });

			// Weight gets a decimal keypad; all other fields get plain text.
			etEditValue
					.setInputType(idLabel == R.string.labelWeight ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
							: InputType.TYPE_CLASS_TEXT);
			etEditValue.setText(getValue(tvValue));
			etEditValue.selectAll();
		}

		etEditValue.setVisibility(editSkPos ? View.GONE : View.VISIBLE);
		spEditSkPoz.setVisibility(editSkPos ? View.VISIBLE : View.GONE);

		dlgBC.setTitle(getContext().getString(idLabel));
		// The keyboard is forced up for text editing and kept hidden for the spinner.
		dlgBC.getWindow().setSoftInputMode(
				editSkPos ? WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
						: WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

		// getButton returns the positive button only after show() has created it, so show must
		// come first. The custom listener also lets the dialog stay open after a validation error.
		dlgBC.show();

		// override default listener anytime before Ok is clicked
		dlgBC.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View b) {
						try {
							// A position without a valid ID is refused. The stock record is saved
							// only when the chosen position differs from its current one.
							if (editSkPos) {
								OSkladovaPozice poz = (OSkladovaPozice) spEditSkPoz
										.getSelectedItem();
								if (poz == null
										|| !GM.isGuidValid(poz.id)) {
									GM.ShowError(
											getContext(),
											R.string.errEnterSkPos);
									return;
								}

								OZasoba z = getZasoba(tvValue);
								// The row text is updated even when nothing was saved, because the
								// choice was the same.
								if (z != null && z.isValid()
										&& !poz.id.equalsIgnoreCase(z.vychoziSkPozID)) {
									z.vychoziSkPozID = poz.id;
									z.newOrEdited = true;

									z.save();
								}
								tvValue.setText(poz.kod);
							} else {
								// Surrounding spaces are trimmed. An empty result skips the
								// duplicate check but still goes to setValue.
								final String value = etEditValue.getText().toString().trim();
								if (!TextUtils.isEmpty(value)) {
									String dbField = "";

									// Only barcode, catalog, code and PLU are checked for
									// duplicates; the other fields go straight to setValue.
									switch (idLabel) {
									case R.string.labelBC:
										dbField = "CarovyKod";
										break;
									case R.string.labelCatalog:
										dbField = "Katalog";
										break;
									case R.string.labelCode:
										dbField = "Kod";
										break;
									case R.string.labelPLU:
										dbField = "PLU";
										break;
									}

									if (!TextUtils.isEmpty(dbField)) {

										Cursor cur = null;

										try {
											String q = String.format(
													"SELECT * FROM Artikl WHERE %s LIKE ?",
													dbField);

											// The article itself is left out when it has a valid
											// ID, so keeping its own value does not count as a
											// duplicate.
											if (data.isValid()) q += String
													.format(" AND ID <> '%s'", data.id);

											cur = DBase.db.rawQuery(q, new String[] { value });

											// The text is reselected, so the user can retype if
											// they decline the question.
											if (cur.moveToFirst()) {
												etEditValue.selectAll();

												final OArtikl another = new OArtikl(
														cur);

												String msg = String
														.format("%s '%s' = '%s'\n%s\n\n%s",
																getContext()
																		.getString(R.string.msgArtiklExists),
																getContext()
																		.getString(idLabel),
																value,
																getContext()
																		.getString(R.string.confirmContinueAnyway),
																another.nazev);

												GM
														.ShowQuestion(
														getContext(),
																msg,
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog,
																			int which) {
																		setValue(
																				tvValue,
																				value);
																		dlgBC.dismiss();
																	}
																}, null);

												// The dialog stays open until the question is
												// confirmed.
												return;
											}
										} catch (Exception e) {
											GM.ShowError(
													getContext(),
													R.string.errDbRead);
											return;
										} finally {
											try {
												if (cur != null
														&& !cur.isClosed())
													cur.close();
											} catch (Exception e) {
											}
										}
									}
								}

								// No duplicate was found, so the value is applied and the dialog
								// closes below.
								setValue(tvValue, value);
							}

							dlgBC.dismiss();
						} catch (Exception e) {
							// Any failure shows errEnterNumber for the weight field and
							// errDataSave for the others, and the dialog stays open.
							GM.ShowError(
									getContext(), e,
									idLabel == R.string.labelWeight ? R.string.errEnterNumber
											: R.string.errDataSave);
						}
					}
				});
	}

	/**
	 * Builds an OZasoba from the Zasoba ID stored as the view's tag. It returns null when there is
	 * no view or no String tag.
	 */
	private OZasoba getZasoba(View v) {
		if (v != null) {
			Object o = v.getTag();
			if (o != null && o instanceof String)
				return new OZasoba((String) o);
		}

		return null;
	}

	/**
	 * Maps a value view, through its label id, to the article field it shows. Weight is formatted
	 * as in the table, and unknown ids give an empty string.
	 */
	private String getValue(TextView tvValue) {
		if (tvValue != null) {
			switch (tvValue.getId()) {
			case R.string.labelBC:
				return data.BC;
			case R.string.labelCatalog:
				return data.katalog;
			case R.string.labelCode:
				return data.kod;
			case R.string.labelNameFromCatalog:
				return data.altNazev;
			case R.string.labelPLU:
				return data.PLU;
			case R.string.labelShort12:
				return data.zkratka12;
			case R.string.labelShort20:
				return data.zkratka20;
			case R.string.labelWeight:
				return GM.formatQty(data.hmotnost, 0, 3);
			}
		}
		return "";
	}

	private void setValue(TextView tvValue, String value) {
		// A value equal to the current one is ignored and does not mark the article modified.
		if (tvValue != null && (value == null || !value.equals(getValue(tvValue)))) {
			switch (tvValue.getId()) {
			case R.string.labelBC:
				data.BC = value;
				break;
			case R.string.labelCatalog:
				data.katalog = value;
				break;
			case R.string.labelCode:
				data.kod = value;
				break;
			case R.string.labelNameFromCatalog:
				data.altNazev = value;
				break;
			case R.string.labelPLU:
				data.PLU = value;
				break;
			case R.string.labelShort12:
				data.zkratka12 = value;
				break;
			case R.string.labelShort20:
				data.zkratka20 = value;
				break;
			case R.string.labelWeight:
				// The weight text is parsed with GM.parseDouble. A parse exception goes up to the
				// caller's catch, which shows errEnterNumber.
				double hmot = GM.parseDouble(value);
				data.hmotnost = hmot;
				break;
			default:
				// Unknown ids return before bModified is set, so they never mark the article
				// changed.
				return;
			}

			bModified = true;

			tvValue.setText(TextUtils.isEmpty(value)?" ":value);
		}
	}

}
