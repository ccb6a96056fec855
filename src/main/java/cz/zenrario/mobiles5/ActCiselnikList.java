/*
 * A picker screen that lists the rows of one of three code tables, selected by the "type" intent
 * extra, with code and name columns, and returns the chosen row's ID. A row is picked either by
 * tapping it in the list or by scanning a barcode that is matched against the Kod column. Both
 * paths end in onFinish, which stores "ID" in the intent extras and calls onOK. onUpdateData
 * builds the query from the list's shown columns and sort order, then swaps in a new cursor; it
 * runs once at creation and also serves as the list's update callback.
 */
package cz.zenrario.mobiles5;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

public class ActCiselnikList extends HeaderActivity
implements OnHeaderListUpdateDataListener, AdapterView.OnItemClickListener {

	/**
	 * Values expected in the "type" extra; they choose the table, the title and the not-found
	 * message.
	 */
	public static final int ZAKAZKA  = 1;
	public static final int STREDISKO  = 2;
	public static final int CINNOST  = 3;

	private HeaderList list = null;
	private String tableName = "Zakazka";
	private int ciselnikType = ZAKAZKA;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without an open database the screen exits with an error instead of querying.
		if(!DBase.isOpen()){
			GM.ShowErrorAndFinish(this, cz.zenrario.mobiles5.R.string.appFinished);
			return;
		}

		// Check list type
		Intent intent = getIntent();
		if(!intent.hasExtra("type")){
			GM.ShowErrorAndFinish(this, "Internal ERROR: list type not specified!");
			return;
		}
		// An unknown value, including the default 0, matches no case and keeps the Zakazka title
		// and table.
		ciselnikType = intent.getIntExtra("type", 0);

		int titleId = R.string.titleZakSel;
		tableName = "Zakazka";
		switch(ciselnikType){
		case STREDISKO: titleId = R.string.titleStredSel; tableName = "Stredisko"; break;
		case CINNOST: titleId = R.string.titleCinnSel; tableName = "Cinnost"; break;
		}

		// Initialize
		setContent(R.layout.ciselniklist, titleId);
		list = (HeaderList) findViewById(R.id.hdrList);
		ColumnMapping codeColumn = new ColumnMapping("Kod", 0, R.string.labelCode);
		ColumnMapping nameColumn = new ColumnMapping("Nazev", 0, R.string.labelName);
		list.availColumns.add(codeColumn);
		list.availColumns.add(nameColumn);
		list.defaultColumns.add(new Column(codeColumn, 130, 3, 22, 0));
		list.defaultColumns.add(new Column(nameColumn, -2, 5, 22, 0));

		// The list is initialised before the first load, because onUpdateData reads its shown
		// columns and sort.
		list.init();

		// Load data
		onUpdateData(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater men = getMenuInflater();
		men.inflate(R.menu.listoption, menu);

		// Iterates backwards so that removing an item doesn't shift items not yet visited; only
		// the header-setup entry remains.
		for(int i = menu.size() - 1; i >= 0; i--){
			MenuItem itm = menu.getItem(i);
			if(itm.getItemId() != R.id.mnuSetupHdr)
				menu.removeItem(itm.getItemId());
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.mnuSearch: onSearchRequested(); return true;
		case R.id.mnuSetupHdr: list.setupHeader(); return true;
		}

		return super.onOptionsItemSelected(item);
	}	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		try{
			final Cursor c = list.getCursor(position);
			if(c == null) return;

			onFinish(c);
		}catch(Exception ex){
			GM.ShowError(this, ex, R.string.errCustLoad);
		}
	}

	@Override
	protected void onBarCode(String barCode){
		Cursor c = null;

		try {
			// The table name comes only from the fixed switch values, while the scanned code is
			// bound as a parameter.
			String SQL = String.format("SELECT ID FROM %s WHERE Kod = ?", tableName);

			c = DBase.db.rawQuery(SQL, new String[] { barCode });
			// If several rows share the code, the first one returned is used.
			if(!c.moveToFirst()){
				int errId = R.string.errBcNotFound;
				switch(ciselnikType){
				case ZAKAZKA: errId = R.string.errZakNotFound; break;
				case STREDISKO: errId = R.string.errStredNotFound; break;
				case CINNOST: errId = R.string.errCinnNotFound; break;
				}
				GM.ShowError(this, String.format("%s\n(%s)", getString(errId), barCode));
				return;
			}

			onFinish(c);
		}catch(Exception ex){
			GM.ShowError(this, ex, R.string.errDbRead);
		}finally{
			try{
				// Errors while closing are ignored so they can't hide the shown result.
				if(c != null && !c.isClosed()) 
					c.close();
			}catch(Exception ex){
			}
		}
	}

	private void onFinish(final Cursor c){
		// Reads ID from the cursor's current row, so the caller must have positioned it first.
		getIntent().putExtra("ID", DBase.getString(c, "ID"));
		onOK();
	}

	@Override
	public void onUpdateData(int rowsAffected) {
		Cursor c = null;
		StringBuilder SQL = new StringBuilder();

		try{
			final StringBuilder fields = new StringBuilder();

			// Get list of field names
			ArrayList<ColumnMapping> src = new ArrayList<ColumnMapping>();
			list.shownColumns.toArray(src);
			// Each shown column adds ",dbName"; for Kod and Nazev the query becomes "SELECT 0 as
			// _id, ID ,Kod,Nazev FROM Zakazka".
			for(ColumnMapping cm : src)
				fields.append("," + cm.dbName);

			// Query list
			final String queryString = String.format("SELECT 0 as _id, ID %s FROM %s",
					fields.toString(), tableName);
			SQL.append(queryString);

			String sort = list.getSqlSort();
			if(!TextUtils.isEmpty(sort))
				SQL.append(String.format(" ORDER BY %s", sort));

			// The old cursor is unmanaged and closed before it is replaced, so the activity no
			// longer tracks a dead cursor.
			Cursor prevCursor = list.getCursor();
			if(prevCursor != null){
				stopManagingCursor(prevCursor);
				if(!prevCursor.isClosed())
					prevCursor.close();
			}

			c = DBase.db.rawQuery(SQL.toString(), null);
			startManagingCursor(c);
			list.setCursor(c);
		}catch(Exception ex){
			GM.ShowError(this, ex, R.string.errDbRead);
		}
	}
}
