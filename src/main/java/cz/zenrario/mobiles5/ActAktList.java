/*
 * Builds a filtered, sortable list of activities for the customer or menu folder passed in the
 * intent, and keeps it in step with the screen's actions. onCreate sets up the list columns, finds
 * the activity menu used for new entries and restores the last filter. Selecting that filter saves
 * it and calls onUpdateData, which rebuilds the SQL and swaps the list's cursor. The same reload
 * runs after ActAktivita returns with RESULT_OK and after an online download. onGetColor colours
 * each row from the Uploaded and Splneno columns of the current cursor.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

/**
 * Lists the activities (Aktivita) of one customer (extra "cust", from ActCustList) or those made
 * through the activity menus (TypMenu 13) of a menu folder (extra "fromMenu" = the folder; not a
 * GUID means the top level, as in ActDocList). A tap opens the activity in ActAktivita; a new one
 * is made through the first activity menu of the folder (or of all menus for a customer).
 */
public class ActAktList extends HeaderActivity implements OnHeaderListUpdateDataListener, OnHeaderListGetColorListener, AdapterView.OnItemClickListener
{
	/**
	 * The filter codes double as spinner positions, because the items are added in this order and
	 * the saved value is passed straight to setSelection.
	 */
	private static final int FILTER_ALL = 0;
	private static final int FILTER_TODAY = 1;
	private static final int FILTER_WEEK = 2;
	private static final int FILTER_OWN = 3;

	private HeaderList list = null;
	private Spinner spFilter = null;
	private TextView tvActCnt = null;

