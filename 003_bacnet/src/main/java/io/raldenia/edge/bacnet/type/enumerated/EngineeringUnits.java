/*
 * Maps integer unit codes to named engineering-unit values and carries them through the encode and
 * decode buffers. Every public constant is built by register while the class initializes, and
 * register also stores it in a shared map keyed by number. valueOf reads that map and falls back
 * to a fresh, unregistered instance for any other number. Encoding wraps the number in an
 * Enumerated and writes it, with or without a context tag number; decoding reads an Enumerated,
 * casts its value to int and hands it to valueOf, so a decoded known code comes back as the very
 * same constant object that was declared here.
 */
package io.raldenia.edge.bacnet.type.enumerated;

import io.raldenia.edge.bacnet.type.DecodeBuffer;
import io.raldenia.edge.bacnet.type.Encodable;
import io.raldenia.edge.bacnet.type.EncodeBuffer;
import io.raldenia.edge.bacnet.type.primitive.Enumerated;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Acts as an open enumeration: a fixed set of named singleton constants, plus unnamed instances
 * that valueOf builds for numbers nobody registered. equals and hashCode are not overridden, so
 * equality is object identity. For registered codes that works, because valueOf and decode always
 * hand back the declared constant. Two unregistered instances with the same number are different
 * objects and compare unequal under both == and equals, so code that may meet unknown codes should
 * compare number() instead.
 */
public final class EngineeringUnits implements Encodable, EnumeratedValue {

