/*
 * Turns the docx web viewer back one page when mode is 0 and forward one page otherwise, by
 * calling the page's turnDocumentPage. It then schedules ViewerActionTask action 2 after 100 ms.
 */
package app.pdfview;

import kr.co.dorlavo.munseo.MainActivity;

public final class DocxPageTurner implements Runnable {
    public final int mode;
    public final DocxWebView view;

    public DocxPageTurner(DocxWebView view, int mode) {
        this.mode = mode;
        this.view = view;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                // The optional call does nothing if the page has not defined turnDocumentPage.
                this.view.evaluateJavascript("window.turnDocumentPage?.(-1)", null);
                break;
            default:
                this.view.evaluateJavascript("window.turnDocumentPage?.(1)", null);
        }
        // As after MainActivity.turnPage, the page label is read again 100 ms later.
        this.view.postDelayed(new ViewerActionTask((MainActivity) this.view.getContext(), 2), 100);
    }
}
