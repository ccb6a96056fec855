package cz.zenrario.mobiles5;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;

/** Printer spooler engine supporting several types of text printers.
 *  This printer is oriented to monospace fonts and lines of characters.
 *  Printer commands and text are collected in a byte spooler which is sent to the device by printToDevice().
 *  <p><b>Thread Safety</b>
 *  <br>This class is <b>NOT THREAD SAFE</b>. Every call of startDoc() renews all internal settings
 *  and clears the spooler.</p> */
public class Printer {
	
	/** Interface for callback functions called from Printer.  */
	public interface PrinterListener {
		/** Universal call back function that is primary used to print headers and footers.*/
		public void onPrint(Printer prn) throws IOException;
	}
	/** Setup information for the current printer job. */
	private SetupPrint setup = new SetupPrint(); 
	/** Listener for printing headers. */
	public PrinterListener  prnPageHeaderListener = null;
	/** Listener for printing footers. */
	public PrinterListener  prnPageFooterListener = null;
	/** Current character column on the line. */
	public int  curColumn;
	/** Current printed line on the page. */
	public int  curLine;
	/** Number of the current page. */
	public int  curPage;
	/** Total number of pages or -1 if not determined. */
	public int  totalPages = -1;
	/** Number of printable lines on the page. */
	public int  pageTotLines;
	/** Number of printable characters on the line. */
	public int  pageTotColumns;
	/** Number of reserved lines for page footers */
	public int   footerLines; 

	private CharsetEncoder encoder;
	
	private int     fontCodePage;
	private boolean fontBold, fontItalic, fontUnderlined;
	private double  cpi;

	/** Spooler where the printed data are collected. */
	private ByteArrayOutputStream spooler = null;

	/** Construction of class sets together all properties to a standard setting. */
	public Printer() {
		reset();
	}

	/** Releases the spooler object. */            	            
	public void close() throws IOException {
		if (spooler != null) spooler.close();
		spooler = null;
	}

	/** Resets spooler object and resets all properties to a standard defaults.*/            	            
	public void reset() {
		if (spooler!=null) spooler.reset(); 
		setup = null;
		prnPageHeaderListener = null; prnPageFooterListener = null;
		footerLines = 0; pageTotColumns = 0; pageTotLines = 0; curPage = 0; curColumn = 0; curLine = 0;
		
		encoder = null; 
		cpi = 10.0; fontBold = false; fontItalic = false; fontUnderlined = false;
	}
	
	/** Returns true if running with continuous paper.  */
	public boolean isContinuous() { return setup.page.size == 6; }
	
	/** Number of free lines on the page (=0 for continuous paper). */
	public int getFreeLines() { return (setup.page.size == 6) ? 0 : pageTotLines - curLine; }
	
