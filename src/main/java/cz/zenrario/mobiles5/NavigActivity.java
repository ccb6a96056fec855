/*
 * Base list activity that owns the navigation text size shared by all its subclasses and by
 * MenuAdapter. onCreate picks a default from the screen diagonal, lets a stored "navig_size"
 * preference replace it, and clamps the result to 14..100. The mnuSetupNavig item, from either the
 * options or the context menu, opens DlgSetupNavig; its button handler clamps and stores the
 * chosen size, then calls onNavigSetupChanged to redraw. List clicks are cast to OMenu and passed
 * to the subclass's doNavigCommand, and any exception is shown through GM.ShowError.
 */
package cz.zenrario.mobiles5;

import android.app.ListActivity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

public abstract class NavigActivity extends ListActivity
{
	/**
	 * Static, so one value is shared by every instance and read directly by MenuAdapter; it starts
	 * at 26 until onCreate runs.
	 */
	static int navigSize = 26;
	/**
	 * Header size adds a seventh of the base size with integer division: 26 gives 26 + 3 = 29.
	 */
	public static int getHeaderSizeSP() { return navigSize + (navigSize/7); }
	
	protected OMenu mainMenu = null;
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// default size by screen diagonal in inches
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Guards against dividing by zero DPI; if either DPI is zero, navigSize keeps its previous
		// value as the default.
		if(dm.xdpi != 0 && dm.ydpi != 0)
		{
			double w = dm.widthPixels/dm.xdpi;
			double h = dm.heightPixels/dm.ydpi;
			double dia = Math.sqrt(Math.pow(w, 2) + Math.pow(h, 2));
			// Example: 1080x1920 pixels at 400 dpi gives 2.7 by 4.8 inches and a diagonal of about
			// 5.5, so the size is 30. Above 7 inches gives Large (44), and 4 inches or less gives
			// Medium (26).
			navigSize = dia > 7 ? NavigSize.Large : (dia > 4 ? 30 : NavigSize.Medium);
		}
		// The computed value is only the fallback; a size stored earlier replaces it, and the
		// clamp then covers stored values outside 14..100.
		int sz = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getInt("navig_size", navigSize);
		navigSize = checkMinMaxSize(sz);
	}

	@Override protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		super.onListItemClick(l, v, position, id);
		try
		{
			OMenu item = (OMenu)l.getItemAtPosition(position);
	        doNavigCommand(item);
		} catch (Exception e)
		{
			GM.ShowError(this, e, R.string.errRunCommand);
		}
	}
	
	@Override public boolean onContextItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.mnuSetupNavig) { setupNavig(); return true; }
		return super.onContextItemSelected(item);
	}	
	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		if(item.getItemId() == R.id.mnuSetupNavig) { setupNavig(); return true; }
		return super.onOptionsItemSelected(item);
	}
	
	private void setupNavig()
	{
		DialogInterface.OnClickListener onButton = new DialogInterface.OnClickListener()
		{
			@Override public void onClick(DialogInterface dlg, int id)
			{
				navigSize = checkMinMaxSize(((DlgSetupNavig)dlg).navigSize);
				// commit writes the preference synchronously before the views are redrawn.
				PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putInt("navig_size", navigSize).commit();
				onNavigSetupChanged();
			}
		};
		(new DlgSetupNavig(this, navigSize, onButton)).show();
	}
	
	void onNavigSetupChanged() { getListView().invalidateViews(); }
	
	public static int checkMinMaxSize(int p_navigSize)
	{
		// Clamps the size, for example 10 to 14 and 120 to 100.
		if(p_navigSize < 14) return 14;
		else if(p_navigSize > 100) return 100;
		return p_navigSize;
	}
	
	abstract void doNavigCommand(OMenu item);
}
