package cz.zenrario.mobiles5;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

class TaskComm extends AsyncTask<Void, Integer, Void> {
	final static String DATA_SEP = ";";
	final static int PACKET_SIZE = 16384;
	
	final static int ERR_CONNECT = -1;
	final static int ERR_COMM = -2;
	final static int ERR_DATA = -3;

	final static int CONNECTING = 1;
	final static int DISCONNECTED_REMOTE = 3;
	final static int DISCONNECTED = 4;
	final static int CONVERTONSERVER = 5;
	final static int DATARCV = 6;
	final static int DATASEND = 7;
	final static int FINISH = 8;
	final static int UPDATE_UPLDATA = 9;
	final static int CONTINUE_DNL = 10;
	
	static boolean isActiveComm = false;

	private ProgressDialogEx dlgProg = null;
	private Socket cliSocket = null;
	private DataInputStream streamIn = null;
	private DataOutputStream streamOut = null;
	private String strLastErr = "";
	private boolean resultOK = false;

	private Context context = null;
	private int commType = 0;
	private SetupComm setup = null;
	public HashMap<Integer, Object> extraData = new HashMap<Integer, Object>();

	private CoCommunication.CommResultListener onCommResult = null;
	private void reportResult(Bundle commResult) {
		if(onCommResult != null) {
			onCommResult.onResult(resultOK, commResult);
			onCommResult = null;
		}
	}

	public TaskComm(Context context, SetupComm setup, int commType) {
		this(context, setup, commType, null);
	}

	public TaskComm(Context context, SetupComm setup, int commType, CoCommunication.CommResultListener callback) {
		this.context = context;
		this.setup = setup;
		this.commType = commType;
		this.onCommResult = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		resultOK = false;
		if(isActiveComm) return null;
		isActiveComm = true;
		try {
			switch(commType) {
			case 1: // Download databazi
				doDownload();
				break;
			case 3: // Upload a download databazi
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
			try { disconnect(); } catch(Exception e2) { }
			isActiveComm = false;
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		dlgProg = new ProgressDialogEx(context);
		int resTitleId;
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
		dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				TaskComm.this.cancel(true);
				disconnect();
			}
		});
		dlgProg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override public void onDismiss(DialogInterface arg0) {
				if(context instanceof Activity) ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
			
		});
		dlgProg.show();
		if(context instanceof Activity) ((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPostExecute(Void result) {
		if(dlgProg != null && dlgProg.isShowing()) dlgProg.dismiss();

		if(resultOK) {
			switch(commType) {
			case 1: // Download databazi
			case 3: // Upload a download databazi
				if(context instanceof ActMain) {
					((ActMain)context).login();
				} else {
					try { CoApp.init(context, null); } catch(Exception cae) { GM.ShowErrorAndFinish(context, cae, R.string.errDataRead); }
				}
				break;
            case 4: // Vytvoření nového čísla dokladu pro tablet
                if (extraData.size() == 2) {
					Bundle commResult = new Bundle();
					commResult.putString("cislo", (String)extraData.get(7));
					commResult.putString("docNo", (String)extraData.get(2));
					reportResult(commResult);
                }
                break;
			case 12: // Download changed data from server (packing)
				if (extraData.size() == 1) {
					Bundle commResult = new Bundle();
					commResult.putString("docID", (String)extraData.get(0));
					reportResult(commResult);
				}
				break;
				case 20: // Download changed data from server (kontrola)
				case 22: // Download changed data from server (vyrizovani)
					if (extraData.size() == 1) {
						Bundle commResult = new Bundle();
						commResult.putString("docID", (String)extraData.get(0));
						reportResult(commResult);
					}
				break;
			default:
				reportResult(null);
				break;
			}
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		disconnect();
		reportResult(null);
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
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
			synchronized(strLastErr) { GM.ShowError(context, String.format("%s\n\n%s", context.getString(R.string.errConnect), strLastErr), new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { TaskComm.this.reportResult(null); } }); }
			break;
		case ERR_COMM:
			synchronized(strLastErr) { GM.ShowError(context, strLastErr, new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { TaskComm.this.reportResult(null); } }); }
			break;
		case ERR_DATA:
			synchronized(strLastErr) { GM.ShowError(context, strLastErr, new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { TaskComm.this.reportResult(null); } }); }
			break;
		case DISCONNECTED_REMOTE:
		case DISCONNECTED:
			if(values[0] == DISCONNECTED_REMOTE) GM.ShowInfo(context, "The remote closed connection!", new DialogInterface.OnDismissListener() { @Override public void onDismiss(DialogInterface dialog) { TaskComm.this.reportResult(null); } });
		}
	}
	
	void doDownload() throws Exception {
		if(!connect()) return;
		
		CommCommand cmd;
		
        // Send command to convert database at the server
		publishProgress(CONVERTONSERVER);
		cmd = new CommCommand();
		cmd.cmd = 30;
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
				if(!receiveFile("MobileS5A_Data.zip", fd, true)) return;
				try { disconnect(); } catch(Exception ce) {}

				publishProgress(FINISH);
				InputStream in = inZip = new GZIPInputStream(fd.tmpFile != null ? new FileInputStream(fd.tmpFile) : new ByteArrayInputStream(fd.buff));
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
				try { fd.tmpFile.delete(); } catch(Exception ignored) {}
				
				DBase.open(CoApp.hhcNo);
				dlgProg.setCancelable(true);
			}
			if(res) resultOK = true;
		}
	}
}
