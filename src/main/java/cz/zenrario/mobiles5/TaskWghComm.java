/*
 * Polls a weighing device over TCP on a background thread. Each period it sends a request and
 * reads a fixed 66-byte reply, then parses gross weight, ident number and terminal number into a
 * shared OWeightData. It then publishes WGH_UPDATE, which onProgressUpdate hands to the listener
 * on the UI thread. The caller steers polling through the public flags bRun and bFinish. Any
 * exception ends the task with ERR, onWghError and an error dialog, and streams and socket are
 * closed in every outcome.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

class TaskWghComm extends AsyncTask<Void,Integer,Void> {

	static final int WGH_UPDATE    =  1;
	static final int ERR           = -1;
	
	private Context context;
	private SetupWghMachine setup;
	private OnWghListener onWghListener;
	
	/**
	 * Set from outside while the task runs: setting bFinish makes the next cycle send the closing
	 * request and deliver onWghFinish. doInBackground resets both flags at start, so values set
	 * before it runs are lost.
	 */
	public volatile boolean bRun;
	public volatile boolean bFinish;
	
	//---- komiunikace -----------------------------
	private Socket cliSocket;
	private InputStream  streamIn;
	private OutputStream streamOut;
	private String strRcv;
	/**
	 * Written by the worker and read by the listener, with both sides locking it.
	 */
	private OWeightData wghData;
	
	public TaskWghComm(final Context context_, final SetupWghMachine setup_, OnWghListener onWghListener_) {
		super();
		bRun = true;
		bFinish = false;
		cliSocket = null;
		streamIn = null;
		streamOut = null;
		context = null;
		setup = null;
		onWghListener = null;
		strRcv = "";
		wghData = new OWeightData();
		context = context_;
		setup = setup_;
		onWghListener = onWghListener_;
	}

	@Override
  protected Void doInBackground(final Void... arg0) {
		try {
			bRun = true;
			bFinish = false;
      final int weightLenChar = 8;  //delka pole vahy (pocet znaku)
			cliSocket = new Socket();
			// Connect and each read time out after 5000 ms.
			cliSocket.connect(new InetSocketAddress(setup.IPaddr, setup.IPport),5000);
			cliSocket.setSoTimeout(5000);
			streamIn = cliSocket.getInputStream();
			streamOut = cliSocket.getOutputStream();
			final int responseLen = 66;   //celkova delka odpovedi
			// "<RM1>" is sent on each polling cycle and "<RN1>" once for the final request.
			final byte []sendRP = "<RM1>".getBytes("US-ASCII");
			final byte []sendRN = "<RN1>".getBytes("US-ASCII");
			byte []result = new byte[responseLen];
			int i,len;
			while ( !isCancelled() && cliSocket!=null && cliSocket.isConnected() ) {
				if ( bRun ) {
					// Once bFinish is seen, bRun is cleared before the write, so this cycle sends
					// sendRN and later cycles only sleep.
					if ( bFinish )
						// zastaveni cteni
						bRun = false;
					streamOut.write(bRun ? sendRP : sendRN);
					streamOut.flush();
					i = 0;
					// Reads until exactly 66 bytes have arrived: a short read loops, end of stream
					// throws, and a silent device trips the read timeout.
					do {
						len = streamIn.read(result, i, responseLen-i);
						if ( len < 0 )
							throw new IOException("Connection closed");
						i += len;
					} while ( i < responseLen );
					synchronized (wghData) {
						// The weight comes from the 8 characters at offset 23; for example "
						// 12,50 " is trimmed and passed to GM.parseDouble as "12.50". If that
						// throws, GM.parseQty gets the trimmed original text.
						final String str = (new String(result,23,weightLenChar,"US-ASCII")).trim();
						try {
							wghData.grossWgh = GM.parseDouble(str.replace(',','.'));
						} catch ( Exception e ) {
							wghData.grossWgh = GM.parseQty(str);
						}
						// The ident number is bytes 18–21 and the terminal number is bytes 52–54.
						wghData.identNo = (new String(result,18,4,"US-ASCII")).trim();
						wghData.terminalNo = (new String(result,52,3,"US-ASCII")).trim();
					}
		      publishProgress(WGH_UPDATE);
				}
				// The sleep also runs when polling has stopped; cancel(true) interrupts it and
				// ends the loop through the catch.
				Thread.sleep(setup.wghPeriod);
			}
		} catch (Exception e) {
			synchronized (strRcv) {
				strRcv = "" + e.getMessage();
			}
			publishProgress(ERR);
		} finally {
			
			try {
				if ( streamIn != null ) {
					try { streamIn.close(); } catch (IOException e) { }
					streamIn = null;
				}
				if ( streamOut != null ) {
					try { streamOut.close(); } catch (IOException e) { }
					streamOut = null;
				}
				if ( cliSocket != null ) {
					try { cliSocket.close(); } catch (IOException e) { }
					cliSocket = null;
				}
			} catch (Exception e) { }
			
		}
		return null;
	}

	@Override
	protected void onProgressUpdate(final Integer... args) {
		if ( args!=null && args.length>0 && !isCancelled() ) {
			switch (args[0]) {
			case WGH_UPDATE:
				if ( onWghListener == null )
					break;
				// volame obsluhu aktualizace
				if ( bRun ) {
					synchronized (wghData) {
						try {
							onWghListener.onWghUpdate(wghData);
						} catch (Exception e) { }
					}
				} else {
					if ( bFinish )
						synchronized (wghData) {
							try {
								onWghListener.onWghFinish(wghData);
							} catch (Exception e) { }
						}
				}
				break;
			// The listener is notified first, then a dialog shows the stored exception text.
			case ERR:
				// info o chybe
				if ( onWghListener != null )
					onWghListener.onWghError();
				synchronized (strRcv) {
					GM.ShowError(
							context,
							String.format("%s\n\n%s",context.getString(R.string.errCommWgh),strRcv)
							);
				}
				break;
			}
		} else
			super.onProgressUpdate(args);
	}
}
