/*
 * Collects static helpers for byte, XML, image and spreadsheet work: little-endian packing and
 * unpacking of shorts, ints and longs in arrays and streams; in-place editing of DOM text runs;
 * XML parsing and serialization; and decoding of a PSD file's merged image into a downscaled ARGB
 * preview. It also inserts aggregate records into an HSSF sheet's record list, formats an HSSF
 * sheet reference with a table name, and loads a WebView provider handler by reflection. The
 * static helpers share no state with one another. readPsdImage checks every skip with
 * computeCheckedOffset and hands RLE rows to decodePackBits. applyTextDiff calls itself on an
 * element's text children and calls updateXmlSpace after each change. The abstract instance
 * methods are left to subclasses.
 */
package app.psd;

import app.pdfview.PsdImage;
import app.pdfview.RandomAccessFileStream;

import app.document.EmptyEntityResolver;

import android.graphics.Color;
import android.os.Build;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Stack;
import java.util.zip.InflaterInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import org.apache.poi.hssf.record.DimensionsRecord;
import org.apache.poi.hssf.record.EOFRecord;
import org.apache.poi.hssf.record.GutsRecord;
import org.apache.poi.hssf.record.HSSFRecordTypes;
import org.apache.poi.hssf.record.Record;
import org.apache.poi.hssf.record.RecordBase;
import org.apache.poi.hssf.record.RecordInputStream;

import org.apache.poi.hssf.record.aggregates.ColumnInfoRecordsAggregate;
import org.apache.poi.hssf.record.aggregates.ConditionalFormattingTable;
import org.apache.poi.hssf.record.aggregates.DataValidityTable;
import org.apache.poi.hssf.record.aggregates.MergedCellsTable;
import org.apache.poi.hssf.record.aggregates.PageSettingsBlock;
import org.apache.poi.hssf.record.aggregates.WorksheetProtectionBlock;

import org.apache.poi.hssf.model.InternalWorkbook;
import org.apache.poi.hssf.record.ExternSheetRecord;
import org.apache.poi.hssf.record.SupBookRecord;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.formula.EvaluationWorkbook.ExternalSheet;
import org.apache.poi.ss.formula.EvaluationWorkbook.ExternalSheetRange;
import org.apache.poi.ss.formula.SheetNameFormatter;

import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.Intrinsics;
import kotlin.reflect.KClass;

/**
 * The class is abstract only because of the five instance members near the middle. Every helper is
 * static, so none of them needs an instance.
 */
public abstract class BinaryPsdUtils {

    /**
     * Writes all 64 bits as eight bytes, least significant first. For example, 0x0102L writes 02
     * 01 and then six zero bytes.
     */
    public static void writeLongLE(long val, OutputStream byteWriter) throws IOException {
        byteWriter.write((byte) (val & 255));
        byteWriter.write((byte) ((val >>> 8) & 255));
        byteWriter.write((byte) ((val >>> 16) & 255));
        byteWriter.write((byte) ((val >>> 24) & 255));
        byteWriter.write((byte) ((val >>> 32) & 255));
        byteWriter.write((byte) ((val >>> 40) & 255));
        byteWriter.write((byte) ((val >>> 48) & 255));
        byteWriter.write((byte) ((val >>> 56) & 255));
    }

    /**
     * A negative short is sign-extended when shifted, but the mask keeps only its real high byte.
     * For example, -2 stores FE at offset and FF at offset + 1. The array must have room for both
     * indices, or ArrayIndexOutOfBoundsException is thrown.
     */
    public static void putShortLE(byte[] arr, int offset, short val) {
        arr[offset] = (byte) (val & 0xFF);
        arr[offset + 1] = (byte) ((val >>> 8) & 0xFF);
    }

    /**
     * Writes only the low 32 bits of val, least significant byte first. For example, 4294967295L
     * writes FF FF FF FF. Any bits above bit 31 are dropped without an error.
     */
    public static void writeUnsignedIntLE(long val, OutputStream out) throws IOException {
        out.write((byte) (val & 0xFF));
        out.write((byte) ((val >>> 8) & 0xFF));
        out.write((byte) ((val >>> 16) & 0xFF));
        out.write((byte) ((val >>> 24) & 0xFF));
    }

    /**
     * Stores the same four-byte layout as writeUnsignedIntLE at offset to offset + 3, again
     * ignoring bits above bit 31.
     */
    public static void putUnsignedIntLE(byte[] arr, int offset, long val) {
        arr[offset] = (byte) (val & 0xFF);
        arr[offset + 1] = (byte) ((val >>> 8) & 0xFF);
        arr[offset + 2] = (byte) ((val >>> 16) & 0xFF);
        arr[offset + 3] = (byte) ((val >>> 24) & 0xFF);
    }

    /**
     * Always fills indices 0 through 7, whatever else the array holds, so the array must have at
     * least eight elements. readLongLE at offset 0 reads the value back.
     */
    public static void putLongLE(byte[] arr, long val) {
        arr[0] = (byte) (val & 255);
        arr[1] = (byte) ((val >>> 8) & 255);
        arr[2] = (byte) ((val >>> 16) & 255);
        arr[3] = (byte) ((val >>> 24) & 255);
        arr[4] = (byte) ((val >>> 32) & 255);
        arr[5] = (byte) ((val >>> 40) & 255);
        arr[6] = (byte) ((val >>> 48) & 255);
        arr[7] = (byte) ((val >>> 56) & 255);
    }


    /**
     * Stores the low 16 bits of val at indices 0 and 1; higher bits are dropped.
     */
    public static void putShortLEAtStart(int val, byte[] arr) {
        arr[0] = (byte) (val & 255);
        arr[1] = (byte) ((val >>> 8) & 255);
    }

    /**
     * Has the same byte order as writeUnsignedIntLE. A negative int such as -1 writes FF FF FF FF.
     */
    public static void writeIntLE(int val, OutputStream out) throws IOException {
        out.write((byte) (val & 0xFF));
        out.write((byte) ((val >>> 8) & 0xFF));
        out.write((byte) ((val >>> 16) & 0xFF));
        out.write((byte) ((val >>> 24) & 0xFF));
    }

    /**
     * Writes the layout that readIntLE reads, so a value put and then read at the same offset
     * comes back unchanged.
     */
    public static void putIntLE(byte[] arr, int offset, int val) {
        arr[offset] = (byte) (val & 0xFF);
        arr[offset + 1] = (byte) ((val >>> 8) & 0xFF);
        arr[offset + 2] = (byte) ((val >>> 16) & 0xFF);
        arr[offset + 3] = (byte) ((val >>> 24) & 0xFF);
    }

