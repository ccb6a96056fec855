/*
 * Opens one shared SQLite database and provides static helpers for reading cursors, converting
 * times and running small queries on it. Callers must call open first: the query helpers and
 * ensureTempTables use the static db field directly, with no null check. The cursor getters return
 * 0, "" or false for SQL NULL instead of throwing. All time helpers share one calendar and one
 * formatter whose pattern is the storage format for times. getTime returns a clone because the
 * shared calendar is overwritten by the next conversion.
 */
package cz.zenrario.mobiles5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

@SuppressLint({"SimpleDateFormat", "NewApi"})
public class DBase {
    public static final String SEPARATOR_PDA = "^";
    // Shared scratch calendar: every time helper below overwrites it, so its value after a call is
    // not meaningful.
    private static final GregorianCalendar dtHlp = new GregorianCalendar();
    // Storage format of times in the database: both parsing and formatting in this class go
    // through this single pattern.
    private static final SimpleDateFormat sdf = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    public static SQLiteDatabase db;
    public static final int INVALID_ID = -1;

    // The name is the app_name string resource followed by aFilter, so each distinct filter gives
    // a separate database file name.
    public static String getDbName(String aFilter) {
        return (CoApp.instance.getString(R.string.app_name)) + aFilter;
    }

    public static boolean isOpen() {
        return (db != null) ? db.isOpen() : false;
    }

    // Does nothing while a database is already open, so calling it again with a different aFilter
    // keeps the current database until close is called. The package versionCode is passed to
    // DBEngine as the database version.
    public static void open(String aFilter)
            throws PackageManager.NameNotFoundException {
        if (isOpen()) return;
        Context ctx = CoApp.instance;
        PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
        db = new DBEngine(ctx, getDbName(aFilter), pi.versionCode).getWritableDatabase();

    }

