/*
 * Holds one rounding interval row: its id, start value, type, method, order, digit count and
 * multiple. It is built either empty, with the defaults set in reset, or from the current row of a
 * database cursor. copyFrom copies another instance, or resets when given null.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;

public class OIntervalZaokrouhleni
{
	public OIntervalZaokrouhleni()
	{
		reset();
	}
	
	public OIntervalZaokrouhleni(Cursor c)
	{
		load(c);
	}
	
	public String zaokrouhleni_ID;
	public int typ;
	public double zacatek;
	public int zpusob;
	public int rad;
	public int vycetCifer;
	public double nasobek;
	
	
	public boolean isValid() { return GM.isGuidValid(zaokrouhleni_ID); }

	public void reset()
	{
		zaokrouhleni_ID = "";
		zacatek = -99999;
		typ = 0;
		zpusob = 0;
		rad = -2;
		vycetCifer = 0;
		nasobek = 1;
	}

	public void copyFrom(OIntervalZaokrouhleni from)
	{
		if (from == null)
			reset();
		else
		{
			zaokrouhleni_ID = from.zaokrouhleni_ID;
			zacatek = from.zacatek;
			typ = from.typ;
			zpusob = from.zpusob;
			rad = from.rad;
			vycetCifer = from.vycetCifer;
			nasobek = from.nasobek;
		}
	}
	
	public void load(Cursor rs)
	{
		reset();
		
		// load never moves the cursor, so the caller must position it on a row first. A closed or
		// unpositioned cursor leaves the reset defaults in place.
		if (rs.isClosed() || rs.isBeforeFirst() || rs.isAfterLast())
			return;

		zaokrouhleni_ID = DBase.getString(rs, "Zaokrouhleni_ID");
		zacatek = DBase.getDouble(rs, "Zacatek");
		typ = DBase.getInt(rs, "Typ");
		zpusob = DBase.getInt(rs, "Zpusob");
		rad = DBase.getInt(rs, "Rad");
		vycetCifer = DBase.getInt(rs, "VycetCifer");
		nasobek = DBase.getDouble(rs, "Nasobek");
	}
}
