/*
 * Base dialog that draws its own title bar, a title text plus optional image buttons, above the
 * content a subclass supplies, and asks before closing when the content is marked modified. A
 * subclass calls setContent before the dialog is shown, because Android requires
 * requestWindowFeature to run before setContentView. The title setters and addHeaderButton find
 * the bar and title again by id, so they work only once setContent has run. onOK and onCancel read
 * bModified: an unmodified dialog closes at once, while a modified one consults okListener or asks
 * for confirmation first.
 */
package cz.zenrario.mobiles5;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class HeaderDialog extends Dialog
{
	protected boolean bReadOnly = false;
	/**
	 * When true, onOK runs okListener before dismissing, and onCancel asks before cancelling.
	 */
	protected boolean bModified = false;
	public OKListener okListener = null;

	public HeaderDialog(Context context) {
		super(context, R.style.TitleBarDialog);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	public HeaderDialog(Context context, int theme) {
		super(context, theme);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}

	@Override
	public void setTitle(CharSequence title) 
	{
		// Before the window has a decor view, findViewById would create it too early, so the title
		// falls back to Dialog's own title until setContent has built tvTitle.
		TextView tvTitle = getWindow().peekDecorView() != null ? (TextView)findViewById(R.id.tvTitle) : null;
		if (tvTitle != null)
			tvTitle.setText(title);
		else
			super.setTitle(title);
	}

	@Override
	public void setTitle(int titleId)
	{
		TextView tvTitle = getWindow().peekDecorView() != null ? (TextView)findViewById(R.id.tvTitle) : null;
		if (tvTitle != null)
			tvTitle.setText(titleId);
		else
			super.setTitle(titleId);
	}

	public void setTitleColor(int color)
	{
		TextView tvTitle = (TextView)findViewById(R.id.tvTitle);
		if (tvTitle != null)
			tvTitle.setTextColor(color);
	}

	@Override
	public void onBackPressed() 
	{
		// Routes the back key through the same modified check as the cancel path, rather than
		// Dialog's default cancel.
		onCancel();
	}

	public void onOK()
	{
		if (bModified && okListener != null)
		{
			// A listener that returns false keeps the dialog open, for example when validation
			// fails.
			if (! okListener.onOK())
				return;
		}
		dismiss();
	}

	public void onCancel()
	{
		if (! bModified)
			cancel();
		else
		{
			// Only the positive choice cancels; the null second listener leaves the dialog open.
			GM.ShowQuestion(getContext(), R.string.msgCancel, 
					new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) { HeaderDialog.this.cancel(); } }, null);
		}
	}

	public void setContent(int layoutId, int onCancelMsgId)
	{
		setContent(layoutId, onCancelMsgId, false);
	}

	public void setContent(int layoutId, int onCancelMsgId, final boolean withOK)
	{
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(layoutId, null);
		setContent(view, onCancelMsgId, withOK);
	}

	public void setContent(View view, int onCancelMsgId)
	{
		setContent(view, onCancelMsgId, false);
	}

	public void setContent(View view, int onCancelMsgId, final boolean withOK)
	{
		// Removes the platform title, because the title bar built below replaces it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		LinearLayout layTitleBar = new LinearLayout(getContext());
		layTitleBar.setId(R.id.layTitleBar);
		layTitleBar.setOrientation(LinearLayout.HORIZONTAL);
		layTitleBar.setGravity(Gravity.CENTER_VERTICAL);
		layTitleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layTitleBar.setBackgroundResource(android.R.drawable.title_bar);
		
		TextView tvTitle = new TextView(getContext());
		tvTitle.setText(onCancelMsgId);
		tvTitle.setId(R.id.tvTitle);
		tvTitle.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F));
		tvTitle.setTextAppearance(getContext(), android.R.style.TextAppearance_Large);
		// COMPLEX_UNIT_PX returns the value unchanged, so the padding is 3 pixels on every
		// density.
		int pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 3, getContext().getResources().getDisplayMetrics());
		tvTitle.setPadding(pad, pad, pad, pad);
		layTitleBar.addView(tvTitle);

		// A LinearLayout root gets the bar as its first child. Any other view is detached from its
		// current parent, since a view with a parent cannot be added again, and is wrapped in a
		// new vertical layout under the bar.
		if (view instanceof LinearLayout)
			((LinearLayout)view).addView(layTitleBar, 0);
		else
		{
			ViewGroup layParent = (ViewGroup)view.getParent();
			if (layParent != null)
				layParent.removeView(view);
			
			LinearLayout layView = new LinearLayout(getContext());
			layView.setOrientation(LinearLayout.VERTICAL);
			layView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			layView.addView(layTitleBar);
			layView.addView(view);
			view = layView;
		}

		setContentView(view);

		// The content is now set, so setTitle finds tvTitle and writes the text there.
		setTitle(onCancelMsgId);

		if (withOK)
			addHeaderButton(R.drawable.ic_dialog_ok, new View.OnClickListener() {
				@Override public void onClick(View v) { onOK(); }
			});
	}
	
	public void addHeaderButton(int buttonImage, View.OnClickListener listener)
	{
		LinearLayout layTitleBar = (LinearLayout)findViewById(R.id.layTitleBar);	if (layTitleBar == null) return;
		TextView tvTitle = (TextView)layTitleBar.findViewById(R.id.tvTitle);		if (tvTitle == null) return;

		ImageButton btn = new ImageButton(getContext());
		btn.setImageResource(buttonImage);
		btn.setBackgroundResource(R.drawable.btn_bkgnd);
		btn.setOnClickListener(listener);
		btn.setPadding(5, 0, 5, 0);
		// The button and then its separator are both inserted just after the title, so the
		// separator lands between them. Trace: [title] becomes [title, sep, B1]; adding B2 gives
		// [title, sep, B2, sep, B1], so the newest button sits nearest the title.
		layTitleBar.addView(btn, layTitleBar.indexOfChild(tvTitle)+1,
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
		
		View view = new View(getContext());
		view.setBackgroundResource(R.drawable.separator_bw);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(3, LinearLayout.LayoutParams.FILL_PARENT);
		lp.leftMargin = lp.rightMargin = 3;
		layTitleBar.addView(view, layTitleBar.indexOfChild(tvTitle)+1, lp);
	}

	/**
	 * Returning false from onOK keeps the dialog open.
	 */
	public interface OKListener {
		public boolean onOK();
	}
}
