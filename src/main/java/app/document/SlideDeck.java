/*
 * Reads a PowerPoint deck's XML parts from its zip and either extracts a slide's plain text or
 * renders the slide as SVG markup for an HTML page. The constructor reads the slide size and
 * collects slide part names from presentation.xml. parse caches every parsed part root in parts,
 * so a slide, layout, master or theme is parsed at most once per deck. slideXml creates a Page,
 * which resolves the slide's layout, master and theme and builds a colour table, then writes the
 * background and walks the master, layout and slide shape trees in that order, so later shapes
 * paint over earlier ones. drawTree sends each element to shape, image or table, recursing into
 * groups with a new transform, and shape and table pass their text bodies to paragraphs, which
 * writes runs.
 */
package app.document;

import static app.document.SheetReader.firstChildNamed;
import static app.pdfview.LayoutHtmlWriter.escapeHtml;
import static app.pdfview.LayoutHtmlWriter.formatCoord;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import app.document2.DocumentHelper;
import app.pdfview.DocumentUtils;
import app.psd.BinaryPsdUtils;

/**
 * A .pptx deck read straight from its zip. slides holds the slide part names in the order of
 * ppt/presentation.xml. A slide is drawn as one SVG in CSS pixels (9525 EMU each): the background,
 * the master's and layout's own shapes, then the slide's shapes with their fill and outline, text
 * in foreignObject boxes, and pictures and tables. Images are data: URIs; nothing else is loaded.
 */
public final class SlideDeck {
  /**
   * A is the DrawingML namespace (elements such as p and gridCol), P is the presentation namespace
   * (sldId, ph), and R is the relationship namespace whose id and embed attributes name related
   * parts.
   */
  static final String A = "http://schemas.openxmlformats.org/drawingml/2006/main";
  static final String P = "http://schemas.openxmlformats.org/presentationml/2006/main";
  static final String R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships";
  public final File file;
  public final ArrayList<String> slides = new ArrayList<>();
  /** Slide size in CSS pixels. */
  public final double width, height;
  /**
   * Parsed part roots keyed by part name, filled lazily by parse; it is a plain HashMap with no
   * locking.
   */
  final HashMap<String, Element> parts = new HashMap<>();

  /**
   * The public constructor always demands a usable slide size; PptxDocument uses the other
   * constructor with layout false, so a deck with a bad size still lists its slides.
   */
  public SlideDeck(File file) throws IOException, ParserConfigurationException, SAXException {
    this(file, true);
  }

  /**
   * Drawing needs the slide size, which must lie within the format's 1 to 56 inches
   * (914400 to 51206400 EMU); without layout only the slide order is read.
   */
  SlideDeck(File file, boolean layout) throws IOException, ParserConfigurationException, SAXException {
    this.file = file;
    Element presentation = parse("ppt/presentation.xml");
    Element size = firstChildNamed(presentation, "sldSz");
    // EMU become CSS pixels at 914400 EMU per inch and 96 px per inch, so 9525 EMU per pixel: cx
    // 12192000 gives 1280 px. A missing sldSz or cx attribute gives 0 through num's fallback.
    width = num(size, "cx", 0) / 9525.0;
    height = num(size, "cy", 0) / 9525.0;
    // 96 and 5376 are 914400 and 51206400 EMU divided by 9525. The condition is negated rather
    // than inverted so that a NaN size, which fails every comparison, is also rejected.
    if (layout && !(width >= 96 && height >= 96 && width <= 5376 && height <= 5376))
      throw new IOException("슬라이드 크기를 읽지 못했습니다.");
    // getElementsByTagNameNS returns matches in document order, so slides keeps the deck's
    // presentation order.
    NodeList ids = presentation.getElementsByTagNameNS(P, "sldId");
    for (int i = 0; i < ids.getLength(); i++) {
      // A slide whose relationship is missing, external or outside ppt/slides/ is left out.
      String part = SheetReader.resolveRelTarget(file, "ppt/presentation.xml", ((Element) ids.item(i)).getAttributeNS(R, "id"), "ppt/slides/");
      // A slide's position in this list is the index slideText, slideXml and toHtml take, and the
      // row order PptxDocument builds from.
      if (part != null) slides.add(part);
    }
  }

  /** The slide's paragraphs that hold visible text, one per line, in document order. */
  public String slideText(int index) throws IOException, ParserConfigurationException, SAXException {
    StringBuilder text = new StringBuilder();
    // a:p elements are found at any depth, so paragraphs inside tables and groups are included, in
    // document order.
    NodeList paragraphs = parse(slides.get(index)).getElementsByTagNameNS(A, "p");
    for (int i = 0; i < paragraphs.getLength(); i++) {
      String line = BinaryPsdUtils.joinTextContent(BinaryPsdUtils.collectTextElements((Element) paragraphs.item(i)));
      // Blank paragraphs are dropped and the rest are joined with single newlines, with no
      // trailing newline.
      if (line.isBlank()) continue;
      if (text.length() > 0) text.append('\n');
      text.append(line);
    }
    return text.toString();
  }

