/*
 * Builds a document viewer screen entirely in code: a toolbar with title, status line and buttons,
 * a content frame that shows one viewer at a time, and a floating page bar over it. Opening goes
 * through openDocument, which bumps openGeneration, tears down the previous viewer with
 * closeDocument and hands the URI to DocumentOpenTask on the single-thread ioExecutor. Which
 * viewer field is non-null (pageAdapter, hwpView, docxView, slideView, sheetView, imageView or
 * rowAdapter) decides how zooming, page turning, the page counter and the menu behave, with each
 * method checking those fields in its own fixed order. The busy flag makes opening, cell editing
 * and exporting refuse work while a conversion runs, and onDestroy sets destroyed, closes
 * everything and shuts both executors down.
 */
package kr.co.dorlavo.munseo;

import androidx.activity.result.ActivityResultLauncher;

import app.pdfview.Colors;
import app.pdfview.DelegatingClickListener;
import app.pdfview.ZoomableImageView;
import app.pdfview.SampleSizeListener;
import app.pdfview.ClickDispatcher;
import app.pdfview.PdfWriteTask;
import app.pdfview.EditConfirmListener;
import app.pdfview.HierarchyRefreshListener;
import app.pdfview.PageListAdapter;
import app.pdfview.PdfPageAdapter;
import app.pdfview.DocxWebView;
import app.pdfview.LocalWebView;
import app.pdfview.SlideNavigator;
import app.pdfview.ScriptResultCallback;
import app.pdfview.ZoomController;
import app.pdfview.PrintJob;
import app.pdfview.ActivityResultHandler;
import app.pdfview.ViewerActionTask;
import app.pdfview.BackgroundTask;
import app.pdfview.TableView;
import app.pdfview.DocumentOpenTask;
import app.pdfview.SectionTabBar;
import app.pdfview.ViewerUpdateTask;
import app.pdfview.DocumentUtils;

import app.document.XlsSpreadsheet;
import app.document.XlsxDocument;
import app.document.DocumentModel;
import app.document.DocumentCell;
import app.document.DocxDocument;
import app.document.HwpDocument;
import app.document.HwpxDocument;
import app.document.PptxDocument;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

public final class MainActivity extends ComponentActivity {
  public LinearLayout toolbar;
  public View divider;
  public FrameLayout contentFrame;
  public TextView titleView;
  public TextView statusView;
  public ImageButton orientationButton;
  public Button menuButton;
  public ZoomController pageBar;
  /**
   * True only in landscape while a non-row viewer is shown; applyImmersiveLayout sets it and
   * dispatchTouchEvent reads it to decide whether taps toggle the page bar.
   */
  public boolean immersiveMode;
  /**
   * One thread, so opening, conversion and the startup task run one at a time in the order they
   * were submitted.
   */
  public final ExecutorService ioExecutor = Executors.newSingleThreadExecutor();
  /**
   * A second single thread, so the task submitted at startup never waits behind opening or
   * converting on ioExecutor.
   */
  public final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
  /**
   * Parsed model of the open file; closeDocument closes and clears it. The rename and save items
   * in the menu appear only while it is non-null.
   */
  public DocumentModel document;
  /**
   * Copy of the opened file in the app cache; closeDocument deletes it and logs a warning if the
   * delete fails.
   */
  public File cachedFile;
  public ActivityResultLauncher<Intent> openLauncher;
  public ActivityResultLauncher<Intent> createDocumentLauncher;
  public ActivityResultLauncher<Intent> permissionLauncher;
  public PrintJob printJob;
  public boolean updating;
  /**
   * Consumed by installUpdate, which clears it only after the installer activity has been started.
   */
  public File pendingUpdateApk;
  public AlertDialog progressDialog;
  /**
   * Stored before the create-document picker is launched, so the mode is known again when the
   * picker result arrives; exportDocument maps 1 and 3 to PDF, 2 to plain text and any other value
   * to the document's own type.
   */
  public int exportMode = 0;
  /**
   * Incremented by every openDocument and by onDestroy; the value at open time goes to
   * DocumentOpenTask, so each open carries its own number.
   */
  public int openGeneration;
  /**
   * Set when a background PDF conversion starts; while it is true, openDocument shows a toast
   * instead of opening, and editCell and exportDocument return at once.
   */
  public boolean busy;
  /**
   * Set first thing in onDestroy; applyImmersiveLayout and installUpdate return early once it is
   * true.
   */
  public boolean destroyed;
  public boolean initialLoadStarted;
  public LocalWebView hwpView;
  /**
   * While true, zoomDocument, turnPage and updatePageCounter skip the HWP view and fall through to
   * the next viewer; closeDocument resets it to false. The docx and slide flags below work the
   * same way.
   */
  public boolean hwpViewDisabled;
  public DocxWebView docxView;
  public boolean docxViewDisabled;
  public SlideNavigator slideView;
  public boolean slideViewDisabled;
  public PdfPageAdapter pageAdapter;
  public ListView pageList;
  public LinearLayout footer;
  /**
   * Set on finger-down when the touch starts on the visible page bar, and later on a second
   * finger, a cancel or a move past 8 dp; a finger-up only counts as a tap while it stays false.
   */
  public boolean tapRuledOut;
  public float touchDownX;
  public float touchDownY;
  public long touchDownTime;
  /**
   * When non-null, immersive mode stays off and zooming changes its text size instead of scaling a
   * view.
   */
  public PageListAdapter rowAdapter;
  public SectionTabBar sheetView;
  public ZoomableImageView imageView;

