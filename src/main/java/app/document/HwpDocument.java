/*
 * Loads an HWP file into a list of editable paragraph cells, writes cell edits back into the
 * hwplib paragraph objects, and saves the file with an edit-tracking stream. The constructor walks
 * every section through collectParagraph, collectParagraphList and collectControl, which call one
 * another recursively. Each non-blank paragraph is appended to paragraphs together with one
 * editable cell, under a shared nesting cap of 12 and a cap of 10,000 paragraphs. It then reads
 * the "MunseoEditProof" stream and restores the edit records into trackState.keys and editedTexts.
 * setCellValue relies on a cell index also indexing paragraphs, and it keeps the records in step
 * with each edit. write and getProofJson turn those records into the stored stream and a JSON
 * list.
 */
package app.document;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import app.document2.DocumentHelper;
import app.pdfview.DocumentUtils;
import encryption.EncryptionDescriptorParser;
import kr.dogfoot.hwplib.object.HWPFile;
import kr.dogfoot.hwplib.object.bodytext.Section;
import kr.dogfoot.hwplib.object.bodytext.control.Control;
import kr.dogfoot.hwplib.object.bodytext.control.ControlAutoNumber;
import kr.dogfoot.hwplib.object.bodytext.control.ControlEndnote;
import kr.dogfoot.hwplib.object.bodytext.control.ControlFooter;
import kr.dogfoot.hwplib.object.bodytext.control.ControlFootnote;
import kr.dogfoot.hwplib.object.bodytext.control.ControlHeader;
import kr.dogfoot.hwplib.object.bodytext.control.ControlTable;
import kr.dogfoot.hwplib.object.bodytext.control.ctrlheader.autonumber.NumberSort;
import kr.dogfoot.hwplib.object.bodytext.control.gso.ControlArc;
import kr.dogfoot.hwplib.object.bodytext.control.gso.ControlContainer;
import kr.dogfoot.hwplib.object.bodytext.control.gso.ControlEllipse;
import kr.dogfoot.hwplib.object.bodytext.control.gso.ControlPolygon;
import kr.dogfoot.hwplib.object.bodytext.control.gso.ControlRectangle;
import kr.dogfoot.hwplib.object.bodytext.control.gso.GsoControl;
import kr.dogfoot.hwplib.object.bodytext.control.gso.textbox.TextBox;
import kr.dogfoot.hwplib.object.bodytext.control.table.Cell;
import kr.dogfoot.hwplib.object.bodytext.control.table.Row;
import kr.dogfoot.hwplib.object.bodytext.paragraph.Paragraph;
import kr.dogfoot.hwplib.object.bodytext.paragraph.ParagraphList;
import kr.dogfoot.hwplib.object.bodytext.paragraph.charshape.CharPositionShapeIdPair;
import kr.dogfoot.hwplib.object.bodytext.paragraph.lineseg.LineSegItem;
import kr.dogfoot.hwplib.object.bodytext.paragraph.rangetag.RangeTagItem;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPChar;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPCharType;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.ParaText;
import kr.dogfoot.hwplib.reader.HWPReader;
import kr.dogfoot.hwplib.writer.HWPWriter;
import ole.CharPredicate;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.DocumentNode;
import org.apache.poi.poifs.filesystem.Entry;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * HWP(.hwp) 문서 구현 클래스다. hwplib(kr.dogfoot.hwplib)으로 파싱하고 다시 쓴다.
 * 본문뿐 아니라 표·글상자·머리말/꼬리말·각주/미주 안의 문단도 재귀적으로 발췌해
 * 셀 목록에 넣고, 수정된 문단은 해시와 함께 "MunseoEditProof" 스트림에 기록한다.
 */
