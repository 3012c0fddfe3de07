/*
 * Converts one page of the navigator's document to HTML and posts it to the view's UI thread as a
 * BackgroundTask of kind 2, tagged with token. Any exception posts a ShowErrorTask with the same
 * token instead.
 */
package app.pdfview;

public final class SlideRenderTask implements Runnable {
    public final int page;
    public final int token;
    public final SlideNavigator view;

    public SlideRenderTask(SlideNavigator view, int page, int token) {
        this.page = page;
        this.token = token;
        this.view = view;
    }

    @Override
    public void run() {
        SlideNavigator view = this.view;
        int index = this.page;
        int token = this.token;

        try {
            String html = view.document.toHtml(index);
            view.post(new BackgroundTask(view, token, html, 2));
        }
        catch (Exception exception) {
            view.post(new ShowErrorTask(view, token));
        }
    }
}
