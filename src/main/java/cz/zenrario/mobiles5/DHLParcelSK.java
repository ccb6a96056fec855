/*
 * Defines DHL Parcel SK type codes, domestic and international, each with a _COD variant one
 * higher, and their display names; any other value is named "???".
 */
package cz.zenrario.mobiles5;

class DHLParcelSK {
	public static final int DOM = 101;
	public static final int DOM_COD = 102;
	public static final int INT = 103;
	public static final int INT_COD = 104;
	
	public static final String SRV_INSR = "INSR";
	public static final String SRV_SD   = "SD";
	
	public static String getServiceName(int type)
	{
		switch (type) 
		{
		case DOM:       return "DHL Parcel Slovensko";
		case DOM_COD:   return "DHL Parcel Slovensko-dobierka";		
		case INT:    return "DHL Parcel International";
		case INT_COD: return "DHL Parcel International-dob.";
		default: return "???";
		}
	}
}
