/*
 * Binds a database column name and a TYPE_ value code to the string resource id of its caption,
 * which toString resolves for display.
 */
package cz.zenrario.mobiles5;

import android.text.TextUtils;

class ColumnMapping {
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_INT = 1;
	public static final int TYPE_REAL = 2;
	public static final int TYPE_DATE = 3;
	public static final int TYPE_BOOL = 4;
	public static final int TYPE_DATETIME = 5;
	public static final int TYPE_TIME = 6;
	public static final int TYPE_IMG = 7;
	public static final int TYPE_REALZERO = 8;
	
	public String dbName;
	public int type;
	public int dbIdx;
	/** id retezce (v res\values\strings.xml) */
	public int displayNameId;

	public ColumnMapping(String dbName, int type, int displayNameId) {
		this.dbName = dbName;
		this.type = type;
		this.displayNameId = displayNameId;
	}

	public void Reset() {
		this.dbName = "";
		this.type = 0;
		this.displayNameId = -1;
	}

	/**
	 * Requires a database name, and image columns are never sortable.
	 */
	public boolean isSortable() {
		return !TextUtils.isEmpty(dbName) && type != TYPE_IMG;
	}

	/**
	 * The labelExData caption comes from CoApp.exDataColumnCaptionVzor instead of resources. A
	 * lookup failure is reported through GM.ShowError and yields an empty string.
	 */
	@Override
	public String toString() {
		try {
			return displayNameId == R.string.labelExData ? CoApp.exDataColumnCaptionVzor : CoApp.instance.getString(displayNameId);
		} catch (Exception e) {
			GM.ShowError(CoApp.instance, e, String.format(
					"ColumnData:toString - getting string failed for id=%d", displayNameId));
		}
		return "";
	}
}
