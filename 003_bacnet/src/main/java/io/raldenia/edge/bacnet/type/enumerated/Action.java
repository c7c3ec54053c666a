/*
 * Models BACnet Action, registering direct as 0 and reverse as 1, and converts instances to and
 * from BACnet Enumerated encoding. Both constants are put into BY_NUMBER while the class
 * initializes. valueOf reads that map and is the one path by which decode turns a wire number into
 * an instance. Other numbers become new, unregistered instances, so callers can test == DIRECT or
 * == REVERSE and treat anything else as unknown.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>BACnet {@code Action}. Open enumeration.</p>
 */
public final class Action implements Encodable, EnumeratedValue
{

      /**
       * Keyed by the BACnet number. Because it appears first, it is assigned before DIRECT and
       * REVERSE; otherwise register would hit a null map.
       */
      private static final Map<Integer, Action> BY_NUMBER =
              new ConcurrentHashMap<>();


      public static final Action DIRECT  = register(0,
                                                    "direct");
      public static final Action REVERSE = register(1,
                                                    "reverse");

      private final int    number;
      private final String bacnetName;


      private Action(final int number, final String bacnetName)
      {
         this.number     = number;
         this.bacnetName = bacnetName;
      }


      private static Action register(final int    number,
                                     final String bacnetName)
      {
         Action value = new Action(number,
                                   bacnetName);
         BY_NUMBER.put(number,
                       value);
         return value;
      }


      public static Action valueOf(final int number)
      {
         Action value = BY_NUMBER.get(number);
         if (value != null)
         {
            return value;
         }
         // Example: valueOf(5) yields a new Action named unnamed-value-5, equal only to itself,
         // since equals is inherited from Object.
         return new Action(number,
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


      public static Action decode(final DecodeBuffer buffer)
      {
         return valueOf((int)Enumerated.decode(buffer).value());
      }


      public static Action decode(final DecodeBuffer buffer,
                                  final int          contextTagNumber)
      {
         // Passes the expected context tag to Enumerated.decode, then resolves the number exactly
         // as decode(buffer) does.
         return valueOf((int)Enumerated.decode(buffer,
                                               contextTagNumber).value());
      }


      @Override
      public String toString()
      {
         return this.bacnetName;
      }
   }
