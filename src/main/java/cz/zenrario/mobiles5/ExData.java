/*
 * Fifteen int constants, numbered 0 to 14 without gaps, each a distinct index.
 */
package cz.zenrario.mobiles5;

interface ExData
{
	int ID = 0;
	int DocType = 1;
	int DocNo = 2;
	int DocObj = 3;
	int RadaObj = 4;
	int ArrPack = 5;
	int PackCnt = 6;
	int Cislo = 7;
	int Lock = 8;
	int Import = 9;
	int LoadDoc = 10;
	int LoadAkt = 11;
	int SkPoz = 12;
	int ArtiklID = 13;
	int SkladID = 14;
}
