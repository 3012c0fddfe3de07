/*
 * Posted when rendering a slide fails. It shows the localized rendering-error text in the
 * navigator's page label, but only while the navigator is open and its loadGeneration still equals
 * the stored generation.
 */
package app.pdfview;

import kr.co.dorlavo.munseo.R;

public final class ShowErrorTask implements Runnable {
    public final int generation;
    public final SlideNavigator view;

    public ShowErrorTask(SlideNavigator view, int generation) {
        this.view = view;
        this.generation = generation;
    }

    @Override
    public void run() {
        SlideNavigator view = this.view;
        if (!view.closed && view.loadGeneration == generation)
            view.pageLabel.setText(DocumentUtils.getLocalizedString(view.getContext(),
                R.string.error_document_rendering));
    }
}
