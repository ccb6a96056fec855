/*
 * Describes one display column: the ColumnMapping it shows, its width, gravity, text size, style
 * and color, and nested Row entries stacked under it. toString and parse round-trip a
 * comma-separated form whose last field carries the rows in braces, and parse resolves the stored
 * id against the caller's mappings. inflate builds header or data views through inflateSingleCol
 * and each Row's inflate.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

class Column {
	public Column() {
		reset();
	}

	public Column(ColumnMapping mapping, int width, int gravity, int textSize, int textStyle) {
		this(mapping, width, gravity, textSize, textStyle, Color.WHITE);
	}

	public Column(ColumnMapping mapping, int width, int gravity, int textSize, int textStyle,
			int textColor) {
		reset();
		this.mapping = mapping;
		this.width = width;
		this.gravity = gravity;
		this.textSize = textSize;
		this.textStyle = textStyle;
		this.textColor = textColor;
	}

	public Column(ColumnMapping mapping, int width, int gravity, int textSize, int textStyle,
			Row... cols) {
		this(mapping, width, gravity, textSize, textStyle, Color.WHITE, cols);
	}

	public Column(ColumnMapping mapping, int width, int gravity, int textSize, int textStyle,
			int textColor, Row... cols) {
		reset();
		this.mapping = mapping;
		this.width = width;
		this.gravity = gravity;
		this.textSize = textSize;
		this.textStyle = textStyle;
		this.textColor = textColor;
		for (Row c : cols)
			rows.add(c);
	}

	/**
	 * parse leaves these defaults in place for any numeric field that fails to parse.
	 */
	public void reset() {
		mapping = null;
		width = 70;
		gravity = Gravity.LEFT;
		textSize = 20;
		textStyle = Typeface.NORMAL;
		textColor = Color.WHITE;
		rows.clear();
	}

	private static final String COL_SEP = ",";

	/**
	 * Writes id,width,gravity,textSize,textStyle,textColor, and then each row as {row}. A missing
	 * mapping is written as id 0. The trailing comma is always written, so the text splits into
	 * seven parts even with no rows.
	 */
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();

		b.append(mapping == null ? 0 : mapping.displayNameId);
		b.append(COL_SEP);
		b.append(width);
		b.append(COL_SEP);
		b.append(gravity);
		b.append(COL_SEP);
		b.append(textSize);
		b.append(COL_SEP);
		b.append(textStyle);
		b.append(COL_SEP);
		b.append(textColor);
		b.append(COL_SEP);

		if (rows != null && rows.size() > 0)
			for (Row c : rows) {
				b.append('{');
				b.append(c.toString());
				b.append('}');
			}

		return b.toString();
	}

	public boolean parse(String s, List<ColumnMapping> mappings) {
		reset();
		if (s == null || mappings == null)
			return false;

		// The limit of 7 keeps commas inside the braced rows in the last part. A six-part string
		// has no color field, and its sixth part is read as the rows.
		String[] strings = s.split(COL_SEP, 7);
		if (strings.length < 6)
			return false;

		int i = 0;
		int id = 0;
		try {
			id = Integer.parseInt(strings[i++]);
		} catch (Exception e) {
		}
		// parse returns false when no mapping has the id. A non-numeric id leaves id at 0 and
		// fails the same way, unless some mapping has id 0.
		for (int a = 0; a < mappings.size(); a++)
			if (mappings.get(a).displayNameId == id) {
				mapping = mappings.get(a);
				break;
			}
		if (mapping == null)
			return false;

		try {
			width = Integer.parseInt(strings[i++]);
		} catch (Exception e) {
		}

		try {
			gravity = Integer.parseInt(strings[i++]);
		} catch (Exception e) {
		}

		try {
			textSize = Integer.parseInt(strings[i++]);
		} catch (Exception e) {
		}

		try {
			textStyle = Integer.parseInt(strings[i++]);
		} catch (Exception e) {
		}

		if (strings.length > 6)
			try {
				textColor = Integer.parseInt(strings[i++]);
			} catch (Exception e) {
			}

		String s2 = strings[strings.length <= 6 ? 5 : 6];
		if (s2 != null && s2.length() > 0) {
			int start = 0;
			int level = 0;
			// Only braces at nesting level 0 split rows, so inner braces stay in the text passed
			// to Row.parse; {a}{b{c}} yields a and b{c}. An empty pair such as {} is skipped
			// because start+1 is not below a.
			for (int a = 0; a < s2.length(); a++) {
				char c = s2.charAt(a);
				if (c == '{') {
					if (level == 0)
						start = a;
					level++;
				} else if (c == '}') {
					level--;
					if (level == 0) {
						start++;
						if (start < a) {
							Row c2 = new Row();
							if (c2.parse(s2.substring(start, a), mappings)) {
								if (rows == null)
									rows = new ArrayList<Row>();
								rows.add(c2);
							}
						}
						start = a;
					}
				}
			}
		}

		return true;
	}

	/**
	 * Without rows, returns the single view. With rows, stacks that view and each row's view
	 * vertically: the last row fills the remaining height, and in headers every row below the
	 * column view gets a 1 pixel top margin. children2 collects the single views at every level.
	 */
	public View inflate(Context context, boolean header, View.OnClickListener clickListener,
			ArrayList<View> children2) {
		View res = inflateSingleCol(context, header, clickListener);
		if (res != null && children2 != null)
			children2.add(res);

		if (rows != null && rows.size() > 0) {
			// vic radku ve sloupci skonci jako jedna polozka v tomto LinearLayoutu..
			LinearLayout lin = new LinearLayout(context);
			lin.setOrientation(LinearLayout.VERTICAL);
			LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			lin.addView(res, p);
			for (int a = 0; a < rows.size(); a++) {
				View colRes = rows.get(a).inflate(context, header, clickListener, children2);
				if (colRes != null) {
					// posledni radek se natahne pres zbytek
					p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							a == rows.size() - 1 ? LinearLayout.LayoutParams.FILL_PARENT
									: LinearLayout.LayoutParams.WRAP_CONTENT);

					if (lin.getChildCount() > 0 && header)
						p.topMargin = 1;

					lin.addView(colRes, p);
				}
			}

			res = lin;
		}

		return res;
	}

	/**
	 * Returns null without a mapping. Image columns in data rows get an ImageView; every other
	 * cell gets a single-line TextView ellipsized at the end, and only headers receive text and
	 * background. The tag is the mapping for headers and this Column otherwise.
	 */
	public View inflateSingleCol(Context context, boolean header, View.OnClickListener clickListener) {
		if (mapping == null)
			return null;

		View res;
		if (mapping.type == ColumnMapping.TYPE_IMG && !header) {
			ImageView n = new ImageView(context);
			res = n;
			n.setScaleType(ScaleType.CENTER_INSIDE);
		} else {
			TextView n = new TextView(context);
			res = n;
			n.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			n.setTypeface(null, textStyle);
			n.setGravity(gravity);
			n.setHorizontallyScrolling(true);
			n.setEllipsize(android.text.TextUtils.TruncateAt.END);
			n.setLines(1);
			n.setTextColor(textColor);
			if (header) {
				n.setText(mapping.toString());
				n.setBackgroundColor(context.getResources().getColor(R.color.listheader));
			}
		}

		res.setTag(header ? mapping : this);
		// id podle navazaneho sloupce
		res.setId(mapping.displayNameId);
		if (clickListener != null && (header || mapping.type == ColumnMapping.TYPE_IMG)) {
			res.setClickable(true);
			res.setOnClickListener(clickListener);
		}

		return res;
	}

	ColumnMapping mapping;
	public int width;
	public int gravity;
	public int textSize;
	public int textStyle;
	public int textColor;
	public ArrayList<Row> rows = new ArrayList<Row>();
}
