/*
 * Holds one row of a layout as an ordered list of columns, and each column may carry nested rows,
 * so the data forms a tree. parse reads the bracketed text that toString writes, and inflate turns
 * the tree into Android views. The other methods walk the tree depth first, each column before its
 * nested rows, to match or collect column mappings.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

class Row extends ArrayList<Column>{
	private static final long serialVersionUID = -2479158184806742798L;

	public Row() { super(); }

	public Row(Column... cols) {
		this();
		for(Column i : cols) 
			add(i);
	}

	// <1><5><1>
	public String toString(){
		StringBuilder sb = new StringBuilder();
		if(size() > 0) for (Column i : this) {
			sb.append('<');
			sb.append(i.toString());
			sb.append('>');
		}
		return sb.toString();
	}

	public boolean parse(String str, List<ColumnMapping> mapping){
		clear();
		if((str != null) && (str.length() >= 1)){
			// p1 marks the opening bracket of the current top-level group and z is the nesting
			// depth, so inner brackets stay in the text given to Column.parse; for "<1><5><1>" the
			// groups are "1", "5" and "1".
			int p1=0,z=0;
			for(int i=0; i<str.length(); i++){
				final char ch =str.charAt(i);
				if(ch == '<'){
					if(z==0) 
						p1 = i;
					z++;
				}
				else if(ch == '>'){
					z--;
					if(z==0){
						p1++;
						// An empty group "<>" leaves p1 equal to i and is skipped, and a group
						// that Column.parse rejects is dropped.
						if(p1 < i){
							Column col = new Column();
							if(col.parse(str.substring(p1, i), mapping))
								add(col);
						}
						p1=i;
					}
				}
			}
			// True only when at least one column was parsed; a group left unclosed at the end is
			// ignored.
			return size() > 0;
		}
		return false;
	}

	public View inflate(Context ctx, boolean plain, View.OnClickListener listen){
		return inflate(ctx, plain, listen, null);
	}
	
	public View inflate(Context ctx, boolean plain, View.OnClickListener listen, ArrayList<View> inpRows){
		View v = null;
		if(size() < 1) return null;
		if(size() == 1) {
			v = get(0).inflate(ctx, plain, listen, inpRows);
		}
		else{
			LinearLayout ll = new LinearLayout(ctx);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			for(Column c : this){
				View rr = c.inflate(ctx, plain, listen, inpRows);
				if(rr != null){
					DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
					int w = GM.spToPx(c.width, metrics);
					int h;
					h = ViewGroup.LayoutParams.MATCH_PARENT;
					// Images get a height of three text sizes unless plain; every other view fills
					// the row height.
					if( (rr instanceof ImageView) && (!plain))
						h = GM.spToPx(c.textSize * 3, metrics);
					LinearLayout.LayoutParams llp;
					// Weight is 1 only when the converted width equals WRAP_CONTENT, so such
					// columns share the leftover width.
					llp = new LinearLayout.LayoutParams(
							w, 
							h, 
							(w == ViewGroup.LayoutParams.WRAP_CONTENT?1:0));
					// In plain mode each child after the first gets a 1 px left margin.
					if(ll.getChildCount() > 0){
						if(plain){
							llp.leftMargin = 1;
						}
					}
						
					ll.addView(rr,llp);
				}
			}
			if(ll.getChildCount() > 0)
				v=ll;
		}
		return v;
	}
	
	/**
	 * Mappings are compared by reference, and the first match in depth-first order is returned, or
	 * null.
	 */
	public Column findColumnWithMapping(ColumnMapping cm){
		for(Column i : this){
			if(i.mapping == cm)
				return i;
			else for(Row r : i.rows){
				Column c = r.findColumnWithMapping(cm);
				if(c!=null)
					return c;
			}
		}
		return null;
	}
	
	public String getSqlColumns(){
		StringBuilder s = new StringBuilder();
		for(Column i : this){
			// Non-empty dbName values are joined with commas in tree order, so column a followed
			// by column b with a nested row holding c gives "a,b,c".
			if(i.mapping != null && i.mapping.dbName != null && i.mapping.dbName.length() > 0){
				if( s.length() > 0 ) s.append(",");
				s.append(i.mapping.dbName);
			}
			for (Row j : i.rows) {
				String r = j.getSqlColumns();
				if(r != null && r.length() > 0){
					if( s.length() > 0 ) s.append(",");
					s.append(r);
				}
			}
		}
		return s.toString();
	}
	
	public void toArray(ArrayList<ColumnMapping> out){
		for(Column i : this){
			if(i.mapping != null)
				out.add(i.mapping);
			for (Row j : i.rows)
				j.toArray(out);
		}
	}
	
	public boolean contains(int displayNameId){
		for(Column i : this){
			if((i.mapping != null) && (i.mapping.displayNameId == displayNameId))
				return true;
			for(Row j : i.rows)
				if(j.contains(displayNameId)) return true;
		}
		return false;
	}
	
	public void updateCursorIdx(Cursor c){
		for(Column i : this){
			if(i.mapping != null)
				i.mapping.dbIdx = TextUtils.isEmpty(i.mapping.dbName)? -1 : c.getColumnIndex(i.mapping.dbName);
			for (Row j : i.rows) {
				j.updateCursorIdx(c);
			}
		}
	}
}
