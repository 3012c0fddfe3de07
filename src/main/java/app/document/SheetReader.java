/*
 * Reads spreadsheet details into Sheet objects: conditional formatting evaluated against cell XML,
 * border and color values from HSSF palettes or XLSX rgb, theme and indexed attributes, manual
 * page breaks, drawing pictures and text boxes, print areas and print titles. An instance only
 * wraps a list of sheets with bounds-checked access. The work is done by static helpers that take
 * DOM documents or elements and write their results into a Sheet. Cell references go through
 * RANGE_PATTERN and parseRange, which give one-based rows and zero-based columns. Package entries
 * are read through DocumentHelper.readEntry with byte limits and parsed with
 * BinaryPsdUtils.parseSecureXml, and fixed caps bound the work, such as 256 rules, 30000 cells, 64
 * images and 128 text boxes.
 */
package app.document;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import org.apache.poi.hssf.record.PaletteRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;

import androidx.core.util.Pair;

import encryption.Border;
import app.document2.DocumentHelper;
import app.psd.BinaryPsdUtils;

public final class SheetReader
{
  /**
   * Raw list whose elements getSheet casts to Sheet, so anything else stored here fails at that
   * cast.
   */
  public final ArrayList sheets;
  
  public SheetReader(ArrayList sheets) {  this.sheets= sheets;  }

  
  /**
   * An index below zero or at or past the size returns null instead of throwing, so callers must
   * check for null.
   */
  public final Sheet getSheet(int index) {
    return index >= 0 && index < sheets.size() ? (Sheet)sheets.get(index) : null;
  }

  /** The name the XLSX reader and the print layout use for getSheet. */
  public final Sheet sheetAt(int index) { return getSheet(index); }
  

  /** Builds a border entry whose style name is the enum name in camel case. */
  public static Border toCamelEntry(HSSFWorkbook workbook, BorderStyle style, short cIdx)
  {
    // NONE gives no border entry at all, so callers must accept null.
    if (style == BorderStyle.NONE) return null;
    // The enum name is split on underscores and rejoined in camel case, e.g. MEDIUM_DASH_DOT
    // becomes mediumDashDot.
    String[] words = style.name().toLowerCase(Locale.ROOT).split("_");
    StringBuilder camel = new StringBuilder(words[0]);
    for (int i = 1; i < words.length; i++) {
      camel.append(Character.toUpperCase(words[i].charAt(0))).append(words[i].substring(1)); }
    // The color part is null when paletteColor treats the index as automatic or finds no palette
    // entry.
    return new Border(camel.toString(), paletteColor(workbook, cIdx));
  }
  

  /** Resolves a palette index to an opaque ARGB value, or null for automatic colors. */
  public static Integer paletteColor(HSSFWorkbook workbook, short cIdx)
  {
    if ((cIdx == 64) || (cIdx == 32767)) { return null;
    }
    // With no palette record yet, POI inserts one holding the 56 default colors, so files
    // without a palette of their own still get their fill, font and border colors.
    PaletteRecord palette;
    palette = workbook.getInternalWorkbook().getCustomPalette();
    // custom palette entries start at index 8
    byte[] rgb;
    // getColor yields null for an index the palette does not hold, which gives a null color rather
    // than an error.
    rgb = palette.getColor(cIdx);
    if (rgb == null) return null;
    // Java bytes are signed, so each channel is masked to 0..255, e.g. byte -1 becomes 255.
    short[] sRGB = { (short) (rgb[0] & 0xFF), (short) (rgb[1] & 0xFF), (short) (rgb[2] & 0xFF) };
    // Alpha is always forced to 0xFF, so the result is an opaque ARGB int.
    return 0xFF000000 | sRGB[0] << 16 | sRGB[1] << 8 | sRGB[2];
  }
  
  /**
   * Converts a zero-based column index to letters in bijective base 26. For index 27, n starts at
   * 28, decrements to 27 and appends 'B', then n is 1, decrements to 0 and appends 'A', and the
   * reversed "BA" gives "AB".
   */
  public static String toColumnLetters(int colIdx) {
    StringBuilder sb = new StringBuilder();
    for (int n = colIdx + 1; n > 0; n /= 26) { n--; sb.append((char)(65 + n % 26));
    }
    return sb.reverse().toString();
  }
  

