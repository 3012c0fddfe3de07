package app.document;

import U0.Q;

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

import app.pdfview.DocumentUtils;
import p0.B0_2;
import p0.C3;
import p0.D1;
import p0.D2;
import p0.E3;
import p0.L_2;
import p0.M2;
import p0.R0_2;
import p0.W0_2;
import p0.X1;
import p0.Y0_2;
import p0.b3;
import p0.r1;
import p0.u2;

/**
 * Loads an XLS workbook and builds two views: one layout Sheet per worksheet, and a flat list of
 * cells for display and editing. Any failure while loading leaves the constructor unwrapped.
 */
public final class XlsSpreadsheet extends SpreadsheetDocument {
    public final x0.m_2 workbook;
    public final String fileName;
    /**
     * Runs parallel to cells at the same index. It holds the workbook cell, or null for sheet
     * header and notice rows, which setCellValue then ignores.
     */
    public final ArrayList cells2 = new ArrayList();

    public final SheetReader sheets;

    public XlsSpreadsheet(File file, String str) {
        this.fileName = str;
        try {
            o0.c_2 bookRecord;
            ArrayList arrayList;
            // The file is read only inside this block; every later step works on the loaded
            // workbook.
            try (FileInputStream fileIn = new FileInputStream(file)) {
                x0.m_2 loadedWorkbook = new x0.m_2(fileIn);
                bookRecord = loadedWorkbook.f;
                arrayList = loadedWorkbook.g;
                this.workbook = loadedWorkbook;
            }
            ArrayList sheets = new ArrayList();
            // Cell styles already built, keyed by style index
            HashMap hashMap = new HashMap();
            // Number of cells whose styles have been collected
            int i = 0;
            // Zero-based sheet index. Name records below refer to sheets by i2 + 1.
            int i2 = 0;
            while (true) {
                if (i2 >= arrayList.size()) {
                    break;
                }
                this.workbook.g(i2);
                x0.k_2 sheet = (x0.k_2) arrayList.get(i2);
                Sheet sheet2 = new Sheet();
                o0.b_2 internalSheet = sheet.a;
                sheet2.defaultColumnWidth = internalSheet.b.b;
                // Heights are stored in twentieths of a point, so a default of 300 becomes 15.0.
                sheet2.defaultRowHeight = internalSheet.c.c / 20.0f;
                H0.a_2 printSetup = sheet.c();
                sheet2.portrait = !u2.n.b(((u2) printSetup.b).g);
                sheet2.horizontallyCentered = internalSheet.d().e.b == 1;
                sheet2.verticallyCentered = internalSheet.d().f.b == 1;
                int optionsIndex = internalSheet.b((short) 129);
                E3 sheetOptions = (E3) (optionsIndex < 0 ? null : (D2) internalSheet.a.get(optionsIndex));
                // A single page needs fit-to-page on and both the fit width and the fit height
                // equal to 1.
                sheet2.fitToSinglePage = (sheet2.fitToPage = E3.i.b(sheetOptions.c)) && ((u2) sheet.c().b).e == 1 && ((u2) sheet.c().b).f == 1;
                sheet2.leftToRight = u2.m.b(((u2) sheet.c().b).g);
                q0.l_2 pageSettings = internalSheet.d();
                // An absent break record is replaced by an empty one, so the loop below sees no
                // breaks instead of null.
                if (pageSettings.a == null) {
                    pageSettings.a = new r1();
                }
                for (int i4 : pageSettings.a.n()) {
                    // Row breaks are stored shifted by 2 and column breaks by 1, so a row break at
                    // 9 is recorded as 11. Readers of these sets rely on that numbering.
                    sheet2.rowBreaks.add(i4 + 2);
                }
                q0.l_2 pageSettings2 = internalSheet.d();
                if (pageSettings2.b == null) {
                    pageSettings2.b = new C3();
                }
                for (int i5 : pageSettings2.b.n()) {
                    sheet2.columnBreaks.add(i5 + 1);
                }
                int i6 = i2 + 1;
                Iterator it = ((ArrayList) bookRecord.d().d).iterator();
                X1 workbookNameRecord = null;
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    X1 record = (X1) it.next();
                    // Takes the first record of kind 6 scoped to this sheet's one-based number.
                    // With none, the print area stays null.
                    if (record.g == 6 && record.e == i6) {
                        workbookNameRecord = record;
                        break;
                    }
                }
                String xlsxPrintArea = workbookNameRecord == null ? null : DocumentUtils.formulaToText(this.workbook, workbookNameRecord.i.i());
                x0.m_2 owner = sheet.c;
                // The sheet name is looked up by the sheet's position in its owning workbook, not
                // by i2.
                int sheetIndex = owner.g.indexOf(sheet);
                owner.g(sheetIndex);
                SheetReader.applyPrintArea(sheet2, xlsxPrintArea, ((p0.p_2) owner.f.d.get(sheetIndex)).e);
                Iterator it2 = Collections.unmodifiableList(this.workbook.h).iterator();
                while (true) {
                    if (!it2.hasNext()) {
                        break;
                    }
                    x0.e_2 definedNameRecord = (x0.e_2) it2.next();
                    Set set = Set.of("print_titles", "_xlnm.print_titles");
                    if (set.contains(definedNameRecord.b.n().toLowerCase(Locale.ROOT))) {
                        X1 nameRecord = definedNameRecord.b;
                        // Name records hold a one-based sheet number. A 0, or a number past the
                        // last sheet, flags this sheet, so one such name flags every sheet.
                        int i7 = nameRecord.e - 1;
                        if (i7 < 0 || i7 >= arrayList.size()) {
                            sheet2.hasInvalidPrintTitles = true;
                        } else {
                            X1 nameRecord2 = definedNameRecord.b;
                            // Only titles scoped to the current sheet are applied here.
                            if (nameRecord2.e - 1 == i2) {
                                // A name with flag bit 2 set stops loading of the whole workbook.
                                if ((nameRecord2.b & 2) != 0) {
                                    throw new IllegalStateException("Only applicable to named ranges");
                                }
                                Q[] ptgArr = nameRecord2.i.i();
                                // An empty token list gives no title text, and applyPrintTitles
                                // receives null.
                                String formulaToXlsx = ptgArr.length < 1 ? null : DocumentUtils.formulaToText(definedNameRecord.a, ptgArr);
                                // For example, Sheet1!$A$1:$IV$3 becomes Sheet1!$1:$3 and
                                // Sheet1!$A$1:$B$65536 becomes Sheet1!$A:$B. The lookahead
                                // rewrites only a range that ends at a comma or at the end of the
                                // text.
                                if (formulaToXlsx != null) {
                                    // Whole-row and whole-column ranges are shortened to row or column references
                                    formulaToXlsx = formulaToXlsx.replaceAll("(?i)!\\$?A\\$?([1-9][0-9]*):\\$?IV\\$?([1-9][0-9]*)(?=,|$)", "!\\$$1:\\$$2").replaceAll("(?i)!\\$?([A-Z]{1,2})\\$?1:\\$?([A-Z]{1,2})\\$?65536(?=,|$)", "!\\$$1:\\$$2");
                                }
                                x0.m_2 owner2 = sheet.c;
                                int sheetIndex2 = owner2.g.indexOf(sheet);
                                owner2.g(sheetIndex2);
                                SheetReader.applyPrintTitles(sheet2, formulaToXlsx, ((p0.p_2) owner2.f.d.get(sheetIndex2)).e);
                            }
                        }
                    }
                }
                // Margins are scaled by 96, so 0.75 becomes 72.0.
                sheet2.leftMargin = sheet.b(W0.q_2.LEFT) * 96.0d;
                sheet2.rightMargin = sheet.b(W0.q_2.RIGHT) * 96.0d;
                sheet2.topMargin = sheet.b(W0.q_2.TOP) * 96.0d;
                sheet2.bottomMargin = sheet.b(W0.q_2.BOTTOM) * 96.0d;
                // Covers the 256 columns an XLS sheet can hold. Stored widths are in 1/256
                // character units, so 2560 gives 10.0. A column without its own record uses the
                // default width, so a default of 8 gives 8.0.
                for (int i8 = 0; i8 < 256; i8++) {
                    q0.c_2 columnInfos = internalSheet.h;
                    L_2 columnInfo = columnInfos.m(i8);
                    sheet2.columnWidths.put(Integer.valueOf(i8), (columnInfo != null ? columnInfo.d : internalSheet.b.b * 256) / 256.0f);
                    L_2 columnInfo2 = columnInfos.m(i8);
                    // Only columns with their own record can be hidden.
                    if (columnInfo2 != null ? L_2.h.b(columnInfo2.f) : false) {
                        sheet2.hiddenColumns.add(i8);
                    }
                }
                for (W0.r_2 row : sheet) {
                    x0.i_2 hssfRow = (x0.i_2) row;
                    HashMap map = sheet2.rowHeights;
                    // Row keys are one-based, matching the cell references.
                    Integer valueOf = Integer.valueOf(hssfRow.a + 1);
                    M2 rowRecord = hssfRow.c;
                    short s = rowRecord.e;
                    // With bit 15 set, the sheet default height is used. Otherwise the low 15 bits
                    // hold the height, so 255 gives 12.75.
                    map.put(valueOf, ((s & 32768) != 0 ? hssfRow.e.a.c.c : (short)(s & Short.MAX_VALUE)) / 20.0f);
                    if (M2.l.b(rowRecord.h)) {
                        sheet2.hiddenRows.add(Integer.valueOf(hssfRow.a + 1));
                    }
                    Iterator it3 = row.iterator();
                    while (it3.hasNext()) {
                        W0.c_2 cell = (W0.c_2) it3.next();
                        // The counter runs across all sheets. Past 30,000 cells no more styles are
                        // collected. The break only leaves the current row, so later rows still
                        // record heights and hidden flags, each adding one to the counter.
                        i++;
                        if (i > 30000) {
                            break;
                        }
                        x0.a_2 hssfCell = (x0.a_2) cell;
                        x0.b_2 xfInfo = hssfCell.f();
                        // Styles are cached per format index, so cells sharing an index share one
                        // CellStyle object.
                        CellStyle style = (CellStyle) hashMap.get(Integer.valueOf(xfInfo.b));
                        if (style == null) {
                            final B0_2 record2 = xfInfo.a;
                            x0.d_2 fontSheetAndRecord = this.workbook.f(record2.b);
                            short fillPattern = (short) B0_2.P.a(record2.i);
                            W0.m_2 fillPatternTypeValue = fillPattern < 0 || fillPattern > W0.m_2.b ? null : W0.m_2.values()[fillPattern];
                            // An out-of-range fill code aborts loading instead of leaving a null
                            // fill.
                            if (fillPattern < 0 || fillPattern > W0.m_2.b) {
                                throw new IllegalArgumentException(r.c_2.a(fillPattern, "Invalid FillPatternType code: "));
                            }
                            // A background colour is taken only for a solid fill; every other
                            // pattern leaves it null.
                            Integer xlsxBackgroundColor = fillPatternTypeValue == W0.m_2.SOLID_FOREGROUND ? SheetReader.toColor(this.workbook, (short) B0_2.Q.a(record2.j)) : null;
                            Integer xfRecordFontColorToXlsx = SheetReader.toColor(this.workbook, fontSheetAndRecord.a.d);
                            C0.g_2 borderLeft = SheetReader.toBorder(this.workbook, W0.a_2.c[(short) B0_2.E.a(record2.g)], (short) B0_2.I.a(record2.h));
                            C0.g_2 borderRight = SheetReader.toBorder(this.workbook, W0.a_2.c[(short) B0_2.F.a(record2.g)], (short) B0_2.J.a(record2.h));
                            C0.g_2 borderTop = SheetReader.toBorder(this.workbook, W0.a_2.c[(short) B0_2.G.a(record2.g)], (short) B0_2.L.a(record2.i));
                            C0.g_2 borderBottom = SheetReader.toBorder(this.workbook, W0.a_2.c[(short) B0_2.H.a(record2.g)], (short) B0_2.M.a(record2.i));
                            R0_2 fontRecord = fontSheetAndRecord.a;
                            // Only a weight of exactly 700 counts as bold; heavier weights such as
                            // 800 do not.
                            boolean bold = fontRecord.e == 700;
                            short horizontalCode = (short) B0_2.p.a(record2.e);
                            // An alignment code outside the lookup table aborts loading.
                            if (horizontalCode < 0 || horizontalCode >= r.c_2.c(8).length) {
                                throw new IllegalArgumentException(r.c_2.a(horizontalCode, "Invalid HorizontalAlignment code: "));
                            }
                            String horizontal;
                            switch (r.c_2.c(8)[horizontalCode]) {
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
                            String formatName = xfInfo.a();
                            short formatCode = record2.c;
                            style = new CellStyle(xlsxBackgroundColor, xfRecordFontColorToXlsx, borderLeft, borderRight, borderTop, borderBottom, bold, ha, formatCode, formatName);
                            style.fontName = fontRecord.k;
                            // Font heights are in twentieths of a point, and integer division
                            // truncates, so 230 becomes 11.
                            style.fontSize = (short)(fontRecord.b / 20);
                            style.italic = R0_2.l.b(fontRecord.c);
                            style.underline = fontRecord.g != 0;
                            style.wrapText = B0_2.q.b(record2.e);
                            style.shrinkToFit = B0_2.v.b(record2.f);
                            // The indent is never negative.
                            style.indent = Math.max(0, (short) B0_2.u.a(record2.f));
                            // The default font comes from the first format record and is read
                            // again for each new style.
                            B0_2 defaultXf = bookRecord.c(0);
                            new x0.b_2((short) 0, defaultXf, this.workbook);
                            R0_2 defaultFontRecord = this.workbook.f(defaultXf.b).a;
                            style.defaultFontName = defaultFontRecord.k;
                            style.defaultFontSize = (short)(defaultFontRecord.b / 20);
                            short verticalCode = (short) B0_2.r.a(record2.e);
                            if (verticalCode < 0 || verticalCode >= r.c_2.c(5).length) {
                                throw new IllegalArgumentException(r.c_2.a(verticalCode, "Invalid VerticalAlignment code: "));
                            }
                            String valign;
                            switch (r.c_2.c(5)[verticalCode]) {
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
                            hashMap.put(Integer.valueOf(xfInfo.b), style);
                        }
                        int rowIndex = hssfCell.e.a();
                        // Row indexes are zero-based, so one is added. The column index is read as
                        // an unsigned 16-bit value.
                        String xlsxCellRef = X0.i_2.d(hssfCell.e.h() & 65535) + (rowIndex + 1);
                        sheet2.cellStyles.put(xlsxCellRef, style);
                        // Every cell gets a style entry, but cells of type 5 are left out of the
                        // non-blank set.
                        if (hssfCell.c != 5) {
                            sheet2.nonBlankCells.add(xlsxCellRef);
                        }
                        // Formula cells are classified by their cached result type
                        int cellTypeToXlsx = hssfCell.c == 4 ? hssfCell.d() : hssfCell.c;
                        if (cellTypeToXlsx == 3) {
                            sheet2.textCells.add(xlsxCellRef);
                        }
                        if (cellTypeToXlsx == 2) {
                            sheet2.numericCells.add(xlsxCellRef);
                        }
                    }
                }
                ArrayList arrayList2 = new ArrayList();
                q0.i_2 mergedTable = internalSheet.g;
                for (int i9 = 0; i9 < mergedTable.a.size(); i9++) {
                    ArrayList arrayList3 = mergedTable.a;
                    // The bounds check always passes, since i9 is below the list size.
                    arrayList2.add(i9 >= arrayList3.size() ? null : (X0.c_2) arrayList3.get(i9));
                }
                Iterator it4 = arrayList2.iterator();
                while (it4.hasNext()) {
                    X0.c_2 region = (X0.c_2) it4.next();
                    // The first and third region fields are shifted by one; the second and fourth
                    // are passed unchanged. CellRange relies on that mix.
                    sheet2.mergedRegions.add(new CellRange(region.a + 1, region.c + 1, region.b, region.d));
                }
                // Runs only after all breaks, sizes, styles and regions of the sheet are filled
                // in.
                Sheet.prepare(sheet2);
                sheets.add(sheet2);
                i2 = i6;
            }
            this.sheets = new SheetReader(sheets);
            // Second pass: builds the flat cell list in sheet, row, cell order.
            Iterator iterator = this.workbook.iterator();
            int cellCount = 0;
            while (true) {
                x0.l_2 sheetIterator = (x0.l_2) iterator;
                if (!sheetIterator.a.hasNext()) {
                    break;
                }
                x0.k_2 sheet = (x0.k_2) sheetIterator.next();
                x0.m_2 owner = sheet.c;
                int sheetIndex = owner.g.indexOf(sheet);
                owner.g(sheetIndex);
                // Each sheet starts with a read-only header row whose cells2 slot is null.
                cells.add(new Cell2("시트 · " + ((p0.p_2) owner.f.d.get(sheetIndex)).e, "", false));
                cells2.add(null);
                Iterator it8 = sheet.iterator();
                while (it8.hasNext()) {
                    W0.r_2 row = (W0.r_2) it8.next();
                    Iterator it9 = row.iterator();
                    while (it9.hasNext()) {
                        W0.c_2 cell = (W0.c_2) it9.next();
                        // The 10,000 limit counts cells across all sheets. Reaching it adds a
                        // notice row and returns at once, which skips the remaining sheets and the
                        // empty-workbook check below.
                        if (cellCount >= 10000) {
                            cells.add(new Cell2("안내", "처음 10,000개 셀까지만 표시합니다.", false));
                            cells2.add(null);
                            return;
                        }
                        x0.a_2 hssfCell = (x0.a_2) cell;
                        int rowIndex = hssfCell.e.a();
                        String xlsxCellRef = X0.i_2.d(hssfCell.e.h() & 65535) + (rowIndex + 1);
                        int cellTypeToXlsx2 = hssfCell.c == 4 ? hssfCell.d() : hssfCell.c;
                        String cellContent = "";
                        int valueKind = r.c_2.b(cellTypeToXlsx2);
                        // Numbers are formatted with the cell's format. Strings, booleans (as TRUE
                        // or FALSE) and error codes are shown as text, and any other kind gets an
                        // empty string. Formula cells are listed but not editable.
                        if (valueKind != 1) {
                            if (valueKind == 2) {
                                cellContent = hssfCell.i().a.c;
                            } else if (valueKind != 5) {
                                if (valueKind == 6) {
                                    cellContent = "오류 " + ((int) hssfCell.g());
                                }
                            } else {
                                cellContent = Boolean.toString(hssfCell.c()).toUpperCase(Locale.ROOT);
                            }
                            cells.add(new Cell2(xlsxCellRef, cellContent, hssfCell.c != 4));
                            cells2.add(cell);
                            cellCount++;
                        } else {
                            cellContent = NumberFormatter.formatNumber(hssfCell.h(), hssfCell.f().a(), hssfCell.f().a.c);
                            cells.add(new Cell2(xlsxCellRef, cellContent, hssfCell.c != 4));
                            cells2.add(cell);
                            cellCount++;
                        }
                    }
                }
            }
            // A workbook without worksheets is rejected only after both passes have found nothing.
            if (this.workbook.g.size() == 0) {
                throw new IllegalArgumentException("XLS 워크시트를 찾지 못했습니다.");
            }
        } catch (Throwable e) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            throw sneakyThrow(e);
        }
    }

