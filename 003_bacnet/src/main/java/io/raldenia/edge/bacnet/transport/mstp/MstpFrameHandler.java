package io.raldenia.edge.bacnet.transport.mstp;

/**
 * Receives data and test-response frames completed by the MS/TP MAC layer.
 */
public interface MstpFrameHandler {

    /** Called for a data frame that expects a reply from this station. */
    void onDataExpectingReply(MstpFrame frame);

    /** Called for a data frame that expects no reply. */
    void onDataNotExpectingReply(MstpFrame frame);

    /** Called for a test response; ignored by default. */
    default void onTestResponse(final MstpFrame frame) {
    }
}
