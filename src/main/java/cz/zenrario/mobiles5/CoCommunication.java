/*
 * Starts each client–server operation of the app: every public method checks its preconditions,
 * builds a TaskComm for one of the numeric operation codes, puts the call's parameters into the
 * task's extraData under small integer keys, and executes it. initComm is the shared gate. It
 * refuses while another TaskComm is active, in the demo version, when the communication setup is
 * invalid, or when no network is connected. Some methods also query or clear local SQLite tables
 * before the gate or the task. The SetupComm held in a static field is shared by all calls and is
 * reloaded on every gate check.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;

public final class CoCommunication {

    /**
     * Created lazily by initComm and then reused for the life of the process; each TaskComm
     * receives this same instance, so its state is whatever the latest load() produced.
     */
    private static SetupComm setup;

    /**
     * Operation codes handed to the TaskComm constructor. The extraData keys a method fills depend
     * on the code: key 1 holds a document type for LOCK_ORDER, a Boolean for DOWNLOAD_PICKUP and a
     * printer name for PRINT_MONEYFORM.
     */
    public static final int DOWNLOAD = 1;
    public static final int UPLOAD = 2;
    public static final int UPL_DNL = 3;
    public static final int CREATE_DOCNO = 4;
    public static final int UPLOAD_DOC = 5;
    public static final int CREATE_PACK = 6;
    public static final int LOCK_ORDER = 7;
    public static final int LOAD_ONLINE = 8;
    public static final int DOWNLOAD_PICKUP = 9;
    public static final int UPLOAD_PICKUP = 10;
    public static final int CANCEL_PICKUP = 11;
    public static final int DOWNLOAD_BALENI = 12;
    public static final int UPLOAD_BALENI = 13;
    public static final int CANCEL_BALENI = 14;
    public static final int DOWNLOAD_MINIAUDIT = 15;
    public static final int UPLOAD_MINIAUDIT = 16;
    public static final int DOWNLOAD_DOCKUHRADE = 17;
    public static final int EET_EVIDOVAT = 18;

    public static final int PRINT_MONEYFORM = 19;
    public static final int DOWNLOAD_KONTROLA = 20;
    public static final int UPLOAD_DB = 21;
    public static final int DOWNLOAD_VYRIZOVANI = 22;
    public static final int GENERATE_SSCC = 23;
    public static final int PRINT_PDF = 24;

    /**
     * The refusal paths in this class call onResult(false, null) once the error or info dialog is
     * dismissed. The Bundle is null in those cases.
     */
    public interface CommResultListener {
        void onResult(boolean resultOk, Bundle data);
    }

    /**
     * Keys: 0 = document guid, 1 = document type, 8 = the lock flag. The same LOCK_ORDER code is
     * used whether the order is locked or released.
     */
    public static void lockOrder(final Context context, final String guid, final int docType, boolean lockOrder, final CoCommunication.CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, LOCK_ORDER, onCommResult);
        taskComm.extraData.put(0, guid);
        taskComm.extraData.put(1, docType);
        taskComm.extraData.put(8, lockOrder);

        taskComm.execute();
    }

    /**
     * A download starts only when isDataToUpload finds nothing pending. Otherwise the user is told
     * to upload first and no task is created. A database error during that check also stops the
     * method.
     */
    public static void doDownload(final Context context) {
        try {
            //if no data to upload perform dnl
            if (isDataToUpload()) {
                GM.ShowInfo(context, R.string.msgUplBeforeDnl);
                return;
            }
        } catch (Exception err) {
            GM.ShowError(context, err, R.string.errDbRead);
            return;
        }

        // This overload passes no listener, so refusal dialogs only inform the user.
        if (!initComm(context))
            return;

        TaskComm task = new TaskComm(context, setup, DOWNLOAD);
        task.execute();
    }

    public static void doUploadDB(final Context context) {
        if (!initComm(context))
            return;

        TaskComm task = new TaskComm(context, setup, UPLOAD_DB);
        task.execute();
    }

    /**
     * Defaults to uploading with the file flag set and without a following download.
     */
    public static void doUpload(final Context context) {
        doUpload(context, true, false);
    }

    /**
     * Task choice: uplDnl false gives UPLOAD, which is reached only when data is pending, because
     * otherwise msgNoUplData is shown. uplDnl true with pending data gives UPL_DNL. uplDnl true
     * with nothing pending falls back to a plain DOWNLOAD.
     */
    public static void doUpload(final Context context, boolean withFile, boolean uplDnl) {
        boolean isDataToUpload;

        try {
            isDataToUpload = isDataToUpload();

            if (!isDataToUpload && !uplDnl) {
                GM.ShowInfo(context, R.string.msgNoUplData);
                return;
            }
        } catch (Exception err) {
            GM.ShowError(context, err, R.string.errDbRead);
            return;
        }

        if (!initComm(context))
            return;

        int task = DOWNLOAD;
        if (uplDnl) {
            if (isDataToUpload)
                task = UPL_DNL;
        } else
            task = UPLOAD;

        TaskComm taskComm = new TaskComm(context, setup, task);
        // Key 9 carries withFile for whichever of the three task codes was chosen, including
        // DOWNLOAD.
        taskComm.extraData.put(9, withFile);
        taskComm.execute();
    }

    /**
     * Keys 0 = document guid and 1 = document type, the same layout lockOrder uses.
     */
    public static void uploadDocument(final Context context, int docType, final String docGuid, final CoCommunication.CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, UPLOAD_DOC, onCommResult);
        taskComm.extraData.put(0, docGuid);
        taskComm.extraData.put(1, docType);

        taskComm.execute();
    }

    /**
     * Returns true as soon as any table has rows waiting to be sent. If the Doklad table does not
     * exist yet, it returns false without checking the others. Failures on Artikl,
     * ArtiklIdentifikace and Zasoba are swallowed and checking goes on. Any other query failure
     * propagates to the caller, which shows errDbRead. The early returns skip the explicit close,
     * so the finally block closes whatever cursor is still open.
     */
    private static boolean isDataToUpload() {
        Cursor cursor = null;

        try {
            // LIKE without wildcards matches only the name Doklad, case-insensitively for ASCII
            // under SQLite's default LIKE.
            cursor = DBase.db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name LIKE 'Doklad'", null);
            if (!cursor.moveToFirst())
                return false;
            cursor.close();

            // The format yields "TypDokladu<>16", so documents of type 16 never count as pending,
            // whatever their Uploaded value.
            cursor = DBase.db.rawQuery(String.format("SELECT COUNT(*) FROM Doklad WHERE TypDokladu<>%d AND (Uploaded IS NULL OR Uploaded = 0)", 16), null);
            if (cursor.moveToFirst())
                if (DBase.getInt(cursor, 0) > 0)
                    return true;
            cursor.close();

            cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM PoklDoklad WHERE Uploaded IS NULL OR Uploaded = 0", null);
            if (cursor.moveToFirst())
                if (DBase.getInt(cursor, 0) > 0)
                    return true;
            cursor.close();

            cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM Aktivita WHERE Uploaded IS NULL OR Uploaded = 0", null);
            if (cursor.moveToFirst())
                if (DBase.getInt(cursor, 0) > 0)
                    return true;
            cursor.close();

            // Any Navsteva row counts as pending; the query has no Uploaded or NewOrEdited filter.
            cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM Navsteva", null);
            if (cursor.moveToFirst())
                if (DBase.getInt(cursor, 0) > 0)
                    return true;
            cursor.close();

            cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM Firma WHERE NewOrEdited = 1", null);
            if (cursor.moveToFirst())
                if (DBase.getInt(cursor, 0) > 0)
                    return true;
            cursor.close();

            // If this query throws, the cursor variable still refers to the previous, already
            // closed cursor, and the finally block skips it because isClosed() is true.
            try {
                cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM Artikl WHERE NewOrEdited = 1", null);
                if (cursor.moveToFirst())
                    if (DBase.getInt(cursor, 0) > 0)
                        return true;
                cursor.close();
            } catch (Exception ignored) {
            }

            try {
                cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM ArtiklIdentifikace WHERE NewOrEdited = 1", null);
                if (cursor.moveToFirst())
                    if (DBase.getInt(cursor, 0) > 0)
                        return true;
                cursor.close();
            } catch (Exception ignored) {
            }

            try {
                cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM Zasoba WHERE NewOrEdited = 1", null);
                if (cursor.moveToFirst())
                    if (DBase.getInt(cursor, 0) > 0)
                        return true;
                cursor.close();
            } catch (Exception ignored) {
            }

            cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM Trasa WHERE NewOrEdited = 1", null);
            if (cursor.moveToFirst())
                if (DBase.getInt(cursor, 0) > 0)
                    return true;
            cursor.close();

            cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM ExpediceBaleni WHERE NewOrEdited = 1", null);
            if (cursor.moveToFirst())
                if (DBase.getInt(cursor, 0) > 0)
                    return true;
            cursor.close();

            return false;
        } finally {
            try {
                if (cursor != null)
                    if (!cursor.isClosed())
                        cursor.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Keys 0 = device name and 1 = document type.
     */
    public static void createDocNo(final Context context, String deviceName, int docType, final CoCommunication.CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, CREATE_DOCNO, onCommResult);
        taskComm.extraData.put(0, deviceName);
        taskComm.extraData.put(1, docType);

        taskComm.execute();
    }

    /**
     * Keys 3 = document, 4 = number series config, 5 = package list, 6 = count. The list is passed
     * as a reference, so the task can fill it in.
     */
    public static void createPackNumbers(final Context context, OCiselnaRadaBaliku serialCfg, ODoklad doklad, ArrayList<ODokladBalik> balikList, int count, final CoCommunication.CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, CREATE_PACK, onCommResult);
        taskComm.extraData.put(3, doklad);
        taskComm.extraData.put(4, serialCfg);
        taskComm.extraData.put(6, count);
        taskComm.extraData.put(5, balikList);

        taskComm.execute();
    }

    /**
     * Uses keys 5 and 6 for list and count, the same keys createPackNumbers uses.
     */
    public static void generateSSCC(final Context context, ArrayList<String> SSCCList, int count, final CoCommunication.CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, GENERATE_SSCC, onCommResult);
        taskComm.extraData.put(5, SSCCList);
        taskComm.extraData.put(6, count);

        taskComm.execute();
    }

    /**
     * Shares the LOAD_ONLINE code with loadOnlineData but fills keys 14 and 13 instead of 0, 10
     * and 11.
     */
    public static void loadOnlineZasoba(final Context context, String zasGuid, String balGuid, final CoCommunication.CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, LOAD_ONLINE, onCommResult);
        taskComm.extraData.put(14, zasGuid);
        taskComm.extraData.put(13, balGuid);
        taskComm.execute();
    }

    /**
     * Key 0 = online task name, 10 = load related records, 11 = all data.
     */
    public static void loadOnlineData(final Context context, String onlineTask, boolean loadRelated, boolean allData, final CoCommunication.CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, LOAD_ONLINE, onCommResult);
        taskComm.extraData.put(0, onlineTask);
        taskComm.extraData.put(10, loadRelated);
        taskComm.extraData.put(11, allData);

        taskComm.execute();
    }

    /**
     * The gate runs first, so local rows are deleted only when communication may start. The delete
     * removes this position's detail rows (case-insensitive match). String.valueOf turns a null
     * pozGUID into the text "null".
     */
    public static void downloadMiniAudit(final Context context, String auditGUID, String pozGUID, final CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        try {
            DBase.db.execSQL("DELETE FROM MiniInventuraDetail WHERE SkPoziceKod = ? COLLATE NOCASE", new Object[]{String.valueOf(pozGUID)});
        } catch (Exception e) {
            // With no caller listener, no dismiss handler is attached and the failure is only
            // shown.
            GM.ShowError(context, e, R.string.errDbSave, onCommResult == null ? null : new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onCommResult.onResult(false, null);
                }
            });

            return;
        }

        TaskComm taskComm = new TaskComm(context, setup, DOWNLOAD_MINIAUDIT, onCommResult);
        taskComm.extraData.put(0, auditGUID);
        // Key 12 = position guid; the audit guid goes under key 0, whereas uploadMiniAudit uses
        // keys 1 and 2.
        taskComm.extraData.put(12, pozGUID);
        taskComm.execute();
    }

    /**
     * Checks for local audit rows before the gate. The count covers the whole MiniInventuraDetail
     * table, not just rows for auditGUID. An empty table shows msgNoUplData and reports false on
     * dismiss. If the count query returns no row at all, the method proceeds.
     */
    public static void uploadMiniAudit(final Context context, String auditGUID, String balGUID, final CommResultListener onCommResult) {
        Cursor cursor = null;
        DialogInterface.OnDismissListener onDismissListener = (onCommResult == null ? null : new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onCommResult.onResult(false, null);
            }
        });

        try {
            cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM MiniInventuraDetail", null);
            if (cursor.moveToFirst()) {
                if (DBase.getInt(cursor, 0) == 0) {
                    GM.ShowError(context, R.string.msgNoUplData, onDismissListener);
                    return;
                }
            }
            // The explicit close makes the finally block's isClosed() check skip a second close.
            cursor.close();
        } catch (Exception e) {
            GM.ShowError(context, e, R.string.errDbRead, onDismissListener);
            return;
        } finally {
            try {
                if (cursor != null)
                    if (!cursor.isClosed())
                        cursor.close();
            } catch (Exception ignored) {
            }
        }

        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, UPLOAD_MINIAUDIT, onCommResult);
        taskComm.extraData.put(1, auditGUID);
        taskComm.extraData.put(2, balGUID);
        taskComm.execute();
    }

    /**
     * Clears all local pickup data before downloading. Items are deleted first, then documents,
     * then pickups. Each DELETE runs on its own, so a failure partway leaves the earlier tables
     * already emptied. Key 1 carries the stock download flag.
     */
    public static void downloadPickup(final Context context, boolean dnlStock, final CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        try {
            DBase.db.execSQL("DELETE FROM PickupDokladPolozka");
            DBase.db.execSQL("DELETE FROM PickupDoklad");
            DBase.db.execSQL("DELETE FROM Pickup");
        } catch (Exception e) {
            GM.ShowError(context, e, R.string.errDbSave, onCommResult == null ? null : new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    onCommResult.onResult(false, null);
                }
            });

            return;
        }

        TaskComm taskComm = new TaskComm(context, setup, DOWNLOAD_PICKUP, onCommResult);
        taskComm.extraData.put(1, dnlStock);
        taskComm.execute();
    }

    /**
     * Two local checks must pass before the gate. At least one PickupDokladPolozka row must exist,
     * and every row must have a non-null, non-zero DatumPickup. Example: three items, one with
     * DatumPickup NULL. The second count is 1, the error dialog is shown, and no task starts.
     */
    public static void uploadPickup(final Context context, final CommResultListener onCommResult) {
        Cursor cursor = null;
        DialogInterface.OnDismissListener onDismissListener = (onCommResult == null ? null : new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                onCommResult.onResult(false, null);
            }
        });

        try {
            cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM PickupDokladPolozka", null);
            if (cursor.moveToFirst()) {
                if (DBase.getInt(cursor, 0) == 0) {
                    GM.ShowError(context, R.string.msgNoUplData, onDismissListener);
                    return;
                }
            }
            cursor.close();
        } catch (Exception e) {
            GM.ShowError(context, e, R.string.errDbRead, onDismissListener);
            return;
        } finally {
            try {
                if (cursor != null)
                    if (!cursor.isClosed())
                        cursor.close();
            } catch (Exception ignored) {
            }
        }

        // Reuses the cursor variable; the first query's cursor was already closed by the block
        // above.
        try {
            cursor = DBase.db.rawQuery("SELECT COUNT(*) FROM PickupDokladPolozka WHERE DatumPickup IS NULL OR DatumPickup == 0", null);
            if (cursor.moveToFirst()) {
                if (DBase.getInt(cursor, 0) > 0) {
                    GM.ShowError(context, "Intenal ERROR: uploading uncomplete pickup", onDismissListener);
                    return;
                }
            }
            cursor.close();
        } catch (Exception e) {
            GM.ShowError(context, e, R.string.errDbRead, onDismissListener);
            return;
        } finally {
            try {
                if (cursor != null)
                    if (!cursor.isClosed())
                        cursor.close();
            } catch (Exception ignored) {
            }
        }

        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, UPLOAD_PICKUP, onCommResult);
        taskComm.execute();
    }

    /**
     * Key 0 = document guid.
     */
    public static void downloadPickBal(final Context context, String docGUID, final CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, DOWNLOAD_BALENI, onCommResult);
        taskComm.extraData.put(0, docGUID);
        taskComm.execute();
    }

    /**
     * Key 2 = document guid, also used by downloadVyrizovani; downloadPickBal uses key 0 instead.
     */
    public static void downloadKontrola(final Context context, String docGUID, final CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, DOWNLOAD_KONTROLA, onCommResult);
        taskComm.extraData.put(2, docGUID);
        taskComm.execute();
    }

    public static void downloadVyrizovani(final Context context, String docGUID, final CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, DOWNLOAD_VYRIZOVANI, onCommResult);
        taskComm.extraData.put(2, docGUID);
        taskComm.execute();
    }

    /**
     * The pickup argument is used directly as the task code, so the caller chooses which operation
     * runs. Key 0 carries the document guid.
     */
    public static void cancelOnlineData(final Context context, int pickup, String docGUID, final CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, pickup, onCommResult);
        taskComm.extraData.put(0, docGUID);
        taskComm.execute();
    }

    /**
     * Keys 0 = document guid, 1 = download option, 5 = list passed by reference for the task to
     * use.
     */
    public static void downloadDocKUhrade(Context context, String docGUID, int downloadOption, ArrayList<OHrazenyDoklad> seznam, final CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, DOWNLOAD_DOCKUHRADE, onCommResult);
        taskComm.extraData.put(0, docGUID);
        taskComm.extraData.put(1, downloadOption);
        taskComm.extraData.put(5, seznam);
        taskComm.execute();
    }

    /**
     * Applies only when stavEvidence is not 2. It reduces cisloDokladu to its digits without
     * leading zeros, replaces an unusable result with "111111", then recomputes PKP/BKP and saves.
     * Errors from the recompute or save are swallowed, so the caller cannot tell whether they
     * succeeded.
     */
    private static void EETCheckResult(OEETUctenka uctenka, OEETProdejniMisto misto) {
        if (uctenka.stavEvidence != 2) {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < uctenka.cisloDokladu.length(); i++) {
                char ch = uctenka.cisloDokladu.charAt(i);

                // Zeros are dropped only until the first nonzero digit is kept. Example:
                // "FV-0012/3" gives the digits 0,0,1,2,3, and the builder ends as "123".
                if (ch >= '0' && ch <= '9')
                    if (sb.length() > 0 || ch != '0')
                        sb.append(ch);
            }

            uctenka.cisloDokladu = sb.toString();

            int number = -1;

            // A digit string too long for int, such as "2147483648", makes parseInt throw. number
            // then stays -1 and the fallback applies. Since parseInt never exceeds
            // Integer.MAX_VALUE, the last test catches only exactly that value.
            try {
                number = Integer.parseInt(uctenka.cisloDokladu);
            } catch (Exception ignored) {
            }

            // An empty result, for example from "000" or a string with no digits, also falls back
            // to "111111".
            if (TextUtils.isEmpty(uctenka.cisloDokladu) || (number <= 0) || (number >= Integer.MAX_VALUE))
                uctenka.cisloDokladu = "111111";

            try {
                uctenka.updatePKP_BKP(misto);
                uctenka.save();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Wraps the caller's listener. Success, or any stavEvidence other than 0, normalises the
     * receipt and forwards the result. A failure with stavEvidence 0 asks the user whether to
     * retry. Yes calls this method again with the same arguments, creating a new task. No forwards
     * the failure. The dialog's dismiss handler runs EETCheckResult on the receipt.
     */
    public static void EETOdeslatTrzbu(final Context context, final OEETUctenka uctenka, final OEETProdejniMisto misto, final boolean overeni, final String server, final CommResultListener onCommResult) {
        CommResultListener commResultListener = new CommResultListener() {
            @Override
            public void onResult(final boolean resultOk, final Bundle data) {
                if (resultOk || (uctenka.stavEvidence != 0)) {
                    EETCheckResult(uctenka, misto);

                    if (onCommResult != null)
                        onCommResult.onResult(resultOk, data);
                } else {
                    GM.ShowQuestion(context, R.string.msgConfirmEETRetry,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    EETOdeslatTrzbu(context, uctenka, misto, overeni, server, onCommResult);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (onCommResult != null)
                                        onCommResult.onResult(resultOk, data);
                                }
                            },
                            new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    EETCheckResult(uctenka, misto);
                                }
                            }
                    );
                }
            }
        };

        // The gate gets the wrapper rather than the caller's listener. A refusal that reports
        // onResult(false, null) therefore also reaches the retry question when stavEvidence is 0.
        if (!initComm(context, commResultListener))
            return;

        TaskComm taskComm = new TaskComm(context, setup, EET_EVIDOVAT, commResultListener);
        // Keys 1 = receipt, 2 = point of sale, 3 = verification flag, 4 = server.
        taskComm.extraData.put(1, uctenka);
        taskComm.extraData.put(2, misto);
        taskComm.extraData.put(3, overeni);
        taskComm.extraData.put(4, server);
        taskComm.execute();
    }

    /**
     * Keys 1 = printer, 2 = document number, 3 = copies.
     */
    public static void printMoneyForm(Context context, int docNo, String printerName, int copies, final CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, PRINT_MONEYFORM, onCommResult);
        taskComm.extraData.put(1, printerName);
        taskComm.extraData.put(2, docNo);
        taskComm.extraData.put(3, copies);

        taskComm.execute();
    }

    /**
     * Same keys 1 and 2 as printMoneyForm, but key 3 holds the destination file instead of a copy
     * count.
     */
    public static void printPDF(Context context, String printerName, int docNo, String destFile, final CommResultListener onCommResult) {
        if (!initComm(context, onCommResult))
            return;

        TaskComm taskComm = new TaskComm(context, setup, PRINT_PDF, onCommResult);
        taskComm.extraData.put(1, printerName);
        taskComm.extraData.put(2, docNo);
        taskComm.extraData.put(3, destFile);

        taskComm.execute();
    }

    private static boolean initComm(Context context) {
        return initComm(context, null);
    }

    /**
     * Checks run in this order: an active task, the demo version, the setup, then the network.
     * Every refusal except the first shows a dialog and calls the listener with false on dismiss.
     * Returning true means the caller may create and execute its TaskComm.
     */
    private static boolean initComm(Context context, final CommResultListener onCommResult) {
        // While a task runs, this returns false without any dialog or callback. A caller's
        // listener therefore never hears about this refusal.
        if (TaskComm.isActiveComm)
            return false;

        try {
            if (CoApp.isDemoVersion()) {
                GM.ShowInfo(context, R.string.msgNoCommDemo, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (onCommResult != null)
                            onCommResult.onResult(false, null);
                    }
                });

                return false;
            }
        } catch (Exception ignored) {
            // A failure in the demo check is reported as a database read error.
            GM.ShowError(context, ignored, R.string.errDbRead, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (onCommResult != null)
                        onCommResult.onResult(false, null);
                }
            });

            return false;
        }

        if (setup == null)
            setup = new SetupComm();

        // load() runs on every call, so each task uses the settings as stored at the moment it
        // starts.
        setup.load();

        if (!setup.isValid()) {
            GM.ShowError(context, R.string.errSetupComm, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (onCommResult != null)
                        onCommResult.onResult(false, null);
                }
            });

            return false;
        }

        try {
            if (!isNetworkAvailable(context)) {
                GM.ShowError(context, R.string.errNetworkNotAvailable, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (onCommResult != null)
                            onCommResult.onResult(false, null);
                    }
                });

                return false;
            }

            return true;
        } catch (Exception ignored) {
            // Exceptions thrown by isNetworkAvailable end up here rather than reaching the caller.
            GM.ShowError(context, ignored, R.string.errCheckNetAvail, new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (onCommResult != null)
                        onCommResult.onResult(false, null);
                }
            });

            return false;
        }
    }

    /**
     * Returns true only when a default network exists and reports itself connected.
     * getActiveNetworkInfo returns null when there is no active network.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
