/*
 * Holds one row of the Menu table and builds a navigation tree out of such rows. Each object
 * starts from the defaults in reset and is then filled from a cursor row or by ID. loadSubMenu,
 * called on a root of typMenu 0, reads all visible rows in Poradi order into one shared list. Each
 * level claims its direct children from that list by nulling their slots, and recurses into child
 * folders. Each level then drops empty folders and, depending on its other children, type-3 items,
 * and non-root levels that keep content get a back entry. vzorPrefixVyhovuje tests a string
 * against the prefix list stored in vzorPrefix.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

/**
 * The public fields mirror Menu columns, except parentItem, arrSubItem and iconId, which are never
 * read from or written to the table and exist only in the tree built by loadSubMenu.
 */
public class OMenu {
  public String    id                            ;
  public String    parentID                      ;
  public String    kod                           ;
  public String    nazev                         ;
  public int       typMenu                       ;
  public int       typDokladu                    ;
  public int       zaokrouhleniCelkem_Typ        ;
  public int       zaokrouhleniCelkem_Zpusob     ;
  public int       zaokrouhleniCelkem_Rad        ;
  public String    zaokrouhleni_ID               ;
  public int       zaokrouhleniDPH_Typ           ;
  public int       zaokrouhleniDPH_Zpusob        ;
  public int       zaokrouhleniDPH_Rad           ;
  public String    zaokrouhleniDPH_ID            ;
  public boolean   sazbaDPHProZaokrouhleni_Prevazujici;
  public int       sazbaDPHProZaokrouhleni_DruhSazby ;
  public int       splatnostDod                  ;
  public int       poradi                        ;
  public boolean   zobrazit                      ;
  public boolean   tisknoutBaliky                ;
  public boolean   tisknoutCeny                  ;
  public boolean   vyzadovatPodpis               ;
  public String    vzorPrefix                    ;
  public String    cisRadaID                     ;
  public String    zpusobPlatbyID                ;
  public String    skupinaS5ID                   ;
  public String    cenikID                       ;
  public boolean   cenikOmezujeArtikly           ;
  public String    kodMeny                       ;
  public String    dphStatID                     ;
  public int       dphDruhSazby                  ;
  public String    dphPovahaID                   ;
  public int       typCeny                       ;
  public String    xmlExData                     ;

  /**
   * Set only by addSubMenu; stays null for a root and for entries never attached.
   */
  public  OMenu            parentItem = null;
  public  ArrayList<OMenu> arrSubItem = new ArrayList<OMenu>();
  /**
   * Drawable resource id, or 0 for none; set by the three-argument constructor or chosen by
   * typMenu in loadSubMenu.
   */
  public  int              iconId = 0;
  
  public OMenu() {
    super();
    this.reset();
  }
  /**
   * The cursor must already be positioned on a row; if it is not, the object keeps the reset
   * defaults and isValid returns false.
   */
  public OMenu(Cursor c) {
    super();
    this.load(c);
  }
  public OMenu(String sID) {
    super();
    this.load(sID);
  }
  /**
   * Builds an entry that has no table row, such as the back entry; id stays empty, so isValid
   * returns false for it.
   */
  public OMenu(String sNazev, int iTyp, int iImg) {
    super();
    this.reset();
    this.nazev   = sNazev;
    this.typMenu = iTyp;
    this.iconId = iImg;
  }
  