	/** Set current LPI (used by printer specific code). */
	public void setLPI() {
		if (setup.LPI==0) setup.LPI = 6; // default value

		if (spooler==null) return;
		
		switch (setup.prnType) {
		case 1:
		case 2:
		case 3:
			spooler.write(27);
			if (setup.LPI == 6) {
				spooler.write('2');
			}
			else if (setup.LPI == 8) {
				spooler.write('0');
			}
			else if (setup.LPI > 0) {
				spooler.write('3');
				if (setup.prnType == 1) spooler.write((byte) (216 / setup.LPI));
				else spooler.write((byte) (180 / setup.LPI));
			}
			break;
		case 4:
			spooler.write(27);
			if (setup.LPI == 6) {
				spooler.write('2');
			}
			else if (setup.LPI > 0) {
				spooler.write('3');
				spooler.write((byte) (setup.DPI / setup.LPI));
			}
			break;
		case 5:
			if (setup.LPI <= 0) setup.LPI=6;
			else if (setup.LPI < 7){
				if (setup.LPI==5)  setup.LPI=6;
			}else if (setup.LPI < 11){
				setup.LPI=8;
			}else if (setup.LPI < 15)	{  
				setup.LPI = 12;
			} else if (setup.LPI < 21)	{  
				setup.LPI = 16;  
			}else if (setup.LPI < 37)	{
				setup.LPI = 24;
			}		
			else if (setup.LPI > 48) {
				setup.LPI = 48;
			}
			addASCII(""+setup.LPI+"");
			break;
		case 6:
		{
			String command = String.format("! U1 SETLF %d\r\n", setup.DPI / setup.LPI);
			addASCII(command);
		}break;
		default:
			break;
		}
	}
	
	
	/** List of valid Codepages supported by the printer type and by the current Android. <br/>
	 *  0 .. US-ASCII */
	public static ArrayList<Integer> getAvailCodePage(int printerType) {
		int codePagesToTest[] = null;
		ArrayList<Integer> available = new ArrayList<Integer>();

		available.add(0);  		//Default codepage always exists

		switch (printerType) {
		case 1:	
		case 2: 
		case 3: 	{
			int codePages[] ={		        	
					850,
					852,
					853,
					28591,  //ISO-8859-1
					28592,  //ISO-8859-2
			};                        
			codePagesToTest = codePages;
		}break;         
		case 4: 
		{
			int codePages[] ={		        	
					850,
					852,
					858,
					1252,
					28592,  //ISO-8859-2
			};                        
			codePagesToTest = codePages;
		}break;         
		case 5: 
		{
			int codePages[] ={		        	
					850,
					852,
					28591,    //ISO-8859-1
					28592,    //ISO-8859-2
			};                        
			codePagesToTest = codePages;
		}break;         
		case 6:
		{
			int codePages[] ={		        	
					850,
					28605,  //ISO-8859-15
			};                        
			codePagesToTest = codePages;
		}break;         
		case 7:
		{
			int codePages[] ={		        	
					850,
					852,
					1250,
					1252,
					28591, // ISO-8859-1
					28592, // ISO-8859-2
			};                    
			codePagesToTest = codePages;
		}break;         
		case 8:
		{
			int codePages[] ={		   
					850,
					1250,
					1252,
					65001,
			};                         
			codePagesToTest = codePages;
		}break;         
		case 9:
		{
			int codePages[] ={		   
					850,
					852,
					1250,
					1252,
			};                    
			codePagesToTest = codePages;
		}break;         
		default:
			break;
		}
		
		if (codePagesToTest == null) return available;
		
		for (int i = 0; i < codePagesToTest.length; i++) { 
			try {
				Charset.forName(getCodePageName(codePagesToTest[i]));
				available.add(codePagesToTest[i]);
			}
			catch (Exception e) {} // not available in current Android
		}

		return available;
	}

	/** Java charset name of the code page.*/
	private static String getCodePageName(int codePage) {
		if (codePage==0 || codePage==20127) return "US-ASCII"; 
		if (codePage==950) return "";
		if (codePage>=1250 && codePage<=1258) return String.format("windows-%d", codePage);
		if (codePage>=28591 && codePage<=28605) return String.format("ISO-8859-%d", codePage-28590);
		if (codePage==65001) return "UTF-8";
		
		return String.format("IBM%d", codePage);

	}

	public CharsetEncoder getEncoder(){
		return encoder;
	}

	/** Return the current Codepage used by Printer. */
	public int getFontCodePage() {
		return fontCodePage;
	}
	
	/** Returns command to set codepage (only for printer type 8, otherwise empty). */
	public String getCodePageCommand() {
		return getCodePageCommand(true);
	}
	
	public String getCodePageCommand(boolean addCRLF) {
		if (setup.prnType == 8){
			StringBuilder ret = new StringBuilder(100);
			ret.append("^CI");
			switch (fontCodePage){
			case 1250:  ret.append("31");break;
			case 1252:  ret.append("27");break;
			case 65001: ret.append("28");break;
			default:
				    ret.append("13");
			}
			if (addCRLF) ret.append("\r\n"); 
			return ret.toString();
		}
		return "";
	}
	
