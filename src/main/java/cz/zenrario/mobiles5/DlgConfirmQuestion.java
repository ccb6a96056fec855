/*
 * Asks the user to confirm the given caption and, only after OK is pressed and any configured
 * system password matches, dismisses and calls the supplied OK listener. The positive button's
 * handler is attached in onCreate so that a wrong password keeps the dialog open. Cancel only
 * closes the dialog and never calls the listener.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

public class DlgConfirmQuestion extends ScannAlertDialog {

    /**
     * Stays null when no system password is set, which turns off the check in onBtnClick.
     */
    public EditText etPwd = null;
    private DialogInterface.OnClickListener okListener = null;

    public View.OnClickListener onBtnClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the positive button is wired to this handler; the check ignores any other view.
            if( view != getButton(BUTTON_POSITIVE) ) return;

            // password
            if( etPwd != null ) {
                if( etPwd.getText().toString().compareTo(CoApp.systemoveHeslo) != 0 ) {
                    GM.ShowError(getContext(), R.string.errWrongPassword);
                    etPwd.requestFocus(); etPwd.selectAll();
                    return;
                }
            }

            // ok
            dismiss();
            // The dialog is dismissed before the listener runs; a null listener means OK only
            // closes it.
            if( DlgConfirmQuestion.this.okListener != null )
                DlgConfirmQuestion.this.okListener.onClick(DlgConfirmQuestion.this, BUTTON_POSITIVE);
        }
    };


    protected DlgConfirmQuestion(Context context, String caption, DialogInterface.OnClickListener okListener) {
        super(context);
        this.okListener = okListener;

        setTitle(R.string.app_name);
        setIcon(R.drawable.ic_dialog_question);

        LayoutInflater factory = ((Activity)context).getLayoutInflater();
        final View View = factory.inflate(R.layout.confirmquestion, null);
        setView(View);

		// message text
        TextView tvMsg = (TextView)View.findViewById(R.id.tvMsg);
        tvMsg.setText(caption);

        // password
        if( TextUtils.isEmpty(CoApp.systemoveHeslo) ) {
            View.findViewById(R.id.tvPassword).setVisibility(View.GONE);
            View.findViewById(R.id.etPassword).setVisibility(View.GONE);
            // With no password configured, its label and field are hidden and the soft keyboard is
            // kept closed.
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        else {
            etPwd = (EditText)View.findViewById(R.id.etPassword);
        }

        // button
        setButton(BUTTON_POSITIVE, context.getString(R.string.labelOk), new DialogInterface.OnClickListener() {
            // The empty listener only creates the OK button; onCreate replaces its click handler
            // so that a wrong password does not close the dialog.
            @Override
            public void onClick(DialogInterface dialog, int which) {
            } });
        setButton(BUTTON_NEGATIVE, context.getString(R.string.labelCancel), (DialogInterface.OnClickListener)null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Buttons exist only after super.onCreate, so the handler is attached here and not in the
        // constructor.
        this.getButton(BUTTON_POSITIVE).setOnClickListener(onBtnClick);
    }

}
