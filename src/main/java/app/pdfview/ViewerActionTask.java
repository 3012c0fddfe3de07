/*
 * Carries out one viewer command, chosen by an integer action code, against a shared MainActivity.
 * The commands cover stale-cache cleanup, the page bar, page turning, zoom, menus and dialogs,
 * export and printing. They also swap each document web view for a reflow list built from the
 * document's cells. The toggle and removal cases share one pattern: clear contentFrame, then add
 * either the web view or a new white, divider-less ListView over a PageListAdapter, and report the
 * switch in statusView. Case 10 is the only one that hands work to backgroundExecutor.
 */
package app.pdfview;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.Collections;

import app.document.DocumentModel;
import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

public final class ViewerActionTask implements Runnable {
    /**
     * Selects the case in run(); any code without its own case, including negative ones, falls
     * through to applyImmersiveLayout.
     */
    public final int action;
    public final MainActivity activity;

    public ViewerActionTask(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (this.action) {
            case 0: {
                // The cutoff is one day back: 24 × 60 × 60 × 1000 = 86,400,000 ms before now.
                long cutoff = System.currentTimeMillis() - 24L * 60L * 60L * 1000L; String[] dirs = {"opened_documents", "native-office"}; int removed = 0;
                // Only plain files directly inside each folder are checked. A missing folder gives
                // null from listFiles and is skipped, and a failed delete is logged but not
                // counted.
                for (String dir : dirs) { File[] files = new File(activity.getCacheDir(), dir).listFiles(); if (files != null) for (File file : files) if (file.isFile() && file.lastModified() < cutoff) { if (file.delete()) removed++; else Log.w("MunseoCache","Unable to remove a stale cached document"); } }
                Log.i("MunseoCache","Stale document cache entries removed: "+removed);
                return;
            }
            case 1: {
                // This only acts in immersive mode. A visible bar is hidden at once, with its
                // pending auto-hide callback removed first so it cannot fire later. A hidden bar
                // gets a fresh counter and is shown to hide itself again.
                if (activity.immersiveMode) { if (activity.pageBar.getVisibility()==View.VISIBLE) { activity.pageBar.removeCallbacks(activity.pageBar.hideRunnable); activity.pageBar.setVisibility(View.GONE); } else { activity.updatePageCounter(); activity.pageBar.showAndAutoHide(); } }
                return;
            }
            case 2: {
                activity.updatePageCounter();
                return;
            }
            case 3: {
                activity.turnPage(-1);
                return;
            }
            case 4: {
                activity.turnPage(1);
                return;
            }
            case 5: MainActivity.resetZoom(activity); return;
            case 6: {
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                return;
            }
            case 7: {
                activity.showMenuDialog();
                return;
            }
            case 8: {
                // The language dialog is refused while an export or an update is running.
                if (activity.busy||activity.updating) { Toast.makeText(activity,DocumentUtils.getLocalizedString(activity, R.string.export_busy_error),Toast.LENGTH_SHORT).show(); return; }
                // codes and labels are matched by position, so both arrays must keep the same
                // order.
                String[] codes = {"ko","en","ja","zh-Hans","es"};
                String[] labels = {"한국어","English","日本語","简体中文","Español"};
                // indexOf gives -1 when the stored language is not in codes, and the dialog then
                // opens with no item checked.
                int checked = java.util.Arrays.asList(codes).indexOf(DocumentUtils.getLanguage(activity));
                new AlertDialog.Builder(activity).setTitle(DocumentUtils.getLocalizedString(activity, R.string.menu_language)).setSingleChoiceItems(labels,checked,new ChoiceClickListener(activity,checked,codes)).setNegativeButton(DocumentUtils.getLocalizedString(activity, R.string.close),null).show();
                return;
            }
            case 9: {
                activity.zoomDocument(false);
                return;
            }
            case 10: {
                // A check on demand; skipped while an update runs and after the activity is
                // destroyed.
                if (!activity.updating && !activity.destroyed) { activity.backgroundExecutor.submit(new ViewerUpdateTask(activity, true, 0)); }
                return;
            }
            case 11: {
                activity.showAboutDialog();
                return;
            }
            case 12: {
                // The system document picker is asked for openable items of any MIME type; its
                // result comes back through openLauncher.
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT"); intent.addCategory("android.intent.category.OPENABLE"); intent.setType("*/*");
                activity.openLauncher.launch(intent);
                return;
            }
            case 13: {
                if (activity.hwpView != null && activity.document != null) {
                    // Only when both the web view and a document exist. The frame is cleared first
                    // so exactly one of the web view or the reflow list is shown. After case 21
                    // nulls hwpView, this toggle does nothing.
                    activity.hwpViewDisabled = !activity.hwpViewDisabled; activity.contentFrame.removeAllViews();
                    // Turning the web view back on drops rowAdapter, so only reflow mode holds an
                    // adapter; reflow uses ResponseResolver mode 4 over the document's cells.
                    if (!activity.hwpViewDisabled) { activity.rowAdapter = null; activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.webview_enabled)); activity.contentFrame.addView(activity.hwpView, MainActivity.fullSizeParams()); }
                    else { DocumentModel document = activity.document; activity.rowAdapter = new PageListAdapter(Collections.unmodifiableList(document.cells), new ResponseResolver(4, activity, document)); ListView list = new ListView(activity); list.setDividerHeight(0); list.setBackgroundColor(Color.WHITE); list.setAdapter(activity.rowAdapter); activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.reflow_enabled)); activity.contentFrame.addView(list, MainActivity.fullSizeParams()); }
                }
                return;
            }
            case 14: {
                if (activity.docxView != null && activity.document != null) {
                    // Same toggle as case 13 for the reader web view, with reflow adapter mode 0.
                    activity.docxViewDisabled = !activity.docxViewDisabled; activity.contentFrame.removeAllViews();
                    if (!activity.docxViewDisabled) { activity.rowAdapter = null; activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.reader_webview_enabled)); activity.contentFrame.addView(activity.docxView, MainActivity.fullSizeParams()); }
                    else { DocumentModel document = activity.document; activity.rowAdapter = new PageListAdapter(Collections.unmodifiableList(document.cells), new ResponseResolver(0, activity, document)); ListView list = new ListView(activity); list.setDividerHeight(0); list.setBackgroundColor(Color.WHITE); list.setAdapter(activity.rowAdapter); activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.reader_reflow_enabled)); activity.contentFrame.addView(list, MainActivity.fullSizeParams()); }
                }
                return;
            }
            case 15: {
                final DocxWebView webView = activity.docxView;
                // Printing needs the reader web view and a document and is skipped during an
                // export; these checks return without any message.
                if (webView == null || activity.document == null || activity.busy) return;
                // A modified document only gets an information dialog and is not printed.
                if (activity.document.modified) { new AlertDialog.Builder(activity).setTitle(DocumentUtils.getLocalizedString(activity, R.string.document_print)).setMessage(DocumentUtils.getLocalizedString(activity, R.string.document_print_unsaved)).setPositiveButton(DocumentUtils.getLocalizedString(activity, R.string.ok),null).show(); return; }
                // Both print tasks are built up front and handed to RenderReadyCallback. The
                // callback receives the page's renderReady flag, or an empty string when it is
                // unset.
                activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.preparing_print)); PrintTask systemPrint = new PrintTask(activity, webView, 0), htmlPrint = new PrintTask(activity, webView, 1);
                // A destroyed web view is not asked to evaluate script, and the preparing-print
                // status then stays as set above.
                if (webView.destroyed) return;
                webView.evaluateJavascript("document.documentElement.dataset.renderReady || ''", new RenderReadyCallback(40, webView, systemPrint, htmlPrint)); return;
            }
            case 16: {
                if (activity.slideView != null && activity.document != null) {
                    // Same toggle for the slide view, with reflow adapter mode 1.
                    activity.slideViewDisabled = !activity.slideViewDisabled; activity.contentFrame.removeAllViews();
                    if (!activity.slideViewDisabled) { activity.rowAdapter = null; activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.rich_text_enabled)); activity.contentFrame.addView(activity.slideView, MainActivity.fullSizeParams()); }
                    else { DocumentModel document = activity.document; activity.rowAdapter = new PageListAdapter(Collections.unmodifiableList(document.cells), new ResponseResolver(1, activity, document)); ListView list = new ListView(activity); list.setDividerHeight(0); list.setBackgroundColor(Color.WHITE); list.setAdapter(activity.rowAdapter); activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.rich_text_reflow_enabled)); activity.contentFrame.addView(list, MainActivity.fullSizeParams()); }
                }
                return;
            }
            case 17: {
                // Cases 17 to 19 pass export formats 0, 1 and 2 to exportDocument.
                activity.exportDocument(0);
                return;
            }
            case 18: {
                activity.exportDocument(1);
                return;
            }
            case 19: {
                activity.exportDocument(2);
                return;
            }
            case 20: {
                activity.zoomDocument(true);
                return;
            }
            case 21: {
                if (activity.hwpView != null) {
                    // The web view is detached from whatever ViewGroup holds it before destroy()
                    // is called on it.
                    android.view.ViewParent parent = activity.hwpView.getParent(); if (parent instanceof android.view.ViewGroup) ((android.view.ViewGroup) parent).removeView(activity.hwpView);
                    activity.hwpView.destroy(); activity.hwpView = null; activity.hwpViewDisabled = true;
                    // Without a document, the frame keeps whatever remains after the view's
                    // removal. With one, the frame is rebuilt as a reflow list using adapter mode
                    // 6.
                    if (activity.document != null) { activity.rowAdapter = new PageListAdapter(Collections.unmodifiableList(activity.document.cells), new ResponseResolver(6, activity, activity.document)); ListView list = new ListView(activity); list.setDividerHeight(0); list.setBackgroundColor(Color.WHITE); list.setAdapter(activity.rowAdapter); activity.contentFrame.removeAllViews(); activity.contentFrame.addView(list, MainActivity.fullSizeParams()); activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.webview_disabled)); }
                }
                return;
            }
            case 22: {
                if (activity.docxView != null) {
                    // Same removal for the reader web view, with reflow adapter mode 5 when a
                    // document exists.
                    android.view.ViewParent parent = activity.docxView.getParent(); if (parent instanceof android.view.ViewGroup) ((android.view.ViewGroup) parent).removeView(activity.docxView);
                    activity.docxView.destroy(); activity.docxView = null; activity.docxViewDisabled = true;
                    if (activity.document != null) { activity.rowAdapter = new PageListAdapter(Collections.unmodifiableList(activity.document.cells), new ResponseResolver(5, activity, activity.document)); ListView list = new ListView(activity); list.setDividerHeight(0); list.setBackgroundColor(Color.WHITE); list.setAdapter(activity.rowAdapter); activity.contentFrame.removeAllViews(); activity.contentFrame.addView(list, MainActivity.fullSizeParams()); activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.reader_webview_disabled)); }
                }
                return;
            }
            case 23: {
                // This case requires a document as well as the slide view. The view is detached
                // and dropped, and the reflow list uses adapter mode 7.
                if (activity.slideView != null && activity.document != null) {
                    android.view.ViewParent parent = activity.slideView.getParent(); if (parent instanceof android.view.ViewGroup) ((android.view.ViewGroup) parent).removeView(activity.slideView);
                    activity.slideView = null; activity.slideViewDisabled = true;
                    activity.rowAdapter = new PageListAdapter(Collections.unmodifiableList(activity.document.cells), new ResponseResolver(7, activity, activity.document));
                    ListView list = new ListView(activity); list.setDividerHeight(0); list.setBackgroundColor(Color.WHITE); list.setAdapter(activity.rowAdapter); activity.contentFrame.removeAllViews(); activity.contentFrame.addView(list, MainActivity.fullSizeParams()); activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.rich_text_disabled));
                }
                return;
            }
            case 24: {
                // Releases the busy flag that cases 8 and 15 check, so the language dialog and
                // printing are available again.
                activity.busy = false; activity.menuButton.setEnabled(true); activity.printJob = null; activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.export_cancel));
                return;
            }
            default: {
                activity.applyImmersiveLayout();
            }
        }
    }

}
