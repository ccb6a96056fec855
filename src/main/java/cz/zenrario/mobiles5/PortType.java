/*
 * Integer codes for the output port kinds: file, IP and BT.
 */
package cz.zenrario.mobiles5;

interface PortType {
	int FILE = 0;
	int IP = 1;
	int BT = 2;
}
