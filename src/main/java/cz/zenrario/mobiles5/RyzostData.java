/*
 * Holds a ryzost label and a hmotnostG value; toString shows the label.
 */
package cz.zenrario.mobiles5;

class RyzostData {
	public String ryzost;
	public double hmotnostG = 0.0;
	public RyzostData(String n) { ryzost= n; }

	public String toString() { return ryzost; }
}