    /**
     * Makes the concatenated text of nodes equal newFullText by changing only the span between the
     * longest common prefix and suffix. The replacement goes into the node where that span begins,
     * and the removed text is cut from the nodes that follow. When canAddTabs is true, nodes are
     * elements whose child elements must not be edited, so the text goes into their text children
     * instead. Nodes are cast to Node, and elements are cast to Element where needed.
     */
    public static void applyTextDiff(ArrayList nodes, String newFullText, boolean canAddTabs) {
        String targetText;
        // An empty list has no text to rewrite, so even a non-empty target is ignored.
        if (nodes.isEmpty()) {
            return;
        }
        if (newFullText == null) {
            // A null target is treated as empty text, which deletes every character.
            targetText = "";
        } else {
            targetText = newFullText;
        }
        StringBuilder sb = new StringBuilder();
        Iterator it = nodes.iterator();
        while (it.hasNext()) {
            sb.append(((Node) it.next()).getTextContent());
        }
        String oldText = sb.toString();
        // When the text is unchanged, the method returns before any node or xml:space attribute is
        // touched.
        if (oldText.equals(targetText)) {
            return;
        }
        // length of the common prefix and suffix, measured in code points
        int prefixLen = 0;
        // Example: with old "cat" and target "cart", 'c' and 'a' match and then 't' differs from
        // 'r', so prefixLen is 2. The suffix loop below then matches only the final 't'.
        while (prefixLen < oldText.length() && prefixLen < targetText.length()) {
            int codePoint = oldText.codePointAt(prefixLen);
            if (codePoint != targetText.codePointAt(prefixLen)) {
                break;
            } else {
                prefixLen += Character.charCount(codePoint);
            }
        }
        int suffixLen = 0;
        // Both bounds stop the suffix from overlapping the prefix in either string. For example,
        // "aa" to "aaa" gives prefixLen 2 and suffixLen 0, so the replacement is "a" inserted at
        // the end.
        while (oldText.length() - suffixLen > prefixLen && targetText.length() - suffixLen > prefixLen) {
            int codePoint = oldText.codePointBefore(oldText.length() - suffixLen);
            if (codePoint != targetText.codePointBefore(targetText.length() - suffixLen)) {
                break;
            } else {
                suffixLen += Character.charCount(codePoint);
            }
        }
        // The replaced span is [prefixLen, oldMiddleEnd) in the old text. It is empty for a pure
        // insertion: "cat" to "cart" gives the span [2, 2) and the replacement "r".
        int oldMiddleEnd = oldText.length() - suffixLen;
        String replacement = targetText.substring(prefixLen, targetText.length() - suffixLen);
        // This check runs before any node is changed, so a rejected edit leaves the DOM untouched.
        // startPos carries across all nodes and is each child's offset in the joined text. Any
        // child element that holds text throws. So does an empty child element whose offset lies
        // strictly inside the replaced span.
        if (canAddTabs) {
            int startPos = 0;
            Iterator nodeIt = nodes.iterator();
            while (nodeIt.hasNext()) {
                NodeList children = ((Node) nodeIt.next()).getChildNodes();
                for (int j = 0; j < children.getLength(); j++) {
                    Node child = children.item(j);
                    if ((child instanceof Element) && (!child.getTextContent().isEmpty() || (prefixLen < startPos && oldMiddleEnd > startPos))) {
                        throw new IllegalArgumentException("탭·줄바꿈·특수 공백을 가로지르는 수정은 지원하지 않습니다. 해당 구분 앞뒤를 나눠 수정해 주세요.");
                    }
                    startPos += child.getTextContent().length();
                }
            }
        }
        // Finds the first node whose cumulative end passes prefixLen, and defaults to the last
        // node. For a pure insertion a node ending exactly at prefixLen qualifies, so the new text
        // joins the earlier node. For example, nodes "ab" and "cd" with "X" inserted at 2 become
        // "abX" and "cd".
        int affectNodeIdx = nodes.size() - 1;
        int nodeCurr = 0;
        for (int i = 0; i < nodes.size(); i++) {
            nodeCurr += ((Node) nodes.get(i)).getTextContent().length();
            if (oldMiddleEnd > prefixLen ? nodeCurr > prefixLen : nodeCurr >= prefixLen) {
                affectNodeIdx = i;
                break;
            }
        }
        // runningLen is each node's start offset in the old text. Nodes before the affected one
        // are skipped. The affected node is always processed, and later nodes are processed only
        // while they start before oldMiddleEnd.
        int runningLen = 0;
        for (int i = 0; i < nodes.size(); i++) {
            Node node = (Node) nodes.get(i);
            String txt = node.getTextContent();
            int nextPos = runningLen + txt.length();
            if (i >= affectNodeIdx && (i <= affectNodeIdx || runningLen < oldMiddleEnd)) {
                // myStart is where the kept tail starts inside this node, clamped to the node.
                // Example: "ab","cd" becomes "aXd" with prefix 1, oldMiddleEnd 3 and replacement
                // "X". Node 0 keeps "a" and adds "X" with no tail. Node 1 drops "c" and keeps "d".
                int myStart = Math.max(0, Math.min(txt.length(), oldMiddleEnd - runningLen));
                String newText = i == affectNodeIdx ? txt.substring(0, Math.max(0, Math.min(txt.length(), prefixLen - runningLen))) + replacement + txt.substring(myStart) : txt.substring(myStart);
                // A node whose text comes out the same is left alone, together with its children
                // and attributes.
                if (!txt.equals(newText)) {
                    // DOM setTextContent on an element would replace all of its children, child
                    // elements included. In this mode the new text is instead split over the
                    // element's direct text and CDATA children by a recursive call with canAddTabs
                    // false. An element with no such children gets a new text node as its first
                    // child.
                    if (canAddTabs && (node instanceof Element)) {
                        Element el = (Element) node;
                        ArrayList<Node> textNodes = new ArrayList<>();
                        NodeList childNodes = el.getChildNodes();
                        for (int k = 0; k < childNodes.getLength(); k++) {
                            Node child = childNodes.item(k);
                            // text and CDATA nodes
                            if (child.getNodeType() == 3 || child.getNodeType() == 4) {
                                textNodes.add(child);
                            }
                        }
                        if (textNodes.isEmpty()) {
                            el.insertBefore(el.getOwnerDocument().createTextNode(newText), el.getFirstChild());
                        } else {
                            applyTextDiff(textNodes, newText, false);
                        }
                    } else {
                        node.setTextContent(newText);
                    }
                    // After any change, an element's xml:space attribute is updated to match the
                    // whitespace at the edges of its new text.
                    if (node instanceof Element) {
                        updateXmlSpace((Element) node, newText);
                    }
                }
            }
            runningLen = nextPos;
        }
    }

