/*
 * Shows where the app's database file lives, its size in kB, and every user table with its row
 * count, and offers upload, export to external storage and, in service mode only, import back from
 * it. Every click goes through one listener, which also keeps a sliding window of the last five
 * clicked view ids; one fixed sequence of clicks on the title and image opens the SQL manager
 * activity. Export and import both use the same fixed file name in the external storage root.
 * Import closes the database, copies through a temporary file, reopens it, then calls
 * updateTableList, which refills arrData, the list the adapter reads.
 */
package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class DlgDbInfo extends Dialog {
    /**
     * Rows behind the table list; each map holds the table name under "col1" and its row count as
     * text under "col2", the keys the SimpleAdapter binds to the col1 and col2 views.
     */
    ArrayList<HashMap<String, String>> arrData = new ArrayList<HashMap<String,String>>();
    /**
     * Ids of the last five clicked views, oldest at index 0; all zeros at first, so no sequence
     * can match before five clicks.
     */
    private int sqlClick[] = new int[] { 0, 0, 0, 0, 0 };

    private View.OnClickListener onBtnClick = new View.OnClickListener() {

        @SuppressWarnings("deprecation")
        @Override
        public void onClick(View v) {
            /* prida u to SQL manager */
            for (int i = 0; i < sqlClick.length - 1; i++)
                sqlClick[i] = sqlClick[i + 1];
            sqlClick[sqlClick.length - 1] = v.getId();
            
            // The last five clicks must be title, title, image, title, image with nothing between
            // them, because a click on any button also enters the window.
            if (sqlClick[0] == R.id.tvTitle && sqlClick[1] == R.id.tvTitle
                && sqlClick[2] == R.id.tvImg && sqlClick[3] == R.id.tvTitle
                && sqlClick[4] == R.id.tvImg) { 
                getContext().startActivity(
                    new Intent(getContext().getApplicationContext(), ActSqlManager.class));
                
                DlgDbInfo.this.dismiss();
                return;
            }
            
            
            if (v.getId() == R.id.btnUpload) {
                CoCommunication.doUploadDB(getContext());
            }
            else if (v.getId() == R.id.btnExport) {
                InputStream in = null;
                OutputStream out = null;
                File fOut = null;
                String fOutPath = "";
                try {
                    File sdCard = Environment.getExternalStorageDirectory();
                    
                    // If external storage is not writable, an error showing its path appears and
                    // nothing is copied.
                    if (!sdCard.canWrite()) {
                        GM.ShowError(getContext(), 
                                String.format("%s\n\n'%s'", getContext().getString(R.string.errDbExport), sdCard));
                        return;
                    }
                    
                    // The fixed name means each export overwrites the previous one, and import
                    // reads back this same file.
                    fOut = new File(sdCard, "MobileS5A_Data.db3");
                    fOutPath = fOut.getAbsolutePath();
                    in = new FileInputStream(getContext().getDatabasePath(DBase.getDbName(CoApp.hhcNo)));
                    out = new FileOutputStream(fOut);

                    byte[] buf = new byte[1024];
                    int len;
                    // Copies in 1024-byte chunks until read reports the end of the stream.
                    while ((len = in.read(buf)) > 0){
                        out.write(buf, 0, len);
                    }
                    out.flush();
                }
                catch (Exception ex) {
                    GM.ShowError(getContext(), ex, R.string.errDbRead);
                    return;
                }
                finally {
                    // Close errors are swallowed so they cannot replace the outcome already
                    // reported.
                    try {
                        if (in != null)
                            in.close();
                        if (out != null)
                            out.close();
                    }
                    catch (Exception ex2) {}
                }
                
                GM.ShowInfo(getContext(), String.format("%s\n\n'%s'", getContext().getString(R.string.msgDbExported), fOutPath));
            }
            else if (v.getId() == R.id.btnImport) {
                File sdCard = Environment.getExternalStorageDirectory();
                final File fIn = new File(sdCard, "MobileS5A_Data.db3");
                
                // A missing file only produces an info message; the confirmation question is asked
                // only when the file exists.
                if (!fIn.exists()) {
                    GM.ShowInfo(getContext(), String.format("%s\n\n'%s'", 
                            getContext().getString(R.string.errDbNotFound), fIn.getAbsolutePath()));
                    return;
                }
                else
                    GM.ShowQuestion(getContext(), 
                            String.format("%s\n\n'%s'", getContext().getString(R.string.msgConfirmDbImport), fIn.getAbsolutePath()), 
                            new DialogInterface.OnClickListener() {
                                
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    InputStream in = null;
                                    OutputStream out = null;
                                    File fDb = getContext().getDatabasePath(DBase.getDbName(CoApp.hhcNo));
                                    // The copy goes to a temporary file beside the database, and
                                    // the real file is replaced only by the rename after the whole
                                    // copy succeeded, so a failed copy leaves the existing
                                    // database file as it was.
                                    File fTmp = new File(fDb.getAbsolutePath() + ".tmp");
                                    try {
                                        // The database is closed before its file is replaced.
                                        DBase.close();

                                        in = new FileInputStream(fIn);
                                        out = new FileOutputStream(fTmp);
                                        
                                        byte[] buf = new byte[1024];
                                        int len;
                                        while ((len = in.read(buf)) > 0){
                                            out.write(buf, 0, len);
                                        }
                                        out.flush();
                                        // The output is closed before the rename so the temporary
                                        // file is complete; setting it to null keeps the finally
                                        // block from closing it again.
                                        out.close();
                                        out = null;
                                        // A false result from renameTo is turned into an
                                        // IOException so the catch block deletes the temporary
                                        // file and reports the error.
                                        if (!fTmp.renameTo(fDb))
                                            throw new IOException(fDb.getAbsolutePath());
                                    }
                                    catch (Exception ex) {
                                        // Removes any partial temporary copy.
                                        fTmp.delete();
                                        GM.ShowError(getContext(), ex, R.string.errDbSave);
                                        // This return skips the refresh and the success message,
                                        // but the finally block still runs first.
                                        return;
                                    }
                                    finally {
                                        try {
                                            if (in != null)
                                            in.close();
                                            if (out != null)
                                            out.close();
                                        }
                                        catch (Exception ex2) {}
                                        // The reopen sits in finally, so the database is reopened
                                        // whether the copy succeeded or failed.
                                        try {
                                            DBase.open(CoApp.hhcNo);
                                        } catch (Exception e) {
                                            GM.ShowErrorAndFinish(getContext(), e, R.string.errOpenDb);
                                        }
                                    }
                                    
                                    // Reloads the table names and counts from the imported
                                    // database.
                                    updateTableList();
                                    
                                    GM.ShowInfo(getContext(), R.string.msgDbImported);
                                }
                            }, null);
            }
        }
    };

    public DlgDbInfo(Context context) {
        super(context);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Must come before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.db_info);

        findViewById(R.id.btnUpload).setOnClickListener(onBtnClick);
        findViewById(R.id.btnExport).setOnClickListener(onBtnClick);
        // Outside service mode the import button is hidden and gets no listener.
        if (CoApp.SERVICEMODE)
        	findViewById(R.id.btnImport).setOnClickListener(onBtnClick);
        else
        	findViewById(R.id.btnImport).setVisibility(View.GONE);
        // The title and image have no branch of their own in the listener; their clicks only feed
        // the click sequence.
        findViewById(R.id.tvTitle).setOnClickListener(onBtnClick);
        findViewById(R.id.tvImg).setOnClickListener(onBtnClick);

        updateTableList();
    }

	/**
	 * Clears arrData and rebuilds it from sqlite_master: table names in name order, skipping
	 * sqlite_ and android_ tables, each with a Count(*) query. The adapter is created only on the
	 * first call; later calls reuse it and notify it of the change.
	 */
	private void updateTableList() {
		arrData.clear();

		// nastavi adapter
        ListView lvTables = (ListView) findViewById(R.id.listTables);
        if (lvTables.getAdapter() == null) {
	        ListAdapter adptr = new SimpleAdapter(getContext(), arrData,
	                R.layout.rowlistitem_2colsmall, new String[] { "col1", "col2" 
	                }, new int[] { R.id.col1, R.id.col2 });
	        lvTables.setAdapter(adptr);
        }	            

    	Cursor cursor = null;
    	Cursor cursor2 = null;
        String sql = "";
        try {
        	File fDb = getContext().getDatabasePath(DBase.getDbName(CoApp.hhcNo));
            
            ((TextView) findViewById(R.id.tvPlacement)).setText(fDb.getAbsolutePath());
            ((TextView) findViewById(R.id.tvSize)).setText(fDb.length() / 1024 + " [kB]");
            
            sql = "SELECT name FROM sqlite_master WHERE type='table'"
            		+ " AND name NOT LIKE 'sqlite_%' AND name NOT LIKE 'android_%' ORDER BY NAME";
            cursor = DBase.db.rawQuery(sql, null);

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
            	String sTbl = cursor.getString(0);

            	// Only one count cursor is open at a time; the previous one is closed before the
            	// next query, and the finally block closes the last.
            	if (cursor2 != null)
            		cursor2.close();
            	
            	sql = "SELECT Count(*) FROM " + sTbl;
            	cursor2 = DBase.db.rawQuery(sql, null);
            	cursor2.moveToFirst();
            	
	    		HashMap<String, String> map = new HashMap<String, String>();
	    		map.put("col1", sTbl);
	    		map.put("col2", cursor2.getString(0));
	    		arrData.add(map);
            	cursor.moveToNext();
            }
            ((SimpleAdapter) lvTables.getAdapter()).notifyDataSetChanged();
        } catch (Exception e) {
        	GM.ShowError(getContext(), R.string.errDbRead);
        	dismiss();
        }
        finally {
            try {
            	if (cursor != null && !cursor.isClosed())
            		cursor.close();
            	if (cursor2 != null && !cursor2.isClosed())
            		cursor2.close();
            }
            catch (Exception ex) {}
        }
	}
}
