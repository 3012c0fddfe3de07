package app.pdfview;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view with pinch zoom (1 to 5 times) around the fingers. While zoomed in one finger pans;
 * at scale 1 the touches go to swipeListener, which turns pages on a flick. In continuous mode the
 * row fills the list and the list does not scroll under the finger, so pages move by swipe only.
 */
public final class ZoomableImageView extends ImageView {
    public float scale = 1f, offsetX, offsetY;
    public boolean continuous;
    public SwipeTouchListener swipeListener;
    public String renderKey;
    public float lastX, lastY;
    public final ScaleGestureDetector detector;

    public ZoomableImageView(Context context) {
        super(context);
        detector = new ScaleGestureDetector(context, new ZoomGestureListener(this, 1));
    }

    /**
     * Keeps the point under (focusX, focusY) in place. Example: from scale 1, factor 2 at x 100
     * moves offsetX to -100.
     */
    public final void zoomAround(float factor, float focusX, float focusY) {
        float next = Math.max(1f, Math.min(5f, scale * factor));
        offsetX = focusX - (focusX - offsetX) * next / scale;
        offsetY = focusY - (focusY - offsetY) * next / scale;
        scale = next;
        panBy(0f, 0f);
    }

    /** Moves the image, never leaving an edge inside the view. */
    public final void panBy(float dx, float dy) {
        offsetX = Math.min(0f, Math.max(getWidth() * (1f - scale), offsetX + dx));
        offsetY = Math.min(0f, Math.max(getHeight() * (1f - scale), offsetY + dy));
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        int action = event.getActionMasked();
        // A pinch, a pan or a continuous row keeps the gesture from the scrolling list.
        if ((scale > 1f || continuous || event.getPointerCount() > 1) && getParent() != null)
            getParent().requestDisallowInterceptTouchEvent(true);
        if (action == MotionEvent.ACTION_MOVE && scale > 1f && !detector.isInProgress()
                && event.getPointerCount() == 1)
            panBy(event.getX() - lastX, event.getY() - lastY);
        // The finger that stays down: index 1 when the first one is lifted.
        int index = action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
        lastX = event.getX(index);
        lastY = event.getY(index);
        if (scale <= 1f && swipeListener != null) swipeListener.onTouch(this, event);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(scale, scale);
        super.onDraw(canvas);
        canvas.restore();
    }
}
