/*
 * Maps a pick session row of the Pickup SQLite table to public fields and back, and exchanges it
 * as XML. load() takes the table's first row through load(Cursor), save() inserts the row or
 * updates it by ID, saveToXML() writes a PickData element, and loadFromXML() fills fields from the
 * attributes of the parser's current element. Both load(Cursor) and loadFromXML() start from
 * reset(), so the current user becomes the picker unless the source names one. All database work
 * goes through the shared DBase.db connection, which must be open first.
 */
package cz.zenrario.mobiles5;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.IOException;
import java.util.GregorianCalendar;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class OPickup {

	public static final String TBL_NAME = "Pickup";
	
	public String id;
	public GregorianCalendar dtZacatek = new GregorianCalendar();
	public GregorianCalendar dtKonec = new GregorianCalendar();
	public String pickerID;
	public String message;
	public boolean scanQtyOnlyWgh;
	public boolean pickupOP = false;
	
	/**
	 * A new instance holds empty strings, zero (epoch) times and the current user as picker.
	 */
	public OPickup() {reset();}
	public OPickup(Cursor cursor) {load(cursor);}
	
	/**
	 * Valid only once id holds a proper GUID, from a loaded row, an XML ID attribute or an insert.
	 */
	public boolean isValid() {return GM.isGuidValid(id);}

	public void reset() {
		id = "";
		message = "";
		scanQtyOnlyWgh = false;
		// CoApp.user must already be set, since every reset reads its id.
		pickerID = CoApp.user.id;
		dtZacatek.setTimeInMillis(0);
		dtKonec.setTimeInMillis(0);
		pickupOP = false;
	}
	
	public void load() {
		Cursor cursor = null;
		try {
			// Only the first row is used; if the table is empty, load(Cursor) is skipped and the
			// fields keep whatever they held before.
			cursor = DBase.db.rawQuery(String.format("SELECT * FROM %s", TBL_NAME), null);
			if (cursor.moveToFirst()) load(cursor);
		}
		finally {
			// The cursor is closed even when the query or row mapping throws.
			try { if (cursor!= null && !cursor.isClosed()) cursor.close(); } catch (Exception e) {}
		}
	}
	
	public void load(Cursor cursor) {
		reset();
		id = DBase.getString(cursor, "ID");
		message = DBase.getString(cursor, "Message");
		scanQtyOnlyWgh = DBase.getBool(cursor, "ScanQtyOnlyWgh");
		pickerID = DBase.getString(cursor, "Picker");
		dtZacatek.setTimeInMillis(DBase.getTimeInMillis(cursor, "DatumZacatek"));
		dtKonec.setTimeInMillis(DBase.getTimeInMillis(cursor, "DatumKonec"));
		// pickupOP comes from the PickupDoklad table rather than from this row, and is true when
		// at least one document there has TypDokladu 1.
		pickupOP = (DBase.getSqlCount(String.format("SELECT COUNT(ID) FROM PickupDoklad WHERE TypDokladu=%d", 1)) > 0);
	}	
	
	public void save(boolean insert) throws Exception {
		
		ContentValues values = new ContentValues();
		values.put("Message", message);
		values.put("ScanQtyOnlyWgh", scanQtyOnlyWgh);
		values.put("Picker", DBase.dbGuid(pickerID));
		values.put("DatumZacatek", DBase.dbTime(dtZacatek));
		values.put("DatumKonec", DBase.dbTime(dtKonec));
		
		// With insert true, a missing or invalid id is replaced by a fresh GUID before the row is
		// written, so the caller sees the new id afterwards.
		if (insert) {
			if (!GM.isGuidValid(id)) id = GM.newGuid();
			values.put("ID", id);
			DBase.db.insertOrThrow(TBL_NAME, null, values);
		}
		else {
			// An update that matches no row counts as failure, so saving with insert false needs a
			// row with this id to exist.
			if (DBase.db.update(TBL_NAME, values, "ID=?", new String[]{id}) < 1)
				throw new Exception("Updating record in Pickup failed!");
		}
	}

	public void saveToXML(XmlSerializer serializer, boolean canceled) throws IllegalArgumentException, IllegalStateException, IOException {
		
		serializer.startTag("", "PickData");
		
		// Canceled is written only when true; the receiver sees no element at all otherwise.
		if (canceled) GM.addXmlElement(serializer, "Canceled", "1");
		GM.addXmlElement(serializer, "ID", id);
		GM.addXmlElement(serializer, "Picker", pickerID);
		GM.addXmlElement(serializer, "DatumZacatek", GM.formatDateTimeForXML(dtZacatek));
		GM.addXmlElement(serializer, "DatumKonec", GM.formatDateTimeForXML(dtKonec));
		
		// Closes the innermost open tag, which is PickData as long as each addXmlElement call
		// leaves its own element closed.
		serializer.endTag(serializer.getNamespace(), serializer.getName());
	}
	
	public void loadFromXML(XmlPullParser parser, ContentValues values) throws Exception {
		
		reset();

		// Unknown attributes are skipped; boolean attributes are true only for the text "true" in
		// any case.
		for (int i=0; i<parser.getAttributeCount(); i++) {
			
			String name = parser.getAttributeName(i); 
			String val = parser.getAttributeValue(i);

			if (name.equalsIgnoreCase("ID")) id = val;
			else if (name.equalsIgnoreCase("Message")) message = val;
			else if (name.equalsIgnoreCase("ScanQtyOnlyWgh")) scanQtyOnlyWgh = val.equalsIgnoreCase("true");
			else if (name.equalsIgnoreCase("SystemoveHeslo")) { CoApp.systemoveHeslo = GM.decrypt3DES(val); values.put("SystemoveHeslo", val); }
			else if (name.equalsIgnoreCase("ZobrazovatObrazky")) { CoApp.autoShowImg = val.equalsIgnoreCase("true"); values.put("AutoZobrazovatObrazky", CoApp.autoShowImg); }
		}
	}		
	
	public static void createDbTable() {
		
		// The table has no key or index, and Message and ScanQtyOnlyWgh are kept here but are not
		// written by saveToXML().
		DBase.db.execSQL(String.format("CREATE TABLE %s (ID text,Picker text,DatumZacatek datetime,DatumKonec datetime,Message text,ScanQtyOnlyWgh bit)", TBL_NAME));
	}
}
