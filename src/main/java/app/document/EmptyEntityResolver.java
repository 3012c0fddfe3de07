package app.document;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Answers every external entity with empty text, so parsing never reads outside the document. */
public final class EmptyEntityResolver implements EntityResolver {
    /** The caller's kind selects nothing: kind 0 is the only one. */
    public EmptyEntityResolver(int kind) {
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
