/*
 * Represents BACnet access zone occupancy states as shared instances numbered 0 to 6 and converts
 * them to and from encoded Enumerated values. Each constant is created by register, which records
 * it in BY_NUMBER as the class loads. valueOf consults that map, and both decode methods pass the
 * decoded number through valueOf. Comparing a decoded value to a constant such as NORMAL with ==
 * therefore works, while any other number produces a freshly built instance that is not stored.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>BACnet {@code AccessZoneOccupancyState}.
 * Open enumeration.</p>
 */
public final class AccessZoneOccupancyState implements Encodable,
                                                       EnumeratedValue
{

      /**
       * Initialized before the constant fields because it comes first in the source; the register
       * calls below depend on it being non-null.
       */
      private static final Map<Integer, AccessZoneOccupancyState> BY_NUMBER =
              new ConcurrentHashMap<>();


      public static final AccessZoneOccupancyState NORMAL = register(0,
              "normal");
      public static final AccessZoneOccupancyState BELOW_LOWER_LIMIT = register(
              1,
              "below-lower-limit");
      public static final AccessZoneOccupancyState AT_LOWER_LIMIT = register(2,
              "at-lower-limit");
      public static final AccessZoneOccupancyState AT_UPPER_LIMIT = register(3,
              "at-upper-limit");
      public static final AccessZoneOccupancyState ABOVE_UPPER_LIMIT = register(
              4,
              "above-upper-limit");
      public static final AccessZoneOccupancyState DISABLED = register(5,
              "disabled");
      public static final AccessZoneOccupancyState NOT_SUPPORTED = register(6,
              "not-supported");

      private final int    number;
      private final String bacnetName;


      private AccessZoneOccupancyState(final int number, final String bacnetName)
      {
         this.number     = number;
         this.bacnetName = bacnetName;
      }


      /**
       * Only the static initializers of this class call it, so BY_NUMBER is written during class
       * loading and is read-only afterwards.
       */
      private static AccessZoneOccupancyState register(final int    number,
                                                       final String bacnetName)
      {
         AccessZoneOccupancyState value = new AccessZoneOccupancyState(number,
                                                                       bacnetName);
         BY_NUMBER.put(number,
                       value);
         return value;
      }


      public static AccessZoneOccupancyState valueOf(final int number)
      {
         AccessZoneOccupancyState value = BY_NUMBER.get(number);
         if (value != null)
         {
            return value;
         }
         // Example: valueOf(9) returns a new object whose toString is unnamed-value-9; a later
         // valueOf(9) returns another, distinct object.
         return new AccessZoneOccupancyState(number,
                                             "unnamed-value-" + number);
      }


      @Override
      public int number()
      {
         return this.number;
      }


      @Override
      public String bacnetName()
      {
         return this.bacnetName;
      }


      @Override
      public void encode(final EncodeBuffer buffer)
      {
         new Enumerated(this.number).encode(buffer);
      }


      public void encode(final EncodeBuffer buffer,
                         final int          contextTagNumber)
      {
         new Enumerated(this.number).encode(buffer,
                                            contextTagNumber);
      }


      public static AccessZoneOccupancyState decode(final DecodeBuffer buffer)
      {
         // If value() yields a long, the int cast keeps only its low 32 bits, so 4294967295 would
         // look up -1 and fall through to the unnamed branch.
         return valueOf((int)Enumerated.decode(buffer).value());
      }


      public static AccessZoneOccupancyState decode(final DecodeBuffer buffer,
                                                    final int          contextTagNumber)
      {
         return valueOf((int)Enumerated.decode(buffer,
                                               contextTagNumber).value());
      }


      @Override
      public String toString()
      {
         return this.bacnetName;
      }
   }
