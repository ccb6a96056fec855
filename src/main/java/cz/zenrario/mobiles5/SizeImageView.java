/*
 * ImageView that reports its bounds every time the framework sets its frame, so callers can react
 * to layout.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

class SizeImageView extends ImageView {

    private OnFrameChangedListener onFrameChangeListener = null;

    public interface OnFrameChangedListener {
        void onFrameChanged(int left, int top, int right, int bottom);
    }

    public SizeImageView(Context context) {
        super(context);
    }

    public SizeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SizeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnFrameChangeListener(OnFrameChangedListener listener) {
        onFrameChangeListener = listener;
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        // The listener runs after super, so the view already has the new frame; it fires even when
        // the frame did not change, and super's result is returned as is.
        boolean changed = super.setFrame(left, top, right, bottom);
        if (onFrameChangeListener != null)
            onFrameChangeListener.onFrameChanged(left, top, right, bottom);
        return changed;
    }
}
