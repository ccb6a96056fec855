package cz.zenrario.mobiles5;

import android.database.Cursor;

/** Class representing Sklad table */
public class OSklad {
	public String id, kod, nazev; 

	/** Constructs an empty object */
	public OSklad() {
		reset(); 
	} 
	
	/** Constructs an initialized object 
	@param guid Unique identifier of corresponding database row
	*/
	public OSklad(String guid) {
		load(guid); 
	} 
	
	/** Returns true if id is a valid GUID */
	public boolean isValid() {
		return GM.isGuidValid( id); 
	} 

	/** Clears object data */
	public void reset() {
		id = ""; 
		kod = ""; 
		nazev = ""; 
	} 
	
	/** Copy data from another object */
	public void copyFrom(OSklad source) {
		// A null source clears this object instead of throwing.
		if (source == null) 
			reset(); 
		else { 
			id     = source.id; 
			kod    = source.kod; 
			nazev  = source.nazev; 
		} 
	} 
	
	/** Loads data from database record identified by guid. 
	If guid is not valid, no data is loaded */
	public void load(String guid) {
		// Reset first, so an invalid guid or a missing row leaves an empty object.
		reset(); 
		
		if (!GM.isGuidValid(guid)) 
			return; 

		Cursor c = null; 
		try {
			c = DBase.db.rawQuery(String.format(
				"SELECT * FROM Sklad WHERE ID = '%s'", 
				guid), null); 
	
			if (c.moveToFirst()) 
				load(c); 
		} 
		finally {
			try {
				if (c != null && !c.isClosed()) 
					c.close(); 
			} 
			catch(java.lang.Exception e) {} 
		} 
	} 
					
	/** Load data from a cursor */
	public void load(Cursor c) {
		reset(); 
		
		// The cursor must already be on a row; otherwise the object stays reset.
		if (c.isClosed() || c.isBeforeFirst() || c.isAfterLast()) 
			return; 

		id     = DBase.getString(c, "ID"); 
		kod    = DBase.getString(c, "Kod"); 
		nazev  = DBase.getString(c, "Nazev"); 
	} 
	
	/** Returns string representation of the object (typically name) */
	@Override
	public String toString() {
		return nazev; 
	} 
}
