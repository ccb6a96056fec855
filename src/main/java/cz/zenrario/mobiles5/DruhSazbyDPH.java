/*
 * Three int constants, 0 to 2, for a rate kind.
 */
package cz.zenrario.mobiles5;

interface DruhSazbyDPH {
	int Snizena = 0;
	int Zakladni = 1;
	int Nulova = 2;
}
