/*
 * Runs one exchange with the server on a background thread. The job is chosen by commType in
 * doInBackground: full database download or upload, single document upload, document, package and
 * SSCC number allocation, carrier route and shipment requests, order locking, pickup, packing,
 * check and fulfilment downloads, stock refresh, printing and sales registration. Most jobs open a
 * socket through connect and exchange frames through sendCommand and receiveCommand. Each frame is
 * a little-endian command code and length followed by the data. Replies are imported into the
 * local SQLite database through DBase, and the socket is closed in doInBackground's finally block.
 * Callers pass inputs in extraData under integer keys before execute, and read results from
 * extraData, from the objects they passed in, or from the CommResultListener.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Xml;
import android.view.WindowManager;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

//*********************************************************
//Task ktery komunikuje s centralou
//
//*********************************************************
/**
 * Background task for server communication. Failures store a message in strLastErr and publish a
 * negative progress code (-2 or -3).
 *
 * Background task for server communication. Callers pass input through extraData and read resultOK
 * and strLastErr afterwards; failures publish a negative progress code (-2 or -3) after setting
 * strLastErr.
 *
 * Background task for the pickup, packing, check and fulfilment exchanges with the server. Each
 * job sets resultOK only after the server replies with cmd 10 and any local import commits. On
 * failure it sets strLastErr and then publishes a negative progress code, so the progress handler
 * finds the message already in place.
 */
class TaskComm extends AsyncTask<Void, Integer, Void> {
	final static String DATA_SEP = ";";
	/**
	 * Equals the chunk size that receiveFile and sendFile write as the literal 16384 when they
	 * split a file into command 102 and 103 frames.
	 */
	final static int PACKET_SIZE = 16384;
	
	/**
	 * Negative progress codes. In onProgressUpdate each one opens an error dialog showing
	 * strLastErr, and the dialog reports a null-bundle result to the listener when it is
	 * dismissed. ERR_CONNECT also puts the errConnect text above the stored message. The job
	 * methods often publish the bare values -1, -2 and -3 instead of these names, so the numbers
	 * must not change.
	 */
	final static int ERR_CONNECT = -1;
	final static int ERR_COMM = -2;
	final static int ERR_DATA = -3;

	/**
	 * Positive progress codes. Many call sites publish the bare numbers 1, 4, 5, 6, 7, 8 and 9
	 * rather than these names, so renumbering them would change what the dialog shows.
	 */
	final static int CONNECTING = 1;
	final static int DISCONNECTED_REMOTE = 3;
	/**
	 * Published by doInBackground when an exception arrives after the socket was closed or lost.
	 * onProgressUpdate falls through for it with no dialog and no result report, unlike
	 * DISCONNECTED_REMOTE.
	 */
	final static int DISCONNECTED = 4;
	final static int CONVERTONSERVER = 5;
	final static int DATARCV = 6;
	final static int DATASEND = 7;
	final static int FINISH = 8;
	final static int UPDATE_UPLDATA = 9;
	/**
	 * Published between the upload and download halves of commType 3 so that the dialog title
	 * switches from the upload caption to the download caption.
	 */
	final static int CONTINUE_DNL = 10;
	
	/**
	 * Busy flag shared by every TaskComm in the process. doInBackground sets it after checking it
	 * and clears it in its finally block. A task that starts while it is set does no work and ends
	 * with resultOK false.
	 */
	static boolean isActiveComm = false;

	// messages to the UI
	private ProgressDialogEx dlgProg = null;
	/**
	 * Current connection. connect creates the socket and both buffered streams, and disconnect
	 * closes and nulls all three. Every send, receive and remote-file helper returns false while
	 * any of them is null or the socket is not connected.
	 */
	private Socket cliSocket = null;
	private DataInputStream streamIn = null;
	private DataOutputStream streamOut = null;
	/**
	 * Shared text for progress messages (DATARCV, DATASEND) and for error dialogs. Writers assign
	 * it inside a synchronized block immediately before the matching publishProgress, so the UI
	 * thread finds the new text when the progress arrives.
	 */
	private String strLastErr = "";
	/**
	 * Set to true at the end of a job's success path. doInBackground clears it before starting.
	 * onPostExecute runs its follow-up only when it is true, and reportResult passes its current
	 * value to the listener.
	 */
	private boolean resultOK = false;

	// other properties
	private Context context = null;
	/**
	 * Selects the job in doInBackground, the dialog title in onPreExecute, the follow-up in
	 * onPostExecute and the port in connect, where 1 and 3 use the download port.
	 */
	private int commType = 0;
	/**
	 * Server address, upload and download ports, device serial and device code. The device code
	 * hhcCode is also written as the owner of number-range and order locks, and unlock statements
	 * match on it.
	 */
	private SetupComm setup = null;
	// extra data, ktera si task uschovava
	public HashMap<Integer, Object> extraData = new HashMap<Integer, Object>();

	/**
	 * Result listener, possibly null. reportResult clears it after the first call. The result is
	 * therefore delivered at most once, even though onPostExecute, onCancelled and each error
	 * dialog's dismiss handler can all call reportResult.
	 */
	private CoCommunication.CommResultListener onCommResult = null;
	/**
	 * Delivers the current resultOK with an optional bundle. Failure paths pass null, and only
	 * some success cases in onPostExecute build a bundle from extraData.
	 */
	private void reportResult(Bundle commResult) {
		if(onCommResult != null) {
			onCommResult.onResult(resultOK, commResult);
			onCommResult = null;
		}
	}

	/**
	 * Creates a task with no listener. onPostExecute still performs its local follow-up, such as
	 * logging in again after a database download.
	 */
	public TaskComm(Context context, SetupComm setup, int commType) {
		this(context, setup, commType, null);
	}

