/*
 * Shows and edits one activity record held in data, and saves it. onCreate loads the record from
 * the "ID" extra, or builds a new one from the "fromMenu" and optional "cust" extras. It then sets
 * the read-only state, fills the text fields, and fills the spinners from database tables. The
 * date and time labels open pickers that change the record's calendars in place. The customer
 * label opens a customer list, and onActivityResult reloads the company from what that list
 * returns. onOK copies the widget values back into data, checks them, asks for confirmation and
 * saves; onCancel asks before leaving while the screen is editable.
 */
package cz.zenrario.mobiles5;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Handles activity of an activity.
 */
public class ActAktivita extends HeaderActivity {

	/**
	 * Data of the activity.
	 */
	private OAktivita data=new OAktivita();

	/**
	 * Combo box for type selection (spinner).
	 */
	private Spinner spTypAktivity=null;
	/**
	 * Text view for company name.
	 */
	private TextView tvCustomer=null;
	/**
	 * Text view for text note.
	 */
	private EditText etNote=null;
	/**
	 * Text view for activity start date.
	 */
	private TextView tvDtFrom=null;
	/**
	 * Text view for activity start time.
	 */
	private TextView tvTimeFrom=null;
	/**
	 * Text view for activity finish date.
	 */
	private TextView tvDtTo=null;
	/**
	 * Text view for activity finish time.
	 */
	private TextView tvTimeTo=null;
	/**
	 * Text view for deadline date of activity.
	 */
	private TextView tvDtTermin=null;
	/**
	 * Check box for flag "activity is done".
	 */
	private CheckBox chbDone=null;
	/**
	 * Combo box for visit status.
	 */
	private Spinner spNavsteva=null;
	/**
	 * Combo box for department.
	 */
	private Spinner spStredisko=null;
	/**
	 * Combo box for project.
	 */
	private Spinner spZakazka=null;
	/**
	 * Combo box for job class.
	 */
	private Spinner spCinnost=null;

