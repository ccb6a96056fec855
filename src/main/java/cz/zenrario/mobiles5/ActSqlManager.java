package cz.zenrario.mobiles5;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

/**
 * Hidden database browser, opened by the click sequence in DlgAbout and DlgDbInfo. Runs the SQL
 * statement typed in etCmd against the local database and lists the result: the column names,
 * then one line a row. Any other statement is just executed.
 */
public class ActSqlManager extends HeaderActivity
{
	private EditText etCmd = null;
	private ArrayAdapter<String> adpRec = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		if (!DBase.isOpen())
		{
			GM.ShowErrorAndFinish(this, R.string.appFinished);
			return;
		}
		setContent(R.layout.sqlmanager, R.string.titleSqlManager);

		etCmd = (EditText)findViewById(R.id.etCmd);
		adpRec = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		((ListView)findViewById(R.id.listRec)).setAdapter(adpRec);
		findViewById(R.id.btnExec).setOnClickListener(onExec);
	}

	private View.OnClickListener onExec = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			String sql = etCmd.getText().toString().trim();
			adpRec.clear();
			Cursor cur = null;
			try
			{
				if (sql.matches("(?is)(SELECT|PRAGMA|WITH|EXPLAIN)\\b.*"))
				{
					cur = DBase.db.rawQuery(sql, null);
					adpRec.add(TextUtils.join(" | ", cur.getColumnNames()));
					for (cur.moveToFirst(); !cur.isAfterLast(); cur.moveToNext())
					{
						String[] vals = new String[cur.getColumnCount()];
						for (int i = 0; i < vals.length; i++)
							vals[i] = DBase.getString(cur, i);
						adpRec.add(TextUtils.join(" | ", vals));
					}
				}
				else
					DBase.db.execSQL(sql);
			}
			catch (Exception e)
			{
				GM.ShowError(ActSqlManager.this, e, R.string.errDbRead);
			}
			finally
			{
				try { if (cur != null && !cur.isClosed()) cur.close(); } catch (Exception e) {}
			}
		}
	};
}