  /** Evaluates the supported conditional formatting rules and merges matching styles into the sheet. */
  public static void applyConditionalFormats(Document doc, NodeList rows, Sheet sheet, List<DiffStyle> dxfs, ArrayList<String> shared)
  {
    // Returns before reading any rule when there are no differential styles, even though rules
    // without a dxfId would use an empty style.
    if (dxfs.isEmpty()) { return;
    }
    
    // Collected from every conditionalFormatting element in document order and capped at 256 rules
    // overall. Each inner branch checks the cap again, so no group can push past it.
    ArrayList<CondRule> rules = new ArrayList();
    NodeList groups = doc.getElementsByTagNameNS("*", "conditionalFormatting");
    

    for (int gi = 0; (gi < groups.getLength()) && (rules.size() < 256); gi++) {
      Element cf = (Element)groups.item(gi);
      
      ArrayList<CellRange> rgs = new ArrayList();
      // sqref is a space-separated list. A single cell is doubled into a range so parseRange
      // accepts it, e.g. "B2 C3:D5" gives B2:B2 and C3:D5. Tokens that fail to parse are dropped,
      // and at most 64 ranges are kept per group.
      for (String tok : cf.getAttribute("sqref").trim().split("\\s+")) {
        if (!tok.contains(":")) tok = tok + ":" + tok;
        CellRange r = parseRange(tok);
        if (r != null) rgs.add(r);
        if (rgs.size() >= 64) { break;
        }
      }
      // A group with no usable range adds no rules.
      if (!rgs.isEmpty())
      {

        for (Element rule : childElementsNamed(cf, "cfRule")) {
          boolean stop = (("1".equals(rule.getAttribute("stopIfTrue"))) || ("true".equalsIgnoreCase(rule.getAttribute("stopIfTrue"))));
          
          // dxf stays -1 when dxfId is missing or not a number. The next test accepts a missing
          // attribute with an empty style, but skips the rule when the attribute is present and is
          // unparseable or out of range.
          int dxf = -1;
          try { dxf = Integer.parseInt(rule.getAttribute("dxfId"));
          } catch (NumberFormatException ignored) {}
          if ((!rule.hasAttribute("dxfId")) || ((dxf >= 0) && (dxf < dxfs.size()))) {
            DiffStyle sty;
            if (dxf < 0) { sty = new DiffStyle(null, null); } else
              sty = dxfs.get(dxf);
            // A missing or unparseable priority stays at MAX_VALUE, so such rules sort after every
            // rule with a number.
            int pr = Integer.MAX_VALUE;
            if ("duplicateValues".equals(rule.getAttribute("type"))) {
              try { pr = Integer.parseInt(rule.getAttribute("priority"));
              } catch (NumberFormatException ignored) {}
              // Registers a duplicate-values rule. Its valueCounts are filled later by a separate
              // pass over the cells.
              rules.add(new CondRule(rgs, pr, sty, stop, 0));
              if (rules.size() >= 256) break;
            } else if ("containsText".equals(rule.getAttribute("type"))) {
              String txt = rule.getAttribute("text");
              // Empty search text, or text longer than 256 characters, drops the rule.
              if ((!txt.isEmpty()) && (txt.length() <= 256)) {
                try { pr = Integer.parseInt(rule.getAttribute("priority"));
                } catch (NumberFormatException ignored) {}
                rules.add(new CondRule(rgs, txt, pr, sty, stop));
              }
              if (rules.size() >= 256) break;
            } else if (("expression".equals(rule.getAttribute("type"))) && (rgs.size() == 1))
            {
              // only the "cell is not empty" expression on the range's first cell is supported
              List<Element> fs = childElementsNamed(rule, "formula");
              // Takes the first cell of the first sqref token. With sqref "A1:C9" the only formula
              // accepted is A1<>"", and the rule then hits on any non-empty cell of the range.
              String first = cf.getAttribute("sqref").trim().split("\\s+")[0].split(":")[0];
              if ((fs.size() == 1) && (!first.isEmpty()) && ((
                (first + "<>\"\"")).equals(fs.get(0).getTextContent().trim()))) {
                try { pr = Integer.parseInt(rule.getAttribute("priority"));
                } catch (NumberFormatException ignored) {}
                rules.add(new CondRule(rgs, pr, sty, stop));
              }
              if (rules.size() >= 256) { break;
              }
            } else if ("cellIs".equals(rule.getAttribute("type"))) {
              List<Element> fs = childElementsNamed(rule, "formula");
              if (!fs.isEmpty()) { String operator = rule.getAttribute("operator");

                String f = fs.get(0).getTextContent().trim();
                // equal and notEqual with a quoted formula become a case-insensitive text
                // comparison. Other operators, and unquoted formulas, fall to the numeric branch.
                if ((("equal".equals(operator)) || ("notEqual".equals(operator))) && (f.length() >= 2) && (f.startsWith("\"")) && (f.endsWith("\"")))
                {
                  // quoted text literal, doubled quotes are escaped quotes
                  String lit = f.substring(1, f.length() - 1);
                  // Once the escaped pairs are removed, any quote that is left means the literal
                  // is malformed and the rule is dropped. With "a""b", lit is a""b and the text
                  // becomes a"b.
                  if (lit.replace("\"\"", "").indexOf('"') < 0) {
                    String text = lit.replace("\"\"", "\"");
                    try { pr = Integer.parseInt(rule.getAttribute("priority"));
                    } catch (NumberFormatException ignored) {}
                    rules.add(new CondRule(rgs, operator, text, pr, sty, stop));
                    if (rules.size() >= 256) break; } } else {
                  // Numeric branch: between and notBetween need two formulas, and other operators
                  // use a single bound that is copied into b.
                  boolean between = (("between".equals(operator)) || ("notBetween".equals(operator)));
                  boolean numeric = false;
                  double a = 0.0D;
                  double b = 0.0D;
                  try
                  {
                    a = Double.parseDouble(f);
                    // A between rule with only one formula skips to the next cfRule through
                    // continue, without reaching the cap check below.
                    if ((between) && (fs.size() < 2)) continue;
                    b = between ? Double.parseDouble(fs.get(1).getTextContent().trim()) : a;
                    numeric = true;
                  } catch (NumberFormatException ignored) {}
                  if (numeric) {
                    // Double.parseDouble accepts NaN and Infinity, so these are rejected here and
                    // the rule is skipped.
                    if ((!Double.isFinite(a)) || (!Double.isFinite(b))) continue;
                    try { pr = Integer.parseInt(rule.getAttribute("priority"));
                    } catch (NumberFormatException ignored) {}
                    rules.add(new CondRule(rgs, operator, a, b, pr, sty, stop));
                  } else if (rgs.size() == 1)
                  {
                    // operands that are not plain numbers, such as cell references
                    CellRange here = rgs.get(0);
                    // Only a rule on a single range gets cell-reference operands, parsed relative
                    // to that range. Both operands must parse, and at least one must not be a
                    // constant.
                    CellOperand c1 = CellOperand.parse(f, here);
                    CellOperand c2 = (between) && (fs.size() >= 2) ? CellOperand.parse(
                      fs.get(1).getTextContent().trim(), here) : c1;
                    
                    if ((c1 != null) && (c2 != null) && ((
                      (c1.constant == null) || (c2.constant == null))))
                    {
                      try { pr = Integer.parseInt(rule.getAttribute("priority"));
                      } catch (NumberFormatException ignored) {}
                      rules.add(
                        new CondRule(rgs, operator, c1, c2, pr, sty, stop));
                    }
                  }
                  if (rules.size() >= 256) { break;
                  }
                } }
            } }
        }
      }
    }
    // Sorts ascending by priority. ArrayList.sort is stable, so rules with equal priority keep
    // their document order, which matters for stopIfTrue and first-match colors.
    rules.sort((x, y) -> Integer.compare(x.priority, y.priority));
    if (rules.isEmpty()) { return;
    }
    

    // numeric values of the cells that rule operands refer to
    Map<String, Double> vals = Collections.emptyMap();
    
    // Only rules built with cell operands have a lowOperand. Their referenced cells need numeric
    // values before matching.
    ArrayList<CondRule> refRules = new ArrayList();
    for (CondRule rule : rules) { if (rule.lowOperand != null) refRules.add(rule);
    }
    if (!refRules.isEmpty()) {
      HashSet<String> needed = new HashSet();
      int seen = 0;
      // Each item of rows is read as a cell element with an r attribute. This first pass looks at
      // cells that have a v child, at most 30000 of them, and records every A1 reference an
      // operand points to for cells inside the rule's range.
      for (int ri = 0; (ri < rows.getLength()) && (seen < 30000); ri++) { Element c = (Element)rows.item(ri);
        if (firstChildNamed(c, "v") != null)
        {
          CellRange single = parseRange(c.getAttribute("r") + ":" + c.getAttribute("r"));
          if (single != null) { seen++;
            // Checking only the first range is enough here, because operand rules are created only
            // when the group had exactly one range.
            for (CondRule rule : refRules) { CellRange firstRange = rule.ranges.get(0);
              if (firstRange.contains(single.firstRow, single.firstColumn)) {
                String a1 = rule.lowOperand.referencedCell(single.firstRow, single.firstColumn);
                String a2 = rule.highOperand.referencedCell(single.firstRow, single.firstColumn);
                if (a1 != null) needed.add(a1);
                if (a2 != null) needed.add(a2);
              }
            }
          }
        }
      }
      vals = new HashMap();
      // Second pass: stores the numeric values of the needed cells. remove() means only the first
      // cell with a given reference is read, and the loop stops early once every needed cell has
      // been found.
      for (int ri = 0; (ri < rows.getLength()) && (!needed.isEmpty()); ri++) { Element c = (Element)rows.item(ri);
        String ref = c.getAttribute("r");
        if (needed.remove(ref)) { String t = c.getAttribute("t");
          Node vn = firstChildNamed(c, "v");
          if (vn != null)
          {
            int ci = 0;
            while (ci < t.length()) { int cp = t.codePointAt(ci);
              if (!Character.isWhitespace(cp)) break;
              ci += Character.charCount(cp);
            }
            // A t that is "n", empty or only whitespace marks a numeric cell. Other types, and
            // non-finite values, leave the reference absent from vals, so the operands cannot
            // evaluate for it.
            if (("n".equals(t)) || (ci >= t.length()))
              try { double dv = Double.parseDouble(vn.getTextContent().trim());
                if (Double.isFinite(dv)) vals.put(ref, dv);
              } catch (NumberFormatException ignored) {} } } } }
    // For each duplicate-values rule, counts the value keys of cells inside its ranges. The seen
    // set counts each reference once, and at most 30000 cells with a key are considered. Cells
    // holding "Apple" and "apple" share the key T:apple, reach a count of 2 and both match.
    for (CondRule rule : rules) if ("duplicateValues".equals(rule.type)) {
        HashSet<String> seen = new HashSet();
        int cnt = 0;
        for (int ri = 0; (ri < rows.getLength()) && (cnt < 30000); ri++) { Element c = (Element)rows.item(ri);
          String key = cellValueKey(c, shared);
          if (key != null)
          {
            cnt++;
            String ref = c.getAttribute("r");
            if (seen.add(ref)) { CellRange single = parseRange(ref + ":" + ref);
              if (single != null) {
                for (CellRange r : rule.ranges)
                  if (r.contains(single.firstRow, single.firstColumn)) {
                    rule.valueCounts.merge(key, 1, Integer::sum); break;
                  }
              }
            } } } }

    // Main pass: gets each cell's number or text, runs the sorted rules and merges the winning
    // colors into the sheet styles. At most 30000 cells that have a value are examined.
    int examined = 0;
    for (int r = 0; (r < rows.getLength()) && (examined < 30000); r++) { Element c = (Element)rows.item(r);
      String t = c.getAttribute("t");
      Double num = null;
      String str = null;
      Node vn = firstChildNamed(c, "v");
      int pos = 0;
      while (pos < t.length()) { int cp = t.codePointAt(pos);
        if (!Character.isWhitespace(cp)) break;
        pos += Character.charCount(cp); }
      // Only numeric-typed cells produce num. A shared-string cell leaves num null even if its
      // index looks numeric.
      if (("n".equals(t)) || (pos >= t.length())) {
        if (vn != null) {
          try { double dv = Double.parseDouble(vn.getTextContent().trim());
            if (Double.isFinite(dv)) { num = dv;
            }
          }
          catch (NumberFormatException ignored) {}
        }
      }
      
      if (("s".equals(t)) && (vn != null)) { int idx = -1; try { idx = Integer.parseInt(vn.getTextContent().trim());
        } catch (NumberFormatException ignored) {}
        // An index that is unparseable or outside the shared table gives no text, so only rules
        // that can match without text can hit.
        str = (idx >= 0) && (idx < shared.size()) ? shared.get(idx) : null;
      } else if ("inlineStr".equals(t)) { Element isEl = firstChildNamed(c, "is");
        str = isEl != null ? BinaryPsdUtils.joinTextContent(BinaryPsdUtils.collectTextElements(isEl)) : null;
      } else if (("str".equals(t)) && (vn != null)) { str = vn.getTextContent();
      }
      // Cells with neither a number nor text are skipped and do not count toward the limit.
      if ((num != null) || (str != null)) { examined++;
        String ref = c.getAttribute("r");
        CellRange single = parseRange(ref + ":" + ref);
        if (single != null)
        {
          HashMap<String, CellStyle> styles = sheet.cellStyles;
          CellStyle prev = styles.get(ref);
          Integer ruleFill = null;
          Integer ruleFont = null;
          // Whether a rule hits is worked out for every rule, but it is applied only when the cell
          // also lies in one of the rule's ranges.
          for (CondRule rule : rules) {
            boolean inRange = false;
            for (CellRange gr : rule.ranges) if (gr.contains(single.firstRow, single.firstColumn)) { inRange = true; break; }
            boolean hit;
            if ("duplicateValues".equals(rule.type)) {
              // Hits when the cell's key was counted more than once for this rule.
              hit = rule.valueCounts.getOrDefault(cellValueKey(c, shared), 0) > 1;
            } else if ("nonEmptySelf".equals(rule.type)) {
              hit = (num != null) || ((str != null) && (!str.isEmpty()));
            } else if ((rule.containsText != null) || (rule.equalsText != null)) {
              if (str == null) {
                hit = false;
              } else if (rule.containsText != null) {
                // The cell text is lower-cased with the ROOT locale before the substring test.
                hit = str.toLowerCase(Locale.ROOT).contains(rule.containsText);
              } else {
                hit = str.equalsIgnoreCase(rule.equalsText);
                // For equal, hit is the case-insensitive match itself. For notEqual it is the
                // inverse, and any other operator gives no hit.
                if (!"equal".equals(rule.type)) hit = ("notEqual".equals(rule.type)) && (!hit);
              }
            } else if (num == null) {
              hit = false;
            } else if (rule.lowOperand == null) {
              hit = rule.matches(num.doubleValue(), rule.low, rule.high);
            } else {
              // Operands are evaluated at this cell's position against vals. A null result, such
              // as when a referenced cell had no numeric value, means no hit.
              Double lo = rule.lowOperand.evaluate(single.firstRow, single.firstColumn, vals);
              Double hi = rule.highOperand.evaluate(single.firstRow, single.firstColumn, vals);
              hit = (lo != null) && (hi != null) && rule.matches(num.doubleValue(), lo.doubleValue(), hi.doubleValue());
            }
            if ((inRange) && (hit)) {
              DiffStyle sty = rule.style;
              // Rules run in priority order, so fill and font color are each taken from the first
              // matching rule. A later match only fills a color still unset. ruleFont holds the
              // rule's font color.
              if (ruleFill == null) ruleFill = sty.fillColor;
              if (ruleFont == null) ruleFont = sty.fontColor;
              // stopIfTrue ends the rule loop only when the rule both hit and was in range.
              if (rule.stopIfTrue) break;
            }
          }
          if ((ruleFill != null) || (ruleFont != null))
          {
            // Conditional colors override only fill and font color. Every other property is copied
            // from the existing style, or left at CellStyle's defaults (no font name, 11 pt, not
            // bold) when there is none.
            Integer bg = ruleFill != null ? ruleFill : prev == null ? null : prev.fillColor;
            Integer fgColor = ruleFont != null ? ruleFont : prev == null ? null : prev.fontColor;
            Border top = prev == null ? null : prev.topBorder;
            Border right = prev == null ? null : prev.rightBorder;
            Border bottom = prev == null ? null : prev.bottomBorder;
            Border left = prev == null ? null : prev.leftBorder;
            boolean bold = (prev != null) && (prev.bold);
            String formatCode = prev == null ? null : prev.formatCode;
            // Constructor order is fill, font color, left, right, top, bottom, bold, horizontal,
            // formatId, formatCode. Horizontal defaults to "" and formatId to 0 when the cell had
            // no style.
            CellStyle merged = new CellStyle(bg, fgColor, left, right, top, bottom, bold, prev == null ? "" : prev.horizontal, prev == null ? 0 : prev.formatId, formatCode);
            if (prev != null) { merged.italic = prev.italic;
              merged.fontName = prev.fontName;
              merged.fontSize = prev.fontSize;
              merged.defaultFontName = prev.defaultFontName;
              merged.defaultFontSize = prev.defaultFontSize;
              merged.underline = prev.underline;
              merged.strikethrough = prev.strikethrough;
              merged.wrapText = prev.wrapText;
              merged.verticalAlignment = prev.verticalAlignment;
              merged.indent = prev.indent;
              merged.rotation = prev.rotation;
              merged.shrinkToFit = prev.shrinkToFit;
              merged.hidden = prev.hidden; }
            // Replaces the cell's entry in the shared style map, so later readers of cellStyles
            // see the conditional colors.
            styles.put(ref, merged);
          } }
      } }
  }
  

