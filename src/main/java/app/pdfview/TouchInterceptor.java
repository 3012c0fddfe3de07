package app.pdfview;

import android.view.MotionEvent;
import android.view.View;

import kr.co.dorlavo.munseo.MainActivity;

public final class TouchInterceptor implements View.OnTouchListener {
    public final MainActivity activity;
    public final SwipeTouchListener delegate;

    public TouchInterceptor(MainActivity activity, SwipeTouchListener delegate) {
        this.activity = activity;
        this.delegate = delegate;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // The delegate always sees the event first. In immersive mode, the event is
        // reported as consumed even if the delegate ignored it.
        return delegate.onTouch(view, event) || activity.immersiveMode;
    }
}
