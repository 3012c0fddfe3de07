package app.sheet;

import api.MarginType;
import api.PrintJob;

import app.document2.DocumentHelper;

import config.Settings;

import holder.Holder;

import logging.Logger;

import model.RecordStream;

import util.Hex;

import java.util.Spliterator;
import java.util.TreeMap;

import records.CellRecord;
import records.MarginValue;
import records.PageSetupData;
import records.RowSpan;

import sheetdata.RecordIterator;
import sheetdata.RecordList;
import sheetdata.SheetSettings;

import text.Messages;

public final class SheetCells implements PrintJob
{
    public static final Logger log = DocumentHelper.getLogger(SheetCells.class);

    public final FormulaRecord book;
    public final RecordStream store;
    public final java.util.TreeMap rows;
    public int firstRow = -1;
    public int lastRow = -1;

    static
    {
        Settings.register(20, "HSSFSheet.RowInitialCapacity");
    }

    public SheetCells(FormulaRecord params, RecordStream recordStream)
    {
        store = recordStream;
        rows = new TreeMap();
        book = params;
        // Fails fast with a NullPointerException when params is null.
        params.getClass();

        // Spans already in the store become rows with empty=false, so addRow does not add them to
        // the store a second time.
        for (RowSpan span = this.store.nextSpan();
             span != null; span = this.store.nextSpan())
        {
            addRow(new LayoutUpdateTask(book, this, span), false);
        }

        final RecordList records = this.store.records.items;
        records.getClass();

        final RecordIterator cellIterator = new RecordIterator(records);
        final long sheetStartTime = System.currentTimeMillis();
        log.info().log("Time at start of cell creating in HSSF sheet = {}",
            Hex.builder().append(sheetStartTime));
        // hold this so we don't have to always lookup the row
        LayoutUpdateTask row = null;

        while (cellIterator.hasNext())
        {
            final CellRecord record = (CellRecord) cellIterator.next();
            final long recordStartTime = System.currentTimeMillis();
            int rowIx = record.rowIndex();

            // Records of the same row arrive together, so the row is looked up again only when the
            // row index changes.
            if ((row == null) || (row.rowIndex != rowIx))
            {
                row = (LayoutUpdateTask) rows.get(record.rowIndex());
                if (row == null)
                {
                    // A cell with no existing row gets a new span, registered in the store here;
                    // addRow is then told false so the span is not added twice.
                    RowSpan span = new RowSpan(record.rowIndex());
                    store.addSpan(span);
                    row = new LayoutUpdateTask(book, this, span);
                    addRow(row, false);
                }
            }

            log.debug().log(new RecordSupplier(record));
            row.addCell(new ResourceUtil(row.firstColumn, row.lastColumn, record));
            // Widens the row's column span to cover this cell.
            this.updateBoundaries(record.columnIndex(), row.span);
            log.debug().log("record took {}ms",
                Hex.builder().append(System.currentTimeMillis() - recordStartTime));
        }

        log.info().log("total sheet cell creation took {}ms",
            Hex.builder().append(System.currentTimeMillis() - sheetStartTime));
    }

    /**
     * A row with an index already present is replaced. firstRow and lastRow start at -1, so adding
     * rows 5 then 2 gives firstRow 2 and lastRow 5.
     */
    public final void addRow(LayoutUpdateTask row, boolean empty)
    {
        rows.put(row.rowIndex, row);
        if (empty)
        {
            store.addSpan(row.span);
        }
        int size = rows.size();
        // On the first insert both bounds are forced, otherwise firstRow would stay at its -1
        // start value.
        final boolean first = size == 1;
        int rowIx = row.rowIndex;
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
     * span.last is exclusive. A span with first and last both 0 counts as unset, so a first cell
     * at column 3 gives first 3 and last 4.
     */
    private void updateBoundaries(int cellIx, RowSpan span)
    {
        int firstIx = span.first;
        int lastIx = span.last;
        boolean initialized = (firstIx|lastIx) == 0;
        if (initialized)
        {
            span.first = cellIx;
            span.last = cellIx + 1;
        }
        else if (cellIx < firstIx)
        {
            span.first = cellIx;
        }
        else if (cellIx > lastIx)
        {
            span.last = cellIx + 1;
        }
    }

    public double getMargin(MarginType marginType)
    {
        RecordStream records = this.store;

        // Header and footer margins come from the page setup record and are chosen by ordinal. All
        // other margins are chosen by code.
        switch (marginType.ordinal())
        {
            // header margin
            case 4:
                return records.getSettings().pageSetup.headerMargin;
            // footer margin
            case 5:
                return records.getSettings().pageSetup.footerMargin;
            default:
                SheetSettings setupRecord = records.getSettings();
                short margin = marginType.code;

                MarginValue marginRecord;
                switch (margin)
                {
                    case 0:
                        marginRecord = setupRecord.left;
                        break;
                    case 1:
                        marginRecord = setupRecord.right;
                        break;
                    case 2:
                        marginRecord = setupRecord.top;
                        break;
                    case 3:
                        marginRecord = setupRecord.bottom;
                        break;
                    // Codes other than 0 to 3 throw IllegalArgumentException.
                    default:
                        setupRecord.getClass();
                        throw new IllegalArgumentException(
                            Messages.format(margin, "Unknown margin constant:  "));
                }

                if (marginRecord != null)
                {
                    return marginRecord.value();
                }

                // Without a stored record, left and right default to 0.75 and top and bottom to
                // 1.00.
                if (margin == 0 || margin == 1) return 0.75;
                if (margin == 2 || margin == 3) return 1.00;
                throw new IllegalArgumentException(
                    Messages.format(margin, "Unknown margin constant:  "));
        }
    }

    public Holder getPrintSetup()
    {
        PageSetupData setupRecord = this.store.getSettings().pageSetup;
        Holder holder = new Holder(13);
        holder.value = setupRecord;
        return holder;
    }

    /**
     * Rows are visited in ascending row index because they are held in a TreeMap.
     */
    @Override
    public Spliterator spliterator()
    {
        return rows.values().spliterator();
    }
}
