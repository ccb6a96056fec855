/*
 * Supplies a spinner with a fixed palette of packed ARGB colors. The closed spinner shows a row
 * filled with the chosen color. Each drop-down row is tinted with its color and labelled with its
 * RGB values. Both views reuse convertView or inflate the rowspinner layout.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ColorSpinnerAdapter extends ArrayAdapter<Integer> {
	private LayoutInflater mInflater;

	public ColorSpinnerAdapter(Context context) {
		super(context, R.layout.rowspinner, initData());
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Builds 126 entries. Index 0 is the rgb(70,130,180) default. Then come 5 levels per channel
	 * (0, 64, 128, 192, and 256 clamped to 255), looped green, red, blue from the outermost loop
	 * inward. Clamping sets the loop variable itself to 255, so the next step of 64 reaches 319
	 * and ends that loop.
	 */
	private static ArrayList<Integer> initData() {
		ArrayList<Integer> res = new ArrayList<Integer>();
		res.add(android.graphics.Color.rgb(70, 130, 180)); // nejaka default (si dam jako prvni)
		int step = 64;
		for (int g = 0; g <= 256; g += step)
			for (int r = 0; r <= 256; r += step)
				for (int b = 0; b <= 256; b += step) {
					if (r > 255)
						r = 255;
					if (g > 255)
						g = 255;
					if (b > 255)
						b = 255;
					res.add(android.graphics.Color.rgb(r, g, b));
				}
		return res;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.rowspinner, null, true);
		convertView.setBackgroundColor(getItem(position));
		return convertView;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = mInflater.inflate(R.layout.rowspinner, null, true);
		int color = getItem(position);
		// The cast requires the root view of rowspinner to be a TextView. Example: green 64 gets
		// white text, green 128 gets black.
		TextView t = (TextView) convertView;
		t.setBackgroundColor(color);
		// na tmavem pozadi (malo zelene) bily text, jinak cerny
		t.setTextColor(android.graphics.Color.green(color) <= 92 ? Color.WHITE : Color.BLACK);
		t.setText(String.format("R: %d, G: %d, B: %d", android.graphics.Color.red(color),
				android.graphics.Color.green(color), android.graphics.Color.blue(color)));
		return convertView;
	}

}
