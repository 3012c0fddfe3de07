package filters;

import java.util.function.Predicate;

/**
 * Passes strings that hold a non-whitespace character. ConvertRunnable uses kind 2 to drop blank
 * edited texts before they go to /print/expected.txt; kind is not read here.
 */
public record NonBlankFilter(int kind) implements Predicate<Object> {
  @Override
  public boolean test(Object value) {
    return !((String) value).isBlank();
  }
}
