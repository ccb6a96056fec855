/*
 * Shows a login dialog that picks a handheld entry, opens that entry's database, lists its users
 * and optionally checks a password, then builds and shows a menu tree as the activity's list.
 * fillHHC and openHHC share curHHC, so a handheld's database and user list are only reloaded when
 * the selection really changes. doLogin passes the chosen user to CoApp.init and then calls
 * buildMenu(true); logout passes null and builds only the communication and system submenus.
 * doNavigCommand dispatches each tapped item by typMenu to a submenu, a dialog, a communication
 * call or a new activity, and startDoc and choose handle document items that first need a stock or
 * an audit. Back walks up parentItem links and, at the root, asks before exit closes the database.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Launcher: login (handheld, user, password) and the menu tree. The tree is the Menu table of the
 * handheld's database plus the system functions; without a login only the system functions are
 * offered, so that communication can be set up and data downloaded.
 */
public class ActMain extends NavigActivity
{
	/**
	 * The header shows the current submenu's nazev on the handheld's colour; the bottom line shows
	 * the user and handheld number set in buildMenu.
	 */
	private TextView tvHeader, tvBottom;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_main);
		tvHeader = (TextView)findViewById(R.id.tvHeader);
		tvBottom = (TextView)findViewById(R.id.tvBottom);
		// The login dialog opens on every creation; no menu exists until it is confirmed (doLogin)
		// or cancelled (logout), since only those call buildMenu.
		login();
	}

	//---- login ------------------------------------------------------------------------------

	private AlertDialog dlgLogin;
	/**
	 * Views of the current login dialog; login() inflates a new layout each time and replaces all
	 * of them, so they always belong to the newest dialog.
	 */
	private Spinner spHHC, spUser;
	private EditText etPassword;
	private View tvPassword;
	/**
	 * Name of the handheld whose database and users are loaded; openHHC compares the selection
	 * with it so that repeated selection events for the same entry do nothing.
	 */
	private String curHHC = null;
	/**
	 * Set by openHHC from the open database's ServerConfig; doLogin compares the password only
	 * when this is true.
	 */
	private boolean bPassword = false;

	/**
	 * Also called by TaskComm after a download, so it always rebuilds the session and the menu.
	 */
	public void login()
	{
		// A second call, for example from the options menu, closes the old dialog before its views
		// are replaced.
		if(dlgLogin != null && dlgLogin.isShowing()) dlgLogin.dismiss();
		View v = getLayoutInflater().inflate(R.layout.login, null);
		spHHC = (Spinner)v.findViewById(R.id.spHHC);
		spUser = (Spinner)v.findViewById(R.id.spUser);
		etPassword = (EditText)v.findViewById(R.id.etPassword);
		tvPassword = v.findViewById(R.id.tvPassword);
		// Cleared so that openHHC reloads the users into the new spinner even when the same
		// handheld stays selected.
		curHHC = null;
		fillHHC();
		// fillHHC above has already called openHHC, so when the spinner reports its selection
		// later, curHHC already matches and the handler returns at once.
		spHHC.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { openHHC(); }
			@Override public void onNothingSelected(AdapterView<?> parent) { }
		});
		v.findViewById(R.id.btnEditHHC).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				// After the handheld list is edited the spinner is refilled; curHHC is still set,
				// so the current handheld stays selected if it is still in the list.
				new DlgHHCList(ActMain.this, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { fillHHC(); }
				}).show();
			}
		});

		// Not cancelable, so the dialog can only be left through Login or Cancel, each of which
		// builds a menu.
		dlgLogin = new AlertDialog.Builder(this).setTitle(R.string.titleLogin).setIcon(R.drawable.ic_dialog_login)
			.setView(v).setCancelable(false)
			.setPositiveButton(R.string.cmdLogin, null)
			.setNegativeButton(R.string.labelCancel, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					logout();
					GM.ShowInfo(ActMain.this, R.string.msgCancelLogin);
				}
			}).create();
		// getButton only returns the button once the dialog is shown, so show() must come before
		// the listener is replaced.
		dlgLogin.show();
		// replaced after show(), so that an error keeps the dialog open
		dlgLogin.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			// doLogin dismisses the dialog itself only on success or when there are no users;
			// every other error returns with the dialog still open.
			@Override public void onClick(View view) { doLogin(); }
		});
	}

	/** Fills the handheld spinner and selects the last used one. */
	private void fillHHC()
	{
		// Each SpinnerInt carries the handheld name and, as value, the colour that openHHC copies
		// to CoApp.colorApp.
		ArrayList<SpinnerInt> arrHHC = Setup.loadAvailHHC(this);
		ArrayAdapter<SpinnerInt> adapter = new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, arrHHC);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		spHHC.setAdapter(adapter);
		// The in-memory handheld is preferred over the saved one, so a refill after editing keeps
		// the current choice. The match ignores case; without a match the spinner stays on its
		// first item.
		String last = curHHC != null ? curHHC : PreferenceManager.getDefaultSharedPreferences(CoApp.instance).getString(Setup.APP_LASTHHC, "");
		for(int i = 0; i < arrHHC.size(); i++)
			if(arrHHC.get(i).name.equalsIgnoreCase(last)) spHHC.setSelection(i);
		// Loads the users for whatever is selected now; it returns at once when that equals
		// curHHC.
		openHHC();
	}

	/**
	 * Switches to the selected handheld: its preference keys, its database and its users. The
	 * password is asked for when the handheld's ServerConfig says VyzadovatHeslo.
	 */
	private void openHHC()
	{
		// The selection is null when the list is empty; the name is then blank and the database is
		// closed.
		SpinnerInt hhc = (SpinnerInt)spHHC.getSelectedItem();
		String name = hhc != null ? hhc.name : "";
		// The same handheld as already loaded keeps its users, its password flag and any typed
		// password.
		if(name.equals(curHHC)) return;
		curHHC = name;
		ArrayList<OUzivatel> arrUser = new ArrayList<OUzivatel>();
		bPassword = false;
		if(hhc == null)
			DBase.close();
		else {
			// The handheld is stored as last used before its database is opened, so the choice is
			// remembered even if opening fails.
			Setup.setHHC(hhc.name);
			PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit().putString(Setup.APP_LASTHHC, hhc.name).commit();
			CoApp.colorApp = hhc.value;
			// one database per handheld
			if(!hhc.name.equals(CoApp.hhcNo) || !DBase.isOpen()) {
				// The database is reopened only when the handheld differs from CoApp.hhcNo or
				// DBase is closed, so re-selecting the current handheld keeps its open database.
				CoApp.hhcNo = hhc.name;
				DBase.close();
				try {
					DBase.open(hhc.name);
				} catch(Exception e) {
					// After a failed open the user list below is filled only if DBase still
					// reports open; with no users, doLogin falls back to the system menu.
					GM.ShowError(this, e, R.string.errOpenDb);
				}
			}
		}
		if(DBase.isOpen()) {
			Cursor c = null;
			try {
				// Users are read sorted by Nazev. If the user read fails, the password count is
				// not run and bPassword stays false; if only the count fails, the users read stay
				// listed.
				c = DBase.db.rawQuery("SELECT * FROM Uzivatel ORDER BY Nazev", null);
				for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
					arrUser.add(new OUzivatel(c));
				bPassword = DBase.getSqlCount("SELECT COUNT(*) FROM ServerConfig WHERE VyzadovatHeslo=1") > 0;
			} catch(Exception e) {
				GM.ShowError(this, e, R.string.errDataStructure);
			} finally {
				try { if(c != null && !c.isClosed()) c.close(); } catch(Exception ignored) { }
			}
		}
		ArrayAdapter<OUzivatel> adapter = new ArrayAdapter<OUzivatel>(this, R.layout.rowspinner, arrUser);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		spUser.setAdapter(adapter);
		// Preselects the last logged-in user by id, ignoring case; without a match the first user
		// stays selected.
		String last = PreferenceManager.getDefaultSharedPreferences(CoApp.instance).getString(Setup.APP_LASTEMPL, "");
		for(int i = 0; i < arrUser.size(); i++)
			if(arrUser.get(i).id.equalsIgnoreCase(last)) spUser.setSelection(i);
		tvPassword.setVisibility(bPassword ? View.VISIBLE : View.GONE);
		etPassword.setVisibility(bPassword ? View.VISIBLE : View.GONE);
		// The password field is cleared on every handheld switch, so a password typed for one
		// handheld is never checked against another.
		etPassword.setText("");
	}

	private void doLogin()
	{
		// Without a handheld the error keeps the dialog open, so the user can create or pick one.
		if(spHHC.getSelectedItem() == null) { GM.ShowError(this, R.string.errEnterHHC); return; }
		if(spUser.getCount() == 0) {
			// no data downloaded yet
			dlgLogin.dismiss();
			logout();
			GM.ShowInfo(this, R.string.errEmplNoExist);
			return;
		}
		OUzivatel user = (OUzivatel)spUser.getSelectedItem();
		if(user == null) { GM.ShowError(this, R.string.errSelUser); return; }
		try {
			// pwdEquals may throw; that is reported like a wrong password, and the dialog stays
			// open for another try.
			if(bPassword && !user.pwdEquals(etPassword.getText().toString())) {
				etPassword.setText("");
				GM.ShowError(this, R.string.errWrongPassword);
				return;
			}
		} catch(Exception e) {
			GM.ShowError(this, e, R.string.errWrongPassword);
			return;
		}
		// The dialog closes before CoApp.init, so an init failure ends in the system-only menu via
		// logout and not back in the dialog.
		dlgLogin.dismiss();
		// The user id is saved before init, so the same user is preselected next time even if init
		// fails.
		PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit().putString(Setup.APP_LASTEMPL, user.id).commit();
		try {
			CoApp.init(this, user);
		} catch(Exception e) {
			logout();
			GM.ShowError(this, e, R.string.errInitApp);
			return;
		}
		buildMenu(true);
	}

	/** No user: the server settings are reset and only the system functions are offered. */
	private void logout()
	{
		// Errors of init without a user are ignored, so buildMenu always runs and communication
		// stays reachable.
		try { CoApp.init(this, null); } catch(Exception ignored) { }
		buildMenu(false);
	}

	//---- menu tree --------------------------------------------------------------------------

	private void buildMenu(boolean withData)
	{
		// A fresh root on each build; its database submenus are loaded only when withData is true.
		mainMenu = new OMenu(getString(R.string.cmdMain), TypMenu.Submenu, 0);
		if(withData) {
			try {
				mainMenu.loadSubMenu(this, null);
			} catch(Exception e) {
				// If the menu tables cannot be read, the data part is emptied. The communication
				// and system submenus below are still added, so data can be downloaded again.
				mainMenu.arrSubItem.clear();
				GM.ShowError(this, e, R.string.errDataStructure);
			}
		}
		// The two fixed submenus are always added after the database items; each ends with a
		// Sys_Back item that doNavigCommand resolves to the grandparent.
		OMenu comm = mainMenu.addSubMenu(new OMenu(getString(R.string.cmdComm), TypMenu.Submenu, R.drawable.ac_network));
		comm.addSubMenu(new OMenu(getString(R.string.cmdCommDnl), TypMenu.Sys_CommDownload, R.drawable.ac_download));
		comm.addSubMenu(new OMenu(getString(R.string.cmdCommUpl), TypMenu.Sys_CommUpload, R.drawable.ac_upload));
		comm.addSubMenu(new OMenu(getString(R.string.cmdCommUpl_Dnl), TypMenu.Sys_CommUpl_Dnl, R.drawable.ac_dnlupl));
		comm.addSubMenu(new OMenu(getString(R.string.cmdCommUplNoImport), TypMenu.Sys_CommUplNoImport, R.drawable.ac_upload));
		comm.addSubMenu(new OMenu(getString(R.string.cmdBack), TypMenu.Sys_Back, R.drawable.ac_back));
		OMenu sys = mainMenu.addSubMenu(new OMenu(getString(R.string.cmdSystem), TypMenu.Submenu, R.drawable.ac_preferences));
		sys.addSubMenu(new OMenu(getString(R.string.cmdSetupComm), TypMenu.Sys_SetupComm, R.drawable.ac_preferences_network));
		sys.addSubMenu(new OMenu(getString(R.string.cmdSetupPrintDoc), TypMenu.Sys_SetupPrnDoc, R.drawable.ac_preferences_printer));
		sys.addSubMenu(new OMenu(getString(R.string.cmdSetupPrintLabel), TypMenu.Sys_SetupPrnLabel, R.drawable.ac_preferences_printer));
		sys.addSubMenu(new OMenu(getString(R.string.cmdSetupPrintArtikl), TypMenu.Sys_SetupPrnArtikl, R.drawable.ac_preferences_printer));
		sys.addSubMenu(new OMenu(getString(R.string.cmdSetupWghMachine), TypMenu.Sys_SetupWghMachine, R.drawable.ac_preferences));
		sys.addSubMenu(new OMenu(getString(R.string.cmdSysColors), TypMenu.Sys_Colors, R.drawable.ac_preferences));
		sys.addSubMenu(new OMenu(getString(R.string.cmdDbInfo), TypMenu.Sys_DBInfo, R.drawable.ac_db));
		sys.addSubMenu(new OMenu(getString(R.string.cmdAbout), TypMenu.Sys_About, R.drawable.ac_about));
		sys.addSubMenu(new OMenu(getString(R.string.cmdBack), TypMenu.Sys_Back, R.drawable.ac_back));

		tvHeader.setBackgroundColor(CoApp.colorApp);
		// CoApp.user is whatever CoApp.init set last; without a valid user only the handheld
		// number is shown.
		tvBottom.setText(CoApp.user.isValid() ? String.format("%s - %s", CoApp.user.nazev, CoApp.hhcNo) : CoApp.hhcNo);
		showMenu(mainMenu);
	}

	private void showMenu(OMenu menu)
	{
		// A new adapter is made for each level; onBackPressed reads the current level back from it
		// through getCurMenu.
		setListAdapter(new MenuAdapter(this, menu));
		tvHeader.setText(menu.nazev);
	}

	@Override void doNavigCommand(OMenu item)
	{
		switch(item.typMenu) {
			case TypMenu.Submenu: showMenu(item); break;
			// A Back item lies inside the submenu it leaves, so its parent is that submenu and the
			// grandparent is the level to return to.
			case TypMenu.Sys_Back: showMenu(item.parentItem.parentItem); break;
			case TypMenu.Sys_About: new DlgAbout(this).show(); break;
			case TypMenu.Sys_DBInfo: new DlgDbInfo(this).show(); break;
			case TypMenu.Sys_SetupComm: new DlgSetupComm(this).show(); break;
			// the printer group is the menu type
			case TypMenu.Sys_SetupPrnDoc:
			case TypMenu.Sys_SetupPrnLabel:
			case TypMenu.Sys_SetupPrnArtikl: new DlgPrinterList(this, item.typMenu).show(); break;
			case TypMenu.Sys_CommDownload: CoCommunication.doDownload(this); break;
			case TypMenu.Sys_CommUpload: CoCommunication.doUpload(this); break;
			// Here both doUpload flags are true; the no-import item below passes false for both
			// and only after the user confirms.
			case TypMenu.Sys_CommUpl_Dnl: CoCommunication.doUpload(this, true, true); break;
			case TypMenu.Sys_CommUplNoImport:
				GM.ShowQuestion(this, R.string.msgCommUplNoImport, new DialogInterface.OnClickListener() {
					@Override public void onClick(DialogInterface dialog, int which) { CoCommunication.doUpload(ActMain.this, false, false); }
				}, null);
				break;
			case TypMenu.Sys_SetupWghMachine: new DlgSetupWghMachine(this).show(); break;
			case TypMenu.Sys_Colors: new DlgSystemColors(this).show(); break;
			case TypMenu.Doklad: startDoc(item); break;
			case TypMenu.Adresar: startActivity(new Intent(getApplicationContext(), ActCustList.class)); break;
			// the overview lists the documents of its folder
			case TypMenu.Prehled: startMenu(ActDocList.class, item.parentID); break;
			// Daily routes, stock state and activities get the item's own id, while overviews
			// receive parentID.
			case TypMenu.DenniZavoz: startMenu(ActExecOrderList.class, item.id); break;
			case TypMenu.StavPokladny: showCashState(item); break;
			case TypMenu.DenniReport: CoPrint.printDayReport(this, null); break;
			case TypMenu.StavSkladu: startMenu(ActStockView.class, item.id); break;
			case TypMenu.Aktivity: startMenu(ActAktivita.class, item.id); break;
			case TypMenu.PrehledAktivit: startMenu(ActAktList.class, item.parentID); break;
			// no code for the download of history (911) and for menu types 5, 8, 10, 11, 12
			default: GM.ShowInfo(this, R.string.msgActionNotImplemented); break;
		}
	}

	/**
	 * Each list started from the menu gets the menu id in the "fromMenu" extra.
	 */
	private Intent menuIntent(Class<?> cls, String menuID)
	{
		Intent intent = new Intent(getApplicationContext(), cls);
		intent.putExtra("fromMenu", menuID);
		return intent;
	}

	private void startMenu(Class<?> cls, String menuID) { startActivity(menuIntent(cls, menuID)); }

	private void startDoc(final OMenu item)
	{
		// Document items are routed by typDokladu; cash documents, checks and expeditions,
		// packing, picking and mini audits each have their own activity.
		switch(item.typDokladu) {
			case TypDokladu.PokladniDokladPrijem:
			case TypDokladu.PokladniDokladVydej: startMenu(ActDocCash.class, item.id); break;
			case TypDokladu.Kontrola:
			case TypDokladu.Expedice: startMenu(ActExecKontrolaList.class, item.id); break;
			case TypDokladu.ExpediceBaleni: startMenu(ActExecExpBalList.class, item.id); break;
			case TypDokladu.ExpedicePickovani: startMenu(ActExpPickupList.class, item.id); break;
			case TypDokladu.MiniInventura: startMenu(ActMiniAudit.class, item.id); break;
			case TypDokladu.Prevodka:
				// the target stock, from the receiving stocks of the menu
				choose(R.string.msgSelStock, R.string.errNoMenuStock,
					"SELECT S.ID, S.Nazev FROM Sklad S INNER JOIN SkladSkladyPrijem_MenuMenu_SkladyPrijem M ON (M.SkladyPrijem=S.ID AND M.Menu_SkladyPrijem=?) ORDER BY S.Nazev",
					new String[] { item.id }, new OnChoice() {
						// Runs with the chosen stock ID, either straight away when one receiving
						// stock is linked to the menu, or after the user picks one.
						@Override public void onChoice(String id) {
							Intent intent = menuIntent(ActDocument.class, item.id);
							intent.putExtra("stockID", id);
							startActivity(intent);
						}
					});
				break;
			case TypDokladu.InventurniDoklad:
				// Audits are offered in order of Datum; a missing audit shows errNoAudit and
				// nothing starts.
				choose(R.string.titleSelAudit, R.string.errNoAudit, "SELECT ID, Popis FROM Inventura ORDER BY Datum", null, new OnChoice() {
					@Override public void onChoice(String id) {
						// The audit is loaded from its id to get its skladID, which becomes the
						// document's stock.
						OInventura audit = new OInventura(id);
						Intent intent = menuIntent(ActDocument.class, item.id);
						intent.putExtra("auditID", audit.id);
						intent.putExtra("stockID", audit.skladID);
						startActivity(intent);
					}
				});
				break;
			// Any other document type opens ActDocument with only the menu id.
			default: startMenu(ActDocument.class, item.id); break;
		}
	}

	/**
	 * Receives the value of column 0 (the ID) of the chosen row.
	 */
	private interface OnChoice { void onChoice(String id); }

	/** Rows (ID, name): none is an error, one is taken without asking, more are offered. */
	private void choose(int titleId, int errNoneId, String sql, String[] args, final OnChoice onChoice)
	{
		// Column 1 becomes the shown name and column 0 the value passed on, so each query must
		// select ID first and the name second.
		final ArrayList<SpinnerString> items = new ArrayList<SpinnerString>();
		Cursor c = null;
		try {
			// A query error is not caught here and passes to the caller; the finally block still
			// closes the cursor.
			c = DBase.db.rawQuery(sql, args);
			for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
				items.add(new SpinnerString(DBase.getString(c, 1), DBase.getString(c, 0)));
		} finally {
			try { if(c != null && !c.isClosed()) c.close(); } catch(Exception ignored) { }
		}
		if(items.size() == 0) { GM.ShowError(this, errNoneId); return; }
		// Example: a menu linked to one receiving stock opens the document with no dialog; with
		// three stocks, a list of three names is shown.
		if(items.size() == 1) { onChoice.onChoice(items.get(0).value); return; }
		String[] names = new String[items.size()];
		for(int i = 0; i < names.length; i++) names[i] = items.get(i).name;
		new AlertDialog.Builder(this).setTitle(titleId).setIcon(R.drawable.ic_dialog_question)
			.setItems(names, new DialogInterface.OnClickListener() {
				// which is the index into names, built in the same order as items, so it selects
				// the matching id.
				@Override public void onClick(DialogInterface dialog, int which) { onChoice.onChoice(items.get(which).value); }
			})
			.setNegativeButton(R.string.labelCancel, null).show();
	}

	/**
	 * Cash state: the starting balance plus the cash sales and receipts, less the payouts, of the
	 * documents on the handheld (deleting uploaded documents moves their sums into the start).
	 */
	private void showCashState(OMenu item)
	{
		// Sales come from Doklad rows of type Prodejka; cash receipts and payouts come from
		// PoklDoklad rows of the two cash types.
		double cashIn = sum("Doklad", TypDokladu.Prodejka) + sum("PoklDoklad", TypDokladu.PokladniDokladPrijem);
		double cashOut = sum("PoklDoklad", TypDokladu.PokladniDokladVydej);
		View v = getLayoutInflater().inflate(R.layout.doccashlist, null);
		((TextView)v.findViewById(R.id.tvCashStart)).setText(formatCash(CoApp.vychoziStavPokladny));
		((TextView)v.findViewById(R.id.tvCashIn)).setText(formatCash(cashIn));
		((TextView)v.findViewById(R.id.tvCashOut)).setText(formatCash(cashOut));
		((TextView)v.findViewById(R.id.tvCashCurrent)).setText(formatCash(CoApp.vychoziStavPokladny + cashIn - cashOut));
		// Example: a start of 1000, sales of 250 and receipts of 50 make cashIn 300; with payouts
		// of 120, the current state is 1000 + 300 − 120 = 1180.
		new AlertDialog.Builder(this).setTitle(item.nazev).setIcon(R.drawable.ac_cashier).setView(v)
			.setPositiveButton(R.string.labelOk, null).show();
	}

	/**
	 * The table name is joined into the SQL text while the type is bound as a parameter, so
	 * callers pass only fixed table names. Because SUM returns one row even when nothing matches,
	 * moveToFirst succeeds and DBase.getDouble reads that row.
	 */
	private static double sum(String table, int typDokladu)
	{
		Cursor c = null;
		try {
			c = DBase.db.rawQuery("SELECT SUM(CenaCelkem) FROM " + table + " WHERE TypDokladu=?",
				new String[] { String.valueOf(typDokladu) });
			return c.moveToFirst() ? DBase.getDouble(c, 0) : 0;
		} finally {
			try { if(c != null && !c.isClosed()) c.close(); } catch(Exception ignored) { }
		}
	}

	/**
	 * Two decimals through GM.formatQty, followed by CoApp.vychoziKodMeny.
	 */
	private static String formatCash(double value) { return String.format("%s %s", GM.formatQty(value, 2), CoApp.vychoziKodMeny); }

	//---- options and Back -------------------------------------------------------------------

	@Override public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.act_main, menu);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId()) {
			// Opens a new login dialog; the current menu and session stay until that dialog is
			// confirmed or cancelled.
			case R.id.mnuLogin: login(); return true;
			case R.id.mnuAbout: new DlgAbout(this).show(); return true;
			case R.id.mnuExit: exit(); return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Back goes up the tree; at the root it asks before closing the application. */
	@Override public void onBackPressed()
	{
		// The adapter is null until the first menu is shown, and then Back goes straight to the
		// exit question.
		MenuAdapter adapter = (MenuAdapter)getListAdapter();
		if(adapter != null && adapter.getCurMenu().parentItem != null) {
			showMenu(adapter.getCurMenu().parentItem);
			return;
		}
		GM.ShowQuestion(this, R.string.msgExitInfo, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) { exit(); }
		}, null);
	}

	private void exit()
	{
		// Closes the database before finishing; both the Exit option and the Back confirmation
		// come here.
		DBase.close();
		finish();
	}
}
