/*
 * Provides Change-Of-Value reporting for one BACnet object: a static table picks the reporting
 * criteria by the owner's object type, and the constructor rejects any type not in it.
 * Subscriptions are CovContext entries in covContexts, and every access to that list synchronizes
 * on the list itself. Adding a subscription queues an initial notification on the scheduler. Each
 * property write goes through afterWriteProperty, which updates the increment or period state and
 * then decides, per subscription, which notification to send. An optional fixed-rate task re-sends
 * object notifications every COV period until terminate cancels it.
 */
package io.raldenia.edge.bacnet.obj.mixin;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.obj.BacnetObject;
import io.raldenia.edge.bacnet.service.CovNotification;
import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.constructed.Address;
import io.raldenia.edge.bacnet.type.constructed.PropertyValue;
import io.raldenia.edge.bacnet.type.enumerated.ErrorClass;
import io.raldenia.edge.bacnet.type.enumerated.ErrorCode;
import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Change-Of-Value reporting helper for supported objects. */
public final class CovReportingMixin extends AbstractMixin {
	/** Reporting criteria shared by one or more object types. */
	public static final class CovReportingCriteria {
		/**
		 * Writes to any of these trigger the full object notification in processPropertyChange.
		 */
		private final List<PropertyIdentifier> monitoredProperties;
		/**
		 * Properties read and sent in a whole-object notification; any that the owner cannot read
		 * are left out.
		 */
		private final List<PropertyIdentifier> propertiesReported;
		/**
		 * The one property whose changes are filtered by the COV increment; null disables the
		 * filtering for that type.
		 */
		private final PropertyIdentifier incrementProperty;
		/**
		 * Used as the exposed property of a subscription that names no monitored property.
		 */
		private final PropertyIdentifier exposedMonitoredProperty;

		public CovReportingCriteria(final List<PropertyIdentifier> monitoredProperties,
				final List<PropertyIdentifier> propertiesReported, final PropertyIdentifier incrementProperty,
				final PropertyIdentifier exposedMonitoredProperty) {
			// List.copyOf makes immutable copies and throws NullPointerException on a null list or
			// a null element.
			this.monitoredProperties = List.copyOf(monitoredProperties);
			this.propertiesReported = List.copyOf(propertiesReported);
			this.incrementProperty = incrementProperty;
			this.exposedMonitoredProperty = exposedMonitoredProperty;
		}

		public List<PropertyIdentifier> monitoredProperties() {
			return this.monitoredProperties;
		}

		public List<PropertyIdentifier> propertiesReported() {
			return this.propertiesReported;
		}

		public PropertyIdentifier incrementProperty() {
			return this.incrementProperty;
		}

		public PropertyIdentifier exposedMonitoredProperty() {
			return this.exposedMonitoredProperty;
		}
	}

	@FunctionalInterface
	public interface CovNotificationSender {
		/**
		 * The confirmed flag comes from the subscription's issueConfirmedNotifications setting.
		 */
		void send(Address address, CovNotification notification, boolean confirmed);
	}

	/**
	 * Filled only by the static block below; the constructor looks entries up, and several object
	 * types share one criteria instance.
	 */
	private static final Map<ObjectType, CovReportingCriteria> CRITERIA = new HashMap<>();

