/*
 * Turns a spreadsheet cell number and its format code into display text. formatNumber picks a
 * section by the value's sign and sends date-like sections to formatDateTime, which rebuilds them
 * as a SimpleDateFormat pattern. Any other section becomes a DecimalFormat built from its numeric
 * core, with the surrounding literal text added back. formatGeneral is the fallback for missing,
 * General or unusable formats.
 */
package app.document;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.DateUtil;

/**
 * 셀 숫자 서식을 표시 문자열로 변환한다. 서식이 없거나 변환할 수 없으면
 * 일반 숫자 표시로 돌아간다.
 */
public abstract class NumberFormatter {
  /**
   * Matches the numeric part of a format: digit placeholders and commas ending in a placeholder
   * (so scaling commas stay outside), an optional fraction, an optional exponent and a trailing
   * percent.
   */
  public static final Pattern NUMBER_PATTERN = Pattern.compile("[#,0?]*[#0?](?:\\.[0#?]+)?(?:[Ee][+-]?0+)?%?");
  public static final Pattern BRACKET_PATTERN = Pattern.compile("\\[([^]]*)]");

  /**
   * Wraps value in SimpleDateFormat single quotes and doubles any quote inside it. If the pattern
   * already ends in a closing quote, that quote is dropped so the runs merge: adding a and then b
   * gives 'ab', not 'a''b', which would print a quote between them.
   */
  public static void appendQuotedLiteral(StringBuilder text, String value) {
    if (value.isEmpty()) return;
    if (text.length() > 0 && text.charAt(text.length() - 1) == '\'') text.setLength(text.length() - 1);
    else text.append('\'');
    text.append(value.replace("'", "''")).append('\'');
  }

  // 날짜 서식을 SimpleDateFormat 패턴으로 바꾼다. 숨김 지시어 제거, AM/PM·A/P 및
  // [h]/[m]/[s] 경과 시간을 처리한다.
  public static String formatDateTime(double serialDate, String pattern) {
    Date date = DateUtil.getJavaDate(serialDate, false, TimeZone.getTimeZone("UTC"));
    if (date == null) return formatGeneral(serialDate);
    StringBuilder formatPattern = new StringBuilder();
    boolean twelveHour = pattern.toLowerCase(Locale.ROOT).contains("am/pm")
        || pattern.toLowerCase(Locale.ROOT).contains("a/p");
    char lastLetter = 0;
    for (int index = 0; index < pattern.length();) {
      char character = pattern.charAt(index);
      if (character == '"' || character == '\\') {
        StringBuilder quoted = new StringBuilder();
        if (character == '\\' && index + 1 < pattern.length()) { quoted.append(pattern.charAt(index + 1)); index += 2; }
        else { index++; for (; index < pattern.length() && pattern.charAt(index) != '"'; index++) quoted.append(pattern.charAt(index)); index++; }
        appendQuotedLiteral(formatPattern, quoted.toString());
      } else if (character == '[') {
        // formatNumber catches this exception and then shows the value as a general number.
        int end = pattern.indexOf(']', index); if (end < 0) throw new IllegalArgumentException("Unclosed date directive");
        String directive = pattern.substring(index + 1, end).toLowerCase(Locale.ROOT);
        // Elapsed directives print the total count of the unit, not the clock part: serial 1.5
        // with [h] gives 24 × 1.5 = 36, and serial 0.25 with [hh] gives 06. The 1e-7 keeps a
        // product just under a whole number from flooring one short. Other bracket contents are
        // skipped.
        if (directive.matches("h{1,2}|m{1,2}|s{1,2}")) {
          lastLetter = directive.charAt(0);
          long value = (long) Math.floor((lastLetter == 'h' ? 24 : lastLetter == 'm' ? 1440 : 86400) * serialDate + 1e-7d);
          String formatted = directive.length() == 2 ? String.format(Locale.ROOT, "%02d", value) : Long.toString(value);
          appendQuotedLiteral(formatPattern, formatted);
        }
        index = end + 1;
      } else if (character == '_' || character == '*') index += 2;
      else {
        int clock = pattern.regionMatches(true, index, "AM/PM", 0, 5) ? 5
            : pattern.regionMatches(true, index, "A/P", 0, 3) ? 3 : 0;
        if (clock > 0) {
          formatPattern.append('a'); index += clock; continue;
        }
        // AM/PM 표시가 없으면 시는 24시간제(H)로 출력한다.
        char current = Character.toLowerCase(character);
        if ("ymdhs".indexOf(current) >= 0) {
          int end = index + 1; while (end < pattern.length() && Character.toLowerCase(pattern.charAt(end)) == current) end++;
          int length = end - index;
          String token = pattern.substring(index, end).toLowerCase(Locale.ROOT);
          // m means minutes when it follows an hour token, [h] included, or when an s comes before
          // another m, a quote, a bracket or a date letter. Otherwise, and for runs of three or
          // more, it means months: h:mm gives H:mm, mm:ss keeps mm, and yyyy-mm gives yyyy-MM.
          if (current == 'm') {
            boolean elapsedMinute = lastLetter == 'h';
            for (int next = end; next < pattern.length() && !elapsedMinute;) {
              char following = Character.toLowerCase(pattern.charAt(next));
              if (following == 'm' || following == '"' || following == '\\' || following == '[') break;
              if (following == 's') { elapsedMinute = true; break; } if ("ymdhs".indexOf(following) >= 0) break; next++;
            }
            if (length > 2) elapsedMinute = false; if (!elapsedMinute) token = token.toUpperCase(Locale.ROOT); formatPattern.append(token);
          } else {
            // SimpleDateFormat's h runs from 1 to 12 and H from 0 to 23, so hours stay lowercase
            // only when the pattern has a 12-hour marker. ddd and dddd become short and full
            // weekday names.
            if (current == 'h') { if (!twelveHour) token = token.toUpperCase(Locale.ROOT); formatPattern.append(token); }
            else if (current == 'd' && length >= 3) formatPattern.append(length == 3 ? "EEE" : "EEEE");
            else formatPattern.append(token);
          }
          lastLetter = current; index = end;
        } else { appendQuotedLiteral(formatPattern, String.valueOf(character)); index++; }
      }
    }
    // Locale.US makes the a marker print AM or PM, which the A/P replacement below relies on.
    DateFormat format = new SimpleDateFormat(formatPattern.toString(), twelveHour ? Locale.US : Locale.KOREA);
    format.setTimeZone(TimeZone.getTimeZone("UTC")); String result = format.format(date);
    return pattern.toLowerCase(Locale.ROOT).contains("a/p") ? result.replace("AM", "A").replace("PM", "P") : result;
  }

