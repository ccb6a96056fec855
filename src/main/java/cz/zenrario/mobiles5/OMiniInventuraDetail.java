/*
 * Holds one position of a mini-inventory, stored as a row of MiniInventuraDetail. It carries the
 * expected quantity, the picked quantity and the quantity stored as Mnozstvi. Positions arrive as
 * XML attributes in loadFromXML and are stored with save(true); later, save(false) writes back
 * only Datum and Mnozstvi. saveToXML then exports them as Polozka elements with a computed
 * difference. createDbTable has to run before any load or save touches the table.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class OMiniInventuraDetail {
  public static final String TBL_NAME = "MiniInventuraDetail";
  public  String zasobaDetailID;
  public  String zasobaID;
  public  String skPozKod;
  public  String skladID;
  public  String skladKod;
  public  String serie;
  /**
   * The calendar object is created once per instance; reset and load only change its time, so a
   * caller holding this reference sees later loads.
   */
  public  GregorianCalendar dtExspirace = new GregorianCalendar();
  public  String artiklID;
  public  String artiklKod;
  public  String artiklKatalog;
  public  String artiklNazev;
  public  String artiklBC;
  public  String artiklMJ;
  /**
   * Filled from the XML attribute Mnozstvi, while mnozstvi is a separate value stored in the
   * Mnozstvi column and exported as MnozstviZadane.
   */
  public  double ocekMnostvi;
  public  double pickMnozstvi;
  public  String pickPDA;
  public  GregorianCalendar dtEdit = new GregorianCalendar();
  public  double mnozstvi;
  public  boolean isNew;  // Pozice, ktera neexistuje v aktualnim stavu.
  
  public OMiniInventuraDetail() {
    super();
    reset();
  }
  public OMiniInventuraDetail(Cursor c) {
    super();
    load(c);
  }
  /**
   * sID is matched against the ZasobaDetail column, not Zasoba.
   */
  public OMiniInventuraDetail(String sID) {
    super();
    load(sID);
  }
  public boolean isValid() {
    return GM.isGuidValid(this.zasobaDetailID); 
  }
  public void reset() {
    this.zasobaDetailID        = "";
    this.zasobaID              = "";
    this.skPozKod              = "";
    this.skladID               = "";
    this.skladKod              = "";
    this.serie                 = "";
    // Time 0 is the Java epoch; with no Exspirace or Datum value the calendars keep it.
    this.dtExspirace.setTimeInMillis(0);
    this.artiklID              = "";
    this.artiklKod             = "";
    this.artiklKatalog         = "";
    this.artiklNazev           = "";
    this.artiklBC              = "";
    this.artiklMJ              = "";
    this.ocekMnostvi           = 0;
    this.pickMnozstvi          = 0;
    this.pickPDA               = "";
    this.dtEdit.setTimeInMillis(0);
    this.mnozstvi              = 0;
    this.isNew                 = false;
  }
  
  public void load(String sID) {
    this.reset();
    // Resetting before the GUID check leaves defaults and isValid false for a bad ID or a missing
    // row.
    if (!GM.isGuidValid(sID)) return;
    Cursor c = null;
    try {
      // Only the first row with this ZasobaDetail is used; the column is indexed but not unique.
      c = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ZasobaDetail = '%s'", TBL_NAME, sID), null);
      if (c.moveToFirst())
        this.load(c);
    } finally {
      try { if (c!=null && !c.isClosed()) c.close(); } catch (Exception ignored) { }
    }
  }
  public void load(Cursor c) {
    this.reset();
    if (c.isClosed() || c.isBeforeFirst() || c.isAfterLast()) return;

    this.zasobaDetailID        = DBase.getString       (c, "ZasobaDetail");
    this.zasobaID              = DBase.getString       (c, "Zasoba");
    this.skPozKod              = DBase.getString       (c, "SkPoziceKod");
    this.skladID               = DBase.getString       (c, "SkladID");
    this.skladKod              = DBase.getString       (c, "SkladKod");
    this.serie                 = DBase.getString       (c, "Serie");
    this.dtExspirace.setTimeInMillis(DBase.getTimeInMillis  (c, "Exspirace"));
    this.artiklID              = DBase.getString       (c, "ArtiklID");
    this.artiklKod             = DBase.getString       (c, "ArKod");
    this.artiklKatalog         = DBase.getString       (c, "ArKatalog");
    this.artiklNazev           = DBase.getString       (c, "ArNazev");
    this.artiklBC              = DBase.getString       (c, "ArCarovyKod");
    this.artiklMJ              = DBase.getString       (c, "ArJednotka");
    this.ocekMnostvi           = DBase.getDouble       (c, "OcekMnozstvi");
    this.pickMnozstvi          = DBase.getDouble       (c, "PickMnozstvi");
    this.pickPDA               = DBase.getString       (c, "PickPDA");
    this.mnozstvi              = DBase.getDouble       (c, "Mnozstvi");
    this.dtEdit.setTimeInMillis(DBase.getTimeInMillis  (c, "Datum"));
    this.isNew                 = DBase.getBool         (c, "IsNew");
  }
  
  /**
   * An insert writes every column; an update writes only Datum and Mnozstvi, keyed by
   * zasobaDetailID. An update touching no row throws, and insertOrThrow throws on failure, so the
   * caller always learns of a lost write. If several rows share the key, all of them get the
   * update.
   */
  public void save(boolean bInsert) throws Exception {
    ContentValues v = new ContentValues();
    v.put("Datum"          , DBase.dbTime(this.dtEdit));
    v.put("Mnozstvi"       , this.mnozstvi);
    if (bInsert) {
      v.put("ZasobaDetail" , DBase.dbGuid(this.zasobaDetailID));
      v.put("Zasoba"       , DBase.dbGuid(this.zasobaID));
      v.put("SkPoziceKod"  , this.skPozKod);
      v.put("SkladID"      , DBase.dbGuid(this.skladID));
      v.put("SkladKod"     , this.skladKod);
      v.put("Serie"        , this.serie);
      v.put("Exspirace"    , DBase.dbTime(this.dtExspirace));
      v.put("ArtiklID"     , DBase.dbGuid(this.artiklID));
      v.put("ArKod"        , this.artiklKod);
      v.put("ArKatalog"    , this.artiklKatalog);
      v.put("ArNazev"      , this.artiklNazev);
      v.put("ArCarovyKod"  , this.artiklBC);
      v.put("ArJednotka"   , this.artiklMJ);
      v.put("OcekMnozstvi" , this.ocekMnostvi);
      v.put("PickMnozstvi" , this.pickMnozstvi);
      v.put("PickPDA"      , this.pickPDA);
      v.put("IsNew"        , this.isNew);
      DBase.db.insertOrThrow(TBL_NAME, null, v);
    } else {
      if (DBase.db.update(TBL_NAME, v, "ZasobaDetail=?", new String[]{this.zasobaDetailID}) < 1)
        throw new Exception("Updating record in MiniInventuraDetail failed!");
    }
  }
  
  /*xml
  <Polozka
    ZasobaDetail_ID
    Zasoba_ID
    Artikl_ID
    Sklad_ID
    SkPoziceKod
    Serie
    Exspirace
    DatumCasKontroly
    MnozstviPredpoklad
    MnozstviPickovane
    MnozstviZadane
    MnozstviRozdil/>
   */
  public void saveToXML(XmlSerializer serializer) throws IllegalArgumentException, IllegalStateException, IOException {
    // A new position with zero quantity writes nothing at all; zero quantities of existing
    // positions are still exported.
    if (this.isNew && this.mnozstvi==0)  // Nove zaznamy s nulovou hodnotou posilat nebudeme.
      return;
    serializer.startTag("", "Polozka");                                                                          
       // For isNew positions both IDs are sent as the constant GUID literal instead of their own
       // values, while Artikl_ID and Sklad_ID are still sent as stored.
       GM.addXmlElement(serializer, "ZasobaDetail_ID"    , this.isNew ? "00000000-0000-0000-0000-000000000000" : this.zasobaDetailID);
       GM.addXmlElement(serializer, "Zasoba_ID"          , this.isNew ? "00000000-0000-0000-0000-000000000000" : this.zasobaID);
       GM.addXmlElement(serializer, "Artikl_ID"          , this.artiklID);
       GM.addXmlElement(serializer, "Sklad_ID"           , this.skladID);
       GM.addXmlElement(serializer, "SkPoziceKod"        , this.skPozKod);
       GM.addXmlElement(serializer, "Serie"              , this.serie);
       GM.addXmlElement(serializer, "Exspirace"          , GM.formatDateTimeForXML(this.dtExspirace));
       GM.addXmlElement(serializer, "DatumCasKontroly"   , GM.formatDateTimeForXML(this.dtEdit));
       GM.addXmlElement(serializer, "MnozstviPredpoklad" , GM.formatQty(this.ocekMnostvi, 4));
       GM.addXmlElement(serializer, "MnozstviPickovane"  , GM.formatQty(this.pickMnozstvi, 4));
       GM.addXmlElement(serializer, "MnozstviZadane"     , GM.formatQty(this.mnozstvi, 4));
       // Difference = mnozstvi + pickMnozstvi - ocekMnostvi, passed to GM.formatQty with 4.
       // Example: expected 10, picked 2, entered 7 gives 7 + 2 - 10 = -1.
       GM.addXmlElement(serializer, "MnozstviRozdil"     , GM.formatQty(this.mnozstvi+this.pickMnozstvi-this.ocekMnostvi, 4));
    // Closes the innermost open element by its current name, so every GM.addXmlElement call must
    // leave no tag open for this to close Polozka.
    serializer.endTag(serializer.getNamespace(), serializer.getName());
  }

  /*xml
  <Polozka
    ZasobaDetail_ID=""
    Zasoba_ID="" 
    Artikl_ID=""
    Kod=""
    Katalog=""
    Nazev=""
    CarovyKod=""
    Jednotka=""
    Sklad=""
    Serie=""
    Mnozstvi=""
    PickMnozstvi=""
    PickPda=""/>
   */
  public void loadFromXML(XmlPullParser xpp) throws Exception {
    // Resetting first means any attribute that is absent keeps its default. The dates stay at the
    // epoch, and skladID stays empty, since the Sklad attribute fills only skladKod.
    this.reset();
    // Nacitani atributu ...
    for (int i = 0; i < xpp.getAttributeCount(); i++) {
      String sAttrName  = xpp.getAttributeName(i);
      String sAttrValue = xpp.getAttributeValue(i);
      // The quantity attributes have commas replaced by dots before parsing, so "1,5" becomes 1.5.
      // Text that still does not parse throws NumberFormatException, which leaves this method.
      if (sAttrName.equalsIgnoreCase("ZasobaDetail_ID"))
        this.zasobaDetailID = sAttrValue;
      else if (sAttrName.equalsIgnoreCase("Zasoba_ID"))
        this.zasobaID = sAttrValue;
      else if (sAttrName.equalsIgnoreCase("Artikl_ID"))
        this.artiklID = sAttrValue;
      else if (sAttrName.equalsIgnoreCase("Kod"))
        this.artiklKod = sAttrValue;
      else if (sAttrName.equalsIgnoreCase("Katalog"))
        this.artiklKatalog = sAttrValue;
      else if (sAttrName.equalsIgnoreCase("Nazev"))
        this.artiklNazev = sAttrValue;
      else if (sAttrName.equalsIgnoreCase("CarovyKod"))
        this.artiklBC = sAttrValue;
      else if (sAttrName.equalsIgnoreCase("Jednotka"))
        this.artiklMJ = sAttrValue;
      else if (sAttrName.equalsIgnoreCase("Sklad"))
        this.skladKod = sAttrValue;
      else if (sAttrName.equalsIgnoreCase("Serie"))
        this.serie = sAttrValue;
      else if (sAttrName.equalsIgnoreCase("Mnozstvi"))                 // Predpoklad
        this.ocekMnostvi = Double.parseDouble(sAttrValue.replace(',','.'));
      else if (sAttrName.equalsIgnoreCase("PickMnozstvi"))
        this.pickMnozstvi = Double.parseDouble(sAttrValue.replace(',','.'));
      else if (sAttrName.equalsIgnoreCase("PickPda"))
        this.pickPDA = sAttrValue;
    }
    // Only the two IDs are checked; an invalid one throws with the other fields already filled,
    // and Artikl_ID is not checked at all.
    if (!GM.isGuidValid(this.zasobaDetailID))
      throw new Exception("Internal ERROR: zasobaDetailID not specified");
    if (!GM.isGuidValid(this.zasobaID))
      throw new Exception("Internal ERROR: zasobaID not specified");
  }
  
  /**
   * Uses plain CREATE TABLE and CREATE INDEX, so calling this while the table exists makes SQLite
   * throw. The text columns use the UNICODE collation, and the index on ZasobaDetail serves
   * load(String) and the update in save.
   */
  public static void createDbTable() {
    DBase.db.execSQL(String.format(
        "CREATE TABLE %s (ZasobaDetail text,Zasoba text,SkPoziceKod text COLLATE UNICODE,SkladID text,SkladKod text COLLATE UNICODE,"+
        "Serie  text COLLATE UNICODE,Exspirace datetime,ArtiklID text,ArKod  text COLLATE UNICODE,ArKatalog text COLLATE UNICODE,"+
        "ArNazev  text COLLATE UNICODE,ArCarovyKod text COLLATE UNICODE,ArJednotka text COLLATE UNICODE,OcekMnozstvi real,PickMnozstvi real,"+
        "PickPDA text COLLATE UNICODE,Mnozstvi real,Datum datetime,IsNew bit)", TBL_NAME));
    DBase.db.execSQL(String.format("CREATE INDEX %s_Idx_ZasDet ON %s (ZasobaDetail)", TBL_NAME, TBL_NAME));
  }
  /**
   * Copies only the six article fields and leaves quantities, stock location and IDs untouched; a
   * null article throws NullPointerException.
   */
  public void setArtikl(OArtikl pArtikl) {
    artiklID    = pArtikl.id;     
    artiklNazev = pArtikl.nazev;     
    artiklBC    = pArtikl.BC;       
    artiklMJ    = pArtikl.MJ;       
    artiklKod   = pArtikl.kod;     
    artiklKatalog = pArtikl.katalog;
  }
}
// end of OMiniInventuraDetail