  @Override public final void onCreate(Bundle state) {
    super.onCreate(state);
    Window window = getWindow();
    // On R and later the window is drawn edge to edge through WindowCompat; older versions get the
    // same effect from layout flags. Either way the insets listener attached further down supplies
    // the padding.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) WindowCompat.setDecorFitsSystemWindows(window, false);
    else {
      View decor = window.getDecorView();
      decor.setSystemUiVisibility(decor.getSystemUiVisibility()
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    // Activity result launchers have to be registered before the activity is started, hence here;
    // the number tells the shared ActivityResultHandler class which of the three results it is
    // handling.
    openLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 0));
    createDocumentLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 1));
    permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultHandler(this, 2));
    // Submitted before any view exists, so this task must not depend on the views built below.
    ioExecutor.submit(new ViewerActionTask(this, 0));
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.WHITE);
    toolbar = new LinearLayout(this);
    toolbar.setGravity(Gravity.CENTER_VERTICAL);
    toolbar.setPadding(dpToPx(18), dpToPx(4), dpToPx(12), dpToPx(4));
    LinearLayout textColumn = new LinearLayout(this);
    textColumn.setOrientation(LinearLayout.VERTICAL);
    titleView = new TextView(this);
    titleView.setText(DocumentUtils.getLocalizedString(this, R.string.app_name));
    titleView.setTextSize(19);
    titleView.setTextColor(Colors.textPrimary);
    titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    titleView.setSingleLine(true);
    titleView.setEllipsize(TextUtils.TruncateAt.END);
    textColumn.addView(titleView);
    statusView = new TextView(this);
    statusView.setText(DocumentUtils.getLocalizedString(this, R.string.initializing));
    statusView.setTextColor(Colors.textSecondary);
    statusView.setTextSize(12);
    statusView.setSingleLine(true);
    statusView.setEllipsize(TextUtils.TruncateAt.END);
    statusView.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    textColumn.addView(statusView);
    // Zero width with weight 1 lets the title column take all the space the two 48 dp buttons
    // leave over, and ellipsizes long titles.
    toolbar.addView(textColumn, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    orientationButton = new ImageButton(this);
    orientationButton.setImageResource(R.drawable.ic_orientation);
    orientationButton.setImageTintList(ColorStateList.valueOf(Colors.accent));
    TypedValue selectableBackground = new TypedValue();
    // Resolves the theme's borderless ripple so the orientation button has touch feedback without
    // a visible box.
    getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectableBackground, true);
    orientationButton.setBackgroundResource(selectableBackground.resourceId);
    orientationButton.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
    updateOrientationButton();
    // Requests the opposite of the current orientation, which locks the screen there instead of
    // following the sensor; a tap in landscape asks for portrait and the other way round.
    orientationButton.setOnClickListener(view -> setRequestedOrientation(
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
            ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE));
    toolbar.addView(orientationButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
    menuButton = createStyledButton("\u22EE", false);
    menuButton.setTextSize(24);
    menuButton.setContentDescription(DocumentUtils.getLocalizedString(this, R.string.menu));
    toolbar.addView(menuButton, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
    root.addView(toolbar);
    divider = new View(this);
    divider.setBackgroundColor(Colors.stroke);
    root.addView(divider, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(1)));
    contentFrame = new FrameLayout(this);
    contentFrame.setBackgroundColor(Colors.background);
    // documentFrame stacks contentFrame at full size and the page bar floating at the bottom
    // centre, 12 dp above the edge.
    FrameLayout documentFrame = new FrameLayout(this);
    documentFrame.addView(contentFrame, fullSizeParams());
    // The page bar receives five ViewerActionTask actions numbered 3 to 7; the numbers select the
    // behaviour inside ViewerActionTask.
    pageBar = new ZoomController(this, new ViewerActionTask(this, 3),
        new ViewerActionTask(this, 4), new ViewerActionTask(this, 5),
        new ViewerActionTask(this, 6), new ViewerActionTask(this, 7));
    FrameLayout.LayoutParams pageBarParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, dpToPx(48), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    pageBarParams.bottomMargin = dpToPx(12);
    documentFrame.addView(pageBar, pageBarParams);
    root.addView(documentFrame, new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
    setContentView(root);
    // ActivityResultHandler with number 3 doubles as the window insets listener for the root
    // layout; requestApplyInsets makes the first dispatch happen.
    ActivityResultHandler insetsListener = new ActivityResultHandler(this, 3);
    ViewCompat.setOnApplyWindowInsetsListener(root, insetsListener);
    ViewCompat.requestApplyInsets(root);
    menuButton.setOnClickListener(new DelegatingClickListener(new ViewerActionTask(this, 7), 0));
    // Runs before the hierarchy listener is attached, so putting the first empty state into
    // contentFrame does not reach HierarchyRefreshListener.
    showEmptyState();
    contentFrame.setOnHierarchyChangeListener(new HierarchyRefreshListener(this));
    // Keeps the startup task to a single submission for this activity instance.
    if (!initialLoadStarted && !destroyed) {
      initialLoadStarted = true;
      backgroundExecutor.submit(new ViewerUpdateTask(this, false, 0));
    }
    Intent initialIntent = getIntent();
    // A view intent carrying a URI opens that document straight away; any other launch leaves the
    // empty state showing.
    if (Intent.ACTION_VIEW.equals(initialIntent.getAction()) && initialIntent.getData() != null)
      openDocument(initialIntent.getData());
  }

  @Override public final void onConfigurationChanged(Configuration config) {
    super.onConfigurationChanged(config);
    // The page shown is measured before the layout changes, so the same page can be brought back
    // afterwards; with no page list it is 0 and unused.
    int anchor = pageList != null && pageAdapter != null
        ? findVisiblePage(pageList, pageAdapter.renderer.getPageCount()) : 0;
    updateOrientationButton();
    applyImmersiveLayout();
    contentFrame.requestLayout();
    ViewCompat.requestApplyInsets(getWindow().getDecorView());
    if (pageAdapter != null && pageList != null) {
      // Posted so it runs after the relayout requested above, when the list already has its new
      // size.
      contentFrame.post(new BackgroundTask(this, pageList, anchor, 0));
    }
  }

  /**
   * A tap shows or hides the page bar, but only in immersive mode. The gesture is ruled out when it
   * starts on the visible page bar, when a second finger lands, when it is cancelled, when it moves
   * past 8 dp, or when it lasts 300 ms or more.
   */
  @Override public final boolean dispatchTouchEvent(MotionEvent motion) {
    if (immersiveMode && pageBar != null) {
      if (motion.getActionMasked() == MotionEvent.ACTION_DOWN) {
        touchDownX = motion.getRawX();
        touchDownY = motion.getRawY();
        touchDownTime = motion.getEventTime();
        Rect pageBarBounds = new Rect();
        // A touch that begins inside the visible page bar belongs to its buttons and must not also
        // toggle the bar.
        tapRuledOut = pageBar.getVisibility() == View.VISIBLE
            && pageBar.getGlobalVisibleRect(pageBarBounds)
            && pageBarBounds.contains((int) touchDownX, (int) touchDownY);
      } else if (motion.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN
          || motion.getActionMasked() == MotionEvent.ACTION_CANCEL) {
        tapRuledOut = true;
      } else if (motion.getActionMasked() == MotionEvent.ACTION_MOVE
          && (Math.abs(motion.getRawX() - touchDownX) > dpToPx(8)
              || Math.abs(motion.getRawY() - touchDownY) > dpToPx(8))) {
        tapRuledOut = true;
      } else if (motion.getActionMasked() == MotionEvent.ACTION_UP) {
        float dx = motion.getRawX() - touchDownX;
        float dy = motion.getRawY() - touchDownY;
        long duration = motion.getEventTime() - touchDownTime;
        float density = getResources().getDisplayMetrics().density;
        // A negative duration cannot be a real tap and is ignored; 300 ms or more counts as a long
        // press.
        if (!tapRuledOut && duration >= 0 && duration < 300) {
          // Unlike the move check, this slop is not rounded; at density 2.625 it is 21 px while
          // dpToPx(8) gives 21 as well.
          float slop = density * 8f;
          if (Math.abs(dx) < slop && Math.abs(dy) < slop)
            contentFrame.post(new ViewerActionTask(this, 1));
        }
      }
    }
    // Every event still reaches the normal dispatch, so scrolling and zooming work whether or not
    // a tap was detected.
    boolean handled = super.dispatchTouchEvent(motion);
    // After any finger-up while the bar is shown in immersive mode, action 2 is posted 100 ms
    // later.
    if (motion.getActionMasked() == MotionEvent.ACTION_UP && immersiveMode
        && pageBar.getVisibility() == View.VISIBLE)
      contentFrame.postDelayed(new ViewerActionTask(this, 2), 100);
    return handled;
  }

  public final void updateOrientationButton() {
    boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    orientationButton.setContentDescription(landscape
        ? DocumentUtils.getLocalizedString(this, R.string.return_to_portrait_screen)
        : DocumentUtils.getLocalizedString(this, R.string.return_to_landscape_screen));
    orientationButton.setTooltipText(landscape
        ? DocumentUtils.getLocalizedString(this, R.string.return_to_portrait_tooltip)
        : DocumentUtils.getLocalizedString(this, R.string.return_to_landscape_tooltip));
    // The icon turns 90 degrees in landscape, so its look matches the orientation a tap will
    // switch to.
    orientationButton.setRotation(landscape ? 90f : 0f);
  }

  public final void applyImmersiveLayout() {
    if (destroyed || pageBar == null) return;
    // For example, landscape with a PDF gives true, landscape with rowAdapter set gives false, and
    // portrait always gives false.
    immersiveMode = getResources().getConfiguration().orientation
        == Configuration.ORIENTATION_LANDSCAPE && rowAdapter == null
        && (pageAdapter != null || hwpView != null || docxView != null
            || slideView != null || sheetView != null || imageView != null);
    toolbar.setVisibility(immersiveMode ? View.GONE : View.VISIBLE);
    divider.setVisibility(immersiveMode ? View.GONE : View.VISIBLE);
    // A pending auto-hide is cancelled and the bar hidden, so after each mode switch it starts
    // hidden until it is shown again.
    pageBar.removeCallbacks(pageBar.hideRunnable);
    pageBar.setVisibility(View.GONE);
    Window window = getWindow();
    WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(window, window.getDecorView());
    // In immersive mode the system bars come back for a moment on an edge swipe and then hide
    // again.
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    if (immersiveMode) controller.hide(WindowInsetsCompat.Type.systemBars());
    else controller.show(WindowInsetsCompat.Type.systemBars());
    if (footer != null) footer.setVisibility(immersiveMode ? View.GONE : View.VISIBLE);
    // The adapter is only rebound when continuous actually changes, which spares a full refresh on
    // repeated calls.
    if (pageAdapter != null && pageAdapter.continuous != immersiveMode) {
      pageAdapter.continuous = immersiveMode;
      pageAdapter.notifyDataSetChanged();
    }
    if (pageList != null) {
      // Outside immersive mode the 72 dp bottom padding leaves room for the floating 48 dp bar and
      // its 12 dp margin; clipToPadding false lets pages scroll through that padding.
      pageList.setDividerHeight(immersiveMode ? 0 : dpToPx(12));
      pageList.setClipToPadding(false);
      pageList.setPadding(0, 0, 0, immersiveMode ? 0 : dpToPx(72));
    }
    if (slideView != null)
      slideView.navBar.setVisibility(immersiveMode ? View.GONE : View.VISIBLE);
    if (sheetView != null) {
      // Hides the sheet view's first child and its title together with the toolbar, leaving the
      // table the whole screen.
      sheetView.getChildAt(0).setVisibility(immersiveMode ? View.GONE : View.VISIBLE);
      sheetView.titleView.setVisibility(immersiveMode ? View.GONE : View.VISIBLE);
    }
    AccessibilityManager accessibility = (AccessibilityManager)
        getSystemService(Context.ACCESSIBILITY_SERVICE);
    // With touch exploration on, the counter and bar are shown at once instead of waiting for a
    // tap.
    if (immersiveMode && accessibility != null && accessibility.isTouchExplorationEnabled()) {
      updatePageCounter();
      pageBar.showAndAutoHide();
    }
    ViewCompat.requestApplyInsets(getWindow().getDecorView());
  }

  public final void zoomDocument(boolean in) {
    // Fixed order: HWP, docx, slides, PDF pages, image, sheet, then text rows; the first viewer
    // present and not disabled takes the zoom. 1.2 and 0.83 are near inverses, since 1.2 × 0.83 =
    // 0.996.
    if (hwpView != null && !hwpViewDisabled) hwpView.zoomBy(in ? 1.2f : 0.83f);
    else if (docxView != null && !docxViewDisabled) docxView.zoomBy(in ? 1.2f : 0.83f);
    else if (slideView != null && !slideViewDisabled) {
      if (!slideView.closed) slideView.webView.zoomBy(in ? 1.2f : 0.83f);
    } else if (pageAdapter != null) {
      ZoomableImageView zoomable = findZoomableView(pageList);
      // Zooms the first ZoomableImageView found under the page list around its own centre; with
      // none found nothing happens.
      if (zoomable != null) zoomable.zoomAround(in ? 1.2f : 0.83f, zoomable.getWidth() / 2f, zoomable.getHeight() / 2f);
    } else if (imageView != null)
      imageView.zoomAround(in ? 1.2f : 0.83f, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
    else if (sheetView != null) {
      TableView pageView = sheetView.tableView;
      // 0.86956525 is 1 / 1.15, so zooming in and then out brings the sheet back to the same
      // scale.
      pageView.zoomAt(in ? 1.15f : 0.86956525f, pageView.getWidth() / 2f, pageView.getHeight() / 2f);
    } else if (rowAdapter != null) {
      // Text size moves in 2 sp steps kept within 12 to 30, so 29 plus a step gives 30 and 13
      // minus a step gives 12.
      rowAdapter.textSize = Math.max(12f, Math.min(30f, rowAdapter.textSize + (in ? 2f : -2f)));
      rowAdapter.notifyDataSetChanged();
    }
  }

  public final void updatePageCounter() {
    // With 10 pages and page index 2 the most visible, the label reads 3 / 10.
    if (pageList != null && pageAdapter != null) setPageLabel((findVisiblePage(pageList,
        pageAdapter.renderer.getPageCount()) + 1) + " / " + pageAdapter.renderer.getPageCount());
    else if (slideView != null && !slideViewDisabled)
      setPageLabel((slideView.pageIndex + 1) + " / " + slideView.document.slides.size());
    else if (hwpView != null && !hwpViewDisabled)
      hwpView.evaluateJavascript("document.getElementById('counter')?.textContent || ''",
          new ScriptResultCallback(1, this));
    else if (docxView != null && !docxViewDisabled)
      docxView.evaluateJavascript("window.readerPosition?.() || ''",
          new ScriptResultCallback(1, this));
    else if (sheetView != null)
      setPageLabel((sheetView.selectedIndex + 1) + " / " + sheetView.sheetCells.sheets.size());
    else pageBar.setMessage(DocumentUtils.getLocalizedString(this, R.string.document_preparing), false, false);
  }

  public static void setPageInfoFromJson(MainActivity activity, String rawValue) {
    try {
      // evaluateJavascript delivers its result as a JSON literal, so a quoted string such as "2 /
      // 5" becomes a one-element array whose first item is 2 / 5 without quotes; anything that
      // does not parse shows the preparing message instead.
      JSONArray values = new JSONArray("[" + rawValue + "]");
      activity.setPageLabel(values.optString(0));
    } catch (Exception e) {
      activity.pageBar.setMessage(DocumentUtils.getLocalizedString(activity, R.string.document_preparing),
          false, false);
    }
  }

  public static ZoomableImageView findZoomableView(View root) {
    // Depth-first search in child order returning the first match; a null root is neither type and
    // yields null.
    if (root instanceof ZoomableImageView) return (ZoomableImageView) root;
    if (!(root instanceof ViewGroup)) return null;
    ViewGroup group = (ViewGroup) root;
    for (int i = 0; i < group.getChildCount(); i++) {
      ZoomableImageView found = findZoomableView(group.getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  public final void setPageLabel(String label) {
    // For 3 / 10 it parses 3 and 10 and enables both back and forward; for 1 / 1 both stay
    // disabled. A label without a slash makes parts[1] throw, and the catch shows it with both
    // directions disabled.
    String[] parts = label.split("/");
    try {
      int current = Integer.parseInt(parts[0].trim());
      int total = Integer.parseInt(parts[1].trim());
      pageBar.setMessage(label, current > 1, current < total);
    } catch (Exception ignored) {
      pageBar.setMessage(label, false, false);
    }
  }

  public static void resetZoom(MainActivity activity) {
    // Multiplying by the reciprocal of the current scale brings it back to 1, so a zoom of 2.5
    // gets zoomBy(0.4); Math.max keeps a zero or tiny scale from producing an enormous factor.
    if (activity.hwpView != null) activity.hwpView.zoomBy(
        1f / Math.max(0.1f, activity.hwpView.zoom));
    else if (activity.docxView != null) {
      if (!activity.docxView.destroyed)
        activity.docxView.zoomBy(1f / Math.max(0.1f, activity.docxView.scale));
    } else if (activity.slideView != null) {
      if (!activity.slideView.closed)
        activity.slideView.webView.zoomBy(
            1f / Math.max(0.1f, activity.slideView.zoomScale));
    } else if (activity.sheetView != null) {
      TableView pageView = activity.sheetView.tableView;
      // Zooming around the header corner puts the top-left cells back in place at scale 1.
      pageView.zoomAt(1f / pageView.zoom, pageView.headerWidth(), pageView.headerHeight());
    } else if (activity.imageView != null) {
      // Image views are reset directly, with scale 1 and both offsets cleared, followed by a
      // redraw.
      activity.imageView.scale = 1f;
      activity.imageView.offsetY = 0f;
      activity.imageView.offsetX = 0f;
      activity.imageView.invalidate();
    } else {
      // Also reached when no viewer field is set; pageList is then null, findZoomableView returns
      // null and nothing changes.
      ZoomableImageView pdfView = findZoomableView(activity.pageList);
      if (pdfView != null) {
        pdfView.scale = 1f;
        pdfView.offsetY = 0f;
        pdfView.offsetX = 0f;
        pdfView.invalidate();
      }
    }
  }

  public final void turnPage(int delta) {
    // The target page is clamped to the document, so with 10 pages, page 9 plus 1 stays at 9 and
    // page 0 minus 1 stays at 0.
    if (pageList != null && pageAdapter != null) pageList.setSelection(Math.max(0,
        Math.min(pageAdapter.renderer.getPageCount() - 1,
            findVisiblePage(pageList, pageAdapter.renderer.getPageCount()) + delta)));
    else if (slideView != null && !slideViewDisabled) slideView.showPage(
        slideView.pageIndex + delta);
    else if (hwpView != null && !hwpViewDisabled)
      hwpView.evaluateJavascript("window.turnDocumentPage?.(" + delta + ")", null);
    else if (docxView != null && !docxViewDisabled)
      docxView.evaluateJavascript("window.turnDocumentPage?.(" + delta + ")", null);
    else if (sheetView != null && sheetView.selectedIndex + delta >= 0
        && sheetView.selectedIndex + delta < sheetView.sheetCells.sheets.size())
        sheetView.selectTab(sheetView.selectedIndex + delta);
    // Posted whatever branch ran, even when no viewer moved.
    contentFrame.postDelayed(new ViewerActionTask(this, 2), 100);
  }

  /**
   * Returns the adapter position of the row with the most pixels inside the list's bounds. With
   * height 1000 and rows spanning -300 to 500 and 512 to 1300, the visible heights are 500 and
   * 488, so the first row wins; equal heights go to the later row because of >=.
   */
  public static int findVisiblePage(ListView list, int count) {
    int childCount = list.getChildCount();
    int[] tops = new int[childCount];
    int[] bottoms = new int[list.getChildCount()];
    for (int i = 0; i < childCount; i++) {
      View child = list.getChildAt(i);
      tops[i] = child.getTop();
      bottoms[i] = child.getBottom();
    }
    int firstPosition = list.getFirstVisiblePosition();
    int height = list.getHeight();
    // Fallback when no row is visible; with count 0 the inner min gives -1 and max lifts it to 0.
    int bestPosition = Math.max(0, Math.min(count - 1, firstPosition));
    int bestVisible = 0;
    for (int i = 0; i < Math.min(childCount, bottoms.length); i++) {
      int position = firstPosition + i;
      // Rows whose positions fall outside the document's page range are skipped.
      if (position < 0 || position >= count) continue;
      int top = Math.max(0, tops[i]);
      int bottom = Math.min(height, bottoms[i]);
      int visible = bottom - top;
      if (visible > 0 && visible >= bestVisible) {
        bestVisible = visible;
        bestPosition = position;
      }
    }
    return bestPosition;
  }

  public final int dpToPx(int value) {
    // Rounds to the nearest pixel, so 12 dp at density 2.625 is 31.5 and becomes 32.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  public static FrameLayout.LayoutParams fullSizeParams() {
    return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT);
  }

  public final void showEmptyState() {
    ScrollView scroller = new ScrollView(this);
    // fillViewport stretches the content to the scroller's height, so a short card stays centred
    // while a tall one, as in landscape, can scroll.
    scroller.setFillViewport(true);
    scroller.setVerticalScrollBarEnabled(false);
    LinearLayout centerer = new LinearLayout(this);
    centerer.setGravity(Gravity.CENTER);
    centerer.setPadding(dpToPx(20), dpToPx(24), dpToPx(20), dpToPx(24));
    LinearLayout card = new LinearLayout(this);
    card.setGravity(Gravity.CENTER_HORIZONTAL);
    card.setOrientation(LinearLayout.VERTICAL);
    card.setPadding(dpToPx(26), dpToPx(20), dpToPx(26), dpToPx(26));
    GradientDrawable background = new GradientDrawable();
    background.setColor(Color.WHITE);
    background.setCornerRadius(dpToPx(26));
    background.setStroke(dpToPx(1), Colors.stroke);
    card.setBackground(background);
    ImageView logo = createLogoView();
    logo.setContentDescription(DocumentUtils.getLocalizedString(this, R.string.empty_logo_description));
    card.addView(logo, new LinearLayout.LayoutParams(dpToPx(112), dpToPx(224)));
    TextView eyebrow = new TextView(this);
    eyebrow.setText(DocumentUtils.getLocalizedString(this, R.string.empty_eyebrow));
    eyebrow.setTextColor(Colors.accent);
    eyebrow.setTextSize(12);
    eyebrow.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    LinearLayout.LayoutParams eyebrowParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    eyebrowParams.topMargin = dpToPx(10);
    card.addView(eyebrow, eyebrowParams);
    TextView title = new TextView(this);
    title.setText(DocumentUtils.getLocalizedString(this, R.string.empty_title));
    title.setTextColor(Colors.textPrimary);
    title.setTextSize(25);
    title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    title.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    titleParams.topMargin = dpToPx(8);
    card.addView(title, titleParams);
    TextView description = new TextView(this);
    description.setText(DocumentUtils.getLocalizedString(this, R.string.empty_body));
    description.setTextColor(Colors.textSecondary);
    description.setTextSize(15);
    description.setLineSpacing(dpToPx(3), 1f);
    description.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams descriptionParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    descriptionParams.topMargin = dpToPx(12);
    card.addView(description, descriptionParams);
    Button open = createStyledButton(DocumentUtils.getLocalizedString(this, R.string.open_document_button), true);
    open.setTextSize(17);
    open.setOnClickListener(new DelegatingClickListener(new ViewerActionTask(this, 12), 0));
    LinearLayout.LayoutParams openParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(54));
    openParams.topMargin = dpToPx(26);
    card.addView(open, openParams);
    TextView formats = new TextView(this);
    formats.setText(DocumentUtils.getLocalizedString(this, R.string.supported_formats));
    formats.setTextColor(Colors.textSecondary);
    formats.setTextSize(12);
    formats.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams formatParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    formatParams.topMargin = dpToPx(14);
    card.addView(formats, formatParams);
    Button about = createStyledButton(DocumentUtils.getLocalizedString(this, R.string.about_button), false);
    about.setOnClickListener(new DelegatingClickListener(new ViewerActionTask(this, 11), 0));
    LinearLayout.LayoutParams aboutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dpToPx(50));
    aboutParams.topMargin = dpToPx(14);
    card.addView(about, aboutParams);
    card.addView(createShareButtons());
    TextView support = new TextView(this);
    support.setText(DocumentUtils.getLocalizedString(this, R.string.support_contact));
    support.setTextSize(11);
    support.setTextColor(Colors.textSecondary);
    support.setGravity(Gravity.CENTER);
    LinearLayout.LayoutParams supportParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    supportParams.topMargin = dpToPx(16);
    card.addView(support, supportParams);
    // The card is the screen width minus 40 dp, capped at 420 dp; a 360 dp wide screen gets 320
    // dp.
    int width = Math.min(getResources().getDisplayMetrics().widthPixels - dpToPx(40), dpToPx(420));
    centerer.addView(card, new LinearLayout.LayoutParams(width,
        LinearLayout.LayoutParams.WRAP_CONTENT));
    scroller.addView(centerer, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    // Replaces whatever contentFrame held, so this method also serves to clear a viewer from the
    // screen.
    contentFrame.removeAllViews();
    contentFrame.addView(scroller, fullSizeParams());
  }

  public final ImageView createLogoView() {
    ImageView logo = new ImageView(this);
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
    BitmapFactory.Options options = new BitmapFactory.Options();
    // Decodes at half size in each dimension to save memory, as only a small logo is shown.
    options.inSampleSize = 2;
    Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.empty_logo, options);
    if (source != null) {
      int sourceWidth = source.getWidth();
      // Keeps the rightmost quarter of the image; a 800 px wide source is cropped from x 600 with
      // width 200.
      int wordmarkWidth = sourceWidth * 3 / 4;
      Bitmap wordmark = Bitmap.createBitmap(source, wordmarkWidth, 0,
          sourceWidth - wordmarkWidth, source.getHeight());
      logo.setImageBitmap(wordmark);
      // createBitmap can hand back the source itself when the crop covers the whole bitmap, as it
      // does for a source 1 px wide where the offset is 0, so the source is recycled only when a
      // new bitmap was made.
      if (wordmark != source) source.recycle();
    } else logo.setImageResource(R.drawable.splash_logo);
    return logo;
  }

  public final LinearLayout createShareButtons() {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER);
    row.setPadding(0, dpToPx(20), 0, dpToPx(4));
    int[] icons = {R.drawable.splash_logo, R.drawable.icon_kakao};
    String[] labels = {DocumentUtils.getLocalizedString(this, R.string.instagram),
        DocumentUtils.getLocalizedString(this, R.string.kakao)};
    // Two tiles that share the row equally; the 6 dp inner margins leave a 12 dp gap between them.
    for (int i = 0; i < 2; i++) {
      LinearLayout button = new LinearLayout(this);
      button.setOrientation(LinearLayout.VERTICAL);
      button.setGravity(Gravity.CENTER);
      button.setPadding(dpToPx(10), dpToPx(12), dpToPx(10), dpToPx(12));
      GradientDrawable background = new GradientDrawable();
      background.setColor(Color.WHITE);
      background.setCornerRadius(dpToPx(16));
      background.setStroke(dpToPx(1), Colors.stroke);
      button.setBackground(background);
      ImageView logo = new ImageView(this);
      logo.setImageResource(icons[i]);
      logo.setContentDescription(labels[i] + DocumentUtils.getLocalizedString(this, R.string.sns_open_suffix));
      logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
      button.addView(logo, new LinearLayout.LayoutParams(dpToPx(72), dpToPx(52)));
      TextView name = new TextView(this);
      name.setText(labels[i]);
      name.setTextColor(Colors.textSecondary);
      name.setTextSize(11);
      name.setPadding(0, dpToPx(6), 0, 0);
      name.setGravity(Gravity.CENTER);
      button.addView(name);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0,
          LinearLayout.LayoutParams.WRAP_CONTENT, 1);
      params.setMargins(i == 0 ? 0 : dpToPx(6), 0, i == 0 ? dpToPx(6) : 0, 0);
      row.addView(button, params);
    }
    return row;
  }

  public final void showAboutDialog() {
    ScrollView scroller = new ScrollView(this);
    LinearLayout body = new LinearLayout(this);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(dpToPx(24), dpToPx(8), dpToPx(24), dpToPx(16));
    ImageView logo = createLogoView();
    logo.setContentDescription(DocumentUtils.getLocalizedString(this, R.string.logo_description));
    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dpToPx(72), dpToPx(144));
    logoParams.gravity = Gravity.CENTER_HORIZONTAL;
    body.addView(logo, logoParams);
    TextView description = new TextView(this);
    description.setText(DocumentUtils.getLocalizedString(this, R.string.overview_description) + "\n\n"
        + DocumentUtils.getLocalizedString(this, R.string.company_info));
    description.setTextSize(15);
    description.setTextColor(Colors.textPrimary);
    description.setLineSpacing(dpToPx(5), 1f);
    body.addView(description);
    body.addView(createShareButtons());
    TextView contact = new TextView(this);
    contact.setText(DocumentUtils.getLocalizedString(this, R.string.support_contact));
    contact.setTextColor(Colors.accent);
    contact.setTextSize(12);
    contact.setPadding(0, dpToPx(20), 0, 0);
    body.addView(contact);
    scroller.addView(body);
    // A null listener on the positive button just closes the dialog.
    new AlertDialog.Builder(this).setTitle(DocumentUtils.getLocalizedString(this, R.string.product_name))
        .setView(scroller).setPositiveButton(DocumentUtils.getLocalizedString(this, R.string.close), null).show();
  }

  public final Button createStyledButton(String label, boolean primary) {
    Button button = new Button(this);
    button.setText(label);
    button.setTextSize(14);
    button.setAllCaps(false);
    button.setMinWidth(0);
    button.setMinHeight(0);
    button.setStateListAnimator(null);
    button.setPadding(0, 0, 0, 0);
    button.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    // The negative attribute matches the disabled state; the first matching entry wins, so
    // disabled buttons use the secondary colour and the empty set covers every other state.
    button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}},
        new int[]{Colors.textSecondary, primary ? Color.WHITE : Colors.textPrimary}));
    GradientDrawable background = new GradientDrawable();
    background.setColor(primary ? Colors.accent : Color.WHITE);
    background.setCornerRadius(dpToPx(10));
    if (!primary) background.setStroke(dpToPx(1), Colors.stroke);
    // With no mask the ripple is bounded by the rounded background drawn under it.
    button.setBackground(new RippleDrawable(ColorStateList.valueOf(Colors.highlight), background, null));
    return button;
  }

  public final void showMenuDialog() {
    Dialog dialog = new Dialog(this);
    LinearLayout menu = new LinearLayout(this);
    menu.setOrientation(LinearLayout.VERTICAL);
    menu.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(20));
    GradientDrawable menuBackground = new GradientDrawable();
    menuBackground.setColor(Color.WHITE);
    // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top corners are
    // rounded for a sheet that sits at the bottom edge.
    menuBackground.setCornerRadii(new float[]{dpToPx(26), dpToPx(26), dpToPx(26), dpToPx(26),
        0, 0, 0, 0});
    menu.setBackground(menuBackground);
    TextView heading = new TextView(this);
    heading.setText(DocumentUtils.getLocalizedString(this, R.string.menu_title));
    heading.setTextColor(Colors.textPrimary);
    heading.setTextSize(21);
    heading.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    heading.setPadding(dpToPx(8), 0, 0, dpToPx(12));
    menu.addView(heading);
    addMenuItem(menu, dialog, R.drawable.ic_open, null,
        DocumentUtils.getLocalizedString(this, R.string.open_title), DocumentUtils.getLocalizedString(this, R.string.open_title_description),
        new ViewerActionTask(this, 8));
    addMenuItem(menu, dialog, R.drawable.ic_settings, null,
        DocumentUtils.getLocalizedString(this, R.string.open_document_button), DocumentUtils.getLocalizedString(this, R.string.settings_description),
        new ViewerActionTask(this, 12));
    // Items for a viewer appear only while that viewer exists, and their titles flip between
    // enable and disable according to its disabled flag.
    if (hwpView != null) addMenuItem(menu, dialog, R.drawable.ic_open, null,
        hwpViewDisabled ? DocumentUtils.getLocalizedString(this, R.string.enable_web_preview) : DocumentUtils.getLocalizedString(this, R.string.disable_web_preview),
        hwpViewDisabled
            ? DocumentUtils.getLocalizedString(this, R.string.enable_web_preview_description)
            : DocumentUtils.getLocalizedString(this, R.string.disable_web_preview_description),
        new ViewerActionTask(this, 13));
    if (docxView != null) {
      addMenuItem(menu, dialog, R.drawable.ic_open, null,
          docxViewDisabled ? DocumentUtils.getLocalizedString(this, R.string.enable_reader_preview) : DocumentUtils.getLocalizedString(this, R.string.disable_web_preview),
          docxViewDisabled
              ? DocumentUtils.getLocalizedString(this, R.string.enable_reader_preview_description)
              : DocumentUtils.getLocalizedString(this, R.string.disable_web_preview_description),
          new ViewerActionTask(this, 14));
      addMenuItem(menu, dialog, 0, "PDF",
          DocumentUtils.getLocalizedString(this, R.string.create_embedded_pdf), DocumentUtils.getLocalizedString(this, R.string.create_embedded_pdf_description),
          new ViewerActionTask(this, 15));
    }
    if (slideView != null) addMenuItem(menu, dialog, R.drawable.ic_open, null,
        slideViewDisabled ? DocumentUtils.getLocalizedString(this, R.string.enable_svg_preview) : DocumentUtils.getLocalizedString(this, R.string.disable_web_preview),
        slideViewDisabled
            ? DocumentUtils.getLocalizedString(this, R.string.enable_svg_preview_description)
            : DocumentUtils.getLocalizedString(this, R.string.disable_svg_preview_description),
        new ViewerActionTask(this, 16));
    if (document != null) {
      addMenuItem(menu, dialog, R.drawable.ic_open,
          null, DocumentUtils.getLocalizedString(this, R.string.rename_current_document),
          DocumentUtils.getLocalizedString(this, R.string.rename_current_document_description),
          new ViewerActionTask(this, 17));
      addMenuItem(menu, dialog, 0, "PDF", DocumentUtils.getLocalizedString(this, R.string.document_save_pdf),
          DocumentUtils.getLocalizedString(this, R.string.document_save_pdf_description),
          new ViewerActionTask(this, 18));
      if (document instanceof PptxDocument)
        addMenuItem(menu, dialog, 0, "TXT", DocumentUtils.getLocalizedString(this, R.string.document_save_text),
            DocumentUtils.getLocalizedString(this, R.string.document_save_text_description),
            new ViewerActionTask(this, 19));
    }
    // Saving the original, going to a page and resetting zoom need something open; reset zoom is
    // left out for the text-row view, which zooms by text size.
    if (document != null || pageAdapter != null || imageView != null) {
      addMenuItem(menu, dialog, R.drawable.ic_save, null,
          DocumentUtils.getLocalizedString(this, R.string.save_original_document), DocumentUtils.getLocalizedString(this, R.string.save_original_document_description),
          new ViewerActionTask(this, 20));
      addMenuItem(menu, dialog, R.drawable.ic_pin,
          null, DocumentUtils.getLocalizedString(this, R.string.go_to_page),
          DocumentUtils.getLocalizedString(this, R.string.go_to_page_description),
          new ViewerActionTask(this, 9));
      if (rowAdapter == null) addMenuItem(menu, dialog, R.drawable.ic_reset_zoom, null,
          DocumentUtils.getLocalizedString(this, R.string.reset_zoom), DocumentUtils.getLocalizedString(this, R.string.reset_zoom_description),
          new ViewerActionTask(this, 5));
    }
    addMenuItem(menu, dialog, R.drawable.ic_update, null,
        DocumentUtils.getLocalizedString(this, R.string.check_for_updates), DocumentUtils.getLocalizedString(this, R.string.update_description),
        new ViewerActionTask(this, 10));
    addMenuItem(menu, dialog, R.drawable.ic_open,
        null, DocumentUtils.getLocalizedString(this, R.string.about),
        DocumentUtils.getLocalizedString(this, R.string.about_description),
        new ViewerActionTask(this, 11));
    ScrollView scroller = new ScrollView(this);
    scroller.setVerticalScrollBarEnabled(false);
    scroller.addView(menu);
    dialog.setContentView(scroller);
    Window window = dialog.getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
      window.setDimAmount(0.35f);
      window.setGravity(Gravity.BOTTOM);
      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
          WindowManager.LayoutParams.WRAP_CONTENT);
    }
    dialog.show();
    // The width is applied again after show(), when the dialog's window has been created, so the
    // sheet keeps the full width.
    if (window != null) window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
        WindowManager.LayoutParams.WRAP_CONTENT);
  }

  public final void addMenuItem(LinearLayout parent, Dialog dialog, int drawable, String glyph,
      String title, String description, Runnable action) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8));
    row.setMinimumHeight(dpToPx(66));
    row.setClickable(true);
    row.setFocusable(true);
    // Title and description are read together by accessibility services, since the row itself is
    // the clickable element.
    row.setContentDescription(title + ", " + description);
    row.setBackground(new RippleDrawable(ColorStateList.valueOf(Colors.highlight),
        new ColorDrawable(Color.TRANSPARENT), null));
    GradientDrawable iconBackground = new GradientDrawable();
    iconBackground.setColor(Colors.highlight);
    iconBackground.setCornerRadius(dpToPx(12));
    FrameLayout icon = new FrameLayout(this);
    icon.setBackground(iconBackground);
    // A drawable of 0 means a text glyph is drawn instead, so glyph must be non-null in that case;
    // three-letter glyphs such as PDF get 11 sp to fit the 44 dp tile.
    if (drawable != 0) {
      ImageView iconView = new ImageView(this);
      iconView.setImageResource(drawable);
      icon.addView(iconView, new FrameLayout.LayoutParams(dpToPx(24), dpToPx(24), Gravity.CENTER));
    } else {
      TextView iconText = new TextView(this);
      iconText.setText(glyph);
      iconText.setTextColor(Colors.accent);
      iconText.setTextSize(glyph.length() > 2 ? 11 : 16);
      iconText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
      iconText.setGravity(Gravity.CENTER);
      icon.addView(iconText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));
    }
    row.addView(icon, new LinearLayout.LayoutParams(dpToPx(44), dpToPx(44)));
    LinearLayout labels = new LinearLayout(this);
    labels.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
    labelParams.leftMargin = dpToPx(14);
    TextView titleView = new TextView(this);
    titleView.setText(title);
    titleView.setTextColor(Colors.textPrimary);
    titleView.setTextSize(16);
    titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
    labels.addView(titleView);
    TextView descriptionView = new TextView(this);
    descriptionView.setText(description);
    descriptionView.setTextColor(Colors.textSecondary);
    descriptionView.setTextSize(12);
    labels.addView(descriptionView);
    row.addView(labels, labelParams);
    // ClickDispatcher gets both the dialog and the action for this row.
    row.setOnClickListener(new ClickDispatcher(dialog, action, 0));
    parent.addView(row);
  }

  public final void editCell(DocumentModel source, int index, DocumentCell cell) {
    // Ignored during a conversion, or when the model passed in is no longer the open document, as
    // happens when a callback from an earlier open arrives late.
    if (busy || source != document) return;
    EditText input = new EditText(this);
    input.setText(cell.value);
    // Puts the cursor at the end of the current value.
    input.setSelection(input.length());
    input.setMinLines(3);
    input.setMaxLines(12);
    input.setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12));
    new AlertDialog.Builder(this)
        .setTitle(cell.reference + DocumentUtils.getLocalizedString(this, R.string.edit_title_suffix))
        .setView(input)
        .setNegativeButton(DocumentUtils.getLocalizedString(this, R.string.cancel), null)
        .setPositiveButton(DocumentUtils.getLocalizedString(this, R.string.save),
            new EditConfirmListener(this, source, index, input)).show();
  }

  public final void exportDocument(int mode) {
    DocumentModel source = document;
    if (source == null || busy) return;
    // Mode 1 for these formats skips the picker: the document is converted in the background and
    // PdfWriteTask takes it from there.
    if (mode == 1) {
      boolean hwp = source instanceof HwpDocument;
      // These formats are converted to PDF in the background instead of through the picker
      if (hwp || source instanceof HwpxDocument || source instanceof DocxDocument
          || source instanceof PptxDocument || source instanceof XlsxDocument
          || source instanceof XlsSpreadsheet) {
        if (busy) return;
        String title = titleView.getText().toString();
        // HWP and HWPX use hwp, docx uses docx, and PPTX, XLSX and XLS fall through to html.
        String format = !hwp && !(source instanceof HwpxDocument)
            ? source instanceof DocxDocument ? "docx" : "html" : "hwp";
        // busy is set and the menu disabled before the task is queued, so the user cannot start a
        // second export or open another file meanwhile.
        busy = true;
        menuButton.setEnabled(false);
        AlertDialog dialog = showProgressDialog(DocumentUtils.getLocalizedString(this, R.string.converting_document));
        ioExecutor.submit(new PdfWriteTask(this, source, format, title, dialog));
        return;
      }
    }
    exportMode = mode;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    String mimeType;
    // Modes 1 and 3 ask for a PDF, mode 2 for plain text, and any other mode for the document's
    // own MIME type, replaced by application/octet-stream when MimeTypeMap does not know it.
    if (mode == 1 || mode == 3) mimeType = "application/pdf";
    else if (mode == 2) mimeType = "text/plain";
    else {
      mimeType = document.getMimeType();
      if (!MimeTypeMap.getSingleton().hasMimeType(mimeType)) mimeType = "application/octet-stream";
    }
    intent.setType(mimeType);
    String fileName;
    // PDF exports are named after the toolbar title, text exports after the PPTX display name, and
    // everything else, including text from other formats, after the document's file name.
    if (mode == 1 || mode == 3)
      fileName = DocumentUtils.withExtension(titleView.getText().toString(), "pdf");
    else if (mode == 2 && document instanceof PptxDocument)
      fileName = DocumentUtils.withExtension(((PptxDocument) document).displayName, "txt");
    else fileName = document.getFileName();
    intent.putExtra(Intent.EXTRA_TITLE, fileName);
    createDocumentLauncher.launch(intent);
  }

  public final void openDocument(Uri uri) {
    if (busy) {
      Toast.makeText(this, DocumentUtils.getLocalizedString(this, R.string.current_document_open),
          Toast.LENGTH_SHORT).show();
      return;
    }
    // The number is taken before closeDocument runs, so the new open already has its own
    // generation while the old viewer is torn down.
    int generation = ++openGeneration;
    closeDocument();
    String displayName = null;
    // Only content URIs are asked for a display name; a failing query is ignored and the fallback
    // below applies.
    if ("content".equals(uri.getScheme())) {
      try {
        String name = null;
        try (Cursor cursor = getContentResolver().query(uri,
            new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
          if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
        }
        if (name != null) {
          // A name made only of whitespace, checked by code point so surrogate pairs are stepped
          // over whole, is treated as missing.
          for (int i = 0; i < name.length(); ) {
            int codePoint = name.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
              displayName = name;
              break;
            }
            i += Character.charCount(codePoint);
          }
        }
      } catch (Exception ignored) {}
    }
    if (displayName == null) {
      String segment = uri.getLastPathSegment();
      // Falls back to the URI's last path segment, or to a fixed default when even that is null.
      displayName = segment == null ? "\ubb38\uc11c" : segment;
    }
    AlertDialog progress = showProgressDialog(DocumentUtils.getLocalizedString(this, R.string.opening_document));
    // The progress dialog and generation go with the task; nothing else happens here once it is
    // queued.
    ioExecutor.submit(new DocumentOpenTask(this, uri, displayName, progress, generation));
  }

  public final void closeDocument() {
    if (imageView != null) {
      Drawable drawable = imageView.getDrawable();
      // Animated drawables exist only from P on, and are stopped before being released from the
      // view.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
          && drawable instanceof AnimatedImageDrawable)
        ((AnimatedImageDrawable) drawable).stop();
      imageView.setImageDrawable(null);
      imageView = null;
    }
    if (hwpView != null) {
      android.view.ViewParent parent = hwpView.getParent();
      // Each web view is detached from its parent before destroy(), since a WebView still attached
      // to the window should not be destroyed.
      if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(hwpView);
      hwpView.destroy();
      hwpView = null;
      hwpViewDisabled = false;
    }
    if (docxView != null) {
      android.view.ViewParent parent = docxView.getParent();
      if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(docxView);
      docxView.destroy();
      docxView = null;
      docxViewDisabled = false;
    }
    if (slideView != null) {
      android.view.ViewParent parent = slideView.getParent();
      if (parent instanceof ViewGroup) ((ViewGroup) parent).removeView(slideView);
      SlideNavigator navigator = slideView;
      // The closed flag keeps a navigator from being shut down twice; bumping loadGeneration and
      // shutting down its loader stop pending slide loads before the web view is destroyed.
      if (!navigator.closed) {
        navigator.closed = true;
        navigator.loadGeneration++;
        navigator.loader.shutdownNow();
        WebView slideWebView = navigator.webView;
        if (slideWebView.getParent() != null) navigator.removeView(slideWebView);
        slideWebView.destroy();
      }
      slideView = null;
      slideViewDisabled = false;
    }
    if (pageAdapter != null) {
      pageAdapter.close();
      pageAdapter = null;
    }
    // The page list, footer, rows and sheet are only dropped from these fields here; their views
    // stay in contentFrame until something replaces its children.
    pageList = null;
    footer = null;
    if (document != null) {
      document.close();
      document = null;
    }
    if (cachedFile != null) {
      if (!cachedFile.delete())
        Log.w("MunseoCache", "Unable to remove the opened document cache entry");
      cachedFile = null;
    }
    rowAdapter = null;
    sheetView = null;
  }

  public final void installUpdate() {
    File apk = pendingUpdateApk;
    // Nothing to do without a downloaded file still on disk, or once the activity is being
    // destroyed.
    if (apk == null || !apk.isFile() || destroyed) return;
    try {
      // The authority is the package name plus .updates and has to match a FileProvider declared
      // with that authority, or getUriForFile throws and the error dialog appears.
      Uri uri = FileProvider.getUriForFile(this,
          getPackageName() + ".updates", apk);
      Intent install = new Intent(Intent.ACTION_VIEW);
      install.setDataAndType(uri, "application/vnd.android.package-archive");
      // ClipData together with the read grant lets the installer open the content URI.
      install.setClipData(ClipData.newRawUri(DocumentUtils.getLocalizedString(this, R.string.update_package_label), uri));
      install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      startActivity(install);
      statusView.setText(DocumentUtils.getLocalizedString(this, R.string.update_install_prompt));
      // Cleared only after startActivity succeeds; on failure the file stays pending, so a later
      // call can try again.
      pendingUpdateApk = null;
    } catch (Exception e) {
      showError(DocumentUtils.getLocalizedString(this, R.string.update_install_error), e);
    }
  }

  public final File copyToCache(Uri uri, String displayName) throws IOException {
    File cacheDirectory = new File(getCacheDir(), "opened_documents");
    if (!cacheDirectory.exists() && !cacheDirectory.mkdirs())
      throw new IllegalStateException(DocumentUtils.getLocalizedString(this, R.string.cache_directory_error));
    boolean blank = true;
    for (int i = 0; i < displayName.length(); ) {
      int codePoint = displayName.codePointAt(i);
      if (!Character.isWhitespace(codePoint)) {
        blank = false;
        break;
      }
      i += Character.charCount(codePoint);
    }
    // A blank name is replaced by a fixed default, as openDocument does.
    if (blank) displayName = "\ubb38\uc11c";
    // Path separators, reserved characters and control characters become underscores, so a/b:c.pdf
    // becomes a_b_c.pdf.
    String safeName = displayName.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
    // Keeps the last 120 characters, so the extension survives on very long names.
    if (safeName.length() > 120) safeName = safeName.substring(safeName.length() - 120);
    // The millisecond prefix keeps two opens of the same name from writing to one file.
    File target = new File(cacheDirectory, System.currentTimeMillis() + "_" + safeName);
    try {
      try (InputStream input = getContentResolver().openInputStream(uri);
           FileOutputStream output = new FileOutputStream(target)) {
        if (input == null)
          throw new IllegalArgumentException(DocumentUtils.getLocalizedString(this, R.string.document_read_error));
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int read;
        while ((read = input.read(buffer)) != -1) {
          total += read;
          // 104857600 is 100 × 1024 × 1024; the limit is checked before each write, so the file on
          // disk never passes it.
          if (total > 104857600L)
            throw new IllegalArgumentException(DocumentUtils.getLocalizedString(this, R.string.file_too_large));
          output.write(buffer, 0, read);
        }
      }
      return target;
    } catch (Exception e) {
      // Any failure, including the size limit, deletes the partial copy and rethrows the same
      // exception.
      target.delete();
      throw e;
    }
  }

  public final Drawable decodeImageDrawable(File source) throws IOException {
    // From P on ImageDecoder is used, which can return an animated drawable that closeDocument
    // later stops; SampleSizeListener is given the decode configuration.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return ImageDecoder.decodeDrawable(
        ImageDecoder.createSource(source), new SampleSizeListener());
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    // The first pass reads only the dimensions; a file that is not an image leaves them unset and
    // the check below throws.
    BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
    int largest = Math.max(bounds.outWidth, bounds.outHeight);
    if (largest < 1) throw new IllegalArgumentException(DocumentUtils.getLocalizedString(this, R.string.image_parse_error));
    // Divides with rounding up so the longest side ends at about 4096 px or less; a 10000 px side
    // gives (10000 + 4095) / 4096 = 3.
    bounds.inSampleSize = Math.max(1, (largest + 4095) / 4096);
    bounds.inJustDecodeBounds = false;
    Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), bounds);
    if (bitmap == null) throw new IllegalArgumentException(DocumentUtils.getLocalizedString(this, R.string.image_parse_error));
    return new BitmapDrawable(getResources(), bitmap);
  }

  public final AlertDialog showProgressDialog(String label) {
    LinearLayout row = new LinearLayout(this);
    row.setGravity(Gravity.CENTER_VERTICAL);
    row.setPadding(dpToPx(24), dpToPx(20), dpToPx(24), dpToPx(20));
    ProgressBar progress = new ProgressBar(this);
    row.addView(progress, new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40)));
    TextView message = new TextView(this);
    message.setText(label);
    message.setTextSize(16);
    message.setPadding(dpToPx(16), 0, 0, 0);
    row.addView(message, new LinearLayout.LayoutParams(0,
        LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    // The dialog cannot be cancelled by back or an outside touch, so whoever receives it has to
    // dismiss it.
    AlertDialog dialog = new AlertDialog.Builder(this).setView(row).setCancelable(false).create();
    dialog.show();
    return dialog;
  }

  public final void showError(String title, Throwable error) {
    String message = error.getMessage();
    boolean blank = true;
    if (message != null) {
      for (int i = 0; i < message.length(); ) {
        int codePoint = message.codePointAt(i);
        if (!Character.isWhitespace(codePoint)) {
          blank = false;
          break;
        }
        i += Character.charCount(codePoint);
      }
    }
    // An exception without a usable message is shown by its class name, such as
    // NullPointerException.
    if (blank) message = error.getClass().getSimpleName();
    new AlertDialog.Builder(this).setTitle(title)
        .setMessage("ko".equals(DocumentUtils.getLanguage(this)) ? message
            : DocumentUtils.getLocalizedString(this, R.string.error_message, message))
        .setPositiveButton(DocumentUtils.getLocalizedString(this, R.string.confirm), null).show();
    // The status line repeats the message in Korean and the dialog title otherwise.
    String status = "ko".equals(DocumentUtils.getLanguage(this)) ? message : title;
    statusView.setText(DocumentUtils.getLocalizedString(this, R.string.viewer_error_with_reason, status));
  }

  @Override public final void onDestroy() {
    // Set first, so methods that check destroyed stop while the rest of the cleanup runs.
    destroyed = true;
    if (printJob != null) {
      printJob.cleanup();
      printJob = null;
    }
    updating = false;
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
    // Makes the generation of any open still in flight out of date before its viewer state is
    // cleared.
    openGeneration++;
    closeDocument();
    // shutdownNow interrupts running tasks and drops queued ones on both threads.
    ioExecutor.shutdownNow();
    backgroundExecutor.shutdownNow();
    super.onDestroy();
  }
}