public final class HwpDocument extends DocumentModel {
    /**
     * Parsed document; setCellValue changes its paragraphs in place and write serializes it.
     */
    public final HWPFile hwpFile;
    public final String fileName;
    public final ArrayList<Paragraph> paragraphs = new ArrayList<>(); // 선택된 문단의 Paragraph 직접 참조
    public final LinkedHashMap<Integer, String> editedTexts = new LinkedHashMap<>(); // cell 번호 → 수정 추적 중인 문단의 현재 값
    /**
     * Its keys map holds one EditRecord per tracked cell index, capped at 1,024. getProofJson also
     * reads its entries and items maps, keyed by Paragraph.
     */
    public final EncryptionDescriptorParser<Map<Integer, EditRecord>> trackState;

    /**
     * Paragraphs must be collected before the tracking stream is read, because stored rows are
     * checked against cells.size() and against each cell's current value.
     */
    public HwpDocument(File file, String fileName) throws Exception {
        this.fileName = fileName;
        // The path form reads every stream; hwplib 1.1.10's File form skips Scripts and DocOptions,
        // which a saved copy would then lose (hwplib cannot read such a copy back).
        hwpFile = HWPReader.fromFile(file.getPath());
        if (hwpFile == null) {
            throw new IllegalArgumentException("HWP 파일을 읽지 못했습니다.");
        }
        trackState = new EncryptionDescriptorParser(hwpFile);
        for (Section section : hwpFile.getBodyText().getSectionList()) {
            for (Paragraph paragraph : section.getParagraphs()) {
                collectParagraph(paragraph, "본문", 0);
            }
        }
        // Notice cells are non-editable and go after every paragraph cell, so paragraph indices
        // stay unchanged. The 10,000 check matches the cap at which the collectors stop.
        if (cells.isEmpty()) {
            cells.add(new DocumentCell("안내", "편집 가능한 본문 문자가 없습니다.", false));
        } else if (paragraphs.size() >= 10000) {
            cells.add(new DocumentCell("안내", "처음 10,000개 문단까지만 표시합니다.", false));
        }
        // 저장된 수정 추적 정보를 읽는다. 문서 해시가 맞고 문단의 현재 값이 기록과 같은 것만 되살린다.
        // Opened read-only; POI rejects an empty file and closes the channel if the header fails.
        POIFSFileSystem compound = new POIFSFileSystem(file, true);
        try (compound) {
            // A missing stream means no restored records. A stream that is present but malformed
            // throws, which fails the whole load.
            if (compound.getRoot().hasEntry("MunseoEditProof")) {
                Entry entry = compound.getRoot().getEntry("MunseoEditProof");
                // The size is limited to 256,000 bytes before any byte is read.
                if (!(entry instanceof DocumentNode) || ((DocumentNode) entry).getSize() > 256000) {
                    throw new IOException("한글 수정 추적 정보 크기가 올바르지 않습니다.");
                }
                try (DataInputStream data = new DataInputStream(
                        compound.getRoot().createDocumentInputStream(entry))) {
                    // The leading int must equal the marker that write puts first.
                    if (data.readInt() != 1296388146) {
                        throw new IOException("한글 수정 추적 정보 형식이 올바르지 않습니다.");
                    }
                    byte[] storedHash = new byte[32];
                    data.readFully(storedHash);
                    DirectoryNode root = compound.getRoot();
                    byte[] actualHash;
                    try {
                        MessageDigest digest = MessageDigest.getInstance("SHA-256");
                        // Recomputes the digest over the root directory with the same
                        // hashDirectory call that write uses. If the hashes differ, the rest of
                        // the stream is never read, so no records come back and no error is
                        // raised.
                        EncryptionDescriptorParser.hashDirectory(root, digest, 0);
                        actualHash = digest.digest();
                    } catch (NoSuchAlgorithmException e) {
                        throw new IllegalStateException(e);
                    }
                    if (MessageDigest.isEqual(storedHash, actualHash)) {
                        int count = data.readInt();
                        // Accepts 0 to 1,024 records, the same limit setCellValue enforces.
                        if (count < 0 || count > 1024) {
                            throw new IOException("한글 수정 추적 문단 수가 올바르지 않습니다.");
                        }
                        for (int i = 0; i < count; i++) {
                            int row = data.readInt();
                            int originalLength = data.readInt();
                            String originalHash = data.readUTF();
                            String currentHash = data.readUTF();
                            // Each row must index an existing cell, and each hash must be exactly
                            // 64 lowercase hex digits.
                            if (row < 0 || row >= cells.size() || originalLength < 0 || originalLength > 1000000
                                    || !originalHash.matches("[0-9a-f]{64}") || !currentHash.matches("[0-9a-f]{64}")) {
                                throw new IOException("한글 수정 추적 문단 정보가 올바르지 않습니다.");
                            }
                            // A record is restored only when its cell is editable and its current
                            // value hashes to currentHash. A row naming a notice cell, or a
                            // paragraph whose text changed since saving, is dropped silently.
                            if (cells.get(row).editable
                                    && currentHash.equals(EncryptionDescriptorParser.sha256Hex(cells.get(row).value))) {
                                trackState.keys.put(row, new EditRecord(row, originalLength, originalHash, currentHash));
                            }
                        }
                        // Trailing bytes after the last record reject the stream.
                        if (data.read() != -1) {
                            throw new IOException("한글 수정 추적 정보에 예상하지 못한 데이터가 있습니다.");
                        }
                    }
                }
            }
        }
        // editedTexts is rebuilt from the restored records, using each cell's value as it stands
        // now.
        for (EditRecord record : trackState.keys.values()) {
            editedTexts.put(record.row, cells.get(record.row).value);
        }
    }

