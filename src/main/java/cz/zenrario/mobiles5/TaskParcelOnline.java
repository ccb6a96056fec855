/*
 * Books parcels for a document with an online carrier service in a background task, then writes
 * the carrier's parcel numbers back into the caller's package list. The constructor stores the
 * number series, document, package list, requested count and optional SSCC codes. doInBackground
 * chooses a protocol by rada.typ: a GET with a query string, a JSON POST, an XML POST or a SOAP
 * session. It signals each stage through publishProgress and fills strLastErr before publishing
 * ERR. onProgressUpdate turns those codes into dialog messages or an error dialog, and
 * reportResult passes the outcome to the listener at most once.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;
import android.view.WindowManager;

import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Takes no input, reports progress as Integer codes and returns no result. The outcome is kept in
 * resultOK and delivered through the listener, not as a return value.
 */
class TaskParcelOnline extends AsyncTask<Void, Integer, Void>
{
	/**
	 * Progress codes passed to publishProgress and interpreted in onProgressUpdate. ERR makes it
	 * show the text in strLastErr as an error dialog.
	 */
	final static int DATARCV=1;
	final static int PARSING=2;
	final static int ERR=-1;

	/**
	 * Used for string resources and the progress dialog. It is also used for the keep-screen-on
	 * flag when it is an Activity.
	 */
	private Context context;

	/**
	 * Number series of the carrier. typ selects the branch in doInBackground and onPreExecute, and
	 * param1 to param4 hold the address, flags and credentials, some of which are passed through
	 * GM.decrypt3DES before use.
	 */
	private OCiselnaRadaBaliku rada;
	private ODoklad doc;
	/**
	 * Package list shared with the caller. Entries without a valid ciselnaRadaID are filled in and
	 * missing ones are appended, so the caller sees the results in the same list.
	 */
	private ArrayList<ODokladBalik> arrPack;
	/**
	 * Optional SSCC codes applied by index to the packages filled in. The list may be null or
	 * shorter than packCnt, and packages beyond its end keep their current SSCC.
	 */
	private ArrayList<String> arrNewSSCC;
	/**
	 * Number of parcels requested from the carrier and number of package entries each branch
	 * fills.
	 */
	private int packCnt;

	/**
	 * Cleared after the first report, so later reportResult calls do nothing.
	 */
	private CoCommunication.CommResultListener onCommResult;

	private ProgressDialog dlgProg=null;
	/**
	 * Written by the background thread before ERR is published, then read on the UI thread when
	 * the error dialog is built.
	 */
	private String strLastErr="";
	/**
	 * Becomes true only when a switch branch finishes without returning early; every early return
	 * null leaves it false.
	 */
	private boolean resultOK=false;
	
	public TaskParcelOnline(Context ctx, OCiselnaRadaBaliku _rada, ODoklad _doc, ArrayList<ODokladBalik> _pack, int iPackCnt, ArrayList<String> arrSSCC, CoCommunication.CommResultListener onResult)
	{
		context=ctx;

		rada=_rada;
		doc=_doc;
		arrPack=_pack;
		arrNewSSCC=arrSSCC;
		packCnt=iPackCnt;
		
		onCommResult=onResult;
	}

	/**
	 * Passes resultOK and a null second argument, then drops the listener. It can be reached from
	 * onPostExecute, onCancelled and the error dialog, and only the first of these reaches the
	 * listener.
	 */
	private void reportResult()
	{
		if(onCommResult!=null)
		{
			onCommResult.onResult(resultOK, null);
			onCommResult=null;
		}
	}

