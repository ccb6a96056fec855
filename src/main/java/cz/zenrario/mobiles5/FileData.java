/*
 * Byte buffer, length and File fields, all starting null or zero.
 */
package cz.zenrario.mobiles5;

import java.io.File;

class FileData
{
	byte[] buff;
	int length;
	File tmpFile;

	FileData() {buff=null; length=0; tmpFile=null;}
}