    @Override
    public final String getMimeType() {
        return "application/x-hwp";
    }

    @Override
    public final String getFileName() {
        return DocumentUtils.revisedFileName(fileName, "hwp");
    }

    @Override
    public final void setCellValue(int index, String value) throws IOException {
        String text = value == null ? "" : value;
        DocumentCell cell = cells.get(index);
        // Non-editable or unchanged cells return early, leaving tracking and modified untouched.
        if (!cell.editable || cell.value.equals(text)) {
            return;
        }
        // Checked before the paragraph is touched, so a refused edit changes nothing. Only indices
        // not yet tracked count toward the limit.
        if (!trackState.keys.containsKey(index) && trackState.keys.size() >= 1024) {
            throw new IOException("한글 수정 추적 한도 1,024문단을 초과했습니다.");
        }
        Paragraph paragraph = paragraphs.get(index);
        ParaText paraText = paragraph.getText();
        ArrayList<HWPChar> chars = paraText.getCharList();
        long normalSlots = chars.stream().filter(new CharPredicate(3)).count();
        // Same length: normal chars other than code 13 receive the new characters in order, and
        // shape and line positions stay valid. For example, "abc" to "xyz" overwrites three codes.
        if (normalSlots == text.length()) {
            int i = 0;
            for (HWPChar hwpChar : chars) {
                if (hwpChar.getType() != HWPCharType.Normal || hwpChar.getCode() == 13) {
                    continue;
                }
                hwpChar.setCode(text.charAt(i));
                i++;
            }
        } else {
            // 글자 수가 바뀌면 앞뒤 공통 부분을 뺀 구간만 바꾸고, 글모양 경계·줄 세그먼트·범위 태그의
            // 위치를 같은 만큼 보정한다. 그 구간에 일반 글자가 아닌 글자가 끼어 있거나 문단의 일반
            // 글자가 현재 값과 1:1이 아니면, 일반 글자를 모두 지우고 새 값을 통째로 넣는다.
            String original = cell.value;
            ParaText oldText = paragraph.getText();
            ArrayList<HWPChar> oldChars = oldText.getCharList();
            ArrayList<Integer> normalIdx = new ArrayList<>();
            for (int i = 0; i < oldChars.size(); i++) {
                if (DocumentHelper.isNormalChar(oldChars.get(i))) {
                    normalIdx.add(i);
                }
            }
            // The splice needs exactly one normal char per character of the current value, and a
            // non-empty value.
            boolean fast = normalIdx.size() == original.length() && !original.isEmpty();
            if (fast) {
                // pre is the common prefix length, and suf the common suffix length, bounded so
                // the two never overlap. For "abcd" to "abXYd", pre=2 and suf=1, so only "c" is
                // replaced by "XY".
                int pre = 0;
                while (pre < original.length() && pre < text.length() && original.charAt(pre) == text.charAt(pre)) {
                    pre++;
                }
                int suf = 0;
                while (suf < original.length() - pre && suf < text.length() - pre
                        && original.charAt(original.length() - 1 - suf) == text.charAt(text.length() - 1 - suf)) {
                    suf++;
                }
                // startChar is the char-list index of the first changed normal char, or one past
                // the last normal char for a pure append. endChar is one past the last changed
                // one, or equals startChar when nothing is removed.
                int startChar = pre < normalIdx.size() ? normalIdx.get(pre) : normalIdx.get(normalIdx.size() - 1) + 1;
                int endChar = pre + suf < normalIdx.size() ? normalIdx.get(normalIdx.size() - 1 - suf) + 1 : startChar;
                // Any non-normal char inside the replaced range forces the full rebuild.
                for (int i = startChar; i < endChar; i++) {
                    if (!DocumentHelper.isNormalChar(oldChars.get(i))) {
                        fast = false;
                        break;
                    }
                }
                if (fast) {
                    // The splice point is measured by summing getCharSize of the preceding chars.
                    // Shape, line-segment and range-tag positions are handled in these units here,
                    // not as list indices.
                    long oldStartPos = 0;
                    for (int i = 0; i < startChar; i++) {
                        oldStartPos += oldChars.get(i).getCharSize();
                    }
                    // Adds one unit per removed char. In the "abcd" example, one char is removed,
                    // added is 2 and delta is +1.
                    long removedEnd = oldStartPos + (endChar - startChar);
                    int added = text.length() - suf - pre;
                    long delta = added - (removedEnd - oldStartPos);
                    // True for a pure insertion right after a normal char. The inserted text then
                    // takes the shape of the char before it (oldStartPos-1), not the one at
                    // oldStartPos.
                    boolean insertAtBoundary = pre == original.length() - suf && startChar > 0
                            && DocumentHelper.isNormalChar(oldChars.get(startChar - 1));
                    if (paragraph.getCharShape() != null) {
                        ArrayList<CharPositionShapeIdPair> shapePairs = paragraph.getCharShape().getPositonShapeIdPairList();
                        if (!shapePairs.isEmpty()) {
                            long insertedShapePos = insertAtBoundary ? oldStartPos - 1 : oldStartPos;
                            long insertedShapeId = DocumentHelper.findShapeIdAt(shapePairs, insertedShapePos);
                            long removedId = DocumentHelper.findShapeIdAt(shapePairs, removedEnd);
                            // Pairs before the range are kept and pairs at or after removedEnd are
                            // shifted by delta. Pairs inside the removed range are dropped. The
                            // TreeMap sorts the positions, and a later put at the same position
                            // wins.
                            TreeMap<Long, Long> shapes = new TreeMap<>();
                            for (CharPositionShapeIdPair pair : shapePairs) {
                                long pos = pair.getPosition();
                                if (pos < oldStartPos) {
                                    shapes.put(pos, pair.getShapeId());
                                } else if (pos >= removedEnd) {
                                    shapes.put(pos + delta, pair.getShapeId());
                                }
                            }
                            if (added > 0) {
                                shapes.put(oldStartPos, insertedShapeId);
                            }
                            // Text after the insertion resumes with the shape that was in effect
                            // at removedEnd.
                            shapes.put(oldStartPos + added, removedId);
                            // The hwplib list is refilled in place, so the paragraph keeps the
                            // same list object.
                            shapePairs.clear();
                            Long last = null;
                            for (Map.Entry<Long, Long> e : shapes.entrySet()) {
                                if (last == null || last.longValue() != e.getValue().longValue()) { // 연속 중복 글모양 ID 병합
                                    shapePairs.add(new CharPositionShapeIdPair(e.getKey(), e.getValue()));
                                    last = e.getValue();
                                }
                            }
                        }
                    }
                    // 줄 세그먼트 — 텍스트 시작 위치를 보정
                    if (paragraph.getLineSeg() != null) {
                        for (LineSegItem item : paragraph.getLineSeg().getLineSegItemList()) {
                            // Each start position is remapped through adjustPosition with the same
                            // range and added count.
                            item.setTextStartPosition(DocumentHelper.adjustPosition(item.getTextStartPosition(), oldStartPos, removedEnd, added));
                        }
                    }
                    // range tag
                    if (paragraph.getRangeTag() != null) {
                        for (RangeTagItem item : paragraph.getRangeTag().getRangeTagItemList()) {
                            long rs = item.getRangeStart();
                            long re = item.getRangeEnd();
                            // When nothing was removed, a range starting exactly at the insertion
                            // point moves past the inserted text. Its end moves too only if the
                            // range was empty at that point; every other position goes through
                            // adjustPosition.
                            boolean collapsed = oldStartPos == removedEnd;
                            item.setRangeStart(collapsed && rs == oldStartPos ? rs + added
                                    : DocumentHelper.adjustPosition(rs, oldStartPos, removedEnd, added));
                            item.setRangeEnd(collapsed && rs == re && re == oldStartPos ? re + added
                                    : DocumentHelper.adjustPosition(re, oldStartPos, removedEnd, added));
                        }
                    }
                    // The chars are swapped only after all positions have been adjusted from the
                    // old layout. New normal chars are then inserted from startChar in order.
                    oldChars.subList(startChar, endChar).clear();
                    for (int i = 0; i < added; i++) {
                        HWPChar hwpChar = oldText.insertNewNormalChar(startChar + i);
                        hwpChar.setCode(text.charAt(pre + i));
                    }
                }
            }
            if (!fast) {
                // fallback — 일반 글자를 모두 지우고 새 값을 다시 넣는다
                int pos = -1;
                // Iterating backward keeps the unvisited indices stable, so pos ends as the index
                // of the first normal char removed.
                for (int i = chars.size() - 1; i >= 0; i--) {
                    HWPChar hwpChar = chars.get(i);
                    if (hwpChar.getType() == HWPCharType.Normal && hwpChar.getCode() != 13) {
                        chars.remove(i);
                        pos = i;
                    }
                }
                // With no normal chars, the text goes before the last char, or at 0 for an empty
                // list.
                if (pos < 0) {
                    pos = Math.max(0, chars.size() - 1);
                }
                for (int i = 0; i < text.length(); i++) {
                    HWPChar inserted = paraText.insertNewNormalChar(pos + i);
                    inserted.setCode(text.charAt(i));
                }
                if (chars.stream().noneMatch(new CharPredicate(4))) {
                    paraText.addNewNormalChar().setCode(13);
                }
            }
        }
        // 처음 수정하는 문단이면 지금 값을 원본으로 삼아 추적 기록을 만든다.
        String previous = cell.value;
        // A first edit has no record yet, so the value just replaced becomes the original.
        EditRecord old = trackState.keys.get(index);
        if (old == null) {
            // A first edit records the value's current length as originalLength and its hash as both
            // original and current hash.
            old = new EditRecord(
                    index, previous.length(), EncryptionDescriptorParser.sha256Hex(previous), EncryptionDescriptorParser.sha256Hex(previous));
        }
        String originalHash = old.originalHash;
        String newHash = EncryptionDescriptorParser.sha256Hex(text);
        // Returning to the original text drops the record. For example, "a" to "b" and back to "a"
        // leaves nothing tracked.
        if (originalHash.equals(newHash)) {
            trackState.keys.remove(index);
        } else {
            if (!trackState.keys.containsKey(index) && trackState.keys.size() >= 1024) {
                throw new IOException("한글 수정 추적 한도 1,024문단을 초과했습니다.");
            }
            // The original length and hash from the first edit are kept, and only currentHash is
            // replaced.
            trackState.keys.put(index, new EditRecord(index, old.originalLength, originalHash, EncryptionDescriptorParser.sha256Hex(text)));
        }
        cell.value = text;
        // editedTexts mirrors the keys of trackState.keys.
        if (!trackState.keys.containsKey(index)) {
            editedTexts.remove(index);
        } else {
            editedTexts.put(index, text);
        }
        modified = true;
    }