	// null when the list is not restricted by it
	private String custID = null;
	/**
	 * The folder from the "fromMenu" extra; a non-GUID value means the top level, while null means
	 * the folder does not restrict the list.
	 */
	private String fromMenuID = null;
	// activity menu used for a new activity; empty when there is none
	private String newMenuID = "";

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!DBase.isOpen())
		{
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		if (getIntent().hasExtra("cust"))
			custID = getIntent().getStringExtra("cust");
		if (getIntent().hasExtra("fromMenu"))
			fromMenuID = getIntent().getStringExtra("fromMenu");
		// Without either extra there is nothing to restrict the list to, so the screen closes
		// instead of showing every activity.
		if (custID == null && fromMenuID == null)
		{
			GM.ShowErrorAndFinish(this, "Internal ERROR: activity source not specified!");
			return;
		}

		setContent(R.layout.aktlist, R.string.titleAktList);

		list = (HeaderList)findViewById(R.id.hdrList);
		{
			ColumnMapping cmTyp = new ColumnMapping("TypNazev", 0, R.string.labelType);
			ColumnMapping cmFirma = new ColumnMapping("FirmaNazev", 0, R.string.labelCustomer);
			ColumnMapping cmZacatek = new ColumnMapping("DatumCasZacatku", 5, R.string.labelFrom);
			ColumnMapping cmTermin = new ColumnMapping("TerminSplneni", 3, R.string.labelDtDue);
			ColumnMapping cmPozn = new ColumnMapping("Poznamka", 0, R.string.labelNote);

			list.availColumns.add(cmTyp);
			list.availColumns.add(cmFirma);
			list.availColumns.add(cmZacatek);
			list.availColumns.add(cmTermin);
			list.availColumns.add(new ColumnMapping("Splneno", 4, R.string.labelDone));
			list.availColumns.add(cmPozn);

			list.defaultColumns.add(new Column(cmTyp, -2, 3, 20, 0, new Row[]
							{
								new Row(new Column(cmFirma, -2, 3, 12, 0))
							}));
			list.defaultColumns.add(new Column(cmZacatek, 110, 5, 16, 0, new Row[]
							{
								new Row(new Column(cmTermin, 110, 5, 12, 0))
							}));
			list.defaultColumns.add(new Column(cmPozn, 100, 3, 12, 0));
			// newest first until the user sorts otherwise
			list.sortColId = R.string.labelFrom;
			list.sortAsc = false;
		}
		list.init();

		tvActCnt = (TextView)findViewById(R.id.tvActCnt);

		Cursor cur = null;
		try
		{
			ArrayList<String> args = new ArrayList<String>();
			String parent = "";
			// The folder decides which activity menus qualify: a GUID limits them to that parent,
			// any other non-null value to menus without a parent, and null (customer mode) admits
			// any shown activity menu. Only the first by Poradi is kept.
			if (GM.isGuidValid(fromMenuID))
			{
				parent = " AND ParentMenu = ?";
				args.add(fromMenuID);
			}
			else if (fromMenuID != null)
				parent = " AND ParentMenu IS NULL";
			cur = DBase.db.rawQuery("SELECT ID FROM Menu WHERE TypMenu = 13 AND Zobrazit = 1" + parent + " ORDER BY Poradi LIMIT 1", args.toArray(new String[0]));
			// When no menu matches, newMenuID stays empty and onCreateOptionsMenu removes the New
			// item.
			if (cur.moveToFirst())
				newMenuID = DBase.getString(cur, "ID");
		}
		catch (Exception e)
		{
			// A read error is reported but the screen stays open, just without a New item.
			GM.ShowError(this, e, R.string.errDbRead);
		}
		finally
		{
			try { if (cur != null && !cur.isClosed()) cur.close(); } catch (Exception e) {}
		}

		ArrayList<SpinnerInt> filters = new ArrayList<SpinnerInt>();
		filters.add(new SpinnerInt(getString(R.string.filterAll), FILTER_ALL));
		filters.add(new SpinnerInt(getString(R.string.filterActToday), FILTER_TODAY));
		filters.add(new SpinnerInt(getString(R.string.filterActWeek), FILTER_WEEK));
		filters.add(new SpinnerInt(getString(R.string.filterActOwn), FILTER_OWN));
		ArrayAdapter<SpinnerInt> spa = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, filters);
		spa.setNotifyOnChange(false);
		spa.setDropDownViewResource(R.layout.rowspinner);

		// A stored value outside 0..3 falls back to FILTER_ALL below.
		int lastFilter = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt(Setup.ACT_LASTFILTER, FILTER_ALL);
		spFilter = (Spinner)findViewById(R.id.spFilter);
		spFilter.setOnItemSelectedListener(onFilterSel);
		spFilter.setAdapter(spa);
		// the values are the positions; the selection loads the data through onFilterSel
		spFilter.setSelection(lastFilter >= 0 && lastFilter < filters.size() ? lastFilter : FILTER_ALL);
	}

	private AdapterView.OnItemSelectedListener onFilterSel = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			SpinnerInt it = (SpinnerInt)parent.getItemAtPosition(position);
			if (it == null)
				return;
			// The filter is stored with commit, so the next opening of the screen starts with it.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt(Setup.ACT_LASTFILTER, it.value).commit();
			onUpdateData(-1);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {}
	};

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Cursor cur = list.getCursor(position);
		if (cur == null)
			return;
		// Opens an existing activity by its ID; after a save, onActivityResult reloads the list.
		Intent itm = new Intent(getApplicationContext(), ActAktivita.class);
		itm.putExtra("ID", DBase.getString(cur, "ID"));
		startActivityForResult(itm, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.aktlist, menu);
		// Both items depend on state read in onCreate, and they are removed rather than disabled.
		if (!GM.isGuidValid(newMenuID))
			menu.removeItem(R.id.mnuNew);
		// the online download reads the activities of one customer
		if (!GM.isGuidValid(custID))
			menu.removeItem(R.id.mnuLoadOnline);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.mnuNew:
			{
				Intent itm = new Intent(getApplicationContext(), ActAktivita.class);
				itm.putExtra("fromMenu", newMenuID);
				// In customer mode the new activity also gets the customer; in folder mode only
				// the menu is passed.
				if (custID != null)
					itm.putExtra("cust", custID);
				startActivityForResult(itm, 0);
				return true;
			}
			case R.id.mnuLoadOnline:
			{
				CoCommunication.loadOnlineData(this, custID, false, true, new CoCommunication.CommResultListener()
				{
					@Override
					public void onResult(boolean bSuccess, Bundle data)
					{
						// The list is reloaded whether or not the download succeeded.
						onUpdateData(-1);
					}
				});
				return true;
			}
			case R.id.mnuSetupHdr:
			{
				list.setupHeader();
				return true;
			}
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK reloads; cancelling ActAktivita leaves the current cursor in place.
		if (resultCode == Activity.RESULT_OK)
			onUpdateData(-1);
	}

	public void onUpdateData(int typeOfRefresh)
	{
		try
		{
			ArrayList<String> args = new ArrayList<String>();
			// Each row gets the constant _id 0, and the real key is read from ID. The left joins
			// keep activities whose type or customer is missing, with null names.
			StringBuilder sql = new StringBuilder("SELECT 0 AS _id, A.ID AS ID, A.Uploaded AS Uploaded, A.Splneno AS Splneno, " +
					"T.Nazev AS TypNazev, F.Nazev AS FirmaNazev, A.DatumCasZacatku AS DatumCasZacatku, " +
					"A.TerminSplneni AS TerminSplneni, A.Poznamka AS Poznamka FROM Aktivita AS A " +
					"LEFT OUTER JOIN TypAktivity AS T ON T.ID = A.TypAktivity " +
					"LEFT OUTER JOIN Firma AS F ON F.ID = A.Firma");
			// The inner join keeps only activities made through an activity menu of the folder.
			// Its parameter is added first because this placeholder comes before those of the
			// WHERE part.
			if (fromMenuID != null)
			{
				sql.append(" INNER JOIN Menu AS M ON (M.ID = A.FromMenu AND M.TypMenu = 13 AND M.ParentMenu ");
				if (GM.isGuidValid(fromMenuID))
				{
					sql.append("= ?)");
					args.add(fromMenuID);
				}
				else
					sql.append("IS NULL)");
			}

			// Conditions are collected here and joined with AND; args follows the same order as
			// the placeholders in the final SQL.
			ArrayList<String> where = new ArrayList<String>();
			if (custID != null)
			{
				where.add("A.Firma = ?");
				args.add(custID);
			}
			// Without a spinner or a selected item, the list is not filtered.
			SpinnerInt filter = spFilter != null ? (SpinnerInt)spFilter.getSelectedItem() : null;
			int filterId = filter != null ? filter.value : FILTER_ALL;
			if (filterId == FILTER_TODAY || filterId == FILTER_WEEK)
			{
				GregorianCalendar dtFrom = new GregorianCalendar();
				// For a week, dtFrom moves to the first day of the current week, e.g. a Thursday
				// becomes the Monday before where weeks start on Monday, and dtTo ends six days
				// later on the Sunday. For today, both ends start as now. Both pass through
				// GM.ensureDtFromTo before being turned into database times.
				if (filterId == FILTER_WEEK)
					dtFrom.set(GregorianCalendar.DAY_OF_WEEK, dtFrom.getFirstDayOfWeek());
				GregorianCalendar dtTo = (GregorianCalendar)dtFrom.clone();
				if (filterId == FILTER_WEEK)
					dtTo.add(GregorianCalendar.DAY_OF_MONTH, 6);
				GM.ensureDtFromTo(dtFrom, dtTo);
				where.add("A.DatumCasZacatku >= ? AND A.DatumCasZacatku <= ?");
				args.add(DBase.dbTime(dtFrom));
				args.add(DBase.dbTime(dtTo));
			}
			else if (filterId == FILTER_OWN)
			{
				where.add("(A.Vystavil = ? OR A.Prideleno_ID = ?)");
				// The user's ID is bound twice, once for each placeholder.
				args.add(CoApp.user.id);
				args.add(CoApp.user.id);
			}
			if (where.size() > 0)
				sql.append(" WHERE ").append(TextUtils.join(" AND ", where));

			String sort = list.getSqlSort();
			if (sort != null && sort.length() > 0)
				sql.append(" ORDER BY ").append(sort);

			// The count shows "-" while loading, so a failed query leaves that instead of an old
			// count.
			tvActCnt.setText("-");
			Cursor cur = list.getCursor();
			if (cur != null)
			{
				// The old cursor is released from the activity's management and closed before the
				// new one replaces it.
				stopManagingCursor(cur);
				if (!cur.isClosed()) cur.close();
			}
			cur = DBase.db.rawQuery(sql.toString(), args.toArray(new String[0]));
			tvActCnt.setText(String.format("%s: %d", getString(R.string.labelActivities), cur.getCount()));
			startManagingCursor(cur);
			list.setCursor(cur);
		}
		catch (Exception ex)
		{
			GM.ShowError(this, ex, R.string.errDbRead);
		}
	}

	@Override
	public int onGetColor(Object dataItem)
	{
		try
		{
			Cursor cur = (Cursor)dataItem;
			// Uploaded is checked first, so an uploaded activity that is also done shows the mark
			// colour.
			if (DBase.getBool(cur, "Uploaded"))
				return CoApp.colorMark;
			if (DBase.getBool(cur, "Splneno"))
				return CoApp.colorDone;
		}
		catch (Exception ex)
		{
			GM.ShowError(this, ex, R.string.errDbRead);
		}
		// Transparent keeps the default row background, and read errors fall through to it too.
		return Color.TRANSPARENT;
	}
}
