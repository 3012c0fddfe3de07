/*
 * Streams one self-contained HTML document of fixed-size pages, one `<section class="paper">`
 * each, built either from slide SVG markup (convertSlides) or from spreadsheet cells, images and
 * text boxes (writeTable, which calls writeCells once per page region). A caller runs one of these
 * on a fresh writer: each emits the head through writeHead first, then the pages, then the closing
 * script and tags. Every write passes through writeRaw, which shares the running byte total, the
 * 60-second deadline and the thread-interrupt check across the whole conversion. cellCount is
 * likewise shared, so its cap covers all sheets and fragments together.
 */
package app.pdfview;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

import app.document.CellRange;
import app.document.CellStyle;
import app.document.ImageItem;
import app.document.Sheet;
import app.document.SheetReader;
import app.document.SlideDeck;
import app.document.DocumentModel;
import app.document.TextBoxItem;
import app.document.XlsSpreadsheet;
import app.document.XlsxDocument;
import encryption.Border;

public final class LayoutHtmlWriter {
  /**
   * 120 MiB, that is 125,829,120 bytes of UTF-8 output, counted over the whole document rather
   * than per page.
   */
  private static final int MAX_OUTPUT_BYTES = 120 * 1024 * 1024;
  /**
   * Callers should write through writeRaw so the byte, deadline and interrupt limits apply; the
   * stream is neither flushed nor closed here.
   */
  public final BufferedOutputStream out;
  /**
   * cellCount grows across every writeCells call; the deadline is fixed at construction, so time
   * spent before convertSlides or writeTable starts also counts against the 60 seconds.
   */
  public int cellCount; public long bytesWritten; public final long deadlineNanos=System.nanoTime()+60_000_000_000L;
  public LayoutHtmlWriter(BufferedOutputStream out){this.out=out;}

  /**
   * Maps the lower-cased style name in a fixed order: "double" gives 3px double, "thick" 3px
   * solid, a name containing "medium" 2px, then "dash" or "dot" picks the line kind. For example
   * "mediumDashed" becomes "border-left:2px dashed #000;" when no colour is set. A null border
   * yields an empty string, so callers can concatenate the result unconditionally.
   */
  public static String borderCss(String side,Border border){if(border==null)return "";String s=border.style.toLowerCase(Locale.ROOT);String style=s.equals("double")?"double":s.contains("dash")?"dashed":s.contains("dot")?"dotted":"solid";String width=s.equals("double")||s.equals("thick")?"3":s.contains("medium")?"2":"1";return "border-"+side+":"+width+"px "+style+" "+toHexColor(border.color,"#000")+";";}
  /**
   * Only the low 24 bits are kept, so any alpha byte is dropped: 0xFF336699 becomes "#336699".
   */
  public static String toHexColor(Integer color,String fallback){return color==null?fallback:String.format(Locale.ROOT,"#%06x",color&0xFFFFFF);}
  /**
   * The ampersand is replaced first so that the entities added afterwards are not escaped a second
   * time. Every attribute this writer emits is double-quoted, and the double quote is escaped
   * here.
   */
  public static String escapeHtml(String v){return v.replace("&","&amp;").replace("<","&lt;").replace(">","&gt;").replace("\"","&quot;");}
  /**
   * values[k] holds the offset of index base+k. An index outside the array is extrapolated from
   * the nearest end using the sheet's real sizes. With base 5, four values and index 10, the
   * result is values[3] plus the sizes of 8 and 9. For index 3 it is 0 minus the sizes of 3 and 4,
   * so indices before the array get negative offsets. A gap of more than 20000 from the anchor is
   * rejected before the loop runs.
   */
  public static double cumulativeOffset(double[] values,int base,int index,Sheet sheet,boolean width){int i=index-base;if(i>=0&&i<values.length)return values[i];int anchor=i<0?base:base+values.length-1;if(Math.abs((long)index-anchor)>20000L)throw new IllegalArgumentException("그림과 인쇄 영역 경계가 너무 멀리 떨어져 있습니다.");double result=i<0?0:values[values.length-1];int from=Math.min(anchor,index),to=Math.max(anchor,index);for(int n=from;n<to;n++)result+=(index<anchor?-1:1)*(width?sheet.columnWidth(n):sheet.rowHeight(n));return result;}
  /**
   * Four fixed decimals with a root locale keep the decimal point a dot in CSS. validateRange
   * accepts a null title range. Otherwise it rejects titles that end after the print span, or a
   * span whose start falls inside the title rows or columns, past their first line.
   * horizontal=true compares the title's rows, false its columns.
   */
  public static String formatCoord(double value){return String.format(Locale.ROOT,"%.4f",value);}  public static void validateRange(CellRange range,int start,int end,boolean horizontal){if(range==null)return;int first=horizontal?range.firstRow:range.firstColumn,last=horizontal?range.lastRow:range.lastColumn;if(last>end||(start>first&&start<=last))throw new IllegalArgumentException("인쇄 영역이 반복 제목의 일부만 포함하거나 제목보다 앞에서 끝납니다. 인쇄 범위를 확인해 주세요.");}
  /**
   * The byte total is raised before the checks, so a rejected chunk still counts although nothing
   * of it is written. The size, deadline and interrupt checks all run before any byte of the chunk
   * reaches the stream.
   */
  public final void writeRaw(String html)throws IOException,InterruptedException{byte[]value=html.getBytes(StandardCharsets.UTF_8);bytesWritten+=value.length;if(bytesWritten>MAX_OUTPUT_BYTES)throw new IllegalArgumentException("문서 그림이 너무 많아 안전한 PDF 변환 한도를 넘습니다.");if(System.nanoTime()>deadlineNanos)throw new IllegalArgumentException("PDF 배치 준비가 60초를 초과해 중단했습니다. 문서를 나눠 주세요.");if(Thread.currentThread().isInterrupted())throw new InterruptedException("PDF 준비를 취소했습니다.");out.write(value);}
  /**
   * data-width and data-height carry the first page's size, and data-mixed-sizes marks documents
   * whose pages differ from it. The policy admits only data: images, inline styles and same-origin
   * scripts, which matches the inline base64 images and the closing ready.js tag. writable adds
   * contain:strict to each page.
   */
  public final void writeHead(double width,double height,boolean mixedPages,boolean writable)throws IOException,InterruptedException{writeRaw("<!doctype html><html lang=\"ko\" data-width=\""+formatCoord(width)+"\" data-height=\""+formatCoord(height)+"\""+(mixedPages?" data-mixed-sizes=\"true\"":"")+"><head><meta charset=\"utf-8\"><meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none';img-src data:;style-src 'unsafe-inline';script-src 'self';object-src 'none';base-uri 'none'\"><style>*{box-sizing:border-box}html,body{margin:0;padding:0;background:white}body{font-family:sans-serif;-webkit-print-color-adjust:exact;print-color-adjust:exact}.paper{position:relative;"+(writable?"contain:strict;":"")+"overflow:hidden;break-after:page;page-break-after:always}.paper:last-child{break-after:auto;page-break-after:auto}.paper>svg{display:block;width:100%;height:100%;box-shadow:none}table{border-collapse:collapse;table-layout:fixed;width:100%;height:100%;font:16px sans-serif}td{border:1px solid #666;padding:4px;vertical-align:top;overflow:hidden}@page{margin:0}</style></head><body>");}

