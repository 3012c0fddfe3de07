package formats;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import app.document.DocumentCell;
import app.document.DocumentModel;
import app.pdfview.DocumentUtils;

/**
 * 텍스트 문서(txt, csv, md, tsv)의 줄을 편집 가능한 셀로 표시한다. UTF-8만 읽으며, 저장할 때
 * BOM과 줄마다의 줄바꿈 문자를 읽은 그대로 되살린다.
 */
public final class TextDocument extends DocumentModel {
    public final String fileName;
    public final String ext;
    public final boolean bom;
    /** Every line of the file without its line end; row i of cells is line i. */
    public final ArrayList<String> lines = new ArrayList<>();
    /** The line end read after each line: "\r\n", "\n", "\r", or "" after the last line. */
    public final ArrayList<String> lineEnds = new ArrayList<>();

    public TextDocument(File file, String fileName, String ext) throws IOException {
        this.fileName = fileName;
        this.ext = ext;
        byte[] data = Files.readAllBytes(file.toPath());
        bom = data.length >= 3 && (data[0] & 0xFF) == 0xEF && (data[1] & 0xFF) == 0xBB && (data[2] & 0xFF) == 0xBF;
        int offset = bom ? 3 : 0;
        String text;
        try {
            // The decoder reports malformed input instead of replacing it, so what is read can be
            // written back byte for byte.
            text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data, offset, data.length - offset)).toString();
        } catch (CharacterCodingException e) {
            throw new IllegalArgumentException("UTF-8로 저장된 텍스트 문서만 열 수 있습니다.");
        }
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n' || c == '\r') {
                int end = c == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n' ? i + 2 : i + 1;
                lines.add(text.substring(start, i));
                lineEnds.add(text.substring(i, end));
                start = end;
                i = end - 1;
            }
        }
        // Text after the last line end is one more line; an empty file is one empty line.
        if (start < text.length() || lines.isEmpty()) {
            lines.add(text.substring(start));
            lineEnds.add("");
        }
        for (int i = 0; i < lines.size() && i < 10000; i++) {
            cells.add(new DocumentCell("줄 " + (i + 1), lines.get(i), true));
        }
        // Lines past the limit get no row but are still written back.
        if (lines.size() > 10000) {
            cells.add(new DocumentCell("안내", "처음 10,000줄까지만 표시합니다.", false));
        }
    }

    @Override
    public String getMimeType() {
        switch (ext) {
            case "csv":
                return "text/csv";
            case "md":
                return "text/markdown";
            case "tsv":
                return "text/tab-separated-values";
            default:
                return "text/plain";
        }
    }

    @Override
    public String getFileName() {
        return DocumentUtils.revisedFileName(fileName, ext);
    }

    @Override
    public void setCellValue(int row, String value) {
        DocumentCell cell = cells.get(row);
        String text = value == null ? "" : value;
        // An unchanged value returns early and leaves modified unset.
        if (!cell.editable || cell.value.equals(text)) {
            return;
        }
        lines.set(row, text);
        cell.value = text;
        modified = true;
    }

    @Override
    public void write(OutputStream os) throws IOException {
        if (bom) {
            os.write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF});
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            text.append(lines.get(i)).append(lineEnds.get(i));
        }
        os.write(text.toString().getBytes(StandardCharsets.UTF_8));
    }
}
