/*
 * Reads service flags kept as one string of characters, where the constants give the position of
 * each flag.
 */
package cz.zenrario.mobiles5;

class GP 
{
	public static final int EXW = 1;
	public static final int COD = 2;
	public static final int HDP = 3;
	public static final int D12 = 4;
	public static final int GAR = 5;
	public static final int POJ = 6;
	public static final int HDS = 7;
	public static final int VM  = 9;
	public static final int CDR = 10;
	public static final int AVI = 13;	
	public static final int SERVICE_CNT = 15;	
	
	public static boolean getService(String value, int idx)
	{
		// A null or too short string counts as unset, so getService("0100", 1) is true and
		// getService("01", 5) is false.
		return value != null && value.length() > idx && value.charAt(idx) == '1';
	} 
}
