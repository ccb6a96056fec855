/*
 * Shows the about dialog with the app name, plus either "DEMO" or the installed version name.
 * Clicks on the title and image views feed a sliding window of the last five view ids. A fixed tap
 * pattern opens ActSqlManager and closes the dialog.
 */
package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class DlgAbout extends Dialog 
{
	/**
	 * Last five clicked view ids, oldest first; the zeros match no view until five clicks have
	 * happened.
	 */
	private int[] sqlClick = {0,0,0,0,0};

    private View.OnClickListener onSqlClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Shift everything one slot toward the front so the newest id always lands in the last
			// slot.
			for(int i = 0; i < sqlClick.length - 1; ++i) {
				sqlClick[i] = sqlClick[i+1];
			}
			sqlClick[sqlClick.length - 1] = view.getId();
			// Required order, oldest to newest: title, title, image, title, image.
			if( sqlClick[0] == R.id.tvTitle && (sqlClick[1] == R.id.tvTitle
					&& sqlClick[2] == R.id.tvImg
					&& sqlClick[3] == R.id.tvTitle
					&& sqlClick[4] == R.id.tvImg)) {
				getContext().startActivity( new Intent( 
						getContext().getApplicationContext(), 
						ActSqlManager.class ));
				dismiss();
			}
		}
	};

	public DlgAbout(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.about);
		String title = getContext().getString(R.string.app_name);
		// If the package info lookup fails, the title stays the bare app name.
		try {
			title = CoApp.isDemoVersion() ? String.format("%s - DEMO", title) : 
				String.format("%s, v.%s", title, getContext().getPackageManager()
				   .getPackageInfo(getContext().getPackageName(), 0).versionName);
		} catch(Exception e) {}
		TextView textView = (TextView)findViewById(R.id.tvTitle);
		textView.setText(title);
		textView.setOnClickListener(onSqlClick);
		findViewById(R.id.tvImg).setOnClickListener(onSqlClick);
	}

}
