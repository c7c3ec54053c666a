package io.raldenia.edge.bacnet.transport.ip;

import java.time.Instant;

/**
 * Foreign-device registration status for a single BBMD.
 *
 * @param bbmd              BBMD this record describes
 * @param timeToLiveSeconds registration time-to-live in seconds
 * @param expiresAt         absolute expiry instant of the registration
 */
public record ForeignDeviceStatus(IpEndpoint bbmd, int timeToLiveSeconds, Instant expiresAt) {}