    @Override
    public final void write(OutputStream out) throws Exception {
        if (trackState.keys.isEmpty()) {
            HWPWriter.toStream(hwpFile, out);
            return;
        }
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        HWPWriter.toStream(hwpFile, buffer);
        try (POIFSFileSystem compound = new POIFSFileSystem(new ByteArrayInputStream(buffer.toByteArray()))) {
            ByteArrayOutputStream trackOut = new ByteArrayOutputStream();
            try (DataOutputStream data = new DataOutputStream(trackOut)) {
                // The layout is int marker, 32-byte hash, int count, then per record int row, int
                // original length and two UTF hashes. It must stay in step with the constructor's reader.
                data.writeInt(1296388146);
                DirectoryNode root = compound.getRoot();
                byte[] hash;
                try {
                    MessageDigest digest = MessageDigest.getInstance("SHA-256");
                    // The hash is taken before the tracking stream is added, so it covers the
                    // serialized document without that stream.
                    EncryptionDescriptorParser.hashDirectory(root, digest, 0);
                    hash = digest.digest();
                } catch (NoSuchAlgorithmException e) {
                    throw new IllegalStateException(e);
                }
                data.write(hash);
                data.writeInt(trackState.keys.size());
                for (EditRecord record : trackState.keys.values()) {
                    data.writeInt(record.row);
                    data.writeInt(record.originalLength);
                    data.writeUTF(record.originalHash);
                    data.writeUTF(record.currentHash);
                }
            }
            // Replaces any tracking stream already present in the written output.
            compound.getRoot().createOrUpdateDocument("MunseoEditProof", new ByteArrayInputStream(trackOut.toByteArray()));
            compound.writeFilesystem(out);
        }
    }