	/**
	 * Must stay above every constant. Java runs static initializers in textual order, so if this
	 * field moved below the first register call, register would find it still null and class
	 * initialization would fail with a NullPointerException. The map is written only by register
	 * during class initialization; after that, valueOf and decode only read it.
	 */
	private static final Map<Integer, EngineeringUnits> BY_NUMBER = new ConcurrentHashMap<>();
	/**
	 * Constants are grouped by kind of quantity, not by number: this one is 166 and the next is 0.
	 * Order does not matter for lookups, because the map is keyed by number. A new constant can
	 * therefore go next to its related units rather than at a numeric position.
	 */
	public static final EngineeringUnits METERS_PER_SECOND_PER_SECOND = register(166, "meters-per-second-per-second");
	/**
	 * Area group with codes 0, 116, 1 and 115. For example, valueOf(1) returns SQUARE_FEET, and
	 * toString on it gives "square-feet".
	 */
	public static final EngineeringUnits SQUARE_METERS = register(0, "square-meters");
	public static final EngineeringUnits SQUARE_CENTIMETERS = register(116, "square-centimeters");
	public static final EngineeringUnits SQUARE_FEET = register(1, "square-feet");
	public static final EngineeringUnits SQUARE_INCHES = register(115, "square-inches");
	/**
	 * CURRENCY1 to CURRENCY10 take consecutive codes 105 to 114, so valueOf(105 + k - 1) returns
	 * CURRENCYk. For example, 109 yields CURRENCY5.
	 */
	public static final EngineeringUnits CURRENCY1 = register(105, "currency1");
	public static final EngineeringUnits CURRENCY2 = register(106, "currency2");
	public static final EngineeringUnits CURRENCY3 = register(107, "currency3");
	public static final EngineeringUnits CURRENCY4 = register(108, "currency4");
	public static final EngineeringUnits CURRENCY5 = register(109, "currency5");
	public static final EngineeringUnits CURRENCY6 = register(110, "currency6");
	public static final EngineeringUnits CURRENCY7 = register(111, "currency7");
	public static final EngineeringUnits CURRENCY8 = register(112, "currency8");
	public static final EngineeringUnits CURRENCY9 = register(113, "currency9");
	public static final EngineeringUnits CURRENCY10 = register(114, "currency10");
	/**
	 * The first code above 254. The constants in this class use codes from 0 to 254 and from 47808
	 * to 47981. Both bands go into the same map and are looked up the same way; valueOf gives
	 * neither band any special treatment. The six constants from here through LUMENS_PER_WATT are
	 * consecutive, 47898 to 47903.
	 */
	public static final EngineeringUnits BTU_PER_HOUR_PER_WATT = register(47898, "btu-per-hour-per-watt");
	public static final EngineeringUnits BTU_PER_WATT_HOUR_SEASONAL = register(47899, "btu-per-watt-hour-seasonal");
	public static final EngineeringUnits COEFFICIENT_OF_PERFORMANCE = register(47900, "coefficient-of-performance");
	public static final EngineeringUnits COEFFICIENT_OF_PERFORMANCE_SEASONAL = register(47901, "coefficient-of-performance-seasonal");
	public static final EngineeringUnits KILOWATT_PER_TON_REFRIGERATION = register(47902, "kilowatt-per-ton-refrigeration");
	public static final EngineeringUnits LUMENS_PER_WATT = register(47903, "lumens-per-watt");
	/**
	 * Electrical group. Its low codes, such as 2 for MILLIAMPERES and 3 for AMPERES, sit beside
	 * high ones such as 47909 further down. valueOf(3) returns AMPERES and the same object on
	 * every call, so AMPERES == valueOf(3) holds.
	 */
	public static final EngineeringUnits MILLIAMPERES = register(2, "milliamperes");
	public static final EngineeringUnits AMPERES = register(3, "amperes");
	public static final EngineeringUnits AMPERES_PER_METER = register(167, "amperes-per-meter");
	public static final EngineeringUnits AMPERES_PER_SQUARE_METER = register(168, "amperes-per-square-meter");
	public static final EngineeringUnits AMPERE_SQUARE_METERS = register(169, "ampere-square-meters");
	public static final EngineeringUnits DECIBELS = register(199, "decibels");
	public static final EngineeringUnits DECIBELS_MILLIVOLT = register(200, "decibels-millivolt");
	public static final EngineeringUnits DECIBELS_VOLT = register(201, "decibels-volt");
	public static final EngineeringUnits FARADS = register(170, "farads");
	public static final EngineeringUnits HENRYS = register(171, "henrys");
	public static final EngineeringUnits OHMS = register(4, "ohms");
	public static final EngineeringUnits OHM_METERS = register(172, "ohm-meters");
	public static final EngineeringUnits MILLIOHMS = register(145, "milliohms");
	public static final EngineeringUnits KILOHMS = register(122, "kilohms");
	public static final EngineeringUnits MEGOHMS = register(123, "megohms");
	public static final EngineeringUnits MICROSIEMENS = register(190, "microsiemens");
	public static final EngineeringUnits MILLISIEMENS = register(202, "millisiemens");
	public static final EngineeringUnits SIEMENS = register(173, "siemens");
	public static final EngineeringUnits SIEMENS_PER_METER = register(174, "siemens-per-meter");
	/**
	 * Three consecutive high codes, 47909 to 47911, placed inside a group of low codes, again
	 * showing that declaration order is independent of numeric order.
	 */
	public static final EngineeringUnits MICROSIEMENS_PER_CENTIMETER = register(47909, "microsiemens-per-centimeter");
	public static final EngineeringUnits MILLISIEMENS_PER_CENTIMETER = register(47910, "millisiemens-per-centimeter");
	public static final EngineeringUnits MILLISIEMENS_PER_METER = register(47911, "millisiemens-per-meter");
	public static final EngineeringUnits TESLAS = register(175, "teslas");
	/**
	 * valueOf(5) returns VOLTS and valueOf(6) returns KILOVOLTS. The three reactive volt-ampere
	 * entries below run consecutively from 11 to 13.
	 */
	public static final EngineeringUnits VOLTS = register(5, "volts");
	public static final EngineeringUnits MILLIVOLTS = register(124, "millivolts");
	public static final EngineeringUnits KILOVOLTS = register(6, "kilovolts");
	public static final EngineeringUnits MEGAVOLTS = register(7, "megavolts");
	public static final EngineeringUnits VOLT_AMPERES = register(8, "volt-amperes");
	public static final EngineeringUnits KILOVOLT_AMPERES = register(9, "kilovolt-amperes");
	public static final EngineeringUnits MEGAVOLT_AMPERES = register(10, "megavolt-amperes");
	public static final EngineeringUnits VOLT_AMPERES_REACTIVE = register(11, "volt-amperes-reactive");
	public static final EngineeringUnits KILOVOLT_AMPERES_REACTIVE = register(12, "kilovolt-amperes-reactive");
	public static final EngineeringUnits MEGAVOLT_AMPERES_REACTIVE = register(13, "megavolt-amperes-reactive");
	public static final EngineeringUnits VOLTS_PER_DEGREE_KELVIN = register(176, "volts-per-degree-kelvin");
	public static final EngineeringUnits VOLTS_PER_METER = register(177, "volts-per-meter");
	public static final EngineeringUnits DEGREES_PHASE = register(14, "degrees-phase");
	public static final EngineeringUnits POWER_FACTOR = register(15, "power-factor");
	public static final EngineeringUnits WEBERS = register(178, "webers");
	/**
	 * Energy group. If decode reads the enumerated value 19, valueOf maps it to KILOWATT_HOURS,
	 * whose bacnetName and toString are both "kilowatt-hours". Encoding that constant writes 19
	 * back out.
	 */
	public static final EngineeringUnits JOULES = register(16, "joules");
	public static final EngineeringUnits KILOJOULES = register(17, "kilojoules");
	public static final EngineeringUnits KILOJOULES_PER_KILOGRAM = register(125, "kilojoules-per-kilogram");
	public static final EngineeringUnits MEGAJOULES = register(126, "megajoules");
	public static final EngineeringUnits GIGAJOULES = register(47925, "gigajoules");
	public static final EngineeringUnits TERAJOULES = register(47926, "terajoules");
	public static final EngineeringUnits WATT_HOURS = register(18, "watt-hours");
	public static final EngineeringUnits KILOWATT_HOURS = register(19, "kilowatt-hours");
	public static final EngineeringUnits MEGAWATT_HOURS = register(146, "megawatt-hours");
	public static final EngineeringUnits GIGAWATT_HOURS = register(47927, "gigawatt-hours");
	public static final EngineeringUnits WATT_REACTIVE_HOURS = register(203, "watt-reactive-hours");
	public static final EngineeringUnits KILOWATT_REACTIVE_HOURS = register(204, "kilowatt-reactive-hours");
	public static final EngineeringUnits MEGAWATT_REACTIVE_HOURS = register(205, "megawatt-reactive-hours");
	public static final EngineeringUnits GIGAWATT_REACTIVE_HOURS = register(47928, "gigawatt-reactive-hours");
	public static final EngineeringUnits BTUS = register(20, "btus");
	public static final EngineeringUnits KILO_BTUS = register(147, "kilo-btus");
	public static final EngineeringUnits MEGA_BTUS = register(148, "mega-btus");
	public static final EngineeringUnits THERMS = register(21, "therms");
	public static final EngineeringUnits TON_HOURS = register(22, "ton-hours");
	/**
	 * Five pulse-value constants with consecutive codes 47918 to 47922. For example,
	 * valueOf(47920) returns APPARENT_ENERGY_PULSE_VALUE.
	 */
	public static final EngineeringUnits ACTIVE_ENERGY_PULSE_VALUE = register(47918, "active-energy-pulse-value");
	public static final EngineeringUnits REACTIVE_ENERGY_PULSE_VALUE = register(47919, "reactive-energy-pulse-value");
	public static final EngineeringUnits APPARENT_ENERGY_PULSE_VALUE = register(47920, "apparent-energy-pulse-value");
	public static final EngineeringUnits VOLT_SQUARED_HOUR_PULSE_VALUE = register(47921, "volt-squared-hour-pulse-value");
	public static final EngineeringUnits AMPERE_SQUARED_HOUR_PULSE_VALUE = register(47922, "ampere-squared-hour-pulse-value");
	public static final EngineeringUnits JOULES_PER_KILOGRAM_DRY_AIR = register(23, "joules-per-kilogram-dry-air");
	public static final EngineeringUnits KILOJOULES_PER_KILOGRAM_DRY_AIR = register(149, "kilojoules-per-kilogram-dry-air");
	public static final EngineeringUnits MEGAJOULES_PER_KILOGRAM_DRY_AIR = register(150, "megajoules-per-kilogram-dry-air");
	public static final EngineeringUnits BTUS_PER_POUND_DRY_AIR = register(24, "btus-per-pound-dry-air");
	public static final EngineeringUnits BTUS_PER_POUND = register(117, "btus-per-pound");
	public static final EngineeringUnits JOULES_PER_DEGREE_KELVIN = register(127, "joules-per-degree-kelvin");
	public static final EngineeringUnits KILOJOULES_PER_DEGREE_KELVIN = register(151, "kilojoules-per-degree-kelvin");
	public static final EngineeringUnits MEGAJOULES_PER_DEGREE_KELVIN = register(152, "megajoules-per-degree-kelvin");
	public static final EngineeringUnits JOULES_PER_KILOGRAM_DEGREE_KELVIN = register(128, "joules-per-kilogram-degree-kelvin");
	public static final EngineeringUnits NEWTON = register(153, "newton");
	public static final EngineeringUnits CYCLES_PER_HOUR = register(25, "cycles-per-hour");
	public static final EngineeringUnits CYCLES_PER_MINUTE = register(26, "cycles-per-minute");
	public static final EngineeringUnits HERTZ = register(27, "hertz");
	public static final EngineeringUnits KILOHERTZ = register(129, "kilohertz");
	public static final EngineeringUnits MEGAHERTZ = register(130, "megahertz");
	/**
	 * Frequency and per-time rates mix the two bands: PER_DAY is 47823, PER_HOUR is 131 and
	 * PER_MILLISECOND is 47824.
	 */
	public static final EngineeringUnits PER_DAY = register(47823, "per-day");
	public static final EngineeringUnits PER_HOUR = register(131, "per-hour");
	public static final EngineeringUnits PER_MILLISECOND = register(47824, "per-millisecond");
	public static final EngineeringUnits GRAMS_OF_WATER_PER_KILOGRAM_DRY_AIR = register(28, "grams-of-water-per-kilogram-dry-air");
	public static final EngineeringUnits GRAINS_OF_WATER_PER_POUND_DRY_AIR = register(47972, "grains-of-water-per-pound-dry-air");
	public static final EngineeringUnits PERCENT_RELATIVE_HUMIDITY = register(29, "percent-relative-humidity");
	public static final EngineeringUnits MICROMETERS = register(194, "micrometers");
	public static final EngineeringUnits MILLIMETERS = register(30, "millimeters");
	public static final EngineeringUnits CENTIMETERS = register(118, "centimeters");
	public static final EngineeringUnits KILOMETERS = register(193, "kilometers");
	public static final EngineeringUnits METERS = register(31, "meters");
	public static final EngineeringUnits INCHES = register(32, "inches");
	public static final EngineeringUnits FEET = register(33, "feet");
	public static final EngineeringUnits YARDS = register(47825, "yards");
	public static final EngineeringUnits MILES = register(47826, "miles");
	public static final EngineeringUnits NAUTICAL_MILES = register(47827, "nautical-miles");
	public static final EngineeringUnits CANDELAS = register(179, "candelas");
	public static final EngineeringUnits CANDELAS_PER_SQUARE_METER = register(180, "candelas-per-square-meter");
	public static final EngineeringUnits WATTS_PER_SQUARE_FOOT = register(34, "watts-per-square-foot");
	public static final EngineeringUnits WATTS_PER_SQUARE_METER = register(35, "watts-per-square-meter");
	public static final EngineeringUnits LUMENS = register(36, "lumens");
	public static final EngineeringUnits LUXES = register(37, "luxes");
	public static final EngineeringUnits FOOT_CANDLES = register(38, "foot-candles");
	/**
	 * Mass group. The three ton variants at 47830 to 47832 come right after the NANOGRAMS and
	 * MICROGRAMS pair at 47828 and 47829.
	 */
	public static final EngineeringUnits NANOGRAMS = register(47828, "nanograms");
	public static final EngineeringUnits MICROGRAMS = register(47829, "micrograms");
	public static final EngineeringUnits MILLIGRAMS = register(196, "milligrams");
	public static final EngineeringUnits GRAMS = register(195, "grams");
	public static final EngineeringUnits KILOGRAMS = register(39, "kilograms");
	public static final EngineeringUnits POUNDS_MASS = register(40, "pounds-mass");
	public static final EngineeringUnits TONS = register(41, "tons");
	public static final EngineeringUnits METRIC_TONNES = register(47830, "metric-tonnes");
	public static final EngineeringUnits SHORT_TONS = register(47831, "short-tons");
	public static final EngineeringUnits LONG_TONS = register(47832, "long-tons");
	public static final EngineeringUnits GRAMS_PER_SECOND = register(154, "grams-per-second");
	public static final EngineeringUnits GRAMS_PER_MINUTE = register(155, "grams-per-minute");
	public static final EngineeringUnits GRAMS_PER_HOUR = register(47833, "grams-per-hour");
	public static final EngineeringUnits GRAMS_PER_DAY = register(47834, "grams-per-day");
	public static final EngineeringUnits KILOGRAMS_PER_SECOND = register(42, "kilograms-per-second");
	public static final EngineeringUnits KILOGRAMS_PER_MINUTE = register(43, "kilograms-per-minute");
	public static final EngineeringUnits KILOGRAMS_PER_HOUR = register(44, "kilograms-per-hour");
	public static final EngineeringUnits KILOGRAMS_PER_DAY = register(47835, "kilograms-per-day");
	public static final EngineeringUnits POUNDS_MASS_PER_SECOND = register(119, "pounds-mass-per-second");
	public static final EngineeringUnits POUNDS_MASS_PER_MINUTE = register(45, "pounds-mass-per-minute");
	public static final EngineeringUnits POUNDS_MASS_PER_HOUR = register(46, "pounds-mass-per-hour");
	public static final EngineeringUnits TONS_PER_HOUR = register(156, "tons-per-hour");
	/**
	 * Twelve mass-flow constants at consecutive codes 47836 to 47847, four per ton variant in the
	 * order second, minute, hour, day. For example, 47842 is the third metric-tonnes entry,
	 * METRIC_TONNES_PER_HOUR.
	 */
	public static final EngineeringUnits SHORT_TONS_PER_SECOND = register(47836, "short-tons-per-second");
	public static final EngineeringUnits SHORT_TONS_PER_MINUTE = register(47837, "short-tons-per-minute");
	public static final EngineeringUnits SHORT_TONS_PER_HOUR = register(47838, "short-tons-per-hour");
	public static final EngineeringUnits SHORT_TONS_PER_DAY = register(47839, "short-tons-per-day");
	public static final EngineeringUnits METRIC_TONNES_PER_SECOND = register(47840, "metric-tonnes-per-second");
	public static final EngineeringUnits METRIC_TONNES_PER_MINUTE = register(47841, "metric-tonnes-per-minute");
	public static final EngineeringUnits METRIC_TONNES_PER_HOUR = register(47842, "metric-tonnes-per-hour");
	public static final EngineeringUnits METRIC_TONNES_PER_DAY = register(47843, "metric-tonnes-per-day");
	public static final EngineeringUnits LONG_TONS_PER_SECOND = register(47844, "long-tons-per-second");
	public static final EngineeringUnits LONG_TONS_PER_MINUTE = register(47845, "long-tons-per-minute");
	public static final EngineeringUnits LONG_TONS_PER_HOUR = register(47846, "long-tons-per-hour");
	public static final EngineeringUnits LONG_TONS_PER_DAY = register(47847, "long-tons-per-day");
	/**
	 * Power group. WATTS, KILOWATTS and MEGAWATTS use consecutive low codes 47 to 49, while
	 * GIGAWATTS uses 47924.
	 */
	public static final EngineeringUnits MILLIWATTS = register(132, "milliwatts");
	public static final EngineeringUnits WATTS = register(47, "watts");
	public static final EngineeringUnits KILOWATTS = register(48, "kilowatts");
	public static final EngineeringUnits MEGAWATTS = register(49, "megawatts");
	public static final EngineeringUnits GIGAWATTS = register(47924, "gigawatts");
	public static final EngineeringUnits BTUS_PER_SECOND = register(47848, "btus-per-second");
	public static final EngineeringUnits BTUS_PER_MINUTE = register(47849, "btus-per-minute");
	public static final EngineeringUnits BTUS_PER_HOUR = register(50, "btus-per-hour");
	public static final EngineeringUnits BTUS_PER_DAY = register(47850, "btus-per-day");
	public static final EngineeringUnits KILO_BTUS_PER_SECOND = register(47851, "kilo-btus-per-second");
	public static final EngineeringUnits KILO_BTUS_PER_MINUTE = register(47852, "kilo-btus-per-minute");
	public static final EngineeringUnits KILO_BTUS_PER_HOUR = register(157, "kilo-btus-per-hour");
	public static final EngineeringUnits KILO_BTUS_PER_DAY = register(47853, "kilo-btus-per-day");
	public static final EngineeringUnits MEGA_BTUS_PER_SECOND = register(47854, "mega-btus-per-second");
	public static final EngineeringUnits MEGA_BTUS_PER_MINUTE = register(47855, "mega-btus-per-minute");
	public static final EngineeringUnits MEGA_BTUS_PER_HOUR = register(47856, "mega-btus-per-hour");
	public static final EngineeringUnits MEGA_BTUS_PER_DAY = register(47857, "mega-btus-per-day");
	/**
	 * Energy-rate constants from here through MEGAJOULES_PER_DAY take consecutive codes 47858 to
	 * 47868. valueOf(47863) returns KILOJOULES_PER_HOUR.
	 */
	public static final EngineeringUnits JOULES_PER_SECOND = register(47858, "joules-per-second");
	public static final EngineeringUnits JOULES_PER_MINUTE = register(47859, "joules-per-minute");
	public static final EngineeringUnits JOULES_PER_DAY = register(47860, "joules-per-day");
	public static final EngineeringUnits KILOJOULES_PER_SECOND = register(47861, "kilojoules-per-second");
	public static final EngineeringUnits KILOJOULES_PER_MINUTE = register(47862, "kilojoules-per-minute");
	public static final EngineeringUnits KILOJOULES_PER_HOUR = register(47863, "kilojoules-per-hour");
	public static final EngineeringUnits KILOJOULES_PER_DAY = register(47864, "kilojoules-per-day");
	public static final EngineeringUnits MEGAJOULES_PER_SECOND = register(47865, "megajoules-per-second");
	public static final EngineeringUnits MEGAJOULES_PER_MINUTE = register(47866, "megajoules-per-minute");
	public static final EngineeringUnits MEGAJOULES_PER_HOUR = register(47867, "megajoules-per-hour");
	public static final EngineeringUnits MEGAJOULES_PER_DAY = register(47868, "megajoules-per-day");
	public static final EngineeringUnits HORSEPOWER = register(51, "horsepower");
	public static final EngineeringUnits TONS_REFRIGERATION = register(52, "tons-refrigeration");
	/**
	 * Pressure group. PASCALS is 53, KILOPASCALS 54 and BARS 55, while HECTOPASCALS 133 and
	 * MILLIBARS 134 sit between them in declaration order.
	 */
	public static final EngineeringUnits PASCALS = register(53, "pascals");
	public static final EngineeringUnits HECTOPASCALS = register(133, "hectopascals");
	public static final EngineeringUnits KILOPASCALS = register(54, "kilopascals");
	public static final EngineeringUnits MILLIBARS = register(134, "millibars");
	public static final EngineeringUnits BARS = register(55, "bars");
	public static final EngineeringUnits POUNDS_FORCE_PER_SQUARE_INCH = register(56, "pounds-force-per-square-inch");
	public static final EngineeringUnits POUNDS_FORCE_PER_SQUARE_INCH_ABSOLUTE = register(47907, "pounds-force-per-square-inch-absolute");
	public static final EngineeringUnits POUNDS_FORCE_PER_SQUARE_INCH_GAUGE = register(47908, "pounds-force-per-square-inch-gauge");
	public static final EngineeringUnits MILLIMETERS_OF_WATER = register(206, "millimeters-of-water");
	public static final EngineeringUnits CENTIMETERS_OF_WATER = register(57, "centimeters-of-water");
	public static final EngineeringUnits INCHES_OF_WATER = register(58, "inches-of-water");
	public static final EngineeringUnits MILLIMETERS_OF_MERCURY = register(59, "millimeters-of-mercury");
	public static final EngineeringUnits CENTIMETERS_OF_MERCURY = register(60, "centimeters-of-mercury");
	public static final EngineeringUnits INCHES_OF_MERCURY = register(61, "inches-of-mercury");
	/**
	 * Temperature group. DEGREES_CELSIUS is 62, KELVIN 63 and DEGREES_FAHRENHEIT 64. A decoded 64
	 * therefore becomes DEGREES_FAHRENHEIT, whose name is "degrees-fahrenheit".
	 */
	public static final EngineeringUnits DEGREES_CELSIUS = register(62, "degrees-celsius");
	public static final EngineeringUnits DEGREES_CELSIUS_PER_DAY = register(47869, "degrees-celsius-per-day");
	public static final EngineeringUnits KELVIN = register(63, "kelvin");
	public static final EngineeringUnits KELVIN_PER_DAY = register(47870, "kelvin-per-day");
	public static final EngineeringUnits KELVIN_PER_HOUR = register(181, "kelvin-per-hour");
	public static final EngineeringUnits KELVIN_PER_MINUTE = register(182, "kelvin-per-minute");
	public static final EngineeringUnits DEGREES_FAHRENHEIT = register(64, "degrees-fahrenheit");
	public static final EngineeringUnits DEGREES_FAHRENHEIT_PER_DAY = register(47871, "degrees-fahrenheit-per-day");
	public static final EngineeringUnits DEGREE_DAYS_CELSIUS = register(65, "degree-days-celsius");
	public static final EngineeringUnits DEGREE_DAYS_FAHRENHEIT = register(66, "degree-days-fahrenheit");
	public static final EngineeringUnits DELTA_DEGREES_CELSIUS = register(47872, "delta-degrees-celsius");
	public static final EngineeringUnits DELTA_DEGREES_FAHRENHEIT = register(120, "delta-degrees-fahrenheit");
	public static final EngineeringUnits DELTA_KELVIN = register(121, "delta-kelvin");
	/**
	 * YEARS through SECONDS run consecutively from 67 to 73, from the longest period to the
	 * shortest. valueOf(70) returns DAYS.
	 */
	public static final EngineeringUnits YEARS = register(67, "years");
	public static final EngineeringUnits MONTHS = register(68, "months");
	public static final EngineeringUnits WEEKS = register(69, "weeks");
	public static final EngineeringUnits DAYS = register(70, "days");
	public static final EngineeringUnits HOURS = register(71, "hours");
	public static final EngineeringUnits MINUTES = register(72, "minutes");
	public static final EngineeringUnits SECONDS = register(73, "seconds");
	public static final EngineeringUnits HUNDREDTHS_SECONDS = register(158, "hundredths-seconds");
	public static final EngineeringUnits MILLISECONDS = register(159, "milliseconds");
	public static final EngineeringUnits MICROSECONDS = register(47979, "microseconds");
	public static final EngineeringUnits NANOSECONDS = register(47980, "nanoseconds");
	public static final EngineeringUnits PICOSECONDS = register(47981, "picoseconds");
	public static final EngineeringUnits NEWTON_METERS = register(160, "newton-meters");
	public static final EngineeringUnits POUND_FORCE_FEET = register(47904, "pound-force-feet");
	public static final EngineeringUnits POUND_FORCE_INCHES = register(47905, "pound-force-inches");
	public static final EngineeringUnits OUNCE_FORCE_INCHES = register(47906, "ounce-force-inches");
	public static final EngineeringUnits MILLIMETERS_PER_SECOND = register(161, "millimeters-per-second");
	public static final EngineeringUnits MILLIMETERS_PER_MINUTE = register(162, "millimeters-per-minute");
	public static final EngineeringUnits METERS_PER_SECOND = register(74, "meters-per-second");
	public static final EngineeringUnits METERS_PER_MINUTE = register(163, "meters-per-minute");
	public static final EngineeringUnits METERS_PER_HOUR = register(164, "meters-per-hour");
	public static final EngineeringUnits KILOMETERS_PER_HOUR = register(75, "kilometers-per-hour");
	public static final EngineeringUnits FEET_PER_SECOND = register(76, "feet-per-second");
	public static final EngineeringUnits FEET_PER_MINUTE = register(77, "feet-per-minute");
	public static final EngineeringUnits MILES_PER_HOUR = register(78, "miles-per-hour");
	public static final EngineeringUnits CUBIC_FEET = register(79, "cubic-feet");
	public static final EngineeringUnits CUBIC_METERS = register(80, "cubic-meters");
	public static final EngineeringUnits IMPERIAL_GALLONS = register(81, "imperial-gallons");
	public static final EngineeringUnits MILLILITERS = register(197, "milliliters");
	public static final EngineeringUnits LITERS = register(82, "liters");
	public static final EngineeringUnits US_GALLONS = register(83, "us-gallons");
	public static final EngineeringUnits MILLIONS_OF_US_GALLONS = register(47912, "millions-of-us-gallons");
	public static final EngineeringUnits MILLIONS_OF_IMPERIAL_GALLONS = register(47913, "millions-of-imperial-gallons");
	/**
	 * VOLUME1 to VOLUME10 take consecutive codes 47937 to 47946, so valueOf(47939) returns
	 * VOLUME3.
	 */
	public static final EngineeringUnits VOLUME1 = register(47937, "volume1");
	public static final EngineeringUnits VOLUME2 = register(47938, "volume2");
	public static final EngineeringUnits VOLUME3 = register(47939, "volume3");
	public static final EngineeringUnits VOLUME4 = register(47940, "volume4");
	public static final EngineeringUnits VOLUME5 = register(47941, "volume5");
	public static final EngineeringUnits VOLUME6 = register(47942, "volume6");
	public static final EngineeringUnits VOLUME7 = register(47943, "volume7");
	public static final EngineeringUnits VOLUME8 = register(47944, "volume8");
	public static final EngineeringUnits VOLUME9 = register(47945, "volume9");
	public static final EngineeringUnits VOLUME10 = register(47946, "volume10");
	public static final EngineeringUnits CUBIC_FEET_PER_SECOND = register(142, "cubic-feet-per-second");
	public static final EngineeringUnits CUBIC_FEET_PER_MINUTE = register(84, "cubic-feet-per-minute");
	public static final EngineeringUnits CUBIC_FEET_PER_HOUR = register(191, "cubic-feet-per-hour");
	public static final EngineeringUnits MILLION_CUBIC_FEET_PER_MINUTE = register(47873, "million-cubic-feet-per-minute");
	public static final EngineeringUnits MILLION_CUBIC_FEET_PER_DAY = register(47874, "million-cubic-feet-per-day");
	public static final EngineeringUnits CUBIC_METERS_PER_SECOND = register(85, "cubic-meters-per-second");
	public static final EngineeringUnits CUBIC_METERS_PER_MINUTE = register(165, "cubic-meters-per-minute");
	public static final EngineeringUnits CUBIC_METERS_PER_HOUR = register(135, "cubic-meters-per-hour");
	public static final EngineeringUnits IMPERIAL_GALLONS_PER_SECOND = register(47875, "imperial-gallons-per-second");
	public static final EngineeringUnits IMPERIAL_GALLONS_PER_MINUTE = register(86, "imperial-gallons-per-minute");
	public static final EngineeringUnits IMPERIAL_GALLONS_PER_HOUR = register(47876, "imperial-gallons-per-hour");
	public static final EngineeringUnits IMPERIAL_GALLONS_PER_DAY = register(47877, "imperial-gallons-per-day");
	public static final EngineeringUnits MILLILITERS_PER_SECOND = register(198, "milliliters-per-second");
	public static final EngineeringUnits MILLILITERS_PER_MINUTE = register(47914, "milliliters-per-minute");
	public static final EngineeringUnits LITERS_PER_SECOND = register(87, "liters-per-second");
	public static final EngineeringUnits LITERS_PER_MINUTE = register(88, "liters-per-minute");
	public static final EngineeringUnits LITERS_PER_HOUR = register(136, "liters-per-hour");
	public static final EngineeringUnits LITERS_PER_DAY = register(47878, "liters-per-day");
	public static final EngineeringUnits US_GALLONS_PER_SECOND = register(47879, "us-gallons-per-second");
	public static final EngineeringUnits US_GALLONS_PER_MINUTE = register(89, "us-gallons-per-minute");
	public static final EngineeringUnits US_GALLONS_PER_HOUR = register(192, "us-gallons-per-hour");
	public static final EngineeringUnits US_GALLONS_PER_DAY = register(47880, "us-gallons-per-day");
	public static final EngineeringUnits CUBIC_METER_PULSE_VALUE = register(47923, "cubic-meter-pulse-value");
	/**
	 * VOLUMETRIC_FLOW1 to VOLUMETRIC_FLOW10 take consecutive codes 47947 to 47956. valueOf(47956)
	 * returns VOLUMETRIC_FLOW10, whose name is "volumetric-flow10".
	 */
	public static final EngineeringUnits VOLUMETRIC_FLOW1 = register(47947, "volumetric-flow1");
	public static final EngineeringUnits VOLUMETRIC_FLOW2 = register(47948, "volumetric-flow2");
	public static final EngineeringUnits VOLUMETRIC_FLOW3 = register(47949, "volumetric-flow3");
	public static final EngineeringUnits VOLUMETRIC_FLOW4 = register(47950, "volumetric-flow4");
	public static final EngineeringUnits VOLUMETRIC_FLOW5 = register(47951, "volumetric-flow5");
	public static final EngineeringUnits VOLUMETRIC_FLOW6 = register(47952, "volumetric-flow6");
	public static final EngineeringUnits VOLUMETRIC_FLOW7 = register(47953, "volumetric-flow7");
	public static final EngineeringUnits VOLUMETRIC_FLOW8 = register(47954, "volumetric-flow8");
	public static final EngineeringUnits VOLUMETRIC_FLOW9 = register(47955, "volumetric-flow9");
	public static final EngineeringUnits VOLUMETRIC_FLOW10 = register(47956, "volumetric-flow10");
	public static final EngineeringUnits DEGREES_ANGULAR = register(90, "degrees-angular");
	public static final EngineeringUnits DEGREES_CELSIUS_PER_HOUR = register(91, "degrees-celsius-per-hour");
	public static final EngineeringUnits DEGREES_CELSIUS_PER_MINUTE = register(92, "degrees-celsius-per-minute");
	public static final EngineeringUnits DEGREES_FAHRENHEIT_PER_HOUR = register(93, "degrees-fahrenheit-per-hour");
	public static final EngineeringUnits DEGREES_FAHRENHEIT_PER_MINUTE = register(94, "degrees-fahrenheit-per-minute");
	public static final EngineeringUnits JOULE_SECONDS = register(183, "joule-seconds");
	public static final EngineeringUnits KILOGRAMS_PER_CUBIC_METER = register(186, "kilograms-per-cubic-meter");
	public static final EngineeringUnits KW_HOURS_PER_SQUARE_METER = register(137, "kw-hours-per-square-meter");
	public static final EngineeringUnits KW_HOURS_PER_SQUARE_FOOT = register(138, "kw-hours-per-square-foot");
	public static final EngineeringUnits MEGAJOULES_PER_SQUARE_METER = register(139, "megajoules-per-square-meter");
	public static final EngineeringUnits MEGAJOULES_PER_SQUARE_FOOT = register(140, "megajoules-per-square-foot");
	/**
	 * Code 95. It is registered like every other constant, so valueOf(95) returns this object
	 * rather than an unnamed instance.
	 */
	public static final EngineeringUnits NO_UNITS = register(95, "no-units");
	public static final EngineeringUnits NEWTON_SECONDS = register(187, "newton-seconds");
	public static final EngineeringUnits NEWTONS_PER_METER = register(188, "newtons-per-meter");
	public static final EngineeringUnits PARTS_PER_MILLION = register(96, "parts-per-million");
	public static final EngineeringUnits PARTS_PER_BILLION = register(97, "parts-per-billion");
	public static final EngineeringUnits PERCENT = register(98, "percent");
	public static final EngineeringUnits PERCENT_OBSCURATION_PER_FOOT = register(143, "percent-obscuration-per-foot");
	public static final EngineeringUnits PERCENT_OBSCURATION_PER_METER = register(144, "percent-obscuration-per-meter");
	public static final EngineeringUnits PERCENT_PER_SECOND = register(99, "percent-per-second");
	public static final EngineeringUnits PERCENT_PER_MINUTE = register(47881, "percent-per-minute");
	public static final EngineeringUnits PERCENT_PER_HOUR = register(47882, "percent-per-hour");
	public static final EngineeringUnits PERCENT_PER_DAY = register(47883, "percent-per-day");
	public static final EngineeringUnits PER_MINUTE = register(100, "per-minute");
	public static final EngineeringUnits PER_SECOND = register(101, "per-second");
	public static final EngineeringUnits PSI_PER_DEGREE_FAHRENHEIT = register(102, "psi-per-degree-fahrenheit");
	public static final EngineeringUnits RADIANS = register(103, "radians");
	public static final EngineeringUnits RADIANS_PER_SECOND = register(184, "radians-per-second");
	public static final EngineeringUnits REVOLUTIONS_PER_MINUTE = register(104, "revolutions-per-minute");
	public static final EngineeringUnits SQUARE_METERS_PER_NEWTON = register(185, "square-meters-per-newton");
	public static final EngineeringUnits WATTS_PER_METER_PER_DEGREE_KELVIN = register(189, "watts-per-meter-per-degree-kelvin");
	public static final EngineeringUnits WATTS_PER_SQUARE_METER_DEGREE_KELVIN = register(141, "watts-per-square-meter-degree-kelvin");
	public static final EngineeringUnits PER_MILLE = register(207, "per-mille");
	public static final EngineeringUnits PER_MILLION = register(47884, "per-million");
	public static final EngineeringUnits PER_BILLION = register(47885, "per-billion");
	public static final EngineeringUnits GRAMS_PER_GRAM = register(208, "grams-per-gram");
	public static final EngineeringUnits MICROGRAMS_PER_GRAM = register(47886, "micrograms-per-gram");
	public static final EngineeringUnits NANOGRAMS_PER_GRAM = register(47887, "nanograms-per-gram");
	public static final EngineeringUnits KILOGRAMS_PER_KILOGRAM = register(209, "kilograms-per-kilogram");
	public static final EngineeringUnits GRAMS_PER_KILOGRAM = register(210, "grams-per-kilogram");
	public static final EngineeringUnits MILLIGRAMS_PER_GRAM = register(211, "milligrams-per-gram");
	public static final EngineeringUnits MILLIGRAMS_PER_KILOGRAM = register(212, "milligrams-per-kilogram");
	public static final EngineeringUnits MICROGRAMS_PER_KILOGRAM = register(47888, "micrograms-per-kilogram");
	public static final EngineeringUnits NANOGRAMS_PER_KILOGRAM = register(47889, "nanograms-per-kilogram");
	public static final EngineeringUnits GRAMS_PER_MILLILITER = register(213, "grams-per-milliliter");
	public static final EngineeringUnits MILLIGRAMS_PER_MILLILITER = register(47890, "milligrams-per-milliliter");
	public static final EngineeringUnits MICROGRAMS_PER_MILLILITER = register(47891, "micrograms-per-milliliter");
	public static final EngineeringUnits NANOGRAMS_PER_MILLILITER = register(47892, "nanograms-per-milliliter");
	public static final EngineeringUnits KILOGRAMS_PER_LITER = register(47893, "kilograms-per-liter");
	public static final EngineeringUnits GRAMS_PER_LITER = register(214, "grams-per-liter");
	public static final EngineeringUnits MILLIGRAMS_PER_LITER = register(215, "milligrams-per-liter");
	public static final EngineeringUnits MICROGRAMS_PER_LITER = register(216, "micrograms-per-liter");
	public static final EngineeringUnits NANOGRAMS_PER_LITER = register(47894, "nanograms-per-liter");
	public static final EngineeringUnits GRAMS_PER_CUBIC_METER = register(217, "grams-per-cubic-meter");
	public static final EngineeringUnits MILLIGRAMS_PER_CUBIC_METER = register(218, "milligrams-per-cubic-meter");
	public static final EngineeringUnits MICROGRAMS_PER_CUBIC_METER = register(219, "micrograms-per-cubic-meter");
	public static final EngineeringUnits NANOGRAMS_PER_CUBIC_METER = register(220, "nanograms-per-cubic-meter");
	public static final EngineeringUnits GRAMS_PER_CUBIC_CENTIMETER = register(221, "grams-per-cubic-centimeter");
	public static final EngineeringUnits MILLIGRAMS_PER_CUBIC_CENTIMETER = register(47895, "milligrams-per-cubic-centimeter");
	public static final EngineeringUnits MICROGRAMS_PER_CUBIC_CENTIMETER = register(47896, "micrograms-per-cubic-centimeter");
	public static final EngineeringUnits NANOGRAMS_PER_CUBIC_CENTIMETER = register(47897, "nanograms-per-cubic-centimeter");
	public static final EngineeringUnits PARTICLES_PER_CUBIC_FOOT = register(47968, "particles-per-cubic-foot");
	public static final EngineeringUnits PARTICLES_PER_CUBIC_METER = register(47969, "particles-per-cubic-meter");
	public static final EngineeringUnits PICOCURIES_PER_LITER = register(47970, "picocuries-per-liter");
	public static final EngineeringUnits BECQUERELS_PER_CUBIC_METER = register(47971, "becquerels-per-cubic-meter");
	public static final EngineeringUnits BECQUERELS = register(222, "becquerels");
	public static final EngineeringUnits KILOBECQUERELS = register(223, "kilobecquerels");
	public static final EngineeringUnits MEGABECQUERELS = register(224, "megabecquerels");
	public static final EngineeringUnits GRAY = register(225, "gray");
	public static final EngineeringUnits MILLIGRAY = register(226, "milligray");
	public static final EngineeringUnits MICROGRAY = register(227, "microgray");
	public static final EngineeringUnits SIEVERTS = register(228, "sieverts");
	public static final EngineeringUnits MILLISIEVERTS = register(229, "millisieverts");
	public static final EngineeringUnits MICROSIEVERTS = register(230, "microsieverts");
	public static final EngineeringUnits MICROSIEVERTS_PER_HOUR = register(231, "microsieverts-per-hour");
	public static final EngineeringUnits DECIBELS_A = register(232, "decibels-a");
	public static final EngineeringUnits NEPHELOMETRIC_TURBIDITY_UNIT = register(233, "nephelometric-turbidity-unit");
	public static final EngineeringUnits PH = register(234, "ph");
	public static final EngineeringUnits GRAMS_PER_SQUARE_METER = register(235, "grams-per-square-meter");
	public static final EngineeringUnits MINUTES_PER_DEGREE_KELVIN = register(236, "minutes-per-degree-kelvin");
	public static final EngineeringUnits DEGREES_LOVIBOND = register(47816, "degrees-lovibond");
	public static final EngineeringUnits ALCOHOL_BY_VOLUME = register(47817, "alcohol-by-volume");
	public static final EngineeringUnits INTERNATIONAL_BITTERING_UNITS = register(47818, "international-bittering-units");
	public static final EngineeringUnits EUROPEAN_BITTERNESS_UNITS = register(47819, "european-bitterness-units");
	public static final EngineeringUnits DEGREES_PLATO = register(47820, "degrees-plato");
	public static final EngineeringUnits SPECIFIC_GRAVITY = register(47821, "specific-gravity");
	public static final EngineeringUnits EUROPEAN_BREWING_CONVENTION = register(47822, "european-brewing-convention");
	public static final EngineeringUnits MILS_PER_YEAR = register(47915, "mils-per-year");
	public static final EngineeringUnits MILLIMETERS_PER_YEAR = register(47916, "millimeters-per-year");
	public static final EngineeringUnits PULSES_PER_MINUTE = register(47917, "pulses-per-minute");
	/**
	 * Eight data-rate constants at consecutive codes 47929 to 47936: four bit rates followed by
	 * four byte rates, each set scaling from base to giga.
	 */
	public static final EngineeringUnits BITS_PER_SECOND = register(47929, "bits-per-second");
	public static final EngineeringUnits KILOBITS_PER_SECOND = register(47930, "kilobits-per-second");
	public static final EngineeringUnits MEGABITS_PER_SECOND = register(47931, "megabits-per-second");
	public static final EngineeringUnits GIGABITS_PER_SECOND = register(47932, "gigabits-per-second");
	public static final EngineeringUnits BYTES_PER_SECOND = register(47933, "bytes-per-second");
	public static final EngineeringUnits KILOBYTES_PER_SECOND = register(47934, "kilobytes-per-second");
	public static final EngineeringUnits MEGABYTES_PER_SECOND = register(47935, "megabytes-per-second");
	public static final EngineeringUnits GIGABYTES_PER_SECOND = register(47936, "gigabytes-per-second");
	/**
	 * SITE_UNIT1 to SITE_UNIT10 take consecutive codes 47958 to 47967. For example, valueOf(47960)
	 * returns SITE_UNIT3.
	 */
	public static final EngineeringUnits SITE_UNIT1 = register(47958, "site-unit1");
	public static final EngineeringUnits SITE_UNIT2 = register(47959, "site-unit2");
	public static final EngineeringUnits SITE_UNIT3 = register(47960, "site-unit3");
	public static final EngineeringUnits SITE_UNIT4 = register(47961, "site-unit4");
	public static final EngineeringUnits SITE_UNIT5 = register(47962, "site-unit5");
	public static final EngineeringUnits SITE_UNIT6 = register(47963, "site-unit6");
	public static final EngineeringUnits SITE_UNIT7 = register(47964, "site-unit7");
	public static final EngineeringUnits SITE_UNIT8 = register(47965, "site-unit8");
	public static final EngineeringUnits SITE_UNIT9 = register(47966, "site-unit9");
	public static final EngineeringUnits SITE_UNIT10 = register(47967, "site-unit10");
	/**
	 * Six constants at consecutive codes 47973 to 47978, alternating Celsius and Fahrenheit for
	 * hours, minutes and seconds.
	 */
	public static final EngineeringUnits DEGREE_HOURS_CELSIUS = register(47973, "degree-hours-celsius");
	public static final EngineeringUnits DEGREE_HOURS_FAHRENHEIT = register(47974, "degree-hours-fahrenheit");
	public static final EngineeringUnits DEGREE_MINUTES_CELSIUS = register(47975, "degree-minutes-celsius");
	public static final EngineeringUnits DEGREE_MINUTES_FAHRENHEIT = register(47976, "degree-minutes-fahrenheit");
	public static final EngineeringUnits DEGREE_SECONDS_CELSIUS = register(47977, "degree-seconds-celsius");
	public static final EngineeringUnits DEGREE_SECONDS_FAHRENHEIT = register(47978, "degree-seconds-fahrenheit");
	public static final EngineeringUnits OHM_METER_SQUARED_PER_METER = register(237, "ohm-meter-squared-per-meter");
	public static final EngineeringUnits AMPERE_SECONDS = register(238, "ampere-seconds");
	public static final EngineeringUnits VOLT_AMPERE_HOURS = register(239, "volt-ampere-hours");
	public static final EngineeringUnits KILOVOLT_AMPERE_HOURS = register(240, "kilovolt-ampere-hours");
	public static final EngineeringUnits MEGAVOLT_AMPERE_HOURS = register(241, "megavolt-ampere-hours");
	public static final EngineeringUnits VOLT_AMPERE_REACTIVE_HOURS = register(242, "volt-ampere-reactive-hours");
	public static final EngineeringUnits KILOVOLT_AMPERE_REACTIVE_HOURS = register(243, "kilovolt-ampere-reactive-hours");
	public static final EngineeringUnits MEGAVOLT_AMPERE_REACTIVE_HOURS = register(244, "megavolt-ampere-reactive-hours");
	public static final EngineeringUnits VOLT_SQUARE_HOURS = register(245, "volt-square-hours");
	public static final EngineeringUnits AMPERE_SQUARE_HOURS = register(246, "ampere-square-hours");
	public static final EngineeringUnits JOULE_PER_HOURS = register(247, "joule-per-hours");
	public static final EngineeringUnits CUBIC_FEET_PER_DAY = register(248, "cubic-feet-per-day");
	public static final EngineeringUnits CUBIC_METERS_PER_DAY = register(249, "cubic-meters-per-day");
	public static final EngineeringUnits WATT_HOURS_PER_CUBIC_METER = register(250, "watt-hours-per-cubic-meter");
	public static final EngineeringUnits JOULES_PER_CUBIC_METER = register(251, "joules-per-cubic-meter");
	public static final EngineeringUnits MOLE_PERCENT = register(252, "mole-percent");
	public static final EngineeringUnits PASCAL_SECONDS = register(253, "pascal-seconds");
	public static final EngineeringUnits MILLION_STANDARD_CUBIC_FEET_PER_MINUTE = register(254, "million-standard-cubic-feet-per-minute");
	/**
	 * Code 47808 is the lowest number in the high band used by this class.
	 */
	public static final EngineeringUnits STANDARD_CUBIC_FEET_PER_DAY = register(47808, "standard-cubic-feet-per-day");
	public static final EngineeringUnits MILLION_STANDARD_CUBIC_FEET_PER_DAY = register(47809, "million-standard-cubic-feet-per-day");
	public static final EngineeringUnits THOUSAND_CUBIC_FEET_PER_DAY = register(47810, "thousand-cubic-feet-per-day");
	public static final EngineeringUnits THOUSAND_STANDARD_CUBIC_FEET_PER_DAY = register(47811, "thousand-standard-cubic-feet-per-day");
	public static final EngineeringUnits POUNDS_MASS_PER_DAY = register(47812, "pounds-mass-per-day");
	public static final EngineeringUnits MILLIREMS = register(47814, "millirems");
	/**
	 * Last registered constant. A new unit is found by valueOf and decode only if it is created
	 * through register. A constant built any other way would be unknown to the map, and decoding
	 * its number would produce an unnamed instance instead.
	 */
	public static final EngineeringUnits MILLIREMS_PER_HOUR = register(47815, "millirems-per-hour");
	/**
	 * The unit code. It is the map key set by register, the value that encode writes, and the
	 * value that number() returns. It is fixed at construction.
	 */
	private final int number;
	/**
	 * Text returned by bacnetName and toString. For registered constants it is the hyphenated
	 * string passed to register. For instances made by valueOf for unknown codes it is
	 * "unnamed-value-" followed by the number.
	 */
	private final String bacnetName;