  public static Element elementAt(List<Element> l, int i)
  {
    // Returns null instead of throwing for an index outside the list.
    return (i >= 0) && (i < l.size()) ? l.get(i) : null;
  }
  
  /**
   * Reads one side child, such as left or top. A missing side, or a blank style, gives null.
   */
  public static Border readBorder(Element borderEl, String side, Pair colorMaps) { Element el = firstChildNamed(borderEl, side);
    if (el != null) {
      String style = el.getAttribute("style");
      int s = 0;
      while (s < style.length()) { int cp = style.codePointAt(s);
        if (!Character.isWhitespace(cp)) break;
        s += Character.charCount(cp); }
      if (s < style.length()) {
        // An explicit "none" style also gives null. Any other non-blank style keeps its name, and
        // an unresolved color falls back to opaque black (0xFF000000).
        if ("none".equals(style)) return null;
        Integer argb = resolveColor(firstChildNamed(el, "color"), colorMaps);
        return new Border(style, Integer.valueOf(argb == null ? -16777216 : argb.intValue()));
      }
    }
    return null;
  }
  

  public static long parseCappedLong(String s)
  {
    // Clamps to 0..100000000. Unparseable text, including values that overflow a long, gives 0,
    // e.g. "-5" gives 0 and "200000000" gives 100000000.
    try { return Math.max(0L, Math.min(100000000L, Long.parseLong(s)));
    } catch (NumberFormatException ignored) {}
    return 0L;
  }
  