	/** Set code page used to print.
	* @param codePage Windows code page number */            	            
	public void setFontCodePage(int codePage) {
		
		if (encoder==null || fontCodePage != codePage) {
			fontCodePage = codePage;
			Charset cs=null; 
			try {
				cs = Charset.forName(getCodePageName(fontCodePage));
			} catch(Exception e) { // unknown code page
				fontCodePage = 0; // at least ASCII
				try {
					cs = Charset.forName("US-ASCII");
				} catch(Exception e2) { // even ASCII is not available
					cs = Charset.defaultCharset();
				}
			}
			encoder = cs.newEncoder(); 
	    	encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
	    	try { encoder.replaceWith( encoder.encode(CharBuffer.wrap("?")).array() ); } 
	    	catch (Exception e) {} // keep default replacement
		}
		
		if (spooler==null) return;
        
		switch (setup.prnType) {
		
        case 1: case 2: case 3:
        	spooler.write(27);
        	spooler.write('(');
        	spooler.write('t');
        	spooler.write(3); spooler.write(0);
        	spooler.write(1);
        	switch (fontCodePage) {
        	case  850: spooler.write(3); spooler.write(0);  break;
        	case  855: spooler.write(6); spooler.write(0);  break;
        	case  869: spooler.write(15);spooler.write(0);  break;
        	case 28597:spooler.write(29); spooler.write(7); break;
        	case  852: spooler.write(10);spooler.write(0);  break;
        	case  853: spooler.write(5); spooler.write(0);  break;
        	case 28591:spooler.write(29); spooler.write(16); break;
        	case 28592:spooler.write(127); spooler.write(2); break;
        	default:   spooler.write(1); spooler.write(0);
        	}
        	spooler.write(27); spooler.write('t'); spooler.write(1);
        	break;

        case 4: 
        {
        	spooler.write(27); 
        	spooler.write('t');
        	switch (fontCodePage) {
        	case  850: spooler.write(2);  break;
        	case  852: spooler.write(18);  break;	      		
        	case  858: spooler.write(19);  break;	      		
        	case  866: spooler.write(17); break;
        	case 1252: spooler.write(16);  break;
        	case 28592:spooler.write(16); break; 
        	default:   spooler.write(0); 
        	}	     
        	break;
        }
        case 5:
        {
        	spooler.write(27);
        	spooler.write('(');
        	String textCodePage;
        	switch (fontCodePage) {
        	case 850:   textCodePage = ""; break;
        	case 852:   textCodePage = ""; break;
        	case 28591: textCodePage = ""; break;
        	case 28592: textCodePage = ""; break;
        	default:    textCodePage = "";
        	}
        	addASCII(textCodePage);
        	break;
        }
        case 6:
        {
        	StringBuilder ret = new StringBuilder(100);
        	ret.append("! U1 COUNTRY ");
        	switch (fontCodePage) {
        	case 850:   ret.append(""); break;
        	case 950:   ret.append(""); break;
        	case 28605: ret.append("LATIN9"); break;
        	default:    ret.append("");
        	}
			addASCII(ret.append("\r\n"));
        	break;
        }

        case 7:
        {
        	spooler.write(13);
        	spooler.write(2);
        	spooler.write('S');
        	switch (fontCodePage) {
			case  437:spooler.write(80); spooler.write(67);
				  break;
			case  852:spooler.write(80); spooler.write(69);
				  break;
			case 1250: spooler.write(87); spooler.write(49);
				  break;
			case 1252: spooler.write(87); spooler.write(69);
				  break;
			case 28591: spooler.write(69); spooler.write(49);
               		    break;
			case 28592: spooler.write(69); spooler.write(50);
				    break;
        	default:  spooler.write(80); spooler.write(77);
        	}
        	break;
        }
        case 8:
        {
        	StringBuilder ret = new StringBuilder(100);
        	ret.append("");
        	switch (fontCodePage){
        	case 1250:  ret.append("31");break;
        	case 1252:  ret.append("27");break;
        	case 65001: ret.append("28");break;
        	default:
        		ret.append("13");
        	}
        	addASCII(ret.append("\r\n"));
        	break;
        }
        case 9:
        {
        	StringBuilder ret = new StringBuilder(100);
        	ret.append("");    	      		
        	switch (fontCodePage) {
        	case  437: ret.append("0,001"); break;
        	case  852: ret.append("2,001");  break;
        	case  1250: ret.append(""); break;
        	case  1252: ret.append(""); break;
        	default:   ret.append("1,001");
        	}	     
			addASCII(ret.append("\r\n"));
        	break;
        }
        
        default:
        	break;
        }
        
	}

