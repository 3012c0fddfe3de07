/*
 * Runs one of three jobs chosen by kind, sharing the activity's fields with the rest of the
 * viewer. Kind 0 never touches the UI itself: it posts a fresh instance of kind 1 carrying either
 * the fetched UpdateInfo or the caught exception as its result. Kind 1 may open a dialog whose
 * download button passes control to DownloadClickListener. Kind 2 calls applyLanguage, which
 * relabels the visible views and takes the status text from viewerStatus.
 */
package app.pdfview;

import android.app.AlertDialog;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import app.document.PptxDocument;
import app.document2.DocumentHelper;
import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;
import update.UpdateInfo;

/**
 * Kind 0 checks for an update on the background executor and hands what it found to kind 1 on the
 * UI thread. flag says the user asked for the check: only then are "up to date" and errors shown.
 * Kind 2 runs on the UI thread after a language choice (flag = the choice was saved) and shows
 * every text again in the new language, in place, so an open document stays open.
 */
public final class ViewerUpdateTask implements Runnable {
    public final MainActivity activity;
    public final boolean flag;
    public final int kind;
    /**
     * Read only by kind 1: an UpdateInfo, a Throwable, or any other value including null, which
     * counts as no update.
     */
    public final Object result;

    /**
     * Used for kinds 0 and 2, which carry no result.
     */
    public ViewerUpdateTask(MainActivity activity, boolean flag, int kind) {
        this(activity, flag, kind, null);
    }

    public ViewerUpdateTask(MainActivity activity, boolean flag, int kind, Object result) {
        this.activity = activity;
        this.flag = flag;
        this.kind = kind;
        this.result = result;
    }

    @Override
    public final void run() {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                Object found;
                // Any Exception becomes the result, so kind 1 still runs on the UI thread and
                // reports it; without this the failure would stay on the executor.
                try {
                    found = DocumentHelper.fetchUpdateInfo(activity);
                } catch (Exception e) {
                    found = e;
                }
                activity.runOnUiThread(new ViewerUpdateTask(activity, flag, 1, found));
                return;
            }
            case 1: {
                // The check may outlive the activity, so a late result is dropped.
                if (activity.destroyed) return;
                // Only a strictly newer version is offered: version 12 against installed 12 falls
                // through to the up-to-date branch.
                if (result instanceof UpdateInfo source && source.version > source.installedVersion) {
                    new AlertDialog.Builder(activity)
                            .setTitle(DocumentUtils.getLocalizedString(activity, R.string.update_available_title, source.versionName))
                            .setMessage(source.notes)
                            .setNegativeButton(DocumentUtils.getLocalizedString(activity, R.string.close), null)
                            .setPositiveButton(DocumentUtils.getLocalizedString(activity, R.string.update_download_button),
                                    new DownloadClickListener(activity, source)).show();
                } else if (result instanceof Throwable) {
                    // A check the user did not ask for fails silently apart from the log.
                    if (flag) activity.showError(DocumentUtils.getLocalizedString(activity, R.string.update_check_error), (Throwable) result);
                    else Log.w("MunseoUpdate", "Update check failed", (Throwable) result);
                } else if (flag) {
                    Toast.makeText(activity, DocumentUtils.getLocalizedString(activity, R.string.update_up_to_date), Toast.LENGTH_SHORT).show();
                }
                return;
            }
            // Every kind other than 0 and 1 lands here.
            default: {
                if (activity.destroyed) return;
                // A choice that was not saved leaves the language as it was.
                boolean applied = flag;
                if (applied) {
                    try {
                        applyLanguage(activity);
                    } catch (RuntimeException e) {
                        Log.w("MunseoUi", "Unable to apply the language", e);
                        applied = false;
                    }
                }
                if (!applied) Toast.makeText(activity, DocumentUtils.getLocalizedString(activity,
                        R.string.language_change_error), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * DocumentUtils.language already holds the new language. Menus and dialogs are built when
     * they open, so only what is on screen is set again: the toolbar, the page bar, and the empty
     * state or the open viewer.
     */
    public static void applyLanguage(MainActivity activity) {
        activity.updateOrientationButton();
        activity.menuButton.setContentDescription(DocumentUtils.getLocalizedString(activity, R.string.menu));
        // The page bar is replaced, not relabelled; its parent and layout params are read before
        // removal so the new bar can take the same frame.
        ZoomController old = activity.pageBar;
        ViewGroup frame = (ViewGroup) old.getParent();
        ViewGroup.LayoutParams params = old.getLayoutParams();
        // The old bar's pending auto-hide is cancelled so it does not run on the detached view.
        old.removeCallbacks(old.hideRunnable);
        frame.removeView(old);
        activity.pageBar = new ZoomController(activity, new ViewerActionTask(activity, 3),
                new ViewerActionTask(activity, 4), new ViewerActionTask(activity, 5),
                new ViewerActionTask(activity, 6), new ViewerActionTask(activity, 7));
        // addView appends, so the new bar becomes the frame's last child.
        frame.addView(activity.pageBar, params);
        // Visibility carries over: a hidden bar stays hidden, and a shown one is shown again and
        // left to auto-hide.
        if (old.getVisibility() == ZoomController.VISIBLE) activity.pageBar.showAndAutoHide();
        // No cached file means no document is open, so the empty state is rebuilt and the viewer
        // steps are skipped.
        if (activity.cachedFile == null) {
            activity.titleView.setText(DocumentUtils.getLocalizedString(activity, R.string.app_name));
            activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.initializing));
            activity.showEmptyState();
            return;
        }
        String status = viewerStatus(activity);
        if (status != null) activity.statusView.setText(status);
        activity.updatePageCounter();
        // Only children 0 and 2 are cast to Button and relabelled; child 1 is left untouched.
        if (activity.footer != null) {
            ((Button) activity.footer.getChildAt(0)).setText(DocumentUtils.getLocalizedString(activity, R.string.btn_prev));
            ((Button) activity.footer.getChildAt(2)).setText(DocumentUtils.getLocalizedString(activity, R.string.btn_next));
        }
        // Rebinding the adapters lets the visible rows pick up the new language.
        if (activity.pageAdapter != null) activity.pageAdapter.notifyDataSetChanged();
        if (activity.rowAdapter != null) activity.rowAdapter.notifyDataSetChanged();
        if (activity.hwpView != null) activity.hwpView.syncUiLanguage();
        if (activity.docxView != null) activity.docxView.applyUiLanguage();
        if (activity.slideView != null) {
            activity.slideView.prevButton.setText(DocumentUtils.getLocalizedString(activity, R.string.previous));
            activity.slideView.nextButton.setText(DocumentUtils.getLocalizedString(activity, R.string.next));
        }
        if (activity.sheetView != null) activity.sheetView.tableView.updateSelectionLabel();
    }

