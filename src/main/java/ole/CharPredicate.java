package ole;

import java.util.function.Predicate;

import app.document2.DocumentHelper;
import kr.dogfoot.hwplib.object.bodytext.paragraph.text.HWPChar;

/**
 * Kind 3 accepts the normal characters a paragraph's value is made of; kind 4 accepts the
 * paragraph end (code 13).
 */
public record CharPredicate(int kind) implements Predicate<HWPChar> {
    @Override
    public boolean test(HWPChar hwpChar) {
        return kind == 3 ? DocumentHelper.isNormalChar(hwpChar) : hwpChar.getCode() == 13;
    }
}
