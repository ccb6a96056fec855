/*
 * Holds one alternative barcode and unit row of ArtiklIdentifikace, loaded by ID or cursor, saved
 * to the database and written to or read from XML. save() first checks whether the same article
 * already has a row with this code and unit, then updates or inserts the same way as
 * OArtikl.save(). OArtikl uses the cursor-based load to fill its barcode list and to export
 * flagged rows.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class OArtiklBC 
{
	public String id;
	public String artiklID;
	public String carovyKod;
	public String MJ;
	public boolean newOrEdited;
	
	@Override
	public String toString(){ return carovyKod; }
	
	private static final String TBL_NAME = "ArtiklIdentifikace";
	
	public boolean isValid() { return GM.isGuidValid(id); }
	
	public void reset()
	{
		id = ""; 
		artiklID = "";
		carovyKod = "";
		MJ = "";
		newOrEdited = false;
	}
	
	public OArtiklBC() { reset(); }
    
    public OArtiklBC(final String ID){ this(); load(ID); }
    
    /**
     * No this() here: load(Cursor) starts with reset(), which sets every field.
     */
    public OArtiklBC(Cursor aCursor) { load(aCursor); }
    
    /**
     * copyFrom assigns every field or resets on null, so no earlier reset is needed.
     */
    public OArtiklBC(OArtiklBC aSrc){ copyFrom(aSrc); }
    
    public void copyFrom(OArtiklBC aSrc)
    {
        if(aSrc == null){ reset(); return; }
 
        id = aSrc.id;
        artiklID = aSrc.artiklID;
        carovyKod = aSrc.carovyKod;
        MJ = aSrc.MJ;
        newOrEdited = aSrc.newOrEdited;
    }
    
    public void load(final String ID)
    { 
        reset();
        if(!(GM.isGuidValid(ID))) return;
        Cursor c = null;
        try
        {
         	c = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, ID), null);
         	if (c.moveToFirst()) load(c); 
        } finally { try { if (c != null && !c.isClosed()) { c.close(); } } catch(Exception ex){} }
    }
    
    public void load(Cursor c)
    {
        reset();
 
        if(c.isClosed() || c.isBeforeFirst() || c.isAfterLast()) return;

		id = DBase.getString(c, "ID"); 
		artiklID = DBase.getString(c, "Artikl");
		carovyKod = DBase.getString(c, "Kod");  
		MJ = DBase.getString(c, "MJ");
		newOrEdited = DBase.getBool(c, "NewOrEdited");
    }
    
    /**
     * Writes nothing when the article already has a row with the same code and unit. Matching uses
     * LIKE with escaped wildcards, so the comparison is literal except that SQLite LIKE ignores
     * ASCII case by default. Otherwise it updates by id or inserts, generating an id and setting
     * the changed flag for a new entry.
     */
    public void save() throws Exception 
    {
    	/// stejny kod se stejnou MJ uz u artiklu existuje
    	Cursor c = DBase.db.rawQuery("SELECT * FROM ArtiklIdentifikace WHERE Artikl = ? AND Kod LIKE ? ESCAPE '\\' AND MJ LIKE ? ESCAPE '\\'",
    			new String[] { String.valueOf(artiklID), likeLiteral(String.valueOf(carovyKod)), likeLiteral(String.valueOf(MJ)) });
    	boolean exists = c.moveToFirst();
    	c.close();
    	if(exists) return; 
    	
    	ContentValues values = new ContentValues();
		values.put("Artikl", artiklID);
		values.put("Kod" , carovyKod);
		values.put("MJ", MJ);
		values.put("NewOrEdited", GM.isGuidValid(id) ? newOrEdited : true);
		if(!GM.isGuidValid(id) || (DBase.db.update(TBL_NAME, values, "ID=?", new String[] { id }) <= 0))
  		{
			if(!GM.isGuidValid(id)) id = GM.newGuid();
			values.put("ID", id);
	    	DBase.db.insertOrThrow(TBL_NAME, null, values);
  		}
    }
   
    /**
     * Escapes the backslash first, then % and _, so the escapes it adds are not doubled: 50%_a
     * becomes 50\%\_a, which the ESCAPE '\\' clause reads literally.
     */
    private static String likeLiteral(String s)
    {
    	return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }
    
    /**
     * Writes only id, code and unit; OArtikl.saveToXML nests this element inside the article's own
     * element.
     */
    public void saveToXML(XmlSerializer xml) throws IllegalArgumentException, IllegalStateException, IOException
    {
    	final String TAG = "ArtiklIdentifikace";
   		xml.startTag("", TAG);
   		GM.addXmlElement(xml, "ID", id);
   		GM.addXmlElement(xml, "Kod", carovyKod);
   		GM.addXmlElement(xml, "MJ", MJ);
   		xml.endTag(xml.getNamespace(), xml.getName());
    }
    
    /**
     * Sets fields only from matching attributes and throws when no valid ID attribute was present.
     */
    public void loadFromXML(XmlPullParser xml) throws Exception  
    {
    	reset();
    	
		for(int i=0; i< xml.getAttributeCount(); i++)
    	{
    		String attr = xml.getAttributeName(i);
    		String value = xml.getAttributeValue(i);
    		if(attr.equalsIgnoreCase("ID")) id = value;
    		else if(attr.equalsIgnoreCase("Artikl")) artiklID = value;
    		else if(attr.equalsIgnoreCase("Kod")) carovyKod = value;
    		else if(attr.equalsIgnoreCase("MJ")) MJ = value;
    	}
    	if(!GM.isGuidValid(id)) throw new Exception(String.format("Internal ERROR: %s ID not specified", TBL_NAME));
    }
}
