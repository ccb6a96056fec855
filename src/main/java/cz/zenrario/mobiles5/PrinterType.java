/*
 * Integer codes 0 to 10 for printer types, with NONE as 0.
 */
package cz.zenrario.mobiles5;

interface PrinterType {
	int NONE = 0;
	int ESCP_9pin = 1;
	int ESCP = 2;
	int ESCP2 = 3;
	int ESCPOS = 4;
	int PCL5 = 5;
	int CPCL = 6;
	int DPL = 7;
	int ZPL = 8;
	int ESim = 9;
	int Money = 10;
}
