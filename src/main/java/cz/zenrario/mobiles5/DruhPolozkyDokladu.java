/*
 * Three int constants, 0 to 2, for a document item kind.
 */
package cz.zenrario.mobiles5;

interface DruhPolozkyDokladu {
	int Normalni = 0;
	int Slozeni = 1;
	int Prislusenstvi = 2;
}
