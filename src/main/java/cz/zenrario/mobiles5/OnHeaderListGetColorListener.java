/*
 * Callback returning an int color for one list item.
 */
package cz.zenrario.mobiles5;

interface OnHeaderListGetColorListener {
	int onGetColor(Object item);
}
