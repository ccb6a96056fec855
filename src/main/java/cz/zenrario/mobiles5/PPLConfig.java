/*
 * Holds the PPL login fields and flag that PPL.getConfig fills from param1.
 */
package cz.zenrario.mobiles5;

class PPLConfig {
	String CustID;
	String User;
	String PWD;
	boolean VazitZasilky = false;
	
	PPLConfig() { CustID = ""; User = ""; PWD = ""; VazitZasilky = false; }
}
