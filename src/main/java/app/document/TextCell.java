package app.document;

/** 하나의 위치에 셀 텍스트와 스타일 문자열을 함께 전달한다. */
public final class TextCell {
    public final int row;
    public final int column;
    public final String text;
    public final String style;

    public TextCell(int row, int column, String text, String style) {
        this.row = row;
        this.column = column;
        this.text = text;
        this.style = style;
    }
}
