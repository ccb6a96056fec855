package cz.zenrario.mobiles5;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.HashMap;

public class ActDocument extends ActProdSel implements OnHeaderListGetValueListener, OnHeaderListGetColorListener, AdapterView.OnItemLongClickListener
{	
	private ODoklad  									   hdrData = new ODoklad();
	private HashMap<String, ArrayList<ODokladPolozkaDetail>> mapLnDetail = new HashMap<>();	// id polozky -> detail
	private ArrayList<ODokladBalik>					 	   arrPack = new ArrayList<>();
	
	/**
	 * Finishing runs as a chain of steps whose cases fall through on purpose. A step that must
	 * wait for a dialog, another screen or communication breaks or returns, and its callback
	 * re-enters with the next step number. A dialog closed without confirming ends the chain
	 * there.
	 */
	private void onFinishAsynch(int step)
	{
		switch(step)
		{
		case 1:	//Kontrola vykryti
			boolean bCheckExact = (GM.isGuidValid(hdrData.vzorID) && CoApp.zavozVykrytPresne) ||
								  (GM.isGuidValid(hdrData.vzorKontrolaID) && CoApp.kontrolaVykrytPresne) ||
								   (hdrData.typDokladu == 15 && CoApp.expediceVykrytPresne);
			boolean bAsk = false;
			
			if(GM.isGuidValid(hdrData.vzorID) || GM.isGuidValid(hdrData.vzorKontrolaID) || hdrData.typDokladu == 15)
			{
				for(ODokladPolozka polozka : mapLines.values())	
					if(polozka.mnozstviVzor != polozka.mnozstvi)
					{
						// Only a control pattern, type 15, or a line left at zero asks for
						// confirmation. Other differences pass unless exact coverage is required.
						if(GM.isGuidValid(hdrData.vzorKontrolaID) || hdrData.typDokladu == 15 || polozka.mnozstvi == 0)
							bAsk = true;
						
						if(bCheckExact)
						{
							GM.ShowInfo(this, String.format("%s\n\n%s\n%s: %s / %s: %s", 
									getString(GM.isGuidValid(hdrData.vzorKontrolaID) ? R.string.errCheckExact : R.string.errDelivExact),
									new OArtikl(polozka.artiklID).nazev,
									getString(R.string.labelQty), GM.formatQty(polozka.mnozstvi),
									getString(R.string.labelExpQty), GM.formatQty(polozka.mnozstviVzor)));
							// With exact coverage required, the first differing line is reported
							// and finishing stops.
							return;
						}
					}
			}
			
			if(bAsk)
			{
				GM.ShowQuestion(this, GM.isGuidValid(hdrData.vzorID) ? R.string.msgConfirmPartZavoz : R.string.msgConfirmPartExp, 
											new DialogInterface.OnClickListener()
												{
													@Override
													public void onClick(DialogInterface dialog, int which)
													{
														onFinishAsynch(2);
													}
												}, null);
				// With nothing to confirm, this falls through to the signature step.
				break;
			}
		case 2: // podpis
			if(hdrData.fromMenu.vyzadovatPodpis && hdrData.podpis.data == null)
			{
				editSignature(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						onFinishAsynch(3);
					}
				});
				break;
			}
		case 3:	
			if(hdrData.typDokladu == 14 && hdrData.kontrolaOnline)
			{
				View view = getLayoutInflater().inflate(R.layout.kontroladata, null);
				RadioButton rbResultOK = (RadioButton)view.findViewById(R.id.rbResultOK);
				EditText etPosition =(EditText)view.findViewById(R.id.etPosition);
				EditText etComment 	=(EditText)view.findViewById(R.id.etComment);
					
				// The note holds "ONLINE:", then '1' for OK or '0' at index 7, a separator at
				// index 8 and the XML from index 9, e.g.
				// "ONLINE:1:<position>A1</position><comment>x</comment>". A note without the
				// prefix defaults to OK.
				if(hdrData.poznamka.startsWith("ONLINE:"))
				{
					if(hdrData.poznamka.length() > 7 && hdrData.poznamka.charAt(7) == '1')
						rbResultOK.setChecked(true);
					else
						((RadioButton)view.findViewById(R.id.rbResultNOK)).setChecked(true);
					
					if(hdrData.poznamka.length() > 9)
					{
						String str = hdrData.poznamka.substring(9);
						etPosition.setText(GM.getXmlValue(str, "position"));
						etComment.setText(GM.getXmlValue(str, "comment"));
					}
				}
				else
					rbResultOK.setChecked(true);						

				ScannAlertDialog dlg = new ScannAlertDialog(this);												
				dlg.setIcon(R.drawable.ic_dialog_question);
				dlg.setTitle(String.format("%s - %s", CoApp.getDocName(hdrData.typDokladu), hdrData.cisloDokladu));
				dlg.setCancelable(true);
				dlg.setView(view);
				dlg.setButton(ScannAlertDialog.BUTTON_NEGATIVE, getText(R.string.labelCancel), (DialogInterface.OnClickListener)null);
				dlg.setButton(ScannAlertDialog.BUTTON_POSITIVE, getText(R.string.labelOk), 
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							hdrData.poznamka = String.format("ONLINE:%s:<position>%s</position><comment>%s</comment>", 
								rbResultOK.isChecked() ? "1" : "0",
								etPosition.getText().toString(),
								etComment.getText().toString());
				
							// Confirming continues at step 5, so the number and package steps are
							// not run on this path.
							onFinishAsynch(5);
						}
					});
				ShowDialogScanOK(dlg);
				break;
			}
			
			// Only a new document without a number gets one. The callback stores the number and
			// series and resumes at step 4.
			if(!hdrData.isValid() && TextUtils.isEmpty(hdrData.cisloDokladu))
			{
				hdrData.ciselnaRada.createDocNo(this, hdrData.typDokladu, new OCiselnaRada.CreateDocNoListener()
				{
					@Override
					public void onCreated(String docNo)
					{
						hdrData.cisloDokladu = docNo;
						hdrData.ciselnaRadaS5ID = hdrData.ciselnaRada.radaS5ID;
						hdrData.cisloRadyS5 = hdrData.ciselnaRada.cislo;
						onFinishAsynch(4);
					}
				});
				break;
			}
		case 4:	// variabilni symbol z cisla dokladu			
			if(!hdrData.isValid() && TextUtils.isEmpty(hdrData.variabilniSymbol) && hdrData.dokladSVarSymbolem())
				hdrData.setVarSym(hdrData.cisloDokladu);
			
			// Packages are asked for on a new document, or on an existing one that has none yet.
			if(hdrData.fromMenu.tisknoutBaliky && (!hdrData.isValid() || arrPack.size() == 0))
			{
				SingleAddress spec = hdrData.getDodAddr();
				if(!spec.kodStatu.isValid())
					GM.ShowQuestion(this, String.format("%s\n(%s)", getString(R.string.msgConfirmNoPackISO), spec.kodStatu.ISO2), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							onFinishAsynch(5);
						}
					}, null); 
				else
				{
	                GM.FinishListener fl = new GM.FinishListener()
	                									{
															@Override
															public void onFinished(boolean bResult)
															{
																if(bResult)
																	onFinishAsynch(5);
																else
																	GM.ShowQuestion(ActDocument.this, R.string.msgConfirmNoPack, new DialogInterface.OnClickListener()
																							{
																								@Override
																								public void onClick(DialogInterface dialog, int which)
																								{
																									onFinishAsynch(5);
																								}
																							}, null);
																
															}					
	                
	            									};
				
	                // Total weight is the sum of quantity × unit weight, rounded to 4 decimals;
	                // e.g. 3 × 0.25 + 2 × 1.1 = 2.95.
	                double dMashaCelkem = 0;
		    		for(ODokladPolozka polozka : mapLines.values())
		    			dMashaCelkem += polozka.mnozstvi * polozka.hmotnostJednotkova;
	                
                    new DlgPackageData(this, hdrData, arrPack, GM.round(dMashaCelkem, 4), fl, getIntent().getStringExtra("VzorTextOknoBaleni")).show();
				}
				// This branch always returns, so step 5 is reached only from the dialogs'
				// callbacks.
				return;
			}												
		case 5:	// ulozeni headeru dokladu
			// Record the IDs before saving so the finally block can restore them with
			// storeID(false) if the save fails.
			hdrData.storeID(true);
			
			// The receipt ID may be assigned inside the transaction, so the previous value is kept
			// for restoring on failure.
			String prevEETUctenkaID = hdrData.EETUctenkaID;
									
			for(ODokladPolozkaDPH dph : hdrData.arrDPH)
				dph.storeID(true);
			
			for(ODokladPolozka polozka : mapLines.values()) 
			{
				polozka.storeID(true);
				if(polozka.arrSubLines != null)
					for(ODokladPolozka lnSub : polozka.arrSubLines)
						lnSub.storeID(true);
			}
			
			for(ArrayList<ODokladPolozkaDetail> arrDet : mapLnDetail.values())
				for(ODokladPolozkaDetail det : arrDet)
					det.storeID(true);
			
			for(ODokladBalik bale : arrPack)
			{
				bale.storeID(true);
				if(bale.mapDetails != null)
					for(ODokladBalikDetail det : bale.mapDetails.values())
						det.storeID(true);
			}
			
			OEETUctenka eetUctenka = null;
			boolean bSaved = false;
			
			try
			{
				boolean bNew = !hdrData.isValid();
				
				DBase.db.beginTransaction();
				
					// An EET receipt is created only when none exists yet and only in domestic
					// currency. It applies to type 11, or to types 2 and 3 when the payment method
					// records sales.
					if(CoApp.EETProdMisto.isValid() && !GM.isGuidValid(hdrData.EETUctenkaID) && !hdrData.vCiziMene() &&
						(
							hdrData.typDokladu == 11 || 
							((hdrData.typDokladu == 2 || hdrData.typDokladu == 3) && (new OZpusobPlatby(hdrData.zpusobPlatbyID)).EETEvidovatTrzbu)))
					{		
						eetUctenka = new OEETUctenka();
						eetUctenka.fillData(CoApp.EETProdMisto, hdrData);
						
						eetUctenka.save();									
						hdrData.EETUctenkaID = eetUctenka.id;
					}
					
					hdrData.save();
					
					boolean bHasDetails;
					OArtikl artikl = new OArtikl();								
					
					for(ODokladPolozka polozka : mapLines.values()) 
					{								
						// For a new document the stored quantity starts from 0, so nothing is
						// taken as already stored.
						if(bNew) polozka.mnozstviUlozene = 0;
						polozka.save(hdrData);
						
						ArrayList<ODokladPolozkaDetail> arrDet = mapLnDetail.get(polozka.id);		
						if(arrDet != null)
							for(ODokladPolozkaDetail det : arrDet)
							{
								if(bNew) det.mnozstviUlozene = 0;
								det.save(hdrData, polozka);
							}
						
						try
						{
							artikl.load(polozka.artiklID);
						}
						catch(Exception e)
						{
							artikl.reset();
						}
						
						bHasDetails = polozka.vyzadujeDetaily(hdrData, artikl); 
						
						if(bHasDetails)
						{
							if(arrDet == null || arrDet.size() == 0)
							{
								GM.ShowInfo(this, String.format("Internal ERROR:\nPoložka č.%d (%s) nemá detaily/pozice", polozka.poradi, artikl.nazev));
								// Returning here still runs the finally block. The transaction
								// ends without being marked successful, so everything written so
								// far is rolled back and the IDs are restored.
								return;
							}
							
							double dSumDetMasha = 0;
							
							for(ODokladPolozkaDetail det : arrDet)
								dSumDetMasha += det.mnozstvi;

							// Compare at 4 decimals so floating-point summing cannot make equal
							// totals differ; 0.1 + 0.2 gives 0.30000000000000004, which rounds to
							// 0.3.
							if(GM.round(polozka.mnozstvi, 4) != GM.round(dSumDetMasha, 4))
							{
								GM.ShowInfo(this, String.format("Internal ERROR:\nMnožství položky č.%d (%s) neodpovídá součtu detailů/pozic\nPoložka: %s\nDetaily: %s",
																			polozka.poradi, artikl.nazev,
																			GM.formatQty(polozka.mnozstvi, 4),
																			GM.formatQty(dSumDetMasha, 4)));
								return;
							}
						}
						
						for(ODokladPolozka lnSub : polozka.arrSubLines)
						{
							lnSub.nadrazenaPolozkaID = polozka.id;
							lnSub.save(hdrData);
																	
							ArrayList<ODokladPolozkaDetail> arrSubDet = mapLnDetail.get(lnSub.id);		
							if(arrSubDet != null)
								for(ODokladPolozkaDetail det : arrSubDet)
								{
									if(bNew) det.mnozstviUlozene = 0;
									det.save(hdrData, lnSub);
								}
						}		

						// Removed sub-lines are saved with zero quantity, together with their
						// details, instead of being skipped.
						for(ODokladPolozka lnSub : polozka.arrSubLinesDeleted)
						{
							lnSub.mnozstvi = 0;										
							lnSub.save(hdrData);																				
							ArrayList<ODokladPolozkaDetail> arrSubDet = mapLnDetail.get(lnSub.id);		
							if(arrSubDet != null)
								for(ODokladPolozkaDetail det : arrSubDet)
								{
									det.mnozstvi = 0;
									det.save(hdrData, lnSub);
								}
						}	
					}
					
					// Recount, for each related pattern, the lines that still have a quantity.
					if(GM.isGuidValid(hdrData.vzorID))
						for(String vzorID : OVzor.getArrVzorID(hdrData.vzorID)) 
							DBase.db.execSQL(String.format("UPDATE Vzor SET PocetPolozekProVykryti=(SELECT COUNT(*) FROM VzorPolozka WHERE Vzor = '%s' AND Mnozstvi > 0) WHERE ID = '%s'", vzorID, vzorID));
					
					for(ODokladBalik bale : arrPack)
						bale.save(hdrData);																		
					
				DBase.db.setTransactionSuccessful();
				bSaved = true;
			}
			catch(Exception e)
			{
				GM.ShowError(this, e, R.string.errDocSave);
				return;
			}
			finally
			{
				try
				{
					if(DBase.db.inTransaction())
						DBase.db.endTransaction();
				}
				catch(Exception e2) {}
				
				// pri neulozeni vratit ID do puvodniho stavu
				if(!bSaved)
				{
					hdrData.storeID(false);
					hdrData.EETUctenkaID = prevEETUctenkaID;
					
					for(ODokladPolozkaDPH dph : hdrData.arrDPH)
						dph.storeID(false);

					for(ODokladPolozka polozka : mapLines.values()) 
					{
						polozka.storeID(false);
						if(polozka.arrSubLines != null)
							for(ODokladPolozka lnSub : polozka.arrSubLines)
								lnSub.storeID(false);
					}
					
					for(ArrayList<ODokladPolozkaDetail> arrDet : mapLnDetail.values())
						for(ODokladPolozkaDetail det : arrDet)
							det.storeID(false);
						
					for(ODokladBalik bale : arrPack)
					{
						bale.storeID(false);
						if(bale.mapDetails != null)
							for(ODokladBalikDetail det : bale.mapDetails.values())
								det.storeID(false);
					}
				}
			}
				
			// Runs only after a successful save. Later saves of the same lines then start from the
			// quantities just stored.
			for(ODokladPolozka polozka : mapLines.values())
				polozka.mnozstviUlozene = polozka.mnozstvi;
			
			// The receipt is sent now only when rezimTrzby is 0. It is saved again after any
			// result, and finishing goes on to step 6 even if sending failed.
			if(eetUctenka != null && CoApp.EETProdMisto.rezimTrzby == 0)
			{
				final OEETUctenka eetUtensk = eetUctenka;
					
				CoCommunication.EETOdeslatTrzbu(this, eetUctenka, CoApp.EETProdMisto, false, CoApp.EETUrl, 
												new CoCommunication.CommResultListener()
												{
													@Override
													public void onResult(boolean bSuccess, Bundle params)
													{																	
														try
														{
															eetUtensk.save();											
														}
														catch(Exception e){}												
														
														onFinishAsynch(6);
													}
												});	
				return;
			}
		case 6:
			if((hdrData.typDokladu == 2 || hdrData.typDokladu == 3) && hdrData.cenaCelkem != 0)
			{
				Cursor cur = null;
				
				try
				{
					OZpusobPlatby zp = new OZpusobPlatby(hdrData.zpusobPlatbyID);
					if(zp.hotovostniPlatba)
					{
						// Take the first menu of type 1 for document type 9 after type 2, or 10
						// after type 3. Without such a menu no cash screen opens.
						String fromMenu = String.format("SELECT M.ID FROM Menu AS M INNER JOIN CiselnaRada AS CR ON (CR.ID = M.CiselnaRada) " +
														 "WHERE M.TypMenu = %d AND M.TypDokladu = %d",
														 1, (hdrData.typDokladu == 2) ? 9 : 10);

						cur = DBase.db.rawQuery(fromMenu, null);
						if(cur.moveToFirst())
						{
							Intent i = new Intent(getApplicationContext(), ActDocCash.class);
							i.putExtra("docID", hdrData.id);
							i.putExtra("fromMenu", DBase.getString(cur, 0));
				   			// There is no break, so after the cash screen starts the chain goes on
				   			// to upload and print.
				   			startActivity(i);
						}
					}									
				}
				catch(Exception e2)
				{
					// A read error still continues to upload once the message is closed.
					GM.ShowError(this, e2, R.string.errDbRead, new DialogInterface.OnDismissListener()
					{
						@Override
						public void onDismiss(DialogInterface dialog)
						{
							onFinishAsynch(7);
						}
					});
					return;
				}
				finally
				{
					try
					{
						if(cur != null && !cur.isClosed())
							cur.close();
					}
					catch(Exception e){}
				}
			}	
											
		case 7:	//UPLOAD
			if(CoApp.enableOnLineUpload && CoApp.uploadOnSave)
			{
				CoCommunication.uploadDocument(this, hdrData.typDokladu, hdrData.id,	
					new CoCommunication.CommResultListener()
					{
						@Override
						public void onResult(boolean bSuccess, Bundle params) {
							// Printing follows whether the upload succeeded or not.
							onFinishAsynch(8);
						}
					});
				break;
			}
		case 8:
			CoPrint.tryPrintDoc(this, hdrData.typDokladu, hdrData.id, new GM.FinishListener()
			{
				@Override
				public void onFinished(boolean bResult)
				{
					onFinishAsynch(9);
				}				        				
			});
			break;
		case 9:	
			super.onOK();
			break;
		}
	}
}
