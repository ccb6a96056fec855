/*
 * Looks up a company by its identification number in the public ARES REST service and returns it
 * as an OFirma. onPreExecute shows a cancellable progress dialog and keeps the screen on.
 * doInBackground fetches and parses the JSON on a worker thread, posting stage and error codes
 * through publishProgress. onProgressUpdate turns these into dialog text or error dialogs on the
 * UI thread. The listener hears once, from onPostExecute or, after the dialog is cancelled, from
 * onCancelled.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class TaskAres extends AsyncTask<Void, Integer, Void> {

    /**
     * Progress codes for onProgressUpdate: positive values are stages, negative values are errors
     * shown to the user.
     */
    final static int CONNECTING = 1;
    final static int PARSING = 2;

    final static int ERR = -1;
    final static int ERR_NOTFOUND = -2;

    private OFirma cust = new OFirma();

    private ProgressDialog dlgProg = null;
    private Context context = null;

    private String strRcv = "";
    /**
     * Set on the worker thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground returns.
     */
    private boolean bErr = false;

    public TaskAres(Context ctx, String ico, AresResultListener onFinish) {
        super();
        context = ctx;
        this.onFinish = onFinish;
        cust.ICO = ico;
    }

    private AresResultListener onFinish;

    @Override
    protected Void doInBackground(Void... params) {
        HttpsURLConnection client = null;
        try {
            publishProgress(CONNECTING);
            String url = String.format("https://ares.gov.cz/ekonomicke-subjekty-v-be/rest/ekonomicke-subjekty/%s", cust.ICO);

            URL obj = new URL(url);
            client = (HttpsURLConnection) obj.openConnection();
            // getResponseCode sends the request; a 404 means no subject with that number and is
            // reported apart from other failures.
            if (client.getResponseCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                bErr = true;
                publishProgress(ERR_NOTFOUND);
                return null;
            }

            // Any other error status makes getInputStream throw, which lands in the generic ERR
            // path.
            BufferedReader oR = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
            StringBuilder strResp = new StringBuilder();
            String line;

            while ((line = oR.readLine()) != null)
                strResp.append(line);

            JSONObject jObj = new JSONObject(strResp.toString());
            client.disconnect();
            publishProgress(PARSING);

            // getString, getJSONObject and getInt throw when a key is missing, so name, seat,
            // municipality and postal code are required; optString fields fall back to empty.
            cust.nazev = jObj.getString("obchodniJmeno");
            cust.obchNazev = cust.nazev;

            cust.obchStatKod = "CZ";
            JSONObject jA = jObj.getJSONObject("sidlo");

            String misto = jA.getString("nazevObce");
            String casMesto = jA.optString("nazevMestskeCastiObvodu");
            // The city district name replaces the municipality when present.
            misto = !TextUtils.isEmpty(casMesto) ? casMesto : misto;
            cust.obchMisto = misto;

            cust.obchUlice = jA.optString("nazevUlice");
            // Street becomes "street house/orientation", e.g. "Hlavní 12/3", or "12/3" without a street name.
            String figure = jA.optString("cisloDomovni");
            if (!TextUtils.isEmpty(figure))
                cust.obchUlice = (cust.obchUlice + " " + figure).trim();

            figure = jA.optString("cisloOrientacni");
            if (!TextUtils.isEmpty(figure))
                cust.obchUlice += "/" + figure;

            // The postal code arrives as a number, e.g. 11000 becomes "11000".
            cust.obchPsc = String.valueOf(jA.getInt("psc"));

            // Billing and delivery addresses start as copies of the business address.
            cust.faktNazev = cust.provNazev = cust.obchNazev;
            cust.faktMisto = cust.provMisto = cust.obchMisto;
            cust.faktUlice = cust.provUlice = cust.obchUlice;
            cust.faktPsc = cust.provPsc = cust.obchPsc;
            cust.faktStatKod = cust.provStatKod = cust.obchStatKod;

            cust.DIC = jObj.optString("dic");
        } catch (Exception e) {
            // Keeps the message for the ERR branch of onProgressUpdate; the "" + turns a null
            // message into "null".
            synchronized (strRcv) {
                strRcv = "" + e.getMessage();
            }
            bErr = true;
            publishProgress(ERR);
        } finally {
            if (client != null)
                try { client.disconnect(); } catch (Exception ignored) {}
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Indeterminate and cancelable, so back or a touch outside cancels the dialog and, through
        // the listener below, the task.
        dlgProg = ProgressDialog.show(context, context.getString(R.string.titleAres), "...", true, true);
        dlgProg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // cancel(true) interrupts the worker, and AsyncTask then calls onCancelled instead
                // of onPostExecute.
                cancel(true);
            }
        });
        dlgProg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The keep-screen-on flag is cleared whenever the dialog goes away, whether by
                // success, error or cancel.
                if (context instanceof Activity) {
                    ((Activity)context).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
        if (context instanceof Activity) {
            ((Activity) context).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        if (dlgProg != null && dlgProg.isShowing())
            dlgProg.dismiss();

        if (onFinish != null) {
            // Reports false after an error was shown; cust then holds whatever was filled before
            // the failure.
            onFinish.onResult(!bErr, cust);
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        if (onFinish != null) {
            onFinish.onResult(false, cust);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Updates are ignored after cancellation, when the dialog may already be gone.
        if (values != null && values.length > 0 && !isCancelled()) {
            switch (values[0]) {
                case PARSING:
                    dlgProg.setMessage(context.getString(R.string.msgImportData));
                    break;
                case CONNECTING:
                    dlgProg.setMessage(context.getString(R.string.msgConnect));
                    break;
                case ERR:
                    synchronized (strRcv) {
                        GM.ShowError(context, String.format("%s\n\n%s", context.getString(R.string.errAres), strRcv));
                    }
                    break;
                case ERR_NOTFOUND:
                    // The message names the looked-up number so the user can check it.
                    GM.ShowError(context, String.format("%s %s!", context.getString(R.string.errAresNotFound), cust.ICO));
                    break;
            }
        } else
            super.onProgressUpdate(values);
    }
}
