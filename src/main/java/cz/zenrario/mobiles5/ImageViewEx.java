/*
 * A frame that shows one image with optional pinch-zoom and pan, with a centered progress spinner
 * and a bottom message text over it. A child view with a matrix scale type draws the image.
 * imageChanged rebuilds the shared matrix whenever the image or the child's frame changes, fitting
 * the image and setting the two scales a single tap toggles between. Touch handlers edit the same
 * matrix through zoom and pan, and cutting then keeps the image inside the view. For a URL, a
 * cached drawable is shown directly; otherwise loading starts at once or waits for a tap, and
 * cancelLoading stops it.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashMap;

public class ImageViewEx extends FrameLayout implements View.OnTouchListener{

	/**
	 * NONE ignores gestures. ZOOM enables tap-zoom, pinch and pan. URL makes a single tap start
	 * loading the image from url.
	 */
	public static final int
        TOUCHMODE_NONE	= 0,
        TOUCHMODE_ZOOM	= 1,  //Zoom Mode
        TOUCHMODE_URL	= 2
    ;
	/**
	 * Upper bound on the matrix scale in both zoom methods.
	 */
	private static final float MAX_SCALE = 4f;

	private GestureDetector gestureDetector;

	public int curTouchMode = TOUCHMODE_NONE;

	/**
	 * For an image larger than the view, minTapScale is the fit scale; for a smaller one,
	 * maxTapScale is. The other stays 1.
	 */
	private float
        mPrevDistance,
        minTapScale = 1,
        maxTapScale = 1
    ;

	private int
        viewWidth,
        viewHeight,
        imgWidth,
        imgHeight,
        mPrevMoveX,
        mPrevMoveY
    ;

	/**
	 * The single transform shared by layout, zoom, pan and cutting; each change is pushed to ivImg
	 * with setImageMatrix.
	 */
	private Matrix matrix = new Matrix();
	/**
	 * Scratch buffer reused by getValue, so reading a matrix value allocates nothing.
	 */
	private final float[] matrixValues = new float[9];
	private boolean isScaling;
	private ProgressBar progBar;
	private TextView tvMsg;
	private SizeImageView ivImg = null;
	private String url;

	/**
	 * Resource drawables cached by id for the lifetime of this view.
	 */
	HashMap<Integer, Drawable> cacheResId = new HashMap<Integer, Drawable>();
	int cachedSize = 0;
	/**
	 * Drawables keyed by URL; setImageURL shows a hit without loading it again.
	 */
	HashMap<String, Drawable> cacheUrl = new HashMap<String, Drawable>();
	/**
	 * Guards urlLoadTask between loadUrl and cancelLoading.
	 */
	private Object urlLoadMonitor = new Object();
	private UrlLoadingTask urlLoadTask = null;

	public ImageViewEx(Context context) {
		super(context);
		init();
	}

	public ImageViewEx(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public ImageViewEx(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Builds the children in stacking order: image, centered progress bar, then full-size message
	 * text on top. Each constructor calls it.
	 */
	public void init() {
        this.setBackgroundColor(Color.WHITE);

		gestureDetector = new GestureDetector(this.getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed (MotionEvent e)
			{
				switch (curTouchMode) {
				case TOUCHMODE_ZOOM:
					float scale = getScale();
					// In zoom mode a tap toggles the scale. If it is more than 0.1 away from
					// minTapScale it returns there, otherwise it goes to maxTapScale. A 2000x1000
					// image in a 1000x1000 view has minTapScale 0.5 and maxTapScale 1, so taps
					// alternate between 0.5 and 1.
					if ((scale < minTapScale - 0.1f) || (scale > minTapScale + 0.1f)) {
						zoom(minTapScale / scale, viewWidth/2, viewHeight/2);
					} else {
						zoom(maxTapScale / scale, viewWidth/2, viewHeight/2);
					}
					cutting();
					return true;
				case TOUCHMODE_URL:
					loadUrl();
					return true;
				default:
					return super.onSingleTapConfirmed(e);
				}
			}
		});

		// Clears existing children so a repeated init does not stack a second set of views.
		removeAllViews();

		ivImg = new SizeImageView(getContext());
		ivImg.setScaleType(ImageView.ScaleType.MATRIX);
		ivImg.setOnTouchListener(this);
		// The fit depends on the view size, so any change of the image view's frame refits the
		// image.
		ivImg.setOnFrameChangeListener(new SizeImageView.OnFrameChangedListener() {
			@Override
			public void onFrameChanged(int left, int top, int right, int bottom) {
				imageChanged();
			}
		});
		addView(ivImg, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		LayoutParams llp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		llp.gravity = Gravity.CENTER;
		progBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
		addView(progBar, llp);

		tvMsg = new TextView(getContext());
		tvMsg.setId(R.id.tvMsg);
		tvMsg.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
		tvMsg.setGravity(Gravity.BOTTOM | Gravity.CENTER);
		tvMsg.setSingleLine(false);
		tvMsg.setTextColor(CoApp.colorMark);
		tvMsg.setTypeface(null, Typeface.ITALIC);
		int pad = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
		tvMsg.setPadding(pad, pad, pad, pad);
		addView(tvMsg, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		// Also hides the spinner and the message that were just added.
		setTouchMode(TOUCHMODE_NONE);
	}

	/**
	 * Resets the matrix and fits the drawable: scale is the smaller of the view-to-image ratios on
	 * the two axes, and the image is centered. A 200x100 image in a 400x400 view gets maxTapScale
	 * 2. Outside zoom mode, scale 1 is used with offsets 100 and 150.
	 */
	public void imageChanged()
    {
		if (ivImg == null)
        	return;

	    Drawable img = ivImg.getDrawable();
	    if (img == null)
        	return;

		viewWidth = ivImg.getWidth();
		viewHeight = ivImg.getHeight();
		imgWidth = img.getIntrinsicWidth();
		imgHeight = img.getIntrinsicHeight();

		float scale = 1;
		maxTapScale = minTapScale = scale;
		matrix.reset();

		// An image with no intrinsic size, or exactly the view's size, keeps the identity matrix.
		if (imgWidth > 0 && imgHeight > 0 && (imgWidth != viewWidth || imgHeight != viewHeight)) {
			scale = Math.min((float)viewWidth / imgWidth, (float)viewHeight / imgHeight);

			if (imgWidth <= viewWidth && imgHeight <= viewHeight)
                maxTapScale = scale;
			else
                minTapScale = scale;

            // Outside zoom mode a small image is never enlarged, and a large one is still shrunk
            // to fit.
            if (curTouchMode != TOUCHMODE_ZOOM)
                scale = minTapScale;

			// center the scaled image
			float mx = (int)(0.5f + 0.5f * (viewWidth - scale * imgWidth));
			float my = (int)(0.5f + 0.5f * (viewHeight - scale * imgHeight));
			matrix.setScale(scale, scale);
			matrix.postTranslate(mx, my);
		}

        ivImg.setImageMatrix(matrix);
	}

	/**
	 * Every mode change also hides the spinner and any error message.
	 */
	private void setTouchMode(int mode) {
		if (progBar.getVisibility() == View.VISIBLE)
        	progBar.setVisibility(View.GONE);
		if (tvMsg.getVisibility() == View.VISIBLE)
        	tvMsg.setVisibility(View.GONE);
		curTouchMode = mode;
	}

	public void setImageBitmap(Bitmap b, boolean enableZoom) {
		if (ivImg == null)
        	return;
        cancelLoading();
		// Zoom is enabled only when there is an image to zoom.
		setTouchMode(enableZoom && b != null ? TOUCHMODE_ZOOM : TOUCHMODE_NONE);

		ivImg.setImageBitmap(b);
		imageChanged();
	}

	public void setImageDrawable(Drawable d, boolean enableZoom) {
		if (ivImg == null) return;
        cancelLoading();
		setTouchMode(enableZoom && d != null ? TOUCHMODE_ZOOM : TOUCHMODE_NONE);

        ivImg.setImageDrawable(d);
		imageChanged();
	}

	public void setImageResource(int resId, boolean enableZoom) {
		if (ivImg == null) return;

		// Drawables are loaded once per resource id and reused from the cache afterwards.
		Drawable img = cacheResId.get(resId);
		if(img==null){
			img = getResources().getDrawable(resId);
			cacheResId.put(resId, img);
		}
		setImageDrawable(img, enableZoom);
	}

	public void setImageURL(String url_, boolean rewriteCache) {
        cancelLoading();

        url = "";
		if (!TextUtils.isEmpty(url_) && !URLUtil.isValidUrl(url_)) {
			// URLUtil.isValidUrl() is case-sensitive - try adding a scheme prefix
			if (url_.toLowerCase().startsWith("www"))
                url_ = "http://" + url_;
            else if (url_.toLowerCase().startsWith("ftp"))
                url_ = "ftp://" + url_;

			if (!URLUtil.isValidUrl(url_)) {
				setImageResource(R.drawable.ic_noimg, false);
				return;
			}
		}

		url = url_;

        // Empty shows the no-image icon; a cached URL shows at once with zoom; rewriteCache loads
        // now; otherwise a refresh icon waits for a tap.
        if (TextUtils.isEmpty(url))
        	setImageResource(R.drawable.ic_noimg, false);
        else if (cacheUrl.containsKey(url)) {
        	setImageDrawable(cacheUrl.get(url), true);
        } else if (rewriteCache) {
        	loadUrl();
        } else {
        	setImageResource(R.drawable.ic_refresh, false);
        	// Set after setImageResource, because that call resets the mode to NONE.
        	curTouchMode = TOUCHMODE_URL;
        }
	}

	/**
	 * Empty messages are ignored; the message is hidden again on the next image or mode change.
	 */
	public void setErrMessage(String errMsg) {
		if (!TextUtils.isEmpty(errMsg)) {
			tvMsg.setText(errMsg);
			tvMsg.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Clearing the image also cancels any load and leaves NONE mode, so a second tap does not
     * start another load.
     */
    private void loadUrl() {
        cancelLoading();

        // remove previous image
        setImageBitmap(null, false);

        // Shown after setImageBitmap, because that call hides the spinner.
        progBar.setVisibility(View.VISIBLE);
		synchronized (urlLoadMonitor) {
	        urlLoadTask = new UrlLoadingTask(this, url);
	        urlLoadTask.execute();
		}
    }

    public void cancelLoading() {
		synchronized (urlLoadMonitor) {
			if (urlLoadTask != null) {
	        	// Cancelled with interruption allowed, and the reference is dropped so a new task
	        	// can replace it.
	        	urlLoadTask.cancel(true);
	        	urlLoadTask = null;
	        }
		}
        if (progBar.getVisibility() == View.VISIBLE)
        	progBar.setVisibility(View.GONE);
	}

	protected float getValue(Matrix matrix, int valueIndex) {
		matrix.getValues(matrixValues);
		return matrixValues[valueIndex];
	}

	protected float getScale() {
		return getValue(matrix, Matrix.MSCALE_X);
	}

	public float getTranslateX() {
		return getValue(matrix, Matrix.MTRANS_X);
	}

	protected float getTranslateY() {
		return getValue(matrix, Matrix.MTRANS_Y);
	}

	/**
	 * Diagonal of the view, used to normalize pinch movement.
	 */
	private float dispDistance() {
		return (float) Math.sqrt((viewWidth*viewWidth) + (viewHeight*viewHeight));
	}

	private float distance(float x0, float x1, float y0, float y1) {
		float x = x0 - x1;
		float y = y0 - y1;
		return (float) Math.sqrt((x*x) + (y*y));
	}

    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	// Events the gesture detector reports as handled stop here, so confirmed taps are not also
    	// treated as pan or pinch.
    	if (gestureDetector.onTouchEvent(event))
    		return true;

    	int pointCount = event.getPointerCount();

        switch (event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        case MotionEvent.ACTION_POINTER_DOWN:
	        case MotionEvent.ACTION_POINTER_2_DOWN:
                // A second finger starts a pinch, and the finger distance becomes its baseline.
                if (pointCount >= 2){
                	mPrevDistance = distance(event.getX(0), event.getX(1), event.getY(0), event.getY(1));
                	isScaling = true;
	            } else {
	            	mPrevMoveX = (int) event.getX();
	            	mPrevMoveY = (int) event.getY();
	            }
	        	break;

	        // Only a move falls through to the zoom and pan code below; every other handled action
	        // returns early.
	        case MotionEvent.ACTION_MOVE:
	        	break;

	        case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_2_UP:
	        case MotionEvent.ACTION_UP:
                // When lifting a finger leaves one down, panning resumes from the remaining
                // finger's position so the image does not jump.
                if (event.getPointerCount() <= 2) {
                	isScaling = false;
                	if (event.getPointerCount() == 2) {
                		int keep = event.getActionIndex() == 0 ? 1 : 0;
                		mPrevMoveX = (int) event.getX(keep);
                		mPrevMoveY = (int) event.getY(keep);
                	}
                }
	        	return true;

	        default:
	        	return super.onTouchEvent(event);
	      }

        if (curTouchMode == TOUCHMODE_ZOOM) {
        	if (pointCount >= 2 && isScaling) {
            	float distance = distance(event.getX(0),  event.getX(1), event.getY(0), event.getY(1));

            	// The change in finger distance relative to the view diagonal is squared around 1.
            	// With a diagonal of 1000 and fingers 50 apart further, value is 0.05 and the
            	// factor is 1.1025.
            	float value = (distance - mPrevDistance) / dispDistance();
            	mPrevDistance = distance;

            	float scale = (value + 1) * (value + 1);
            	zoom(scale, viewWidth/2, viewHeight/2);
                cutting();

            } else if (!isScaling){
            	// pan
            	int x = mPrevMoveX  - (int) event.getX();
            	int y = mPrevMoveY - (int)event.getY();
            	mPrevMoveX = (int)event.getX();
            	mPrevMoveY = (int)event.getY();
            	matrix.postTranslate(-x, -y);
            	cutting();
            }
        }

        return true; // indicate event was handled
    }

    /**
     * Steps the scale by 0.1 within minTapScale and MAX_SCALE, then turns the target into a factor
     * for the other zoom. At scale 1.0, plus gives 1.1, which is a factor of 1.1.
     */
    public void zoom(boolean plus) {
        float curScale = getScale();
		if (plus) {
			if (curScale >= MAX_SCALE)
                return;
			curScale = Math.min(curScale + 0.1f, MAX_SCALE);
		} else {
			if (curScale < minTapScale)
                return;
			curScale = Math.max(curScale - 0.1f, minTapScale);
		}
		zoom(curScale / getScale(), viewWidth/2, viewHeight/2);
        cutting();
    }

    public void zoom(float nowScale, int xPos, int yPos) {
		// nowScale is a factor on the current scale. A factor that would drop below minTapScale,
		// or enlarge past MAX_SCALE, is ignored rather than clamped.
		if (getScale() * nowScale < minTapScale)
			return;
		if (nowScale >= 1 && getScale() * nowScale > MAX_SCALE)
			return;

		// Scales about the origin, then shifts back by half the size growth to keep the view
		// center fixed. It then shifts by the offset of (xPos, yPos) from the center times the
		// factor, which is zero when the center is passed.
		matrix.postScale(nowScale, nowScale);
		matrix.postTranslate(-1*(viewWidth*nowScale -viewWidth)/2, -1*(viewHeight*nowScale -viewHeight)/2);
		matrix.postTranslate(-1*(xPos -viewWidth/2) *nowScale, 0);
		matrix.postTranslate(0, -1*(yPos -viewHeight/2) *nowScale);

		ivImg.setImageMatrix(matrix);
	}

    // keeps the image inside the view bounds, centered when smaller than the view
	public void cutting() {
    	// Scaled image size; with translation t, the image spans t to t + bmpWidth.
    	int bmpWidth = (int) (imgWidth*getScale());
    	int bmpHeight = (int) (imgHeight*getScale());

        // Translation is clamped to the range viewWidth - bmpWidth to 0, so no gap shows at an
        // edge. For a narrower image it ends at 0 and is then shifted by half the gap. With view
        // 400 and image 200 it ends at 100, which is centered.
        if (getTranslateX() < -(bmpWidth-viewWidth))
        	matrix.postTranslate(-(getTranslateX()+bmpWidth-viewWidth), 0);
        if(getTranslateX() > 0)
        	matrix.postTranslate(-getTranslateX(),0);

        if (getTranslateY() < -(bmpHeight-viewHeight))
        	matrix.postTranslate(0, -(getTranslateY()+bmpHeight-viewHeight));
        if(getTranslateY() > 0)
        	matrix.postTranslate(0,-getTranslateY());

        if (bmpWidth < viewWidth) {
            matrix.postTranslate((viewWidth - bmpWidth) / 2, 0);
        }
        if (bmpHeight < viewHeight) {
            matrix.postTranslate(0, (viewHeight - bmpHeight) / 2);
        }

        ivImg.setImageMatrix(matrix);
    }
}
