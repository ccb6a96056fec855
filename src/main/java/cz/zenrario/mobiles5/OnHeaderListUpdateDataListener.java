/*
 * Callback receiving one int index when data is updated.
 */
package cz.zenrario.mobiles5;

interface OnHeaderListUpdateDataListener {
	void onUpdateData(int index);
}
