/*
 * Builds one list row in code: a vertical LinearLayout holding a bold 12sp title in the accent
 * colour, then a 17sp body text that spans the full width.
 */
package app.pdfview;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/** A compact held row: small cell label on its own line followed by the cell value. */
public final class ItemViewHolder { public final LinearLayout root; public final TextView titleView, bodyView;
    /**
     * Every spacing value is in dp, converted with the display density and rounded. At density 2,
     * for example, the padding is 36px on the sides, 20px on top and 24px at the bottom, the
     * body's extra line spacing is 10px, and its top margin is 8px.
     */
    public ItemViewHolder(ViewGroup parent){ int p=Math.round(18*parent.getResources().getDisplayMetrics().density); root=new LinearLayout(parent.getContext()); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(p,Math.round(10*parent.getResources().getDisplayMetrics().density),p,Math.round(12*parent.getResources().getDisplayMetrics().density)); titleView=new TextView(parent.getContext()); titleView.setTextColor(Colors.accent); titleView.setTypeface(Typeface.DEFAULT,Typeface.BOLD); titleView.setTextSize(12); root.addView(titleView); bodyView=new TextView(parent.getContext()); bodyView.setTextColor(Colors.text); bodyView.setGravity(Gravity.START); bodyView.setTextSize(17); bodyView.setLineSpacing(Math.round(5*parent.getResources().getDisplayMetrics().density),1f); LinearLayout.LayoutParams bodyParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT); bodyParams.topMargin=Math.round(4*parent.getResources().getDisplayMetrics().density); root.addView(bodyView,bodyParams); } }
