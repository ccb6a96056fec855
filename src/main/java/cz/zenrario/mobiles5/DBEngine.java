/*
 * Builds and migrates the app's local SQLite schema through SQLiteOpenHelper, which calls onCreate
 * for a database with no stored version and onUpgrade when the stored version is below the one
 * given to the constructor. onCreate reads the table list from sqlite_master and creates only
 * those of its five base tables that are absent. onUpgrade runs a ladder of steps keyed on
 * oldVersion in ascending order, each adding columns or tables. Most ALTERs first query
 * sqlite_master, so a table the database lacks is skipped rather than failing. Both methods open a
 * cursor, test it and close it before the next query.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The helper keeps no schema state of its own. The file name and target version given to the
 * constructor decide which callback runs, and SQLiteOpenHelper runs each callback inside a
 * transaction.
 */
class DBEngine extends SQLiteOpenHelper {

	/**
	 * dbFile is the database file name. version is the level onUpgrade brings older files up to,
	 * and it must be at least 1 or SQLiteOpenHelper throws IllegalArgumentException.
	 */
	public DBEngine(final Context context, final String dbFile, final int version) {
		// A null cursor factory makes every rawQuery below return the default cursor type. Nothing
		// is opened here; the file opens, and a callback runs, on the first getReadableDatabase or
		// getWritableDatabase call.
		super(context, dbFile, null, version);
	}