    /**
     * 표, 머리말/꼬리말, 각주/미주, 글상자, 도형 설명 안의 문단을 모은다.
     * 중첩 깊이는 12까지, 모으는 문단은 10,000개까지다.
     */
    public final void collectControl(Control control, int depth) throws UnsupportedEncodingException {
        if (control == null || depth > 12 || paragraphs.size() >= 10000) {
            return;
        }
        // Row and column labels count from 1. Each cell's paragraphs keep the current depth, and
        // collectParagraph adds one when it follows their controls.
        if (control instanceof ControlTable table) {
            if (table.getRowList() != null) {
                int row = 1;
                for (Row tableRow : table.getRowList()) {
                    int col = 1;
                    for (Cell cell : tableRow.getCellList()) {
                        collectParagraphList(cell.getParagraphList(), "표 " + row + "행 " + col + "열", depth);
                        col++;
                    }
                    row++;
                }
            }
            if (table.getCaption() != null) {
                collectParagraphList(table.getCaption().getParagraphList(), "표 설명", depth);
            }
        } else if (control instanceof ControlHeader header) {
            collectParagraphList(header.getParagraphList(), "머리말", depth);
        } else if (control instanceof ControlFooter footer) {
            collectParagraphList(footer.getParagraphList(), "꼬리말", depth);
        } else if (control instanceof ControlFootnote footnote) {
            collectParagraphList(footnote.getParagraphList(), "각주", depth);
        } else if (control instanceof ControlEndnote endnote) {
            collectParagraphList(endnote.getParagraphList(), "미주", depth);
        } else if (control instanceof GsoControl gso) {
            TextBox textBox = null;
            if (gso instanceof ControlRectangle rectangle) {
                textBox = rectangle.getTextBox();
            } else if (gso instanceof ControlEllipse ellipse) {
                textBox = ellipse.getTextBox();
            } else if (gso instanceof ControlPolygon polygon) {
                textBox = polygon.getTextBox();
            } else if (gso instanceof ControlArc arc) {
                textBox = arc.getTextBox();
            } else if (gso instanceof ControlContainer container && container.getChildControlList() != null) {
                for (GsoControl child : container.getChildControlList()) {
                    collectControl(child, depth + 1);
                }
            }
            if (textBox != null) {
                collectParagraphList(textBox.getParagraphList(), "글상자", depth);
            }
            // A caption is collected for any drawing object, after its text box.
            if (gso.getCaption() != null) {
                collectParagraphList(gso.getCaption().getParagraphList(), "그림 설명", depth);
            }
        }
    }

