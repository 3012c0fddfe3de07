package app.document;

/** 하나의 위치에 셀 텍스트와 스타일 문자열을 함께 전달한다. */
public record TextCell(int row, int column, String text, String style) {
}