	/** Set combination of text modifier (like BOLD, ITALIC, UNDERLINED, CPI in one command).
	* @param bold - true is bold mode, false is normal
	* @param italic - true is italic mode, false is normal
	* @param underlined - true is underlined mode, false is normal
	* @param cpi - Character Per Inch number (use constant as 10.0 or 17.14)
	 */
	public void fontModify(boolean bold, boolean italic, boolean underlined, double cpi) {
		this.cpi = cpi; this.fontBold = bold; this.fontItalic = italic; this.fontUnderlined = underlined;
		pageTotColumns = (int) ((setup.page.width - setup.marginLeft - setup.marginRight) * cpi);
		pageTotColumns -= (this.cpi >= 17 ? 3 : this.cpi >= 15 ? 2 : 1);

		if (spooler==null) return;
        
		switch (setup.prnType){
		
	        case 1: case 2: case 3:
	        {
	        	byte val = 0;
	        	if (fontBold) val |= 8;
	        	if (fontItalic) val += 64;
	        	if (fontUnderlined) val += 128;
	        	// character pitch: 0x00 = 10cpi, 0x01 = 12cpi, 0x04 = 17.14cpi, 0x05 = 20cpi, 0x20 = double width
	        	if (this.cpi < 6.0) { this.cpi = 5.0; val += 32; }
	        	else if (this.cpi < 7.0) { this.cpi = 6.0; val += 33; }
	        	else if (this.cpi < 11.0) { this.cpi = 10.0; } 
	        	else if (this.cpi < 13.0) { this.cpi = 12.0; val += 1;  }      		
	        	else if (this.cpi < 18.0) { this.cpi = 17.14; val += 4;  } 
	        	else { this.cpi = 20.0; val += 5;  } 
	        	spooler.write(27); spooler.write('!'); spooler.write(val);
	        	break;
	        }
	        	
		case 4:
		{
			int dotsPerChar = setup.DPI / (int) cpi;

			int valFont = 0;
			if (dotsPerChar <= 10) {
				valFont = 1;
				this.cpi = setup.DPI / 9;
			} else if (dotsPerChar <= 21) {
				this.cpi = setup.DPI / 12;
			} else {
				valFont = 32;
				this.cpi = setup.DPI / 24;
			}
			if (fontBold)
				valFont += 8;
			if (fontUnderlined)
				valFont += 128;

			spooler.write(27);
			spooler.write(33);
			spooler.write(valFont);
			break;
		}
		
		case 5:
		{
		String fontcmd = new StringBuilder().append("")
		.append((int) this.cpi).append("")
		.append(fontBold ? "3" : "0").append("")
		.append(fontItalic ? "1" : "0").append("")
		.append(fontUnderlined ? "" : "@").toString();
		addASCII(fontcmd);
		}break;
		case 6:
		{
			this.fontUnderlined=false;  //NOT SUPPORTED
			this.fontItalic=false;  //NOT SUPPORTED
			setFontBold(bold);
			setCPI(this.cpi);
		}break;
		default: break;
		}

		pageTotColumns = (int) (this.cpi * (setup.page.width - setup.marginLeft - setup.marginRight));
		pageTotColumns -= (this.cpi >= 17 ? 3 : this.cpi >= 15 ? 2 : 1);
	}

	/** Returns current character size in Characters Per Inch (10, 12, 20, 17.14 or custom) */
	public double getCPI() { return cpi; }
	
	/** Set CPI (10,12,5,17.14 cpi)  <br/>
	 *  The range of valid numbers is 1 to 20.
	 * @param cpi - Character Per Inch number (use constant as 10.0 or 17.14).
	 * */
	public void setCPI(double cpi) {
		this.cpi = cpi;
		if (cpi < 1.0) this.cpi = 1.0;
		if (this.cpi > 20) this.cpi = 20;
		pageTotColumns = (int) (this.cpi * (setup.page.width - setup.marginLeft - setup.marginRight));
		pageTotColumns -= (this.cpi >= 17 ? 3 : this.cpi >= 15 ? 2 : 1);

		if (spooler==null) return;
        
		switch (setup.prnType) {
		
        case 1: case 2: case 3: case 4:
        	fontModify(fontBold, fontItalic, fontUnderlined, this.cpi);
        	break;
        
        case 5:
        	addASCII(""+(int) this.cpi + "");
        	break; 
        
		case 6: 
		{
			this.cpi=setup.DPI/12;
			addASCII("! U1 SETLP 7 0 16\r\n");
		}break;
		
		default: break;
		}

		pageTotColumns = (int) (this.cpi * (setup.page.width - setup.marginLeft - setup.marginRight));
		pageTotColumns -= (this.cpi >= 17 ? 3 : this.cpi >= 15 ? 2 : 1);

	}

	/** Returns true if printer use bold mode */
	public boolean isFontBold() { return fontBold; }
	
	/** Set/reset Bold
	 * @param bold - false normal, true bold typeface */
	public void setFontBold(boolean bold) {
		this.fontBold = bold;
		if (spooler==null) return;
        
		switch (setup.prnType) {
		
        case 1: case 2: case 3:
        	spooler.write(27);  spooler.write((byte) (this.fontBold?69:70));
        	break;
        case 4:
        	spooler.write(27);  spooler.write(69); spooler.write(this.fontBold?1:0);
        	break;
        case 5: 
        {
        	addASCII(new StringBuilder().append("")
        			.append(this.fontBold ? "3" : "0").append("").toString());
        	break;     		
        }
        case 6:
        {
        	StringBuilder command = new StringBuilder(30);
        	command.append("! U1 SETBOLD ").append(this.fontBold ? "2" :"0").append("\r\n");
        	addASCII(command);
        	break;      		
        }

		default: this.fontBold = false; break;
		}
	}