    public final void collectParagraphList(ParagraphList list, String kind, int depth) throws UnsupportedEncodingException {
        if (list == null) {
            return;
        }
        for (Paragraph paragraph : list.getParagraphs()) {
            collectParagraph(paragraph, kind, depth);
        }
    }

    /**
     * 공백이 아닌 글자가 있는 문단을 편집 대상으로 등록하고,
     * 문단 안의 컨트롤도 한 단계 더 깊이 따라 들어간다.
     */
    public final void collectParagraph(Paragraph paragraph, String kind, int depth) throws UnsupportedEncodingException {
        if (paragraph == null || depth > 12 || paragraphs.size() >= 10000) {
            return;
        }
        ParaText paraText = paragraph.getText();
        if (paraText != null && !paraText.getCharList().isEmpty()) {
            // The normal-character string with CRs removed becomes the cell value that
            // setCellValue later diffs against the paragraph's normal chars.
            String text = paraText.getNormalString(0).replace("\r", "");
            boolean selectable = false;
            // Steps by code point, so a surrogate pair is tested as one character. Whitespace-only
            // paragraphs get no cell, but their controls are still visited below.
            for (int i = 0, n = text.length(); i < n; ) {
                int codePoint = text.codePointAt(i);
                if (!Character.isWhitespace(codePoint)) {
                    selectable = true;
                    break;
                }
                i += Character.charCount(codePoint);
            }
            if (selectable) {
                paragraphs.add(paragraph);
                // The number comes from paragraphs.size() after the add, so it is a 1-based count
                // across all kinds. The third paragraph collected overall, found in a first table
                // cell, is labeled "표 1행 1열 문단 3".
                cells.add(new DocumentCell(kind + " 문단 " + paragraphs.size(), text, true));
            }
        }
        if (paragraph.getControlList() != null) {
            for (Control control : paragraph.getControlList()) {
                collectControl(control, depth + 1);
            }
        }
    }

