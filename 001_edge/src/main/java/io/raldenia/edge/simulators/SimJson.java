package io.raldenia.edge.simulators;

import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hex and EUI text, and single fields read out of JSON text: the first {@code "name": value}
 * anywhere in the text, whatever its nesting.
 */
final class SimJson {

  private SimJson() {}

  /** Lower-case hex without separators; {@code ""} for an empty array. */
  static String hex(byte[] bytes) {
    return HexFormat.of().formatHex(bytes);
  }

  /** Either case; {@code byte[0]} for null or empty text; IllegalArgumentException on junk. */
  static byte[] unhex(String text) {
    if (text == null || text.isEmpty()) {
      return new byte[0];
    }
    return HexFormat.of().parseHex(text);
  }

  /** Basics Station EUI text: 8 bytes big-endian, dash-separated. */
  static String eui64(long eui) {
    return HexFormat.ofDelimiter("-").formatHex(
        java.nio.ByteBuffer.allocate(Long.BYTES).putLong(eui).array());
  }

  /** The string value of the first field with this name, un-escaped, or null. */
  static String stringField(String json, String name) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"")
        .matcher(json);
    return m.find() ? unescape(m.group(1)) : null;
  }

  /** The integer value of the first field with this name, or dflt. */
  static long longField(String json, String name, long dflt) {
    Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*(-?\\d+)").matcher(json);
    return m.find() ? Long.parseLong(m.group(1)) : dflt;
  }

  private static String unescape(String s) {
    StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if (c != '\\' || i + 1 == s.length()) {
        out.append(c);
        continue;
      }
      char e = s.charAt(++i);
      switch (e) {
        case 'n' -> out.append('\n');
        case 't' -> out.append('\t');
        case 'r' -> out.append('\r');
        case 'b' -> out.append('\b');
        case 'f' -> out.append('\f');
        case 'u' -> {
          out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
          i += 4;
        }
        default -> out.append(e);
      }
    }
    return out.toString();
  }
}
