/*
 * Gives BACnet access user types a fixed set of shared instances, numbered 0 to 2, and converts
 * between those instances, their numbers and the encoded Enumerated form. The static register
 * calls fill BY_NUMBER once, while the class loads; after that the map is only read, by valueOf,
 * which both decode paths call. Unregistered numbers yield a throwaway instance whose name is
 * built from the number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>BACnet {@code AccessUserType}.
 * Open enumeration.</p>
 */
public final class AccessUserType implements Encodable, EnumeratedValue
{

      private static final Map<Integer, AccessUserType> BY_NUMBER =
              new ConcurrentHashMap<>();


      public static final AccessUserType ASSET  = register(0,
                                                           "asset");
      public static final AccessUserType GROUP  = register(1,
                                                           "group");
      public static final AccessUserType PERSON = register(2,
                                                           "person");

      private final int    number;
      private final String bacnetName;


      private AccessUserType(final int number, final String bacnetName)
      {
         this.number     = number;
         this.bacnetName = bacnetName;
      }


      private static AccessUserType register(final int    number,
                                             final String bacnetName)
      {
         AccessUserType value = new AccessUserType(number,
                                                   bacnetName);
         // A second register call with the same number would replace the earlier map entry, so
         // valueOf would return the later constant while the earlier one still exists.
         BY_NUMBER.put(number,
                       value);
         return value;
      }


      public static AccessUserType valueOf(final int number)
      {
         AccessUserType value = BY_NUMBER.get(number);
         if (value != null)
         {
            return value;
         }
         // Example: valueOf(-1) gives the bacnetName unnamed-value--1; the instance is not added
         // to BY_NUMBER, so decoded input never makes the map grow.
         return new AccessUserType(number,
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
         // Writes the same number as encode(buffer), but under the caller's context tag;
         // decode(buffer, contextTagNumber) reads that form back.
         new Enumerated(this.number).encode(buffer,
                                            contextTagNumber);
      }


      public static AccessUserType decode(final DecodeBuffer buffer)
      {
         return valueOf((int)Enumerated.decode(buffer).value());
      }


      public static AccessUserType decode(final DecodeBuffer buffer,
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
