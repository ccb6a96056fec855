package cz.zenrario.mobiles5;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

//*********************************************************
//Task ktery komunikuje s centralou
//
//*********************************************************
class TaskComm extends AsyncTask<Void, Integer, Void> {
	private String	strLastErr	= "";	// posledni zprava o chybe
	private boolean	resultOK	= false;

	private Context	context	= null;	// kontext

	private SetupComm setup	= null;	// konfigurace

	// extra data, ktera si task uschovava
	public HashMap<Integer, Object> extraData	= new HashMap<Integer, Object>();

	/**
	 * Vygenerej SSCC cisla
	 */
	private void generateSSCC() throws Exception {

		if (!connect())
			return;

		ArrayList<String> cisla = (ArrayList<String>) extraData.get(5);
		// Key 6 must hold an Integer, because a missing value fails on unboxing.
		int pocet = (Integer) extraData.get(6);

		publishProgress(8);	// vykresli okno podle aktualniho formulare

		// The return value is ignored, and the results reach the caller through the list stored
		// under key 5.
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
		// A list passed in is cleared and filled in place, so the caller's own list receives the
		// numbers.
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
			// This UPDATE changes nothing if another device already holds the lock, and the
			// command still succeeds, so ownership is checked only after the row is read back.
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
			// An empty row means no range with this ID exists.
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
				// Cislo is the last number already issued, so this call produces Cislo+1 through
				// Cislo+pocet. For example, with Cislo 95 and CisloDo 100, pocet 5 yields 96 to
				// 100, and pocet 6 is refused.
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
			// This runs after every return and exception above, so the lock is always released.
			// The LockBy condition keeps it from clearing another device's lock. A failure here
			// overwrites any earlier message in strLastErr.
			if (!sendCommand(cmd) || !receiveCommand(cmd) || cmd.cmd != 10)
			{
				synchronized (strLastErr) {
					strLastErr = context.getString(R.string.errComm) + cmd.getErrorMessage();
				}
				publishProgress(-2);
			}
		}

		// The numbers are returned even if unlocking failed.
		return ssccCisla;
	}

	/**
	 * Hodnota pro vlozeni do SQL retezce v apostrofech
	 */
	private static String sqlText(Object value) {
		// Apostrophes are doubled so the value stays inside a quoted SQL literal. A null value
		// becomes the text "null".
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * Posli pozadavek a vrat telo jeho odpovedi
	 */
	String getHttpResponse(DefaultHttpClient httpClient, HttpGet httpGet) throws Exception {

		String res = "";

		HttpResponse response = httpClient.execute(httpGet);
		StatusLine status = response.getStatusLine();

		// z odpovedi vezmi string
		try {
			// The body is read before the status check so it can be added to the error text. If
			// reading fails, it stays empty.
			res = EntityUtils.toString(response.getEntity());
		} catch (Exception ex) {}

		if (status.getStatusCode() == 200)	// HTTP OK
			return res;
		else
		{
			// chyba
			String msg = String.format("URL: %s\nResponse %d: %s", httpGet.getURI().toURL().toString(), status.getStatusCode(), status.getReasonPhrase());

			// je vhodne doplnit i cele body co prislo
			if (!TextUtils.isEmpty(res))
				msg += String.format("\n\nFull response: %s", res);

			throw new Exception(String.format("%s\n\n%s", context.getString(R.string.errComm), msg));
		}
	}

}
