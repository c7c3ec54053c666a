/*
 * Holds the immutable settings of a Secure Connect transport, built either field by field through
 * the nested Builder or in one pass by fromProperties. fromProperties reads each sc.* key through
 * small parse helpers and writes the results into a fresh Builder. Both paths end in
 * Builder.build, which enforces one rule: noValidation or allowPlain are refused unless the
 * dev-mode system property is "true". The private constructor copies every builder field and
 * snapshots the three URI lists with List.copyOf, so a built instance shares no mutable list with
 * any builder. toBuilder reverses that copy so a variant can be derived while keeping the same
 * vmac and uuid instead of drawing new random ones.
 */
package io.raldenia.edge.bacnet.transport.sc;

import io.raldenia.edge.bacnet.transport.sc.security.ScCertificateSource;
import io.raldenia.edge.bacnet.transport.sc.security.ScHexCertificateSource;
import io.raldenia.edge.bacnet.transport.sc.security.ScPemCertificateSource;
import io.raldenia.edge.bacnet.transport.sc.websocket.ScWebSocketLimits;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Typed representation of a BACnet Secure Connect transport's configuration, mapped from the
 * {@code sc.*} property keys.
 *
 * <p>Construct instances programmatically through {@link #builder()}, or from a
 * {@link java.util.Properties} set using the {@code sc.*} keys via
 * {@link #fromProperties(Properties)}.
 *
 * <p>The {@code io.*} property keys ({@code io.1.uuid}, {@code io.1.vmac},
 * {@code io.1.hubConnector}) are not part of this configuration surface and are never read here.
 *
 * <p>Immutable; use {@link #toBuilder()} to derive a modified copy of an existing instance.
 */
public final class ScConfig {

  /**
   * Defaults shared by fromProperties and the Builder field initialisers, so both construction
   * paths start from the same values; the long values are milliseconds, e.g. 300_000 is five
   * minutes and 610_000 is ten minutes ten seconds.
   */
  private static final int DEFAULT_MAX_NPDU = 1497;
  private static final int DEFAULT_MAX_BVLC = 1600;
  private static final long DEFAULT_INITIATING_HEARTBEAT_MS = 300_000L;
  private static final long DEFAULT_ACCEPTING_HEARTBEAT_MS = 610_000L;
  private static final long DEFAULT_MIN_RECONNECT_MS = 5_000L;
  private static final long DEFAULT_MAX_RECONNECT_MS = 60_000L;
  private static final long DEFAULT_CONNECTION_TIMEOUT_MS = 4_000L;
  private static final long DEFAULT_DISCONNECT_TIMEOUT_MS = 2_000L;
  private static final long DEFAULT_ADDRESS_RESOLUTION_FRESHNESS_MS = 600_000L;
  private static final long DEFAULT_ADDRESS_RESOLUTION_TIMEOUT_MS = 5_000L;
  private static final long DEFAULT_ADDRESS_RESOLUTION_DELAY_MS = 30_000L;

  /**
   * System property that must be set to {@code "true"} for {@link Builder#build()} to permit
   * {@code sc.noValidation}/{@code sc.allowPlain} combinations.
   */
  public static final String DEV_MODE_PROPERTY = "io.raldenia.edge.bacnet.sc.devMode";

  /**
   * Local identity; a built config never holds null here, because the builder starts both with
   * random values and its setters reject null.
   */
  private final ScVmac vmac;
  private final UUID uuid;
  /**
   * The single-URI fields may be null, meaning not configured; nothing in this class checks them
   * against hubFunctionEnabled or directConnectEnabled.
   */
  private final URI primaryHubUri;
  private final URI failoverHubUri;
  private final URI directConnectPeerUri;
  private final List<URI> hubFunctionAcceptUris;
  /**
   * Unmodifiable snapshots taken in the constructor; empty rather than null when nothing is
   * configured.
   */
  private final List<URI> directConnectAcceptUris;
  private final URI hubFunctionBindUri;
  private final URI directConnectBindUri;
  private final boolean hubFunctionEnabled;
  private final boolean directConnectEnabled;
  private final int networkNumber;
  private final int maxNpduLengthAccepted;
  private final int maxBvlcLengthAccepted;
  private final long initiatingHeartbeatTimeoutMillis;
  private final long acceptingHeartbeatTimeoutMillis;
  private final long minReconnectMillis;
  private final long maxReconnectMillis;
  private final long connectionTimeoutMillis;
  private final long disconnectTimeoutMillis;
  private final long addressResolutionFreshnessMillis;
  private final long addressResolutionTimeoutMillis;
  private final long addressResolutionDelayMillis;
  private final boolean noValidation;
  private final boolean allowPlain;
  private final String tlsVersion;
  private final boolean tlsVerifyHostname;
  private final ScCertificateSource certificateSource;
  private final List<URI> crlUris;
  private final boolean crlFailClosed;
  private final ScWebSocketLimits webSocketLimits;

  /**
   * Called only from Builder.build, after the dev-mode check. References such as certificateSource
   * and webSocketLimits are stored as given, while the lists go through List.copyOf, so later
   * setter calls on the same builder do not change this instance.
   */
  private ScConfig(final Builder builder) {
    this.vmac = builder.vmac;
    this.uuid = builder.uuid;
    this.primaryHubUri = builder.primaryHubUri;
    this.failoverHubUri = builder.failoverHubUri;
    this.directConnectPeerUri = builder.directConnectPeerUri;
    this.hubFunctionAcceptUris = List.copyOf(builder.hubFunctionAcceptUris);
    this.directConnectAcceptUris = List.copyOf(builder.directConnectAcceptUris);
    this.hubFunctionBindUri = builder.hubFunctionBindUri;
    this.directConnectBindUri = builder.directConnectBindUri;
    this.hubFunctionEnabled = builder.hubFunctionEnabled;
    this.directConnectEnabled = builder.directConnectEnabled;
    this.networkNumber = builder.networkNumber;
    this.maxNpduLengthAccepted = builder.maxNpduLengthAccepted;
    this.maxBvlcLengthAccepted = builder.maxBvlcLengthAccepted;
    this.initiatingHeartbeatTimeoutMillis = builder.initiatingHeartbeatTimeoutMillis;
    this.acceptingHeartbeatTimeoutMillis = builder.acceptingHeartbeatTimeoutMillis;
    this.minReconnectMillis = builder.minReconnectMillis;
    this.maxReconnectMillis = builder.maxReconnectMillis;
    this.connectionTimeoutMillis = builder.connectionTimeoutMillis;
    this.disconnectTimeoutMillis = builder.disconnectTimeoutMillis;
    this.addressResolutionFreshnessMillis = builder.addressResolutionFreshnessMillis;
    this.addressResolutionTimeoutMillis = builder.addressResolutionTimeoutMillis;
    this.addressResolutionDelayMillis = builder.addressResolutionDelayMillis;
    this.noValidation = builder.noValidation;
    this.allowPlain = builder.allowPlain;
    this.tlsVersion = builder.tlsVersion;
    this.tlsVerifyHostname = builder.tlsVerifyHostname;
    this.certificateSource = builder.certificateSource;
    this.crlUris = List.copyOf(builder.crlUris);
    this.crlFailClosed = builder.crlFailClosed;
    this.webSocketLimits = builder.webSocketLimits;
  }

  /**
   * Builds a {@link ScConfig} from a {@link Properties} instance using the {@code sc.*} keys.
   *
   * <p>Any {@code io.*} keys present in {@code properties} are ignored.
   *
   * <p>Missing keys fall back to defaults (for example {@code sc.maxNPDULengthAccepted} defaults
   * to {@code 1497}), or to a random value for {@code sc.vmac} and {@code sc.uuid}.
   *
   * @param properties the property set to read; never {@code null}
   * @return the resolved configuration
   * @throws IllegalArgumentException if a present property holds a malformed value
   */
  public static ScConfig fromProperties(final Properties properties) {
    // Fails fast with a clear message instead of a NullPointerException deep inside the first
    // getProperty call.
    Objects.requireNonNull(properties, "properties cannot be null");
    // A fresh builder is overwritten field by field; directConnectPeerUri is the one field not
    // read from properties, so it keeps the builder's null.
    final Builder b = new Builder();
    // A missing or blank sc.vmac or sc.uuid yields a new random value on every call, so loading
    // the same Properties twice gives two different identities unless both keys are set;
    // UUID.fromString throws IllegalArgumentException for a malformed uuid.
    b.vmac = parseVmac(properties.getProperty("sc.vmac"));
    b.uuid = parseUuid(properties.getProperty("sc.uuid"));
    b.primaryHubUri = parseUri(properties.getProperty("sc.primaryHubURI"));
    b.failoverHubUri = parseUri(properties.getProperty("sc.failoverHubURI"));
    // An absent or blank list key gives an empty list, the same as the builder's default.
    b.hubFunctionAcceptUris = parseUriList(properties.getProperty("sc.hubFunctionAcceptURIs"));
    b.directConnectAcceptUris =
        parseUriList(properties.getProperty("sc.directConnectAcceptURIs"));
    b.hubFunctionBindUri = parseUri(properties.getProperty("sc.hubFunctionBindURI"));
    b.directConnectBindUri = parseUri(properties.getProperty("sc.directConnectBindURI"));
    // The boolean defaults match the builder's: hub function off, direct connect on.
    b.hubFunctionEnabled = parseBoolean(properties, "sc.hubFunctionEnable", false);
    b.directConnectEnabled = parseBoolean(properties, "sc.directConnectEnable", true);
    // Numeric keys are trimmed and read in decimal; a blank value falls back to the default, but
    // no range check follows, so zero or negative numbers are stored as written.
    b.networkNumber = parseInt(properties, "sc.networkNumber", 0);
    b.maxNpduLengthAccepted = parseInt(properties, "sc.maxNPDULengthAccepted", DEFAULT_MAX_NPDU);
    b.maxBvlcLengthAccepted = parseInt(properties, "sc.maxBVLCLengthAccepted", DEFAULT_MAX_BVLC);
    b.initiatingHeartbeatTimeoutMillis =
        parseLong(properties, "sc.initiatingHeartbeatTimeout", DEFAULT_INITIATING_HEARTBEAT_MS);
    b.acceptingHeartbeatTimeoutMillis =
        parseLong(properties, "sc.acceptingHeartbeatTimeout", DEFAULT_ACCEPTING_HEARTBEAT_MS);
    b.minReconnectMillis =
        parseLong(properties, "sc.minimumReconnectTime", DEFAULT_MIN_RECONNECT_MS);
    b.maxReconnectMillis =
        parseLong(properties, "sc.maximumReconnectTime", DEFAULT_MAX_RECONNECT_MS);
    b.connectionTimeoutMillis =
        parseLong(properties, "sc.connectionWaitTimeout", DEFAULT_CONNECTION_TIMEOUT_MS);
    b.disconnectTimeoutMillis =
        parseLong(properties, "sc.disconnectWaitTimeout", DEFAULT_DISCONNECT_TIMEOUT_MS);
    b.addressResolutionFreshnessMillis =
        parseLong(
            properties,
            "sc.addressResolutionFreshnessLimit",
            DEFAULT_ADDRESS_RESOLUTION_FRESHNESS_MS);
    b.addressResolutionTimeoutMillis =
        parseLong(
            properties, "sc.addressResolutionTimeout", DEFAULT_ADDRESS_RESOLUTION_TIMEOUT_MS);
    b.addressResolutionDelayMillis =
        parseLong(properties, "sc.addressResolutionDelay", DEFAULT_ADDRESS_RESOLUTION_DELAY_MS);
    b.noValidation = parseBoolean(properties, "sc.noValidation", false);
    b.allowPlain = parseBoolean(properties, "sc.allowPlain", false);
    // The getProperty default applies only when the key is absent; a present blank or padded value
    // is kept exactly as written, untrimmed.
    b.tlsVersion = properties.getProperty("sc.tlsVersion", "TLSv1.3");
    b.tlsVerifyHostname = parseBoolean(properties, "sc.tlsVerifyHostname", false);
    // May set null when no certificate tier is complete, leaving the config without local key
    // material.
    b.certificateSource = parseCertificateSource(properties);
    b.crlUris = parseUriList(properties.getProperty("sc.crlUris"));
    b.crlFailClosed = parseBoolean(properties, "sc.crlFailClosed", true);
    b.webSocketLimits = parseWebSocketLimits(properties);
    // build runs last so the dev-mode check guards this path as well; a forbidden combination
    // surfaces here as IllegalStateException, not IllegalArgumentException.
    return b.build();
  }

  /** Returns a builder pre-populated with this instance's current values. */
  public Builder toBuilder() {
    // Fields are assigned directly rather than through setters, and the three lists are copied
    // into ArrayLists, so editing the returned builder never touches this instance. Building the
    // result repeats the dev-mode check, so rebuilding a config with noValidation or allowPlain
    // fails once the system property no longer reads true.
    final Builder b = new Builder();
    b.vmac = this.vmac;
    b.uuid = this.uuid;
    b.primaryHubUri = this.primaryHubUri;
    b.failoverHubUri = this.failoverHubUri;
    b.directConnectPeerUri = this.directConnectPeerUri;
    b.hubFunctionAcceptUris = new ArrayList<>(this.hubFunctionAcceptUris);
    b.directConnectAcceptUris = new ArrayList<>(this.directConnectAcceptUris);
    b.hubFunctionBindUri = this.hubFunctionBindUri;
    b.directConnectBindUri = this.directConnectBindUri;
    b.hubFunctionEnabled = this.hubFunctionEnabled;
    b.directConnectEnabled = this.directConnectEnabled;
    b.networkNumber = this.networkNumber;
    b.maxNpduLengthAccepted = this.maxNpduLengthAccepted;
    b.maxBvlcLengthAccepted = this.maxBvlcLengthAccepted;
    b.initiatingHeartbeatTimeoutMillis = this.initiatingHeartbeatTimeoutMillis;
    b.acceptingHeartbeatTimeoutMillis = this.acceptingHeartbeatTimeoutMillis;
    b.minReconnectMillis = this.minReconnectMillis;
    b.maxReconnectMillis = this.maxReconnectMillis;
    b.connectionTimeoutMillis = this.connectionTimeoutMillis;
    b.disconnectTimeoutMillis = this.disconnectTimeoutMillis;
    b.addressResolutionFreshnessMillis = this.addressResolutionFreshnessMillis;
    b.addressResolutionTimeoutMillis = this.addressResolutionTimeoutMillis;
    b.addressResolutionDelayMillis = this.addressResolutionDelayMillis;
    b.noValidation = this.noValidation;
    b.allowPlain = this.allowPlain;
    b.tlsVersion = this.tlsVersion;
    b.tlsVerifyHostname = this.tlsVerifyHostname;
    b.certificateSource = this.certificateSource;
    b.crlUris = new ArrayList<>(this.crlUris);
    b.crlFailClosed = this.crlFailClosed;
    b.webSocketLimits = this.webSocketLimits;
    return b;
  }

  /**
   * Each call starts from the defaults with its own random vmac and uuid.
   */
  public static Builder builder() {
    return new Builder();
  }

  public ScVmac getVmac() {
    return vmac;
  }

  public UUID getUuid() {
    return uuid;
  }

  /** {@code sc.primaryHubURI}. Nullable when no primary hub is configured. */
  public URI getPrimaryHubUri() {
    return primaryHubUri;
  }

  /** {@code sc.failoverHubURI}. Nullable when no failover hub is configured. */
  public URI getFailoverHubUri() {
    return failoverHubUri;
  }

  /**
   * A direct-connect peer URI, set only through the builder rather than from
   * {@link #fromProperties(Properties)}. Nullable when absent.
   */
  public URI getDirectConnectPeerUri() {
    return directConnectPeerUri;
  }

  /** {@code sc.hubFunctionAcceptURIs}. Never {@code null}; immutable. */
  public List<URI> getHubFunctionAcceptUris() {
    return hubFunctionAcceptUris;
  }

  /** {@code sc.directConnectAcceptURIs}. Never {@code null}; immutable. */
  public List<URI> getDirectConnectAcceptUris() {
    return directConnectAcceptUris;
  }

  /** {@code sc.hubFunctionBindURI}. Nullable when not configured. */
  public URI getHubFunctionBindUri() {
    return hubFunctionBindUri;
  }

  /** {@code sc.directConnectBindURI}. Nullable when not configured. */
  public URI getDirectConnectBindUri() {
    return directConnectBindUri;
  }

  public boolean isHubFunctionEnabled() {
    return hubFunctionEnabled;
  }

  public boolean isDirectConnectEnabled() {
    return directConnectEnabled;
  }

  /** {@code sc.networkNumber}. */
  public int getNetworkNumber() {
    return networkNumber;
  }

  /** {@code sc.maxNPDULengthAccepted}. */
  public int getMaxNpduLengthAccepted() {
    return maxNpduLengthAccepted;
  }

  /** {@code sc.maxBVLCLengthAccepted}. */
  public int getMaxBvlcLengthAccepted() {
    return maxBvlcLengthAccepted;
  }

  /** {@code sc.initiatingHeartbeatTimeout}, milliseconds. */
  public long getInitiatingHeartbeatTimeoutMillis() {
    return initiatingHeartbeatTimeoutMillis;
  }

  /** {@code sc.acceptingHeartbeatTimeout}, milliseconds. */
  public long getAcceptingHeartbeatTimeoutMillis() {
    return acceptingHeartbeatTimeoutMillis;
  }

  /** {@code sc.minimumReconnectTime}, milliseconds. */
  public long getMinReconnectMillis() {
    return minReconnectMillis;
  }

  /** {@code sc.maximumReconnectTime}, milliseconds. */
  public long getMaxReconnectMillis() {
    return maxReconnectMillis;
  }

  /** {@code sc.connectionWaitTimeout}, milliseconds. */
  public long getConnectionTimeoutMillis() {
    return connectionTimeoutMillis;
  }

  /** {@code sc.disconnectWaitTimeout}, milliseconds. */
  public long getDisconnectTimeoutMillis() {
    return disconnectTimeoutMillis;
  }

  /** {@code sc.addressResolutionFreshnessLimit}, milliseconds. */
  public long getAddressResolutionFreshnessMillis() {
    return addressResolutionFreshnessMillis;
  }

  /** {@code sc.addressResolutionTimeout}, milliseconds. */
  public long getAddressResolutionTimeoutMillis() {
    return addressResolutionTimeoutMillis;
  }

  /** {@code sc.addressResolutionDelay}, milliseconds. */
  public long getAddressResolutionDelayMillis() {
    return addressResolutionDelayMillis;
  }

  /** {@code sc.noValidation} - development mode only, refused otherwise. */
  public boolean isNoValidation() {
    return noValidation;
  }

  /** {@code sc.allowPlain} - development mode only, refused otherwise. */
  public boolean isAllowPlain() {
    return allowPlain;
  }

  /** {@code sc.tlsVersion}. Defaults to {@code "TLSv1.3"}. */
  public String getTlsVersion() {
    return tlsVersion;
  }

  /** {@code sc.tlsVerifyHostname}. */
  public boolean isTlsVerifyHostname() {
    return tlsVerifyHostname;
  }

  /**
   * The local operational certificate and key material, or {@code null} if this config supplies
   * none.
   */
  public ScCertificateSource getCertificateSource() {
    return certificateSource;
  }

  /** {@code sc.crlUris}, the revocation source URIs. Never {@code null}; immutable. */
  public List<URI> getCrlUris() {
    return crlUris;
  }

  /** Whether an unconfirmable revocation status fails closed. Defaults to {@code true}. */
  public boolean isCrlFailClosed() {
    return crlFailClosed;
  }

  /**
   * Limits for the inbound WebSocket listeners (max frame size, max connections, connection-lost
   * timeout, idle timeout, pending connections and connect rate limits), read from the
   * {@code sc.webSocket*} keys; omitted keys fall back to {@link ScWebSocketLimits#DEFAULT}.
   */
  public ScWebSocketLimits getWebSocketLimits() {
    return webSocketLimits;
  }

  // ---------------------------------------------------------------------------------------------
  // Properties parsing
  // ---------------------------------------------------------------------------------------------

  private static ScWebSocketLimits parseWebSocketLimits(final Properties properties) {
    // Each key falls back on its own to the matching component of ScWebSocketLimits.DEFAULT, so
    // setting only sc.webSocketMaxConnections=50 yields DEFAULT with that one value changed. The
    // arguments are positional and must stay in the ScWebSocketLimits constructor's order; the
    // idle timeout is the only one read as a long.
    final ScWebSocketLimits defaults = ScWebSocketLimits.DEFAULT;
    return new ScWebSocketLimits(
        parseInt(properties, "sc.webSocketMaxFrameSize", defaults.maxFrameSize()),
        parseInt(properties, "sc.webSocketMaxConnections", defaults.maxConnections()),
        parseInt(
            properties,
            "sc.webSocketConnectionLostTimeoutSeconds",
            defaults.connectionLostTimeoutSeconds()),
        parseLong(properties, "sc.webSocketIdleTimeoutMillis", defaults.idleTimeoutMillis()),
        parseInt(properties, "sc.webSocketMaxPendingConnections", defaults.maxPendingConnections()),
        parseInt(
            properties,
            "sc.webSocketConnectRatePerSecondPerIp",
            defaults.connectRatePerSecondPerIp()),
        parseInt(
            properties,
            "sc.webSocketConnectRatePerSecondGlobal",
            defaults.connectRatePerSecondGlobal()));
  }

  /**
   * Blank counts as missing, so "sc.vmac=" also produces a random value; any other text is handed
   * to ScVmac.fromHex as written, without trimming.
   */
  private static ScVmac parseVmac(final String value) {
    return (value == null || value.isBlank()) ? ScVmac.random() : ScVmac.fromHex(value);
  }

  /**
   * Unlike parseUri, the value is not trimmed before UUID.fromString parses it.
   */
  private static UUID parseUuid(final String value) {
    return (value == null || value.isBlank()) ? UUID.randomUUID() : UUID.fromString(value);
  }

  /**
   * Returns null for missing or blank input so an absent key leaves the field unset. The text is
   * trimmed before parsing, and a syntax error is rethrown as IllegalArgumentException carrying
   * the original text. Only syntax is checked, so a relative URI or any scheme is accepted.
   */
  private static URI parseUri(final String value) {
    if (value == null || value.isBlank()) {
      return null;
    }
    try {
      return new URI(value.trim());
    } catch (final URISyntaxException e) {
      throw new IllegalArgumentException("Invalid URI: " + value, e);
    }
  }

  private static List<URI> parseUriList(final String value) {
    if (value == null || value.isBlank()) {
      return List.of();
    }
    return Arrays.stream(value.split("[\\s,]+"))
        .map(String::trim)
        .filter(s -> !s.isEmpty())
        .map(ScConfig::parseUri)
        .collect(Collectors.toUnmodifiableList());
  }

  /**
   * Only a null value selects the default. A present but blank value reaches Boolean.parseBoolean
   * and becomes false, so "sc.crlFailClosed=" yields false although its default is true. Any text
   * other than "true" in any case, such as "yes" or "1", also reads as false.
   */
  private static boolean parseBoolean(
      final Properties properties, final String key, final boolean defaultValue) {
    final String value = properties.getProperty(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
  }

  /**
   * Integer.parseInt accepts only an optional sign and decimal digits, so "0x10" or "2147483648"
   * fail; the rethrown message names the key so the bad entry can be found.
   */
  private static int parseInt(
      final Properties properties, final String key, final int defaultValue) {
    final String value = properties.getProperty(key);
    if (value == null || value.isBlank()) {
      return defaultValue;
    }
    try {
      return Integer.parseInt(value.trim());
    } catch (final NumberFormatException e) {
      throw new IllegalArgumentException("Invalid integer for " + key + ": " + value, e);
    }
  }

  /**
   * Same rules as parseInt, with a long range; there is no unit suffix, so "30s" fails and values
   * are raw milliseconds.
   */
  private static long parseLong(
      final Properties properties, final String key, final long defaultValue) {
    final String value = properties.getProperty(key);
    if (value == null || value.isBlank()) {
      return defaultValue;
    }
    try {
      return Long.parseLong(value.trim());
    } catch (final NumberFormatException e) {
      throw new IllegalArgumentException("Invalid long for " + key + ": " + value, e);
    }
  }

  /**
   * A tier is chosen only when both its key and its certificate entry are non-blank. If
   * sc.privateKeyFile is set but sc.operationalCertificateFile is missing, the file tier is
   * skipped without error and the PEM tier is tried. The CA entry is optional and never decides
   * which tier wins. Returns null when no tier is complete.
   */
  private static ScCertificateSource parseCertificateSource(final Properties properties) {
    // File paths take precedence over inline PEM, which takes precedence over hex.
    final String keyFile = properties.getProperty("sc.privateKeyFile");
    final String certFile = properties.getProperty("sc.operationalCertificateFile");
    final String caFiles = properties.getProperty("sc.caCertificateFiles");
    if (keyFile != null && !keyFile.isBlank() && certFile != null && !certFile.isBlank()) {
      final List<Path> caPaths;
      if (caFiles == null || caFiles.isBlank()) {
        caPaths = List.of();
      } else {
        // CA file names are split like URI lists, so a path containing a space cannot be given;
        // Paths.get throws InvalidPathException, an IllegalArgumentException, for a path the file
        // system rejects.
        caPaths =
            Arrays.stream(caFiles.split("[\\s,]+"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .map(s -> Paths.get(s))
                .collect(Collectors.toUnmodifiableList());
      }
      // Key and certificate paths are trimmed; this method does not check that the files exist.
      return ScPemCertificateSource.fromFiles(
          Paths.get(keyFile.trim()),
          Paths.get(certFile.trim()),
          caPaths);
    }

    final String keyPem = properties.getProperty("sc.privateKeyPem");
    final String certPem = properties.getProperty("sc.operationalCertificatePem");
    final String caPems = properties.getProperty("sc.caCertificatesPem");
    // CA material is passed whole: its BEGIN/END lines hold spaces, and one PEM string may carry
    // a bundle of several certificates.
    if (keyPem != null && !keyPem.isBlank() && certPem != null && !certPem.isBlank()) {
      // The inline key and certificate strings are passed untrimmed, and a present CA string
      // becomes a one-element list.
      return new ScPemCertificateSource(keyPem, certPem,
          caPems == null || caPems.isBlank() ? List.of() : List.of(caPems));
    }

    final String keyHex = properties.getProperty("sc.privateKeyHex");
    final String certHex = properties.getProperty("sc.operationalCertificateHex");
    final String caHexes = properties.getProperty("sc.caCertificateHexes");
    if (keyHex != null && !keyHex.isBlank() && certHex != null && !certHex.isBlank()) {
      // Unlike PEM, hex CA entries are split on whitespace and commas into one string per
      // certificate.
      return new ScHexCertificateSource(keyHex, certHex, splitNonBlank(caHexes));
    }

    return null;
  }

  /**
   * Same splitting as parseUriList but keeps plain strings, e.g. "ab01, cd02" gives two entries;
   * returns an unmodifiable list, empty rather than null.
   */
  private static List<String> splitNonBlank(final String value) {
    if (value == null || value.isBlank()) {
      return List.of();
    }
    return Arrays.stream(value.split("[\\s,]+"))
        .map(String::trim)
        .filter(s -> !s.isEmpty())
        .collect(Collectors.toUnmodifiableList());
  }

  /** Fluent builder for {@link ScConfig}. */
  public static final class Builder {

    /**
     * Initialisers mirror the fromProperties fallbacks; vmac and uuid are drawn when the builder
     * is created, so a caller that never sets them gets a fresh identity.
     */
    private ScVmac vmac = ScVmac.random();
    private UUID uuid = UUID.randomUUID();
    /**
     * Nullable URIs, like certificateSource, start null, meaning not configured.
     */
    private URI primaryHubUri;
    private URI failoverHubUri;
    private URI directConnectPeerUri;
    /**
     * List fields start as the shared immutable empty list; setters replace them rather than
     * mutate them.
     */
    private List<URI> hubFunctionAcceptUris = Collections.emptyList();
    private List<URI> directConnectAcceptUris = Collections.emptyList();
    private URI hubFunctionBindUri;
    private URI directConnectBindUri;
    private boolean hubFunctionEnabled = false;
    private boolean directConnectEnabled = true;
    private int networkNumber = 0;
    private int maxNpduLengthAccepted = DEFAULT_MAX_NPDU;
    private int maxBvlcLengthAccepted = DEFAULT_MAX_BVLC;
    private long initiatingHeartbeatTimeoutMillis = DEFAULT_INITIATING_HEARTBEAT_MS;
    private long acceptingHeartbeatTimeoutMillis = DEFAULT_ACCEPTING_HEARTBEAT_MS;
    private long minReconnectMillis = DEFAULT_MIN_RECONNECT_MS;
    private long maxReconnectMillis = DEFAULT_MAX_RECONNECT_MS;
    private long connectionTimeoutMillis = DEFAULT_CONNECTION_TIMEOUT_MS;
    private long disconnectTimeoutMillis = DEFAULT_DISCONNECT_TIMEOUT_MS;
    private long addressResolutionFreshnessMillis = DEFAULT_ADDRESS_RESOLUTION_FRESHNESS_MS;
    private long addressResolutionTimeoutMillis = DEFAULT_ADDRESS_RESOLUTION_TIMEOUT_MS;
    private long addressResolutionDelayMillis = DEFAULT_ADDRESS_RESOLUTION_DELAY_MS;
    private boolean noValidation = false;
    private boolean allowPlain = false;
    private String tlsVersion = "TLSv1.3";
    private boolean tlsVerifyHostname = false;
    private ScCertificateSource certificateSource;
    private List<URI> crlUris = Collections.emptyList();
    private boolean crlFailClosed = true;
    private ScWebSocketLimits webSocketLimits = ScWebSocketLimits.DEFAULT;

    /**
     * Instances come only from builder(), toBuilder and fromProperties.
     */
    private Builder() {}

    /**
     * The identity setters reject null because a built config must always carry an identity; pass
     * ScVmac.random() or UUID.randomUUID() for a fresh one.
     */
    public Builder setVmac(final ScVmac vmac) {
      this.vmac = Objects.requireNonNull(vmac, "vmac cannot be null");
      return this;
    }

    public Builder setUuid(final UUID uuid) {
      this.uuid = Objects.requireNonNull(uuid, "uuid cannot be null");
      return this;
    }

    /**
     * The URI setters accept null, which clears a value set earlier.
     */
    public Builder setPrimaryHubUri(final URI primaryHubUri) {
      this.primaryHubUri = primaryHubUri;
      return this;
    }

    public Builder setFailoverHubUri(final URI failoverHubUri) {
      this.failoverHubUri = failoverHubUri;
      return this;
    }

    public Builder setDirectConnectPeerUri(final URI directConnectPeerUri) {
      this.directConnectPeerUri = directConnectPeerUri;
      return this;
    }

    /**
     * Null is taken as no entries; a non-null list is copied, so later changes to the caller's
     * list have no effect, and List.copyOf throws NullPointerException for a null element.
     */
    public Builder setHubFunctionAcceptUris(final List<URI> hubFunctionAcceptUris) {
      this.hubFunctionAcceptUris =
          hubFunctionAcceptUris == null ? Collections.emptyList() : List.copyOf(hubFunctionAcceptUris);
      return this;
    }

    public Builder setDirectConnectAcceptUris(final List<URI> directConnectAcceptUris) {
      this.directConnectAcceptUris =
          directConnectAcceptUris == null
              ? Collections.emptyList()
              : List.copyOf(directConnectAcceptUris);
      return this;
    }

    public Builder setHubFunctionBindUri(final URI hubFunctionBindUri) {
      this.hubFunctionBindUri = hubFunctionBindUri;
      return this;
    }

    public Builder setDirectConnectBindUri(final URI directConnectBindUri) {
      this.directConnectBindUri = directConnectBindUri;
      return this;
    }

    public Builder setHubFunctionEnabled(final boolean hubFunctionEnabled) {
      this.hubFunctionEnabled = hubFunctionEnabled;
      return this;
    }

    public Builder setDirectConnectEnabled(final boolean directConnectEnabled) {
      this.directConnectEnabled = directConnectEnabled;
      return this;
    }

    /**
     * The numeric setters store values unchecked; for example, a minimum reconnect time larger
     * than the maximum is accepted by build.
     */
    public Builder setNetworkNumber(final int networkNumber) {
      this.networkNumber = networkNumber;
      return this;
    }

    public Builder setMaxNpduLengthAccepted(final int maxNpduLengthAccepted) {
      this.maxNpduLengthAccepted = maxNpduLengthAccepted;
      return this;
    }

    public Builder setMaxBvlcLengthAccepted(final int maxBvlcLengthAccepted) {
      this.maxBvlcLengthAccepted = maxBvlcLengthAccepted;
      return this;
    }

    public Builder setInitiatingHeartbeatTimeoutMillis(final long initiatingHeartbeatTimeoutMillis) {
      this.initiatingHeartbeatTimeoutMillis = initiatingHeartbeatTimeoutMillis;
      return this;
    }

    public Builder setAcceptingHeartbeatTimeoutMillis(final long acceptingHeartbeatTimeoutMillis) {
      this.acceptingHeartbeatTimeoutMillis = acceptingHeartbeatTimeoutMillis;
      return this;
    }

    public Builder setMinReconnectMillis(final long minReconnectMillis) {
      this.minReconnectMillis = minReconnectMillis;
      return this;
    }

    public Builder setMaxReconnectMillis(final long maxReconnectMillis) {
      this.maxReconnectMillis = maxReconnectMillis;
      return this;
    }

    public Builder setConnectionTimeoutMillis(final long connectionTimeoutMillis) {
      this.connectionTimeoutMillis = connectionTimeoutMillis;
      return this;
    }

    public Builder setDisconnectTimeoutMillis(final long disconnectTimeoutMillis) {
      this.disconnectTimeoutMillis = disconnectTimeoutMillis;
      return this;
    }

    public Builder setAddressResolutionFreshnessMillis(final long addressResolutionFreshnessMillis) {
      this.addressResolutionFreshnessMillis = addressResolutionFreshnessMillis;
      return this;
    }

    public Builder setAddressResolutionTimeoutMillis(final long addressResolutionTimeoutMillis) {
      this.addressResolutionTimeoutMillis = addressResolutionTimeoutMillis;
      return this;
    }

    public Builder setAddressResolutionDelayMillis(final long addressResolutionDelayMillis) {
      this.addressResolutionDelayMillis = addressResolutionDelayMillis;
      return this;
    }

    /**
     * Setting either flag never fails here; the refusal happens in build when the dev-mode
     * property is not true.
     */
    public Builder setNoValidation(final boolean noValidation) {
      this.noValidation = noValidation;
      return this;
    }

    public Builder setAllowPlain(final boolean allowPlain) {
      this.allowPlain = allowPlain;
      return this;
    }

    /**
     * Null is rejected, but the string is not compared with the TLS versions the runtime supports.
     */
    public Builder setTlsVersion(final String tlsVersion) {
      this.tlsVersion = Objects.requireNonNull(tlsVersion, "tlsVersion cannot be null");
      return this;
    }

    public Builder setTlsVerifyHostname(final boolean tlsVerifyHostname) {
      this.tlsVerifyHostname = tlsVerifyHostname;
      return this;
    }

    /**
     * Null means the config supplies no certificate material.
     */
    public Builder setCertificateSource(final ScCertificateSource certificateSource) {
      this.certificateSource = certificateSource;
      return this;
    }

    /**
     * Same null-to-empty and defensive-copy rule as the other list setters.
     */
    public Builder setCrlUris(final List<URI> crlUris) {
      this.crlUris = crlUris == null ? Collections.emptyList() : List.copyOf(crlUris);
      return this;
    }

    public Builder setCrlFailClosed(final boolean crlFailClosed) {
      this.crlFailClosed = crlFailClosed;
      return this;
    }

    /**
     * Required; pass ScWebSocketLimits.DEFAULT to restore the default.
     */
    public Builder setWebSocketLimits(final ScWebSocketLimits webSocketLimits) {
      this.webSocketLimits = Objects.requireNonNull(webSocketLimits, "webSocketLimits cannot be null");
      return this;
    }

    /**
     * Boolean.getBoolean reads the system property on each call and is true only for "true"
     * ignoring case, so "1" or "yes" do not enable development mode. The check runs on every
     * build, including those reached through fromProperties and toBuilder.
     */
    public ScConfig build() {
      if (noValidation || allowPlain) {
        if (!Boolean.getBoolean(DEV_MODE_PROPERTY)) {
          throw new IllegalStateException(
              "sc.noValidation and sc.allowPlain are only permitted in development mode; set -D"
                  + DEV_MODE_PROPERTY
                  + "=true");
        }
      }
      // No other field is validated; the builder stays usable, and building again yields an
      // independent instance.
      return new ScConfig(this);
    }
  }
}
