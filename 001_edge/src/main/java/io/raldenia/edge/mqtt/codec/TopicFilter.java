package io.raldenia.edge.mqtt.codec;

/**
 * Topic filter matching: {@code +} matches one level, {@code #} (last) matches the parent level and
 * everything below it, and topics starting with {@code $} are not matched by a leading wildcard.
 */
public final class TopicFilter {

    private TopicFilter() {
    }

    public static boolean matches(final String filter, final String topic) {
        if (topic.startsWith("$") && (filter.startsWith("+") || filter.startsWith("#"))) {
            return false;
        }
        final String[] f = filter.split("/", -1);
        final String[] t = topic.split("/", -1);
        for (int i = 0; i < f.length; i++) {
            if (f[i].equals("#")) {
                return true;
            }
            if (i >= t.length || !(f[i].equals("+") || f[i].equals(t[i]))) {
                return false;
            }
        }
        return f.length == t.length;
    }
}
