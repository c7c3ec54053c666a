package io.raldenia.edge.bacnet.transport.sc;

/**
 * Thrown when the hub rejects a {@code Connect-Request} with a
 * {@code BVLC-Result}. Records the reported error class + code so callers can
 * check for the specific failure (e.g. duplicate VMAC).
 */
public final class ScConnectRejectedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /** Error code reported when the VMAC is already registered. */
    public static final int ERROR_CODE_NODE_DUPLICATE_VMAC = 151;

    private final int errorClass;
    private final int errorCode;
    private final String errorDetails;

    public ScConnectRejectedException(final int errorClass, final int errorCode, final String errorDetails) {
        // Details are appended in parentheses only when non-null and non-empty, e.g. class 7, code
        // 151, no details gives "Connect-Request rejected: errorClass=7 errorCode=151".
        super("Connect-Request rejected: errorClass=" + errorClass
              + " errorCode=" + errorCode
              + (errorDetails == null || errorDetails.isEmpty() ? "" : " (" + errorDetails + ")"));
        this.errorClass = errorClass;
        this.errorCode = errorCode;
        this.errorDetails = errorDetails;
    }

    public int errorClass() { return errorClass; }
    public int errorCode() { return errorCode; }
    public String errorDetails() { return errorDetails; }

    /** True when the rejection was the 'VMAC already registered' duplicate case. */
    public boolean isDuplicateVmac() {
        // Only the code is compared; the error class is not consulted.
        return errorCode == ERROR_CODE_NODE_DUPLICATE_VMAC;
    }
}
