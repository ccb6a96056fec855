package cz.zenrario.mobiles5;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

import org.xmlpull.v1.XmlSerializer;

/** Class representing SazbaDPH table. */
public class OSazbaDPH {
	public String id, povahaID, statID; 
	public double sazba; 
	public int    druhSazbyDPH, poradi; 
	public GregorianCalendar platnostOd = new GregorianCalendar(), platnostDo = new GregorianCalendar(); 

	/** Cache collection of records. Loaded by updateDPHCache(). */
	private static List<OSazbaDPH> arrCache = new ArrayList<>(); 

	/** Constructs an empty object */
	public OSazbaDPH() {
		reset(); 
	} 
	
	/** Constructs an initialized object
	@param cursor Cursor record of corresponding database row
	 */
	public OSazbaDPH(Cursor cursor) {
		load(cursor); 
	} 
	
	/** Returns true if id is a valid GUID */
	public boolean isValid() {
		return GM.isGuidValid( id);
	} 

	/** Clears object data */
	public void reset() {
		id            = ""; 
		sazba         = 0.0; 
		// Defaults for an unloaded rate; load(Cursor) overwrites them from the row.
		druhSazbyDPH  = 2; 
		povahaID      = ""; 
		poradi        = 1; 
		platnostOd.setTimeInMillis( System.currentTimeMillis()); 
		platnostDo.setTimeInMillis( System.currentTimeMillis()); 
		statID        = "";
	} 
	
	/** Copy data from another object */
	public void copyFrom(OSazbaDPH source) {
		if (source == null) 
			reset(); 
		else { 
			id            = source.id; 
			sazba         = source.sazba; 
			druhSazbyDPH  = source.druhSazbyDPH; 
			povahaID      = source.povahaID; 
			poradi        = source.poradi; 
			// Calendars are copied by time value, not by reference, so changing a loaded object
			// does not change the cached record.
			platnostOd.setTimeInMillis( source.platnostOd.getTimeInMillis() ); 
			platnostDo.setTimeInMillis( source.platnostDo.getTimeInMillis() ); 
			statID        = source.statID; 
		} 
	} 
	
	/** Updates DPH cache object collection */
	public static void updateDPHCache() {
		// Cleared before the query; if the query throws, the cache stays empty and the next load
		// retries.
		arrCache.clear(); 
		
		Cursor c = null; 
		try {
			c = DBase.db.rawQuery("SELECT * FROM SazbaDPH", null); 

			// On an empty result the cursor is already after the last row, so nothing is added.
			c.moveToFirst(); 
			while (!c.isAfterLast()) { 
				arrCache.add( new OSazbaDPH(c) ); 
				c.moveToNext(); 
			} 
		} 
		finally {
			try {
				if (c != null && !c.isClosed()) 
					c.close(); 
			} 
			catch(java.lang.Exception e) {} 
		} 
	} 

	/** Loads data from database record identified by guid. 
	If guid is not valid, no data is loaded */
	public void load(String guid) {
		reset(); 
		
		if (!GM.isGuidValid(guid)) 
			return; 

		// use cache collection
		if (arrCache.size() == 0)				
			updateDPHCache(); 

		// The cache is filled only when it is empty, so changes to SazbaDPH are not seen until
		// updateDPHCache() runs again. The match ignores case; an unknown guid leaves the object
		// reset.
		for (int i = 0; i < arrCache.size(); i++) {
			if (guid.equalsIgnoreCase( arrCache.get(i).id)) { 
				copyFrom( arrCache.get(i) ); 
				return; 
			} 
		} 
	} 
	
	/** Loads data according custom parameters. */
	public void load(int druhSazba, String povahaID, String statID, GregorianCalendar platnostK) throws java.lang.Exception {
		reset(); 
		
		// use cache collection
		if (arrCache.size() == 0)				
			updateDPHCache(); 

		// select SazbaDph record matching the arguments
		if (TextUtils.isEmpty(povahaID))  
			povahaID        = "00000000-0000-0000-0000-000000000000"; 
		
		// Empty arguments are set to the same value load(Cursor) stores for empty columns, so both
		// sides compare equal.
		if (TextUtils.isEmpty(statID))  
			statID          = "00000000-0000-0000-0000-000000000000"; 
		
		OSazbaDPH sazba = null; 
		
		// Among the rates valid on platnostK, with both ends inclusive, the lowest poradi wins.
		// Example: matches with poradi 2 and 1 give the one with 1. On equal poradi the first in
		// cache order stays.
		for (int i = 0; i < arrCache.size(); i++) {
			OSazbaDPH item = arrCache.get(i); 
			
			// if found record with lower index, assign newly found record 'sazba'
			if ( (item.druhSazbyDPH == druhSazba) && 
				 item.povahaID.equalsIgnoreCase(povahaID) && 
				 item.statID.equalsIgnoreCase(statID) && 
				(item.platnostOd.getTimeInMillis() <= platnostK.getTimeInMillis()) && 
				(item.platnostDo.getTimeInMillis() >= platnostK.getTimeInMillis()) && 
				(sazba == null || item.poradi < sazba.poradi) ) 
				sazba = item;
		} 
		
		// unknown VAT rate 
		if (sazba == null) 
			throw new Exception(String.format("Nen\u00ed definovan\u00e1 sazba DPH s hladinou '%d' a povahou '%s' pro st\u00e1t '%s' a datum %s", 
				druhSazba, povahaID, statID, GM.formatDate(platnostK))); 
			
		// Values are copied, so the cached record is never handed out.
		copyFrom(sazba); 
	} 
	
	/** Load data from a cursor */
	public void load(Cursor c) {
		reset(); 
		
		if (c.isClosed() || c.isBeforeFirst() || c.isAfterLast()) 
			return; 
		
		id            = DBase.getString(c, "ID"); 
		sazba         = DBase.getDouble(c, "Sazba"); 
		druhSazbyDPH  = DBase.getInt(c, "DruhSazby"); 
		
		povahaID      = DBase.getString(c, "Povaha_ID"); 
		if (TextUtils.isEmpty(povahaID))  
			povahaID = "00000000-0000-0000-0000-000000000000"; 
		
		poradi        = DBase.getInt(c, "Poradi"); 
		platnostOd.setTimeInMillis( DBase.getTimeInMillis(c, "Od") ); 
		platnostDo.setTimeInMillis( DBase.getTimeInMillis(c, "Do") ); 
		GM.ensureDtFromTo(platnostOd, platnostDo); 
		
		statID        = DBase.getString(c, "Stat_ID"); 
		if (TextUtils.isEmpty(statID)) 
			statID = "00000000-0000-0000-0000-000000000000"; 
	} 
	
	/** Saves data to XML DOM object. */
	public void saveToXML(XmlSerializer dom) throws IllegalArgumentException, IllegalStateException, IOException {
		dom.startTag("", "SazbaDPH"); 
		GM.addXmlElement(dom, "ID", id); 
		GM.addXmlElement(dom, "Sazba", GM.formatQty(sazba, 4)); 
		GM.addXmlElement(dom, "DruhSazby", String.format("%d", druhSazbyDPH)); 
		dom.endTag(dom.getNamespace(), dom.getName());
	} 
	
	/** Returns string representation of the object (typically name) */
	@Override
	public String toString() {
		return GM.formatQty(sazba, 4);
	} 
}