  /** One HTML page for the slide view: no script, inline style only, images as data: URIs. */
  public String toHtml(int index) throws IOException, ParserConfigurationException, SAXException {
    // The Content-Security-Policy allows only data: images and inline styles, which is exactly
    // what slideXml writes; any other resource the markup named would be refused by the browser.
    return "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
        + "<meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none';img-src data:;style-src 'unsafe-inline'\">"
        + "<style>html,body{margin:0;padding:0;background:#e8ebe9}svg{display:block;width:100%;height:auto;background:white}</style></head><body>"
        + slideXml(index) + "</body></html>";
  }

  /** The slide as one <svg> whose viewBox is "0 0 width height" in CSS pixels. */
  public String slideXml(int index) throws IOException, ParserConfigurationException, SAXException {
    // Each call builds a fresh Page, so colours and output do not carry over between slides, while
    // parsed parts stay cached in parts.
    Page page = new Page(slides.get(index));
    String w = formatCoord(width), h = formatCoord(height);
    page.out.append("<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 ").append(w).append(' ').append(h)
        .append("\" width=\"").append(w).append("\" height=\"").append(h).append("\">");
    page.background();
    // The base transform scales both axes by 1/9525 with no offset, so box maps EMU straight to
    // viewBox pixels.
    double[] base = {1 / 9525.0, 1 / 9525.0, 0, 0};
    // showMasterSp="0" on the slide hides the master's and layout's shapes, on the layout the master's.
    boolean slideShows = !"0".equals(page.slide.getAttribute("showMasterSp"));
    // Master and layout trees skip their placeholders: those shapes only supply position and text
    // styles to the slide's own placeholders, which are drawn from the slide tree.
    if (page.master != null && slideShows && (page.layout == null || !"0".equals(page.layout.getAttribute("showMasterSp"))))
      page.drawTree(tree(page.master), page.masterPart, base, true);
    if (page.layout != null && slideShows) page.drawTree(tree(page.layout), page.layoutPart, base, true);
    // The slide tree is drawn last so its shapes lie above the master's and layout's.
    page.drawTree(tree(page.slide), page.part, base, false);
    return page.out.append("</svg>").toString();
  }

  /** Drawing state of one slide: its layout, master and theme, and the SVG being written. */
  final class Page {
    final String part, layoutPart, masterPart;
    final Element slide, layout, master, theme;
    /**
     * Maps theme scheme slot names (such as dk1 and lt1) and the aliases tx1, bg1, tx2 and bg2 to
     * colour strings; schemeClr lookups in color read from it.
     */
    final HashMap<String, String> colors = new HashMap<>();
    final StringBuilder out = new StringBuilder();

    Page(String part) throws IOException, ParserConfigurationException, SAXException {
      this.part = part;
      slide = parse(part);
      layoutPart = DocumentUtils.findRelationshipTarget(file, part, "slideLayout");
      masterPart = DocumentUtils.findRelationshipTarget(file, layoutPart, "slideMaster");
      String themePart = DocumentUtils.findRelationshipTarget(file, masterPart, "theme");
      layout = layoutPart == null ? null : parse(layoutPart);
      master = masterPart == null ? null : parse(masterPart);
      theme = themePart == null ? null : parse(themePart);
      Element scheme = DocumentUtils.findFirstElement(theme, "clrScheme");
      for (Node n = scheme == null ? null : scheme.getFirstChild(); n != null; n = n.getNextSibling())
        if (n instanceof Element && color((Element) n, null) != null) colors.put(n.getLocalName(), color((Element) n, null));
      // The master's colour map names which theme colours text and background use.
      Element map = master == null ? null : firstChildNamed(master, "clrMap");
      for (String alias : new String[]{"tx1", "bg1", "tx2", "bg2"}) {
        String target = map == null ? "" : map.getAttribute(alias);
        // Without a clrMap, tx1 falls back to dk1 and bg2 to lt2 ("dk" or "lt" plus the alias's
        // third character). With tx1="dk2" in the map, tx1 takes dk2's colour. If the target has
        // no colour the alias stays unset, and text later falls back to #000000.
        String value = colors.get(target.isEmpty() ? (alias.startsWith("tx") ? "dk" : "lt") + alias.charAt(2) : target);
        if (value != null) colors.put(alias, value);
      }
    }