  /**
   * Every slide page takes the size read from the first slide's viewBox, and at most 500 slides
   * are accepted. Each slide keeps only the span from its first "<svg " through its last "</svg>"
   * (end+6 includes the six-character closing tag). That SVG is placed in a section sized to the
   * first slide. prefix makes element ids unique across slides that now share one HTML document.
   */
  public final void convertSlides(File source)throws IOException,InterruptedException,ParserConfigurationException,SAXException{SlideDeck deck=new SlideDeck(source);ArrayList<?>slides=deck.slides;if(slides.size()>500)throw new IllegalArgumentException("PDF는 500쪽까지 변환합니다.");String firstXml=deck.slideXml(0);Matcher sizeMatch=Pattern.compile("viewBox=\"0 0 ([0-9.]+) ([0-9.]+)\"").matcher(firstXml);if(!sizeMatch.find())throw new IllegalArgumentException("슬라이드 크기를 읽지 못했습니다.");double width=Double.parseDouble(sizeMatch.group(1)),height=Double.parseDouble(sizeMatch.group(2));writeHead(width,height,false,false);for(int i=0;i<slides.size();i++){String xml=i==0?firstXml:deck.slideXml(i);int start=xml.indexOf("<svg "),end=xml.lastIndexOf("</svg>");if(start<0||end<start)throw new IllegalArgumentException("슬라이드 변환에 실패했습니다: "+(i+1));StringBuilder section=new StringBuilder("<section class=\"paper\" style=\"width:").append(formatCoord(width)).append("px;height:").append(formatCoord(height)).append("px\">");String svg=xml.substring(start,end+6);String prefix="ppt-page-"+i+"-";
    // Ids are prefixed per slide; only references to ids of this slide are rewritten
    LinkedHashMap<String,String>ids=new LinkedHashMap<>();Matcher idMatch=SvgPatterns.ID_PATTERN.matcher(svg);while(idMatch.find())ids.put(idMatch.group(2),prefix+idMatch.group(2));StringBuffer withIds=new StringBuffer();idMatch.reset();while(idMatch.find())idMatch.appendReplacement(withIds,Matcher.quoteReplacement(" id="+idMatch.group(1)+ids.get(idMatch.group(2))+idMatch.group(1)));idMatch.appendTail(withIds);
    // url(#id) references are rewritten only when the id was declared in this slide; any other
    // reference stays as matched. quoteReplacement stops "$" or "\" in ids from being read as
    // group references.
    Matcher urlMatch=SvgPatterns.URL_PATTERN.matcher(withIds.toString());StringBuffer withUrls=new StringBuffer();while(urlMatch.find())urlMatch.appendReplacement(withUrls,Matcher.quoteReplacement(ids.containsKey(urlMatch.group(2))?"url("+urlMatch.group(1)+"#"+ids.get(urlMatch.group(2))+urlMatch.group(1)+")":urlMatch.group()));urlMatch.appendTail(withUrls);
    // href-style references get the same treatment, with group 3 as the referenced id; unknown
    // targets are left untouched.
    Matcher hrefMatch=SvgPatterns.HREF_PATTERN.matcher(withUrls.toString());StringBuffer safeSvg=new StringBuffer();while(hrefMatch.find())hrefMatch.appendReplacement(safeSvg,Matcher.quoteReplacement(ids.containsKey(hrefMatch.group(3))?hrefMatch.group(1)+hrefMatch.group(2)+"#"+ids.get(hrefMatch.group(3))+hrefMatch.group(2):hrefMatch.group()));hrefMatch.appendTail(safeSvg);
    // The section closes each slide. The script tag after the last slide is the only script the
    // page's policy admits, because it is loaded from the same origin.
    writeRaw(section.append(safeSvg.toString()).append("</section>").toString());}writeRaw("<script src=\"/print/ready.js\"></script></body></html>");}

