/*
 * Lets the user pick a target position in a target stock to move to from a source position and
 * stock. The caller fills the public fields skPosFrom and stockFrom before showing the dialog, and
 * onStart puts them into the labels. When CoApp.existSkPos reports positions for the target stock,
 * a spinner lists them, chosen by hand or through onBarCode; otherwise that row is hidden and OK
 * needs no choice. A valid OK fills skPosTo, calls okListener once and dismisses the dialog.
 */
package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

public class DlgSkPosMove extends Dialog {
	private TextView tvSkPosFrom, tvStockFrom;
	private Button btnSkPosFromDetail = null;
	private Spinner spSkPosTo = null;
	private Button btnSkPosToDetail = null;
	/**
	 * Shared with the caller: skPosFrom and stockFrom are inputs, and skPosTo is only written on a
	 * confirmed OK with a spinner.
	 */
	public OSkladovaPozice skPosFrom = new OSkladovaPozice();
	public OSkladovaPozice skPosTo = new OSkladovaPozice();
	public OSklad stockFrom = new OSklad();
	private OSklad stockTo = new OSklad();
	/**
	 * Called with which 0 on a successful OK, then cleared, so a later OK on the same instance
	 * does not call it again; cancel never calls it.
	 */
	public OnClickListener okListener = null;

	protected DlgSkPosMove(Context context, OSklad stock) {
		super(context);
		this.stockTo.copyFrom(stock);
		// Runs after OK and after cancel alike, since cancel also dismisses; only a HeaderActivity
		// host gets editing re-enabled.
		this.setOnDismissListener(new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (context instanceof HeaderActivity)
					((HeaderActivity)context).enableEDIT(true);
			}
		});
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.skposmove);
	    
	    /* from */
	    tvSkPosFrom = (TextView)this.findViewById(R.id.tvSkPosFrom);
	    tvStockFrom = (TextView)this.findViewById(R.id.tvStockFrom);
	    /* to */
	    ((TextView)this.findViewById(R.id.tvStockTo)).setText(stockTo.toString());
	    this.btnSkPosFromDetail = (Button)this.findViewById(R.id.btnSkPosFromDetail);
	    this.btnSkPosFromDetail.setOnClickListener(onBtnClick);
	    // Hiding the row leaves spSkPosTo null, which onBarCode and the OK handler test to tell
	    // the two modes apart; the target detail button then gets no listener.
	    if (!CoApp.existSkPos(this.stockTo.id))
	    	this.findViewById(R.id.rowSkPosTo).setVisibility(View.GONE);
	    else {
	    	this.spSkPosTo = (Spinner)this.findViewById(R.id.spSkPosTo);
	    	this.btnSkPosToDetail = (Button)this.findViewById(R.id.btnSkPosToDetail);
		    this.btnSkPosToDetail.setOnClickListener(onBtnClick);
		    try {
		    	SkPosZasobaAdapter adapter = new SkPosZasobaAdapter(this.getContext(), CoApp.getSkPos(this.stockTo.id), "00000000-0000-0000-0000-000000000000", this.stockTo.id);
		    	adapter.setDropDownViewResource(R.layout.rowspinner);
		        this.spSkPosTo.setAdapter(adapter);
		        adapter.notifyDataSetChanged();
		    } catch (Exception e) {
		    	GM.ShowError(this.getContext(), e, R.string.errDbRead);
		    }
	    }
	    this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	    this.findViewById(R.id.btnCancel).setOnClickListener(onBtnClick);
	    this.findViewById(R.id.btnOK).setOnClickListener(onBtnClick);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// onStart runs after onCreate on every show, so source values set on the fields between
		// shows are picked up.
		this.tvSkPosFrom.setText(skPosFrom.toString());
		this.tvStockFrom.setText(stockFrom.toString());
	}

	public void onBarCode(String code) {
		// With no spinner (no positions, or before onCreate) scanned codes are ignored.
		if (this.spSkPosTo == null) return;
		for (int i = 0; i < this.spSkPosTo.getCount(); i++) {
			OSkladovaPozice skPos = (OSkladovaPozice)this.spSkPosTo.getItemAtPosition(i);
			// Matching ignores case and the first hit wins: scanning "a12" selects a position
			// whose kod is "A12".
			if (skPos.kod.equalsIgnoreCase(code)) {
				this.spSkPosTo.setSelection(i);
				return;
			}
		}
		// With no match, the error text is followed by the scanned code in parentheses on a new
		// line.
		GM.ShowError(this.getContext(), String.format("%s\n(%s)", this.getContext().getString(R.string.errSkPosNotFound), code));
	}

	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSkPosFromDetail: {
				Intent i = new Intent(CoApp.instance, ActSkPos.class);
				i.putExtra("ID", DlgSkPosMove.this.skPosFrom.id);
				i.putExtra("stockID", DlgSkPosMove.this.stockFrom.id);
				DlgSkPosMove.this.getContext().startActivity(i);
				break;
			}
			case R.id.btnSkPosToDetail: {
				// spSkPosTo is non-null here, because this button only gets the listener in the
				// branch that creates the spinner.
				OSkladovaPozice skPos = (OSkladovaPozice)DlgSkPosMove.this.spSkPosTo.getSelectedItem();
				if (skPos != null) {
					Intent j = new Intent(CoApp.instance, ActSkPos.class);
					j.putExtra("ID", skPos.id);
					j.putExtra("stockID", DlgSkPosMove.this.stockTo.id);
					DlgSkPosMove.this.getContext().startActivity(j);
				}
				break;
			}
			case R.id.btnCancel:
				DlgSkPosMove.this.cancel();
				break;
			case R.id.btnOK:
				if (DlgSkPosMove.this.spSkPosTo != null) {
					OSkladovaPozice skPos = (OSkladovaPozice)DlgSkPosMove.this.spSkPosTo.getSelectedItem();
					// Rejects an empty or invalid selection first, then a target whose id equals
					// the source id ignoring case; in both cases the dialog stays open.
					if (skPos == null || !skPos.isValid())
						GM.ShowError(DlgSkPosMove.this.getContext(), R.string.errEnterSkPos);
					else if (skPos.id.equalsIgnoreCase(DlgSkPosMove.this.skPosFrom.id))
						GM.ShowError(DlgSkPosMove.this.getContext(), R.string.errDifferentSkPos);
					else {
						DlgSkPosMove.this.skPosTo.copyFrom(skPos);
						if (DlgSkPosMove.this.okListener != null) {
							DlgSkPosMove.this.okListener.onClick(DlgSkPosMove.this, 0);
							DlgSkPosMove.this.okListener = null;
						}
						DlgSkPosMove.this.dismiss();
					}
				}
				else {
					// Without positions skPosTo keeps its initial value, and the listener runs
					// straight away.
					if (DlgSkPosMove.this.okListener != null) {
						DlgSkPosMove.this.okListener.onClick(DlgSkPosMove.this, 0);
						DlgSkPosMove.this.okListener = null;
					}
					DlgSkPosMove.this.dismiss();
				}
				break;
			}
		}
	};
}
