/*
 * Shows a confirmation dialog that cancels online data for the given commType and dataID through
 * CoCommunication.cancelOnlineData, then reports the outcome to a finish listener. When a system
 * password is configured, it must be typed correctly before the cancel is sent. For commType 11 it
 * also reads pickup documents with their total and done line counts from the local database and
 * shows them in a HeaderList, for which this class supplies cell text and row colour. The OK
 * handler is attached in onCreate, so a wrong password keeps the dialog open. onFinish is cleared
 * after the communication result, so the dismiss listener reports false only when the dialog
 * closes another way.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class DlgCancelOnline extends ScannAlertDialog implements OnHeaderListGetValueListener, OnHeaderListGetColorListener {

    /**
     * Stays null when no system password is configured, and the OK handler then skips the password
     * check.
     */
    public EditText etPwd = null;
    private HeaderList list = null;
    private int commType;
    private String dataID;
    /**
     * Set to null once the communication result has been passed on, so the dismiss listener does
     * not call it a second time.
     */
    private GM.FinishListener onFinish;

    public View.OnClickListener onBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if( v == getButton(BUTTON_POSITIVE) ) {
                if( etPwd != null ) {
                    // Exact, case-sensitive match against the configured password; on a mismatch
                    // the dialog stays open with the typed text selected for retyping.
                    if( etPwd.getText().toString().compareTo(CoApp.systemoveHeslo) != 0 ) {
                        GM.ShowError(getContext(), R.string.errWrongPassword);
                        etPwd.requestFocus(); etPwd.selectAll();
                        return;
                    }
                }

                // ok, storno
                CoCommunication.CommResultListener onResult = new CoCommunication.CommResultListener() {
                    @Override
                    public void onResult(boolean success, Bundle data) {
                        // onFinish is cleared before dismiss(), because the dismiss listener runs
                        // next and would otherwise report a second, false result.
                        if( onFinish != null ) {
                            onFinish.onFinished(success);
                            onFinish = null;
                        }
                        DlgCancelOnline.this.dismiss();
                    } };
                // The dialog stays on screen until the communication calls back, and it is
                // dismissed only inside onResult.
                CoCommunication.cancelOnlineData(getContext(), commType, dataID, onResult);
            }
        }
    };


    protected DlgCancelOnline(Context context, int commType, int msgResId, String dataID, final GM.FinishListener onFinish) {
        super(context);

        // create  dialog
        this.commType = commType;
        this.dataID = dataID;
        this.onFinish = onFinish;

        // basic settings
        int titleId = R.string.app_name;
        // Only commType 11 and 14 get their own title; any other value keeps the application name.
        switch (commType) {
            case 11: titleId = R.string.titlePickup;  break;
            case 14: titleId = R.string.titleBaleni; break;
        }

        setTitle(titleId);
        setCancelable(true);
        setIcon(R.drawable.ic_dialog_question);

        // prepare view
        LayoutInflater factory = ((Activity)context).getLayoutInflater();
        final View View = factory.inflate(R.layout.cancelonline, null);
        setView(View);

        // message text
        TextView tvMsg = (TextView)View.findViewById(R.id.tvMsg);
        tvMsg.setText(msgResId);

        // header list
        list = (HeaderList)View.findViewById(R.id.hdrList);
        // The document list is built and filled only for commType 11; for every other type it is
        // hidden.
        if( commType != 11 ) {
            list.setVisibility(View.GONE);
        }
        else {
            list.noSort = true;
            // The mappings carry no field name, so onGetValue chooses each cell's text by the
            // mapping's display-name resource id.
            ColumnMapping mapCisloDokladu = new ColumnMapping("", 0, R.string.labelDocNo);
            ColumnMapping mapPrijatyDoklad = new ColumnMapping("", 0, R.string.labelOrderNo);
            ColumnMapping mapBox = new ColumnMapping("", 0, R.string.labelBox);
            ColumnMapping mapPocetPolozek = new ColumnMapping("", 0, R.string.labelLineCnt);
            ColumnMapping mapPocetDone = new ColumnMapping("", 0, R.string.labelDone);
            ColumnMapping mapPocetToDo = new ColumnMapping("", 0, R.string.labelToDo);
            ColumnMapping mapZpDopr = new ColumnMapping("", 0, R.string.labelZpDopr);
            list.availColumns.add(mapCisloDokladu);
            list.availColumns.add(mapPrijatyDoklad);
            list.availColumns.add(mapBox);
            list.availColumns.add(mapPocetPolozek);
            list.availColumns.add(mapPocetDone);
            list.availColumns.add(mapPocetToDo);
            list.availColumns.add(mapZpDopr);

            // Each default column holds a nested row of two sub-columns: the box goes with the
            // document and order numbers, and the line count goes with the done and to-do counts.
            list.defaultColumns.add(new Column(mapBox, -2, 3, 20, 0, new Row[] {
                    new Row(new Column(mapCisloDokladu, -2, 3, 16, 0),
                            new Column(mapPrijatyDoklad, -2, 5, 16, 0)
                    )} ));
            list.defaultColumns.add(new Column(mapPocetPolozek, 120, 5, 20, 0, new Row[] {
                    new Row(new Column(mapPocetDone, -2, 3, 16, 0),
                            new Column(mapPocetToDo, -2, 5, 16, 0)
                    )} ));

            list.init(this);

            // add items
            List<Object> data = new ArrayList<Object>();
            Cursor cursor = null;
            try {
                // Two outer joins on the item table: P1 matches every item and P2 only the items
                // with DatumPickup set. COUNT(DISTINCT) undoes the cross product of the two joins.
                // With 3 items and 1 picked there are 3 joined rows, giving PolTotQty 3 and
                // PolDoneQty 1. A document with no items still appears, with 0 and 0.
                cursor = DBase.db.rawQuery("SELECT D.*, COUNT(DISTINCT P1.ID) AS PolTotQty, COUNT(DISTINCT P2.ID) AS PolDoneQty " +
                                "FROM PickupDoklad D " +
                                "LEFT OUTER JOIN PickupDokladPolozka P1 ON (P1.Doklad = D.ID) " +
                                "LEFT OUTER JOIN PickupDokladPolozka P2 ON (P2.Doklad = D.ID AND P2.DatumPickup IS NOT NULL) GROUP BY D.ID ORDER BY D.Poradi, D.Cislo"
                        , null);
                // On an empty result moveToFirst leaves the cursor after the last row, so the loop
                // adds nothing and the list is hidden below.
                cursor.moveToFirst();
                // load columns
                while( !cursor.isAfterLast() )
                {
                    OPickupDokladEx item = new OPickupDokladEx();
                    item.load(cursor);
                    item.pocetPolozek = DBase.getInt(cursor, "PolTotQty");
                    item.pocetPolozekDone = DBase.getInt(cursor, "PolDoneQty");
                    data.add(item);
                    cursor.moveToNext();
                }
            }
            catch( Exception ex ) {
                // After a read error the error is shown, and any rows loaded before the failure
                // stay in data and are still displayed.
                GM.ShowError(getContext(), ex, R.string.errDbRead);
            }
            finally {
                try {
                    if( cursor != null && !cursor.isClosed() ) cursor.close();
                }
                catch( Exception ignoe) {
                }
            }
            //
            if( data.size() == 0 )
                list.setVisibility(View.GONE);
            else
                list.setData(data);
        }

        // password
        if( TextUtils.isEmpty(CoApp.systemoveHeslo) ) {
            // With no system password, the label and field are hidden and the soft keyboard is
            // kept closed.
            View.findViewById(R.id.tvPassword).setVisibility(View.GONE);
            View.findViewById(R.id.etPassword).setVisibility(View.GONE);
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        else {
            etPwd = (EditText)View.findViewById(R.id.etPassword);
        }

        // button
        setButton(BUTTON_POSITIVE, context.getString(R.string.labelOk), new DialogInterface.OnClickListener() {
            // This empty listener only creates the button; onCreate replaces its click handler so
            // the dialog is not closed before the password check.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            } });
        // Cancel simply dismisses, which makes the dismiss listener report false.
        setButton(BUTTON_NEGATIVE, context.getString(R.string.labelCancel), (DialogInterface.OnClickListener)null);

        // we're interested in 'onFinish' being invoked whatever but only when negative/none button was used
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, and is still non-null only if onResult has not yet
                // delivered a result.
                if( DlgCancelOnline.this.onFinish != null )
                    DlgCancelOnline.this.onFinish.onFinished(false);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The button exists only after the dialog has been created, so the handler can be replaced
        // only here, after super.onCreate.
        getButton(BUTTON_POSITIVE).setOnClickListener(onBtnClick);
    }

    @Override
    public String onGetValue(TextView sender, Object item, ColumnMapping mapping) {
        OPickupDokladEx data = (OPickupDokladEx)item;
        String result = "";
        switch( mapping.displayNameId ) {
            case R.string.labelDocNo:     result = data.cisloDokladu;  break;
            case R.string.labelOrderNo:   result = data.prijatyDoklad;  break;
            // An empty box leaves the cell blank instead of calling the formatter.
            case R.string.labelBox:       if( !TextUtils.isEmpty(data.box) ) result = OPickupDoklad.getBoxDisplayString(data.box, data.poradi); break;
            case R.string.labelZpDopr:    result = data.zpDoprNazev;  break;
            case R.string.labelLineCnt:   result = String.format("%d", data.pocetPolozek);  break;
            case R.string.labelDone:      result = String.format("%d", data.pocetPolozekDone);  break;
            // To-do is total minus done, so 5 lines with 2 picked shows 3.
            case R.string.labelToDo:      result = String.format("%d", data.pocetPolozek - data.pocetPolozekDone);  break;
        }
        return result;
    }

    @Override
    public int onGetColor(Object item) {
        OPickupDokladEx data = (OPickupDokladEx)item;
        // Documents with unpicked lines get CoApp.colorMark; fully picked ones, including those
        // with no lines (0 < 0 is false), get 0.
        return data.pocetPolozekDone < data.pocetPolozek ? CoApp.colorMark : 0;
    }

}
