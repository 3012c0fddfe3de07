package app.document;

/**
 * A footnote paragraph's location: the table cell paragraph holding the footnote, the footnote's
 * index among that paragraph's controls, and the paragraph index inside the footnote.
 */
public final class FootnoteLocation {
    public final ParagraphLocation noteSource;
    public final int controlIndex;
    public final int noteParagraph;

    public FootnoteLocation(ParagraphLocation noteSource, int controlIndex, int noteParagraph) {
        this.noteSource = noteSource;
        this.controlIndex = controlIndex;
        this.noteParagraph = noteParagraph;
    }
}