    /** "#rrggbb" from the colour element inside holder (srgbClr, schemeClr, sysClr, prstClr), else fallback. */
    String color(Element holder, String fallback) {
      // The first recognised child wins. Only the val or lastClr attribute is read, so child
      // modifier elements inside the colour are not applied. Callers escape the returned string
      // before writing it.
      for (Node n = holder == null ? null : holder.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (!(n instanceof Element)) continue;
        Element c = (Element) n;
        switch (c.getLocalName()) {
          case "srgbClr": return "#" + c.getAttribute("val").toLowerCase(Locale.ROOT);
          case "sysClr": return "#" + c.getAttribute("lastClr").toLowerCase(Locale.ROOT);
          // A preset colour keeps only its ASCII letters, which are written out as a CSS colour
          // name.
          case "prstClr": return c.getAttribute("val").replaceAll("[^A-Za-z]", "");
          case "schemeClr": String v = colors.get(c.getAttribute("val")); return v == null ? fallback : v;
        }
      }
      return fallback;
    }

    /** The fill of spPr (solid, or a gradient's first stop), else the style's fillRef, else "none". */
    String fill(Element spPr, Element style) {
      // Order is noFill, then solidFill, then the first gs stop of a gradFill; any other fill in
      // spPr falls through to the style's fillRef.
      if (spPr != null) {
        if (firstChildNamed(spPr, "noFill") != null) return "none";
        Element solid = firstChildNamed(spPr, "solidFill");
        if (solid != null) return color(solid, "none");
        Element stop = DocumentUtils.findFirstElement(firstChildNamed(spPr, "gradFill"), "gs");
        if (stop != null) return color(stop, "none");
      }
      Element ref = style == null ? null : firstChildNamed(style, "fillRef");
      // fillRef idx 0 means no fill; otherwise the colour element inside fillRef itself is used,
      // not the theme's fill list.
      return ref == null || "0".equals(ref.getAttribute("idx")) ? "none" : color(ref, "none");
    }

    void background() throws IOException, ParserConfigurationException, SAXException {
      String fill = "#ffffff";
      // The slide, then its layout, then its master are searched; the first holding cSld/bg sets
      // the background and the method returns there, so a slide background hides the layout's.
      for (Element root : new Element[]{slide, layout, master}) {
        Element bg = root == null ? null : firstChildNamed(firstChildNamed(root, "cSld"), "bg");
        if (bg == null) continue;
        Element bgPr = firstChildNamed(bg, "bgPr");
        // A bgRef takes the colour inside it, keeping white when none resolves; a bgPr is read
        // like a shape fill.
        fill = bgPr == null ? color(firstChildNamed(bg, "bgRef"), fill) : fill(bgPr, null);
        out.append("<rect width=\"100%\" height=\"100%\" fill=\"").append(escapeHtml(fill)).append("\"/>");
        // A background picture's relationship is resolved against the part that holds the bg,
        // since each part has its own relationships.
        String picture = root == slide ? part : root == layout ? layoutPart : masterPart;
        if (bgPr != null && firstChildNamed(bgPr, "blipFill") != null)
          image(firstChildNamed(bgPr, "blipFill"), picture, new double[]{0, 0, width, height});
        return;
      }
      // Reached only when no part has a background: a plain white rectangle.
      out.append("<rect width=\"100%\" height=\"100%\" fill=\"").append(fill).append("\"/>");
    }

