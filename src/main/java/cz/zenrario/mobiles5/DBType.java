/*
 * Maps a column type name to one of four integer constants, ignoring case; any name not listed
 * maps to TEXT.
 */
package cz.zenrario.mobiles5;

final class DBType
{
	public static final int TEXT = 0;
	public static final int INT = 1;
	public static final int REAL = 2;
	public static final int DATETIME = 3;

	/**
	 * The whole string is compared, so "Integer" gives INT but "decimal(10,2)" gives TEXT; a null
	 * type throws NullPointerException.
	 */
	static public int Parse(String type)
	{
		if (type.equalsIgnoreCase("datetime")) return DATETIME; 
		if (type.equalsIgnoreCase("int") || type.equalsIgnoreCase("integer") || type.equalsIgnoreCase("bigint") || type.equalsIgnoreCase("smallint") || type.equalsIgnoreCase("bit")) return INT;
		if (type.equalsIgnoreCase("real") || type.equalsIgnoreCase("float") || type.equalsIgnoreCase("decimal") || type.equalsIgnoreCase("numeric") || type.equalsIgnoreCase("currency") || type.equalsIgnoreCase("money") || type.equalsIgnoreCase("smallmoney")) return REAL;
		return TEXT;
	}

}
