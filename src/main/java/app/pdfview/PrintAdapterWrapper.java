/*
 * Wraps a WebView print adapter on behalf of a PrintJob and passes writes and onStart through
 * unchanged. Layout is cancelled when the signal is already cancelled. When the new attributes
 * equal both the previous request and the last delegated layout, layout is skipped and the
 * document is reported unchanged. When printing finishes, the delegate finishes first, and only
 * then does the job clean up its WebView and files and run its completion action.
 */
package app.pdfview;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

public final class PrintAdapterWrapper extends PrintDocumentAdapter {

    public final PrintJob owner;
    public final PrintDocumentAdapter delegate;
    /**
     * Attributes last handed to the delegate's layout; null until the first delegated layout.
     */
    public PrintAttributes lastAttributes;

    public PrintAdapterWrapper(PrintJob owner, PrintDocumentAdapter delegate) {
        this.owner = owner;
        this.delegate = delegate;
    }

    @Override
    public final void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle metadata) {
        PrintJob job = owner;
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        // Attributes unchanged since the last delegated layout: report it as unchanged.
        if (lastAttributes != null && lastAttributes.equals(newAttributes) && newAttributes.equals(oldAttributes)) {
            // This info carries only the print name, with no page count.
            PrintDocumentInfo info = new PrintDocumentInfo.Builder(job.printName)
                    .build();
            // false tells the framework the content did not change, so pages already written
            // remain valid.
            callback.onLayoutFinished(info, false);
            return;
        }
        delegate.onLayout(oldAttributes, newAttributes, cancellationSignal, callback, metadata);
        lastAttributes = newAttributes;
    }

    @Override
    public final void onWrite(PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        delegate.onWrite(pages, destination, cancellationSignal, callback);
    }

    @Override
    public final void onStart() {
        delegate.onStart();
    }

    @Override
    public final void onFinish() {
        PrintJob job = owner;
        delegate.onFinish();
        // The delegate finishes before cleanup destroys the WebView it prints from.
        job.cleanup();
        job.onDone.run();
    }
}
