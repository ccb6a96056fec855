package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActDocument extends ActProdSel implements OnHeaderListGetValueListener, OnHeaderListGetColorListener,
		AdapterView.OnItemLongClickListener {
	private ODoklad hdrData = new ODoklad();
	public DlgNumpad numPad = null;

	//==================================================================================================
	// Implementace
	//==================================================================================================

	//--------------------------------------------------------------------------------------------------
	/**
	 * Sečte množství všech položek v mapě, které patří ke stejné položce vzoru jako daná položka
	 */
	public double celkoveMnozstviRozdelenychPolozek(ODokladPolozka item) {
		String polVzorID = item.polozkaVzorID;
		double mn = 0;

		for (Map.Entry<String, ODokladPolozka> e : mapLines.entrySet())
			if (e.getValue().polozkaVzorID.equals(polVzorID)) mn += e.getValue().mnozstvi;

		return mn;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Kontrola, zda seznam alternativnich kodu obsahuje dany EAN kod
	 */
	public boolean alternativeCodesContainEan(String ean, List<OArtiklBC> alternativniBCList) {
		boolean bFound = false;
		for (OArtiklBC oArtiklBC : alternativniBCList) {
			// An exact, case-sensitive match; an empty list gives false, and a null carovyKod
			// throws.
			if (oArtiklBC.carovyKod.equals(ean)) {
				bFound = true;
				break;
			}
		}

		return bFound;
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	protected void onOK() {
		if (!isEDITEnabled()) return;
		enableEDIT(false);

		// dopocitat items
		List<SpinnerString> vzorCelek = !TextUtils.isEmpty(hdrData.vzorID) && hdrData.vzorID.contains("|") ? new ArrayList<SpinnerString>() : null; // pomocne pole vzoru serazenych podle cisla dokladu
		hdrData.pocetPolozek = 0;
		for (ODokladPolozka item : mapLines.values()) {
			// Zero-quantity lines count neither as items nor as sources, except on document type
			// 12.
			if (hdrData.typDokladu != 12 && item.mnozstvi == 0) continue;

			// doplnit pocet polozek
			hdrData.pocetPolozek++;

			if (vzorCelek != null) {
				boolean vzorNaDoplneni = true;
				for (int i = 0; i < vzorCelek.size(); i++) {
					// Keeps the list sorted case-insensitively by source document number: an equal
					// name falls through to the break without adding, a greater one gets the new
					// entry inserted before it, a smaller one moves on.
					if (vzorCelek.get(i).name.compareToIgnoreCase(item.vzorCisloDokladu) != 0) {
						if (vzorCelek.get(i).name.compareToIgnoreCase(item.vzorCisloDokladu) > 0) {
							vzorCelek.add(i, new SpinnerString(item.vzorCisloDokladu, item.vzorID));
						} else continue;
					}
					vzorNaDoplneni = false;
					break;
				}

				if (vzorNaDoplneni) vzorCelek.add(new SpinnerString(item.vzorCisloDokladu, item.vzorID));
			}
		}

		// doplnit vzorce do hlavicky, pokud je jich vic
		if ((vzorCelek != null) && (vzorCelek.size() > 0)) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < vzorCelek.size(); i++) {
				if (sb.length() > 0) sb.append("|");
				sb.append(vzorCelek.get(i).value);
			}
			String newVzorCelek = sb.toString();
			// The header is rewritten only when the joined source IDs differ ignoring case, so an
			// unchanged set keeps the existing name and references.
			if (!newVzorCelek.equalsIgnoreCase(hdrData.vzorID)) {
				hdrData.vzorID = newVzorCelek;
				try {
					OVzor vzor = new OVzor(vzorCelek.get(0).value);

					// A name is generated only for a single source; with several, the previous
					// name stays and the first source by number supplies the references.
					if (vzorCelek.size() == 1)
						hdrData.nazev = String.format("Vyřízení '%s - %s'", vzor.cisloDokladu, GM.substring(150, vzor.nazev));

					hdrData.prijatyDoklad = TextUtils.isEmpty(vzor.prijatyDoklad) ? vzor.cisloDokladu : vzor.prijatyDoklad;
					hdrData.param = vzor.param;
				} catch (Exception e) {
					// ne kriticke..nemame zadane info z hlavicek
				}
			}
		}

		// A read-only or unmodified document closes with RESULT_CANCELED without any checks.
		if (!bReadOnly && (bModified && (hdrData.isValid() || hdrData.pocetPolozek != 0))) {
			// neni potvrzen a neco bylo zmeneno - potvrzovat

			if (hdrData.cenaCelkem < 0) {
				GM.ShowError(this, R.string.errSaveDocNegative);
				return;
			} else if (hdrData.pocetPolozek == 0) {
				GM.ShowError(this, R.string.errSaveDocWoItem);
				return;
			}

			// dialog potvrzeni ulozeni dokladu

			final View vContent = getLayoutInflater().inflate(R.layout.docconfirm, null);
			((TextView) vContent.findViewById(R.id.tvMsg)).setText(R.string.msgConfirmDoc);
			CheckBox c = (CheckBox) vContent.findViewById(R.id.chbUploadOnSave);
			c.setChecked(CoApp.uploadOnSave);
			if (!CoApp.enableOnLineUpload) c.setVisibility(View.GONE);
			else if (CoApp.autoUpload) {
				c.setEnabled(false);
				c.setChecked(true);
			}

			AlertDialog w = new ScannAlertDialog(this);
			w.setIcon(R.drawable.ic_dialog_question);
			w.setTitle(R.string.app_name);
			w.setCancelable(true);
			w.setView(vContent);

			//-- Handle button clicks ---
			w.setButton(DialogInterface.BUTTON_NEGATIVE, getText(R.string.labelCancel), (DialogInterface.OnClickListener) null);
			w.setButton(DialogInterface.BUTTON_POSITIVE, getText(R.string.labelOk), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					ClearDissmissOnDialogScanOK(dialog);
					CoApp.setUploadOnSave(((CheckBox) vContent.findViewById(R.id.chbUploadOnSave)).isChecked());
					onFinishAsynch(1);
				}
			});
			ShowDialogScanOK(w, enableEDITSCANOnDismiss);
		} else {
			setResult(RESULT_CANCELED, getIntent());
			finish();
		}
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Zkontroluje a zavre doklad, pokud uz je vse vykryto podle vzoru
	 */
	private boolean checkAutoClose() {
		// When neither auto-close setting applies, this returns false without touching the lines.
		if ((GM.isGuidValid(hdrData.vzorID) && CoApp.zavozZavritPoVykryti)
				|| (hdrData.typDokladu == 15 && CoApp.expediceZavritPoVykryti))
			for (ODokladPolozka item : mapLines.values()) {
				// Any line whose quantity differs from the source quantity keeps the document
				// open.
				if (item.mnozstviVzor != item.mnozstvi) return false;
			}
		else return false;

		// uz zde dojde ke konci
		this.enableEDIT(true);
		this.onOK();
		return true;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Nastavuje podpis
	 */
	private void editSignature(View.OnClickListener onScann) {
		ShowDialogScanOK(new DlgSignaturePad(this, hdrData.podpis, onScann));
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Otevre editaci hlavicky dokladu
	 */
	private void fillHeaderData() {
		try {
			double slevaZakladFix = 0;
			double slevaZakladOstatni = 0;
			for (ODokladPolozka item : mapLines.values())
				if (item.pevnaCena || (item.polozkaCeniku.isValid() && item.polozkaCeniku.nepodlehaSleveDokladu)) // pevna cena - nepodleha sleve
					slevaZakladFix += GM.round(item.mnozstvi * (item.getUnitPrice(false, false) - item.getUnitPrice(false, true)), 2);
				else slevaZakladOstatni += GM.round(item.mnozstvi * item.getUnitPrice(false, false), 2);

			Intent i = new Intent(ActDocument.this, ActDocumentHdr.class);
			hdrData.toIntent(i);
			i.putExtra("readOnly", bReadOnly);
			i.putExtra("slevaZakladFix", slevaZakladFix);
			i.putExtra("slevaZakladOstatni", slevaZakladOstatni);
			startActivityForResult(i, 0);
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDataUpdate);
		}
	}

	//--------------------------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ((resultCode == RESULT_OK) && (data != null)) {
			switch (requestCode) {
				case 0:
					bModified = true;

					// Old values are captured before fromIntent overwrites them; they drive the
					// date shift and repricing decisions below.
					long oldDatumSplatDod = hdrData.datumSplatDod.getTimeInMillis();
					double oldSleva = hdrData.sleva;
					String oldOdberatel = hdrData.odberatel.id;

					hdrData.fromIntent(data);

					// Posunout datum dodani polozek, ktere jsou pozdejsi nez nove datum nebo mely puvodni datum
					if ((hdrData.typDokladu == 1 || hdrData.typDokladu == 20) && (oldDatumSplatDod != hdrData.datumSplatDod.getTimeInMillis())) {
						long newDatumSplatDod = hdrData.datumSplatDod.getTimeInMillis();
						for (ODokladPolozka item : mapLines.values()) {
							long itemDatumSplatDod = item.datumDod.getTimeInMillis();
							// Lines later than the new date, or still on the old header date,
							// follow it: old 10th, new 5th moves a line on the 8th or the 10th,
							// while a line on the 3rd stays.
							if (itemDatumSplatDod > newDatumSplatDod || itemDatumSplatDod == oldDatumSplatDod)
								item.datumDod.setTimeInMillis(newDatumSplatDod);
						}
					}

					boolean bHraniceProZahraniciPouzeZaklad = ((hdrData.typDokladu == 13 || hdrData.typDokladu == 4 || hdrData.typDokladu == 6) && CoApp.proZahraniciTypCenyPouzeZaklad);

					// Repricing runs only for a customer change under price type 0 or the foreign
					// base-price rule, or for any discount change.
					if ((!oldOdberatel.equalsIgnoreCase(hdrData.odberatel.id) && ((hdrData.typProdCen == 0) || (bHraniceProZahraniciPouzeZaklad)))
							|| (oldSleva != hdrData.sleva)) {
						try {
							if (!oldOdberatel.equalsIgnoreCase(hdrData.odberatel.id)) {
								// prepocitat ceny polozek pro noveho odberatele
								OArtikl odbAtr = new OArtikl();
								boolean bDoZahranici = hdrData.doZahranici();

								// seznam vsech polozek
								for (ODokladPolozka item : mapLines.values()) {
									// aktualizace cen
									if (!item.pevnaCena) {
										if (hdrData.typProdCen == 0) {
											odbAtr.load(item.artiklID);
											item.setDefaultPrice(hdrData, odbAtr.vychoziCena, odbAtr.typVychoziCeny);
										} else if (bHraniceProZahraniciPouzeZaklad)
											item.typCeny = bDoZahranici ? 2 : 0;
									}
								}
							}

							try {
								hdrData.recalculate(mapLines, true, oldSleva != hdrData.sleva);
							} catch (Exception e) {
								GM.ShowError(this, e, R.string.errDataUpdate);
							}

							updateStatus();
						} catch (Exception e) {
							GM.ShowError(this, e, R.string.errDataUpdate);
						}
					}
					break;
				case 1:
					DlgNumpad v = numPad;
					// The result is dropped if the numpad was closed meanwhile.
					if ((v != null) && v.isShowing()) {
						v.onAddSubLine(data.getStringExtra("artikl"), data.getStringExtra("stockID"));
					}
					break;
			}
		}
	}

}