    /** 원본과 길이가 달라진 추적 문단의 위치와 해시를 JSON 배열로 만든다. */
    public final String getProofJson() {
        StringJoiner joiner = new StringJoiner(",", "[", "]");
        for (EditRecord record : trackState.keys.values()) {
            // Rows at or past paragraphs.size(), such as notice cells, have no paragraph and are
            // skipped.
            if (record.row >= paragraphs.size()) {
                continue;
            }
            int row = record.row;
            // Only edits that changed the length are listed.
            if (cells.get(row).value.length() == record.originalLength) {
                continue;
            }
            Paragraph paragraph = paragraphs.get(row);
            // A paragraph found in trackState.entries is handled as a footnote paragraph. All
            // others are looked up in trackState.items.
            FootnoteLocation footnote = ((Map<Paragraph, FootnoteLocation>) trackState.entries).get(paragraph);
            String currentHash = record.currentHash;
            if (footnote != null) {
                String value = cells.get(row).value;
                ParaText text = paragraph.getText();
                String json = null;
                // 자동 번호 하나와 일반 글자로만 된 각주 문단일 때만 기록한다.
                parse:
                {
                    // The paragraph must hold exactly one control: an auto number of footnote
                    // sort.
                    if (text != null && paragraph.getControlList() != null && paragraph.getControlList().size() == 1) {
                        Object control = paragraph.getControlList().get(0);
                        if (control instanceof ControlAutoNumber && ((ControlAutoNumber) control).getHeader().getProperty()
                                .getNumberSort() == NumberSort.FootNote) {
                            ArrayList<HWPChar> chars = paragraph.getText().getCharList();
                            if (chars.size() >= 2) {
                                StringBuilder plain = new StringBuilder();
                                StringBuilder model = new StringBuilder();
                                int markers = 0;
                                // A ControlExtend code 18 in the first slot counts as the marker
                                // and becomes a space in model. A final code 13 of type
                                // ControlChar or Normal is skipped. Any other char must be a
                                // normal, non-ISO-control char, or the block is left with json
                                // null. For example, [marker, 'a', 'b', 13] gives plain "ab" and
                                // model " ab".
                                for (int i = 0; i < chars.size(); i++) {
                                    HWPChar hwpChar = chars.get(i);
                                    int code = hwpChar.getCode();
                                    if (i == 0 && (code == 18 && hwpChar.getType() == HWPCharType.ControlExtend)) {
                                        markers++;
                                        model.append(' ');
                                    } else if (i != chars.size() - 1 || code != 13 || hwpChar.getType()
                                            != HWPCharType.ControlChar && hwpChar.getType() != HWPCharType.Normal) {
                                        if (hwpChar.getType() != HWPCharType.Normal || Character.isISOControl(code)) {
                                            break parse;
                                        }
                                        char c = (char) code;
                                        plain.append(c);
                                        model.append(c);
                                    }
                                }
                                // The plain text must equal the cell value and hash to the
                                // record's currentHash.
                                if (markers == 1 && plain.toString().equals(value)
                                        && EncryptionDescriptorParser.sha256Hex(value).equals(currentHash)) {
                                    ParagraphLocation source = footnote.noteSource;
                                    // Only the first path step is used; its three ints become the
                                    // control, cell and cell-paragraph indices of a table source.
                                    int[] path = source.path.get(0);
                                    json = "{\"kind\":\"footnote\",\"noteSource\":{\"type\":\"table\",\"sectionIndex\":"
                                            + source.sectionIndex + ",\"paragraphIndex\":" + source.paragraphIndex + ",\"controlIndex\":" + path[0]
                                            + ",\"cellIndex\":" + path[1] + ",\"cellParagraphIndex\":" + path[2]
                                            + ",\"cellControlIndex\":" + footnote.controlIndex + "},\"noteParagraph\":" + footnote.noteParagraph
                                            + ",\"sha256\":\"" + currentHash + "\",\"modelSha256\":\""
                                            + EncryptionDescriptorParser.sha256Hex(model.toString()) + "\"}";
                                }
                            }
                        }
                    }
                }
                if (json != null) {
                    joiner.add(json);
                }
            } else {
                ParagraphLocation location = ((Map<Paragraph, ParagraphLocation>) trackState.items).get(paragraph);
                if (location != null) {
                    List<int[]> path = location.path;
                    boolean empty = path.isEmpty();
                    // A paragraph is listed only if no char matches HwpNodeFilter(0, empty) and no
                    // control matches HwpNodeFilter(1, empty). Here empty says whether the path
                    // has no steps.
                    if (paragraph.getText() != null
                            && !paragraph.getText().getCharList().stream().anyMatch(new HwpNodeFilter(0, empty))
                            && (paragraph.getControlList() == null
                            || !paragraph.getControlList().stream().anyMatch(new HwpNodeFilter(1, empty)))) {
                        StringJoiner pathJoiner = new StringJoiner(",", "[", "]");
                        // Each path step is written as a three-int array in stored order.
                        for (int[] step : path) {
                            pathJoiner.add("[" + step[0] + "," + step[1] + "," + step[2] + "]");
                        }
                        joiner.add("{\"section\":" + location.sectionIndex + ",\"paragraph\":" + location.paragraphIndex + ",\"path\":" + pathJoiner
                                + ",\"sha256\":\"" + currentHash + "\"}");
                    }
                }
            }
        }
        // Yields "[]" when no record qualifies.
        return joiner.toString();
    }
}
