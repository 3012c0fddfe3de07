/*
 * SheetCells indexes a sheet's RowRecords by row number and tracks the lowest and highest row
 * numbers. The constructor first registers the rows the record stream already holds. It then walks
 * the cell value records, creating any missing row and widening each row's column span to cover
 * its cells. getMargin and getPrintSetup read the sheet's page settings. spliterator exposes the
 * rows in ascending row order.
 */
package app.sheet;

import app.document2.DocumentHelper;

import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.util.Unbox;

import org.apache.poi.hssf.model.InternalSheet;
import org.apache.poi.hssf.record.BottomMarginRecord;
import org.apache.poi.hssf.record.CellValueRecordInterface;
import org.apache.poi.hssf.record.LeftMarginRecord;
import org.apache.poi.hssf.record.Margin;
import org.apache.poi.hssf.record.PrintSetupRecord;
import org.apache.poi.hssf.record.RightMarginRecord;
import org.apache.poi.hssf.record.RowRecord;
import org.apache.poi.hssf.record.TopMarginRecord;
import org.apache.poi.hssf.record.aggregates.PageSettingsBlock;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.PageMargin;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.TreeMap;

/**
 * The row records of one sheet by row index. HSSFRow and HSSFCell cannot be built from records
 * outside POI, so the rows here are the sheet's RowRecords; building them gives every cell a row
 * and widens each row's column span to its cells, as HSSFSheet does when it loads a sheet.
 */
public final class SheetCells
{
    public static final Logger log = DocumentHelper.getLogger(SheetCells.class);

    public final HSSFWorkbook book;
    public final InternalSheet store;
    /**
     * The TreeMap holds Integer row numbers mapped to RowRecords, and its sorted keys set the
     * order the spliterator yields.
     */
    public final java.util.TreeMap rows;
    /**
     * Both bounds stay -1 until addRow first runs.
     */
    public int firstRow = -1;
    public int lastRow = -1;

    public SheetCells(HSSFWorkbook workbook, InternalSheet recordStream)
    {
        store = recordStream;
        rows = new TreeMap();
        book = workbook;
        // Fails fast with a NullPointerException when workbook is null.
        workbook.getClass();

        for (RowRecord span = this.store.getNextRow();
             span != null; span = this.store.getNextRow())
        {
            // These rows came from the store itself, so empty=false keeps them from being added to
            // it a second time.
            addRow(span, false);
        }

        final Iterator cellIterator = this.store.getCellValueIterator();
        final long sheetStartTime = System.currentTimeMillis();
        log.atInfo().log("Time at start of cell creating in HSSF sheet = {}",
            Unbox.box(sheetStartTime));
        // hold this so we don't have to always lookup the row
        RowRecord row = null;

        while (cellIterator.hasNext())
        {
            final CellValueRecordInterface record = (CellValueRecordInterface) cellIterator.next();
            final long recordStartTime = System.currentTimeMillis();
            int rowIx = record.getRow();

            // Consecutive cells of the same row reuse the held RowRecord and skip the map lookup.
            if ((row == null) || (row.getRowNumber() != rowIx))
            {
                row = (RowRecord) rows.get(record.getRow());
                if (row == null)
                {
                    RowRecord span = new RowRecord(record.getRow());
                    // The new row is added to the store here, so addRow below is passed false to
                    // avoid a second store.addRow.
                    store.addRow(span);
                    row = span;
                    addRow(row, false);
                }
            }

            // RecordSupplier defers building the message text until debug output is actually
            // written.
            log.debug(new RecordSupplier(record));
            this.updateBoundaries(record.getColumn(), row);
            log.atDebug().log("record took {}ms",
                Unbox.box(System.currentTimeMillis() - recordStartTime));
        }

        log.atInfo().log("total sheet cell creation took {}ms",
            Unbox.box(System.currentTimeMillis() - sheetStartTime));
    }

