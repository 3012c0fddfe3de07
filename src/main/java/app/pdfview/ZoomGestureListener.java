package app.pdfview;

import android.view.ScaleGestureDetector;

public final class ZoomGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
    public final int mode;
    public final android.view.View target;

    public ZoomGestureListener(android.view.View target, int mode) { this.mode = mode; this.target = target; }

    @Override
    public final boolean onScale(android.view.ScaleGestureDetector detector) {
        // Mode 0 expects a TableView target and any other mode a ZoomableImageView; a mismatched target
        // throws ClassCastException on the first pinch. Returning true makes the detector measure
        // the next factor from this event.
        switch(this.mode){
            case 0: {
                float factor = detector.getScaleFactor();
                float focusX = detector.getFocusX(), focusY = detector.getFocusY();
                ((TableView) this.target).zoomAt(factor, focusX, focusY);
                return true;
            }
            default: {
                float factor = detector.getScaleFactor();
                float focusX = detector.getFocusX(), focusY = detector.getFocusY();
                ((ZoomableImageView) this.target).zoomAround(factor, focusX, focusY);
                return true;
            }
        }
    }

}