  /**
   * Only the two workbook types carry sheet page settings; any other model gets a null reader and
   * the no-sheet defaults below. 793.7 × 1122.52 px is 210 × 297 mm at 96 px per inch, swapped for
   * landscape. A sheet the reader cannot supply counts as portrait when orientations are compared.
   */
  public final void writeTable(DocumentModel workbook)throws IOException,InterruptedException{SheetReader sheets=workbook instanceof XlsxDocument xlsx?xlsx.sheets:workbook instanceof XlsSpreadsheet xls?xls.sheets:null;CellAddress addressModel=new CellAddress(Collections.unmodifiableList(workbook.cells));addressModel.applyPageInfo(sheets);boolean firstLandscape=sheets!=null&&sheets.getSheet(0)!=null&&sheets.getSheet(0).landscape;double firstPageWidth=firstLandscape?1122.52:793.7,firstPageHeight=firstLandscape?793.7:1122.52;boolean mixedOrientations=false;for(int i=0;i<addressModel.sheets.size();i++){Sheet sheet=sheets==null?null:sheets.getSheet(i);if((sheet!=null&&sheet.landscape)!=firstLandscape)mixedOrientations=true;}writeHead(firstPageWidth,firstPageHeight,mixedOrientations,true);int sectionCount=0;
    // rotated marks sheets whose orientation differs from the first page. Their pages are later
    // zoomed into the first page's frame, because every section keeps one size. Invalid print
    // areas or titles are rejected before any page of this sheet is written.
    for(int sheetIndex=0;sheetIndex<addressModel.sheets.size();sheetIndex++){SheetModel model=addressModel.sheets.get(sheetIndex);Sheet sheet=sheets==null?null:sheets.getSheet(sheetIndex);boolean landscape=sheet!=null&&sheet.landscape;double pageWidth=landscape?1122.52:793.7,pageHeight=landscape?793.7:1122.52;boolean rotated=landscape!=firstLandscape;if(sheet!=null&&sheet.printAreaInvalid)throw new IllegalArgumentException("인쇄 영역을 해석하지 못했습니다. 셀 주소로 지정한 인쇄 영역 사본을 사용해 주세요.");if(sheet!=null&&sheet.printTitlesInvalid)throw new IllegalArgumentException("반복 제목을 해석하지 못했습니다. 인쇄 제목을 행/열 범위로 지정한 사본을 사용해 주세요.");
    // With no print area, the used rows and columns of the model form one area. Unless fit-to-page
    // is set, each column break splits an area: a break at column c ends one piece at c-1 and
    // starts the next at c. Columns 0–9 with breaks {4, 7} give 0–3, 4–6 and 7–9. The 500-piece
    // cap is checked after each area, so it counts pieces from all areas.
    List<CellRange>areas;if(sheet==null)areas=Collections.emptyList();else{int firstRow=model.rowList.get(0),lastRow=model.rowList.get(model.rowList.size()-1),firstColumn=model.minColumn,lastColumn=model.maxColumn;areas=sheet.printArea.isEmpty()?List.of(new CellRange(firstRow,lastRow,firstColumn,lastColumn)):sheet.printArea;if(!sheet.fitToPage){if(sheet.pageBreaksIncomplete||(sheet.overThenDown&&!sheet.columnBreaks.isEmpty()))throw new IllegalArgumentException("이 문서의 부분/가로 우선 쪽 나눔은 아직 PDF에 보존할 수 없습니다.");List<CellRange>manual=new ArrayList<>();for(CellRange range:areas){int start=range.firstColumn;for(int columnBreak:sheet.columnBreaks.subSet(range.firstColumn,false,range.lastColumn,true)){manual.add(new CellRange(range.firstRow,range.lastRow,start,columnBreak-1));start=columnBreak;}manual.add(new CellRange(range.firstRow,range.lastRow,start,range.lastColumn));if(manual.size()>500)throw new IllegalArgumentException("수동 쪽 나눔이 500개를 초과합니다.");}areas=List.copyOf(manual);}}
    // The page margins fall back to 67.2 px at the sides and 72 px at top and bottom when no sheet
    // settings exist.
    if(model.overflow&&(sheet==null||sheet.printArea.isEmpty()))throw new IllegalArgumentException("빈 서식 영역이 너무 넓어 전체 양식을 PDF로 보존할 수 없습니다. 인쇄 영역을 나눈 사본을 사용해 주세요.");double left=sheet==null?67.2:sheet.marginLeft,right=sheet==null?67.2:sheet.marginRight,top=sheet==null?72:sheet.marginTop,bottom=sheet==null?72:sheet.marginBottom;
    // With no areas, one pass covers the model's used range. contentTop and contentLeft reach back
    // to include the title rows and columns, so one offset array serves both titles and body.
    // Index k holds the offset of row (or column) contentTop+k. The extra slot at contentRows+1 is
    // the bottom edge of endRow, so each array needs length span+2. Missing sheets use 64 px
    // columns and 20 px rows.
    for(int areaIndex=0;areaIndex<Math.max(1,areas.size());areaIndex++){CellRange area=areas.isEmpty()?null:areas.get(areaIndex);int startRow=area==null?model.rowList.get(0):area.firstRow,endRow=area==null?model.rowList.get(model.rowList.size()-1):area.lastRow,startColumn=area==null?model.minColumn:area.firstColumn,endColumn=area==null?model.maxColumn:area.lastColumn;CellRange repeatedRows=sheet==null?null:sheet.repeatRows,repeatedColumns=sheet==null?null:sheet.repeatColumns;validateRange(repeatedRows,startRow,endRow,true);validateRange(repeatedColumns,startColumn,endColumn,false);int contentTop=repeatedRows==null?startRow:Math.min(startRow,repeatedRows.firstRow),contentLeft=repeatedColumns==null?startColumn:Math.min(startColumn,repeatedColumns.firstColumn),contentRows=endRow-contentTop,contentColumns=endColumn-contentLeft;if(contentRows>20000||contentColumns>512)throw new IllegalArgumentException("시트/반복 제목 범위가 너무 큽니다. 인쇄할 부분을 나눈 문서를 사용해 주세요.");double[] columnOffsets=new double[contentColumns+2],rowOffsets=new double[contentRows+2];for(int column=contentLeft;column<=endColumn;column++)columnOffsets[column-contentLeft+1]=columnOffsets[column-contentLeft]+(sheet==null?64.0F:sheet.columnWidth(column));for(int row=contentTop;row<=endRow;row++)rowOffsets[row-contentTop+1]=rowOffsets[row-contentTop]+(sheet==null?20.0F:sheet.rowHeight(row));
    // Scale never enlarges. It shrinks to fit the width, then further so each merged block inside
    // the area fits on one page under the repeated title. Shrink-to-fit also fits the whole area
    // height and floors to four decimals, so 0.73219 becomes 0.7321. The negated test also rejects
    // NaN. unscaledHeight is the printable height in sheet pixels: 978.52 at scale 0.5 gives
    // 1957.04.
    double titleHeight=repeatedRows==null?0:rowOffsets[repeatedRows.lastRow-contentTop+1]-rowOffsets[repeatedRows.firstRow-contentTop];boolean titleColumns=repeatedColumns!=null&&startColumn>repeatedColumns.lastColumn;double headerWidth=titleColumns?columnOffsets[repeatedColumns.lastColumn-contentLeft+1]-columnOffsets[repeatedColumns.firstColumn-contentLeft]:0,bodyWidth=columnOffsets[contentColumns+1]-columnOffsets[startColumn-contentLeft],totalWidth=headerWidth+bodyWidth,printableWidth=pageWidth-left-right;double scale=Math.min(1,printableWidth/Math.max(1,totalWidth));if(sheet!=null)for(CellRange merge:sheet.mergedRanges){if(merge.firstRow<startRow||merge.lastRow>endRow)continue;double mergeHeight=rowOffsets[merge.lastRow-contentTop+1]-rowOffsets[merge.firstRow-contentTop];if(mergeHeight<=0)continue;scale=Math.min(scale,(pageHeight-top-bottom)/(mergeHeight+(repeatedRows!=null&&merge.firstRow>repeatedRows.lastRow?titleHeight:0)));}if(sheet!=null&&sheet.fitToSize)scale=Math.floor(Math.min(scale,(pageHeight-top-bottom)/Math.max(1,rowOffsets[contentRows+1]-rowOffsets[startRow-contentTop]+(repeatedRows!=null&&startRow>repeatedRows.lastRow?titleHeight:0)))*10_000)/10_000.0;if(!(scale>0))throw new IllegalArgumentException("반복 제목/인쇄 영역 배율이 너무 작아 PDF로 보존할 수 없습니다.");double printableHeight=pageHeight-top-bottom;double unscaledHeight=printableHeight/scale;
    // Each pass emits one page starting at startingRow. From the second page on, the title rows
    // repeat and their height is taken from the room for body rows. A single row taller than that
    // room cannot be split, so the sheet is rejected; the 0.001 tolerance absorbs rounding in the
    // summed offsets.
    for(int startingRow=startRow;startingRow<=endRow;){boolean repeatTitle=repeatedRows!=null&&startingRow>repeatedRows.lastRow;double headerHeight=repeatTitle?titleHeight:0;double allowedHeight=unscaledHeight-headerHeight;int rowIndex=startingRow-contentTop;if(allowedHeight<0||rowOffsets[rowIndex+1]-rowOffsets[rowIndex]>allowedHeight+0.001)throw new IllegalArgumentException("반복 제목과 한 행의 높이가 용지를 초과해 PDF로 보존할 수 없습니다.");
            // pageEnd is the last row this page may reach before the height limit is applied.
            int pageEnd;
            if(sheet!=null){
                // higher() finds the first manual break strictly after startingRow. Fit-to-page
                // ignores manual row breaks.
                Integer nextBreak=sheet.fitToPage?null:sheet.rowBreaks.higher(startingRow);
                // A break at row r means the page ends at r-1, clamped to the area's last row.
                pageEnd=nextBreak!=null?Math.min(endRow,nextBreak-1):endRow;
            }else pageEnd=endRow;
            // The page always keeps at least startingRow, which the height check above has already
            // shown to fit.
            int end=startingRow;
            // The loop adds row end+1 while the rows from startingRow through it still fit. With
            // 20 px rows and 100 px allowed, it stops after five rows, since a sixth would need
            // 120 px.
            while(end<pageEnd
                    &&rowOffsets[end-contentTop+2]-rowOffsets[rowIndex]
                    <=allowedHeight)
                end++;
            // a page may not end inside a merged block of rows
            boolean pulledBack;
            // Repeats until no merge crosses the new end, because pulling back can leave another,
            // taller merge straddling it.
            do{
                // Reset on each sweep, so the loop ends only after one sweep with no change.
                pulledBack=false;
                // Only merges starting after startingRow move the end. The new end, firstRow-1, is
                // therefore at least startingRow and every page makes progress. A merge taller
                // than a page that begins at startingRow is left to be cut.
                if(sheet!=null)
                    for(CellRange merge:sheet.mergedRanges)
                        if(merge.firstRow>startingRow&&merge.firstRow<=end&&merge.lastRow>end){
                            // The page ends just above the merged block, so the whole block starts
                            // on the next page.
                            end=merge.firstRow-1;
                            // Forces another full sweep over the merges against the new end.
                            pulledBack=true;
                        }
            }while(pulledBack);
                // A page may not end partway through the title rows. sectionCount limits the
                // document to 500 pages over all sheets. Centring adds half the unused printable
                // space to the margin, never less than the margin. For example, 600 px of room and
                // 400 px of scaled content give left + 100.
                if(repeatedRows!=null&&startingRow<=repeatedRows.lastRow&&end>=repeatedRows.firstRow&&end<repeatedRows.lastRow)throw new IllegalArgumentException("쪽 나눔이 반복 제목의 중간을 가릅니다. 반복 제목 범위를 확인해 주세요.");sectionCount++;if(sectionCount>500)throw new IllegalArgumentException("PDF가 500쪽을 넘습니다.");double content=rowOffsets[end-contentTop+1]-rowOffsets[rowIndex],clipHeight=headerHeight+content,centeredLeft=sheet!=null&&sheet.horizontallyCentered?Math.max(0,(printableWidth-totalWidth*scale)/2)+left:left,centeredTop=sheet!=null&&sheet.verticallyCentered?Math.max(0,(printableHeight-clipHeight*scale)/2)+top:top;
              // Every section has the first page's size. A rotated page is wrapped in a zoomed
              // div; its offsets are divided by zoom because CSS zoom also scales them.
              // Portrait-first with a landscape sheet gives zoom ≈ 0.7071, left 0 and top ≈ 396.9.
              // Shrink-to-fit uses zoom, so its offsets are divided by scale; otherwise a top-left
              // transform scales only the content. Up to four fragments follow: corner, title
              // rows, title columns, then the body.
              boolean shrink=sheet!=null&&sheet.fitToSize;writeRaw("<section class=\"paper\" aria-label=\""+escapeHtml(model.name)+"\" style=\"width:"+formatCoord(firstPageWidth)+"px;height:"+formatCoord(firstPageHeight)+"px\">");if(rotated){double zoom=Math.min(firstPageWidth/pageWidth,firstPageHeight/pageHeight);writeRaw("<div class=\"sheet-page\" data-source-width=\""+formatCoord(pageWidth)+"\" data-source-height=\""+formatCoord(pageHeight)+"\" style=\"position:absolute;left:"+formatCoord((firstPageWidth-pageWidth*zoom)/2.0/zoom)+"px;top:"+formatCoord((firstPageHeight-pageHeight*zoom)/2.0/zoom)+"px;width:"+formatCoord(pageWidth)+"px;height:"+formatCoord(pageHeight)+"px;zoom:"+formatCoord(zoom)+"\">");}writeRaw("<div style=\"position:absolute;left:"+formatCoord(centeredLeft/(shrink?scale:1))+"px;top:"+formatCoord(centeredTop/(shrink?scale:1))+"px;width:"+formatCoord(Math.min(totalWidth,(pageWidth-centeredLeft-right)/scale))+"px;height:"+formatCoord(Math.min(clipHeight,(pageHeight-centeredTop-bottom)/scale))+"px;overflow:hidden;"+(shrink?"zoom:"+formatCoord(scale):"transform-origin:top left;transform:scale("+formatCoord(scale)+")")+"\">");if(repeatTitle&&titleColumns){writeCells(model,sheet,contentTop,contentLeft,columnOffsets,rowOffsets,repeatedRows.firstRow,repeatedRows.lastRow,repeatedColumns.firstColumn,repeatedColumns.lastColumn,0,0,headerWidth,headerHeight,"title-corner");}if(repeatTitle){writeCells(model,sheet,contentTop,contentLeft,columnOffsets,rowOffsets,repeatedRows.firstRow,repeatedRows.lastRow,startColumn,endColumn,headerWidth,0,bodyWidth,headerHeight,"title-rows");}if(titleColumns){writeCells(model,sheet,contentTop,contentLeft,columnOffsets,rowOffsets,startingRow,end,repeatedColumns.firstColumn,repeatedColumns.lastColumn,0,headerHeight,headerWidth,content,"title-columns");}writeCells(model,sheet,contentTop,contentLeft,columnOffsets,rowOffsets,startingRow,end,startColumn,endColumn,headerWidth,headerHeight,bodyWidth,content,"body");writeRaw("</div>"+(rotated?"</div>":"")+"</section>");startingRow=end+1;}}}if(sectionCount==0)throw new IllegalArgumentException("변환할 시트가 없습니다.");writeRaw("<script src=\"/print/ready.js\"></script></body></html>");}

