package app.document;

/** The colours a conditional format applies (an XLSX dxf); null leaves the cell's own colour. */
public final class DiffStyle {
    public final Integer fillColor;
    public final Integer fontColor;

    public DiffStyle(Integer fillColor, Integer fontColor) {
        this.fillColor = fillColor;
        this.fontColor = fontColor;
    }
}