	/** Returns true if italic mode is set (reset to false on printers without italic support). */
	public boolean isFontItalic() { return fontItalic; }
	/** Use italic font on printer which supports this feature.
	* @param italic True if want to print in italic mode.*/  
	public void setFontItalic(boolean italic) {
		this.fontItalic = italic;
		if (spooler==null) return;
        
		switch (setup.prnType) {
		
        case 1: case 2: case 3:
        	spooler.write(27); spooler.write(fontItalic?52:53);
        	break;
        	
        case 5: 
        	addASCII(new StringBuilder().append("").append(this.fontItalic ? "1" : "0").append("").toString());
        	break;     		
        default:
        	this.fontItalic = false; break;
		}
	}

	/** Returns true if underlined font mode is enabled. */
	public boolean isFontUnderlined() { return fontUnderlined; }
	public void setFontUnderlined(boolean underlined) {
		this.fontUnderlined = underlined;
		if (spooler==null) return;
        
		switch (setup.prnType) {
		
        case 1: case 2: case 3: case 4:
        	spooler.write(27); spooler.write('-'); spooler.write(fontUnderlined?1:0);
        	break;
        case 5: 
        	addASCII(new StringBuilder().append("").append(this.fontUnderlined ? "" : "@").toString());
        	break;     		
        default:
        	this.fontUnderlined = false; break;
		}
	}

	/** Initialize printing session.
	 * @param setup printer parameters
	 * @throws Exception */
	public void startDoc(SetupPrint setup) throws Exception {
		startDoc(setup, null, null);
	}
	
	/** Initialize printing session.
	 * @param setup printer parameters
	 * @param header listener of a header printing events
	 * @throws Exception */
	public void startDoc(SetupPrint setup, PrinterListener header) throws Exception {
		startDoc(setup, header, null);
	}
	