    /** Draws the shapes under tree; t maps EMU to pixels as x * t[0] + t[2], y * t[1] + t[3]. */
    void drawTree(Element tree, String treePart, double[] t, boolean skipPlaceholders)
        throws IOException, ParserConfigurationException, SAXException {
      // Children are handled in document order, which is drawing order: later siblings paint over
      // earlier ones.
      for (Node n = tree.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (!(n instanceof Element)) continue;
        Element e = (Element) n;
        Element ph = placeholderOf(e);
        if (skipPlaceholders && ph != null) continue;
        // A slide placeholder inherits from the layout shape with the same idx and from the master
        // shape of the same kind; see placeholder.
        Element layoutShape = ph == null ? null : placeholder(layout, ph, false);
        Element masterShape = ph == null ? null : placeholder(master, ph, true);
        String kind = e.getLocalName();
        // A group keeps its transform in grpSpPr and a shape in spPr; a graphicFrame has its xfrm
        // as a direct child.
        Element props = firstChildNamed(e, kind.equals("grpSp") ? "grpSpPr" : "spPr");
        Element xfrm = kind.equals("graphicFrame") ? firstChildNamed(e, "xfrm") : firstChildNamed(props, "xfrm");
        // A placeholder without its own position takes the layout's xfrm, then the master's.
        if (xfrm == null) xfrm = firstChildNamed(firstChildNamed(layoutShape, "spPr"), "xfrm");
        if (xfrm == null) xfrm = firstChildNamed(firstChildNamed(masterShape, "spPr"), "xfrm");
        double[] box = box(xfrm, t);
        // An element with no resolvable off and ext is skipped entirely, text included.
        if (box == null) continue;
        if (kind.equals("grpSp")) {
          // Children are placed in the group's child space, scaled onto its own box.
          Element chOff = firstChildNamed(xfrm, "chOff"), chExt = firstChildNamed(xfrm, "chExt");
          // Example: a group box at x 100 px and 200 px wide with chOff x 0 and chExt cx 1905000
          // gives sx 200/1905000, so a child at x 952500 lands at 952500 × sx + 100 = 200 px. A
          // zero or missing chExt keeps the parent's scale.
          double sx = num(chExt, "cx", 0) > 0 ? box[2] / num(chExt, "cx", 0) : t[0];
          double sy = num(chExt, "cy", 0) > 0 ? box[3] / num(chExt, "cy", 0) : t[1];
          drawTree(e, treePart, new double[]{sx, sy, box[0] - num(chOff, "x", 0) * sx, box[1] - num(chOff, "y", 0) * sy}, skipPlaceholders);
          continue;
        }
        // rot is in 60000ths of a degree, so 5400000 is 90°. The rotation turns around the box
        // centre; SVG's positive angle is clockwise on its downward y axis, the same sense as the
        // deck's.
        double rotation = num(xfrm, "rot", 0) / 60000;
        if (rotation != 0) out.append("<g transform=\"rotate(").append(formatCoord(rotation)).append(' ')
            .append(formatCoord(box[0] + box[2] / 2)).append(' ').append(formatCoord(box[1] + box[3] / 2)).append(")\">");
        Element style = firstChildNamed(e, "style");
        // Any other element kind writes nothing here, apart from an empty rotation group when rot
        // is set.
        if (kind.equals("sp") || kind.equals("cxnSp")) shape(e, props, style, box, xfrm, layoutShape, masterShape, ph);
        else if (kind.equals("pic")) image(firstChildNamed(e, "blipFill"), treePart, box);
        else if (kind.equals("graphicFrame")) table(DocumentUtils.findFirstElement(e, "tbl"), box);
        if (rotation != 0) out.append("</g>");
      }
    }