	/**
	 * Only stores the arguments. The progress dialog is created in onPreExecute, and the job
	 * methods call dlgProg directly, so the task has to be started with execute so that
	 * onPreExecute runs before doInBackground.
	 */
	public TaskComm(Context context, SetupComm setup, int commType, CoCommunication.CommResultListener callback) {
		this.context = context;
		this.setup = setup;
		this.commType = commType;
		this.onCommResult = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		// Cleared before the busy check, so a task refused because another exchange is active
		// finishes with resultOK false and onPostExecute reports nothing.
		resultOK = false;
		if(isActiveComm) return null;
		isActiveComm = true;
		try {
			// Each case calls one job method. Codes that are not listed, such as 13, do nothing
			// and leave resultOK false.
			switch(commType) {
			case 1: // Download databazi
				doDownload();
				break;
			case 3: // Upload a download databazi
				// The download half runs only when doUpload returned true. The dialog is made
				// cancelable again because doUpload disables cancelling while the server import
				// runs.
				if(doUpload()) {
					publishProgress(CONTINUE_DNL);
					dlgProg.setCancelable(true);
					doDownload();
				}
				break;
			case 2: // Upload data z tabletu
				doUpload();
				break;
            case 4: // Vytvoření nového čísla dokladu pro tablet
                createDocNo();
                break;
            case 5: // Odeslat doklad
                uploadDoc();
                break;
            case 6: // Vytvoření nového rozsahu balení pro tablet
                createPackNumbers();
                break;
            case 7: // Lock the source order
                lockOrder();
                break;
            case 8: // Download changed data from server (orders)
                downloadOnlineData();
                break;
            case 9: // Download order for pickup
                downloadPickup();
                break;
            case 10: // Upload finished pickup
                uploadPickup(false);
                break;
            case 11: // Upload finished pickup (flag set)
                uploadPickup(true);
                break;
            case 12: // Download changed data from server (packing)
                downloadBaleni();
                break;
			case 14:
				cancelBaleni();
				break;
			case 15: // Download data k minivýdeji
				downloadMiniAudit();
				break;
			case 16: // Upload údajů k minivýdeji
				uploadMiniAudit();
				break;
			case 17: // Download platebních operací k úhradě
				downloadDocKUhrade();
				break;
			case 18: // Evidence tržby EET
				EETOdeslatTrzbu();
				break;
			case 19: // Tisk účtenky
				printMoneyForm();
				break;
            case 20: // Download changed data from server (kontrola)
				downloadKontrola();
				break;
			case 21: // Upload data z tabletu
				doUploadDB();
				break;
			case 22: // Download changed data from server (vyrizovani)
				downloadVyrizovani();
				break;
			case 23: // Vytvoření nového čísla SSCC pro tablet
                generateSSCC();
                break;
			case 24: // Tisk PDF
				printPDF();
				break;
			}
		} catch(Exception e) {
			if (cliSocket != null && (cliSocket.isClosed() || !cliSocket.isConnected())) {
				publishProgress(DISCONNECTED); // Neni spojeni
			} else {
				synchronized(strLastErr) { strLastErr = "" + e.getMessage(); }
				publishProgress(ERR_COMM);
			}
		} finally {
			// Runs after every job, including early returns and exceptions. The socket is closed
			// even when the job closed it itself, which disconnect allows, and the busy flag is
			// released so the next task can start.
			try { disconnect(); } catch(Exception e2) { }
			isActiveComm = false;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		// Created here on the UI thread. The job methods later call setCancelable on it and
		// publishProgress changes its title and message.
		dlgProg = new ProgressDialogEx(context);
		int resTitleId;
		// The download jobs share one title. Codes not named here, such as 2, 3, 5, 10, 11, 14,
		// 16, 21 and 24, fall to the upload title. Code 3 switches to the download title later
		// through CONTINUE_DNL.
		switch(commType) {
			case 1: // Download databazi
			case 8: // Download changed data from server
			case 9: // Download order for pickup
			case 12: // Download changed data from server (packing)
			case 15: // Download data k mini auditu
			case 17: // Download platebních operací k úhradě
			case 20: // Download changed data from server (kontrola)
			case 22: // Download changed data from server (vyrizovani)
				resTitleId = R.string.cmdCommDnl;
				break;
			case 4: // Vytvoření nového čísla dokladu pro tablet
				resTitleId = R.string.msgServerDocNo;
				break;
            case 6: // Vytvoření nového rozsahu balení pro tablet
                resTitleId = R.string.msgServerPackNo;
                break;
            case 7: // Lock the source order
                resTitleId = R.string.msgLockOrder;
				break;
			case 18: // Evidence tržby EET
				resTitleId = R.string.msgEETEvidence;
				break;
			case 19: // Tisk účtenky
				resTitleId = R.string.msgPrinting;
				break;
			case 23: // Generate SSCC
                resTitleId = R.string.msgServerSSCC;
				break;
			default:
				resTitleId = R.string.cmdCommUpl;
				break;
		}
        dlgProg.setTitle(resTitleId);
		dlgProg.setMessage(context.getString(R.string.msgConnect));
		dlgProg.setCancelable(true);
		dlgProg.setIndeterminate(true);
		// Cancelling cancels the task and closes the socket at once, so a blocked read or write in
		// the job ends with an exception. Because the task is cancelled, onProgressUpdate ignores
		// the progress code published for that exception, and onCancelled reports the result
		// instead.
		dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				TaskComm.this.cancel(true);
				disconnect();
			}
		});
		// Clears the keep-screen-on flag set after show(), whether the dialog goes away through
		// dismiss in onPostExecute or through cancel.
		dlgProg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface arg0) {
				if(context instanceof Activity) ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			
		});
		dlgProg.show();
		// Keeps the screen on during the exchange when the task was started from an Activity.
		// Other contexts get no flag.
		if(context instanceof Activity) ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPostExecute(Void result) {
		// Failures need nothing more here, because the error dialogs opened from onProgressUpdate
		// report the result when they are dismissed.
		if(dlgProg != null && dlgProg.isShowing()) dlgProg.dismiss();

		if(resultOK) {
			switch(commType) {
			case 1: // Download databazi
			case 3: // Upload a download databazi
				// After a full download, an ActMain caller logs in again and any other context
				// reloads application state through CoApp.init, finishing with an error if that
				// fails. No listener result is reported for codes 1 and 3.
				if(context instanceof ActMain) {
					((ActMain)context).login();
				} else {
					try { CoApp.init(context, null); } catch(Exception cae) { GM.ShowErrorAndFinish(context, cae, R.string.errDataRead); }
				}
				break;
            case 4: // Vytvoření nového čísla dokladu pro tablet
                // createDocNo clears extraData and stores the first reply field under key 7 and
                // the second under key 2, so a size of 2 confirms both are present. They are
                // returned as cislo and docNo.
                if (extraData.size() == 2) {
					Bundle commResult = new Bundle();
					commResult.putString("cislo", (String)extraData.get(7));
					commResult.putString("docNo", (String)extraData.get(2));
					reportResult(commResult);
                }
                break;
			case 12: // Download changed data from server (packing)
				// downloadBaleni clears extraData and stores only the imported document ID under
				// key 0, which is returned as docID.
				if (extraData.size() == 1) {
					Bundle commResult = new Bundle();
					commResult.putString("docID", (String)extraData.get(0));
					reportResult(commResult);
				}
				break;
				case 20: // Download changed data from server (kontrola)
				case 22: // Download changed data from server (vyrizovani)
					// downloadKontrola and downloadVyrizovani also leave only the imported
					// template ID under key 0, so the same one-entry check and docID bundle apply.
					if (extraData.size() == 1) {
						Bundle commResult = new Bundle();
						commResult.putString("docID", (String)extraData.get(0));
						reportResult(commResult);
					}
				break;
			default:
				// Every other successful job reports with no bundle. Callers read anything else
				// from extraData or from the objects they passed in, which createPackNumbers and
				// downloadDocKUhrade fill in place.
				reportResult(null);
				break;
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		// Runs instead of onPostExecute after cancel(true). Closes the socket again and reports
		// the current resultOK with no bundle. If an error dialog already reported, the listener
		// is null by now and nothing is sent twice.
		super.onCancelled();
		disconnect();
		reportResult(null);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
		// Any progress that arrives after cancellation is dropped. This also suppresses the error
		// dialog for the exception caused by the socket being closed during cancel.
		if(values == null || values.length <= 0 || isCancelled()) {
			super.onProgressUpdate(values);
			return;
		}
		switch(values[0]) {
		case CONNECTING:
			dlgProg.setMessage(context.getString(R.string.msgConnect));
			break;
		case CONVERTONSERVER:
			dlgProg.setMessage(context.getString(R.string.msgConvertOnServer));
			break;
		case DATARCV:
		case DATASEND:
			// Shows strLastErr as the message. Senders update it just before each publish, so the
			// text follows the latest chunk, for example a received percentage.
			synchronized(strLastErr) { dlgProg.setMessage(strLastErr); }
			break;
		case FINISH:
			dlgProg.setMessage(context.getString(R.string.msgFinishDataComm));
			break;
		case UPDATE_UPLDATA:
			dlgProg.setMessage(context.getString(R.string.msgUpdateUplData));
			break;
		case CONTINUE_DNL:
			dlgProg.setTitle(context.getString(R.string.cmdCommDnl));
			break;
		case ERR_CONNECT:
			// The connect error text is put in front of the specific message. Dismissing the
			// dialog reports the failure with a null bundle.
			synchronized(strLastErr) { GM.ShowError(context, String.format("%s\n\n%s", context.getString(R.string.errConnect), strLastErr), new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { TaskComm.this.reportResult(null); } }); }
			break;
		case ERR_COMM:
			synchronized(strLastErr) { GM.ShowError(context, strLastErr, new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { TaskComm.this.reportResult(null); } }); }
			break;
		case ERR_DATA:
			synchronized(strLastErr) { GM.ShowError(context, strLastErr, new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { TaskComm.this.reportResult(null); } }); }
			break;
		case DISCONNECTED_REMOTE:
		// DISCONNECTED_REMOTE shows an info dialog that reports on dismiss. DISCONNECTED falls
		// through the same case with no dialog and no report.
		case DISCONNECTED:
			if(values[0] == DISCONNECTED_REMOTE) GM.ShowInfo(context, "The remote closed connection!", new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { TaskComm.this.reportResult(null); } });
		}
	}
	
	/**
	 * Asks the server to prepare the database (command 30), downloads it as a gzip file, and
	 * overwrites the local database file with the unpacked bytes. The local database is closed
	 * just before the copy and reopened in the finally block. resultOK is set only after the whole
	 * stream has been written and flushed.
	 */
	void doDownload() throws Exception {
		// connect has already set strLastErr and published ERR_CONNECT on failure, so the job only
		// returns.
		if(!connect()) return;
		
		CommCommand cmd;
		
        // Send command to convert database at the server
		publishProgress(CONVERTONSERVER);
		cmd = new CommCommand();
		cmd.cmd = 30;
		// The same frame object is reused for the reply. Any reply code other than 10, or a failed
		// send or receive, is reported with getErrorMessage appended to errConvertOnServer.
		if(!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) { // Wait for server ok
			synchronized(strLastErr) { strLastErr = String.format("%s%s", context.getString(R.string.errConvertOnServer), cmd.getErrorMessage()); }
			publishProgress(ERR_COMM);
			return;
		}
		
        // Download new database from server
		{
			FileData fd = new FileData();

            boolean res = false;
			GZIPInputStream inZip = null;
			OutputStream out = null;
			try {
				// local=true, so openRemoteFile first asks the server for the export path
				// (ExportFileName) and uses its first field when present. Errors inside
				// receiveFile are reported there.
				if(!receiveFile("MobileS5A_Data.zip", fd, true)) return;
				// The connection is closed before the slow local write, since nothing more is
				// needed from the server.
				try { disconnect(); } catch(Exception ce) {}

				publishProgress(FINISH);
				// receiveFile fills either a temp file, for very large downloads, or fd.buff. The
				// gzip source is taken from whichever one was used, because after a temp-file
				// download fd.length is 0.
				InputStream in = inZip = new GZIPInputStream(fd.tmpFile != null ? new FileInputStream(fd.tmpFile) : new ByteArrayInputStream(fd.buff));
				// Cancelling is blocked while the database is closed and its file is being
				// replaced, and it is allowed again in the finally block.
				dlgProg.setCancelable(false);
				DBase.close();
				out = new FileOutputStream(context.getDatabasePath(DBase.getDbName(CoApp.hhcNo)));
				byte[] buffer = new byte[8192];
				int len;
				while((len = in.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				out.flush();
				
				res = true;
			} finally {
				if(out != null) try { out.close(); } catch(Exception ignored) { }
				if(inZip != null) try { inZip.close(); } catch(Exception ignored) { }
				// For in-memory downloads fd.tmpFile is null, and the exception from delete() on
				// null is swallowed here.
				try { fd.tmpFile.delete(); } catch(Exception ignored) {}
				
				// Reopens the database for the current device number after every attempt,
				// successful or not, so the app is not left with a closed database.
				DBase.open(CoApp.hhcNo);
				dlgProg.setCancelable(true);
			}
			if(res) resultOK = true;
		}
	}

	/**
	 * Builds the request XML for one shipment of a package series. The root element comes from
	 * cisRada.typ, then shared sender, recipient, weight, price and cash-on-delivery elements
	 * follow, then type-specific ones. Returns an empty string when cisRada is null or its type
	 * has no root element. On a serialization error it also sets strLastErr and publishes
	 * ERR_DATA. Callers stop on an empty result. For types 23 and 27, packages without a valid
	 * tmpID get a new GUID here, and for type 23 the caller later matches the server reply against
	 * those IDs.
	 */
	String getShipmentXML(final OCiselnaRadaBaliku cisRada, final ODoklad doklad, 
			final SingleAddress from, final SingleAddress to, final ArrayList<ODokladBalik> packs, final int nTotPackCnt) {
		if (cisRada==null)
			return "";
		String xml="";
		try {
			String rootElement="";
			// the parcel series type selects the carrier's root element
			switch (cisRada.typ) {
				case 1: rootElement = "GLS"; break;
				case 14: rootElement = "DHLFSK"; break;
				case 27: rootElement = "DHLFREAPI"; break;
				case 11: rootElement = "MeestParcel"; break;
				case 12: rootElement = "Zasilkovna"; break;
				case 22: rootElement = "SPS"; break;
				case 23: rootElement = "RABEN"; break;
				case 24: rootElement = "Kuryr123"; break;
				case 25: rootElement = "JAPO"; break;
				default: return "";
			}
			// Cash on delivery is 0 when the series has it switched off. Otherwise it is the
			// document default when the series does not allow editing, or the amount stored under
			// COD in xmlInfo when it does.
			double cod=0;
			if (!cisRada.dobirka) 
				cod = 0;
			else {
				if (!cisRada.canEditCOD()) 
					cod = doklad.getDefaultCOD();
				else
					cod = GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "COD"));
			}
			StringWriter writer = new StringWriter();
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", null);
			xmlSerializer.startTag("", rootElement);
			GM.addXmlElement(xmlSerializer, "PrepravniSluzbaID", cisRada.prepravniSluzbaID);
			GM.addXmlElement(xmlSerializer, "PrepravceStatISO2", new CountryISO(new OFirma(cisRada.prepravceID).provStatKod).ISO2);
			GM.addXmlElement(xmlSerializer, "PackCnt", String.format("%d", nTotPackCnt));
			// Per-package weight for nTotPackCnt packages, computed by the document. TotWgh below
			// is the stored total.
			GM.addXmlElement(xmlSerializer, "PackWgh", GM.formatQty(doklad.getBalikHmotnost(nTotPackCnt)));
			GM.addXmlElement(xmlSerializer, "TotWgh", GM.formatQty(doklad.hmotnostBalikuCelkem));
			GM.addXmlElement(xmlSerializer, "Cislo", doklad.cisloDokladu);
			GM.addXmlElement(xmlSerializer, "VarSym", doklad.getVarSymProExpedici(cisRada));
			// With cash on delivery off the element is written empty rather than 0. Type 1 formats
			// COD and the total price with different formatQty arguments from every other type.
			GM.addXmlElement(xmlSerializer, "COD", !cisRada.dobirka ? "" : cisRada.typ==1 ? GM.formatQty(cod, 0, 2) : GM.formatQty(cod, 4));
			GM.addXmlElement(xmlSerializer, "CenaCelkem", GM.formatQty(doklad.cenaCelkem, cisRada.typ==1 ? 2 : 4));
			GM.addXmlElement(xmlSerializer, "KodMeny", doklad.kodMeny);
			// Types 22 and 14 send doklad.param as the note instead of the document note. Each
			// short text field here is passed through GM.substring with the limit shown, for
			// example 30 for names and 40 for streets.
			GM.addXmlElement(xmlSerializer, "Note", GM.substring(30, cisRada.typ!=22 && cisRada.typ!=14 ? doklad.poznamka : doklad.param));
			GM.addXmlElement(xmlSerializer, "Descr", GM.substring(30, doklad.nazev));
			GM.addXmlElement(xmlSerializer, "ExParam", doklad.param);
			GM.addXmlElement(xmlSerializer, "FromKod", GM.substring(30, from.kod));
			GM.addXmlElement(xmlSerializer, "FromNazev", GM.substring(30, from.nazev));
			GM.addXmlElement(xmlSerializer, "FromKontakt", GM.substring(30, from.kontakt));
			GM.addXmlElement(xmlSerializer, "FromUlice", GM.substring(40, from.ulice));
			// Type 27 also sends the street name and house number as separate elements, for the
			// sender here and for the recipient below.
			if (cisRada.typ==27) {
				GM.addXmlElement(xmlSerializer, "FromUliceNazev", GM.substring(40, from.uliceNazev));
				GM.addXmlElement(xmlSerializer, "FromUliceCislo", GM.substring(40, from.uliceCislo));
			}
			GM.addXmlElement(xmlSerializer, "FromMisto", GM.substring(50, from.misto));
			GM.addXmlElement(xmlSerializer, "FromPsc", GM.substring(10, from.psc));
			GM.addXmlElement(xmlSerializer, "FromStatISO2", GM.substring(3, from.kodStatu.ISO2));
			GM.addXmlElement(xmlSerializer, "FromTel", GM.substring(20, from.tel));
			GM.addXmlElement(xmlSerializer, "FromMail", GM.substring(255, from.mail));
			GM.addXmlElement(xmlSerializer, "ToKod", GM.substring(30, to.kod));
			GM.addXmlElement(xmlSerializer, "ToNazev", GM.substring(30, to.nazev));
			GM.addXmlElement(xmlSerializer, "ToKontakt", GM.substring(30, to.kontakt));
			GM.addXmlElement(xmlSerializer, "ToUlice", GM.substring(40, to.ulice));
			if (cisRada.typ==27) {
				GM.addXmlElement(xmlSerializer, "ToUliceNazev", GM.substring(40, to.uliceNazev));
				GM.addXmlElement(xmlSerializer, "ToUliceCislo", GM.substring(40, to.uliceCislo));
			}
			GM.addXmlElement(xmlSerializer, "ToMisto", GM.substring(50, to.misto));
			GM.addXmlElement(xmlSerializer, "ToPsc", GM.substring(10, to.psc));
			GM.addXmlElement(xmlSerializer, "ToStatISO2", GM.substring(3, to.kodStatu.ISO2));
			GM.addXmlElement(xmlSerializer, "ToTel", GM.substring(20, to.tel));
			GM.addXmlElement(xmlSerializer, "ToMail", GM.substring(255, to.mail));
			switch (cisRada.typ) {
			
			case 27: // DHLFREAPI
			case 14: // DHLFSK
				
				GM.addXmlElement(xmlSerializer, "ProdType", cisRada.param3);
				GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param4);
				GM.addXmlElement(xmlSerializer, "PackType", cisRada.typObalu); 
				GM.addXmlElement(xmlSerializer, "Vyska", GM.getXmlValue(doklad.xmlInfo, "Vyska"));
				GM.addXmlElement(xmlSerializer, "Delka", GM.getXmlValue(doklad.xmlInfo, "Delka"));
				GM.addXmlElement(xmlSerializer, "Sirka", GM.getXmlValue(doklad.xmlInfo, "Sirka"));
				{
					// The pickup block for types 14 and 27 uses the address of the series' sender
					// company, built by getFromAddr with false. This is separate from the from
					// address passed in.
					SingleAddress pickup = doklad.getFromAddr(new OFirma(cisRada.odesilatelID), false);
					GM.addXmlElement(xmlSerializer, "PickupNazev", GM.substring(30, pickup.nazev));
					GM.addXmlElement(xmlSerializer, "PickupKontakt", GM.substring(30, pickup.kontakt));
					GM.addXmlElement(xmlSerializer, "PickupUlice", GM.substring(40, pickup.ulice));
					GM.addXmlElement(xmlSerializer, "PickupUliceCislo", pickup.uliceCisloPop);
					GM.addXmlElement(xmlSerializer, "PickupMisto", GM.substring(50, pickup.misto));
					GM.addXmlElement(xmlSerializer, "PickupPsc", GM.substring(10, pickup.psc));
					GM.addXmlElement(xmlSerializer, "PickupStatISO2", GM.substring(3, pickup.kodStatu.ISO2));
					GM.addXmlElement(xmlSerializer, "PickupTel", GM.substring(20, pickup.tel));
					GM.addXmlElement(xmlSerializer, "PickupMail", GM.substring(255, pickup.mail));
				}
				break;
			// Type 24 writes its own service element and then falls through into the type 11
			// block, so it also sends delivery cost, the split recipient address and every package
			// detail line.
			case 24: // Kuryr123
				GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param1);
				// continues with the MeestParcel data
			case 11: // MeestParcel
				{
					double deliveryCost = 0;
					Cursor c=null;
					try {
						// Delivery cost is the sum of positive line totals on this document whose
						// article has TypArtiklu 1. When the query yields no row, deliveryCost
						// stays 0.
						String sqlSum = String.format("SELECT SUM(CenaCelkem) FROM DokladPolozka WHERE Doklad = ? AND CenaCelkem>0 AND Artikl IN (SELECT ID FROM Artikl WHERE TypArtiklu = %d)", 1);
						c = DBase.db.rawQuery(sqlSum, new String[]{String.valueOf(doklad.id)});
						if (c!=null && c.moveToFirst())
							deliveryCost = DBase.getDouble(c, 0);
						c.close();
						// The recipient's street, house, apartment and reference IDs come from
						// to.extractMeestData. The other address parts are taken from to
						// unchanged.
						MeestAddress md = to.extractMeestData();
						GM.addXmlElement(xmlSerializer, "ApiKey", cisRada.param2);
						GM.addXmlElement(xmlSerializer, "DelivCost", GM.formatQty(deliveryCost, 4));
						GM.addXmlElement(xmlSerializer, "AdrNazev", to.nazev);
						GM.addXmlElement(xmlSerializer, "AdrKontakt", to.kontakt);
						GM.addXmlElement(xmlSerializer, "AdrUlice", md.uliceNazev);
						GM.addXmlElement(xmlSerializer, "AdrUliceHouse", md.uliceCisPop);
						GM.addXmlElement(xmlSerializer, "AdrUliceApart", md.uliceCisByt);
						GM.addXmlElement(xmlSerializer, "AdrUliceId", md.uliceRefId);
						GM.addXmlElement(xmlSerializer, "AdrMisto", to.misto);
						GM.addXmlElement(xmlSerializer, "AdrMistoId", md.mistoRefId);
						GM.addXmlElement(xmlSerializer, "AdrPsc", to.psc);
						GM.addXmlElement(xmlSerializer, "AdrStat", to.kodStatu.ISO2);
						GM.addXmlElement(xmlSerializer, "AdrTel", to.tel);
						GM.addXmlElement(xmlSerializer, "AdrMail", to.mail);						
						// Every detail of every package is written by saveToXML with true. For
						// types 11 and 24 this is the content list that the server receives.
						for (final ODokladBalik b:packs) {
							for (final ODokladBalikDetail bd:b.mapDetails.values()) {
								bd.saveToXML(xmlSerializer, true);
							}
						}
					}
					catch (Throwable tt) {
						// Rethrown so that the outer catch reports it as ERR_DATA. The finally
						// block below only makes sure the cursor is closed.
						throw tt;
					}
					finally {
						try {
							if (c != null && !c.isClosed())	c.close();
						}
						catch (Exception e) {
						}
					}
				}
				break;
			case 12: // Zasilkovna
				GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param4);
				GM.addXmlElement(xmlSerializer, "ToUliceNazev", to.uliceNazev);
				GM.addXmlElement(xmlSerializer, "ToUliceCislo", to.uliceCislo);
				break;
			case 22: // SPS
				GM.addXmlElement(xmlSerializer, "ProdType", cisRada.param3);
				GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param4);
				break;
			case 23: // RABEN
				GM.addXmlElement(xmlSerializer, "PopisZbozi", cisRada.param2);
				GM.addXmlElement(xmlSerializer, "ProdType", cisRada.param3);
				GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param4);
				// Each package without a valid tmpID gets a new GUID, and its ID and extra XML are
				// written in a Balik element. createPackNumbers later matches the type 23 reply
				// pairs against these tmpIDs.
				for (final ODokladBalik b:packs) {
					if (!GM.isGuidValid(b.tmpID))
						b.tmpID = GM.newGuid();
					xmlSerializer.startTag("", "Balik"); 
						GM.addXmlElement(xmlSerializer, "ID", b.tmpID);
						GM.addXmlElement(xmlSerializer, "XmlExData", b.xmlExData);
					// endTag with the serializer's current namespace and name closes the innermost
					// open element, which here is Balik, so the element names do not need to be
					// repeated.
					xmlSerializer.endTag(xmlSerializer.getNamespace(), xmlSerializer.getName()); 
				}
				break;
			case 1: // GLS
				{
					GregorianCalendar gc = new GregorianCalendar();
					GM.addXmlElement(xmlSerializer, "AddSvc", cisRada.param1);
					// Pickup date and timestamp use the device's local time. Calendar months start
					// at 0, hence the +1. Example output is yyyy-MM-dd for the date and
					// yyyyMMddHHmmss for the timestamp.
					GM.addXmlElement(xmlSerializer, "Pickupdate", String.format("%04d-%02d-%02d", gc.get(Calendar.YEAR), gc.get(Calendar.MONTH)+1, gc.get(Calendar.DAY_OF_MONTH)));
					GM.addXmlElement(xmlSerializer, "Timestamp", String.format("%04d%02d%02d%02d%02d%02d", gc.get(Calendar.YEAR), gc.get(Calendar.MONTH)+1, gc.get(Calendar.DAY_OF_MONTH), gc.get(Calendar.HOUR_OF_DAY), gc.get(Calendar.MINUTE), gc.get(Calendar.SECOND)));
					GM.addXmlElement(xmlSerializer, "Content", "");
				}
				break;
			case 25: // JAPO
				for (final ODokladBalik db : packs) 
					for (final ODokladBalikDetail bd:db.mapDetails.values()) 
						bd.saveToXML(xmlSerializer, true);
				break;
			}
			// Type 27 packages are written after the switch, so they follow the dimension and
			// pickup elements that type 27 shares with type 14.
			if (cisRada.typ==27) {
				for (final ODokladBalik b:packs) {
					if (!GM.isGuidValid(b.tmpID))
						b.tmpID = GM.newGuid();
					xmlSerializer.startTag("", "Balik"); 
						GM.addXmlElement(xmlSerializer, "ID", b.tmpID);
						GM.addXmlElement(xmlSerializer, "XmlExData", b.xmlExData);
					xmlSerializer.endTag(xmlSerializer.getNamespace(), xmlSerializer.getName()); 
				}
			}
			// Closes the root element opened at the start, since every nested element has been
			// closed by now.
			xmlSerializer.endTag(xmlSerializer.getNamespace(), xmlSerializer.getName()); 
			xmlSerializer.endDocument();
			xmlSerializer.flush(); 
			xml = writer.toString();
		}
		catch (Exception e) {
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n%s", context.getString(R.string.errExportData), e.getMessage());
			}
			// Publishes ERR_DATA. The empty xml returned then makes the caller stop without
			// contacting the server.
			publishProgress(-3);
		}
		return xml;
	}	

	/**
	 * Exports all pending local changes into one windows-1250 XML file: new number series, edited
	 * companies, articles, stock rows, unsent cash and ordinary documents, changed packing
	 * documents and unsent activities. It sends the file and, unless extraData key 9 is false,
	 * asks the server to import it with command 35. Local Uploaded and NewOrEdited flags are
	 * cleared only after the send, and the import when requested, succeeded, so an earlier failure
	 * leaves everything to be sent again. Returns true only when the local flag update also
	 * succeeds, which commType 3 needs before it continues with the download.
	 */
	boolean doUpload() throws Exception {
		ByteArrayInOutStream fs = null;
		OutputStreamWriter osw = null;
		Cursor c = null;
		try {
			try {
				fs = new ByteArrayInOutStream(4096);
			    // The writer encodes in CP1250 to match the windows-1250 declaration written into
			    // the XML header below.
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
		    	oXS.endTag(oXS.getNamespace(), oXS.getName());
		    	// Only series whose radaS5ID is not a valid GUID are exported. One OCiselnaRada is
		    	// reused and reloaded for every row, which the other loops below do the same way.
		    	c = DBase.db.rawQuery("SELECT * FROM CiselnaRada", null);
		        if (c.moveToFirst()) {
		            OCiselnaRada ocr = new OCiselnaRada();
		            while (!c.isAfterLast()){
		            	ocr.load(c);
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
		        // An article is exported when it or any of its identifiers is flagged as changed,
		        // so a new barcode alone is enough to send the article.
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
		        // Documents of type 16 are selected by a changed packing record, and all other
		        // types by Uploaded being null or 0. The UPDATE after the upload repeats this
		        // exact condition, so the two must be changed together.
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
		        // Activities are written in order of their start time.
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
				// Export errors publish ERR_DATA and return false before any connection is opened,
				// so the server receives nothing partial.
				synchronized(strLastErr) {
					strLastErr = String.format("%s\n\n%s", context.getString(R.string.errExportData), e.getMessage());
	            }
		        publishProgress(-3);
		        return false;
			} finally {
				if (osw != null)
					try { osw.close(); } catch(Exception ex) {}
				try  { if (c != null && !c.isClosed()) { c.close(); } } catch(Exception ex) {}		
			}

			if(!connect())
				return false;
       		// The message is set before DATASEND (7) is published so that the dialog shows it.
       		synchronized(strLastErr) {
            	strLastErr=context.getString(R.string.msgSendData);
       		}
           	publishProgress(7);
           	//ExportPravidelne umozni neimportovat xml data na serveru, ale vytvori se zaloha podle data
           	boolean doImport = true;
           	
           	// Key 9 set to false selects a backup upload. The file is stored under a timestamped
           	// name in the Backup folder and no import command follows.
           	if (extraData.containsKey(9)) {
           		doImport = (Boolean)extraData.get(9);
           	}
     	
           	//Vytvoreni nazvu souboru pro upload
           	String xmlOutName = "Import.xml";
           	if(!doImport) {
           		GregorianCalendar calendar = new GregorianCalendar();
				// Produces Backup\yyyy-MM-dd_HH-mm-ss_NOT_IMPORTED.xml from the device clock. The
				// backslash separates folders on the server side.
				xmlOutName =  String.format("Backup\\%04d-%02d-%02d_%02d-%02d-%02d_NOT_IMPORTED.xml", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
           	}
           	// sendFile sends only the first fs.size() bytes of fs.getData() and reports its own
           	// errors.
           	if(!sendFile(xmlOutName, fs.getData(), fs.size()))
           		return false;
       		fs.reset();
       		if(doImport) {
           		// Cancelling is switched off, with the msgImportRunning text, while the server
           		// imports. doInBackground switches it on again for commType 3.
           		dlgProg.setCancelable(false, R.string.msgImportRunning);
           		publishProgress(5);            			
               	// Command 35 carries the uploaded file name. A reply code of 10 is required before
               	// any local flag changes.
               	CommCommand cmd = new CommCommand(35, xmlOutName);
           		if(!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
               		synchronized(strLastErr) {
               			strLastErr=String.format("%s%s", context.getString(R.string.errConvertOnServer), cmd.getErrorMessage());                    				
               		}
                   	publishProgress(-2);
                    return false;
               	}            			
       		}
		} finally {
            // The connection is closed here, before the local update, on every path including the
            // early returns above.
            try { disconnect(); } catch(Exception ex) {}
            try { if (fs != null) fs.close(); } catch(Exception ex) {}
		}
               	
       	// Publishes UPDATE_UPLDATA (9) while the local flags are cleared.
       	publishProgress(9);
       	try {
	
           	//Smazani kontroly zasob
           	DBase.db.execSQL("UPDATE VzorKontrola SET Nazev = 'done' WHERE ID IN (SELECT KontrolujeVzor FROM Doklad)");
           	DBase.db.execSQL("UPDATE VzorKontrolaPolozka SET Mnozstvi = 0 WHERE Vzor IN (SELECT ID FROM VzorKontrola WHERE Nazev = 'done')");
           	DBase.db.execSQL("DELETE FROM VzorKontrolaPolozkaDetail WHERE Polozka IN(SELECT ID FROM VzorKontrolaPolozka WHERE Mnozstvi = 0)");
           	DBase.db.execSQL("DELETE FROM VzorKontrolaPolozka WHERE Mnozstvi = 0");
           	DBase.db.execSQL("DELETE FROM VzorKontrola WHERE Nazev = 'done'");
           	DBase.db.execSQL("UPDATE Aktivita SET Uploaded = 1 WHERE Uploaded IS NULL OR Uploaded = 0");
           	// All local visit rows are removed after a successful upload.
           	DBase.db.execSQL("DELETE FROM Navsteva");
           	DBase.db.execSQL("UPDATE PoklDoklad SET Uploaded = 1 WHERE Uploaded IS NULL OR Uploaded = 0");
           	// Same selection as the Doklad export query above, so exactly the exported rows become
           	// Uploaded.
           	DBase.db.execSQL(String.format("UPDATE Doklad SET Uploaded = 1 WHERE (TypDokladu<>%d AND (Uploaded IS NULL OR Uploaded = 0)) OR (TypDokladu = %d AND ID IN (SELECT ID FROM ExpediceBaleni WHERE NewOrEdited = 1))", 16, 16));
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
	 * Uploads the raw local database file to the server in 64000-byte chunks with command 103,
	 * waiting for a code-10 reply after each chunk. The remote file is opened with mode 2 and
	 * access 2, the same values that sendFile uses. resultOK is set after the remote file is
	 * closed.
	 */
	void doUploadDB() throws Exception {
		// For example, device number 7 gives MobileS5A_Data7.db3.
		String filename =  String.format("MobileS5A_Data%s.db3", CoApp.hhcNo);
		if(!connect()) return;
			
   		dlgProg.setCancelable(true);
		synchronized(strLastErr) {
           	strLastErr=context.getString(R.string.msgSendData);
   		}
       	publishProgress(7);
       	// local=false, so the remote path is <hhcCode>\<filename> in the device's own folder on
       	// the server.
       	if(openRemoteFile(filename, 2, 2, false)) {
       		InputStream fis = null;
       		int size = 0;
       		int sent = 0;
       		try {
       			CommCommand cmd = new CommCommand();
	            fis = new FileInputStream(context.getDatabasePath(DBase.getDbName(CoApp.hhcNo)));
	            byte[] buffer = new byte[64000]; 
	            // read returns -1 at end of file, which ends the loop. A 0 return would also end
	            // it.
	            while ( (size = fis.read(buffer)) > 0) { 
	            	if(!sendCommand(103, buffer, 0, size)) {
	            		synchronized(strLastErr) {
	                    	strLastErr=String.format("%s\n(%s - %d kB)", context.getString(R.string.errWriteRemoteFile), filename, sent / 1024);
	                	}
	                    publishProgress(-2);
	                    fis.close();
	                    return;
	            	}		            	
                	// A reply that is missing or not code 10 stops the upload. The message shows
                	// how many kilobytes were acknowledged before the failure.
                	if(!receiveCommand(cmd) || cmd.cmd != 10) {
                    	synchronized(strLastErr) {
                    		strLastErr=String.format("%s\n(%s - %d kB)%s", context.getString(R.string.errWriteRemoteFile), filename, sent / 1024, cmd.getErrorMessage());
	                	}
	                    publishProgress(-2);
	                    fis.close();
                    	return;
                    }
	            	// sent counts acknowledged bytes. After three full chunks it is 192000, and
	            	// the message shows 187 kB because of integer division by 1024.
	            	sent += size;
	            	synchronized(strLastErr) {
	            		strLastErr=String.format("%s - %s\n%d kB", filename, context.getString(R.string.msgSendData), sent / 1024);
	            	}
	            	publishProgress(7);
	            }
   			} finally {
   				if (fis != null) try { fis.close(); } catch(Exception e) {}
       			// Closes the remote file on every exit, including the early error returns inside
       			// the loop.
       			closeRemoteFile();    			        				
       		}
   			resultOK = true;        		
       	}
	}

	/**
	 * Uploads one document. extraData key 0 holds its ID and key 1 its type, where 9 and 10 select
	 * a cash document and any other value an ordinary one. The XML carries client settings, an
	 * unknown number series, changed partner companies, changed articles on the document, the
	 * document itself and every changed stock row. After the server imports the file (command 35),
	 * the document is marked uploaded and the exported companies, the document's articles and all
	 * stock rows lose their changed flag.
	 */
	@SuppressWarnings("unchecked")
	void uploadDoc() throws Exception {
		Cursor rs = null;
		int j;
		StringBuilder sb = new StringBuilder();
		String fname, docID, docTable;
		HashMap<String, Object> hmArtikly = null;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		OutputStreamWriter sw = null;
		XmlSerializer ser = null;
		try {
			// The casts throw when a key is missing or holds another type. The exception ends in
			// doInBackground's ERR_COMM dialog.
			docID = (String) extraData.get(0);
			j = (Integer) extraData.get(1);
			try {
				sw = new OutputStreamWriter(bs, Charset.forName("CP1250"));
				ser = Xml.newSerializer();
				ser.setOutput(sw);
				ser.startDocument("windows-1250", null);
				ser.startTag("", "MoneyData");
				// ulozim aktualni nastaveni klienta do logu serveru
				ser.startTag("", "ServerConfig");
				GM.addXmlElement(ser, "Version", CoApp.version);
				GM.addXmlElement(ser, "EtiketyVSzObj", CoApp.etiketyVSzObj ? "1" : "0");
				GM.addXmlElement(ser, "KontrolaDokladuDetaily",
						CoApp.kontrolaDetaily ? "1" : "0");
				GM.addXmlElement(ser, "Kontrola_VykrytPresne",
						CoApp.kontrolaVykrytPresne ? "1" : "0");
				ser.endTag(ser.getNamespace(), ser.getName());

				if (j != 9 && j != 10) {
					ODoklad doklad = new ODoklad(docID);
					// A document that cannot be loaded publishes ERR_DATA and returns. The finally
					// blocks still close the writer and the cursor.
					if (!doklad.isValid()) {
						synchronized (strLastErr) {
							strLastErr = String.format("Internal ERROR: no document found with ID '%s'", docID);
						}
						publishProgress(-3);
						return;
					}
					// The file name carries the document number, for example number FV001 gives
					// ImportFV001.xml, so that several document uploads do not overwrite each
					// other's file.
					fname = String.format("Import%s.xml", doklad.cisloDokladu);

					// The series is exported only when the document's S5 series ID is not a valid
					// GUID and its local series record is valid.
					if (!GM.isGuidValid(doklad.ciselnaRadaS5ID)
							&& doklad.ciselnaRada != null && doklad.ciselnaRada.isValid()) {
						doklad.ciselnaRada.saveToXML(ser);
					}

					// sb collects each exported company ID in quotes, for example 'a','b', so that
					// only those companies have their flag cleared after the import.
					if (doklad.dodavatel.isValid() && doklad.dodavatel.newOrEdited) {
						doklad.dodavatel.saveToXML(ser);
						if (sb.length() > 0)
							sb.append(",");
						sb.append(String.format("'%s'", doklad.dodavatel.id));
					}

					if (doklad.odberatel.isValid() && doklad.odberatel.newOrEdited) {
						doklad.odberatel.saveToXML(ser);
						if (sb.length() > 0)
							sb.append(",");
						sb.append(String.format("'%s'", doklad.odberatel.id));
					}

					if (doklad.dodaciAdr.isValid() && doklad.dodaciAdr.newOrEdited) {
						doklad.dodaciAdr.saveToXML(ser);
						if (sb.length() > 0)
							sb.append(",");
						sb.append(String.format("'%s'", doklad.dodaciAdr.id));
					}

					rs = DBase.db
							.rawQuery(
									"SELECT A.* FROM Artikl A"
											+ " INNER JOIN DokladPolozka DP ON (DP.Artikl = A.ID)"
											+ " WHERE DP.Doklad = ? AND (A.NewOrEdited = 1"
											+ " OR A.ID IN (SELECT Artikl FROM ArtiklIdentifikace"
											+ " WHERE NewOrEdited = 1))",
									new String[] { String.valueOf(doklad.id) });
					// The join yields one row per document line. hmArtikly makes sure an article
					// used on two lines is written once, and its size later decides whether
					// article flags are cleared.
					if (rs.moveToFirst()) {
						hmArtikly = new HashMap<String, Object>();
						OArtikl art = new OArtikl();
						while (!rs.isAfterLast()) {
							art.load(rs);
							if (!hmArtikly.containsKey(art.id)) {
								hmArtikly.put(art.id, 0);
								art.saveToXML(ser);
							}
							rs.moveToNext();
						}
					}
					// rs is closed here and then reused for the stock query. The outer finally
					// only closes it if it is still open.
					rs.close();

					doklad.saveToXML(ser);
				} else {
					OPokladniDoklad pklDoklad = new OPokladniDoklad(docID);
					if (!pklDoklad.isValid()) {
						synchronized (strLastErr) {
							strLastErr = String.format("Internal ERROR: no cash document found with ID '%s'",
									docID);
						}
						publishProgress(-3);
						return;
					}
					fname = String.format("Import%s.xml", pklDoklad.cisloDokladu);

					// For a cash document whose own series ID is not a valid GUID, the series is
					// taken from the menu entry the document was created from.
					if (!GM.isGuidValid(pklDoklad.ciselnaRadaS5ID)) {
						OCiselnaRada cr = new OCiselnaRada(pklDoklad.fromMenu.cisRadaID);
						cr.saveToXML(ser);
					}

					if (pklDoklad.odberatel.isValid() && pklDoklad.odberatel.newOrEdited) {
						pklDoklad.odberatel.saveToXML(ser);
						if (sb.length() > 0)
							sb.append(",");
						sb.append(String.format("'%s'", pklDoklad.odberatel.id));
					}

					pklDoklad.saveToXML(ser);
				}

				// Every changed stock row is sent, not only the rows of this document, and all of
				// them have their flag cleared after the import.
				rs = DBase.db.rawQuery("SELECT * FROM Zasoba WHERE NewOrEdited = 1", null);
				if (rs.moveToFirst()) {
					OZasoba zas = new OZasoba();
					while (!rs.isAfterLast()) {
						zas.load(rs);
						zas.saveToXML(ser);
						rs.moveToNext();
					}
				}
				rs.close();
				ser.endTag(ser.getNamespace(), ser.getName());
				ser.endDocument();
				ser.flush();
			} catch (Exception ex) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s\n\n%s", context.getString(R.string.errExportData),
							ex.getMessage());
				}
				publishProgress(-3);
				return;
			} finally {
				try {
					sw.close();
				} catch (Exception ex2) {
				}
			}
			//
			// 1. pripojeni
			if (!connect()) {
				return;
			}
			//
			// 2. odeslani dokladu
			synchronized (strLastErr) {
				strLastErr = context.getString(R.string.msgSendData);
			}
			publishProgress(7);
			// sendFile reports its own errors through strLastErr and ERR_COMM, so the job only
			// returns.
			if (!sendFile(fname, bs.toByteArray())) {
				return;
			}
			bs.reset();
			//
			// 3. spusteni importu
			dlgProg.setCancelable(false, R.string.msgImportRunning);
			publishProgress(5);
			CommCommand cmd = new CommCommand(35, fname);
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s%s", context.getString(R.string.errConvertOnServer),
							cmd.getErrorMessage());
				}
				publishProgress(-2);
				return;
			}
		} finally {
			try {
				disconnect();
			} catch (Exception ex2) {
			}
			try {
				bs.close();
			} catch (Exception ex2) {
			}
			try {
				if (rs != null && !rs.isClosed())
					rs.close();
			} catch (Exception ex2) {
			}
		}
		//
		// nastavim priznaky uploadu
		try {
			publishProgress(9);
			// Cash document types 9 and 10 are stored in PoklDoklad and every other type in
			// Doklad, matching the branch that exported the document.
			docTable = (j != 9 && j != 10 ? "Doklad" : "PoklDoklad");
			DBase.db.execSQL(String.format("UPDATE %s SET Uploaded = 1 WHERE ID = ?", docTable),
					new Object[] { docID });
			// Type 16 documents also have their packing record flag cleared, which keeps them out
			// of the next doUpload selection.
			if (j == 16)
			{
				DBase.db.execSQL("UPDATE ExpediceBaleni SET NewOrEdited = 0 WHERE ID = ?",
						new Object[] { docID });
			}
			if (sb.length() > 0) {
				// sb is already a quoted, comma-separated list, so it is placed directly inside
				// the IN clause.
				DBase.db.execSQL(String.format(
						"UPDATE Firma SET NewOrEdited = 0 WHERE ID IN (%s)", sb.toString()));
			}
			// Article and identifier flags are cleared for every article on the document's lines,
			// which covers each article that was exported.
			if (hmArtikly != null && hmArtikly.size() > 0) {
				DBase.db.execSQL("UPDATE Artikl SET NewOrEdited = 0 WHERE ID IN "
						+ "(SELECT Artikl FROM DokladPolozka WHERE Doklad = ?)",
						new Object[] { docID });
				DBase.db.execSQL("UPDATE ArtiklIdentifikace SET NewOrEdited = 0 WHERE Artikl IN "
						+ "(SELECT Artikl FROM DokladPolozka WHERE Doklad = ?)",
						new Object[] { docID });
			}
			DBase.db.execSQL("UPDATE Zasoba SET NewOrEdited = 0 WHERE NewOrEdited = 1");
			resultOK = true;
		} catch (Exception ex) {
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n%s", context.getString(R.string.errUpdateUplData),
						ex.getMessage());
			}
			publishProgress(-3);
			return;
		}
	}

	/**
	 * Asks the server for a new document number with command 33 and the text S5CisRada|<key
	 * 0>|<key 1>. The UTF-16LE reply must split on '|' into exactly two fields. These replace all
	 * of extraData as key 7 and key 2, and onPostExecute returns them as cislo and docNo. Any
	 * other reply shape is reported with errServerDocNo.
	 */
	void createDocNo() throws Exception {
		if (!connect()) {
			return;
		} else {
			publishProgress(5);
		}
		CommCommand cmd = new CommCommand(33, String.format("S5CisRada|%s|%d",
				(String) extraData.get(0), (Integer) extraData.get(1)));
		if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n%s", context.getString(R.string.errServerDocNo),
						cmd.getErrorMessage());
			}
			publishProgress(-2);
			return;
		}
		// The connection is closed before parsing. The later disconnect in doInBackground finds
		// nothing left to close.
		disconnect();
		// The length check keeps the String constructor within the received buffer. An empty reply
		// falls through to the error at the end.
		if (cmd.dataLen > 0 && cmd.dataLen <= cmd.data.length) {
			extraData.clear();
			ArrayList<String> vals = new ArrayList<String>();
			GM.splitToList("|", new String(cmd.data, 0, cmd.dataLen, "UTF-16LE"), vals);
			if (vals.size() == 2) {
				extraData.put(7, vals.get(0));
				extraData.put(2, vals.get(1));
				resultOK = true;
				return;
			}
		}
		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errServerDocNo);
		}
		publishProgress(-2);
	}

	// value for a quoted SQL string literal
	private static String sqlText(String value) {
		// Doubles each apostrophe so the value can sit between quotes in an SQL literal, for
		// example O'Neil becomes O''Neil. A null value stays null, and String.format then prints
		// the word null.
		return value == null ? null : value.replace("'", "''");
	}

	//-------------------------------------[ CREATE PACK NUMBERS ]----------------------------------

	void createPackNumbers() throws Exception {
		// Assigns numbers to a document's packages. Inputs are the document (key 3), the package
		// series (key 4, where null selects SSCC-only numbering), the package list (key 5, filled
		// in place) and the package count (key 6). Some series types write route data into
		// doklad.xmlInfo and then continue with local numbering. Types 11, 12, 14, 1, 22, 23, 24,
		// 25 and 27 send shipment XML and take the numbers from the server reply, returning early.
		// Local numbering locks the series row on the server, reads and advances its counter, and
		// unlocks it in a finally block.
		if (!connect())
			return;

		final ODoklad doklad = (ODoklad)extraData.get(3);
		final OCiselnaRadaBaliku baliku = (OCiselnaRadaBaliku)extraData.get(4);
		final ArrayList<ODokladBalik> dokladBaliky_ = (ArrayList<ODokladBalik>)extraData.get(5);
		final int cntPacks = (Integer)extraData.get(6);
		final HashMap<String, String> record = new HashMap<>();
		final CommCommand cmd = new CommCommand();

		// -- get data

		final SingleAddress dodAddr = doklad.getDodAddr();
		// Cash on delivery is 0 when there is no series or it has COD switched off. Otherwise it
		// is the editable amount from xmlInfo or the document default, the same rule as in
		// getShipmentXML.
		final double cod = (baliku != null && baliku.dobirka ?
				(baliku.canEditCOD() ?
						GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "COD"))
						: doklad.getDefaultCOD())
				: 0);

		// Sprint packs take their package numbers from the series' second counter and a shipment
		// number from the first. Type 27 returns from its switch case before local numbering, so
		// in practice this affects type 20 and type 0 series that pass the sprint check.
		final boolean sprintPack = (baliku != null &&
				(baliku.typ == 20 ||
						baliku.typ == 27 ||
						(baliku.typ == 0 && PPL.IsPPLSprint(baliku)))
		);

		publishProgress(8);

		// -- carrier specific data (some carriers return their pack numbers directly)

		String sql;
		if (baliku != null) {
			final OFirma		odes	= new OFirma(baliku.odesilatelID);
			// Sender address built from the series' sender company. The XML-based cases pass it to
			// getShipmentXML as the from address.
			final SingleAddress		odAddr	= doklad.getFromAddr(odes);

			switch (baliku.typ) {
				// DHL Freight CZ route
				case 20: {
					// Finds the route row whose zip range contains the recipient's zip. A found
					// row is written as depo-region-sortcode, for example 12-3-A. No row is
					// reported as a route error showing the country and zip.
					sql = String.format("SELECT depo, region, sortcode FROM S5JET_Mobile_DHLFREIGHTCZ_Route WHERE ZipFrom <='%s' AND ZipTo>='%s'",
							sqlText(dodAddr.psc), sqlText(dodAddr.psc));
					// SqlTable| asks the server to run the query and return the result.
					// getTableRow puts the first row into record, which is read by lower-case
					// column names, as with lockby for the LockBy column further down.
					cmd.set(33, "SqlTable|".concat(sql));
					if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}
					cmd.getTableRow(record);
					if (record.size() > 0) {
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightCZ", "Route",
								String.format("%s-%s-%s", record.get("depo"), record.get("region"), record.get("sortcode")));
					} else {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n%s: %s\n%s: %s",
									this.context.getString(R.string.errRouteData),
									this.context.getString(R.string.labelStateCode), dodAddr.kodStatu.ISO2,
									this.context.getString(R.string.labelZip), dodAddr.psc);
						}
						publishProgress(-2);
						return;
					}
					break;
				}

				//Meest
				case 11: {
					// An empty xml means getShipmentXML failed and already reported it. A new
					// connection is opened here, and cancellation is checked both before and after
					// it.
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					// SSCCs come from the SSCC series, which generateSSCC locks, advances and
					// unlocks on its own. A null result means it already reported the error.
					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// get shipping data

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					// The whole shipment XML goes to the server in one command-33 frame. The reply
					// is UTF-16LE text with '|'-separated fields.
					final CommCommand cmdShip = new CommCommand(33, String.format("MeestCreate|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// save ShipNo, labels etc. to XML

					String resXML = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					ArrayList<String> params = new ArrayList<>();

					// Field 0 becomes the parcel ID, field 2 replaces the items block in xmlInfo,
					// and field 1 becomes the number of every package.
					GM.splitToList("|", new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE"), params);
					if (params.size() > 0)
						GM.setXmlValue(doklad.xmlInfo, "MEEST", "ParcelID", params.get(0));
					if (params.size() > 2) {
						// Removes an existing <items...</items> block before field 2 is appended,
						// so that repeating the request does not leave two blocks.
						int p1 = doklad.xmlInfo.indexOf("<items");
						if (p1 >= 0) {
							int p2 = doklad.xmlInfo.indexOf("</items>");
							if (p2 > p1) doklad.xmlInfo.delete(p1, p2 + "</items>".length());
						}
						doklad.xmlInfo.append(params.get(2));
					}
					if (params.size() > 1) {
						final String packNoList = params.get(1);

						// Each of the cntPacks passes takes the first package without a valid
						// series ID or appends a new one. Packages that are already numbered are
						// kept, missing ones are created, and all of them get the same number from
						// field 1.
						for (int i = 0; i < cntPacks; i++) {
							ODokladBalik balik = null;

							for (ODokladBalik b : dokladBaliky_) {
								if (!GM.isGuidValid(b.ciselnaRadaID)) {
									balik = b;
									break;
								}
							}
							if (balik == null) {
								balik = new ODokladBalik();
								dokladBaliky_.add(balik);
							}
							balik.ciselnaRadaID = baliku.id;
							balik.cislo = packNoList;
							if (ssccs != null && i < ssccs.size())
								balik.SSCC = ssccs.get(i);
						}
					}

					// -- seems to be OK ...

					resultOK = true;
					return;
				}

				// Zasilkovna
				case 12: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// get shipping data

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("ZASILKOVNA|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// save ShipNo, labels etc. to XML

					String resXML = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE"), packNoList = null;
					// The reply must be <package list>|<labels>. A missing '|' or one at position
					// 0 is reported as a package count error together with the raw reply.
					int p = resXML.indexOf('|');

					if (p > 0) {
						packNoList = resXML.substring(0, p);
						resXML = resXML.substring(p + 1);
					} else {
						synchronized (strLastErr) {
							strLastErr = String.format("%s: %s",
									context.getString(R.string.errINTIMEPackQty), resXML);
						}
						publishProgress(-2);
						return;
					}

					ArrayList<String> params = new ArrayList<>();

					// The package list holds ';'-separated pairs of package number and parcel ID,
					// so 3 packages need 6 fields. Pair i gives the number at index 2i and the
					// parcel ID at index 2i+1.
					GM.splitToList(";", packNoList, params);
					if (cntPacks != params.size() / 2) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n\n(%d / %s: %d)",
									context.getString(R.string.errINTIMEPackQty), params.size() / 2,
									context.getString(R.string.labelExpQty), cntPacks);
						}
						publishProgress(-2);
						return;
					}

					StringBuilder packNoSumary = new StringBuilder();

					for (int i = 0; i < cntPacks; i++) {
						ODokladBalik balik = null;

						for (ODokladBalik b : dokladBaliky_) {
							if (!GM.isGuidValid(b.ciselnaRadaID)) {
								balik = b;
								break;
							}
						}
						// When every package already has a series, this branch reuses the first
						// package instead of adding a new one.
						if (balik == null) {
							if (dokladBaliky_.size() > 0)
								balik = dokladBaliky_.get(0);
							else {
								balik = new ODokladBalik();
								dokladBaliky_.add(balik);
							}
						}
						balik.ciselnaRadaID = baliku.id;
						balik.cislo = params.get(i * 2);
						if (ssccs != null && i < ssccs.size())
							balik.SSCC = ssccs.get(i);

						if (packNoSumary.length() > 0)
							packNoSumary.append(',');
						packNoSumary.append(params.get(i * 2 + 1));
					}

					// xmlInfo is cleared and rebuilt with only the COD value (when it is editable
					// and present), the joined parcel IDs and the labels. codXml is read before
					// the clear so that it survives.
					final String codXml = (baliku.canEditCOD() ? GM.getXmlValue(doklad.xmlInfo, "COD") : "");
					doklad.xmlInfo.setLength(0);
					if (baliku.canEditCOD() && !TextUtils.isEmpty(codXml))
						GM.setXmlValue(doklad.xmlInfo, "ZASILK", "COD", codXml);
					GM.setXmlValue(doklad.xmlInfo, "ZASILK", "parcelID", packNoSumary.toString());
					GM.setXmlValue(doklad.xmlInfo, "ZASILK", "ZASlabels", resXML);

					resultOK = true;
					return;

				}


				// SK Post
				case 19: {
					// get route from the server

					if (SKPOST.pouzivaRouteTable(baliku)) {
						// Only series that use the route table get a lookup. Other series of this
						// type go on to local numbering without a route.
						final ArrayList<String[]>	rows		= new ArrayList<>();
						final HashMap<String, Integer>	rowsLayout	= new HashMap<>();
						String[]					rowData		= null;
						List<String>				list		= new ArrayList<>();
						List<String>				range		= new ArrayList<>();

						rowsLayout.put("name", 0);
						rowsLayout.put("hss", 1);
						rowsLayout.put("oss", 2);
						rowsLayout.put("ou", 3);
						rowsLayout.put("postzip", 4);
						rowsLayout.put("rangezip", 5);

						// The PR service selects the merged zip ranges instead of the assigned
						// ones, and also changes the route code format and adds the route name
						// below.
						final boolean			mergoj	= SKPOST.getService(baliku, "PR");

						// -- get the route with the nearest postzip <= 'customer.zip'
						sql = String.format("WITH TMP AS (select * from dbo.S5JET_Mobile_SKPOST_Routes WHERE PostZip <= '%s') " +
										"SELECT TOP 1 name, hss, oss, ou, postzip, %s AS rangezip FROM TMP ORDER BY PostZip DESC",
								sqlText(dodAddr.psc), (mergoj ? "MergedZip" : "AssignedZip"));
						// The first query returns the route with the highest PostZip that is not
						// above the recipient's zip, compared as strings on the server.
						cmd.set(33, "SqlTable|".concat(sql));
						if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
							synchronized (strLastErr) {
								strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
							}
							publishProgress(-2);
							return;
						}
						cmd.getTable(rows, rowsLayout);

						// -- VALIDATE ROWS
						// (1) the route matches if its postzip equals the customer's zip, or the zip lies in one of its zip ranges
						if (rows.size() > 0) {
							final String[] firstRow = rows.get(0);

							// Step 1 accepts the row if its PostZip equals the zip, or if the zip
							// falls in one of its comma-separated ranges. For example,
							// 80100-80199,80500 matches 80150 through the first range and 80500
							// through the single value. The comparison uses String.compareTo, so
							// zips only compare numerically when they have the same length.
							if (dodAddr.psc.equalsIgnoreCase(firstRow[rowsLayout.get("postzip")])) {
								rowData = firstRow;
							} else { // else: iterate, until zipRange <= SZip <= zipRange2!!
								list.clear();
								GM.splitToList(",", firstRow[rowsLayout.get("rangezip")], list);
								for(int i = 0; i < list.size() && rowData == null; i++) {
									range.clear();
									GM.splitToList("-", list.get(i), range);
									if ((range.size() == 1 && dodAddr.psc.equalsIgnoreCase(range.get(0))) ||
											(range.size() == 2 && (dodAddr.psc.compareTo(range.get(0))>=0) && (dodAddr.psc.compareTo(range.get(1))<=0))) {
										rowData = firstRow;
									}
								}
							}

							// (2) no match yet - search the routes of the same hss/oss/ou whose zip ranges contain the customer's zip
							if (rowData == null) {
								// Step 2 searches the routes in the same hss, oss and ou whose
								// range list is more than their own PostZip, and takes the first
								// one whose ranges contain the zip. Empty hss, oss or ou values
								// are left out of the filter.
								sql = String.format("SELECT name, hss, oss, ou, postzip, %s AS rangezip FROM dbo.S5JET_Mobile_SKPOST_Routes WHERE %s",
										(mergoj ? "MergedZip" : "AssignedZip"),
										(mergoj ? "MergedZip <> concat(PostZip, '-', PostZip)" : "PostZip <> AssignedZip")
								);
								if (!TextUtils.isEmpty(firstRow[rowsLayout.get("hss")])) sql += String.format(" AND hss = '%s'", sqlText(firstRow[rowsLayout.get("hss")]));
								if (!TextUtils.isEmpty(firstRow[rowsLayout.get("oss")])) sql += String.format(" AND OSS = '%s'", sqlText(firstRow[rowsLayout.get("oss")]));
								if (!TextUtils.isEmpty(firstRow[rowsLayout.get("ou")]))  sql += String.format(" AND OU = '%s'", sqlText(firstRow[rowsLayout.get("ou")]));
								cmd.set(33, "SqlTable|".concat(sql));
								if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
									synchronized (strLastErr) {
										strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
									}
									publishProgress(-2);
									return;
								}
								cmd.getTable(rows, rowsLayout);

								// -- now, iterate over all the records and take the first one whose zip ranges contain the customer's zip
								for(int i = 0; i < rows.size() && rowData == null; i++) {
									String[] ROW = rows.get(i);
									list.clear();
									GM.splitToList(",", ROW[rowsLayout.get("rangezip")], list);
									for(int j = 0; j < list.size() && rowData == null; j++) { // there are 1-n zip ranges delimited by a comma
										range.clear();
										GM.splitToList("-", list.get(j), range);
										if ((range.size() == 1 && dodAddr.psc.equalsIgnoreCase(range.get(0))) ||
											(range.size() == 2 && (dodAddr.psc.compareTo(range.get(0))>=0) && (dodAddr.psc.compareTo(range.get(1))<=0))) {
											rowData = ROW;
										}
									}
								}
							}
						}

						// -- report error if still no row
						if (rowData == null) {
							// With no matching row the job stops with a zip error. Otherwise the
							// route code is hss, -OSS or -OU, two spaces and the oss or ou value,
							// for example 8-OSS  12 when hss is 8 and oss is 12.
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n%s: %s",
										this.context.getString(R.string.errRouteData),
										this.context.getString(R.string.labelZip), dodAddr.psc);
							}
							publishProgress(-2);
							return;
						}

						// -- append route code to XML
						GM.setXmlValue(doklad.xmlInfo, "SKPOST", "RouteCode",
								String.format("%s-%s  %s", rowData[rowsLayout.get("hss")], (mergoj ? "OSS" : "OU"), rowData[rowsLayout.get(mergoj ? "oss" : "ou")]));

						// -- append postofficeName to XML
						if (mergoj)
							GM.setXmlValue(doklad.xmlInfo, "SKPOST", "RouteName", rowData[rowsLayout.get("name")]);
					}
					break;
				}

				// FOFR
				case 21: {
					final FOFRConfig		config		= FOFR.getConfig(baliku);
					final SingleAddress		odAddrFofr	= doklad.getFromAddr(odes, false);
					// Recipients outside CZ and SK use the sender's zip as the destination zip for
					// both service calls, and later get the fixed destination depot CB.
					final boolean			foreign		= !dodAddr.kodStatu.ISO2.equalsIgnoreCase("CZ") && !dodAddr.kodStatu.ISO2.equalsIgnoreCase("SK");
					final String			pscPrij		= foreign ? odAddrFofr.psc : dodAddr.psc;
					final List<NameValuePair>	params	= new ArrayList<>();
					final ArrayList<String>	codes		= new ArrayList<>();

					params.add(new BasicNameValuePair("pscodes", odAddrFofr.psc));
					params.add(new BasicNameValuePair("pscprij", pscPrij));
					params.add(new BasicNameValuePair("centre_origin", config.DepoZakladaci));

					// -- get the depot codes

					final DefaultHttpClient client = new CustomSSLSocketFactory().createHttpClient();
					final HttpGet get = new HttpGet("https://objednavky.fofrcz.cz/kody-a-vzdalenost.php?" + URLEncodedUtils.format(params, "utf-8"));
					final String response = getHttpResponse(client, get);

					// The first reply is split on '^' into the pickup depot code, the delivery
					// depot code and the distance. SK recipients use a fourth code as the delivery
					// depot when there is one.
					GM.splitToList("^", response, codes);
					if (codes.size() < 3) {
						synchronized (strLastErr) {
							strLastErr = String.format("Návratová hodnota FOFR neobsahuje očekávané údaje - kód podací, kód dodací, vzdálenost\nURL: %s\nResponse: %s",
									get.getURI().toURL().toString(), response);
						}
						publishProgress(-2);
						return;
					}
					GM.setXmlValue(doklad.xmlInfo, "FOFR", "DepoPodaci", codes.get(0));
					GM.setXmlValue(doklad.xmlInfo, "FOFR", "DepoDodaci",
							dodAddr.kodStatu.ISO2.equalsIgnoreCase("SK") && codes.size() > 3 ? codes.get(3) : (foreign ? "CB" : codes.get(1)));

					// -- get the service module from the price calculation

					params.clear();
					params.add(new BasicNameValuePair("company_center", config.DepoZakladaci));
					params.add(new BasicNameValuePair("firm_id", config.CustID));
					params.add(new BasicNameValuePair("psc_od", odAddrFofr.psc));
					params.add(new BasicNameValuePair("psc_do", pscPrij));

					final StringBuilder goods = new StringBuilder();
					// The goods string is built with ',' as the decimal separator. The finally
					// block restores the previous separator, so the app-wide setting is not left
					// changed even if formatting throws.
					final char decSep = GM.getDecimalSeparator();
					try {
						GM.setDecimalSeparator(',');
						// Fixed-width fields padded with '@' by GM.RStr: count 5, weight 7, volume
						// 7, package type 8, then length, height and width 6 each, then T and 11
						// padding characters. Every value comes from doklad.xmlInfo except the
						// count and the total weight.
						goods.append(GM.RStr(5, String.format("%d", cntPacks), '@'))
								.append(GM.RStr(7, GM.formatQty(doklad.hmotnostBalikuCelkem, 0, 2), '@'))
								.append(GM.RStr(7, GM.formatQty(GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "Objem")), 0, 2), '@'))
								.append(GM.RStr(8, GM.getXmlValue(doklad.xmlInfo, "TypObalu"), '@'))
								.append(GM.RStr(6, GM.formatQty(GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "Delka")), 0, 2), '@'))
								.append(GM.RStr(6, GM.formatQty(GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "Vyska")), 0, 2), '@'))
								.append(GM.RStr(6, GM.formatQty(GM.parseQty(GM.getXmlValue(doklad.xmlInfo, "Sirka")), 0, 2), '@'))
								.append("T")
								.append(GM.RStr(11, "", '@'));
					} finally {
						GM.setDecimalSeparator(decSep);
					}
					params.add(new BasicNameValuePair("goods", goods.toString()));
					params.add(new BasicNameValuePair("dobirka", GM.formatQty(cod, 0)));
					params.add(new BasicNameValuePair("modul", config.SluzbaModul));

					final String priceResponse = getHttpResponse(client,
							new HttpGet("https://objednavky.fofrcz.cz/procedure/spocitej-fofr-cenu-xml.php?" + URLEncodedUtils.format(params, "utf-8")));
					// Only the SELECTED_MODUL value from the price reply is kept, as the service
					// module for the document.
					GM.setXmlValue(doklad.xmlInfo, "FOFR", "SluzbaModul", GM.getXmlValue(priceResponse, "SELECTED_MODUL"));

					// -- goods name: document number and configured goods name, max. 25 chars

					String nazev = !TextUtils.isEmpty(doklad.prijatyDoklad) ? doklad.prijatyDoklad : doklad.cisloDokladu;
					// Example: received document OBJ123 and configured name Parts give
					// OBJ123-Parts. Without a configured name only the number is used. The result
					// is cut to its first 25 characters.
					if (!TextUtils.isEmpty(config.NazevZbozi)) {
						if (!TextUtils.isEmpty(nazev))
							nazev = nazev + "-";
						nazev = nazev + config.NazevZbozi;
					}
					GM.setXmlValue(doklad.xmlInfo, "FOFR", "NazevZbozi", nazev.length() > 25 ? nazev.substring(0, 25) : nazev);
					break;
				}

				// PPL
				case 0: {
					// Sprint packs look up a zip-range route the same way as type 20, from the
					// PPLS table. Other series send a route request XML and store the four
					// returned values.
					if (sprintPack) {
						sql = String.format("SELECT depo, region, sortcode FROM S5JET_Mobile_%s_Route WHERE ZipFrom <='%s' AND ZipTo>='%s'",
								"PPLS",
								sqlText(dodAddr.psc), sqlText(dodAddr.psc));
						cmd.set(33, "SqlTable|".concat(sql));
						if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
							synchronized (strLastErr) {
								strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
							}
							publishProgress(-2);
							return;
						}
						cmd.getTableRow(record);
						if (record.size() > 0) {
							final String route = String.format("%s-%s-%s", record.get("depo"), record.get("region"), record.get("sortcode"));
							GM.setXmlValue(doklad.xmlInfo, "PPL", "Route", route);
						} else {
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n%s: %s\n%s: %s",
										this.context.getString(R.string.errRouteData),
										this.context.getString(R.string.labelStateCode), dodAddr.kodStatu.ISO2,
										this.context.getString(R.string.labelZip), dodAddr.psc);
							}
							publishProgress(-2);
							return;
						}
					} else {
						// get the ProdType field
						int prodType = PPL.getType(baliku);

						// build the RouteRequest XML
						PPLConfig pplcfg = PPL.getConfig(baliku);
						// The request carries the account values from the series configuration,
						// service flags and the recipient address, serialized as UTF-8 XML text.
						StringWriter strWriter = new StringWriter();
						XmlSerializer xmlWriter = Xml.newSerializer();

						xmlWriter.setOutput(strWriter);
						xmlWriter.startDocument("UTF-8", null);
						xmlWriter.startTag("", "PPL");
						GM.addXmlElement(xmlWriter, "User", pplcfg.User);
						GM.addXmlElement(xmlWriter, "CustID", pplcfg.CustID);
						GM.addXmlElement(xmlWriter, "Pwd", pplcfg.PWD);
						GM.addXmlElement(xmlWriter, "SrvSD", "0");
						GM.addXmlElement(xmlWriter, "SrvED", PPL.hasService(baliku, "ED") ? "1" : "0");
						// SrvMD is 1 only for product types 7 and 8. SrvSD is always sent as 0.
						GM.addXmlElement(xmlWriter, "SrvMD", (prodType == 7 || prodType == 8) ? "1" : "0");
						GM.addXmlElement(xmlWriter, "Street", dodAddr.ulice);
						GM.addXmlElement(xmlWriter, "City", dodAddr.misto);
						GM.addXmlElement(xmlWriter, "Zip", dodAddr.psc);
						GM.addXmlElement(xmlWriter, "Country", dodAddr.kodStatu.ISO2);
						GM.addXmlElement(xmlWriter, "ProdType", String.format("%d", prodType));
						xmlWriter.endTag(xmlWriter.getNamespace(), xmlWriter.getName());
						xmlWriter.endDocument();
						xmlWriter.flush();

						// send the RouteRequest to the server
						cmd.set(33, "PPLRoute|".concat(strWriter.toString()));
						if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
							synchronized (strLastErr) {
								strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
							}
							publishProgress(-2);
							return;
						}

						// get the response
						String resXML = new String(cmd.data, 0, cmd.dataLen, "UTF-16LE");
						ArrayList<String> params = new ArrayList<>();

						GM.splitToList("|", new String(cmd.data, 0, cmd.dataLen, "UTF-16LE"), params);
						// The reply needs at least four '|' fields: depot, outbound route,
						// outbound route for SD, and highlight, stored in that order.
						if (params.size() < 4) {
							synchronized (strLastErr) {
								strLastErr = String.format("Internal error: bad PPL route response (%s)", resXML);
							}
							publishProgress(-2);
							return;
						}

						// and fill the XML
						GM.setXmlValue(doklad.xmlInfo, "PPL", "DepoCode", params.get(0));
						GM.setXmlValue(doklad.xmlInfo, "PPL", "RouteOut", params.get(1));
						GM.setXmlValue(doklad.xmlInfo, "PPL", "RouteOutSD", params.get(2));
						GM.setXmlValue(doklad.xmlInfo, "PPL", "RouteHightlight", params.get(3));
					}
					break;
				}

				// UPS
				case 2: {
					// The version row is joined to every route row with ON (1=1), so each result
					// row carries the file version and date. No matching row leaves xmlInfo
					// unchanged and is not treated as an error.
					sql = String.format("SELECT URC.routecode, VER.fileversion, VER.filecreated FROM S5JET_UPS_URC URC " +
									"LEFT JOIN S5JET_UPS_URCVER AS VER ON (1=1) " +
									"WHERE URC.CountryCode='%s' AND URC.PostalFrom<='%s' AND URC.PostalTo>='%s'",
							sqlText(dodAddr.kodStatu.ISO2),
							sqlText(dodAddr.psc), sqlText(dodAddr.psc));
					cmd.set(33, "SqlTable|".concat(sql));
					if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}
					cmd.getTableRow(record);
					if (record.size() > 0) {
						String  fileVer  = record.get("fileversion");
						String  fileDate = record.get("filecreated");
						// URC is removed from the version. For example URC12 with date D gives 12
						// D, and an empty remainder stores an empty version.
						fileVer = fileVer.replace("URC", "");
						fileVer = !TextUtils.isEmpty(fileVer)
								? String.format("%s %s", fileVer, fileDate)
								: "";
						GM.setXmlValue(doklad.xmlInfo, "UPS", "URC", record.get("routecode"));
						GM.setXmlValue(doklad.xmlInfo, "UPS", "URCVer", fileVer);
					}
					break;
				}

				//GP
				case 4:
				//GeisCargo
				case 16: {
					// get the depot and route
					sql = String.format("SELECT depocode, routecode FROM %s_Route WHERE CountryCode='%s' AND PostalFrom<='%s' AND PostalTo>='%s'",
							baliku.typ == 4 ? "S5JET_Mobile_GP" : "S5JET_Mobile_GeisCargo",
							sqlText(dodAddr.kodStatu.ISO2),
							sqlText(dodAddr.psc), sqlText(dodAddr.psc));
					// Types 4 and 16 share this lookup and differ only in the table name. Both
					// store their results under the same GP Depo and Trasa keys.
					cmd.set(33, "SqlTable|".concat(sql));
					if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}
					cmd.getTableRow(record);
					if (record.size() > 0) {
						GM.setXmlValue(doklad.xmlInfo, "GP", "Depo", record.get("depocode"));
						GM.setXmlValue(doklad.xmlInfo, "GP", "Trasa", record.get("routecode"));
					} else {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n%s: %s\n%s: %s",
									this.context.getString(R.string.errRouteData),
									this.context.getString(R.string.labelStateCode), dodAddr.kodStatu.ISO2,
									this.context.getString(R.string.labelZip), dodAddr.psc);
						}
						publishProgress(-2);
						return;
					}
					break;
				}

				//DPD
				case 3: {
					String sql1 = "SqlTable|";
					final HashMap<String, Integer>	rowsLayout	= new HashMap<>();
					final ArrayList<String[]>	rows		= new ArrayList<>();

					// get the ServiceID
					String serviceID = baliku.GetDPDServiceID(0);
					// Service IDs 337 and 341 use the address from getDodAddr(true) for the lookup
					// instead of the normal delivery address.
					SingleAddress customerAddress = (serviceID.equals("337") || serviceID.equals("341") ?
							doklad.getDodAddr(true) : dodAddr);

					rowsLayout.put("ddepot", 0);
					rowsLayout.put("dsort", 1);
					rowsLayout.put("osort", 2);
					rowsLayout.put("fileversion", 3);
					rowsLayout.put("servicecodes", 4);
					rowsLayout.put("groupingpriority", 5);
					rowsLayout.put("routingplaces", 6);

					// get all rows with matched zip code range/postzip number
					sql = String.format("SELECT ddepot, dsort, osort, fileversion, servicecodes, groupingpriority, routingplaces" +
									" FROM S5JET_Mobile_DPD_Routes WHERE DestinationCountry='%s'" +
									" AND ((BeginPostCode<='%s' AND EndPostCode>='%s') OR BeginPostCode='%s')" +
									" ORDER BY RoutingPlaces, ServiceCodes",
							sqlText(customerAddress.kodStatu.ISO2),
							sqlText(customerAddress.psc),
							sqlText(customerAddress.psc),
							sqlText(customerAddress.psc));
					// Rows match on country and either a zip range containing the zip or a
					// BeginPostCode equal to it, sorted by RoutingPlaces and then ServiceCodes.
					cmd.set(33, sql1 += sql);
					if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = this.context.getString(R.string.errComm) + cmd.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					cmd.getTable(rows, rowsLayout);
					if (rows.size() == 0) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n%s: %s\n%s: %s",
									this.context.getString(R.string.errRouteData),
									this.context.getString(R.string.labelStateCode), customerAddress.kodStatu.ISO2,
									this.context.getString(R.string.labelZip), customerAddress.psc);
						}
						publishProgress(-2);
						return;
					} else {
						// (1) iterate through all rows, until service is the same and return (2) if no such row, return first with empty service
						String[] suitedRow = null;
						for (String[] row : rows) {
							String sc = row[rowsLayout.get("servicecodes")];
							if (TextUtils.isEmpty(sc)) { // serviceCode is empty!
								if (suitedRow == null)
									suitedRow = row; // record found, but do not END yet!!!
							} else { // service code not empty -> check if it matches
								if (DPD.checkService(serviceID, sc)) { // suited row found - can be only from those with non-empty service code, END!
									suitedRow = row;
									break;
								}
							}
						}
						if (suitedRow != null) {
							GM.setXmlValue(doklad.xmlInfo, "DPD", "Country", customerAddress.kodStatu.ISO2);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "PostCode", customerAddress.psc);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "Depo", suitedRow[rowsLayout.get("ddepot")]);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "DSort", suitedRow[rowsLayout.get("dsort")]);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "OSort", suitedRow[rowsLayout.get("osort")]);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "GrpPrior", suitedRow[rowsLayout.get("groupingpriority")]);
							// limit length of routePlaces
							if (!TextUtils.isEmpty(suitedRow[rowsLayout.get("routingplaces")]) && suitedRow[rowsLayout.get("routingplaces")].length() <= 5)
								GM.setXmlValue(doklad.xmlInfo, "DPD", "SSort", suitedRow[rowsLayout.get("routingplaces")]);
							GM.setXmlValue(doklad.xmlInfo, "DPD", "FileVer", suitedRow[rowsLayout.get("fileversion")]);
						} else {
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n%s: %s\n%s: %s",
										this.context.getString(R.string.errRouteData),
										this.context.getString(R.string.labelStateCode), customerAddress.kodStatu.ISO2,
										this.context.getString(R.string.labelZip), customerAddress.psc);
							}
							publishProgress(-2);
							return;
						}
					}
					break;
				}

				//KURYR123
				case 24: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// get parcel datas (SSCC + pack number)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("KURYR123|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// The reply is <shipment number>|<label data>. The shipment number becomes
					// ShipNo and also the number of every package.
					final String packInfo = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					int p = packInfo.indexOf('|');
					if (p <= 0) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s: %s",
									context.getString(R.string.errINTIMEPackQty), packInfo);
						}
						publishProgress(-2);
						return;
					}
					final String packNoList = packInfo.substring(0, p);
					final String REJRdata = packInfo.substring(p + 1);
					GM.setXmlValue(doklad.xmlInfo, "Kuryr123", "Kuryr123labels", REJRdata);
					GM.setXmlValue(doklad.xmlInfo, "Kuryr123", "ShipNo", packNoList);
					for (int i = 0; i < cntPacks; i++) {
						ODokladBalik balik = null;
						for (ODokladBalik b : dokladBaliky_) {
							if (!GM.isGuidValid(b.ciselnaRadaID)) {
								balik = b;
								break;
							}
						}
						if (balik == null) {
							balik = new ODokladBalik();
							dokladBaliky_.add(balik);
						}
						balik.ciselnaRadaID = baliku.id;
						balik.cislo = packNoList;
						if (ssccs != null && i < ssccs.size())
							balik.SSCC = ssccs.get(i);
					}

					// -- seems to be OK ...

					resultOK = true;
					return;
				}
				//JAPO
				case 25: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// get parcel datas (SSCC + pack number)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("JAPO|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// -- fill the baliks data
					String resXML = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					ArrayList<String> params = new ArrayList<>();
					// The reply must have exactly two '|' fields: the shipment key and the label
					// URL.
					GM.splitToList("|", resXML, params);
					if (params.size() != 2) {
						synchronized (strLastErr) {
							strLastErr = String.format("Návratová hodnota JAPO neobsahuje očekávané údaje - klíč zásilky a URL štítku (%s)", resXML);
						}
						publishProgress(-2);
						return;
					}

					// -- get PackNo list and fill the balik rec.
					final String packNoList = params.get(0);
					for (int i = 0; i < cntPacks; i++) {
						ODokladBalik balik = null;
						for (ODokladBalik b : dokladBaliky_) {
							if (!GM.isGuidValid(b.ciselnaRadaID)) {
								balik = b;
								break;
							}
						}
						if (balik == null) {
							if (dokladBaliky_.size() > 0)
								balik = dokladBaliky_.get(0);
							else {
								balik = new ODokladBalik();
								dokladBaliky_.add(balik);
							}
						}
						balik.ciselnaRadaID = baliku.id;
						balik.cislo = packNoList;
						if (ssccs != null && i < ssccs.size())
							balik.SSCC = ssccs.get(i);
					}

					GM.setXmlValue(doklad.xmlInfo, "JAPO", "JAPOlabelURL", params.get(1));

					// -- seems to be OK ...

					resultOK = true;
					return;
				}

				//Raben
				case 23: {

					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// -- get parcel datas (SSCC + pack number)
					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("RABEN|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}
					// response: pairs of tmpID|packNo, then ShipNo|RouteCode|Depo
					String res = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					// The reply holds cntPacks pairs of tmpID and package number, followed by the
					// shipment number, route code and depot.
					final String[] params = res.split("\\|");

					if (params == null || params.length < 2) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s: %s", context.getString(R.string.errINTIMEPackQty), res);
						}
						publishProgress(-2);
						return;
					}

					// The expected field count is 2*cntPacks + 3. For example, 2 packages give 7
					// fields, with the shipment number at index 4 and the depot at index 6.
					final int shipIdx = cntPacks * 2;
					if (shipIdx + 3 != params.length) { // validate received count
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n\n(%d / %s: %d)\n\n%s",
									context.getString(R.string.errINTIMEPackQty), params.length - 2, context.getString(R.string.labelExpQty), cntPacks, res);
						}
						publishProgress(-2);
						return;
					}

					int[] cntSSCC = { 0 };
					// Every package in the list, not just cntPacks of them, must find its tmpID in
					// the pairs, compared ignoring case. SSCCs are handed out in the order the
					// packages are matched.
					for (ODokladBalik balik : dokladBaliky_) {
						boolean found = false;
						for (int i = 0; i < cntPacks; i++) { // search the response for the balik's TMPID
							if (balik.tmpID.equalsIgnoreCase(params[i * 2])) {
								balik.ciselnaRadaID = baliku.id;
								balik.cislo = params[i * 2 + 1];
								if (ssccs != null && cntSSCC[0] < ssccs.size())
									balik.SSCC = ssccs.get(cntSSCC[0]++);
								found = true;
								break;
							}
						}
						if (!found) { // balik was not found in the response - report error and stop
							synchronized (strLastErr) {
								strLastErr = String.format("Na serveru nebylo vygenerované číslo pro balení '%s'", balik.cislo);
							}
							publishProgress(-2);
							return;
						}
					}

					// save ShipNo, Route, depo
					Raben.SetShipNo(doklad, params[shipIdx]);
					Raben.SetRouteCode(doklad, params[shipIdx + 1]);
					Raben.SetDepo(doklad, params[shipIdx + 2]);

					resultOK = true;
					return;
				}

				// Sending SPS
				case 22: {

					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					// -- generate SSCC (if to be done)

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// -- SEND PACK DATA AND WAIT FOR SERVER RESPONSE (and fill balicky.cisloBaliku)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("SPS|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// -- get list of package numbers (PackNo list is separated by ';')
					String res = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					ArrayList<String> params = new ArrayList<>();

					// Field 0 is a ';'-separated list with one number per package, which must
					// match cntPacks exactly. The remaining fields are joined again with '|' as
					// label data.
					GM.splitToList("|", new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE"), params);
					if (params.size() < 2) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s: %s", context.getString(R.string.errINTIMEPackQty), res);
						}
						publishProgress(-2);
						return;
					}

					ArrayList<String> params2 = new ArrayList<>();
					GM.splitToList(";", params.get(0), params2);
					if (cntPacks != params2.size()) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n\n(%d / %s: %d)",
									context.getString(R.string.errINTIMEPackQty), params2.size(), context.getString(R.string.labelExpQty), cntPacks);
						}
						publishProgress(-2);
						return;
					}

					for (int i = 0; i < cntPacks; i++) {
						ODokladBalik balik = null;

						for (ODokladBalik b : dokladBaliky_) {
							if (!GM.isGuidValid(b.ciselnaRadaID)) {
								balik = b;
								break;
							}
						}
						if (balik == null) {
							balik = new ODokladBalik();
							dokladBaliky_.add(balik);
						}
						balik.ciselnaRadaID = baliku.id;
						balik.cislo = params2.get(i);
						if (ssccs != null && i < ssccs.size())
							balik.SSCC = ssccs.get(i);
					}
					if (params.size() > 1) {
						StringBuilder labels = new StringBuilder();

						for (int i = 1; i < params.size(); i++) {
							if (i > 1) labels.append("|");
							labels.append(params.get(i));
						}
						GM.setXmlValue(doklad.xmlInfo, "SPS", "SPSlabels", labels.toString());
					}
					// -- seems to be OK ...

					resultOK = true;
					return;
				}

				// DHLFreightSK
				case 14: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					// -- generate SSCC (if to be done)

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// -- SEND PACK DATA AND WAIT FOR SERVER RESPONSE (and fill balicky.cisloBaliku)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("DHLFreightSK|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// -- get list of package numbers (PackNo list is separated by ';')
					String res = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					ArrayList<String> params = new ArrayList<>();

					// Field 0 is the shipment number, field 1 the ';'-separated package list, and
					// fields 2 onwards the labels, joined again with '|'.
					GM.splitToList("|", new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE"), params);
					if (params.size() > 0)
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightSK", "ShipNo", params.get(0));
					if (params.size() > 2) {
						StringBuilder labels = new StringBuilder();
						for (int i = 2; i < params.size(); i++) {
							if (i > 2) labels.append("|");
							labels.append(params.get(i));
						}
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightSK", "DHLFreightLabels", labels.toString());
					}
					if (params.size() > 1) {
						ArrayList<String> params2 = new ArrayList<>();
						GM.splitToList(";", params.get(1), params2);
						if (cntPacks != params2.size()) {
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n\n(%d / %s: %d)",
										context.getString(R.string.errINTIMEPackQty), params2.size(), context.getString(R.string.labelExpQty), cntPacks);
							}
							publishProgress(-2);
							return;
						}

						for (int i = 0; i < cntPacks; i++) {
							ODokladBalik balik = null;

							for (ODokladBalik b : dokladBaliky_) {
								if (!GM.isGuidValid(b.ciselnaRadaID)) {
									balik = b;
									break;
								}
							}
							if (balik == null) {
								balik = new ODokladBalik();
								dokladBaliky_.add(balik);
							}
							balik.ciselnaRadaID = baliku.id;
							balik.cislo = params2.get(i);
							if (ssccs != null && i < ssccs.size())
								balik.SSCC = ssccs.get(i);
						}
					}

					// -- seems to be OK ...

					resultOK = true;
					return;
				}

				// GLS
				case 1: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					// -- generate SSCC (if to be done)

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// -- SEND PACK DATA AND WAIT FOR SERVER RESPONSE (and fill balicky.cisloBaliku)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("GLS|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// -- get list of package numbers (PackNo list is separated by '|')
					final String packInfo = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					// The reply is depot|Ridic|number1|number2|..., so n packages need n+2 fields,
					// and package i gets field i+2.
					final String[] params = packInfo.split("\\|");

					if (params == null || params.length < 2) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s: %s",
									this.context.getString(R.string.errINTIMEPackQty), packInfo);
						}
						publishProgress(-2);
						return;
					}

					if (params.length - 2 != cntPacks) {
						synchronized (strLastErr) {
							strLastErr = String.format("%s\n\n(%d / %s: %d)\n\n%s",
									this.context.getString(R.string.errINTIMEPackQty), params.length - 2,
									this.context.getString(R.string.labelExpQty), cntPacks, packInfo);
						}
						publishProgress(-2);
						return;
					}

					for (int i = 0; i < cntPacks; i++) {
						ODokladBalik balik = null;

						for (ODokladBalik b : dokladBaliky_) {
							if (!GM.isGuidValid(b.ciselnaRadaID)) {
								balik = b;
								break;
							}
						}
						if (balik == null) {
							balik = new ODokladBalik();
							dokladBaliky_.add(balik);
						}
						balik.ciselnaRadaID = baliku.id;
						balik.cislo = params[i + 2];
						if (ssccs != null && i < ssccs.size())
							balik.SSCC = ssccs.get(i);
					}
					GM.setXmlValue(doklad.xmlInfo, "GLS", "Depo", params[0]);
					GM.setXmlValue(doklad.xmlInfo, "GLS", "Ridic", params[1]);

					resultOK = true;
					return;
				}

				// DHLFreightCZFreApi
				case 27: {
					final String			xml		= getShipmentXML(baliku, doklad, odAddr, dodAddr, dokladBaliky_, cntPacks);
					ArrayList<String> ssccs = null;

					if (TextUtils.isEmpty(xml) || isCancelled() || !connect() || isCancelled())
						return;

					// -- generate SSCC (if to be done)

					if (baliku.generovatSSCC) {
						ssccs = generateSSCC(cntPacks, null);
						if (ssccs == null)
							return;
					}

					// -- SEND DOKLAD DATA AND WAIT FOR SERVER RESPONSE (and fill dokladBalik)

					dlgProg.setCancelable(false, R.string.msgImportRunning);
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.msgSendData);
					}
					publishProgress(7);

					final CommCommand cmdShip = new CommCommand(33, String.format("DHLFreightCZFreApi|%s", xml));
					if (!sendCommand(cmdShip) || !receiveCommand(cmdShip) || cmdShip.cmd != 10) {
						synchronized (strLastErr) {
							strLastErr = context.getString(R.string.errComm) + cmdShip.getErrorMessage();
						}
						publishProgress(-2);
						return;
					}

					// -- get list of package numbers (PackNo list is separated by ';')
					final String packInfo = new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE");
					final ArrayList<String> params = new ArrayList<>();

					// Fields are: 0 the data record, 1 the shipment number, 2 the ';'-separated
					// package list, and 3 onwards the labels.
					GM.splitToList("|", new String(cmdShip.data, 0, cmdShip.dataLen, "UTF-16LE"), params);
					if (params.size() > 0) {
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightCZFreApi", "DatovaVeta", params.get(0));
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightCZFreApi", "ShipNo", params.get(1));
					}
					if (params.size() > 3) {
						StringBuilder labels = new StringBuilder();
						for (int i = 3; i < params.size(); i++) {
							if (i > 3) labels.append("|");
							labels.append(params.get(i));
						}
						GM.setXmlValue(doklad.xmlInfo, "DHLFreightCZFreApi", "DHLFreightLabels", labels.toString());
					}
					if (params.size() > 2) {
						final ArrayList<String> params2 = new ArrayList<>();
						GM.splitToList(";", params.get(2), params2);
						if (cntPacks != params2.size()) {
							synchronized (strLastErr) {
								strLastErr = String.format("%s\n\n(%d / %s: %d)",
										context.getString(R.string.errINTIMEPackQty), params2.size(), context.getString(R.string.labelExpQty), cntPacks);
							}
							publishProgress(-2);
							return;
						}

						for (int i = 0; i < cntPacks; i++) {
							ODokladBalik balik = null;

							for (ODokladBalik b : dokladBaliky_) {
								if (!GM.isGuidValid(b.ciselnaRadaID)) {
									balik = b;
									break;
								}
							}
							if (balik == null) {
								balik = new ODokladBalik();
								dokladBaliky_.add(balik);
							}
							balik.ciselnaRadaID = baliku.id;
							balik.cislo = params2.get(i);
							if (ssccs != null && i < ssccs.size())
								balik.SSCC = ssccs.get(i);
						}
					}

					// -- seems to be OK ...

					resultOK = true;
					return;
				}
			}
		}

		// -- lock the number range, create the pack numbers and store the new counter; the range is unlocked again in any case

		try {
			// The series row is claimed only while LockBy is empty, and the SSCC series row is
			// claimed in the same batch when SSCCs are needed. The row count is not checked here.
			// The read below confirms that LockBy now holds this device's code.
			sql = String.format("UPDATE S5JET_Mobile_CiselnaRada%s SET LockBy = '%s' WHERE (LockBy IS NULL OR LockBy = '') AND ID = '%s'",
					baliku == null ? "SSCC" : "Baliku",
					setup.hhcCode,
					baliku == null ? CoApp.SSCCradaID : baliku.id);
			if (baliku != null && baliku.generovatSSCC)
				sql += String.format(";\nUPDATE S5JET_Mobile_CiselnaRadaSSCC SET LockBy = '%s' WHERE (LockBy IS NULL OR LockBy = '') AND ID = '%s'",
						setup.hhcCode, CoApp.SSCCradaID);
			cmd.set(33, "SqlExecute|".concat(sql));
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);
				return;
			}

			// -- read the range

			if (baliku == null)
				sql = String.format("SELECT Cislo, CisloOd, CisloDo, Prefix, LockBy FROM S5JET_Mobile_CiselnaRadaSSCC WHERE ID = '%s'",
						CoApp.SSCCradaID);
			else
				sql = String.format("SELECT Cislo, CisloOd, CisloDo, PocetMist, Prefix, %sDobirka, LockBy FROM S5JET_Mobile_CiselnaRadaBaliku WHERE ID = '%s'",
						sprintPack ? "Cislo2, CisloOd2, CisloDo2, PocetMist2, Prefix2," : "",
						baliku.id);
			// For sprint packs the second counter columns (Cislo2, CisloOd2, CisloDo2, PocetMist2,
			// Prefix2) are read together with the first.
			cmd.set(33, "SqlTable|".concat(sql));
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);
				return;
			}

			cmd.getTableRow(record);
			// No row means the series ID is unknown on the server. The finally block still sends
			// the unlock.
			if (record.size() == 0) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s\n(%s)",
							this.context.getString(R.string.errNumRangeInvalid),
							baliku == null ? "SSCC" : baliku.kod);
				}
				publishProgress(-2);
				return;
			}
			// Another device holds the lock, so the job stops. The finally unlock only clears
			// locks owned by this device, so that lock stays.
			if (!setup.hhcCode.equalsIgnoreCase(record.get("lockby"))) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s\n(%s)",
							this.context.getString(R.string.errNumRangeLocked), record.get("lockby"));
				}
				publishProgress(-2);
				return;
			}

			// sprint packs take their pack numbers from the second range (Cislo2 ...)
			final int		pocetMist	= (baliku == null ? 0 : Integer.parseInt(record.get(sprintPack ? "pocetmist2" : "pocetmist")));
			final String	prefix		= record.get(sprintPack ? "prefix2" : "prefix");
			final int		cisloOd		= Integer.parseInt(record.get(sprintPack ? "cislood2" : "cislood"));
			final int		cisloDo		= Integer.parseInt(record.get(sprintPack ? "cislodo2" : "cislodo"));
			int				cislo		= Integer.parseInt(record.get(sprintPack ? "cislo2" : "cislo"));

			// Range check example: counter 995, 5 packages and end 1000 give exactly 1000 and
			// pass, while 6 packages would fail. Sprint packs also need room for one shipment
			// number in the first counter.
			if (cislo + cntPacks > cisloDo ||
					(sprintPack && Integer.parseInt(record.get("cislo")) + 1 > Integer.parseInt(record.get("cislodo")))) {
				synchronized (strLastErr) {
					strLastErr = String.format("%s\n(%s)",
							this.context.getString(R.string.errNumRangeOut),
							baliku == null ? "SSCC" : baliku.kod);
				}
				publishProgress(-2);
				return;
			}
			// A counter below the range start means nothing has been issued yet. It is set one
			// below cisloOd so that the first increment gives cisloOd.
			if (cislo < cisloOd)
				cislo = cisloOd - 1;

			if (baliku != null) {
				baliku.cisloOd = cisloOd;
				baliku.cisloDo = cisloDo;
				baliku.prefix = prefix;
				// Sprint numbers must be 19 characters long in total, so a 2-character prefix
				// needs a digit count of 17.
				if (sprintPack && baliku.prefix.length() + pocetMist != 19) {
					synchronized (strLastErr) {
						strLastErr = String.format("%s\n(%s)",
								"Číslo zásilky DHL Freight CZ musí začínat písmeny JJ a mít celkovou délku 19 znaků (prefix + počet míst). Zkontrolujte nastavení číselné řady balíku na serveru!",
								baliku.kod);
					}
					publishProgress(-2);
					return;
				}
			}

			// -- read the SSCC range (if to be generated)

			String ssccPrefix = "";
			int ssccNo;
			// The SSCC series goes through the same lock, range and start checks, but only when
			// the package series also generates SSCCs. ssccNo then holds the last SSCC number
			// used.
			if (baliku != null && baliku.generovatSSCC) {
				sql = String.format("SELECT Cislo, CisloOd, CisloDo, Prefix, LockBy FROM S5JET_Mobile_CiselnaRadaSSCC WHERE ID = '%s'",
						CoApp.SSCCradaID);
				cmd.set(33, "SqlTable|".concat(sql));
				if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
					}
					publishProgress(-2);
					return;
				}

				final HashMap<String, String> ssccRecord = new HashMap<>();
				cmd.getTableRow(ssccRecord);
				if (ssccRecord.size() == 0) {
					synchronized (strLastErr) {
						strLastErr = String.format("%s\n(SSCC)",
								this.context.getString(R.string.errNumRangeInvalid));
					}
					publishProgress(-2);
					return;
				}
				if (!setup.hhcCode.equalsIgnoreCase(ssccRecord.get("lockby"))) {
					synchronized (strLastErr) {
						strLastErr = String.format("SSCC %s\n(%s)",
								this.context.getString(R.string.errNumRangeLocked), ssccRecord.get("lockby"));
					}
					publishProgress(-2);
					return;
				}

				final String ssccRangePrefix = ssccRecord.get("prefix");
				ssccNo = Integer.parseInt(ssccRecord.get("cislo"));
				final int ssccOd = Integer.parseInt(ssccRecord.get("cislood"));
				if (ssccNo + cntPacks > Integer.parseInt(ssccRecord.get("cislodo"))) {
					synchronized (strLastErr) {
						strLastErr = String.format("%s\n(SSCC)",
								this.context.getString(R.string.errNumRangeOut));
					}
					publishProgress(-2);
					return;
				}
				if (ssccNo < ssccOd)
					ssccNo = ssccOd - 1;
				ssccPrefix = ssccRangePrefix;
			} else {
				ssccNo = 0;
			}

			// -- create the pack numbers

			for (int i = 0; i < cntPacks; i++) {
				// these carriers use one number for all packs of the shipment
				if (i == 0 || baliku == null ||
						(baliku.typ != 16 && baliku.typ != 19 && baliku.typ != 21 && baliku.typ != 20))
					cislo++;

				// The counter has been advanced for this pass. Most types give consecutive
				// numbers, while 16, 19, 21 and 20 advance only before the first package. For
				// example, counter 100 and 3 packages give 101, 102, 103, or 101 three times for
				// those four types.
				ODokladBalik balik = null;
				for (ODokladBalik b : dokladBaliky_) {
					if (!GM.isGuidValid(b.ciselnaRadaID) &&
							(baliku != null || b.cislo == null || b.cislo.length() != 18)) {
						balik = b;
						break;
					}
				}
				if (balik == null) {
					balik = new ODokladBalik();
					dokladBaliky_.add(balik);
				}

				if (baliku != null) {
					balik.ciselnaRadaID = baliku.id;
					if (sprintPack) {
						// Sprint packages get a two-digit position suffix: 01 to 09 for the first
						// nine, then 10, 11 and so on.
						final String packSuffix = (i <= 8 ? "0" + (i + 1) : String.valueOf(i + 1));
						balik.cislo = baliku.generatePackNo(this.context, cislo, pocetMist, i) + packSuffix;
					} else {
						balik.cislo = baliku.generatePackNo(this.context, cislo, pocetMist, i);
					}
					if (baliku.generovatSSCC)
						balik.SSCC = OCiselnaRadaBaliku.generateSSCC(this.context, ssccPrefix, ++ssccNo);
				} else {
					// In SSCC-only mode the number and the SSCC are the same generated value,
					// built from the SSCC series prefix and counter.
					balik.cislo = OCiselnaRadaBaliku.generateSSCC(this.context, prefix, cislo);
					balik.SSCC = balik.cislo;
				}
			}

			// -- sprint: shipment number from the first range

			int newCislo;
			// The shipment number is the next value of the first counter, or cisloOd when the
			// counter is still below the range, and it is stored in xmlInfo. The series fields are
			// switched back to the first range before generatePackNo builds it.
			if (sprintPack) {
				baliku.cisloOd = Integer.parseInt(record.get("cislood"));
				baliku.cisloDo = Integer.parseInt(record.get("cislodo"));
				baliku.prefix = record.get("prefix").trim();
				final int shipPocetMist = Integer.parseInt(record.get("pocetmist"));
				final int shipCislo = Integer.parseInt(record.get("cislo"));
				newCislo = (shipCislo < baliku.cisloOd ? baliku.cisloOd - 1 : shipCislo) + 1;
				GM.setXmlValue(doklad.xmlInfo, "PPL", "SprintShipNo",
						baliku.generatePackNo(this.context, newCislo, shipPocetMist, 0));
			} else {
				newCislo = cislo;
			}

			// -- store the new counters

			sql = String.format("UPDATE S5JET_Mobile_CiselnaRada%s SET Cislo = %d %s WHERE LockBy = '%s' AND ID = '%s'",
					baliku == null ? "SSCC" : "Baliku",
					newCislo,
					sprintPack ? String.format(",Cislo2=%d", cislo) : "",
					setup.hhcCode,
					baliku == null ? CoApp.SSCCradaID : baliku.id);
			if (baliku != null && baliku.generovatSSCC)
				sql += String.format(";\nUPDATE S5JET_Mobile_CiselnaRadaSSCC SET Cislo = %d WHERE LockBy = '%s' AND ID = '%s'",
						ssccNo, setup.hhcCode, CoApp.SSCCradaID);
			// Writes back the last numbers used. For sprint packs Cislo gets the shipment counter
			// and Cislo2 the package counter, and the SSCC counter is updated in the same batch.
			// Only rows still locked by this device are changed.
			cmd.set(33, "SqlExecute|".concat(sql));
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);
				return;
			}
		} finally {
			// Runs on every way out of the try block, including the early returns, and clears only
			// locks held by this device code. An unlock failure publishes ERR_COMM and returns
			// before resultOK is set.
			String unlockSql = String.format("UPDATE S5JET_Mobile_CiselnaRada%s SET LockBy = '' WHERE LockBy = '%s' AND ID = '%s'",
					baliku == null ? "SSCC" : "Baliku",
					setup.hhcCode,
					baliku == null ? CoApp.SSCCradaID : baliku.id);
			if (baliku != null && baliku.generovatSSCC)
				unlockSql += String.format(";\nUPDATE S5JET_Mobile_CiselnaRadaSSCC SET LockBy = '' WHERE LockBy = '%s' AND ID = '%s'",
						setup.hhcCode, CoApp.SSCCradaID);
			cmd.set(33, "SqlExecute|".concat(unlockSql));
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10) {
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);
				return;
			}
		}

		// -- seems to be OK ...

		resultOK = true;
	}

	/**
	 * Vygenerej SSCC cisla
	 */
	private void generateSSCC() throws Exception {

		// commType 23 clears the caller's list from key 5 and fills it in place with as many SSCCs
		// as key 6 asks for, so the caller reads them from its own list.
		if (!connect())
			return;

		ArrayList<String> cisla = (ArrayList<String>) extraData.get(5);
		int pocet = (Integer) extraData.get(6);

		publishProgress(8);	// vykresli okno podle aktualniho formulare

		generateSSCC(pocet, cisla);

		resultOK = true;
	}

	/**
	 * Vygeneruj pozadovany pocet aplikacnich SSCC cisel z centraly
	 * 
	 * @param pocetOld - pocet SSCC co chci vygenerovat
	 * @param cisla - seznam, do ktereho se cisla vlozi (NULL = vytvor novy)
	 * @return pole SSCC nebo NULL je chyba
	 */
	private ArrayList<String> generateSSCC(int pocetOld, ArrayList<String> cisla) throws Exception {
		// Follows the same lock, read, range check, generate, store and unlock sequence as the
		// local numbering in createPackNumbers, applied to the SSCC series alone. The unlock in
		// the finally block runs on every path. A failed unlock publishes ERR_COMM, but it does
		// not change the return value.
		int pocet = pocetOld;
		ArrayList<String> ssccCisla = cisla;

		// vytvor novy obal na SSCC cisla
		if (ssccCisla == null)
			ssccCisla = new ArrayList<String>();
		else
			ssccCisla.clear();

		// vypln novymi SSCC cisly
		CommCommand cmd = new CommCommand();

		try
		{

			// zamkni ciselnou radu na SSCC (33 = SqlExecute)
			HashMap<String, String> zaznam = new HashMap<String, String>();
			// The claim succeeds only while LockBy is empty. The row count is not checked here,
			// because the LockBy read below decides.
			cmd.set(33, "SqlExecute|" + String.format("UPDATE S5JET_Mobile_CiselnaRadaSSCC " + "SET LockBy = '%s' " + "WHERE (LockBy IS NULL OR LockBy = '') AND ID = '%s'", sqlText(setup.hhcCode), sqlText(CoApp.SSCCradaID)));
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10)
			{
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);	// zobraz chybu uzivateli
				return null;
			}

			// do promenne si precti kde jsem posledne skoncil
			cmd.set(33, "SqlTable|" + String.format("SELECT Cislo, CisloOd, CisloDo, Prefix, LockBy " + "FROM S5JET_Mobile_CiselnaRadaSSCC " + "WHERE ID = '%s'", sqlText(CoApp.SSCCradaID)));
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10)
			{
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);
				return null;
			}

			// rozparsuj zaznam ciselne rady
			cmd.getTableRow(zaznam);
			if (zaznam.size() != 0)
			{
				// zamkl jsem radu ja ?
				if (!setup.hhcCode.equalsIgnoreCase(zaznam.get("lockby")))
				{
					synchronized (strLastErr) {
						strLastErr = String.format("SSCC - %s\n(%s)", context.getString(R.string.errNumRangeLocked), zaznam.get("lockby"));
					}
					publishProgress(-2);
					return null;
				}
				String prefix = zaznam.get("prefix");
				int cisloOd = Integer.parseInt(zaznam.get("cislood"));
				int cisloDo = Integer.parseInt(zaznam.get("cislodo"));
				// Example: counter 40, range 1 to 100 and 3 requested. The check 43 <= 100 passes,
				// the SSCCs use 41, 42 and 43, and 43 is stored as the new counter.
				int cisloCurr = Integer.parseInt(zaznam.get("cislo"));

				// naplnil bych rozsah ?
				if (cisloCurr + pocet > cisloDo)
				{
					synchronized (strLastErr) {
						strLastErr = String.format("%s\n(SSCC)", context.getString(R.string.errNumRangeOut));
					}
					publishProgress(-2);
					return null;
				}

				// je to radne inicializovana rada ?
				if (cisloCurr < cisloOd)
					cisloCurr = cisloOd - 1;

				// vygeneruj nova cisla
				for (int i = 0; i < pocet; i++)
					ssccCisla.add(OCiselnaRadaBaliku.generateSSCC(context, prefix, ++cisloCurr));

				// zapamatuj si posledni pouzite cislo
				cmd.set(33, "SqlExecute|" + String.format("UPDATE S5JET_Mobile_CiselnaRadaSSCC " + "SET Cislo = %d " + "WHERE LockBy = '%s' AND ID = '%s'", cisloCurr, sqlText(setup.hhcCode), sqlText(CoApp.SSCCradaID)));
				if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10)
				{
					synchronized (strLastErr) {
						strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
					}
					publishProgress(-2);
					return null;
				}

			}
			else
			{
				synchronized (strLastErr) {
					strLastErr = String.format("%s\n(SSCC)", context.getString(R.string.errNumRangeInvalid));
				}
				publishProgress(-2);
				return null;
			}

		}

		finally
		{
			// odemkni ciselne rady
			cmd.set(33, "SqlExecute|" + String.format("UPDATE S5JET_Mobile_CiselnaRadaSSCC " + "SET LockBy = '' " + "WHERE LockBy = '%s' AND ID = '%s'", sqlText(setup.hhcCode), sqlText(CoApp.SSCCradaID)));
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10)
			{
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);
			}
		}

		return ssccCisla;
	}

	/**
	 * Hodnota pro vlozeni do SQL retezce v apostrofech
	 */
	private static String sqlText(Object value) {
		// Used when the argument's static type is not String. String.valueOf turns null into the
		// text null, and apostrophes are doubled the same way as in the String version.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Posli pozadavek a vrat telo jeho odpovedi
	 */
	String getHttpResponse(DefaultHttpClient httpClient, HttpGet httpGet) throws Exception {

		// Executes the request and returns the body for status 200.
		String res = "";

		HttpResponse response = httpClient.execute(httpGet);
		StatusLine status = response.getStatusLine();

		// z odpovedi vezmi string
		Exception readErr = null;
		try {
			// The body is read before the status check so it can be added to the error text. If
			// reading fails, it stays empty there; an OK answer throws the read error.
			res = EntityUtils.toString(response.getEntity());
		} catch (Exception ex) { readErr = ex; }

		if (status.getStatusCode() == 200)	// HTTP OK
		{
			if (readErr != null)
				throw readErr;
			return res;
		}
		else
		{
			// chyba
			String msg = String.format("URL: %s\nResponse %d: %s", httpGet.getURI().toURL().toString(), status.getStatusCode(), status.getReasonPhrase());

			// je vhodne doplnit i cele body co prislo
			if (!TextUtils.isEmpty(res))
				msg += String.format("\n\nFull response: %s", res);

			// The error text contains the URL, status code, reason phrase and the body when one
			// was read. It is thrown so that doInBackground shows it as ERR_COMM.
			throw new Exception(String.format("%s\n\n%s", context.getString(R.string.errComm), msg));
		}
	}

    /**
     * Refreshes data for one company (key 0) in up to three parts chosen by extraData. Key 11 true
     * loads recent activities, key 10 true replaces the local sales history, and keys 13 and 14
     * together refresh the stock of one article in one warehouse. The parts run in that order on
     * one connection, and the stock part disconnects after its request. resultOK is set after all
     * requested parts have finished.
     */
    void downloadOnlineData() throws Exception {
        final String firmaGuid = this.extraData.containsKey(0) ? (String)this.extraData.get(0) : "";

        if (!connect())
            return;

        if (TaskComm.this.extraData.containsKey(11) && (Boolean)TaskComm.this.extraData.get(11)) {
            publishProgress(5);

            final HashMap<String, Integer> mapAktivita = new HashMap<>();
            mapAktivita.put("ID", 0);
            mapAktivita.put("DatumACasZahajeni", 1);
            mapAktivita.put("DatumACasUkonceni", 2);
            mapAktivita.put("Typ_ID", 3);
            mapAktivita.put("Stredisko_ID", 4);
            mapAktivita.put("Zakazka_ID", 5);
            mapAktivita.put("Cinnost_ID", 6);
            mapAktivita.put("Uzivatel_ID", 7);
            mapAktivita.put("Popis", 8);
            mapAktivita.put("Poznamka", 9);
            mapAktivita.put("Termin", 10);
            mapAktivita.put("Splneno", 11);
            mapAktivita.put("PlanovaneZahajeni", 12);
            mapAktivita.put("PlanovaneUkonceni", 13);
            mapAktivita.put("Prideleno_ID", 14);

            ArrayList<String[]> aktivity = new ArrayList<>();

            {
                CommCommand com = new CommCommand();
                // Loads the newest activities of the company, sorted by Create_date descending.
                // The count comes from the max_pocet_zobrazenych_aktivit preference, 20 when it is
                // not set.
                com.set(33, "SqlTable|" + String.format("SELECT TOP %s ID, DatumACasZahajeni, DatumACasUkonceni, Typ_ID, Stredisko_ID, Zakazka_ID, " +
                                "Cinnost_ID, Uzivatel_ID, Popis, Poznamka, Termin, Splneno, PlanovaneZahajeni, PlanovaneUkonceni, Prideleno_ID FROM Adresar_Aktivita " +
                                "WHERE ISNULL(Deleted, 0) = 0 AND Firma_ID = '%s' ORDER BY Create_date DESC", String.valueOf(PreferenceManager
                                .getDefaultSharedPreferences(TaskComm.this.context).getInt("max_pocet_zobrazenych_aktivit", 20)), firmaGuid.replace("'", "''")));
                if (!sendCommand(com) || !receiveCommand(com) || com.cmd != 10) {
                    synchronized (TaskComm.this.strLastErr) {
                        TaskComm.this.strLastErr = TaskComm.this.context.getString(R.string.errComm) + com.getErrorMessage();
                    }

                    publishProgress(-2);
                    return;
                }
                publishProgress(8);

                com.getTable(aktivity, mapAktivita);
            }

            ContentValues cv = new ContentValues();
            for (String[] akt : aktivity) {
                String akt_id = akt[mapAktivita.get("ID")];
                cv.clear();
                cv.put("ID", akt_id);
                cv.put("PlanDatumCasZacatku", DBase.ensureDbTime(akt[mapAktivita.get("PlanovaneZahajeni")]));
                cv.put("PlanDatumCasKonce", DBase.ensureDbTime(akt[mapAktivita.get("PlanovaneUkonceni")]));
                cv.put("DatumCasZacatku", DBase.ensureDbTime(akt[mapAktivita.get("DatumACasZahajeni")]));
                cv.put("DatumCasKonce", DBase.ensureDbTime(akt[mapAktivita.get("DatumACasUkonceni")]));
                cv.put("Firma", firmaGuid);
                cv.put("TypAktivity", akt[mapAktivita.get("Typ_ID")]);
                cv.put("Stredisko", akt[mapAktivita.get("Stredisko_ID")]);
                cv.put("Zakazka", akt[mapAktivita.get("Zakazka_ID")]);
                cv.put("Cinnost", akt[mapAktivita.get("Cinnost_ID")]);
                cv.put("Vystavil", akt[mapAktivita.get("Uzivatel_ID")]);
                cv.put("Prideleno_ID", akt[mapAktivita.get("Prideleno_ID")]);
                cv.put("Poznamka", akt[mapAktivita.get("Poznamka")]);
                cv.put("TerminSplneni", DBase.ensureDbTime(akt[mapAktivita.get("Termin")]));
                // Splneno is true only for the text true, ignoring case. An empty value stays
                // false.
                cv.put("Splneno", TextUtils.isEmpty(akt[mapAktivita.get("Splneno")]) ? false : akt[mapAktivita.get("Splneno")].equalsIgnoreCase("true"));
                cv.put("Uploaded", true);

                // Update by ID first. When no row changed, the visit fields get defaults and the
                // row is inserted, and insertOrThrow raises any insert error.
                if (DBase.db.update("Aktivita", cv, "ID=?", new String[]{akt_id}) < 1) {
                    cv.put("PlanovanaNavsteva", false);
                    cv.put("PoradiNavstevy", 0);
                    cv.put("StavNavstevy", 0);

                    DBase.db.insertOrThrow("Aktivita", null, cv);
                }
            }
        }

        if (TaskComm.this.extraData.containsKey(10) && (Boolean)TaskComm.this.extraData.get(10)) {
            publishProgress(5);

            // Command 34 asks the server to prepare this company's history file, and it must reply
            // with code 10 before the file is fetched.
            CommCommand com = new CommCommand(34, firmaGuid);
            if (!sendCommand(com) || !receiveCommand(com) || com.cmd != 10) {
                synchronized (TaskComm.this.strLastErr) {
                    TaskComm.this.strLastErr = String.format("%s%s", TaskComm.this.context.getString(R.string.errConvertOnServer), com.getErrorMessage());
                }

                publishProgress(-2);
                return;
            }

            FileData file = new FileData();

            if (!receiveFile("MobileS5A_Hist.zip", file, false)) return;

            publishProgress(8);

            // Deletes this company's history and any line left without a header before the import.
            DBase.db.execSQL("DELETE FROM Historie WHERE FirmaID = ?", new Object[]{firmaGuid});
            DBase.db.execSQL("DELETE FROM HistoriePolozka WHERE Historie NOT IN (SELECT ID FROM Historie)");

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(GM.getXmlFromZip(file.buff, file.length)));

            String currHist = "";
            ContentValues cv = new ContentValues();

            // Each Doklad element sets currHist, and the Polozka elements that follow are attached
            // to it, so lines must come after their header in the XML.
            for (int eventType = xpp.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xpp.next()) {
                if (eventType == XmlPullParser.START_TAG) {
                    final String name = xpp.getName();

                    if (name.equalsIgnoreCase("Doklad") || name.equalsIgnoreCase("Polozka")) {
                        final boolean isDoklad = name.equalsIgnoreCase("Doklad");

                        cv.clear();

                        for (int i = 0; i < xpp.getAttributeCount(); i++) {
                            final String attribName = xpp.getAttributeName(i);
                            final String attribValue = xpp.getAttributeValue(i);

                            if (isDoklad) {
                                if (attribName.equalsIgnoreCase("ID")) {
                                    currHist = attribValue;
                                    cv.put("ID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("TypDokladu")) {
                                    cv.put("TypDokladu", attribValue);
                                } else if (attribName.equalsIgnoreCase("Cislo")) {
                                    cv.put("Cislo", attribValue);
                                } else if (attribName.equalsIgnoreCase("DatumVytvoreni")) {
                                    cv.put("DatumVytvoreni", DBase.ensureDbTime(attribValue));
                                } else if (attribName.equalsIgnoreCase("DatumUhrady")) {
                                    cv.put("DatumUhrady", DBase.ensureDbTime(attribValue));
                                } else if (attribName.equalsIgnoreCase("DatumSplatDod")) {
                                    cv.put("DatumSplatDod", DBase.ensureDbTime(attribValue));
                                } else if (attribName.equalsIgnoreCase("Nazev")) {
                                    cv.put("Nazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("Vystavil")) {
                                    cv.put("Vystavil", attribValue);
                                } else if (attribName.equalsIgnoreCase("PrijatyDoklad")) {
                                    cv.put("PrijatyDoklad", attribValue);
                                } else if (attribName.equalsIgnoreCase("Poznamka")) {
                                    cv.put("Poznamka", attribValue);
                                } else if (attribName.equalsIgnoreCase("Firma")) {
                                    cv.put("FirmaID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("FirmaNazev")) {
                                    cv.put("FirmaNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("FirmaUlice")) {
                                    cv.put("FirmaUlice", attribValue);
                                } else if (attribName.equalsIgnoreCase("FirmaMisto")) {
                                    cv.put("FirmaMisto", attribValue);
                                } else if (attribName.equalsIgnoreCase("FirmaPsc")) {
                                    cv.put("FirmaPsc", attribValue);
                                } else if (attribName.equalsIgnoreCase("ZpusobPlatby")) {
                                    cv.put("ZpusobPlatbyID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("ZpPlatbyNazev")) {
                                    cv.put("ZpusobPlatbyNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("ZpusobDopravy")) {
                                    cv.put("ZpusobDopravyID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("ZpDopravyNazev")) {
                                    cv.put("ZpusobDopravyNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("DphStat_ID")) {
                                    cv.put("DphStat_ID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("Stredisko")) {
                                    cv.put("StrediskoID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("StrediskoNazev")) {
                                    cv.put("StrediskoNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("Zakazka")) {
                                    cv.put("ZakazkaID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("ZakazkaNazev")) {
                                    cv.put("ZakazkaNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("Cinnost")) {
                                    cv.put("CinnostID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("CinnostNazev")) {
                                    cv.put("CinnostNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("CenaZaklad")) {
                                    cv.put("CenaZaklad", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaDPH")) {
                                    cv.put("CenaDPH", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaCelkem")) {
                                    cv.put("CenaCelkem", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("ZbyvaKUhrade")) {
                                    cv.put("ZbyvaKUhrade", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("Sleva")) {
                                    cv.put("Sleva", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("KodMeny")) {
                                    cv.put("KodMeny", attribValue);
                                } else if (attribName.equalsIgnoreCase("PocetPolozek")) {
                                    cv.put("PocetPolozek", attribValue);
                                }
                            } else {
                                if (attribName.equalsIgnoreCase("ID")) {
                                    cv.put("ID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("Zasoba")) {
                                    cv.put("ZasobaID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("Sklad")) {
                                    cv.put("SkladID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("SkladNazev")) {
                                    cv.put("SkladNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("Artikl")) {
                                    cv.put("ArtiklID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("ArtiklNazev")) {
                                    cv.put("ArtiklNazev", attribValue);
                                } else if (attribName.equalsIgnoreCase("ArtiklKod")) {
                                    cv.put("ArtiklKod", attribValue);
                                } else if (attribName.equalsIgnoreCase("ArtiklKatalog")) {
                                    cv.put("ArtiklKatalog", attribValue);
                                } else if (attribName.equalsIgnoreCase("Mnozstvi")) {
                                    cv.put("Mnozstvi", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaJednotkova")) {
                                    cv.put("CenaJednotkova", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaPoSleve")) {
                                    cv.put("CenaPoSleve", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaZaklad")) {
                                    cv.put("CenaZaklad", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaDPH")) {
                                    cv.put("CenaDPH", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("CenaCelkem")) {
                                    cv.put("CenaCelkem", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("TypCeny")) {
                                    cv.put("TypCeny", attribValue);
                                } else if (attribName.equalsIgnoreCase("DruhSazbyDPH")) {
                                    cv.put("DruhSazbyDPH", attribValue);
                                } else if (attribName.equalsIgnoreCase("SazbaDPH")) {
                                    cv.put("SazbaDPHID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("Poradi")) {
                                    cv.put("Poradi", attribValue);
                                } else if (attribName.equalsIgnoreCase("NadrazenaPolozka")) {
                                    cv.put("NadrazenaPolozka_ID", DBase.dbGuid(attribValue));
                                } else if (attribName.equalsIgnoreCase("VazbaTypVazby")) {
                                    cv.put("VazbaTypVazby", attribValue);
                                } else if (attribName.equalsIgnoreCase("VazbaPocetCelek")) {
                                    cv.put("VazbaPocetCelek", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("VazbaPocetPrvek")) {
                                    cv.put("VazbaPocetPrvek", GM.parseQty(attribValue));
                                } else if (attribName.equalsIgnoreCase("VazbaIgnorovatPomer")) {
                                    cv.put("VazbaIgnorovatPomer", attribValue.equalsIgnoreCase("true"));
                                } else if (attribName.equalsIgnoreCase("VazbaPricitatCenu")) {
                                    cv.put("VazbaPricitatCenu", attribValue.equalsIgnoreCase("true"));
                                } else if (attribName.equalsIgnoreCase("VazbaZobrazovatNaVystupu")) {
                                    cv.put("VazbaZobrazovatNaVystupu", attribValue.equalsIgnoreCase("true"));
                                }
                            }
                        }

                        if (isDoklad) {
                            if (DBase.db.update("Historie", cv, "ID=?", new String[]{currHist}) < 1)
                                DBase.db.insertOrThrow("Historie", null, cv);
                            else {
                                DBase.db.execSQL("DELETE FROM Historie WHERE ID = ?", new Object[]{currHist});
                                DBase.db.execSQL("DELETE FROM HistoriePolozka WHERE Historie = ?", new Object[]{currHist});
                            }
                        } else {
                            cv.put("Historie", currHist);
                            DBase.db.insertOrThrow("HistoriePolozka", null, cv);
                        }
                    }
                }
            }
        }

        if (TaskComm.this.extraData.containsKey(14)&&TaskComm.this.extraData.containsKey(13)) {
            publishProgress(8);

            String skladId = (String)TaskComm.this.extraData.get(14);
            String artiklId = (String)TaskComm.this.extraData.get(13);

            // The local stock row for this warehouse and article. It is used to check the server's
            // ID and to decide whether unsent movements are added.
            final OZasoba pattern = new OZasoba(skladId, artiklId);
            String sql;
            SQLiteDatabase db;
            ContentValues cv;

            publishProgress(5);

            CommCommand com = new CommCommand(33, String.format("ZasobaRead|%s|%s", artiklId, skladId));
            if (!sendCommand(com) || !receiveCommand(com) || com.cmd != 10) {
                synchronized (TaskComm.this.strLastErr) {
                    TaskComm.this.strLastErr = TaskComm.this.context.getString(R.string.errComm) + com.getErrorMessage();
                }

                publishProgress(-2);
                return;
            }

            // The connection is closed before the local work. The reply is already in com.data.
            disconnect();
            publishProgress(8);

            if (isCancelled())
                return;

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(GM.getXmlFromZip(com.data, com.dataLen)));

            // quantities from documents not yet uploaded, added on top of the server's stock
            HashMap<String, Double> stockDet = new HashMap<>();
            double stockMnozPlus = 0;

            db = DBase.db;

            try {
                if (pattern.isValid()) {
                    // Adds up quantities from local documents not yet uploaded for this article
                    // and warehouse. Movement type 2 adds, type 1 subtracts, and type 3 subtracts
                    // from the source warehouse and adds to the target warehouse. Detail
                    // quantities are collected per stock-detail ID in stockDet.
                    sql = String.format("SELECT D.TypSklPohybu, DP.Mnozstvi, DP.Sklad, P.CilovySklad, DPD.Mnozstvi as DetMnozstvi, DPD.ZasDetail, DPD.ZasDetail2, DP.ID as PolID FROM DokladPolozka DP INNER JOIN Doklad D ON D.ID = DP.Doklad LEFT OUTER JOIN Prevodka P ON P.ID = D.ID LEFT OUTER JOIN DokladPolozkaDetail DPD ON DPD.Polozka = DP.ID WHERE D.Uploaded <> 1 AND D.TypSklPohybu IN (%d, %d, %d) AND DP.Artikl = ? AND (DP.Sklad = ? OR P.CilovySklad = ?) ORDER BY DP.ID", 2, 1, 3);
                    Cursor c = null;
                    try {
                        c = DBase.db.rawQuery(sql, new String[]{artiklId, skladId, skladId});

                        String oldPolID = "";

                        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
                            double currMnoz;
                            String currPolId = DBase.getString(c, "PolID");

                            // The outer join repeats a line once for each detail row. The line
                            // quantity is counted only on its first row, found by a change of
                            // PolID, since the rows are ordered by line ID. For example, a line of
                            // 5 with two detail rows adds 5 once, plus each detail quantity under
                            // its own key.
                            if (!currPolId.equalsIgnoreCase(oldPolID)) {
                                currMnoz = DBase.getDouble(c, "Mnozstvi");
                                oldPolID = currPolId;
                            } else
                                currMnoz = 0;

                            double detMnoz = DBase.getDouble(c, "DetMnozstvi");
                            String currZasDet = DBase.getString(c, "ZasDetail");
                            String currZasDet2 = DBase.getString(c, "ZasDetail2");

                            switch (DBase.getInt(c, "TypSklPohybu")) {
                                case 2:
                                    stockMnozPlus += currMnoz;

                                    if (GM.isGuidValid(currZasDet))
                                        stockDet.put(currZasDet, (stockDet.containsKey(currZasDet) ? stockDet.get(currZasDet) : 0) + detMnoz);
                                    break;
                                case 1:
                                    stockMnozPlus -= currMnoz;

                                    if (GM.isGuidValid(currZasDet))
                                        stockDet.put(currZasDet, (stockDet.containsKey(currZasDet) ? stockDet.get(currZasDet) : 0) - detMnoz);
                                    break;
                                case 3:
                                    if (skladId.equalsIgnoreCase(DBase.getString(c, "Sklad"))) {
                                        stockMnozPlus -= currMnoz;

                                        if (GM.isGuidValid(currZasDet))
                                            stockDet.put(currZasDet, (stockDet.containsKey(currZasDet) ? stockDet.get(currZasDet) : 0) - detMnoz);
                                    }
                                    if (skladId.equalsIgnoreCase(DBase.getString(c, "CilovySklad"))) {
                                        stockMnozPlus += currMnoz;

                                        if (GM.isGuidValid(currZasDet2))
                                            stockDet.put(currZasDet2, (stockDet.containsKey(currZasDet2) ? stockDet.get(currZasDet2) : 0) + detMnoz);
                                    }
                                    break;
                            }
                        }
                    } finally {
                        if (c != null && !c.isClosed())
                            c.close();
                    }
                }

                cv = new ContentValues();

                db.beginTransaction();

                for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                    if (eventType == XmlPullParser.START_TAG) {
                        String tagName = parser.getName();

                        cv.clear();
                        if (tagName.equalsIgnoreCase("Zasoba")) {
                            OZasoba zas = new OZasoba();
                            zas.loadFromXML(parser);

                            // A server row is accepted when there is no local row or its ID
                            // matches the local one. Otherwise the import stops with an error, and
                            // the open transaction is rolled back in the finally block.
                            if (!pattern.isValid() || zas.id.equalsIgnoreCase(pattern.id)) {
                                cv.put("VychoziSkPozice", zas.vychoziSkPozID);
                                cv.put("Skupina", zas.skupinaID);
                                // Example: server quantity 10 with an unsent receipt of 3 and an
                                // unsent issue of 1 gives 12.
                                cv.put("Mnozstvi", zas.mnozstvi + (pattern.isValid() ? stockMnozPlus : 0));
                                cv.put("Objednano", zas.objednano);
                                cv.put("Rezervovano", zas.rezervovano);
                                cv.put("VydejDoMinusu", zas.vydejDoMinusu);

                                // The row is updated by warehouse and article, and inserted with
                                // the server's ID when missing.
                                if (db.update("Zasoba", cv, "Sklad=? AND Artikl=?", new String[]{skladId, artiklId}) <= 0) {
                                    cv.put("ID", zas.id);
                                    cv.put("Sklad", skladId);
                                    cv.put("Artikl", artiklId);

                                    db.insertOrThrow("Zasoba", null, cv);
                                }
                            } else {
                                synchronized (TaskComm.this.strLastErr) {
                                    TaskComm.this.strLastErr = "Aktualizaci zásoby nelze provést, protože v Money existuje s jiným ID než zásoba v lokální databázi";
                                }

                                publishProgress(-2);
                                return;
                            }
                        } else if (tagName.equalsIgnoreCase("ZasobaDetail")) {
                            OZasobaDetail item = new OZasobaDetail();
                            item.loadFromXML(parser);

                            // A detail without a valid ID gets the ID of the local detail with the
                            // same stock row, position and series, and a new GUID if there is
                            // none.
                            if (!GM.isGuidValid(item.id))
                                item.id = new OZasobaDetail(item.zasobaID, item.skPozID, item.serie).id;

                            if (!GM.isGuidValid(item.id))
                                item.id = GM.newGuid();

                            cv.clear();

                            // Unsent detail movements collected above are added on top of the
                            // server's detail quantity, in the same way as for the stock row.
                            double mnoz = item.mnozstvi + (stockDet.containsKey(item.id) ? stockDet.get(item.id) : 0);

                            cv.put("Mnozstvi", mnoz);
                            cv.put("Poznamka", item.poznamka);

                            if (db.update("ZasobaDetail", cv, "ID=?", new String[]{item.id}) <= 0) {
                                cv.put("ID", item.id);
                                cv.put("Zasoba", item.zasobaID);
                                cv.put("SkPozice", item.skPozID);
                                cv.put("Serie", item.serie);
                                cv.put("Exspirace", DBase.dbTime(item.dtExpirace));

                                db.insertOrThrow("ZasobaDetail", null, cv);
                            }
                        }
                    }
                }

                // Commits only after the whole document was parsed. Any exception or error return
                // before this rolls back every stock change.
                db.setTransactionSuccessful();
            } finally {
                try {
                    if (db.inTransaction())
                        db.endTransaction();
                } catch (Exception ignored) {
                }
            }
        }

        TaskComm.this.resultOK = true;
    }

	/**
	 * Downloads the pickup job as zipped XML and imports it in one transaction. Key 1 true selects
	 * the per-user variant, which sends the current user's ID. PickData updates ServerConfig, and
	 * Doklad, Polozka, identifier and unit elements are saved as they arrive.
	 */
	void downloadPickup() throws Exception {
		CommCommand cc;

		if (!connect()) return;

		publishProgress(5);

		boolean pickupOP = (Boolean)extraData.get(1);
		String cmdStr = pickupOP ? String.format("PickOPRead|%s", CoApp.user.id) : "PickRead|";
		cc = new CommCommand(33, cmdStr);

		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			disconnect();
			publishProgress(8);

			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);
			XmlPullParser xpp = xmlFactory.newPullParser();
			String xml = GM.getXmlFromZip(cc.data, cc.dataLen);

			ContentValues cv;
			OPickup pick = new OPickup();
			OPickupDoklad pickDoc = new OPickupDoklad();
			OPickupDokladPolozka pickDocItem = new OPickupDokladPolozka();
			OArtiklBC ib = new OArtiklBC();
			OArtiklMJ mj = new OArtiklMJ();

			try {
				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();

				DBase.db.beginTransaction();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String name = xpp.getName();
						if (name.equalsIgnoreCase("PickData")) {
							cv = new ContentValues();
							pick.loadFromXML(xpp, cv);
							pick.save(true);

							// The empty where clause updates every ServerConfig row. No changed
							// row is treated as failure, which rolls back the whole import.
							if (DBase.db.update("ServerConfig", cv, "", null) < 1) {
								synchronized (strLastErr) {
									strLastErr = "Updating record in ServerConfig failed!";
								}
								publishProgress(-2);
								return;
							}

						} else if (name.equalsIgnoreCase("Doklad")) {
							pickDoc.loadFromXML(xpp);
							pickDoc.save(true);

						} else if (name.equalsIgnoreCase("Polozka")) {
							pickDocItem.loadFromXML(xpp);
							pickDocItem.save(true);

						} else if (name.equalsIgnoreCase("ArtiklIdentifikace")) {
							ib.loadFromXML(xpp);
							ib.save();

						} else if (name.equalsIgnoreCase("ArtiklJednotka")) {
							mj.loadFromXML(xpp);
							mj.save();
						}
					}
					eventType = xpp.next();
				}

				DBase.db.setTransactionSuccessful();

			} finally {
				try { if (DBase.db.inTransaction()) DBase.db.endTransaction(); } catch (Exception x) { }
			}

			// Reached only after a commit. The connection was already closed before parsing.
			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}

	/**
	 * Exports the pickup header, every PickupDoklad row and any series used by those documents'
	 * menus that lacks a valid S5 GUID. The XML is sent inside one command 33 (PickSave or
	 * PickOPSave) rather than as a file. sendAllAttr is passed on to the header's saveToXML. No
	 * local rows are changed after a successful send.
	 */
	void uploadPickup(boolean sendAllAttr) throws Exception {
		StringWriter writer = new StringWriter();
		OPickup pick = new OPickup();

		Cursor cursor = null, csNR = null;

		try {
			XmlSerializer xmlSerializer = Xml.newSerializer();
			xmlSerializer.setOutput(writer);

			// start DOCUMENT
			xmlSerializer.startDocument("windows-1250", null);
			xmlSerializer.startTag("", "Data");

			pick.load();

			// An end time that has not been set is filled with the current time before the export.
			if (pick.dtKonec.getTimeInMillis() <= 0)
				pick.dtKonec.setTimeInMillis(System.currentTimeMillis());
			pick.saveToXML(xmlSerializer, sendAllAttr);

			OPickupDoklad pd = new OPickupDoklad();
			cursor = DBase.db.rawQuery("SELECT * FROM PickupDoklad", null);
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				pd.load(cursor);
				pd.saveToXML(xmlSerializer, pick.pickupOP);
				cursor.moveToNext();
			}
			cursor.close();

			OCiselnaRada nr = new OCiselnaRada();
			// Series IDs come from the menus referenced by PickupDoklad.FromMenu, and DISTINCT
			// keeps each series once.
			csNR = DBase.db.rawQuery("SELECT DISTINCT M.CiselnaRada FROM PickupDoklad PD INNER JOIN Menu M ON M.ID = PD.FromMenu", null);
			csNR.moveToFirst();
			while (!csNR.isAfterLast()) {
				String radaS5ID = DBase.getString(csNR, 0);

				nr.load(radaS5ID);
				// only number series without a valid S5 GUID are exported
				if (nr.isValid() && !GM.isGuidValid(nr.radaS5ID))
					nr.saveToXML(xmlSerializer);

				csNR.moveToNext();
			}
			csNR.close();

			// end DOCUMENT
			xmlSerializer.endTag(xmlSerializer.getNamespace(), xmlSerializer.getName());
			xmlSerializer.endDocument();
			xmlSerializer.flush();

		} catch (Exception e) {
			synchronized (strLastErr) {
				strLastErr = String.format("%s\n\n%s", context.getString(R.string.errExportData), e.getMessage());
			}
			publishProgress(-3);
			return;

		} finally {
			try { if (cursor != null && !cursor.isClosed()) cursor.close(); } catch (Exception x) {}
			try { if (csNR != null && !csNR.isClosed()) csNR.close(); } catch (Exception x) {}
		}

		if (!connect()) return;

		dlgProg.setCancelable(false, R.string.msgImportRunning);

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.msgSendData);
		}
		publishProgress(7);

		// The XML text travels in the command itself after the '|', in the variant matching the
		// header's pickupOP flag.
		String cmdStr = String.format("%s|%s", pick.pickupOP ? "PickOPSave" : "PickSave", writer.toString());
		CommCommand cc = new CommCommand(33, cmdStr);

		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}

	/**
	 * Downloads one packing document by ID (key 0) and imports it in one transaction. Settings in
	 * PickBalData are applied to the CoApp fields and to the ServerConfig row. A document that
	 * exists locally with unsent packing changes aborts the import. Otherwise the old copy is
	 * deleted, the document is saved as type 16, and its lines follow it.
	 */
	void downloadBaleni() throws Exception {
		CommCommand cc;

		String docID = (String)extraData.get(0);

		if (!connect()) return;

		publishProgress(5);

		String cmdStr = String.format("PickBalRead|%s", docID.replace("|", "")); // '|' separates command fields
		cc = new CommCommand(33, cmdStr);

		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			disconnect();
			publishProgress(8);

			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);

			XmlPullParser xpp = xmlFactory.newPullParser();
			String xml = GM.getXmlFromZip(cc.data, cc.dataLen);

			ContentValues cv;
			ODoklad doc = new ODoklad();
			ODokladPolozka docItem = new ODokladPolozka();
			OFirma firma = new OFirma();
			OArtikl artikl = new OArtikl();
			OArtiklBC ib = new OArtiklBC();
			OArtiklMJ mj = new OArtiklMJ();

			String cfgVal;

			try {
				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();

				DBase.db.beginTransaction();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String name = xpp.getName();
						if (name.equalsIgnoreCase("PickBalData")) {
							cv = new ContentValues();

							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String attrName = xpp.getAttributeName(i);
								cfgVal = xpp.getAttributeValue(i);

								if (attrName.equalsIgnoreCase("SystemoveHeslo")) {
									// ServerConfig keeps the value as it was received, and only
									// CoApp holds the decrypted form.
									CoApp.systemoveHeslo = GM.decrypt3DES(cfgVal);
									cv.put("SystemoveHeslo", cfgVal);

								} else if (attrName.equalsIgnoreCase("ZobrazovatObrazky")) {
									CoApp.autoShowImg = cfgVal.equalsIgnoreCase("true");
									cv.put("AutoZobrazovatObrazky", CoApp.autoShowImg);

								} else if (attrName.equalsIgnoreCase("ExpBalTiskBaliky")) {
									CoApp.expBalTisknoutBaliky = cfgVal.equalsIgnoreCase("true");
									cv.put("ExpBalTisknoutBaliky", CoApp.expBalTisknoutBaliky);

								} else if (attrName.equalsIgnoreCase("ExpBalTiskObsah")) {
									CoApp.expBalTisknoutObsah = cfgVal.equalsIgnoreCase("true");
									cv.put("ExpBalTisknoutObsah", CoApp.expBalTisknoutObsah);

								} else if (attrName.equalsIgnoreCase("EtiketyVarSymZobj")) {
									CoApp.etiketyVSzObj = cfgVal.equalsIgnoreCase("true");
									cv.put("EtiketyVSzObj", CoApp.etiketyVSzObj);
								}
							}

							if (DBase.db.update("ServerConfig", cv, "", null) < 1) {
								synchronized (strLastErr) {
									strLastErr = "Updating record in ServerConfig failed!";
								}
								publishProgress(-2);
								return;
							}

						} else if (name.equalsIgnoreCase("Doklad")) {
							doc.loadFromXML(xpp);

							// Refuses to overwrite a packing document whose local changes have not
							// been uploaded, which rolls back the transaction.
							if (DatabaseUtils.longForQuery(DBase.db, "SELECT COUNT(*) FROM ExpediceBaleni WHERE ID = ? AND NewOrEdited = 1", new String[] { String.valueOf(doc.id) }) > 0) {
								synchronized (strLastErr) {
									strLastErr = String.format("Internal ERROR: database already contains document ID = '%s'", doc.id);
								}
								publishProgress(-2);
								return;
							}
							CoApp.deleteDoc(doc.id);

							doc.setType(16);
							doc.save(true);

						} else if (name.equalsIgnoreCase("Polozka")) {
							docItem.loadFromXML(xpp);
							// Lines are saved against the last Doklad read, so they must come
							// after it in the XML.
							docItem.save(doc);

						} else if (name.equalsIgnoreCase("Firma")) {
							firma.loadFromXML(xpp);
							firma.save();

						} else if (name.equalsIgnoreCase("Artikl")) {
							artikl.loadFromXML(xpp);
							artikl.save();

						} else if (name.equalsIgnoreCase("ArtiklIdentifikace")) {
							ib.loadFromXML(xpp);
							ib.save();

						} else if (name.equalsIgnoreCase("ArtiklJednotka")) {
							mj.loadFromXML(xpp);
							mj.save();
						}
					}
					eventType = xpp.next();
				}

				DBase.db.setTransactionSuccessful();

				// Set after the commit. onPostExecute returns this ID, the last document read, as
				// docID.
				extraData.clear();
				extraData.put(0, doc.id);

			} finally {
				try { if (DBase.db.inTransaction()) DBase.db.endTransaction(); } catch (Exception x) { }
			}

			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}

	/**
	 * Asks the server to cancel a packing document (key 0) with PickBalCancel. After a code-10
	 * reply the local copy is deleted when the job runs as commType 14.
	 */
	void cancelBaleni() throws Exception {
		CommCommand cc;

		String docID = (String)extraData.get(0);

		if (!connect()) return;

		dlgProg.setCancelable(false, R.string.msgImportRunning);

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.msgSendData);
		}
		publishProgress(7);

		String cmdStr = String.format("PickBalCancel|%s", docID);
		cc = new CommCommand(33, cmdStr);

		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			if (commType == 14)
				CoApp.deleteDoc(docID);

			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}

	/**
	 * Downloads one check template by ID (key 2) and imports it in one transaction. Settings go to
	 * CoApp and ServerConfig. Each Doklad element deletes the local template, its lines and any
	 * line details left without a line before it is saved. On success only the template ID remains
	 * in extraData, under key 0.
	 */
	void downloadKontrola() throws Exception {
		CommCommand cc;

		String docID = (String)extraData.get(2);

		if (!connect()) return;

		publishProgress(5);

		String cmdStr = String.format("KontrolaRead|%s", docID.replace("|", "")); // '|' separates command fields
		cc = new CommCommand(33, cmdStr);

		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			disconnect();
			publishProgress(8);

			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);

			XmlPullParser xpp = xmlFactory.newPullParser();
			String xml = GM.getXmlFromZip(cc.data, cc.dataLen);

			ContentValues cv;
			OVzorKontrola doc = new OVzorKontrola();
			OVzorKontrolaPolozka docItem = new OVzorKontrolaPolozka();
			OFirma firma = new OFirma();
			OArtikl artikl = new OArtikl();
			OArtiklBC ib = new OArtiklBC();
			OArtiklMJ mj = new OArtiklMJ();

			String cfgVal;

			try {
				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();

				DBase.db.beginTransaction();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String name = xpp.getName();
						if (name.equalsIgnoreCase("KontrolaData")) {
							cv = new ContentValues();

							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String attrName = xpp.getAttributeName(i);
								cfgVal = xpp.getAttributeValue(i);

								if (attrName.equalsIgnoreCase("SystemoveHeslo")) {
									CoApp.systemoveHeslo = GM.decrypt3DES(cfgVal);
									cv.put("SystemoveHeslo", cfgVal);

								} else if (attrName.equalsIgnoreCase("ZobrazovatObrazky")) {
									CoApp.autoShowImg = cfgVal.equalsIgnoreCase("true");
									cv.put("AutoZobrazovatObrazky", CoApp.autoShowImg);
								}
							}

							if (DBase.db.update("ServerConfig", cv, "", null) < 1) {
								synchronized (strLastErr) {
									strLastErr = "Updating record in ServerConfig failed!";
								}
								publishProgress(-2);
								return;
							}

						} else if (name.equalsIgnoreCase("Doklad")) {
							doc.loadFromXML(xpp);
							// Deletes the old copy before saving, so lines that are no longer on
							// the server do not survive.
							DBase.db.execSQL("DELETE FROM VzorKontrola WHERE ID = ?", new Object[] { doc.id });
							DBase.db.execSQL("DELETE FROM VzorKontrolaPolozka WHERE Vzor = ?", new Object[] { doc.id });
							DBase.db.execSQL("DELETE FROM VzorKontrolaPolozkaDetail WHERE Polozka NOT IN (SELECT ID FROM VzorKontrolaPolozka)");

							doc.save(true);

						} else if (name.equalsIgnoreCase("Polozka")) {
							docItem.loadFromXML(xpp);
							docItem.save(true);

						} else if (name.equalsIgnoreCase("Firma")) {
							firma.loadFromXML(xpp);
							firma.save();

						} else if (name.equalsIgnoreCase("Artikl")) {
							artikl.loadFromXML(xpp);
							artikl.save();

						} else if (name.equalsIgnoreCase("ArtiklIdentifikace")) {
							ib.loadFromXML(xpp);
							ib.save();

						} else if (name.equalsIgnoreCase("ArtiklJednotka")) {
							mj.loadFromXML(xpp);
							mj.save();
						}
					}
					eventType = xpp.next();
				}

				DBase.db.setTransactionSuccessful();

				extraData.clear();
				extraData.put(0, doc.id);

			} finally {
				try { if (DBase.db.inTransaction()) DBase.db.endTransaction(); } catch (Exception x) { }
			}

			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}

	/**
	 * Downloads one fulfilment template by ID (key 2) and imports it in one transaction. A
	 * template that a local document already fulfils (VykryvaVzor) aborts the import. Otherwise
	 * the template, its lines and orphaned details are replaced. On success only the template ID
	 * remains in extraData, under key 0.
	 */
	void downloadVyrizovani() throws Exception {
		CommCommand cc;

		String docID = (String)extraData.get(2);

		if (!connect()) return;

		publishProgress(5);

		String cmdStr = String.format("VyrizovaniRead|%s", docID.replace("|", "")); // '|' separates command fields
		cc = new CommCommand(33, cmdStr);

		if (sendCommand(cc) && receiveCommand(cc) && cc.cmd == 10) {
			disconnect();
			publishProgress(8);

			XmlPullParserFactory xmlFactory = XmlPullParserFactory.newInstance();
			xmlFactory.setNamespaceAware(true);

			XmlPullParser xpp = xmlFactory.newPullParser();
			String xml = GM.getXmlFromZip(cc.data, cc.dataLen);

			ContentValues cv;
			OVzor doc = new OVzor();
			OVzorPolozka docItem = new OVzorPolozka();
			OVzorPolozkaDetail vd = new OVzorPolozkaDetail();
			OFirma firma = new OFirma();
			OArtikl artikl = new OArtikl();
			OArtiklBC ib = new OArtiklBC();
			OArtiklMJ mj = new OArtiklMJ();

			String cfgVal;

			try {
				xpp.setInput(new StringReader(xml));
				int eventType = xpp.getEventType();

				DBase.db.beginTransaction();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					if (eventType == XmlPullParser.START_TAG) {
						String name = xpp.getName();
						if (name.equalsIgnoreCase("VyrizovaniData")) {
							cv = new ContentValues();

							for (int i = 0; i < xpp.getAttributeCount(); i++) {
								String attrName = xpp.getAttributeName(i);
								cfgVal = xpp.getAttributeValue(i);

								if (attrName.equalsIgnoreCase("SystemoveHeslo")) {
									CoApp.systemoveHeslo = GM.decrypt3DES(cfgVal);
									cv.put("SystemoveHeslo", cfgVal);

								} else if (attrName.equalsIgnoreCase("ZobrazovatObrazky")) {
									CoApp.autoShowImg = cfgVal.equalsIgnoreCase("true");
									cv.put("AutoZobrazovatObrazky", CoApp.autoShowImg);
								}
							}

							if (DBase.db.update("ServerConfig", cv, "", null) < 1) {
								synchronized (strLastErr) {
									strLastErr = "Updating record in ServerConfig failed!";
								}
								publishProgress(-2);
								return;
							}

						} else if (name.equalsIgnoreCase("Doklad")) {
							doc.loadFromXML(xpp);

							// A template already referenced by a local document is not replaced,
							// and the whole import rolls back.
							if (DatabaseUtils.longForQuery(DBase.db, "SELECT COUNT(*) FROM Doklad WHERE VykryvaVzor = ?", new String[] { String.valueOf(doc.id) }) > 0) {
								synchronized (strLastErr) {
									strLastErr = String.format("Internal ERROR: document '%s' is already executed", doc.cisloDokladu);
								}
								publishProgress(-2);
								return;
							}

							DBase.db.execSQL("DELETE FROM Vzor WHERE ID = ?", new Object[] { doc.id });
							DBase.db.execSQL("DELETE FROM VzorPolozka WHERE Vzor = ?", new Object[] { doc.id });
							DBase.db.execSQL("DELETE FROM VzorPolozkaDetail WHERE Polozka NOT IN (SELECT ID FROM VzorPolozka)");

							doc.save(true);

						} else if (name.equalsIgnoreCase("Polozka")) {
							docItem.loadFromXML(xpp);
							docItem.save(true);

						} else if (name.equalsIgnoreCase("PolozkaDetail")) {
							vd.loadFromXML(xpp);
							vd.save(true);

						} else if (name.equalsIgnoreCase("Firma")) {
							firma.loadFromXML(xpp);
							firma.save();

						} else if (name.equalsIgnoreCase("Artikl")) {
							artikl.loadFromXML(xpp);
							artikl.save();

						} else if (name.equalsIgnoreCase("ArtiklIdentifikace")) {
							ib.loadFromXML(xpp);
							ib.save();

						} else if (name.equalsIgnoreCase("ArtiklJednotka")) {
							mj.loadFromXML(xpp);
							mj.save();
						}
					}
					eventType = xpp.next();
				}

				DBase.db.setTransactionSuccessful();

				extraData.clear();
				extraData.put(0, doc.id);

			} finally {
				try { if (DBase.db.inTransaction()) DBase.db.endTransaction(); } catch (Exception x) { }
			}

			resultOK = true;
			return;
		}

		synchronized (strLastErr) {
			strLastErr = context.getString(R.string.errComm) + cc.getErrorMessage();
		}
		publishProgress(-2);
	}

    //----- MiniInvDownload      ------//
    //----- IN : 0=sklad, 12=grpID     ------//
    //------------------------------------------------------//
    void downloadMiniAudit() throws Exception {
        // Loads mini-inventory data for a group and a warehouse. In the XML a MiniInvData element
        // gives a storage position, and the ZasobaDetail rows after it are saved with the
        // warehouse, that position and the current time. Articles missing locally are created from
        // the row's article fields. Everything happens in one transaction.
        String skladKod = (String)extraData.get(0);
        String grpID = (String)extraData.get(12);

        if(!connect() || isCancelled()) return;

        // Download inventury
        publishProgress(5);
        CommCommand comm = new CommCommand(33, String.format("MiniInvRead|%s|%s", grpID, skladKod));
        if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
            synchronized (strLastErr) {strLastErr = context.getString(R.string.errComm) + comm.getErrorMessage();}
            publishProgress(-2);
            return;
        }
        disconnect();
        publishProgress(8);
        if(isCancelled()) return;

        // Rozparsovaní XMLka
        try {
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new StringReader(GM.getXmlFromZip(comm.data, comm.dataLen)));
            GregorianCalendar current = new GregorianCalendar();
            String skPozKod = "";
            OMiniInventuraDetail miniInventuraDetail = new OMiniInventuraDetail();

            // Remove current...
            DBase.db.beginTransaction();
            DBase.db.execSQL(String.format("DELETE FROM MiniInventuraDetail WHERE SkPoziceKod LIKE '%s'", ""));

            // Load inventury to Database
            OArtikl artiklDB = new OArtikl();
            for(int eventType = parser.getEventType(); eventType!=XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if(eventType == XmlPullParser.START_TAG) {
                    String xmlTag = parser.getName();

                    if(xmlTag.equalsIgnoreCase("MiniInvData"))
                        skPozKod = parser.getAttributeValue(null, "SkladovaPozice");
                    else if(xmlTag.equalsIgnoreCase("ZasobaDetail")) {
                        // A detail before any position aborts with an exception, and the
                        // transaction is rolled back in the finally block.
                        if(TextUtils.isEmpty(skPozKod))
                            throw new Exception("Internal ERROR: no SkPosKod specified");

                        miniInventuraDetail.loadFromXML(parser);
                        miniInventuraDetail.skladID = skladKod;
                        miniInventuraDetail.skPozKod = skPozKod;
                        miniInventuraDetail.dtEdit = current;
                        miniInventuraDetail.save(true);

                        // Chybějící artikl založit v DB
                        if(GM.isGuidValid(miniInventuraDetail.artiklID)) {
                            // Only a valid article GUID that is not found locally creates a new
                            // article, filled from the detail's code, catalog, name, barcode and
                            // unit.
                            artiklDB.load(miniInventuraDetail.artiklID);
                            if(!artiklDB.isValid()) {
                                artiklDB.id = miniInventuraDetail.artiklID;
                                artiklDB.kod = miniInventuraDetail.artiklKod;
                                artiklDB.katalog = miniInventuraDetail.artiklKatalog;
                                artiklDB.nazev = miniInventuraDetail.artiklNazev;
                                artiklDB.BC = miniInventuraDetail.artiklBC;
                                artiklDB.MJ = miniInventuraDetail.artiklMJ;
                                artiklDB.save();
                            }
                        }
                    }
                }
            }
            DBase.db.setTransactionSuccessful();
        }
        finally {
            try {
                if(DBase.db.inTransaction())
                    DBase.db.endTransaction();
            }
            catch (Exception e) {}
        }

        // Send OK to Activity...
        resultOK = true;
    }

    //----- MiniInvUpload    ------//
    //----- IN : 1=grpID, 2=MauID, out: Done / Exception      ------//
    //-------------------------------------------------------------//
    void uploadMiniAudit() throws Exception {
        // Dump po vyplnění miniInvDetail
        String grpID = (String)extraData.get(1);
        // Sends every local mini-inventory detail together with the user, group (key 1) and
        // inventory ID (key 2) inside one MiniInvSave command. Local rows are not changed
        // afterwards.
        String invID = (String)extraData.get(2);
        Cursor cr = null;

        StringWriter strWr = new StringWriter();
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(strWr);
            serializer.startDocument("windows-1250", null);
            serializer.startTag("", "MiniInvResult");
            GM.addXmlElement(serializer, "Vystavil", CoApp.user.nazev);
            GM.addXmlElement(serializer, "Vystavil_ID", CoApp.user.id);
            GM.addXmlElement(serializer, "Group_ID", grpID);
            GM.addXmlElement(serializer, "MiniInv_ID", invID);

            // Změněné zásoby do XMLka
            OMiniInventuraDetail invDetail = new OMiniInventuraDetail();
            cr = DBase.db.rawQuery("SELECT * FROM MiniInventuraDetail", null);
            cr.moveToFirst();
            while(!cr.isAfterLast()) {
                invDetail.load(cr);
                invDetail.saveToXML(serializer);
                cr.moveToNext();
            }

            serializer.endTag(serializer.getNamespace(), serializer.getName());
            serializer.endDocument();
            serializer.flush();
        }
        catch (Exception e) {
            synchronized (strLastErr) {
                strLastErr = String.format("%s\n\n%s", context.getString(R.string.errExportData), e.getMessage());
            }
            publishProgress(-3);
            return;
        }
        finally {
            try {
                if(cr != null && !cr.isClosed())
                    cr.close();
            }
            catch (Exception e) {}
        }
        // Cancellation is checked both before and after connecting, so a cancel during connect
        // stops before anything is sent.
        if(isCancelled() || !connect() || isCancelled()) return;

        // Send data to server
        dlgProg.setCancelable(false, R.string.msgImportRunning);
        synchronized (strLastErr) {strLastErr = context.getString(R.string.msgSendData);}
        publishProgress(7);
        CommCommand comm = new CommCommand(33, String.format("MiniInvSave|%s", strWr.toString()));
        if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
            synchronized (strLastErr) {strLastErr = context.getString(R.string.errComm) + comm.getErrorMessage();}
            publishProgress(-2);
        }
        else
            resultOK = true;
    }

    //----- downloadDocKUhrade       ------//
    //----- IN : 0=docFolder, 1=doktyp, 5=DocumentKUhradeList      ------//
    void downloadDocKUhrade() throws Exception {
        // Fills the caller's list (key 5) with documents to be paid. The flag sent is 1 for
        // document type 9 and 0 otherwise, followed by the folder from key 0. Nothing is written
        // to the local database.
        String docFolder = (String)extraData.get(0);
        int docTyp = (Integer)extraData.get(1);
        ArrayList<OHrazenyDoklad> docList = (ArrayList<OHrazenyDoklad>)extraData.get(5);

        // Connect
        if(!connect() || isCancelled()) return;

        // Download dokladů
        publishProgress(5);
        CommCommand comm = new CommCommand(33, String.format("DocKUhrade|%s|%s", docTyp == 9 ? "1" : "0", docFolder));
        if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
            synchronized (strLastErr) {strLastErr = context.getString(R.string.errComm) + comm.getErrorMessage();}
            publishProgress(-2);
            return;
        }
        disconnect();
        publishProgress(8);
        if(isCancelled()) return;

        // Rozparsovaní XMLka
        XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
        xmlFactoryObject.setNamespaceAware(true);
        XmlPullParser parser = xmlFactoryObject.newPullParser();
        parser.setInput(new StringReader(GM.getXmlFromZip(comm.data, comm.dataLen)));

        for(int eventType = parser.getEventType(); eventType!=XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            if(eventType == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase("Doklad")) {
                OHrazenyDoklad docDetail = new OHrazenyDoklad();
                docDetail.loadFromXML(parser);
                docList.add(docDetail);
            }
        }

        // Done
        resultOK = true;
    }

    //----- EETSendTrzba  ------//
    //----- IN : 1=uctenka, 2=prodejni misto, 3=sablona, 4=URL    ------//
    //------------------------------ OUT : Done / Exception ---//
    void EETOdeslatTrzbu() {
        // Sends a receipt as a SOAP POST to the URL in key 4, without the server socket. A
        // Potvrzeni element gives the FIK and sets stavEvidence 2. Each Chyba sets stavEvidence 1,
        // and each Chyba or Varovani with a code adds its code and text to the error text. Any
        // such entry makes the job fail with ERR_DATA, even when a FIK was received.
        OEETUctenka uctenka = (OEETUctenka)extraData.get(1);
        OEETProdejniMisto prodejniMisto = (OEETProdejniMisto)extraData.get(2);
        boolean sablona = (Boolean)extraData.get(3);
        String url = (String)extraData.get(4);

        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            synchronized (strLastErr) {strLastErr = context.getString(R.string.msgEETPrepareRequest);}
            publishProgress(7);

            // Příprava dat pro odeslání
            byte[] dataToSend = uctenka.prepareSoapRequest(prodejniMisto, sablona);

            // Try to send data
            synchronized (strLastErr) {strLastErr = context.getString(R.string.msgSendData);}
            publishProgress(7);

            // Counts attempts. It is increased before the connection opens, so failed sends are
            // counted too.
            uctenka.pocetOdeslani++;
            HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();

            if (conn instanceof HttpsURLConnection) {
                // get reference to SSL socket factory of the connection.
                HttpsURLConnection httpsConnection = (HttpsURLConnection) conn;

                // For HTTPS, a TLSv1.1 context using the sale point's trust manager is wrapped in
                // OEETSocketFactory and set on the connection.
                SSLContext sslContext = SSLContext.getInstance("TLSv1.1");
                sslContext.init(null, new TrustManager[] { prodejniMisto.trustManager }, null);
                SSLSocketFactory sf = sslContext.getSocketFactory();
                httpsConnection.setSSLSocketFactory(new OEETSocketFactory(sf));
            }
            conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            conn.setRequestProperty("Content-Length", String.format("%d", dataToSend.length));
            conn.setRequestProperty("SOAPAction", "http://fs.mfcr.cz/eet/OdeslaniTrzby");

            conn.setUseCaches(false);
            conn.setDoOutput(true);
            conn.setDoInput(true);

            conn.setRequestMethod("POST");

            OutputStream os = conn.getOutputStream();
            os.write(dataToSend);
            os.flush();
            os.close();
            synchronized (strLastErr) {strLastErr = context.getString(R.string.msgFinishDataComm);}
            publishProgress(6);
            is = conn.getInputStream();

            // Read data to buffer
            baos = new ByteArrayOutputStream();
            byte[] readBuffer = new byte[1024];
            // Reads the whole reply into memory until read returns 0 or -1.
            for(int readSize = is.read(readBuffer); readSize > 0; readSize = is.read(readBuffer))
                baos.write(readBuffer, 0, readSize);
            baos.flush();
            is.close();
            is = null;
            byte[] dataReceived = baos.toByteArray();
            baos.close();
            baos = null;
            // The confirmation time is when the full reply was read, before it is parsed.
            uctenka.datumCasPrijetiPotvrzeni.setTimeInMillis(System.currentTimeMillis());

            // Parse data
            XmlPullParserFactory xmlFactoryObject = XmlPullParserFactory.newInstance();
            xmlFactoryObject.setNamespaceAware(true);
            XmlPullParser parser = xmlFactoryObject.newPullParser();
            parser.setInput(new ByteArrayInputStream(dataReceived), "UTF-8");

            StringBuilder strErrors = new StringBuilder();
            for(int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
                if(eventType != XmlPullParser.START_TAG)
                    continue;
                String xmlTag = parser.getName();

                if(xmlTag.equalsIgnoreCase("Potvrzeni")) {
                    // Je to potvrzení o odeslání - máme FIK
                    for(int i = 0; i < parser.getAttributeCount(); i++) {
                        if(parser.getAttributeName(i).equalsIgnoreCase("FIK")) {
                            uctenka.FIK = parser.getAttributeValue(i);
                            uctenka.stavEvidence = 2; // potvrzena
                            break;
                        }
                    }
                    continue;
                }

                if(xmlTag.equalsIgnoreCase("Chyba")) {
                    // Na serveru došlo k chybě - získat kód chyby
                    uctenka.stavEvidence = 1; // chyba
                    for(int i = 0; i < parser.getAttributeCount(); i++) {
                        if(parser.getAttributeName(i).equalsIgnoreCase("Kod")) {
                            if(strErrors.length() > 0)
                                strErrors.append("\n");
                            // When the element has text, parser.next() lands on it and the text is
                            // appended. Otherwise the event it stepped onto is passed over by the
                            // loop's next().
                            strErrors.append(String.format("Chyba, kód: %s", parser.getAttributeValue(i)));
                            // Chyba může obsahovat i textový kód chyby - načti text v uzlu
                            if(parser.next() == XmlPullParser.TEXT)
                                strErrors.append(String.format("\n%s", parser.getText()));
                            break;
                        }
                    }
                    continue;
                }

                if(xmlTag.equalsIgnoreCase("Varovani")) {
                    // Varování - získat kód varování
                    for(int i = 0; i < parser.getAttributeCount(); i++) {
                        if(parser.getAttributeName(i).equalsIgnoreCase("Kod")) {
                            if(strErrors.length() > 0)
                                strErrors.append("\n");
                            strErrors.append(String.format("Varování, kód: %s", parser.getAttributeValue(i)));
                            // Varování může obsahovat i text - načti text v uzlu
                            if(parser.next() == XmlPullParser.TEXT)
                                strErrors.append(String.format("\n%s", parser.getText()));
                            break;
                        }
                    }
                }
            }

            // Načteno OK, nebo chyba ?
            if(strErrors.length() == 0) {
                resultOK = true;
                return;
            }

            // Hlášení chyb
            synchronized (strLastErr) {strLastErr = strErrors.toString();}
            publishProgress(-3);
        }
        catch (Exception e) {
            try {
                // Finish with error
                synchronized (strLastErr) {strLastErr = "" + e.getMessage();}
                publishProgress(-3);
            }
            finally {
                try {
                    if(is != null)
                        is.close();
                } catch (Exception ee) {}
                try {
                    if(baos != null)
                        baos.close();
                } catch (Exception ee) {}
            }
        }
        finally {
            try {
                if(is != null)
                    is.close();
            } catch (Exception e) {}
            try {
                if(baos != null)
                    baos.close();
            } catch (Exception e) {}
        }
    }

    //----- LockOrder    ------//
    //----- IN : 0=vzorID, 1=typvzor, 8=Bool lockOrder     ------//
    void lockOrder() {
        // Locks or unlocks the orders behind a template (key 0, with '|'-separated IDs). When
        // locking, each order must exist and be neither deleted nor done, a lock row is inserted
        // if none exists, and the owner must then be this device. On the first failure the orders
        // already locked are unlocked. Unlocking deletes this device's lock rows for all IDs in
        // one statement. Exceptions are handled here.
        String vzorID = (String)extraData.get(0);
        int typVzor = (Integer)extraData.get(1);
        boolean lockOrder = (Boolean)extraData.get(8);
        String order_section = "Objednavky_%s";

        try {
            // Connect
            if(!connect()) return;

            // Zamčení / odemčení objednávek
            publishProgress(8);
            String sql;
            CommCommand comm = new CommCommand();
            if(lockOrder) {
                int i = 0;
                for(List<String> vzorIDs = OVzor.getArrVzorID(vzorID); i < vzorIDs.size(); i++) {
                    String orderID = vzorIDs.get(i);

                    // typVzor 1 reads the received-orders section and any other value reads the
                    // issued-orders section.
                    comm.set(33, "SqlTable|" + String.format("SELECT Deleted, PriznakVyrizeno FROM "+order_section+" WHERE ID = '%s'",
                            typVzor == 1 ? "ObjednavkaPrijata" : "ObjednavkaVydana", orderID));
                    if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
                        synchronized (strLastErr) {strLastErr = String.format("%s - %s", new OVzor(orderID).cisloDokladu, context.getString(R.string.errComm) + comm.getErrorMessage());}
                        if(i > 0) unlockOrders(vzorIDs.subList(0, i)); // Odemkni předešlé...
                        publishProgress(-2);
                        return;
                    }
                    // Load from CMD
                    HashMap<String, String> hrOrder = new HashMap<>();
                    comm.getTableRow(hrOrder);
                    // Pokud Deleted či PriznakVyrizeno, nedokončuj zámek...
                    if(hrOrder.size() == 0 || hrOrder.get("deleted").equalsIgnoreCase("true") || hrOrder.get("priznakvyrizeno").equalsIgnoreCase("true")) {
                        // A missing order, or one flagged deleted or done, is not locked. Orders
                        // before index i are released first.
                        synchronized (strLastErr) {strLastErr = String.format("%s - %s", new OVzor(orderID).cisloDokladu, context.getString(R.string.errOrderDone));}
                        if(i > 0) unlockOrders(vzorIDs.subList(0, i)); // Odemkni předešlé...
                        publishProgress(-2);
                        return;
                    }

                    // Zámek založit, pokud ještě neexistuje
                    sql = "IF NOT EXISTS(SELECT ID FROM S5JET_Mobile_ZamekVykryvani WHERE Objednavka_ID = '%s')" +
                        " INSERT INTO S5JET_Mobile_ZamekVykryvani (Objednavka_ID, KodPda, Create_ID) VALUES ('%s', '%s', '%s')";
                    // The insert happens only when no lock exists. The select that follows tells
                    // whether this device or another one owns it.
                    comm.set(33, "SqlExecute|" + String.format(sql, orderID, orderID, setup.hhcCode, CoApp.user.id));
                    if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
                        synchronized (strLastErr) {strLastErr = String.format("%s - %s", new OVzor(orderID).cisloDokladu, context.getString(R.string.errComm) + comm.getErrorMessage());}
                        if(i > 0) unlockOrders(vzorIDs.subList(0, i)); // Odemkni předešlé...
                        publishProgress(-2);
                        return;
                    }
                    // Kontroluj aktuální stav v DB
                    comm.set(33, "SqlTable|" + String.format("SELECT KodPda FROM S5JET_Mobile_ZamekVykryvani WHERE Objednavka_ID = '%s'", orderID));
                    if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
                        synchronized (strLastErr) {strLastErr = String.format("%s - %s", new OVzor(orderID).cisloDokladu, context.getString(R.string.errComm) + comm.getErrorMessage());}
                        if(i > 0) unlockOrders(vzorIDs.subList(0, i + 1)); // Odemkni předešlé...
                        publishProgress(-2);
                        return;
                    }
                    comm.getTableRow(hrOrder);
                    // Zámek drží jiné zařízení => zámek objednávky neprovedu (někdo jiný vykrývá...)
                    if(hrOrder.size() == 0 || !setup.hhcCode.equalsIgnoreCase(hrOrder.get("kodpda"))) {
                        synchronized (strLastErr) {
                            if(hrOrder.size() == 0)
                                strLastErr = String.format("%s - Nepodařilo se nastavit zámek objednávky", new OVzor(orderID).cisloDokladu);
                            else
                                strLastErr = String.format("%s - %s\n(%s)", new OVzor(orderID).cisloDokladu, context.getString(R.string.errOrderLocked), hrOrder.get("kodpda"));
                        }
                        if(i > 0) unlockOrders(vzorIDs.subList(0, i)); // Odemkni předešlé...
                        publishProgress(-2);
                        return;
                    }
                }
            }
            else {
                // Odemkni
                vzorID = vzorID.replace("|", "','");
                // The '|' list was turned into a list of quoted IDs, so 'a|b' becomes 'a','b'
                // inside the IN ('...') clause.
                sql = "DELETE FROM S5JET_Mobile_ZamekVykryvani WHERE Objednavka_ID IN ('%s') AND KodPda = '%s'";
                comm.set(33, "SqlExecute|" + String.format(sql, vzorID, setup.hhcCode));
                if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
                    synchronized (strLastErr) {strLastErr = context.getString(R.string.errComm) + comm.getErrorMessage();}
                    publishProgress(-2);
                    return;
                }
            }

            // Done
            resultOK = true;
        }
        catch (Exception e) {
            // A closed or missing socket publishes DISCONNECTED (4), which shows nothing. Any
            // other exception publishes ERR_COMM with lock or unlock and the message.
            if(cliSocket == null || cliSocket.isClosed() || !cliSocket.isConnected())
                publishProgress(4);
            else {
                synchronized (strLastErr) {strLastErr = String.format("Order %s failed.\n%s", lockOrder ? "lock" : "unlock", e.getMessage());}
                publishProgress(-2);
            }
        }
        finally {
            try {disconnect();} catch (Exception e) {}
        }
    }

    /**
     * Releases the given orders for this device, quoted as ('id1','id2'). The reply is read so
     * that the stream stays in step, but its code is not checked.
     */
    void unlockOrders(List<String> orders) throws Exception {
        StringBuilder strOrdList = new StringBuilder();
        for(String ordID : orders) {
            if(strOrdList.length() > 0)
                strOrdList.append(',');
            strOrdList.append(String.format("'%s'", ordID));
        }
        String sql = "DELETE FROM S5JET_Mobile_ZamekVykryvani WHERE Objednavka_ID IN (%s) AND KodPda = '%s'";
        CommCommand comm = new CommCommand();
        comm.set(33, "SqlExecute|" + String.format(sql, strOrdList.toString(), setup.hhcCode));
        // Výsledek odemčení se nekontroluje
        if(sendCommand(comm))
            receiveCommand(comm);
    }

    //----- printMoneyForm ------//
    //----- IN : 1=formTempl, 2=repCount, 3=container\printer            ------//
    void printMoneyForm() throws Exception {
        // Asks the server to print a form template (key 1) with a repeat count (key 2) and a
        // container or printer number (key 3), sent as PrnForm|template|count|number.
        String frmTmp = (String)extraData.get(1);
        int repCount = (Integer)extraData.get(2);
        int container = (Integer)extraData.get(3);

        if(!connect()) return;

        // Send data
        synchronized (strLastErr) {strLastErr = context.getString(R.string.labelPrinting);}
        publishProgress(7);
        CommCommand comm = new CommCommand(33, String.format("PrnForm|%s|%d|%d", frmTmp, repCount, container));
        if(!sendCommand(comm) || !receiveCommand(comm) || comm.cmd != 10) {
            synchronized (strLastErr) {strLastErr = String.format("%s\n%s", context.getString(R.string.errPrint), comm.getErrorMessage());}
            publishProgress(-2);
        }
        else
            resultOK = true;
    }

    void printPDF() throws Exception {
        // Connects to the address and port in keys 1 and 2 without the logon step, and sends the
        // text in key 3 as the whole command-33 payload.
        String addr = (String) extraData.get(1);
        int port = (int) (Integer) extraData.get(2);
        String vyfak = (String) extraData.get(3);
        if (!connect(addr, port, false))
            return;
        synchronized (strLastErr) {
            strLastErr = context.getString(R.string.labelPrinting);
        }
        publishProgress(7);
        CommCommand cmd = new CommCommand(33, vyfak);   //print PDF

        if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) resultOK = true;
        else {
            synchronized (strLastErr) {
                strLastErr = String.format("%s\n%s", context.getString(R.string.errPrint), cmd.getErrorMessage());
            }
            publishProgress(-2);
        }
    }

    /**
     * Jobs 1 and 3 use the download port and every other job uses the upload port. Both go to
     * setup.addr with logon.
     */
    private boolean connect() {
        int port = setup.portUpl;
        if (commType == 1 || commType == 3) port = setup.portDnl;
        return connect(setup.addr, port, true);
    }

    /**
     * Opens a socket with Socket.connect and no explicit timeout, and wraps it in buffered data
     * streams. With logon, command 20 sends <hhcCode>|AND-<serial>, and a code-10 reply is
     * followed by the user-ID command. Every failure sets strLastErr, publishes ERR_CONNECT and
     * returns false, so callers only return.
     */
    private boolean connect(String addr, int port, boolean logon) {
        publishProgress(1);
        try {
            cliSocket = new Socket();
            cliSocket.connect(new InetSocketAddress(addr, port));
            streamIn = new DataInputStream(new BufferedInputStream(cliSocket.getInputStream()));
            streamOut = new DataOutputStream(new BufferedOutputStream(cliSocket.getOutputStream()));

            if (!logon) return true;
            CommCommand cmd = new CommCommand(20, String.format("%s|AND-%s", setup.hhcCode, setup.serial));
            if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) {
                //first reply byte 0 => progress dialog can't be cancelled
                if (cmd.dataLen > 0 && cmd.data[0] == 0) {
                    // Called from the background thread on the dialog created in onPreExecute.
                    // Cancelling stays disabled for the rest of this exchange.
                    dlgProg.setCancelable(false);
                }
                CommCommand cmdUser = new CommCommand(33,
                        String.format("LoginUserID|%s", CoApp.user.isValid() ? CoApp.user.id : "00000000-0000-0000-0000-000000000000"));
                // The reply is read so that the next receive belongs to the next request, but its
                // code is not checked.
                if (sendCommand(cmdUser))
                    receiveCommand(cmdUser);
                return true;
            } else {
                //not ok
                synchronized (strLastErr) {
                    strLastErr = String.format("%s%s", context.getString(R.string.errServerInit), cmd.getErrorMessage());
                }
            }
        } catch (Exception ex) {
            synchronized (strLastErr) {
                strLastErr = ("" + ex.getMessage());
            }
        }
        publishProgress(-1);
        return false;
    }

    /**
     * Closes the input stream, then the output stream, then the socket, ignoring errors, and nulls
     * each one. Repeated calls from the jobs, doInBackground and cancel therefore do nothing.
     */
    private void disconnect() {
        if (streamIn != null) {
            try {
                streamIn.close();
            } catch (IOException ignored) {
            }
            streamIn = null;
        }
        if (streamOut != null) {
            try {
                streamOut.close();
            } catch (IOException ignored) {
            }
            streamOut = null;
        }
        if (cliSocket != null) {
            try {
                cliSocket.close();
            } catch (IOException ignored) {
            }
            cliSocket = null;
        }
    }

    /**
     * Sends the name with command 111 and returns true only on a code-10 reply. Without a
     * connection it returns false and leaves strLastErr unchanged.
     */
    boolean existRemoteFile(String fileName) throws Exception {
        if (TextUtils.isEmpty(fileName)) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: existRemoteFile called with empty filename";
            }
            publishProgress(-2);
            return false;
        }
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;

        boolean res = false;
        CommCommand cmd = new CommCommand(111, fileName);
        if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) res = true;
        return res;
    }

    /**
     * An empty name publishes ERR_COMM. Otherwise the name goes out with command 111 and a code-10
     * reply returns true.
     */
    boolean deleteRemoteFile(String fileName) throws Exception {
        if (TextUtils.isEmpty(fileName)) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: deleteRemoteFile called with empty filename";
            }
            publishProgress(-2);
            return false;
        }
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;

        boolean res = false;
        CommCommand cmd = new CommCommand(111, fileName);
        if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) res = true;
        return res;
    }

    /**
     * Opens a remote file with command 100. The payload is mode and access as little-endian ints
     * followed by the path in UTF-16LE. With local true the path is the first field of the
     * ExportFileName reply. Otherwise, or when that reply is empty, it is <hhcCode>\<fileName>.
     * receiveFile uses 3 and 1, and sendFile and doUploadDB use 2 and 2.
     */
    boolean openRemoteFile(String fileName, int mode, int access, boolean local) throws Exception {
        if (TextUtils.isEmpty(fileName)) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: openRemoteFile called with empty filename";
            }
            publishProgress(-2);
            return false;
        }
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;

        ArrayList<String> lst = new ArrayList<>();
        String filePath;
        if (local) {
            CommCommand cmdT = new CommCommand(33, "ExportFileName|");
            if (!sendCommand(cmdT) || !receiveCommand(cmdT) || cmdT.cmd != 10) {
                synchronized (strLastErr) {
                    strLastErr = String.format("%s\n\n%s", context.getString(R.string.errServerDocNo), cmdT.getErrorMessage());
                }
                publishProgress(-2);
                return false;
            }
            if (cmdT.dataLen > 0 && cmdT.dataLen <= cmdT.data.length) {
                String s = new String(cmdT.data, 0, cmdT.dataLen, "UTF-16LE");
                GM.splitToList("|", s, lst);
            }
        }

        if (lst.size() > 0) filePath = lst.get(0);
        else filePath = String.format("%s\\%s", setup.hhcCode, fileName);
        byte[] bfnm = filePath.getBytes("UTF-16LE");

        CommCommand cmd = new CommCommand();
        cmd.cmd = 100;
        cmd.ensureDataLen(8 + bfnm.length); //data[0..7] - 2xint + fnm nechame v UTF-16
        // Example: the path AB\x.xml has 8 characters, which gives 16 name bytes after the two
        // ints, a 24-byte payload.
        ByteBuffer bb = ByteBuffer.wrap(cmd.data);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(mode);
        bb.putInt(access);
        bb.put(bfnm);
        if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) return true;
        else {
            //not ok
            synchronized (strLastErr) {
                strLastErr = String.format("%s\n(%s)%s", context.getString(R.string.errOpenRemoteFile), filePath, cmd.getErrorMessage());
            }
        }
        publishProgress(-2);
        return false;
    }

    boolean closeRemoteFile() throws Exception {
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;
        boolean res = false;
        CommCommand cmd = new CommCommand();
        cmd.cmd = 101;
        if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10) res = true;
        return res;
    }

    /**
     * Downloads a remote file in chunks. It opens the file, reads its length with command 107 as
     * an 8-byte little-endian long, and requests pieces of up to 16384 bytes with command 102
     * until every byte has arrived. Data goes into dest.buff, which is reused when it is large
     * enough, or into a temp file in the cache directory for very large files. The remote file is
     * closed on every exit.
     */
    boolean receiveFile(String fileName, FileData dest, boolean local) throws Exception {
        dest.length = 0;
        dest.tmpFile = null;

        if (TextUtils.isEmpty(fileName)) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: receiveFile called with empty filename";
            }
            publishProgress(-2);
            return false;
        }
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;

        if (!openRemoteFile(fileName, 3, 1, local)) return false;
        FileOutputStream fos = null;
        try {
            CommCommand cmd = new CommCommand();
            cmd.cmd = 107;
            // The length reply must be code 10 with exactly 8 data bytes, otherwise it is reported
            // as a length error.
            if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10 || cmd.data == null || cmd.dataLen != 8) {
                synchronized (strLastErr) {
                    strLastErr = String.format("%s\n(%s)%s", context.getString(R.string.errReadRemoteFileLen), fileName, cmd.getErrorMessage());
                }
                publishProgress(-2);
                return false;
            }
            ByteBuffer bb = ByteBuffer.wrap(cmd.data, 0, cmd.dataLen);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            long remoteLen = bb.getLong();
            // Lengths that are negative or larger than Integer.MAX_VALUE are rejected, because the
            // counters and the buffer are int-based.
            if (remoteLen < 0 || remoteLen > Integer.MAX_VALUE) {
                synchronized (strLastErr) {
                    strLastErr = String.format("%s\n(%s)", context.getString(R.string.errReadRemoteFileLen), fileName);
                }
                publishProgress(-2);
                return false;
            }
            int fileLen = (int) remoteLen;

            //large files go to a temp file in the cache dir instead of memory
            Runtime rt = Runtime.getRuntime();
            long maxMem = rt.maxMemory();
            // Example: with a heap limit of 268435456 bytes, 60% is about 161 MB, so a 100 MB file
            // stays in memory while a 200 MB one goes to a temp file. Files of 30000000 bytes or
            // less always stay in memory.
            if (fileLen > 30_000_000 && fileLen > maxMem * 0.6) {
                dest.tmpFile = File.createTempFile("MobileS5", null, context.getCacheDir());
                fos = new FileOutputStream(dest.tmpFile);
            } else {
                //- tahaj to rovno do dest.buff
                if (dest.buff == null || dest.buff.length < fileLen) dest.buff = new byte[fileLen];
            }

            while (dest.length < fileLen) {
                int ln2 = 16384;
                // The last request is shortened. A 40000-byte file is asked for as 16384, 16384
                // and 7232 bytes.
                if (fileLen - dest.length < ln2) ln2 = fileLen - dest.length;

                cmd.cmd = 102;
                cmd.ensureDataLen(4);
                ByteBuffer bb2 = ByteBuffer.wrap(cmd.data, 0, cmd.dataLen);
                bb2.order(ByteOrder.LITTLE_ENDIAN);
                bb2.putInt(ln2);
                // A reply longer than the bytes still missing is treated as an error, which keeps
                // every copy inside dest.buff.
                if (sendCommand(cmd) && receiveCommand(cmd) && cmd.cmd == 10 && cmd.dataLen <= fileLen - dest.length) {
                    if (fos != null) fos.write(cmd.data, 0, cmd.dataLen);
                    else System.arraycopy(cmd.data, 0, dest.buff, dest.length, cmd.dataLen);
                    dest.length += cmd.dataLen;
                    synchronized (strLastErr) {
                        // Example: 8192 of 40000 bytes shows 20 %.
                        strLastErr = String.format("%s - %s\n%d %%", fileName, context.getString(R.string.msgRcvData), (100L * dest.length) / fileLen); //musi byt 100L, inak pretecie int
                    }
                    publishProgress(6);
                } else {
                    //not ok
                    synchronized (strLastErr) {
                        strLastErr = String.format("%s\n(%s - %d %%)%s", context.getString(R.string.errReadRemoteFile), fileName, dest.length * 100 / fileLen, cmd.getErrorMessage());
                    }
                    publishProgress(-2);
                    return false;
                }
            }

            if (fos != null) {
                fos.flush();
                // After a temp-file download dest.length is reset to 0, so callers must read
                // dest.tmpFile rather than dest.buff.
                dest.length = 0;
            }
            return true;
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception ignored) {
                }
            }
            closeRemoteFile();
        }
    }

    boolean sendFile(String fileName, byte[] buff) throws Exception {
        return sendFile(fileName, buff, buff == null ? 0 : buff.length);
    }

    /**
     * Uploads bufLen bytes from buff into a remote file opened with mode 2 and access 2, in chunks
     * of up to 16384 bytes with command 103, waiting for a code-10 reply after each chunk. An
     * empty name or empty data is rejected before the file is opened. The remote file is closed on
     * every exit.
     */
    boolean sendFile(String fileName, byte[] buff, int bufLen) throws Exception {
        if (TextUtils.isEmpty(fileName)) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: sendFile called with empty filename";
            }
            publishProgress(-2);
            return false;
        }
        if (buff == null || bufLen == 0) {
            synchronized (strLastErr) {
                strLastErr = "INTERNAL ERROR: sendFile called with empty data";
            }
            publishProgress(-2);
            return false;
        }
        if (!openRemoteFile(fileName, 2, 2, false)) return false;

        try {
            int ln = 0;
            CommCommand cmd = new CommCommand();
            while (ln < bufLen) {
                int ln2 = 16384;
                if (bufLen - ln < ln2) ln2 = bufLen - ln;
                if (!sendCommand(103, buff, ln, ln2)) {
                    synchronized (strLastErr) {
                        strLastErr = String.format("%s\n(%s - %d %%)", context.getString(R.string.errWriteRemoteFile), fileName, (ln * 100) / bufLen);
                    }
                    publishProgress(-2);
                    return false;
                } else if (receiveCommand(cmd) && cmd.cmd == 10) {
                    ln += ln2;
                    synchronized (strLastErr) {
                        // The percentage covers acknowledged bytes and uses int arithmetic. For
                        // example, after two chunks of a 40000-byte buffer it is 3276800 / 40000 =
                        // 81 %.
                        strLastErr = String.format("%s - %s\n%d %%", fileName, context.getString(R.string.msgSendData), (ln * 100) / bufLen);
                    }
                    publishProgress(7);
                } else {
                    //not ok
                    synchronized (strLastErr) {
                        strLastErr = String.format("%s\n(%s - %d %%)%s", context.getString(R.string.errWriteRemoteFile), fileName, (ln * 100) / bufLen, cmd.getErrorMessage());
                    }
                    publishProgress(-2);
                    return false;
                }
            }
            return true;
        } finally {
            closeRemoteFile();
        }
    }

    /**
     * A frame is the command code and data length as 4-byte little-endian ints, then the data
     * bytes, flushed at once. For example, command 33 with 10 bytes starts 21 00 00 00 0A 00 00
     * 00.
     */
    public boolean sendCommand(CommCommand cmd) throws IOException {
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;
        // A dataLen larger than the buffer, or a null buffer, sends an empty frame instead of
        // failing.
        if (cmd.data == null || cmd.data.length < cmd.dataLen) cmd.dataLen = 0;
        writeIntLE(cmd.cmd);
        writeIntLE(cmd.dataLen);
        if (cmd.dataLen > 0) streamOut.write(cmd.data, 0, cmd.dataLen);
        streamOut.flush();
        return true;
    }

    /**
     * Writes the same frame from a slice of an array without copying it into a CommCommand, and is
     * used for file chunks. A slice that does not fit in the array is sent with length 0.
     */
    public boolean sendCommand(int cmdCode, byte[] data, int off, int len) throws IOException {
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;
        if (data == null || data.length - off < len) len = 0;
        writeIntLE(cmdCode);
        writeIntLE(len);
        if (len > 0) streamOut.write(data, off, len);
        streamOut.flush();
        return true;
    }

    /**
     * Reads one frame into cmd after resetting it. ensureDataLen has to leave dataLen equal to
     * len, and readFully then blocks until that many bytes arrive or throws at the end of the
     * stream. A negative length throws IOException.
     */
    public boolean receiveCommand(CommCommand cmd) throws Exception {
        if (cliSocket == null || !cliSocket.isConnected() || streamOut == null || streamIn == null) return false;
        if (cmd == null) return false;

        cmd.reset();
        cmd.cmd = readIntLE();
        int len = readIntLE();
        if (len < 0) throw new IOException("Invalid data length: " + len);
        cmd.ensureDataLen(len);
        if (cmd.dataLen > 0) streamIn.readFully(cmd.data, 0, cmd.dataLen);
        return true;
    }

    /**
     * Writes the lowest byte first, so 0x01020304 goes out as 04 03 02 01.
     */
    void writeIntLE(int num) throws IOException {
        streamOut.write(num & 0xFF);
        streamOut.write((num >> 8) & 0xFF);
        streamOut.write((num >> 16) & 0xFF);
        streamOut.write((num >> 24) & 0xFF);
    }

    /**
     * Rebuilds the int lowest byte first. The & 0xFF keeps each byte unsigned, so the bytes 0A 00
     * 00 00 give 10 and FF FF FF FF gives -1.
     */
    int readIntLE() throws IOException {
        int b1 = streamIn.read() & 0xFF;
        int b2 = streamIn.read() & 0xFF;
        int b3 = streamIn.read() & 0xFF;
        int b4 = streamIn.read() & 0xFF;

        return (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
    }
}