	/** Initialize printing session.
	 * @param setup printer parameters
	 * @param header listener of a header printing events
	 * @param footer listener of a footer printing events
	 * @throws Exception */
	public void startDoc(SetupPrint setup, PrinterListener header, PrinterListener footer) throws Exception {
		if (setup==null || setup.prnType==0) throw new Exception("No printer selected!"); 		

		if (spooler == null) spooler = new ByteArrayOutputStream(); spooler.reset(); 

		this.setup = setup;
		prnPageHeaderListener = header; 
		prnPageFooterListener = footer;
		
		if (setup.DPI<=0||setup.DPI>=255) setup.DPI = 203;
		if (setup.LPI<1) this.setup.LPI = 1; else if (setup.LPI>48) setup.LPI = 48;
   	
   	if (this.setup.page.size == 6) pageTotLines=0;
   	else pageTotLines = (int)(setup.LPI*(setup.page.height - setup.marginTop-setup.marginBottom));

   	curPage = 0; curColumn = 0; curLine = 0;
   	
    switch (setup.prnType) {
		
        case 1: case 2: case 3:
        	// initialize printer, code page, CPI, LPI, left and right margin
        	spooler.write(27); spooler.write('@');
        	setFontCodePage(setup.codePage);
    		setCPI(10.0);
    		setLPI();
    		if (this.setup.page.height > 22) this.setup.page.height = 22;
        	spooler.write(27); spooler.write('l'); spooler.write((byte)(this.setup.marginLeft * 10));
        	spooler.write(27); spooler.write('Q'); spooler.write((byte)((this.setup.page.width - this.setup.marginRight) * 10));
     	
        	if (this.setup.prnType==3) { // set units and overall page length and page format
        		spooler.write(27); spooler.write('('); spooler.write('U'); 
        		spooler.write(1); spooler.write(0); spooler.write(10);
        		spooler.write(27); spooler.write('('); spooler.write('C');
        		spooler.write(2); spooler.write(0);
        		spooler.write((byte)((int)(this.setup.page.height*360) % 256));
        		spooler.write((byte)(int)(this.setup.page.height*360 / 256));
        		spooler.write(27); spooler.write('('); spooler.write('c');
        		spooler.write(4); spooler.write(0);
        		int val = (int) (this.setup.marginTop*360);
        		spooler.write((byte)(val % 256));
        		spooler.write((byte)(val / 256));
        		val = (int) (this.setup.page.height*360);
        		spooler.write((byte)(val % 256));
        		spooler.write((byte)(val / 256));
        	}
        	else { // skip top margin & set page length in lines
        		int val;
        		if ((val = (int)(this.setup.marginTop*(this.setup.prnType==1 ? 216 : 180))) > 0) {
        			for (;val>255; val-=255) { spooler.write(27); spooler.write('J'); spooler.write(255); }
        			if (val>0) { spooler.write(27); spooler.write('J'); spooler.write(val); }
        		}
        		spooler.write(27); spooler.write('C'); spooler.write((byte)(this.setup.page.height * this.setup.LPI));
        	}
        	
        	if (this.setup.prnType == 3 && this.setup.LPI != 6) {
        		int val = 144 / (this.setup.LPI+1);
        		spooler.write(27); spooler.write('X'); spooler.write(0); 
        		spooler.write((byte)(val%256)); spooler.write((byte)(val/256));
            	}
        	
		    	if (this.setup.prnType==1) {
					spooler.write(27); spooler.write('x'); spooler.write(0);
					spooler.write(27); spooler.write('5');
					spooler.write(27); spooler.write('&'); spooler.write(0);
					spooler.write(43);
					spooler.write(44);
					int[] ln=new int[11]; 
					int[] rn=new int[11];
					spooler.write(154);
		     	   for (int ichar=0;ichar<11;ichar++) spooler.write(ln[ichar]);
		     	   spooler.write(166);
		     	   for (int ichar=0;ichar<11;ichar++) spooler.write(rn[ichar]);
		     	} 
        	
		     	break;

        case 4:
        {
        	spooler.write(27); spooler.write('@');
        	setFontCodePage(this.setup.codePage);
			setCPI(this.setup.DPI / 12);
			int left = (int) (this.setup.DPI * this.setup.marginLeft);
			spooler.write(29); spooler.write('L');
			spooler.write(left % 256); spooler.write(left / 256);
			int width = (int) (this.setup.DPI * (this.setup.page.width - this.setup.marginLeft - this.setup.marginRight)) + 10;
			spooler.write(29); spooler.write('W');
			spooler.write(width % 256); spooler.write(width / 256);
        	break;
        }

       case 5:
       {
    	   addASCII("");
    	   setFontCodePage(this.setup.codePage);
    	   setCPI(10.0);
    	   setLPI(); 
    	   StringBuilder command = new StringBuilder(100);
    	   command.append("");
    	   switch (this.setup.page.size)
    	   {
    	   case 0: command.append("1"); break;
    	   case 1: command.append("2"); break;
    	   case 2: command.append("3"); break;
    	   case 3: command.append("6"); break;
    	   case 5: command.append("25"); break;
    	   case 6:
    	   case 7: command.append("101"); break;
    	   default: 
    		   this.setup.page.size = 4;
    		   command.append("26");
    	   }
    	   
    	   command.append('a');
    	   command.append((int)(this.setup.marginTop*this.setup.LPI)); 
    	   command.append("");
    	   if (this.setup.page.size != 6)command.append(pageTotLines+1);
    	   else command.append(80);
    	   command.append('F'); // paper length
    	   addASCII(command);
    	   
    	   addASCII("");
    	   command.setLength(0);
    	   // left margin in characters
    	   command.append("").append((int) (this.setup.marginLeft*cpi)).append('L');
	       addASCII(command);
	       break;
     }
     
    case 6:
    {   
       	int width = (int) ((this.setup.page.width - this.setup.marginLeft - this.setup.marginRight) * this.setup.DPI);

       	StringBuilder ret = new StringBuilder(200);
       	ret.append("");
       	ret.append(String.format("", width));
    	ret.append("! U1 SETSP 0\r\n");
       	if (this.setup.page.size != 6) {	
       		ret.append(String.format("! U1 SETFF %d %d\r\n", (int) (this.setup.page.height * this.setup.DPI), (int) (this.setup.marginTop * this.setup.DPI)));
       	}
       	addASCII(ret);
       	setFontCodePage(this.setup.codePage);
       	setCPI(this.setup.DPI/12); 
        break;
    }
    case 7:
    {
       	setFontCodePage(this.setup.codePage);
       	setCPI(10.0);
    	StringBuilder command = new StringBuilder(512);
    	command.append("");
    	if (this.setup.page.size == 6) command.append("");
    	else command.append(String.format("", (int) (this.setup.page.height * 250.0)));
       	addASCII(command);
    	break;
    }
    case 8:
    {
    	StringBuilder ret = new StringBuilder(100);    	 	      	   
    	ret.append("");    	      		
    	if (this.setup.page.size == 6) ret.append("");
    	if (this.setup.hasCutter) ret.append("");
       	addASCII(ret);
       	setFontCodePage(this.setup.codePage);
       	setCPI(10.0);
      	addASCII("");
       	break;
    }
    case 9:
    {
    	addASCII(String.format("", (int) (this.setup.DPI * this.setup.page.height),
    			(int) (this.setup.DPI * 3 / 25.4), (int) (this.setup.DPI * this.setup.page.width)));
       	setFontCodePage(this.setup.codePage);
    	break;
    }
    default:
		break;
    }

   	if (prnPageHeaderListener!=null) prnPageHeaderListener.onPrint(this);

	}
	
