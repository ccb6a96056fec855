/*
 * Sends a prepared byte buffer to a printer on a background thread. The link is a file, a TCP
 * socket or a Bluetooth RFCOMM socket, chosen by setup.portType. The buffer is written copyCnt
 * times in 2048-byte chunks, and the link is closed in every outcome. The worker reports through
 * publishProgress codes, which onProgressUpdate turns into progress-dialog text or error dialogs,
 * with detail text passed in strMsg. Cancelling the ProgressDialog shown in onPreExecute cancels
 * the task and closes the link, and the finish listener is called at most once.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

class TaskPrint extends AsyncTask<Void,Integer,Void> {

	/**
	 * Fixed service UUID passed to both record-based socket factories in connectBT.
	 */
	static final UUID BT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private Context context;
	private SetupPrint setup;
	/**
	 * Bytes sent for each copy; the cutter splice reads them but never changes them.
	 */
	private byte []data;
	private int copyCnt;
	private GM.FinishListener finishListener;

	//---- komunikace ----------------------------------------------
	private ProgressDialog dlgProg;
	/**
	 * Set by openPrinter for whichever port was opened; cliSocket and btSocket stay null unless
	 * their port type is used, so closePrinter closes only what is non-null.
	 */
	private OutputStream streamOut;
	private Socket cliSocket;
	private BluetoothSocket btSocket;
	/**
	 * Written on the worker thread and read on the UI thread in onProgressUpdate, hence volatile.
	 */
	private volatile String strMsg;
	/**
	 * Set true only after every copy is written and flushed; onPostExecute reports completion only
	 * when it is true.
	 */
	private boolean resultOK; 
  
  // taskFlag values
  final static int OPENING   = 1;
  final static int PRINTING  = 2;
  final static int FINISH    = 3;
  final static int ERR_OPEN  = -1;
  final static int ERR_PRINT = -2;

	/**
	 * The listener is cleared after the call, so of the success, error-dismiss and cancel paths
	 * only the first one to run notifies it.
	 */
	private void reportResult() {
		if ( finishListener == null )
			return;
		finishListener.onFinished(resultOK);
		finishListener = null;
	}
	
  public TaskPrint(final Context context_, final SetupPrint setup_, final byte []data_, final int copyCnt_, final GM.FinishListener finishListener_) {
  	dlgProg = null;
  	streamOut = null;
  	cliSocket = null;
  	btSocket = null;
  	strMsg = "";
  	resultOK = false;
  	data = data_;
  	context = context_;
  	setup = setup_;
  	copyCnt = copyCnt_;
  	finishListener = finishListener_;
	}

	@Override
  protected Void doInBackground(final Void... arg0) {
		try {
			if ( openPrinter() ) {
				
				int cutter_split_pos = -1;
				byte cutter_cmd_data[] = null;
				// Only for printer type 8 with hasCutter are the six command bytes built and the
				// last "^XZ" located; the scan stops at pos 3, so a "^XZ" starting at index 0 is
				// never found and cutter_split_pos stays -1.
				if ( setup.prnType == 8 && setup.hasCutter ) {   
					cutter_cmd_data = new byte[6];
					String cCutter = "^MMC,N";
					for( int i = 0; i < 6; i++ )
						cutter_cmd_data[i] = (byte)( cCutter.charAt(i) & 0x0ff );
					// cutter command is inserted right before the last "^XZ"
					for ( int pos = data.length - 1; pos > 2; pos-- ) {
						if( data[pos-2] == '^' && data[pos-1] == 'X' && data[pos] == 'Z' ) {
							cutter_split_pos = pos - 2;
							break;
						}
					}
				}
					
				// A copyCnt of zero or less writes nothing, yet still publishes FINISH and sets
				// resultOK.
				int i=0;
				for ( int p=0; p<copyCnt; p++ ) {
					for ( i=0; i<data.length; ) {
						int len = Math.min(2048,data.length-i);

						// check for cutter cmd insertion
						if( p == copyCnt - 1 && cutter_split_pos > 0 && (i + len ) > cutter_split_pos  ) {
							len = cutter_split_pos - i;
							if ( len > 0 ) {
								streamOut.write(data, i, len);
							}
							streamOut.write(cutter_cmd_data);
							// Cleared so the cutter bytes are inserted only once.
							cutter_split_pos = -1;
						}
						else
							streamOut.write(data,i,len);
						i += len;
						synchronized (strMsg) {
							// The percentage uses integer division of bytes sent, so 2048 of 5000
							// bytes shows 40 %.
							strMsg = String.format("%s \n%d %%",context.getString(R.string.msgPrinting), i*100/data.length);
						}
						publishProgress(PRINTING);
						// An interrupt from cancel(true) throws here and lands in the catch, but
						// the resulting ERR_PRINT is dropped because the task is already
						// cancelled.
						Thread.sleep(150, 0);
					}
					streamOut.flush();
				}
				publishProgress(FINISH);
				resultOK = true;
			}
		} catch (Exception e) {
			synchronized (strMsg) {
				strMsg = "" + e.getMessage();
			}
			publishProgress(ERR_PRINT);
		} finally {
			// Runs after success, open failure and write failure alike; closePrinter reports its
			// own close errors.
			try {
				closePrinter();
			} catch (Exception e) { }
		}
		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// The dialog is indeterminate and can be cancelled by the user.
		dlgProg = ProgressDialog.show(
				context,
				context.getString(R.string.app_name),
				context.getString(R.string.labelPrinting),
				true, true);
		// cancel(true) interrupts the worker, and closing the link here can also make a write or
		// connect blocked on it fail.
		dlgProg.setOnCancelListener( new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
				closePrinter();
			}
		});
		// The keep-screen-on flag added below lasts only while this dialog is shown.
		dlgProg.setOnDismissListener( new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if ( context instanceof Activity )
					((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
		if ( context instanceof Activity )
			((Activity)context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onPostExecute(Void result) {
		// Only success is reported here; failures are reported when their error dialog is
		// dismissed.
		if ( dlgProg != null && dlgProg.isShowing() )
			dlgProg.dismiss();
		if ( resultOK )
			reportResult();
	}

	@Override
  protected void onCancelled() {
		super.onCancelled();
		closePrinter();
		reportResult();
	}	

	@Override
	protected void onProgressUpdate(Integer...values) {
		// Updates that arrive after cancellation are dropped, so no error dialog appears for a
		// cancelled print.
		if ( values!=null && values.length>0 && !isCancelled() ) {
			// FINISH has no case and changes nothing on screen.
			switch (values[0]) {
			case PRINTING:
				synchronized (strMsg) {
					dlgProg.setMessage(strMsg);
				}
				break;
			case OPENING:
				dlgProg.setMessage(context.getString(R.string.msgPrinterOpening));
				break;
			case ERR_OPEN:
				synchronized (strMsg) {
					GM.ShowError(
							context,
							String.format("%s\n\n%s",context.getString(R.string.errOpenPrn),strMsg),
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) { reportResult(); }
							}
							);
				}
				break;
			case ERR_PRINT:
				synchronized (strMsg) {
					GM.ShowError(
							context,
							String.format("%s\n\n%s",context.getString(R.string.errPrint),strMsg),
							new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialog) { reportResult(); }
							}
							);
				}
				break;
			}
		} else
			super.onProgressUpdate(values);
	}

  //---- Bluetooth specific -----------------------------------------------------------------------
	private static boolean btPrefferVer1 = true;
  
  /**
   * With btPreferVer1 it builds a socket from the service UUID, looking up the insecure variant by
   * reflection; otherwise it reflectively calls the channel-number factory for RFCOMM channel 1.
   * Discovery is cancelled before connect because a running discovery slows connections.
   */
  private void connectBT(BluetoothAdapter btAdapter, BluetoothDevice btDevice, final boolean btPreferVer1) throws Exception {
  	if ( btPreferVer1 )
    	if ( setup.BTsecure )
    		btSocket = btDevice.createRfcommSocketToServiceRecord(BT_UUID);
      else {
      	Method m = btDevice.getClass().getMethod("createInsecureRfcommSocketToServiceRecord", new Class[] {UUID.class});
      	btSocket = (BluetoothSocket) m.invoke(btDevice, BT_UUID);
      }
  	else {
      // connect directly to RFCOMM channel 1
      Method m = ( setup.BTsecure ) ? btDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class}) : 
      	                              btDevice.getClass().getMethod("createInsecureRfcommSocket", new Class[] {int.class});
      btSocket = (BluetoothSocket)m.invoke(btDevice, Integer.valueOf(1));
  	}
  	btAdapter.cancelDiscovery();
  	btSocket.connect();
  }

  /**
   * Returns true only with streamOut set; on false, strMsg holds the reason and ERR_OPEN has been
   * published.
   */
  boolean openPrinter() {
		publishProgress(OPENING);
		try {
			switch ( setup.portType ) {
			case 0:
				//-- file on storage card --
				File sdcard = Environment.getExternalStorageDirectory();
				if ( !sdcard.canWrite() ) {
					synchronized (strMsg) {
						strMsg = String.format("Cannot write file to storage card root (%s)!",sdcard.toString());
					}
					publishProgress(ERR_OPEN);
					return false;
				}
				// The file name and location are fixed, and FileOutputStream truncates, so each
				// print overwrites the previous file.
				File file = new File(sdcard,"Print.prn");
				streamOut = new FileOutputStream(file);
				break;
			case 1:
				//-- network socket --
				cliSocket = new Socket();
				// No connect timeout is given, so an unreachable host blocks until the system
				// gives up.
				cliSocket.connect( new InetSocketAddress(setup.IPaddr, setup.IPport));
				streamOut = cliSocket.getOutputStream();
				break;
			case 2:
			  //-- Bluetooth --
	      boolean btPreferedVer = btPrefferVer1;
        // Four retries mean up to five attempts, shown as "1/5" to "5/5" and spaced 1500 ms apart.
        final int retryCount = 4;
        final int retryDumpTimeout = 1500;
        if (Looper.myLooper() == null) {
          Looper.prepare();
        }
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            synchronized (strMsg) {
            	strMsg = context.getString(R.string.errBluetooth);
            }
            publishProgress(ERR_OPEN);
            return false;
        }
        if (!btAdapter.isEnabled()) {
            synchronized (strMsg) {
            	strMsg = context.getString(R.string.errBluetooth);
            }
            publishProgress(ERR_OPEN);
            return false;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(setup.BTaddr)) {
            synchronized (strMsg) {
            	strMsg = context.getString(R.string.errBluetoothDevice);
            }
            publishProgress(ERR_OPEN);
            return false;
        }
        BluetoothDevice btDevice = btAdapter.getRemoteDevice(setup.BTaddr);
        int retryCnt = 0;
        while ( true ) {
        	try {
      			synchronized (strMsg) {
      				strMsg = String.format("%s - %d/%d", 
      					context.getString(R.string.msgPrinterOpening), retryCnt+1, retryCount+1);
      			}
      			publishProgress(PRINTING);
            // A socket left over from a failed attempt is closed before a new one is built.
            if ( btSocket != null ) {
            	try { btSocket.close(); } catch (Exception e2) { }
              btSocket = null;
            }
            connectBT(btAdapter, btDevice, btPreferedVer);
            // Only a method that connected is stored as the preference.
            btPrefferVer1 = btPreferedVer;
            break;
        	} catch (Exception e) {
        		// After the fifth failure the last exception goes to the outer catch and becomes
        		// ERR_OPEN.
        		if ( retryCnt >= retryCount )
        			throw e;
        		// toggle connect method
            btPreferedVer = !btPreferedVer;
            Thread.sleep(retryDumpTimeout);
        		retryCnt++;
        	}
        }        	
        streamOut = btSocket.getOutputStream();
				break;
			default:
				synchronized (strMsg) {
					strMsg = String.format(
					    "Internal ERROR: unsupported port type required (%d)!",
					    setup.portType
					);
				}
				publishProgress(ERR_OPEN);
				return false;
			}
		} catch (Exception e) {
			synchronized (strMsg) {
				strMsg = "" + e.getMessage();
			}
			publishProgress(ERR_OPEN);
			return false;
		}
		return true;
	}
  
	/**
	 * Synchronized because it runs from the worker's finally block and from the UI thread's cancel
	 * paths. Nulling each field makes a repeat call a no-op, and each close failure publishes
	 * ERR_PRINT with a fixed message.
	 */
	synchronized void closePrinter() {
		if ( streamOut != null ) {
			try {
				streamOut.flush();
				streamOut.close();
			} catch (IOException e) {
				synchronized (strMsg) {
					strMsg = "Closing printer failed!";
				}
				publishProgress(ERR_PRINT);
			}
			streamOut = null;
		}
		if ( cliSocket != null ) {
			try {
				cliSocket.close();
			} catch (IOException e) {
				synchronized (strMsg) {
					strMsg = "Closing printer failed!";
				}
				publishProgress(ERR_PRINT);
			}
			cliSocket = null;
		}
  	if ( btSocket != null ) {
			try {
				btSocket.close();
			} catch (IOException e) {
				synchronized (strMsg) {
					strMsg = "Closing printer failed!";
				}
				publishProgress(ERR_PRINT);
			}
			btSocket = null;
  	}
	}
}