	static {
		var door = new CovReportingCriteria(
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS,
						PropertyIdentifier.DOOR_ALARM_STATE),
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS,
						PropertyIdentifier.DOOR_ALARM_STATE),
				null, PropertyIdentifier.PRESENT_VALUE);
		// Triggered by ACCESS_EVENT_TIME rather than by the reported ACCESS_EVENT, so a repeat of
		// the same event still reports.
		var accessPoint = new CovReportingCriteria(
				List.of(PropertyIdentifier.ACCESS_EVENT_TIME, PropertyIdentifier.STATUS_FLAGS),
				List.of(PropertyIdentifier.ACCESS_EVENT, PropertyIdentifier.STATUS_FLAGS,
						PropertyIdentifier.ACCESS_EVENT_TAG, PropertyIdentifier.ACCESS_EVENT_TIME,
						PropertyIdentifier.ACCESS_EVENT_CREDENTIAL, PropertyIdentifier.ACCESS_EVENT_AUTHENTICATION_FACTOR),
				null, PropertyIdentifier.ACCESS_EVENT);
		// PRESENT_VALUE is the increment property here, so present-value writes pass through
		// incrementChange before they count as a change.
		var analog = new CovReportingCriteria(
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS),
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS),
				PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.PRESENT_VALUE);
		var binaryValue = new CovReportingCriteria(
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS),
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS), null,
				PropertyIdentifier.PRESENT_VALUE);
		// Triggered by UPDATE_TIME, not by PRESENT_VALUE, although PRESENT_VALUE is reported.
		var accessCredential = new CovReportingCriteria(
				List.of(PropertyIdentifier.UPDATE_TIME, PropertyIdentifier.STATUS_FLAGS),
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS,
						PropertyIdentifier.UPDATE_TIME),
				null, PropertyIdentifier.PRESENT_VALUE);
		var loadControl = new CovReportingCriteria(
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS,
						PropertyIdentifier.REQUESTED_SHED_LEVEL, PropertyIdentifier.START_TIME,
						PropertyIdentifier.SHED_DURATION, PropertyIdentifier.DUTY_WINDOW),
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS,
						PropertyIdentifier.REQUESTED_SHED_LEVEL, PropertyIdentifier.START_TIME,
						PropertyIdentifier.SHED_DURATION, PropertyIdentifier.DUTY_WINDOW),
				null, PropertyIdentifier.PRESENT_VALUE);
		// Reports SETPOINT and CONTROLLED_VARIABLE_VALUE alongside the monitored pair, but changes
		// to those two alone do not trigger the object notification.
		var loop = new CovReportingCriteria(
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS),
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS,
						PropertyIdentifier.SETPOINT, PropertyIdentifier.CONTROLLED_VARIABLE_VALUE),
				PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.PRESENT_VALUE);
		var pulseConverter = new CovReportingCriteria(
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS),
				List.of(PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.STATUS_FLAGS,
						PropertyIdentifier.UPDATE_TIME),
				PropertyIdentifier.PRESENT_VALUE, PropertyIdentifier.PRESENT_VALUE);

		CRITERIA.put(ObjectType.ACCESS_DOOR, door);
		CRITERIA.put(ObjectType.ACCESS_POINT, accessPoint);
		CRITERIA.put(ObjectType.ANALOG_INPUT, analog);
		CRITERIA.put(ObjectType.ANALOG_OUTPUT, analog);
		CRITERIA.put(ObjectType.ANALOG_VALUE, analog);
		CRITERIA.put(ObjectType.INTEGER_VALUE, analog);
		CRITERIA.put(ObjectType.LARGE_ANALOG_VALUE, analog);
		CRITERIA.put(ObjectType.LIGHTING_OUTPUT, analog);
		CRITERIA.put(ObjectType.POSITIVE_INTEGER_VALUE, analog);
		CRITERIA.put(ObjectType.BINARY_INPUT, binaryValue);
		CRITERIA.put(ObjectType.BINARY_LIGHTING_OUTPUT, binaryValue);
		CRITERIA.put(ObjectType.BINARY_OUTPUT, binaryValue);
		CRITERIA.put(ObjectType.BINARY_VALUE, binaryValue);
		CRITERIA.put(ObjectType.CHARACTERSTRING_VALUE, binaryValue);
		CRITERIA.put(ObjectType.DATE_VALUE, binaryValue);
		CRITERIA.put(ObjectType.DATE_PATTERN_VALUE, binaryValue);
		CRITERIA.put(ObjectType.DATETIME_VALUE, binaryValue);
		CRITERIA.put(ObjectType.DATETIME_PATTERN_VALUE, binaryValue);
		CRITERIA.put(ObjectType.LIFE_SAFETY_POINT, binaryValue);
		CRITERIA.put(ObjectType.LIFE_SAFETY_ZONE, binaryValue);
		CRITERIA.put(ObjectType.MULTI_STATE_INPUT, binaryValue);
		CRITERIA.put(ObjectType.MULTI_STATE_OUTPUT, binaryValue);
		CRITERIA.put(ObjectType.MULTI_STATE_VALUE, binaryValue);
		CRITERIA.put(ObjectType.OCTETSTRING_VALUE, binaryValue);
		CRITERIA.put(ObjectType.TIME_VALUE, binaryValue);
		CRITERIA.put(ObjectType.TIME_PATTERN_VALUE, binaryValue);
		CRITERIA.put(ObjectType.CREDENTIAL_DATA_INPUT, accessCredential);
		CRITERIA.put(ObjectType.LOAD_CONTROL, loadControl);
		CRITERIA.put(ObjectType.LOOP, loop);
		CRITERIA.put(ObjectType.PULSE_CONVERTER, pulseConverter);
	}

	private final CovReportingCriteria criteria;
	private final Clock clock;
	private final ScheduledExecutorService scheduler;
	private final CovNotificationSender sender;
	private final ObjectIdentifier initiatingDeviceIdentifier;
	private final List<CovContext> covContexts = new ArrayList<>();
	private Optional<Real> covIncrement = Optional.empty();
	private Optional<UnsignedInteger> covPeriod = Optional.empty();
	private ScheduledFuture<?> covPeriodFuture;

	public CovReportingMixin(final BacnetObject owner, final ObjectIdentifier initiatingDeviceIdentifier,
			final Optional<Real> covIncrement, final Optional<UnsignedInteger> covPeriod, final Clock clock,
			final ScheduledExecutorService scheduler, final CovNotificationSender sender) {
		super(owner);
		this.criteria = CRITERIA.get(ObjectType.valueOf(owner.objectIdentifier().objectType()));
		// A missing entry means the object type has no criteria, so construction fails instead of
		// leaving criteria null.
		if (this.criteria == null) {
			throw new IllegalArgumentException(
					"COV reporting not supported for object type " + owner.objectIdentifier().objectType());
		}
		this.initiatingDeviceIdentifier = initiatingDeviceIdentifier;
		this.covIncrement = covIncrement;
		this.covPeriod = covPeriod;
		this.clock = clock;
		this.scheduler = scheduler;
		this.sender = sender;
		// Starts the periodic timer only if a period was given; updateCovPeriodFuture also ignores
		// a period of zero.
		this.covPeriod.ifPresent(_ -> updateCovPeriodFuture());
	}

	public CovReportingCriteria criteria() {
		return this.criteria;
	}

	public Optional<Real> covIncrement() {
		return this.covIncrement;
	}

	/**
	 * Per-subscription baselines are not reset; the new increment applies from the next change of
	 * the increment property.
	 */
	public void setCovIncrement(final Optional<Real> covIncrement) {
		this.covIncrement = covIncrement;
	}

	public Optional<UnsignedInteger> covPeriod() {
		return this.covPeriod;
	}

	/**
	 * Replaces the periodic task; an empty Optional cancels it without scheduling a new one.
	 */
	public void setCovPeriod(final Optional<UnsignedInteger> covPeriod) {
		this.covPeriod = covPeriod;
		updateCovPeriodFuture();
	}

	/**
	 * Returns a snapshot taken under the lock, so callers can iterate it without holding the lock.
	 */
	public List<CovContext> covContexts() {
		synchronized (this.covContexts) {
			return List.copyOf(this.covContexts);
		}
	}

	/**
	 * A null monitoredProperty makes a whole-object subscription; covIncrement must be a non-null
	 * Optional because orElse is called on it.
	 */
	public void addCovSubscription(final Address from, final int subscriberProcessIdentifier,
			final boolean confirmed, final int lifetime, final PropertyIdentifier monitoredProperty,
			final Optional<Real> covIncrement) throws ServiceException {
		if (monitoredProperty != null) {
			// Any read failure, whatever its cause, is reported to the caller as NOT_COV_PROPERTY.
			try {
				this.owner.readProperty(monitoredProperty);
			} catch (ServiceException _) {
				throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.NOT_COV_PROPERTY,
						"Property " + monitoredProperty + " is not a COV property");
			}
		}
		final PropertyIdentifier exposed =
				monitoredProperty == null ? this.criteria.exposedMonitoredProperty() : monitoredProperty;

		synchronized (this.covContexts) {
			// Subscriptions are keyed by address, process identifier and monitored property, so
			// subscribing again with the same key updates the entry instead of adding a duplicate.
			CovContext ctx = findCovContext(from, subscriberProcessIdentifier, monitoredProperty);
			if (ctx == null) {
				ctx = new CovContext(this.clock,
						from,
						new UnsignedInteger(subscriberProcessIdentifier),
						monitoredProperty,
						exposed);
				this.covContexts.add(ctx);
			}
			// Applied to new and existing entries alike, so a resubscription renews the lifetime
			// and replaces the confirmed flag and increment.
			ctx.setIssueConfirmedNotifications(confirmed);
			ctx.setExpiryTime(lifetime);
			// Null here makes incrementChange fall back to the object-level covIncrement.
			ctx.setCovIncrement(covIncrement.orElse(null));
			final CovContext captured = ctx;
			// The initial notification is sent on the scheduler thread and takes the same lock, so
			// it cannot interleave with processPropertyChange or periodic sends.
			this.scheduler.execute(() -> {
				synchronized (this.covContexts) {
					final long now = this.clock.millis();
					if (captured.isObjectSubscription()) {
						sendObjectNotification(captured, now);
					} else {
						sendPropertyNotification(captured, now);
					}
				}
			});
		}
	}

	public void removeCovSubscription(final Address from, final int subscriberProcessIdentifier,
			final PropertyIdentifier monitoredProperty) {
		synchronized (this.covContexts) {
			final CovContext ctx = findCovContext(from, subscriberProcessIdentifier, monitoredProperty);
			if (ctx != null) {
				// An unknown key is ignored silently.
				this.covContexts.remove(ctx);
			}
		}
	}

	@Override
	public void validateWrite(final PropertyIdentifier pid, final byte[] valueBytes) throws ServiceException {
		// Only COV_INCREMENT is checked: negative values are refused, while zero passes and makes
		// every present-value change count.
		if (PropertyIdentifier.COV_INCREMENT.equals(pid)) {
			final var value = Real.decode(DecodeBuffer.wrap(valueBytes));
			if (value.value() < 0.0f) {
				throw new ServiceException(ErrorClass.PROPERTY, ErrorCode.WRITE_ACCESS_DENIED,
						"covIncrement cannot be negative");
			}
		}
	}

	@Override
	public void afterWriteProperty(final PropertyIdentifier pid, final byte[] valueBytes) {
		// State is updated before processPropertyChange so a new period is already in effect, and
		// every write, whatever the property, is then offered to the subscriptions.
		if (PropertyIdentifier.COV_INCREMENT.equals(pid)) {
			this.covIncrement = Optional.of(Real.decode(DecodeBuffer.wrap(valueBytes)));
		} else if (PropertyIdentifier.COV_PERIOD.equals(pid)) {
			this.covPeriod = Optional.of(UnsignedInteger.decode(DecodeBuffer.wrap(valueBytes)));
			updateCovPeriodFuture();
		}
		processPropertyChange(pid, valueBytes);
	}

	@Override
	public void terminate() {
		if (this.covPeriodFuture != null) {
			// Only the periodic task is cancelled; cancel(false) lets a send already running
			// finish, and the subscriptions stay in the list.
			this.covPeriodFuture.cancel(false);
			this.covPeriodFuture = null;
		}
	}

	/**
	 * Tests each live subscription against three cases in order and sends at most one notification
	 * per subscription per write. Expired contexts are collected and removed after the loop,
	 * because removing them inside the for-each would throw ConcurrentModificationException.
	 */
	private void processPropertyChange(final PropertyIdentifier pid, final byte[] valueBytes) {
		final long now = this.clock.millis();
		final List<CovContext> expired = new ArrayList<>();
		synchronized (this.covContexts) {
			for (CovContext ctx : this.covContexts) {
				if (ctx.hasExpired(now)) {
					expired.add(ctx);
					continue;
				}

				boolean sent = false;
				boolean table13OneMet = false;
				// A write to a monitored property counts as a change, except that the increment
				// property must also pass this subscription's own increment test.
				if (isOneOf(pid, this.criteria.monitoredProperties())) {
					table13OneMet = true;
					if (Objects.equals(pid, this.criteria.incrementProperty())) {
						table13OneMet = incrementChange(ctx, valueBytes);
					}
				}
				// Whole-object subscriptions and subscriptions to a monitored property get the
				// full reported set.
				if (table13OneMet && (ctx.isObjectSubscription()
						|| isOneOf(ctx.monitoredProperty(), this.criteria.monitoredProperties()))) {
					sendObjectNotification(ctx, now);
					sent = true;
				}
				// Otherwise a STATUS_FLAGS write, or a write to the subscription's own property
				// when it is not a monitored one, sends just that property and STATUS_FLAGS.
				if (!sent && (PropertyIdentifier.STATUS_FLAGS.equals(pid) || (!isOneOf(pid, this.criteria.monitoredProperties())
						&& Objects.equals(pid, ctx.monitoredProperty())))) {
					final List<PropertyValue> values = new ArrayList<>();
					addPropertyValue(values, ctx.monitoredProperty(), ctx);
					addPropertyValue(values, PropertyIdentifier.STATUS_FLAGS, ctx);
					sendNotification(ctx, now, values);
					sent = true;
				}
				// A VALUE_SOURCE subscriber not served above gets the reported set plus
				// value-source details on any other write, including writes to properties it did
				// not monitor.
				if (!sent && PropertyIdentifier.VALUE_SOURCE.equals(ctx.monitoredProperty())) {
					final List<PropertyValue> values = new ArrayList<>();
					addPropertyValues(values, this.criteria.propertiesReported(), ctx);
					if (hasPriorityArray()) {
						addPropertyValue(values, PropertyIdentifier.VALUE_SOURCE, ctx);
						addPropertyValue(values, PropertyIdentifier.LAST_COMMAND_TIME, ctx);
						addPropertyValue(values, PropertyIdentifier.CURRENT_COMMAND_PRIORITY, ctx);
					} else {
						addPropertyValue(values, PropertyIdentifier.VALUE_SOURCE, ctx);
					}
					sendNotification(ctx, now, values);
				}
			}
			this.covContexts.removeAll(expired);
		}
	}

	/**
	 * Returns whether a new increment-property value should count as a change, per subscription.
	 * Undecodable values, a missing or non-Real baseline and the lack of any increment all count
	 * as a change. Example with increment 0.5 and baseline 20.0: 20.3 gives diff 0.3, returns
	 * false and keeps 20.0; then 20.6 gives diff 0.6, returns true and moves the baseline to 20.6,
	 * so slow drift still reports once it adds up.
	 */
	private boolean incrementChange(final CovContext ctx, final byte[] valueBytes) {
		final Real newValue;
		try {
			newValue = Real.decode(DecodeBuffer.wrap(valueBytes));
		} catch (RuntimeException _) {
			return true;
		}

		final Encodable lastValue = ctx.lastCovIncrementValue();
		if (lastValue == null) {
			ctx.setLastCovIncrementValue(newValue);
			return true;
		}
		if (!(lastValue instanceof Real)) {
			ctx.setLastCovIncrementValue(newValue);
			return true;
		}

		// The subscription's own increment wins over the object-level one.
		Real increment = ctx.covIncrement();
		if (increment == null) {
			increment = this.covIncrement.orElse(null);
		}
		if (increment == null) {
			ctx.setLastCovIncrementValue(newValue);
			return true;
		}

		// The difference is taken in double to limit rounding before the absolute value is
		// compared.
		double diff = newValue.value() - (double) ((Real) lastValue).value();
		if (diff < 0.0d) {
			diff = -diff;
		}
		if (diff >= increment.value()) {
			ctx.setLastCovIncrementValue(newValue);
			return true;
		}
		return false;
	}

	private void sendObjectNotification(final CovContext ctx, final long now) {
		final List<PropertyValue> values = new ArrayList<>();
		addPropertyValues(values, this.criteria.propertiesReported(), ctx);
		sendNotification(ctx, now, values);
	}

	/**
	 * Used only for the initial notification of a property subscription; it builds the same
	 * payloads as the second and third cases in processPropertyChange.
	 */
	private void sendPropertyNotification(final CovContext ctx, final long now) {
		final List<PropertyValue> values = new ArrayList<>();
		if (PropertyIdentifier.VALUE_SOURCE.equals(ctx.monitoredProperty())) {
			addPropertyValues(values, this.criteria.propertiesReported(), ctx);
			if (hasPriorityArray()) {
				addPropertyValue(values, PropertyIdentifier.VALUE_SOURCE, ctx);
				addPropertyValue(values, PropertyIdentifier.LAST_COMMAND_TIME, ctx);
				addPropertyValue(values, PropertyIdentifier.CURRENT_COMMAND_PRIORITY, ctx);
			} else {
				addPropertyValue(values, PropertyIdentifier.VALUE_SOURCE, ctx);
			}
		} else {
			addPropertyValue(values, ctx.monitoredProperty(), ctx);
			addPropertyValue(values, PropertyIdentifier.STATUS_FLAGS, ctx);
		}
		sendNotification(ctx, now, values);
	}

	private void addPropertyValues(final List<PropertyValue> values, final List<PropertyIdentifier> pids,
			final CovContext ctx) {
		for (PropertyIdentifier pid : pids) {
			addPropertyValue(values, pid, ctx);
		}
	}

	/**
	 * Skips null identifiers and properties the owner cannot read, so a notification may carry
	 * fewer values than were asked for.
	 */
	private void addPropertyValue(final List<PropertyValue> values, final PropertyIdentifier pid,
			final CovContext ctx) {
		if (pid == null) {
			return;
		}
		try {
			final byte[] bytes = this.owner.readProperty(pid);
			// Each report of the increment property also resets the baseline, including the
			// initial and periodic notifications.
			if (Objects.equals(pid, this.criteria.incrementProperty())) {
				try {
					final var value = Real.decode(DecodeBuffer.wrap(bytes));
					ctx.setLastCovIncrementValue(value);
				} catch (RuntimeException _) {
				}
			}
			values.add(new PropertyValue(pid, bytes));
		} catch (ServiceException _) {
		}
	}

	private void sendNotification(final CovContext ctx, final long now, final List<PropertyValue> values) {
		// When no property could be read, nothing is sent.
		if (values.isEmpty()) {
			return;
		}
		final CovNotification notification = new CovNotification(
				(int) ctx.subscriberProcessIdentifier().value(),
				this.initiatingDeviceIdentifier,
				this.owner.objectIdentifier(),
				ctx.secondsRemaining(now),
				values);
		this.sender.send(ctx.address(), notification, ctx.issueConfirmedNotifications());
	}

	/**
	 * The owner counts as commandable when PRIORITY_ARRAY can be read; the value is fetched and
	 * then discarded.
	 */
	private boolean hasPriorityArray() {
		try {
			this.owner.readProperty(PropertyIdentifier.PRIORITY_ARRAY);
			return true;
		} catch (ServiceException _) {
			return false;
		}
	}

	/**
	 * Linear scan; callers must hold the covContexts lock. Objects.equals lets a null property
	 * match only whole-object subscriptions.
	 */
	private CovContext findCovContext(final Address from, final int subscriberProcessIdentifier,
			final PropertyIdentifier monitoredProperty) {
		for (CovContext ctx : this.covContexts) {
			if (ctx.address().equals(from)
					&& ctx.subscriberProcessIdentifier().value() == subscriberProcessIdentifier
					&& Objects.equals(ctx.monitoredProperty(), monitoredProperty)) {
				return ctx;
			}
		}
		return null;
	}

	private boolean isOneOf(final PropertyIdentifier pid, final List<PropertyIdentifier> pids) {
		return pids != null && pid != null && pids.contains(pid);
	}

	/**
	 * Cancels any existing task first, so at most one periodic task runs. The low 32 bits are read
	 * as an unsigned second count, and zero schedules nothing. Example: a period of 60 sends first
	 * after 60 s, then every 60 s.
	 */
	private void updateCovPeriodFuture() {
		if (this.covPeriodFuture != null) {
			this.covPeriodFuture.cancel(false);
			this.covPeriodFuture = null;
		}
		this.covPeriod.ifPresent(period -> {
			final long seconds = period.value() & 0xFFFFFFFFL;
			if (seconds > 0) {
				this.covPeriodFuture = this.scheduler.scheduleAtFixedRate(this::sendCovPeriodNotifications, seconds,
						seconds, TimeUnit.SECONDS);
			}
		});
	}

	/**
	 * Refreshes whole-object subscriptions only, and also prunes expired entries of every kind.
	 */
	private void sendCovPeriodNotifications() {
		final long now = this.clock.millis();
		synchronized (this.covContexts) {
			final List<CovContext> expired = new ArrayList<>();
			for (CovContext ctx : this.covContexts) {
				if (ctx.hasExpired(now)) {
					expired.add(ctx);
					continue;
				}
				if (ctx.isObjectSubscription()) {
					// A failure for one subscriber must not stop the others or later periods.
					try {
						sendObjectNotification(ctx, now);
					} catch (RuntimeException _) {
					}
				}
			}
			this.covContexts.removeAll(expired);
		}
	}
}
