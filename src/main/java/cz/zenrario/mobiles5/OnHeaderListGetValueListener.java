/*
 * Callback giving the display string for an item's column, given the TextView and ColumnMapping.
 */
package cz.zenrario.mobiles5;

import android.widget.TextView;

interface OnHeaderListGetValueListener {
	String onGetValue(TextView v, Object item, ColumnMapping cm);
}
