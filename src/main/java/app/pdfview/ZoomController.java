/*
 * Floating rounded bar of page controls: previous and next buttons around a page message, plus
 * buttons for reset zoom, portrait and the menu, each running its action through a
 * ClickDispatcher. The bar starts hidden. showAndAutoHide reveals it and schedules hideRunnable
 * after 3.5 seconds unless touch exploration is on. setMessage changes the text and dims disabled
 * arrows, and detaching from the window cancels any pending hide.
 */
package app.pdfview;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

public final class ZoomController extends LinearLayout {
    public final ImageButton leftButton;
    public final ImageButton rightButton;
    public final TextView messageView;
    /**
     * One instance, kept in a field, so removeCallbacks can find the same runnable that
     * postDelayed scheduled.
     */
    public final DispatchRunnable hideRunnable = new DispatchRunnable(0, this);

    public ZoomController(MainActivity activity,
                   ViewerActionTask prev,
                   ViewerActionTask next,
                   ViewerActionTask resetZoom,
                   ViewerActionTask portrait,
                   ViewerActionTask menu) {
        super(activity);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(dp(6), 0, dp(6), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xEE19342D);
        background.setCornerRadius(dp(28));
        setBackground(background);
        setElevation(dp(8));

        // Children are laid out in addView order: prev, message, next, then reset zoom, portrait
        // and menu.
        leftButton = createButton(R.drawable.ic_previous, DocumentUtils.getLocalizedString(getContext(), R.string.page_bar_previous), prev);
        messageView = new TextView(activity);
        messageView.setGravity(Gravity.CENTER);
        messageView.setTextColor(0xFFFFFFFF);
        messageView.setTextSize(12);
        // Fixed 64dp by 48dp slot, so a longer message is clipped rather than widening the bar.
        addView(messageView, new LayoutParams(dp(64), dp(48)));
        rightButton = createButton(R.drawable.ic_next, DocumentUtils.getLocalizedString(getContext(), R.string.page_bar_next), next);
        // Each button is added to the bar inside createButton; only the two arrows are kept for
        // enabling later.
        createButton(R.drawable.ic_reset_zoom, DocumentUtils.getLocalizedString(getContext(), R.string.page_bar_reset_zoom), resetZoom);
        createButton(R.drawable.ic_portrait, DocumentUtils.getLocalizedString(getContext(), R.string.page_bar_portrait), portrait);
        createButton(R.drawable.ic_menu, DocumentUtils.getLocalizedString(getContext(), R.string.page_bar_menu), menu);
        setVisibility(GONE);
    }

    public final ImageButton createButton(int iconResId, String labelText, Runnable action) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(iconResId);
        button.setImageTintList(ColorStateList.valueOf(0xFFFFFFFF));
        button.setContentDescription(labelText);
        button.setTooltipText(labelText);
        button.setPadding(dp(14), dp(14), dp(14), dp(14));
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xFFFFFFFF);
        background.setCornerRadius(dp(24));
        // With null content, the white rounded drawable only masks the translucent ripple and is
        // not drawn itself.
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF), null, background));
        button.setOnClickListener(new ClickDispatcher(this, action, 1));
        LayoutParams params = new LayoutParams(dp(48), dp(48));
        params.setMargins(dp(2), 0, dp(2), 0);
        addView(button, params);
        return button;
    }

    public final int dp(int value) {
        // Rounded to whole pixels: 48dp at density 2.75 gives 132.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public final void showAndAutoHide() {
        setVisibility(VISIBLE);
        // Removing before posting restarts the 3.5-second timer on each call instead of stacking
        // hides.
        removeCallbacks(hideRunnable);
        // With touch exploration on, the bar stays visible instead of hiding itself.
        AccessibilityManager manager = (AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE);
        if (manager != null && manager.isTouchExplorationEnabled()) return;
        postDelayed(hideRunnable, 3500);
    }

    public final void setMessage(String text, boolean leftEnabled, boolean rightEnabled) {
        messageView.setText(text);
        ImageButton left = leftButton;
        left.setEnabled(leftEnabled);
        ImageButton right = rightButton;
        right.setEnabled(rightEnabled);
        // Disabled arrows are drawn at 35% opacity so their state is visible.
        left.setAlpha(leftEnabled ? 1f : 0.35f);
        right.setAlpha(rightEnabled ? 1f : 0.35f);
    }

    @Override
    public final void onDetachedFromWindow() {
        // Prevents a hide from running after the bar has left the window.
        removeCallbacks(hideRunnable);
        super.onDetachedFromWindow();
    }
}
