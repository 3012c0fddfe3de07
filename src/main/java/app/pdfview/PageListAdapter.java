package app.pdfview;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import app.document.DocumentCell;
import kr.co.dorlavo.munseo.R;

import java.util.List;

/** List adapter showing each item's label and text; editable rows open the edit dialog on long press. */
public final class PageListAdapter extends BaseAdapter {
    /**
     * textSize is applied to the body text on every bind.
     */
    public final List<DocumentCell> items; public final ResponseResolver host; public float textSize=18f; public PageListAdapter(List<DocumentCell> items, ResponseResolver host){this.items=items;this.host=host;}
    public int getCount(){return items.size();} public Object getItem(int p){return items.get(p);} public long getItemId(int p){return p;}
    /**
     * Recycled rows reuse the holder kept in the view tag. Titles starting with the listed
     * paragraph or line prefixes are hidden. Editable rows get a white background and a
     * long-press hint in their description. The listener is rebuilt on each bind so it targets the
     * current item and position.
     */
    public View getView(int p, View convert, ViewGroup parent){ ItemViewHolder h; View v; if(convert==null){h=new ItemViewHolder(parent); v=h.root; v.setTag(h);} else {h=(ItemViewHolder)convert.getTag(); v=convert;} DocumentCell item=items.get(p); h.titleView.setText(item.reference); h.titleView.setVisibility((item.reference.startsWith("본문 문단 ")||item.reference.startsWith("문단 ")||item.reference.startsWith("줄 "))?View.GONE:View.VISIBLE); h.bodyView.setText(item.value.isEmpty()?" ":item.value); h.bodyView.setTextSize(textSize); h.root.setBackgroundColor(item.editable?Color.WHITE:Colors.background); h.root.setContentDescription(item.editable?item.reference+", "+item.value+DocumentUtils.getLocalizedString(parent.getContext(), R.string.edit_long_press_hint):item.reference+", "+item.value); ItemLongClickListener longPress=new ItemLongClickListener(this, item, p); h.root.setOnLongClickListener(longPress); h.bodyView.setOnLongClickListener(longPress); h.titleView.setOnLongClickListener(longPress); return v; } }
