package cz.zenrario.mobiles5;

import android.database.Cursor;

/* Class representing SkupinaZasob table (group of material definitions) */
public class OSkupinaZasob {
	public String id;             // primary key
	public String parentID;       // Nadrazena skupina
	public String skladID;        // Sklad
	public String kod;            // Kod
	public String nazev;          // Nazev

	/** Constructs an empty object */
	public OSkupinaZasob() {
		reset(); 
	} 

	/** Constructs an initialized object 
	@param guid Unique identifier of corresponding database row
	 */
	public OSkupinaZasob(String guid) {
		load(guid); 
	} 

	/** Constructs an initialized object
	@param cursor Cursor record of corresponding database row
	 */
	public OSkupinaZasob(Cursor cursor) {
		load(cursor); 
	} 

	/** Returns true if id is a valid GUID */
	public boolean isValid() {
		return GM.isGuidValid( id);
	} 

	/** Clears object data */
	public void reset() {
		id = ""; 
		parentID = ""; 
		skladID = ""; 
		kod = ""; 
		nazev = ""; 
	} 

	/** Loads data from database record identified by guid. 
	If guid is not valid, no data is loaded */
	public void load(String guid) {
		// Reset first, so an invalid guid or a missing row leaves an empty object with empty
		// strings, not nulls.
		reset(); 

		if (!GM.isGuidValid(guid)) 
			return; 

		Cursor c = null; 
		try {
			c = DBase.db.rawQuery(String.format(
					"SELECT * FROM SkupinaZasob WHERE ID = '%s'", 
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

		id = DBase.getString(c, "ID"); 
		// The parent group comes from the NadrazenaSkupina column; its value is stored as read,
		// with no check that it is a valid GUID.
		parentID = DBase.getString(c, "NadrazenaSkupina"); 
		skladID = DBase.getString(c, "Sklad"); 
		kod = DBase.getString(c, "Kod"); 
		nazev = DBase.getString(c, "Nazev"); 
	} 

	/** Returns string representation of the object (typically name) */
	@Override
	public String toString() {
		return nazev; 
	} 
}
