package io.raldenia.edge.simulators;

import java.util.HashMap;
import java.util.Map;

/**
 * The options a simulator was started with: {@code --key value} pairs, and bare {@code --flag}s
 * (followed by the end of input or by another {@code --…}) that read back as {@code "true"}. The
 * last occurrence of a key wins. Callers strip any subcommand first.
 */
final class SimArgs {

  private final Map<String, String> values;

  private SimArgs(Map<String, String> values) {
    this.values = values;
  }

  static SimArgs parse(String[] args) {
    Map<String, String> values = new HashMap<>();
    for (int i = 0; i < args.length; i++) {
      if (!args[i].startsWith("--")) {
        continue;
      }
      String key = args[i].substring(2);
      if (i + 1 < args.length && !args[i + 1].startsWith("--")) {
        values.put(key, args[++i]);
      } else {
        values.put(key, "true");
      }
    }
    return new SimArgs(values);
  }

  String get(String key, String dflt) {
    return values.getOrDefault(key, dflt);
  }

  int getInt(String key, int dflt) {
    String value = values.get(key);
    return value == null ? dflt : Integer.parseInt(value);
  }

  boolean has(String key) {
    return values.containsKey(key);
  }

  boolean flag(String key) {
    return has(key);
  }
}
