/*
 * Reads GLS settings from an OCiselnaRadaBaliku record: services from param1, user from param2,
 * password from param3 through GM.decrypt3DES, and customer ID from param4. Every getter returns
 * an empty list or string when obal is null or its typ is not 1.
 */
package cz.zenrario.mobiles5;

import java.util.ArrayList;

class GLS
{
	public static final String SRV_T12 = "T12";
	public static final String SRV_SAT = "SAT";
	public static final String SRV_SM2 = "SM2";
	public static final String SRV_24H = "24H";
	public static final String SRV_TGS = "TGS";
	public static final String SRV_FSS = "FSS";
	public static final String SRV_AOS = "AOS";
	public static final String SRV_FDS = "FDS";
	public static final String SRV_INS = "INS";
	public static final String SRV_EXW = "EXW";
	/**
	 * The value differs from the constant's name.
	 */
	public static final String SRV_NOTEL = "NOLBLTEL"; 
	
	public static ArrayList<String> getServices(OCiselnaRadaBaliku obal)
	{
		ArrayList<String> ret = new ArrayList<String>();
		if(obal==null || obal.typ!=1)
			return ret;

		// param1 is uppercased first, so entries compare against the uppercase SRV_ values.
		GM.splitToList(",", obal.param1.toUpperCase(), ret);
		return ret;
	}
	
	public static boolean hasService(OCiselnaRadaBaliku obal, String s)
	{
		// The service list is rebuilt on every call, and contains matches case-sensitively.
		return getServices(obal).contains(s);
	}

	public static String getUser(OCiselnaRadaBaliku obal)
	{
		if(obal==null || obal.typ!=1)
			return "";
		return obal.param2;
	}

	public static String getPwd(OCiselnaRadaBaliku obal) throws Exception
	{
		if(obal==null || obal.typ!=1)
			return "";
		return GM.decrypt3DES(obal.param3);
	}

	public static String getCustID(OCiselnaRadaBaliku obal)
	{
		if(obal==null || obal.typ!=1)
			return "";
		return obal.param4;
	}
}
