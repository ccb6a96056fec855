/*
 * Runs the app's database initialisation on a worker thread behind a progress dialog the user
 * cannot cancel, keeping the screen on meanwhile. CoApp.initDbData receives this task and may call
 * showProgress from the worker thread to update the dialog text. A failure is shown in an error
 * dialog built from errDbRead's text and the exception message.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.WindowManager;

class TaskInit extends AsyncTask<Void, Integer, Void> {

    /**
     * Codes differ from TaskAres's and are only meaningful inside this class.
     */
    final static int ERR = 0;
    final static int INFO = 1;

    private ProgressDialog dlgProg = null;
    private String strMsg = "";
    private Context context;

    public TaskInit(Context ctx) {
        super();
        context = ctx;
    }

    /**
     * Called from the worker thread: the text is stored, then publishProgress makes
     * onProgressUpdate show it on the UI thread; if several calls arrive first, only the latest
     * text is shown.
     */
    public void showProgress(String msg) {
        synchronized (strMsg) {
            strMsg = msg;
        }
        publishProgress(INFO);
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            CoApp.initDbData(this);
        } catch (Exception e) {
            synchronized (strMsg) {
                strMsg = String.format("%s\n\n%s", context.getString(R.string.errDbRead), e.getMessage());
            }
            publishProgress(ERR);
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Not cancelable, so it closes only in onPostExecute, and its dismiss listener then clears
        // the keep-screen-on flag.
        dlgProg = ProgressDialog.show(context, context.getString(R.string.msgInitApp), "", true, false);
        dlgProg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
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
        // Also reached after an error, because doInBackground catches the exception and returns
        // normally.
        if (dlgProg != null && dlgProg.isShowing())
            dlgProg.dismiss();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (values != null && values.length > 0 && !isCancelled()) {
            switch (values[0]) {
                case INFO:
                    synchronized (strMsg) {
                        dlgProg.setMessage(strMsg);
                    }
                    break;
                case ERR:
                    synchronized (strMsg) {
                        GM.ShowError(context, strMsg);
                    }
                    break;
            }
        } else
            super.onProgressUpdate(values);
    }
}
