/*
 * Runs one of three jobs, chosen by which constructor built the task. Mode 0 writes a
 * DocumentModel to a content Uri as PDF, as plain text, or with the document's own writer, then
 * posts success or failure to the UI thread. Mode 1 installs a PdfPageAdapter and its cache file
 * in the activity as a page list with a previous/next footer, swipe and scroll wiring. Mode 2
 * installs a parsed DocumentModel as a web viewer, slide navigator, sheet tab bar or plain row
 * list, depending on its type. Modes 1 and 2 touch views directly and drop their result when the
 * activity is destroyed or when openGeneration no longer matches the value stored in format.
 */
package app.pdfview;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import androidx.core.util.Pair;
import androidx.webkit.WebViewAssetLoader;

import app.document.DocxDocument;
import app.document.HwpDocument;
import app.document.HwpxDocument;
import app.document.PptxDocument;
import app.document.SheetReader;
import app.document.DocumentModel;
import app.document.XlsSpreadsheet;
import app.document.XlsxDocument;
import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

public final class DocumentTask implements Runnable {
        /**
         * Picks the branch in run: 0 saves, 1 shows PDF pages, and any other value shows a
         * document; only the constructors set it.
         */
        public final int mode;
        public final AlertDialog dialog;
        /**
         * source and target are untyped and are cast back in run according to mode; mode 1 keeps
         * the File in target while mode 2 keeps it in source.
         */
        public final Object source;
        public final Object target;
        public final String title;
        public final MainActivity activity;
        /**
         * In mode 0 this is an output format code; in modes 1 and 2 it is compared with
         * activity.openGeneration to detect a stale load.
         */
        public final int format;

        /**
         * Builds a mode 1 task; format holds the generation number that the result is checked
         * against before it is shown.
         */
        public DocumentTask(MainActivity activity, AlertDialog dialog, int format, PdfPageAdapter pages,
                            File cacheFile, String title) {
            this.mode = 1;
            this.activity = activity;
            this.dialog = dialog;
            this.format = format;
            this.source = pages;
            this.target = cacheFile;
            this.title = title;
        }

        /**
         * Builds a mode 2 task; unlike mode 1, the document goes in target and the cache file in
         * source.
         */
        public DocumentTask(MainActivity activity, AlertDialog dialog, int format, DocumentModel document,
                            File cacheFile, String title) {
            this.mode = 2;
            this.activity = activity;
            this.dialog = dialog;
            this.format = format;
            this.target = document;
            this.source = cacheFile;
            this.title = title;
        }

        /**
         * Builds a mode 0 save task; fileName becomes title, which PdfExporter receives when
         * format is 1.
         */
        public DocumentTask(MainActivity activity, Uri uri, int format, DocumentModel document,
                            String fileName, AlertDialog dialog) {
            this.mode = 0;
            this.activity = activity;
            this.source = uri;
            this.format = format;
            this.target = document;
            this.title = fileName;
            this.dialog = dialog;
        }

