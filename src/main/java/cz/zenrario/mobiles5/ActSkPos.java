/*
 * Lists the articles held in nonzero quantity in one stock position of one stock. onCreate checks
 * the database, reads the stock and position IDs from the intent, loads the position and stock
 * name, and sets up the available and default list columns, then calls onUpdateData(-1).
 * onUpdateData counts the rows and starts a possibly paged load using SQL from getSql. getSql
 * builds a count, single-article or grouped listing query, each limited to this position's detail
 * rows. onEdit opens an article's detail only after confirming the article is stocked here.
 */
package cz.zenrario.mobiles5;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class ActSkPos extends ActProdSel
{
	/**
	 * Taken from the required "stockID" extra; here it is used only to load the stock name shown
	 * in tvStock.
	 */
	String					stockId = "";
	/**
	 * Loaded from the "ID" extra; its id filters every query in getSql and its kod goes into the
	 * title.
	 */
	private OSkladovaPozice	skPos = new OSkladovaPozice();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		if (!DBase.isOpen())
		{
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}

		Intent intent = getIntent();
		if (!intent.hasExtra("stockID"))
		{
			GM.ShowErrorAndFinish(this, "Internal ERROR: stock not specified!");
			return;
		}
		stockId = intent.getStringExtra("stockID");

		if (!intent.hasExtra("ID"))
		{
			GM.ShowErrorAndFinish(this, "Internal ERROR: stock position not specified!");
			return;
		}
		try
		{
			skPos.load(intent.getStringExtra("ID"));
		}
		catch (Exception e)
		{
			GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
			return;
		}

		setContent(R.layout.skpos, R.string.titleSkPos);
		setTitle(String.format("%s %s", getString(R.string.titleSkPos), skPos.kod));
		try
		{
			OSklad skl = new OSklad(stockId);
			((TextView)this.findViewById(R.id.tvStock)).setText(skl.nazev);
		}
		catch (Exception e)
		{
			GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
			return;
		}

		ColumnMapping mapNazev = new ColumnMapping("Nazev", 0, R.string.labelName);
		ColumnMapping mapKatNazev = new ColumnMapping("Katalog", 0, R.string.labelCatalog);
		// getSql recognises this column by its labelStockQty display ID and emits SUM(ZD.Mnozstvi)
		// for it instead of an article column.
		ColumnMapping mapStock = new ColumnMapping("Mnozstvi", 2, R.string.labelStockQty);
		ColumnMapping mapImg = new ColumnMapping("Obrazek", 7, R.string.labelImg);

		list.availColumns.add(mapImg);
		list.availColumns.add(mapNazev);
		list.availColumns.add(new ColumnMapping("Zkratka12", 0, R.string.labelShort12));
		list.availColumns.add(new ColumnMapping("Zkratka20", 0, R.string.labelShort20));
		list.availColumns.add(mapKatNazev);
		list.availColumns.add(new ColumnMapping("AltNazev", 0, R.string.labelNameFromCatalog));

		list.availColumns.add(new ColumnMapping("Kod", 0, R.string.labelCode));
		list.availColumns.add(new ColumnMapping("PLU", 0, R.string.labelPLU));
		list.availColumns.add(new ColumnMapping("CarovyKod", 0, R.string.labelBarCode));

		list.availColumns.add(new ColumnMapping("Baleni", 0, R.string.labelBaleni));
		list.availColumns.add(new ColumnMapping("Znacka", 0, R.string.labelZnacka));
		list.availColumns.add(new ColumnMapping("Varianta", 0, R.string.labelVarianta));
		list.availColumns.add(new ColumnMapping("Vyrobce", 0, R.string.labelVyrobce));

		list.availColumns.add(new ColumnMapping("Poznamka", 0, R.string.labelNote));

		list.availColumns.add(mapStock);
		list.availColumns.add(new ColumnMapping("Jednotka", 0, R.string.labelMJ));
		list.availColumns.add(new ColumnMapping("Hmotnost", 2, R.string.labelWeight));

		try
		{
			// The image column is shown by default only when ArtiklObrazek has rows; if the count
			// query fails, the column is left out.
			if (DBase.getSqlCount("SELECT COUNT(*) FROM ArtiklObrazek") > 0)
				list.defaultColumns.add(new Column(mapImg, 54, Gravity.CENTER, 20, 0));
		}
		catch (Exception e)
		{}
		// The name column carries a sub-row holding the catalog name.
		list.defaultColumns.add(new Column(mapNazev, -2, Gravity.LEFT, 20, 0, Color.rgb(255, 255, 192), new Row[] { new Row(new Column(mapKatNazev, -2, Gravity.LEFT, 12, 0)) }));
		list.defaultColumns.add(new Column(mapStock, 95, Gravity.RIGHT, 20, 0));
		list.init();
		// -1 makes onUpdateData recount the rows before loading.
		onUpdateData(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.listoption, menu);
		MenuItem item;

		// Scans from the end and removes only the first search item found.
		for (int i = menu.size() - 1; i >= 0; i--)
		{
			item = menu.getItem(i);
			if (item.getItemId() == R.id.mnuSearch)
			{
				menu.removeItem(item.getItemId());
				break;
			}
		}

		return true;
	}

	/** Products are only opened in detail when they are stored in this stock position. */
	@Override
	protected void onEdit(int objID, Object obj, double addVal)
	{
		// Any other object goes straight to onDetail without the stock check.
		if (obj instanceof OArtikl)
		{
			OArtikl art = (OArtikl)obj;

			Cursor cursor = null;
			try
			{
				// getSql(art.id) builds the by-ID query, which returns no row when the article has
				// no nonzero detail quantity in this position; in that case an error is shown and
				// the detail is not opened.
				cursor = DBase.db.rawQuery(getSql(art.id), null);
				if (!cursor.moveToFirst())
				{
					GM.ShowError(this, String.format("%s '%s'", getString(R.string.errProdNotListed), art.nazev));
					return;
				}
			}
			catch (Exception e)
			{
				GM.ShowError(this, e, R.string.errDbRead);
				return;
			}
			finally
			{
				try
				{
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
				catch (Exception e)
				{}
			}
		}
		onDetail(objID, obj);
	}

	private String getSql(String artId)
	{
		// "CNT" in any case selects count mode, null or empty selects the full listing, and any
		// other value is treated as an article ID.
		boolean onlyCount = !TextUtils.isEmpty(artId) && artId.equalsIgnoreCase("CNT");	
		boolean byId = !onlyCount && !TextUtils.isEmpty(artId);	

		StringBuilder SQL = new StringBuilder();
		// Grouping always starts with A.ID, and each shown article column is added to it so that
		// only the detail quantities are aggregated.
		StringBuilder SQLgroup = new StringBuilder("A.ID");
		
		if(onlyCount)
			SQL.append("SELECT COUNT(ID) FROM (");

		SQL.append("SELECT 0 as _id, A.ID");
		if (!onlyCount && !byId)
		{
			ArrayList<ColumnMapping> shownColumsList = new ArrayList<ColumnMapping>();
			list.shownColumns.toArray(shownColumsList);
			for (ColumnMapping m : shownColumsList)
			{
				if (!TextUtils.isEmpty(m.dbName))
				{
					SQL.append(',');
					// The quantity column is summed over the joined detail rows, so it and
					// labelSerie are kept out of GROUP BY.
					if (m.displayNameId != R.string.labelStockQty)
						SQL.append("A." + m.dbName);
					else
						SQL.append("SUM(ZD.Mnozstvi)");
					SQL.append(" AS " + m.dbName);
					if (m.displayNameId != R.string.labelStockQty && m.displayNameId != R.string.labelSerie)
					{
						SQLgroup.append(',');
						SQLgroup.append(m.dbName);
					}
				}
			}
		}

		SQL.append(String.format(
				" FROM Artikl AS A INNER JOIN Zasoba AS Z ON (Z.Artikl=A.ID) INNER JOIN ZasobaDetail AS ZD ON (ZD.Zasoba=Z.ID AND ZD.SkPozice='%s' AND ZD.Mnozstvi <> 0)",
				skPos.id));

		if (byId)
			SQL.append(String.format(" WHERE A.ID = '%s'", artId));
		else
			SQL.append(String.format(" GROUP BY %s", SQLgroup.toString()));

		// In count mode the grouped listing becomes a subquery, e.g. SELECT COUNT(ID) FROM (SELECT
		// 0 as _id, A.ID FROM ... GROUP BY A.ID).
		if (onlyCount)
			SQL.append(")");
		else if (!byId)
		{
			String sort = list.getSqlSort();
			if (!TextUtils.isEmpty(sort))
				SQL.append(" ORDER BY ").append(sort);
		}

		return SQL.toString();
	}

	@Override
	public void onUpdateData(int what)
	{
		if (list == null || list.availColumns.size() == 0)
			return;

		try
		{
			list.stopDataLoad();
			ListView lv = list.getListView();
			HeaderListCursorAdapter clAdap = (HeaderListCursorAdapter)lv.getAdapter();
			// Without an adapter the count is -1, and no LIMIT is added unless what is -1, which
			// forces a fresh count.
			int itemsCount = clAdap == null ? -1 : clAdap.itemCount;
			if (what == -1)
				itemsCount = DBase.getSqlCount(getSql("CNT"));

			String SQL = getSql(null);
			int from = 0;
			if (itemsCount > 0)
			{
				// Example: 12 visible children gives limit 12; with what -3 and first visible row
				// 30, from is 30 - 18 = 12, giving LIMIT 12,48. With over 2000 items and another
				// what, the query gets LIMIT 0,48.
				int limit = Math.max(10, list.getListView().getChildCount());
				if (what == -3)
					from = Math.max(0, lv.getFirstVisiblePosition() - 3 * limit / 2);
				if (what == -3 || itemsCount > 2000)
					SQL += String.format(" LIMIT %d,%d", from, 4 * limit);
			}
			list.startDataLoad(SQL, from, itemsCount);
		}
		catch (Exception e)
		{
			// The load is stopped again on failure so that no partial load stays running.
			list.stopDataLoad();
			GM.ShowError(this, e, R.string.errDbRead);
			return;
		}
	}

}
