package io.raldenia.edge.lorawan.gateway;

import java.util.Base64;
import java.util.Locale;

/**
 * An outbound {@code txpk} frame.
 *
 * <p>Immediate mode ({@code imme == true}) ignores {@code tmst}.
 * <p>Scheduled mode ({@code imme == false}) transmits at the specified
 * {@code tmst} value.
 */
public record TxpkFrame(
    boolean imme,
    long tmst,
    double freq,
    int rfch,
    int powe,
    String modu,
    String datr,
    String codr,
    boolean ipol,
    byte[] data
) {

    /**
     * Null strings get the same defaults as RxpkFrame, and data is copied.
     */
    public TxpkFrame {
        modu = modu == null ? "LORA" : modu;
        datr = datr == null ? "SF7BW125" : datr;
        codr = codr == null ? "4/5" : codr;
        data = data == null ? new byte[0] : data.clone();
    }

    @Override
    public byte[] data() {
        return data.clone();
    }

    /** Creates an immediate-mode {@link TxpkFrame}. */
    public static TxpkFrame immediate(
        final double freq, final String datr, final byte[] data) {
        // tmst is 0 because immediate mode ignores it. Both factories fix rfch 0, powe 14, codr
        // "4/5" and ipol true.
        return new TxpkFrame(true, 0, freq, 0, 14, "LORA", datr, "4/5", true, data);
    }

    /** Creates a scheduled {@link TxpkFrame}. */
    public static TxpkFrame scheduled(
        final long tmst, final double freq, final String datr, final byte[] data) {
        return new TxpkFrame(false, tmst, freq, 0, 14, "LORA", datr, "4/5", true, data);
    }

    /** Returns the JSON body for {@code PULL_RESP}. */
    public String toJson() {
        final String b64 = Base64.getEncoder().encodeToString(data);
        // Locale.ROOT keeps '.' as the decimal separator. Frequency is printed to three decimals,
        // e.g. 868.1 becomes "868.100", and size always equals the data length.
        return String.format(Locale.ROOT,
            "{\"txpk\":{\"imme\":%b,\"tmst\":%d,\"freq\":%.3f,\"rfch\":%d,\"powe\":%d"
                + ",\"modu\":\"%s\",\"datr\":\"%s\",\"codr\":\"%s\",\"ipol\":%b,\"size\":%d,\"data\":\"%s\"}}",
            imme, tmst, freq, rfch, powe, modu, datr, codr, ipol, data.length, b64);
    }
}