  /**
   * Validity depends on id alone, so entries with a name but no GUID, like the back entry, count
   * as invalid.
   */
  public boolean isValid() {
    return GM.isGuidValid(this.id); 
  }
  public void reset() {
    this.id                       = "";
    this.parentID                 = "";
    this.kod                      = "";
    this.nazev                    = "";
    this.typMenu                  = 0;
    this.typDokladu               = 0;
    this.zaokrouhleniCelkem_Typ   = 0;
    this.zaokrouhleniCelkem_Zpusob= 0;
    // Both _Rad fields default to -2, whereas the other int fields default to 0 or 2.
    this.zaokrouhleniCelkem_Rad   =-2;
    this.zaokrouhleni_ID          = "";
    this.zaokrouhleniDPH_Typ      = 0;
    this.zaokrouhleniDPH_Zpusob   = 0;
    this.zaokrouhleniDPH_Rad      =-2;
    this.zaokrouhleniDPH_ID       = "";
    this.sazbaDPHProZaokrouhleni_Prevazujici= true;
    this.sazbaDPHProZaokrouhleni_DruhSazby  = 2;
    this.splatnostDod             = 0;
    this.poradi                   = 0;
    this.zobrazit                 = true;
    this.tisknoutBaliky           = false;
    this.tisknoutCeny             = true;
    this.vyzadovatPodpis          = false;
    this.vzorPrefix               = "";
    this.cisRadaID                = "";
    this.zpusobPlatbyID           = "";
    this.skupinaS5ID              = "";
    this.cenikID                  = "";
    this.cenikOmezujeArtikly      = false;
    // The currency default is read from CoApp.vychoziKodMeny at each reset, so it follows that
    // setting's current value.
    this.kodMeny                  = CoApp.vychoziKodMeny;
    this.dphStatID                = "";
    this.dphDruhSazby             = 2;
    this.dphPovahaID              = "";
    this.typCeny                  = 0;
    this.xmlExData                = "";
  }
  /**
   * Copies only the column fields; parentItem, arrSubItem and iconId keep their current values. A
   * null source resets the object instead.
   */
  public void copyFrom(OMenu pMenu) {
    if (pMenu==null) {
      this.reset();
      return;
    }
    this.id                       = pMenu.id;
    this.parentID                 = pMenu.parentID;
    this.kod                      = pMenu.kod;
    this.nazev                    = pMenu.nazev;
    this.typMenu                  = pMenu.typMenu;
    this.typDokladu               = pMenu.typDokladu;
    this.zaokrouhleniCelkem_Typ   = pMenu.zaokrouhleniCelkem_Typ;
    this.zaokrouhleniCelkem_Zpusob= pMenu.zaokrouhleniCelkem_Zpusob;
    this.zaokrouhleniCelkem_Rad   = pMenu.zaokrouhleniCelkem_Rad;
    this.zaokrouhleni_ID          = pMenu.zaokrouhleni_ID;
    this.zaokrouhleniDPH_Typ      = pMenu.zaokrouhleniDPH_Typ;
    this.zaokrouhleniDPH_Zpusob   = pMenu.zaokrouhleniDPH_Zpusob;
    this.zaokrouhleniDPH_Rad      = pMenu.zaokrouhleniDPH_Rad;
    this.zaokrouhleniDPH_ID       = pMenu.zaokrouhleniDPH_ID;
    this.sazbaDPHProZaokrouhleni_Prevazujici= pMenu.sazbaDPHProZaokrouhleni_Prevazujici;
    this.sazbaDPHProZaokrouhleni_DruhSazby  = pMenu.sazbaDPHProZaokrouhleni_DruhSazby;
    this.splatnostDod             = pMenu.splatnostDod;
    this.poradi                   = pMenu.poradi;
    this.zobrazit                 = pMenu.zobrazit;
    this.tisknoutBaliky           = pMenu.tisknoutBaliky;
    this.tisknoutCeny             = pMenu.tisknoutCeny;
    this.vyzadovatPodpis          = pMenu.vyzadovatPodpis;
    this.vzorPrefix               = pMenu.vzorPrefix;
    this.cisRadaID                = pMenu.cisRadaID;
    this.zpusobPlatbyID           = pMenu.zpusobPlatbyID;
    this.skupinaS5ID              = pMenu.skupinaS5ID;
    this.cenikID                  = pMenu.cenikID;
    this.cenikOmezujeArtikly      = pMenu.cenikOmezujeArtikly;
    this.kodMeny                  = pMenu.kodMeny;
    this.dphStatID                = pMenu.dphStatID;
    this.dphDruhSazby             = pMenu.dphDruhSazby;
    this.dphPovahaID              = pMenu.dphPovahaID;
    this.typCeny                  = pMenu.typCeny;
    this.xmlExData                = pMenu.xmlExData;
  }
  