	/**
	 * Initialising the factory with a null KeyStore makes JSSE use the platform's default trust
	 * store; the first X509TrustManager offered is returned. Security exceptions are wrapped in
	 * CertificateException so the certificate checks below can rethrow them, and the absence of
	 * any X509 manager also ends in CertificateException.
	 */
	private static X509TrustManager platformTrustManager() throws CertificateException
	{
		try
		{
			TrustManagerFactory tmf=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore)null);
			for(TrustManager tm:tmf.getTrustManagers())
			{
				if(tm instanceof X509TrustManager)
					return (X509TrustManager)tm;
			}
		}
		catch(GeneralSecurityException e)
		{
			throw new CertificateException(e);
		}
		throw new CertificateException("No default X509TrustManager");
	}

	// validates certificates against the platform's default trust store
	static final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
        // getAcceptedIssuers cannot declare CertificateException, so a failure to load the
        // platform manager yields an empty array instead.
        public X509Certificate[] getAcceptedIssuers() {
        	try {
        		return platformTrustManager().getAcceptedIssuers();
        	} catch(CertificateException e) {
        		return new X509Certificate[0];
        	}
        }
        // Each check builds a fresh platform manager and delegates to it. A rejected chain
        // therefore throws just as the platform's own check would.
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        	platformTrustManager().checkClientTrusted(certs, authType);
        }
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
        	platformTrustManager().checkServerTrusted(certs, authType);
        }
	   } };

	   /**
	    * Shortest form: a new client, XML content type and the default status check.
	    */
	   private String getHttpResponse(HttpPost httpPost, String strData) throws Exception
	   {
	   	return getHttpResponse(null, httpPost, strData);
	   }
	   
	   /**
	    * Defaults to text/xml in UTF-8 and no checker, so only status 200 counts as success.
	    */
	   private String getHttpResponse(DefaultHttpClient httpClient, HttpPost httpPost, String strData) throws Exception
	   {
	   	return getHttpResponse(httpClient, httpPost, strData, "text/xml; charset=utf-8", null);
	   }
	   
	   /**
	    * Used by the JSON callers, which supply their own content type and checker.
	    */
	   private String getHttpResponse(HttpPost httpPost, String strData, String strContentType, HttpResponseChecker checker) throws Exception
	   {
	   	return getHttpResponse(null, httpPost, strData, strContentType, checker);
	   }
	  
	   /**
	    * Posts strData as UTF-8 and returns the response body, or null once an error has been
	    * reported. The body is read before the status is judged so that the checker or the error
	    * text can include it. With a checker, its false result alone means failure, and the
	    * checker must set strLastErr and publish ERR itself. Without one, anything other than 200
	    * builds the error text here.
	    */
	   private String getHttpResponse(DefaultHttpClient httpClient, HttpPost httpPost, String strData, String strContentType, HttpResponseChecker checker) throws Exception
	   {
			publishProgress(DATARCV);
			
			// A client passed in by the caller is reused; otherwise CustomSSLSocketFactory creates
			// one for this call.
			DefaultHttpClient httpCon=httpClient==null?new CustomSSLSocketFactory().createHttpClient():httpClient;
	
	      StringEntity se=new StringEntity(strData, "UTF-8");
	      se.setContentType(strContentType);
	      httpPost.setEntity(se);
	      HttpResponse httpResponse=httpCon.execute(httpPost);
	      StatusLine statusLine=httpResponse.getStatusLine();
	      String resultString="";
	      Exception readErr=null;
	      try
	   	{
	      	// A failure while reading the body is kept in readErr so the status check below still
	      	// runs, and a bad status is reported in preference to the read error.
	      	resultString=EntityUtils.toString(httpResponse.getEntity());
	      }
	      catch(Exception ex){readErr=ex;}
	      
	      if(checker!=null)
	      {
	      	if(!checker.checkResponse(httpPost.getURI().toURL().toString(), statusLine, resultString))
	      		return null;
	      }
	      else if(statusLine.getStatusCode()!=200)
	      {
	      	// A 500 response, for example, gives "URL: …\nResponse 500: reason", followed by the
	      	// full body when one was read.
	      	String req=String.format("URL: %s\nResponse %d: %s", httpPost.getURI().toURL().toString(), statusLine.getStatusCode(), statusLine.getReasonPhrase()); 
	      	if(!TextUtils.isEmpty(resultString))
	      		req+=String.format("\n\nFull response: %s", resultString);
	      	
				synchronized(strLastErr)
				{
					strLastErr=String.format("%s\n\n%s", context.getString(R.string.errComm), req);
				}
				publishProgress(ERR);				
				return null;
	      }

			// Reached only when the status was accepted. A stored read error is rethrown here to
			// the outer catch of doInBackground.
			if(readErr!=null)
				throw readErr;
			return resultString;
	    }
	
	@Override
	protected Void doInBackground(Void... params)
	{
		// Remembered so the finally block can restore the global separator whatever the outcome.
		char nDecSeparator=GM.getDecimalSeparator();
		try
		{
			// Types 7 and 1 use '.' and all other types ','. It is set before any amount below is
			// parsed or formatted.
			GM.setDecimalSeparator(rada.typ==7 || rada.typ==1?'.':',');//GLS, Uloženka
			
			OFirma firma=new OFirma(rada.odesilatelID);
			SingleAddress addFrom=doc.getFromAddr(firma);
			SingleAddress addKam=doc.getDodAddr();

			// The contact is split at its first space into first and last name. "First Last" gives
			// "First" and "Last". Without a space, or with the space as the first or last
			// character, both names hold the whole contact.
			String strFN=addKam.kontakt;
			String strLN=addKam.kontakt;
			int iSPos=addKam.kontakt.indexOf(' ');
			if(iSPos>0 && iSPos<addKam.kontakt.length()-1)
			{
				strFN=addKam.kontakt.substring(0, iSPos);
				strLN=addKam.kontakt.substring(iSPos+1);
			}
			
			// COD amount: the editable value stored in doc.xmlInfo when the series allows editing,
			// otherwise the document default when the series uses COD, otherwise 0.
			double dCOD=0;
			if(rada.canEditCOD())
			{
				String strCOD=GM.getXmlValue(doc.xmlInfo, "COD");
				dCOD=GM.parseQty(strCOD);
			}
			else if(rada.dobirka)
				dCOD=doc.getDefaultCOD();
			
			// Reference value reused by several branches below, each of which checks it for
			// emptiness where it is optional.
			String strVSExpedice=doc.getVarSymProExpedici(rada);

			// Each case books with one carrier and ends by filling packCnt package entries. A typ
			// with no case sends nothing and still reaches resultOK=true.
			switch(rada.typ)
			{
				case 8://Messenger
					{
					String strURL=rada.param1.trim();
					String strURLLower=strURL.toLowerCase();
					if(!strURLLower.startsWith("http://") && !strURLLower.startsWith("https://"))
						strURL="https://"+strURL;
					if(!strURL.endsWith("/"))
						strURL+="/";
					int iPos=strURL.toLowerCase().lastIndexOf("/publicrest/");
					if(iPos>0)
						strURL=strURL.substring(0, iPos+12);
					strURL+="XML/importParcel?";

					// Every value travels URL-encoded in the query string of a GET. param3 and
					// param4 are decrypted before they are added.
					List<NameValuePair> arrParams=new ArrayList<NameValuePair>();
					arrParams.add(new BasicNameValuePair("customerNumber", rada.param2));
					arrParams.add(new BasicNameValuePair("password", GM.decrypt3DES(rada.param3)));
					arrParams.add(new BasicNameValuePair("importKey", GM.decrypt3DES(rada.param4)));
					arrParams.add(new BasicNameValuePair("firma_odkud", addFrom.nazev));
					arrParams.add(new BasicNameValuePair("ulice_odkud", addFrom.ulice));
					arrParams.add(new BasicNameValuePair("cislo_domu_odkud", ""));
					arrParams.add(new BasicNameValuePair("mesto_odkud", addFrom.misto));
					arrParams.add(new BasicNameValuePair("psc_odkud", addFrom.psc));
					arrParams.add(new BasicNameValuePair("kontaktni_osoba_odkud", addFrom.kontakt));
					arrParams.add(new BasicNameValuePair("telefon_odkud", addFrom.tel));
					arrParams.add(new BasicNameValuePair("firma_kam", addKam.nazev));
					arrParams.add(new BasicNameValuePair("ulice_kam", addKam.ulice));
					arrParams.add(new BasicNameValuePair("cislo_domu_kam", ""));
					arrParams.add(new BasicNameValuePair("mesto_kam", addKam.misto));
					arrParams.add(new BasicNameValuePair("psc_kam", addKam.psc));
					arrParams.add(new BasicNameValuePair("kontaktni_osoba_kam", addKam.kontakt));
					arrParams.add(new BasicNameValuePair("telefon_kam", addKam.tel));
					arrParams.add(new BasicNameValuePair("dobirka", rada.dobirka?"1":"0"));
					// Amount and reference are added only for COD shipments.
					if(rada.dobirka)
					{
						arrParams.add(new BasicNameValuePair("dobirka_castka", GM.formatQty(dCOD)));
						arrParams.add(new BasicNameValuePair("variabilni_symbol", strVSExpedice));
					}
					// Weight is left out when the total is zero or negative.
					if(doc.hmotnostBalikuCelkem>0)
						arrParams.add(new BasicNameValuePair("hmotnost", GM.formatQty(doc.hmotnostBalikuCelkem)));
					arrParams.add(new BasicNameValuePair("pocet_kusu", String.format("%d", packCnt)));
					arrParams.add(new BasicNameValuePair("kod_zasilky", doc.cisloDokladu));

					HttpGet httpGet=new HttpGet(strURL+URLEncodedUtils.format(arrParams, "utf-8"));
					publishProgress(DATARCV);

					// This branch uses its own DefaultHttpClient instead of getHttpResponse, so it
					// checks the status inline.
					DefaultHttpClient httpClient=new DefaultHttpClient();
					HttpResponse httpResponse=httpClient.execute(httpGet);
					StatusLine statusLine=httpResponse.getStatusLine();
					if(statusLine.getStatusCode()!=200)
					{
						httpClient.getConnectionManager().shutdown();
						String req=statusLine.getReasonPhrase();
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n\n%s", context.getString(R.string.errComm), req);
						}
						publishProgress(ERR);
						return null;
					}

					publishProgress(PARSING);
					String strResp=EntityUtils.toString(httpResponse.getEntity());
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder db = factory.newDocumentBuilder();
					InputSource is=new InputSource(new StringReader(strResp));
					Element elemRoot = db.parse(is).getDocumentElement();
					// The top-level success flag is checked first. The nested checks below then
					// choose the message from the first failing section.
					if(!GM.getXmlValue(elemRoot, "success").equalsIgnoreCase("true"))
					{
						// the first failed section provides the message, otherwise the whole response is shown
						String strErr=strResp;
						Element elemErr=GM.getXmlElement(elemRoot, "authentification");
						if(elemErr!=null && !GM.getXmlValue(elemErr, "success").equalsIgnoreCase("true"))
							strErr=GM.getXmlValue(elemErr, "zprava");
						else
						{
							elemErr=GM.getXmlElement(elemRoot, "importKey");
							if(elemErr!=null && !GM.getXmlValue(elemErr, "success").equalsIgnoreCase("true"))
								strErr=GM.getXmlValue(elemErr, "zprava");
							else
							{
								elemErr=GM.getXmlElement(elemRoot, "pairs");
								if(elemErr!=null && !GM.getXmlValue(elemErr, "success").equalsIgnoreCase("true"))
									strErr=GM.getXmlValue(elemErr, "zprava");
							}
						}
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n\n%s", context.getString(R.string.errINTIMEImport), strErr);
						}
						publishProgress(ERR);
						return null;
					}

					// The response carries a single id, which every package of this shipment
					// receives.
					Element elemIDs=GM.getXmlElement(elemRoot, "ids");
					String strID=(elemIDs==null)?null:GM.getXmlValue(elemIDs);
					if(TextUtils.isEmpty(strID))
					{
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n[ids]", context.getString(R.string.errINTIMENode));
						}
						publishProgress(ERR);
						return null;
					}

					// Each pass reuses the first package that has no valid series ID and appends a
					// new one when none is left. Setting ciselnaRadaID makes the next pass skip
					// that entry. For example, with packCnt 3 and one unassigned entry, the first
					// pass fills it and the next two append new entries. The other branches repeat
					// this loop.
					for(int i=0; i<packCnt; i++)
					{
						ODokladBalik baliky=null;
						for(ODokladBalik b:arrPack)
						{
							if(GM.isGuidValid(b.ciselnaRadaID))
								continue;
							baliky=b;
							break;
						}
						if(baliky==null)
						{
							baliky=new ODokladBalik();
							arrPack.add(baliky);
						}

						baliky.ciselnaRadaID=rada.id;
						baliky.cislo=strID;
						if(arrNewSSCC!=null && i<arrNewSSCC.size())
							baliky.SSCC=arrNewSSCC.get(i);
					}
					}
					break;

				case 7://Uloženka
					{
					String strData="";
					// The recipient contact is required because it supplies the customer's first
					// name and surname.
					if(TextUtils.isEmpty(addKam.kontakt))
					{
						synchronized(strLastErr)
						{
							strLastErr=context.getString(R.string.errUlozenkaCust);
						}
						publishProgress(ERR);
						return null;
					}
					
					String strPayCode="";
					ArrayList<String> arr=new ArrayList<String>();
					// doc.param holds comma-separated values: the first is sent as
					// transport_service_id and the second as destination_branch_id. Fewer than two
					// values stops the booking.
					GM.splitToList(",", doc.param, arr);
					if(arr.size()<2)
					{
						synchronized(strLastErr)
						{
							strLastErr=context.getString(R.string.errUlozenkaID);
						}
						publishProgress(ERR);
						return null;
					}
					strPayCode=arr.get(0);
					String strBranch=arr.get(1);
					
					// The JSON is built by hand. The IDs, amounts and variable symbol are inserted
					// unquoted as numbers, and text goes through JSONObject.quote. Every field
					// ends with a comma, and the labels object is written last without one so the
					// object stays valid.
					strData+="{";
					strData+=String.format("\"transport_service_id\":%s,", strPayCode);
					strData+=String.format("\"destination_branch_id\":%s,", strBranch);
					strData+=String.format("\"parcel_count\":%d,", packCnt);
					strData+=String.format("\"order_number\":%s,", JSONObject.quote(doc.prijatyDoklad));
					strData+=String.format("\"address_state\":%s,", JSONObject.quote(addKam.kodStatu.ISO3));
					
					strData+=String.format("\"customer_name\":%s,", JSONObject.quote(strFN));
					strData+=String.format("\"customer_surname\":%s,", JSONObject.quote(strLN));
					strData+=String.format("\"company_name\":%s,", JSONObject.quote(addKam.nazev));
					strData+=String.format("\"address_street\":%s,", JSONObject.quote(addKam.ulice));
					strData+=String.format("\"address_town\":%s,", JSONObject.quote(addKam.misto));
					strData+=String.format("\"address_zip\":%s,", JSONObject.quote(addKam.psc));
					strData+=String.format("\"customer_phone\":%s,", JSONObject.quote(addKam.tel));
					strData+=String.format("\"customer_email\":%s,", JSONObject.quote(addKam.mail));

					// Pay code "2" adds insurance equal to the document total. Currency is sent
					// whenever COD or insurance is present.
					if(rada.dobirka || strPayCode.equals("2"))
					{
						if(rada.dobirka)
						{
							strData+=String.format("\"cash_on_delivery\":%s,", GM.formatQty(dCOD));
							// ULOZENKA.getService reads flags from param3: index 0 enables card
							// payment and index 1 the full-age requirement.
							if(ULOZENKA.getService(rada.param3, 0))
								strData+="\"allow_card_payment\":1,";
						}
						if(strPayCode.equals("2"))
							strData+=String.format("\"insurance\":%s,", GM.formatQty(doc.cenaCelkem));
						strData+=String.format("\"currency\":%s,", JSONObject.quote(doc.kodMeny));
					}
					
					if(ULOZENKA.getService(rada.param3, 1))
						strData+="\"require_full_age\":1,";
					if(doc.hmotnostBalikuCelkem>0)
						strData+=String.format("\"weight\":%s,", GM.formatQty(doc.hmotnostBalikuCelkem));					
					if(!TextUtils.isEmpty(strVSExpedice))
						strData+=String.format("\"variable\":%s,", strVSExpedice);
					strData+="\"labels\":{\"type\":\"zpl\"}";
					strData+="}";					

					// strip trailing separators and make sure the URL ends with the API version
					String strURL=rada.param1.trim().toLowerCase();
					for(int i=strURL.length()-1; i>=0; i--)
					{
						if(strURL.charAt(i)==' ' || strURL.charAt(i)=='/' || strURL.charAt(i)=='\\')
							continue;
							
						if(i<strURL.length()-1)
							strURL=strURL.substring(0, i+1);
							
						if(!strURL.endsWith("/v3"))
							strURL += "/v3";
							
						break;
					}
					HttpPost httpPost=new HttpPost(strURL+"/consignments");

					// The shop value from param2 and the decrypted key from param4 go into the
					// request headers.
					httpPost.addHeader("X-Shop", rada.param2);
					httpPost.addHeader("X-Key", GM.decrypt3DES(rada.param4));
					
					// Accepts any 2xx status. Otherwise it appends the first errors[].description
					// and the full body, then sets strLastErr and publishes ERR itself, as
					// getHttpResponse requires.
					HttpResponseChecker checker=new HttpResponseChecker()
					{
						public boolean checkResponse(String strReq, StatusLine statusLine, String strResult)
						{
							if(statusLine.getStatusCode()>=200 && statusLine.getStatusCode()<300)
								return true;

				    		String err=String.format("URL: %s\nResponse %d: %s", strReq, statusLine.getStatusCode(), statusLine.getReasonPhrase());
				    		
				    		if(!TextUtils.isEmpty(strResult))
				    		{
				    			try
				    			{
				    				JSONArray arrErr=new JSONObject(strResult).optJSONArray("errors");
				    				if(arrErr!=null && arrErr.length()>0)
				    				{
				    					String strErr=arrErr.getJSONObject(0).optString("description");
				    					if(!TextUtils.isEmpty(strErr))
				    						err+=" "+strErr;
				    				}
				    			}
				    			catch(Exception ex)
				    			{
				    				err+=String.format("\nParse error: %s", ex.getMessage());
				    			}
				    			
				    			err+=String.format("\n\nFull response: %s", strResult);
				    		}
				    		
							synchronized(strLastErr)
							{
								strLastErr=String.format("%s\n\n%s", context.getString(R.string.errComm), err);
							}
							publishProgress(ERR);				
							return false;
						}
					};
					
					String strJReq=getHttpResponse(httpPost, strData, "application/json; charset=utf-8", checker);
					// A null result means the checker has already reported the error.
					if(strJReq==null)
						return null;
					
			      publishProgress(PARSING);					
					JSONArray arrRes=null;
					try
					{
						arrRes=new JSONObject(strJReq).optJSONArray("data");
					}
					catch(Exception e)
					{
						synchronized(strLastErr)
						{
							strLastErr=String.format("Parse response error: %s\n\n:%s", e.getMessage(), strJReq);
						}
						publishProgress(ERR);				
						return null;
					}
					if(arrRes==null || arrRes.length()==0)
					{
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n\n%s", context.getString(R.string.errComm), "no data from ULOZENKA");
						}
						publishProgress(ERR);				
						return null;
					}
					
					// Only the first entry of data is read; its id becomes the number of every
					// package.
					String strID=arrRes.getJSONObject(0).optString("id");

					for(int i=0; i<packCnt; i++)
					{
						ODokladBalik baliky=null;
						for(ODokladBalik b:arrPack)
						{
							if(GM.isGuidValid(b.ciselnaRadaID))
								continue;
							baliky=b;
							break;
						}
						if(baliky==null)
						{
							baliky=new ODokladBalik();
							arrPack.add(baliky);
						}

						baliky.ciselnaRadaID=rada.id;
						baliky.cislo=strID;
						if(arrNewSSCC!=null && i<arrNewSSCC.size())
							baliky.SSCC=arrNewSSCC.get(i);
					}

					// The raw JSON response is stored in doc.xmlInfo through GM.setXmlValue under
					// Baliky and ULOZENKA.
					GM.setXmlValue(doc.xmlInfo, "Baliky", "ULOZENKA", strJReq);
				}
				break;
					
				case 6://INTIME
					{
					// The request XML is built as a string, and every inserted value passes
					// through GM.XmlStr. The password is decrypted from param3.
					String strData="<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
										String.format("<request name=\"import_article\"><auth username=\"%s\" password=\"%s\"/><option name=\"transaction\" value=\"yes\"/><option name=\"auto_complete\" value=\"no\"/><option name=\"zpl_code\" value=\"yes\"/><article>", GM.XmlStr(rada.param2), GM.XmlStr(GM.decrypt3DES(rada.param3)));
					
					strData+="<receiver>";
					// external_id is sent only when the address id is a valid GUID.
					if(GM.isGuidValid(addKam.id))
						strData+=String.format("<external_id>%s</external_id>", GM.XmlStr(addKam.id));
					strData+=String.format("<name>%s</name><street>%s</street><city>%s</city><postal_code>%s</postal_code><state>%s</state>", GM.XmlStr(addKam.nazev), GM.XmlStr(addKam.ulice), GM.XmlStr(addKam.misto), GM.XmlStr(addKam.psc), GM.XmlStr(addKam.kodStatu.ISO2));
					if(!TextUtils.isEmpty(addKam.kontakt))
						strData+=String.format("<surname>%s</surname>", GM.XmlStr(addKam.kontakt));
					if(!TextUtils.isEmpty(addKam.tel))
						strData+=String.format("<phone>%s</phone>", GM.XmlStr(addKam.tel));
					strData+="</receiver>";
					
					if(!TextUtils.isEmpty(strVSExpedice))
						strData+=String.format("<reference_number>%s</reference_number>", GM.XmlStr(strVSExpedice));
					strData+=String.format("<package_count>%d</package_count><weight>%s</weight><value>%s</value>", packCnt, GM.formatQty(doc.hmotnostBalikuCelkem), GM.formatQty(doc.cenaCelkem));
					if(rada.dobirka)
						strData+=String.format("<additional_service name=\"cash_on_delivery\" value=\"%s\"/>", GM.formatQty(dCOD));
					
					// The SMS notification is requested only for a phone number on a CZ address.
					if(!TextUtils.isEmpty(addKam.tel) && addKam.kodStatu.ISO2.equalsIgnoreCase("CZ"))
						strData+=String.format("<additional_service name=\"sms_notification\" value=\"yes\"/><additional_service name=\"sms_notification_number\" value=\"%s\"/>", GM.XmlStr(addKam.tel));
					
					if(!TextUtils.isEmpty(addKam.mail))
						strData+=String.format("<additional_service name=\"email_notification\" value=\"yes\"/><additional_service name=\"email_notification_address\" value=\"%s\"/>", GM.XmlStr(addKam.mail));
					
					strData+="</article></request>";
			
					// param1 is the complete endpoint. The default check accepts only status 200.
					HttpPost httpPost=new HttpPost(rada.param1);
					
					// strData now holds the response text. A null value means the error was
					// already reported.
					strData=getHttpResponse(httpPost, strData);
					if(strData==null)
						return null;
				    
			      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			      DocumentBuilder db = factory.newDocumentBuilder();
			      InputSource is=new InputSource(new StringReader(strData));
			      Element elemRoot = db.parse(is).getDocumentElement();
			      // Two status levels must both be "0": the request status code and the article
			      // code.
			      Element elemCode=GM.getXmlElement(elemRoot, "status");
					if(elemCode==null)
					{
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n[status]", context.getString(R.string.errINTIMENode));
						}
						publishProgress(ERR);
						return null;
					}
					String strStatus=GM.getXmlValue(elemCode, "code");
					if(!strStatus.equalsIgnoreCase("0"))
					{
						String strMsg=GM.getXmlValue(elemCode, "message");
						if(TextUtils.isEmpty(strMsg))
							strMsg="Err code: "+strStatus;
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n\n%s", context.getString(R.string.errINTIMEImport), strMsg);
						}
						publishProgress(ERR);
						return null;
					}
										
					String code="";
					Element elemArt=GM.getXmlElement(elemRoot, "article");
					if(elemArt==null)
					{
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n[article]", context.getString(R.string.errINTIMENode));
						}
						publishProgress(ERR);
						return null;
					}
					code=GM.getXmlValue(elemArt, "code");
					if(!code.equalsIgnoreCase("0"))
					{
						String strErr=GM.getXmlValue(elemArt, "error");
						if(TextUtils.isEmpty(strErr))
							strErr="Kód chyby: "+code;
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n\nError: %s", context.getString(R.string.errINTIMEImport), strErr);
						}
						publishProgress(ERR);
						return null;						
					}

					NodeList nodes=elemArt.getElementsByTagName("barcode");
					NodeList nodes2=elemArt.getElementsByTagName("zpl");
					// Exactly packCnt barcode nodes and packCnt zpl nodes are required. The error
					// text shows only the barcode count.
					if(nodes==null || nodes.getLength()!=packCnt || nodes2==null || nodes2.getLength()!=packCnt)
					{
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n\n(%d / %s: %d)", context.getString(R.string.errINTIMEPackQty), (nodes==null)?0:nodes.getLength(), context.getString(R.string.labelExpQty), packCnt);							
						}
						publishProgress(ERR);
						return null;						
					}

					for(int i=0; i<packCnt; i++)
					{
						ODokladBalik baliky=null;
						for(ODokladBalik b:arrPack)
						{
							if(GM.isGuidValid(b.ciselnaRadaID))
								continue;
							baliky=b;
							break;
						}
						if(baliky==null)
						{
							baliky=new ODokladBalik();
							arrPack.add(baliky);
						}

						baliky.ciselnaRadaID=rada.id;
						// Barcodes are assigned to packages in document order.
						baliky.cislo=GM.getXmlValue(nodes.item(i));
						if(arrNewSSCC!=null && i<arrNewSSCC.size())
							baliky.SSCC=arrNewSSCC.get(i);
					}

					// The editable COD value is read before xmlInfo is replaced by the response,
					// then written back under INTIME/COD so it survives the replacement.
					if(rada.canEditCOD())
						code=GM.getXmlValue(doc.xmlInfo, "COD");

					// xmlInfo now holds the entire response, including the zpl nodes.
					doc.xmlInfo.setLength(0);
					doc.xmlInfo.append(strData);

					if(rada.canEditCOD() && !TextUtils.isEmpty(code))
						GM.setXmlValue(doc.xmlInfo, "INTIME", "COD", code);
					}
					break;

				case 26:
					{
					// The address is param1 plus the received document number; packageCount is
					// added only when param2 is "1".
					String strURL=rada.param1.trim();
					if(!strURL.endsWith("/"))
						strURL+="/";
					strURL+=doc.prijatyDoklad;
					if(rada.param2.equals("1"))
						strURL+="?packageCount="+packCnt;

					HttpGet httpGet=new HttpGet(strURL);
					publishProgress(DATARCV);

					DefaultHttpClient httpClient=new DefaultHttpClient();
					HttpResponse httpResponse=httpClient.execute(httpGet);
					StatusLine statusLine=httpResponse.getStatusLine();
					if(statusLine.getStatusCode()!=200)
					{
						httpClient.getConnectionManager().shutdown();
						String req=statusLine.getReasonPhrase();
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n\n%s", context.getString(R.string.errComm), req);
						}
						publishProgress(ERR);
						return null;
					}

					publishProgress(PARSING);
					String strLabels=EntityUtils.toString(httpResponse.getEntity()).trim();
					// The body must contain both the ZPL start marker ^XA and the end marker ^XZ.
					if(!strLabels.contains("^XA") || !strLabels.contains("^XZ"))
					{
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n\nN\u00e1vratov\u00e1 hodnota z '%s' neobsahuje ZPL \u0161t\u00edtek", context.getString(R.string.errComm), strURL);
						}
						publishProgress(ERR);
						return null;
					}

					// parcel number is read from the text fields of the ZPL label
					String strID="";
					// Three markers are tried in order, and the text from each marker up to the
					// next ^FS becomes the ID. For example, "silky: 123 ^FS" gives "123". If no
					// marker matches, strID stays empty and the packages still receive it.
					int iPos=strLabels.indexOf("silky:");
					if(iPos>=0)
					{
						// Skips the 6 characters of the marker. The 25 and 10 below are the
						// lengths of the other two markers.
						iPos+=6;
						if(iPos<strLabels.length())
						{
							int iEnd=strLabels.indexOf("^FS", iPos);
							if(iEnd>=0)
								strID=strLabels.substring(iPos, iEnd).trim();
						}
					}
					if(TextUtils.isEmpty(strID))
					{
						iPos=strLabels.indexOf("^FO91.2,414.96^A0N,,12^FD");
						if(iPos>=0)
						{
							iPos+=25;
							if(iPos<strLabels.length())
							{
								int iEnd=strLabels.indexOf("^FS", iPos);
								if(iEnd>=0)
									strID=strLabels.substring(iPos, iEnd).trim();
							}
						}
					}
					if(TextUtils.isEmpty(strID))
					{
						iPos=strLabels.indexOf("N,N,N,A^FD");
						if(iPos>=0)
						{
							iPos+=10;
							if(iPos<strLabels.length())
							{
								int iEnd=strLabels.indexOf("^FS", iPos);
								if(iEnd>=0)
									strID=strLabels.substring(iPos, iEnd).trim();
							}
						}
					}

					for(int i=0; i<packCnt; i++)
					{
						ODokladBalik baliky=null;
						for(ODokladBalik b:arrPack)
						{
							if(GM.isGuidValid(b.ciselnaRadaID))
								continue;
							baliky=b;
							break;
						}
						if(baliky==null)
						{
							baliky=new ODokladBalik();
							arrPack.add(baliky);
						}

						baliky.ciselnaRadaID=rada.id;
						baliky.cislo=strID;
						if(arrNewSSCC!=null && i<arrNewSSCC.size())
							baliky.SSCC=arrNewSSCC.get(i);
					}

					// The full label text is stored under Baliky/MallLabels.
					GM.setXmlValue(doc.xmlInfo, "Baliky", "MallLabels", strLabels);
					}
					break;

				case 18://Dachser
					{							
						String strDivision, strProduct, strForwarder;

						// Division, product and forwarder branch come from the Dachser helper for
						// this series; cfg also supplies the API key sent below.
						DachserConfig cfg=Dachser.getConfig(rada);
						strDivision=Dachser.getDivision(rada);
						strProduct=Dachser.getProduct(rada);
						strForwarder=cfg.branchNo;

					// The shipment date is today's local date. One is added to the month because
					// Calendar months start at 0, so the 3rd of March gives month 2 + 1 = 3.
					GregorianCalendar gcLocal = new GregorianCalendar();
										
					JSONObject jRoot = new JSONObject()
							.put("format", "Z")
							.put("count", String.format("%d", packCnt));
		
					JSONObject jObj = new JSONObject()
							.put("division", strDivision)
							.put("product", strProduct)
							.put("shipmentDate", String.format("%04d-%02d-%02d", gcLocal.get(Calendar.YEAR), gcLocal.get(Calendar.MONTH)+1, gcLocal.get(Calendar.DAY_OF_MONTH)));

					jObj.put("forwarder", new JSONObject().put("id", strForwarder));										
					jObj.put("consignor", new JSONObject().put("language", addFrom.kodStatu.langISO2)
								.put("names", new JSONArray().put(addFrom.nazev))
								.put("addressInformation", new JSONObject()
								.put("streets", new JSONArray().put(addFrom.ulice))
								.put("city", addFrom.misto)
								.put("postalCode", addFrom.psc)
								.put("countryCode", addFrom.kodStatu.ISO2)));
		
					jObj.put("consignee", new JSONObject().put("language", addKam.kodStatu.langISO2)
						      .put("names", new JSONArray().put(addKam.nazev))
						      .put("addressInformation", new JSONObject()
						      .put("streets", new JSONArray().put(addKam.ulice))
						      .put("city", addKam.misto)
						      .put("postalCode", addKam.psc)
						      .put("countryCode", addKam.kodStatu.ISO2)));
					
					// Reference code "007" carries the document number, and code "100" the
					// variable symbol when one is present.
					JSONArray arrRefs=new JSONArray().put(new JSONObject().put("code", "007").put("value", doc.cisloDokladu));
					if(!TextUtils.isEmpty(strVSExpedice))
						arrRefs.put(new JSONObject().put("code", "100").put("value", strVSExpedice));						
					jObj.put("references", arrRefs);

					jRoot.put("shipment", jObj);

					HttpPost httpPost=new HttpPost("https://api-gateway.dachser.com/rest/v2/labels");
					httpPost.addHeader("Accept", "application/json");
					// The API key header comes from cfg.clientID.
					httpPost.addHeader("X-API-Key", cfg.clientID);
					
					// Only status 200 passes. Otherwise the message field of a JSON error body and
					// the full body are appended, and the checker reports the error itself.
					HttpResponseChecker checker=new HttpResponseChecker()
					{
						public boolean checkResponse(String strReq, StatusLine statusLine, String strResult)
						{
							if(statusLine.getStatusCode()==200)
								return true;

				    		String err=String.format("URL: %s\nResponse %d: %s", strReq, statusLine.getStatusCode(), statusLine.getReasonPhrase());
				    		
				    		if(!TextUtils.isEmpty(strResult))
				    		{
				    			try
				    			{
				    				String strErr=new JSONObject(strResult).optString("message");
				    				if(!TextUtils.isEmpty(strErr))
				    					err+=" "+strErr;
				    			}
				    			catch(Exception ex)
				    			{
				    				err+=String.format("\n\nParse error: %s", ex.getMessage());
				    			}
				    			
				    			err+=String.format("\n\nFull response: %s", strResult);
				    		}
				    		
							synchronized(strLastErr)
							{
								strLastErr=String.format("%s\n\n%s", context.getString(R.string.errComm), err);
							}
							publishProgress(ERR);				
							return false;
						}
					};
																														
					String strDachser=getHttpResponse(httpPost, jRoot.toString(), "application/json; charset=utf-8", checker);
					if(strDachser==null)
						return null;
					
					publishProgress(PARSING);
					
					JSONArray arrCodes=null;
					try
					{
						arrCodes=new JSONObject(strDachser).optJSONArray("ssccs");
					}
					catch(Exception e)
					{
						synchronized(strLastErr)
						{
							strLastErr=String.format("Parse response error: %s\n\n:%s", e.getMessage(), strDachser);
						}
						publishProgress(ERR);				
						return null;
					}
					
					// One SSCC per package is required; a different count stops the branch before
					// any package is changed.
					if(arrCodes==null || arrCodes.length()!=packCnt)
					{
						synchronized(strLastErr)
						{
							strLastErr=String.format("%s\n\nPožadováno kusů: %d, vráceno z Dachser: %d", context.getString(R.string.errComm), packCnt, (arrCodes==null)?0:arrCodes.length());
						}
						publishProgress(ERR);				
						return null;
					}

					for(int i=0; i<packCnt; i++)
					{
						ODokladBalik baliky=null;
						for(ODokladBalik b:arrPack)
						{
							if(GM.isGuidValid(b.ciselnaRadaID))
								continue;
							baliky=b;
							break;
						}
						if(baliky==null)
						{
							baliky=new ODokladBalik();
							arrPack.add(baliky);
						}

						// The returned codes become package numbers in order.
						baliky.cislo=arrCodes.getString(i);
						baliky.ciselnaRadaID=rada.id;
						if(arrNewSSCC!=null && i<arrNewSSCC.size())
							baliky.SSCC=arrNewSSCC.get(i);
					}
					
					GM.setXmlValue(doc.xmlInfo, "Baliky", "Dachser", strDachser);
				}				
				break;
				
				case 1://GLS
					{
					OFirma fSender=new OFirma(rada.prepravceID);
					// Runs only when the carrier firm's country is PL. Otherwise the case ends
					// without any request and the task still reports success.
					if(!new CountryISO(fSender.provStatKod).ISO2.equalsIgnoreCase("PL"))
						break;

					String strURL="https://adeplus.gls-poland.com/adeplus/pm1/ade_webapi2.php?wsdl";
					HttpTransportSE ht;
				   SoapObject request, reqQ;
			      SoapObject response, respQ;

					// The SOAP transport uses a 60000 ms timeout.
					ht = new HttpTransportSE(strURL, 60000);

					publishProgress(DATARCV);

					request=new SoapObject(strURL, "adeLogin");
					request.addProperty("user_name", GLS.getUser(rada));
					request.addProperty("user_password", GLS.getPwd(rada));
					
			      // Login returns a session string that every later call needs. An empty session
			      // stops the branch before the try block, so no logout is sent.
			      response=SOAP.execute(ht, request, strURL+"/adeLogin");
			      String strSession=SOAP.getString(response, "session");

			      if(TextUtils.isEmpty(strSession))
					{
						synchronized(strLastErr)
						{
							strLastErr="Login failed!";
						}
						publishProgress(ERR);
						return null;
					}

					// The finally block below logs out even when a later step returns early or
					// throws.
					try
					{
					String strSrv="adePreparingBox_Insert";
			      
					VectorcParcel vPacks = null;
					cConsign consign=new cConsign();

					consign.rname1=addKam.nazev;
					if(!TextUtils.isEmpty(strFN))
						consign.rname2=strFN;
					if(!TextUtils.isEmpty(strLN))
						consign.rname3=strLN;
					consign.rstreet=addKam.ulice;
					consign.rcity=addKam.misto;
					consign.rzipcode=addKam.psc;
					consign.rcountry=addKam.kodStatu.ISO2;
					if(!TextUtils.isEmpty(addKam.tel))
						consign.rphone=addKam.tel;
					if(!TextUtils.isEmpty(addKam.mail))
						consign.rcontact=addKam.mail;
					consign.references=strVSExpedice;
					if(rada.dobirka)
					{
						consign.srv_bool=new cServicesBool();
						consign.srv_bool.codSpecified=true;
						consign.srv_bool.cod=true;
						
						consign.srv_bool.cod_amountSpecified=true;
						consign.srv_bool.cod_amount=(float)dCOD;
					}
					consign.parcels=new VectorcParcel();					
			      	
					// Every parcel except the last gets the value of
					// doc.getBalikHmotnost(packCnt), and the last gets the rest of the total
					// weight. If that value is 3.3 for a total of 10 and 3 parcels, the weights
					// are 3.3, 3.3 and 3.4.
					double dAvg=0;
					dAvg=doc.getBalikHmotnost(packCnt);
						
					// the last parcel takes the rest of the total weight
					cParcel pTemp=null;
					for(int i=0; i<packCnt; i++)
					{
						vPacks=consign.parcels;
						if(i==packCnt-1)
							pTemp=new cParcel(doc.hmotnostBalikuCelkem-((packCnt-1)*dAvg));
						else
							pTemp=new cParcel(dAvg);
						vPacks.add(pTemp);
					}
						
					request=new SoapObject(strURL, strSrv);							
					request.addProperty("session", strSession);
					request.addProperty("consign_prep_data", consign);
					
			      String strContent=null;
			      int iDeclID=0;
			      // SOAP 1.1 envelope in .NET style with implicit types and null properties
			      // skipped. The consign class is mapped and MarshalFloat is registered so the
			      // float COD amount can be serialised.
			      SoapSerializationEnvelope env=new SoapSerializationEnvelope(SoapEnvelope.VER11);
			      env.skipNullProperties=true;
			      env.implicitTypes=true;
			      env.dotNet=true;
			     
			      env.addMapping(strURL, "consign_prep_data", consign.getClass());							
			      MarshalFloat mf=new MarshalFloat();
			      mf.register(env);
			      env.setOutputSoapObject(request);
   
			      response=SOAP.execute(ht, env, strURL+"/"+strSrv);

						// An id of 0 is treated as a failed insert.
						iDeclID=SOAP.getInt(response, "id");
			      if(iDeclID==0)
					{
						synchronized(strLastErr)
						{
							strLastErr="Creating consignment failed!";
						}
						publishProgress(ERR);
						return null;
					}
					
					{
						reqQ=new SoapObject(strURL, "adePreparingBox_GetConsignLabels");							
						reqQ.addProperty("session", strSession);
						reqQ.addProperty("id", Integer.valueOf(iDeclID));
						reqQ.addProperty("mode", "roll_160x100_zebra");
						
			         respQ=SOAP.execute(ht, reqQ, strURL+"/adePreparingBox_GetConsignLabels");
			         // Labels arrive Base64-encoded and are decoded to UTF-8 text.
			         strContent = new String(Base64.decode(SOAP.getString(respQ, "labels"), 0),"UTF-8");
						if(TextUtils.isEmpty(strContent))
						{
							synchronized(strLastErr)
							{
								strLastErr="Getting labels failed!";
							}
							publishProgress(ERR);
							return null;
						}
					}
					
					{
						reqQ=new SoapObject(strURL, "adePreparingBox_GetConsign");					
						reqQ.addProperty("session", strSession);
						reqQ.addProperty("id", Integer.valueOf(iDeclID));
						respQ=SOAP.execute(ht, reqQ, strURL+"/adePreparingBox_GetConsign");
				         
						// parcels must have exactly packCnt entries; the number field of each
						// becomes one package number, in order.
						SoapObject pkgs = (respQ!=null && respQ.hasProperty("parcels") ? (SoapObject)respQ.getProperty("parcels") : null);
			         if(pkgs==null || pkgs.getPropertyCount()!=packCnt)
			         {
							synchronized(strLastErr)
							{
								strLastErr=String.format("%s\n\n(%d / %s: %d)", context.getString(R.string.errINTIMEPackQty), (pkgs==null)?0:pkgs.getPropertyCount(), context.getString(R.string.labelExpQty), packCnt);							
							}
							publishProgress(ERR);
							return null;						
			         }
						
						for(int i=0; i<packCnt; i++)
						{
							ODokladBalik baliky=null;
							for(ODokladBalik b:arrPack)
							{
								if(GM.isGuidValid(b.ciselnaRadaID))
									continue;
								baliky=b;
								break;
							}
							if(baliky==null)
							{
								baliky=new ODokladBalik();
								arrPack.add(baliky);
							}

							baliky.ciselnaRadaID=rada.id;
							baliky.cislo=SOAP.getString((SoapObject)pkgs.getProperty(i), "number");
							if(arrNewSSCC!=null && i<arrNewSSCC.size())
								baliky.SSCC=arrNewSSCC.get(i);
						}
					}
					
					// The consignment id and the decoded labels are stored in doc.xmlInfo.
					GM.setXmlValue(doc.xmlInfo, "Baliky", "ConsID", String.format("%d", iDeclID));
					GM.setXmlValue(doc.xmlInfo, "Baliky", "GLSlabels", strContent);
					}
					finally
					{
						try
						{
							// Logout errors are swallowed, so they cannot replace the branch's own
							// result or exception.
							SoapObject reqLO = new SoapObject(strURL, "adeLogout");					
							reqLO.addProperty("session", strSession);
							SOAP.execute(ht, reqLO, strURL+"/adeLogout");
						}
						catch(Exception ex){}
					}
				}
				break;
			}//end of swich
			
			// Reached only when a branch completes or no branch applies.
			publishProgress(DATARCV);
			
			resultOK=true;
		}
		catch(Exception ex)
		{
			// Any exception, from the network or from parsing, becomes the error text. A null
			// message becomes the text "null".
			synchronized(strLastErr)
			{
				strLastErr=""+ex.getMessage();
			}
			publishProgress(ERR);
		}
		finally
		{
			// Runs for every exit path, including the early returns inside the switch.
			GM.setDecimalSeparator(nDecSeparator);
		}
		
		return null;
	}	

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		
		String strTitle=null;
		// The title follows the same typ values as doInBackground; other types get a generic
		// title.
		switch(rada.typ)
		{
			case 1:
				strTitle="GLS";
			break;
			case 6:
				strTitle="INTIME";
			break;
			case 7:
				strTitle="Ulo\u017eenka";
			break;
			case 8:
				strTitle="Messenger";
			break;
			default:
				strTitle="Parcel service";
			break;
		}
		// The dialog is indeterminate and cancelable. Cancelling it cancels the task with
		// interruption, and onCancelled then reports the current resultOK.
		dlgProg=ProgressDialog.show(context, strTitle, "...", true, true);

		dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener(){			
			public void onCancel(DialogInterface dialog){
				cancel(true);
			}
		});
		
		// The screen stays on while the dialog is shown, and dismissing the dialog clears the flag
		// again.
		dlgProg.setOnDismissListener(new DialogInterface.OnDismissListener(){
		 	public void onDismiss(DialogInterface dialog){
		 		if(context instanceof Activity)
					((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		 	}
		});
				
		if(context instanceof Activity)
    		((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		// On failure nothing is reported here; the error dialog's dismiss listener delivers the
		// result instead.
		if(dlgProg!=null && dlgProg.isShowing())
			dlgProg.dismiss();
		
		if(resultOK)
			reportResult();
	}

	@Override
    protected void onCancelled()
	{
   	super.onCancelled();
   	
   	// Reports the current resultOK, unless a report has already been made.
   	reportResult();
   }

	@Override
	protected void onProgressUpdate(Integer... progress)
	{
		// Updates arriving after cancellation are ignored, so a cancelled task shows no error
		// dialog.
		if(progress==null || progress.length<=0 || isCancelled())
	   {
	   	super.onProgressUpdate(progress);
	   	return;
	   }
		switch(progress[0])
		{
			case PARSING:
				dlgProg.setMessage(context.getString(R.string.msgImportData));
			break;
			case DATARCV:
				dlgProg.setMessage(context.getString(R.string.msgFinishDataComm));
			break;
			case ERR:
				synchronized(strLastErr)
				{
					// Dismissing the error dialog triggers reportResult, which delivers the failed
					// result to the listener.
					GM.ShowError(context, strLastErr,
						new DialogInterface.OnDismissListener()
						{
							public void onDismiss(DialogInterface dialog)
							{
								reportResult();	
							}
						}
					);
				}
				break;
		}
	}

	   /**
	    * Lets a caller decide whether a response counts as success. A false result makes
	    * getHttpResponse return null, so the implementation must set strLastErr and publish ERR
	    * itself.
	    */
	   public interface HttpResponseChecker
	   {
	   	boolean checkResponse(String req, StatusLine statusLine, String response);
	   }
}
