/*
 * Defines the twenty-five BACnet authentication factor types, numbered 0 through 24, as shared
 * instances and converts them to and from BACnet Enumerated encoding. During class initialization,
 * each constant passes through register, which fills BY_NUMBER in declaration order. valueOf reads
 * that map, and both decode overloads turn the decoded number into an instance through valueOf.
 * Only the number travels on the wire, so a decoded value takes its name from this table. For a
 * number the table lacks, it gets a generated unnamed-value- label on a fresh, uncached instance.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>BACnet {@code AuthenticationFactorType}.
 * Open enumeration.</p>
 */
public final class AuthenticationFactorType implements Encodable, EnumeratedValue
{

      /**
       * Must precede the constants, because Java runs static initializers in source order;
       * otherwise the first register call, for UNDEFINED, would find the map still null.
       */
      private static final Map<Integer, AuthenticationFactorType> BY_NUMBER =
              new ConcurrentHashMap<>();


      public static final AuthenticationFactorType UNDEFINED = register(0,
              "undefined");
      public static final AuthenticationFactorType ERROR = register(1,
              "error");
      public static final AuthenticationFactorType CUSTOM = register(2,
              "custom");
      public static final AuthenticationFactorType SIMPLE_NUMBER16 = register(3,
              "simple-number16");
      public static final AuthenticationFactorType SIMPLE_NUMBER32 = register(4,
              "simple-number32");
      public static final AuthenticationFactorType SIMPLE_NUMBER56 = register(5,
              "simple-number56");
      public static final AuthenticationFactorType SIMPLE_ALPHA_NUMERIC = register(
              6,
              "simple-alpha-numeric");
      public static final AuthenticationFactorType ABA_TRACK2 = register(7,
              "aba-track2");
      public static final AuthenticationFactorType WIEGAND26 = register(8,
              "wiegand26");
      public static final AuthenticationFactorType WIEGAND37 = register(9,
              "wiegand37");
      public static final AuthenticationFactorType WIEGAND37_FACILITY = register(
              10,
              "wiegand37-facility");
      public static final AuthenticationFactorType FACILITY16_CARD32 = register(
              11,
              "facility16-card32");
      public static final AuthenticationFactorType FACILITY32_CARD32 = register(
              12,
              "facility32-card32");
      public static final AuthenticationFactorType FASC_N = register(13,
              "fasc-n");
      public static final AuthenticationFactorType FASC_N_BCD = register(14,
              "fasc-n-bcd");
      public static final AuthenticationFactorType FASC_N_LARGE = register(15,
              "fasc-n-large");
      public static final AuthenticationFactorType FASC_N_LARGE_BCD = register(
              16,
              "fasc-n-large-bcd");
      public static final AuthenticationFactorType GSA75 = register(17,
              "gsa75");
      public static final AuthenticationFactorType CHUID = register(18,
              "chuid");
      public static final AuthenticationFactorType CHUID_FULL = register(19,
              "chuid-full");
      public static final AuthenticationFactorType GUID = register(20,
              "guid");
      public static final AuthenticationFactorType CBEFF_A = register(21,
              "cbeff-a");
      public static final AuthenticationFactorType CBEFF_B = register(22,
              "cbeff-b");
      public static final AuthenticationFactorType CBEFF_C = register(23,
              "cbeff-c");
      public static final AuthenticationFactorType USER_PASSWORD = register(24,
              "user-password");

      /**
       * The BACnet number; it is the only field that encode writes.
       */
      private final int    number;
      /**
       * Either the registered name or, for an unknown number, unnamed-value- followed by the
       * number; both bacnetName and toString return it.
       */
      private final String bacnetName;


      private AuthenticationFactorType(final int number, final String bacnetName)
      {
         this.number     = number;
         this.bacnetName = bacnetName;
      }


      /**
       * Creates the instance, stores it under its number and returns it for the constant. The
       * numbers used here are unique from 0 to 24; a repeat would leave the map holding only the
       * later constant.
       */
      private static AuthenticationFactorType register(final int    number,
                                                       final String bacnetName)
      {
         AuthenticationFactorType value = new AuthenticationFactorType(number,
                                                                       bacnetName);
         BY_NUMBER.put(number,
                       value);
         return value;
      }


      public static AuthenticationFactorType valueOf(final int number)
      {
         AuthenticationFactorType value = BY_NUMBER.get(number);
         if (value != null)
         {
            return value;
         }
         // Example: valueOf(24) returns USER_PASSWORD, whereas valueOf(25) returns a new object
         // named unnamed-value-25; since equals comes from Object, two calls with 25 give unequal
         // results.
         return new AuthenticationFactorType(number,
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
         // Delegates to Enumerated; for WIEGAND26 the number written is 8.
         new Enumerated(this.number).encode(buffer);
      }


      public void encode(final EncodeBuffer buffer,
                         final int          contextTagNumber)
      {
         new Enumerated(this.number).encode(buffer,
                                            contextTagNumber);
      }


      public static AuthenticationFactorType decode(final DecodeBuffer buffer)
      {
         return valueOf((int)Enumerated.decode(buffer).value());
      }


      public static AuthenticationFactorType decode(final DecodeBuffer buffer,
                                                    final int          contextTagNumber)
      {
         // Same lookup as the untagged decode; only the tag that Enumerated.decode expects
         // differs, so a decoded 13 still yields the FASC_N constant.
         return valueOf((int)Enumerated.decode(buffer,
                                               contextTagNumber).value());
      }


      @Override
      public String toString()
      {
         return this.bacnetName;
      }
   }