    /**
     * The cast is erased, so a checked throwable escapes without a throws clause. The return type
     * only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    @Override
    public String getMimeType() {
        return "application/vnd.ms-excel";
    }

    @Override
    public String getFileName() {
        return DocumentUtils.revisedFileName(fileName, "xls");
    }

    @Override
    public void setCellValue(int position, String value) {
        // Header and notice rows have no cell, and formula cells are not editable; both are
        // ignored.
        W0.c_2 cell = (W0.c_2)cells2.get(position);
        if (cell == null) {
            return;
        }
        if (!((Cell2) cells.get(position)).editable) {
            return;
        }
        if (value == null) {
            // A null value clears the cell, and the listed value becomes an empty string.
            cell.a();
        } else {
            // Up to 32767 characters are allowed; one more throws.
            if (value.length() > 32767) {
                throw new IllegalArgumentException(String.format(Locale.ROOT, "The maximum length of cell contents (text) is %d characters", (short)32767));
            }
            x0.a_2 stringCell = (x0.a_2)cell;
            x0.g_2 stringValue = new x0.g_2(value);
            if (stringCell.c == 4) {
                q0.h_2 formulaCell = (q0.h_2)stringCell.e;
                String newValueString = stringValue.a.c;
                if (formulaCell.c == null) {
                    formulaCell.c = new b3(1);
                }
                b3 newValue = formulaCell.c;
                newValue.c = newValueString;
                newValue.b = Y0.B_2.b(newValueString);
                int newValueLength = newValueString.length();
                W0_2 cellRecordHeader = formulaCell.a;
                if (newValueLength < 1) {
                    byte[] bArr = new byte[6];
                    bArr[0] = 3;
                    bArr[1] = 0;
                    bArr[2] = 0;
                    bArr[3] = 0;
                    bArr[4] = 0;
                    bArr[5] = 0;
                    cellRecordHeader.i = new Y0_2(bArr);
                } else {
                    byte[] bArr2 = new byte[6];
                    bArr2[0] = 0;
                    bArr2[1] = 0;
                    bArr2[2] = 0;
                    bArr2[3] = 0;
                    bArr2[4] = 0;
                    bArr2[5] = 0;
                    cellRecordHeader.i = new Y0_2(bArr2);
                }
                stringCell.d = new x0.g_2(stringValue.a.c);
            } else {
                if (stringCell.c != 3) {
                    // A cell of another type is turned into type 3 first, since the cast to D1
                    // below assumes that record.
                    stringCell.j(3, false, stringCell.e.a(), stringCell.e.h(), stringCell.e.d());
                }
                t0.p_2 formulaValue = stringValue.a();
                x0.m_2 book = stringCell.a;
                // The text goes into the workbook's shared string table, and the cell keeps its
                // index.
                int sstIndex = book.f.a(formulaValue);
                D1 sstRecord = (D1) stringCell.e;
                sstRecord.e = sstIndex;
                stringCell.d = stringValue;
                o0.c_2 bookRecord = stringValue.b = book.f;
                stringValue.c = sstRecord;
                stringValue.a = bookRecord.e(sstIndex);
            }
        }
        x0.a_2 editedCell = (x0.a_2)cell;
        int modifiedSheetIndex = workbook.g.indexOf(editedCell.b);
        Sheet sheet = sheets.getSheet(modifiedSheetIndex);
        int cellRowIndex = editedCell.e.a();
        // The type is read after the edit, so the layout sees the cell's new kind.
        boolean isTextCell = editedCell.c == 3;
        String cellRef = X0.i_2.d(editedCell.e.h() & 65535) + (cellRowIndex + 1);
        sheet.updateCell(cellRef, isTextCell);
        Cell2 existingCellData = (Cell2)cells.get(position);
        if (value == null) {
            value = "";
        }
        existingCellData.value = value;
        // Marks the document as needing to be written.
        modified = true;
    }

    @Override
    public void close() {
        try {
            // Errors on close are ignored.
            workbook.close();
        } catch (Exception exception) {
        }
    }

    @Override
    public void write(OutputStream os) throws IOException {
        // The workbook is serialized into loStream first and then copied to os. This method leaves
        // os open.
        try(H0.q_2 loStream = new H0.q_2()) {
            this.workbook.i(loStream);
            loStream.Q(os);
        }
    }
}
