/*
 * Keeps the Application singleton and a large set of static settings that the rest of the app
 * reads, plus helpers for document numbers, deleting documents, barcode checks, warehouse-position
 * lists and display labels. init clears the settings through reset and reads shared preferences.
 * It then copies the user and, only for a valid user, loads the ServerConfig row and its XmlExData
 * values. Next it probes which tables exist and hold rows, and fills the mapSkPos cache either
 * synchronously or through TaskInit. Most members are static and read instance, so onCreate must
 * have run before they are used. Settings reflect the most recent init.
 */
package cz.zenrario.mobiles5;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

public class CoApp extends Application
{
	public static final int SSCC_LEN = 18;

	public static final String DEFAULT_NAME = " - - ";
	
	/**
	 * Set once in onCreate. Static helpers below use it for the package manager, string resources
	 * and default shared preferences, so they fail with a null dereference if called before the
	 * Application is created.
	 */
	public static CoApp instance;

	@Override
	public void onCreate() {
		super.onCreate();

		instance = this;
	}

	private static final int DEMO_VERSION = 1;
	/**
	 * Reads this app's own versionCode from the package manager and delegates to the int overload;
	 * it throws NameNotFoundException if the package lookup fails.
	 */
	public static boolean isDemoVersion() throws PackageManager.NameNotFoundException {
		PackageInfo pi = instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0);
		return isDemoVersion(pi.versionCode);
	}	
	public static boolean isDemoVersion(int versionCode) {
		// True only for an exact match with DEMO_VERSION, so any other code, higher or lower,
		// counts as not demo.
		return versionCode == DEMO_VERSION;
	}	
	
	/**
	 * Neither this flag nor TESTMODE is set by init; reset clears only SERVICEMODE, and TESTMODE
	 * is left untouched by reset.
	 */
	public static boolean SERVICEMODE = false;
	public static boolean TESTMODE = false;

    public static boolean prnLabelNote = true; //not in ServerConfig
	
	/**
	 * The fields from here to mapSkPos are cleared by reset and refilled by init from ServerConfig
	 * columns or XmlExData values; colors, hhcNo, user and the decimal-place counts are outside
	 * that reset.
	 */
	public static String version = "";
	public static String systemoveHeslo = "";
	public static OFirma dodavatelAddr = new OFirma();
	public static OCenik vychoziCenik = new OCenik();
	public static OCenik minimalniCenik = new OCenik();
	public static boolean cenikFirmyOmezujeArtikly = false;
	public static boolean zobrazovatCeny = false;
	public static boolean zobrazovatNakupniCeny = false;
	public static OStredisko stredisko = new OStredisko();
	public static OCinnost cinnost = new OCinnost();
	public static OZakazka zakazka = new OZakazka();
	public static int logLevel = 0;
	public static boolean vyzadovatLoginSHeslem = false;
	public static boolean moznostMenitDatumy = false;
	
	public static boolean zavozNeprebiratSklad = false;
	public static boolean zavozPrebiratDPH = false;
	public static boolean zavozDrzetCenyObj = false;
	public static boolean zavozPotvrzeniMnozstvi = false;
	public static boolean zavozUpozornitMnozstviNad = false;
	public static boolean zavozVykrytJenDoVyseObj = false;
	public static boolean zavozVykryvatSluzby = false;
	public static boolean zavozVykrytPresne = false;
	public static boolean zavozZavritPoVykryti = false;
	public static boolean expediceVykrytPresne = false;
	public static boolean expediceZavritPoVykryti = false;

	public static boolean expBalTisknoutBaliky = false;
	public static boolean expBalTisknoutObsah = false;
	public static boolean kontrolaDetaily = false;
	public static boolean kontrolaJenDoVyseDokl = false;
	public static boolean kontrolaVykrytPresne = false;

	public static boolean etiketyVSzObj = false;
	public static boolean prenasetVzdyCelouDB = false;
	public static boolean pouzivatKompresiDat = false;
	public static boolean povolenaHistorie = false;
	public static boolean kontrolovatZamekVykryvani = false;
	public static boolean zakazatZmenuAdresy = false;
	public static boolean zakazatZmenuCen = false;
	public static boolean proZahraniciTypCenyPouzeZaklad = false;
	
	public static double vychoziStavPokladny = 0d;
	public static String vychoziKodMeny = "";
	public static String banka_Nazev = "";
	public static String banka_Ucet = "";
	public static String banka_IBAN = "";
	public static String banka_SWIFT = "";
	
	public static EAN ean = new EAN();
	public static boolean zadavatProduktyPouzeScannerem = false;	
	public static boolean zadavatMnozstviPouzeScannerem = false;	
	public static boolean scanovatBezPotvrzovani = false;	
	public static boolean scanovatSerie = false;	
	public static boolean scanovatExspirace = false;	
	public static String scanOKcarovyKod = "";	//specialni carovy kod, kterym se provadi OK akce
	public static boolean scanOKzArtiklu = false;	//OK akce i carovym kodem artiklu
	public static boolean scanNovaPolozka = false;
	public static boolean useKBScanner = true; //hw tlačítka
	public static boolean evidovatSkladPozice = false;
	public static boolean evidovatVyrobniCisla = false;
	public static boolean povolitAltMJ = false;
	public static boolean povolitAltKody = false;
	
	public static int prnForm = 0;
	public static int prnJazyk = 0;
	public static String prnDocNote = "";
	public static boolean prnPopisCanGrow = false;
	public static String SSCCradaID = "";
	/**
	 * Changed only through updateDecPlaces, which always sets qtyDecPlaces and priceDecPlaces
	 * together; reset does not touch either one.
	 */
	public static int qtyDecPlaces = 2;
	public static int priceDecPlaces = 2;
	public static boolean povolitInvSkladem = false;
	public static boolean povolitVratky = false;
	public static boolean autoUpload = false;
	public static boolean autoShowImg = false;
	public static boolean uploadOnSave = false;
	
	public static String EETUrl = "";
	public static OEETProdejniMisto EETProdMisto = new OEETProdejniMisto();
	public static boolean podpolozkyPotvrzovatMnozstvi = false;		//ServerConfig->KontrolovatSadyKomplety
	public static boolean predvyplnovatOcekMnozstvi = false;			//ServerConfig->XmlExData->PredvyplnovatOcekMnozstvi
	
	public static String typAktivityNavstevID = "";		//ServerConfig->TypAktivityNavstevID
	public static String obchodniZastupceID = "";		//ServerConfig->ObchodniZastupceID
	/**
	 * Ten entries, filled by reset with fixed defaults and partly overridden from the VahyKorekce
	 * list in XmlExData.
	 */
	public static double[] arrWghKorekce = new double[10];
	public static String labelArtiklForm = "";
	public static int labelArtiklFormCnt = 0;
	
	public static List<String> arrMenyCeniku = new ArrayList<>();
	public static boolean existujiSadyKomplety = true;
	public static boolean existujiCeniky = true;
	public static boolean existujiHladiny = true;
	public static boolean existujiInventury = false;
	public static boolean enableOnLineUpload = false;
	public static boolean enableDostupneFilter = false;
	/**
	 * Both rounding values stay at these defaults unless XmlExData supplies both keys and both
	 * parse as integers.
	 */
	public static int podpolozkyZaokrouhleni_Zpusob = -1;
	public static int podpolozkyZaokrouhleni_Rad = -2;
	public static boolean podpolozkyMenitMnozstvi = false;
	public static boolean pickSortDoc = false;
	public static int kontrolovatExspirace = 0;
	public static String exDataColumnCaptionVzor = "";
	public static int exDataDocPodpisWidth = 640, exDataDocPodpisHeight = 320;
	/**
	 * Keys are lower-cased warehouse codes. Each list starts with a placeholder position whose kod
	 * is DEFAULT_NAME, followed by that warehouse's positions in Kod order.
	 */
	private static HashMap<String, ArrayList<OSkladovaPozice>> mapSkPos = new HashMap<String, ArrayList<OSkladovaPozice>>();
	
	static {
		// Runs at class load after the fields declared above it, because Java runs static
		// initializers in textual order; reset dereferences dodavatelAddr, ean, arrMenyCeniku,
		// mapSkPos and the other objects, so this block must stay below their declarations.
		reset();
	}
	/**
	 * Picks precision from the menu's nazev suffix: a name ending in "_4" gives 4 decimal places,
	 * "_3" gives 3, and anything else gives 2. A null menu leaves both counts as they were.
	 */
	public static void updateDecPlaces(OMenu mnu) {
		if(mnu != null) {
			if(mnu.nazev.endsWith("_4")) priceDecPlaces = qtyDecPlaces = 4;
			else if(mnu.nazev.endsWith("_3")) priceDecPlaces = qtyDecPlaces = 3;
			else priceDecPlaces = qtyDecPlaces = 2;
		}
	}
	/**
	 * Puts every ServerConfig-derived setting back to its default so nothing from a previous user
	 * or database survives into the next init. It also empties the currency list and the
	 * warehouse-position cache. It does not touch user, hhcNo, the colors, TESTMODE or the
	 * decimal-place counts.
	 */
	private static void reset() {
		SERVICEMODE = false;
		
		version = "";
		systemoveHeslo = "";
		dodavatelAddr.reset();
		vychoziCenik.reset();
		minimalniCenik.reset();
		cenikFirmyOmezujeArtikly = zobrazovatCeny = zobrazovatNakupniCeny = false;
		stredisko.reset();
		cinnost.reset();
		zakazka.reset();
		logLevel = 0;
		vyzadovatLoginSHeslem = false;
		moznostMenitDatumy = false;
		
		zavozNeprebiratSklad = false;
		zavozPrebiratDPH = false; 
		zavozDrzetCenyObj = false;
		zavozPotvrzeniMnozstvi = false;
		zavozUpozornitMnozstviNad = false;
		zavozVykrytJenDoVyseObj = false;
		zavozVykryvatSluzby = false;
		zavozVykrytPresne = false;
		zavozZavritPoVykryti = false;
		expediceVykrytPresne = false;
		expediceZavritPoVykryti = false;

		expBalTisknoutBaliky = expBalTisknoutObsah = false;
		kontrolaDetaily = kontrolaJenDoVyseDokl = kontrolaVykrytPresne = false;
		
		etiketyVSzObj = false;
		prnLabelNote = true;
		prenasetVzdyCelouDB = false;
		pouzivatKompresiDat = false;
		povolenaHistorie = false;
		kontrolovatZamekVykryvani = false;
		zakazatZmenuAdresy = false;
		zakazatZmenuCen = false;
		proZahraniciTypCenyPouzeZaklad = false;
		
		vychoziStavPokladny = 0d;
		vychoziKodMeny = "";
		banka_Nazev = banka_Ucet = banka_IBAN = banka_SWIFT = "";
		
		ean.reset();
		zadavatProduktyPouzeScannerem = false;
		zadavatMnozstviPouzeScannerem = false;		
		scanovatBezPotvrzovani = false;
		scanovatSerie = false;
		scanovatExspirace = false;
		scanOKcarovyKod = "";
		scanOKzArtiklu = false;
		scanNovaPolozka = false;
		useKBScanner = true;
		evidovatSkladPozice = false;
		evidovatVyrobniCisla = false;
		povolitAltMJ = false;
		povolitAltKody = false;

		prnForm = 0;
		prnJazyk = 0;
		prnDocNote = "";
		prnPopisCanGrow = false;
		SSCCradaID = ""; 
		povolitInvSkladem = false;		
		povolitVratky = false;
		autoUpload = false;
		autoShowImg = false;
		
		EETUrl = "";
		EETProdMisto.reset();
		
		podpolozkyPotvrzovatMnozstvi = false;
		predvyplnovatOcekMnozstvi = false;
		
		typAktivityNavstevID = "";
		obchodniZastupceID = "";
		
		// Fills all ten slots with the fixed defaults; index 9 falls through to the default branch
		// and gets 0.1.
		for(int i=0;i<arrWghKorekce.length;i++)
			switch(i) {
			case 0: arrWghKorekce[i] = -0.7; break;
			case 1: arrWghKorekce[i] = -0.5; break;
			case 2: arrWghKorekce[i] = 0.5; break;
			case 3: arrWghKorekce[i] = 0.7; break;
			case 4: arrWghKorekce[i] = -5d; break;
			case 5: arrWghKorekce[i] = -1d; break;
			case 6: arrWghKorekce[i] = 1d; break;
			case 7: arrWghKorekce[i] = 5d; break;
			case 8: arrWghKorekce[i] = -0.1; break;
			default: arrWghKorekce[i] = 0.1; break;
		}
		labelArtiklForm = "";
		labelArtiklFormCnt = 0;
		
		arrMenyCeniku.clear();
		existujiSadyKomplety = true;
		existujiCeniky = true;
		existujiHladiny = true;
		existujiInventury = false;
		enableOnLineUpload = false;
		uploadOnSave = false;
		enableDostupneFilter = false;
		podpolozkyZaokrouhleni_Zpusob = -1;
		podpolozkyZaokrouhleni_Rad = -2;
		podpolozkyMenitMnozstvi = false;
		pickSortDoc = false;
		kontrolovatExspirace = 0;
		exDataColumnCaptionVzor = "";
		exDataDocPodpisWidth = 640;
		exDataDocPodpisHeight = 320;
		
		mapSkPos.clear();
	}
	/**
	 * Writes the preference only when the value actually changes, under the same "doc_uplOnSave"
	 * key that init reads back. commit is synchronous, so the value is on disk when this returns.
	 */
	public static void setUploadOnSave(boolean value) {
		if(uploadOnSave != value) {
			uploadOnSave = value;
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
			prefs.edit()
				.putBoolean("doc_uplOnSave", uploadOnSave)
				.commit();
		}
	}
	
	public static OUzivatel user = new OUzivatel();
	public static String hhcNo = "";
	/**
	 * Defaults used until init replaces them with the color_mark, color_over and color_done
	 * preferences; reset does not restore these.
	 */
	public static int colorMark = Color.rgb(192,  0,   0);
	public static int colorOver = Color.rgb(255, 255,  0);
	public static int colorDone = Color.rgb(0,   192,  0);
	public static int colorApp = Color.rgb(70, 130, 180);
	
	/**
	 * Order matters here. reset runs first so that an invalid user leaves every ServerConfig
	 * setting at its default. Preferences and colors are still read before the early return. After
	 * ServerConfig, the table probes and the position cache are built. Exceptions from the queries
	 * propagate to the caller after the finally block closes any open cursor.
	 */
	public static void init(Context context, OUzivatel usr) throws Exception {
		reset();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(instance);
		hhcNo = prefs.getString("comm_hhcNo", "");
		// reset has just set uploadOnSave to false, so a device without the stored preference
		// keeps false.
		uploadOnSave = prefs.getBoolean("doc_uplOnSave", uploadOnSave);

        colorMark = prefs.getInt("color_mark", colorMark);
        colorOver = prefs.getInt("color_over", colorOver);
        colorDone = prefs.getInt("color_done", colorDone);
		
		user.copyFrom(usr);
		// Stops before any database access, so for an invalid user only the preference-backed
		// values and the reset defaults apply.
		if(!user.isValid()) return;
		
		Cursor c = null;
		try {
			c = DBase.db.rawQuery("SELECT * FROM ServerConfig", null);
			// ServerConfig is treated as a single row; only the first row is read, and an empty
			// table leaves all settings at their reset values.
			if(c.moveToFirst()) {
				version = DBase.getString(c, "Version");
				
				// The stored value is passed through GM.decrypt3DES before being kept;
				// isScannedSysPwd compares scanned barcodes against this result.
				systemoveHeslo = GM.decrypt3DES(DBase.getString(c, "SystemoveHeslo"));
				
				dodavatelAddr.load(DBase.getString(c, "Vendor"));
				
	    		vychoziCenik.load(DBase.getString(c, "VychoziCenik"));
	    		minimalniCenik.load(DBase.getString(c, "MinimalniCenik"));
	    		cenikFirmyOmezujeArtikly = DBase.getBool(c, "CenikFirmyOmezujeArtikly");
				zobrazovatCeny = DBase.getBool(c, "ZobrazovatCeny");
				zobrazovatNakupniCeny = DBase.getBool(c, "ZobrazovatNakupniCeny");
				
				stredisko.load(DBase.getString(c, "Stredisko"));
				cinnost.load(DBase.getString(c, "Cinnost"));
				zakazka.load(DBase.getString(c, "Zakazka"));
				logLevel = DBase.getInt(c, "LogLevel");
				vyzadovatLoginSHeslem = DBase.getBool(c, "VyzadovatHeslo");
				moznostMenitDatumy = DBase.getBool(c, "MoznostMenitDatumy");
				
				zavozDrzetCenyObj = DBase.getBool(c, "Zavoz_DrzetCenyObj");				
				zavozPotvrzeniMnozstvi = DBase.getBool(c, "Zavoz_PotvrzeniMnozstvi");
				zavozUpozornitMnozstviNad = DBase.getBool(c, "Zavoz_UpozornitMnozstviNad");
				zavozVykrytJenDoVyseObj = DBase.getBool(c, "Zavoz_VykrytJenDoVyseObj");
				zavozVykryvatSluzby = DBase.getBool(c, "Zavoz_VykryvatSluzby");
				zavozVykrytPresne = DBase.getBool(c, "Zavoz_VykrytPresne");
				zavozZavritPoVykryti = DBase.getBool(c, "Zavoz_ZavritPoVykryti");
				
				expediceVykrytPresne = DBase.getBool(c, "Expedice_VykrytPresne");
				expediceZavritPoVykryti = DBase.getBool(c, "Expedice_ZavritPoVykryti");	
				
				expBalTisknoutBaliky = DBase.getBool(c, "ExpBalTisknoutBaliky");
				expBalTisknoutObsah = DBase.getBool(c, "ExpBalTisknoutObsah");
				kontrolaDetaily = DBase.getBool(c, "KontrolaDokladuDetaily");
				kontrolaVykrytPresne = DBase.getBool(c, "Kontrola_VykrytPresne");
				
				etiketyVSzObj = DBase.getBool(c, "EtiketyVSzObj");
				
				prenasetVzdyCelouDB = DBase.getBool(c, "PrenasetVzdyCelouDB");
				pouzivatKompresiDat = DBase.getBool(c, "PouzivatKompresiDat");				
				povolenaHistorie = DBase.getBool(c, "PovolenaHistorie");				
				kontrolovatZamekVykryvani = DBase.getBool(c, "KontrolovatZamekVykryvani");
				
				zakazatZmenuAdresy = DBase.getBool(c, "ZakazatZmenuAdresy");
				zakazatZmenuCen = DBase.getBool(c, "ZakazatZmenuCen");
				proZahraniciTypCenyPouzeZaklad = DBase.getBool(c, "ProZahraniciTypCenyPouzeZaklad");
				
				vychoziStavPokladny = DBase.getDouble(c, "VychoziStavPokladny");
				vychoziKodMeny = DBase.getString(c, "VychoziKodMeny");
				banka_Nazev = DBase.getString(c, "Banka_Nazev");
				banka_Ucet = DBase.getString(c, "Banka_Ucet");
				// These two columns are read only when the cursor reports them, so a ServerConfig
				// table without them keeps the empty values set by reset.
				if(c.getColumnIndex("Banka_IBAN") >= 0)
					banka_IBAN = DBase.getString(c, "Banka_IBAN");
				if(c.getColumnIndex("Banka_SWIFT") >= 0)
					banka_SWIFT = DBase.getString(c, "Banka_SWIFT");
				
				// The EAN settings are reset again before filling, so prefixes from an earlier
				// load are not appended twice to arrEANpfx.
				ean.reset();
				ean.useEANwgh = DBase.getBool(c, "VahoveKody");
				// Prefixes are loaded only when VahoveKody is on. The code ranges and the decimal
				// count below are read either way.
				if(ean.useEANwgh) {
					ArrayList<String> arrPfx = new ArrayList<String>();
					GM.splitToList(";", DBase.getString(c, "VahoveKody_Prefix"), arrPfx);
					for(int i=0; i<arrPfx.size(); i++) ean.arrEANpfx.add(arrPfx.get(i));
				}
				ean.bcFrom = DBase.getInt(c, "VahoveKody_KodOd");
				ean.bcTo = DBase.getInt(c, "VahoveKody_KodDo");
				ean.wghFrom = DBase.getInt(c, "VahoveKody_HmotnostOd");
				ean.wghTo = DBase.getInt(c, "VahoveKody_HmotnostDo");
				ean.wghDecimal = DBase.getInt(c, "VahoveKody_PocetDesMist");
				
				zadavatProduktyPouzeScannerem = DBase.getBool(c, "ZadavatProduktyPouzeScannerem");
				zadavatMnozstviPouzeScannerem = DBase.getBool(c, "ZadavatMnozstviPouzeScannerem");
				scanovatBezPotvrzovani = DBase.getBool(c, "ScanovatBezPotvrzovani");
				scanovatSerie = DBase.getBool(c, "ScanovatSerie");
				scanovatExspirace = DBase.getBool(c, "ScanovatExspirace");
				evidovatSkladPozice = DBase.getBool(c, "EvidovatSkladPozice");
				evidovatVyrobniCisla = DBase.getBool(c, "EvidovatVyrobniCisla");
				povolitAltMJ = DBase.getBool(c, "PovolitAltMJ");
				povolitAltKody = DBase.getBool(c, "PovolitAltKody");
				
				prnForm = DBase.getInt(c, "PrnForm");
				prnJazyk = DBase.getInt(c, "PrnJazyk");
				prnDocNote = DBase.getString(c, "PrnProhlaseniNaDokladech");
				prnPopisCanGrow = DBase.getBool(c, "PrnPopisCanGrow");
				SSCCradaID = DBase.getString(c, "SSCCradaID");
				povolitInvSkladem = DBase.getBool(c, "PovolitInvSkladem");
				povolitVratky = DBase.getBool(c, "PovolitVratky");
				autoUpload = DBase.getBool(c, "AutoUpload");
				autoShowImg = DBase.getBool(c, "AutoZobrazovatObrazky");
				EETUrl = DBase.getString(c, "EETUrl");
				
				//ServerConfig->KontrolovatSadyKomplety
				podpolozkyPotvrzovatMnozstvi = DBase.getBool(c, "KontrolovatSadyKomplety");
				
				//guid typu aktivity a zastupce
				typAktivityNavstevID = DBase.getString(c, "TypAktivityNavstevID");
				obchodniZastupceID = DBase.getString(c, "ObchodniZastupceID");
				
				//extended data - xml
				StringBuilder exData = new StringBuilder(DBase.getString(c, "XmlExData"));
				// Inverted test: the note stays on for a missing or empty value and for anything
				// except "0", in any letter case.
				prnLabelNote = !GM.getXmlValue(exData, "PrintLblNote").equalsIgnoreCase("0"); //vychozi true
				
				ArrayList<String> arr = new ArrayList<String>();
				GM.splitToList(";", GM.getXmlValue(exData, "VahyKorekce"), arr);
				// Overrides at most arrWghKorekce.length entries in list order. A value that
				// parses to 0.0 or throws keeps the default; for example "0;-0.4" keeps slot 0 at
				// -0.7 and sets slot 1 to -0.4.
				for(int i=0; i<arr.size() && i<arrWghKorekce.length; i++) {
					try {
						double value = GM.parseQty(arr.get(i));
						if(value != 0.0) arrWghKorekce[i] = value;
					} catch (Exception ignore) {
					}
				}
				labelArtiklForm = GM.getXmlValue(exData, "StitekArtikl");
				// A missing or non-numeric count leaves the reset value 0, which the clamp below
				// raises to 1.
				try { labelArtiklFormCnt = Integer.parseInt(GM.getXmlValue(exData, "StitekArtiklCnt")); } catch (Exception ignore) { }
				// Keeps the count within 1..20; for example 0 becomes 1 and 35 becomes 20.
				if(labelArtiklFormCnt < 1) labelArtiklFormCnt = 1;
				else if(labelArtiklFormCnt > 20) labelArtiklFormCnt = 20;
				
				// From here on, boolean XML flags are true only when the value is exactly "1",
				// ignoring case; missing or any other text gives false.
				enableDostupneFilter = GM.getXmlValue(exData, "DostupneFiltr").equalsIgnoreCase("1");
				
				// One try covers the rest of the extended settings. A numeric value that does not
				// parse keeps its reset default, and the later settings are still read.
				try {
					String PodpolozkyZaokrouhleniZpusob = GM.getXmlValue(exData, "PodpolozkyZaokrouhleniZpusob");
					String PodpolozkyZaokrouhleniRad = GM.getXmlValue(exData, "PodpolozkyZaokrouhleniRad");
					// Both keys must be non-empty. If the first parses and the second throws,
					// Zpusob is already changed while Rad keeps its default.
					if(!TextUtils.isEmpty(PodpolozkyZaokrouhleniZpusob) && !TextUtils.isEmpty(PodpolozkyZaokrouhleniRad)) {
						try {
							podpolozkyZaokrouhleni_Zpusob = Integer.parseInt(PodpolozkyZaokrouhleniZpusob);
							podpolozkyZaokrouhleni_Rad = Integer.parseInt(PodpolozkyZaokrouhleniRad);
						} catch (Exception ignore) { }
					}
					podpolozkyMenitMnozstvi = GM.getXmlValue(exData, "PodpolozkyMenitMnozstvi").equalsIgnoreCase("1");
					predvyplnovatOcekMnozstvi = GM.getXmlValue(exData, "PredvyplnovatOcekMnozstvi").equalsIgnoreCase("1");
					
					zavozNeprebiratSklad = GM.getXmlValue(exData, "ZavozNeprebiratSklad").equalsIgnoreCase("1");
					zavozPrebiratDPH = GM.getXmlValue(exData, "ZavozPrebiratDPH").equalsIgnoreCase("1");	
					
					scanOKcarovyKod = GM.getXmlValue(exData, "ScanOKCarovyKod");
					scanOKzArtiklu = GM.getXmlValue(exData, "ScanOKzArtiklu").equalsIgnoreCase("1");
					scanNovaPolozka = GM.getXmlValue(exData, "ScanNovaPolozka").equalsIgnoreCase("1");
					
					pickSortDoc = GM.getXmlValue(exData, "PickSortDoc").equalsIgnoreCase("1");

					boolean zakaz_editace = GM.getXmlValue(exData, "ZakazEditaceProdejky").equalsIgnoreCase("1");
					// These three values are stored in the default preferences of the passed
					// context rather than in static fields, so other screens read them from there.
					PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putBoolean("zakaz_editace_prodejky", zakaz_editace)
						.commit();
					
					boolean guiRespectColorsOnActivites = GM.getXmlValue(exData, "BarvySloupcuAktivitDleNastaveni").equalsIgnoreCase("1");
					PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putBoolean("respect_column_colors_on_activites", guiRespectColorsOnActivites)
						.commit();

					// Falls back to 20 when the value is missing or not an integer, and that
					// fallback is written to preferences as well.
					int guiMaxPocetZobrazenychAktivit = 20;
					try { guiMaxPocetZobrazenychAktivit = Integer.parseInt(GM.getXmlValue(exData, "MaxPocetZobrazenychAktivit")); } catch (Exception ignore) { }
					PreferenceManager.getDefaultSharedPreferences(context).edit()
						.putInt("max_pocet_zobrazenych_aktivit", guiMaxPocetZobrazenychAktivit)
						.commit();
					
					String KontrolaExspiraci = GM.getXmlValue(exData, "KontrolaExspiraci");
					if(!TextUtils.isEmpty(KontrolaExspiraci)) 
						try { kontrolovatExspirace = Integer.parseInt(KontrolaExspiraci); } catch (Exception ignore) { }
					
					String DocPodpisWidth = GM.getXmlValue(exData, "DocPodpisWidth");
					if(!TextUtils.isEmpty(DocPodpisWidth)) 
						try { exDataDocPodpisWidth = Integer.parseInt(DocPodpisWidth); } catch (Exception ignore) { }
					// Clamps the width to 100..2000 whether or not a value was given; for example
					// 50 becomes 100 and 2500 becomes 2000.
					exDataDocPodpisWidth = Math.max(100, Math.min(2000, exDataDocPodpisWidth));
					
					String DocPodpisHeight = GM.getXmlValue(exData, "DocPodpisHeight");
					if(!TextUtils.isEmpty(DocPodpisHeight)) 
						try { exDataDocPodpisHeight = Integer.parseInt(DocPodpisHeight); } catch (Exception ignore) { }
					// Height uses the narrower range 100..1000, so 1200 becomes 1000.
					exDataDocPodpisHeight = Math.max(100, Math.min(1000, exDataDocPodpisHeight));
					
					String vzor = GM.getXmlValue(exData, "Vzor");
					if(!TextUtils.isEmpty(vzor)) {
						// Takes the text between the first "<" and the first ">" as a column name;
						// for "<Abc>..." colName is "Abc". The i1+1 < i2 test skips "<>" and a ">"
						// that comes before "<".
						int i1 = vzor.indexOf("<");
						int i2 = vzor.indexOf(">");
						if(i1 >= 0 && i1+1 < i2) {
							String colName = vzor.substring(i1+1, i2);
							// Looks colName up inside vzor itself and falls back to the bare
							// column name when the lookup yields nothing.
							exDataColumnCaptionVzor = GM.getXmlValue(vzor, colName);
							if(TextUtils.isEmpty(exDataColumnCaptionVzor))
								exDataColumnCaptionVzor = colName;
						}
					}
					
					ean.useCompoundBC = GM.getXmlValue(exData, "SlozenyKod").equalsIgnoreCase("1");
					
					String SlozenyKodDelka = GM.getXmlValue(exData, "SlozenyKodDelka");
					if(!TextUtils.isEmpty(SlozenyKodDelka))
						try { ean.useCompoundBC_Len = Integer.parseInt(SlozenyKodDelka); } catch (Exception ignore) { }
					
					ean.useCompoundBC_GS = GM.getXmlValue(exData, "SlozenyKod_GS").equalsIgnoreCase("1");
					ean.useCompoundBC_Part = GM.getXmlValue(exData, "SlozenyKod_Cast").equalsIgnoreCase("1");
					ean.useCompoundBC_PartTagOpen = GM.getXmlValue(exData, "SlozenyKod_CastOd", true);
					ean.useCompoundBC_PartTagClose = GM.getXmlValue(exData, "SlozenyKod_CastDo", true);
				} catch (Exception ignore) { }
			}
			// The ServerConfig cursor is closed here because c is reused for the next queries; the
			// finally block only covers the last one.
			c.close();

			//EETProdejniMisto
			if(DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='EETProdejniMisto'") > 0) {
				c = DBase.db.rawQuery("SELECT * FROM EETProdejniMisto", null);
				if(c.moveToFirst()) 
					EETProdMisto.load(c);
				c.close();
			}
			
			//meny ceniku
			if(DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='Cenik'") > 0) {
				try {
					String sql = "SELECT DISTINCT KodMeny FROM Cenik";
					c = DBase.db.rawQuery(sql, null);
					// DISTINCT gives each currency code once; an empty Cenik table gives
					// isAfterLast at once and adds nothing. A failure here is swallowed and leaves
					// the list partly filled.
					c.moveToFirst();
					while(!c.isAfterLast()) {
						arrMenyCeniku.add(DBase.getString(c, 0));
						c.moveToNext();
					}
					c.close();
				} catch (Exception ignore) { }
			}
			
			//sady komplet
			if(DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='Artikl'") > 0) {
				// Counts rows whose TypArtiklu is 3 or 2; the flag is true when at least one
				// exists, and false when the table is missing.
				String sql = String.format("SELECT COUNT(*) FROM Artikl WHERE (TypArtiklu=%d OR TypArtiklu=%d)", 3, 2);
				existujiSadyKomplety = DBase.getSqlCount(sql) > 0;
			} else existujiSadyKomplety = false;
			
			//ceniky
			if(DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='PolozkaCeniku'") > 0) {
				existujiCeniky = DBase.getSqlCount("SELECT COUNT(*) FROM PolozkaCeniku") > 0;
			} else existujiCeniky = false;
			
			//hladiny ceniku
			if(existujiCeniky) {
				if(DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='PolozkaCenikuHladina'") > 0) {
					existujiHladiny = DBase.getSqlCount("SELECT COUNT(*) FROM PolozkaCenikuHladina") > 0;
				} else existujiHladiny = false;
			} else existujiHladiny = false;

			//inventury
			if(DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='Inventura'") > 0) {
				existujiInventury = DBase.getSqlCount("SELECT COUNT(*) FROM Inventura") > 0;
			} else existujiInventury = false;			

			//on-line upload
			if(DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='Menu'") > 0) {
				String sql = String.format("SELECT COUNT(*) FROM Menu WHERE Zobrazit=1 AND TypMenu=%d", 7);
				// Inverted: online upload is enabled only when the Menu table exists and has no
				// visible entry with TypMenu 7.
				enableOnLineUpload = DBase.getSqlCount(sql) == 0;
			} else enableOnLineUpload = false;
			
			// Runs on every init; IF EXISTS makes it a no-op when the index is already gone.
			DBase.db.execSQL("DROP INDEX IF EXISTS iSklad_Zasoba");
			
			//sadzby DPH cache
			if(DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='SazbaDPH'") > 0)
				OSazbaDPH.updateDPHCache();
			
			// Above 500 position rows the cache is built through TaskInit with this context;
			// otherwise initDbData runs right here with no progress reporting.
			if(DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='SkladPozice'") > 0 && DBase.getSqlCount("SELECT COUNT(*) FROM SkladPozice") > 500) {
				new TaskInit(context).execute();
			} else {
				initDbData(null);
			}
			
		} finally {
			try { if(c != null && !c.isClosed()) c.close(); } catch (Exception ignore) {}
		}
	}
	/**
	 * Builds mapSkPos from SkladPozice ordered by Sklad and Kod. A new list starts whenever the
	 * warehouse code differs, ignoring case, from the previous row. For rows A/P1, A/P2, B/P1 this
	 * yields "a" mapping to [placeholder, P1, P2] and "b" mapping to [placeholder, P1]. The map is
	 * not cleared here; init clears it earlier through reset.
	 */
	protected static void initDbData(TaskInit asyncTask) throws Exception {
		// asyncTask is null on the synchronous path, and then no progress is shown at all.
		if(asyncTask != null) asyncTask.showProgress(instance.getString(R.string.msgInitApp));
		
		//sklady_pozice
		if(DBase.getSqlCount("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name='SkladPozice'") > 0) {
			String curSklad = "";
			ArrayList<OSkladovaPozice> arrPos = null;
			Cursor c = null;
			try {
				String sql = "SELECT * FROM SkladPozice ORDER BY Sklad, Kod";
				c = DBase.db.rawQuery(sql, null);
				c.moveToFirst();
				while(!c.isAfterLast()) {
					String sklad = DBase.getString(c, "Sklad");
					// arrPos == null makes the first row always open a group, even when its Sklad
					// equals the empty starting curSklad.
					if(arrPos == null || !sklad.equalsIgnoreCase(curSklad)) {
						if(asyncTask != null) asyncTask.showProgress(String.format("%s - %s", instance.getString(R.string.labelSkPos), new OSklad(sklad).nazev));
						arrPos = new ArrayList<OSkladovaPozice>();
						// The placeholder is added before the real positions, so index 0 of every
						// list is the DEFAULT_NAME entry.
						OSkladovaPozice pos0 = new OSkladovaPozice(); //default
						pos0.kod = DEFAULT_NAME;
						arrPos.add(pos0);
						curSklad = sklad.toLowerCase();
						mapSkPos.put(curSklad, arrPos);
					}
					arrPos.add(new OSkladovaPozice(c));
					c.moveToNext();
				}
			} finally {
				try { if(c != null && !c.isClosed()) c.close(); } catch (Exception ignore) {}
			}
		}
	}
	
	/**
	 * Both the barcode and the loaded system password must be non-empty before comparing. The
	 * comparison ignores case, so an empty configured password never matches.
	 */
	public static boolean isScannedSysPwd(String barcode) {
		return !TextUtils.isEmpty(barcode) && !TextUtils.isEmpty(CoApp.systemoveHeslo) && CoApp.systemoveHeslo.equalsIgnoreCase(barcode);
	}
	public static boolean isScannedOK(String barcode) {
		return !TextUtils.isEmpty(barcode) && !TextUtils.isEmpty(CoApp.scanOKcarovyKod) && CoApp.scanOKcarovyKod.equalsIgnoreCase(barcode);
	}
	/**
	 * Matches the configured OK barcode first. If that fails and scanOKzArtiklu is on, it accepts
	 * the article's own BC, either compared directly or after ean.update(barcode, false) succeeds
	 * and yields an eanCode equal to BC. A null article only allows the configured code.
	 */
	public static boolean isScannedOK(String barcode, OArtikl artkl) {
		if(TextUtils.isEmpty(barcode)) return false;
		
		boolean ok = false;
		if(!TextUtils.isEmpty(CoApp.scanOKcarovyKod))
			ok = CoApp.scanOKcarovyKod.equalsIgnoreCase(barcode);
		if(!ok && CoApp.scanOKzArtiklu && artkl != null) {
			if(barcode.equalsIgnoreCase(artkl.BC))
				return true;

			if(CoApp.ean.update(barcode, false) && CoApp.ean.eanCode.equalsIgnoreCase(artkl.BC))
				return true;
		}
		
		return ok;
	}
	
	/**
	 * Looks up the lower-cased code, so "A1" and "a1" find the same list. An empty or null code
	 * gives false.
	 */
	public static boolean existSkPos(String sklad) {
		if(TextUtils.isEmpty(sklad)) return false;
		String skladKey = sklad.toLowerCase();
		return mapSkPos.containsKey(skladKey) && mapSkPos.get(skladKey).size() > 0;
	}
	/**
	 * Returns the shared cached list itself, placeholder included, or null for an empty code or an
	 * unknown warehouse.
	 */
	public static ArrayList<OSkladovaPozice> getSkPos(String sklad) {
		if(TextUtils.isEmpty(sklad)) return null;
		String skladKey = sklad.toLowerCase();
		return mapSkPos.get(skladKey);
	}
	
	/**
	 * Increments the counter of the CiselnaRada row with this ID and formats prefix plus
	 * zero-padded number. With prefix "FV", pocetMist 4 and Cislo 41 the result is "FV0042", and
	 * 42 is stored. For a series with a valid radaS5ID nothing is generated and "" is returned. A
	 * missing row, or any failure inside, is rethrown as an Exception carrying a resource message.
	 */
	public static String getNewDocNo(Context context, String radaID) throws Exception {
		String result = "";
		
		Cursor c = DBase.db.rawQuery("SELECT * FROM CiselnaRada WHERE ID = ?", new String[] { String.valueOf(radaID) });
		try {
			if(c.moveToFirst()) {
				try {
					OCiselnaRada rada = new OCiselnaRada(c);
					if(GM.isGuidValid(rada.radaS5ID)) {
						//rada s ID v S5 - cislo se lokalne negeneruje
					} else {
						rada.cislo++;
						result = String.format("%s%0" + rada.pocetMist + "d", rada.prefix, rada.cislo);
						// Checks the digit count after incrementing. With pocetMist 4 and Cislo
						// 9999 the next number 10000 has 5 digits, so it throws before the UPDATE
						// and the stored counter stays 9999. The catch below wraps this message
						// again with errDocNoCreate.
						if(String.format("%d", rada.cislo).length() > rada.pocetMist) {
							throw new Exception(String.format("%s\n(%s)", context.getString(R.string.errDocNoOverflow), result));
						}
						DBase.db.execSQL("UPDATE CiselnaRada SET Cislo = ? WHERE ID = ?", new Object[] { rada.cislo, rada.id });
					}
				} catch (Exception e) {
					throw new Exception(String.format("%s\n%s", context.getString(R.string.errDocNoCreate), e.getMessage()));
				}
			} else throw new Exception(String.format("%s (%s)", context.getString(R.string.errDocNoExist), radaID));
		} finally {
			try { if(c!=null && !c.isClosed()) c.close(); } catch (Exception ignored) { }
		}
		
		return result;
	}
	
	//doklady
	public static String getDocName(int typDokladu) {
		int id = -1;
		switch (typDokladu) {
		case 1:
			id = R.string.cmdTrnOrder;
			break;
		case 2:
			id = R.string.cmdTrnInvoice;
			break;
		case 3:
			id = R.string.cmdTrnCreditNote;
			break;
		case 4:
			id = R.string.cmdTrnDelivIn;
			break;
		case 5:
			id = R.string.cmdTrnDelivery;
			break;
		case 6:
			id = R.string.cmdTrnStockIn;
			break;
		case 7:
			id = R.string.cmdTrnStockOut;
			break;
		case 8:
			id = R.string.cmdStockMove;
			break;
		case 9:
			id = R.string.cmdCashIn;
			break;
		case 10:
			id = R.string.cmdCashOut;
			break;
		case 11:
			id = R.string.cmdTrnCashSale;
			break;
		case 12:
			id = R.string.cmdStockAudit;
			break;
		case 13:
			id = R.string.cmdTrnInvIn;
			break;
		case 14:
			id = R.string.cmdTrnCheck;
			break;
		case 19:
			id = R.string.cmdTrnVyrobka;
			break;
		case 20:
			id = R.string.cmdTrnOrderOut;
			break;
		case 21:
			id = R.string.cmdTrnNabidkaIn;
			break;
		case 22:
			id = R.string.cmdTrnNabidkaOut;
			break;
		}

		return id >= 0 ? instance.getString(id) : "";
	}
	
	//artikly
	public static String getTypArtikluName(int typArtiklu) {
		int labelId = -1;
		switch (typArtiklu) {
		case 0:
			labelId = R.string.labelTypJednoduchy;
			break;
		case 1:
			labelId = R.string.labelTypSluzba;
			break;
		case 2:
			labelId = R.string.labelTypSada;
			break;
		case 3:
			labelId = R.string.labelTypKomplet;
			break;
		case 4:
			labelId = R.string.labelTypVyrobek;
			break;
		case 5:
			labelId = R.string.labelTypPoplatek;
			break;
		case 6:
			labelId = R.string.labelTypObal;
			break;
		default:
			return "-";
		}
		
		return labelId >= 0 ? instance.getString(labelId) : "";
	}
	/**
	 * The cases are checked by value, so the order in the switch does not matter; 0 and other
	 * unknown codes give "-".
	 */
	public static String getTypEvidenceArtikluName(int typEvidence) {
		int labelId = -1;
		switch (typEvidence) {
		case 1:
			labelId = R.string.labelEvVyrobniCisla;
			break;
		case 3:
			labelId = R.string.labelEvExspirace;
			break;
		case 2:
			labelId = R.string.labelEvVyrobniSerie;
			break;
		default:
			return "-";
		}
		
		return labelId >= 0 ? instance.getString(labelId) : "";
	}
	
	//activity
	public static String getStavNavstevyName(int stavNavstevy) {
		int labelId = -1;
		switch (stavNavstevy) {
		case 1:
			labelId = R.string.labelVisitPlanovana;
			break;
		case 2:
			labelId = R.string.labelVisitFixni;
			break;
		case 3:
			labelId = R.string.labelVisitUskutecnena;
			break;
		case 4:
			labelId = R.string.labelVisitNeuskutecnena;
			break;
		case 5:
			labelId = R.string.labelVisitPresunout;
			break;
		default:
			return "-";
		}
		
		return labelId >= 0 ? instance.getString(labelId) : "";
	}
	
	/**
	 * Folds uploaded sales and cash documents created up to the given date into
	 * vychoziStavPokladny, then deletes those documents and every child row left without a parent.
	 * Type 11 Doklad and type 9 PoklDoklad totals are added and type 10 PoklDoklad totals
	 * subtracted; for example 1000 + 250 + 100 - 50 gives 1300. Errors are shown through
	 * GM.ShowError and not rethrown.
	 */
	public static void deleteUploadedDoc(Context context, GregorianCalendar upoadDate) {
		Cursor c = null;
		
		try {
			// The totals must be read before the DELETE statements below, because they sum the
			// same rows those statements remove.
			double newSaldo = vychoziStavPokladny;
			
			//korekce pokladny o pokl.doklady
			String sql = String.format("SELECT SUM(CenaCelkem) FROM Doklad WHERE TypDokladu = %d AND Uploaded IS NOT NULL AND Uploaded = 1 AND DatumVytvoreni<='%s'", 11, DBase.dbTime(upoadDate));
			c = DBase.db.rawQuery(sql, null);
			if(c.moveToFirst()) 
				newSaldo += DBase.getDouble(c, 0);
			c.close();

			sql = String.format("SELECT SUM(CenaCelkem) FROM PoklDoklad WHERE TypDokladu = %d AND Uploaded IS NOT NULL AND Uploaded = 1 AND DatumVytvoreni<='%s'", 9, DBase.dbTime(upoadDate));
			c = DBase.db.rawQuery(sql, null);
			if(c.moveToFirst()) 
				newSaldo += DBase.getDouble(c, 0);
			c.close();			
			
			sql = String.format("SELECT SUM(CenaCelkem) FROM PoklDoklad WHERE TypDokladu = %d AND Uploaded IS NOT NULL AND Uploaded = 1 AND DatumVytvoreni<='%s'", 10, DBase.dbTime(upoadDate));
			c = DBase.db.rawQuery(sql, null);
			if(c.moveToFirst()) 
				newSaldo -= DBase.getDouble(c, 0);
			c.close();
			// ServerConfig is written only when the balance changed. The update has no WHERE
			// clause, so every ServerConfig row receives the rounded value.
			if(newSaldo != vychoziStavPokladny) {
				vychoziStavPokladny = GM.round(newSaldo, 2);
				ContentValues values = new ContentValues();
				values.put("VychoziStavPokladny", vychoziStavPokladny); 
				DBase.db.update("ServerConfig", values, null, null);
			}

			//PoklDoklad
			sql = String.format("DELETE FROM PoklDoklad WHERE Uploaded IS NOT NULL AND Uploaded = 1 AND DatumVytvoreni<='%s'", DBase.dbTime(upoadDate));
			DBase.db.execSQL(sql);
			
			//Doklad
			sql = String.format("DELETE FROM Doklad WHERE Uploaded IS NOT NULL AND Uploaded = 1 AND DatumVytvoreni<='%s'", DBase.dbTime(upoadDate));
			DBase.db.execSQL(sql);
			
			//DokladPolozkaDPH
			sql = "DELETE FROM DokladPolozkaDPH WHERE Doklad NOT IN (SELECT ID FROM Doklad)";
			DBase.db.execSQL(sql);
			
			//DokladPolozka
			sql = "DELETE FROM DokladPolozka WHERE Doklad NOT IN (SELECT ID FROM Doklad)";
			DBase.db.execSQL(sql);
			
			//DokladPolozkaDetail
			sql = "DELETE FROM DokladPolozkaDetail WHERE Polozka NOT IN (SELECT ID FROM DokladPolozka)";
			DBase.db.execSQL(sql);
			
			//vedlejsi tabulky
			DBase.db.execSQL("DELETE FROM Faktura WHERE ID NOT IN (SELECT ID FROM Doklad)");
			DBase.db.execSQL("DELETE FROM Objednavka WHERE ID NOT IN (SELECT ID FROM Doklad)");
			DBase.db.execSQL("DELETE FROM InventurniDoklad WHERE ID NOT IN (SELECT ID FROM Doklad)");
			DBase.db.execSQL("DELETE FROM Prevodka WHERE ID NOT IN (SELECT ID FROM Doklad)");

			//DokladBalik,DokladBalikDetail
			DBase.db.execSQL("DELETE FROM DokladBalik WHERE Doklad NOT IN (SELECT ID FROM Doklad)");
			DBase.db.execSQL("DELETE FROM DokladBalikDetail WHERE Balik NOT IN (SELECT ID FROM DokladBalik)");
		} catch (Exception e) {
			GM.ShowError(context, e, R.string.errDelUplData);
		} finally {
			try { if(c!=null && !c.isClosed()) c.close(); } catch (Exception ignored) { }
		}
	}
	
	/**
	 * Removes one document and its dependent rows. Children go first because their subqueries
	 * select through DokladPolozka and DokladBalik, which are deleted after them. When a
	 * transaction is already open the caller's transaction is joined and left for the caller to
	 * finish. Otherwise a new one is opened and committed only if every statement succeeds, and an
	 * exception still propagates.
	 */
	public static void deleteDoc(String docID) {
		boolean endTran = false;
		try {
			if(!DBase.db.inTransaction()) {
				DBase.db.beginTransaction();
				endTran = true;
			}
			
			DBase.db.execSQL("DELETE FROM DokladPolozkaDetail WHERE Polozka IN (SELECT ID FROM DokladPolozka WHERE Doklad = ?)", new Object[] { docID });
			DBase.db.execSQL("DELETE FROM DokladPolozka WHERE Doklad = ?", new Object[] { docID });
			DBase.db.execSQL("DELETE FROM DokladPolozkaDPH WHERE Doklad = ?", new Object[] { docID });
			
			DBase.db.execSQL("DELETE FROM DokladBalikDetail WHERE Balik IN (SELECT ID FROM DokladBalik WHERE Doklad = ?)", new Object[] { docID });
			DBase.db.execSQL("DELETE FROM DokladBalik WHERE Doklad = ?", new Object[] { docID });
			// ExpediceBaleni rows are matched on their own ID against the document ID, not on a
			// Doklad column.
			DBase.db.execSQL("DELETE FROM ExpediceBaleni WHERE ID = ?", new Object[] { docID });
			
			DBase.db.execSQL("DELETE FROM Doklad WHERE ID = ?", new Object[] { docID });
			
			if(endTran) DBase.db.setTransactionSuccessful();
		} finally {
			try { if(endTran && DBase.db.inTransaction()) DBase.db.endTransaction(); } catch (Exception ignored) { }
		}
	}

	/**
	 * Shows four lines: name, street, place and country. The prov* address is used when provNazev
	 * is non-empty, otherwise the obch* one. When the chosen country name is empty it is resolved
	 * from the matching country code, with a fixed name for ISO2 "CZ". A null view or firm does
	 * nothing.
	 */
	public static void fillFirmaTextView(TextView txt, OFirma firma) {
		if(txt != null && firma != null) {
			boolean prov = !TextUtils.isEmpty(firma.provNazev);
			String stat = !prov ? firma.obchStat : firma.provStat;
			if(TextUtils.isEmpty(stat)) {
				CountryISO ctr = new CountryISO();
				ensureCountryISO2(ctr, !prov ? firma.obchStatKod : firma.provStatKod);
				if(ctr.ISO2.equals("CZ"))
					stat = "\u010cesk\u00e1 republika";
				else {
					ctr.load(ctr.ISO2);
					stat = ctr.name; 
				}
			}
			
			txt.setText(String.format("%s\n%s\n%s\n%s", !prov ? firma.obchNazev : firma.provNazev,
										!prov ? firma.obchUlice : firma.provUlice,
										!prov ? firma.obchMisto : firma.provMisto,
										stat));
		}
	}
	/**
	 * A blank code falls back to the supplier's provStatKod, or to "CZ" when that is also empty.
	 * If ctr.load does not accept the code, ISO2 is set to the raw code so callers still get a
	 * value to compare.
	 */
	public static void ensureCountryISO2(CountryISO ctr, String countryCode) {
		String stat = countryCode;
		if(stat == null || stat.trim().length() == 0) {
			stat = (dodavatelAddr.provStatKod == null || dodavatelAddr.provStatKod.length() == 0) ? "CZ" : dodavatelAddr.provStatKod;
		}
		if(!ctr.load(stat))
			ctr.ISO2 = stat;
	}
}
