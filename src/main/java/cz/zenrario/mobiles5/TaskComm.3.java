package cz.zenrario.mobiles5;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Xml;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import org.xmlpull.v1.XmlSerializer;

/**
 * Background task for server communication. Failures store a message in strLastErr and publish a
 * negative progress code (-2 or -3).
 */
class TaskComm extends AsyncTask<Void,Integer,Void> {
	private ProgressDialogEx dlgProg = null;
	private String strLastErr = "";
	private boolean resultOK = false;
	private Context context = null;
	public HashMap<Integer,Object> extraData = new HashMap<Integer,Object>();  

	/**
	 * Builds the upload XML in memory, sends it, and optionally asks the server to import it. Only
	 * after that succeeds are local rows marked as uploaded. Returns false on any failure, which
	 * leaves the rows flagged for the next upload.
	 */
	boolean doUpload() throws Exception {
		ByteArrayInOutStream fs = null;
		OutputStreamWriter osw = null;
		Cursor c = null;
		try {
			try {
				fs = new ByteArrayInOutStream(4096);
			    // This charset must match the "windows-1250" encoding declared in startDocument,
			    // or the bytes will not match the XML declaration.
			    osw = new OutputStreamWriter(fs, Charset.forName("CP1250"));
			    XmlSerializer oXS = Xml.newSerializer();
		    	oXS.setOutput(osw);
		    	oXS.startDocument("windows-1250", null);
		    	oXS.startTag("","MoneyData");
		    	oXS.startTag("","ServerConfig");
		        GM.addXmlElement(oXS, "Version", CoApp.version);
		        GM.addXmlElement(oXS, "EtiketyVSzObj",  (CoApp.etiketyVSzObj? "1":"0"));
		        GM.addXmlElement(oXS, "KontrolaDokladuDetaily",  (CoApp.kontrolaDetaily ? "1":"0"));
		        GM.addXmlElement(oXS, "Kontrola_VykrytPresne",  (CoApp.kontrolaVykrytPresne ? "1":"0"));
		    	// Closes the innermost open tag, here ServerConfig. The same call at 114 closes
		    	// MoneyData.
		    	oXS.endTag(oXS.getNamespace(), oXS.getName());
		    	c = DBase.db.rawQuery("SELECT * FROM CiselnaRada", null);
		        if (c.moveToFirst()) {
		            OCiselnaRada ocr = new OCiselnaRada();
		            while (!c.isAfterLast()){
		            	ocr.load(c);
		            	// Only number series without a valid S5 GUID are exported.
		            	if(!GM.isGuidValid(ocr.radaS5ID)) {
		            		ocr.saveToXML(oXS);
		            	}
		            	c.moveToNext();
		            }
		        }
		        c.close();
		        c = DBase.db.rawQuery("SELECT * FROM Firma WHERE NewOrEdited = 1", null);
		        if (c.moveToFirst()) {
		            OFirma of = new OFirma();
		            while (!c.isAfterLast()){
		            	of.load(c);
		            	of.saveToXML(oXS);
		            	c.moveToNext();
		            }
		        }
		        c.close();
		        // An article is also sent when only one of its identifications changed.
		        c = DBase.db.rawQuery("SELECT * FROM Artikl WHERE NewOrEdited = 1 OR ID IN (SELECT Artikl FROM ArtiklIdentifikace WHERE NewOrEdited = 1)", null);
		        if (c.moveToFirst()) {
		            OArtikl oa = new OArtikl();
		            while (!c.isAfterLast()){
		            	oa.load(c);
		            	oa.saveToXML(oXS);
		            	c.moveToNext();
		            }
		        }
		        c.close();        
		        c = DBase.db.rawQuery("SELECT * FROM Zasoba WHERE NewOrEdited = 1", null);
		        if (c.moveToFirst()) {
		            OZasoba oz = new OZasoba();
		            while (!c.isAfterLast()){
		            	oz.load(c);
		            	oz.saveToXML(oXS);
		            	c.moveToNext();
		            }
		        }
		        c.close();
		        c = DBase.db.rawQuery("SELECT * FROM PoklDoklad WHERE Uploaded IS NULL OR Uploaded = 0", null);
		        if (c.moveToFirst()) {
		        	OPokladniDoklad opd = new OPokladniDoklad();
		            while (!c.isAfterLast()){
		            	opd.load(c);
		            	opd.saveToXML(oXS);
		            	c.moveToNext();
		            }
		        }	        
		        c.close();
		        // Type 16 documents go only when their ExpediceBaleni row is marked; other types
		        // go while not yet uploaded. This condition must stay identical to the UPDATE at
		        // 195, or rows get marked uploaded without having been sent.
		        c = DBase.db.rawQuery(String.format("SELECT * FROM Doklad WHERE (TypDokladu<>%d AND (Uploaded IS NULL OR Uploaded = 0)) OR (TypDokladu = %d AND ID IN (SELECT ID FROM ExpediceBaleni WHERE NewOrEdited = 1))", 16, 16), null);
		        if (c.moveToFirst()) {
		        	ODoklad od = new ODoklad();
		            while (!c.isAfterLast()){
		            	od.load(c);
		            	od.saveToXML(oXS);
		            	c.moveToNext();
		            }
		        }
		        c.close();
		        c = DBase.db.rawQuery("SELECT * FROM Aktivita WHERE Uploaded IS NULL OR Uploaded = 0 ORDER BY DatumCasZacatku", null); 
		        if (c.moveToFirst()) {
		        	OAktivita oaktivita = new OAktivita();
		            while (!c.isAfterLast()){
		            	oaktivita.load(c);
		            	oaktivita.saveToXML(oXS);
		            	c.moveToNext();
		            }
		        }
		        c.close();
		        oXS.endTag(oXS.getNamespace(), oXS.getName());
		        oXS.endDocument();
		        oXS.flush();
			} catch (Exception e) { 
				synchronized(strLastErr) {
					strLastErr = String.format("%s\n\n%s", context.getString(R.string.errExportData), e.getMessage());
	            }
		        publishProgress(-3);
		        return false;
			} finally {
				// Closing the writer flushes any remaining encoded bytes into fs before fs is read
				// at 148.
				if (osw != null)
					try { osw.close(); } catch(Exception ex) {}
				try  { if (c != null && !c.isClosed()) { c.close(); } } catch(Exception ex) {}		
			}

			if(!connect())
				return false;
       		synchronized(strLastErr) {
            	strLastErr=context.getString(R.string.msgSendData);
       		}
           	publishProgress(7);
           	//ExportPravidelne umozni neimportovat xml data na serveru, ale vytvori se zaloha podle data
           	boolean doImport = true;
           	
           	if (extraData.containsKey(9)) {
           		doImport = (Boolean)extraData.get(9);
           	}
     	
           	//Vytvoreni nazvu souboru pro upload
           	String xmlOutName = "Import.xml";
           	if(!doImport) {
           		GregorianCalendar calendar = new GregorianCalendar();
				// Calendar.MONTH is zero-based, hence the +1; January gives "01".
				xmlOutName =  String.format("Backup\\%04d-%02d-%02d_%02d-%02d-%02d_NOT_IMPORTED.xml", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
           	}
           	if(!sendFile(xmlOutName, fs.getData(), fs.size()))
           		return false;
       		fs.reset();
       		if(doImport) {
           		dlgProg.setCancelable(false, R.string.msgImportRunning);
           		publishProgress(5);            			
               	CommCommand cmd = new CommCommand(35, xmlOutName);
           		// Command 35 carries the uploaded file name. Anything other than reply 10 counts
           		// as a failed import. receiveCommand runs only if the send succeeded.
           		if(!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
               		synchronized(strLastErr) {
               			strLastErr=String.format("%s%s", context.getString(R.string.errConvertOnServer), cmd.getErrorMessage());                    				
               		}
                   	publishProgress(-2);
                    return false;
               	}            			
       		}
		} finally {
            // Runs on every exit after connecting, including the early returns.
            try { disconnect(); } catch(Exception ex) {}
            try { if (fs != null) fs.close(); } catch(Exception ex) {}
		}
               	
       	// Reached only after a successful send, and after the import when one was requested. A
       	// backup-only upload also marks rows as uploaded.
       	publishProgress(9);
       	// New cash balance = previous balance + all Doklad type 11 + PoklDoklad type 9 −
       	// PoklDoklad type 10. For example, 100 + 50 + 20 − 30 = 140, stored rounded to 2 decimals.
       	double tmpVychoziStavPokladny = CoApp.vychoziStavPokladny;
       	try {
            c = DBase.db.rawQuery(String.format("SELECT SUM(CenaCelkem) FROM Doklad WHERE TypDokladu = %d", 11), null);
            if (c.moveToFirst())
            	tmpVychoziStavPokladny += DBase.getDouble(c, 0);
            c.close();
            c = DBase.db.rawQuery(String.format("SELECT SUM(CenaCelkem) FROM PoklDoklad WHERE TypDokladu = %d", 9), null);
            if (c.moveToFirst())
            	tmpVychoziStavPokladny += DBase.getDouble(c, 0);
            c.close();
            c = DBase.db.rawQuery(String.format("SELECT SUM(CenaCelkem) FROM PoklDoklad WHERE TypDokladu = %d", 10), null);
            if (c.moveToFirst())
            	tmpVychoziStavPokladny -= DBase.getDouble(c, 0);
            c.close();
            CoApp.vychoziStavPokladny = GM.round(tmpVychoziStavPokladny, 2);
            // Double.toString always uses '.' as the decimal separator whatever the locale, so the
            // SQL literal stays valid.
            DBase.db.execSQL(String.format("UPDATE ServerConfig SET VychoziStavPokladny = %s", Double.toString(CoApp.vychoziStavPokladny)));
	
           	//Smazani kontroly zasob
           	DBase.db.execSQL("UPDATE VzorKontrola SET Nazev = 'done' WHERE ID IN (SELECT KontrolujeVzor FROM Doklad)");
           	// The 'done' name links these steps. Details must be deleted before items, and items
           	// before headers. Items whose quantity was already 0 are deleted too.
           	DBase.db.execSQL("UPDATE VzorKontrolaPolozka SET Mnozstvi = 0 WHERE Vzor IN (SELECT ID FROM VzorKontrola WHERE Nazev = 'done')");
           	DBase.db.execSQL("DELETE FROM VzorKontrolaPolozkaDetail WHERE Polozka IN(SELECT ID FROM VzorKontrolaPolozka WHERE Mnozstvi = 0)");
           	DBase.db.execSQL("DELETE FROM VzorKontrolaPolozka WHERE Mnozstvi = 0");
           	DBase.db.execSQL("DELETE FROM VzorKontrola WHERE Nazev = 'done'");
           	DBase.db.execSQL("UPDATE Aktivita SET Uploaded = 1 WHERE Uploaded IS NULL OR Uploaded = 0");
           	DBase.db.execSQL("DELETE FROM Navsteva");
           	DBase.db.execSQL("UPDATE PoklDoklad SET Uploaded = 1 WHERE Uploaded IS NULL OR Uploaded = 0");
           	DBase.db.execSQL(String.format("UPDATE Doklad SET Uploaded = 1 WHERE (TypDokladu<>%d AND (Uploaded IS NULL OR Uploaded = 0)) OR (TypDokladu = %d AND ID IN (SELECT ID FROM ExpediceBaleni WHERE NewOrEdited = 1))", 16, 16));
           	// Must follow 195, whose subquery still needs these NewOrEdited = 1 flags.
           	DBase.db.execSQL("UPDATE ExpediceBaleni SET NewOrEdited = 0 WHERE NewOrEdited = 1");
           	DBase.db.execSQL("UPDATE Firma SET NewOrEdited = 0 WHERE NewOrEdited = 1");
           	DBase.db.execSQL("UPDATE Artikl SET NewOrEdited = 0 WHERE NewOrEdited = 1");
           	DBase.db.execSQL("UPDATE ArtiklIdentifikace SET NewOrEdited = 0 WHERE NewOrEdited = 1");
           	DBase.db.execSQL("UPDATE Zasoba SET NewOrEdited = 0 WHERE NewOrEdited = 1");                	
           	DBase.db.execSQL("UPDATE Trasa SET NewOrEdited = 0 WHERE NewOrEdited = 1");
       	} catch (Exception e) {
       		synchronized(strLastErr) {
               	strLastErr=String.format("%s\n\n%s", context.getString(R.string.errUpdateUplData), e.getMessage());
           	}
            publishProgress(-3);
            return false;
       	} finally {
       		try { if (c != null && !c.isClosed()) c.close(); } catch(Exception ex) {}
       	}                	
       	return true;                	
	}
		
	/**
	 * Sends the whole local database file to the server in chunks. Each chunk must be acknowledged
	 * with reply 10. resultOK is set only when every chunk was acknowledged.
	 */
	void doUploadDB() throws Exception {
		String filename =  String.format("MobileS5A_Data%s.db3", CoApp.hhcNo);
		if(!connect()) return;
			
   		dlgProg.setCancelable(true);
		synchronized(strLastErr) {
           	strLastErr=context.getString(R.string.msgSendData);
   		}
       	publishProgress(7);
       	if(openRemoteFile(filename, 2, 2, false)) {
       		InputStream fis = null;
       		int size = 0;
       		int sent = 0;
       		try {
       			CommCommand cmd = new CommCommand();
	            fis = new FileInputStream(context.getDatabasePath(DBase.getDbName(CoApp.hhcNo)));
	            byte[] buffer = new byte[64000]; 
	            // read returns -1 at end of file, which ends the loop.
	            while ( (size = fis.read(buffer)) > 0) { 
	            	if(!sendCommand(103, buffer, 0, size)) {
	            		synchronized(strLastErr) {
	                    	// sent counts only acknowledged bytes. After three full chunks, 192000
	                    	// bytes shows as 187 kB.
	                    	strLastErr=String.format("%s\n(%s - %d kB)", context.getString(R.string.errWriteRemoteFile), filename, sent / 1024);
	                	}
	                    publishProgress(-2);
	                    fis.close();
	                    return;
	            	}		            	
                	if(!receiveCommand(cmd) || cmd.cmd != 10) {
                    	synchronized(strLastErr) {
                    		strLastErr=String.format("%s\n(%s - %d kB)%s", context.getString(R.string.errWriteRemoteFile), filename, sent / 1024, cmd.getErrorMessage());
	                	}
	                    publishProgress(-2);
	                    fis.close();
                    	return;
                    }
	            	sent += size;
	            	synchronized(strLastErr) {
	            		strLastErr=String.format("%s - %s\n%d kB", filename, context.getString(R.string.msgSendData), sent / 1024);
	            	}
	            	publishProgress(7);
	            }
   			} finally {
   				if (fis != null) try { fis.close(); } catch(Exception e) {}
       			// The remote file is closed even when a chunk fails.
       			closeRemoteFile();    			        				
       		}
   			resultOK = true;        		
       	}
	}
	
}