    void shape(Element e, Element props, Element style, double[] box, Element xfrm, Element layoutShape,
               Element masterShape, Element ph) {
      // An explicit solid line colour wins; a line with noFill stays unstroked; otherwise the
      // style's lnRef colour is used unless its idx is 0.
      String fill = fill(props, style), stroke = "none";
      double strokeWidth = 1;
      Element line = firstChildNamed(props, "ln");
      Element lineRef = style == null ? null : firstChildNamed(style, "lnRef");
      if (line != null && firstChildNamed(line, "noFill") == null && firstChildNamed(line, "solidFill") != null)
        stroke = color(firstChildNamed(line, "solidFill"), "none");
      else if (line == null || firstChildNamed(line, "noFill") == null)
        stroke = lineRef == null || "0".equals(lineRef.getAttribute("idx")) ? "none" : color(lineRef, "none");
      // w is in EMU: 12700 EMU (1 pt) is about 1.33 px. Widths are held at 0.5 px or more; without
      // w the stroke stays 1 px.
      if (line != null && line.hasAttribute("w")) strokeWidth = Math.max(0.5, num(line, "w", 12700) / 9525);
      Element geometry = firstChildNamed(props, "prstGeom");
      String preset = geometry == null ? "rect" : geometry.getAttribute("prst");
      String paint = "fill=\"" + escapeHtml(fill) + "\" stroke=\"" + escapeHtml(stroke) + "\" stroke-width=\"" + formatCoord(strokeWidth) + "\"";
      // Lines and connectors run corner to corner of the box, and a flip swaps the ends on that
      // axis: with flipH, x1 is the right edge and x2 the left.
      if (preset.equals("line") || preset.startsWith("straightConnector") || e.getLocalName().equals("cxnSp")) {
        boolean flipH = "1".equals(xfrm.getAttribute("flipH")), flipV = "1".equals(xfrm.getAttribute("flipV"));
        out.append("<line x1=\"").append(formatCoord(box[0] + (flipH ? box[2] : 0))).append("\" y1=\"").append(formatCoord(box[1] + (flipV ? box[3] : 0)))
            .append("\" x2=\"").append(formatCoord(box[0] + (flipH ? 0 : box[2]))).append("\" y2=\"").append(formatCoord(box[1] + (flipV ? 0 : box[3])))
            .append("\" ").append(paint).append("/>");
      } else if (!fill.equals("none") || !stroke.equals("none")) {
        // Presets other than ellipse and line-like ones are drawn as rectangles; roundRect gets a
        // corner radius of one sixth of the shorter side. An unfilled, unstroked shape draws no
        // outline but may still carry text.
        if (preset.equals("ellipse")) out.append("<ellipse cx=\"").append(formatCoord(box[0] + box[2] / 2)).append("\" cy=\"")
            .append(formatCoord(box[1] + box[3] / 2)).append("\" rx=\"").append(formatCoord(box[2] / 2)).append("\" ry=\"").append(formatCoord(box[3] / 2));
        else out.append("<rect x=\"").append(formatCoord(box[0])).append("\" y=\"").append(formatCoord(box[1])).append("\" width=\"")
            .append(formatCoord(box[2])).append("\" height=\"").append(formatCoord(box[3])).append(preset.equals("roundRect") ? "\" rx=\"" + formatCoord(Math.min(box[2], box[3]) / 6) : "");
        out.append("\" ").append(paint).append("/>");
      }
      Element body = firstChildNamed(e, "txBody");
      // A text body with no text writes no foreignObject.
      if (body == null || BinaryPsdUtils.joinTextContent(BinaryPsdUtils.collectTextElements(body)).isEmpty()) return;
      // Text defaults come from the shape, its layout and master placeholders, then the master's text styles.
      ArrayList<Element> styles = new ArrayList<>();
      // styles is ordered nearest first: the shape's lstStyle, the layout's, the master's, then
      // the master's text style for the kind. first takes the first element holding an attribute,
      // so nearer settings win.
      for (Element shape : new Element[]{e, layoutShape, masterShape})
        if (shape != null && firstChildNamed(firstChildNamed(shape, "txBody"), "lstStyle") != null) styles.add(firstChildNamed(firstChildNamed(shape, "txBody"), "lstStyle"));
      String kind = ph == null ? "other" : placeholderKind(ph.getAttribute("type"));
      Element textStyles = master == null ? null : firstChildNamed(master, "txStyles");
      // A placeholder with no type counts as body; a shape that is not a placeholder uses
      // otherStyle.
      Element masterStyle = firstChildNamed(textStyles, kind.equals("title") ? "titleStyle" : kind.equals("body") ? "bodyStyle" : "otherStyle");
      if (masterStyle != null) styles.add(masterStyle);
      Element bodyPr = firstChildNamed(body, "bodyPr");
      String anchor = "";
      // The first non-empty anchor from the shape, layout or master wins; an empty one lets the
      // search go on.
      for (Element shape : new Element[]{e, layoutShape, masterShape}) {
        Element pr = firstChildNamed(firstChildNamed(shape, "txBody"), "bodyPr");
        if (anchor.isEmpty() && pr != null) anchor = pr.getAttribute("anchor");
      }
      Element fontRef = style == null ? null : firstChildNamed(style, "fontRef");
      // Title placeholders use the theme's major fonts and everything else the minor fonts.
      Element fonts = DocumentUtils.findFirstElement(theme, kind.equals("title") ? "majorFont" : "minorFont");
      // The insets come only from the shape's own bodyPr. Their defaults, 45720 EMU top and bottom
      // and 91440 EMU left and right, become 4.8 px and 9.6 px.
      out.append("<foreignObject x=\"").append(formatCoord(box[0])).append("\" y=\"").append(formatCoord(box[1])).append("\" width=\"")
          .append(formatCoord(box[2])).append("\" height=\"").append(formatCoord(box[3])).append("\"><div xmlns=\"http://www.w3.org/1999/xhtml\" style=\"")
          .append("width:100%;height:100%;box-sizing:border-box;overflow:hidden;display:flex;flex-direction:column;justify-content:")
          .append(anchor.equals("ctr") ? "center" : anchor.equals("b") ? "flex-end" : "flex-start")
          .append(";padding:").append(formatCoord(num(bodyPr, "tIns", 45720) / 9525)).append("px ").append(formatCoord(num(bodyPr, "rIns", 91440) / 9525))
          .append("px ").append(formatCoord(num(bodyPr, "bIns", 45720) / 9525)).append("px ").append(formatCoord(num(bodyPr, "lIns", 91440) / 9525))
          .append("px;line-height:1.2;overflow-wrap:break-word;").append("none".equals(attr(bodyPr, "wrap")) ? "white-space:nowrap;" : "")
          .append("font-family:").append(fontList(fonts, null)).append("\">");
      // Text colour is the style's fontRef colour, else tx1, else black; runs may override it with
      // their own solidFill.
      paragraphs(body, styles, color(fontRef, colors.getOrDefault("tx1", "#000000")), fonts);
      out.append("</div></foreignObject>");
    }

