package app.pdfview;

import kr.co.dorlavo.munseo.R;

public final class WebViewTimeoutTask implements Runnable {
    public final int kind;
    public final PrintJob viewer;

    public WebViewTimeoutTask(PrintJob viewer, int kind) {
        this.kind = kind;
        this.viewer = viewer;
    }

    @Override
    public void run() {
        // Kind 0 polls readiness again. Any other kind is a timeout, which fails the job unless it
        // already finished or started printing.
        switch (kind) {
            case 0:
                viewer.pollReadiness();
                break;
            default:
                if (!viewer.finished && !viewer.printing) {
                    viewer.fail(DocumentUtils.getLocalizedString(viewer.activity, R.string.render_timeout, new Object[0]));
                }
        }
    }
}
