/*
 * Integer paper size codes 0 to 7, with Count giving their total of eight.
 */
package cz.zenrario.mobiles5;

interface PaperSize {
	int EXECUTIVE  = 0;
	int LETTER     = 1;
	int LEGAL      = 2;
	int LEDGER     = 3;
	int A4         = 4;
	int A5         = 5;
	int CONTINUOUS = 6;
	int CUSTOM     = 7;

	int Count = 8;
}
