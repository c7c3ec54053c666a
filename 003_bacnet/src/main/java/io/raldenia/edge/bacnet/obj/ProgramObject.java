/*
 * Models a BACnet program object whose only writable property, the program-change request, sets
 * the reported program state and halt reason. A write decodes one request and then updates all
 * three fields from it. Reads go through suppliers that read volatile fields, so they see the most
 * recent write.
 */
package io.raldenia.edge.bacnet.obj;

import io.raldenia.edge.bacnet.type.enumerated.ObjectType;
import io.raldenia.edge.bacnet.type.enumerated.ProgramError;
import io.raldenia.edge.bacnet.type.enumerated.ProgramRequest;
import io.raldenia.edge.bacnet.type.enumerated.ProgramState;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;
import io.raldenia.edge.bacnet.type.primitive.BitString;
import io.raldenia.edge.bacnet.type.primitive.CharacterString;
import io.raldenia.edge.bacnet.type.primitive.ObjectIdentifier;

/** Standard BACnet Program object. */
public final class ProgramObject extends BacnetObject {

  private static final int STATUS_FLAGS_LENGTH = 4;

  /**
   * These fields are volatile so that reads on other threads see the latest written request and
   * its derived state.
   */
  private volatile ProgramState programState = ProgramState.IDLE;
  private volatile ProgramRequest programChange = ProgramRequest.READY;
  private volatile ProgramError reasonForHalt = ProgramError.NORMAL;
  private volatile String description;

  public ProgramObject(int instanceNumber, String objectName, String description) {
    super(new ObjectIdentifier(ObjectType.PROGRAM.number(), instanceNumber), objectName);
    this.description = description;

    // The supplier captures the constructor argument, and no writer is registered for the
    // description.
    registerProperty(PropertyIdentifier.DESCRIPTION, () -> new CharacterString(description));
    registerProperty(PropertyIdentifier.PROGRAM_STATE, () -> programState);
    registerProperty(PropertyIdentifier.PROGRAM_CHANGE, () -> programChange);
    registerProperty(PropertyIdentifier.REASON_FOR_HALT, () -> reasonForHalt);
    registerProperty(PropertyIdentifier.STATUS_FLAGS, this::statusFlags);

    registerWritableProperty(PropertyIdentifier.PROGRAM_CHANGE, this::setProgramChange);
  }

  public ProgramState programState() {
    return programState;
  }

  public ProgramRequest programChange() {
    return programChange;
  }

  public ProgramError reasonForHalt() {
    return reasonForHalt;
  }

  private void setProgramChange(byte[] valueBytes) {
    ProgramRequest request = decodeSingleValue(valueBytes, ProgramRequest::decode);
    this.programChange = request;
    this.programState = programStateFor(request);
    // Only HALT sets the halt reason to PROGRAM; every other request resets it to NORMAL. For
    // example, RUN after HALT gives RUNNING with reason NORMAL.
    this.reasonForHalt = request == ProgramRequest.HALT ? ProgramError.PROGRAM : ProgramError.NORMAL;
  }

  private static ProgramState programStateFor(ProgramRequest request) {
    if (request == ProgramRequest.READY
        || request == ProgramRequest.LOAD
        || request == ProgramRequest.UNLOAD) {
      return ProgramState.IDLE;
    }
    if (request == ProgramRequest.RUN || request == ProgramRequest.RESTART) {
      return ProgramState.RUNNING;
    }
    if (request == ProgramRequest.HALT) {
      return ProgramState.HALTED;
    }
    // Any request not listed above falls back to IDLE.
    return ProgramState.IDLE;
  }

  public String description() {
    return description;
  }

  private BitString statusFlags() {
    // All four status flags are always false, because nothing in this object ever sets them.
    boolean[] flags = new boolean[STATUS_FLAGS_LENGTH];
    return new BitString(flags);
  }
}
