/*
 * Long-press handler for one list row that opens the activity's cell editor for its document,
 * position and cell.
 */
package app.pdfview;

import android.view.View;

import app.document.DocumentCell;
import app.document.DocumentModel;
import kr.co.dorlavo.munseo.MainActivity;

public final class ItemLongClickListener implements View.OnLongClickListener { public final PageListAdapter adapter; public final DocumentCell item; public final int position;
        /**
         * Always returns true, so the long press is consumed even for a cell that is not editable.
         * The casts require host.file to be a MainActivity and host.text to be a DocumentModel.
         */
        public ItemLongClickListener(PageListAdapter adapter, DocumentCell item, int position){this.adapter=adapter;this.item=item;this.position=position;} public boolean onLongClick(View v){if(item.editable)((MainActivity)adapter.host.file).editCell((DocumentModel)adapter.host.text,position,item);return true;} }
