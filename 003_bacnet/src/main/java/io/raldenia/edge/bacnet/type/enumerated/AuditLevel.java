/*
 * Provides the BACnet audit levels none, audit-all, audit-config and default as shared instances
 * numbered 0 to 3, with encoding to and decoding from BACnet Enumerated form. Registration into
 * BY_NUMBER happens once, as the class loads. valueOf looks numbers up there, and both decode
 * overloads rely on it. A number with no constant still decodes, to an unstored instance whose
 * name embeds the number.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>BACnet {@code AuditLevel}.
 * Open enumeration.</p>
 */
public final class AuditLevel implements Encodable, EnumeratedValue
{

      private static final Map<Integer, AuditLevel> BY_NUMBER =
              new ConcurrentHashMap<>();


      public static final AuditLevel NONE = register(0,
              "none");
      public static final AuditLevel AUDIT_ALL = register(1,
              "audit-all");
      public static final AuditLevel AUDIT_CONFIG = register(2,
              "audit-config");
      public static final AuditLevel DEFAULT = register(3,
              "default");

      private final int    number;
      private final String bacnetName;


      private AuditLevel(final int number, final String bacnetName)
      {
         this.number     = number;
         this.bacnetName = bacnetName;
      }


      /**
       * Builds the instance, records it under its number and returns it so the caller can assign
       * it to a constant; a repeated number would overwrite the earlier entry.
       */
      private static AuditLevel register(final int    number,
                                         final String bacnetName)
      {
         AuditLevel value = new AuditLevel(number,
                                           bacnetName);
         BY_NUMBER.put(number,
                       value);
         return value;
      }


      public static AuditLevel valueOf(final int number)
      {
         AuditLevel value = BY_NUMBER.get(number);
         if (value != null)
         {
            return value;
         }
         // Example: valueOf(3) returns DEFAULT from the map, while valueOf(4) reaches this line
         // and returns unnamed-value-4, a new object on every call.
         return new AuditLevel(number,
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
         // Only the number goes on the wire; bacnetName is not encoded, so decoding takes names
         // from this table.
         new Enumerated(this.number).encode(buffer);
      }


      public void encode(final EncodeBuffer buffer,
                         final int          contextTagNumber)
      {
         new Enumerated(this.number).encode(buffer,
                                            contextTagNumber);
      }


      public static AuditLevel decode(final DecodeBuffer buffer)
      {
         return valueOf((int)Enumerated.decode(buffer).value());
      }


      public static AuditLevel decode(final DecodeBuffer buffer,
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