    void paragraphs(Element body, List<Element> styles, String textColor, Element fonts) {
      Element fit = firstChildNamed(firstChildNamed(body, "bodyPr"), "normAutofit");
      // fontScale is in thousandths of a percent: 62500 gives a factor of 0.625. It scales run
      // font sizes only.
      double scale = fit == null || !fit.hasAttribute("fontScale") ? 1 : num(fit, "fontScale", 100000) / 100000;
      for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
        if (!(n instanceof Element) || !n.getLocalName().equals("p")) continue;
        Element p = (Element) n;
        Element pPr = firstChildNamed(p, "pPr");
        ArrayList<Element> levels = new ArrayList<>();
        if (pPr != null) levels.add(pPr);
        for (Element style : styles) {
          // lvl is zero-based while style level elements are one-based: lvl="2" reads lvl3pPr, and
          // no lvl reads lvl1pPr.
          Element level = firstChildNamed(style, "lvl" + ((int) num(pPr, "lvl", 0) + 1) + "pPr");
          if (level != null) levels.add(level);
        }
        String align = first(levels, "algn");
        // marL and indent are EMU converted to pixels; a negative indent gives a hanging first
        // line.
        out.append("<p style=\"margin:0;text-align:").append(align.equals("ctr") ? "center" : align.equals("r") ? "right" : align.equals("just") ? "justify" : "left")
            .append(";padding-left:").append(formatCoord(Double.parseDouble(first(levels, "marL", "0")) / 9525))
            .append("px;text-indent:").append(formatCoord(Double.parseDouble(first(levels, "indent", "0")) / 9525)).append("px\">");
        ArrayList<Element> defaults = new ArrayList<>();
        for (Element level : levels) if (firstChildNamed(level, "defRPr") != null) defaults.add(firstChildNamed(level, "defRPr"));
        boolean hasText = !BinaryPsdUtils.joinTextContent(BinaryPsdUtils.collectTextElements(p)).isEmpty();
        for (Element level : levels) {
          // Levels are searched nearest first: a buNone stops the search, and the first buChar is
          // the bullet. An empty char, or a bullet font whose name contains Wingdings or Symbol,
          // is written as "• ". An empty paragraph gets no bullet.
          if (firstChildNamed(level, "buNone") != null) break;
          Element bullet = firstChildNamed(level, "buChar");
          if (bullet == null) continue;
          String font = attr(firstChildNamed(level, "buFont"), "typeface");
          if (hasText) run(bullet.getAttribute("char").isEmpty() || font.contains("Wingdings") || font.contains("Symbol") ? "• " : bullet.getAttribute("char") + " ",
              null, defaults, scale, textColor, fonts);
          break;
        }
        // An empty paragraph writes one empty run, which becomes a <br> sized by endParaRPr, so
        // the blank line keeps its height.
        if (!hasText) run("", firstChildNamed(p, "endParaRPr"), defaults, scale, textColor, fonts);
        for (Node r = p.getFirstChild(); r != null; r = r.getNextSibling()) {
          if (!(r instanceof Element)) continue;
          // Line breaks become <br>; text runs and fields are written as runs; other children such
          // as pPr are skipped.
          if (r.getLocalName().equals("br")) out.append("<br>");
          else if (r.getLocalName().equals("r") || r.getLocalName().equals("fld"))
            run(BinaryPsdUtils.joinTextContent(BinaryPsdUtils.collectTextElements((Element) r)), firstChildNamed((Element) r, "rPr"), defaults, scale, textColor, fonts);
        }
        out.append("</p>");
      }
    }

    /** One run: its own rPr first, then the paragraph levels' defRPr. Sizes are 1/100 pt; 18 pt by default. */
    void run(String text, Element rPr, List<Element> defaults, double scale, String textColor, Element fonts) {
      // chain is the run's own properties followed by the level defaults, so the first attribute
      // found along it is the value used.
      ArrayList<Element> chain = new ArrayList<>();
      if (rPr != null) chain.add(rPr);
      chain.addAll(defaults);
      String color = null;
      for (Element pr : chain) if (color == null && firstChildNamed(pr, "solidFill") != null) color = color(firstChildNamed(pr, "solidFill"), null);
      String underline = first(chain, "u");
      // sz is in 1/100 pt, converted at 4/3 px per point: sz 2400 is 24 pt, 32 px, or 28.8 px with
      // a 0.9 scale. A font-family is written only when the run names an ea or latin face;
      // otherwise the text box's family applies.
      out.append("<span style=\"font-size:").append(formatCoord(Double.parseDouble(first(chain, "sz", "1800")) / 100 * 4 / 3 * scale))
          .append("px;color:").append(escapeHtml(color == null ? textColor : color))
          .append(rPr != null && (firstChildNamed(rPr, "ea") != null || firstChildNamed(rPr, "latin") != null) ? ";font-family:" + fontList(fonts, rPr) : "")
          .append("1".equals(first(chain, "b")) ? ";font-weight:bold" : "").append("1".equals(first(chain, "i")) ? ";font-style:italic" : "")
          .append(!underline.isEmpty() && !underline.equals("none") ? ";text-decoration:underline" : "")
          .append("\">").append(text.isEmpty() ? "<br>" : escapeHtml(text)).append("</span>");
    }

