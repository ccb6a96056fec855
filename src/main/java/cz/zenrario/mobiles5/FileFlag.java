package cz.zenrario.mobiles5;

final class FileFlag
{
	// mode values follow .NET System.IO.FileMode, access values System.IO.FileAccess

	// create a new file
	public final static int modeCreateNew = 1;
	// create a new file, an existing one is overwritten
	public final static int modeCreate = 2;
	
	public final static int modeOpen = 3; // open an existing file
	public final static int modeOpenOrCreate = 4; // open a file if it exists, otherwise create a new one
	public final static int modeTruncate = 5; // open an existing file and truncate it to zero bytes
	public final static int modeAppend = 6; // open the file and seek to its end, or create a new file
		
	/**
	 * The access values combine as bits: read 1 plus write 2 gives readWrite 3.
	 */
	public static final int accessRead = 1;
	public static final int accessWrite = 2;
	public static final int accessReadWrite = 3;
}
