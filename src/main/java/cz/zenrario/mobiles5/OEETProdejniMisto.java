/*
 * Holds one sales point row from the EETProdejniMisto table and builds from its stored PKCS12
 * keystore the certificate, trust manager and SHA256withRSA signer used with it. Loading by id
 * runs a query and passes the first row to the cursor overload, which does all the real work.
 * Every load starts with reset, so an invalid id, a missing row or a cursor that is not on a row
 * leaves an empty object whose isValid is false.
 */
package cz.zenrario.mobiles5;

import android.database.Cursor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public class OEETProdejniMisto {
	
	public final static String TBL_NAME = "EETProdejniMisto";
	
	/**
	 * GUID string of the row; empty after reset, which makes isValid false.
	 */
	public String id;
	public int oznaceniProvozovny;
	public String oznaceniPokladny;
	public int rezimTrzby;			
	public String certifikatID;
	public String certifikatDescription;
	public String certifikatSerialNumber;
	public String certifikatPwd;

	/**
	 * Not stored columns: cert, trustManager and signature are built from the CertificateData blob
	 * in load(Cursor) and stay null until that succeeds.
	 */
	public X509Certificate cert;
	public OEETTrustManager trustManager;
	public Signature signature;
	
	public OEETProdejniMisto() {
		reset();
	}
	public OEETProdejniMisto(String id) throws Exception {
		load(id);		
	}
	public OEETProdejniMisto(Cursor reader) throws Exception {
		load(reader);
	}
	
	public boolean isValid() {
		return GM.isGuidValid(id);
	}	

	public void reset() {        
        id = "";
        oznaceniProvozovny = 0;        
        oznaceniPokladny = "";        
        rezimTrzby = 0;        
        certifikatID = "";
        certifikatDescription = "";
        certifikatSerialNumber = "";
        certifikatPwd = "";
        
        cert = null;
		trustManager = null;
		signature = null;
	}
	
	public void load(String id) throws Exception {
		reset();
		
		// Invalid ids return before any query, leaving the reset state.
		if (!GM.isGuidValid(id))
			return;
		
		Cursor reader = null;
		try {			
			reader = DBase.db.rawQuery(String.format("SELECT * FROM %s WHERE ID = '%s'", TBL_NAME, id), null);
			if (reader.moveToFirst())
				load(reader);
		} finally {
			// Runs even when load(reader) throws, so the cursor is always released.
			try { if (reader != null && !reader.isClosed()) reader.close(); } catch (Exception ignored) {};
		}
	}	
	
	public void load(Cursor reader) throws Exception {
		reset();

		// A cursor not positioned on a row leaves the object reset rather than reading garbage
		// columns.
		if (reader.isClosed() || reader.isBeforeFirst() || reader.isAfterLast())
			return;

        id = DBase.getString(reader, "ID");
        oznaceniProvozovny = DBase.getInt(reader, "OznaceniProvozovny");        
        oznaceniPokladny = DBase.getString(reader, "OznaceniPokladny");        
        rezimTrzby = DBase.getInt(reader, "RezimTrzby");        
        certifikatID = DBase.getString(reader, "CertifikatID");	
        certifikatDescription = DBase.getString(reader, "CertifikatDescription");
        certifikatSerialNumber = DBase.getString(reader, "CertifikatSerialNumber");
        certifikatPwd = DBase.getString(reader, "CertifikatPwd");
        
        // The column holds the password encrypted; it must be decrypted before it can open the
        // keystore and its key.
        certifikatPwd = GM.decrypt3DES(certifikatPwd);
        
        byte[] blob = reader.getBlob(reader.getColumnIndex("CertificateData"));
        
        KeyStore ks = KeyStore.getInstance("PKCS12");	        
        PrivateKey key = null;
        
        InputStream stream = new ByteArrayInputStream(blob);
        try {
        	char[] pwd = certifikatPwd.toCharArray();
        	
			ks.load(stream, pwd);
			// The labeled block lets break leave the alias loop at the first entry holding a
			// private key; entries holding only certificates are skipped and later key entries are
			// ignored.
			READ_KEYSTORE:
			{
			    Enumeration<String> aliases = ks.aliases();
			    while (aliases.hasMoreElements()) {
			        String alias = aliases.nextElement();
			        if (ks.isKeyEntry(alias)) {
			            cert = (X509Certificate) ks.getCertificate(alias);
			            key = (PrivateKey) ks.getKey(alias, pwd);
			            break READ_KEYSTORE;
			        }
			    }
			}
			
		} finally {
			try { stream.close(); } catch (Exception ignored) {}
		}
		
        // Built from the whole loaded keystore, which stays in memory after its input stream is
        // closed.
        trustManager = new OEETTrustManager(ks);        
		signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(key);
	}

}
