/*
 * Int constants 0 to 2 giving the EET states as codes.
 */
package cz.zenrario.mobiles5;

interface EETStav
{
	int Neevidovano = 0;
	int Chyba = 1;
	int Evidovano = 2;
}
