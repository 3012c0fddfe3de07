package mappers;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.function.Function;

/**
 * Turns one edited text into one ASCII line for /print/expected.txt: the Base64 (standard
 * alphabet, padded, no line breaks) of its UTF-8 bytes. print/text-proof.js decodes each line the
 * same way (atob, then TextDecoder UTF-8). Line breaks inside a text stay inside its line.
 * ConvertRunnable uses kind 2; kind is not read here.
 */
public record TextMapper(int kind) implements Function<Object, Object> {
  @Override
  public Object apply(Object value) {
    return Base64.getEncoder().encodeToString(((String) value).getBytes(StandardCharsets.UTF_8));
  }
}
