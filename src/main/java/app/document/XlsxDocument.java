/*
 * Loads a zipped spreadsheet package into DOM documents, one per worksheet. The constructor orders
 * the sheets by the workbook's relationship targets, builds cell styles from the styles part, and
 * fills a Sheet for each worksheet with layout, print and per-cell data, collected in a
 * SheetReader. It then flattens the cells into the inherited cells list, with cellNodes as a
 * parallel list holding each row's DOM element, and caps the rows per sheet with quotas from
 * allocateQuota. setCellValue changes a DOM cell through those matching indexes. write serializes
 * every sheet document and hands them to DocumentHelper.replaceEntries together with the source
 * file.
 */
package app.document;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.color.IndexedColorDefaults;
import app.document2.DocumentHelper;
import app.pdfview.DocumentUtils;
import app.psd.BinaryPsdUtils;
import app.text.Strings;
import androidx.core.util.Pair;
import org.apache.poi.ss.usermodel.BuiltinFormats;
import encryption.Border;

/**
 * The field values below are all set once in the constructor; only the DOM trees in sheetDocs and
 * the flags on cells change afterwards, through setCellValue.
 */
public final class XlsxDocument extends DocumentModel {
    /**
     * Source package; it is read again by readDrawings and resolveRelTarget during loading, and by
     * write when saving.
     */
    public final File file;
    /**
     * Display name; its extension alone decides between the macro-enabled and plain MIME type and
     * output extension.
     */
    public final String fileName;
    /**
     * Keyed by the package entry path. Insertion order is the sheet order: first the sheets named
     * in the workbook, in workbook order, then any worksheet entries it did not list. Every sheet
     * position used in this class, including sheets.sheetAt, follows this order.
     */
    public final LinkedHashMap<String, Document> sheetDocs = new LinkedHashMap<>();
    /**
     * Index i here belongs to index i of the inherited cells list. Sheet header rows and the
     * truncation notice hold null, which setCellValue relies on to ignore them.
     */
    public final ArrayList<Element> cellNodes = new ArrayList<>();
    /**
     * One entry per si item of the shared strings part, in document order, so a cell's "s" value
     * indexes it directly. The list stays empty when the part is absent.
     */
    public final ArrayList<String> sharedStrings;
    public final SheetReader sheets;

