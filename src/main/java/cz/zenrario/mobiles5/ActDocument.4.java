package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ActDocument extends ActProdSel implements OnHeaderListGetValueListener, OnHeaderListGetColorListener, AdapterView.OnItemLongClickListener
{
	private int maxPoradi = 0;
	private ODoklad hdrData = new ODoklad();
	@SuppressWarnings("serial")
	private HashMap<String, ArrayList<ODokladPolozkaDetail>> mapLnDetail = new HashMap<String, ArrayList<ODokladPolozkaDetail>>();
	private AlertDialog afterInitDlg = null;
	
	/**
	 * Builds the document from one or more source orders; vzorID may join several IDs with "|".
	 * With bReload the lines already present are kept and only missing ones are added. Returns
	 * true on success; every failure path shows an error, finishes the activity and returns false.
	 */
	private boolean initOrder(String vzorID, boolean bReload)
	{
		Cursor q2 = null;
		try 
		{
			// Header and lines are cleared only on a first, editable load.
			if(!bReload && !bReadOnly)
			{
				hdrData.reset();
				mapLines.clear();
			}

			List<String> idlist = OVzor.getArrVzorID(vzorID);

			if(idlist.size() <= 0)
				GM.ShowErrorAndFinish(ActDocument.this, "Internal ERROR: no order ID specified!");
			else
			{
				OVzor vzorhdr = new OVzor(idlist.get(0)); 
				if(vzorhdr.isValid() == false)
				{
					GM.ShowErrorAndFinish(ActDocument.this, "Internal ERROR: invalid order required!");
					return false;
				}
				else
				{
					if(!bReload && !bReadOnly)
					{
						if(!getIntent().hasExtra("fromMenu"))
						{
							GM.ShowErrorAndFinish(ActDocument.this, "Internal ERROR: target document not specified!");	
							return false;
						}
						else
						{
							hdrData.fromMenu.load(getIntent().getStringExtra("fromMenu"));
							if(vzorhdr.dphStatID.equalsIgnoreCase(hdrData.fromMenu.dphStatID) == false)
							{
								GM.ShowErrorAndFinish(ActDocument.this, R.string.errDelivDPHReg);
								return false;
							}
							else
							{
								hdrData.setType(hdrData.fromMenu.typDokladu);
								hdrData.dphStatID = hdrData.fromMenu.dphStatID;
								hdrData.skupinaS5ID = hdrData.fromMenu.skupinaS5ID;

								if(hdrData.typDokladu == 8)
								{
									if(getIntent().hasExtra("stockID") == false)
									{
										GM.ShowErrorAndFinish(ActDocument.this, "Internal ERROR: stock not specified!");	
										return false;
									}
									else
										hdrData.cilovySkladID = getIntent().getStringExtra("stockID");
								}

								hdrData.nazev = String.format("Vyřízení '%s - %s'", vzorhdr.cisloDokladu, GM.substring(150, vzorhdr.nazev));
								hdrData.vzorID = vzorID;
								// When the received-document field is empty, the source document
								// number is used instead.
								hdrData.prijatyDoklad = TextUtils.isEmpty(vzorhdr.prijatyDoklad) ? vzorhdr.cisloDokladu : vzorhdr.prijatyDoklad;
								hdrData.param = vzorhdr.param;
								
								String pk = hdrData.fromMenu.vzorSloupecPrebiraniVS();
								if(!TextUtils.isEmpty(pk))
								{
									if(pk.equalsIgnoreCase("VariabilniSymbol"))
										hdrData.setVarSym(vzorhdr.variabilniSymbol);
									else if(pk.equalsIgnoreCase("CisloDokladu"))
										hdrData.setVarSym(vzorhdr.cisloDokladu);
									else if(pk.equalsIgnoreCase("Odkaz"))
										hdrData.setVarSym(vzorhdr.prijatyDoklad);
									else
									{
										GM.ShowErrorAndFinish(ActDocument.this, String.format("Přebírání má nastavený nepodporovaný sloupec zdrojového dokladu (%s) do variabilního symbolu cílového dokladu!", pk));
										return false;
									}
								}

								if(getIntent().hasExtra("cust"))
								{
									hdrData.odberatel.load(getIntent().getStringExtra("cust"));
									hdrData.dodaciAdr.copyFrom(hdrData.odberatel);
								}
								else
								{
									hdrData.odberatel.copyFrom(vzorhdr.odberatel);
									hdrData.dodaciAdr.copyFrom(vzorhdr.dodaciAdr);
								}

								hdrData.dodAdrNazev = vzorhdr.dodAdrNazev;
								hdrData.dodAdrUlice = vzorhdr.dodAdrUlice;
								hdrData.dodAdrMisto = vzorhdr.dodAdrMisto;
								hdrData.dodAdrPsc = vzorhdr.dodAdrPsc;
								hdrData.dodAdrStat = vzorhdr.dodAdrStat;
								hdrData.dodAdrOsoba = vzorhdr.dodAdrOsoba;
								hdrData.dodAdrTel = vzorhdr.dodAdrTel;
								hdrData.dodAdrMail = vzorhdr.dodAdrMail;

								hdrData.strediskoID = vzorhdr.strediskoID;
								hdrData.zakazkaID = vzorhdr.zakazkaID;
								hdrData.cinnostID = vzorhdr.cinnostID;

								// The payment method falls back from the source order, to the
								// customer, to the menu default.
								if(GM.isGuidValid(vzorhdr.zpusobPlatbyID))
									hdrData.zpusobPlatbyID = vzorhdr.zpusobPlatbyID;
								else if(GM.isGuidValid(hdrData.odberatel.zpusobPlatbyID))
									hdrData.zpusobPlatbyID = hdrData.odberatel.zpusobPlatbyID;
								else
									hdrData.zpusobPlatbyID = hdrData.fromMenu.zpusobPlatbyID;

								if(GM.isGuidValid(vzorhdr.zpusobDopravyID))
									hdrData.zpusobDopravyID = vzorhdr.zpusobDopravyID;
								else
									hdrData.zpusobDopravyID = hdrData.odberatel.zpusobDopravyID;

								hdrData.sleva = vzorhdr.sleva;
								// The global setting forces fixed prices even when the source
								// order has none.
								hdrData.pevneCeny = vzorhdr.pevneCeny || CoApp.zavozDrzetCenyObj;
								hdrData.kodMeny = vzorhdr.kodMeny;
								hdrData.poznamka = vzorhdr.poznamka;

								hdrData.updateSlevaSpatnost();
							}
						}
					}
					
					// Movement type 2 selects from the menu's receipt stocks; every other type
					// selects from its issue stocks.
					String joinCilSklady = (hdrData.typSklPohybu != 2) ?
							          String.format("SELECT SkladyVydej FROM SkladSkladyVydej_MenuMenu_SkladyVydej WHERE Menu_SkladyVydej = '%s'", hdrData.fromMenu.id) :
							          String.format("SELECT SkladyPrijem FROM SkladSkladyPrijem_MenuMenu_SkladyPrijem WHERE Menu_SkladyPrijem = '%s'", hdrData.fromMenu.id);
					// Transfer type 3 takes stock by article, from any allowed stock, when the
					// source is of type 2 or taking over the stock is off. Otherwise it uses
					// exactly the stock record of the source line.
					String joinCond = (hdrData.typSklPohybu == 3 && (vzorhdr.typVzoru == 2 || CoApp.zavozNeprebiratSklad)) ? 
							          "Z.Artikl = VP.Artikl"
							          :
							          "Z.ID = VP.Zasoba";

					// The source IDs are spliced into the IN list. Example: "a|b" becomes IN
					// ('a','b').
					String sql = String.format("SELECT VP.*, Z.ID AS ZasID, Z.Sklad as SklID, Z.Mnozstvi AS ZasMnozstvi, Z.VydejDoMinusu, A.ID AS ArID, A.Nazev AS ArNazev, "
							                  + "A.Jednotka AS ArMJ, A.VychoziCena AS ArCena, A.VychoziTypCeny AS ArTypCeny, A.TypArtiklu AS ArTypAr, A.TypEvidence AS ArTypEv, A.Hmotnost as ArHmotnost, "
							                  + "A.DruhSazbyDPH AS ArDruhDPH, A.PovahaDPH_ID AS ArPovahaDPH, V.Cislo AS VzorDocNo "
							                  + "FROM VzorPolozka AS VP INNER JOIN Artikl AS A ON (A.ID = VP.Artikl) "
							                  + "LEFT OUTER JOIN Zasoba AS Z ON (%s AND Z.Sklad IN (%s)) "
							                  + "LEFT OUTER JOIN Vzor AS V ON (V.ID = VP.Vzor) "
							                  + "WHERE VP.Vzor IN ('%s')"
							                  , joinCond, joinCilSklady, vzorID.replace("|", "','"));

					q2 = DBase.db.rawQuery(sql, null);

					ArrayList<ODokladPolozka> lnoodbo = new ArrayList<ODokladPolozka>();

					List<HashMap<String, String>> dlgNostore = new ArrayList<HashMap<String, String>>(); HashMap<String, String> mapDlgItem;
					Map<String, Double> mapSkPoz = new HashMap<String, Double>();
					
					List<String> vzoryCI = new ArrayList<String>();
					
					OVzorPolozka vi = new OVzorPolozka();
					int posZID = q2.getColumnIndex("ZasID");

					for(q2.moveToFirst();!q2.isAfterLast();q2.moveToNext())
					{
						vi.load(q2);

						boolean add = true;
						ODokladPolozka lineItem = null;

						// On reload an existing line, top-level or sub-line, matching the source
						// line is only refreshed. It is not added again.
						if(bReload)
						{
							Iterator<ODokladPolozka> eachln = mapLines.values().iterator();
							while(eachln.hasNext())
							{
								ODokladPolozka ln = eachln.next();
								if(vi.id.equalsIgnoreCase(ln.polozkaVzorID))
									lineItem = ln;
								else if(ln.hasSubLines())
								{
									for(ODokladPolozka subln: ln.arrSubLines)
									{
										if(vi.id.equalsIgnoreCase(subln.polozkaVzorID))
										{
											lineItem = subln;
											break;
										}
									}
								}

								if(lineItem != null)
									break;
							}

							if(lineItem != null)
							{
								add = false;
								lineItem.nazev = vi.nazev;
								lineItem.vzorID = vi.hdrID;
								lineItem.vzorCisloDokladu = DBase.getString(q2, "VzorDocNo");
							}
						}

						// Source lines with zero quantity are skipped. A line with no matching
						// stock row is listed in the shortage dialog with "-".
						if(add && vi.mnozstvi != 0 && bReadOnly == false)
						{
							if(!q2.isNull(posZID))
							{
								lineItem = new ODokladPolozka();
								lineItem.id = GM.newGuid();
								// Child lines are kept aside and attached after the cursor loop,
								// because the parent row may come later in the result.
								if(GM.isGuidValid(vi.nadrazenaPolozkaID))
								{
									lnoodbo.add(lineItem);
									lineItem.nadrazenaPolozkaID = vi.nadrazenaPolozkaID;
								}
								else
								{
									mapLines.put(lineItem.id, lineItem);
									mapLinesVzor.put(lineItem.id, lineItem);
								}

								lineItem.poradi = vi.poradi;
								maxPoradi = Math.max(maxPoradi, lineItem.poradi);

								lineItem.nazev = vi.nazev;
								lineItem.poznamka = vi.poznamka;
								lineItem.artiklID = vi.artiklID;

								lineItem.zasobaID = DBase.getString(q2, posZID);
								lineItem.skladID = DBase.getString(q2, "SklID");
								if(hdrData.typDokladu == 8)
									lineItem.zasobaCilID = OZasoba.getZasobaID(hdrData.cilovySkladID, lineItem.artiklID);

								lineItem.strediskoID = vi.strediskoID;
								lineItem.zakazkaID = vi.zakazkaID;
								lineItem.cinnostID = vi.cinnostID;

								lineItem.vzorID = vi.hdrID;
								lineItem.vzorCisloDokladu = DBase.getString(q2, "VzorDocNo");
								if(!bReload && !vzoryCI.contains(lineItem.vzorCisloDokladu))
									vzoryCI.add(lineItem.vzorCisloDokladu);
									
								lineItem.polozkaVzorID = vi.id;
								lineItem.mnozstviVzor = vi.mnozstvi;
								lineItem.zarukaVzor = vi.zarukaSpecialniRezim;
								lineItem.zadanaMJ = DBase.getString(q2, "ArMJ");

								lineItem.pevnaCena = hdrData.pevneCeny;
								lineItem.sleva = hdrData.sleva;

								lineItem.typCeny = vi.typCeny;

								if(CoApp.zavozPrebiratDPH)
									lineItem.sazbaDPH.load(vi.sazbaDphID);
								// The VAT rate comes from the source line only when
								// zavozPrebiratDPH is on. Otherwise, or if that rate is invalid,
								// it is derived from the article.
								if(lineItem.sazbaDPH.isValid() == false)
									lineItem.setSazbaDPH(hdrData, DBase.getInt(q2, "ArDruhDPH"),  DBase.getString(q2, "ArPovahaDPH"),  DBase.getString(q2, "ArID"));
								
								lineItem.cenaJednotkova = vi.cenaJednotkova;
								lineItem.hmotnostJednotkova = DBase.getDouble(q2, "ArHmotnost");
								lineItem.typArtiklu = DBase.getInt(q2, "ArTypAr");

								// With zavozVykryvatSluzby on, article types 1 and 5 and returns
								// take the source quantity unchanged. Otherwise the quantity
								// starts at 0 on reload, when confirmation is required, when a
								// stock uses positions, when the article has tracking, or for
								// returns, so the user has to enter it.
								if((lineItem.typArtiklu == 1 || lineItem.typArtiklu == 5 || vi.mnozstvi < 0) && CoApp.zavozVykryvatSluzby)										
									lineItem.mnozstvi = vi.mnozstvi;
								else if(bReload || CoApp.zavozPotvrzeniMnozstvi || CoApp.existSkPos(lineItem.skladID) || CoApp.existSkPos(hdrData.cilovySkladID) ||
								        DBase.getInt(q2, "ArTypEv") != 0 ||
								        vi.mnozstvi < 0)
									lineItem.mnozstvi = 0;
								else
									lineItem.mnozstvi = vi.mnozstvi;
								
								lineItem.vazbaTypVazby = vi.vazbaTypVazby;
								lineItem.vazbaPocetCelek = vi.vazbaPocetCelek;
								lineItem.vazbaPocetPrvek = vi.vazbaPocetPrvek;
								lineItem.vazbaIgnorovatPomer = vi.vazbaIgnorovatPomer;
								lineItem.vazbaPricitatCenu = vi.vazbaPricitatCenu;
								lineItem.vazbaZobrazovatNaVystupu = vi.vazbaZobrazovatNaVystupu;
								lineItem.vazbaVratka = vi.mnozstvi < 0;

								// mapSkPoz holds the stock still free per stock record across all
								// lines of this load, so two lines drawing on the same stock
								// cannot both take the full amount. Example: stock 10 with lines
								// of 6 and 6 gives 6, then 4, and the second line is listed as "4
								// / 6".
								boolean stockrequired = lineItem.shouldCheckStoreQty(hdrData, DBase.getBool(q2, "VydejDoMinusu"));
								if(stockrequired == true)
								{
									// The key is upper-cased because GUIDs are compared
									// case-insensitively elsewhere.
									String skposkey = lineItem.zasobaID.toUpperCase();

									double skposqty; 
									if(mapSkPoz.containsKey(skposkey))
										skposqty = mapSkPoz.get(skposkey);
									else
										skposqty = DBase.getDouble(q2, "ZasMnozstvi");

									if(skposqty < lineItem.mnozstvi)
									{
										mapDlgItem = new HashMap<String, String>();
										mapDlgItem.put("col1", DBase.getString(q2, "ArNazev"));
										mapDlgItem.put("col2", String.format("%s / %s", GM.formatQty(skposqty), GM.formatQty(lineItem.mnozstvi)));
										dlgNostore.add(mapDlgItem);
										// Clamped at 0 so a stock that is already negative yields
										// a zero quantity, not a negative one.
										lineItem.mnozstvi = Math.max(0, skposqty);
									}

									// The remainder can stay negative when the stock was negative;
									// later lines then clamp to 0.
									mapSkPoz.put(skposkey, skposqty-lineItem.mnozstvi);
								}

								// Prices are not recalculated for fixed-price documents or for
								// article type 2.
								if(!lineItem.pevnaCena && lineItem.typArtiklu != 2)
									lineItem.setDefaultPrice(hdrData, DBase.getDouble(q2, "ArCena"), DBase.getInt(q2, "ArTypCeny"));

								bModified = true;
							}
							else
							{
								mapDlgItem = new HashMap<String, String>();
								mapDlgItem.put("col1", DBase.getString(q2, "ArNazev"));
								mapDlgItem.put("col2", "-");
								dlgNostore.add(mapDlgItem);
							}
						}
					}

					q2.close();

					if(!bReadOnly)
					{
						// Parents are looked up by source line ID among top-level lines only. The
						// child's nadrazenaPolozkaID is then rewritten to the new document line
						// ID.
						for(ODokladPolozka lodb: lnoodbo)
						{
							boolean addok = false;
							Iterator<ODokladPolozka> eachln = mapLines.values().iterator();
							while(eachln.hasNext())
							{
								ODokladPolozka mln = eachln.next();
								if(lodb.nadrazenaPolozkaID.equalsIgnoreCase(mln.polozkaVzorID))
								{
									lodb.nadrazenaPolozkaID = mln.id;
									mln.arrSubLines.add(lodb);
									addok = true;
									break;
								}
							}

							if(addok == false)
							{
								// A missing parent with no shortage list is an inconsistent
								// source. The exception is caught below and reported as a load
								// error.
								if(dlgNostore.size() <= 0)
									throw new Exception(String.format("Internal ERROR: Invalid NadrazenaPolozka_ID (%s) from Item ID (%s)", lodb.nadrazenaPolozkaID, lodb.id));

								// parent line was not taken over: show the missing stock list and close the document
								SimpleAdapter adapter = new SimpleAdapter(ActDocument.this, dlgNostore, R.layout.rowlistitem_2colsmall, new String[] {"col1", "col2"}, new int[] {R.id.col1, R.id.col2});
								View lauout = getLayoutInflater().inflate(R.layout.execorder_nostore, null);
								ListView list = (ListView) lauout.findViewById(R.id.list);
								list.setAdapter(adapter);

								ShowDialogScanOK(new AlertDialog.Builder(ActDocument.this)
									.setCancelable(true).setView(lauout).setNeutralButton(R.string.labelOk, null).create(),
									new DialogInterface.OnDismissListener() {
										@Override
										public void onDismiss(DialogInterface dialog)
										{
											ActDocument.this.finish();
										}
									});
								return false;
							}
						}

						// With several source orders the name becomes generic and the note lists
						// their numbers, sorted.
						if(!bReload && vzoryCI.size() > 1)
						{
							Collections.sort(vzoryCI);
							hdrData.nazev = getString(R.string.labelMultiOrderExec);
							hdrData.poznamka = TextUtils.join(",", vzoryCI);
						}

						if(bModified)
							hdrData.recalculate(mapLines, true, true);

						// A document left with no lines, for example because nothing was in stock,
						// is closed with an error.
						if(hdrData.pocetPolozek == 0)
						{
							GM.ShowErrorAndFinish(ActDocument.this, R.string.errNoDelivGoods);
							return false;
						}
						else
						{
							if(dlgNostore.size() > 0 && !bReload)
							{
								SimpleAdapter adapter = new SimpleAdapter(ActDocument.this, dlgNostore, R.layout.rowlistitem_2colsmall, new String[] {"col1", "col2"}, new int[] {R.id.col1, R.id.col2});
                                View lauout = getLayoutInflater().inflate(R.layout.execorder_nostore, null);
                                ListView list = (ListView) lauout.findViewById(R.id.list);
								list.setAdapter(adapter);
								
								// The shortage dialog is only stored here, to be shown after
								// initialisation; it is never built on reload.
								afterInitDlg = new AlertDialog.Builder(ActDocument.this)
									.setCancelable(true).setView(lauout).setNeutralButton(R.string.labelOk, null).create();
							}

							// Details are ordered by line, series and position code, so they are
							// added to each line in that order.
							q2 = DBase.db.rawQuery(String.format("SELECT D.* FROM VzorPolozkaDetail D INNER JOIN VzorPolozka P ON (P.ID = D.Polozka) "
									+ "LEFT OUTER JOIN ZasobaDetail ZD ON (ZD.ID = D.ZasDetail) LEFT OUTER JOIN SkladPozice AS SP ON (SP.ID = ZD.SkPozice) "
									+ "WHERE P.Vzor IN ('%s') ORDER BY P.ID, ZD.Serie, SP.Kod", vzorID.replace("|", "','")), null);

							for(q2.moveToFirst();!q2.isAfterLast();q2.moveToNext())
							{
								boolean add = true;

								String polID = DBase.getString(q2, "Polozka");
								ODokladPolozka parent = null;
								
								Iterator<ODokladPolozka> eachln = mapLines.values().iterator();
								while(eachln.hasNext())
								{
									ODokladPolozka ln = eachln.next();
									if(polID.equalsIgnoreCase(ln.polozkaVzorID))
										parent = ln;
									else if(ln.hasSubLines())
									{
										for(ODokladPolozka sln : ln.arrSubLines)
										{
											if(polID.equalsIgnoreCase(sln.polozkaVzorID))
											{
												parent = sln;			
												break;
											}
										}
									}
									
									if(parent != null)
										break;
								}
								
								if(parent != null)
								{
									ArrayList<ODokladPolozkaDetail> dtls = mapLnDetail.get(parent.id);
									if(dtls == null)
										mapLnDetail.put(parent.id, dtls = new ArrayList<ODokladPolozkaDetail>());

									OVzorPolozkaDetail vi2 = new OVzorPolozkaDetail(q2);
									if(bReload)
									{
										// On reload, details already taken over, matched by
										// detailVzorID, are not added twice.
										add = true;
										for(int ic=0;ic<dtls.size() && add==true;ic++)
											if(vi2.id.equalsIgnoreCase(dtls.get(ic).detailVzorID))
												add = false;
									}
									
									if(add && vi2.mnozstvi != 0 && bReadOnly == false)
									{
										ODokladPolozkaDetail dd = new ODokladPolozkaDetail();
										dd.id = GM.newGuid();
										dd.detailVzorID = vi2.id;
										dd.zasDetail.copyFrom(vi2.zasDetail);
										// Detail quantities start at 0 on reload or when
										// quantities must be confirmed.
										dd.mnozstvi = bReload || CoApp.zavozPotvrzeniMnozstvi ? 0 : vi2.mnozstvi;
										dd.mnozstviVzor = vi2.mnozstvi;
										dtls.add(dd);
									}
								}
							}
							q2.close();

							// Without confirmation, a top-level line that has details gets the sum
							// of their quantities. Example: details 2 and 3 give 5. Sub-lines are
							// not summed.
							if(!CoApp.zavozPotvrzeniMnozstvi)
								for(ODokladPolozka parent : mapLines.values())
								{
									ArrayList<ODokladPolozkaDetail> dtls = mapLnDetail.get(parent.id);
									if(dtls != null && dtls.size() > 0)
									{
										parent.mnozstvi = 0;
										for(int ic=0;ic<dtls.size();ic++)										
											parent.mnozstvi += dtls.get(ic).mnozstvi;
									}
								}

							// Documents of type 8 are limited to their specific stocks.
							allowAllStocks = (hdrData.typDokladu != 8);
						}
					}
				}

				return true;
			}
		}
		catch(Exception e) { GM.ShowErrorAndFinish(ActDocument.this, e, R.string.errDocLoad); }
		finally
		{
			// Closes the cursor when an exception left it open.
			try { if(q2 != null && !q2.isClosed()) q2.close(); } catch(Exception e1) {}
		}

		return false;
	}

}