	/**
	 * Handler for choose date/time.
	 */
	private View.OnClickListener onDateClick=new View.OnClickListener() {
		// Picks the calendar to edit from the view id: the deadline label edits terminSplneni, the
		// start date and time labels edit datumZacatek, and any other view edits datumKonec. The
		// calendar object inside data is changed directly, so nothing changes if the user
		// dismisses the picker.
		public void onClick(View v) {
			final GregorianCalendar dtEdit;
			final int viewId=v.getId();
			if (viewId==R.id.tvDtTermin)
				dtEdit=data.terminSplneni;
			else if (viewId==R.id.tvDtFrom || viewId==R.id.tvTimeFrom)
				dtEdit=data.datumZacatek;
			else
				dtEdit=data.datumKonec;

			// Time views open a time picker, date views a date picker
			if (!(viewId==R.id.tvDtFrom || viewId==R.id.tvDtTo || viewId==R.id.tvDtTermin)) {
				// Writes hour and minute into the shared calendar, then refreshes only the
				// matching time label; any time view other than tvTimeFrom refreshes tvTimeTo.
				final TimePickerDialog.OnTimeSetListener timeListener=new TimePickerDialog.OnTimeSetListener() {
					public void onTimeSet(TimePicker view, int hour, int minute) {
						dtEdit.set(Calendar.HOUR_OF_DAY, hour);
						dtEdit.set(Calendar.MINUTE, minute);
						if (viewId==R.id.tvTimeFrom)
							tvTimeFrom.setText(GM.formatTime(data.datumZacatek));
						else
							tvTimeTo.setText(GM.formatTime(data.datumKonec));
					}
				};
				// The final true asks for a 24-hour picker, which opens on the calendar's current
				// hour and minute.
				new TimePickerDialog(ActAktivita.this, timeListener,
						dtEdit.get(Calendar.HOUR_OF_DAY), dtEdit.get(Calendar.MINUTE),
						true).show();
			} else {
				final android.app.DatePickerDialog.OnDateSetListener dateListener=new android.app.DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// Calendar.set(year, month, day) leaves the hour and minute fields as they
						// were; the month is zero-based in both DatePicker and Calendar, so no
						// conversion is needed.
						dtEdit.set(year, monthOfYear, dayOfMonth);
						if (viewId==R.id.tvDtFrom)
							tvDtFrom.setText(GM.formatDate(data.datumZacatek));
						else if (viewId==R.id.tvDtTo)
							tvDtTo.setText(GM.formatDate(data.datumKonec));
						else if (viewId==R.id.tvDtTermin)
							tvDtTermin.setText(GM.formatDate(data.terminSplneni));
					}
				};
				Calendar dtBound=new GregorianCalendar(); // today if date not set (datum=0)
				// A time of zero or below counts as unset; for example, an unset deadline opens
				// the picker on today, but terminSplneni itself stays zero until a date is chosen.
				dtBound.setTimeInMillis(dtEdit.getTimeInMillis()>0 ? dtEdit.getTimeInMillis() : new GregorianCalendar().getTimeInMillis());
				new DatePickerDialog(ActAktivita.this, dateListener,
						dtBound.get(Calendar.YEAR), dtBound.get(Calendar.MONTH), dtBound.get(Calendar.DAY_OF_MONTH)).show();
			}
		}
	};

	/**
	 * Handler for select company of a visit.
	 */
	private View.OnClickListener onSelCustomer=new View.OnClickListener() {
		public void onClick(View view) {
			Intent intent=new Intent(getApplicationContext(), ActCustList.class);
			intent.putExtra("select", 0); // select mode for a customer
			// Request code 0 is never checked on return; onActivityResult reacts only to a "cust"
			// extra.
			startActivityForResult(intent, 0);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without an open database the screen ends at once, and the return keeps every later step
		// from touching the views.
		if (!DBase.isOpen()) {
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}

		try {
			// "ID" takes priority over "fromMenu". A "cust" extra is read only in the "fromMenu"
			// case, and any load exception closes the screen.
			if (getIntent().hasExtra("ID"))
				data.load(getIntent().getStringExtra("ID"));
			else if (getIntent().hasExtra("fromMenu")) {
				data.fromMenu.load(getIntent().getStringExtra("fromMenu"));
				if (getIntent().hasExtra("cust"))
					data.firma.load(getIntent().getStringExtra("cust"));
			} else {
				GM.ShowErrorAndFinish(this, "Internal ERROR: activity source not specified!");
				return;
			}
		} catch (Exception e) {
			GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
			return;
		}

		// Read-only only when the record is uploaded and not a planned visit; an uploaded planned
		// visit stays editable because it is copied into a new activity.
		bReadOnly=!(!data.uploaded || data.planovanaNavsteva);
		// Every editable screen starts as modified, so cancelling it always asks for confirmation,
		// even with no changes.
		bModified=!bReadOnly;

		setContent(R.layout.aktivita, R.string.titleAktivita, !bReadOnly);
		if (bReadOnly) {
			// Read-only screens get the uploaded label added to the title and a marked title
			// colour.
			this.setTitle(String.format("%s - %s", getString(R.string.titleAktivita), getString(R.string.labelUploaded)));
			setTitleColor(CoApp.colorMark);
		}

		// Predefined activity
		if (data.planovanaNavsteva && data.uploaded) { // we copy visit to activity => set current dates
			// Both ends are set to the same instant, so the duration check in onOK passes with a
			// zero length.
			data.datumZacatek.setTimeInMillis(System.currentTimeMillis());
			data.datumKonec.setTimeInMillis(System.currentTimeMillis());
		}

		// Combobox Typ aktivity
		ArrayList<OTypAktivity> lstTypes=new ArrayList<OTypAktivity>();
		Cursor cTypAktivity=null;
		// Stays -1 when no type row matches the record's type id; the spinner selection is then
		// left alone.
		int iSelType=-1; // index of selected type of activity
		try {
			cTypAktivity=DBase.db.rawQuery("SELECT * FROM TypAktivity ORDER BY Nazev", null);
			// On an empty result moveToFirst leaves the cursor after the last row, so the loop
			// body never runs.
			cTypAktivity.moveToFirst();
			while (!cTypAktivity.isAfterLast()) {
				OTypAktivity item=new OTypAktivity(cTypAktivity);
				lstTypes.add(item);
				// Store index of type of our activity
				if (item.id.equalsIgnoreCase(data.typAktivityID))
					iSelType=lstTypes.size()-1;
				cTypAktivity.moveToNext();
			}
		} catch (Exception e) {
			// A read error is shown but the screen goes on with whatever types were read before
			// it.
			GM.ShowError(this, e, R.string.errDbRead);
		} finally {
			// The cursor is closed on every path, and errors during closing are ignored.
			if (cTypAktivity!=null && !cTypAktivity.isClosed())
				try {
					cTypAktivity.close();
				} catch (Exception e) {
					// empty
				}
		}
		ArrayAdapter<OTypAktivity> adaTyAkt=new ArrayAdapter<OTypAktivity>(this, R.layout.rowspinner, lstTypes);
		// The list is complete before it is handed over, so change notifications are switched off.
		adaTyAkt.setNotifyOnChange(false);
		adaTyAkt.setDropDownViewResource(R.layout.rowspinner); // layout for drop-down view
		spTypAktivity=(Spinner) findViewById(R.id.spTyp);
		// Type and customer are fixed for planned visits, even on an editable screen.
		spTypAktivity.setEnabled(!bReadOnly && !data.planovanaNavsteva);
		spTypAktivity.setAdapter(adaTyAkt);
		if (iSelType>=0 && iSelType<lstTypes.size())
			spTypAktivity.setSelection(iSelType);

		this.tvCustomer=(TextView) findViewById(R.id.tvCustomer);
		tvCustomer.setEnabled(!bReadOnly && !data.planovanaNavsteva);
		CoApp.fillFirmaTextView(tvCustomer, data.firma);
		// The customer picker is attached only on editable screens, so a read-only label does
		// nothing when tapped.
		if (!bReadOnly)
			tvCustomer.setOnClickListener(onSelCustomer);

		this.etNote=(EditText) findViewById(R.id.etNote);
		etNote.setEnabled(!bReadOnly);
		etNote.setText(data.poznamka);
		if (bReadOnly)
			findViewById(R.id.btnClearNote).setVisibility(View.GONE);
		else findViewById(R.id.btnClearNote).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				etNote.setText("");
			}
		});

		this.tvDtFrom=(TextView) findViewById(R.id.tvDtFrom);
		this.tvDtFrom.setText(GM.formatDate(data.datumZacatek));
		if (!bReadOnly) {
			// Editable date and time labels get a rounded background and black text and react to
			// taps; read-only ones stay plain and inert.
			tvDtFrom.setBackgroundResource(R.drawable.roundedcorner);
			tvDtFrom.setTextColor(Color.BLACK);
			this.tvDtFrom.setOnClickListener(onDateClick);
		}
		this.tvTimeFrom=(TextView) findViewById(R.id.tvTimeFrom);
		this.tvTimeFrom.setText(GM.formatTime(data.datumZacatek));
		if (!bReadOnly) {
			this.tvTimeFrom.setBackgroundResource(R.drawable.roundedcorner);
			tvTimeFrom.setTextColor(Color.BLACK);
			this.tvTimeFrom.setOnClickListener(onDateClick);
		}
		this.tvDtTo=(TextView) findViewById(R.id.tvDtTo);
		this.tvDtTo.setText(GM.formatDate(data.datumKonec));
		if (!bReadOnly) {
			tvDtTo.setBackgroundResource(R.drawable.roundedcorner);
			tvDtTo.setTextColor(Color.BLACK);
			this.tvDtTo.setOnClickListener(onDateClick);
		}
		this.tvTimeTo=(TextView) findViewById(R.id.tvTimeTo);
		this.tvTimeTo.setText(GM.formatTime(data.datumKonec));
		if (!bReadOnly) {
			tvTimeTo.setBackgroundResource(R.drawable.roundedcorner);
			tvTimeTo.setTextColor(Color.BLACK);
			this.tvTimeTo.setOnClickListener(onDateClick);
		}
		this.tvDtTermin=(TextView) findViewById(R.id.tvDtTermin);
		// A zero deadline is shown as "-" instead of the epoch date.
		this.tvDtTermin.setText(data.terminSplneni.getTimeInMillis()==0 ? "-" : GM.formatDate(data.terminSplneni)); // zero date => deadline not set
		if (!bReadOnly) {
			tvDtTermin.setBackgroundResource(R.drawable.roundedcorner);
			tvDtTermin.setTextColor(Color.BLACK);
			this.tvDtTermin.setOnClickListener(onDateClick);
		}

		this.chbDone=(CheckBox) findViewById(R.id.chbSplneno);
		this.chbDone.setChecked(data.splneno);
		this.chbDone.setEnabled(!bReadOnly);

		// Combobox Stav navstevy
		if (data.planovanaNavsteva || GM.isGuidValid(CoApp.typAktivityNavstevID)==true) {
			findViewById(R.id.rowDtTermin).setVisibility(View.GONE);
			findViewById(R.id.rowSplneno).setVisibility(View.GONE);
			// Planned visits may take statuses 1 to 5; other activities can only take status 3.
			int aStatusy[]=data.planovanaNavsteva
					? new int[] { 1, 2, 3, 4, 5 }
					: new int[] { 3 };
			ArrayList<SpinnerInt> lstNavstevy=new ArrayList<SpinnerInt>();
			ArrayAdapter<SpinnerInt> adaNavstevy;
			int iSelVisit=-1; // index of selected visit status
			for (int iVisitStatus : aStatusy) {
				SpinnerInt item=new SpinnerInt(CoApp.getStavNavstevyName(iVisitStatus), iVisitStatus);
				lstNavstevy.add(item);
				// Store index of visit status
				if (iVisitStatus==data.stavNavstevy || (!data.isValid() && iVisitStatus==3))
					iSelVisit=lstNavstevy.size()-1;
			}
			adaNavstevy=new ArrayAdapter<SpinnerInt>(this, R.layout.rowspinner, lstNavstevy);
			adaNavstevy.setNotifyOnChange(false);
			adaNavstevy.setDropDownViewResource(R.layout.rowspinner); // layout for drop-down view
			spNavsteva=(Spinner) findViewById(R.id.spNavsteva);
			spNavsteva.setEnabled(!bReadOnly);
			spNavsteva.setAdapter(adaNavstevy);
			if (iSelVisit>=0 && iSelVisit<lstNavstevy.size())
				spNavsteva.setSelection(iSelVisit);
		} else findViewById(R.id.rowNavsteva).setVisibility(View.GONE);

		// comboboxes spStredisko, spZakazka, spCinnost
		ArrayList<OStredisko> lstStrediska=new ArrayList<OStredisko>();
		// Index 0 is a " - - " placeholder for no department; choosing it in onOK stores the
		// placeholder's own id.
		OStredisko dummyStred=new OStredisko();
		dummyStred.nazev=" - - "; // no selection
		lstStrediska.add(dummyStred);
		// Starts at 0, the placeholder, when the stored id is not a valid GUID; with a valid id it
		// stays -1 unless a row matches.
		int iSelStred=GM.isGuidValid(data.strediskoID) ? -1 : lstStrediska.size()-1;
		Cursor cStrediska=null;
		try {
			cStrediska=DBase.db.rawQuery("SELECT * FROM Stredisko ORDER BY Nazev", null);
			cStrediska.moveToFirst();
			while (!cStrediska.isAfterLast()) {
				OStredisko item=new OStredisko(cStrediska);
				lstStrediska.add(item);
				// Store index of department
				if (item.id.equalsIgnoreCase(data.strediskoID))
					iSelStred=lstStrediska.size()-1;
				cStrediska.moveToNext();
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		} finally {
			if (cStrediska!=null && !cStrediska.isClosed()) {
				try {
					cStrediska.close();
				} catch (Exception e) {
					// empty
				}
			}
		}
		ArrayAdapter<OStredisko> adaStrediska=new ArrayAdapter<OStredisko>(this, R.layout.rowspinner, lstStrediska);
		adaStrediska.setNotifyOnChange(false);
		adaStrediska.setDropDownViewResource(R.layout.rowspinner); // layout for drop-down view
		spStredisko=(Spinner) findViewById(R.id.spStredisko);
		spStredisko.setEnabled(!bReadOnly);
		spStredisko.setAdapter(adaStrediska);
		if (iSelStred>=0 && iSelStred<lstStrediska.size())
			spStredisko.setSelection(iSelStred);

		ArrayList<OZakazka> lstZakazky=new ArrayList<OZakazka>();
		// Same placeholder rule as for departments: index 0 means no project, and it is
		// preselected when zakazkaID is not a valid GUID.
		OZakazka dummyZakazka=new OZakazka();
		dummyZakazka.nazev=" - - ";
		lstZakazky.add(dummyZakazka);
		int iSelZakazka=GM.isGuidValid(data.zakazkaID) ? -1 : lstZakazky.size()-1;
		Cursor cZakazky=null;
		try {
			cZakazky=DBase.db.rawQuery("SELECT * FROM Zakazka ORDER BY Nazev", null);
			cZakazky.moveToFirst();
			while (!cZakazky.isAfterLast()) {
				OZakazka item=new OZakazka(cZakazky);
				lstZakazky.add(item);
				// Store index of project
				if (item.id.equalsIgnoreCase(data.zakazkaID))
					iSelZakazka=lstZakazky.size()-1;
				cZakazky.moveToNext();
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		} finally {
			if (cZakazky!=null && !cZakazky.isClosed()) {
				try {
					cZakazky.close();
				} catch (Exception e) {
					// empty
				}
			}
		}
		ArrayAdapter<OZakazka> adaZakazky=new ArrayAdapter<OZakazka>(this, R.layout.rowspinner, lstZakazky);
		adaZakazky.setNotifyOnChange(false);
		adaZakazky.setDropDownViewResource(R.layout.rowspinner); // layout for drop-down view
		spZakazka=(Spinner) findViewById(R.id.spZakazka);
		spZakazka.setEnabled(!bReadOnly);
		spZakazka.setAdapter(adaZakazky);
		if (iSelZakazka>=0 && iSelZakazka<lstZakazky.size())
			spZakazka.setSelection(iSelZakazka);

		ArrayList<OCinnost> lstCinnosti=new ArrayList<OCinnost>();
		// Same placeholder rule for the job class, keyed on cinnostID.
		OCinnost dummyCinn=new OCinnost();
		dummyCinn.nazev=" - - ";
		lstCinnosti.add(dummyCinn);
		int iSelCinnost=GM.isGuidValid(data.cinnostID) ? -1 : lstCinnosti.size()-1;
		Cursor cCinnosti=null;
		try {
			cCinnosti=DBase.db.rawQuery("SELECT * FROM Cinnost ORDER BY Nazev", null);
			cCinnosti.moveToFirst();
			while (!cCinnosti.isAfterLast()) {
				OCinnost item=new OCinnost(cCinnosti);
				lstCinnosti.add(item);
				// Store index of job class
				if (item.id.equalsIgnoreCase(data.cinnostID))
					iSelCinnost=lstCinnosti.size()-1;
				cCinnosti.moveToNext();
			}
		} catch (Exception e) {
			GM.ShowError(this, e, R.string.errDbRead);
		} finally {
			if (cCinnosti!=null && !cCinnosti.isClosed())
				try {
					cCinnosti.close();
				} catch (Exception e) {
					// empty
				}
		}
		ArrayAdapter<OCinnost> adaCinnosti=new ArrayAdapter<OCinnost>(this, R.layout.rowspinner, lstCinnosti);
		adaCinnosti.setNotifyOnChange(false);
		adaCinnosti.setDropDownViewResource(R.layout.rowspinner); // layout for drop-down view
		spCinnost=(Spinner) findViewById(R.id.spCinnost);
		spCinnost.setEnabled(!bReadOnly);
		spCinnost.setAdapter(adaCinnosti);
		if (iSelCinnost>=0 && iSelCinnost<lstCinnosti.size())
			spCinnost.setSelection(iSelCinnost);
	}

	/**
	 * Proces return values from corresponding activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data1) {
		super.onActivityResult(requestCode, resultCode, data1);
		// Only a successful result that carries a "cust" extra changes the company; a failed
		// reload closes the screen.
		if (resultCode==RESULT_OK && data1!=null) {
			if (data1.hasExtra("cust")) {
				try {
					data.firma.load(data1.getStringExtra("cust"));
					CoApp.fillFirmaTextView(tvCustomer, data.firma);
				} catch (Exception e) {
					GM.ShowErrorAndFinish(this, e, R.string.errDbRead);
				}
			}
		}
	}

	@Override
	protected void onCancel() {
		// The positive answer runs the base cancel; on a read-only or unmodified screen it runs at
		// once without asking.
		if (!bReadOnly && bModified)
			GM.ShowQuestion(this, R.string.msgCancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface arg0, int arg1) {
					ActAktivita.super.onCancel();
				}
			}, null);
		else super.onCancel();
	}

	@Override
	public void onOK() {
		if (bReadOnly) {
			// Read-only OK leaves through the base cancel directly, which skips this class's
			// confirmation question.
			super.onCancel();
			return;
		}

		if (spTypAktivity!=null) {
			// The id is written even while the spinner is disabled. If the record's type was not
			// found, the spinner shows its first entry, and that entry's type replaces the stored
			// one.
			OTypAktivity item=(OTypAktivity) spTypAktivity.getSelectedItem();
			if (item==null) {
				GM.ShowError(this, R.string.errSelTypAktivity);
				spTypAktivity.requestFocus();
				return;
			}
			data.typAktivityID=item.id;
		}

		if (etNote!=null && etNote.isEnabled())
			data.poznamka=etNote.getText().toString();

		// Check date and time from-to
		if ((data.datumKonec.getTimeInMillis()-data.datumZacatek.getTimeInMillis())/60000<0) {
			GM.ShowError(this, R.string.errDtFromTo);
			tvDtFrom.requestFocus();
			return;
		}

		if (chbDone!=null && chbDone.isEnabled())
			data.splneno=chbDone.isChecked();

		// The optional spinners are read only while enabled, so a read-only screen never
		// overwrites the stored ids.
		if (spStredisko!=null && spStredisko.isEnabled()) {
			OStredisko strOK=(OStredisko) spStredisko.getSelectedItem();
			if (strOK!=null)
				data.strediskoID=strOK.id;
			else if (spStredisko.getCount()>0) {
				GM.ShowError(ActAktivita.this, R.string.errSelStred);
				spStredisko.requestFocus();
				return;
			}
		}

		if (spZakazka!=null && spZakazka.isEnabled()) {
			OZakazka zakOK=(OZakazka) spZakazka.getSelectedItem();
			if (zakOK!=null)
				data.zakazkaID=zakOK.id;
			else if (spZakazka.getCount()>0) {
				GM.ShowError(ActAktivita.this, R.string.errSelZakazka);
				spZakazka.requestFocus();
				return;
			}
		}

		if (spCinnost!=null && spCinnost.isEnabled()) {
			OCinnost cinOK=(OCinnost) spCinnost.getSelectedItem();
			if (cinOK!=null)
				data.cinnostID=cinOK.id;
			else if (spCinnost.getCount()>0) {
				GM.ShowError(ActAktivita.this, R.string.errSelCinn);
				spCinnost.requestFocus();
				return;
			}
		}

		// spNavsteva stays null when the visit row is hidden, and in that case stavNavstevy keeps
		// its loaded value.
		if (spNavsteva!=null && spNavsteva.isEnabled()) {
			SpinnerInt item=(SpinnerInt) spNavsteva.getSelectedItem();
			if (item!=null)
				data.stavNavstevy=item.value;
			else if (spNavsteva.getCount()>0) {
				GM.ShowError(ActAktivita.this, R.string.errSelVisitStatus);
				spNavsteva.requestFocus();
				return;
			}
		}

		// Keep original ID if saving fails.
		GM.ShowQuestion(this, R.string.msgConfirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// data.id is saved before the save, so a failed save puts the id back to what it
				// was before the attempt.
				final String oldID=data.id;
				// Store modified data
				data.uploaded=false;
				try {
					data.save();
				} catch (Exception e) {
					data.id=oldID;
					GM.ShowError(ActAktivita.this, e, R.string.errDbSave);
					return;
				}
				// The screen closes only after a successful save; on failure it stays open with
				// the edits still in place.
				ActAktivita.super.onOK(); // exit activity
			}
		}, null);
	}
}
