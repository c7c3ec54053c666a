/*
 * Holds the BACnet acknowledgment filter choices all, acked and not-acked as shared instances and
 * converts them to and from BACnet Enumerated encoding. The register calls run once during class
 * initialization and populate BY_NUMBER, which valueOf reads. Each decode method reads an
 * Enumerated from the buffer and resolves its number through valueOf. For an unknown number,
 * valueOf returns a new instance named after it instead of failing.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>BACnet {@code AcknowledgmentFilter}.
 * Open enumeration.</p>
 */
public final class AcknowledgmentFilter implements Encodable, EnumeratedValue
{

      /**
       * A concurrent map, so lookups from several threads need no extra locking; in the shown code
       * only register fills it.
       */
      private static final Map<Integer, AcknowledgmentFilter> BY_NUMBER =
              new ConcurrentHashMap<>();


      public static final AcknowledgmentFilter ALL = register(0,
              "all");
      public static final AcknowledgmentFilter ACKED = register(1,
              "acked");
      public static final AcknowledgmentFilter NOT_ACKED = register(2,
              "not-acked");

      private final int    number;
      private final String bacnetName;


      private AcknowledgmentFilter(final int number, final String bacnetName)
      {
         this.number     = number;
         this.bacnetName = bacnetName;
      }


      private static AcknowledgmentFilter register(final int    number,
                                                   final String bacnetName)
      {
         AcknowledgmentFilter value = new AcknowledgmentFilter(number,
                                                               bacnetName);
         BY_NUMBER.put(number,
                       value);
         return value;
      }


      public static AcknowledgmentFilter valueOf(final int number)
      {
         AcknowledgmentFilter value = BY_NUMBER.get(number);
         if (value != null)
         {
            return value;
         }
         // Example: valueOf(2) returns NOT_ACKED, while valueOf(3) falls through here and returns
         // an uncached object named unnamed-value-3.
         return new AcknowledgmentFilter(number,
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
         // Writes the number through a fresh Enumerated without a context tag; decode(buffer) is
         // the matching reader.
         new Enumerated(this.number).encode(buffer);
      }


      public void encode(final EncodeBuffer buffer,
                         final int          contextTagNumber)
      {
         new Enumerated(this.number).encode(buffer,
                                            contextTagNumber);
      }


      public static AcknowledgmentFilter decode(final DecodeBuffer buffer)
      {
         return valueOf((int)Enumerated.decode(buffer).value());
      }


      public static AcknowledgmentFilter decode(final DecodeBuffer buffer,
                                                final int          contextTagNumber)
      {
         return valueOf((int)Enumerated.decode(buffer,
                                               contextTagNumber).value());
      }


      @Override
      public String toString()
      {
         // Prints the BACnet name, for example not-acked, or unnamed-value-N for a number with no
         // constant.
         return this.bacnetName;
      }
   }