  /**
   * Removes bracket directives except a currency one such as [$ab-12], which leaves its symbol as
   * quoted "ab". It then removes _ and * outside quotes together with the character after each, so
   * [Red]#,##0_) becomes #,##0.
   */
  public static String stripFormatDirectives(String pattern) {
    Matcher directives = BRACKET_PATTERN.matcher(pattern); StringBuffer stripped = new StringBuffer();
    while (directives.find()) {
      String directive = directives.group(1); String replacement = directive.startsWith("$")
          ? "\"" + directive.substring(1).split("-", 2)[0] + "\"" : "";
      directives.appendReplacement(stripped, Matcher.quoteReplacement(replacement));
    }
    directives.appendTail(stripped);
    StringBuilder cleaned = new StringBuilder(); boolean quoted = false;
    for (int index = 0; index < stripped.length(); index++) {
      char character = stripped.charAt(index);
      if (character == '\\' && index + 1 < stripped.length()) { cleaned.append(character).append(stripped.charAt(++index)); continue; }
      if (character == '"') quoted = !quoted;
      if (!quoted && (character == '_' || character == '*') && index + 1 < stripped.length()) index++;
      else cleaned.append(character);
    }
    return cleaned.toString();
  }

  public static String formatNumber(double value, String pattern, int builtInFormatId) {
    // Built-in format 14 always formats as yyyy-mm-dd, whatever pattern comes with it.
    if (builtInFormatId == 14) pattern = "yyyy-mm-dd";
    if (!Double.isFinite(value)) return Double.toString(value);
    if (pattern == null || pattern.codePoints().allMatch(Character::isWhitespace)
        || "General".equalsIgnoreCase(pattern)) return formatGeneral(value);
    ArrayList<String> sections = new ArrayList<>(); StringBuilder section = new StringBuilder(); boolean quoted = false;
    for (int index = 0; index < pattern.length(); index++) {
      char character = pattern.charAt(index);
      if (character == '\\' && index + 1 < pattern.length()) { section.append(character).append(pattern.charAt(++index)); continue; }
      if (character == '"') quoted = !quoted;
      if (character == ';' && !quoted) { sections.add(section.toString()); section.setLength(0); }
      else section.append(character);
    }
    sections.add(section.toString());
    // A second section takes negatives and a third takes zero. With 0;(0);- the value -5 uses (0)
    // and shows (5) because that section drops the sign, and 0 shows -. With only one section a
    // negative keeps its minus.
    int sectionIndex = value < 0 && sections.size() > 1 ? 1
        : value == 0 && sections.size() > 2 ? 2 : 0;
    String selected = sections.get(sectionIndex);
    // An empty chosen section hides the value: 0;; shows nothing for -3.
    if (selected.isEmpty()) return "";
    double displayValue = sectionIndex == 1 ? Math.abs(value) : value;
    try {
      if (DateUtil.isADateFormat(-1, selected) || DateUtil.isADateFormat(-1, maskQuoted(selected)))
        return formatDateTime(displayValue, selected);
      String formatText = stripFormatDirectives(selected);
      // Matching runs on the masked copy, so digits inside quotes or escapes are not taken as
      // placeholders. Masking keeps the length, so the match offsets index formatText directly.
      Matcher numeric = NUMBER_PATTERN.matcher(maskQuoted(formatText));
      // A section without a placeholder is literal text, so "N/A" gives N/A.
      if (!numeric.find()) return removeQuotes(formatText).trim();
      String maskedPattern = formatText.substring(numeric.start(), numeric.end()).replace('?', '#');
      String prefix = removeQuotes(formatText.substring(0, numeric.start()));
      // Each comma right after the numeric part divides by 1000: 0.0, with 12345 gives 12.3.
      int commaCount = 0, cursor = numeric.end();
      while (cursor < formatText.length() && formatText.charAt(cursor) == ',') { commaCount++; cursor++; }
      String suffix = removeQuotes(formatText.substring(cursor));
      // DecimalFormat prints positive exponents without a sign, so E+ is dropped from the pattern
      // and the + is put back before the exponent digits. 12345 with 0.00E+00 gives 1.23E+04, and
      // negative exponents keep their minus.
      boolean exponent = maskedPattern.contains("E+") || maskedPattern.contains("e+");
      String scaledPattern = maskedPattern.toUpperCase(Locale.ROOT).replace("E+", "E");
      DecimalFormat format = new DecimalFormat(scaledPattern, DecimalFormatSymbols.getInstance(Locale.KOREA));
      // Halves round away from zero, as the spreadsheet shows them: 2.5 with "0" gives 3.
      format.setRoundingMode(RoundingMode.HALF_UP);
      String body = format.format(displayValue / Math.pow(1000d, commaCount));
      if (exponent) body = body.replaceAll("E(?=\\d)", "E+");
      return (prefix + body + suffix).trim();
    } catch (IllegalArgumentException ignored) { return formatGeneral(value); }
  }

  public static String removeQuotes(String text) {
    StringBuilder result = new StringBuilder();
    for (int index = 0; index < text.length(); index++) {
      char character = text.charAt(index);
      if (character == '\\' && index + 1 < text.length()) result.append(text.charAt(++index));
      else if (character != '"') result.append(character);
    }
    return result.toString();
  }

  public static String maskQuoted(String text) {
    StringBuilder masked = new StringBuilder(text); boolean quoted = false;
    for (int index = 0; index < text.length(); index++) {
      char character = text.charAt(index);
      if (character == '\\' && index + 1 < text.length()) { masked.setCharAt(index++, ' ');
        masked.setCharAt(index, ' '); }
      else if (character == '"') { quoted = !quoted; masked.setCharAt(index, ' '); }
      else if (quoted) masked.setCharAt(index, ' ');
    }
    return masked.toString();
  }

  /** 값을 유효 숫자 15자리로 반올림해 일반 숫자로 표시한다. */
  public static String formatGeneral(double value) {
    BigDecimal decimal = BigDecimal.valueOf(value).round(new MathContext(15));
    return (decimal.signum() == 0 ? new BigDecimal(BigInteger.ZERO, 0) : decimal.stripTrailingZeros())
        .toPlainString();
  }
}