    /**
     * Never returns normally. Errors and RuntimeExceptions are rethrown as they are, and any other
     * throwable is wrapped in a RuntimeException that keeps it as the cause.
     */
    public static void rethrowUnchecked(Throwable th) {
        if (th instanceof Error) {
            throw ((Error) th);
        } else if (th instanceof RuntimeException) {
            throw ((RuntimeException) th);
        } else {
            throw new RuntimeException(th);
        }
    }


    /**
     * Serializes the whole DOM to UTF-8 bytes with an XML declaration. Secure processing is
     * enabled before the transformer is created.
     */
    public static byte[] serializeDocument(Document doc) throws TransformerException {
        TransformerFactory factory = TransformerFactory.newInstance();
        factory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        try {
            // A factory that does not recognize these JAXP attributes throws
            // IllegalArgumentException. The exception is ignored, so serialization still goes
            // ahead.
            factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            factory.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
        } catch (IllegalArgumentException ignored) {
        }
        Transformer transformer = factory.newTransformer();
        transformer.setOutputProperty("encoding", "UTF-8");
        transformer.setOutputProperty("omit-xml-declaration", "no");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * Sets xml:space="preserve" only when the text starts or ends with whitespace, as in " a".
     * Otherwise the attribute is removed, including for empty text. Character.isWhitespace does
     * not count the no-break space, so an edge no-break space does not set the attribute.
     */
    public static void updateXmlSpace(Element el, String val) {
        if (!val.isEmpty() && (Character.isWhitespace(val.charAt(0)) || Character.isWhitespace(val.charAt(val.length() - 1)))) {
            el.setAttributeNS("http://www.w3.org/XML/1998/namespace", "xml:space", "preserve");
        } else {
            el.removeAttributeNS("http://www.w3.org/XML/1998/namespace", "space");
        }
    }

    /**
     * Follows the PSD layout in order: header, color mode data, image resources, then the layer
     * and mask section. It then decodes the merged image data channel by channel into ARGB pixels,
     * downscaled by a whole-number factor. Only 8-bit grayscale (mode 1) or RGB (mode 3) is
     * accepted. The file is closed by try-with-resources on every path.
     */
    public static PsdImage readPsdImage(File file) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
            // "8BPS" signature followed by version 1
            if (raf.readInt() != 943870035 || raf.readUnsignedShort() != 1) {
                throw new IOException("PSD 형식이 아닙니다. PSB 대형 문서는 아직 지원하지 않습니다.");
            }
            // Skips the six reserved header bytes. The next fields read are channels, height,
            // width, depth and color mode, in that order.
            raf.seek(computeCheckedOffset(raf, 6L));
            int channels = raf.readUnsignedShort();
            int height = raf.readInt();
            int width = raf.readInt();
            int depth = raf.readUnsignedShort();
            int colorMode = raf.readUnsignedShort();
            // Each dimension must be from 1 to 30000, and the channel count from 1 to 56.
            if (width < 1 || height < 1 || width > 30000 || height > 30000 || channels < 1 || channels > 56) {
                throw new IOException("PSD 이미지 크기 또는 채널 정보가 잘못됐습니다.");
            }
            if (depth != 8 || (colorMode != 1 && colorMode != 3)) {
                throw new IOException("현재 PSD 보기는 8비트 RGB·흑백 합성 이미지를 지원합니다. 이 파일은 포토샵에서 RGB 8비트·호환성 최대화로 저장해 주세요.");
            }
            // The number of color channels is 3 for RGB and 1 for grayscale. The same count is
            // also the index of the channel read as alpha further down.
            int minRequiredChannels = colorMode == 3 ? 3 : 1;
            if (channels < minRequiredChannels) {
                throw new IOException("PSD 색상 채널이 부족합니다.");
            }
            // skip the color mode data, then walk the image resources ("8BIM" blocks)
            raf.seek(computeCheckedOffset(raf, Integer.toUnsignedLong(raf.readInt())));
            // The section length is added to the pointer after the length field, so resourceEnd is
            // an absolute file position.
            long resourceEnd = computeCheckedOffset(raf, Integer.toUnsignedLong(raf.readInt()));
            // Twelve bytes is the smallest possible block: a 4-byte signature, a 2-byte id, a
            // 2-byte padded name and a 4-byte size. A shorter remainder ends the walk.
            while (raf.getFilePointer() + 12 <= resourceEnd) {
                if (raf.readInt() != 943868237) {
                    throw new IOException("PSD 리소스 서명이 올바르지 않습니다.");
                }
                int resourceId = raf.readUnsignedShort();
                int nameLength = raf.readUnsignedByte();
                // The name byte and the name together are padded to an even length. Length 0 skips
                // one more byte, and length 3 skips three.
                raf.seek(computeCheckedOffset(raf, nameLength + ((nameLength + 1) % 2)));
                long dataLength = Integer.toUnsignedLong(raf.readInt());
                // Data is padded to an even size, so dataLength 5 moves 6 bytes ahead. A block
                // that runs past the section end is rejected.
                long nextResource = computeCheckedOffset(raf, dataLength + (dataLength % 2));
                if (nextResource > resourceEnd) {
                    throw new IOException("PSD 리소스 범위를 벗어났습니다.");
                }
                // resource 1057 tells whether a composite preview was stored
                if (resourceId == 1057 && dataLength >= 5) {
                    // Skips four bytes to reach the flag byte. The dataLength >= 5 test keeps both
                    // reads inside the block.
                    raf.readInt();
                    if (raf.readUnsignedByte() == 0) {
                        throw new IOException("이 PSD에는 합성 미리보기가 없습니다. 포토샵의 호환성 최대화 옵션으로 저장해 주세요.");
                    }
                }
                // Jumps to the padded end of the block, however much of it was read.
                raf.seek(nextResource);
            }
            // Seeking to resourceEnd skips any leftover bytes too few to form a block.
            raf.seek(resourceEnd);
            // layerEnd is the end of the layer and mask section. The compression word of the
            // merged data starts there.
            long layerEnd = computeCheckedOffset(raf, Integer.toUnsignedLong(raf.readInt()));
            // a negative layer count means the first alpha channel holds the merged transparency
            boolean transparent = false;
            // Both the 4-byte layer info length and the 2-byte count must fit in the section. If
            // they do not, the image stays opaque.
            if (raf.getFilePointer() + 6 <= layerEnd) {
                long layerChunkLength = Integer.toUnsignedLong(raf.readInt());
                if (layerChunkLength >= 2 && raf.getFilePointer() + layerChunkLength <= layerEnd && raf.readShort() < 0) {
                    transparent = true;
                }
            }
            raf.seek(layerEnd);
            // The branches below treat 1 as PackBits RLE, 2 and 3 as zlib streams, and 3 as zlib
            // with row deltas. 0 is read as raw bytes.
            int compression = raf.readUnsignedShort();
            if (compression > 3) {
                throw new IOException("알 수 없는 PSD 압축 방식입니다.");
            }
            // The product is taken in long because 30000 * 30000 * 56 overflows an int.
            if ((long) width * height * channels > 400000000L) {
                throw new IOException("PSD 합성 이미지가 너무 커서 휴대폰에서 열 수 없습니다.");
            }
            // downscale so the preview holds at most about four million pixels
            int scale = Math.max(1, (int) Math.ceil(Math.sqrt((double) width * height / 4000000.0d)));
            // Example: a 6000 x 4000 image gives sqrt(6) ≈ 2.45, so scale is 3. Rounding up then
            // gives a 2000 x 1334 preview.
            int previewWidth = (width + scale - 1) / scale;
            int previewHeight = (height + scale - 1) / scale;
            int[] pixels = new int[previewWidth * previewHeight];
            // Every pixel starts as opaque black. Color writes keep the alpha byte, which changes
            // only when transparent is set.
            Arrays.fill(pixels, Color.BLACK);
            int[] rowSizes = null;
            // An RLE image stores one 16-bit byte count for each row of each channel plane,
            // channels * height in all, before any row data.
            if (compression == 1) {
                int planeRows = channels * height;
                rowSizes = new int[planeRows];
                for (int i = 0; i < planeRows; i++) {
                    rowSizes[i] = raf.readUnsignedShort();
                }
            }
            // RLE rows are read from raf directly using the count table. The stream, and the
            // inflater when compression is 2 or 3, serve only the other modes.
            InputStream input = new RandomAccessFileStream(raf);
            if (compression >= 2) {
                input = new InflaterInputStream(input);
            }
            // One reusable buffer holds a single decoded row of one channel.
            byte[] line = new byte[width];
            // The data is planar: all rows of channel 0 come first, then channel 1, and so on.
            // Each pixel's components are therefore merged in over separate passes.
            for (int channel = 0; channel < channels; channel++) {
                for (int row = 0; row < height; row++) {
                    // The check runs once per row. isInterrupted does not clear the flag, so
                    // callers can still see it after the IOException.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new IOException("PSD 열기가 중단됐습니다.");
                    }
                    if (compression == 1) {
                        byte[] packed = new byte[rowSizes[(channel * height) + row]];
                        raf.readFully(packed);
                        decodePackBits(packed, line);
                    } else {
                        int filled = 0;
                        // read may return fewer bytes than asked, so the loop continues until the
                        // row is full. A return of -1 raises EOFException, which becomes the
                        // truncation message at the end of the method.
                        while (filled < width) {
                            int read = input.read(line, filled, width - filled);
                            if (read < 0) {
                                throw new EOFException();
                            }
                            filled += read;
                        }
                        // delta-encoded rows are restored by summing along the row
                        if (compression == 3) {
                            // Example: the bytes 10, 5, 250 become 10, 15, 9, because 15 + 250 =
                            // 265, which wraps to 9.
                            for (int i = 1; i < width; i++) {
                                line[i] = (byte) ((line[i] + line[i - 1]) & 255);
                            }
                        }
                    }
                    // This is nearest-neighbour sampling. Every row is still decoded so the stream
                    // advances, but only rows and columns that are multiples of scale are stored.
                    // With scale 3, row 6 and column 9 land at preview pixel (3, 2).
                    if (row % scale == 0) {
                        for (int x = 0; x < width; x += scale) {
                            int sample = line[x] & 255;
                            int pixelIndex = ((row / scale) * previewWidth) + (x / scale);
                            if (colorMode == 1 && channel == 0) {
                                // Multiplying by 0x010101 copies the gray value into red, green
                                // and blue, and the OR sets full alpha. For example, 128 becomes
                                // 0xFF808080.
                                pixels[pixelIndex] = (sample * 65793) | -16777216;
                            } else if (colorMode == 3 && channel < 3) {
                                // Channel 0 fills bits 16 to 23 (red), channel 1 bits 8 to 15
                                // (green) and channel 2 bits 0 to 7 (blue). Every other bit is
                                // kept.
                                int shift = (2 - channel) * 8;
                                pixels[pixelIndex] = (pixels[pixelIndex] & (~(255 << shift))) | (sample << shift);
                            } else if (transparent && channel == minRequiredChannels) {
                                // Only the channel right after the color channels replaces the
                                // alpha byte. Any later channels are ignored.
                                pixels[pixelIndex] = (pixels[pixelIndex] & 16777215) | (sample << 24);
                            }
                        }
                    }
                }
            }
            input.close();
            return new PsdImage(previewWidth, previewHeight, pixels);
        } catch (EOFException e) {
            // Any early end of data becomes this IOException, with the EOFException kept as the
            // cause. That covers failed computeCheckedOffset checks, short readFully calls and a
            // stream that ends too soon.
            throw new IOException("PSD 파일이 중간에 잘렸거나 합성 이미지가 없습니다.", e);
        }
    }

    /**
     * Maps a primitive class, including void, to its wrapper and returns any other class
     * unchanged. The cast means a KClass that is not a ClassBasedDeclarationContainer throws
     * ClassCastException.
     */
    public static final Class toBoxedClass(KClass kClass) {
        Intrinsics.checkNotNullParameter(kClass, "<this>");
        // Each of the nine primitive names below, void included, returns its wrapper. Any
        // non-primitive class falls through and is returned unchanged.
        Class jClass = ((ClassBasedDeclarationContainer) kClass).getJClass();
        if (jClass.isPrimitive()) {
            String name = jClass.getName();
            switch (name) {
                case "boolean":
                    return Boolean.class;
                case "byte":
                    return Byte.class;
                case "char":
                    return Character.class;
                case "double":
                    return Double.class;
                case "float":
                    return Float.class;
                case "int":
                    return Integer.class;
                case "long":
                    return Long.class;
                case "short":
                    return Short.class;
                case "void":
                    return Void.class;
            }
        }
        return jClass;
    }

    /**
     * Pops count strings so that operands[count - 1] is the old top, which restores push order.
     * For example, after pushes "a", "b", "c", a count of 2 returns ["b", "c"] and leaves "a". If
     * the stack runs out, IllegalStateException reports how many were popped, and those items are
     * not pushed back.
     */
    public static String[] popOperands(Stack stack, int count) {
        String[] operands = new String[count];
        for (int i = count - 1; i >= 0; i--) {
            if (stack.isEmpty()) {
                String message = new StringBuilder("Too few arguments supplied to operation. Expected (").append(count).append(") operands but got (")
                        .append(count - i - 1).append(")").toString();
                throw new IllegalStateException(message);
            }
            operands[i] = (String) stack.pop();
        }
        return operands;
    }

    /**
     * Returns true only for the four listed families. Other Errors, such as AssertionError, return
     * false.
     */
    public static boolean isFatalError(Throwable th) {
        return (th instanceof VirtualMachineError) || (th instanceof ThreadDeath) || (th instanceof InterruptedException) || (th instanceof LinkageError);
    }

    /**
     * Result is from 0 to 65535. FF FF gives 65535 here, but -1 from readShortLE.
     */
    public static int readUnsignedShortLE(byte[] arr, int offset) {
        return (arr[offset] & 255) + ((arr[offset + 1] & 255) << 8);
    }

    /**
     * The cast keeps 16 bits, so a high byte of 0x80 or more gives a negative short.
     */
    public static short readShortLE(byte[] arr, int offset) {
        return (short) ((arr[offset] & 255) + ((arr[offset + 1] & 255) << 8));
    }

    /**
     * Builds the value from the highest byte at offset + 7 down to offset, so it reads eight bytes starting
     * at offset.
     */
    public static long readLongLE(byte[] arr, int offset) {
        long value = arr[offset + 7] & 255;
        // Example: 01 followed by seven 00 bytes gives 1. Bytes written by putLongLE at offset 0
        // come back as the same long.
        for (int i = (offset + 7) - 1; i >= offset; i--) {
            value = (value << 8) | (arr[i] & 255);
        }
        return value;
    }

    public static int readIntLE(byte[] arr, int offset) {
        // The top byte lands in bit 31, so 00 00 00 80 gives Integer.MIN_VALUE. Adding is safe
        // because the shifted bytes never overlap.
        return (arr[offset] & 255) + ((arr[offset + 1] & 255) << 8) + ((arr[offset + 2] & 255) << 16) + ((arr[offset + 3] & 255) << 24);
    }

    /**
     * Returns the position length bytes ahead without seeking. It throws EOFException if that position
     * is past the file length or if the addition wrapped below the current pointer.
     */
    public static long computeCheckedOffset(RandomAccessFile randomAccessFile, long length) throws IOException {
        long position = randomAccessFile.getFilePointer() + length;
        // A position equal to the file length is allowed; it points just past the last byte.
        if (position < randomAccessFile.getFilePointer() || position > randomAccessFile.length()) {
            throw new EOFException();
        }
        return position;
    }

    /**
     * None of the abstract members here is called by the static helpers. Each concrete subclass
     * supplies their behavior.
     */
    public abstract void close() throws IOException;

    abstract public ByteBuffer mapRegion(int length, long position);

    public abstract long size();

    public abstract void transferAt(ByteBuffer buffer, long position) throws IOException;

    /**
     * On API 28 and later, the class loader comes from WebView.getWebViewClassLoader. Earlier
     * versions call the non-public static WebView.getFactory by reflection and use the loader of
     * the object it returns, wrapping any reflection failure in RuntimeException. The result is
     * cast to InvocationHandler, so another type throws ClassCastException.
     */
    public static InvocationHandler loadWebViewProviderHandler() throws ClassNotFoundException, IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        ClassLoader classLoader;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            classLoader = WebView.getWebViewClassLoader();
        } else {
            try {
                Method getFactoryMethod = WebView.class.getDeclaredMethod("getFactory");
                getFactoryMethod.setAccessible(true);
                classLoader = getFactoryMethod.invoke(null).getClass().getClassLoader();
            } catch (NoSuchMethodException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
        // Passing false as the second argument loads the class without running its static
        // initializer until the method is invoked.
        Class<?> cls = Class.forName("org.chromium.support_lib_glue.SupportLibReflectionUtil", false, classLoader);
        Method createWebViewProviderFactory = cls.getDeclaredMethod("createWebViewProviderFactory");
        return (InvocationHandler) createWebViewProviderFactory.invoke(null);
    }

    /**
     * Decodes one PackBits row, which must fill output exactly. A header n from 0 to 127 copies
     * the next n + 1 bytes. A header from -127 to -1 repeats the next byte 1 - n times. For
     * example, 02 41 42 43 FD 00 decodes to 41 42 43 00 00 00 00.
     */
    public static void decodePackBits(byte[] input, byte[] output) throws IOException {
        int inP = 0;
        int outP = 0;
        while (inP < input.length) {
            int pos = inP + 1;
            int header = input[inP];
            if (header >= 0) {
                // literal run of header + 1 bytes
                int len = header + 1;
                if (pos + len <= input.length && outP + len <= output.length) {
                    System.arraycopy(input, pos, output, outP, len);
                    outP += len;
                    pos += len;
                } else {
                    throw new IOException("PSD RLE 행이 손상됐습니다.");
                }
            } else if (header != -128) {
                // the next byte repeated 1 - header times; -128 is a no-op
                int len = 1 - header;
                if (pos < input.length && outP + len <= output.length) {
                    Arrays.fill(output, outP, outP + len, input[pos]);
                    outP += len;
                    pos++;
                } else {
                    throw new IOException("PSD RLE 반복 행이 손상됐습니다.");
                }
            }
            inP = pos;
        }
        // Overlong runs already failed above, so this rejects only rows that decode short.
        if (outP != output.length) {
            throw new IOException("PSD RLE 행 길이가 일치하지 않습니다.");
        }
    }

    abstract public void writeTo(OutputStream outputStream) throws IOException;

    /**
     * Inserts one aggregate or record into a sheet's record list at the place its class requires,
     * searching back from the end or from the DimensionsRecord. Six classes are handled, and any
     * other class throws IllegalArgumentException. The list is changed in place and no entry is
     * replaced.
     */
    public static void insertRecordInSheet(ArrayList records, RecordBase rec) {
        int pos;
        Class recordClass = rec.getClass();
        if (recordClass == DataValidityTable.class) {
            // The search starts at the final entry, which must be an EOFRecord.
            pos = records.size() - 1;
            if (!(records.get(pos) instanceof EOFRecord)) {
                throw new IllegalStateException("Last sheet record should be EOFRecord");
            }
            // walk back from the end over the records that may follow the inserted one
            while (pos > 0) {
                // Entries other than MergedCellsTable and ConditionalFormattingTable must be
                // Records, or the cast throws ClassCastException. Those two tables and the first
                // listed sid group are anchors; the new table goes right after the nearest one.
                // The second sid group, including 10, is passed over by moving pos back. Any other
                // sid throws.
                RecordBase record = (RecordBase) records.get(pos - 1);
                if (!(record instanceof MergedCellsTable) && !(record instanceof ConditionalFormattingTable)) {
                    Record sr = (Record) record;
                    short sid = sr.getSid();
                    if (sid != 29 && sid != 65 && sid != 153 && sid != 160 && sid != 239 && sid != 351 && sid != 440
                            && sid != 442 && sid != 574 && sid != 2048) {
                        if (sid != 10 && sid != 2146 && sid != 2248 && sid != 2151 && sid != 2152) {
                            throw new IllegalStateException("Unexpected (" + sr.getClass().getName()
                                    + ") while looking for DV Table insert pos");
                        }
                        pos--;
                        continue;
                    }
                }
                // The entry that would follow the insertion must itself be from the skippable
                // group. At the first step this is the EOFRecord, sid 10, so it passes.
                Record nextRecord = (Record) records.get(pos);
                short nextSid = nextRecord.getSid();
                if (nextSid != 10 && nextSid != 2146 && nextSid != 2248 && nextSid != 2151 && nextSid != 2152) {
                    throw new IllegalStateException("Unexpected (" + nextRecord.getClass().getName() + ") found after ("
                            + record.getClass().getName() + ")");
                }
                records.add(pos, rec);
                return;
            }
            // Reached only when every entry before the EOFRecord was skippable, or the list holds
            // just the EOFRecord. The table then goes first.
            records.add(0, rec);
            return;
        }
        if (recordClass == MergedCellsTable.class) {
            // Searches back from the entry before the last for the nearest Record with one of five
            // sids, and inserts right after it. Non-Record entries are passed over.
            for (int i = records.size() - 2; i >= 0; i--) {
                Object o = records.get(i);
                if (o instanceof Record) {
                    short sid = ((Record) o).getSid();
                    if (sid == 29 || sid == 65 || sid == 153 || sid == 160 || sid == 574) {
                        records.add(i + 1, rec);
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("Did not find Window2 record");
        } else if (recordClass == ConditionalFormattingTable.class) {
            // Inserts after the nearest MergedCellsTable or listed sid. DataValidityTable entries are
            // passed over, and every other entry must be a Record for the cast to hold.
            for (int i = records.size() - 2; i >= 0; i--) {
                Object o = records.get(i);
                if (o instanceof MergedCellsTable) {
                    records.add(i + 1, rec);
                    return;
                }
                if (!(o instanceof DataValidityTable)) {
                    short sid = ((Record) o).getSid();
                    if (sid == 29 || sid == 65 || sid == 153 || sid == 160 || sid == 239 || sid == 351 || sid == 574) {
                        records.add(i + 1, rec);
                        return;
                    }
                }
            }
            throw new IllegalArgumentException("Did not find Window2 record");
        } else if (recordClass == GutsRecord.class) {
            // i starts one below the DimensionsRecord index, and each step tests the entry at i -
            // 1. So the entry directly before the DimensionsRecord is never tested. Example: with
            // the DimensionsRecord at 5 and a matching sid at 2 but not at 3, the record goes in
            // at 3.
            for (int i = findDimensionsIndex(records) - 1; i > 0; i--) {
                RecordBase record = (RecordBase) records.get(i - 1);
                if (record instanceof Record) {
                    switch (((Record) record).getSid()) {
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 34:
                        case 42:
                        case 43:
                        case 94:
                        case 95:
                        case 130:
                        case 523:
                        case 2057:
                            records.add(i, rec);
                            return;
                        default:
                            break;
                    }
                }
            }
            throw new IllegalArgumentException("Did not find insert point for GUTS");
        } else if (recordClass == PageSettingsBlock.class) {
            // Uses the same scan as the GUTS case, with two extra sids, 129 and 549. It also
            // throws the same message when nothing matches.
            for (int i = findDimensionsIndex(records) - 1; i > 0; i--) {
                Object o = records.get(i - 1);
                if (o instanceof Record) {
                    switch (((Record) o).getSid()) {
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 34:
                        case 42:
                        case 43:
                        case 94:
                        case 95:
                        case 129:
                        case 130:
                        case 523:
                        case 549:
                        case 2057:
                            records.add(i, rec);
                            return;
                        default:
                            break;
                    }
                }
            }
            throw new IllegalArgumentException("Did not find insert point for GUTS");
        } else if (recordClass == WorksheetProtectionBlock.class) {
            // Skips back over the run of ColumnInfoRecordsAggregate and sid 85 or 144 records just before
            // the DimensionsRecord, so the new record lands in front of that run.
            for (int i = findDimensionsIndex(records); i > 0; i--) {
                Object o = records.get(i - 1);
                if (!(o instanceof ColumnInfoRecordsAggregate)) {
                    if (!(o instanceof Record)) {
                        records.add(i, rec);
                        return;
                    }
                    short sid = ((Record) o).getSid();
                    if (sid != 85 && sid != 144) {
                        records.add(i, rec);
                        return;
                    }
                }
            }
            throw new IllegalStateException("did not find insert pos for protection block");
        } else {
            throw new IllegalArgumentException("Unexpected record class (" + recordClass.getName() + ")");
        }
    }

    /**
     * Returns the first DimensionsRecord from the start of the list. The three insertion cases
     * that call it all fail with the same IllegalArgumentException when there is none.
     */
    public static int findDimensionsIndex(ArrayList records) {
        int size = records.size();
        for (int i = 0; i < size; i++) {
            if (records.get(i) instanceof DimensionsRecord) {
                return i;
            }
        }
        throw new IllegalArgumentException("DimensionsRecord not found");
    }

    /**
     * A null handler gives null instead of a proxy. The proxy uses this class's loader and
     * implements only type, which must be an interface, or Proxy.newProxyInstance throws
     * IllegalArgumentException.
     */
    public static Object createProxy(Class type, InvocationHandler handler) {
        if (handler == null) {
            return null;
        }
        return type.cast(Proxy.newProxyInstance(BinaryPsdUtils.class.getClassLoader(), new Class[]{type}, handler));
    }

    /**
     * Collects in document order and includes node itself when it is a "t" element.
     */
    public static void collectTElements(Node node, ArrayList list) {
        // Only the local name is compared, so "t" in any namespace matches. getLocalName is null
        // for nodes built without namespace support, and calling equals on the literal handles
        // that null.
        if ((node instanceof Element) && "t".equals(((Element) node).getLocalName())) {
            list.add((Element) node);
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            // The search keeps descending below a match, so a "t" nested inside another "t" is
            // collected after its parent.
            collectTElements(children.item(i), list);
        }
    }

    /**
     * Works like collectTElements, but stops at any "p" element other than root. Text in nested
     * paragraphs is therefore left out, while root may itself be a paragraph.
     */
    public static void collectTElementsSkippingParagraphs(Node node, Element root, ArrayList list) {
        Element el;
        if ((node instanceof Element) && (el = (Element) node) != root && "p".equals(el.getLocalName())) {
            return;
        }
        if ((node instanceof Element) && "t".equals(((Element) node).getLocalName())) {
            list.add((Element) node);
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            collectTElementsSkippingParagraphs(children.item(i), root, list);
        }
    }

    /**
     * A sid whose type is not parseable, or not known at all, is built by the UNKNOWN type's
     * constructor instead of failing the lookup.
     */
    public static Record readRecord(RecordInputStream raw) {
        int sid = raw.getSid();
        HSSFRecordTypes type = HSSFRecordTypes.UNKNOWN;
        HSSFRecordTypes sidType = HSSFRecordTypes.forSID(sid);
        if (sidType.isParseable()) {
            type = sidType;
        }
        return type.getRecordConstructor().apply(raw);
    }

    /**
     * Returns every "t" element from root down in document order, root included and nested
     * paragraphs included.
     */
    public static ArrayList collectTextElements(Element root) {
        ArrayList list = new ArrayList();
        collectTElements(root, list);
        return list;
    }

    /**
     * Joins the text with no separator, so offsets into the result match the joined text
     * applyTextDiff builds. Every entry must be an Element, or the cast throws ClassCastException.
     */
    public static String joinTextContent(ArrayList textEls) {
        StringBuilder sb = new StringBuilder();
        Iterator it = textEls.iterator();
        while (it.hasNext()) {
            sb.append(((Element) it.next()).getTextContent());
        }
        return sb.toString();
    }

    /** Checks whether {@code pattern} occurs at offset {@code offset} in {@code data}, with bytes {@code stride} apart (1, or 2 for UTF-16 where {@code bigEndian} selects big-endian). */
    public static boolean matchesAt(int offset, int stride, boolean bigEndian, byte[] data, byte[] pattern) {
        // The bound uses pattern.length * stride, so a UTF-16 match must fit every unit. Near the
        // end of data the method returns false rather than reading past it.
        if ((pattern.length * stride) + offset > data.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            int pos = (i * stride) + offset;
            if (stride != 1) {
                // Big-endian expects 00 and then the pattern byte. Little-endian expects the
                // pattern byte and then 00, so "<" must appear as 3C 00.
                if (bigEndian) {
                    if (data[pos] != 0) {
                        return false;
                    }
                    pos++;
                    if (data[pos] != pattern[i]) {
                        return false;
                    }
                } else if (data[pos] != pattern[i]) {
                    return false;
                } else {
                    if (data[pos + 1] != 0) {
                        return false;
                    }
                }
            } else if (data[pos] != pattern[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Rejects the input with SAXException before any parser exists if "<!DOCTYPE" appears in
     * single-byte, UTF-16LE or UTF-16BE form. It then builds a namespace-aware parser with
     * XInclude, entity expansion, DOCTYPE declarations and external entities turned off and secure
     * processing turned on. Any setting the platform does not support is skipped.
     */
    public static Document parseSecureXml(byte[] data) throws IOException, ParserConfigurationException, SAXException {
        byte[] doctype = "<!DOCTYPE".getBytes(StandardCharsets.US_ASCII);
        // The scan checks raw bytes at every offset, so the text also rejects the document when it
        // appears inside a comment or a CDATA section.
        for (int i = 0; i < data.length; i++) {
            if (matchesAt(i, 1, false, data, doctype) || matchesAt(i, 2, false, data, doctype) || matchesAt(i, 2, true, data, doctype)) {
                throw new SAXException("DOCTYPE이 포함된 문서는 열 수 없습니다.");
            }
        }
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        try {
            documentBuilderFactory.setXIncludeAware(false);
        } catch (UnsupportedOperationException ignored) {
        }
        try {
            documentBuilderFactory.setExpandEntityReferences(false);
        } catch (UnsupportedOperationException ignored) {
        }
        try {
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (UnsupportedOperationException ignored) {
        } catch (ParserConfigurationException ignored) {
        }
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        } catch (UnsupportedOperationException ignored) {
        } catch (ParserConfigurationException ignored) {
        }
        try {
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (UnsupportedOperationException ignored) {
        } catch (ParserConfigurationException ignored) {
        }
        try {
            documentBuilderFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
        } catch (UnsupportedOperationException ignored) {
        } catch (ParserConfigurationException ignored) {
        }
        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
        documentBuilder.setEntityResolver(new EmptyEntityResolver(0));
        return documentBuilder.parse(new ByteArrayInputStream(data));
    }

    /**
     * Builds the sheet prefix for refIndex, such as Sheet1 or [Book]Sheet, and then adds "!" and
     * tableName. If the SUPBOOK at that index lists sheet names, those names and its URL are used.
     * Otherwise the workbook's own sheet names are used, and with no sheet the result falls back
     * to index lookups that can produce "#REF".
     */
    public static String formatReference(HSSFWorkbook workbook, int refIndex, String tableName) {
        InternalWorkbook model = workbook.getInternalWorkbook();
        // The link table is read through its records: the EXTERNSHEET record and the SUPBOOK
        // records in file order.
        ExternSheetRecord externSheet = (ExternSheetRecord) model.findFirstRecordBySid(ExternSheetRecord.sid);
        // bookIdx picks which SUPBOOK record to use, counted from zero in file order.
        int bookIdx = externSheet.getExtbookIndexFromRefIndex(refIndex);
        SupBookRecord extBook = (SupBookRecord) model.findNextRecordBySid(SupBookRecord.sid, bookIdx);
        // A SUPBOOK without external sheet names leaves names null, so the internal path below is
        // taken.
        boolean hasSheetNames = extBook.isExternalReferences();
        ExternalSheet externalSheet = null;
        String[] names;
        // An external book with sheet names gives a pair for one sheet and an ExternalSheetRange
        // for several.
        if (!hasSheetNames) {
            names = null;
        } else {
            int firstIdx = externSheet.getFirstSheetIndexFromRefIndex(refIndex);
            int lastIdx = externSheet.getLastSheetIndexFromRefIndex(refIndex);
            String[] sheetNames = extBook.getSheetNames();
            String firstName;
            if (firstIdx >= 0) {
                firstName = (sheetNames == null ? null : sheetNames.clone())[firstIdx];
            } else {
                firstName = null;
            }
            String lastName = lastIdx >= 0 ? (sheetNames == null ? null : sheetNames.clone())[lastIdx] : null;
            // Equal first and last indices give a two-element array, which becomes a single
            // ExternalSheet below. Otherwise the three-element array becomes a range.
            if (firstIdx == lastIdx) {
                names = new String[]{extBook.getURL(), firstName};
            } else {
                names = new String[]{extBook.getURL(), firstName, lastName};
            }
        }
        ExternalSheet external;
        if (names == null) {
            external = null;
        } else if (names.length == 2) {
            external = new ExternalSheet(names[0], names[1]);
        } else {
            external = new ExternalSheetRange(names[0], names[1], names[2]);
        }
        // lastSheet is read only in the final fallback branch.
        int lastSheet = -1;
        if (external == null) {
            ExternSheetRecord firstRefs = (ExternSheetRecord) model.findFirstRecordBySid(ExternSheetRecord.sid);
            int firstIndex;
            // A refIndex outside the EXTERNSHEET entries is treated like index -1, meaning no
            // sheet.
            if (refIndex < firstRefs.getNumOfRefs() && refIndex >= 0) {
                firstIndex = firstRefs.getFirstSheetIndexFromRefIndex(refIndex);
            } else {
                firstIndex = -1;
            }
            // Indices -1 and -2 carry no sheet, so externalSheet stays null and the fallback branch below
            // is used.
            if (firstIndex != -1 && firstIndex != -2) {
                // getSheetName checks the index first, as validateSheetIndex did.
                String firstName = workbook.getSheetName(firstIndex);
                ExternSheetRecord lastRefs = (ExternSheetRecord) model.findFirstRecordBySid(ExternSheetRecord.sid);
                int lastIndex;
                if (refIndex < lastRefs.getNumOfRefs() && refIndex >= 0) {
                    lastIndex = lastRefs.getLastSheetIndexFromRefIndex(refIndex);
                } else {
                    lastIndex = -1;
                }
                // Equal indices name one sheet. Any other last index becomes a range from
                // firstName to lastName.
                if (lastIndex == firstIndex) {
                    externalSheet = new ExternalSheet(null, firstName);
                } else {
                    String lastName = workbook.getSheetName(lastIndex);
                    external = new ExternalSheetRange(null, firstName, lastName);
                    externalSheet = external;
                }
            }
        } else {
            externalSheet = external;
        }
        StringBuilder sb;
        if (externalSheet != null) {
            String bookName = externalSheet.getWorkbookName();
            String sheetName = externalSheet.getSheetName();
            // When a book name is present, SheetNameFormatter decides the quoting. If either name
            // would need quotes, the whole [book]sheet is quoted once, with [ and ] in the book
            // name turned into ( and ) and single quotes doubled. For example, "My Book.xls" with
            // "Data" gives '[My Book.xls]Data'.
            if (bookName != null) {
                int nameLength = bookName.length() + (sheetName == null ? 0 : sheetName.length());
                sb = new StringBuilder(tableName.length() + nameLength + 4);
                try {
                    if (SheetNameFormatter.format(bookName).startsWith("'") || SheetNameFormatter.format(sheetName).startsWith("'")) {
                        sb.append('\'');
                        sb.append('[');
                        sb.append(bookName.replace('[', '(').replace(']', ')').replace("'", "''"));
                        sb.append(']');
                        sb.append(sheetName == null ? "#REF" : sheetName.replace("'", "''"));
                        sb.append('\'');
                    } else {
                        sb.append('[');
                        sb.append(bookName);
                        sb.append(']');
                        if (sheetName == null) {
                            sb.append("#REF");
                        } else {
                            sb.append(sheetName);
                        }
                    }
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            } else {
                // An internal single name is quoted only when needed: Sheet1 stays as it is, and
                // My Sheet becomes 'My Sheet'.
                sb = new StringBuilder(tableName.length() + sheetName.length() + 4);
                SheetNameFormatter.appendFormat(sb, sheetName);
            }
            if (externalSheet instanceof ExternalSheetRange) {
                ExternalSheetRange range = (ExternalSheetRange) externalSheet;
                String firstName = range.getFirstSheetName();
                String lastName = range.getLastSheetName();
                // Example: first Sheet1 and last My Sheet give Sheet1: and then a leading quote,
                // for 'Sheet1:My Sheet'. When the first name is quoted, as in 'A B', its closing
                // quote is removed instead, giving 'A B:C D'.
                if (!firstName.equals(lastName)) {
                    sb.append(':');
                    StringBuilder next = new StringBuilder();
                    SheetNameFormatter.appendFormat(next, lastName);
                    // a quoted last sheet name quotes the whole range once: the opening quote goes
                    // to the front, or a quoted first name gives up its closing quote
                    if (next.charAt(0) == '\'') {
                        if (sb.charAt(0) == '\'') sb.deleteCharAt(sb.length() - 2); else sb.insert(0, '\'');
                        sb.append(next.substring(1));
                    } else {
                        sb.append(next);
                    }
                }
            }
        } else {
            // Reached when no sheet was resolved, for example when the first index is -1 or -2.
            // Names come straight from InternalWorkbook with bounds checks, and an index out of
            // range yields an empty name. An empty first name writes "#REF", so index -1 gives
            // #REF!Table. A different last name is appended after ':' with no quoting.
            InternalWorkbook internalWorkbook = workbook.getInternalWorkbook();
            ExternSheetRecord firstRefs = (ExternSheetRecord) internalWorkbook.findFirstRecordBySid(ExternSheetRecord.sid);
            int firstIndex;
            if (refIndex < firstRefs.getNumOfRefs() && refIndex >= 0) {
                firstIndex = firstRefs.getFirstSheetIndexFromRefIndex(refIndex);
            } else {
                firstIndex = -1;
            }
            String lastSheetName = "";
            int sheetCount = internalWorkbook.getNumSheets();
            String firstSheetName;
            if (firstIndex < 0 || firstIndex >= sheetCount) {
                firstSheetName = "";
            } else {
                firstSheetName = internalWorkbook.getSheetName(firstIndex);
            }
            ExternSheetRecord lastRefs = (ExternSheetRecord) internalWorkbook.findFirstRecordBySid(ExternSheetRecord.sid);
            if (refIndex < lastRefs.getNumOfRefs() && refIndex >= 0) {
                lastSheet = lastRefs.getLastSheetIndexFromRefIndex(refIndex);
            }
            if (lastSheet >= 0 && lastSheet < sheetCount) {
                lastSheetName = internalWorkbook.getSheetName(lastSheet);
            }
            sb = new StringBuilder(tableName.length() + firstSheetName.length() + 4);
            if (firstSheetName.length() < 1) {
                sb.append("#REF");
            } else {
                SheetNameFormatter.appendFormat(sb, firstSheetName);
                if (!firstSheetName.equals(lastSheetName)) {
                    sb.append(':');
                    sb.append(lastSheetName);
                }
            }
        }
        // Every branch ends here, with "!" and tableName appended exactly as given.
        sb.append('!');
        sb.append(tableName);
        return sb.toString();
    }
}
