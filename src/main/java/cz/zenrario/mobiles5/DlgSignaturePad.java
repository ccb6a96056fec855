/*
 * Captures a handwritten signature on a SignatureView, preloaded from podpis.data when an
 * attachment is given. The positive button is labelled Delete and clears the pad. The negative
 * button is labelled OK, stores the drawing as PNG bytes and then calls okListener with a null
 * view. With a listener set, an empty pad is refused.
 */
package cz.zenrario.mobiles5;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

public class DlgSignaturePad extends AlertDialog {
	private View.OnClickListener okListener = null;
	private ODokladPriloha podpis = null;
	private SignatureView vSignature;

	protected DlgSignaturePad(Context context, ODokladPriloha podpis, View.OnClickListener okListener)
	{
		super(context);
		this.okListener = okListener;
		this.podpis = podpis;

        setTitle(R.string.signature);
        setCancelable(true);
        setIcon(R.drawable.ic_dialog_edit);

        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
        View v = inflater.inflate(R.layout.signaturepad, null);
        setView(v);

        vSignature = (SignatureView)v.findViewById(R.id.signature);
        if (podpis != null) vSignature.setBitmap(podpis.data);

        // Both buttons get null listeners here; onCreate replaces their click handling, so neither
        // closes the dialog by itself.
        setButton(DialogInterface.BUTTON_POSITIVE, (CharSequence)context.getString(R.string.labelDelete), (DialogInterface.OnClickListener)null);
        setButton(DialogInterface.BUTTON_NEGATIVE, (CharSequence)context.getString(R.string.labelOk), (DialogInterface.OnClickListener)null);	
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(onBtnClick);
		getButton(Dialog.BUTTON_NEGATIVE).setOnClickListener(onBtnClick);
	}
	
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View v)
		{
			if (v == getButton(BUTTON_POSITIVE)) // Mazat...
			{
				if (vSignature != null) vSignature.clear();
			}
			else if (v == getButton(BUTTON_NEGATIVE)) // Potvrdit
			{
				// A blank pad is accepted only when no listener is waiting for a signature.
				if (vSignature.IsEmpty() && okListener != null) { GM.ShowError(getContext(), R.string.errEnterSignature); return; }
				// An empty pad sets the attachment data to null.
				if (podpis != null) podpis.data = vSignature.IsEmpty() ? null : vSignature.getBytesPng();
				
				// The dialog is dismissed before the callback, so the listener runs with the pad
				// already closed.
				dismiss();
				if (okListener != null) okListener.onClick(null);
			}
		}
	};
}