    /**
     * Throws IllegalArgumentException when no worksheet entry could be loaded. A failure to read
     * or parse a required sheet entry propagates instead.
     */
    public XlsxDocument(File file, String fileName) throws IOException, ParserConfigurationException, SAXException {
        super();
        this.file = file;
        this.fileName = fileName;
        ArrayList<String> strings = new ArrayList<>();
        // A null result means the part is absent. Shared-string cells then fall back to their raw
        // index in cellText.
        byte[] sharedStringsXml = DocumentHelper.readEntry(file, "xl/sharedStrings.xml", 104857600L);
        if (sharedStringsXml != null) {
            NodeList items = BinaryPsdUtils.parseSecureXml(sharedStringsXml).getElementsByTagNameNS("*", "si");
            for (int i = 0; i < items.getLength(); i++) {
                strings.add(BinaryPsdUtils.joinTextContent(BinaryPsdUtils.collectTextElements((Element) items.item(i))));
            }
        }
        this.sharedStrings = strings;

        // Every worksheet entry in the package. These paths are the only ones that can be loaded,
        // whether or not the workbook names them.
        ArrayList<String> sheetPaths = DocumentHelper.listXmlEntries(file, "xl/worksheets/sheet");
        LinkedHashMap<String, String> sheetNames = new LinkedHashMap<>();
        byte[] workbookXml = DocumentHelper.readEntry(file, "xl/workbook.xml", 104857600L);
        byte[] relsXml = DocumentHelper.readEntry(file, "xl/_rels/workbook.xml.rels", 104857600L);
        // Both parts are needed to map sheet names to paths. Without either one, sheetNames stays
        // empty, sheets keep the order of sheetPaths, and labels come from the file names.
        if (workbookXml != null && relsXml != null) {
            HashMap<String, String> relationships = new HashMap<>();
            NodeList relationNodes = BinaryPsdUtils.parseSecureXml(relsXml).getElementsByTagNameNS("*", "Relationship");
            for (int i = 0; i < relationNodes.getLength(); i++) {
                Element relation = (Element) relationNodes.item(i);
                // Only internal worksheet relationships are kept; externally targeted ones never
                // reach the relationship map.
                if (relation.getAttribute("Type").endsWith("/worksheet")
                        && !"External".equalsIgnoreCase(relation.getAttribute("TargetMode"))) {
                    String target = relation.getAttribute("Target");
                    // Resolve the relative target against "xl"; reject URIs and paths escaping the root
                    String path = null;
                    // Example: "worksheets/sheet1.xml" becomes [xl, worksheets, sheet1.xml],
                    // giving "xl/worksheets/sheet1.xml". "/xl/worksheets/sheet2.xml" skips the
                    // "xl" seed and the empty first part. "../../a.xml" pops "xl", then finds
                    // nothing to pop and is rejected.
                    if (target != null && !target.isBlank() && !target.contains(":")) {
                        ArrayDeque<String> parts = new ArrayDeque<>();
                        if (!target.startsWith("/")) {
                            parts.add("xl");
                        }
                        boolean valid = true;
                        for (String part : target.split("/")) {
                            if (part.isEmpty() || ".".equals(part)) {
                                continue;
                            }
                            if ("..".equals(part)) {
                                if (parts.isEmpty()) {
                                    valid = false;
                                    break;
                                }
                                parts.removeLast();
                            } else {
                                parts.add(part);
                            }
                        }
                        if (valid) {
                            path = String.join("/", parts);
                        }
                    }
                    // Rejected or blank targets leave their Id unmapped, so a sheet element that
                    // refers to them gets no name.
                    if (path != null) {
                        relationships.put(relation.getAttribute("Id"), path);
                    }
                }
            }

            HashSet<String> knownSheets = new HashSet<>(sheetPaths);
            NodeList sheetNodes = BinaryPsdUtils.parseSecureXml(workbookXml).getElementsByTagNameNS("*", "sheet");
            for (int i = 0; i < sheetNodes.getLength(); i++) {
                Element sheetNode = (Element) sheetNodes.item(i);
                // The sheet element refers to its part through the namespaced r:id attribute. A
                // missing id or unmapped relationship yields a null path, which the check below
                // rejects.
                String path = relationships.get(sheetNode.getAttributeNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"));
                // Names are kept only for paths that exist as entries. When two sheet elements
                // point at the same path, the first name wins.
                if (knownSheets.contains(path) && !sheetNames.containsKey(path)) {
                    sheetNames.put(path, sheetNode.getAttribute("name"));
                }
            }
        }

        // Named sheets come first, in workbook order; worksheet entries the workbook did not name
        // follow in listing order.
        ArrayList<String> orderedPaths = new ArrayList<>(sheetNames.keySet());
        for (String path : sheetPaths) {
            if (!sheetNames.containsKey(path)) {
                orderedPaths.add(path);
            }
        }
        for (String path : orderedPaths) {
            // Every chosen path is parsed here, so a missing or malformed sheet entry aborts the
            // whole load.
            this.sheetDocs.put(path, BinaryPsdUtils.parseSecureXml(DocumentHelper.readRequiredEntry(file, path)));
        }

        if (this.sheetDocs.isEmpty()) {
            throw new IllegalArgumentException("XLSX 워크시트를 찾지 못했습니다.");
        }

        byte[] stylesXml = DocumentHelper.readEntry(file, "xl/styles.xml", 104857600L);
        // first holds the CellStyle list, indexed like cellXfs; second holds the DiffStyle list,
        // indexed like dxfs. Both are empty lists when there is no styles part.
        Pair styles;
        if (stylesXml != null) {
            Document stylesDoc = BinaryPsdUtils.parseSecureXml(stylesXml);
            Map<Integer, Integer> themeColors;
            // Theme colors are keyed by their position in THEME_COLOR_NAMES. Any failure reading
            // the theme leaves an empty map, so a broken theme never stops the load.
            try {
                byte[] themeXml = DocumentHelper.readEntry(file, "xl/theme/theme1.xml", 500000L);
                if (themeXml == null) {
                    themeColors = Collections.emptyMap();
                } else {
                    Element scheme = SheetReader.firstElementByTag(BinaryPsdUtils.parseSecureXml(themeXml), "clrScheme");
                    if (scheme != null) {
                        HashMap<Integer, Integer> colors = new HashMap<>();
                        for (int i = 0; i < SheetReader.THEME_COLOR_NAMES.length; i++) {
                            Element schemeEntry = SheetReader.firstChildNamed(scheme, SheetReader.THEME_COLOR_NAMES[i]);
                            Element srgbColor = SheetReader.firstChildNamed(schemeEntry, "srgbClr");
                            Element systemColor = SheetReader.firstChildNamed(schemeEntry, "sysClr");
                            Integer color;
                            // An explicit srgbClr value takes precedence over a system color's
                            // lastClr. Entries whose value fails parseArgbHex are left out of the
                            // map.
                            if (srgbColor != null) {
                                color = SheetReader.parseArgbHex(srgbColor.getAttribute("val"));
                            } else if (systemColor == null) {
                                color = null;
                            } else {
                                color = SheetReader.parseArgbHex(systemColor.getAttribute("lastClr"));
                            }
                            if (color != null) {
                                colors.put(i, color);
                            }
                        }
                        themeColors = colors;
                    } else {
                        themeColors = Collections.emptyMap();
                    }
                }
            } catch (Exception ignored) {
                themeColors = Collections.emptyMap();
            }

            // A custom palette replaces the defaults. Its entries are keyed by list position, and
            // only the first 64 are read.
            HashMap<Integer, Integer> indexedColors = new HashMap<>();
            Element indexed = SheetReader.firstElementByTag(stylesDoc, "indexedColors");
            if (indexed != null) {
                List<Element> rgbColors = SheetReader.childElementsNamed(indexed, "rgbColor");
                for (int i = 0; i < Math.min(64, rgbColors.size()); i++) {
                    Integer color = SheetReader.parseArgbHex(rgbColors.get(i).getAttribute("rgb"));
                    if (color != null) {
                        indexedColors.put(i, color);
                    }
                }
            } else {
                Map<Integer, Integer> defaults;
                // The default palette is built once under the class lock and shared read-only, so
                // it is copied into this document's own map rather than changed.
                synchronized (IndexedColorDefaults.class) {
                    if (IndexedColorDefaults.cachedColors == null) {
                        IndexedColorDefaults.cachedColors = Collections.unmodifiableMap(IndexedColorDefaults.createColors());
                    }
                    defaults = IndexedColorDefaults.cachedColors;
                }
                defaults.forEach(indexedColors::put);
                // The first eight indexes mirror entries 8..15
                for (int i = 0; i < 8; i++) {
                    indexedColors.put(i, indexedColors.get(i + 8));
                }
            }
            // Theme and indexed colors travel together as one context, which resolveColor and
            // readBorder use to turn color elements into values.
            Pair colorContext = new Pair(themeColors, indexedColors);

            List<Element> fonts = SheetReader.childElementsNamed(SheetReader.firstElementByTag(stylesDoc, "fonts"), "font");
            List<Element> fills = SheetReader.childElementsNamed(SheetReader.firstElementByTag(stylesDoc, "fills"), "fill");
            List<Element> borders = SheetReader.childElementsNamed(SheetReader.firstElementByTag(stylesDoc, "borders"), "border");
            // Custom number formats by id. Ids that are not numbers, or are negative, are skipped.
            HashMap<Integer, String> numberFormats = new HashMap<>();
            for (Element numFmt : SheetReader.childElementsNamed(SheetReader.firstElementByTag(stylesDoc, "numFmts"), "numFmt")) {
                int numFmtId = -1;
                try {
                    numFmtId = Integer.parseInt(numFmt.getAttribute("numFmtId"));
                } catch (NumberFormatException ignored) {
                }
                if (numFmtId >= 0) {
                    numberFormats.put(numFmtId, numFmt.getAttribute("formatCode"));
                }
            }

            List<Element> cellXfs = SheetReader.childElementsNamed(SheetReader.firstElementByTag(stylesDoc, "cellXfs"), "xf");
            // Starts as the first font. The Normal cell style below can replace it, and it then
            // supplies defaultFontName and defaultFontSize for every style.
            Element defaultFont = SheetReader.elementAt(fonts, 0);
            // The font of the built-in "Normal" style overrides the first font
            for (Element cellStyle : SheetReader.childElementsNamed(SheetReader.firstElementByTag(stylesDoc, "cellStyles"), "cellStyle")) {
                // Only the built-in style with builtinId "0" matters. The loop stops at the first
                // one, whether or not its xf exists.
                if (!"0".equals(cellStyle.getAttribute("builtinId"))) {
                    continue;
                }
                List<Element> styleXfs = SheetReader.childElementsNamed(SheetReader.firstElementByTag(stylesDoc, "cellStyleXfs"), "xf");
                // An unparsable xfId or fontId falls back to 0, the first entry.
                int xfId = 0;
                try {
                    xfId = Integer.parseInt(cellStyle.getAttribute("xfId"));
                } catch (NumberFormatException ignored) {
                }
                Element styleXf = SheetReader.elementAt(styleXfs, xfId);
                if (styleXf != null) {
                    int fontId = 0;
                    try {
                        fontId = Integer.parseInt(styleXf.getAttribute("fontId"));
                    } catch (NumberFormatException ignored) {
                    }
                    defaultFont = SheetReader.elementAt(fonts, fontId);
                }
                break;
            }

            // The position in cellStyles equals the position in cellXfs, which is what a cell's
            // "s" attribute refers to.
            ArrayList<CellStyle> cellStyles = new ArrayList<>();
            for (Element xf : cellXfs) {
                // Each id that fails to parse falls back to 0, so a malformed xf still takes the
                // first font, fill and border.
                int fontId = 0;
                try {
                    fontId = Integer.parseInt(xf.getAttribute("fontId"));
                } catch (NumberFormatException ignored) {
                }
                Element font = SheetReader.elementAt(fonts, fontId);
                int fillId = 0;
                try {
                    fillId = Integer.parseInt(xf.getAttribute("fillId"));
                } catch (NumberFormatException ignored) {
                }
                Element fill = SheetReader.elementAt(fills, fillId);
                int borderId = 0;
                try {
                    borderId = Integer.parseInt(xf.getAttribute("borderId"));
                } catch (NumberFormatException ignored) {
                }
                Element border = SheetReader.elementAt(borders, borderId);
                // A style with no font element has no font color.
                Integer fontColor = font == null ? null : SheetReader.resolveColor(SheetReader.firstChildNamed(font, "color"), colorContext);
                Element patternFill = SheetReader.firstChildNamed(fill, "patternFill");
                Integer fillColor;
                // Any pattern except an explicit "none" takes its color from fgColor, including a
                // patternFill that has no patternType attribute.
                if (patternFill != null && !"none".equals(patternFill.getAttribute("patternType"))) {
                    fillColor = SheetReader.resolveColor(SheetReader.firstChildNamed(patternFill, "fgColor"), colorContext);
                } else {
                    fillColor = null;
                }
                Element alignment = SheetReader.firstChildNamed(xf, "alignment");
                int numFmtId = 0;
                try {
                    numFmtId = Integer.parseInt(xf.getAttribute("numFmtId"));
                } catch (NumberFormatException ignored) {
                }
                // A custom format with the same id wins. Otherwise ids 0 to 49 use the built-in
                // code from BuiltinFormats, and any other id gets no format code, so cellText
                // shows the raw value.
                String formatCode = numberFormats.get(numFmtId);
                if (formatCode == null) {
                    if (numFmtId >= 0 && numFmtId < 50) {
                        formatCode = BuiltinFormats.getBuiltinFormat(numFmtId);
                    } else {
                        formatCode = null;
                    }
                }
                Border left = SheetReader.readBorder(border, "left", colorContext);
                Border right = SheetReader.readBorder(border, "right", colorContext);
                Border top = SheetReader.readBorder(border, "top", colorContext);
                Border bottom = SheetReader.readBorder(border, "bottom", colorContext);
                boolean bold = SheetReader.isToggleOn(SheetReader.firstChildNamed(font, "b"));
                String horizontal = alignment == null ? "" : alignment.getAttribute("horizontal");
                CellStyle style = new CellStyle(fillColor, fontColor, left, right, top, bottom, bold, horizontal, numFmtId, formatCode);
                Element sizeElement = SheetReader.firstChildNamed(font, "sz");
                Float fontSize = sizeElement == null ? null : SheetReader.parsePositiveFloat(sizeElement.getAttribute("val"));
                if (fontSize != null) {
                    // The size is clamped to 1..409; for example, sz="500" is stored as 409.
                    style.fontSize = Math.max(1.0F, Math.min(409.0F, fontSize.floatValue()));
                }
                Element nameElement = SheetReader.firstChildNamed(font, "name");
                if (nameElement != null && !nameElement.getAttribute("val").isBlank()) {
                    style.fontName = nameElement.getAttribute("val");
                }
                style.italic = SheetReader.isToggleOn(SheetReader.firstChildNamed(font, "i"));
                style.underline = SheetReader.isToggleOn(SheetReader.firstChildNamed(font, "u"));
                // The document's default font name and size are copied into every style, next to
                // the style's own font.
                Element defaultNameElement = SheetReader.firstChildNamed(defaultFont, "name");
                Element defaultSizeElement = SheetReader.firstChildNamed(defaultFont, "sz");
                if (defaultNameElement != null && !defaultNameElement.getAttribute("val").isBlank()) {
                    style.defaultFontName = defaultNameElement.getAttribute("val");
                }
                Float defaultFontSize = defaultSizeElement == null ? null : SheetReader.parsePositiveFloat(defaultSizeElement.getAttribute("val"));
                if (defaultFontSize != null) {
                    style.defaultFontSize = Math.max(1.0F, Math.min(409.0F, defaultFontSize.floatValue()));
                }
                if (alignment != null) {
                    int indent = 0;
                    try {
                        indent = Integer.parseInt(alignment.getAttribute("indent"));
                    } catch (NumberFormatException ignored) {
                    }
                    // A missing or malformed indent reads as 0, and negative indents are raised to
                    // 0.
                    style.indent = Math.max(0, indent);
                    // Only the literal values "1" and "true" switch wrapping or shrinking on.
                    style.wrapText = "1".equals(alignment.getAttribute("wrapText"))
                            || "true".equals(alignment.getAttribute("wrapText"));
                    style.shrinkToFit = "1".equals(alignment.getAttribute("shrinkToFit"))
                            || "true".equals(alignment.getAttribute("shrinkToFit"));
                    if (!alignment.getAttribute("vertical").isBlank()) {
                        style.verticalAlignment = alignment.getAttribute("vertical");
                    }
                }
                cellStyles.add(style);
            }

            // Differential formats keep list order, matching the dxf indexes that
            // applyConditionalFormats receives.
            ArrayList<DiffStyle> differentialFormats = new ArrayList<>();
            for (Element dxf : SheetReader.childElementsNamed(SheetReader.firstElementByTag(stylesDoc, "dxfs"), "dxf")) {
                Element dxfPatternFill = SheetReader.firstChildNamed(SheetReader.firstChildNamed(dxf, "fill"), "patternFill");
                // Unlike cellXfs, a fill counts here only when the pattern type is exactly
                // "solid".
                Integer dxfFillColor = dxfPatternFill != null && "solid".equals(dxfPatternFill.getAttribute("patternType"))
                        ? SheetReader.resolveColor(SheetReader.firstChildNamed(dxfPatternFill, "fgColor"), colorContext) : null;
                Integer dxfFontColor = SheetReader.resolveColor(SheetReader.firstChildNamed(SheetReader.firstChildNamed(dxf, "font"), "color"), colorContext);
                differentialFormats.add(new DiffStyle(dxfFillColor, dxfFontColor));
            }
            styles = new Pair(cellStyles, differentialFormats);
        } else {
            List<Object> none = Collections.emptyList();
            styles = new Pair(none, none);
        }

        // A cell's "s" value indexes this list directly; with no styles part it is empty, and no
        // cell gets a style.
        List cellStyleList = (List) styles.first;
        ArrayList<Sheet> sheetList = new ArrayList<>();
        HashMap<String, Sheet> sheetsByPath = new HashMap<>();
        // One Sheet per loaded document, built in sheetDocs order, so list positions match the
        // cell pass further down.
        for (Map.Entry<String, Document> entry : this.sheetDocs.entrySet()) {
            Document sheetDoc = entry.getValue();
            Sheet sheet = new Sheet();
            Element pageSetup = SheetReader.firstElementByTag(sheetDoc, "pageSetup");
            sheet.landscape = pageSetup != null && "landscape".equals(pageSetup.getAttribute("orientation"));
            sheet.overThenDown = pageSetup != null && "overThenDown".equals(pageSetup.getAttribute("pageOrder"));
            Element pageSetUpPr = SheetReader.firstElementByTag(sheetDoc, "pageSetUpPr");
            // Only the literal values "1" and "true" enable fit-to-page.
            sheet.fitToPage = pageSetUpPr != null && Set.of("1", "true").contains(pageSetUpPr.getAttribute("fitToPage"));
            // Fitting is only on one page when both fit counts are absent or 1
            boolean fitsOnePage = false;
            // Examples: with no fit counts the result is true. fitToWidth="2" gives false without
            // reading the height. fitToWidth="1" and fitToHeight="0" gives false. A malformed
            // count becomes -1 and also gives false.
            if (sheet.fitToPage) {
                int fitToWidth = 1;
                if (pageSetup != null && pageSetup.hasAttribute("fitToWidth")) {
                    fitToWidth = -1;
                    try {
                        fitToWidth = Integer.parseInt(pageSetup.getAttribute("fitToWidth"));
                    } catch (NumberFormatException ignored) {
                    }
                }
                int fitToHeight = 1;
                if (fitToWidth == 1 && pageSetup != null && pageSetup.hasAttribute("fitToHeight")) {
                    fitToHeight = -1;
                    try {
                        fitToHeight = Integer.parseInt(pageSetup.getAttribute("fitToHeight"));
                    } catch (NumberFormatException ignored) {
                    }
                }
                fitsOnePage = fitToWidth == 1 && fitToHeight == 1;
            }
            sheet.fitToSize = fitsOnePage;
            // Row breaks and column breaks are read separately; the boolean tells readPageBreaks
            // which kind it is reading.
            SheetReader.readPageBreaks(sheetDoc, sheet, "rowBreaks", true);
            SheetReader.readPageBreaks(sheetDoc, sheet, "colBreaks", false);
            Element printOptions = SheetReader.firstElementByTag(sheetDoc, "printOptions");
            if (printOptions != null) {
                sheet.horizontallyCentered = Set.of("1", "true").contains(printOptions.getAttribute("horizontalCentered"));
                sheet.verticallyCentered = Set.of("1", "true").contains(printOptions.getAttribute("verticalCentered"));
            }

            Element pageMargins = SheetReader.firstElementByTag(sheetDoc, "pageMargins");
            if (pageMargins != null) {
                // Each margin keeps the Sheet's current value when the attribute is missing or
                // cannot be converted.
                sheet.marginLeft = SheetReader.attrInchesToPx(pageMargins, "left", sheet.marginLeft);
                sheet.marginRight = SheetReader.attrInchesToPx(pageMargins, "right", sheet.marginRight);
                sheet.marginTop = SheetReader.attrInchesToPx(pageMargins, "top", sheet.marginTop);
                sheet.marginBottom = SheetReader.attrInchesToPx(pageMargins, "bottom", sheet.marginBottom);
            }

            Element sheetFormat = SheetReader.firstElementByTag(sheetDoc, "sheetFormatPr");
            if (sheetFormat != null) {
                // Only positive values replace the Sheet's defaults.
                Float defaultColWidth = SheetReader.parsePositiveFloat(sheetFormat.getAttribute("defaultColWidth"));
                Float defaultRowHeight = SheetReader.parsePositiveFloat(sheetFormat.getAttribute("defaultRowHeight"));
                if (defaultColWidth != null) {
                    sheet.defaultColWidth = defaultColWidth;
                }
                if (defaultRowHeight != null) {
                    sheet.defaultRowHeight = defaultRowHeight;
                }
            }

            // Matches every element named "c" in any namespace, in document order. The same query
            // is repeated for the quota pass, so both see the same sequence of cells.
            NodeList cellElements = sheetDoc.getElementsByTagNameNS("*", "c");
            for (int i = 0; i < cellElements.getLength(); i++) {
                Element cell = (Element) cellElements.item(i);
                String ref = cell.getAttribute("r");
                String type = cell.getAttribute("t");
                // Shared, inline and formula string types count as text.
                boolean textual = Set.of("s", "inlineStr", "str").contains(type);
                if (textual) {
                    sheet.textCells.add(ref);
                }
                // A cell counts as numeric only when its type is absent, "n" or "d" and it has a v
                // child.
                if ((type.isEmpty() || "n".equals(type) || "d".equals(type))
                        && SheetReader.firstChildNamed(cell, "v") != null) {
                    sheet.numericCells.add(ref);
                }
                // Any text type, formula or value makes a cell non-blank, even when the value is
                // whitespace.
                if (textual || SheetReader.firstChildNamed(cell, "f") != null || SheetReader.firstChildNamed(cell, "v") != null) {
                    sheet.nonBlankCells.add(ref);
                }
                // A missing "s" reads as 0, the first style. An index outside the style list gives
                // the cell no style entry.
                int styleIndex = 0;
                try {
                    styleIndex = Integer.parseInt(cell.getAttribute("s"));
                } catch (NumberFormatException ignored) {
                }
                if (styleIndex >= 0 && styleIndex < cellStyleList.size()) {
                    sheet.cellStyles.put(cell.getAttribute("r"), (CellStyle) cellStyleList.get(styleIndex));
                }
            }

            // Runs after cellStyles is filled, with the differential formats.
            SheetReader.applyConditionalFormats(sheetDoc, cellElements, sheet, (List) styles.second, this.sharedStrings);
            NodeList mergeCells = sheetDoc.getElementsByTagNameNS("*", "mergeCell");
            for (int i = 0; i < mergeCells.getLength(); i++) {
                // Ranges that parseRange cannot read are skipped.
                CellRange range = SheetReader.parseRange(((Element) mergeCells.item(i)).getAttribute("ref"));
                if (range != null) {
                    sheet.mergedRanges.add(range);
                }
            }

            NodeList columns = sheetDoc.getElementsByTagNameNS("*", "col");
            for (int i = 0; i < columns.getLength(); i++) {
                Element column = (Element) columns.item(i);
                // Column spans are stored zero-based. For example, min=2, max=4, width=12 puts 12
                // under keys 1, 2 and 3. Spans with min below 1, max below min, or max above 16384
                // are skipped whole.
                int min = 0;
                try {
                    min = Integer.parseInt(column.getAttribute("min"));
                } catch (NumberFormatException ignored) {
                }
                int max = 0;
                try {
                    max = Integer.parseInt(column.getAttribute("max"));
                } catch (NumberFormatException ignored) {
                }
                Float width = SheetReader.parsePositiveFloat(column.getAttribute("width"));
                if (min >= 1 && max >= min && max <= 16384) {
                    for (int col = min; col <= max; col++) {
                        if (width != null) {
                            sheet.columnWidths.put(col - 1, width);
                        }
                        if ("1".equals(column.getAttribute("hidden")) || "true".equals(column.getAttribute("hidden"))) {
                            sheet.hiddenColumns.add(col - 1);
                        }
                    }
                }
            }

            NodeList rows = sheetDoc.getElementsByTagNameNS("*", "row");
            for (int i = 0; i < rows.getLength(); i++) {
                Element row = (Element) rows.item(i);
                // Row numbers stay one-based. A hidden row whose "r" does not parse is recorded as
                // 0, while its height is kept only for numbers from 1 to 1048576.
                int rowNumber = 0;
                try {
                    rowNumber = Integer.parseInt(row.getAttribute("r"));
                } catch (NumberFormatException ignored) {
                }
                if ("1".equals(row.getAttribute("hidden")) || "true".equals(row.getAttribute("hidden"))) {
                    sheet.hiddenRows.add(rowNumber);
                }
                Float height = SheetReader.parsePositiveFloat(row.getAttribute("ht"));
                if (rowNumber > 0 && rowNumber <= 1048576 && height != null) {
                    sheet.rowHeights.put(rowNumber, height);
                }
            }

            // Runs after every per-cell, column and row read, and before readDrawings sees the
            // sheet.
            Sheet.normalize(sheet);

            try {
                // A failure in readDrawings still keeps the sheet, loaded without those extras.
                SheetReader.readDrawings(file, entry.getKey(), sheetDoc, sheet);
            } catch (Exception ignored) {
            }

            // The map lets defined names find their sheet by entry path further down.
            sheetList.add(sheet);
            sheetsByPath.put(entry.getKey(), sheet);
        }

        // The workbook part is read a second time, this time for its defined names.
        byte[] definedNamesXml = DocumentHelper.readEntry(file, "xl/workbook.xml", 104857600L);
        if (definedNamesXml != null) {
            Document workbook = BinaryPsdUtils.parseSecureXml(definedNamesXml);
            NodeList sheetNodes = workbook.getElementsByTagNameNS("*", "sheet");
            NodeList definedNames = workbook.getElementsByTagNameNS("*", "definedName");

            for (int i = 0; i < definedNames.getLength(); i++) {
                Element definedName = (Element) definedNames.item(i);
                // Only print titles and print areas are handled; every other defined name is
                // ignored.
                boolean printTitles = "_xlnm.Print_Titles".equals(definedName.getAttribute("name"));
                if (printTitles || "_xlnm.Print_Area".equals(definedName.getAttribute("name"))) {
                    int localSheetId = -1;
                    try {
                        localSheetId = Integer.parseInt(definedName.getAttribute("localSheetId"));
                    } catch (NumberFormatException ignored) {
                    }
                    // localSheetId is a position among the workbook's sheet elements, not a
                    // position in sheetList, so it is resolved back to a path.
                    if (localSheetId >= 0 && localSheetId < sheetNodes.getLength()) {
                        Element sheetNode = (Element) sheetNodes.item(localSheetId);
                        String sheetPath = SheetReader.resolveRelTarget(file, "xl/workbook.xml", sheetNode.getAttributeNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"), "xl/worksheets/");
                        Sheet target = sheetsByPath.get(sheetPath);
                        // A print-titles name that cannot be tied to a loaded sheet marks every
                        // sheet's print titles as invalid. A print area in the same case is
                        // ignored.
                        if (target == null && printTitles) {
                            for (Sheet sheet : sheetsByPath.values()) {
                                sheet.printTitlesInvalid = true;
                            }
                        }

                        if (target != null) {
                            if (printTitles) {
                                SheetReader.parsePrintTitles(target, definedName.getTextContent(), sheetNode.getAttribute("name"));
                            } else {
                                SheetReader.parsePrintArea(target, definedName.getTextContent(), sheetNode.getAttribute("name"));
                            }
                        }
                    } else if (printTitles) {
                        for (Sheet sheet : sheetsByPath.values()) {
                            sheet.printTitlesInvalid = true;
                        }
                    }
                }
            }
        }

        // Sheet positions in the SheetReader follow sheetList order, which is the sheetDocs order.
        this.sheets = new SheetReader(sheetList);
        ArrayList<NodeList> cellLists = new ArrayList<>();
        ArrayList<boolean[]> contentFlags = new ArrayList<>();
        // Every per-sheet array and list here follows the iteration order of sheetDocs. That is
        // the same order as sheetList, so a sheet position matches sheets.sheetAt.
        int[] contentCounts = new int[this.sheetDocs.size()];
        int[] emptyCounts = new int[this.sheetDocs.size()];
        int sheetNumber = 0;

        // Classify every cell as having content or not, per sheet
        for (Document sheetDoc : this.sheetDocs.values()) {
            // The same query as the sheet pass, so cell i here is cell i there.
            NodeList cellElements = sheetDoc.getElementsByTagNameNS("*", "c");
            cellLists.add(cellElements);
            boolean[] hasContent = new boolean[cellElements.getLength()];

            for (int i = 0; i < cellElements.getLength(); i++) {
                Element cell = (Element) cellElements.item(i);
                String value = firstTagText(cell, "v");
                // A cell has content when it has a formula, a non-blank value, or an inline string
                // with non-blank text. A whitespace-only v is non-blank for the Sheet but counts
                // as empty here.
                boolean content = firstTagText(cell, "f") != null
                        || value != null && !value.isBlank()
                        || "inlineStr".equals(cell.getAttribute("t"))
                        && !BinaryPsdUtils.joinTextContent(BinaryPsdUtils.collectTextElements(cell)).isBlank();
                hasContent[i] = content;
                if (content) {
                    contentCounts[sheetNumber]++;
                } else {
                    emptyCounts[sheetNumber]++;
                }
            }

            contentFlags.add(hasContent);
            sheetNumber++;
        }

        // Content cells get up to 30000 rows. Empty cells get the smaller of 10000 and whatever
        // the content quota left unused. For example, 5000 content cells leave an empty budget of
        // min(10000, 25000) = 10000, while 40000 content cells use all 30000 and leave no empty
        // rows at all.
        int[] contentQuota = allocateQuota(contentCounts, 30000);
        int contentTotal = 0;
        for (int quota : contentQuota) {
            contentTotal += quota;
        }

        int[] emptyQuota = allocateQuota(emptyCounts, Math.min(10000, 30000 - contentTotal));
        int sheetPosition = 0;
        boolean truncated = false;

        for (Map.Entry<String, Document> entry : this.sheetDocs.entrySet()) {
            String path = entry.getKey();
            // Example: with no workbook name, "xl/worksheets/sheet3.xml" is labelled with
            // "sheet3", because the last four characters are cut off as the extension.
            String sheetName = sheetNames.get(path);
            String label;
            if (sheetName != null && !sheetName.isBlank()) {
                label = "시트 · ".concat(sheetName);
            } else {
                label = "시트 · " + path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
            }
            // The header row is never editable, and its null node makes setCellValue ignore it.
            this.cells.add(new DocumentCell(label, "", false));
            this.cellNodes.add(null);
            NodeList cellElements = cellLists.get(sheetPosition);
            boolean[] hasContent = contentFlags.get(sheetPosition);
            int contentLeft = contentQuota[sheetPosition];
            int emptyLeft = emptyQuota[sheetPosition];

            for (int i = 0; i < cellElements.getLength(); i++) {
                boolean content = hasContent[i];
                // Cells are taken in document order until the quota for their kind runs out. Later
                // cells of that kind are skipped, while cells of the other kind can still be
                // added.
                if (content ? contentLeft != 0 : emptyLeft != 0) {
                    if (content) {
                        --contentLeft;
                    } else {
                        --emptyLeft;
                    }

                    Element cell = (Element) cellElements.item(i);
                    String ref = cell.getAttribute("r");
                    // A cell with no reference gets a fixed placeholder label instead of an empty
                    // one.
                    if (Strings.isBlank(ref)) {
                        ref = "셀";
                    }
                    String text = cellText(cell, this.sharedStrings, this.sheets, sheetPosition);
                    // Formula cells are read-only, so setCellValue never overwrites a formula.
                    boolean editable = firstTagText(cell, "f") == null;
                    this.cells.add(new DocumentCell(ref, text, editable));
                    this.cellNodes.add(cell);
                }
            }

            // The sheet was cut short when its two quotas together are smaller than its cell
            // count.
            if (contentQuota[sheetPosition] + emptyQuota[sheetPosition] < cellElements.getLength()) {
                truncated = true;
            }

            ++sheetPosition;
        }

        // One notice row is appended after all sheets when any sheet was cut short. Its null node
        // keeps it read-only.
        if (truncated) {
            this.cells.add(new DocumentCell("안내", "안전을 위해 내용 셀을 우선하여 최대 30,000개를 표시합니다.", false));
            this.cellNodes.add(null);
        }
    }

    // Splits the total budget across sheets, giving each a fair minimum share first
    public static int[] allocateQuota(int[] counts, int total) {
        // With total at zero or below, every sheet gets 0, and an empty counts array returns an
        // empty array.
        int[] quotas = new int[counts.length];
        if (total <= 0) {
            return quotas;
        } else {
            // The share is total divided by the sheet count, but never by fewer than 100. Each
            // sheet's min(count, share) is held in reserve, and earlier sheets may take everything
            // else. Example: counts [50000, 10, 20000] with total 30000 give a share of 300 and a
            // reserve of 610, so the quotas are 29690, 10 and 300, exactly 30000.
            int share = Math.max(1, total / Math.max(100, counts.length));
            int reserved = 0;

            for (int count : counts) {
                reserved += Math.min(count, share);
            }

            int used = 0;

            for (int i = 0; i < counts.length; ++i) {
                reserved -= Math.min(counts[i], share);
                // The reserve still held for later sheets is subtracted, so the running sum never
                // exceeds total.
                int available = Math.max(0, total - used - reserved);
                quotas[i] = Math.min(counts[i], available);
                used += quotas[i];
            }

            return quotas;
        }
    }

    /**
     * Turns a cell element into display text. sheetPosition must be a sheetDocs position so that
     * the cell's style is found in the matching Sheet.
     */
    public static String cellText(Element cell, ArrayList<String> sharedStrings, SheetReader sheets, int sheetPosition) {
        String formula = firstTagText(cell, "f");
        String type = cell.getAttribute("t");
        // Inline strings are read from their text elements, ignoring any v child.
        if ("inlineStr".equals(type)) {
            return BinaryPsdUtils.joinTextContent(BinaryPsdUtils.collectTextElements(cell));
        } else {
            String value = firstTagText(cell, "v");
            // A formula without a cached value shows a fixed placeholder text; a cell with neither
            // formula nor value shows an empty string.
            if (value == null) {
                return formula == null ? "" : "계산 결과 없음";
            } else {
                // A shared-string index that does not parse or is out of range falls through.
                // Because the type is "s", the raw value is then returned unchanged.
                if ("s".equals(type)) {
                    try {
                        int index = Integer.parseInt(value);
                        if (index >= 0 && index < sharedStrings.size()) {
                            return sharedStrings.get(index);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                } else if ("b".equals(type)) {
                    // Boolean cells show one fixed word for "1" and another for every other value.
                    return "1".equals(value) ? "참" : "거짓";
                }

                // Only untyped or "n" cells are formatted. Types such as "str", "d" or "e" show
                // their raw value.
                if (type.isBlank() || "n".equals(type)) {
                    Sheet sheet = sheets.sheetAt(sheetPosition);
                    CellStyle style = sheet == null ? null : sheet.styleAt(cell.getAttribute("r"));
                    if (style != null && style.formatCode != null && !style.formatCode.isBlank()) {
                        try {
                            double number = Double.parseDouble(value);
                            // Values that are not finite, such as "NaN", and values the formatter
                            // rejects with a runtime exception, are shown raw.
                            return Double.isFinite(number) ? NumberFormatter.formatNumber(number, style.formatCode, style.formatId) : value;
                        } catch (RuntimeException ignored) {
                            return value;
                        }
                    } else {
                        return value;
                    }
                } else {
                    return value;
                }
            }
        }
    }

    /**
     * Searches every descendant in any namespace, not just direct children, and returns the text
     * of the first match in document order, or null when there is none.
     */
    public static String firstTagText(Element element, String tagName) {
        NodeList matches = element.getElementsByTagNameNS("*", tagName);
        if (matches.getLength() == 0) {
            return null;
        }
        return matches.item(0).getTextContent();
    }

    @Override
    public final String getMimeType() {
        // The macro-enabled MIME type is chosen only when extensionOf returns exactly "xlsm";
        // every other name is reported as a plain workbook.
        return "xlsm".equals(DocumentUtils.extensionOf(this.fileName)) ? "application/vnd.ms-excel.sheet.macroEnabled.12" : "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
    }

    @Override
    public final String getFileName() {
        // The output name keeps "xlsm" only for macro-enabled input. Every other extension becomes
        // "xlsx" when it is passed to revisedFileName.
        String name = this.fileName;
        String extension;
        if (!"xlsm".equals(DocumentUtils.extensionOf(name))) {
            extension = "xlsx";
        } else {
            extension = "xlsm";
        }
        return DocumentUtils.revisedFileName(name, extension);
    }

    @Override
    public final void setCellValue(int index, String value) {
        // index addresses the matching lists cells and cellNodes. Header and notice rows have a
        // null element, and formula cells are not editable, so both are left unchanged.
        DocumentCell cell = this.cells.get(index);
        Element element = this.cellNodes.get(index);
        if (cell.editable && element != null) {
            // Matching children are collected first and removed afterwards, because the child
            // NodeList is live and removing while iterating would skip nodes.
            ArrayList<Node> stale = new ArrayList<>();
            NodeList children = element.getChildNodes();

            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                String localName = child.getLocalName();
                if ("v".equals(localName) || "f".equals(localName) || "is".equals(localName)) {
                    stale.add(child);
                }
            }

            for (Node node : stale) {
                element.removeChild(node);
            }

            // The new text is stored as an inline string, so the shared strings part never needs
            // to change.
            element.setAttribute("t", "inlineStr");
            String namespaceURI = element.getNamespaceURI();
            String prefix = element.getPrefix();
            // The new elements take the cell's own namespace and prefix, so they serialize like
            // the existing children.
            String inlineName = prefix == null ? "is" : prefix + ":is";
            String textName = prefix == null ? "t" : prefix + ":t";
            Element inline = element.getOwnerDocument().createElementNS(namespaceURI, inlineName);
            Element text = element.getOwnerDocument().createElementNS(namespaceURI, textName);
            text.setTextContent(value);
            BinaryPsdUtils.updateXmlSpace(text, value);
            inline.appendChild(text);
            element.appendChild(inline);
            int sheetPosition = 0;

            // Finds the sheet by identity of the owning document. This relies on sheetDocs order
            // matching sheets.
            for (Document document : this.sheetDocs.values()) {
                if (document == element.getOwnerDocument()) {
                    Sheet sheet = this.sheets.sheetAt(sheetPosition);
                    // Only the sheet whose document owns the element is told the cell changed.
                    sheet.updateCell(element.getAttribute("r"), true);
                    break;
                }

                ++sheetPosition;
            }

            // Both the visible value and the modified flag change only after the DOM edit
            // succeeds.
            cell.value = value;
            this.modified = true;
        }
    }

    @Override
    public final void write(OutputStream stream) throws IOException, TransformerException {
        // Only the sheet documents are serialized. Every other part of the package is left for
        // replaceEntries to take from the source file.
        HashMap entries = new HashMap<>();

        for (Map.Entry<String, Document> entry : this.sheetDocs.entrySet()) {
            entries.put(entry.getKey(), BinaryPsdUtils.serializeDocument(entry.getValue()));
        }

        DocumentHelper.replaceEntries(this.file, entries, stream);
    }
}
