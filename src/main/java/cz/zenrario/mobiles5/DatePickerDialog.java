/*
 * A platform date picker dialog whose title always shows the currently picked date in the locale's
 * FULL date format. The title is set once in the constructor and again on each onDateChanged.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.widget.DatePicker;

import java.text.DateFormat;
import java.util.Calendar;

public class DatePickerDialog extends android.app.DatePickerDialog 
{
	
	public DatePickerDialog(Context context, OnDateSetListener callBack, int p_year, int p_monthOfYear, int p_dayOfMonth) 
	{
		super(context, callBack, p_year, p_monthOfYear, p_dayOfMonth);
		updateTitle(p_year, p_monthOfYear, p_dayOfMonth);
	}

	/**
	 * Field initializers run right after super returns, so this format is ready when the
	 * constructor calls updateTitle.
	 */
	private final java.text.DateFormat mTitleDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.FULL);
	
	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) 
	{
		updateTitle(year, month, day);
	}

	/**
	 * Month is zero-based, as both Calendar and DatePicker use it. The time-of-day fields keep the
	 * current time, but FULL formatting shows only the date.
	 */
	private void updateTitle(int year, int month, int day) 
	{
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.set(Calendar.YEAR, year);
		mCalendar.set(Calendar.MONTH, month);
		mCalendar.set(Calendar.DAY_OF_MONTH, day);
		setTitle(mTitleDateFormat.format(mCalendar.getTime()));
	}
}
