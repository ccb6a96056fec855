/*
 * Holds a code, a name and two prices; fields start null or zero.
 */
package cz.zenrario.mobiles5;

class MeestItem
{
	public String Kod;
	public String Nazev;
	public double CenaEur;
	public double CenaUah;
}
