/*
 * Holds one inventory record: its id, name, warehouse id and date. It can be filled from a cursor
 * row or by an ID, which queries the Inventura table and passes the first row to the cursor
 * loader. reset sets the date to the current time rather than to a fixed value.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;

import java.util.GregorianCalendar;

public class OInventura
{
	public OInventura()
	{
		reset();
	}
	
	public OInventura(Cursor rs)
	{
		load(rs);
	}
	
	/**
	 * This constructor runs a database query through DBase.db straight away.
	 */
	public OInventura(String ID)
	{
		load(ID);
	}
	
	public String id;
	public String nazev;
	public String skladID;
	public GregorianCalendar datum = new GregorianCalendar();
	
	
	public boolean isValid() { return GM.isGuidValid(id); }

	public void reset()
	{
		id = "";
		nazev = "";
		skladID = "";
		// An object that is never loaded, or whose load fails, therefore carries the time at which
		// reset ran.
		datum.setTimeInMillis(System.currentTimeMillis());
	}

	public void copyFrom(OInventura from)
	{
		if (from == null)
			reset();
		else
		{
			id = from.id;
			nazev = from.nazev;
			skladID = from.skladID;
			datum.setTimeInMillis(from.datum.getTimeInMillis());
		}
	}
	
	public void load(String ID)
	{
		reset();

		// An ID that fails the GUID check returns the reset object without querying.
		if (!GM.isGuidValid(ID))
			return;
		
		Cursor rs = null;
		try
		{
			//nacist inventuru
			rs = DBase.db.rawQuery(String.format("SELECT * FROM Inventura WHERE ID = '%s'", ID), null);
			// moveToFirst positions the cursor so the guard in load(Cursor) passes. Only the first
			// row is used, and when no row matches the reset values remain.
			if (rs.moveToFirst())
				load(rs);
		}
		finally
		{
			// The cursor is closed even if the query or load throws, and any exception from close
			// itself is swallowed.
			try { if (rs != null && !rs.isClosed()) rs.close(); } catch (Exception e) {}
		}
	}
	
	public void load(Cursor rs)
	{
		reset();

		if (rs.isClosed() || rs.isBeforeFirst() || rs.isAfterLast())
			return;

		id = DBase.getString(rs, "ID");
		// The name comes from the Popis column and the warehouse id from the Sklad column.
		nazev = DBase.getString(rs, "Popis");
		skladID = DBase.getString(rs, "Sklad");
		datum.setTimeInMillis(DBase.getTimeInMillis(rs, "Datum"));
	}
	
	
	@Override
	public String toString()
	{
		// After reset or a failed load, this returns an empty string.
		return nazev;
	}
}
