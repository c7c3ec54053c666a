package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.CalendarEntry;
import io.raldenia.edge.bacnet.type.enumerated.EventState;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * BACnet Calendar object ({@code CALENDAR}).
 */
public final class CalendarObject extends BacnetObject {

    /**
     * STATUS_FLAGS has four bits, and this object always reports all of them false.
     */
    private static final int STATUS_FLAGS_LENGTH = 4;

    private final Clock clock;
    /**
     * Property reads get a copy of this list, so a caller never holds the live list.
     */
    private final List<CalendarEntry> dateList = new ArrayList<>();

    /**
     * Creates a new Calendar object.
     *
     * @param instanceNumber the object instance number
     * @param objectName     the object name
     */
    public CalendarObject(final int instanceNumber, final String objectName) {
        this(instanceNumber, objectName, Clock.systemUTC());
    }

    /**
     * Creates a new Calendar object with the given clock.
     *
     * @param instanceNumber the object instance number
     * @param objectName     the object name
     * @param clock          the clock used to evaluate Present_Value
     */
    public CalendarObject(final int instanceNumber, final String objectName, final Clock clock) {
        super(new ObjectIdentifier(ObjectType.CALENDAR.number(), instanceNumber), objectName);
        this.clock = clock;
        // Present_Value is recomputed from the clock on every read, so it changes at midnight
        // without a write.
        registerProperty(PropertyIdentifier.PRESENT_VALUE, this::presentValueSupplier);
        registerListProperty(PropertyIdentifier.DATE_LIST, () -> new ArrayList<>(dateList));
        registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);
        registerProperty(PropertyIdentifier.EVENT_STATE, () -> EventState.NORMAL);
        registerProperty(PropertyIdentifier.OUT_OF_SERVICE, () -> new BacnetBoolean(false));
        // DATE_LIST is the one writable property; a write replaces the whole list of CalendarEntry
        // values at once.
        registerWritableProperty(PropertyIdentifier.DATE_LIST, this::writeDateList);
    }

    /**
     * Adds one calendar entry.
     *
     * @param entry the calendar entry
     */
    public void addEntry(final CalendarEntry entry) {
        dateList.add(entry);
    }

    /**
     * Evaluates whether the clock's current date matches any configured entry.
     *
     * @return Present_Value
     */
    public boolean presentValue() {
        // Today's date in the clock's zone; with the default clock this is the UTC date.
        LocalDate today = LocalDate.now(clock);
        for (CalendarEntry entry : dateList) {
            if (entry.matches(today)) {
                return true;
            }
        }
        return false;
    }

    private Encodable presentValueSupplier() {
        return new BacnetBoolean(presentValue());
    }

    /** Decodes every {@link CalendarEntry} in {@code valueBytes} and replaces {@link #dateList} with them. */
    private void writeDateList(final byte[] valueBytes) {
        // Decode into a temporary list first, so a decode failure part-way leaves the existing
        // date list untouched. An empty value clears the calendar.
        List<CalendarEntry> entries = new ArrayList<>();
        DecodeBuffer buffer = DecodeBuffer.wrap(valueBytes);
        while (buffer.hasRemaining()) {
            entries.add(CalendarEntry.decode(buffer));
        }
        dateList.clear();
        dateList.addAll(entries);
    }

    private BitString statusFlags() {
        return new BitString(new boolean[STATUS_FLAGS_LENGTH]);
    }
}
