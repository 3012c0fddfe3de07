/*
 * Runs one of several small UI actions chosen by an integer kind, casting the stored target to the
 * type that action expects. The caller must pair kind and target correctly, because a mismatched
 * target fails with ClassCastException only when run is called. The back-press case swallows two
 * specific exceptions that a back press can raise after state is saved, and lets every other
 * exception propagate.
 */
package app.pdfview;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.Objects;

// kind에 따라 대상 객체에 맞는 작업을 실행한다.
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                ((ZoomController) target).setVisibility(View.GONE);
                break;

            case 2:
                androidx.activity.ComponentActivity base = (androidx.activity.ComponentActivity) target;
                try {
                    base.onBackPressed();
                } catch (IllegalStateException e) {
                    // Only this exact state-loss message is ignored. Any other message, including
                    // a null one, fails Objects.equals and is rethrown.
                    if (!Objects.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                } catch (NullPointerException e) {
                    if (!Objects.equals(e.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        throw e;
                    }
                }
                break;

            case 3:
                View view = (View) target;
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(view, 0);
                break;

            // Any other kind, including 1, treats target as a ThreadLocal and clears the calling
            // thread's value.
            default:
                ((ThreadLocal) target).remove();
        }
    }
}
