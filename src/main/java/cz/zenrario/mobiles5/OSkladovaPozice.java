package cz.zenrario.mobiles5;

import android.database.Cursor;

/** Class representing SkladPozice table. */
public class OSkladovaPozice {
	public String id;          
	public String  kod;  

	/** Constructs an empty object */
	public OSkladovaPozice() {
		reset(); 
	} 
	
	/** Constructs an initialized object 
	@param guid Unique identifier of corresponding database row
	*/
	public OSkladovaPozice(String guid) {
		load(guid); 
	} 
	
	/** Constructs an initialized object
	@param cursor Cursor record of corresponding database row
	 */
	public OSkladovaPozice(Cursor cursor) {
		load(cursor); 
	} 
	
	/** Returns true if id is a valid GUID */
	public boolean isValid() {
		return GM.isGuidValid( id); 
	} 

	/** Clears object data */
	public void reset() {
		id = ""; 
		kod = ""; 
	} 

	/** Copy data from another object */
	public void copyFrom(OSkladovaPozice source) {
		// A null source clears this object, which the OSkladovaPoziceZasoba constructor relies on
		// when no position is given.
		if (source == null) 
			reset(); 
		else { 
			id     = source.id; 
			kod    = source.kod; 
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
				"SELECT * FROM SkladPozice WHERE ID = '%s'", 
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
	} 
	
	/** Returns string representation of the object (typically name) */
	@Override
	public String toString() {
		return kod; 
	} 
}