    public final void addRow(RowRecord row, boolean empty)
    {
        rows.put(row.getRowNumber(), row);
        if (empty)
        {
            store.addRow(row);
        }
        // When size is 1 after the put, this is the only row, so both bounds are set whatever
        // their -1 start value. A repeated row number replaces its entry without growing the map.
        // Adding row 5 and then row 2 gives first=last=5, then firstRow=2.
        final boolean first = rows.size() == 1;
        int rowIx = row.getRowNumber();
        if (rowIx > lastRow || first)
        {
            lastRow = rowIx;
        }
        if (rowIx < firstRow || first)
        {
            firstRow = rowIx;
        }
    }

    /**
     * lastCol is kept one past the last cell. An unset span (0,0) becomes (3,4) for cell 3, cell 7
     * then moves lastCol to 8, and cell 1 moves firstCol to 1. A span whose stored values are both
     * 0 is treated as unset.
     */
    private void updateBoundaries(int cellIx, RowRecord span)
    {
        int firstIx = span.getFirstCol();
        int lastIx = span.getLastCol();
        boolean unset = (firstIx|lastIx) == 0;
        if (unset)
        {
            span.setFirstCol(cellIx);
            span.setLastCol(cellIx + 1);
        }
        else if (cellIx < firstIx)
        {
            span.setFirstCol(cellIx);
        }
        else if (cellIx >= lastIx)
        {
            span.setLastCol(cellIx + 1);
        }
    }

    public double getMargin(PageMargin marginType)
    {
        InternalSheet records = this.store;

        switch (marginType.ordinal())
        {
            // header margin
            case 4:
                // Header and footer margins are fields of the print setup record, not separate
                // margin records.
                return records.getPageSettings().getPrintSetup().getHeaderMargin();
            // footer margin
            case 5:
                return records.getPageSettings().getPrintSetup().getFooterMargin();
            default:
                PageSettingsBlock pageSettings = records.getPageSettings();
                // Legacy values 0 to 3 select the left, right, top and bottom margin records. Any
                // other value throws.
                short margin = marginType.getLegacyApiValue();

                Margin marginRecord;
                switch (margin)
                {
                    case 0:
                        marginRecord = marginRecord(pageSettings, LeftMarginRecord.sid);
                        break;
                    case 1:
                        marginRecord = marginRecord(pageSettings, RightMarginRecord.sid);
                        break;
                    case 2:
                        marginRecord = marginRecord(pageSettings, TopMarginRecord.sid);
                        break;
                    case 3:
                        marginRecord = marginRecord(pageSettings, BottomMarginRecord.sid);
                        break;
                    default:
                        pageSettings.getClass();
                        throw new IllegalArgumentException(
                            "Unknown margin constant:  " + margin);
                }

                if (marginRecord != null)
                {
                    return marginRecord.getMargin();
                }

                // With no stored record, left and right default to 0.75 and top and bottom to
                // 1.00.
                if (margin == 0 || margin == 1) return 0.75;
                if (margin == 2 || margin == 3) return 1.00;
                throw new IllegalArgumentException(
                    "Unknown margin constant:  " + margin);
        }
    }

    /**
     * The stored margin record with this sid, or null. PageSettingsBlock keeps its margin records
     * private, so they are found by visiting its records.
     */
    private static Margin marginRecord(PageSettingsBlock block, short sid)
    {
        // A lambda cannot assign a local variable, so a one-element array carries the match out.
        // If several records share the sid, the last one visited wins.
        final Margin[] found = new Margin[1];
        block.visitContainedRecords(r -> {
            if (r.getSid() == sid) found[0] = (Margin) r;
        });
        return found[0];
    }

    public HSSFPrintSetup getPrintSetup()
    {
        PrintSetupRecord setupRecord = this.store.getPageSettings().getPrintSetup();
        // HSSFPrintSetup's constructor is protected, so an empty subclass wraps the record.
        return new HSSFPrintSetup(setupRecord) {};
    }

    /**
     * Elements are RowRecords in ascending row-number order.
     */
    public Spliterator spliterator()
    {
        return rows.values().spliterator();
    }
}
