/*
 * Writes the text from a dialog's input field into one cell of the activity's current document
 * when the dialog reports a click. After the write succeeds it refreshes the row list, the sheet
 * table's selection label and drawing, and the status line. Any exception from the write or the
 * refresh is passed to the activity's error display.
 */
package app.pdfview;

import android.content.DialogInterface;
import android.widget.EditText;

import app.document.DocumentModel;
import kr.co.dorlavo.munseo.MainActivity;
import kr.co.dorlavo.munseo.R;

public final class EditConfirmListener implements DialogInterface.OnClickListener {
    public final MainActivity activity; public final DocumentModel document; public final int position; public final EditText input;
    public EditConfirmListener(MainActivity activity, DocumentModel document, int position, EditText input) { this.activity=activity; this.document=document; this.position=position; this.input=input; }
    public void onClick(DialogInterface dialog, int which) {
        // Does nothing while the activity is busy or if its document is no longer the same object
        // that the dialog was opened for.
        if (activity.busy || activity.document != document) return;
        try { activity.document.setCellValue(position, input.getText().toString());
            // Either view may be absent, so each refresh is guarded on its own.
            if (activity.rowAdapter != null) activity.rowAdapter.notifyDataSetChanged();
            if (activity.sheetView != null) { activity.sheetView.tableView.updateSelectionLabel(); activity.sheetView.tableView.invalidate(); }
            activity.statusView.setText(DocumentUtils.getLocalizedString(activity, R.string.edit_modified)); }
        catch (Exception e) { activity.showError(DocumentUtils.getLocalizedString(activity, R.string.edit_apply_failed), e); }
    }
}
