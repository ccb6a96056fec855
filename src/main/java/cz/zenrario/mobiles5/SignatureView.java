/*
 * Captures a hand-drawn signature on a white view and exports it as an image. Finished strokes are
 * painted onto an offscreen bitmap through a canvas bound to it. The stroke in progress lives in a
 * Path that onDraw paints on top until the finger lifts. The bitmap is created or rescaled in
 * onSizeChanged. getBitmap renders the whole view, getBytes scales that render to the fixed export
 * size from CoApp and compresses it, and setBitmap loads a stored image back onto the bitmap.
 */
package cz.zenrario.mobiles5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

public class SignatureView extends View {

    /**
     * Minimum movement in pixels, on either axis, before a new curve segment is added to the
     * stroke.
     */
    private final static float touchTolerance = 4;
    private final static float lineWidth = 6;

    private Bitmap bmpSignature;
    private Canvas canvas;
    private Path path;
    private float prevX;
    private float prevY;
    private Paint mPaint;
    private Paint mBmpPaint;
    /**
     * True until a stroke or tap is committed to the bitmap; clear sets it back.
     */
    private boolean isEmpty;

    public boolean IsEmpty() {
        return isEmpty;
    }

    public SignatureView(Context context){
        super(context);
        init();
    }

    public SignatureView(Context context, AttributeSet attr){
        super(context, attr);
        init();
    }

    private void init(){
        path = new Path();
        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.argb(255, 0, 0, 0));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(lineWidth);
        mBmpPaint = new Paint(Paint.DITHER_FLAG);
        isEmpty = true;
    }

    @Override
    protected void onSizeChanged(int w,int h,int oldW,int oldH){
        super.onSizeChanged(w, h, oldW, oldH);
        // A zero height falls back to the parent's height, because Bitmap.createBitmap rejects a
        // zero dimension.
        if (h <= 0) h = ((View)getParent()).getHeight();
        // An existing signature is rescaled rather than recreated, so strokes survive a resize.
        if (bmpSignature == null) {
            bmpSignature = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        } else {
            bmpSignature = Bitmap.createScaledBitmap(bmpSignature, w, h, true);
        }
        // The canvas must be rebound whenever the bitmap object is replaced, or later strokes
        // would go to the old bitmap.
        canvas = new Canvas(bmpSignature);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int desiredWidth = getMeasuredWidth();
        // Height follows the export aspect ratio, and the float cast avoids integer division; e.g.
        // with an export size of 300 by 100, a measured width of 600 gives 600 × 100 / 300 = 200.
        int desiredHeight = (int)((float)desiredWidth * ((float)CoApp.exDataDocPodpisHeight / CoApp.exDataDocPodpisWidth));
        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // White background first, then committed strokes, then the live stroke, so the live stroke
        // appears on top.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bmpSignature, 0, 0, mBmpPaint);
        canvas.drawPath(path, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                path.reset();
                path.moveTo(x, y);
                prevX = x;
                prevY = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // E.g. from (10,10) to (13,15), dy is 5, so a segment is added; a move of (2,3) is
                // skipped and prev stays put, so small moves add up until one axis reaches 4.
                float dx = Math.abs(x - prevX);
                float dy = Math.abs(y - prevY);
                if (dx >= touchTolerance || dy >= touchTolerance) {
                    // The previous point is the control point and the curve ends halfway to the
                    // current point, which smooths the line; the last gap to the real point is
                    // closed by lineTo on ACTION_UP.
                    path.quadTo(prevX, prevY, (x + prevX) / 2, (y + prevY) / 2);
                    prevX = x;
                    prevY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Path.isEmpty is true when only moveTo was recorded, i.e. a tap or a drag under
                // the tolerance, which is then drawn as a single dot.
                if (path.isEmpty()) {
                    if (canvas != null) {
                        canvas.drawPoint(prevX, prevY, mPaint);
                    }
                } else {
                    path.lineTo(prevX, prevY);
                    if (canvas != null) {
                        canvas.drawPath(path, mPaint);
                    }
                }
                // The path is reset after committing so onDraw does not paint the stroke a second
                // time.
                isEmpty = false;
                path.reset();
                break;
            default:
                // Other actions, such as a cancel, are not consumed and do not redraw; the pending
                // path is reset on the next ACTION_DOWN.
                return false;
        }
        invalidate();
        return true;
    }

    public void clear() {
        // Only the committed bitmap is wiped; the live path is not touched.
        if (canvas != null) canvas.drawColor(Color.WHITE);
        invalidate();
        isEmpty = true;
    }

    public Bitmap getBitmap() {
        // Needs a laid-out view, since a zero width or height makes Bitmap.createBitmap throw;
        // draw includes the white background and any live stroke.
        final Bitmap returnedBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(returnedBitmap);
        draw(c);
        return returnedBitmap;
    }

    public void setBitmap(byte[] buff){
        if (buff != null && buff.length > 0){
            Bitmap decoded = BitmapFactory.decodeByteArray(buff, 0, buff.length);
            // The canvas needs a mutable bitmap, and it must be rebound to the new bitmap.
            Bitmap mutable = decoded == null ? null : decoded.copy(Bitmap.Config.ARGB_8888, true);
            // Undecodable data keeps the current signature; a decoded image keeps its own size
            // until the next onSizeChanged rescales it.
            if (mutable != null) {
                bmpSignature = mutable;
                canvas = new Canvas(bmpSignature);
            }
        }
        invalidate();
    }

    public byte[] getBytesPng() {
        return getBytes(Bitmap.CompressFormat.PNG, 100);
    }

    public byte[] getBytes(Bitmap.CompressFormat format, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            Bitmap b = getBitmap();
            // Output always has the CoApp export size whatever the view size; any failure,
            // including rendering before layout, returns null.
            Bitmap bScaled = Bitmap.createScaledBitmap(b, CoApp.exDataDocPodpisWidth, CoApp.exDataDocPodpisHeight, true);
            bScaled.compress(format, quality, out);
            out.flush();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                out.close();
            } catch (Exception ignored) {}
        }
    }
}
