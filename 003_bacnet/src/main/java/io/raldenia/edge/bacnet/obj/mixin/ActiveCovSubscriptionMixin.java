/*
 * Builds a point-in-time list of COV subscriptions from a supplied map of object identifiers to
 * subscription contexts. Each call reads the clock once and uses that one reading both to drop
 * expired contexts and to compute each remaining lifetime, so every entry in a snapshot agrees on
 * the time. Each context list is locked while it is read, and each live context is turned into a
 * subscription value.
 */
package io.raldenia.edge.bacnet.obj.mixin;

import io.raldenia.edge.bacnet.type.constructed.COVSubscription;
import io.raldenia.edge.bacnet.type.constructed.ObjectPropertyReference;
import io.raldenia.edge.bacnet.type.constructed.Recipient;
import io.raldenia.edge.bacnet.type.constructed.RecipientProcess;
import io.raldenia.edge.bacnet.type.primitive.BacnetBoolean;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;
import io.raldenia.edge.bacnet.type.primitive.Real;
import io.raldenia.edge.bacnet.type.primitive.UnsignedInteger;

import java.time.Clock;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

/** Built-in subscription information. */
public final class ActiveCovSubscriptionMixin {

  private final Clock clock;
  /**
   * Fetched again on every call, so each snapshot reflects the map as it is at that moment rather
   * than at construction.
   */
  private final Supplier<Map<ObjectIdentifier, List<CovContext>>> covContexts;

  public ActiveCovSubscriptionMixin(
      final Clock clock,
      final Supplier<Map<ObjectIdentifier, List<CovContext>>> covContexts
  ) {
    this.clock = clock;
    this.covContexts = covContexts;
  }

  /**
   * Returns a snapshot of the live COV subscriptions for this object.
   */
  public List<COVSubscription> activeCovSubscriptions() {

    long now = clock.millis();
    List<COVSubscription> subscriptions = new ArrayList<>();

    for (var entry : covContexts.get().entrySet()) {

      // Holds the list's own monitor while iterating, so writers that synchronize on the same list
      // cannot change it mid-loop.
      synchronized (entry.getValue()) {

        for (CovContext ctx : entry.getValue()) {

          if (!ctx.hasExpired(now)) {
            subscriptions.add(toSubscription(entry.getKey(), ctx, now));
          }
        }
      }
    }

    return subscriptions;
  }

  private static COVSubscription toSubscription(
      final ObjectIdentifier objectIdentifier,
      final CovContext ctx,
      final long now
  ) {

    Recipient recipient =
        new Recipient.AddressRecipient(ctx.address());
    RecipientProcess recipientProcess =
        new RecipientProcess(recipient, ctx.subscriberProcessIdentifier());
    ObjectPropertyReference monitoredPropertyReference =
        new ObjectPropertyReference(objectIdentifier, ctx.exposedMonitoredProperty(), Optional.empty());
    BacnetBoolean issueConfirmedNotifications =
        new BacnetBoolean(ctx.issueConfirmedNotifications());
    UnsignedInteger timeRemaining =
        new UnsignedInteger(ctx.secondsRemaining(now));
    // A null increment becomes an empty optional, which leaves the increment out of the
    // subscription.
    Optional<Real> covIncrement =
        Optional.ofNullable(ctx.covIncrement());

    return new COVSubscription(
        recipientProcess,
        monitoredPropertyReference,
        issueConfirmedNotifications,
        timeRemaining,
        covIncrement
    );
  }
}