	/** Finalize current printing job.
	 * @throws IOException */
	public void finishDoc() throws IOException {

		if (spooler==null) return;
        
		switch (setup.prnType) {
		
	        case 1: case 2: case 3:
	        	if (setup.prnType != 3 && setup.marginTop>0) {
	        		spooler.write(27); spooler.write('C'); 
	        		spooler.write((byte)((setup.page.height - setup.marginTop) * setup.LPI - curLine));
	        	}
	        	spooler.write(12);
	        	spooler.write(27); spooler.write('@');
	        	break;
	        	
	        case 4:
	        {
	        	addCRLF(6);
	        	// full paper cut
	        	spooler.write(29); spooler.write('V'); spooler.write(0);
	        	spooler.write(27);spooler.write('@');	 
	        	break;
	        }
      	case 5: 
      		addASCII("");
      		break;
      	case 6: 
      	{	    		 
      		addCRLF(2);
      		break;
      	}
      	default:
      		break;
      }
	}

	/** Ensure there is sufficient lines for current block of text. If not, adds footer, eject page and header.
	* @param linesNeed number of lines needed 
	 * @throws IOException */
	public void ensureSection(int linesNeed) throws IOException {
		if (setup.page.size == 6 || setup.prnType == 7 || setup.prnType == 8 || setup.prnType == 9) return;
		
		if (prnPageFooterListener==null) footerLines = 0; // reserve discarded
		if (curLine + linesNeed + footerLines <= pageTotLines)  return;
		byte[] CRLF;
			
		if (prnPageFooterListener!=null) {
			CRLF = encoder.encode(CharBuffer.wrap("\r\n")).array();
			for (int i = pageTotLines - curLine - footerLines; i > 0; i--) {
				spooler.write(CRLF);
				curLine++;
			}
			prnPageFooterListener.onPrint(this);	
		}

		addFF(); 

		if (prnPageHeaderListener!=null) prnPageHeaderListener.onPrint(this);
	}

	/** Adds REG CASH Logo */
	public void addRegCashLogo() {
		if (spooler==null) return;

		if (setup.prnType !=  1) return; // supported only for printer type 1
		
		setFontBold(true);
		spooler.write(27);  
		spooler.write('%');
		spooler.write(1);
		spooler.write(43);
		spooler.write(44);
		spooler.write(27);
		spooler.write('%'); spooler.write(0);
		setFontBold(false);
	}	
	
	/** Adds CR (LF)
	* @param lines number of lines */
	public void addCRLF(int lines) throws IOException {
		if (spooler==null || setup.prnType == 7 || setup.prnType == 8 || setup.prnType == 9) return;        
		if (lines<1) return;

		byte[] CRLF;
		CRLF = encoder.encode(CharBuffer.wrap("\r\n")).array();

		while (lines > 0) {
			ensureSection(1);
			curLine++;
			spooler.write(CRLF);
			lines--;
		}

		curColumn = 0;
	}
	
	/** Adds FormFeed */
	public void addFF() throws IOException {
		if (spooler==null || setup.page.size == 6 || setup.prnType == 8 || setup.prnType == 9) return;
		
		String newLinePattern = "\r\f";
		if (setup.prnType == 7) newLinePattern="/";
		
		byte[] FF = encoder.encode(CharBuffer.wrap(newLinePattern)).array();
		
		spooler.write(FF);
		curColumn = 0;	curLine = 0;	 	curPage++;
        		
	}

	/** Adds binary bytes.
	* @param bytes real data */
	public void addBytes(byte[] bytes){
		if (spooler==null || bytes==null || bytes.length==0) return;
		
		spooler.write(bytes, 0, bytes.length);
	}

