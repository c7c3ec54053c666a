/*
 * Represents the BACnet authentication decisions allow-match, deny-mismatch and deny-non-relay as
 * shared instances numbered 0 to 2, and converts them to and from BACnet Enumerated encoding.
 * Class initialization registers each constant in BY_NUMBER, and valueOf resolves numbers through
 * that map. Both decode methods delegate to valueOf. An unknown number produces an unregistered
 * instance rather than an error.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>BACnet {@code AuthenticationDecision}.
 * Open enumeration.</p>
 */
public final class AuthenticationDecision implements Encodable, EnumeratedValue
{

      /**
       * A ConcurrentHashMap, so concurrent valueOf calls can read it; after class initialization,
       * nothing shown writes to it.
       */
      private static final Map<Integer, AuthenticationDecision> BY_NUMBER =
              new ConcurrentHashMap<>();


      public static final AuthenticationDecision ALLOW_MATCH = register(0,
              "allow-match");
      public static final AuthenticationDecision DENY_MISMATCH = register(1,
              "deny-mismatch");
      public static final AuthenticationDecision DENY_NON_RELAY = register(2,
              "deny-non-relay");

      private final int    number;
      private final String bacnetName;


      private AuthenticationDecision(final int number, final String bacnetName)
      {
         this.number     = number;
         this.bacnetName = bacnetName;
      }


      private static AuthenticationDecision register(final int    number,
                                                     final String bacnetName)
      {
         AuthenticationDecision value = new AuthenticationDecision(number,
                                                                   bacnetName);
         BY_NUMBER.put(number,
                       value);
         return value;
      }


      public static AuthenticationDecision valueOf(final int number)
      {
         AuthenticationDecision value = BY_NUMBER.get(number);
         if (value != null)
         {
            return value;
         }
         // Example: valueOf(1) returns DENY_MISMATCH, while valueOf(42) builds a new instance
         // named unnamed-value-42, which is not == to any constant and is never cached.
         return new AuthenticationDecision(number,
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
         // Writes the number as an Enumerated under the given context tag; read it back with
         // decode(buffer, contextTagNumber) using the same tag number.
         new Enumerated(this.number).encode(buffer,
                                            contextTagNumber);
      }


      public static AuthenticationDecision decode(final DecodeBuffer buffer)
      {
         return valueOf((int)Enumerated.decode(buffer).value());
      }


      public static AuthenticationDecision decode(final DecodeBuffer buffer,
                                                  final int          contextTagNumber)
      {
         // Decoding and lookup are separate steps, so any number the Enumerated decoder accepts
         // reaches valueOf.
         return valueOf((int)Enumerated.decode(buffer,
                                               contextTagNumber).value());
      }


      @Override
      public String toString()
      {
         return this.bacnetName;
      }
   }