  public static int toColorByte(double v) {
    // Scales a 0..1 channel to a byte and clamps it, e.g. 0.5 gives 127.5, which rounds to 128.
    return (int)Math.max(0L, Math.min(255L, Math.round(v * 255.0D)));
  }
  

  /**
   * Looks only at direct children and matches local names, so any namespace prefix is accepted. A
   * null parent gives an empty list.
   */
  public static List<Element> childElementsNamed(Element parent, String localName)
  {
    if (parent == null) return Collections.emptyList();
    ArrayList<Element> out = new ArrayList();
    for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
      Node n = parent.getChildNodes().item(i);
      if (((n instanceof Element)) && (localName.equals(n.getLocalName()))) out.add((Element)n);
    }
    return out;
  }
  
  /** Resolves an rgb, theme or indexed color and applies its tint; the pair holds the theme and indexed color maps. */
  public static Integer resolveColor(Element c, Pair colorMaps) {
    if (c == null) return null;
    // Sources are tried in the order rgb, theme, indexed, and the first that gives a color wins.
    // An unparseable theme or indexed number is looked up as -1.
    Integer base = parseArgbHex(c.getAttribute("rgb"));
    if ((base == null) && (c.hasAttribute("theme"))) { int t = -1;
      try { t = Integer.parseInt(c.getAttribute("theme"));
      } catch (NumberFormatException ignored) {}
      // colorMaps.first is the theme map and colorMaps.second the indexed map, both keyed by
      // Integer.
      base = (Integer)((Map)colorMaps.first).get(t); }
    if ((base == null) && (c.hasAttribute("indexed")))
    {
      HashMap indexed = (HashMap)colorMaps.second;
      int idx = -1;
      try { idx = Integer.parseInt(c.getAttribute("indexed"));
      } catch (NumberFormatException ignored) {}
      base = (Integer)indexed.get(idx); }
    if (base == null) return null;
    String tm = c.getAttribute("tint");
    int pos = 0;
    while (pos < tm.length()) { int cp = tm.codePointAt(pos);
      if (!Character.isWhitespace(cp)) break;
      pos += Character.charCount(cp); }
    if (pos < tm.length()) try { double t = Double.parseDouble(tm);
        // A tint that is non-finite or outside -1..1 is ignored and the base color is returned
        // unchanged.
        return (!Double.isFinite(t)) || (t < -1.0D) || (t > 1.0D) ? base : Integer.valueOf(applyTint(base.intValue(), t));
      }
      catch (NumberFormatException ignored) {}
    return base;
  }
  

  public static Integer parseArgbHex(String hex)
  {
    // Eight hex digits are read as AARRGGBB, and the alpha pair is dropped, e.g. "FF112233"
    // becomes "112233". Alpha is then always forced to 0xFF. Any length other than 6 after this
    // gives null.
    if (hex.length() == 8) hex = hex.substring(2);
    if (hex.length() != 6) return null;
    try { return 0xFF000000 | Integer.parseInt(hex, 16);
    } catch (NumberFormatException ignored) {}
    return null;
  }
  

  /** Reads an inch value between 0 and 3 and converts it to pixels at 96 dpi. */
  public static double attrInchesToPx(Element e, String name, double fallback)
  {
    try
    {
      double v = Double.parseDouble(e.getAttribute(name));
      // A missing attribute reads as "" and fails to parse. Values that are non-finite or outside
      // 0..3 return the fallback, e.g. 0.75 gives 72 px.
      return (!Double.isFinite(v)) || (v < 0.0D) || (v > 3.0D) ? fallback : v * 96.0D;
    } catch (NumberFormatException ignored) {}
    return fallback;
  }
  

  public static String elementText(Element e)
  {
    // A null element gives "" so callers can parse without a null check.
    return e == null ? "" : e.getTextContent();
  }
  

  /**
   * Needs uppercase letters, no $ signs, and row numbers without leading zeros, e.g. "A1:C10".
   */
  public static final Pattern RANGE_PATTERN = Pattern.compile("^([A-Z]+)([1-9][0-9]*):([A-Z]+)([1-9][0-9]*)$");
  
  /**
   * Groups are: optional $ before the column, 1 to 3 column letters, optional $ before the row,
   * the row number, and an optional + or - sign with a decimal offset.
   */
  public static final Pattern ABS_REF_PATTERN = Pattern.compile("^(\\$?)([A-Z]{1,3})(\\$?)([1-9][0-9]*)(?:([+-])(\\d+(?:\\.\\d+)?))?$");
  

  public static Float parsePositiveFloat(String v)
  {
    try
    {
      float f = Float.parseFloat(v);
      // Zero, negative, non-finite and unparseable values all give null.
      return (Float.isFinite(f)) && (f > 0.0F) ? Float.valueOf(f) : null;
    } catch (NumberFormatException ignored) {}
    return null;
  }
  

  public static final String[] THEME_COLOR_NAMES = { "lt1", "dk1", "lt2", "dk2", "accent1", "accent2", "accent3", "accent4", "accent5", "accent6", "hlink", "folHlink" };
  

  /** Applies a tint in [-1, 1] to the lightness of an RGB color via HSL. */
  public static int applyTint(int rgbColor, double tint)
  {
    // Channels are taken from the low 24 bits as 0..1 fractions. Any alpha in the input is ignored
    // and replaced with 0xFF at the end.
    double r = (rgbColor >>> 16 & 0xFF) / 255.0D;
    double g = (rgbColor >>> 8 & 0xFF) / 255.0D;
    double b = (rgbColor & 0xFF) / 255.0D;
    
    double max = Math.max(r, Math.max(g, b));
    double min = Math.min(r, Math.min(g, b));
    double c0 = max - min;
    double l = (max + min) / 2.0D;
    
    // HSL saturation. A gray has zero chroma, so saturation and hue are both 0, and the tint then
    // moves only the gray level.
    double s = c0 == 0.0D ? 0.0D : c0 / (1.0D - Math.abs(2.0D * l - 1.0D));
    // Hue is kept in sextant units 0..6 instead of degrees, which lets the branches below select
    // the RGB arrangement directly.
    double h = c0 == 0.0D ? 0.0D : max == r ? ((g - b) / c0 + 6.0D) % 6.0D :
      max == g ? (b - r) / c0 + 2.0D : (r - g) / c0 + 4.0D;
    
    // A negative tint scales lightness toward 0 and a positive tint moves it toward 1. For pure
    // red with tint 0.5, l is 0.5, so l2 = 0.5*0.5+0.5 = 0.75, c = 0.5, x = 0 and m = 0.5, which
    // gives channels 1, 0.5, 0.5 or FF8080.
    double l2 = tint < 0.0D ? l * (1.0D + tint) : l * (1.0D - tint) + tint;
    double c = (1.0D - Math.abs(2.0D * l2 - 1.0D)) * s;
    double x = c * (1.0D - Math.abs(h % 2.0D - 1.0D));
    double m = l2 - c / 2.0D;
    
    double[] rgb = h < 1.0D ? new double[] { c, x, 0.0D } :
      h < 2.0D ? new double[] { x, c, 0.0D } :
      h < 3.0D ? new double[] { 0.0D, c, x } :
      h < 4.0D ? new double[] { 0.0D, x, c } :
      h < 5.0D ? new double[] { x, 0.0D, c } : new double[] { c, 0.0D, x };
    
    int rr = toColorByte(rgb[0] + m); int gg = toColorByte(rgb[1] + m); int bb = toColorByte(rgb[2] + m);
    
    return 0xFF000000 | rr << 16 | gg << 8 | bb;
  }
  

  public static Element firstElementByTag(Document doc, String tag)
  {
    // Searches the whole document with any namespace and returns the first match in document
    // order, or null.
    NodeList nl = doc.getElementsByTagNameNS("*", tag);
    return nl.getLength() == 0 ? null : (Element)nl.item(0);
  }
  

  public static Element firstDescendant(Element parent, String localName)
  {
    if (parent == null) return null;
    // Matches at any depth, unlike firstChildNamed, which only checks direct children.
    NodeList nl = parent.getElementsByTagNameNS("*", localName);
    return nl.getLength() == 0 ? null : (Element)nl.item(0);
  }
  

  public static Element firstChildNamed(Element parent, String localName)
  {
    if (parent == null) { return null;
    }
    for (int i = 0; i < parent.getChildNodes().getLength(); i++) {
      Node n = parent.getChildNodes().item(i);
      if (((n instanceof Element)) && (localName.equals(n.getLocalName()))) return (Element)n;
    }
    return null;
  }
  

  public static boolean isToggleOn(Element e)
  {
    // An element with no val attribute reads as "" and counts as on. Only the exact values 0,
    // false and none turn it off.
    return (e != null) && (!Set.of("0", "false", "none").contains(e.getAttribute("val")));
  }
  

  /** Collects manual page breaks that span the whole sheet; anything else marks the breaks as incomplete. */
  public static void readPageBreaks(Document doc, Sheet sheet, String tag, boolean isRow)
  {
    // tag names the container, e.g. rowBreaks or colBreaks. A missing container leaves the sheet
    // unchanged.
    Element container = firstElementByTag(doc, tag);
    if (container == null) { return;
    }
    // Zero-based maximum index for the break dimension, with otherMax for the dimension the break
    // must span.
    int bound = isRow ? 1048575 : 16383;
    NodeList bs = container.getElementsByTagNameNS("*", "brk");
    for (int i = 0; i < bs.getLength(); i++) {
      Element b = (Element)bs.item(i);
      // Only manual breaks are read. Breaks without man="1" or man="true" are ignored entirely.
      if (Set.of("1", "true").contains(b.getAttribute("man")))
      {
        int idx = -1;
        try { idx = Integer.parseInt(b.getAttribute("id"));
        } catch (NumberFormatException ignored) {}
        int otherMax = isRow ? 16383 : 1048575;
        // Ids that are unparseable, zero, negative or past the limit are skipped without marking
        // anything.
        if ((idx > 0) && (idx <= bound))
        {
          // i counts every brk element, manual or not, so a valid break at position 500 or later
          // only sets the incomplete flag.
          if (i >= 500) { sheet.pageBreaksIncomplete = true;
          } else {
            int lo = 0;
            try { lo = Integer.parseInt(b.getAttribute("min"));
            } catch (NumberFormatException ignored) {}
            int hi = 0;
            try { hi = Integer.parseInt(b.getAttribute("max"));
            } catch (NumberFormatException ignored) {}
            // A break is kept only if it covers the whole other dimension (min 0, max at least the
            // last index). Any partial break sets the incomplete flag.
            if ((lo == 0) && (hi >= otherMax)) {
              TreeSet<Integer> set = isRow ? sheet.rowBreaks : sheet.columnBreaks;
              // Row breaks are stored one above the id and column breaks as given, e.g. a row
              // break with id 10 adds 11 to rowBreaks.
              int at = isRow ? idx + 1 : idx;
              set.add(at);
            } else {
              sheet.pageBreaksIncomplete = true; }
          }
        } }
    }
  }
  

  /** Reads pictures and outlined rectangle text boxes from the sheet's drawing part. */
  public static void readDrawings(File book, String sheetPath, Document sheetDoc, Sheet sheet)
    throws IOException, ParserConfigurationException, SAXException
  {
    Element drawingRef = firstElementByTag(sheetDoc, "drawing");
    if (drawingRef == null) return;
    // The drawing's relationship id must resolve to an internal target under xl/drawings/, or the
    // sheet gets no drawings.
    String drawingEntry = resolveRelTarget(book, sheetPath, drawingRef
      .getAttributeNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "id"), "xl/drawings/");
    if (drawingEntry == null) { return;
    }
    // The drawing XML is read with a 104857600-byte (100 MiB) limit. A null result stops the read
    // quietly.
    byte[] dxml = DocumentHelper.readEntry(book, drawingEntry, 104857600L);
    if (dxml == null) return;
    Document ddoc = BinaryPsdUtils.parseSecureXml(dxml);
    
    // Total picture bytes allowed for this drawing. Each accepted image subtracts its size, and a
    // picture that would go below zero is skipped.
    long pictureBudget = 12000000L;
    // Only direct children of the drawing root are treated as anchors.
    NodeList anchors = ddoc.getDocumentElement().getChildNodes();
    for (int i = 0; i < anchors.getLength(); i++) {
      Node node = anchors.item(i);
      if ((node instanceof Element)) { Element anchor = (Element)node;
        
        // For AlternateContent, the anchor inside Choice is preferred and Fallback is used only
        // when Choice has none. If neither has one, the element is skipped.
        if ("AlternateContent".equals(anchor.getLocalName())) {
          Element choice = firstChildNamed(anchor, "Choice");
          Element chosen = firstChildNamed(choice, "twoCellAnchor");
          if (chosen == null) chosen = firstChildNamed(choice, "oneCellAnchor");
          if (chosen == null) {
            Element fallback = firstChildNamed(anchor, "Fallback");
            chosen = firstChildNamed(fallback, "twoCellAnchor");
            if (chosen == null) chosen = firstChildNamed(fallback, "oneCellAnchor");
          }
          anchor = chosen;
          if (anchor == null) continue;
        }
        
        String anchorName = anchor.getLocalName();
        boolean twoCell = "twoCellAnchor".equals(anchorName);
        if ((twoCell) || ("oneCellAnchor".equals(anchorName))) { Element from = firstChildNamed(anchor, "from");
          Element to = firstChildNamed(anchor, "to");
          Element blip = firstDescendant(firstChildNamed(anchor, "pic"), "blip");
          
          Element sp = firstChildNamed(anchor, "sp");
          Element spPr = firstChildNamed(sp, "spPr");
          Element geom = firstChildNamed(spPr, "prstGeom");
          Element outline = firstChildNamed(spPr, "ln");
          // A text box is a shape in a two-cell anchor with no fill, a rect preset geometry and an
          // outline whose own fill is not noFill. Other shapes are ignored.
          boolean isRectDrawing = (sp != null) && (twoCell) && (firstChildNamed(spPr, "noFill") != null) && (geom != null) && ("rect".equals(geom.getAttribute("prst"))) && (outline != null) && (firstChildNamed(outline, "noFill") == null);
          
          // Anchors without a from element, or with neither a picture blip nor a qualifying
          // rectangle, are skipped.
          if ((from == null) || ((blip == null) && (!isRectDrawing))) { } else {
            int col = -1;
            try { col = Integer.parseInt(elementText(firstChildNamed(from, "col")));
            } catch (NumberFormatException ignored) {}
            int row = -1;
            try { row = Integer.parseInt(elementText(firstChildNamed(from, "row")));
            } catch (NumberFormatException ignored) {}
            // The start cell must lie inside the sheet's 1048576 rows and 16384 columns.
            if ((row < 0) || (col < 0) || (row >= 1048576) || (col >= 16384)) {} else {
              long offX = parseCappedLong(elementText(firstChildNamed(from, "colOff")));
              long offY = parseCappedLong(elementText(firstChildNamed(from, "rowOff")));
              
              long toOffX = to == null ? 0L : parseCappedLong(elementText(firstChildNamed(to, "colOff")));
              long toOffY = to == null ? 0L : parseCappedLong(elementText(firstChildNamed(to, "rowOff")));
              
              Element ext = firstChildNamed(anchor, "ext");
              // Only a one-cell anchor uses the ext size in EMU. If either extent is zero or
              // missing, the anchor is skipped.
              long cxEmu = to == null ? parseCappedLong(ext == null ? "" : ext.getAttribute("cx")) : 0L;
              long cyEmu = to == null ? parseCappedLong(ext == null ? "" : ext.getAttribute("cy")) : 0L;
              
              if ((to == null) && ((cxEmu == 0L) || (cyEmu == 0L))) { } else {
                int endColIdx;
                int endRowIdx;
                if (to == null) {
                  // walk the column widths and row heights until the extent is used up
                  int c = col;
                  // The extent plus the start offset is divided by 9525 EMU per pixel, then
                  // reduced by each column's width until it fits. With offX 0, cx 1905000 (200 px)
                  // and columns of width 64, it passes three columns and ends at col+3.
                  double over = (offX + cxEmu) / 9525.0D;
                  while ((c < 16383) && (over > sheet.columnWidth(c))) { over -= sheet.columnWidth(c); c++; }
                  // The row walk starts at row+1, the one-based number of the anchor row, matching
                  // the one-based rows used after the conversion below.
                  int r = row + 1;
                  double over2 = (offY + cyEmu) / 9525.0D;
                  while ((r < 1048576) && (over2 > sheet.rowHeight(r))) { over2 -= sheet.rowHeight(r); r++; }
                  endColIdx = c;
                  endRowIdx = r;
                } else {
                  endColIdx = col + 1;
                  try { endColIdx = Integer.parseInt(elementText(firstChildNamed(to, "col")));
                  } catch (NumberFormatException ignored) {}
                  endRowIdx = row + 1;
                  try { endRowIdx = Integer.parseInt(elementText(firstChildNamed(to, "row")));
                  } catch (NumberFormatException ignored) {}
                  
                  // A zero end offset means the shape stops at the start edge of the to cell, so
                  // the end steps back one cell, but never before the start.
                  if (toOffX == 0L) { endColIdx--; endColIdx = Math.max(col, endColIdx); }
                  if (toOffY == 0L) { endRowIdx--; endRowIdx = Math.max(row, endRowIdx); }
                  // Converts the end row to one-based, e.g. to row 5 with rowOff 0 becomes 4 and
                  // then 5.
                  endRowIdx++; }
                
                // rows are stored one-based from here on
                if ((endColIdx < col) || (endRowIdx < ++row)) { } else {
                  if (isRectDrawing) {
                    ArrayList<TextBoxItem> dest = sheet.textBoxes;
                    // At most 128 text boxes are kept per sheet. Shapes beyond that are dropped.
                    if (dest.size() < 128) {
                      Element fillNode = firstDescendant(firstChildNamed(outline, "solidFill"), "srgbClr");
                      Integer textRgb = null;
                      Integer lineRgb = fillNode == null ? null : parseArgbHex(fillNode.getAttribute("val"));
                      
                      Element txBody = firstChildNamed(sp, "txBody");
                      Element para = firstChildNamed(txBody, "p");
                      Element bodyPr = firstChildNamed(txBody, "bodyPr");
                      Element paraPr = firstChildNamed(para, "pPr");
                      String text = "";
                      // Text is kept only when both the body anchor and the first paragraph's
                      // alignment are centered. Otherwise the box is drawn empty.
                      if ((bodyPr != null) && ("ctr".equals(bodyPr.getAttribute("anchor"))) && (paraPr != null) && ("ctr".equals(paraPr.getAttribute("algn")))) {
                        text = BinaryPsdUtils.joinTextContent(BinaryPsdUtils.collectTextElements(txBody));
                      }
                      if (text.length() > 256) text = "";
                      Element rpr = firstChildNamed(firstChildNamed(para, "r"), "rPr");
                      // sz is in hundredths of a point. A missing run, missing attribute or value
                      // outside 600..7200 (6 to 72 pt) gives 1100. The value is kept in
                      // hundredths.
                      int fontCenti; if (rpr != null)
                        try { fontCenti = Integer.parseInt(rpr.getAttribute("sz")); } catch (NumberFormatException ignored) { fontCenti = 1100; }
                      else
                        fontCenti = 1100;
                      int fontPt = (fontCenti >= 600) && (fontCenti <= 7200) ? fontCenti : 1100;
                      Element textColor = firstDescendant(firstChildNamed(rpr, "solidFill"), "srgbClr");
                      if (textColor != null) textRgb = parseArgbHex(textColor.getAttribute("val"));
                      endRowIdx = Math.min(1048576, endRowIdx);
                      endColIdx = Math.min(16383, endColIdx);
                      int borderColor = lineRgb == null ? -16777216 : lineRgb.intValue();
                      // The outline width in EMU is raised to at least 9525, one pixel.
                      long borderWidth = Math.max(9525L, parseCappedLong(outline.getAttribute("w")));
                      int textArgb = textRgb == null ? -16777216 : textRgb.intValue();
                      dest.add(new TextBoxItem(row, col, endRowIdx, endColIdx, offX, offY, toOffX, toOffY, borderColor, borderWidth, text, fontPt, textArgb));
                    }
                  }
                  
                  if (blip != null) {
                    ArrayList<ImageItem> dest = sheet.images;
                    // At most 64 images per sheet. Only internal targets under xl/media/ with a
                    // png, jpg, jpeg, gif or webp extension (case-insensitive) are read.
                    if (dest.size() < 64) {
                      String rid = blip.getAttributeNS("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "embed");
                      String target = resolveRelTarget(book, drawingEntry, rid, "xl/media/");
                      if (target != null) {
                        if (target.matches("(?i).*\\.(png|jpe?g|gif|webp)")) {
                          // Each image is limited to 2000000 bytes, and it must also fit in what
                          // is left of pictureBudget.
                          byte[] data = DocumentHelper.readEntry(book, target, 2000000L);
                          if ((data != null) && (data.length <= 2000000) && (pictureBudget - data.length >= 0L))
                          {
                            pictureBudget -= data.length;
                            endRowIdx = Math.min(1048576, endRowIdx);
                            endColIdx = Math.min(16383, endColIdx);
                            ImageItem img = new ImageItem(row, col, endRowIdx, endColIdx, offX, offY, toOffX, toOffY, cxEmu, cyEmu, data);
                            Element alpha = firstChildNamed(blip, "alphaModFix");
                            if (alpha != null) {
                              int amt = 100000;
                              try { amt = Integer.parseInt(alpha.getAttribute("amt"));
                              } catch (NumberFormatException ignored) {}
                              // alphaModFix amt is in thousandths of a percent, so 100000 is fully
                              // opaque and 50000 gives 0.5. The result is clamped to 0..1, and an
                              // unparseable amt keeps full opacity.
                              img.opacity = Math.max(0.0F, Math.min(1.0F, amt / 100000.0F));
                            }
                            dest.add(img);
                          } } }
                    }
                  }
                }
              }
            } } }
      }
    }
  }
  

  /** Resolves an internal relationship id of a part to a normalized entry path below the allowed prefix. */
  public static String resolveRelTarget(File book, String partPath, String rId, String allowedPrefix)
    throws IOException, ParserConfigurationException, SAXException
  {
    // A null or whitespace-only rId gives null before any entry is read.
    if (rId == null) { return null;
    }
    int pos = 0;
    while (pos < rId.length()) { int cp = rId.codePointAt(pos);
      if (!Character.isWhitespace(cp)) break;
      pos += Character.charCount(cp);
    }
    if (pos >= rId.length()) { return null;
    }
    int slash = partPath.lastIndexOf('/');
    String dir = partPath.substring(0, slash + 1);
    // The rels entry sits in a _rels folder beside the part, e.g. xl/worksheets/sheet1.xml uses
    // xl/worksheets/_rels/sheet1.xml.rels.
    String relsName = dir + "_rels/" + partPath.substring(slash + 1) + ".rels";
    byte[] rels = DocumentHelper.readEntry(book, relsName, 104857600L);
    if (rels == null) return null;
    NodeList rs = BinaryPsdUtils.parseSecureXml(rels).getElementsByTagNameNS("*", "Relationship");
    for (int i = 0; i < rs.getLength(); i++) {
      Element r = (Element)rs.item(i);
      // Only the first relationship with a matching Id is used. An External target makes the whole
      // lookup return null.
      if ((rId.equals(r.getAttribute("Id"))) && (!"External".equalsIgnoreCase(r.getAttribute("TargetMode"))))
      {
        String target = r.getAttribute("Target");
        // A leading slash makes the target package-absolute. Otherwise it is relative to the
        // part's folder.
        String full = target.startsWith("/") ? target.substring(1) : dir + target;
        ArrayDeque<String> parts = new ArrayDeque();
        // Backslashes count as separators. ".." pops a segment and returns null if nothing is left
        // to pop, and blank and "." segments are dropped. dir xl/worksheets/ with
        // ../drawings/drawing1.xml normalizes to xl/drawings/drawing1.xml.
        for (String seg : full.replace('\\', '/').split("/")) {
          if (seg.equals("..")) { if (parts.isEmpty()) return null;
            parts.removeLast();
          } else {
            int segPos = 0;
            while (segPos < seg.length()) { int cp = seg.codePointAt(segPos);
              if (!Character.isWhitespace(cp)) break;
              segPos += Character.charCount(cp);
            }
            if (segPos < seg.length())
              if (!seg.equals(".")) parts.addLast(seg); }
        }
        String normalized = String.join("/", parts);
        // The normalized path must start with the caller's prefix, so a target outside that folder
        // gives null.
        return normalized.startsWith(allowedPrefix) ? normalized : null;
      }
    }
    return null;
  }
  

  public static int columnIndex(String letters)
  {
    // More than three letters gives MAX_VALUE, which parseRange's column limit then rejects.
    if (letters.length() > 3) return Integer.MAX_VALUE;
    int n = 0;
    // Each uppercase letter adds its 1-based alphabet position in base 26, e.g. "AB" gives 1*26+2
    // = 28, and subtracting 1 makes it zero-based 27.
    for (int i = 0; i < letters.length(); i++) { n = letters.charAt(i) + n * 26 - 64;
    }
    return n - 1;
  }
  

  public static CellRange parseRange(String ref)
  {
    Matcher m = RANGE_PATTERN.matcher(ref);
    if (!m.matches()) return null;
    try { int r1 = Integer.parseInt(m.group(2));
      int r2 = Integer.parseInt(m.group(4));
      int c1 = columnIndex(m.group(1));
      int c2 = columnIndex(m.group(3));
      
      // Rows stay one-based (1..1048576) and columns zero-based (0..16383). A reversed range gives
      // null, and a row number too long for an int fails parsing and also gives null.
      return ((r1 > r2) || (r2 > 1048576) || (c1 > c2) || (c2 >= 16384)) ? null : new CellRange(r1, r2, c1, c2);
    } catch (NumberFormatException ignored) {}
    return null;
  }
  

  /** Returns a comparable key for a cell's value: "N:" for numbers, "T:" for lower-cased text. */
  public static String cellValueKey(Element cell, ArrayList<String> shared)
  {
    int b = 0;
    String t = cell.getAttribute("t");
    while (b < t.length()) { int cp = t.codePointAt(b);
      if (!Character.isWhitespace(cp)) break;
      b += Character.charCount(cp);
    }
    Node vn = firstChildNamed(cell, "v");
    // Numeric cells are keyed by their exact decimal value, so "1.50" and "1.5" match.
    // BigDecimal.valueOf(100.0) strips to 1E+2, and toPlainString turns it back into "100".
    if (("n".equals(t)) || (b >= t.length())) {
      if (vn != null) {
        try { double d = Double.parseDouble(vn.getTextContent().trim());
          if (Double.isFinite(d)) {
            BigDecimal dec = BigDecimal.valueOf(d);
            // Zero is handled separately so "0", "0.0" and "-0" all give N:0.
            return "N:" + (dec.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : dec.stripTrailingZeros()).toPlainString();
          }
        } catch (NumberFormatException ignored) {}
      }
    }
    

    String text = null;
    if (("s".equals(t)) && (vn != null)) { int idx = -1; try { idx = Integer.parseInt(vn.getTextContent().trim());
        } catch (NumberFormatException ignored) {}
      text = (idx >= 0) && (idx < shared.size()) ? shared.get(idx) : null;
    } else if ("inlineStr".equals(t)) { Element isEl = firstChildNamed(cell, "is");
      text = isEl != null ? BinaryPsdUtils.joinTextContent(BinaryPsdUtils.collectTextElements(isEl)) : null;
    } else if (("str".equals(t)) && (vn != null)) { text = vn.getTextContent();
    }
    // Text is lower-cased, so keys match case-insensitively. Empty or missing text gives null, and
    // such cells are neither counted nor matched as duplicates.
    return (text == null) || (text.isEmpty()) ? null : "T:" + text.toLowerCase(Locale.ROOT);
  }
  

  /** Parses a print area definition; ranges must refer to the given sheet. */
  public static void parsePrintArea(Sheet sheet, String raw, String sheetName)
  {
    // A null or whitespace-only definition returns early, leaving printArea and printAreaInvalid
    // unchanged.
    if (raw == null) {
      return;
    }
    int p = 0; 
    while (p < raw.length()) { int cp = raw.codePointAt(p);
      if (!Character.isWhitespace(cp)) break;
      p += Character.charCount(cp);
    }
    if (p >= raw.length()) return;
    // Definitions longer than 16384 characters are rejected as invalid without being parsed.
    if (raw.length() > 16384) {
      sheet.printAreaInvalid = true;
      return;
    }
    
    // split on commas outside quoted sheet names
    ArrayList<String> parts = new ArrayList();
    int start = 0;
    boolean inQuote = false;
    // Splits on commas outside quoted sheet names, where a doubled quote inside quotes is an
    // escaped quote. "'My ''Q'' Sheet'!$A$1:$B$2,Sheet!C3" splits into two parts.
    for (int i = 0; i < raw.length(); i++) {
      char c = raw.charAt(i);
      if (c == '\'') {
        if ((inQuote) && (i + 1 < raw.length()) && (raw.charAt(i + 1) == '\'')) { i++;
        } else
          inQuote = !inQuote;
      } else if ((c == ',') && (!inQuote)) { parts.add(raw.substring(start, i));
        start = i + 1;
      }
    }
    parts.add(raw.substring(start));
    
    // Flag 2 is Pattern.CASE_INSENSITIVE, so lowercase column letters match and are upper-cased
    // before parseRange. The sheet name may be quoted or bare, and the second corner is optional.
    Pattern ref = Pattern.compile("^(?:'((?:[^']|'')+)'|([^!]+))!\\$?([A-Z]{1,3})\\$?([1-9][0-9]*)(?::\\$?([A-Z]{1,3})\\$?([1-9][0-9]*))?$", 2);
    
    ArrayList<CellRange> result = new ArrayList();
    for (String part : parts) {
      Matcher m = ref.matcher(part.trim());
      if (!m.matches()) { sheet.printAreaInvalid = true;break;
      }
      

      String sheetRef = m.group(1) == null ? m.group(2) : m.group(1).replace("''", "'");
      // The sheet name is compared ignoring case. A reference to any other sheet makes the whole
      // print area invalid.
      if (!sheetName.equalsIgnoreCase(sheetRef)) { sheet.printAreaInvalid = true;break;
      }
      
      String startRef = m.group(3) + m.group(4);
      String endRef = m.group(5) == null ? startRef : m.group(5) + m.group(6);
      CellRange r = parseRange((startRef + ":" + endRef).toUpperCase(Locale.ROOT));
      // More than 32 ranges, or a range that parseRange rejects, also invalidates the whole
      // definition.
      if ((r == null) || (result.size() >= 32)) { sheet.printAreaInvalid = true;break; }
      result.add(r);
    }
    // An unclosed quote means the split was unreliable, so the result is discarded.
    if (inQuote) sheet.printAreaInvalid = true;
    // An invalid definition always leaves an empty list, never a partial one. A valid one is
    // stored as an unmodifiable copy.
    sheet.printArea = sheet.printAreaInvalid ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList(result));
  }
  

  /** Parses the repeated title rows and columns; missing or unsupported definitions mark them invalid. */
  public static void parsePrintTitles(Sheet sheet, String raw, String sheetName)
  {
    int p = 0;
    if (raw != null) {
      while (p < raw.length()) { int cp = raw.codePointAt(p);
        if (!Character.isWhitespace(cp)) break;
        p += Character.charCount(cp);
      }
    }
    // Unlike the print area, a null, blank or oversized definition marks the titles invalid.
    if ((raw == null) || (p >= raw.length()) || (raw.length() > 16384)) {
      sheet.printTitlesInvalid = true;
      return;
    }
    ArrayList<String> parts = new ArrayList();
    int start = 0;
    boolean inQuote = false;
    for (int i = 0; i < raw.length(); i++) { char c = raw.charAt(i);
      if (c == '\'') {
        if ((inQuote) && (i + 1 < raw.length()) && (raw.charAt(i + 1) == '\'')) { i++;
        } else
          inQuote = !inQuote;
      } else if ((c == ',') && (!inQuote)) { parts.add(raw.substring(start, i));
        start = i + 1;
      } }
    parts.add(raw.substring(start));
    

    // Each part must be a whole-row span such as $1:$3 or a whole-column span such as $A:$B, with
    // optional $ signs. Flag 2 makes the column letters case-insensitive.
    Pattern ref = Pattern.compile("^(?:'((?:[^']|'')+)'|([^!]+))!\\$?([A-Z]{1,3}|[1-9][0-9]*):\\$?([A-Z]{1,3}|[1-9][0-9]*)$", 2);
    
    for (String part : parts) { Matcher m = ref.matcher(part.trim());
      if (!m.matches()) { sheet.printTitlesInvalid = true;break;
      }
      

      String gotSheet = m.group(1) == null ? m.group(2) : m.group(1).replace("''", "'");
      String a = m.group(3).toUpperCase(Locale.ROOT);
      String b = m.group(4).toUpperCase(Locale.ROOT);
      // The first character decides between rows and columns. Both ends must be the same kind, so
      // a mix like 1:B is rejected.
      boolean isRow = Character.isDigit(a.charAt(0));
      if ((!sheetName.equalsIgnoreCase(gotSheet)) || (isRow != Character.isDigit(b.charAt(0)))) { sheet.printTitlesInvalid = true;break;
      }
      
      int lo = -1;
      if (isRow) { try { lo = Integer.parseInt(a);
        } catch (NumberFormatException ignored) {}
      } else
        lo = columnIndex(a);
      int hi = -1;
      if (isRow) { try { hi = Integer.parseInt(b);
        } catch (NumberFormatException ignored) {}
      } else
        hi = columnIndex(b);
      // Rows must be 1..1048576 and columns 0..16383, with the low end not above the high end.
      if ((lo < (isRow ? 1 : 0)) || (hi < lo) || (hi >= (isRow ? 1048577 : 16384)))
      {
        sheet.printTitlesInvalid = true;break;
      }
      
      // Only one row span and one column span are allowed. A second span of the same kind marks
      // the titles invalid.
      if (isRow ? sheet.repeatRows != null : sheet.repeatColumns != null) {
        sheet.printTitlesInvalid = true;
        break;
      }
      // Repeated rows keep one-based row numbers with columns fixed at 0, and repeated columns
      // keep zero-based columns with rows fixed at 1.
      if (isRow) sheet.repeatRows = new CellRange(lo, hi, 0, 0);
      else
        sheet.repeatColumns = new CellRange(1, 1, lo, hi);
    }
    if (inQuote) sheet.printTitlesInvalid = true;
  }
}
