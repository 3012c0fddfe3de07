/*
 * Loads a binary Excel workbook with Apache POI and turns it into two structures: per-sheet layout
 * data wrapped in a SheetReader, and a flat list of display cells. The layout data covers print
 * settings, sizes, breaks, merged ranges, styles and cell type sets. The constructor reads
 * everything in two passes over the sheets: the first builds layouts and styles, the second builds
 * the cell list. Because cells and workbookCells stay index-aligned, setCellValue can use one
 * position to update the POI cell, the layout and the shown text. write serializes the in-memory
 * workbook, including edits.
 */
package app.document;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFName;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.PageMargin;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.ss.util.CellReference;

import app.pdfview.DocumentUtils;
import encryption.Border;

public final class XlsSpreadsheet extends DocumentModel {
    public final HSSFWorkbook workbook;
    public final String fileName;
    /**
     * Holds the POI Cell behind the entry of cells at the same index, or null for sheet header and
     * notice entries, so both lists always have equal length.
     */
    public final ArrayList workbookCells = new ArrayList();

    /**
     * One layout per workbook sheet, in workbook order, so a workbook sheet index selects its
     * layout.
     */
    public final SheetReader sheets;

    /**
     * All reading happens here; any failure, including a checked IOException from opening or
     * parsing the file, propagates unchanged through sneakyThrow.
     */
    public XlsSpreadsheet(File file, String fileName) {
        this.fileName = fileName;
        try {
            ArrayList hssfSheets;
            try (FileInputStream fileIn = new FileInputStream(file)) {
                HSSFWorkbook loadedWorkbook = new HSSFWorkbook(fileIn);
                hssfSheets = new ArrayList();
                loadedWorkbook.forEach(hssfSheets::add);
                this.workbook = loadedWorkbook;
            }
            ArrayList sheets = new ArrayList();
            // Cell styles already built, keyed by style index
            HashMap stylesByIndex = new HashMap();
            // Number of cells whose styles have been collected
            int styledCells = 0;
            // Zero-based sheet index. Name records below refer to sheets by sheetIndex + 1.
            int sheetIndex = 0;
            // First pass: one layout per sheet, in workbook order; sheetIndex is also compared
            // with each defined name's sheet index.
            while (true) {
                if (sheetIndex >= hssfSheets.size()) {
                    break;
                }
                HSSFSheet sheet = (HSSFSheet) hssfSheets.get(sheetIndex);
                Sheet layout = new Sheet();
                layout.defaultColWidth = sheet.getDefaultColumnWidth();
                // Heights are stored in twentieths of a point, so dividing by 20 gives points: 300
                // becomes 15.0.
                layout.defaultRowHeight = sheet.getDefaultRowHeight() / 20.0f;
                HSSFPrintSetup printSetup = sheet.getPrintSetup();
                layout.landscape = printSetup.getLandscape();
                layout.horizontallyCentered = sheet.getHorizontallyCenter();
                layout.verticallyCentered = sheet.getVerticallyCenter();
                // fitToPage is assigned inside the expression, while fitToSize also needs the fit
                // to be exactly one page wide and one tall; a 1-by-2 fit sets only fitToPage.
                layout.fitToSize = (layout.fitToPage = sheet.getFitToPage()) && printSetup.getFitWidth() == 1 && printSetup.getFitHeight() == 1;
                layout.overThenDown = printSetup.getLeftToRight();
                // POI gives an empty array for a sheet without a break record, so the loop below
                // sees no breaks instead of null.
                for (int rowBreak : sheet.getRowBreaks()) {
                    // Row breaks are stored shifted by two, so a reported 4 becomes 6; column
                    // breaks below are shifted by one, so 3 becomes 4.
                    layout.rowBreaks.add(rowBreak + 2);
                }
                for (int columnBreak : sheet.getColumnBreaks()) {
                    layout.columnBreaks.add(columnBreak + 1);
                }
                // Takes the first defined name spelled exactly Print_Area whose sheet index equals
                // sheetIndex; the match is case-sensitive, later duplicates are ignored, and with
                // no match printArea stays null.
                Iterator nameIterator = this.workbook.getAllNames().iterator();
                HSSFName workbookNameRecord = null;
                while (true) {
                    if (!nameIterator.hasNext()) {
                        break;
                    }
                    HSSFName record = (HSSFName) nameIterator.next();
                    if ("Print_Area".equals(record.getNameName()) && record.getSheetIndex() == sheetIndex) {
                        workbookNameRecord = record;
                        break;
                    }
                }
                String printArea = workbookNameRecord == null ? null : workbookNameRecord.getRefersToFormula();
                // The sheet name is looked up by the sheet's position in its owning workbook, not
                // by sheetIndex.
                SheetReader.parsePrintArea(layout, printArea, sheet.getSheetName());
                // Title names are matched case-insensitively and every name is visited, so several
                // matches on this sheet call parsePrintTitles several times. A title name with an
                // out-of-range sheet index is seen in every pass and marks every layout invalid.
                Iterator titleNameIterator = this.workbook.getAllNames().iterator();
                while (true) {
                    if (!titleNameIterator.hasNext()) {
                        break;
                    }
                    HSSFName definedNameRecord = (HSSFName) titleNameIterator.next();
                    Set titleNames = Set.of("print_titles", "_xlnm.print_titles");
                    if (titleNames.contains(definedNameRecord.getNameName().toLowerCase(Locale.ROOT))) {
                        int nameSheetIndex = definedNameRecord.getSheetIndex();
                        if (nameSheetIndex < 0 || nameSheetIndex >= hssfSheets.size()) {
                            layout.printTitlesInvalid = true;
                        } else {
                            if (nameSheetIndex == sheetIndex) {
                                // A name with flag bit 2 set stops loading of the whole workbook.
                                // An empty token list gives no title text, and parsePrintTitles
                                // receives null.
                                String formulaToXlsx = definedNameRecord.getRefersToFormula();
                                if (formulaToXlsx != null) {
                                    // Whole-row and whole-column ranges are shortened to row or column references
                                    formulaToXlsx = formulaToXlsx.replaceAll("(?i)!\\$?A\\$?([1-9][0-9]*):\\$?IV\\$?([1-9][0-9]*)(?=,|$)", "!\\$$1:\\$$2").replaceAll("(?i)!\\$?([A-Z]{1,2})\\$?1:\\$?([A-Z]{1,2})\\$?65536(?=,|$)", "!\\$$1:\\$$2");
                                }
                                SheetReader.parsePrintTitles(layout, formulaToXlsx, sheet.getSheetName());
                            }
                        }
                    }
                }
                // POI gives margins in inches and they are scaled at 96 per inch, so 0.75 becomes
                // 72.0.
                layout.marginLeft = sheet.getMargin(PageMargin.LEFT) * 96.0d;
                layout.marginRight = sheet.getMargin(PageMargin.RIGHT) * 96.0d;
                layout.marginTop = sheet.getMargin(PageMargin.TOP) * 96.0d;
                layout.marginBottom = sheet.getMargin(PageMargin.BOTTOM) * 96.0d;
                // All 256 columns of the format get a width, even columns with no cells; POI
                // widths are in 1/256 of a character, so 2048 becomes 8.0.
                for (int col = 0; col < 256; col++) {
                    layout.columnWidths.put(col, sheet.getColumnWidth(col) / 256.0f);
                    if (sheet.isColumnHidden(col)) {
                        layout.hiddenColumns.add(col);
                    }
                }
                // Only rows present in the file are visited, so absent rows get no rowHeights or
                // hiddenRows entry.
                for (Row row : sheet) {
                    HSSFRow hssfRow = (HSSFRow) row;
                    // Row keys are one-based, matching the cell references.
                    // With bit 15 set, the sheet default height is used. Otherwise the low 15 bits
                    // hold the height, so 255 gives 12.75.
                    layout.rowHeights.put(hssfRow.getRowNum() + 1, hssfRow.getHeight() / 20.0f);
                    if (hssfRow.getZeroHeight()) {
                        layout.hiddenRows.add(hssfRow.getRowNum() + 1);
                    }
                    Iterator cellIterator = row.iterator();
                    while (cellIterator.hasNext()) {
                        Cell cell = (Cell) cellIterator.next();
                        // The counter is shared by all sheets and tested after incrementing, so
                        // only the first 30,000 cells of the workbook are styled. After that, each
                        // row stops at its first cell: row heights and hidden rows are still
                        // recorded, but later cells get no style, non-blank or type entries.
                        styledCells++;
                        if (styledCells > 30000) {
                            break;
                        }
                        HSSFCell hssfCell = (HSSFCell) cell;
                        HSSFCellStyle xfInfo = hssfCell.getCellStyle();
                        // The cache is keyed by XF index and spans the whole workbook, so cells
                        // sharing a format share one CellStyle, and the font and border lookups
                        // run once per index.
                        CellStyle style = (CellStyle) stylesByIndex.get(Integer.valueOf(xfInfo.getIndex()));
                        if (style == null) {
                            HSSFFont fontRecord = xfInfo.getFont(this.workbook);
                            FillPatternType fillPatternTypeValue = xfInfo.getFillPattern();
                            // A background color is read only for a solid foreground fill; any
                            // other pattern, including none, leaves it null.
                            Integer xlsxBackgroundColor = fillPatternTypeValue == FillPatternType.SOLID_FOREGROUND ? SheetReader.paletteColor(this.workbook, xfInfo.getFillForegroundColor()) : null;
                            Integer xfRecordFontColorToXlsx = SheetReader.paletteColor(this.workbook, fontRecord.getColor());
                            Border borderLeft = SheetReader.toCamelEntry(this.workbook, xfInfo.getBorderLeft(), xfInfo.getLeftBorderColor());
                            Border borderRight = SheetReader.toCamelEntry(this.workbook, xfInfo.getBorderRight(), xfInfo.getRightBorderColor());
                            Border borderTop = SheetReader.toCamelEntry(this.workbook, xfInfo.getBorderTop(), xfInfo.getTopBorderColor());
                            Border borderBottom = SheetReader.toCamelEntry(this.workbook, xfInfo.getBorderBottom(), xfInfo.getBottomBorderColor());
                            boolean bold = fontRecord.getBold();
                            short horizontalCode = xfInfo.getAlignment().getCode();
                            // Codes outside the enum's range are rejected before the name lookup.
                            if (horizontalCode < 0 || horizontalCode >= HorizontalAlignment.values().length) {
                                throw new IllegalArgumentException("Invalid HorizontalAlignment code: " + horizontalCode);
                            }
                            String horizontal;
                            // The switch uses code + 1, so code 0 reaches case 1 (GENERAL) and
                            // code 2 reaches case 3 (CENTER), which the next line turns into
                            // center.
                            switch (horizontalCode + 1) {
                                case 1:
                                    horizontal = "GENERAL";
                                    break;
                                case 2:
                                    horizontal = "LEFT";
                                    break;
                                case 3:
                                    horizontal = "CENTER";
                                    break;
                                case 4:
                                    horizontal = "RIGHT";
                                    break;
                                case 5:
                                    horizontal = "FILL";
                                    break;
                                case 6:
                                    horizontal = "JUSTIFY";
                                    break;
                                case 7:
                                    horizontal = "CENTER_SELECTION";
                                    break;
                                case 8:
                                    horizontal = "DISTRIBUTED";
                                    break;
                                default:
                                    throw new NullPointerException();
                            }
                            String ha = horizontal.toLowerCase(Locale.ROOT);
                            String formatName = xfInfo.getDataFormatString();
                            short formatCode = xfInfo.getDataFormat();
                            style = new CellStyle(xlsxBackgroundColor, xfRecordFontColorToXlsx, borderLeft, borderRight, borderTop, borderBottom, bold, ha, formatCode, formatName);
                            style.fontName = fontRecord.getFontName();
                            // Font heights are in twentieths of a point and integer division drops
                            // the remainder, so 230 becomes 11, not 11.5.
                            style.fontSize = (short)(fontRecord.getFontHeight() / 20);
                            style.italic = fontRecord.getItalic();
                            style.underline = fontRecord.getUnderline() != 0;
                            style.wrapText = xfInfo.getWrapText();
                            style.shrinkToFit = xfInfo.getShrinkToFit();
                            // A negative indent from the record is clamped to zero.
                            style.indent = Math.max(0, xfInfo.getIndention());
                            // Style index 0 supplies the workbook's default font, which is stored
                            // on each new style and read again for each new XF index.
                            HSSFCellStyle defaultXf = this.workbook.getCellStyleAt(0);
                            HSSFFont defaultFontRecord = defaultXf.getFont(this.workbook);
                            style.defaultFontName = defaultFontRecord.getFontName();
                            style.defaultFontSize = (short)(defaultFontRecord.getFontHeight() / 20);
                            short verticalCode = xfInfo.getVerticalAlignment().getCode();
                            if (verticalCode < 0 || verticalCode >= VerticalAlignment.values().length) {
                                throw new IllegalArgumentException("Invalid VerticalAlignment code: " + verticalCode);
                            }
                            String valign;
                            // Same code + 1 scheme as above: code 0 is TOP and code 2 is BOTTOM,
                            // stored in lower case.
                            switch (verticalCode + 1) {
                                case 1:
                                    valign = "TOP";
                                    break;
                                case 2:
                                    valign = "CENTER";
                                    break;
                                case 3:
                                    valign = "BOTTOM";
                                    break;
                                case 4:
                                    valign = "JUSTIFY";
                                    break;
                                case 5:
                                    valign = "DISTRIBUTED";
                                    break;
                                default:
                                    throw new NullPointerException();
                            }
                            style.verticalAlignment = valign.toLowerCase(Locale.ROOT);
                            stylesByIndex.put(Integer.valueOf(xfInfo.getIndex()), style);
                        }
                        int rowIndex = hssfCell.getRowIndex();
                        // Builds a one-based A1-style reference: column index 27 on row index 4
                        // gives AB5. The mask keeps the low 16 bits of the column index.
                        String xlsxCellRef = CellReference.convertNumToColString(hssfCell.getColumnIndex() & 65535) + (rowIndex + 1);
                        // Blank cells still get a style entry under their reference.
                        layout.cellStyles.put(xlsxCellRef, style);
                        if (hssfCell.getCellType() != CellType.BLANK) {
                            layout.nonBlankCells.add(xlsxCellRef);
                        }
                        // Formula cells are classified by their cached result type
                        int cellTypeToXlsx = (hssfCell.getCellType() == CellType.FORMULA ? hssfCell.getCachedFormulaResultType() : hssfCell.getCellType()).ordinal() + 1;
                        // Ordinal + 1 over POI's CellType order (_NONE, NUMERIC, STRING, FORMULA,
                        // BLANK, BOOLEAN, ERROR) makes 2 numeric and 3 text, so a formula with a
                        // cached string result lands in textCells.
                        if (cellTypeToXlsx == 3) {
                            layout.textCells.add(xlsxCellRef);
                        }
                        if (cellTypeToXlsx == 2) {
                            layout.numericCells.add(xlsxCellRef);
                        }
                    }
                }
                ArrayList regions = new ArrayList();
                for (int i = 0; i < sheet.getNumMergedRegions(); i++) {
                    regions.add(sheet.getMergedRegion(i));
                }
                Iterator regionIterator = regions.iterator();
                while (regionIterator.hasNext()) {
                    CellRangeAddress region = (CellRangeAddress) regionIterator.next();
                    // Rows become one-based while columns stay zero-based, so A1:B2 becomes
                    // CellRange(1, 2, 0, 1).
                    layout.mergedRanges.add(new CellRange(region.getFirstRow() + 1, region.getLastRow() + 1, region.getFirstColumn(), region.getLastColumn()));
                }
                Sheet.normalize(layout);
                sheets.add(layout);
                sheetIndex++;
            }
            // The layouts are wrapped only after every sheet is processed, keeping workbook order.
            this.sheets = new SheetReader(sheets);
            // Second pass: builds the display list, adding to cells and workbookCells together so
            // their indexes stay aligned.
            Iterator iterator = this.workbook.iterator();
            int cellCount = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                HSSFSheet sheet = (HSSFSheet) iterator.next();
                // Each sheet starts with a read-only header row whose workbookCells slot is null.
                cells.add(new DocumentCell("시트 · " + sheet.getSheetName(), "", false));
                workbookCells.add(null);
                Iterator rowIterator = sheet.iterator();
                while (rowIterator.hasNext()) {
                    Row row = (Row) rowIterator.next();
                    Iterator cellIterator = row.iterator();
                    while (cellIterator.hasNext()) {
                        Cell cell = (Cell) cellIterator.next();
                        // cellCount is shared by all sheets and counts only data cells, not
                        // headers. At the 10,001st cell, a read-only notice with a null slot is
                        // appended and the constructor returns, so later cells and sheets are left
                        // out of the list although the first pass covered every sheet. The return
                        // also skips the sheet-count check, which can only fail when this point is
                        // never reached.
                        if (cellCount >= 10000) {
                            cells.add(new DocumentCell("안내", "처음 10,000개 셀까지만 표시합니다.", false));
                            workbookCells.add(null);
                            return;
                        }
                        HSSFCell hssfCell = (HSSFCell) cell;
                        int rowIndex = hssfCell.getRowIndex();
                        String xlsxCellRef = CellReference.convertNumToColString(hssfCell.getColumnIndex() & 65535) + (rowIndex + 1);
                        CellType valueType = hssfCell.getCellType() == CellType.FORMULA ? hssfCell.getCachedFormulaResultType() : hssfCell.getCellType();
                        String cellContent = "";
                        // Here the plain ordinal is used, without the + 1 of the first pass: 1 is
                        // NUMERIC, 2 STRING, 5 BOOLEAN and 6 ERROR. Blank cells and any other kind
                        // keep an empty string.
                        int valueKind = valueType.ordinal();
                        if (valueKind != 1) {
                            if (valueKind == 2) {
                                cellContent = hssfCell.getStringCellValue();
                            } else if (valueKind != 5) {
                                if (valueKind == 6) {
                                    // Error cells show their numeric error code after the label.
                                    cellContent = "오류 " + ((int) hssfCell.getErrorCellValue());
                                }
                            } else {
                                // Booleans are shown as TRUE or FALSE.
                                cellContent = Boolean.toString(hssfCell.getBooleanCellValue()).toUpperCase(Locale.ROOT);
                            }
                            // Editability follows the stored cell type, not the cached result, so
                            // every formula entry is read-only even when it shows text.
                            cells.add(new DocumentCell(xlsxCellRef, cellContent, hssfCell.getCellType() != CellType.FORMULA));
                            workbookCells.add(cell);
                            cellCount++;
                        } else {
                            // Numbers, including cached formula numbers, are formatted with the
                            // cell's own format string and format index.
                            cellContent = NumberFormatter.formatNumber(hssfCell.getNumericCellValue(), hssfCell.getCellStyle().getDataFormatString(), hssfCell.getCellStyle().getDataFormat());
                            cells.add(new DocumentCell(xlsxCellRef, cellContent, hssfCell.getCellType() != CellType.FORMULA));
                            workbookCells.add(cell);
                            cellCount++;
                        }
                    }
                }
            }
            // With no sheets both passes add nothing, and construction fails with a message that
            // no worksheet was found.
            if (this.workbook.getNumberOfSheets() == 0) {
                throw new IllegalArgumentException("XLS 워크시트를 찾지 못했습니다.");
            }
        } catch (Throwable e) {
            // Every throwable, including errors, is rethrown as is.
            throw sneakyThrow(e);
        }
    }

    /**
     * Casts to an inferred type parameter so any throwable, checked or not, can be thrown without
     * a throws clause; the RuntimeException return type only lets callers write throw, since the
     * method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    @Override
    public String getMimeType() {
        return "application/vnd.ms-excel";
    }

    /**
     * Builds the output name from the name given at construction, passing xls as the extension.
     */
    @Override
    public String getFileName() {
        return DocumentUtils.revisedFileName(fileName, "xls");
    }

    /**
     * The position indexes both cells and workbookCells. Entries with no POI cell (sheet headers,
     * the notice) and read-only formula entries are ignored, a null value blanks the cell, and an
     * index outside the lists throws from ArrayList.get.
     */
    @Override
    public void setCellValue(int position, String value) {
        Cell cell = (Cell)workbookCells.get(position);
        if (cell == null) {
            return;
        }
        if (!cells.get(position).editable) {
            return;
        }
        if (value == null) {
            cell.setBlank();
        } else {
            // 32,767 characters is the longest text this format allows in a cell; the check runs
            // before any change, so a rejected value leaves the cell, layout and list as they
            // were.
            if (value.length() > 32767) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "The maximum length of cell contents (text) is %d characters", (short)32767));
            }
            cell.setCellValue(value);
        }
        HSSFCell editedCell = (HSSFCell)cell;
        // The sheet's workbook position selects its layout, which works because the layouts were
        // built in workbook order.
        int modifiedSheetIndex = workbook.getSheetIndex(editedCell.getSheet());
        Sheet sheet = sheets.getSheet(modifiedSheetIndex);
        int cellRowIndex = editedCell.getRowIndex();
        // After a text write the type is STRING and after setBlank it is BLANK, so updateCell gets
        // true or false accordingly.
        boolean isTextCell = editedCell.getCellType() == CellType.STRING;
        String cellRef = CellReference.convertNumToColString(editedCell.getColumnIndex() & 65535) + (cellRowIndex + 1);
        sheet.updateCell(cellRef, isTextCell);
        DocumentCell existingCellData = cells.get(position);
        // A blanked cell is shown as an empty string.
        if (value == null) {
            value = "";
        }
        existingCellData.value = value;
        // Marks unsaved edits; nothing in this class clears it.
        modified = true;
    }

    @Override
    public void close() {
        // Errors while closing the workbook are discarded, so close never throws.
        try {
            workbook.close();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void write(OutputStream os) throws IOException {
        // The workbook is serialized into buffer first and then copied to os. This method leaves
        // os open.
        try(ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
            this.workbook.write(buffer);
            // Nothing reaches os until the whole workbook has been written, so a POI failure
            // leaves os untouched.
            buffer.writeTo(os);
        }
    }
}