	/** Adds bytes that do not need any translation. 
	* @param bytes real data
	* @param len number of bytes to write (must be the same or less as the length of bytes) */
	public void addBytes(byte[] bytes, int len) {
		if (spooler==null || bytes==null || bytes.length < len) return;
        	
		spooler.write(bytes, 0, len);
	}

	/** Writes the low 8 bits of each character to the spooler. */
	public void addASCII(String line){
		int len = line.length();
		for (int i=0; i<len; i++) spooler.write((byte)(line.charAt(i) & 255));
	}

	public void addASCII(StringBuilder line) {
		int len = line.length();
		for (int i=0; i<len; i++) spooler.write((byte)(line.charAt(i) & 255));
	}
	
	/** Adds text in the current code page.
	 * @param text string which will be translated and posted to the printer */
	public void addText(String text) throws IOException {
		if (spooler==null || TextUtils.isEmpty(text)) return;
		
		//need to remove diacritics
		if (fontCodePage == 0) text = GM.removeDiacritics(text);
		
		if (setup.prnType == 7 || setup.prnType == 8 || setup.prnType == 9) {

			byte[] buffer = encoder.encode(CharBuffer.wrap(text)).array();
			
			if (buffer == null || buffer.length <= 0 ) return;
			
			// trim trailing zero bytes in pairs
			int zeroLen = buffer.length;
			while (zeroLen >= 2 && buffer[zeroLen-1] == 0 && buffer[zeroLen-2] == 0) zeroLen -= 2;
			spooler.write(buffer, 0, zeroLen);

		} else {
			
			int len = Math.min(text.length(), pageTotColumns - curColumn);
			if (len < 1) return;
			
			ensureSection(1);
	    	byte[] buffer = encoder.encode(CharBuffer.wrap(text.subSequence(0, len))).array();

			if (buffer != null && buffer.length > 0 ) {
				spooler.write(buffer);
				curColumn+= len;
			}
			if (curColumn>=pageTotColumns) curColumn = pageTotColumns;
		}
	}

	/** Adds text and moves cursor to the next line. */
	public void addLine(String text) throws IOException {
		addText(text);
		addCRLF(1);
	}

	/** Adds text centered on a new line. */
	public void addLineCenter(String text) throws IOException {
		if (spooler==null || text==null || setup.prnType == 7 || setup.prnType == 8 || setup.prnType == 9) return;
		if (curColumn!=0) addCRLF(1);
		
		ensureSection(1);
		
		int len = Math.min(text.length(), pageTotColumns);
		int idx = (pageTotColumns-len) / 2;
		for (int i=0; i<idx; i++) spooler.write(' ');

		addLine(text);
	}

	/** Adds text shifted to the right side of the page.  */
	public void addLineRight(String text) throws IOException {
		if (spooler==null 	|| setup.prnType == 7
				|| setup.prnType == 8 
				|| setup.prnType == 9)  return;
		
		ensureSection(1);
		
		if (curColumn >= pageTotColumns) text = "";
		else if (text.length() > (pageTotColumns-curColumn)) text = text.substring(0, pageTotColumns-curColumn);
		
		int len = Math.min(text.length(), pageTotColumns - curColumn);

		int idx = pageTotColumns - curColumn - len;
		for (int i=0; i<idx; i++) spooler.write(' ');
		
		addLine(text);
	}
	
	/** Adds line full of '-' chars working as a separator. */
	public void addSeparatorLine() throws IOException { addSeparatorLine('-'); }
	
	/** Adds line full of desired character. */
	public void addSeparatorLine(char ch) throws IOException {
		if (spooler==null 
		|| setup.prnType == 7
		|| setup.prnType == 8
		|| setup.prnType == 9) return;
		
		if (curColumn!=0) addCRLF(1);
		ensureSection(1);
		for (int i=0; i < pageTotColumns; i++) spooler.write(ch);
		addCRLF(1);
	}

	/** Sends accumulated buffer to the printer. */
	public void printToDevice(Context context, GM.FinishListener finish) {
		printToDevice(context, 1, finish);
	}
	public void printToDevice(Context context) {
		printToDevice(context, null);
	}	
	public void printToDevice(Context context, int interByteDelayMicroSeconds, GM.FinishListener finish) {
		if ( spooler == null || spooler.size() < 1) {
			GM.ShowError(context, "Internal ERROR: nothing to print!", new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface difs) { 
					if (finish != null) finish.onFinished(false);
				} 
			});
		}
		else {
			TaskPrint task = new TaskPrint(context, setup, spooler.toByteArray(), interByteDelayMicroSeconds, finish); 
			task.execute();
		}
	}
}
