/*
 * A task posted for a print job: kind 0 polls the job's readiness, and any other kind fails the
 * job with a timeout message.
 */
package app.pdfview;

import kr.co.dorlavo.munseo.R;

public final class WebViewTimeoutTask implements Runnable {
    public final int kind;
    public final PrintJob job;

    public WebViewTimeoutTask(PrintJob job, int kind) {
        this.kind = kind;
        this.job = job;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                job.pollReadiness();
                break;
            default:
                // A timeout that fires after the job has finished or started printing does
                // nothing.
                if (!job.finished && !job.printing) {
                    job.fail(DocumentUtils.getLocalizedString(job.activity, R.string.render_timeout));
                }
        }
    }
}
