/*
 * Vertical list view with a column header that stacks a 1 dip separator, a header row inflated
 * from shownColumns, and a ListView whose adapter wraps a Cursor or a List. init loads the shown
 * columns and the sort column and direction from default SharedPreferences, keyed by the parent's
 * simple class name plus prefSuffix, and takes any listener interfaces the parent implements.
 * Header clicks, context-menu column swaps and the setup dialog change shownColumns or the sort,
 * rebuild or relabel the header, save preferences, and ask the parent to reload through
 * onUpdateData. startDataLoad runs SQL on an AsyncTask, whose result is installed with setCursor
 * on the UI thread. updateContent rebuilds every child view but carries the current data across.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class HeaderList extends LinearLayout
	implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener, AbsListView.OnScrollListener
{
	/**
	 * Negative codes passed to onUpdateData: FULL after a rebuild, NOCOUNT after a sort change,
	 * PAGE when scrolling leaves the loaded cursor window.
	 */
	public final static int DATAUPDATE_FULL = -1;
	public final static int DATAUPDATE_NOCOUNT = -2;
	public final static int DATAUPDATE_PAGE = -3;

	public String prefSuffix = "";

	public int sortColId = 0;
	public boolean sortAsc = true;
	public boolean noSort = false;
	public ArrayList<ColumnMapping> availColumns = new ArrayList<ColumnMapping>();
	public Row defaultColumns = new Row();
	public Row shownColumns = new Row();

	private View header = null;
	private ListView list = null;
	private DataLoaderTask dataLoader = null;
	/**
	 * Object whose class name keys the preferences and whose implemented interfaces become this
	 * list's listeners; it falls back to the Context.
	 */
	private Object parent = null;
	
	OnHeaderListUpdateDataListener updateDataListener = null;
	OnHeaderListGetValueListener getColValueListener = null;
	OnHeaderListGetColorListener getColorListener = null;
	OnClickListener onSubItemClick = null;

	public HeaderList(Context context) {
		super(context);
		setOrientation(LinearLayout.VERTICAL);
	}
	
	public HeaderList(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
	}

	public void init()
	{
		init(null);
	}

	public void init(Object o)
	{
		// availColumns and defaultColumns should be filled before this call, because parsing needs
		// the first and the fallback copies the second. Example keys: a parent class
		// OrdersActivity with prefSuffix "2" reads "SortColOrdersActivity2".
		if (o == null) o = getContext();
		parent = o;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);

		String prefId = o.getClass().getSimpleName() + prefSuffix;
		sortColId = sp.getInt("SortCol" + prefId, sortColId);
		sortAsc = sp.getBoolean("SortAsc" + prefId, sortAsc);

		String config = sp.getString("ShownCol" + prefId, "");
		// Falls back to the default columns when nothing is stored, the stored text does not
		// parse, or it parses to no columns.
		if (TextUtils.isEmpty(config) || (! shownColumns.parse(config, availColumns)) || shownColumns.size() == 0) {
			shownColumns.clear();
			shownColumns.addAll(defaultColumns);
		}

		if (o instanceof OnHeaderListUpdateDataListener)
			updateDataListener = (OnHeaderListUpdateDataListener)o;
		if (o instanceof OnHeaderListGetValueListener)
			getColValueListener = (OnHeaderListGetValueListener)o;
		if (o instanceof OnHeaderListGetColorListener)
			getColorListener = (OnHeaderListGetColorListener)o;

		updateContent();
	}
	
	private void savePreferences(boolean saveShownCol)
	{
		if (parent == null)
			parent = getContext();
		String prefId = parent.getClass().getSimpleName() + prefSuffix;

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(CoApp.instance);
		SharedPreferences.Editor ed = sp.edit();
		// Sort settings are written every time; the column layout is written only when it changed.
		if (saveShownCol)
			ed.putString("ShownCol" + prefId, shownColumns.toString());
		ed.putInt("SortCol" + prefId, sortColId).putBoolean("SortAsc" + prefId, sortAsc).commit();
	}

	public void updateContent()
	{
		// Read before removeAllViews, because the new ListView starts with no adapter; setData
		// reattaches the data below.
		Object data = getData();

		removeAllViews();

		View vwSep = new View(getContext());
		Resources r = getContext().getResources();
		vwSep.setBackgroundColor(r.getColor(R.color.separator));
		int hhh = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, r.getDisplayMetrics());
		addView(vwSep, new LayoutParams(LayoutParams.FILL_PARENT, hhh));

		ArrayList<View> hdrItems = new ArrayList<View>();
		// Header clicks are wired only when sorting is enabled and not in the layout editor;
		// hdrItems collects the cells that get the context menu.
		header = shownColumns.inflate(getContext(), true, !noSort && !isInEditMode() ? onHdrClick : null, hdrItems);
		if (header != null)
		{
			if (! noSort) {
				View view = header.findViewById(sortColId);
				// If the stored sort column is no longer shown, the first sortable shown column
				// becomes the sort column, ascending. If none is sortable, view stays non-TextView
				// and updateHeaderView ignores it.
				if (! (view instanceof TextView)) {
					if (shownColumns.size() > 0)
						for (int i = 0; i < shownColumns.size(); i++) {
							final ColumnMapping cm = shownColumns.get(i).mapping;
							if (cm.isSortable()) {
								sortColId = shownColumns.get(i).mapping.displayNameId;
								sortAsc = true;
								view = header.findViewById(sortColId);
								break;
							}
						}
				}
			
				updateHeaderView(view);
			}

			if (! isInEditMode())
				for (View v : hdrItems)
					v.setOnCreateContextMenuListener(this);
			addView(header, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		}

		list = new ListView(getContext());
		list.setFocusable(false);
		list.setOnScrollListener(this);
		list.setFastScrollEnabled(true); 

		if (parent == null)
			parent = getContext();
		Object context = parent;
		if (context instanceof AdapterView.OnItemClickListener)
			list.setOnItemClickListener((AdapterView.OnItemClickListener)context);
		if (context instanceof OnCreateContextMenuListener)
			list.setOnCreateContextMenuListener((OnCreateContextMenuListener)context);
		if (context instanceof AdapterView.OnItemLongClickListener)
			list.setOnItemLongClickListener((AdapterView.OnItemLongClickListener)context);

		addView(list, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

		setData(data);
		// The parent is told to reload only when there was data to reload.
		if (data != null && updateDataListener != null)
			updateDataListener.onUpdateData(DATAUPDATE_FULL);
	}

	private void updateHeaderView(View view)
	{
		if (view instanceof TextView && view.getTag() instanceof ColumnMapping)
		{
			ColumnMapping cm = (ColumnMapping)view.getTag();
			String hdr = cm.toString();
			// Only the sortable sort column gets a direction mark; any other column gets its plain
			// name, which also clears the mark from a former sort column.
			if (sortColId == cm.displayNameId)
				if (cm.isSortable())
					hdr = (sortAsc ? "\u25B2 " : "\u25BC ") + hdr;
			((TextView)view).setText(hdr);
		}
	}

	public void showSort(boolean bShow)
	{
		// Hiding the mark restores the plain column name; showing it redraws the mark for the
		// current direction.
		View view = header.findViewById(sortColId);
		if (bShow)
			updateHeaderView(view);
		else if (view instanceof TextView && view.getTag() instanceof ColumnMapping)
			((TextView)view).setText(((ColumnMapping)view.getTag()).toString());
	}

	public void setupHeader()
	{
		final DlgSetupHeader dlg = new DlgSetupHeader(getContext(), this);
		// The dialog's column list replaces the current one, then the view is rebuilt and both
		// columns and sort are saved.
		dlg.okListener = new HeaderDialog.OKListener() {
			@Override
			public boolean onOK() {
				shownColumns.clear();
				shownColumns.addAll(dlg.hdrColumns);
				updateContent();
				savePreferences(true);
				return true;
			}
		};
		dlg.show();
	}

	/**
	 * Set by onCreateContextMenu to the pressed header cell's column id, or 0 for an untagged
	 * view, and read by onMenuItemClick.
	 */
	private int ctxColId = 0;
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		MenuInflater inflater = new MenuInflater(getContext());
		inflater.inflate(R.menu.listhdr, menu);
		
		ctxColId = 0;
		if (v.getTag() instanceof ColumnMapping)
			ctxColId = ((ColumnMapping)v.getTag()).displayNameId;

		for (int i = 0; i < menu.size(); i++)
			menu.getItem(i).setOnMenuItemClickListener(this);

		for (ColumnMapping cm : availColumns)
		{
			// Each available column becomes a checkable item whose id is its displayNameId,
			// appended after the inflated items, with the pressed column checked.
			MenuItem item = menu.add(R.id.mgrpCurColumn, cm.displayNameId, menu.size(), cm.displayNameId);
			item.setCheckable(true);
			if (ctxColId == cm.displayNameId)
				item.setChecked(true);
			item.setOnMenuItemClickListener(this);
		}
	}
	
	@Override
	public boolean onMenuItemClick(MenuItem item) 
	{
		// Any item id other than the setup entry is a column displayNameId from the list above.
		if (item.getItemId() != R.id.mnuSetupHdr)
		{
			int colId = item.getItemId();
			ColumnMapping cmNew = null, cmCur = null;
			for (ColumnMapping cm : availColumns) {
				if (cm.displayNameId == colId)
					cmNew = cm;
				else if (cm.displayNameId == ctxColId)
					cmCur = cm;
				if (cmNew != null && cmCur != null)
					break;
			}
			// Picking a column that is already shown swaps the two. Example: shown [A, B], menu
			// opened on A, B picked: A's slot becomes B and B's slot becomes A, giving [B, A]. The
			// picked column then becomes the sort column.
			if (cmNew != cmCur && cmNew != null && cmCur != null)
			{
				Column c = shownColumns.findColumnWithMapping(cmCur);
				if (c != null) {
					Column cx = shownColumns.findColumnWithMapping(cmNew);
					if (cx != null)
						cx.mapping = cmCur;
				}
				c.mapping = cmNew;

				sortColId = cmNew.displayNameId;
				updateContent();
				savePreferences(true);
			}
		}
		else {
			setupHeader();
		}
		
		// Always reports the click as handled.
		return true;
	}
	
	private OnClickListener	onHdrClick = new OnClickListener() {
		@Override
		public void onClick(View v)
		{
			if (! (v.getTag() instanceof ColumnMapping)) return;
			ColumnMapping cm = (ColumnMapping)v.getTag();
			if (!  cm.isSortable()) return;

			// Clicking the current sort column flips the direction. Clicking another column makes
			// it the sort column, ascending, and relabels the old column first so its mark is
			// removed.
			if (sortColId == cm.displayNameId)
				sortAsc = !sortAsc;
			else {
				View vwOld = header.findViewById(sortColId);
				sortColId = cm.displayNameId;
				sortAsc = true;
				updateHeaderView(vwOld);
			}
			updateHeaderView(v);
			if (updateDataListener != null)
				updateDataListener.onUpdateData(DATAUPDATE_NOCOUNT);
			// Only the sort is saved here, since the columns did not change.
			savePreferences(false);
		}
	};

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
		// Checks only once scrolling stops, not for each scroll step.
		if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) return;

		ListAdapter adapter = view.getAdapter();
		if (adapter instanceof HeaderListCursorAdapter)
		{
			HeaderListCursorAdapter hlca = (HeaderListCursorAdapter)adapter;
			Cursor cursor = hlca.getCursor();
			// The cursor holds positions cursorOffset to cursorOffset + count - 1. With offset 100
			// and 50 rows, a first visible position of 95 or a last visible position of 150 asks
			// the parent for another page.
			if (cursor == null 
				|| hlca.cursorOffset > view.getFirstVisiblePosition()
				|| hlca.cursorOffset + cursor.getCount() <= view.getLastVisiblePosition()
				)
			{
				if (updateDataListener != null)
					updateDataListener.onUpdateData(DATAUPDATE_PAGE);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
	}

	public ListView	getListView()
	{
		return list;
	}

	public ColumnMapping getSearchColumn()
	{
		// The first column matching sortColId decides; it is returned only when its type is 0 or
		// 1.
		for (ColumnMapping cm : availColumns)
			if (cm.displayNameId == sortColId)
				if (cm.type == 0 || cm.type == 1)
					return cm;
				else
					return null;
		return null;
	}

	public String getSqlSort()
	{
		// Example: dbName "name", type 0, ascending gives "name COLLATE UNICODE ASC". Returns ""
		// when no column matches or the match has no dbName or is not sortable.
		for (ColumnMapping cm : availColumns)
			if (cm.displayNameId == sortColId)
				if (TextUtils.isEmpty(cm.dbName) || !cm.isSortable())
					return "";
				else {
					String name = cm.dbName;
					if (cm.type == 0)
						name += " COLLATE UNICODE";
					return name + (sortAsc ? " ASC" : " DESC");
				}
		return "";
	}

	public Object getData()
	{
		if (list == null) return null;

		if (list.getAdapter() instanceof HeaderListCursorAdapter)
			return ((HeaderListCursorAdapter)list.getAdapter()).getCursor();
		if (list.getAdapter() instanceof HeaderListArrayAdapter)
			return ((HeaderListArrayAdapter)list.getAdapter()).getArrayData();

		return null;
	}

	public Object getData(int position)
	{
		if (list == null || position < 0 || position >= list.getAdapter().getCount()) return null;

		if (list.getAdapter() instanceof HeaderListCursorAdapter)
			return ((HeaderListCursorAdapter)list.getAdapter()).getItem(position);
		if (list.getAdapter() instanceof HeaderListArrayAdapter)
			return ((HeaderListArrayAdapter)list.getAdapter()).getItem(position);

		return null;
	}

	public void setData(Object data)
	{
		// Null data keeps the current adapter. A Cursor goes through setCursor, which reuses a
		// cursor adapter; a List always gets a new array adapter.
		if (list == null || data == null) return;

		try
		{
			if (data instanceof Cursor)
				setCursor((Cursor)data);
			else if (data instanceof List<?>)
				list.setAdapter(new HeaderListArrayAdapter(getContext(), (List<?>)data, this, null));
		}
		catch(Exception ex) 
		{
			// Failures are shown to the user rather than thrown to the caller.
			GM.ShowError(getContext(), ex, "Setting list data failed!");
		}
	}

	public Cursor getCursor()
	{
		if (list == null || (! (list.getAdapter() instanceof HeaderListCursorAdapter))) return null;
		return ((HeaderListCursorAdapter)list.getAdapter()).getCursor();
	}

	public Cursor getCursor(int position)
	{
		if (list == null || (! (list.getAdapter() instanceof HeaderListCursorAdapter))) return null;
		return (Cursor)((HeaderListCursorAdapter)list.getAdapter()).getItem(position);
	}

	public void setCursor(Cursor cursor) 
	{
		if (list == null) return;
		// Starts the window at position 0 and passes -1 as the item count.
		setCursor(cursor, 0, -1);
	}

	public void setCursor(Cursor cursor, int cursorOffset, int itemCount)
	{
		if (list == null) return;

		try {
			HeaderListCursorAdapter hlca = null;
			if (list.getAdapter() instanceof HeaderListCursorAdapter)
				hlca = (HeaderListCursorAdapter)list.getAdapter();
			if (hlca == null) {
				hlca = new HeaderListCursorAdapter(getContext(), cursor, this, onSubItemClick);
				hlca.cursorOffset = cursorOffset;
				hlca.itemCount = itemCount;
				list.setAdapter(hlca);
			} else {
				hlca.cursorOffset = cursorOffset;
				hlca.itemCount = itemCount;
				// Reusing the adapter keeps the ListView bound; only the window values and the
				// cursor change.
				hlca.changeCursor(getContext(), cursor);
			}
			// Jumps to the top only for a load that starts at offset 0, so a later page load keeps
			// the scroll position.
			if (cursorOffset == 0 && hlca.getCount() > 0)
				list.setSelection(0);
		}
		catch(Exception ex) 
		{
			GM.ShowError(getContext(), ex, "Setting cursor failed!");
		}
	}

	public void stopDataLoad()
	{
		if (dataLoader != null)
		{
			// A cursor that the task still returns after cancellation is closed in onCancelled.
			dataLoader.cancel(true);
			dataLoader = null;
		}
	}

	public void startDataLoad(String sql, int offset, int totalCount)
	{
		stopDataLoad();

		HeaderListCursorAdapter hlca = (HeaderListCursorAdapter)list.getAdapter();
		if (hlca != null)
			hlca.changeCursor(getContext(), null);

		dataLoader = new DataLoaderTask();
		dataLoader.offset = offset;
		// Becomes the adapter's itemCount when the result is installed.
		dataLoader.totalCount = totalCount;
		dataLoader.sql = sql;
		dataLoader.execute();
	}

	class DataLoaderTask extends AsyncTask<Void, Void, Cursor>
	{
		public int offset = 0;
		public int totalCount = 0;
		public String sql = "";
		private String err = null;

		@Override
		protected Cursor doInBackground(Void... args)
		{
			try {
				Cursor cursor = DBase.db.rawQuery(sql, null);
				// getCount makes SQLite run the query and fill the cursor here on the background
				// thread, instead of later on the UI thread.
				cursor.getCount();
				return cursor;
			}
			catch(Exception ex) {
				// The message is kept so onPostExecute can show it together with the SQL.
				err = ex.getMessage();
				return null;
			}
		}

		@Override
		protected void onCancelled(Cursor result)
		{
			if (result != null && !result.isClosed())
				result.close();
		}

		@Override
		protected void onPostExecute(Cursor result)
		{
			try
			{
				// Drops a result that arrives after stopDataLoad cancelled this task.
				if (isCancelled()) return;

				if (result != null)
				{
					Context ctx = getContext();
					// Unwraps a ContextWrapper to reach the Activity that manages cursors; if none
					// is found, the cast below throws and the catch reports errDbRead.
					if (!(ctx instanceof Activity) && (ctx instanceof ContextWrapper))
					{
						Context ctxBase = ((ContextWrapper)ctx).getBaseContext();
						if (ctxBase instanceof Activity)
							ctx = ctxBase;
					}

					// The old cursor is released from Activity management and closed before the
					// new one takes its place.
					Cursor cursor = getCursor();
					if (cursor != null)
					{
						((Activity)ctx).stopManagingCursor(cursor);
						if(!cursor.isClosed())
							cursor.close();
					}

					((Activity)ctx).startManagingCursor(result);
					setCursor(result, offset, totalCount);
				}
				else if (! TextUtils.isEmpty(err))
					GM.ShowError(getContext(), String.format("%s\n\n%s", err, sql));
			}
			catch(Exception ex) {
				GM.ShowError(getContext(), ex, R.string.errDbRead);
			}
			finally {
				// Clearing the reference lets stopDataLoad skip a task that has already finished.
				dataLoader = null;
			}
		}
	}

}