    /**
     * The status the open viewer shows once loaded, as the open and toggle tasks set it; null for
     * an image, whose status has no words.
     */
    public static String viewerStatus(MainActivity activity) {
        // Order decides the result: a page renderer wins first, formatted with its page count, so
        // 12 pages gives element_is_pages with 12.
        if (activity.pageAdapter != null) return DocumentUtils.getLocalizedString(activity, R.string.element_is_pages,
                activity.pageAdapter.renderer.getPageCount());
        // Without a renderer or a document, as for an image, there is no status.
        if (activity.document == null) return null;
        // Checked before any viewer, so an edited document shows edit_modified whichever view is
        // open.
        if (activity.document.modified) return DocumentUtils.getLocalizedString(activity, R.string.edit_modified);
        // Each open view picks one of two strings by its disabled flag.
        if (activity.hwpView != null) return DocumentUtils.getLocalizedString(activity,
                activity.hwpViewDisabled ? R.string.reflow_enabled : R.string.hwp_loading);
        if (activity.docxView != null) return DocumentUtils.getLocalizedString(activity,
                activity.docxViewDisabled ? R.string.reader_reflow_enabled : R.string.docx_loading);
        if (activity.slideView != null) return DocumentUtils.getLocalizedString(activity,
                activity.slideViewDisabled ? R.string.rich_text_reflow_enabled : R.string.pptx_loading);
        // With that view absent, a set disabled flag still chooses its own message.
        if (activity.hwpViewDisabled) return DocumentUtils.getLocalizedString(activity, R.string.webview_disabled);
        if (activity.docxViewDisabled) return DocumentUtils.getLocalizedString(activity, R.string.reader_webview_disabled);
        if (activity.slideViewDisabled) return DocumentUtils.getLocalizedString(activity, R.string.rich_text_disabled);
        if (activity.sheetView != null) return DocumentUtils.getLocalizedString(activity, R.string.image_loading);
        if (activity.document instanceof PptxDocument) return DocumentUtils.getLocalizedString(activity, R.string.pptx_text_mode);
        // The fallback counts document.cells: 40 entries give element_pages formatted with 40.
        return DocumentUtils.getLocalizedString(activity, R.string.element_pages, activity.document.cells.size());
    }
}
