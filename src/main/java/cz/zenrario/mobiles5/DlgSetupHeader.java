/*
 * Lets the user edit a list header as a live preview: a tree of nested LinearLayouts whose leaves
 * are TextViews tagged with a ColumnMapping. Tapping a label makes it curView. onCurViewChanged
 * then repaints the tree and copies that label's style into the checkboxes, edit fields and
 * spinners. Edits to those controls write straight back into curView and set bModified. Buttons
 * add a label beside or below the selection, wrapping it in a new nested layout when the direction
 * runs across its parent's orientation, or delete it and collapse any layout left with one child.
 * On OK a modified preview is converted by saveViewToRow into the Row held in hdrColumns.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class DlgSetupHeader extends HeaderDialog
{
	/**
	 * Stays null unless onOK runs with bModified set; it then holds the Row rebuilt from the
	 * preview tree.
	 */
	public Row hdrColumns = null;
	private Spinner spGravity, spTextColor, spColumn;
	private EditText etWidth, etSize;
	private Button btnWidthDown, btnWidthUp;
	private CheckBox chbBold, chbItalic, chbWidthFill;
	private LinearLayout layPreview;
	/**
	 * Any TextView in the preview becomes the selection; clicks on other views are ignored.
	 */
	private View.OnClickListener onHeaderClick  = new View.OnClickListener() {
		@Override
		public void onClick(View v) 
		{
			if (v instanceof TextView) {
				curView = (TextView)v;
				onCurViewChanged(layPreview);
			}
		}};
	/**
	 * Currently selected header label. It is null when a delete finds no neighbour to select, and
	 * every control handler checks it before writing.
	 */
	private TextView curView = null;
	
	public View.OnClickListener onBtnClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try
			{
				// Operations work in the selection's own LinearLayout and fall back to the preview
				// root. curIndex defaults to the child count, so a new label is appended.
				LinearLayout parent = (curView != null && curView.getParent() instanceof LinearLayout) ? (LinearLayout)curView.getParent() : layPreview; 
				int i = 0, curIndex = parent.getChildCount();
				
				switch (v.getId())
				{
					case R.id.btnAddNext : case R.id.btnAddBelow:
			        	ColumnMapping col = null;
			          	// Picks the first available mapping not yet used by any label, so each
			          	// mapping appears on at most one label in the preview.
			          	for (ColumnMapping c : mList.availColumns)
			        		if (layPreview.findViewWithTag(c) == null){
			        			col = c;
			        			break;
			        		}
			        	if (col == null) {
			        		GM.ShowInfo(getContext(), R.string.msgAllColUsed);
			        		return;
			        	}

	        			if (curView != null)
		        		{
		        			// The requested direction runs across the parent's orientation, so the
		        			// new label cannot simply be inserted as a sibling.
		        			if (v.getId() == R.id.btnAddNext && parent.getOrientation() == LinearLayout.VERTICAL
		        				|| v.getId() == R.id.btnAddBelow && parent.getOrientation() == LinearLayout.HORIZONTAL
		        					){
		        				i = parent.indexOfChild(curView);

		        				// Beside the first child of a vertical stack means beside the
		        				// whole stack. The first child of a stack is the column and the
		        				// later children are its sub-rows (see saveViewToRow), so the
		        				// label goes into the grandparent right after the stack.
		        				if (v.getId() == R.id.btnAddNext && i == 0) {
		        					LinearLayout grandParent = (LinearLayout)parent.getParent();
		        					curIndex = grandParent.indexOfChild(parent)+1;
		        					parent = grandParent;
		        				}
		        				else {
			        				// The wrapper takes curView's width. In a horizontal parent it
			        				// therefore carries the column width, which saveViewToColumn
			        				// reads from a vertical wrapper.
			        				int w = curView.getLayoutParams().width;
			        				
			        				// the current view and the new one share a nested layout
			        				parent.removeView(curView);
			       					LinearLayout linLayout = new LinearLayout(getContext());
			        				linLayout.setOrientation(v.getId() == R.id.btnAddNext ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
			        				// The wrapper takes curView's old slot; curView goes first
			        				// inside it and the new label is appended after it.
			        				addViewToParent(parent, linLayout, i, w);
			        				addViewToParent(linLayout, curView);
			        				
			        				parent = linLayout;
			        				curIndex = linLayout.getChildCount(); 
		        				}
		        			}
		        			else
		        				curIndex = parent.indexOfChild(curView)+1;
		        		}
	        			
	        			// The new label becomes the selection, so the controls at once show its
	        			// style.
	        			Column ci = new Column();
	        			ci.mapping = col;
	        			curView = (TextView)ci.inflateSingleCol(getContext(), true, onHeaderClick);
	        			addViewToParent(parent, curView, curIndex, ci.width);
	        			onCurViewChanged(layPreview);
	        			break;
					case R.id.btnDelCol :
	        			// && binds tighter than ||, so deletion is refused only when nothing is
	        			// selected or the selection is the last child of the root.
	        			if (curView == null || parent.getChildCount() < 2 && parent == layPreview)
	        				return;
	        			
	        			curIndex = parent.indexOfChild(curView);
        				
	        			parent.removeView(curView);

	        			// After removing the last child the index steps back, so the previous
	        			// sibling is selected next.
	        			if (curIndex >= parent.getChildCount())
	        				curIndex--;

	        			// A nested layout left with one child is dissolved, and that child goes
	        			// back into the grandparent at the layout's position with the layout's
	        			// width. Example: root [A, V(B, C)] with C deleted leaves V(B); B is
	        			// reinserted at index 1 with V's width, giving [A, B], and B is selected.
	        			if (parent.getChildCount() == 1 && parent != layPreview) {
		        			View linchild = parent.getChildAt(0);
		        			parent.removeView(linchild);
							int w = parent.getLayoutParams().width;
		        			LinearLayout grandParent = (LinearLayout)parent.getParent(); 
		        			curIndex = grandParent.indexOfChild(parent);
		        			grandParent.removeView(parent);
		        			if (linchild instanceof TextView)
		        				addViewToParent(grandParent, linchild, curIndex, w);
		        			else if (linchild instanceof LinearLayout) {
		        				LinearLayout linChild = (LinearLayout)linchild;
			        			// Children are moved last to first and each is inserted at the
			        			// same index, so they keep their original order in the
			        			// grandparent.
			        			for (i = linChild.getChildCount()-1; i >= 0; i--) {
			        				View linSubchild = linChild.getChildAt(i);
			        				linChild.removeView(linSubchild);
			        				addViewToParent(grandParent, linSubchild, curIndex, linSubchild.getLayoutParams().width);
			        			}
		        			}
		        			parent = grandParent;
		        		}

	        			curView = null;
	        			// Descends through first children from curIndex until a label is found. An
	        			// index out of range, or a view that is neither label nor layout, leaves
	        			// curView null.
	        			while (curView == null) {
	        				if (parent == null || curIndex < 0 || curIndex >= parent.getChildCount())
	        					break;
	        				View childAt = parent.getChildAt(curIndex);
	        				if (childAt instanceof TextView)
	        					curView = (TextView)childAt;
	        				else if (childAt instanceof LinearLayout) {
		        				parent = (LinearLayout)childAt;
		        				curIndex = 0;
	        				}
	        				else 
	        					break;
	        			}
	        			
	        			onCurViewChanged(layPreview);
	        			break;
					case R.id.btnDefault: 
						// The default layout replaces the preview only after the user confirms.
						GM.ShowQuestion(getContext(), R.string.msgConfimDefHdr, 
						new android.content.DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface arg0, int arg1) {
								if (mList != null)
									setPreview(mList.defaultColumns.inflate(getContext(), true, onHeaderClick));
							}
						}, null);
						break;
					case R.id.btnWidthDown: case R.id.btnWidthUp :
						etWidth.requestFocus();
						// An empty or unparsable width starts from 80. The new text then passes
						// through onEditWidth, which clamps and applies it. Example: 75 with the
						// down button becomes 65.
						int w = 80;
						if (etWidth.getText().length() > 0)
							try
							{
								w = Integer.parseInt(etWidth.getText().toString());
							}
							catch(Exception e)
							{}
						etWidth.setText(String.format("%d", w + (v.getId() == R.id.btnWidthDown ? -10 : +10)));
						break;
					case R.id.btnSizeDown: case R.id.btnSizeUp :
						etSize.requestFocus();
						// Same scheme for text size: default 20, steps of 1, clamped to 6..40 by
						// onEditSize.
						int size = 20;
						if (etSize.getText().length() > 0)
							try
							{
								size = Integer.parseInt(etSize.getText().toString());
							}
							catch(Exception e)
							{}
						etSize.setText(String.format("%d", size + (v.getId() == R.id.btnSizeDown ? -1 : +1)));
						break;
					case R.id.chbBold: case R.id.chbItalic :
						if (curView != null){
							// Typeface.BOLD and ITALIC are separate bits, so their sum with both
							// boxes checked equals BOLD_ITALIC.
							int txtStyle = 0
								+ (chbBold.isChecked() ? Typeface.BOLD : 0)
								+ (chbItalic.isChecked() ? Typeface.ITALIC : 0);
							curView.setTypeface(null, txtStyle);
						}
						break;
					case R.id.chbWidthFill :
						onViewWidthChanged();
						break;
					default:
						break;
				}  
				// Reached by every click that does not return early; an unused mapping not found,
				// or a refused delete, leaves the flag unchanged.
				bModified = true;
			}
			catch (Exception e)
			{
				GM.ShowError(getContext(), e, "onBtnClick error");
			}
				
		}};

	private AdapterView.OnItemSelectedListener onSelSpinner = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> spin, View arg1, int position, long arg3) {
			// Selections also fire when onCurViewChanged syncs the spinners to curView. Each case
			// compares against curView's current value, so syncing alone does not set bModified.
			Object si = spin.getItemAtPosition(position);
			if (si != null && curView != null)
				switch(spin.getId())
				{
					case R.id.spGravity:
						if (si instanceof SpinnerInt)
							if (((SpinnerInt)si).value != curView.getGravity()) {
								curView.setGravity(((SpinnerInt)(si)).value);
								bModified = true;
							}
						break;
					case R.id.spTextColor:
						if (si instanceof Integer)
							if (((Integer)si).intValue() != curView.getTextColors().getDefaultColor()) {
								curView.setTextColor(((Integer)(si)).intValue());
								bModified = true;
							}
						break;
					case R.id.spColumn:
						if (si instanceof ColumnMapping) {
							ColumnMapping newc = (ColumnMapping)si;
							ColumnMapping curc = (ColumnMapping)curView.getTag();
							// If the chosen mapping is already shown on another label, the two
							// labels swap mappings, which keeps each mapping on at most one label.
							if (curc != newc) {
								View lblCol = layPreview.findViewWithTag(newc);
								if (lblCol != null && curc != null) {
				    				lblCol.setTag(curc);
				    				((TextView)lblCol).setText(curc.displayNameId);
				    			}
								
				    			curView.setTag(newc);
				    			curView.setText(newc.displayNameId);
				    			bModified = true;
							}
						}
						break;
				}
		}
		@Override
		public void onNothingSelected(AdapterView<?> spin) {
			
		}
	};
	
	
    private TextWatcher onEditSize = new TextWatcher() {
    	@Override public void afterTextChanged(Editable etSize) {
		    // Empty text is ignored so the field can be cleared while typing.
		    if (etSize.length() <= 0)
		    	return;
		    try {
			    int size = Integer.parseInt(etSize.toString());
			    // Out-of-range sizes are replaced by the nearest bound, e.g. 4 becomes 6 and 45
			    // becomes 40. Rewriting the text re-enters this method with the clamped value.
			    if (size < 6 || size > 40) {
			    	if (size < 6)
			    		size = 6;
			    	else 
			    		size = 40;
			    	etSize.clear();
			    	etSize.append(String.format("%d", size));
			    }
			    // The size is applied in sp, and only when it differs from the label's current
			    // size passed back through GM.pxToSp.
			    if (curView != null && size != GM.pxToSp((int)curView.getTextSize(), curView.getResources().getDisplayMetrics())) {
			    	curView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
			    	bModified = true;
			    }
		    }
		    catch (Exception e) {
		    	GM.ShowError(getContext(), e, R.string.errEnterNumber);
		    }
    	}
    	@Override 
    	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };    
	
    private TextWatcher onEditWidth = new TextWatcher() {
    	@Override public void afterTextChanged(Editable etWidth) {
    		if (etWidth.length() <= 0)
    			return;

    		// A parse failure reports the error and continues with 80.
    		int w = 80;
    		try {
    			w = Integer.parseInt(etWidth.toString());
    		} catch (Exception e) {
    			GM.ShowError(getContext(), e, R.string.errEnterNumber);
    		}
    		// Clamped to 20..600 and written back, which re-enters this watcher with the in-range
    		// value.
    		if (w < 20 || w > 600) {
    			if (w < 20)
    				w = 20;
    			else
    				w = 600;
    			etWidth.clear();
    			etWidth.append(String.format("%d", w));
    		}

    		if (curView != null) {
    			LinearLayout diaparent = (LinearLayout)curView.getParent();
    			// In a vertical stack the column width lives on the stack's own layout params; in
    			// a horizontal parent it lives on the label's.
    			ViewGroup.LayoutParams lpar = diaparent.getOrientation() == LinearLayout.VERTICAL 
    					? diaparent.getLayoutParams() : curView.getLayoutParams();
    			int curWidth = lpar.width;
    			// Only a positive fixed width is updated. WRAP_CONTENT and MATCH_PARENT are
    			// negative, so fill-width labels are left alone.
    			if (curWidth > 0 && w != GM.pxToSp(curWidth, curView.getResources().getDisplayMetrics())) {
    				onViewWidthChanged();
    				bModified = true;
    			}
    		}
    	}
    	@Override 
    	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {}
    	@Override
    	public void onTextChanged(CharSequence s, int start, int before, int count) {}
    };    
	
	/**
	 * Supplies availColumns for new labels and the column spinner, shownColumns for the first
	 * preview and defaultColumns for the reset.
	 */
	private HeaderList mList; 
	public DlgSetupHeader(Context context, HeaderList list) {
		super(context, R.style.TitleBar);
		mList = list;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContent(R.layout.setupheader, R.string.titleSetupHdr, true);
		
		findViewById(R.id.btnAddBelow).setOnClickListener(onBtnClick);
		findViewById(R.id.btnAddNext).setOnClickListener(onBtnClick);
		findViewById(R.id.btnDelCol).setOnClickListener(onBtnClick);
		findViewById(R.id.btnDefault).setOnClickListener(onBtnClick);
		findViewById(R.id.btnWidthDown).setOnClickListener(onBtnClick);
		findViewById(R.id.btnWidthUp).setOnClickListener(onBtnClick);
		findViewById(R.id.btnSizeDown).setOnClickListener(onBtnClick);
		findViewById(R.id.btnSizeUp).setOnClickListener(onBtnClick);
		
		etWidth = (EditText)findViewById(R.id.etWidth);
		etWidth.addTextChangedListener(onEditWidth);
		btnWidthDown = (Button)findViewById(R.id.btnWidthDown);
		btnWidthUp = (Button)findViewById(R.id.btnWidthUp);
		etSize = (EditText)findViewById(R.id.etTextSize);
		etSize.addTextChangedListener(onEditSize);
		chbBold = (CheckBox)findViewById(R.id.chbBold);
		chbBold.setOnClickListener(onBtnClick);
		chbItalic = (CheckBox)findViewById(R.id.chbItalic);
		chbItalic.setOnClickListener(onBtnClick);
		chbWidthFill = (CheckBox)findViewById(R.id.chbWidthFill);
		chbWidthFill.setOnClickListener(onBtnClick);

		ArrayList<Object> alist = new ArrayList<Object>();
		// Nine alignments, each combining a horizontal and a vertical Gravity. onCurViewChanged
		// selects the entry whose value equals the label's gravity exactly, so any other gravity
		// leaves the spinner as it was.
		alist.add(new SpinnerInt(getContext().getString(R.string.labelAlignLeftTop), Gravity.LEFT|Gravity.TOP));
		alist.add(new SpinnerInt(getContext().getString(R.string.labelAlignLeftCenter), Gravity.LEFT|Gravity.CENTER_VERTICAL));
		alist.add(new SpinnerInt(getContext().getString(R.string.labelAlignLeftBottom), Gravity.LEFT|Gravity.BOTTOM));
		alist.add(new SpinnerInt(getContext().getString(R.string.labelAlignCenterTop), Gravity.CENTER_HORIZONTAL|Gravity.TOP));
		alist.add(new SpinnerInt(getContext().getString(R.string.labelAlignCenter), Gravity.CENTER));
		alist.add(new SpinnerInt(getContext().getString(R.string.labelAlignCenterBottom), Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM));
		alist.add(new SpinnerInt(getContext().getString(R.string.labelAlignRightTop), Gravity.RIGHT|Gravity.TOP));
		alist.add(new SpinnerInt(getContext().getString(R.string.labelAlignRightCenter), Gravity.RIGHT|Gravity.CENTER_VERTICAL));
		alist.add(new SpinnerInt(getContext().getString(R.string.labelAlignRightBottom), Gravity.RIGHT|Gravity.BOTTOM));
    	ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(getContext(), R.layout.rowspinner, alist);
    	// The list is built once and never edited, so automatic change notification is switched
    	// off.
    	adapter.setNotifyOnChange(false);
		adapter.setDropDownViewResource(R.layout.rowspinner);
		spGravity = (Spinner)findViewById(R.id.spGravity);
		spGravity.setAdapter(adapter);
		spGravity.setOnItemSelectedListener(onSelSpinner);
		ArrayAdapter<ColumnMapping> colAdapter = new ArrayAdapter<ColumnMapping>(getContext(), R.layout.rowspinner, mList.availColumns);
    	colAdapter.setNotifyOnChange(false);
		colAdapter.setDropDownViewResource(R.layout.rowspinner);
		spColumn = (Spinner)findViewById(R.id.spColumn);
		spColumn.setAdapter(colAdapter);
		spColumn.setOnItemSelectedListener(onSelSpinner);
		spTextColor = (Spinner)findViewById(R.id.spTextColor);
		spTextColor.setAdapter(new ColorSpinnerAdapter(getContext()));
		spTextColor.setOnItemSelectedListener(onSelSpinner);
		layPreview = (LinearLayout) findViewById(R.id.layPreview);
		
		// Runs last because selecting the first label writes into the controls and spinners looked
		// up above.
		if (mList != null)
			setPreview(mList.shownColumns.inflate(getContext(), true, onHeaderClick));
	}

	private void setPreview(View preview){
		// A horizontal root replaces layPreview in its parent at the same index with the same
		// layout params, so layPreview then refers to the inflated layout itself. Any other result
		// becomes the only child of the existing layPreview.
		if (preview instanceof LinearLayout && ((LinearLayout)preview).getOrientation() == LinearLayout.HORIZONTAL ){
			ViewGroup pvo = (ViewGroup)layPreview.getParent();
			int index = pvo.indexOfChild(layPreview);
		 	LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams)layPreview.getLayoutParams();
			pvo.removeView(layPreview);
			layPreview = (LinearLayout)preview;
		    pvo.addView(layPreview, index, lparam);
		} else {
			layPreview.removeAllViews();
			layPreview.addView(preview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		LinearLayout parent = layPreview;
		int child;
		// Follows first children down to the first label and selects it. An empty layout, or a
		// first child that is neither layout nor label, leaves the selection unchanged.
		while (true) {
			if (parent == null || parent.getChildCount() <= 0)
				break;
			child = parent.getChildAt(0) instanceof LinearLayout ? 0 : -1;
			if (child < 0) {
				if (parent.getChildAt(0) instanceof TextView)
				{
					curView = (TextView)parent.getChildAt(0);
					onCurViewChanged(layPreview);
				}
				break;
			}
			parent = (LinearLayout)parent.getChildAt(child);
		}
	}
	
	
	/**
	 * Applies the width controls to the view that carries the column width: the label in a
	 * horizontal parent, or its wrapping stack in a vertical one.
	 */
	private void onViewWidthChanged() {
		if (curView == null)
			return;

		LinearLayout layparent = curView == null ? layPreview : (LinearLayout)curView.getParent();
		View viewparent = layparent.getOrientation() == LinearLayout.HORIZONTAL ? curView : layparent;
		LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams) viewparent.getLayoutParams();
		etWidth.setEnabled(!chbWidthFill.isChecked());
		btnWidthDown.setEnabled(!chbWidthFill.isChecked());
		btnWidthUp.setEnabled(!chbWidthFill.isChecked());
		// Fill mode uses weight 1 with WRAP_CONTENT, so the view shares the row's leftover space.
		if (chbWidthFill.isChecked()) {
			lparam.weight = 1;
			lparam.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			lparam.weight = 0;
			// An empty field drops the weight but keeps the previous width value.
			if (etWidth.getText().length() > 0)
				try
				{
					int w = Integer.parseInt(etWidth.getText().toString());
					// Clamped to the same 20..600 range as onEditWidth, then passed through
					// GM.spToPx before becoming the layout width.
					if (w < 20)
						w = 20;
					if (w > 600)
						w = 600;
					w = GM.spToPx(w, layparent.getResources().getDisplayMetrics());
					lparam.width = w;
				}
				catch(Exception e)
				{
					GM.ShowError(getContext(), e, R.string.errEnterNumber);
				}
		}
		viewparent.setLayoutParams(lparam);
	}

	/**
	 * The shorter overloads append (index -1) with WRAP_CONTENT width.
	 */
	private void addViewToParent(LinearLayout parent, View newChild){
		addViewToParent(parent, newChild, -1, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	private void addViewToParent(LinearLayout parent, View newChild, int index){
		addViewToParent(parent, newChild, index, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	/**
	 * Reuses the child's existing params if it has any. In a horizontal parent the child fills the
	 * height with width w, and gets weight 1 only when w is WRAP_CONTENT. In a vertical parent it
	 * spans the width with no weight. The 1 px gap depends on whether the parent already has
	 * children, not on the index.
	 */
	private void addViewToParent(LinearLayout parent, View newChild, int index, int w){
		LinearLayout.LayoutParams lparam = (LinearLayout.LayoutParams)newChild.getLayoutParams();
		if (lparam == null)
			lparam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		if (parent.getOrientation() == LinearLayout.HORIZONTAL){
			lparam.width = w;
			lparam.weight = lparam.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 1 : 0;
			lparam.height = ViewGroup.LayoutParams.MATCH_PARENT;
			lparam.leftMargin = parent.getChildCount() > 0 ? 1 : 0;
			lparam.topMargin = 0;
		} else {
			lparam.width = ViewGroup.LayoutParams.MATCH_PARENT;
			lparam.weight = 0;
			lparam.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			lparam.topMargin = parent.getChildCount() > 0 ? 1 : 0;
			lparam.leftMargin = 0;
		}
		parent.addView(newChild, index, lparam);
	}
	
	/**
	 * Walks the whole tree recursively. The selected label gets a fixed highlight color and every
	 * other label gets the list header color.
	 */
	private void onCurViewChanged(LinearLayout parent) {
		int i = 0;
		while (i < parent.getChildCount()) {
    		View dialView = parent.getChildAt(i);
    		if (dialView instanceof LinearLayout) {
    			onCurViewChanged((LinearLayout)dialView);
    		}
    		else {
    			if (dialView == curView){
    				curView.setBackgroundColor(0xFF00FF00);
    				// Controls are filled from a Column rebuilt from the label, the same
    				// conversion used when saving. Setting their text and selections fires the
    				// watchers and the spinner listener, which compare values before changing
    				// anything.
    				Column ci = saveViewToColumn(curView);
    				chbBold.setChecked((ci.textStyle & Typeface.BOLD) != 0);
    				chbItalic.setChecked((ci.textStyle & Typeface.ITALIC) != 0);
    				chbWidthFill.setChecked(ci.width == ViewGroup.LayoutParams.WRAP_CONTENT || ci.width == ViewGroup.LayoutParams.MATCH_PARENT);
    				etWidth.setEnabled(!chbWidthFill.isChecked());
    				btnWidthDown.setEnabled(!chbWidthFill.isChecked());
    				btnWidthUp.setEnabled(!chbWidthFill.isChecked());
    				// A width of 10 or less is shown as 80.
    				etWidth.setText(String.format("%d", ci.width > 10 ? ci.width : 80));
    				etSize.setText(String.format("%d", ci.textSize));
    				// Each spinner moves to the first entry matching the label's value; with no
    				// match its selection stays as it was.
    				for (int ic = 0; ic < spTextColor.getCount(); ic++) {
    					int colc = ((Integer)spTextColor.getItemAtPosition(ic)).intValue();
    					if (colc == ci.textColor) { 
    						spTextColor.setSelection(ic);
    						break;
    					}
    				}
    				for (int ig = 0; ig < spGravity.getCount(); ig++) {
    					SpinnerInt gi = (SpinnerInt)spGravity.getItemAtPosition(ig);
    					if (gi.value == ci.gravity) { 
        					spGravity.setSelection(ig);
    						break;
    					}
    				}
    				for (int i2 = 0; i2 < spColumn.getCount(); i2++) {
    					Object colc = spColumn.getItemAtPosition(i2);
    					if (colc == ci.mapping) { 
    						spColumn.setSelection(i2);
    						break;
    					}
    				}
    			}
    			else
	    			dialView.setBackgroundColor(getContext().getResources().getColor(R.color.listheader));
    		}
    		i++;
		}
	}

	/**
	 * Returns null for anything but a TextView tagged with a ColumnMapping.
	 */
	private Column saveViewToColumn(View view) {
		if (view instanceof TextView && view.getTag() instanceof ColumnMapping) {
			TextView lblHdr = (TextView)view;
			Column ci = new Column();
			ci.mapping = (ColumnMapping)view.getTag();
			LinearLayout parent = (LinearLayout)view.getParent();
			DisplayMetrics d = view.getResources().getDisplayMetrics(); 
			// Width comes from the wrapping stack when the parent is vertical, matching where
			// onViewWidthChanged and addViewToParent put it.
			ci.width = GM.pxToSp((parent.getOrientation() == LinearLayout.VERTICAL ? 
				parent.getLayoutParams() :
				view.getLayoutParams()
				).width, d);
			ci.textSize = GM.pxToSp((int)lblHdr.getTextSize(), d);
			ci.textStyle = lblHdr.getTypeface() == null ? 0 : lblHdr.getTypeface().getStyle(); 
			// A non-zero text skew also counts as italic, since setTypeface with an ITALIC style
			// can render italic by skewing when the typeface has no italic form.
			if (lblHdr.getPaint().getTextSkewX() != 0)
				ci.textStyle |= Typeface.ITALIC;
			ci.gravity = lblHdr.getGravity();
			ci.textColor = lblHdr.getTextColors().getDefaultColor();
			return ci;
		}
		return null;
	}
		
	/**
	 * Rebuilds the Row tree from the views. Horizontal layouts are flattened into the current row.
	 * In a vertical layout the first child is the column, and each later child becomes one sub-row
	 * in that column's rows list. Example: V(A, H(B, C)) adds A with A.rows = [[B, C]].
	 */
	private void saveViewToRow (View view, Row row)
	{ 
		if (view instanceof LinearLayout) { 
			LinearLayout parent = (LinearLayout) view; 
			Column subRow = null;
			for (int i = 0; i < parent.getChildCount(); i++) {
				View subView = parent.getChildAt(i);
				if (parent.getOrientation() == LinearLayout.VERTICAL) {
					if (i == 0) {
						subRow = saveViewToColumn(subView);
						// If the first child is not a tagged label, the rest of this stack is
						// skipped.
						if (subRow == null)
							return;
						row.add(subRow);
					} else {
						Row subSubRow = new Row();
						if (subView instanceof LinearLayout)
							saveViewToRow((LinearLayout)subView, subSubRow);
						else {
							Column ci = saveViewToColumn(subView);
							if (ci != null)
								subSubRow.add(ci);
						}
						// Empty sub-rows are dropped, and the rows list is created only when the
						// first sub-row arrives.
						if (subRow != null && subSubRow.size() > 0) {
							if (subRow.rows == null)
								subRow.rows = new ArrayList<Row>();
							subRow.rows.add(subSubRow);
						}
					}
				}
				else
					saveViewToRow(subView, row);
			}
		}
		else{
			Column ci = saveViewToColumn(view); 
			if (ci != null)
				row.add(ci);
		}
	}	

	@Override
	public void onOK() {
		// Without changes hdrColumns stays null.
		if (bModified) {
			hdrColumns = new Row();
			saveViewToRow(layPreview, hdrColumns);
		}
		super.onOK();
	}
};