    /** Run typefaces (ea, latin) before the theme's Korean, East Asian and Latin faces. */
    String fontList(Element fonts, Element rPr) {
      StringBuilder list = new StringBuilder();
      // The run's East Asian and Latin faces come first, then the theme font list's three lookups,
      // then sans-serif. Missing names come through as empty strings and are skipped; duplicates
      // are kept.
      String[] names = {rPr == null ? "" : DocumentUtils.getTypeface(rPr, "ea", null), rPr == null ? "" : DocumentUtils.getTypeface(rPr, "latin", null),
          fonts == null ? "" : DocumentUtils.getTypeface(fonts, "font", "Hang"), fonts == null ? "" : DocumentUtils.getTypeface(fonts, "ea", null),
          fonts == null ? "" : DocumentUtils.getTypeface(fonts, "latin", null)};
      for (String name : names) {
        // "+mn-lt" and the like point back at the theme, whose faces follow anyway.
        String clean = name.replaceAll("[\"'<>&;\\\\]", "");
        if (!clean.isEmpty() && !clean.startsWith("+")) list.append('\'').append(clean).append("',");
      }
      return list.append("sans-serif").toString();
    }

    void image(Element blipFill, String imagePart, double[] box) throws IOException, ParserConfigurationException, SAXException {
      Element blip = firstChildNamed(blipFill, "blip");
      if (blip == null) return;
      // The embed relationship must resolve inside ppt/media/; otherwise media is null and nothing
      // is drawn.
      String media = SheetReader.resolveRelTarget(file, imagePart, blip.getAttributeNS(R, "embed"), "ppt/media/");
      String type = media == null ? "" : DocumentUtils.extensionOf(media);
      type = switch (type) {
        case "png", "gif", "bmp", "webp" -> type;
        case "jpg", "jpeg" -> "jpeg";
        case "svg" -> "svg+xml";
        default -> "";
      };
      // Only the listed extensions are read, and the read is capped at 100L << 20 bytes (100 MiB).
      // preserveAspectRatio none stretches the picture to fill its box exactly.
      byte[] data = type.isEmpty() ? null : DocumentHelper.readEntry(file, media, 100L << 20);
      if (data == null) return;
      out.append("<image x=\"").append(formatCoord(box[0])).append("\" y=\"").append(formatCoord(box[1])).append("\" width=\"").append(formatCoord(box[2]))
          .append("\" height=\"").append(formatCoord(box[3])).append("\" preserveAspectRatio=\"none\" href=\"data:image/").append(type)
          .append(";base64,").append(Base64.getEncoder().encodeToString(data)).append("\"/>");
    }

