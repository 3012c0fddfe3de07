/*
 * SheetIterator wraps the workbook's sheet iterator, passing hasNext straight through and casting
 * each element to Sheet. remove always throws UnsupportedOperationException, so sheets cannot be
 * dropped through this iterator.
 */
package app.sheet;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Sheet;

import java.util.Iterator;

public final class SheetIterator implements Iterator
{
    public final Iterator it;

    public SheetIterator(HSSFWorkbook book)
    {
        this.it = book.sheetIterator();
    }

    @Override
    public boolean hasNext()
    {
        return it.hasNext();
    }

    @Override
    public Object next()
    {
        // Throws ClassCastException if a sheet list entry is not a Sheet.
        return (Sheet) it.next();
    }

    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("remove method not supported on HSSFWorkbook.iterator(). Use Sheet.removeSheetAt(int) instead.");
    }
}