  /**
   * Zero-sized fragments emit nothing. selectionTop and selectionLeft are the offsets of the
   * fragment's first row and column; subtracting them places every item relative to the fragment's
   * corner.
   */
  public final void writeCells(SheetModel model,Sheet sheet,int contentTop,int contentLeft,double[] xOffsets,double[] yOffsets,int startRow,int endRow,int startColumn,int endColumn,double left,double top,double width,double height,String pageRole)throws IOException,InterruptedException{if(width<=0||height<=0)return;double selectionTop=cumulativeOffset(yOffsets,contentTop,startRow,sheet,false),selectionLeft=cumulativeOffset(xOffsets,contentLeft,startColumn,sheet,true);
    // This div clips anything lying outside the fragment, including merged cells and drawings that
    // started on an earlier page.
    writeRaw("<div class=\"print-fragment\" data-fragment=\""+pageRole+"\" style=\"position:absolute;overflow:hidden;left:"+formatCoord(left)+"px;top:"+formatCoord(top)+"px;width:"+formatCoord(width)+"px;height:"+formatCoord(height)+"px\">");
    // The 500000-cell cap counts every visited position, including skipped merge positions. A
    // merged block is emitted once, at its first row and column inside this fragment. A merge
    // starting above the page therefore still appears, drawn from its real top at a negative
    // offset and clipped. Size comes from the merge's full extent through cumulativeOffset, so it
    // may extend beyond the arrays.
    for(int row=startRow;row<=endRow;row++)for(int col=startColumn;col<=endColumn;col++){if(++cellCount>500000)throw new IllegalArgumentException("PDF 변환 셀 범위를 초과했습니다.");CellRange cellMerge=sheet==null?null:sheet.findMergeAt(row,col);if(cellMerge!=null&&(Math.max(startRow,cellMerge.firstRow)!=row||Math.max(startColumn,cellMerge.firstColumn)!=col))continue;int cellRow=cellMerge==null?row:cellMerge.firstRow;int cellColumn=cellMerge==null?col:cellMerge.firstColumn;int columnEnd=cellMerge==null?col:cellMerge.lastColumn;int rowEnd=cellMerge==null?row:cellMerge.lastRow;double cellLeft=cumulativeOffset(xOffsets,contentLeft,cellColumn,sheet,true),cellTop=cumulativeOffset(yOffsets,contentTop,cellRow,sheet,false);double cellWidth=cumulativeOffset(xOffsets,contentLeft,columnEnd+1,sheet,true)-cellLeft,cellHeight=cumulativeOffset(yOffsets,contentTop,rowEnd+1,sheet,false)-cellTop;if(cellWidth<=0||cellHeight<=0)continue;
    // The style and overflow lookups use the anchor cell's reference, which is the merge's
    // top-left cell when the cell is merged.
    String reference=CellAddress.columnName(cellColumn)+cellRow;
    CellStyle style=sheet==null?null:sheet.styleAt(reference);
    // Cell boxes are absolutely positioned, so cells never reflow one another.
    StringBuilder css=new StringBuilder("position:absolute;box-sizing:border-box;overflow:hidden;padding:1px 3px;left:");
    // font sizes are in points; 4/3 converts them to CSS pixels
    css.append(formatCoord(cellLeft-selectionLeft)).append("px;top:").append(formatCoord(cellTop-selectionTop)).append("px;width:").append(formatCoord(cellWidth)).append("px;height:").append(formatCoord(cellHeight)).append("px;font-size:").append(formatCoord(style==null?14.6667:style.fontSize*4.0F/3.0F)).append("px;color:").append(toHexColor(style==null?null:style.fontColor,"#000")).append(";background:").append(toHexColor(style==null?null:style.fillColor,"#fff")).append(";display:flex;flex-direction:column;justify-content:").append(style!=null&&"top".equals(style.verticalAlignment)?"flex-start":(style!=null&&"center".equals(style.verticalAlignment)?"center":"flex-end")).append(';');
    // Stripping single quotes and semicolons keeps the font name inside its quoted CSS string and
    // within one declaration.
    if(style!=null)css.append("font-family:'").append(style.fontName.replace("'","").replace(";","")).append("',sans-serif;").append(style.bold?"font-weight:bold;":"").append(style.italic?"font-style:italic;":"").append(style.underline?"text-decoration:underline;":"");
    // Unmerged cells read their own four edges here, because columnEnd equals col and rowEnd
    // equals row. Merged blocks get their edges from the merge-border spans further down.
    if(sheet!=null&&cellMerge==null)css.append(borderCss("left",sheet.getBorder(row,"left",col))).append(borderCss("top",sheet.getBorder(row,"top",col))).append(borderCss("right",sheet.getBorder(row,"right",columnEnd))).append(borderCss("bottom",sheet.getBorder(rowEnd,"bottom",col)));
    // Text always comes from the anchor cell, and a missing cell shows as empty.
    IndexedCell cell=model.getCell(cellRow,cellColumn);
    String text=cell==null?"":cell.item.value;
    // Without sheet settings, number-like text is right-aligned: "₩ 1,200.50" or "-35%" go right,
    // while "A1" goes left.
    String alignment=sheet==null?(text.matches("[-+₩$€]?\\s*[0-9,]+(?:\\.[0-9]+)?%?")?"right":"left"):sheet.resolveAlignment(reference,text);
    // Any other value becomes "left", so only these four keywords reach the style attribute.
    if(!Set.of("left","right","center","justify").contains(alignment))alignment="left";
    // Merged cells keep zero here, so their text never spills past the block.
    double overflowWidth=0;
    if(cellMerge==null){
        // findAlignedColumn returns the last column the text may spill into, no further than
        // endColumn. The offset just after that column, minus the cell's right edge, is the spill
        // width.
        overflowWidth=cumulativeOffset(xOffsets,contentLeft,
            DocumentUtils.findAlignedColumn(model,sheet,row,col,endColumn)+1,sheet,true)
            -cellLeft-cellWidth;
        // The cell box stops clipping so the widened span below can show over neighbouring cells.
        if(overflowWidth>0)css.append("overflow:visible;");
    }
    // The whole CSS string is escaped because it sits in a double-quoted attribute and carries the
    // font name. data-text-overflow labels the cell whose text spills.
    StringBuilder htmlCell=new StringBuilder("<div style=\"");htmlCell.append(escapeHtml(css.toString())).append("\"><span").append(overflowWidth>0?" data-text-overflow=\""+CellAddress.columnName(col)+row+"\"":"");
    // Indent data is written only for left or right alignment, together with the default font that
    // the indent is measured in; single quotes and backslashes are stripped from that font name.
    if(style!=null&&style.indent>0&&Set.of("left","right").contains(style.horizontal))htmlCell.append(" data-indent=\"").append(style.indent).append("\" data-indent-font=\"").append(escapeHtml(formatCoord(style.defaultFontSize*4.0F/3.0F)+"px '"+style.defaultFontName.replace("'","").replace("\\","")+"',sans-serif")).append("\"");
    // Shrink-to-fit is flagged only when wrapping is off. Without wrapping, "pre" keeps spaces and
    // line breaks on one line, and wrapped text may break anywhere. The span's z-index of 1 keeps
    // the text above neighbouring cell backgrounds.
    writeRaw(htmlCell.append(style!=null&&style.shrinkToFit&&!style.wrapText?" data-shrink-to-fit=\"true\"":"").append(" style=\"position:relative;z-index:1;text-align:").append(alignment).append(";white-space:").append(style!=null&&style.wrapText?"pre-wrap;overflow-wrap:anywhere":"pre").append(overflowWidth>0?";width:calc(100% + "+formatCoord(overflowWidth)+"px);box-sizing:border-box;overflow:hidden":"").append("\">").append(escapeHtml(text)).append("</span></div>").toString());
    // borders of merged cells are drawn per covered cell; inner rows only need the outer columns
    if(cellMerge!=null){int mergeTop=cellMerge.firstRow,colStartIndex=cellMerge.firstColumn,colEndIndex=cellMerge.lastColumn;
    // The upper bound, yOffsets.length+contentTop-2, equals the area's last row. Top and bottom
    // rows visit every column, while inner rows step across the block: columns 2–6 give a step of
    // 4, so only columns 2 and 6 are visited. A single-column block steps by 1.
    for(int borderRow=Math.max(contentTop,mergeTop);borderRow<=Math.min(yOffsets.length+contentTop-2,cellMerge.lastRow);borderRow++){int colStep=borderRow==mergeTop||borderRow==cellMerge.lastRow?1:Math.max(1,colEndIndex-colStartIndex);
    // Positions outside the offset arrays are skipped, because these spans index the arrays
    // directly instead of extrapolating. Each covered cell draws only the edges the sheet defines
    // for it, and cells with none emit nothing.
    for(int borderCol=colStartIndex;borderCol<=colEndIndex;borderCol+=colStep){int cellLeftIndex=borderCol-contentLeft,rowTopIndex=borderRow-contentTop;if(cellLeftIndex<0||cellLeftIndex+1>=xOffsets.length||rowTopIndex<0||rowTopIndex+1>=yOffsets.length)continue;double coveredWidth=xOffsets[cellLeftIndex+1]-xOffsets[cellLeftIndex],coveredHeight=yOffsets[rowTopIndex+1]-yOffsets[rowTopIndex];if(coveredWidth<=0||coveredHeight<=0)continue;String borders=borderCss("left",sheet.getBorder(borderRow,"left",borderCol))+borderCss("right",sheet.getBorder(borderRow,"right",borderCol))+borderCss("top",sheet.getBorder(borderRow,"top",borderCol))+borderCss("bottom",sheet.getBorder(borderRow,"bottom",borderCol));if(!borders.isEmpty())writeRaw("<span class=\"merge-border\" data-cell=\""+CellAddress.columnName(borderCol)+borderRow+"\" aria-hidden=\"true\" style=\"position:absolute;pointer-events:none;box-sizing:border-box;left:"+formatCoord(xOffsets[cellLeftIndex]-selectionLeft)+"px;top:"+formatCoord(yOffsets[rowTopIndex]-selectionTop)+"px;width:"+formatCoord(coveredWidth)+"px;height:"+formatCoord(coveredHeight)+"px;"+borders+"\"></span>");}
    }}}
    // drawing anchors are in EMU, 9525 per CSS pixel
    if(sheet!=null)for(ImageItem image:sheet.images){
        // Drawings whose anchor rows or columns do not overlap this fragment are skipped.
        if(image.toRow<startRow||image.fromRow>endRow||image.toCol<startColumn||image.fromCol>endColumn)continue;
        // Anchor offsets are in EMU, divided by 9525 to give CSS pixels.
        double leftImage=cumulativeOffset(xOffsets,contentLeft,image.fromCol,sheet,true)+image.fromXOffset/9525.0,
               topImage=cumulativeOffset(yOffsets,contentTop,image.fromRow,sheet,false)+image.fromYOffset/9525.0;
        // An explicit size wins. Otherwise the far edge comes from the end anchor: with toXOffset
        // 0 it is the start of toCol+1, the right edge of toCol; with 95250 it is 10 px into
        // toCol.
        double widthImage=image.width>0?image.width/9525.0:image.toXOffset/9525.0+cumulativeOffset(xOffsets,contentLeft,image.toCol+(image.toXOffset==0?1:0),sheet,true)-leftImage,
               heightImage=image.height>0?image.height/9525.0:image.toYOffset/9525.0+cumulativeOffset(yOffsets,contentTop,image.toRow+(image.toYOffset==0?1:0),sheet,false)-topImage;
        // This second test is vertical only: drawings wholly above or below the fragment's visible
        // height, or with no area, are dropped.
        if(topImage+heightImage<selectionTop||topImage>selectionTop+height||widthImage<=0||heightImage<=0)continue;
        // Only the first byte is inspected below.
        byte[] data=image.imageData;
        // A first byte of 0xFF, read as -1 in a signed Java byte, is labelled JPEG, and anything
        // else PNG. The bytes are inlined as a base64 data URI, the only image source the head's
        // policy allows. z-index 2 draws images over cell text.
        writeRaw("<img alt=\"\" style=\"position:absolute;z-index:2;opacity:"+formatCoord(image.opacity)+";left:"+formatCoord(leftImage-selectionLeft)+"px;top:"+formatCoord(topImage-selectionTop)+"px;width:"+formatCoord(widthImage)+"px;height:"+formatCoord(heightImage)+"px\" src=\"data:image/"+(data.length>2&&data[0]==-1?"jpeg":"png")+";base64,"+Base64.getEncoder().encodeToString(data)+"\">");
    }
    // Text boxes follow the same anchor arithmetic as images but always size from both anchors.
    if(sheet!=null)for(TextBoxItem textBox:sheet.textBoxes){
        // Text boxes whose anchors lie outside the fragment's rows or columns are skipped.
        if(textBox.toRow<startRow||textBox.fromRow>endRow||textBox.toCol<startColumn||textBox.fromCol>endColumn)continue;
        // The start corner is the anchor cell's offset plus its EMU offset converted to pixels.
        double leftBox=cumulativeOffset(xOffsets,contentLeft,textBox.fromCol,sheet,true)+textBox.fromXOffset/9525.0,
               topBox=cumulativeOffset(yOffsets,contentTop,textBox.fromRow,sheet,false)+textBox.fromYOffset/9525.0;
        // The end corner follows the same zero-offset rule as images, ending at the start of the
        // next row or column.
        double rightBox=textBox.toXOffset/9525.0+cumulativeOffset(xOffsets,contentLeft,textBox.toCol+(textBox.toXOffset==0?1:0),sheet,true),
               bottomBox=textBox.toYOffset/9525.0+cumulativeOffset(yOffsets,contentTop,textBox.toRow+(textBox.toYOffset==0?1:0),sheet,false);
        // Boxes entirely above or below the visible height, or with an inverted or empty extent,
        // are skipped.
        if(bottomBox<selectionTop||topBox>selectionTop+height||rightBox<=leftBox||bottomBox<=topBox)continue;
        // The stroke is at least 0.5 px so a zero-width stroke still shows. The text is escaped
        // and keeps its line breaks.
        writeRaw("<div style=\"position:absolute;z-index:2;box-sizing:border-box;overflow:hidden;white-space:pre-wrap;left:"+formatCoord(leftBox-selectionLeft)+"px;top:"+formatCoord(topBox-selectionTop)+"px;width:"+formatCoord(rightBox-leftBox)+"px;height:"+formatCoord(bottomBox-topBox)+"px;border:"+formatCoord(Math.max(0.5,textBox.strokeWidth/9525.0))+"px solid "+toHexColor(textBox.strokeColor,"#000")+";font-size:"+formatCoord(textBox.fontSize/75.0)+"px;color:"+toHexColor(textBox.textColor,"#000")+"\">"+escapeHtml(textBox.text)+"</div>");
    }
    // Closes the print-fragment div opened at the start of this method.
    writeRaw("</div>");}
}
