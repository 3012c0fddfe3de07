/*
 * A Runnable whose kind is fixed by the constructor used, and which runs one of three deferred
 * jobs. The shared fields target, count, first and second hold something different for each kind
 * and are cast back in run. Kind 0 is one round of polling a DocxWebView for its render-ready
 * flag. Kind 1 reports a failed document open. Any other kind refreshes the page list and scrolls
 * it to a position.
 */
package app.pdfview;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.ListView;

import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final KeyEvent.Callback target;
    public final int count;
    public final Object first;
    public final Object second;

    public DelayedTask(MainActivity target, AlertDialog first, int count, Throwable second) {
        this.kind = 1;
        this.target = target;
        this.first = first;
        this.count = count;
        this.second = second;
    }

    public DelayedTask(int count, DocxWebView target, PrintTask first, PrintTask second) {
        this.kind = 0;
        this.target = target;
        this.count = count;
        this.first = first;
        this.second = second;
    }

    public DelayedTask(MainActivity target, ListView first, PdfPageAdapter second, int count) {
        this.kind = 2;
        this.target = target;
        this.first = first;
        this.second = second;
        this.count = count;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                // count is the number of polls left, including this one. With count 1, retries is
                // 0, so onFailure runs without another poll. RenderReadyCallback passes the
                // decremented value to the next DelayedTask, so the count drops by one every 500
                // ms round.
                int retries = this.count - 1;
                var onSuccess = (PrintTask) this.first;
                var onFailure = (PrintTask) this.second;
                var webView = (DocxWebView) this.target;
                // Once the view is destroyed, neither callback runs and polling stops.
                if (!webView.destroyed) {
                    if (retries <= 0) onFailure.run();
                    else webView.evaluateJavascript(
                        "document.documentElement.dataset.renderReady || ''",
                        new RenderReadyCallback(retries, webView, onSuccess, onFailure)
                    );
                }
                break;
            case 1:
                var activity = (MainActivity) this.target;
                // count holds the open generation here. Comparing it with activity.openGeneration
                // drops the error if a different open has been recorded since this task was
                // created.
                int generation = this.count;
                var dialog = (AlertDialog) this.first;
                var throwable = (Throwable) this.second;

                // The dialog is dismissed even if the activity is destroyed or the generation has
                // changed; only the UI changes below are gated.
                dialog.dismiss();
                // openDocument has already closed the previous document, so its viewer (a list
                // whose renderer is closed) gives way to the empty state.
                if (!activity.destroyed && generation == activity.openGeneration)
                    activity.showEmptyState();
                if (!activity.destroyed && generation == activity.openGeneration)
                    activity.showError(DocumentUtils.getLocalizedString(activity,
                        R.string.open_error), throwable);
                break;
            default:
                var list = ((MainActivity) this.target).pageList;
                int position = this.count;
                var view = (ListView) this.first;
                var adapter = (PdfPageAdapter) this.second;

                // The task acts only while the activity still shows this exact ListView instance.
                // The adapter is refreshed before setSelection, so the position is applied to
                // current data.
                if (list == view) {
                    adapter.notifyDataSetChanged();
                    view.setSelection(position);
                }
        }
    }
}