        /**
         * Mode 0 reports only through UiTask or ErrorTask posted with runOnUiThread, whereas modes
         * 1 and 2 dismiss the dialog and change views directly, so those two must run on the UI
         * thread.
         */
        @Override public void run() {
            switch (this.mode) {
                case 0:
                    Uri uri = (Uri) this.source;
                    int format = this.format;
                    try {
                        // Format 3 has no writer here and is always refused, before the target is
                        // opened, so the chosen file keeps its content.
                        if (format == 3) {
                            throw new IllegalStateException(DocumentUtils.getLocalizedString(this.activity, R.string.save_fail_hwp_text));
                        }
                        // Mode "wt" opens the target for writing with truncation, so shorter
                        // output leaves none of the file's old trailing bytes behind.
                        try (OutputStream out = this.activity.getContentResolver().openOutputStream(uri, "wt")) {
                            // openOutputStream may return null instead of throwing; this turns
                            // that case into the same error path as any exception.
                            if (out == null) {
                                throw new IllegalStateException(DocumentUtils.getLocalizedString(this.activity, R.string.save_fail_open));
                            }
                            DocumentModel doc = (DocumentModel) this.target;
                            // Format 1 exports as PDF. Format 2 writes plain text only for
                            // PptxDocument documents, and every other combination uses the
                            // document's own writer.
                            if (format == 1) {
                                PdfExporter.export(doc, this.title, out);
                            } else if (format == 2 && doc instanceof PptxDocument) {
                                ((PptxDocument) doc).writeText(out);
                            } else {
                                doc.write(out);
                            }
                            // Success is queued only after the chosen writer has returned without
                            // throwing.
                            this.activity.runOnUiThread(new UiTask(0, this.activity, this.dialog));
                        }
                        return;
                    } catch (Exception err) {
                        // Every failure, including the format 3 refusal and the null stream, ends
                        // here and passes the exception to ErrorTask with kind 0.
                        this.activity.runOnUiThread(new ErrorTask(this.activity, this.dialog, err, 0));
                        return;
                    }
                case 1:
                    PdfPageAdapter pages = (PdfPageAdapter) this.source;
                    File cacheFile = (File) this.target;
                    // The dialog is dismissed before the staleness check, so it closes whether or
                    // not the result is kept.
                    this.dialog.dismiss();
                    // Drop the result when the activity is gone or a newer document was opened meanwhile
                    if (this.activity.destroyed || this.format != this.activity.openGeneration) {
                        // A dropped result still holds an open adapter and a cache file, so both
                        // are released here.
                        pages.close();
                        cacheFile.delete();
                        return;
                    }
                    // From here on the activity holds the adapter and the cache file.
                    this.activity.pageAdapter = pages;
                    this.activity.cachedFile = cacheFile;
                    this.activity.titleView.setText(this.title);
                    // The status text is formatted with the renderer's page count.
                    this.activity.statusView.setText(DocumentUtils.getLocalizedString(this.activity, R.string.element_is_pages, pages.renderer.getPageCount()));
                    // A new ListView is built for each load, with 12 dp dividers in the background
                    // colour between pages.
                    this.activity.pageList = new ListView(this.activity);
                    this.activity.pageList.setDivider(new ColorDrawable(Colors.background));
                    this.activity.pageList.setDividerHeight(this.activity.dpToPx(12));
                    this.activity.pageList.setBackgroundColor(Colors.background);
                    this.activity.pageList.setAdapter(pages);
                    LinearLayout pdfContainer = new LinearLayout(this.activity);
                    pdfContainer.setOrientation(LinearLayout.VERTICAL);
                    // A height of 0 with weight 1 lets the list take all the height left over by
                    // the footer that is added after it.
                    pdfContainer.addView(this.activity.pageList, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1.0f));
                    this.activity.footer = new LinearLayout(this.activity);
                    this.activity.footer.setGravity(Gravity.CENTER_VERTICAL);
                    this.activity.footer.setPadding(this.activity.dpToPx(12), this.activity.dpToPx(4), this.activity.dpToPx(12), this.activity.dpToPx(4));
                    Button prevBtn = this.activity.createStyledButton(DocumentUtils.getLocalizedString(this.activity, R.string.btn_prev), false);
                    Button nextBtn = this.activity.createStyledButton(DocumentUtils.getLocalizedString(this.activity, R.string.btn_next), false);
                    TextView tvCenter = new TextView(this.activity);
                    tvCenter.setTextColor(Colors.text);
                    tvCenter.setGravity(Gravity.CENTER);
                    // The footer is three equal-weight 48 dp cells: previous button, centre label,
                    // next button.
                    this.activity.footer.addView(prevBtn, new LinearLayout.LayoutParams(0, this.activity.dpToPx(48), 1.0f));
                    this.activity.footer.addView(tvCenter, new LinearLayout.LayoutParams(0, this.activity.dpToPx(48), 1.0f));
                    this.activity.footer.addView(nextBtn, new LinearLayout.LayoutParams(0, this.activity.dpToPx(48), 1.0f));
                    // The updater receives the list, adapter, centre label and both buttons; the
                    // scroll listener drives it, and it also runs once right away so the footer is
                    // filled before any scroll.
                    PageIndicatorUpdater updatePageDisplay = new PageIndicatorUpdater(this.activity, this.activity.pageList, pages, tvCenter, prevBtn, nextBtn);
                    // The same two scrollers, 0 for left and 1 for right, are shared by the
                    // adapter's page listener, the buttons and swipe gestures, so every input
                    // moves pages in the same way.
                    PageScroller scrollLeft = new PageScroller(this.activity.pageList, pages, 0);
                    PageScroller scrollRight = new PageScroller(this.activity.pageList, pages, 1);
                    pages.pageListener = new ScrollDirectionListener(scrollLeft, scrollRight);
                    prevBtn.setOnClickListener(new DelegatingClickListener(scrollLeft, 0));
                    nextBtn.setOnClickListener(new DelegatingClickListener(scrollRight, 1));
                    SwipeTouchListener swipe = new SwipeTouchListener(scrollLeft, scrollRight);
                    this.activity.pageList.setOnTouchListener(new TouchInterceptor(this.activity, swipe));
                    this.activity.pageList.addOnLayoutChangeListener(new LayoutChangeListener(this.activity, this.activity.pageList, pages));
                    this.activity.pageList.setOnScrollListener(new ScrollRunListener(updatePageDisplay));
                    updatePageDisplay.run();
                    pdfContainer.addView(this.activity.footer);
                    // Old content is removed only after the whole new view tree is built; the
                    // container then fills the content frame.
                    this.activity.contentFrame.removeAllViews();
                    this.activity.contentFrame.addView(pdfContainer, MainActivity.fullSizeParams());
                    return;
                default:
                    DocumentModel document = (DocumentModel) this.target;
                    File documentCacheFile = (File) this.source;
                    this.dialog.dismiss();
                    // Drop the result when the activity is gone or a newer document was opened meanwhile
                    if (this.activity.destroyed || this.format != this.activity.openGeneration) {
                        // As in the PDF branch, a dropped result closes the document and deletes
                        // its cache file.
                        document.close();
                        documentCacheFile.delete();
                        return;
                    }
                    this.activity.cachedFile = documentCacheFile;
                    this.activity.document = document;
                    this.activity.titleView.setText(this.title);
                    // HwpDocument and HwpxDocument are shown in a WebView that loads a viewer page
                    // from the asset host; only HwpDocument supplies proof JSON, and HwpxDocument
                    // gets the empty JSON array.
                    if (document instanceof HwpDocument || document instanceof HwpxDocument) {
                        // The cache file just stored on the activity is what the /document/ route
                        // serves.
                        File documentFile = this.activity.cachedFile;
                        String proofJson = document instanceof HwpDocument ? ((HwpDocument) document).getProofJson() : "[]";
                        ViewerActionTask onLoaded = new ViewerActionTask(this.activity, 21);
                        LocalWebView hwpView = new LocalWebView(this.activity);
                        hwpView.zoom = 1.0f;
                        WebSettings settings = hwpView.getSettings();
                        // JavaScript is enabled, while file access, content access, automatic
                        // windows, multiple windows and DOM storage are disabled; the page reaches
                        // the document through the asset loader routes built below.
                        settings.setJavaScriptEnabled(true);
                        settings.setAllowFileAccess(false);
                        settings.setAllowContentAccess(false);
                        settings.setJavaScriptCanOpenWindowsAutomatically(false);
                        settings.setSupportMultipleWindows(false);
                        settings.setDomStorageEnabled(false);
                        // Pinch zoom works with the on-screen controls hidden, and text zoom is
                        // fixed at 100 so the system font size does not change the layout.
                        settings.setSupportZoom(true);
                        settings.setBuiltInZoomControls(true);
                        settings.setDisplayZoomControls(false);
                        settings.setTextZoom(100);
                        // Viewer assets, the opened document and print output are served under the asset host
                        ArrayList<Pair<String, WebViewAssetLoader.PathHandler>> routes = new ArrayList<>();
                        routes.add(new Pair<>("/rhwp/", new AssetLoader(this.activity, 1)));
                        routes.add(new Pair<>("/document/", new ResponseResolver(8, documentFile, proofJson)));
                        routes.add(new Pair<>("/print/", new AssetLoader(this.activity, 2)));
                        // The prefixes are registered in list order on a builder using the
                        // loader's default domain, appassets.androidplatform.net, which is the
                        // host loaded below.
                        WebViewAssetLoader.Builder matchers = new WebViewAssetLoader.Builder();
                        for (Pair<String, WebViewAssetLoader.PathHandler> route : routes) {
                            String path = route.first;
                            WebViewAssetLoader.PathHandler handler = route.second;
                            matchers.addPathHandler(path, handler);
                        }
                        WebViewAssetLoader assetLoader = matchers.build();
                        // The web client receives the loader so it can answer requests to the
                        // asset host, and it also receives the ViewerActionTask with code 21.
                        hwpView.setWebViewClient(new ViewerWebClient(hwpView, assetLoader, onLoaded, 1));
                        // Swipes on the web view turn pages through two RhwpPageTurner instances,
                        // 0 for back and 1 for forward.
                        RhwpPageTurner scrollBack = new RhwpPageTurner(hwpView, 0);
                        RhwpPageTurner scrollForward = new RhwpPageTurner(hwpView, 1);
                        hwpView.setOnTouchListener(new SwipeTouchListener(scrollBack, scrollForward));
                        hwpView.loadUrl("https://appassets.androidplatform.net/rhwp/viewer.html");
                        this.activity.hwpView = hwpView;
                        this.activity.hwpViewDisabled = false;
                        // The status shows a loading text, which nothing in this branch replaces.
                        this.activity.statusView.setText(DocumentUtils.getLocalizedString(this.activity, R.string.hwp_loading));
                        this.activity.contentFrame.removeAllViews();
                        this.activity.contentFrame.addView(this.activity.hwpView, MainActivity.fullSizeParams());
                        return;
                    }
                    if (document instanceof DocxDocument) {
                        // DocxWebView receives the cache file and a ViewerActionTask with code 22;
                        // the status is left at a loading text.
                        this.activity.docxView = new DocxWebView(this.activity, this.activity.cachedFile, new ViewerActionTask(this.activity, 22));
                        this.activity.docxViewDisabled = false;
                        this.activity.statusView.setText(DocumentUtils.getLocalizedString(this.activity, R.string.docx_loading));
                        this.activity.contentFrame.removeAllViews();
                        this.activity.contentFrame.addView(this.activity.docxView, MainActivity.fullSizeParams());
                        return;
                    }
                    if (document instanceof PptxDocument) {
                        // If building the SlideNavigator throws, the warning is logged, slideView
                        // is cleared, and control falls through to the plain row list, which then
                        // shows the text-mode status.
                        try {
                            this.activity.slideView = new SlideNavigator(this.activity, this.activity.cachedFile, new ViewerActionTask(this.activity, 23));
                            this.activity.slideViewDisabled = false;
                            this.activity.statusView.setText(DocumentUtils.getLocalizedString(this.activity, R.string.pptx_loading));
                            this.activity.contentFrame.removeAllViews();
                            this.activity.contentFrame.addView(this.activity.slideView, MainActivity.fullSizeParams());
                            return;
                        } catch (Exception err) {
                            Log.w("MunseoCache", "PPTX preview unavailable; showing text mode", err);
                            this.activity.slideView = null;
                        }
                    }
                    // Only XlsxDocument and XlsSpreadsheet reach this branch, so the sheet reader
                    // is taken from whichever of the two the document is.
                    if (document instanceof XlsxDocument || document instanceof XlsSpreadsheet) {
                        // The cell list is wrapped read-only, so the views cannot add to or remove
                        // from the document's list through it.
                        List cells = Collections.unmodifiableList(document.cells);
                        SheetReader sheets = document instanceof XlsxDocument ? ((XlsxDocument) document).sheets : document instanceof XlsSpreadsheet ? ((XlsSpreadsheet) document).sheets : null;
                        // A ResponseResolver with kind 2, holding the activity and the document,
                        // becomes the tab bar's listener.
                        ResponseResolver sheetListener = new ResponseResolver(2, this.activity, document);
                        this.activity.sheetView = new SectionTabBar(this.activity, cells, sheets, sheetListener);
                        this.activity.statusView.setText(DocumentUtils.getLocalizedString(this.activity, R.string.image_loading));
                        this.activity.contentFrame.removeAllViews();
                        this.activity.contentFrame.addView(this.activity.sheetView, MainActivity.fullSizeParams());
                        return;
                    }
                    // Every other document type, and a PptxDocument whose slide view failed, is
                    // shown as a list of cells through PageListAdapter.
                    List cells = Collections.unmodifiableList(document.cells);
                    ResponseResolver rowListener = new ResponseResolver(3, this.activity, document);
                    this.activity.rowAdapter = new PageListAdapter(cells, rowListener);
                    // For types other than PptxDocument, the status gives the number of cells.
                    this.activity.statusView.setText(document instanceof PptxDocument ? DocumentUtils.getLocalizedString(this.activity, R.string.pptx_text_mode) : DocumentUtils.getLocalizedString(this.activity, R.string.element_pages, cells.size()));
                    ListView rowList = new ListView(this.activity);
                    // Rows are drawn with no divider on a white background.
                    rowList.setDividerHeight(0);
                    rowList.setBackgroundColor(Color.WHITE);
                    rowList.setAdapter(this.activity.rowAdapter);
                    this.activity.contentFrame.removeAllViews();
                    this.activity.contentFrame.addView(rowList, MainActivity.fullSizeParams());
                    return;
            }
        }
    }