  public void load(String sID) {
    // Resetting first means an invalid ID or an ID with no matching row leaves the defaults rather
    // than stale values.
    this.reset();
    if (!GM.isGuidValid(sID)) return;
    Cursor c = null;
    try {
      // Only the first matching row is used.
      c = DBase.db.rawQuery(String.format("SELECT * FROM Menu WHERE ID = '%s'", sID), null);
      if (c.moveToFirst())
        this.load(c);
    } finally {
      // Closing happens in finally, and any exception from close is swallowed so it cannot hide
      // one thrown by the query.
      try { if (c!=null && !c.isClosed()) c.close(); } catch (Exception ignored) { }
    }
  }
  public void load(Cursor c) {
    this.reset();
    // A closed cursor, or one not on a row, leaves the reset defaults.
    if (c.isClosed() || c.isBeforeFirst() || c.isAfterLast()) return;

    this.id                       = DBase.getString(c, "ID");
    this.parentID                 = DBase.getString(c, "ParentMenu");
    this.kod                      = DBase.getString(c, "Kod");
    this.nazev                    = DBase.getString(c, "Nazev");
    this.typMenu                  = DBase.getInt   (c, "TypMenu");
    this.typDokladu               = DBase.getInt   (c, "TypDokladu");
    this.zaokrouhleniCelkem_Typ   = DBase.getInt   (c, "TypZaokrouhleni");
    this.zaokrouhleniCelkem_Zpusob= DBase.getInt   (c, "ZpusobZaokrouhleni");
    this.zaokrouhleniCelkem_Rad   = DBase.getInt   (c, "ZaokrouhlitNaRad");
    this.zaokrouhleni_ID          = DBase.getString(c, "Zaokrouhleni_ID");
    this.zaokrouhleniDPH_Typ      = DBase.getInt   (c, "ZaokrouhleniDPH_Typ");
    this.zaokrouhleniDPH_Zpusob   = DBase.getInt   (c, "ZaokrouhleniDPH_Zpusob");
    this.zaokrouhleniDPH_Rad      = DBase.getInt   (c, "ZaokrouhleniDPH_Rad");
    this.zaokrouhleniDPH_ID       = DBase.getString(c, "ZaokrouhleniDPH_ID");
    this.sazbaDPHProZaokrouhleni_Prevazujici= DBase.getBool(c, "SazbaDPHProZaokrouhleni_Prevazujici");
    this.sazbaDPHProZaokrouhleni_DruhSazby  = DBase.getInt   (c, "SazbaDPHProZaokrouhleni_DruhSazby");
    this.splatnostDod             = DBase.getInt   (c, "SplatnostDod");
    this.poradi                   = DBase.getInt   (c, "Poradi");
    this.zobrazit                 = DBase.getBool  (c, "Zobrazit");
    this.tisknoutBaliky           = DBase.getBool  (c, "TisknoutBaliky");
    this.tisknoutCeny             = DBase.getBool  (c, "TisknoutCeny");
    this.vyzadovatPodpis          = DBase.getBool  (c, "VyzadovatPodpis");
    this.vzorPrefix               = DBase.getString(c, "VzorPrefix");
    this.cisRadaID                = DBase.getString(c, "CiselnaRada");
    this.zpusobPlatbyID           = DBase.getString(c, "ZpusobPlatby");
    this.skupinaS5ID              = DBase.getString(c, "SkupinaDokladu_ID");
    this.cenikID                  = DBase.getString(c, "Cenik");
    this.cenikOmezujeArtikly      = DBase.getBool  (c, "CenikMenuOmezujeArtikly");
    this.kodMeny                  = DBase.getString(c, "KodMeny");
    this.dphStatID                = DBase.getString(c, "DphStat_ID");
      // After a successful load, an empty DphStat_ID column is replaced by the constant GUID
      // literal, so this field is not left empty; dphPovahaID below gets the same treatment.
      if (TextUtils.isEmpty(this.dphStatID))
        this.dphStatID = "00000000-0000-0000-0000-000000000000";
    this.dphDruhSazby             = DBase.getInt   (c, "DphDruhSazby"); 
    this.dphPovahaID              = DBase.getString(c, "DphPovahaSazby_ID");
      if (TextUtils.isEmpty(this.dphPovahaID))
        this.dphPovahaID = "00000000-0000-0000-0000-000000000000";
    this.typCeny                  = DBase.getInt(c, "TypCeny");
    this.xmlExData                = DBase.getString(c, "XmlExData");
  }
  
  /**
   * Links the child back to this entry and appends it after any existing children, without
   * checking for duplicates. Returns the child so calls can be chained. A null child is only
   * logged and returns null.
   */
  public OMenu addSubMenu(OMenu subMenu) {
    if (subMenu == null) {
      Log.i("OMenu.addSubItem", "called with null parameter");
      return null;
    }
    
    subMenu.parentItem = this;
    
    arrSubItem.add(subMenu);
    
    return subMenu;
  }
    
