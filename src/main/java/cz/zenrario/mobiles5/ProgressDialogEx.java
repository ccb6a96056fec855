/*
 * Progress dialog whose Back key can be blocked. setCancelable stores the flag together with a
 * message resource. onBackPressed then either closes the dialog normally or shows that message
 * through GM.ShowInfo.
 */
package cz.zenrario.mobiles5;

import android.app.ProgressDialog;
import android.content.Context;

class ProgressDialogEx extends ProgressDialog {
	private boolean bCancelable = true;	// BackPressed pokus o přerušení (Cancelable)
	private int cancelMsgId = R.string.msgWaitComm;



	//-------------------------------------------------------------------------------

	public ProgressDialogEx(Context ctx) {
		super(ctx);
	}

	@Override
	public void setCancelable(boolean flag) {
		// The one-argument form resets the message to msgWaitComm, so call the two-argument form
		// instead when a custom message is wanted.
		this.setCancelable(flag, R.string.msgWaitComm);
	}

	public void setCancelable(boolean flag, int msgId) {
		super.setCancelable(flag);
		bCancelable = flag;
		cancelMsgId = msgId;
	}

	/**
	 * Override pro toto volání aby nebylo možné dialog zavřít klávesove <b>Back</b>
	 */
	@Override 
	public void onBackPressed() {
		if(bCancelable == true) super.onBackPressed();
		else GM.ShowInfo(getContext(), cancelMsgId);
	}
}
