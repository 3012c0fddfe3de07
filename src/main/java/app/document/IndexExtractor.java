package app.document;

import java.util.function.ToIntFunction;

/**
 * Kind 0 reads a number from a String name. No other kind is defined.
 */
public record IndexExtractor(int kind)
    implements ToIntFunction<Object> {
  @Override
  public int applyAsInt(Object value) {
    switch (kind) {
      case 0: {
        // 앞 16자와 뒤 4자를 뺀 부분의 번호; 숫자가 아니면 Integer.MAX_VALUE.
        String name = (String) value;
        // A name shorter than 20 characters throws StringIndexOutOfBoundsException here.
        String number = name.substring(16, name.length() - 4);
        int index = Integer.MAX_VALUE;
        try {
          index = Integer.parseInt(number);
        } catch (NumberFormatException e) {}
        return index;
      }
      default:
        throw new IllegalArgumentException("kind " + kind);
    }
  }
}
