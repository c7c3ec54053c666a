package io.raldenia.edge.simulators;

import io.raldenia.edge.bacnet.obj.DeviceObject;
import io.raldenia.edge.bacnet.simulation.BacnetDeviceFactory;
import io.raldenia.edge.bacnet.type.enumerated.BinaryPv;

import java.time.Clock;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Assembles a simulated BACnet zone controller: the factory-built device object plus the
 * operator-facing console points.
 *
 * <ul>
 *   <li>{@code ai:1} Zone Temperature, {@code ai:2} Humidity - live waveforms
 *   <li>{@code bi:1} Fan Status - live waveform
 *   <li>{@code ao:1} Damper Command, {@code bo:1} Fan Command - backed by the device objects
 *   <li>{@code av:1} Setpoint, {@code bv:1} Occupancy Override - backed by the device objects
 * </ul>
 *
 * <p>Console point ids are prefixed with the caller's {@code prefix} so several instances can
 * share one {@link SimPoints}.
 */
final class SimDeviceObjects {

  private SimDeviceObjects() {}

  /**
   * Build the device and register its console points.
   *
   * @param prefix console point-id prefix, e.g. {@code "sim:"}
   */
  static DeviceObject build(
      final int deviceInstance,
      final String deviceName,
      final int vendorId,
      final SimPoints points,
      final String prefix) {

    // The cells are created before the device so the factory's input bindings can read their
    // current values.
    final AtomicReference<Float> zoneTemp =
        points.addCell(
            prefix + "ai:1",
            "Zone Temperature (degF)",
            72.0f,
            Float::parseFloat,
            SimDeviceObjects::zoneTempWave);
    final AtomicReference<Float> humidity =
        points.addCell(
            prefix + "ai:2",
            "Relative Humidity (%RH)",
            42.0f,
            Float::parseFloat,
            SimDeviceObjects::humidityWave);
    final AtomicReference<BinaryPv> fanStatus =
        points.addCell(
            prefix + "bi:1",
            "Fan Status",
            BacnetDeviceFactory.DEFAULT_FAN_STATUS,
            SimDeviceObjects::parseBinaryPv,
            SimDeviceObjects::fanStatusWave);

    // The bindings are method references on the cells, so every device read sees the latest
    // waveform or operator value.
    final BacnetDeviceFactory.SimulatedDevice sim =
        BacnetDeviceFactory.create(
            new BacnetDeviceFactory.DeviceIdentity(deviceInstance, deviceName, vendorId),
            BacnetDeviceFactory.Profile.LEGACY_IP_MSTP,
            new BacnetDeviceFactory.InputBindings(zoneTemp::get, humidity::get, fanStatus::get),
            Clock.systemUTC());

    // Backed points have no waveform, so only the console changes these, and it writes straight
    // into the device objects.
    points.addBacked(
        prefix + "ao:1",
        "Damper Command (%)",
        sim.damperCommand()::presentValue,
        Float::parseFloat,
        sim.damperCommand()::setPresentValue);
    points.addBacked(
        prefix + "bo:1",
        "Fan Command",
        sim.fanCommand()::presentValue,
        SimDeviceObjects::parseBinaryPv,
        sim.fanCommand()::setPresentValue);
    points.addBacked(
        prefix + "av:1",
        "Setpoint (degF)",
        sim.setpoint()::presentValue,
        Float::parseFloat,
        sim.setpoint()::setPresentValue);
    points.addBacked(
        prefix + "bv:1",
        "Occupancy Override",
        sim.occupancyOverride()::presentValue,
        SimDeviceObjects::parseBinaryPv,
        sim.occupancyOverride()::setPresentValue);

    return sim.device();
  }

  // --- Waveforms (pure functions of elapsed seconds) ---------------------------------------

  private static float zoneTempWave(final double t) {
    // Swings between 68 and 76 degF, with a period of 2π·10, about 62.8 s.
    return 72.0f + (float) (4.0 * Math.sin(t / 10.0));
  }

  private static float humidityWave(final double t) {
    // Swings between 32 and 52 %RH, with a period of 2π·15, about 94.2 s.
    return 42.0f + (float) (10.0 * Math.sin(t / 15.0));
  }

  private static BinaryPv fanStatusWave(final double t) {
    // Flips every 15 s: ACTIVE for t in [0,15), INACTIVE for [15,30), then repeats.
    return ((long) (t / 15.0)) % 2 == 0 ? BinaryPv.ACTIVE : BinaryPv.INACTIVE;
  }

  /**
   * Case-insensitive. Any other text throws IllegalArgumentException, which the console prints as
   * an error.
   */
  static BinaryPv parseBinaryPv(final String raw) {
    return switch (raw.toLowerCase(Locale.ROOT)) {
      case "active", "on", "1", "true" -> BinaryPv.ACTIVE;
      case "inactive", "off", "0", "false" -> BinaryPv.INACTIVE;
      default ->
          throw new IllegalArgumentException(
              "'" + raw + "' is not a binary value (active|inactive)");
    };
  }
}
