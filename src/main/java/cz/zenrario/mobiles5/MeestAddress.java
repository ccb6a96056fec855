/*
 * Holds five address strings, each starting empty rather than null.
 */
package cz.zenrario.mobiles5;

class MeestAddress
{
	String uliceNazev = "";
	String uliceCisPop = "";
	String uliceCisByt = "";
	String uliceRefId = "";
	String mistoRefId = "";
}