    // Returns false only when closing throws; in that case db keeps its reference and is not reset
    // to null.
    public static boolean close() {
        try {
            if (db != null) {
                if (db.isOpen()) db.close();
                db = null;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getString(Cursor aCur, String aCol) {
        return getString(aCur, aCur.getColumnIndexOrThrow(aCol));
    }

    // SQL NULL becomes "" here, so callers cannot tell NULL from an empty string.
    public static String getString(Cursor aCur, int aCol) {
        return aCur.isNull(aCol) ? "" : aCur.getString(aCol);
    }

    public static int getInt(Cursor aCur, String aCol) {
        return getInt(aCur, aCur.getColumnIndexOrThrow(aCol));
    }

    public static int getInt(Cursor aCur, int aCol) {
        return aCur.isNull(aCol) ? 0 : aCur.getInt(aCol);
    }

    public static boolean getBool(Cursor aCur, String aCol) {
        return getBool(aCur, aCur.getColumnIndexOrThrow(aCol));
    }

    // Any nonzero value counts as true, for example 2 or -1; NULL reads as 0 and so as false.
    public static boolean getBool(Cursor aCur, int aCol) {
        return getInt(aCur, aCol) != 0;
    }

    public static long getLong(Cursor aCur, String aCol) {
        return getLong(aCur, aCur.getColumnIndexOrThrow(aCol));
    }

    public static long getLong(Cursor aCur, int aCol) {
        return aCur.isNull(aCol) ? 0 : aCur.getLong(aCol);
    }

    public static double getDouble(Cursor aCur, String aCol) {
        return getDouble(aCur, aCur.getColumnIndexOrThrow(aCol));
    }

    // Unlike getNonRoundDouble, a non-NULL value is passed through GM.round with argument 4 before
    // it is returned.
    public static double getDouble(Cursor aCur, int aCol) {
        return aCur.isNull(aCol) ? 0 : GM.round(aCur.getDouble(aCol), 4);
    }

    public static double getNonRoundDouble(Cursor aCur, String aCol) {
        return getNonRoundDouble(aCur, aCur.getColumnIndexOrThrow(aCol));
    }

    public static double getNonRoundDouble(Cursor aCur, int aCol) {
        return aCur.isNull(aCol) ? 0 : aCur.getDouble(aCol);
    }

    public static String timeToString(Cursor aCur, String aCol) {
        return timeToString(aCur, aCur.getColumnIndexOrThrow(aCol));
    }

    public static String timeToString(Cursor aCur, int aCol) {
        return timeToString(aCur, aCol, true, false);
    }

    // Chooses the output form from the flags: both true gives date and time, only aTime gives the
    // time, and every other combination (including both false) gives the date. Null, empty or
    // unparsable text gives "".
    public static String timeToString(Cursor aCur, int aCol, boolean aDate, boolean aTime) {
        if (aCur.isNull(aCol)) return "";
        String s = aCur.getString(aCol);
        if (TextUtils.isEmpty(s)) {
            return "";
        } else {
            try {
                dtHlp.setTime(sdf.parse(s));
                if (aDate && aTime)
                    return GM.formatDateTime(dtHlp);
                else if (aTime)
                    return GM.formatTime(dtHlp);
                else
                    return GM.formatDate(dtHlp);
            } catch (Exception e) {
                return "";
            }
        }
    }

    public static long getTimeInMillis(Cursor aCur, String aCol) {
        return getTimeInMillis(aCur, aCur.getColumnIndexOrThrow(aCol));
    }

    public static long getTimeInMillis(Cursor aCur, int aCol) {
        if (aCur.isNull(aCol)) return 0;
        String s = aCur.getString(aCol);
        if (TextUtils.isEmpty(s)) {
            return 0;
        } else {
            try {
                dtHlp.setTime(sdf.parse(s));
                return dtHlp.getTimeInMillis();
            } catch (Exception e) {
                return 0;
            }
        }
    }

    public static GregorianCalendar getTime(Cursor aCur, String aCol) {
        return getTime(aCur, aCur.getColumnIndexOrThrow(aCol));
    }

    // The calendar is reset to epoch millis 0 first, so NULL, empty or unparsable text yields a
    // calendar at 0, which dbTime turns back into null.
    public static GregorianCalendar getTime(Cursor aCur, int aCol) {
        dtHlp.setTimeInMillis(0);
        if (!aCur.isNull(aCol)) {
            String s = aCur.getString(aCol);
            if (!TextUtils.isEmpty(s)) {
                try {
                    dtHlp.setTime(sdf.parse(s));
                } catch (Exception e) {
                }
            }
        }
        // A clone is returned so the caller's calendar is not changed when a later helper call
        // overwrites dtHlp.
        return (GregorianCalendar) dtHlp.clone();
    }

    // Times at or before epoch millis 0 are stored as null, which matches what getTime returns for
    // a missing value.
    public static String dbTime(GregorianCalendar aTime) {
        return aTime.getTimeInMillis() > 0 ? sdf.format(aTime.getTime()) : null;
    }

    // The bounds are compared as plain strings; because the format starts with a four-digit year,
    // string order follows time order. A value equal to either bound literal is rejected too. A
    // 'T' separator is turned into a space so both forms parse, and the result is reformatted into
    // the storage pattern.
    public static String ensureDbTime(String aTime) {
        if (TextUtils.isEmpty(aTime) || aTime.compareTo("1900-01-01") <= 0 ||
                aTime.compareTo("2900-12-31") >= 0) return null;
        try {
            dtHlp.setTime(sdf.parse(aTime.replace('T', ' ')));
            return sdf.format(dtHlp.getTime());
        } catch (Exception e) {
            return null;
        }
    }

    // Applies the same bounds and 'T' handling as ensureDbTime but returns epoch millis, with 0
    // for every rejected or unparsable value.
    public static long ensureDbTimeInMillis(String aTime) {
        if (TextUtils.isEmpty(aTime) || aTime.compareTo("1900-01-01") <= 0 ||
                aTime.compareTo("2900-12-31") >= 0) return 0;
        try {
            dtHlp.setTime(sdf.parse(aTime.replace('T', ' ')));
            return dtHlp.getTimeInMillis();
        } catch (Exception e) {
            return 0;
        }
    }

    public static String dbGuid(String aGuid) {
        return !GM.isGuidValid(aGuid) ? null : aGuid;
    }

    // Misc.
    public static int lastInsertID() {
        Cursor aCur = null;
        try {
            aCur = db.rawQuery("SELECT last_insert_rowid()", null);
            return aCur.moveToFirst() ? aCur.getInt(0) : INVALID_ID;
        } finally {
            // The cursor is closed even when the query throws, and any exception from close is
            // ignored so it cannot hide the result.
            if (aCur != null && !aCur.isClosed()) {
                try {
                    aCur.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // Reads only the first column of the first row, so aSql should select a single number; an
    // empty result gives 0.
    public static int getSqlCount(String aSql) {
        Cursor aCur = null;
        try {
            aCur = db.rawQuery(aSql, null);
            return aCur.moveToFirst() ? aCur.getInt(0) : 0;
        } finally {
            if (aCur != null && !aCur.isClosed()) {
                try {
                    aCur.close();
                } catch (Exception e) {
                }
            }
        }
    }

    public static boolean getSqlExists(String aSql) {
        Cursor aCur = null;
        try {
            // aSql is inserted verbatim as a subquery, so it must be a complete SELECT. The outer
            // query returns its row only when the subquery has at least one row.
            aCur = db.rawQuery(String.format(
                            "SELECT 1 WHERE EXISTS (%s)",
                            aSql),
                    null);
            return aCur.moveToFirst() ? (aCur.getInt(0) == 1) : false;
        } finally {
            if (aCur != null && !aCur.isClosed()) {
                try {
                    aCur.close();
                } catch (Exception e) {
                }
            }
        }
    }

    // Can be called repeatedly: each table and its indexes are created only when sqlite_master has
    // no table of that name. The trailing numbers are column positions.
    public static void ensureTempTables() {
        if (getSqlCount("SELECT COUNT(*) FROM sqlite_master"
                + " WHERE type='table' AND name='TmpTrn'") == 0) {
            db.execSQL(
                    "CREATE TABLE TmpTrn ("
                            + "Nazev text" // 0
                            + ", Line text" // 1
                            + ", Artikl text" // 2
                            + ", Sklad text" // 3
                            + ", Poradi int" // 4
                            + ", VzorDocNo text" // 5
                            + ", Pozn text" // 6
                            + ", Sleva text" // 7
                            + ")");
            db.execSQL("CREATE INDEX TmpTrn_Idx_Artikl ON TmpTrn (Artikl)");
            db.execSQL("CREATE INDEX TmpTrn_Idx_Sklad ON TmpTrn (Sklad)");
        }
        if (getSqlCount("SELECT COUNT(*) FROM sqlite_master"
                + " WHERE type='table' AND name='TmpSkPos'") == 0) {
            db.execSQL(
                    "CREATE TABLE TmpSkPos ("
                            + "SkPos text" // 0
                            + ")");
            db.execSQL("CREATE INDEX TmpSkPos_Idx_SkPos ON TmpSkPos (SkPos)");
        }
    }
}
