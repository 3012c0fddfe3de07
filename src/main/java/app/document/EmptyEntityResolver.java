package app.document;

import java.io.StringReader;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/** Answers every external entity with empty text, so parsing never reads outside the document. */
public final class EmptyEntityResolver implements EntityResolver {
    public final int kind;

    public EmptyEntityResolver(int kind) {
        this.kind = kind;
    }

    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
        return new InputSource(new StringReader(""));
    }
}
