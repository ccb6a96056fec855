/*
 * Holds one document line and moves it between the DokladPolozka table, a history cursor, the
 * TmpTrn table and XML, keeping linked sub-lines in arrSubLines that are copied, compared,
 * recalculated, serialized and given default positions together with their parent. init fills a
 * line from an article and its stock, expands an article's arrSlozeni into sub-lines, picks the
 * VAT rate and then a default price. setDefaultPrice tries price lists in a fixed order and lets
 * loadDefaultPrice choose a row, and recalculate later derives the discounted and total prices
 * from typCeny. save pushes the difference between mnozstvi and mnozstviUlozene to VzorPolozka and
 * OZasoba before it inserts, updates or deletes the row, so mnozstviUlozene must match the stored
 * row when save runs. The artikl and zasoba objects are cached and reloaded by getArtikl and
 * getZasoba when their ids change.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class ODokladPolozka
{
	/**
	 * Table used by load(String) and save; the detail table DokladPolozkaDetail is named literally
	 * in save and saveToXML instead.
	 */
	private final static String TBL_NAME = "DokladPolozka";

	/**
	 * Id fields are strings that reset sets to "" rather than null, so TextUtils.equals in
	 * equalsContent and the values written by save see an empty string for an unset link.
	 */
	public String id, zasobaID, artiklID, skladID, strediskoID, zakazkaID, cinnostID, polozkaVzorID, polozkaKontrolaID;
	/**
	 * load and loadFromHist set mnozstviUlozene and mnozstvi from the same column, so a freshly
	 * loaded line has no pending change; save treats mnozstvi minus mnozstviUlozene as the change
	 * to propagate and a zero mnozstviUlozene as a row not yet written.
	 */
	public double mnozstviVzor, mnozstviUlozene, mnozstvi;
	public String zadanaMJ;
	public boolean pevnaCena;
	public double sleva;
	/**
	 * recalculate and getUnitPrice switch on 0 to 3 and throw for any other value; setDefaultPrice
	 * and setPrice overwrite it from the document, the price list row or the level.
	 */
	public int typCeny;
	/**
	 * sazbaDPH and polozkaCeniku are created once and then only reset, copied into or reloaded in
	 * place, never replaced; equalsContent compares them by id alone.
	 */
	public OSazbaDPH sazbaDPH = new OSazbaDPH();
	public OCenikPolozka polozkaCeniku = new OCenikPolozka();
	public String polozkaCenikuHladinaID;
	/**
	 * cenaJednotkova comes from setDefaultPrice, setPrice or a load; recalculate derives the other
	 * four from it, mnozstvi, sleva and the VAT rate.
	 */
	public double cenaJednotkova, cenaPoSleve, cenaZaklad, cenaDPH, cenaCelkem;
	public int poradi;
	/**
	 * reset and resetAfterCopy set this to the current time, so lines reset at different moments
	 * differ in equalsContent.
	 */
	public GregorianCalendar datumDod = new GregorianCalendar();
	public String poznamka;
	public String nadrazenaPolozkaID;
	public int vazbaTypVazby;
	/**
	 * Ratio of the sub-line to its parent: getVazbaMnozstvi multiplies the parent quantity by
	 * vazbaPocetPrvek divided by vazbaPocetCelek.
	 */
	public double vazbaPocetCelek, vazbaPocetPrvek;
	/**
	 * vazbaIgnorovatPomer switches getVazbaMnozstvi to a fixed count and disables rounding in
	 * roundVazbaMnozstvi; saveToXML may set it to true as a side effect.
	 */
	public boolean vazbaIgnorovatPomer, vazbaPricitatCenu, vazbaZobrazovatNaVystupu;

	/**
	 * Sub-lines are owned by this line: copyFrom builds new objects for them, and recalculate,
	 * saveToXML, resetAfterCopy and updateDefautlSkPoz recurse into them; arrSubLinesDeleted is
	 * copied and compared but neither save nor saveToXML reads it.
	 */
	public List<ODokladPolozka> arrSubLines = new ArrayList<ODokladPolozka>();
	public List<ODokladPolozka> arrSubLinesDeleted = new ArrayList<ODokladPolozka>();

	/**
	 * Cache filled by getArtikl and getZasoba, by copyFrom from the source's cache and by init
	 * from the passed objects; reset drops both.
	 */
	private OArtikl artikl = null;
	private OZasoba zasoba = null;

	/**
	 * value10 and value17 are persisted, compared and serialized like the other columns;
	 * loadFromHist sets both to "".
	 */
	public String value10, value17;
	public int zarukaVzor;

	// Interni data
	public boolean vazbaVratka;
	/**
	 * Written only by init from the composition item's cenikID and by copyFrom; setDefaultPrice
	 * tries this price list before any other, and save does not store it.
	 */
	private String vazbaCenikID;
	/**
	 * Set by init for transfer documents and by save for typSklPohybu 3; getSingleEditableDetail
	 * puts it on the target detail.
	 */
	public String zasobaCilID;
	public double hmotnostJednotkova;
	public int typArtiklu;
	public String nazev;
	public String vzorID, vzorCisloDokladu;

	/**
	 * Default positions and scan flags filled by updateDefautlSkPoz and read by
	 * getSingleEditableDetail; they are neither saved nor compared.
	 */
	public OSkladovaPozice defSkPoz = new OSkladovaPozice();
	public OSkladovaPozice defSkPozTo = new OSkladovaPozice();
	public boolean scanSkPoz = false;
	public boolean scanSkPozTo = false;
	public boolean isZasobaDetForDefSkPoz = false;

	/**
	 * Field initializers run before each constructor body, so the owned objects and lists already
	 * exist when reset, copyFrom or load uses them.
	 */
	public ODokladPolozka()
	{
		reset();
	}

	/**
	 * With a null argument copyFrom resets, giving the same state as the no-argument constructor.
	 */
	public ODokladPolozka(ODokladPolozka copy)
	{
		copyFrom(copy);
	}

	/**
	 * If the id does not pass GM.isGuidValid or no row matches, the line stays as reset left it.
	 */
	public ODokladPolozka(String id)
	{
		load(id);
	}

	/**
	 * Reads the cursor's current row without moving it; the caller positions the cursor first.
	 */
	public ODokladPolozka(Cursor c)
	{
		load(c);
	}

	/**
	 * Snapshot used by storeID; storeID(false) before any storeID(true) sets id to null.
	 */
	private String idBeforeSave;

	/**
	 * Pairs a storeID(true) before an operation that may change id with storeID(false) afterwards
	 * to put the earlier id back.
	 */
	public void storeID(boolean save)
	{
		if (save)
			idBeforeSave = id;
		else
			id = idBeforeSave;
	}

	/**
	 * The id check compares references, so an equal id held in another String object also triggers
	 * artikl.load; in every case the same cached object is reloaded in place and returned.
	 */
	public OArtikl getArtikl()
	{
		if (artikl == null)
			artikl = new OArtikl(artiklID);
		else if (artikl.id != artiklID)
			artikl.load(artiklID);
		return artikl;
	}

	/**
	 * Works like getArtikl for the stock object, reloading it in place when zasobaID is a
	 * different reference.
	 */
	public OZasoba getZasoba()
	{
		if (zasoba == null)
			zasoba = new OZasoba(zasobaID);
		else if (zasoba.id != zasobaID)
			zasoba.load(zasobaID);
		return zasoba;
	}

	public boolean isValid()
	{
		return GM.isGuidValid(id);
	}

	/**
	 * Owned objects are reset in place rather than replaced, so references held elsewhere stay
	 * attached to this line; dropping artikl and zasoba makes the next getArtikl or getZasoba load
	 * them from the ids.
	 */
	public void reset()
	{
		id = "";
		zasobaID = "";
		artiklID = "";
		skladID = "";
		strediskoID = "";
		zakazkaID = "";
		cinnostID = "";
		polozkaVzorID = "";
		polozkaKontrolaID = "";
		mnozstviVzor = 0;
		mnozstviUlozene = 0;
		mnozstvi = 0;
		zadanaMJ = "";
		pevnaCena = false;
		sleva = 0;
		typCeny = 0;
		sazbaDPH.reset();
		polozkaCeniku.reset();
		polozkaCenikuHladinaID = "";
		cenaJednotkova = 0;
		cenaPoSleve = 0;
		cenaZaklad = 0;
		cenaDPH = 0;
		cenaCelkem = 0;
		poradi = 0;
		datumDod.setTimeInMillis(System.currentTimeMillis());
		poznamka = "";
		nadrazenaPolozkaID = "";
		vazbaTypVazby = 0;
		vazbaPocetCelek = 0;
		vazbaPocetPrvek = 0;
		vazbaIgnorovatPomer = false;
		vazbaPricitatCenu = false;
		vazbaZobrazovatNaVystupu = false;
		arrSubLines.clear();
		arrSubLinesDeleted.clear();

		artikl = null;
		zasoba = null;

		vazbaVratka = false;
		vazbaCenikID = "";
		zasobaCilID = "";
		hmotnostJednotkova = 0;
		typArtiklu = 0;
		nazev = "";

		vzorID = "";
		vzorCisloDokladu = "";

		defSkPoz.reset();
		defSkPozTo.reset();
		scanSkPoz = false;
		scanSkPozTo = false;
		isZasobaDetForDefSkPoz = false;

		value10 = "";
		value17 = "";
		zarukaVzor = 0;
	}

	/**
	 * Prepares a copied line for a new document: id becomes the value of GM.newGuid() and links to
	 * template and check lines, their quantities and the stored quantity are cleared.
	 */
	public void resetAfterCopy()
	{
		// The new id is assigned before the loop because each sub-line takes it as
		// nadrazenaPolozkaID after getting its own new id from its recursive resetAfterCopy.
		id = GM.newGuid();
		polozkaVzorID = "";
		polozkaKontrolaID = "";
		mnozstviVzor = 0;
		mnozstviUlozene = 0;
		datumDod.setTimeInMillis(System.currentTimeMillis());
		for (ODokladPolozka subLn : arrSubLines)
		{
			subLn.resetAfterCopy();
			subLn.nadrazenaPolozkaID = id;
		}
		// Deleted sub-lines are dropped rather than carried into the copy.
		arrSubLinesDeleted.clear();

		vzorID = "";
		vzorCisloDokladu = "";
		zarukaVzor = 0;
	}

	/**
	 * Despite the name, value10, value17 and mnozstvi are all set from the arguments after the
	 * full copy, so the source's values for these three are discarded.
	 */
	public void copyFromExceptValue10And17(ODokladPolozka ln, String value10, String value17, double mnozstvi)
	{
		copyFrom(ln);
		this.value10 = value10;
		this.value17 = value17;
		this.mnozstvi = mnozstvi;
	}

	/**
	 * Copies every field, including the internal ones, recursing into sub-lines through the copy
	 * constructor.
	 */
	public void copyFrom(ODokladPolozka ln)
	{
		if (ln == null)
			reset();
		else
		{
			id = ln.id;
			zasobaID = ln.zasobaID;
			artiklID = ln.artiklID;
			skladID = ln.skladID;
			strediskoID = ln.strediskoID;
			zakazkaID = ln.zakazkaID;
			cinnostID = ln.cinnostID;
			polozkaVzorID = ln.polozkaVzorID;
			polozkaKontrolaID = ln.polozkaKontrolaID;
			mnozstviVzor = ln.mnozstviVzor;
			mnozstviUlozene = ln.mnozstviUlozene;
			mnozstvi = ln.mnozstvi;
			zadanaMJ = ln.zadanaMJ;
			pevnaCena = ln.pevnaCena;
			sleva = ln.sleva;
			typCeny = ln.typCeny;
			sazbaDPH.copyFrom(ln.sazbaDPH);
			polozkaCeniku.copyFrom(ln.polozkaCeniku);
			polozkaCenikuHladinaID = ln.polozkaCenikuHladinaID;
			cenaJednotkova = ln.cenaJednotkova;
			cenaPoSleve = ln.cenaPoSleve;
			cenaZaklad = ln.cenaZaklad;
			cenaDPH = ln.cenaDPH;
			cenaCelkem = ln.cenaCelkem;
			poradi = ln.poradi;
			// The date is copied by milliseconds so the two lines keep separate GregorianCalendar
			// objects.
			datumDod.setTimeInMillis(ln.datumDod.getTimeInMillis());
			poznamka = ln.poznamka;
			nadrazenaPolozkaID = ln.nadrazenaPolozkaID;
			vazbaTypVazby = ln.vazbaTypVazby;
			vazbaPocetCelek = ln.vazbaPocetCelek;
			vazbaPocetPrvek = ln.vazbaPocetPrvek;
			vazbaIgnorovatPomer = ln.vazbaIgnorovatPomer;
			vazbaPricitatCenu = ln.vazbaPricitatCenu;
			vazbaZobrazovatNaVystupu = ln.vazbaZobrazovatNaVystupu;

			value10 = ln.value10;
			value17 = ln.value17;
			zarukaVzor = ln.zarukaVzor;

			// Sub-lines are rebuilt as new objects, so later edits to the copy's sub-lines do not
			// reach the source.
			arrSubLines.clear();
			for (ODokladPolozka subLn : ln.arrSubLines)
				arrSubLines.add(new ODokladPolozka(subLn));

			arrSubLinesDeleted.clear();
			for (ODokladPolozka subLn : ln.arrSubLinesDeleted)
				arrSubLinesDeleted.add(new ODokladPolozka(subLn));

			// If this line has no cached artikl, one is created only when the source has one; if
			// it has one, it is overwritten from ln.getArtikl(), which also fills the source's
			// cache when that was empty.
			if (artikl == null)
			{
				if (ln.artikl != null)
					artikl = new OArtikl(ln.artikl);
			}
			else
				artikl.copyFrom(ln.getArtikl());

			if (zasoba == null)
			{
				if (ln.zasoba != null)
					zasoba = new OZasoba(ln.zasoba);
			}
			else
				zasoba.copyFrom(ln.getZasoba());

			vazbaVratka = ln.vazbaVratka;
			vazbaCenikID = ln.vazbaCenikID;
			zasobaCilID = ln.zasobaCilID;
			hmotnostJednotkova = ln.hmotnostJednotkova;
			typArtiklu = ln.typArtiklu;
			nazev = ln.nazev;

			vzorID = ln.vzorID;
			vzorCisloDokladu = ln.vzorCisloDokladu;

			defSkPoz.copyFrom(ln.defSkPoz);
			defSkPozTo.copyFrom(ln.defSkPozTo);
			scanSkPoz = ln.scanSkPoz;
			scanSkPozTo = ln.scanSkPozTo;
			isZasobaDetForDefSkPoz = ln.isZasobaDetForDefSkPoz;
		}
	}

	/**
	 * Returns false for null; otherwise compares persisted fields and value10, value17 and
	 * zarukaVzor, plus both sub-line lists position by position and recursively. Internal fields
	 * such as vazbaVratka, nazev or the default positions are ignored. Doubles are compared with
	 * ==, so 0.1 + 0.2 and 0.3 count as different, and the same sub-lines in a different order
	 * count as unequal.
	 */
	public boolean equalsContent(ODokladPolozka other)
	{
		boolean result = (other != null);
		if (result)
			result = TextUtils.equals(id, other.id)
					&& TextUtils.equals(zasobaID, other.zasobaID) && TextUtils.equals(artiklID, other.artiklID) && TextUtils.equals(skladID, other.skladID)
					&& TextUtils.equals(strediskoID, other.strediskoID) && TextUtils.equals(zakazkaID, other.zakazkaID) && TextUtils.equals(cinnostID, other.cinnostID)
					&& TextUtils.equals(polozkaVzorID, other.polozkaVzorID) && TextUtils.equals(polozkaKontrolaID, other.polozkaKontrolaID)
					&& mnozstviVzor == other.mnozstviVzor && mnozstviUlozene == other.mnozstviUlozene && mnozstvi == other.mnozstvi
					&& TextUtils.equals(zadanaMJ, other.zadanaMJ)
					&& pevnaCena == other.pevnaCena && sleva == other.sleva && typCeny == other.typCeny
					&& TextUtils.equals(sazbaDPH.id, other.sazbaDPH.id) && TextUtils.equals(polozkaCeniku.id, other.polozkaCeniku.id)
					&& TextUtils.equals(polozkaCenikuHladinaID, other.polozkaCenikuHladinaID)
					&& cenaJednotkova == other.cenaJednotkova && cenaPoSleve == other.cenaPoSleve && cenaZaklad == other.cenaZaklad && cenaDPH == other.cenaDPH && cenaCelkem == other.cenaCelkem
					&& poradi == other.poradi
					&& datumDod.getTimeInMillis() == other.datumDod.getTimeInMillis()
					&& TextUtils.equals(poznamka, other.poznamka)
					&& TextUtils.equals(nadrazenaPolozkaID, other.nadrazenaPolozkaID)
					&& vazbaTypVazby == other.vazbaTypVazby && vazbaPocetCelek == other.vazbaPocetCelek && vazbaPocetPrvek == other.vazbaPocetPrvek
					&& vazbaIgnorovatPomer == other.vazbaIgnorovatPomer && vazbaPricitatCenu == other.vazbaPricitatCenu && vazbaZobrazovatNaVystupu == other.vazbaZobrazovatNaVystupu
					&& TextUtils.equals(value10, other.value10)
					&& TextUtils.equals(value17, other.value17)
					&& zarukaVzor == other.zarukaVzor
					&& arrSubLines.size() == other.arrSubLines.size()
					&& arrSubLinesDeleted.size() == other.arrSubLinesDeleted.size();
		// Indexing other's lists is bounded because their sizes were checked equal in the
		// expression above.
		if (result)
		{
			for (int i = 0; i < arrSubLines.size(); i++)
			{
				if (!arrSubLines.get(i).equalsContent(other.arrSubLines.get(i)))
				{
					result = false;
					break;
				}
			}
		}
		if (result)
		{
			for (int i = 0; i < arrSubLinesDeleted.size(); i++)
			{
				if (!arrSubLinesDeleted.get(i).equalsContent(other.arrSubLinesDeleted.get(i)))
				{
					result = false;
					break;
				}
			}
		}

		return result;
	}

	/**
	 * The line is reset first, so an id that does not pass GM.isGuidValid or a missing row leaves
	 * it blank; the cursor is closed in finally and any error while closing is ignored.
	 */
	public void load(String id)
	{
		reset();
		if (GM.isGuidValid(id))
		{
			Cursor c = null;
			try
			{
				// The table name is formatted into the SQL while the id is bound as a parameter.
				c = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = ?", TBL_NAME), new String[] { id });
				if (c.moveToFirst())
					load(c);
			}
			finally
			{
				try
				{
					if (c != null && !c.isClosed())
						c.close();
				}
				catch (Exception ex)
				{
				}
			}
		}
	}

	/**
	 * A closed cursor or one before the first or after the last row leaves the line reset; only
	 * the columns named below are read, so nazev, typArtiklu, the defaults and the cached objects
	 * keep their reset values.
	 */
	public void load(Cursor c)
	{
		reset();
		if (!c.isClosed() && !c.isBeforeFirst() && !c.isAfterLast())
		{
			id = DBase.getString(c, "ID");
			zasobaID = DBase.getString(c, "Zasoba");
			artiklID = DBase.getString(c, "Artikl");
			skladID = DBase.getString(c, "Sklad");
			strediskoID = DBase.getString(c, "Stredisko");
			zakazkaID = DBase.getString(c, "Zakazka");
			cinnostID = DBase.getString(c, "Cinnost");
			polozkaVzorID = DBase.getString(c, "VykryvaPolozku");
			polozkaKontrolaID = DBase.getString(c, "KontrolujePolozku");
			mnozstviVzor = DBase.getDouble(c, "VzorMnozstvi");
			// Both quantities take the stored value, so save sees a change of zero until mnozstvi
			// is edited.
			mnozstviUlozene = mnozstvi = DBase.getDouble(c, "Mnozstvi");
			zadanaMJ = DBase.getString(c, "ZadanaMJ");
			pevnaCena = DBase.getBool(c, "PevnaCena");
			sleva = DBase.getDouble(c, "Sleva");
			typCeny = DBase.getInt(c, "TypCeny");
			sazbaDPH.load(DBase.getString(c, "SazbaDPH"));
			polozkaCeniku.load(DBase.getString(c, "PolozkaCeniku"));
			polozkaCenikuHladinaID = DBase.getString(c, "PolozkaCenikuHladina");
			cenaJednotkova = DBase.getDouble(c, "CenaJednotkova");
			cenaPoSleve = DBase.getDouble(c, "CenaPoSleve");
			cenaZaklad = DBase.getDouble(c, "CenaZaklad");
			cenaDPH = DBase.getDouble(c, "CenaDPH");
			cenaCelkem = DBase.getDouble(c, "CenaCelkem");
			poradi = DBase.getInt(c, "Poradi");
			datumDod.setTimeInMillis(DBase.getTimeInMillis(c, "DatumDodani"));
			poznamka = DBase.getString(c, "Poznamka");
			nadrazenaPolozkaID = DBase.getString(c, "NadrazenaPolozka_ID");
			vazbaTypVazby = DBase.getInt(c, "VazbaTypVazby");
			vazbaPocetCelek = DBase.getDouble(c, "VazbaPocetCelek");
			vazbaPocetPrvek = DBase.getDouble(c, "VazbaPocetPrvek");
			vazbaIgnorovatPomer = DBase.getBool(c, "VazbaIgnorovatPomer");
			vazbaPricitatCenu = DBase.getBool(c, "VazbaPricitatCenu");
			vazbaZobrazovatNaVystupu = DBase.getBool(c, "VazbaZobrazovatNaVystupu");

			value10 = DBase.getString(c, "Value10");
			value17 = DBase.getString(c, "Value17");
			zarukaVzor = DBase.getInt(c, "ZarukaVzor");

			// Derived from the sign: a stored Mnozstvi of -2 gives true, 0 or 2 gives false.
			vazbaVratka = (mnozstvi < 0);
		}
	}

	/**
	 * Reads a history row whose column names differ (ZasobaID, ArtiklID and others); sleva, the
	 * price-list links, the date and the template links are not read and keep their reset values,
	 * and vazbaVratka is not derived here.
	 */
	public void loadFromHist(Cursor c)
	{
		reset();
		if (!c.isClosed() && !c.isBeforeFirst() && !c.isAfterLast())
		{
			id = DBase.getString(c, "ID");
			zasobaID = DBase.getString(c, "ZasobaID");
			artiklID = DBase.getString(c, "ArtiklID");
			skladID = DBase.getString(c, "SkladID");
			mnozstviUlozene = mnozstvi = DBase.getDouble(c, "Mnozstvi");
			typCeny = DBase.getInt(c, "TypCeny");
			sazbaDPH.load(DBase.getString(c, "SazbaDPHID"));
			cenaJednotkova = DBase.getDouble(c, "CenaJednotkova");
			cenaPoSleve = DBase.getDouble(c, "CenaPoSleve");
			cenaZaklad = DBase.getDouble(c, "CenaZaklad");
			cenaDPH = DBase.getDouble(c, "CenaDPH");
			cenaCelkem = DBase.getDouble(c, "CenaCelkem");
			nadrazenaPolozkaID = DBase.getString(c, "NadrazenaPolozka_ID");
			vazbaTypVazby = DBase.getInt(c, "VazbaTypVazby");
			vazbaPocetCelek = DBase.getDouble(c, "VazbaPocetCelek");
			vazbaPocetPrvek = DBase.getDouble(c, "VazbaPocetPrvek");
			vazbaIgnorovatPomer = DBase.getBool(c, "VazbaIgnorovatPomer");
			vazbaPricitatCenu = DBase.getBool(c, "VazbaPricitatCenu");
			vazbaZobrazovatNaVystupu = DBase.getBool(c, "VazbaZobrazovatNaVystupu");

			value10 = "";
			value17 = "";

			poradi = DBase.getInt(c, "Poradi");
		}
	}

	/**
	 * For document type 12 the line is always processed; for other types a line whose mnozstvi and
	 * mnozstviUlozene are both zero is skipped entirely, since there is no row to write or delete.
	 */
	public void save(ODoklad doklad) throws Exception
	{
		if (doklad.typDokladu == 12 || mnozstvi != 0 || mnozstviUlozene != 0)
		{
			// The change is the edit since the last load: stored 5 and now 3 gives -2, which then
			// flows into VzorPolozka and the stock calls below.
			double chngQty = GM.round(mnozstvi - mnozstviUlozene, 4);
			if (chngQty != 0)
			{
				if (GM.isGuidValid(polozkaVzorID))
				{
					// The change is formatted into the SQL in parentheses so a negative value
					// subtracts correctly: with -2 the column becomes Mnozstvi-(-2.0), raising it
					// by 2.
					String sql = String.format("UPDATE VzorPolozka SET Mnozstvi=Mnozstvi-(%s) WHERE ID = ?", Double.toString(chngQty));
					DBase.db.execSQL(sql, new Object[] { polozkaVzorID });
				}

				// zasobaID is replaced by the id that OZasoba.updateOrCreateNew returns; a
				// typSklPohybu outside 1 to 4 leaves stock untouched.
				switch (doklad.typSklPohybu)
				{
					// Issue passes the negated change: quantity raised from 3 to 5 gives chngQty 2
					// and passes -2.
					case 1: // Výdej
						zasobaID = OZasoba.updateOrCreateNew(skladID, artiklID, -chngQty);
						break;
					case 2: // Příjem
						zasobaID = OZasoba.updateOrCreateNew(skladID, artiklID, chngQty);
						break;
					// Transfer passes the change to the target warehouse and its negation to the
					// source, and keeps the target stock id in zasobaCilID.
					case 3: // Převodka
						zasobaCilID = OZasoba.updateOrCreateNew(doklad.cilovySkladID, artiklID, chngQty);
						zasobaID = OZasoba.updateOrCreateNew(skladID, artiklID, -chngQty);
						break;
					case 4: // Inventura
						zasobaID = OZasoba.updateOrCreateNew(skladID, artiklID, chngQty);
						break;
				}
			}

			// Outside type 12 a zero quantity removes both the line row and its
			// DokladPolozkaDetail rows after stock has been adjusted above.
			if (doklad.typDokladu != 12 && mnozstvi == 0)
			{
				DBase.db.execSQL(String.format("DELETE FROM %s WHERE (ID=?)", TBL_NAME), new Object[] { String.valueOf(id) });
				DBase.db.execSQL("DELETE FROM DokladPolozkaDetail WHERE (Polozka=?)", new Object[] { String.valueOf(id) });
			}
			else
			{
				// ID is left out here so the same values serve an update by id; the insert branch
				// adds it.
				ContentValues vals = new ContentValues();
				vals.put("Doklad", DBase.dbGuid(doklad.id));
				vals.put("Zasoba", DBase.dbGuid(zasobaID));
				vals.put("Sklad", DBase.dbGuid(skladID));
				vals.put("Artikl", DBase.dbGuid(artiklID));
				vals.put("Stredisko", DBase.dbGuid(strediskoID));
				vals.put("Zakazka", DBase.dbGuid(zakazkaID));
				vals.put("Cinnost", DBase.dbGuid(cinnostID));
				vals.put("VykryvaPolozku", DBase.dbGuid(polozkaVzorID));
				vals.put("KontrolujePolozku", DBase.dbGuid(polozkaKontrolaID));
				vals.put("VzorMnozstvi", mnozstviVzor);
				vals.put("Mnozstvi", mnozstvi);
				vals.put("ZadanaMJ", zadanaMJ);
				vals.put("PevnaCena", pevnaCena);
				vals.put("Sleva", sleva);
				vals.put("TypCeny", typCeny);
				vals.put("SazbaDPH", DBase.dbGuid(sazbaDPH.id));
				vals.put("PolozkaCeniku", DBase.dbGuid(polozkaCeniku.id));
				vals.put("PolozkaCenikuHladina", DBase.dbGuid(polozkaCenikuHladinaID));
				vals.put("CenaJednotkova", cenaJednotkova);
				vals.put("CenaPoSleve", cenaPoSleve);
				vals.put("CenaZaklad", cenaZaklad);
				vals.put("CenaDPH", cenaDPH);
				vals.put("CenaCelkem", cenaCelkem);
				vals.put("Poradi", poradi);
				vals.put("DatumDodani", DBase.dbTime(datumDod));
				vals.put("Poznamka", poznamka);
				vals.put("NadrazenaPolozka_ID", DBase.dbGuid(nadrazenaPolozkaID));
				vals.put("VazbaTypVazby", vazbaTypVazby);
				vals.put("VazbaPocetCelek", vazbaPocetCelek);
				vals.put("VazbaPocetPrvek", vazbaPocetPrvek);
				vals.put("VazbaIgnorovatPomer", vazbaIgnorovatPomer);
				vals.put("VazbaPricitatCenu", vazbaPricitatCenu);
				vals.put("VazbaZobrazovatNaVystupu", vazbaZobrazovatNaVystupu);
				vals.put("Value10", value10);
				vals.put("Value17", value17);
				vals.put("ZarukaVzor", zarukaVzor);

				// A stored quantity of zero means the row was never written, so it is inserted
				// with its id; for document type 12 a row with zero quantity may exist, so it is
				// updated first and inserted only when no row matches. Otherwise the row is
				// updated, and an update that matches no row is an error.
				if (mnozstviUlozene == 0 && (doklad.typDokladu != 12 || DBase.db.update(TBL_NAME, vals, "ID=?", new String[] { id }) < 1))
				{
					vals.put("ID", id);
					DBase.db.insertOrThrow(TBL_NAME, null, vals);
				}
				else
				{
					// A failed update throws; the extra message parts are built in a try whose
					// errors are ignored, so the original failure is still reported.
					if (DBase.db.update(TBL_NAME, vals, "ID=?", new String[] { id }) < 1)
					{
						String errmsg = "Updating record in " + TBL_NAME + " failed!";
						try
						{
							errmsg += String.format("\nID: %s\nSaved qty: %s)", id, GM.formatQty(mnozstviUlozene));

							if (getArtikl().isValid())
								errmsg += "\nPoložka: " + getArtikl().nazev;
						}
						catch (Exception ex)
						{
						}

						throw new Exception(errmsg);
					}
				}
			}
		}
	}

	/**
	 * Writes a subset of the line into TmpTrn; an empty nazev is stored as null, sleva is stored
	 * as the text from GM.formatQty with 2, and insertOrThrow raises any insert error.
	 */
	public void saveToTempTable()
	{
		ContentValues cv = new ContentValues();
		cv.put("Nazev", TextUtils.isEmpty(nazev) ? null : nazev);
		cv.put("Line", id);
		cv.put("Artikl", artiklID);
		cv.put("Sklad", skladID);
		cv.put("Poradi", poradi);
		cv.put("VzorDocNo", vzorCisloDokladu);
		cv.put("Pozn", poznamka);
		cv.put("Sleva", GM.formatQty(sleva, 2));
		DBase.db.insertOrThrow("TmpTrn", null, cv);
	}

	/**
	 * Writes one Polozka element with a child element per field, checks the totals and the detail
	 * rows, then writes each sub-line as its own Polozka element after this one closes.
	 */
	public void saveToXML(XmlSerializer xml, ODoklad doklad) throws Exception
	{
		Cursor c = null;
		try
		{
			double sumDet;
			// getArtikl fills the cache that is used directly through artikl below and in the
			// error messages.
			getArtikl(); // Load artikl

			xml.startTag("", "Polozka");
			GM.addXmlElement(xml, "ID", id);
			GM.addXmlElement(xml, "Zasoba", zasobaID);
			GM.addXmlElement(xml, "Sklad", skladID);
			artikl.saveToXML(xml);
			GM.addXmlElement(xml, "Stredisko", strediskoID);
			GM.addXmlElement(xml, "Zakazka", zakazkaID);
			GM.addXmlElement(xml, "Cinnost", cinnostID);
			GM.addXmlElement(xml, "VykryvaPolozku", polozkaVzorID);
			// The referenced template line is loaded only to add its nazev and hdrID.
			if (GM.isGuidValid(polozkaVzorID))
			{
				OVzorPolozka polozka = new OVzorPolozka(polozkaVzorID);
				GM.addXmlElement(xml, "NazevPolozky", polozka.nazev);
				GM.addXmlElement(xml, "VykryvaDoklad", polozka.hdrID);
			}
			GM.addXmlElement(xml, "KontrolujePolozku", polozkaKontrolaID);
			GM.addXmlElement(xml, "VzorMnozstvi", GM.formatQty(mnozstviVzor, 4));
			GM.addXmlElement(xml, "Mnozstvi", GM.formatQty(mnozstvi, 4));
			GM.addXmlElement(xml, "ZadanaMJ", zadanaMJ);
			GM.addXmlElement(xml, "PevnaCena", (pevnaCena ? "1" : "0"));
			GM.addXmlElement(xml, "Sleva", GM.formatQty(sleva, 2));
			GM.addXmlElement(xml, "TypCeny", String.format("%d", typCeny));
			sazbaDPH.saveToXML(xml);
			GM.addXmlElement(xml, "PolozkaCeniku", polozkaCeniku.id);
			// The price list id is written only when polozkaCeniku passes isValid; the level's
			// hladinaID is written only when polozkaCenikuHladinaID passes GM.isGuidValid.
			if (polozkaCeniku.isValid())
				GM.addXmlElement(xml, "PolozkaCenikuCenik", polozkaCeniku.cenikID);
			GM.addXmlElement(xml, "PolozkaCenHlad", polozkaCenikuHladinaID);
			if (GM.isGuidValid(polozkaCenikuHladinaID))
			{
				OCenikPolozkaHladina polozkaHlad = new OCenikPolozkaHladina(polozkaCenikuHladinaID);
				GM.addXmlElement(xml, "PolozkaCenHladHladina", polozkaHlad.hladinaID);
			}
			GM.addXmlElement(xml, "CenaJednotkova", GM.formatQty(cenaJednotkova, 4));
			GM.addXmlElement(xml, "CenaPoSleve", GM.formatQty(cenaPoSleve, 4));
			GM.addXmlElement(xml, "CenaZaklad", GM.formatQty(cenaZaklad, 4));
			GM.addXmlElement(xml, "CenaDPH", GM.formatQty(cenaDPH, 4));
			GM.addXmlElement(xml, "CenaCelkem", GM.formatQty(cenaCelkem, 4));
			GM.addXmlElement(xml, "Poradi", String.format("%d", poradi));
			GM.addXmlElement(xml, "DatumDodani", GM.formatDateForXML(datumDod));
			GM.addXmlElement(xml, "Poznamka", poznamka);

			// The nested ifs throw only when mnozstvi and cenaPoSleve are both nonzero and
			// cenaCelkem is zero: mnozstvi 2, cenaPoSleve 10 and cenaCelkem 0 throws, while a zero
			// in either of the first two skips the check.
			if (GM.round(mnozstvi, 4) != 0)
				if (GM.round(cenaPoSleve, 2) != 0)
					if (GM.round(cenaCelkem, 2) == 0)
						throw new Exception(String.format("Internal ERROR:\nDoklad č. %s\nPoložka (%s) nemá vypočtenu celkovou cenu", doklad.cisloDokladu, getArtikl().nazev));

			GM.addXmlElement(xml, "NadrazenaPolozka_ID", nadrazenaPolozkaID);
			GM.addXmlElement(xml, "VazbaTypVazby", String.format("%d", vazbaTypVazby));
			GM.addXmlElement(xml, "VazbaPocetCelek", GM.formatQty(vazbaPocetCelek, 4));
			GM.addXmlElement(xml, "VazbaPocetPrvek", GM.formatQty(vazbaPocetPrvek, 4));
			// This changes the field itself, not only the output, so after serializing, a type-2
			// linked sub-line keeps vazbaIgnorovatPomer true and later getVazbaMnozstvi calls
			// return the fixed count.
			if (GM.isGuidValid(nadrazenaPolozkaID) && vazbaTypVazby == 2 && !vazbaIgnorovatPomer)
				if (CoApp.podpolozkyZaokrouhleni_Zpusob >= 0)
					vazbaIgnorovatPomer = true;
			GM.addXmlElement(xml, "VazbaIgnorovatPomer", (vazbaIgnorovatPomer ? "1" : "0"));
			GM.addXmlElement(xml, "VazbaPricitatCenu", (vazbaPricitatCenu ? "1" : "0"));
			GM.addXmlElement(xml, "VazbaZobrazovatNaVystupu", (vazbaZobrazovatNaVystupu ? "1" : "0"));

			GM.addXmlElement(xml, "Value10", value10);
			GM.addXmlElement(xml, "Value17", value17);
			GM.addXmlElement(xml, "ZarukaVzor", String.format("%d", zarukaVzor));

			// One detail object is reused for every row, and each row's mnozstvi is added to
			// sumDet; both sides pass through GM.round with 4 before comparing, so details 2 and 3
			// match a line of 5 while 2 and 2.5 throw.
			ODokladPolozkaDetail detail = new ODokladPolozkaDetail();
			c = DBase.db.rawQuery("SELECT * FROM DokladPolozkaDetail WHERE Polozka = ?", new String[] { String.valueOf(id) });
			if (c.moveToFirst())
			{
				sumDet = 0;
				while (!c.isAfterLast())
				{
					detail.load(c);
					detail.saveToXML(xml);
					sumDet += detail.mnozstvi;
					c.moveToNext();
				}
				if (GM.round(this.mnozstvi, 4) != GM.round(sumDet, 4))
					throw new Exception(String.format("Internal ERROR:\nDoklad č. %s\nMnožství položky (%s) neodpovídá součtu detailů/pozic\nPoložka: %s\nDetaily: %s",
							doklad.cisloDokladu, this.artikl.nazev, GM.formatQty(mnozstvi, 4), GM.formatQty(sumDet, 4)));
			}
			else if (vyzadujeDetaily(doklad, this.artikl))
				throw new Exception(String.format("Internal ERROR:\nDoklad č. %s\nPoložka (%s) nemá detaily/pozice", doklad.cisloDokladu, this.artikl.nazev));

			// Closes the element the serializer reports as current, which must be the Polozka
			// opened above for the sub-lines to follow as its siblings.
			xml.endTag(xml.getNamespace(), xml.getName());

			for (ODokladPolozka subLine : arrSubLines)
				subLine.saveToXML(xml, doklad);
		}
		finally
		{
			try
			{
				if (c != null && !c.isClosed())
					c.close();
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Reads the attributes of the parser's current element, matching names case-insensitively and
	 * ignoring unknown ones. Decimal attributes accept a comma, so "1,5" gives 1.5, and booleans
	 * are true only for the text true in any case. A malformed number throws
	 * NumberFormatException. sazbaDPH and polozkaCeniku get only their id, without loading.
	 * mnozstviUlozene stays 0, so a later save inserts the row.
	 */
	public void loadFromXML(XmlPullParser xml) throws Exception
	{
		reset();

		String attrName, attrValue;

		for (int n = 0; n < xml.getAttributeCount(); n++)
		{
			attrName = xml.getAttributeName(n);
			attrValue = xml.getAttributeValue(n);

			if (attrName.equalsIgnoreCase("ID"))
				id = attrValue;
			else if (attrName.equalsIgnoreCase("Zasoba"))
				zasobaID = attrValue;
			else if (attrName.equalsIgnoreCase("Sklad"))
				skladID = attrValue;
			else if (attrName.equalsIgnoreCase("Artikl"))
				artiklID = attrValue;
			else if (attrName.equalsIgnoreCase("Stredisko"))
				strediskoID = attrValue;
			else if (attrName.equalsIgnoreCase("Zakazka"))
				zakazkaID = attrValue;
			else if (attrName.equalsIgnoreCase("Cinnost"))
				cinnostID = attrValue;
			else if (attrName.equalsIgnoreCase("VykryvaPolozku"))
				polozkaVzorID = attrValue;
			else if (attrName.equalsIgnoreCase("KontrolujePolozku"))
				polozkaKontrolaID = attrValue;
			else if (attrName.equalsIgnoreCase("VzorMnozstvi"))
				mnozstviVzor = Double.parseDouble(attrValue.replace(',', '.'));
			else if (attrName.equalsIgnoreCase("Mnozstvi"))
				mnozstvi = Double.parseDouble(attrValue.replace(',', '.'));
			else if (attrName.equalsIgnoreCase("ZadanaMJ"))
				zadanaMJ = attrValue;
			else if (attrName.equalsIgnoreCase("PevnaCena"))
				pevnaCena = attrValue.equalsIgnoreCase("true");
			else if (attrName.equalsIgnoreCase("Sleva"))
				sleva = Double.parseDouble(attrValue.replace(',', '.'));
			else if (attrName.equalsIgnoreCase("TypCeny"))
				typCeny = Integer.parseInt(attrValue);
			else if (attrName.equalsIgnoreCase("SazbaDPH"))
				sazbaDPH.id = attrValue;
			else if (attrName.equalsIgnoreCase("PolozkaCeniku"))
				polozkaCeniku.id = attrValue;
			else if (attrName.equalsIgnoreCase("PolozkaCenHlad"))
				polozkaCenikuHladinaID = attrValue;
			else if (attrName.equalsIgnoreCase("CenaJednotkova"))
				cenaJednotkova = Double.parseDouble(attrValue.replace(',', '.'));
			else if (attrName.equalsIgnoreCase("CenaPoSleve"))
				cenaPoSleve = Double.parseDouble(attrValue.replace(',', '.'));
			else if (attrName.equalsIgnoreCase("CenaZaklad"))
				cenaZaklad = Double.parseDouble(attrValue.replace(',', '.'));
			else if (attrName.equalsIgnoreCase("CenaDPH"))
				cenaDPH = Double.parseDouble(attrValue.replace(',', '.'));
			else if (attrName.equalsIgnoreCase("CenaCelkem"))
				cenaCelkem = Double.parseDouble(attrValue.replace(',', '.'));
			else if (attrName.equalsIgnoreCase("Poradi"))
				poradi = Integer.parseInt(attrValue);
			else if (attrName.equalsIgnoreCase("DatumDodani"))
				datumDod.setTimeInMillis(DBase.ensureDbTimeInMillis(attrValue));
			else if (attrName.equalsIgnoreCase("Poznamka"))
				poznamka = attrValue;
			else if (attrName.equalsIgnoreCase("NadrazenaPolozka_ID"))
				nadrazenaPolozkaID = attrValue;
			else if (attrName.equalsIgnoreCase("VazbaTypVazby"))
				vazbaTypVazby = Integer.parseInt(attrValue);
			else if (attrName.equalsIgnoreCase("VazbaPocetCelek"))
				vazbaPocetCelek = Double.parseDouble(attrValue.replace(',', '.'));
			else if (attrName.equalsIgnoreCase("VazbaPocetPrvek"))
				vazbaPocetPrvek = Double.parseDouble(attrValue.replace(',', '.'));
			else if (attrName.equalsIgnoreCase("VazbaIgnorovatPomer"))
				vazbaIgnorovatPomer = attrValue.equalsIgnoreCase("true");
			else if (attrName.equalsIgnoreCase("VazbaPricitatCenu"))
				vazbaPricitatCenu = attrValue.equalsIgnoreCase("true");
			else if (attrName.equalsIgnoreCase("VazbaZobrazovatNaVystupu"))
				vazbaZobrazovatNaVystupu = attrValue.equalsIgnoreCase("true");
			else if (attrName.equalsIgnoreCase("Value10"))
				value10 = attrValue;
			else if (attrName.equalsIgnoreCase("Value17"))
				value17 = attrValue;
			else if (attrName.equalsIgnoreCase("ZarukaVzor"))
				zarukaVzor = Integer.parseInt(attrValue);

		}
		// The id check runs after all attributes are applied, so a line without a usable ID throws
		// even when the other attributes parsed.
		if (!GM.isGuidValid(id))
			throw new Exception("Internal ERROR: document line ID not specified");
	}

	/**
	 * Expands the article's composition wherever its type allows.
	 */
	public void init(ODoklad doklad, OArtikl prvekHlavni, OZasoba zasHlavni, String skladID) throws Exception
	{
		init(doklad, prvekHlavni, zasHlavni, skladID, true);
	}

	/**
	 * Types 2 and 3 always expand arrSlozeni into sub-lines; type 4 does so only for isVyrobka
	 * documents and when iniSlozeni is true. Sub-lines are initialized recursively with iniSlozeni
	 * false, so type-4 components stop there while types 2 and 3 still expand. An empty
	 * composition or a component article that fails isValid throws.
	 */
	public void init(ODoklad doklad, OArtikl prvekHlavni, OZasoba zasHlavni, String skladID, boolean iniSlozeni) throws Exception
	{
		String skladPrvekID;
		ODokladPolozka polozka;

		if ((prvekHlavni.typArtiklu == 2 || prvekHlavni.typArtiklu == 3 || prvekHlavni.typArtiklu == 4)
				&& (prvekHlavni.typArtiklu != 4 || (doklad.isVyrobka() && iniSlozeni)))
		{
			if (prvekHlavni.arrSlozeni.size() == 0)
				throw new Exception(String.format("%s '%s' nemá definované složení!", CoApp.getTypArtikluName(prvekHlavni.typArtiklu), prvekHlavni.nazev));

			arrSubLines.clear();
			arrSubLinesDeleted.clear();

			for (OArtiklSlozeni slozeniItem : prvekHlavni.arrSlozeni)
			{
				// A component uses its own warehouse when it passes GM.isGuidValid, otherwise the
				// parent's skladID.
				if (GM.isGuidValid(slozeniItem.skladID))
					skladPrvekID = slozeniItem.skladID;
				else
					skladPrvekID = skladID;

				polozka = new ODokladPolozka();
				polozka.id = GM.newGuid();

				// The cached objects are set on the new sub-line first because init receives them
				// as its main article and stock.
				polozka.artikl = new OArtikl(slozeniItem.artiklPrvekID);
				polozka.zasoba = new OZasoba(skladPrvekID, slozeniItem.artiklPrvekID);
				if (polozka.artikl.isValid())
				{
					polozka.init(doklad, polozka.artikl, polozka.zasoba, skladPrvekID, false);
					// Sub-lines are marked with link type 1 and take the ratio, display, return
					// and price-list settings of the composition item.
					polozka.vazbaTypVazby = 1;
					polozka.vazbaPocetCelek = slozeniItem.pocetCelek;
					polozka.vazbaPocetPrvek = slozeniItem.pocetPrvek;
					polozka.vazbaIgnorovatPomer = slozeniItem.ignorovatPomer;
					polozka.vazbaZobrazovatNaVystupu = slozeniItem.zobrazovatNaVystupu;
					polozka.vazbaVratka = slozeniItem.vratka;
					polozka.vazbaCenikID = slozeniItem.cenikID;
					arrSubLines.add(polozka);
				}
				else
					throw new Exception(String.format("InternalERROR: databáze neobsahuje artikl s ID='%s'\n, který je prvkem '%s'!", slozeniItem.artiklPrvekID, prvekHlavni.nazev));
			}
		}

		// Transfer lines also look up the stock id of the same article in the target warehouse.
		if (doklad.isPrevodka())
			zasobaCilID = OZasoba.getZasobaID(doklad.cilovySkladID, prvekHlavni.id);

		artikl = new OArtikl(prvekHlavni);
		zasoba = new OZasoba(zasHlavni);
		zasobaID = zasHlavni.id;
		artiklID = prvekHlavni.id;
		this.skladID = skladID;
		zadanaMJ = prvekHlavni.MJ;

		// The VAT rate is set before pricing because loadDefaultPrice compares gross prices
		// through getBasePrice, which uses sazbaDPH.sazba.
		setSazbaDPH(doklad, prvekHlavni.druhSazbyDPH, prvekHlavni.povahaDphID, prvekHlavni.id);

		if (!TextUtils.isEmpty(prvekHlavni.cinnosti))
		{
			// Prvni cinnost z carkou oddeleneho seznamu kodu, ktera existuje v databazi
			Cursor cursor = null;
			try
			{
				// Codes are not trimmed, so a list written as "A, B" searches for " B"; each
				// missed cursor is closed at once, and the matching one is closed in finally.
				String[] arrKod = prvekHlavni.cinnosti.split(",");
				for (int i = 0; i < arrKod.length; i++)
				{
					cursor = DBase.db.rawQuery("SELECT ID FROM Cinnost WHERE Kod = ?", new String[] { arrKod[i] });
					if (cursor.moveToFirst())
					{
						cinnostID = cursor.getString(0);
						break;
					}
					else
						cursor.close();
				}
			}
			finally
			{
				try
				{
					if (cursor != null && !cursor.isClosed())
						cursor.close();
				}
				catch (Exception ex)
				{
				}
			}
		}

		// Type 2 lines get no default price because recalculate sums their prices from the
		// sub-lines.
		if (prvekHlavni.typArtiklu != 2)
			setDefaultPrice(doklad, prvekHlavni.vychoziCena, prvekHlavni.typVychoziCeny, zasHlavni);

		hmotnostJednotkova = prvekHlavni.hmotnost;
		typArtiklu = prvekHlavni.typArtiklu;

		// Document-level fixed-price flag, discount and date override whatever pricing set above.
		pevnaCena = doklad.pevneCeny;
		sleva = doklad.sleva;
		datumDod.setTimeInMillis(doklad.datumSplatDod.getTimeInMillis());
		poznamka = prvekHlavni.poznamka;
	}

	/**
	 * Sums the details' mnozstvi, with null giving 0, then passes the sum through GM.round with
	 * CoApp.qtyDecPlaces: details 1.5 and 2.25 give 3.75 before that call.
	 */
	public void updateQtyFromDet(ArrayList<ODokladPolozkaDetail> arrDetail)
	{
		mnozstvi = 0;
		if (arrDetail != null)
			for (int n = 0; n < arrDetail.size(); n++)
				mnozstvi += arrDetail.get(n).mnozstvi;
		mnozstvi = GM.round(mnozstvi, CoApp.qtyDecPlaces);
	}

	/**
	 * Propagates this line's mnozstvi to its sub-lines unless CoApp.podpolozkyPotvrzovatMnozstvi
	 * is set. Sub-lines with nothing stored and no ratio are skipped. A sub-line that does not
	 * edit details takes the ratio quantity directly; otherwise its single editable detail takes
	 * it and afterQtyEdited receives the detail's previous quantity, which is 0 when the detail
	 * fails isValid. With detLines null such sub-lines stay unchanged.
	 */
	public void updateQtyOnSubLines(ODoklad mainDoc, HashMap<String, ArrayList<ODokladPolozkaDetail>> detLines) throws Exception
	{
		OArtikl prvekHlav;
		ArrayList<ODokladPolozkaDetail> arrLnDetail;
		ODokladPolozkaDetail lnDetail;
		double chngQtyThis;

		if (!CoApp.podpolozkyPotvrzovatMnozstvi)
			for (ODokladPolozka subLn : arrSubLines)
			{
				if (subLn.mnozstviUlozene == 0 && subLn.vazbaPocetCelek == 0 && subLn.vazbaPocetPrvek == 0)
					continue;

				prvekHlav = subLn.getArtikl();
				if (!subLn.isEditDetails(prvekHlav, mainDoc))
					subLn.mnozstvi = subLn.getVazbaMnozstvi(mnozstvi);
				else if (detLines != null)
				{
					arrLnDetail = detLines.get(subLn.id);
					lnDetail = subLn.getSingleEditableDetail(mainDoc, arrLnDetail);
					if (lnDetail != null)
					{
						chngQtyThis = !lnDetail.isValid() ? 0.0 : lnDetail.mnozstvi;
						lnDetail.mnozstvi = subLn.getVazbaMnozstvi(mnozstvi);
						lnDetail.afterQtyEdited(mainDoc, subLn, detLines, 0, chngQtyThis);
					}
				}
			}
	}

	/**
	 * Returns the only document detail when there is exactly one and typEvidence is not 1. With
	 * none and typEvidence 0 it builds a new detail from the default positions when the movement
	 * allows it; two or more details give null.
	 */
	public ODokladPolozkaDetail getSingleEditableDetail(ODoklad mainDoc, ArrayList<ODokladPolozkaDetail> arrLnDetail)
	{
		int zasDetCount, nIdx;
		ODokladPolozkaDetail result = null, lnDetail;

		zasDetCount = 0;
		lnDetail = null;
		if (arrLnDetail != null)
			for (ODokladPolozkaDetail det : arrLnDetail)
				if (det.isDocDetail())
				{
					zasDetCount++;
					if (lnDetail == null)
						lnDetail = det;
				}

		if (zasDetCount == 1 && getArtikl().typEvidence != 1)
			result = lnDetail;
		else if (zasDetCount == 0 && getArtikl().typEvidence == 0 && mainDoc != null)
			if ((mainDoc.typSklPohybu == 2 && defSkPoz.isValid())
					|| (mainDoc.typSklPohybu == 1 && isZasobaDetForDefSkPoz)
					|| (mainDoc.typSklPohybu == 3 && (!CoApp.existSkPos(skladID) || isZasobaDetForDefSkPoz)
							&& (!CoApp.existSkPos(mainDoc.cilovySkladID) || defSkPozTo.isValid())))
			{
				result = new ODokladPolozkaDetail();
				result.zasDetail.zasobaID = zasobaID;
				// The source side is loaded unless this is a transfer from a store without
				// positions.
				if (!(mainDoc.typSklPohybu == 3) || CoApp.existSkPos(skladID))
					result.zasDetail.load(null, mainDoc, result, getArtikl(), defSkPoz);
				if (mainDoc.typSklPohybu == 3)
				{
					// The target side is filled only when defSkPozTo's id matches, ignoring case,
					// a position in CoApp.getSkPos for the target store.
					if (defSkPozTo.isValid())
						for (nIdx = 0; nIdx < CoApp.getSkPos(mainDoc.cilovySkladID).size(); nIdx++)
							if (defSkPozTo.id.equalsIgnoreCase(CoApp.getSkPos(mainDoc.cilovySkladID).get(nIdx).id))
							{
								result.zasDetailCil.zasobaID = zasobaCilID;
								result.zasDetailCil.load(null, mainDoc, result, getArtikl(), defSkPozTo);
								break;
							}
				}
			}
		return result;
	}

	public boolean hasSubLines()
	{
		return (arrSubLines != null && arrSubLines.size() > 0);
	}

	/**
	 * Returns false for null arguments, for article types 1 and 5 and for complete sets; otherwise
	 * it decides by typSklPohybu, and values above 4 give false.
	 */
	public boolean isEditDetails(OArtikl prvekHlav, ODoklad doklad)
	{
		boolean result = false;
		if (prvekHlav != null && doklad != null)
			if (prvekHlav.typArtiklu != 1 && prvekHlav.typArtiklu != 5 && prvekHlav.isSadaKomplet() == false)
				switch (doklad.typSklPohybu)
				{
					// Without a movement type, document type 14 needs CoApp.kontrolaDetaily plus
					// evidence or positions (or target positions when the source type is 8), type
					// 15 needs evidence or positions, and types 1 and 20 need editOrderDetails.
					case 0: // Neurčen
						if (doklad.typDokladu == 14 && CoApp.kontrolaDetaily
								&& (prvekHlav.typEvidence != 0 || CoApp.existSkPos(skladID)
										|| (doklad.typZdrojDokladu == 8 && CoApp.existSkPos(doklad.cilovySkladID))))
							result = true;
						else if (doklad.typDokladu == 15 && (prvekHlav.typEvidence != 0 || CoApp.existSkPos(skladID)))
							result = true;
						else if ((doklad.typDokladu == 1 || doklad.typDokladu == 20) && doklad.editOrderDetails)
							result = true;
						break;
					case 1: // Výdej
					case 2: // Příjem
					case 4: // Inventura
						if (prvekHlav.typEvidence != 0 || CoApp.existSkPos(skladID))
							result = true;
						break;
					case 3: // Převodka
						if (prvekHlav.typEvidence != 0 || CoApp.existSkPos(skladID) || CoApp.existSkPos(doklad.cilovySkladID))
							result = true;
						break;
				}
		return result;
	}

	/**
	 * With vazbaIgnorovatPomer the result is the fixed vazbaPocetPrvek, negated when vazbaVratka
	 * differs from the parent's sign: prvek 2 gives 2 for parent 5 and -2 for parent -5. Otherwise
	 * it is proportional: prvek 2, celek 3 and parent 6 give 4 before GM.round, or -4 when
	 * vazbaVratka is set. A celek of 0 gives 0.
	 */
	public double getVazbaMnozstvi(double nadrMncPolozka)
	{
		double result = 0;
		if (vazbaIgnorovatPomer)
			result = (vazbaVratka == (nadrMncPolozka < 0)) ? vazbaPocetPrvek : vazbaPocetPrvek * -1;
		else if (vazbaPocetCelek != 0)
			result = GM.round(vazbaPocetPrvek * (nadrMncPolozka / vazbaPocetCelek) * (vazbaVratka ? -1 : 1), 4);
		return roundVazbaMnozstvi(result);
	}

	/**
	 * Applies the same link rounding to this line's own mnozstvi.
	 */
	public void roundVazbaMnozstvi()
	{
		mnozstvi = roundVazbaMnozstvi(mnozstvi);
	}

	/**
	 * Only type-2 links without a fixed count are passed to GM.roundS5, and only when
	 * CoApp.podpolozkyZaokrouhleni_Zpusob is not negative; an exception from that call leaves the
	 * value unchanged.
	 */
	public double roundVazbaMnozstvi(double aMnozstvi)
	{
		double result;

		result = aMnozstvi;
		if (vazbaTypVazby == 2 && !vazbaIgnorovatPomer)
			if (CoApp.podpolozkyZaokrouhleni_Zpusob >= 0)
				try
				{
					result = GM.roundS5(result, 0, CoApp.podpolozkyZaokrouhleni_Zpusob, CoApp.podpolozkyZaokrouhleni_Rad, "");
				}
				catch (Exception ex)
				{
				}
		return result;
	}

	/**
	 * Falls back to mnozstviVzor when the ratio gives 0, or when the line is linked to a template
	 * or check line and the matching CoApp setting asks for exact cover or a cap. For example,
	 * ratio 4, mnozstviVzor 3, a valid polozkaVzorID and zavozVykrytJenDoVyseObj give 3.
	 */
	public double getSubLnExpQty(double nadrMncPolozka)
	{
		double result = getVazbaMnozstvi(nadrMncPolozka);
		if (result == 0 || (GM.isGuidValid(polozkaVzorID)
				&& (CoApp.zavozVykrytPresne || (CoApp.zavozVykrytJenDoVyseObj && mnozstviVzor < result)))
				|| (GM.isGuidValid(polozkaKontrolaID)
				&& (CoApp.kontrolaVykrytPresne || (CoApp.kontrolaJenDoVyseDokl && mnozstviVzor < result))))
			result = mnozstviVzor;
		return result;
	}

	/**
	 * Passing null makes setDefaultPrice load the stock from zasobaID when it needs it.
	 */
	public void setDefaultPrice(ODoklad doklad, double vychoziCena, int typVychoziCeny) throws Exception
	{
		setDefaultPrice(doklad, vychoziCena, typVychoziCeny, null);
	}

	/**
	 * Clears the price-list link first. For typProdCen 1 the price is the stock's nakCena (0 in a
	 * foreign currency) and no price list is read. Otherwise it starts from vychoziCena (negative
	 * or in another currency than the default list gives 0). It then tries the composition's list,
	 * the menu's list, the customer's lists in FC.Poradi order and the default list, stopping at
	 * the first one loadDefaultPrice accepts.
	 */
	public void setDefaultPrice(ODoklad doklad, double vychoziCena, int typVychoziCeny, OZasoba zasoba) throws Exception
	{
		Cursor c = null;
		String sql;
		boolean needOnlyBaseMena;
		polozkaCeniku.reset();
		polozkaCenikuHladinaID = "";
		if (doklad.typProdCen == 1)
		{
			if (zasoba == null)
				zasoba = new OZasoba(zasobaID);
			cenaJednotkova = doklad.vCiziMene() ? 0 : zasoba.nakCena;
			// For document types 13, 4 and 6 going abroad with
			// CoApp.proZahraniciTypCenyPouzeZaklad set, the price type is 2; otherwise it follows
			// the menu, 2 or 0.
			if ((doklad.typDokladu == 13 || doklad.typDokladu == 4 || doklad.typDokladu == 6) && (CoApp.proZahraniciTypCenyPouzeZaklad && doklad.doZahranici()))
				typCeny = 2;
			else
				typCeny = doklad.fromMenu.typCeny == 2 ? 2 : 0;
		}
		else
		{
			cenaJednotkova = vychoziCena < 0 ? 0 : vychoziCena;
			if (doklad.vCiziMene(CoApp.vychoziCenik.kodMeny))
				cenaJednotkova = 0;
			this.typCeny = typVychoziCeny;

			try
			{
				// When the document has no currency code or its code is the only price-list
				// currency, the currency join is left out of the single-list queries and their
				// parameters drop the currency code.
				needOnlyBaseMena = TextUtils.isEmpty(doklad.kodMeny) || (CoApp.arrMenyCeniku.size() == 1 && CoApp.arrMenyCeniku.get(0).equalsIgnoreCase(doklad.kodMeny));

				// Ceník ze složení nadřazeného artiklu
				if (GM.isGuidValid(vazbaCenikID))
				{
					sql = String.format("SELECT PC.* FROM PolozkaCeniku AS PC %s WHERE PC.Cenik = ? AND PC.Artikl = ?",
							(needOnlyBaseMena ? "" : "INNER JOIN Cenik AS C ON (C.ID = PC.Cenik AND C.KodMeny LIKE ?)"));
					c = DBase.db.rawQuery(sql, needOnlyBaseMena ? new String[] { vazbaCenikID, String.valueOf(artiklID) }
							: new String[] { String.valueOf(doklad.kodMeny), vazbaCenikID, String.valueOf(artiklID) });
					// A successful load returns at once; the finally block still closes the cursor
					// and applies the menu's price type.
					if (loadDefaultPrice(c, doklad))
						return;
					c.close();
				}

				// Ceník nastavený v menu dokladu
				if (GM.isGuidValid(doklad.fromMenu.cenikID))
				{
					sql = String.format("SELECT PC.* FROM PolozkaCeniku AS PC  %s WHERE PC.Cenik = ? AND PC.Artikl = ?",
							(needOnlyBaseMena ? "" : "INNER JOIN Cenik AS C ON (C.ID = PC.Cenik AND C.KodMeny LIKE ?)"));
					c = DBase.db.rawQuery(sql, needOnlyBaseMena ? new String[] { doklad.fromMenu.cenikID, String.valueOf(artiklID) }
							: new String[] { String.valueOf(doklad.kodMeny), doklad.fromMenu.cenikID, String.valueOf(artiklID) });
					if (loadDefaultPrice(c, doklad))
						return;
					c.close();
				}

				// Ceníky přiřazené firmě
				if (doklad.odberatel.arrCenik.size() > 0)
				{
					sql = "SELECT PC.* FROM FirmaCenik AS FC"
							+ " INNER JOIN Cenik AS C ON (FC.Firma = ? AND FC.Cenik = C.ID AND C.KodMeny LIKE ?)"
							+ " INNER JOIN PolozkaCeniku AS PC ON (PC.Artikl = ? AND PC.Cenik = C.ID)"
							+ " ORDER BY FC.Poradi";
					c = DBase.db.rawQuery(sql, new String[] { String.valueOf(doklad.odberatel.id), String.valueOf(doklad.kodMeny), String.valueOf(artiklID) });
					if (loadDefaultPrice(c, doklad))
						return;
					c.close();
				}

				// Výchozí ceník v nastavení
				if (CoApp.vychoziCenik.isValid())
				{
					sql = String.format("SELECT PC.* FROM PolozkaCeniku AS PC %s WHERE PC.Cenik = ? AND PC.Artikl = ?", (needOnlyBaseMena ? "" : "INNER JOIN Cenik AS C ON (C.ID = PC.Cenik AND C.KodMeny LIKE ?)"));
					c = DBase.db.rawQuery(sql, needOnlyBaseMena ? new String[] { String.valueOf(CoApp.vychoziCenik.id), String.valueOf(artiklID) }
							: new String[] { String.valueOf(doklad.kodMeny), String.valueOf(CoApp.vychoziCenik.id), String.valueOf(artiklID) });
					if (loadDefaultPrice(c, doklad))
						return;
					c.close();
				}
			}
			finally
			{
				try
				{
					if (c != null && !c.isClosed())
						c.close();
				}
				catch (Exception ex)
				{
				}
				// Runs on every path, including the early returns, so a menu typCeny of 2
				// overrides the type a price-list row set.
				if (doklad.fromMenu.typCeny == 2)
					typCeny = 2;
			}
		}
	}

	/**
	 * Walks the price-list rows on the caller's cursor, comparing prices as net values from
	 * getBasePrice and skipping non-positive ones. When the customer has price levels, each row's
	 * levels, in FCH.Poradi order, are examined before the row itself. The mode comes from the
	 * customer, 0 when the customer fails isValid. Mode 0 keeps the lowest, mode 1 the highest,
	 * and mode 2 takes the first positive price at once; any other mode selects nothing and
	 * returns false.
	 */
	private boolean loadDefaultPrice(Cursor c, ODoklad doklad) throws Exception
	{
		boolean result = false;
		double minCena, cenaJednSDPH;
		OCenikPolozka prcPoloz, prcPolozMin;

		OCenikPolozkaHladina prcHladina, prcHladinaMin;
		int srovCen;

		minCena = 0;
		srovCen = doklad.odberatel.isValid() ? doklad.odberatel.zpusobVyberuCeny : 0; // 0 - MinCena, 1 - MaxCena, 2 - 1.NejCena, <0 - nemenit

		prcPoloz = new OCenikPolozka();
		prcHladina = new OCenikPolozkaHladina();
		prcPolozMin = new OCenikPolozka();
		prcHladinaMin = new OCenikPolozkaHladina();
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			prcPoloz.load(c);
			if (doklad.odberatel.arrHladina.size() > 0)
			{
				Cursor cH = null;
				try
				{
					String sql = "SELECT PCH.* FROM PolozkaCenikuHladina AS PCH"
							+ " INNER JOIN FirmaCenovaHladina AS FCH ON (PCH.PolozkaCeniku=? AND FCH.Firma = ? AND FCH.CenovaHladina = PCH.CenovaHladina)"
							+ " ORDER BY FCH.Poradi";
					cH = DBase.db.rawQuery(sql, new String[] { String.valueOf(prcPoloz.id), String.valueOf(doklad.odberatel.id) });
					cH.moveToFirst();
					while (!cH.isAfterLast())
					{
						prcHladina.load(cH);

						cenaJednSDPH = getBasePrice(prcHladina.cena, prcHladina.typCeny);
						if (cenaJednSDPH <= 0)
						{
						}
						else
						{
							switch (srovCen)
							{
								case 0: // Nejnižší ceny
								case 1: // Nejvyšší ceny
									// For rows priced 100, 80 and 120, mode 0 keeps 80 (minCena 0
									// accepts the first candidate) and mode 1 keeps 120.
									if ((srovCen == 0 && (cenaJednSDPH < minCena || minCena == 0)) || (srovCen == 1 && cenaJednSDPH > minCena))
									{
										prcPolozMin.copyFrom(prcPoloz);
										prcHladinaMin.copyFrom(prcHladina);
										minCena = cenaJednSDPH;
									}
									break;
								case 2: // První nejlepší cena
									setPrice(doklad, prcPoloz, prcHladina);
									return true;
							}
						}

						cH.moveToNext();
					}
				}
				finally
				{
					try
					{
						if (cH != null && !cH.isClosed())
							cH.close();
					}
					catch (Exception ex)
					{
					}
				}
			}

			cenaJednSDPH = getBasePrice(prcPoloz.cena, prcPoloz.typCeny);
			if (cenaJednSDPH <= 0)
			{
			}
			else
			{
				switch (srovCen)
				{
					case 0: // Nejnižší ceny
					case 1: // Nejvyšší ceny
						if ((srovCen == 0 && (cenaJednSDPH < minCena || minCena == 0)) || (srovCen == 1 && cenaJednSDPH > minCena))
						{
							prcPolozMin.copyFrom(prcPoloz);
							// Choosing the row's own price clears any level chosen earlier, so
							// setPrice then uses the row's price.
							prcHladinaMin.reset();
							minCena = cenaJednSDPH;
						}
						break;
					case 2: // První nejlepší cena
						setPrice(doklad, prcPoloz);
						return true;
				}
			}

			c.moveToNext();
		}

		if (prcPolozMin.isValid())
		{
			setPrice(doklad, prcPolozMin, prcHladinaMin);
			result = true;
		}
		return result;
	}

	/**
	 * Type 0 prices are returned as they are; any other type is treated as gross and has its VAT
	 * share sazba/(100+sazba) removed, each step passing through GM.round. With sazba 21 and cena
	 * 121 the unrounded result is 121 minus 21, so 100.
	 */
	private double getBasePrice(double cena, int typCeny)
	{
		return typCeny == 0 ? cena : GM.round(cena - GM.round(GM.round(sazbaDPH.sazba / (100 + sazbaDPH.sazba), 4) * cena, 2), 2);
	}

	private void setPrice(ODoklad doklad, OCenikPolozka polozka) throws Exception
	{
		setPrice(doklad, polozka, null);
	}

	/**
	 * A valid level supplies price and type, otherwise the list row does; the level id is stored
	 * whenever the level object is non-null, and a row with its own VAT setting reloads sazbaDPH
	 * for the document's country and date.
	 */
	private void setPrice(ODoklad doklad, OCenikPolozka polozka, OCenikPolozkaHladina hladina) throws Exception
	{
		if (hladina == null || !hladina.isValid())
		{
			cenaJednotkova = polozka.cena;
			typCeny = polozka.typCeny;
		}
		else
		{
			cenaJednotkova = hladina.cena;
			typCeny = hladina.typCeny;
		}

		polozkaCeniku.copyFrom(polozka);
		polozkaCenikuHladinaID = (hladina == null ? "" : hladina.id);

		if (polozka.dphVlastniSazba)
			sazbaDPH.load(polozka.dphDruhSazby, polozka.dphPovahaID, doklad.dphStatID, doklad.datumUcPripadu);
	}

	/**
	 * An article-specific VAT setting for the document's country replaces the passed druhSazby and
	 * povahaDPHID; without one the passed values are used.
	 */
	public void setSazbaDPH(ODoklad doklad, int druhSazby, String povahaDPHID, String artiklID) throws Exception
	{
		OArtiklDPH artiklDPH;

		if (GM.isGuidValid(doklad.dphStatID) && GM.isGuidValid(artiklID))
		{
			artiklDPH = new OArtiklDPH();
			artiklDPH.load(artiklID, doklad.dphStatID);
			if (artiklDPH.isValid())
			{
				druhSazby = artiklDPH.druhSazbyDPH;
				povahaDPHID = artiklDPH.povahaID;
				sazbaDPH.load(druhSazby, povahaDPHID, doklad.dphStatID, doklad.datumUcPripadu);
				return;
			}
		}

		sazbaDPH.load(druhSazby, povahaDPHID, doklad.dphStatID, doklad.datumUcPripadu);
	}

	/**
	 * Converts the unit or discounted price between net and gross by typCeny: type 0 at 21 percent
	 * and 100 gives 121 before GM.round when VAT is wanted, type 1 at 121 gives 100 unrounded
	 * without it, type 3 gives 0 without VAT, and type 2 is unchanged.
	 */
	public double getUnitPrice(boolean includedVat, boolean usePriceAfterDiscount) throws Exception
	{
		double result = (usePriceAfterDiscount ? cenaPoSleve : cenaJednotkova);
		switch (typCeny)
		{
			case 0: // Cena bez DPH
				if (includedVat)
					result = GM.round(result + GM.round((sazbaDPH.sazba * result) / 100, 2), 4);
				break;
			case 1: // Cena s DPH
				if (!includedVat)
					result = GM.round(result - GM.round(GM.round(sazbaDPH.sazba / (100 + sazbaDPH.sazba), 4) * result, 2), 4);
				break;
			case 2: // Nepodléhá DPH
				break;
			case 3: // Pouze DPH
				if (!includedVat)
					result = 0.0;
				break;
			default:
				throw new Exception(String.format("Internal ERROR: unknow price type (%d)!", typCeny));
		}
		return result;
	}

	/**
	 * Sub-lines are recalculated first because a type-2 line sums their results. A price type
	 * outside 0 to 3 throws after the sub-lines have already changed.
	 */
	public void recalculate() throws Exception
	{
		for (ODokladPolozka subLn : arrSubLines)
			subLn.recalculate();

		if (typArtiklu == 2)
		{
			cenaJednotkova = 0;
			cenaPoSleve = 0;
			cenaZaklad = 0;
			cenaDPH = 0;
			cenaCelkem = 0;
			for (ODokladPolozka subLn : arrSubLines)
			{
				// Unit prices are weighted by the sub-line's quantity for one parent unit: a
				// sub-line price of 10 with ratio 2 per unit adds 20, while the totals are simple
				// sums.
				cenaJednotkova += subLn.cenaJednotkova * subLn.getVazbaMnozstvi(1);
				cenaPoSleve += subLn.cenaPoSleve * subLn.getVazbaMnozstvi(1);
				cenaZaklad += subLn.cenaZaklad;
				cenaDPH += subLn.cenaDPH;
				cenaCelkem += subLn.cenaCelkem;
			}
			cenaJednotkova = GM.round(cenaJednotkova, 4);
			cenaPoSleve = GM.round(cenaPoSleve, 4);
			cenaZaklad = GM.round(cenaZaklad, 2);
			cenaDPH = GM.round(cenaDPH, 2);
			cenaCelkem = GM.round(cenaCelkem, 2);
		}
		else
		{
			// The discount applies unless the price is fixed or the list item is exempt from
			// document discounts: 200 with sleva 10 gives 180.
			cenaPoSleve = GM.round(cenaJednotkova, 4);
			if (!pevnaCena && sleva != 0)
				if (!polozkaCeniku.isValid() || !polozkaCeniku.nepodlehaSleveDokladu)
					cenaPoSleve = GM.round(cenaJednotkova - ((cenaJednotkova * sleva) / 100), 4);

			switch (typCeny)
			{
				case 0: // Cena bez DPH
					// Net price: 3 units at 180 give a base of 540, 21 percent VAT of 113.4 and a
					// total of 653.4, each passed through GM.round with 2.
					cenaZaklad = GM.round(mnozstvi * cenaPoSleve, 2);
					cenaDPH = GM.round(((cenaZaklad * sazbaDPH.sazba) / 100), 2);
					cenaCelkem = GM.round(cenaZaklad + cenaDPH, 2);
					break;
				case 1: // Cena s DPH
					// Gross price: the total comes from quantity times price, the VAT from
					// GM.getVatPrice, and the base is the remainder.
					cenaCelkem = GM.round(mnozstvi * cenaPoSleve, 2);
					cenaDPH = GM.round(GM.getVatPrice(cenaCelkem, sazbaDPH.sazba), 2);
					cenaZaklad = GM.round(cenaCelkem - cenaDPH, 2);
					break;
				case 2: // Nepodléhá DPH
					cenaCelkem = GM.round(mnozstvi * cenaPoSleve, 2);
					cenaZaklad = GM.round(cenaCelkem, 2);
					cenaDPH = 0.0;
					break;
				case 3: // Pouze DPH
					cenaCelkem = GM.round(mnozstvi * cenaPoSleve, 2);
					cenaZaklad = 0.0;
					cenaDPH = GM.round(cenaCelkem, 2);
					break;
				default:
					throw new Exception(String.format("Internal ERROR: unknow price type (%d)!", typCeny));
			}
		}
	}

	/**
	 * True only when mnozstvi is positive, the article is not a complete set or type 1 or 5, the
	 * document has a movement type, and the article has evidence or a store involved has
	 * positions; negative quantities never require details.
	 */
	public boolean vyzadujeDetaily(ODoklad doklad, OArtikl prvekHlavni)
	{
		boolean result = false;
		result = (mnozstvi > 0);
		if (result)
			result = prvekHlavni.isSadaKomplet() == false;
		if (result)
			result = (!(prvekHlavni.typArtiklu == 1 || prvekHlavni.typArtiklu == 5));
		if (result)
			result = doklad.typSklPohybu != 0;
		if (result)
			result = (prvekHlavni.typEvidence != 0 || CoApp.existSkPos(skladID)
					|| (doklad.typSklPohybu == 3 && CoApp.existSkPos(doklad.cilovySkladID)));
		return result;
	}

	/**
	 * Uses the stored typArtiklu set by init, so a line loaded from the table keeps the reset
	 * value 0 and passes the type test.
	 */
	public boolean shouldCheckStoreQty(ODoklad doklad, boolean skipCheck)
	{
		return (typArtiklu != 1 && typArtiklu != 5 && typArtiklu != 2 && typArtiklu != 3 && !skipCheck && (doklad.typSklPohybu == 1 || doklad.typSklPohybu == 3));
	}

	/**
	 * Clears the defaults, then takes the source position from the stock's vychoziSkPozID when the
	 * store config asks for it, falling back to altSkPoz. The target side does the same from the
	 * target store's stock. Sub-lines repeat this with the same configs, each using its own
	 * skladID.
	 */
	public void updateDefautlSkPoz(ODoklad doc, HashMap<String, SkladSkPozConfig> skPozConfig, SkladSkPozConfig skPozConfigTo)
	{
		defSkPoz.reset();
		defSkPozTo.reset();
		scanSkPoz = false;
		scanSkPozTo = false;
		isZasobaDetForDefSkPoz = false;

		SkladSkPozConfig cfgData;
		if (skPozConfig.containsKey(skladID))
		{
			cfgData = skPozConfig.get(skladID);
			if (cfgData.pouzitPoziceZasob)
				defSkPoz.load(getZasoba().vychoziSkPozID);
			if (!defSkPoz.isValid() && cfgData.altSkPoz.isValid())
				defSkPoz.copyFrom(cfgData.altSkPoz);
			scanSkPoz = cfgData.scanovatPozici;
		}
		// isZasobaDetForDefSkPoz is true only when typEvidence is 0 and the stock detail at the
		// default position holds a positive mnozstvi.
		if (defSkPoz.isValid() && GM.isGuidValid(zasobaID) && getArtikl().typEvidence == 0)
			isZasobaDetForDefSkPoz = (new OZasobaDetail(zasobaID, defSkPoz.id, "").mnozstvi > 0);

		if (skPozConfigTo != null && doc != null)
		{
			if (skPozConfigTo.pouzitPoziceZasob)
				defSkPozTo.load(new OZasoba(doc.cilovySkladID, artiklID).vychoziSkPozID);
			if (!defSkPozTo.isValid() && skPozConfigTo.altSkPoz.isValid())
				defSkPozTo.copyFrom(skPozConfigTo.altSkPoz);
			scanSkPozTo = skPozConfigTo.scanovatPozici;
		}

		for (ODokladPolozka subLn : arrSubLines)
			subLn.updateDefautlSkPoz(doc, skPozConfig, skPozConfigTo);
	}
}
