/*
 * String key constants gathered in one interface, implicitly public static final; every value is
 * distinct, so all keys can share one key-value store without clashing.
 */
package cz.zenrario.mobiles5;

public interface Extras
{
	String TYPE  = "type";
	String TYPE2 = "type2";
	/**
	 * The value infoEx differs from the constant's name; any code reading the key directly must
	 * use the value.
	 */
	String Info  = "infoEx";
	String Note  = "note";

	String SpecialniRezim = "SpecialniRezim";

	String VzorTextOknoBaleni = "VzorTextOknoBaleni";
	
	String IdNotIn      = "idNotIn";
	String AuditID      = "auditID";
	String CheckID      = "checkID";
	String ID           = "ID";
	String StockID 		= "stockID";

	String DocID = "docID";
	String CISLO = "cislo";

	String DocNo = "docNo";
	String PrnID = "prnID";
	String PrnID2= "prnID2";
	
	String OrderID = "orderID";
	String CUST = "cust";
	String ARTIKL = "artikl";
	String SELECT = "select";
	String STARTDOC = "startDoc";
	String FROMMENU = "fromMenu";
	
	String ReadOnly = "readOnly";

	String Shipment = "shipment";
	String Online = "online";
	
	String FromHist = "fromhist";
	String Copy = "copy";

	String OKFromScan = "okFromScan";
}
