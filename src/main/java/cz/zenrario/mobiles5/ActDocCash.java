/*
 * Screen for creating, editing or viewing a cash document held in the shared `data` object. Intent
 * extras pick how it is filled: a stored document ID, a source document to be paid ("docID"), or a
 * menu entry ("fromMenu") with an optional customer. onCreate loads `data` first and then binds it
 * to the form, which becomes read-only when the document was uploaded or already has an EET
 * receipt. Choosing a document to pay goes through onSelDoc, which downloads candidates for the
 * chosen customer; hrazenyDokladChanged then copies name, symbol and amount into `data` and the
 * widgets. onOK validates the form and asks for confirmation, then onFinishAsynch runs the save,
 * EET, upload, print and close steps in order.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class ActDocCash extends HeaderActivity
{
	/**
	 * The document being edited; onCreate, the listeners and onFinishAsynch all read and write it,
	 * while widget text is copied back into it only in onOK.
	 */
	private OPokladniDoklad data = new OPokladniDoklad(); 
	private EditText etName = null;
	private TextView tvCustomer = null;
	private EditText etNote = null;
	private EditText etVarSym = null;
	private Button btnSelDoc = null;
	private EditText etPrice = null;
	private Spinner spPrkont = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if( !DBase.isOpen() ){
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		// "ID" opens a stored document and "docID" starts from a document to be paid; otherwise
		// "fromMenu" is required.
		if( getIntent().hasExtra("ID") ){
			if( !init(getIntent().getStringExtra("ID")) ) return;
		}
		else{
			if( getIntent().hasExtra("docID") ){
				if( !initFromInv(getIntent().getStringExtra("docID")) ) return;
			}
			else{
				if( !getIntent().hasExtra("fromMenu") ){
					GM.ShowErrorAndFinish(this, "Internal ERROR: document source not specified!");
					return;
				}
				try{
					data.fromMenu.load(getIntent().getStringExtra("fromMenu"));
					if( getIntent().hasExtra("cust") ) data.odberatel.load(getIntent().getStringExtra("cust")); 
				}catch(Exception e){
					GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
					return;
				}
				// A menu entry without a valid number series could not reserve a document number
				// in onFinishAsynch step 1, so the screen stops here.
				if( !GM.isGuidValid(data.fromMenu.cisRadaID) ){
					GM.ShowErrorAndFinish(this, R.string.errDocNumbers);
					return;
				}
				data.skupinaS5ID = data.fromMenu.skupinaS5ID;
				data.typDokladu = data.fromMenu.typDokladu;
			}
		}
		// An editable form counts as modified from the start, so onCancel asks before discarding
		// it.
		bModified = !bReadOnly;
		setContent(R.layout.doccash, R.string.cmdCashIn, !bReadOnly);
		if( data.uploaded )
			setTitle( String.format("%s - %s", data.fromMenu.nazev, getString(R.string.labelUploaded)) );
		else
			setTitle( data.fromMenu.nazev );
		if( bReadOnly ) setTitleColor(CoApp.colorMark);
		((TextView)findViewById(R.id.tvDtCreate)).setText( GM.formatDate(data.datumVytvoreni) );
		etName = (EditText)findViewById(R.id.etName);
		etName.setEnabled(!bReadOnly);
		etName.setText( data.nazev );

		tvCustomer = (TextView)findViewById(R.id.tvCustomer);
		// Picking a customer is disabled once both a paid document and a customer are set, which
		// keeps the customer for whom onSelDoc downloaded the document list.
		tvCustomer.setEnabled(!bReadOnly && !(data.hrazenyDoklad.isValid() && data.odberatel.isValid()));
		CoApp.fillFirmaTextView(tvCustomer, data.odberatel);
		if( tvCustomer.isEnabled() ) tvCustomer.setOnClickListener( onSelCustomer );

		etNote = (EditText)findViewById(R.id.etNote);
		etNote.setEnabled(!bReadOnly);
		etNote.setText( data.poznamka );
		etVarSym = (EditText)findViewById(R.id.etVarSym);
		// When a paid document is set, its variable symbol is used and cannot be edited.
		etVarSym.setEnabled(!bReadOnly && !data.hrazenyDoklad.isValid());
		etVarSym.setText( data.parovaciSymbol );

		btnSelDoc = (Button)findViewById(R.id.btnSelDoc);
		if( bReadOnly || data.hrazenyDoklad.isValid() )
			btnSelDoc.setVisibility(View.GONE);
		else
			btnSelDoc.setOnClickListener( onSelDoc );

		etPrice = (EditText)findViewById(R.id.etPrice);
		etPrice.setEnabled(!bReadOnly);
		// "%.2f" uses the default locale, so the text may contain a comma; onOK parses it again
		// with the locale separator replaced.
		etPrice.setText( String.format("%.2f", data.castka) );

		int iSel = -1;
		ArrayList<OPredkontace> items = new ArrayList<OPredkontace>();
		boolean newDoc = !data.isValid();
		Cursor cursor = null;
		try{
			// Accounting presets are filtered by typ: document type 9 uses typ 0, every other type
			// uses typ 1.
			String sel = String.format("SELECT * FROM Predkontace WHERE typ = %d",
					data.typDokladu == 9 ? 0 : 1);
			cursor = DBase.db.rawQuery(sel, null);
			for( cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext() ){
				// This local `data` shadows the field, so the document itself is reached as
				// this.data.
				OPredkontace data = new OPredkontace(cursor);
				items.add(data);
				// iSel keeps the last matching row. A new document matches rows flagged vychozi
				// and also rows equal to prKontID. An existing one matches only prKontID, compared
				// case-insensitively.
				if( newDoc && data.vychozi ) iSel = items.size()-1;
				else if( data.id.equalsIgnoreCase(this.data.prKontID) ) iSel = items.size()-1;
			}
		}catch(Exception e){
			// After a read error the spinner shows only the rows read before the failure.
			GM.ShowError(this, R.string.errDbRead); 
		}finally{
			try{ if( cursor != null && !cursor.isClosed() ) cursor.close(); }catch(Exception e){} 
		}
		ArrayAdapter<OPredkontace> adptr = new ArrayAdapter<OPredkontace>(this, R.layout.rowspinner, items);
		adptr.setNotifyOnChange(false);
		adptr.setDropDownViewResource(R.layout.rowspinner);
		spPrkont = (Spinner)findViewById(R.id.spPrKont);
		spPrkont.setEnabled(!bReadOnly);
		spPrkont.setAdapter(adptr);
		// With no match, a new document falls back to the first preset, while an existing one
		// keeps the spinner's default position.
		if( iSel >= 0 && iSel < items.size() ) spPrkont.setSelection(iSel);
		else if( newDoc && items.size() > 0 ) spPrkont.setSelection(0);
	}

	/**
	 * Returns false after the activity has already been finished, so onCreate must return at once.
	 */
	private boolean init(String guid)
	{
		data.reset();
		try{
			data.load(guid);
			// Uploaded documents and documents with an EET receipt can only be viewed.
			bReadOnly = data.uploaded || GM.isGuidValid(data.EETUctenkaID);
		}catch(Exception e){
			GM.ShowErrorAndFinish(this, e, R.string.errDocLoad);
			return false;
		}
		return true;
	}

	/**
	 * If a cash document already pays the source document, that one is opened; otherwise a new one
	 * is prefilled from the source and from the "fromMenu" entry.
	 */
	private boolean initFromInv(String guid)
	{
		data.reset();
		bModified = false;
		Cursor cursor = null;
		try{
			ODoklad doc = new ODoklad();
			cursor = DBase.db.rawQuery("SELECT * FROM Doklad WHERE ID = ?", new String[]{ guid });
			if( !cursor.moveToFirst() ){
				GM.ShowErrorAndFinish(this, "Internal ERROR: unknown source required for cash document!");
				return false;
			}
			doc.load(cursor);
			cursor.close();

			// HradiDoklad links a cash document to the document it pays.
			cursor = DBase.db.rawQuery("SELECT * FROM PoklDoklad WHERE HradiDoklad = ?", new String[]{ guid });
			if( cursor.moveToFirst() ){
				data.load(cursor);
				bReadOnly = data.uploaded || GM.isGuidValid(data.EETUctenkaID);
			}
			else{
				// The cursor is set to null so the finally block does not touch the closed cursor.
				cursor.close(); cursor = null;
				if( !getIntent().hasExtra("fromMenu") ){
					GM.ShowErrorAndFinish(this, "Internal ERROR: target document not specified!");
					return false;
				}
				data.fromMenu.load(getIntent().getStringExtra("fromMenu"));
				data.skupinaS5ID = data.fromMenu.skupinaS5ID;
				data.typDokladu = data.fromMenu.typDokladu;
				data.hrazenyDoklad.init(doc);
				hrazenyDokladChanged();
				OZpusobPlatby zpPl = new OZpusobPlatby(doc.zpusobPlatbyID);
				// If the source's payment method asks for it, both dates are taken from the
				// source's due date.
				if( zpPl.isValid() && zpPl.datumPoklDoklZeSplatnosti ){
					data.datumVytvoreni.setTimeInMillis(doc.datumSplatDod.getTimeInMillis());
					data.datumUcPripadu.setTimeInMillis(doc.datumSplatDod.getTimeInMillis());
				}
			}
			// This runs only for a new document. The amount stays the zbyvaKUhrade value set by
			// hrazenyDokladChanged.
			if( !data.isValid() ){
				data.strediskoID = doc.strediskoID;
				data.zakazkaID = doc.zakazkaID;
				data.cinnostID = doc.cinnostID;
				data.odberatel.copyFrom(doc.odberatel);
				data.castka = data.hrazenyDoklad.zbyvaKUhrade;
			}
			bModified = true;
		}catch(Exception e){
			GM.ShowErrorAndFinish(this, e, R.string.errDocLoad);
			return false;
		}finally{
			try{ if( cursor != null && !cursor.isClosed() ) cursor.close(); }catch(Exception e){}
		}
		return true;
	}

    /**
     * Called from initFromInv before any widget exists, which is why each widget is null-checked,
     * and later from the document dialog. Without a valid paid document the amount is left
     * unchanged.
     */
    private void hrazenyDokladChanged()
	{
        if( data.hrazenyDoklad.isValid() ){
        	// For example, a payment for invoice 123 gets the name "Úhrada - <type name> (123)".
        	data.nazev = String.format("Úhrada - %s (%s)",
        			CoApp.getDocName(data.hrazenyDoklad.typDokladu), data.hrazenyDoklad.cisloDokladu);
        	data.parovaciSymbol = data.hrazenyDoklad.variabilniSymbol;
        	data.castka = data.hrazenyDoklad.zbyvaKUhrade;
        }
        else{
        	data.nazev = "";
        	data.parovaciSymbol = "";
        }
        if( etName != null ) etName.setText( data.nazev );
        if( etVarSym != null ){
        	etVarSym.setText( data.parovaciSymbol );
        	etVarSym.setEnabled(!bReadOnly && !data.hrazenyDoklad.isValid());
        }
        if( etPrice != null ) etPrice.setText( GM.formatQty(data.castka) );
        if( tvCustomer != null ){
        	tvCustomer.setEnabled(!bReadOnly && !(data.hrazenyDoklad.isValid() && data.odberatel.isValid()));
        	if( tvCustomer.isEnabled() )
        		tvCustomer.setOnClickListener(onSelCustomer);
        	else
        		tvCustomer.setOnClickListener(null);
        }
	}

    /**
     * Opens the customer list; the choice comes back through onActivityResult with request code 0.
     */
    private View.OnClickListener onSelCustomer = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent it = new Intent(getApplicationContext(), ActCustList.class);
            it.putExtra("select", 0);
            startActivityForResult(it, 0);
    	}
    }; 

	@Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data); 
		// The parameter `data` shadows the field. Cancelled results, or results without a "cust"
		// extra, are ignored.
		if( resultCode != RESULT_OK || data == null || !data.hasExtra("cust") ) return;
		try{ 
			this.data.odberatel.load(data.getStringExtra("cust"));
			CoApp.fillFirmaTextView(tvCustomer, this.data.odberatel);
		}catch(Exception e){
			GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
		}
	}

	private View.OnClickListener onSelDoc = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	// Editing is disabled while the download runs; it is re-enabled on failure or when no
        	// customer is selected.
        	if( !isEDITEnabled() ) return;
        	enableEDIT(false);
			// customer must be selected first
			if( !data.odberatel.isValid() ){
				GM.ShowError(ActDocCash.this, R.string.errSelAddrFirst);
				enableEDIT(true);
				return;
			}
        	// Filled by downloadDocKUhrade before onResult is called, then shown in the selection
        	// dialog.
        	final ArrayList arrDoc = new ArrayList();
        	CoCommunication.CommResultListener o = new CoCommunication.CommResultListener() {
				@Override
				public void onResult(boolean success, Bundle errData) {
					if( success ){
						DlgHrazenyDokladList.OKListener oo = new DlgHrazenyDokladList.OKListener() {
							@Override
							public void onOK(OHrazenyDoklad doc) {
								// The chosen document is copied into `data`, then name, symbol and
								// amount are refreshed from it.
								data.hrazenyDoklad.copyFrom(doc);
								hrazenyDokladChanged();
							}
						};
						(new DlgHrazenyDokladList(ActDocCash.this, arrDoc, oo)).show();
					}
					else
						enableEDIT(true);
				}
        	};
			CoCommunication.downloadDocKUhrade(ActDocCash.this, data.odberatel.id, data.typDokladu, arrDoc, o);
        }
	}; 

	@Override 
    protected void onCancel()
    {
		// Confirmation is asked only when the form is editable and modified.
		if( bReadOnly || !bModified ){ super.onCancel(); return; }
        GM.ShowQuestion(this,  R.string.msgCancel,
                             new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int whichButton) {
                                       ActDocCash.super.onCancel(); }},
                             null);
	}

	@Override
    public void onOK()
	{
		// In read-only mode OK just closes the screen without saving.
		if( bReadOnly ){ super.onCancel(); return; }
		// Disabled widgets are skipped so values in `data` are not overwritten.
		if( spPrkont != null && spPrkont.isEnabled() ){
			OPredkontace prk = (OPredkontace)spPrkont.getSelectedItem();
			if( prk == null ){
				GM.ShowError(this,  R.string.errSelPrKont);
				spPrkont.requestFocus();
				return;
			}
			data.prKontID = prk.id;
		}
		if( etPrice != null && etPrice.isEnabled() ){
			String sPri = etPrice.getText().toString();
			// Empty text keeps the previous amount, which is then checked against zero.
			if( !TextUtils.isEmpty(sPri) )
				try{
					// The text is parsed as-is first, then with the locale separator replaced by a
					// dot, e.g. "12,50" becomes 12.5.
					data.castka = Double.parseDouble(sPri);
				}catch(Exception e){
					try{
						data.castka = Double.parseDouble(sPri.replace(GM.getDecimalSeparator(), '.'));
					}catch(Exception ee){
						GM.ShowError(this, ee, R.string.errEnterNumber);
						return;
					}
				}
			// Only zero is rejected here; negative amounts pass.
			if( data.castka == 0 ){
				GM.ShowError(this, R.string.errEnterPrice);
				etPrice.requestFocus();
				etPrice.selectAll();
				return;
			}
		}
		if( etName != null && etName.isEnabled() ) data.nazev = etName.getText().toString();
		if( etNote != null && etNote.isEnabled() ) data.poznamka = etNote.getText().toString();
		if( etVarSym != null && etVarSym.isEnabled() ) data.parovaciSymbol = etVarSym.getText().toString();

		final View vContent = getLayoutInflater().inflate(R.layout.docconfirm, null);
		((TextView)vContent.findViewById(R.id.tvMsg)).setText(R.string.msgConfirmCashDoc);
		final CheckBox chbUpload = (CheckBox)vContent.findViewById(R.id.chbUploadOnSave);
		chbUpload.setChecked(CoApp.uploadOnSave);
		// The checkbox is hidden when online upload is off and is forced on when autoUpload is
		// set.
		if( !CoApp.enableOnLineUpload )
			chbUpload.setVisibility(View.GONE);
		else if( CoApp.autoUpload ){
			chbUpload.setEnabled(false);
			chbUpload.setChecked(true);
		}
        new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog_question).setTitle(R.string.app_name)
        .setCancelable(true)
        .setView(vContent)
        .setNegativeButton(R.string.labelCancel, null)
        .setPositiveButton(R.string.labelOk, new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) {
				// The stored choice is read back as CoApp.uploadOnSave in step 3.
				CoApp.setUploadOnSave(((CheckBox)vContent.findViewById(R.id.chbUploadOnSave)).isChecked());
        		onFinishAsynch(1);
            }}).create().show();
	}
	
	// sequentially called asynchronous steps (1.create doc. number if needed, 2.save data and send EET trzba, 3.upload on line, 4.print, 5.call super.onOK) 
	private void onFinishAsynch(int action)
	{
		// A case breaks only after starting an asynchronous call whose callback starts the next
		// step; otherwise it falls through. For example, an existing numbered document goes
		// straight from case 1 into case 2.
		switch( action )
		{
		case 1: // save
			// A number is reserved only for an unsaved document that has no number yet.
			if( !data.isValid() && TextUtils.isEmpty(data.cisloDokladu) ){ // reserve doc. No
				OCiselnaRada cisRada = new OCiselnaRada(data.fromMenu.cisRadaID);
				data.ciselnaRadaS5ID = cisRada.radaS5ID;
				cisRada.createDocNo(this, data.typDokladu, new OCiselnaRada.CreateDocNoListener() { 
					@Override
					public void onCreated(String cisloDokladu) {
						data.cisloDokladu = cisloDokladu;
						data.cisloRadyS5 = cisRada.cislo;
						onFinishAsynch(2);
					}});
				break;
			}
		case 2:
    		// The original IDs are kept so that a failed save restores them, since saving may
    		// assign new ones.
    		String orgID = data.id;
    		String orgEETID = data.EETUctenkaID;
			OEETUctenka eet = null;
			try{
				DBase.db.beginTransaction();
				// An EET receipt is created only when a point of sale is set, the document type is
				// 9, a paid document is set, and neither document has a receipt yet.
				if( CoApp.EETProdMisto.isValid() &&
					!GM.isGuidValid(data.EETUctenkaID) &&
					data.typDokladu == 9 && data.hrazenyDoklad.isValid() &&
					!GM.isGuidValid(new ODoklad(data.hrazenyDoklad.id).EETUctenkaID) ){
					eet = new OEETUctenka();
					eet.fillData(CoApp.EETProdMisto, data);
					eet.save();
					data.EETUctenkaID = eet.id;
				}
				// The receipt and the document are saved in one transaction; if an exception skips
				// setTransactionSuccessful, endTransaction rolls both back.
				data.save();
				DBase.db.setTransactionSuccessful();
			}catch(Exception e){
				data.id = orgID;
				data.EETUctenkaID = orgEETID;
				GM.ShowError(this, e, R.string.errDocSave); 
				return;
			}finally{
				try{ if( DBase.db.inTransaction() ) DBase.db.endTransaction(); }catch(Exception e){}
			}
			// With rezimTrzby 0 the sale is sent at once, and the receipt is saved again whatever
			// the outcome before step 3 runs.
			if( eet != null && CoApp.EETProdMisto.rezimTrzby == 0 ){
				final OEETUctenka eu = eet;
				CoCommunication.EETOdeslatTrzbu(this, eu, CoApp.EETProdMisto, false, CoApp.EETUrl,
					new CoCommunication.CommResultListener() {
						@Override
						public void onResult(boolean success, Bundle errData) { try{ eu.save(); }catch(Exception e){} onFinishAsynch(3); }});
				break;
			} // no eet
    	case 3:
    		if( CoApp.enableOnLineUpload && CoApp.uploadOnSave ){
    			CoCommunication.uploadDocument(this, data.typDokladu, data.id, new CoCommunication.CommResultListener() {
					@Override
					public void onResult(boolean success, Bundle errData) { onFinishAsynch(4); }});
    			break;
    		} // no on line upload
    	case 4: // print
    		// Printing is attempted every time this step is reached, and its result does not stop
    		// step 5.
    		CoPrint.tryPrintDoc(this, data.typDokladu, data.id, new GM.FinishListener() {
				@Override
				public void onFinished(boolean result) { onFinishAsynch(5); }});
    		break;
    	case 5: // leave
    		// Hands over to HeaderActivity's OK handling to leave the screen.
    		super.onOK();
    		break;
		}
	}
}