	/**
	 * Private, so only register and valueOf create instances. Code outside this class cannot add
	 * named constants or register new codes.
	 */
	private EngineeringUnits(final int number, final String bacnetName) {
		this.number = number;
		this.bacnetName = bacnetName;
	}

	/**
	 * Builds the instance, stores it under its number and returns that same object, so the public
	 * field and the map entry are one object; that is what keeps identity comparisons working.
	 * ConcurrentHashMap.put replaces any earlier entry with the same key. If two calls used one
	 * number, valueOf would return the later constant while the earlier field still held its own
	 * object.
	 */
	private static EngineeringUnits register(final int number, final String bacnetName) {
		final EngineeringUnits value = new EngineeringUnits(number, bacnetName);
		BY_NUMBER.put(number, value);
		return value;
	}

	/**
	 * Looks the number up in the registry filled during class initialization. For example,
	 * valueOf(62) returns the DEGREES_CELSIUS object itself. valueOf(300), a code with no entry,
	 * returns a new instance named "unnamed-value-300". Negative input takes the same path; -5
	 * gives the name "unnamed-value--5".
	 */
	public static EngineeringUnits valueOf(final int number) {
		final EngineeringUnits known = BY_NUMBER.get(number);
		if (known != null) {
			return known;
		}
		// The fallback instance is not put into the map, so the registry keeps only declared
		// constants. Each call for the same unknown code allocates a separate object, and those
		// objects do not compare equal.
		return new EngineeringUnits(number, "unnamed-value-" + number);
	}

