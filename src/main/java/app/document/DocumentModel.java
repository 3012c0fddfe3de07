/*
 * Base type for editable documents: subclasses fill cells, apply edits by position, give their
 * MIME type and file name, and serialize to a stream; close does nothing unless overridden.
 */
package app.document;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class DocumentModel implements Closeable {
    public final ArrayList<DocumentCell> cells = new ArrayList<>();
    public boolean modified = false;

    public abstract String getMimeType();

    public abstract String getFileName();

    public abstract void setCellValue(int position, String text) throws IOException;

    @Override
    public void close() {
    }

    public abstract void write(OutputStream os) throws Exception;
}
