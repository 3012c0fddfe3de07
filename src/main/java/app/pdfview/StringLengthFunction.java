/*
 * Maps a String to its length in UTF-16 char units as a long. A non-String value throws
 * ClassCastException.
 */
package app.pdfview;

import java.util.function.ToLongFunction;

public final class StringLengthFunction implements ToLongFunction {
    @Override
    public long applyAsLong(Object value) {
        return ((String) value).length();
    }
}