	/**
	 * Returns the stored code, which is the same number encode writes and the one valueOf was
	 * called with.
	 */
	@Override
	public int number() {
		return number;
	}

	/**
	 * Returns the hyphenated name for registered constants, or the "unnamed-value-" text for
	 * instances valueOf built for unknown codes.
	 */
	@Override
	public String bacnetName() {
		return bacnetName;
	}

	/**
	 * Allocates an Enumerated holding the code on every call and delegates to its single-argument
	 * encode. The matching reader is decode(DecodeBuffer). Unnamed instances encode their number
	 * exactly like registered ones, so an unknown code read in can be written out unchanged.
	 */
	@Override
	public void encode(final EncodeBuffer buffer) {
		new Enumerated(number).encode(buffer);
	}

	/**
	 * Same as the single-argument form, but passes a context tag number through to Enumerated. The
	 * reader has to call decode with the same contextTagNumber; for example, a value written with
	 * tag 3 is read back with decode(buffer, 3).
	 */
	public void encode(final EncodeBuffer buffer, final int contextTagNumber) {
		new Enumerated(number).encode(buffer, contextTagNumber);
	}

	/**
	 * Reads an Enumerated, casts its value with (int) and resolves it through valueOf. If value()
	 * has a wider integral type, Java's narrowing cast keeps only the low 32 bits. A decoded 62
	 * yields DEGREES_CELSIUS; a decoded 500 yields a new instance named "unnamed-value-500".
	 * Nothing here catches exceptions, so any failure thrown by Enumerated.decode reaches the
	 * caller unchanged.
	 */
	public static EngineeringUnits decode(final DecodeBuffer buffer) {
		return valueOf((int) Enumerated.decode(buffer).value());
	}

	/**
	 * Context-tagged counterpart of the single-argument decode. The tag number is passed to
	 * Enumerated.decode, and the result goes through the same int cast and valueOf lookup, with
	 * the same known and unknown outcomes.
	 */
	public static EngineeringUnits decode(final DecodeBuffer buffer, final int contextTagNumber) {
		return valueOf((int) Enumerated.decode(buffer, contextTagNumber).value());
	}

	/**
	 * Returns bacnetName, so string concatenation and logging show names such as "kilowatt-hours"
	 * for registered constants and "unnamed-value-300" for unknown codes, never the bare number.
	 */
	@Override
	public String toString() {
		return bacnetName;
	}
}
