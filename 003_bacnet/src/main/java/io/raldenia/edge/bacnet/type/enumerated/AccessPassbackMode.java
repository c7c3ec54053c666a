/*
 * Maps BACnet access passback mode numbers to shared constant instances and back, and moves them
 * to and from the wire as BACnet Enumerated values. As the class initializes, register runs for
 * each constant and fills BY_NUMBER. valueOf then reads that map, and both decode methods go
 * through valueOf, so a decoded 0, 1 or 2 yields the same instance as the matching constant.
 * Numbers outside the table still decode, into a fresh instance that is never stored.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>BACnet {@code AccessPassbackMode}.
 * Open enumeration.</p>
 */
public final class AccessPassbackMode implements Encodable, EnumeratedValue
{

      /**
       * Must stay declared above the constants, because static fields initialize in source order;
       * otherwise register would put into a null map and class loading would fail.
       */
      private static final Map<Integer, AccessPassbackMode> BY_NUMBER =
              new ConcurrentHashMap<>();


      public static final AccessPassbackMode PASSBACK_OFF = register(0,
              "passback-off");
      public static final AccessPassbackMode HARD_PASSBACK = register(1,
              "hard-passback");
      public static final AccessPassbackMode SOFT_PASSBACK = register(2,
              "soft-passback");

      private final int    number;
      private final String bacnetName;


      private AccessPassbackMode(final int number, final String bacnetName)
      {
         this.number     = number;
         this.bacnetName = bacnetName;
      }


      private static AccessPassbackMode register(final int    number,
                                                 final String bacnetName)
      {
         AccessPassbackMode value = new AccessPassbackMode(number,
                                                           bacnetName);
         BY_NUMBER.put(number,
                       value);
         return value;
      }


      public static AccessPassbackMode valueOf(final int number)
      {
         AccessPassbackMode value = BY_NUMBER.get(number);
         if (value != null)
         {
            return value;
         }
         // Example: valueOf(7) builds a new object named unnamed-value-7 on each call, so two such
         // results are not == and, with equals inherited from Object, not equal either.
         return new AccessPassbackMode(number,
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


      public static AccessPassbackMode decode(final DecodeBuffer buffer)
      {
         // The decoded value is narrowed to int before the lookup; for a decoded 2 this returns
         // SOFT_PASSBACK itself.
         return valueOf((int)Enumerated.decode(buffer).value());
      }


      public static AccessPassbackMode decode(final DecodeBuffer buffer,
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