	/**
	 * Runs for a database with no stored version yet. It collects the existing table names first,
	 * so a file that already holds some of these tables keeps them as they are and gets only the
	 * missing ones. Only these five tables are made here; every other table onUpgrade touches is
	 * altered only when already present.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// vytvor potrebne tabulky
		String[] tables={"Inventura","PolozkaCeniku","PolozkaCenikuHladina","ServerConfig","Uzivatel"};
		// Lower-cased names of every table in sqlite_master, gathered once so the loop below can
		// test membership without a query per table.
		ArrayList<String> tabs=new ArrayList<String>();
		// Declared outside the try so the finally block can reach it.
		Cursor c=null;
		try {
			// The type='table' filter keeps indexes, views and triggers, which share this catalog,
			// out of the list.
			c=db.rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
			// On an empty result, moveToFirst returns false and isAfterLast reports true, so the
			// loop never runs, tabs stays empty and all five tables are created.
			c.moveToFirst();
			while(!c.isAfterLast()) {
				// Lower-casing here and at the contains test makes the match case-insensitive, as
				// SQLite is for table names, so a stored table named inventura counts as Inventura
				// and is not created again.
				tabs.add(c.getString(0).toLowerCase());
				c.moveToNext();
			}
		} finally {
			// If rawQuery itself throws, c is still null and close raises a NullPointerException.
			// The empty catch swallows it so the query's own exception is the one that leaves
			// onCreate.
			try { c.close(); } catch(Exception e) {};
		}

		// Missing tables are created in array order, Inventura first and Uzivatel last; no column
		// list declares a reference to another table.
		for(int i=0;i<tables.length;i++)
			if(!tabs.contains(tables[i].toLowerCase())) {
				// Stays null for a name with no branch below. Each of the five names has one, so
				// for these tables it always ends non-null.
				String sql=null;
				// Each branch supplies only the column list. The CREATE statement takes its table
				// name from the array, so a branch's literal and the array entry must agree,
				// ignoring case.
				if(tables[i].equalsIgnoreCase("Inventura")) {
					// These are the same four columns an upgraded database ends with: onUpgrade
					// creates Inventura with ID, Datum and Popis, and its step for 48 appends
					// Sklad.
					sql="ID text,Datum datetime,Popis text,Sklad text";
				} else
				if(tables[i].equalsIgnoreCase("PolozkaCeniku")) {
					// Ends with VlastniSazbaDPH, DruhSazby and PovahaSazby_ID, the three columns
					// the step for 50 appends to an older PolozkaCeniku, so new and upgraded
					// tables have the same column list in the same order.
					sql="ID text,Cenik text,Artikl text,Cena real,TypCeny int,NepodlehatSleveDokladu bit,VlastniSazbaDPH bit,DruhSazby int,PovahaSazby_ID text";
				} else
				if(tables[i].equalsIgnoreCase("PolozkaCenikuHladina")) {
					// The declared types real and int give REAL and INTEGER affinity. No column is
					// declared a key, so rows with duplicate IDs are accepted.
					sql="ID text,PolozkaCeniku text,CenovaHladina text,Cena real,TypCeny int";
				} else
				if(tables[i].equalsIgnoreCase("ServerConfig")) {
					// This definition already holds every column the onUpgrade steps add to
					// ServerConfig, from SSCCradaID and PovolitInvSkladem at step 4 through
					// ScanovatSerie and ScanovatExspirace at step 45. A new install runs only
					// onCreate, so a column added to ServerConfig in a later step must also be
					// appended here, or new databases will lack it. The type name bit has no
					// special meaning in SQLite and yields NUMERIC affinity.
					sql="ID text,Version text,Vendor text,VychoziCenik text,MinimalniCenik text," +
						"CenikFirmyOmezujeArtikly bit,ZobrazovatCeny bit,ZobrazovatNakupniCeny bit,KontrolovatNakladku bit,NastavovatNaPolozkyNaDokladu bit," +
						"Stredisko text,Cinnost text,Zakazka text,LogLevel int,VyzadovatHeslo bit,MoznostMenitDatumy bit," +
						"Zavoz_Sklad text,Zavoz_DrzetCenyObj bit,Zavoz_PotvrzeniMnozstvi bit,Zavoz_VykrytJenDoVyseObj bit,Zavoz_VykryvatSluzby bit,Zavoz_VykrytPresne bit,Zavoz_ZavritPoVykryti bit," +
						"Expedice_VykrytPresne bit,Expedice_ZavritPoVykryti bit,ExpBalTisknoutBaliky bit,ExpBalTisknoutObsah bit," +
						"KontrolaDokladuDetaily bit,NabizetTiskEtiketProduktu bit,EtiketyVSzObj bit,PrenasetVzdyCelouDB bit,PouzivatKompresiDat bit,PovolenaHistorie bit," +
						"KontrolovatZamekVykryvani bit,ZakazatZmenuAdresy bit,ZakazatZmenuCen bit,VychoziStavPokladny real,VychoziKodMeny text,Banka_Ucet text,Banka_Nazev text," +
						"VahoveKody text,VahoveKody_KodOd int,VahoveKody_KodDo int,VahoveKody_HmotnostOd int,VahoveKody_HmotnostDo int,VahoveKody_PocetDesMist int,VahoveKody_Prefix text," +
						"ZadavatProduktyPouzeScannerem bit,ZadavatMnozstviPouzeScannerem bit,ScanovatBezPotvrzovani bit,EvidovatSkladPozice bit,EvidovatVyrobniCisla bit," +
						"PovolitAltMJ bit,PovolitAltKody bit,PrnForm int,PrnJazyk int,PrnProhlaseniNaDokladech text,PrnPopisCanGrow bit," +
						"SSCCradaID text,PovolitInvSkladem bit,Banka_IBAN text,Banka_SWIFT text," +
						"ProZahraniciTypCenyPouzeZaklad bit,PovolitVratky bit," +
						"AutoUpload bit,SystemoveHeslo text COLLATE UNICODE,AutoZobrazovatObrazky bit,EETUrl text,KontrolovatSadyKomplety bit,TypAktivityNavstevID text," +
						"Zavoz_UpozornitMnozstviNad bit,ObchodniZastupceID text,Kontrola_VykrytPresne bit,XmlExData text,ScanovatSerie bit,ScanovatExspirace bit";

				} else
				if(tables[i].equalsIgnoreCase("Uzivatel")) {
					// Uzivatel is the only table here with a primary key, so inserting a second
					// row with an existing ID fails instead of adding a duplicate. The tab
					// characters are only whitespace to SQLite. COLLATE UNICODE uses the collator
					// Android registers on its SQLite connections, so the name columns compare and
					// sort by Unicode rules.
					sql="ID text primary key,Jmeno\t\ttext COLLATE UNICODE,Prijmeni\ttext COLLATE UNICODE,Nazev\t\ttext COLLATE UNICODE,Heslo\t\ttext,"+
							"PovolitProdejPodMinCenu bit";
				}

				// Skips a name whose sql is null or empty, so a name with no branch issues no
				// CREATE TABLE with an empty column list, which SQLite rejects. The table name is
				// formatted in unquoted, so it must stay a plain identifier.
				if(sql!=null && sql.length()>0)
					db.execSQL(String.format("CREATE TABLE %s (%s)",tables[i],sql));
			}
	}


	/**
	 * SQLiteOpenHelper passes the stored version and the constructor's target. Each step is an if
	 * on oldVersion below a fixed threshold, placed in ascending order, so a database runs every
	 * step above its old level in turn. For example, oldVersion 56 runs the steps for 57, 58, 59,
	 * 61, 62, 63 and 64 and nothing earlier. Step 57 only writes a fixed string into the Version
	 * column of every ServerConfig row, and steps 58 and 61 end with the same kind of update.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// itereativne vytvor/rozsir potrebne tabulky
		Cursor c=null;
		// One try covers every step. The first statement that throws ends the upgrade, and the
		// catch passes the exception on. SQLiteOpenHelper therefore rolls its transaction back and
		// keeps the old version, so the whole upgrade runs again on a later open. ALTER TABLE ADD
		// COLUMN throws when the column already exists, so a column added twice fails the upgrade.
		try {
			// Inventura
			c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name LIKE 'Inventura'", null);
			// Runs before every versioned step, whatever oldVersion is. LIKE without wildcards
			// matches ASCII names case-insensitively, unlike the name= tests below, so a table
			// stored as inventura is found too and no clashing CREATE is tried.
			if(!c.moveToFirst()) {
				// Created with three columns only. When oldVersion is below 48, the step for 48
				// then finds this table and adds Sklad. Example: oldVersion 40 with no Inventura
				// ends with ID, Datum, Popis and Sklad, the list onCreate uses.
				db.execSQL("CREATE TABLE Inventura (ID text,Datum datetime,Popis text)");
			}
			// Closing and nulling c before each reuse means the next rawQuery never overwrites an
			// open cursor, and the finally block sees null once every cursor has been closed
			// normally.
			c.close();
			c=null;
			// upgrade na verzi 4
			if(oldVersion<4) {
				// ServerConfig is always created by onCreate, so its ALTERs have no existence
				// check. If the column is already present, the ALTER throws and fails the upgrade.
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN SSCCradaID text");
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN PovolitInvSkladem bit");

				// Tables that onCreate does not make are looked up in sqlite_master first. A row
				// means the table exists, and no row skips the change without error. The name=
				// test uses binary comparison, so only this exact spelling matches.
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Doklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Doklad ADD COLUMN Uploaded bit");
					// ADD COLUMN leaves the new column NULL in existing rows; this UPDATE sets
					// every row to 0 so the flag holds a definite value.
					db.execSQL("UPDATE Doklad SET Uploaded=0");
				}
				c.close();
				c=null;

				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PoklDoklad'", null);
				if(c.moveToFirst()) {
					// Same lookup, add and reset as for Doklad. The two tables are checked
					// independently, so either one can exist without the other.
					db.execSQL("ALTER TABLE PoklDoklad ADD COLUMN Uploaded bit");
					db.execSQL("UPDATE PoklDoklad SET Uploaded=0");
				}
				c.close();
				c=null;
			} // verze 4
			// upgrade na verzi 5
			if(oldVersion<5) {
				// Firma is looked up again in the steps for 10, 11, 19, 35, 55 and 61, each time
				// for different columns and each with its own lookup.
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Firma'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Firma ADD COLUMN ICDPH text");
				}
				c.close();
				c=null;
			} // verze 5
			// upgrade na verzi 6
			if(oldVersion<6) {
				// Version 6 changes only ServerConfig, adding two columns that the onCreate
				// definition already contains.
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN Banka_IBAN text");
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN Banka_SWIFT text");
			} // verze 6
			// upgrade na verzi 7
			if(oldVersion<7) {
				// SQLite has no date type. The declared type datetime gives NUMERIC affinity, so
				// text dates that do not read as numbers are stored as text.
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='ZasobaDetail'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE ZasobaDetail ADD COLUMN DatumPrijmu datetime");
				}
				c.close();
				c=null;
			} // verze 7
			// upgrade na verzi 8
			if(oldVersion<8) {
				// Vzor is looked up again for ExData at 53, VariabilniSymbol at 55, TextOknoBaleni
				// at 61 and SpecialniRezim at 63.
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Vzor'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Vzor ADD COLUMN Param text");
				}
				c.close();
				c=null;
			} // verze 8
			// upgrade na verzi 9
			if(oldVersion<9) {
				// Created without an existence check. If either table is already there, the CREATE
				// throws and the upgrade fails, as described at the try.
				db.execSQL("CREATE TABLE DokladPolozkaDPH (ID text,Doklad text,SazbaDPH text,CenaZaklad real,CenaDPH real,CenaCelkem real)");
				db.execSQL("CREATE TABLE SazbaDPH (ID text,Sazba real,DruhSazby int,Povaha_ID text,Poradi int,Od datetime,Do datetime)");
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Artikl'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Artikl ADD COLUMN PovahaDPH_ID text");
					db.execSQL("ALTER TABLE Artikl ADD COLUMN DruhSazbyDPH int");
					// Copies each row's SazbaDPH value into the new DruhSazbyDPH column. The
					// statement needs Artikl to already have a SazbaDPH column; without it SQLite
					// reports no such column and the upgrade fails.
					db.execSQL("UPDATE Artikl Set DruhSazbyDPH=SazbaDPH");
				}
				c.close();
				c=null;
			} // verze 9
			// upgrade na verzi 10
			if(oldVersion<10) {
				// TmpTrn
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='TmpTrn'", null);
				// TmpTrn gains Poradi here. Later steps add VzorDocNo at 26, Nazev at 31, Pozn at
				// 47 and Sleva at 62, each behind its own lookup.
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE TmpTrn ADD COLUMN Poradi int");
				}
				c.close();
				c=null;
				// Firma
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Firma'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Firma ADD COLUMN SplatnostZavazku int");
				}
				c.close();
				c=null;
				// Artikl
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Artikl'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Artikl ADD COLUMN Baleni text");
					db.execSQL("ALTER TABLE Artikl ADD COLUMN Znacka text");
					db.execSQL("ALTER TABLE Artikl ADD COLUMN Vyrobce text");
				}
				c.close();
				c=null;
				// DokladPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='DokladPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN Poradi int");
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN Sleva real");
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN Poznamka text");
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN DatumDodani datetime");
					// Sets Poradi to 0 on every existing DokladPolozka row; Sleva, Poznamka and
					// DatumDodani stay NULL.
					db.execSQL("UPDATE DokladPolozka Set Poradi=0");
				}
				c.close();
				c=null;
			} // verze 10
			// upgrade na verzi 11
			if(oldVersion<11) {
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN ProZahraniciTypCenyPouzeZaklad bit");
				// Firma
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Firma'", null);
				if(c.moveToFirst()) {
					// One lookup guards both columns, so both are added together, or neither when
					// Firma is absent.
					db.execSQL("ALTER TABLE Firma ADD COLUMN ZpusobPlatby text");
					db.execSQL("ALTER TABLE Firma ADD COLUMN ZpusobDopravy text");
				}
				c.close();
				c=null;
			} // verze 11
			// upgrade na verzi 12
			if(oldVersion<12) {
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Aktivita'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Aktivita ADD COLUMN Uploaded bit");
					// Marks every existing Aktivita row as not uploaded, the same reset the step
					// for 4 applies to Doklad and PoklDoklad.
					db.execSQL("UPDATE Aktivita SET Uploaded=0");
				}
				c.close();
				c=null;
				// Historie
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Historie'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Historie ADD COLUMN ZpusobDopravyID text");
					db.execSQL("ALTER TABLE Historie ADD COLUMN ZpusobDopravyNazev text");
					db.execSQL("ALTER TABLE Historie ADD COLUMN ZbyvaKUhrade real");
					db.execSQL("ALTER TABLE Historie ADD COLUMN DatumSplatDod datetime");
				}
				c.close();
				c=null;
				// HistoriePolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='HistoriePolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE HistoriePolozka ADD COLUMN SazbaDPHID text");
					db.execSQL("ALTER TABLE HistoriePolozka ADD COLUMN Poradi int");
				}
				c.close();
				c=null;
			} // verze 12
			// upgrade na verzi 13
			if(oldVersion<13) {
				// CiselnaRadaBaliku is widened again at 42 and 55. The step for 61 adds an extra
				// condition on the stored table definition.
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='CiselnaRadaBaliku'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE CiselnaRadaBaliku ADD COLUMN PrepravniSluzbaID text");
				}
				c.close();
				c=null;
			} // verze 13
			// upgrade na verzi 14
			if(oldVersion<14) {
				// Doklad is looked up afresh in the steps for 22, 50, 55 and 61 as well. Each
				// lookup stands alone, so whether a step adds its column does not depend on what
				// an earlier step found.
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Doklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Doklad ADD COLUMN Param text");
				}
				c.close();
				c=null;
			} // verze 14
			// upgrade na verzi 15
			if(oldVersion<15) {
				// The ServerConfig column is added before Zasoba is looked up, so it is added
				// whether or not Zasoba exists.
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN PovolitVratky bit");
				// Zasoba
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Zasoba'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Zasoba ADD COLUMN VydejDoMinusu bit");
					// VydejDoMinusu starts at 0 on every existing Zasoba row instead of NULL.
					db.execSQL("UPDATE Zasoba SET VydejDoMinusu=0");
				}
				c.close();
				c=null;
			} // verze 15
			// upgrade na verzi 16
			if(oldVersion<16) {
				// Version 16 adds a single ServerConfig column, which the onCreate definition
				// already holds.
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN AutoUpload bit");
			} // verze 16
			// upgrade na verzi 17
			if(oldVersion<17) {
				// The collation is fixed when the column is defined and applies to every later
				// comparison on SystemoveHeslo, as in onCreate.
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN SystemoveHeslo text COLLATE UNICODE");
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN AutoZobrazovatObrazky bit");
				// Artikl
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Artikl'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Artikl ADD COLUMN ObrazekUrl text");
				}
				c.close();
				c=null;
				// ExpediceBaleni
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='ExpediceBaleni'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE ExpediceBaleni ADD COLUMN BaleniID text");
					db.execSQL("ALTER TABLE ExpediceBaleni ADD COLUMN CisloBoxu text");
				}
				c.close();
				c=null;
			} // verze 17
			// upgrade na verzi 18
			if(oldVersion<18) {
				// PickupDoklad
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PickupDoklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN PrijatyDoklad text");
				}
				c.close();
				c=null;
				// PickupDokladPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PickupDokladPolozka'", null);
				if(c.moveToFirst()) {
					// PickupDokladPolozka gains these five scan flags here, then ArZkratka12 and
					// ArZkratka20 at 23, ArKod and ArKatalog at 24, seven columns at 41 and two at
					// 42, with a fresh lookup each time.
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN ScanArtikl bit");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN ScanSkPozice bit");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN ScanSerie bit");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN ScanBox bit");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN ScanMnozstvi bit");
				}
				c.close();
				c=null;
			} // verze 18
			// upgrade na verzi 19
			if(oldVersion<19) {
				// Menu
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Menu'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Menu ADD COLUMN SplatnostDod real");
					// SplatnostDod is declared real and set to 0 on every existing Menu row.
					db.execSQL("UPDATE Menu SET SplatnostDod=0");
				}
				c.close();
				c=null;
				// Firma
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Firma'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Firma ADD COLUMN ObchNazevDiacr text");
					db.execSQL("ALTER TABLE Firma ADD COLUMN ProvNazevDiacr text");
				}
				c.close();
				c=null;
				// Artikl
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Artikl'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Artikl ADD COLUMN NazevDiacr text");
					db.execSQL("ALTER TABLE Artikl ADD COLUMN NewOrEdited bit");
					// NewOrEdited starts at 0 on every existing article, so rows present before
					// the upgrade begin unflagged; NazevDiacr stays NULL.
					db.execSQL("UPDATE Artikl SET NewOrEdited=0");
				}
				c.close();
				c=null;
			} // verze 19
			// upgrade na verzi 20
			if(oldVersion<20) {
				// PickupDoklad
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PickupDoklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN Poznamka text COLLATE UNICODE");
				}
				c.close();
				c=null;
			} // verze 20
			// upgrade na verzi 21
			if(oldVersion<21) {
				// Aktivita
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Aktivita'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Aktivita ADD COLUMN TerminSplneni datetime");
					db.execSQL("ALTER TABLE Aktivita ADD COLUMN Splneno bit");
					// This resets Uploaded, which the step for 12 added, to 0 on every Aktivita
					// row. The two new columns, TerminSplneni and Splneno, stay NULL.
					db.execSQL("UPDATE Aktivita SET Uploaded=0");
				}
				c.close();
				c=null;
				// DokladBalikDetail
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='DokladBalikDetail'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE DokladBalikDetail ADD COLUMN Polozka text");
				}
				c.close();
				c=null;
				// TmpBal
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='TmpBal'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE TmpBal ADD COLUMN Polozka text");
				}
				c.close();
				c=null;
			} // verze 21
			// upgrade na verzi 22
			if(oldVersion<22) {
				// EETUrl goes on ServerConfig, while Doklad and PoklDoklad each get an EETUctenka
				// column behind separate lookups below.
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN EETUrl text");
				// Doklad
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Doklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Doklad ADD COLUMN EETUctenka text");
				}
				c.close();
				c=null;
				// PoklDoklad
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PoklDoklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE PoklDoklad ADD COLUMN EETUctenka text");
				}
				c.close();
				c=null;
				// ZpusobPlatby
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='ZpusobPlatby'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE ZpusobPlatby ADD COLUMN EETEvidovatTrzbu bit");
					// EETEvidovatTrzbu starts at 0 on every ZpusobPlatby row.
					db.execSQL("UPDATE ZpusobPlatby SET EETEvidovatTrzbu=0");
				}
				c.close();
				c=null;
			} // verze 22
			// upgrade to 23
			if(oldVersion<23) {
				// PickupDokladPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PickupDokladPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN ArZkratka12 text");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN ArZkratka20 text");
				}
				c.close();
				c=null;
			} // verze 23
			// upgrade to 24
			if(oldVersion<24) {
				// PickupDokladPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PickupDokladPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN ArKod text");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN ArKatalog text");
				}
				c.close();
				c=null;
			} // verze 24
			// upgrade to 25
			if(oldVersion<25) {
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN KontrolovatSadyKomplety bit");
				// DokladPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='DokladPolozka'", null);
				if(c.moveToFirst()) {
					// DokladPolozka and VzorPolozka get the same five Vazba columns here, and
					// VzorKontrolaPolozka and HistoriePolozka get the same set at 36 and 49.
					// VazbaTypVazby at 51 and VazbaPricitatCenu at 54 go to all four of these
					// tables.
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN NadrazenaPolozka_ID text");
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN VazbaPocetCelek real");
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN VazbaPocetPrvek real");
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN VazbaIgnorovatPomer bit");
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN VazbaZobrazovatNaVystupu bit");
				}
				c.close();
				c=null;
				// VzorPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorPolozka ADD COLUMN NadrazenaPolozka_ID text");
					db.execSQL("ALTER TABLE VzorPolozka ADD COLUMN VazbaPocetCelek real");
					db.execSQL("ALTER TABLE VzorPolozka ADD COLUMN VazbaPocetPrvek real");
					db.execSQL("ALTER TABLE VzorPolozka ADD COLUMN VazbaIgnorovatPomer bit");
					db.execSQL("ALTER TABLE VzorPolozka ADD COLUMN VazbaZobrazovatNaVystupu bit");
				}
				// Next, ArtiklSlozeni is created with no lookup, unlike the guarded ALTERs above.
				// If the table already exists, the CREATE throws and the whole upgrade fails as
				// described at the try.
				c.close();
				c=null;
				// ArtiklSlozeni
				db.execSQL("CREATE TABLE ArtiklSlozeni (ID text,Artikl text,ArtiklPrvek text,Cenik text,Sklad text,PocetCelek real,PocetPrvek real," +
						"IgnorovatPomer bit,ZobrazovatNaVystupu bit,Vratka bit,Poradi int)");
			} // verze 25
			// upgrade to 26
			if(oldVersion<26) {
				// TmpTrn
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='TmpTrn'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE TmpTrn ADD COLUMN VzorDocNo text");
				}
				c.close();
				c=null;
			} // verze 26
			// upgrade to 27
			if(oldVersion<27) {
				// Aktivita
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Aktivita'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Aktivita ADD COLUMN PlanovanaNavsteva bit");
					db.execSQL("ALTER TABLE Aktivita ADD COLUMN PoradiNavstevy int");
					db.execSQL("ALTER TABLE Aktivita ADD COLUMN StavNavstevy int");
					// A single UPDATE sets all three new visit columns to 0 on every Aktivita row.
					db.execSQL("UPDATE Aktivita SET PlanovanaNavsteva = 0,PoradiNavstevy=0,StavNavstevy=0");
				}
				c.close();
				c=null;
				// ServerConfig
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN TypAktivityNavstevID text");
			} // verze 27
			// upgrade to 28
			if(oldVersion<28) {
				// Artikl
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Artikl'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Artikl ADD COLUMN NadrazenyArtikl_ID text");
					db.execSQL("ALTER TABLE Artikl ADD COLUMN Varianta text");
					// Copies the existing NadrazenyArtikl value into NadrazenyArtikl_ID on every
					// row. Like the SazbaDPH copy at step 9, this needs the source column in
					// Artikl or the statement fails. Varianta stays NULL.
					db.execSQL("UPDATE Artikl SET NadrazenyArtikl_ID = NadrazenyArtikl");
				}
				c.close();
				c=null;
				// ServerConfig
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN Zavoz_UpozornitMnozstviNad bit");
			} // verze 28
			// upgrade to 29
			if(oldVersion<29) {
				// SkladSkladyPrijem_MenuMenu_SkladyPrijem
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='SkladSkladyPrijem_MenuMenu_SkladyPrijem'", null);
				if(c.moveToFirst()) {
					// ADD Column is the same statement as ADD COLUMN, since SQL keywords ignore
					// case. char(36) gives TEXT affinity because the type name contains CHAR, and
					// SQLite does not enforce the length.
					db.execSQL("ALTER TABLE SkladSkladyPrijem_MenuMenu_SkladyPrijem ADD Column VychoziPozice char(36)");
				}
				c.close();
				c=null;
				// SkladSkladyVydej_MenuMenu_SkladyVydej
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='SkladSkladyVydej_MenuMenu_SkladyVydej'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE SkladSkladyVydej_MenuMenu_SkladyVydej ADD Column VychoziPozice char(36)");
				}
				c.close();
				c=null;
			} // verze 29
			// upgrade to 30
			if(oldVersion<30) {
				// VzorPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorPolozka ADD COLUMN Nazev text");
				}
				c.close();
				c=null;
			} // verze 30
			// upgrade to 31
			if(oldVersion<31) {
				// TmpTrn
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='TmpTrn'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE TmpTrn ADD COLUMN Nazev text");
				}
				c.close();
				c=null;
			} // verze 31
			// upgrade to 32
			if(oldVersion<32) {
				// Zasoba
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Zasoba'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Zasoba ADD COLUMN VychoziSkPozice text");
				}
				c.close();
				c=null;
				// SkladSkladyPrijem_MenuMenu_SkladyPrijem
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='SkladSkladyPrijem_MenuMenu_SkladyPrijem'", null);
				if(c.moveToFirst()) {
					// The Prijem and Vydej tables receive matching columns here, at 29 and at 45,
					// each change behind its own lookup.
					db.execSQL("ALTER TABLE SkladSkladyPrijem_MenuMenu_SkladyPrijem ADD Column PouzitVychoziPoziceZasob bit");
				}
				c.close();
				c=null;
				// SkladSkladyVydej_MenuMenu_SkladyVydej
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='SkladSkladyVydej_MenuMenu_SkladyVydej'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE SkladSkladyVydej_MenuMenu_SkladyVydej ADD Column PouzitVychoziPoziceZasob bit");
				}
				c.close();
				c=null;
			} // verze 32
			// upgrade to 33
			if(oldVersion<33) {
				// Aktivita
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Aktivita'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Aktivita ADD COLUMN PlanDatumCasZacatku datetime");
					db.execSQL("ALTER TABLE Aktivita ADD COLUMN PlanDatumCasKonce datetime");
					db.execSQL("ALTER TABLE Aktivita ADD COLUMN Prideleno_ID text");
				}
				c.close();
				c=null;
				// ServerConfig
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN ObchodniZastupceID text");
			} // verze 33
			// upgrade to 34
			if(oldVersion<34) {
				// Created with no lookup. Nazev, Zkratka20 and Zkratka12 declare only a collation
				// and no type name, which gives them BLOB affinity, so each value keeps the type
				// it was stored with.
				db.execSQL("CREATE TABLE ArtiklHlavniVarianta (ID text," +
						"Nazev COLLATE UNICODE," +
						"Zkratka20 COLLATE UNICODE," +
						"Zkratka12 COLLATE UNICODE," +
						"Kod text," +
						"PLU text," +
						"Katalog text)");
			} // verze 34
			// upgrade to 35
			if(oldVersion<35) {
				// Firma
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Firma'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Firma ADD COLUMN HlavniOsobaNazev text COLLATE UNICODE");
					db.execSQL("ALTER TABLE Firma ADD COLUMN HlavniOsobaFunkce text COLLATE UNICODE");
				}
				c.close();
				c=null;
			} // verze 35
			// upgrade to 36
			if(oldVersion<36) {
				// VzorKontrola
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorKontrola'", null);
				if(c.moveToFirst()) {
					// Koncept and ZpusobProvedeni stay NULL on existing VzorKontrola rows; this
					// step runs no UPDATE.
					db.execSQL("ALTER TABLE VzorKontrola ADD COLUMN Koncept bit");
					db.execSQL("ALTER TABLE VzorKontrola ADD COLUMN ZpusobProvedeni int");
				}
				c.close();
				c=null;
				// VzorKontrolaPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorKontrolaPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorKontrolaPolozka ADD COLUMN NadrazenaPolozka_ID text");
					db.execSQL("ALTER TABLE VzorKontrolaPolozka ADD COLUMN VazbaPocetCelek real");
					db.execSQL("ALTER TABLE VzorKontrolaPolozka ADD COLUMN VazbaPocetPrvek real");
					db.execSQL("ALTER TABLE VzorKontrolaPolozka ADD COLUMN VazbaIgnorovatPomer bit");
					db.execSQL("ALTER TABLE VzorKontrolaPolozka ADD COLUMN VazbaZobrazovatNaVystupu bit");
				}
				c.close();
				c=null;
				// PickupDoklad
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PickupDoklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN ZpDopravyNazev text COLLATE UNICODE");
				}
				c.close();
				c=null;
			} // verze 36
			// upgrade to 37
			if(oldVersion<37) {
				// ZasobaDetail
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='ZasobaDetail'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE ZasobaDetail ADD COLUMN Poznamka text COLLATE UNICODE");
				}
				c.close();
				c=null;
			} // verze 37
			// upgrade to 38
			if(oldVersion<38) {
				// Menu
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Menu'", null);
				if(c.moveToFirst()) {
					// Menu and Cenik each get KodMeny behind separate lookups.
					db.execSQL("ALTER TABLE Menu ADD COLUMN KodMeny text");
				}
				c.close();
				c=null;
				// Cenik
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Cenik'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Cenik ADD COLUMN KodMeny text");
				}
				c.close();
				c=null;
			} // verze 38
			// upgrade to 39
			if(oldVersion<39) {
				// VzorKontrola
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorKontrola'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorKontrola ADD COLUMN CilovySklad text");
				}
				c.close();
				c=null;
				// VzorKontrolaPolozkaDetail
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorKontrolaPolozkaDetail'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorKontrolaPolozkaDetail ADD COLUMN CilovaSkPozice text");
				}
				c.close();
				c=null;
			} // verze 39
			// upgrade to 40
			if(oldVersion<40) {
				// Version 40 adds one ServerConfig column and changes nothing else.
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN Kontrola_VykrytPresne bit");
			} // verze 40
			// upgrade to 41
			if(oldVersion<41) {
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN XmlExData text");
				// Pickup
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Pickup'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Pickup ADD COLUMN Message text COLLATE UNICODE");
				}
				c.close();
				c=null;
				// PickupDoklad
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PickupDoklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN TypDokladu int");
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN TypCilovehoDokladu int");
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN FromMenu text");
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN SkladID text");
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN AdrUlice text COLLATE UNICODE");
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN AdrMisto text COLLATE UNICODE");
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN AdrPsc text COLLATE UNICODE");
				}
				c.close();
				c=null;
				// PickupDokladPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PickupDokladPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN Tolerance real");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN MnozstviPickup real");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN VysledekPickovani int");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN TypArtiklu int");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN VazenaPolozka bit");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN Nezobrazovat bit");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN NadrazenaPolozka_ID text");
				}
				c.close();
				c=null;
				// VzorKontrolaPolozka
				c=db.rawQuery("SELECT sql FROM sqlite_master WHERE type='table' AND name='VzorKontrolaPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorKontrolaPolozka ADD COLUMN Poradi int");
					db.execSQL("ALTER TABLE VzorKontrolaPolozka ADD COLUMN Special bit");
				}
				c.close();
				c=null;
				// Zasoba
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Zasoba'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Zasoba ADD COLUMN NewOrEdited bit");
					// NewOrEdited starts at 0 on every Zasoba row, as the step for 19 does for
					// Artikl.
					db.execSQL("UPDATE Zasoba SET NewOrEdited=0");
				}
				c.close();
				c=null;
			} // verze 41
			// upgrade na verzi 42
			if(oldVersion<42) {
				// CiselnaRadaBaliku
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='CiselnaRadaBaliku'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE CiselnaRadaBaliku ADD COLUMN BankaIBAN text");
				}
				c.close();
				c=null;
				// PickupDokladPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PickupDokladPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN ArtiklIDOrg text");
					db.execSQL("ALTER TABLE PickupDokladPolozka ADD COLUMN Poznamka text COLLATE UNICODE");
				}
				c.close();
				c=null;
			} // verze 42
			// upgrade na verzi 43
			if(oldVersion<43) {
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='MiniInventuraDetail'", null);
				if(c.moveToFirst()) {
					// All three columns stay NULL on rows already in MiniInventuraDetail, since
					// this step runs no UPDATE.
					db.execSQL("ALTER TABLE MiniInventuraDetail ADD COLUMN ArtiklID text");
					db.execSQL("ALTER TABLE MiniInventuraDetail ADD COLUMN Exspirace datetime");
					db.execSQL("ALTER TABLE MiniInventuraDetail ADD COLUMN IsNew bit");
				}
				c.close();
				c=null;
			} // verze 43
			// upgrade na verzi 44
			if(oldVersion<44) {
				// VzorPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorPolozka ADD COLUMN Poznamka text COLLATE UNICODE");
				}
				c.close();
				c=null;
				// VzorKontrolaPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorKontrolaPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorKontrolaPolozka ADD COLUMN Poznamka text COLLATE UNICODE");
				}
				c.close();
				c=null;
				// Pickup
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Pickup'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Pickup ADD COLUMN ScanQtyOnlyWgh bit");
				}
				c.close();
				c=null;
				// PickupDoklad
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PickupDoklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN CenaCelkem real");
					db.execSQL("ALTER TABLE PickupDoklad ADD COLUMN Param text COLLATE UNICODE");
				}
				c.close();
				c=null;
			} // verze 44
			// upgrade na verzi 45
			if(oldVersion<45) {
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN ScanovatSerie bit");
				db.execSQL("ALTER TABLE ServerConfig ADD COLUMN ScanovatExspirace bit");
				// SkladSkladyPrijem_MenuMenu_SkladyPrijem
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='SkladSkladyPrijem_MenuMenu_SkladyPrijem'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE SkladSkladyPrijem_MenuMenu_SkladyPrijem ADD Column ScanovatPozici bit");
				}
				c.close();
				c=null;
				// SkladSkladyVydej_MenuMenu_SkladyVydej
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='SkladSkladyVydej_MenuMenu_SkladyVydej'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE SkladSkladyVydej_MenuMenu_SkladyVydej ADD Column ScanovatPozici bit");
				}
				c.close();
				c=null;
			} // verze 45
			// upgrade na verzi 46
			if(oldVersion<46) {
				// Menu
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Menu'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Menu ADD COLUMN ZaokrouhleniDPH_Typ int");
					db.execSQL("ALTER TABLE Menu ADD COLUMN ZaokrouhleniDPH_Zpusob int");
					db.execSQL("ALTER TABLE Menu ADD COLUMN ZaokrouhleniDPH_Rad int");
					db.execSQL("ALTER TABLE Menu ADD COLUMN SazbaDPHProZaokrouhleni_Prevazujici bit");
					db.execSQL("ALTER TABLE Menu ADD COLUMN SazbaDPHProZaokrouhleni_DruhSazby int");
					// Gives every existing Menu row fixed starting values for the five new
					// rounding columns, so none of them stays NULL. A Menu table with no rows is
					// unchanged.
					db.execSQL("UPDATE Menu SET ZaokrouhleniDPH_Typ=0, ZaokrouhleniDPH_Zpusob=0, ZaokrouhleniDPH_Rad=-2, SazbaDPHProZaokrouhleni_Prevazujici=1, SazbaDPHProZaokrouhleni_DruhSazby=2");
				}
				c.close();
				c=null;
			} // verze 46
			// upgrade na verzi 47
			if(oldVersion<47) {
				// TmpTrn
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='TmpTrn'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE TmpTrn ADD COLUMN Pozn text");
				}
				c.close();
				c=null;
			} // verze 47
			// upgrade na verzi 48
			if(oldVersion<48) {
				// VzorPolozkaDetail
				db.execSQL("CREATE TABLE VzorPolozkaDetail (ID text,Polozka text,ZasDetail text,Mnozstvi real)");
				// DokladPolozkaDetail
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='DokladPolozkaDetail'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE DokladPolozkaDetail ADD COLUMN VykryvaDetail text");
				}
				c.close();
				c=null;
				// VzorPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorPolozka ADD COLUMN Poradi int");
				}
				c.close();
				c=null;
				// Inventura
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Inventura'", null);
				if(c.moveToFirst()) {
					// The Inventura creation at the top of onUpgrade runs before this step, so
					// this lookup finds the table even if it was created only moments ago. That
					// adds Sklad and brings it level with the onCreate layout.
					db.execSQL("ALTER TABLE Inventura ADD COLUMN Sklad text");
				}
				c.close();
				c=null;
			} // verze 48
			// upgrade na verzi 49
			if(oldVersion<49) {
				// Historie
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Historie'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Historie ADD COLUMN KodMeny text");
				}
				c.close();
				c=null;
				// HistoriePolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='HistoriePolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE HistoriePolozka ADD COLUMN NadrazenaPolozka_ID text");
					db.execSQL("ALTER TABLE HistoriePolozka ADD COLUMN VazbaPocetCelek real");
					db.execSQL("ALTER TABLE HistoriePolozka ADD COLUMN VazbaPocetPrvek real");
					db.execSQL("ALTER TABLE HistoriePolozka ADD COLUMN VazbaIgnorovatPomer bit");
					db.execSQL("ALTER TABLE HistoriePolozka ADD COLUMN VazbaZobrazovatNaVystupu bit");
				}
				c.close();
				c=null;
			} // verze 49
			// upgrade na verzi 50
			if(oldVersion<50) {
				// Menu
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Menu'", null);
				if(c.moveToFirst()) {
					// Menu gets four columns here; Doklad, VzorKontrola and Historie each get only
					// DphStat_ID in the lookups that follow.
					db.execSQL("ALTER TABLE Menu ADD COLUMN DphStat_ID text");
					db.execSQL("ALTER TABLE Menu ADD COLUMN DphDruhSazby int");
					db.execSQL("ALTER TABLE Menu ADD COLUMN DphPovahaSazby_ID text");
					db.execSQL("ALTER TABLE Menu ADD COLUMN TypCeny int");
				}
				c.close();
				c=null;
				// Doklad
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Doklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Doklad ADD COLUMN DphStat_ID text");
				}
				c.close();
				c=null;
				// VzorKontrola
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorKontrola'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorKontrola ADD COLUMN DphStat_ID text");
				}
				c.close();
				c=null;
				// Historie
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Historie'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Historie ADD COLUMN DphStat_ID text");
				}
				c.close();
				c=null;
				// PolozkaCeniku
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='PolozkaCeniku'", null);
				if(c.moveToFirst()) {
					// These match the last three columns of the onCreate definition, so an
					// upgraded PolozkaCeniku ends with the same column list as a new one.
					db.execSQL("ALTER TABLE PolozkaCeniku ADD COLUMN VlastniSazbaDPH bit");
					db.execSQL("ALTER TABLE PolozkaCeniku ADD COLUMN DruhSazby int");
					db.execSQL("ALTER TABLE PolozkaCeniku ADD COLUMN PovahaSazby_ID text");
				}
				c.close();
				c=null;
				// ArtiklDPH
				db.execSQL("CREATE TABLE ArtiklDPH (ID text,Artikl_ID text,Stat_ID text,DruhSazbyVystup int,PovahaSazbyVystup_ID text)");
			} // verze 50
			// upgrade na verzi 51
			if(oldVersion<51) {
				// ArtiklIdentifikace
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='ArtiklIdentifikace'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE ArtiklIdentifikace ADD COLUMN NewOrEdited bit");
				}
				c.close();
				c=null;
				// DokladPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='DokladPolozka'", null);
				if(c.moveToFirst()) {
					// VazbaTypVazby goes onto DokladPolozka, HistoriePolozka, VzorPolozka and
					// VzorKontrolaPolozka in this one step, each behind its own lookup.
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN VazbaTypVazby int");
				}
				c.close();
				c=null;
				// HistoriePolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='HistoriePolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE HistoriePolozka ADD COLUMN VazbaTypVazby int");
				}
				c.close();
				c=null;
				// VzorPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorPolozka ADD COLUMN VazbaTypVazby int");
				}
				c.close();
				c=null;
				// VzorKontrolaPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorKontrolaPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorKontrolaPolozka ADD COLUMN VazbaTypVazby int");
				}
				c.close();
				c=null;
			} // verze 51
			// upgrade na verzi 52
			if(oldVersion<52) {
				// Artikl
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Artikl'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Artikl ADD COLUMN ExspiraceToleranceDny int");
				}
				c.close();
				c=null;
			} // verze 52
			// upgrade na verzi 53
			if(oldVersion<53) {
				// Vzor
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Vzor'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Vzor ADD COLUMN ExData text");
				}
				c.close();
				c=null;
			} // verze 53
			// upgrade na verzi 54
			if(oldVersion<54) {
				// DokladPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='DokladPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN VazbaPricitatCenu bit");
				}
				c.close();
				c=null;
				// HistoriePolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='HistoriePolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE HistoriePolozka ADD COLUMN VazbaPricitatCenu bit");
				}
				c.close();
				c=null;
				// VzorPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorPolozka ADD COLUMN VazbaPricitatCenu bit");
				}
				c.close();
				c=null;
				// VzorKontrolaPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorKontrolaPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorKontrolaPolozka ADD COLUMN VazbaPricitatCenu bit");
				}
				c.close();
				c=null;
			} // verze 54
			// upgrade na verzi 55
			if(oldVersion<55) {
				// Firma
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Firma'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Firma ADD COLUMN Poznamka text COLLATE UNICODE");
				}
				c.close();
				c=null;
				// Doklad
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Doklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Doklad ADD COLUMN VariabilniSymbol text");
				}
				c.close();
				c=null;
				// Historie
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Historie'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Historie ADD COLUMN VariabilniSymbol text");
				}
				c.close();
				c=null;
				// Vzor
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Vzor'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Vzor ADD COLUMN VariabilniSymbol text");
				}
				c.close();
				c=null;
				// VzorKontrola
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorKontrola'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorKontrola ADD COLUMN VariabilniSymbol text");
				}
				c.close();
				c=null;
				// DokladBalik
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='DokladBalik'", null);
				if(c.moveToFirst()) {
					// DokladBalik gets SSCC and XmlExData together; CiselnaRadaBaliku below gets
					// GenerovatSSCC and its own XmlExData.
					db.execSQL("ALTER TABLE DokladBalik ADD COLUMN SSCC text");
					db.execSQL("ALTER TABLE DokladBalik ADD COLUMN XmlExData text");
				}
				c.close();
				c=null;
				// CiselnaRadaBaliku
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='CiselnaRadaBaliku'", null);
				if(c.moveToFirst()) {
					// Adds XmlExData to CiselnaRadaBaliku when oldVersion is below 55. The step
					// for 61 checks the stored table definition so it does not add the same column
					// again.
					db.execSQL("ALTER TABLE CiselnaRadaBaliku ADD COLUMN GenerovatSSCC text");
					db.execSQL("ALTER TABLE CiselnaRadaBaliku ADD COLUMN XmlExData text");
				}
				c.close();
				c=null;
			} // verze 55
			// upgrade na verzi 56
			if(oldVersion<56) {
				// Menu
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Menu'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Menu ADD COLUMN XmlExData text");
				}
				c.close();
				c=null;
			} // verze 56
			// upgrade na verzi 57
			if(oldVersion<57) {
				// jen update verze
				db.execSQL("UPDATE SERVERCONFIG SET version = '1.86.0.0'");
			} // verze 57
			// upgrade na verzi 58
			if(oldVersion<58) {
				// Menu
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Menu'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Menu ADD COLUMN VyzadovatPodpis bit");
				}
				c.close();
				c=null;
				// tabulka Nabidka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Nabidka'", null);
				// Here the missing row is the trigger. With no Nabidka, the table is created; an
				// existing Nabidka is left alone, so no CREATE can fail on it.
				if(!c.moveToFirst()) {
					db.execSQL("CREATE TABLE Nabidka (ID text,DatumPlatnostOd datetime,DatumPlatnostDo datetime)");
				}
				c.close();
				c=null;
				// tabulka FirmaOsoba
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='FirmaOsoba'", null);
				// The same create-if-absent lookup. FirmaOsoba declares no key, so duplicate IDs
				// are accepted.
				if(!c.moveToFirst()) {
					db.execSQL("CREATE TABLE FirmaOsoba (ID text,Firma text,NewOrEdited bit,Deleted bit,Jmeno text,Prijmeni text,Nazev text,AdresaNazev text,AdresaUlice text,AdresaMisto text,AdresaPsc text,AdresaStatKod text,Tel1Cislo text,Email text,Funkce text,Poznamka text)");
				}
				c.close();
				c=null;
				// tabulka FirmaOsobaFunkce
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='FirmaOsobaFunkce'", null);
				if(!c.moveToFirst()) {
					db.execSQL("CREATE TABLE FirmaOsobaFunkce (ID text,Kod text,Nazev text)");
				}
				c.close();
				c=null;
				// DokladPriloha
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='DokladPriloha'", null);
				if(!c.moveToFirst()) {
					// Data is declared blob, so it has BLOB affinity and stored bytes are kept as
					// given.
					db.execSQL("CREATE TABLE DokladPriloha (ID text,Doklad text,Typ int,Popis text,Data blob)");
				}
				c.close();
				c=null;
				// jen update verze
				db.execSQL("UPDATE SERVERCONFIG SET version = '1.87.0.0'");
			} // verze 58
			// upgrade na verzi 59
			if(oldVersion<59) {
				// Menu
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Menu'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Menu ADD COLUMN Zaokrouhleni_ID text");
					db.execSQL("ALTER TABLE Menu ADD COLUMN ZaokrouhleniDPH_ID text");
				}
				c.close();
				c=null;
				// tabulka IntervalZaokrouhleni
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='IntervalZaokrouhleni'", null);
				// Created only when absent, like the tables in step 58. By affinity, Zacatek and
				// Nasobek are REAL and Typ, Zpusob, Rad and VycetCifer are INTEGER.
				if(!c.moveToFirst()) {
					db.execSQL(
						"CREATE TABLE IntervalZaokrouhleni (" +
						"Zaokrouhleni_ID text," +
						"Zacatek real," +
						"Typ int," +
						"Zpusob int," +
						"Rad int," +
						"VycetCifer int," +
						"Nasobek real" +
						")");
				}
				c.close();
				c=null;
			} // verze 59
			// upgrade na verzi 61
			if(oldVersion<61) {
				// CiselnaRadaBaliku
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='CiselnaRadaBaliku' AND sql NOT LIKE '%XmlExData%'", null);
				// The threshold after 59 is 61, so databases stored at 59 or 60 both enter here.
				// The extra condition searches the CREATE text that sqlite_master keeps for the
				// table, which ADD COLUMN rewrites to include the new column. Example: oldVersion
				// 50 runs step 55, which adds XmlExData, so the stored text names the column, no
				// row comes back and this ALTER is skipped. A CiselnaRadaBaliku whose text lacks
				// it matches and gets the column. LIKE ignores ASCII case here.
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE CiselnaRadaBaliku ADD COLUMN XmlExData text");
				}
				c.close();
				c=null;
				// Doklad
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Doklad'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Doklad ADD COLUMN TextOknoBaleni text");
				}
				c.close();
				c=null;
				// Vzor
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Vzor'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Vzor ADD COLUMN TextOknoBaleni text");
				}
				c.close();
				c=null;
				// Artikl
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Artikl'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Artikl ADD COLUMN AltNazev text");
				}
				c.close();
				c=null;
				// Firma
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Firma'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Firma ADD COLUMN PosledniAktivita text");
				}
				c.close();
				c=null;
				// jen update verze
				db.execSQL("UPDATE SERVERCONFIG SET version = '1.90.0.0'");
			} // verze 61
			// Steps 62 to 64 follow the same lookup-then-alter pattern. A further step goes after
			// the one for 64, with the next threshold, so the ascending order that older databases
			// depend on holds.
			if(oldVersion<62) {
				// TmpTrn
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='TmpTrn'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE TmpTrn ADD COLUMN Sleva text");
				}
				c.close();
				c=null;
			} // verze 62
			if(oldVersion<63) {
				// DokladPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='DokladPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN Value10 text");
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN Value17 text");
				}
				c.close();
				c=null;
				// Vzor
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='Vzor'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE Vzor ADD COLUMN SpecialniRezim bit");
				}
				c.close();
				c=null;
			} // verze 63
			if(oldVersion<64) {
				// DokladPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='DokladPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE DokladPolozka ADD COLUMN ZarukaVzor text");
				}
				c.close();
				c=null;
				// VzorPolozka
				c=db.rawQuery("SELECT * FROM sqlite_master WHERE type='table' AND name='VzorPolozka'", null);
				if(c.moveToFirst()) {
					db.execSQL("ALTER TABLE VzorPolozka ADD COLUMN ZarukaSpecialniRezim bit");
				}
				c.close();
				c=null;
			} // verze 64
		} catch(Exception e) {
			// chyba pri upgradu ukonci dalsi upgrade a predava vyjimku dal
			throw e;
		} finally {
			// Closes a cursor left open when a statement between a rawQuery and its close threw.
			// After a normal run, c is already null. The inner catch stops a failing close from
			// replacing the exception being rethrown.
			try { if(c!=null && !c.isClosed()) c.close(); } catch(Exception e) {};
		}
	}

}
