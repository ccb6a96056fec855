/*
 * Lets the user pick three colors (mark, over, done) from spinners built on ColorSpinnerAdapter,
 * each preselected to the matching CoApp value. The Default button moves the spinners to fixed
 * defaults but saves nothing. OK copies the selections into CoApp and writes them to the default
 * SharedPreferences under color_mark, color_over and color_done, then dismisses. The button
 * handlers are set in onCreate, since getButton returns the buttons only once the dialog is
 * created.
 */
package cz.zenrario.mobiles5;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

public class DlgSystemColors extends AlertDialog {
	private Spinner spColorMark;
	private Spinner spColorOver;
	private Spinner spColorDone;

	protected DlgSystemColors(Context context) {
		super(context);
		this.setTitle(R.string.cmdSysColors);
		this.setIcon(R.drawable.ic_dialog_option);
		View layout = this.getLayoutInflater().inflate(R.layout.sys_colors, null);
		this.setView(layout);
		// the real click handling is attached in onCreate so the dialog is not closed automatically
		this.setButton(DialogInterface.BUTTON_POSITIVE, context.getString(R.string.labelOk), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		// A placeholder for now; the shared handler attached in onCreate is what actually handles
		// this button.
		this.setButton(DialogInterface.BUTTON_NEUTRAL, (CharSequence)context.getString(R.string.labelDefault), (DialogInterface.OnClickListener)null);
		this.spColorMark = (Spinner)layout.findViewById(R.id.spColorMark);
		this.spColorMark.setAdapter(new ColorSpinnerAdapter(this.getContext()));
		// A current color that is not in the adapter leaves the spinner at its default selection;
		// the same holds for the two loops below.
		for (int i = 0; i < this.spColorMark.getCount(); i++) {
			if (((Integer)this.spColorMark.getItemAtPosition(i)).intValue() == CoApp.colorMark) {
				this.spColorMark.setSelection(i);
				break;
			}
		}
		this.spColorOver = (Spinner)layout.findViewById(R.id.spColorOver);
		this.spColorOver.setAdapter(new ColorSpinnerAdapter(this.getContext()));
		for (int i = 0; i < this.spColorOver.getCount(); i++) {
			if (((Integer)this.spColorOver.getItemAtPosition(i)).intValue() == CoApp.colorOver) {
				this.spColorOver.setSelection(i);
				break;
			}
		}
		this.spColorDone = (Spinner)layout.findViewById(R.id.spColorDone);
		this.spColorDone.setAdapter(new ColorSpinnerAdapter(this.getContext()));
		for (int i = 0; i < this.spColorDone.getCount(); i++) {
			if (((Integer)this.spColorDone.getItemAtPosition(i)).intValue() == CoApp.colorDone) {
				this.spColorDone.setSelection(i);
				break;
			}
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button btn = this.getButton(DialogInterface.BUTTON_POSITIVE);
		btn.setOnClickListener(onBtnClick);
		btn = this.getButton(DialogInterface.BUTTON_NEUTRAL);
		btn.setOnClickListener(onBtnClick);
	}
	
	private View.OnClickListener onBtnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v == DlgSystemColors.this.getButton(DialogInterface.BUTTON_NEUTRAL)) {
				// restore the default colors
				for (int i = 0; i < 3; i++) {
					Spinner sp = null;
					int index = -1, color = 0;
					switch (i) {
					case 0:
						sp = DlgSystemColors.this.spColorMark;
						color = Color.rgb(192, 0, 0);
						break;
					case 1:
						sp = DlgSystemColors.this.spColorOver;
						color = Color.rgb(255, 255, 0);
						break;
					case 2:
						sp = DlgSystemColors.this.spColorDone;
						color = Color.rgb(0, 192, 0);
						break;
					}
					for (int j = 0; j < sp.getCount(); j++)
						if (((Integer)sp.getItemAtPosition(j)).intValue() == color) {
							index = j;
							break;
						}
					// A default color that is missing from the adapter keeps index at -1, so that
					// spinner keeps its current selection.
					if (index >= 0)
						sp.setSelection(index);
				}
			}
			else if (v == DlgSystemColors.this.getButton(DialogInterface.BUTTON_POSITIVE)) {
				Object selected = DlgSystemColors.this.spColorMark.getSelectedItem();
				// A spinner with no Integer selected keeps the previous CoApp value, which is
				// still written to preferences below.
				if (selected != null && selected instanceof Integer)
					CoApp.colorMark = ((Integer)selected).intValue();
				selected = DlgSystemColors.this.spColorOver.getSelectedItem();
				if (selected != null && selected instanceof Integer)
					CoApp.colorOver = ((Integer)selected).intValue();
				selected = DlgSystemColors.this.spColorDone.getSelectedItem();
				if (selected != null && selected instanceof Integer)
					CoApp.colorDone = ((Integer)selected).intValue();
				SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(CoApp.instance).edit();
				ed.putInt("color_mark", CoApp.colorMark);
				ed.putInt("color_over", CoApp.colorOver);
				ed.putInt("color_done", CoApp.colorDone);
				// commit writes synchronously, so the colors are stored before the dialog closes.
				ed.commit();
				DlgSystemColors.this.dismiss();
			}
		}
	};
}
