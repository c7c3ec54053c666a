/*
 * Maps the sixteen BACnet audit operations, numbered 0 through 15, to shared instances and
 * converts them to and from BACnet Enumerated encoding. Every constant is built by register, which
 * stores it in BY_NUMBER during class initialization. valueOf reads that map, and decode resolves
 * each decoded number through valueOf. Numbers without a constant are not rejected; they come back
 * as new, unstored instances with generated names, so code that matches on identity must handle
 * the unmatched case.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>BACnet {@code AuditOperation}.
 * Open enumeration.</p>
 */
public final class AuditOperation implements Encodable, EnumeratedValue
{

      /**
       * Declared ahead of the sixteen constants because static fields initialize top to bottom;
       * below them, the first register call would fail on a null map.
       */
      private static final Map<Integer, AuditOperation> BY_NUMBER =
              new ConcurrentHashMap<>();


      public static final AuditOperation READ = register(0,
              "read");
      public static final AuditOperation WRITE = register(1,
              "write");
      public static final AuditOperation CREATE = register(2,
              "create");
      public static final AuditOperation DELETE = register(3,
              "delete");
      public static final AuditOperation LIFE_SAFETY = register(4,
              "life-safety");
      public static final AuditOperation ACKNOWLEDGE_ALARM = register(5,
              "acknowledge-alarm");
      public static final AuditOperation DEVICE_DISABLE_COMM = register(6,
              "device-disable-comm");
      public static final AuditOperation DEVICE_ENABLE_COMM = register(7,
              "device-enable-comm");
      public static final AuditOperation DEVICE_RESET = register(8,
              "device-reset");
      public static final AuditOperation DEVICE_BACKUP = register(9,
              "device-backup");
      public static final AuditOperation DEVICE_RESTORE = register(10,
              "device-restore");
      public static final AuditOperation SUBSCRIPTION = register(11,
              "subscription");
      public static final AuditOperation NOTIFICATION = register(12,
              "notification");
      public static final AuditOperation AUDITING_FAILURE = register(13,
              "auditing-failure");
      public static final AuditOperation NETWORK_CHANGES = register(14,
              "network-changes");
      public static final AuditOperation GENERAL = register(15,
              "general");

      private final int    number;
      private final String bacnetName;


      private AuditOperation(final int number, final String bacnetName)
      {
         this.number     = number;
         this.bacnetName = bacnetName;
      }


      /**
       * Called only from the constant initializers here, so every map write happens during class
       * loading.
       */
      private static AuditOperation register(final int    number,
                                             final String bacnetName)
      {
         AuditOperation value = new AuditOperation(number,
                                                   bacnetName);
         BY_NUMBER.put(number,
                       value);
         return value;
      }


      public static AuditOperation valueOf(final int number)
      {
         AuditOperation value = BY_NUMBER.get(number);
         if (value != null)
         {
            return value;
         }
         // Example: valueOf(15) returns GENERAL, but valueOf(16) lands here and yields an object
         // named unnamed-value-16 that a second call would not return again.
         return new AuditOperation(number,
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


      public static AuditOperation decode(final DecodeBuffer buffer)
      {
         // Reads an Enumerated without a context tag and narrows its value to int before the
         // lookup; for a decoded 8 the result is DEVICE_RESET itself.
         return valueOf((int)Enumerated.decode(buffer).value());
      }


      public static AuditOperation decode(final DecodeBuffer buffer,
                                          final int          contextTagNumber)
      {
         return valueOf((int)Enumerated.decode(buffer,
                                               contextTagNumber).value());
      }


      @Override
      public String toString()
      {
         // Gives the BACnet name, such as device-enable-comm for 7.
         return this.bacnetName;
      }
   }