    /** A DrawingML table as an HTML table with thin grey rules; merged cells span as in the deck. */
    void table(Element table, double[] box) {
      if (table == null) return;
      out.append("<foreignObject x=\"").append(formatCoord(box[0])).append("\" y=\"").append(formatCoord(box[1])).append("\" width=\"").append(formatCoord(box[2]))
          .append("\" height=\"").append(formatCoord(box[3])).append("\" overflow=\"visible\"><table xmlns=\"http://www.w3.org/1999/xhtml\" style=\"border-collapse:collapse;table-layout:fixed;width:100%;font-family:")
          .append(fontList(DocumentUtils.findFirstElement(theme, "minorFont"), null)).append("\"><colgroup>");
      // Column widths come from gridCol w in EMU; with table-layout fixed they set the column
      // sizes.
      NodeList columns = table.getElementsByTagNameNS(A, "gridCol");
      for (int i = 0; i < columns.getLength(); i++) out.append("<col style=\"width:").append(formatCoord(num((Element) columns.item(i), "w", 0) / 9525)).append("px\">");
      out.append("</colgroup>");
      for (Node row = table.getFirstChild(); row != null; row = row.getNextSibling()) {
        if (!(row instanceof Element) || !row.getLocalName().equals("tr")) continue;
        out.append("<tr style=\"height:").append(formatCoord(num((Element) row, "h", 0) / 9525)).append("px\">");
        for (Node c = row.getFirstChild(); c != null; c = c.getNextSibling()) {
          if (!(c instanceof Element) || !c.getLocalName().equals("tc")) continue;
          Element cell = (Element) c;
          // Cells covered by a merge carry hMerge or vMerge and are skipped; the cell that starts
          // the merge carries gridSpan and rowSpan. Example: gridSpan 2 writes colspan 2 and the
          // next hMerge cell is dropped.
          if ("1".equals(cell.getAttribute("hMerge")) || "1".equals(cell.getAttribute("vMerge"))) continue;
          String fill = fill(firstChildNamed(cell, "tcPr"), null);
          // Math.max(1, ...) turns a zero, negative or missing span into 1.
          out.append("<td colspan=\"").append(Math.max(1, (int) num(cell, "gridSpan", 1))).append("\" rowspan=\"").append(Math.max(1, (int) num(cell, "rowSpan", 1)))
              .append("\" style=\"border:1px solid #999;padding:2px 6px;vertical-align:top;overflow:hidden;background:").append(escapeHtml(fill.equals("none") ? "transparent" : fill)).append("\">");
          Element body = firstChildNamed(cell, "txBody");
          // Table cells inherit no list styles and use tx1 (or black) with the theme's minor
          // fonts.
          if (body != null) paragraphs(body, new ArrayList<>(), colors.getOrDefault("tx1", "#000000"), DocumentUtils.findFirstElement(theme, "minorFont"));
          out.append("</td>");
        }
        out.append("</tr>");
      }
      out.append("</table></foreignObject>");
    }
  }

  Element parse(String partName) throws IOException, ParserConfigurationException, SAXException {
    // The cached root is shared by every caller, so the trees must not be modified.
    Element root = parts.get(partName);
    if (root == null) parts.put(partName, root = BinaryPsdUtils.parseSecureXml(DocumentHelper.readRequiredEntry(file, partName)).getDocumentElement());
    return root;
  }

  static Element tree(Element root) {
    return firstChildNamed(firstChildNamed(root, "cSld"), "spTree");
  }

  /** The p:ph of a shape's non-visual properties, or null. */
  static Element placeholderOf(Element shape) {
    // The first child whose name starts with "nv" (such as nvSpPr or nvPicPr) holds the shape's
    // non-visual properties, whose nvPr may contain ph.
    for (Node n = shape.getFirstChild(); n != null; n = n.getNextSibling())
      if (n instanceof Element && n.getLocalName().startsWith("nv")) return firstChildNamed(firstChildNamed((Element) n, "nvPr"), "ph");
    return null;
  }

  /** The shape in root holding the placeholder ph stands for: by idx in a layout, by kind in a master. */
  static Element placeholder(Element root, Element ph, boolean byKind) {
    if (root == null) return null;
    String type = ph.getAttribute("type"), idx = ph.getAttribute("idx");
    NodeList list = root.getElementsByTagNameNS(P, "ph");
    for (int i = 0; i < list.getLength(); i++) {
      Element other = (Element) list.item(i);
      // In a layout, a slide ph idx="1" matches the ph with idx 1; without an idx, or in a master,
      // the kinds are compared instead. The first match in document order wins.
      boolean match = byKind || idx.isEmpty() ? placeholderKind(type).equals(placeholderKind(other.getAttribute("type"))) : idx.equals(other.getAttribute("idx"));
      // Climbs from ph through nvPr and the non-visual block to the shape element itself.
      if (match) return (Element) other.getParentNode().getParentNode().getParentNode();
    }
    return null;
  }

  static String placeholderKind(String type) {
    // ctrTitle counts as title; no type, subTitle and obj count as body; any other type is its own
    // kind.
    return switch (type) {
      case "title", "ctrTitle" -> "title";
      case "", "body", "subTitle", "obj" -> "body";
      default -> type;
    };
  }

  static double[] box(Element xfrm, double[] t) {
    Element off = firstChildNamed(xfrm, "off"), ext = firstChildNamed(xfrm, "ext");
    if (off == null || ext == null) return null;
    // Returns {x, y, width, height} in pixels; the offset applies to position only, not to size.
    return new double[]{num(off, "x", 0) * t[0] + t[2], num(off, "y", 0) * t[1] + t[3], num(ext, "cx", 0) * t[0], num(ext, "cy", 0) * t[1]};
  }

  static String attr(Element element, String name) {
    return element == null ? "" : element.getAttribute(name);
  }

  static String first(List<Element> chain, String name) {
    return first(chain, name, "");
  }

  static String first(List<Element> chain, String name, String fallback) {
    // An attribute that is present but empty still counts as found and stops the search.
    for (Element element : chain) if (element.hasAttribute(name)) return element.getAttribute(name);
    return fallback;
  }

  static double num(Element element, String name, double fallback) {
    try {
      // A null element, a missing attribute or text that is not a number all give the fallback.
      return element == null || !element.hasAttribute(name) ? fallback : Double.parseDouble(element.getAttribute(name));
    } catch (NumberFormatException e) {
      return fallback;
    }
  }

}
