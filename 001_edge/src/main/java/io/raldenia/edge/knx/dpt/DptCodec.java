package io.raldenia.edge.knx.dpt;

import io.raldenia.edge.common.codec.ByteReader;
import io.raldenia.edge.common.codec.ByteWriter;
import io.raldenia.edge.common.codec.CodecException;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Pure static encoders and decoders for the {@link DptType} catalogue.
 *
 * <p>This class is framework-free and side-effect free. It encodes Java values
 * to KNX application-data bytes and decodes application-data bytes back
 * to typed Java values without adding automation semantics.</p>
 *
 * <p>Malformed inputs fail fast: {@link IllegalArgumentException} for value or
 * argument families supplied by callers, and {@link CodecException} for wrong
 * byte lengths or reserved wire patterns found during decode.</p>
 *
 * <p>The string argument to {@link #encode(DptType, Object)} for DPT20 accepts
 * any exact {@code long} literal within {@code [-2147483648, 2147483647]};
 * mode validity is enforced on the resulting numeric value.</p>
 */
public final class DptCodec {

  /** Fixed DPT16 wire length, independent of the textual length. */
  public static final int DPT16_BYTE_LENGTH = 14;

  /** Minimum representable value for 2-octet float DPTs. */
  private static final double FLOAT16_FAMILY_MIN = -671_088.64d;

  /** Maximum representable value for 2-octet float DPTs. */
  private static final double FLOAT16_FAMILY_MAX = 670_433.28d;

  /** Reserved invalid-data exponent-mantissa pattern for DPT9 families. */
  private static final int FLOAT16_RESERVED = 0x7FFF;

  private DptCodec() {
    // utility
  }

  // ======================================================================
  // One-bit boolean family: DPT1, DPT1_UP_DOWN
  // ======================================================================

  /**
   * Encodes a one-bit boolean DPT value.
   *
   * <p>Wire values are only {@code 0x00} and {@code 0x01}. Callers should use
   * {@link #encode(DptType, Object)} when they need label or mode-aware input
   * handling for {@link DptType#DPT1} and {@link DptType#DPT1_UP_DOWN}.</p>
   *
   * @param value the boolean value
   * @return one encoded byte as a new array
   */
  public static byte[] encodeDpt1(final boolean value) {
    return new byte[] {(byte) (value ? 1 : 0)};
  }

  /**
   * Decodes a one-bit boolean DPT value.
   *
   * <p>The one-bit decoder tests the lowest bit: {@code 0 -> false},
   * {@code 1 -> true}. It does not apply up/down or open/close labels; those
   * remain part of the typed DPT descriptor catalogue.</p>
   *
   * @param bytes the application-data bytes
   * @return the decoded boolean value
   * @throws CodecException when the length is not exactly one byte
   */
  public static boolean decodeDpt1(final byte[] bytes) {
    if (bytes == null || bytes.length != 1) {
      throw new CodecException("DPT1 requires exactly 1 byte");
    }
    // Only bit 0 counts, so 0x02 decodes to false and 0x03 to true. The typed decode path uses
    // decodeBooleanTyped instead, which accepts only 0x00 and 0x01.
    return (bytes[0] & 0x01) != 0;
  }

  // ======================================================================
  // Unsigned octet family: DPT5 percentage and raw counters
  // ======================================================================

  /**
   * Encodes DPT5 percentage bytes from a percentage value.
   *
   * <p>Inputs must be in {@code [0.0, 100.0]}. The wire value is
   * {@code percent * 255 / 100}, rounded to the nearest byte value and clamped
   * to {@code [0, 255]}.</p>
   *
   * @param percent percent value in {@code [0.0, 100.0]}
   * @return one encoded byte as a new array
   */
  public static byte[] encodeDpt5(final double percent) {
    // NaN is tested on its own because every comparison with NaN is false, so it would pass the
    // range test.
    if (Double.isNaN(percent) || percent < 0.0d || percent > 100.0d) {
      throw new IllegalArgumentException("DPT5 percentage must be in [0.0, 100.0]: " + percent);
    }
    // Example: 50.0 gives 127.5, which rounds to 128 (0x80), and 100.0 gives 255.
    final int raw = (int) Math.round(percent * 255.0d / 100.0d);
    return new byte[] {(byte) Math.min(0xFF, Math.max(0x00, raw))};
  }

  /**
   * Decodes DPT5 percentage bytes into a two-decimal percentage.
   *
   * <p>Every byte maps into {@code [0.0, 100.0]}; there are no reserved DPT5
   * percentage byte patterns. Decoded values are rounded to two decimal
   * places.</p>
   *
   * @param bytes the application-data bytes
   * @return percentage in {@code [0.0, 100.0]}
   * @throws CodecException when the length is not exactly one byte
   */
  public static double decodeDpt5(final byte[] bytes) {
    if (bytes == null || bytes.length != 1) {
      throw new CodecException("DPT5 requires exactly 1 byte");
    }
    final int raw = bytes[0] & 0xFF;
    // Example: 128 gives 50.196..., returned as 50.2. An encode-decode round trip of 50.0
    // therefore does not return 50.0 exactly.
    final double percent = (raw * 100.0d) / 255.0d;
    return Math.round(percent * 100.0d) / 100.0d;
  }

  /**
   * Encodes a DPT5 counter value from 0 to 255.
   *
   * @param count counter value in {@code [0, 255]}
   * @return one encoded byte as a new array
   */
  public static byte[] encodeDpt5Counter(final long count) {
    // Checked on the long before narrowing, so 256 is rejected instead of wrapping to 0.
    if (count < 0L || count > 0xFFL) {
      throw new IllegalArgumentException("DPT5_COUNTER must be in [0, 255]: " + count);
    }
    return new byte[] {(byte) count};
  }

  /**
   * Decodes a DPT5 counter value from one unsigned byte.
   *
   * @param bytes the application-data bytes
   * @return counter value in {@code [0, 255]}
   * @throws CodecException when the length is not exactly one byte
   */
  public static int decodeDpt5Counter(final byte[] bytes) {
    if (bytes == null || bytes.length != 1) {
      throw new CodecException("DPT5_COUNTER requires exactly 1 byte");
    }
    return bytes[0] & 0xFF;
  }

  // ======================================================================
  // 2-octet KNX float family: DPT9 and DPT9 typed subtypes
  // ======================================================================

  /**
   * Encodes a finite KNX 2-octet float value.
   *
   * <p>Values must fit the family range {@code [-671088.64, 670433.28]}.
   * The method raises the four-bit exponent until the value, in units of
   * 0.01, fits the signed eleven-bit mantissa. Values that encode to the
   * reserved {@code 0x7FFF} pattern are rejected.</p>
   *
   * @param value finite KNX 2-octet float value
   * @return two-byte encoded value as a new array
   * @throws IllegalArgumentException for non-finite, out-of-family, or reserved
   *     encoded values
   */
  public static byte[] encodeDpt9(final double value) {
    if (!Double.isFinite(value)) {
      throw new IllegalArgumentException("DPT9 value must be finite: " + value);
    }
    // The bounds are 0.01 * -2048 * 2^15 = -671088.64 and 0.01 * 2046 * 2^15 = 670433.28. Mantissa
    // 2047 at exponent 15 would form the reserved raw value 0x7FFF.
    if (value < FLOAT16_FAMILY_MIN || value > FLOAT16_FAMILY_MAX) {
      throw new IllegalArgumentException(
          "Value out of KNX 2-octet float range [" + FLOAT16_FAMILY_MIN + ", "
              + FLOAT16_FAMILY_MAX + "]: " + value);
    }

    double scaled = value * 100.0d;
    int exponent = 0;
    // Each halving raises the exponent by one, until the value in hundredths fits the signed
    // 11-bit mantissa -2048..2047. Example: 21.5 scales to 2150, and one halving gives 1075 with
    // exponent 1.
    while ((scaled < -2048.0d || scaled > 2047.0d) && exponent < 15) {
      scaled /= 2.0d;
      exponent++;
    }
    // This guards a value that still does not fit the mantissa at the highest exponent, 15.
    if (scaled < -2048.0d || scaled > 2047.0d) {
      throw new IllegalArgumentException("Value out of DPT9 range: " + value);
    }

    // Rounding happens after scaling, so the step grows with the exponent: 0.01 at exponent 0,
    // 0.02 at exponent 1.
    final int mantissa = (int) Math.round(scaled);
    final int sign = mantissa < 0 ? 1 : 0;
    // The mask keeps the low 11 bits of the two's-complement mantissa. For -1.00 the mantissa -100
    // becomes 1948, and with the sign bit the raw value is 0x879C.
    final int encodedMantissa = mantissa & 0x07FF;
    // Bit 15 holds the sign, bits 14-11 the exponent and bits 10-0 the mantissa. For 21.5 this
    // gives (1 << 11) | 1075 = 0x0C33.
    final int raw = (sign << 15) | ((exponent & 0x0F) << 11) | encodedMantissa;
    // The reserved check runs on the assembled value because only the final bit pattern decides
    // it.
    if (raw == FLOAT16_RESERVED) {
      throw new IllegalArgumentException("Value encodes to reserved 0x7FFF: " + value);
    }
    return new ByteWriter(2).writeU16(raw).toByteArray();
  }

  /**
   * Decodes a KNX 2-octet float value into a two-decimal numeric value.
   *
   * <p>The encoded value is {@code 0.01 * mantissa * 2^exponent}. Reserved
   * invalid data pattern {@code 0x7FFF} is rejected. Decoded values are rounded
   * to two decimal places.</p>
   *
   * @param bytes the application-data bytes
   * @return decoded value
   * @throws CodecException when the length is not exactly two bytes or the
   *     reserved invalid data pattern is present
   */
  public static double decodeDpt9(final byte[] bytes) {
    if (bytes == null || bytes.length != 2) {
      throw new CodecException("DPT9 requires exactly 2 bytes");
    }
    final int raw = new ByteReader(bytes).readU16();
    // Checked before the fields are split, since 0x7FFF would otherwise decode as 0.01 * 2047 *
    // 2^15.
    if (raw == FLOAT16_RESERVED) {
      throw new CodecException("DPT9 reserved invalid-data pattern 0x7FFF");
    }
    final int sign = (raw >>> 15) & 0x01;
    final int exponent = (raw >>> 11) & 0x0F;
    int mantissa = raw & 0x07FF;
    if (sign != 0) {
      // This undoes the two's complement: raw 0x879C has mantissa 1948, and 1948 - 2048 = -100,
      // which is -1.00.
      mantissa = mantissa - 2048;
    }
    // The exponent is at most 15, so the shift stays within int. Example: mantissa 1075 at
    // exponent 1 gives 21.5.
    final double val = 0.01d * mantissa * (1 << exponent);
    return Math.round(val * 100.0d) / 100.0d;
  }

  // ======================================================================
  // Unsigned 32-bit counters: DPT12
  // ======================================================================

  /**
   * Encodes an unsigned four-byte DPT12 count.
   *
   * @param count value in {@code [0, 4294967295]}
   * @return four encoded bytes as a new array
   */
  public static byte[] encodeDpt12(final long count) {
    // Checked on a long because an int cannot hold the upper half of the unsigned 32-bit range.
    if (count < 0L || count > 0xFFFFFFFFL) {
      throw new IllegalArgumentException("DPT12 count must be in [0, 4294967295]: " + count);
    }
    return new ByteWriter(4).writeU32(count).toByteArray();
  }

  /**
   * Decodes an unsigned four-byte DPT12 count.
   *
   * <p>The Java return value is widened to {@code long} to hold the full
   * unsigned 32-bit range.</p>
   *
   * @param bytes the application-data bytes
   * @return count value in {@code [0, 4294967295]}
   * @throws CodecException when the length is not exactly four bytes
   */
  public static long decodeDpt12(final byte[] bytes) {
    if (bytes == null || bytes.length != 4) {
      throw new CodecException("DPT12 requires exactly 4 bytes");
    }
    return new ByteReader(bytes).readU32();
  }

  // ======================================================================
  // Signed 32-bit energy: DPT13_ENERGY
  // ======================================================================

  /**
   * Encodes a signed four-byte DPT13_ENERGY value.
   *
   * <p>The Java input may be negative; the encoded bytes are the signed
   * four-byte two's-complement representation.</p>
   *
   * @param count value in {@code [-2147483648, 2147483647]}
   * @return four encoded bytes as a new array
   */
  public static byte[] encodeDpt13(final long count) {
    if (count < -0x80000000L || count > 0x7FFFFFFFL) {
      throw new IllegalArgumentException("DPT13 must be in the signed 32-bit range: " + count);
    }
    // The mask writes the two's-complement form, so -1 goes out as 0xFFFFFFFF.
    return new ByteWriter(4).writeU32(count & 0xFFFFFFFFL).toByteArray();
  }

  /**
   * Decodes a signed four-byte DPT13_ENERGY value.
   *
   * @param bytes the application-data bytes
   * @return signed value in {@code [-2147483648, 2147483647]}
   * @throws CodecException when the length is not exactly four bytes
   */
  public static long decodeDpt13(final byte[] bytes) {
    if (bytes == null || bytes.length != 4) {
      throw new CodecException("DPT13 requires exactly 4 bytes");
    }
    // The int cast turns bit 31 into the sign, and widening to long keeps it. 0xFFFFFFFF therefore
    // reads back as -1.
    return (int) new ByteReader(bytes).readU32();
  }

  // ======================================================================
  // IEEE-754 binary32: DPT14
  // ======================================================================

  /**
   * Encodes a finite IEEE-754 binary32 DPT14 value.
   *
   * @param value finite float value
   * @return four encoded bytes as a new array
   */
  public static byte[] encodeDpt14(final float value) {
    // NaN and the infinities are refused, so encode and decode accept the same set of values.
    if (!Float.isFinite(value)) {
      throw new IllegalArgumentException("DPT14 value must be finite: " + value);
    }
    final int bits = Float.floatToIntBits(value);
    // The mask keeps the raw bit pattern without sign extension into the long.
    return new ByteWriter(4).writeU32(bits & 0xFFFFFFFFL).toByteArray();
  }

  /**
   * Decodes an IEEE-754 binary32 DPT14 value.
   *
   * <p>Only finite values are accepted on encode and decode. A non-finite wire
   * pattern is rejected.</p>
   *
   * @param bytes the application-data bytes
   * @return decoded finite float value
   * @throws CodecException when the length is not exactly four bytes or the
   *     decoded value is non-finite
   */
  public static float decodeDpt14(final byte[] bytes) {
    if (bytes == null || bytes.length != 4) {
      throw new CodecException("DPT14 requires exactly 4 bytes");
    }
    final int bits = (int) new ByteReader(bytes).readU32();
    final float value = Float.intBitsToFloat(bits);
    if (!Float.isFinite(value)) {
      throw new CodecException("DPT14 decoded a non-finite value");
    }
    return value;
  }

  // ======================================================================
  // 14-octet text: DPT16
  // ======================================================================

  /**
   * Encodes text into the fixed 14-byte DPT16 wire field.
   *
   * <p>Unused wire bytes are zero padded and longer text is truncated.
   * Typed encoding goes through {@link #encodeDpt16Strict(String)},
   * which validates the text first.</p>
   *
   * @param text text to encode; null or empty produces all-zero bytes
   * @return fixed 14-byte field
   */
  public static byte[] encodeDpt16(final String text) {
    final byte[] out = new byte[DPT16_BYTE_LENGTH];
    // Null and empty both give 14 zero bytes.
    if (text == null || text.isEmpty()) {
      return out;
    }
    // In this lenient path, characters outside ISO-8859-1 become the charset's replacement byte
    // '?'. The strict path rejects them before reaching here.
    final byte[] raw = text.getBytes(StandardCharsets.ISO_8859_1);
    // At most 14 bytes are copied. Longer text is cut, and shorter text leaves the tail as zero
    // padding.
    System.arraycopy(raw, 0, out, 0, Math.min(raw.length, out.length));
    return out;
  }

  /**
   * Encodes text into the fixed 14-byte DPT16 wire field with strict
   * validation.
   *
   * @param text text up to 14 ISO-8859-1 characters
   * @return fixed 14-byte field
   * @throws IllegalArgumentException when text is null, too long, contains a
   *     NUL character, or contains an unsupported character
   */
  public static byte[] encodeDpt16Strict(final String text) {
    if (text == null) {
      throw new IllegalArgumentException("DPT16 text must not be null");
    }
    // Character count equals byte count here, because every accepted character encodes to one
    // ISO-8859-1 byte.
    if (text.length() > DPT16_BYTE_LENGTH) {
      throw new IllegalArgumentException("DPT16 text must be at most 14 characters");
    }
    for (int i = 0; i < text.length(); i++) {
      final char c = text.charAt(i);
      // A NUL would end the text on decode and drop everything after it, so it is rejected.
      if (c == 0) {
        throw new IllegalArgumentException("DPT16 text must not contain NUL characters");
      }
      if (c > 0xFF) {
        throw new IllegalArgumentException("DPT16 text must be ISO-8859-1 encodable: " + (int) c);
      }
    }
    return encodeDpt16(text);
  }

  /**
   * Decodes a DPT16 wire field into text with lenient NUL trimming.
   *
   * <p>The decoder trims from the first NUL byte and decodes the visible prefix
   * of at most 14 bytes as ISO-8859-1.</p>
   *
   * @param bytes the application-data bytes
   * @return decoded text without trailing padding
   * @throws CodecException when the byte array is null or empty
   */
  public static String decodeDpt16(final byte[] bytes) {
    if (bytes == null || bytes.length == 0) {
      throw new CodecException("DPT16 requires at least 1 byte");
    }
    // Bytes past 14 are ignored, and a field shorter than 14 bytes is accepted.
    final int maxLen = Math.min(bytes.length, DPT16_BYTE_LENGTH);
    int len = 0;
    while (len < maxLen && bytes[len] != 0) {
      len++;
    }
    return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
  }

  /**
   * Decodes a fixed 14-byte DPT16 wire field with strict padding validation.
   *
   * <p>The first NUL terminates the visible string. All subsequent wire bytes
   * must be NUL padding.</p>
   *
   * @param bytes the application-data bytes
   * @return decoded text without trailing padding
   * @throws CodecException when length is not 14 or bytes appear after padding
   */
  public static String decodeDpt16Strict(final byte[] bytes) {
    if (bytes == null || bytes.length != DPT16_BYTE_LENGTH) {
      throw new CodecException("DPT16 requires exactly 14 bytes");
    }
    int len = 0;
    while (len < DPT16_BYTE_LENGTH && bytes[len] != 0) {
      len++;
    }
    // The check starts one past the terminator. With no NUL, len is 14 and the loop does not run,
    // so 14 visible characters are valid.
    for (int i = len + 1; i < DPT16_BYTE_LENGTH; i++) {
      if (bytes[i] != 0) {
        throw new CodecException("DPT16 nonzero bytes after padding NUL");
      }
    }
    return new String(bytes, 0, len, StandardCharsets.ISO_8859_1);
  }

  // ======================================================================
  // HVAC mode: DPT20_HVAC
  // ======================================================================

  /**
   * Encodes the supported KNX DPT20 HVAC mode values.
   *
   * <p>Supported values are HVAC {@code 0..4}. Other modes are rejected.</p>
   *
   * @param mode HVAC mode in {@code [0, 4]}
   * @return one encoded byte as a new array
   */
  public static byte[] encodeDpt20(final int mode) {
    if (mode < 0 || mode > 4) {
      throw new IllegalArgumentException("DPT20 HVAC mode must be in [0, 4]: " + mode);
    }
    return new byte[] {(byte) mode};
  }

  /**
   * Decodes the supported KNX DPT20 HVAC mode values.
   *
   * @param bytes the application-data bytes
   * @return HVAC mode in {@code [0, 4]}
   * @throws CodecException when the length is not exactly one byte or when the
   *     value is reserved/unsupported
   */
  public static int decodeDpt20(final byte[] bytes) {
    if (bytes == null || bytes.length != 1) {
      throw new CodecException("DPT20 requires exactly 1 byte");
    }
    final int mode = bytes[0] & 0xFF;
    // The byte is read unsigned, so only the upper bound needs checking.
    if (mode > 4) {
      throw new CodecException("DPT20 reserved HVAC mode: " + mode);
    }
    return mode;
  }

  // ======================================================================
  // Dispatch by DptType
  // ======================================================================

  /**
   * Encodes a value according to the DPT descriptor.
   *
   * <p>Dispatch accepts Java values without embedding automation semantics
   * in this codec:</p>
   * <ul>
   *   <li>Boolean/1/0/"true"/"false"/labels for {@link DptType#DPT1_UP_DOWN};
   *       additionally "yes"/"no" for {@link DptType#DPT1}</li>
   *   <li>Numbers or decimal strings for numeric DPTs</li>
   *   <li>ISO-8859-1-encodable strings for {@link DptType#DPT16}</li>
   * </ul>
   * Caller and range violations throw {@link IllegalArgumentException}.
   *
   * @param dpt descriptor selecting the codec
   * @param value value to encode
   * @return encoded bytes as a new array
   */
  public static byte[] encode(final DptType dpt, final Object value) {
    if (dpt == null) {
      throw new IllegalArgumentException("dpt must not be null");
    }
    if (value == null) {
      throw new IllegalArgumentException("value must not be null");
    }
    // This enum switch has no default, so a new DptType constant fails compilation until it is
    // handled here and in decode.
    return switch (dpt) {
      case DPT1, DPT1_UP_DOWN -> encodeDpt1(toBoolean(dpt, value));
      case DPT5 -> encodeDpt5(toDouble(value));
      case DPT5_COUNTER -> encodeDpt5Counter(toLongExact(value));
      case DPT9, DPT9_LUX, DPT9_HUMIDITY, DPT9_AIR_QUALITY -> {
        final double v = toDouble(value);
        // The descriptor's subtype bounds are checked on the double before encodeDpt9 checks the
        // family range.
        requireRange(dpt, v);
        yield encodeDpt9(v);
      }
      case DPT12 -> encodeDpt12(toLongExact(value));
      case DPT13_ENERGY -> encodeDpt13(toLongExact(value));
      case DPT14 -> {
        final double v = toDouble(value);
        requireRange(dpt, v);
        // The narrowing cast can turn a large double into infinity, which encodeDpt14 then
        // rejects.
        yield encodeDpt14((float) v);
      }
      case DPT16 -> {
        if (!(value instanceof String s)) {
          // Only a String is accepted; other types are not converted through toString.
          throw new IllegalArgumentException("DPT16 requires a String value: " + value.getClass());
        }
        yield encodeDpt16Strict(s);
      }
      case DPT20_HVAC -> {
        final long v = toLongExact(value);
        // Checked on the long before the int cast, so 4294967297 is rejected instead of wrapping
        // to 1.
        if (v < Integer.MIN_VALUE || v > Integer.MAX_VALUE) {
          throw new IllegalArgumentException("DPT20 mode out of range: " + v);
        }
        yield encodeDpt20((int) v);
      }
    };
  }

  /**
   * Decodes bytes according to the DPT descriptor.
   *
   * @param dpt descriptor selecting the codec
   * @param bytes wire bytes
   * @return typed decoded value
   */
  public static Object decode(final DptType dpt, final byte[] bytes) {
    if (dpt == null) {
      throw new IllegalArgumentException("dpt must not be null");
    }
    // The expected length comes from the descriptor, so a mismatch is reported before any
    // type-specific decoder runs.
    final int expected = dpt.descriptor().payloadBytes();
    if (bytes == null || bytes.length != expected) {
      throw new CodecException("DPT " + dpt.code() + " requires exactly " + expected + " bytes");
    }
    return switch (dpt) {
      // Typed decode uses the strict boolean reader, not decodeDpt1.
      case DPT1, DPT1_UP_DOWN -> decodeBooleanTyped(bytes);
      case DPT5 -> decodeDpt5(bytes);
      case DPT5_COUNTER -> decodeDpt5Counter(bytes);
      case DPT9, DPT9_LUX, DPT9_HUMIDITY, DPT9_AIR_QUALITY -> decodeDpt9Typed(dpt, bytes);
      case DPT12 -> decodeDpt12(bytes);
      case DPT13_ENERGY -> decodeDpt13(bytes);
      case DPT14 -> decodeDpt14(bytes);
      // The typed path is strict: exactly 14 bytes, with only NUL padding after the text.
      case DPT16 -> decodeDpt16Strict(bytes);
      case DPT20_HVAC -> decodeDpt20(bytes);
    };
  }

  private static boolean decodeBooleanTyped(final byte[] bytes) {
    // Only 0x00 and 0x01 are valid here, unlike decodeDpt1, which reads bit 0 alone.
    if (bytes[0] == 0x00) {
      return false;
    }
    if (bytes[0] == 0x01) {
      return true;
    }
    throw new CodecException("Invalid boolean wire byte: " + (bytes[0] & 0xFF));
  }

  private static double decodeDpt9Typed(final DptType dpt, final byte[] bytes) {
    final double value = decodeDpt9(bytes);
    final DptDescriptor descriptor = dpt.descriptor();
    // Subtype bounds apply after decodeDpt9 rounds to two decimals, and a null bound leaves that
    // side open.
    if (descriptor.minimum() != null && value < descriptor.minimum()) {
      throw new CodecException("DPT " + dpt.code() + " below minimum: " + value);
    }
    if (descriptor.maximum() != null && value > descriptor.maximum()) {
      throw new CodecException("DPT " + dpt.code() + " above maximum: " + value);
    }
    return value;
  }

  private static void requireRange(final DptType dpt, final double value) {
    final DptDescriptor descriptor = dpt.descriptor();
    // These are the same bounds as decodeDpt9Typed, but they throw IllegalArgumentException
    // because the value comes from the caller.
    if (descriptor.minimum() != null && value < descriptor.minimum()) {
      throw new IllegalArgumentException("DPT " + dpt.code() + " below minimum: " + value);
    }
    if (descriptor.maximum() != null && value > descriptor.maximum()) {
      throw new IllegalArgumentException("DPT " + dpt.code() + " above maximum: " + value);
    }
  }

  private static boolean toBoolean(final DptType dpt, final Object value) {
    if (value instanceof Boolean b) {
      return b;
    }
    if (value instanceof Number) {
      // Numbers take the exact-integer path, so 1.0 is true while 0.5 and 2 are rejected.
      final long n = toLongExact(value);
      if (n == 0L) {
        return false;
      }
      if (n == 1L) {
        return true;
      }
      throw new IllegalArgumentException("Boolean value must be exactly 0 or 1: " + value);
    }
    if (!(value instanceof String)) {
      throw new IllegalArgumentException(
          "Boolean value must be Boolean, Number, or String: " + value.getClass());
    }
    // Numeric and true/false literals are tried before the descriptor labels, so a label spelled
    // like one of them never takes effect.
    final String s = ((String) value).trim();
    if ("1".equals(s)) {
      return true;
    }
    if ("0".equals(s)) {
      return false;
    }
    if ("true".equalsIgnoreCase(s)) {
      return true;
    }
    if ("false".equalsIgnoreCase(s)) {
      return false;
    }
    for (Map.Entry<Integer, String> label : dpt.descriptor().valueLabels().entrySet()) {
      if (s.equalsIgnoreCase(label.getValue())) {
        // A label with any non-zero key means true.
        return label.getKey() != 0;
      }
    }
    // yes and no are tried only after the labels and only for DPT1, not DPT1_UP_DOWN.
    if (dpt == DptType.DPT1) {
      if ("yes".equalsIgnoreCase(s)) {
        return true;
      }
      if ("no".equalsIgnoreCase(s)) {
        return false;
      }
    }
    throw new IllegalArgumentException(
        "Cannot convert to boolean for " + dpt.code() + ": " + value);
  }

  private static double toDouble(final Object value) {
    if (value instanceof Number n) {
      final double d = n.doubleValue();
      if (!Double.isFinite(d)) {
        throw new IllegalArgumentException("Non-finite value: " + value);
      }
      return d;
    }
    if (!(value instanceof String)) {
      throw new IllegalArgumentException(
          "Numeric value must be Number or String: " + value.getClass());
    }
    try {
      // BigDecimal rejects "NaN" and "Infinity" strings. A string beyond double range still
      // converts to infinity here, and each numeric encoder rejects that.
      final BigDecimal decimal = new BigDecimal(((String) value).trim());
      return decimal.doubleValue();
    } catch (final NumberFormatException e) {
      throw new IllegalArgumentException("Cannot convert to numeric value: " + value, e);
    }
  }

  private static long toLongExact(final Object value) {
    if (!(value instanceof Number) && !(value instanceof String)) {
      throw new IllegalArgumentException(
          "Integer value must be Number or String: " + value.getClass());
    }
    try {
      // Parsing toString through BigDecimal accepts a Double 3.0 or "3.0" as 3. It rejects 3.5,
      // 1e20 (beyond long range) and NaN with IllegalArgumentException.
      return new BigDecimal(value.toString().trim()).longValueExact();
    } catch (final NumberFormatException | ArithmeticException e) {
      throw new IllegalArgumentException("Cannot convert to an exact integer: " + value, e);
    }
  }
}
