package io.raldenia.edge.bacnet.apdu;

import io.raldenia.edge.bacnet.exception.BacnetParseException;

/**
 * Conversions between the APDU size-octet nibble codes and real values for
 * max APDU length accepted and max segments accepted, as used by
 * {@link ConfirmedRequestApdu}.
 */
public final class ApduSizes {

  /** Max APDU lengths (octets) indexed by the nibble value. */
  private static final int[] MAX_APDU_LENGTHS = {50, 128, 206, 480, 1024, 1476};

  /** Max segments indexed by the nibble value. */
  private static final int[] MAX_SEGMENTS = {0, 2, 4, 8, 16, 32, 64};

  /**
   * A segment count of zero and the Unspecified nibble share this value, so
   * encodeMaxSegmentsNibble compares the count against it directly.
   */
  private static final int MAX_SEGMENTS_UNSPECIFIED_NIBBLE = 0;

  /**
   * Index 7 lies past the end of MAX_SEGMENTS (indices 0..6), so it is handled apart from the
   * table.
   */
  private static final int MAX_SEGMENTS_MORE_THAN_64_NIBBLE = 7;

  /** Conventional "more than 64" value when decoding the 0b111 nibble. */
  private static final int MAX_SEGMENTS_MORE_THAN_64_VALUE = 65;

  private ApduSizes() {
    // static utility, not instantiable
  }

  /** Decodes a max-APDU-length-accepted nibble to an octet count. */
  public static int decodeMaxApduLength(final int nibble) {
    // The table covers nibbles 0..5 only; e.g. 5 gives 1476 and 6..15 are rejected.
    if (nibble < 0 || nibble >= MAX_APDU_LENGTHS.length) {
      throw new BacnetParseException("Invalid max-APDU-length-accepted nibble: " + nibble);
    }
    return MAX_APDU_LENGTHS[nibble];
  }

  /**
   * Encodes an octet count to a max-APDU-length-accepted nibble, choosing the
   * smallest standard size that is at least {@code octets}; larger counts map
   * to the largest standard size.
   */
  public static int encodeMaxApduLengthNibble(final int octets) {
    // The table is ascending, so the first match is the smallest fitting size: 200 gives nibble 2
    // (206), and 0 gives nibble 0 (50).
    for (int n = 0; n < MAX_APDU_LENGTHS.length; n++) {
      if (MAX_APDU_LENGTHS[n] >= octets) {
        return n;
      }
    }
    // Counts above 1476 clamp to nibble 5, so decoding yields less than was asked for.
    return MAX_APDU_LENGTHS.length - 1;
  }

  /**
   * Decodes a max-segments-accepted nibble to a segment count.
   * {@code 0b000} is {@code Unspecified} (returns {@code MAX_SEGMENTS[0]});
   * {@code 0b111} means "more than 64" (returns
   * {@link #MAX_SEGMENTS_MORE_THAN_64_VALUE}) since no exact count is known.
   */
  public static int decodeMaxSegments(final int nibble) {
    // Must come before the bounds check, since 7 equals MAX_SEGMENTS.length and would otherwise be
    // rejected.
    if (nibble == MAX_SEGMENTS_MORE_THAN_64_NIBBLE) {
      return MAX_SEGMENTS_MORE_THAN_64_VALUE;
    }
    if (nibble < 0 || nibble >= MAX_SEGMENTS.length) {
      throw new BacnetParseException("Invalid max-segments-accepted nibble: " + nibble);
    }
    return MAX_SEGMENTS[nibble];
  }

  /**
   * Encodes a segment count to a max-segments-accepted nibble, choosing
   * the smallest standard value that is at least {@code segments}. Zero maps to
   * {@code 0b000} ({@code Unspecified}); counts above 64 map to {@code 0b111}.
   */
  public static int encodeMaxSegmentsNibble(final int segments) {
    if (segments == MAX_SEGMENTS_UNSPECIFIED_NIBBLE) {
      return MAX_SEGMENTS_UNSPECIFIED_NIBBLE;
    }
    // Starts at 1 so a count of 1 gets nibble 1 (2 segments); 3 gives nibble 2 (4), and 65 falls
    // through to 7.
    for (int n = 1; n < MAX_SEGMENTS.length; n++) {
      if (MAX_SEGMENTS[n] >= segments) {
        return n;
      }
    }
    return MAX_SEGMENTS_MORE_THAN_64_NIBBLE;
  }
}
