package app.sheet;

import api.PrintJob;

import java.util.Iterator;

public final class SheetIterator implements Iterator
{
    public final Iterator it;

    public SheetIterator(FormulaRecord book)
    {
        this.it = book.sheetList.iterator();
    }

    @Override
    public boolean hasNext()
    {
        return it.hasNext();
    }

    @Override
    public Object next()
    {
        // Throws ClassCastException if a sheet list entry is not a PrintJob.
        return (PrintJob) it.next();
    }

    /**
     * The iterator is read-only; remove always throws.
     */
    @Override
    public void remove()
    {
        throw new UnsupportedOperationException("remove method not supported on HSSFWorkbook.iterator(). Use Sheet.removeSheetAt(int) instead.");
    }
}