  /**
   * Runs only for folder entries (typMenu 0). A null list marks the top call, which loads the rows
   * itself; recursive calls pass the same list, so rows claimed at one level are gone for the
   * rest.
   */
  public void loadSubMenu(Context context, ArrayList<OMenu> subMenus) {
    if (typMenu != 0)
      return;
    
    boolean hasDocumentsOrChecklists = false;
    
    if (subMenus == null) {
      subMenus = new ArrayList<OMenu>();
      Cursor c = null;
      try {
        // With CoApp.existujiInventury true, the condition is "TypMenu<>1 OR TypDokladu=12", so
        // TypMenu 1 rows pass only with TypDokladu 12. With the flag false it is "TypDokladu<>12",
        // so TypMenu 1 rows pass only with any other TypDokladu. Rows of any other TypMenu always
        // pass.
        String sCdt = "TypMenu<>1 OR TypDokladu"+(CoApp.existujiInventury ? "=" : "<>")+"12";
        c = DBase.db.rawQuery(String.format("SELECT * FROM Menu WHERE Zobrazit=1 AND (%s) ORDER BY Poradi", sCdt), null);
        // Rows are kept in Poradi order, and that order carries over into each arrSubItem.
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
          subMenus.add(new OMenu(c));
      } finally {
        try { if (c!=null && !c.isClosed()) c.close(); } catch (Exception ignored) { }
      }
    }
    for (int i=0; i < subMenus.size(); i++) {
      OMenu subMenu = subMenus.get(i);
      if (subMenu==null)
        continue;
      // && binds tighter than ||. A row is taken when its parentID equals this id ignoring case,
      // or when both ids are invalid, so a root without a GUID collects every row that has no
      // valid parent.
      if ( this.id.equalsIgnoreCase(subMenu.parentID) ||
           !GM.isGuidValid(this.id) && !GM.isGuidValid(subMenu.parentID) ) {
        // Nulling the slot lets later iterations and recursive calls skip it, so each row is
        // attached at most once.
        subMenus.set(i, null);
        
        // The flag covers direct children only and is set before any pruning.
        if (subMenu.typMenu == 1 || subMenu.typMenu == 4)
          hasDocumentsOrChecklists = true;
        
        this.addSubMenu(subMenu);
        switch (subMenu.typMenu) {
          // The recursion scans the whole shared list from index 0, so a folder finds its children
          // even when they come before it in Poradi order.
          case  0: subMenu.iconId = R.drawable.ac_folder; 
                   subMenu.loadSubMenu(context, subMenus); break;
          case  1: 
          case 13: subMenu.iconId = R.drawable.ac_doc; break;
          case  2: 
          case 10: subMenu.iconId = R.drawable.ac_person; break;
          case  3: 
          case  7:
          case 12:
          case 14: subMenu.iconId = R.drawable.ac_list; break;
          case  4: 
          case 11: subMenu.iconId = R.drawable.ac_checklist; break;
          case  6: subMenu.iconId = R.drawable.ac_cashier; break;
          case  9: subMenu.iconId = R.drawable.ac_stock; break;
          default: subMenu.iconId = 0; break;
        }
      }
    }

    // The loop runs backwards so that remove(i) never shifts an item that is still to be checked.
    // Because children were pruned first, emptiness spreads upward. Example: a folder whose only
    // child is type 3 loses it, since that folder level has no type 1 or 4 child. The folder is
    // then empty and is removed here.
    for (int i=this.arrSubItem.size()-1; i>=0; --i) {
      OMenu item = this.arrSubItem.get(i);
      // Polozky typu 3 zustanou jen pokud je na teto urovni doklad nebo kontrola; prazdne slozky se odstrani:
      if ( (item.typMenu==3 && !hasDocumentsOrChecklists) || 
           (item.typMenu==0 && item.arrSubItem.size()==0) ) {
        this.arrSubItem.remove(i);
      }
    }

    // The back entry (type 901) is appended last, and only on non-root levels that still have
    // children. An empty child folder therefore stays empty and is removed by its parent's pruning
    // loop.
    if (GM.isGuidValid(this.id) && this.arrSubItem.size()>0)
      this.addSubMenu(new OMenu(context.getString(R.string.cmdBack), 901, R.drawable.ac_back));
  }
  
  @Override
  public String toString() {
    return this.nazev;
  }
  
  
  
  /**
   * Empty vzorPrefix gives false and "*" gives true. Otherwise semicolons become commas, the list
   * is split on ",", and the uppercased prefix must start with one pattern. Example: vzorPrefix
   * "ab;CD" and prefix "cdx" give patterns AB and CD, and "CDX" starts with "CD", so the result is
   * true. A null prefix throws NullPointerException, but only after the two early returns.
   */
  public boolean vzorPrefixVyhovuje(String prefix) {
    if (TextUtils.isEmpty(this.vzorPrefix))
      return false;
    if (this.vzorPrefix.equalsIgnoreCase("*"))
      return true;
    ArrayList<String> prefixes = new ArrayList<>();
    String sCis = this.vzorPrefix.toUpperCase().replace(';', ',');
    GM.splitToList(",", sCis, prefixes);
    prefix = prefix.toUpperCase();
    for (int i=0; i < prefixes.size(); i++) {
      String vzor = prefixes.get(i);
      if (prefix.startsWith(vzor))
        return true;
    }
    return false;
  }
  
  /**
   * Reads the VzorSloupecPrebiraniVS value out of the xmlExData text via GM.getXmlValue.
   */
  public String vzorSloupecPrebiraniVS() {
    return GM.getXmlValue(this.xmlExData, "VzorSloupecPrebiraniVS");
  }
}
// end of OMenu
