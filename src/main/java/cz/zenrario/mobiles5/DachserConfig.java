/*
 * Holds the three values Dachser.getConfig reads from param1, in that order.
 */
package cz.zenrario.mobiles5;

class DachserConfig {
	String custNo;
	String branchNo;
	String clientID;

}
