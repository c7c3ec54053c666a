package io.raldenia.edge.bacnet.obj.mixin;

import io.raldenia.edge.bacnet.exception.ServiceException;
import io.raldenia.edge.bacnet.obj.BacnetObject;
import io.raldenia.edge.bacnet.type.enumerated.PropertyIdentifier;

/** Abstract parent class for mixins. */
public abstract class AbstractMixin {

  /**
   * Set once at construction; subclasses reach the object's state through it.
   */
  protected final BacnetObject owner;

  /**
   * Every hook below does nothing by default, so a subclass overrides only the phases it needs;
   * validateWrite is the only hook that can reject a write, by throwing.
   */
  protected AbstractMixin(final BacnetObject owner) {
    this.owner = owner;
  }

  /**
   * Called immediately before a property is read.
   * This allows the mixin to refresh property values, e.g. elapsed_active_time.
   */
  public void beforeReadProperty(final PropertyIdentifier pid) {
    // Override in subclasses as needed.
  }

  /**
   * Called during validateWrite. Subclasses override to validate specific properties.
   */
  public void validateWrite(final PropertyIdentifier pid, final byte[] valueBytes)
      throws ServiceException {
    // Override in subclasses as needed.
  }

  /** Called after a property write has been stored. */
  public void afterWriteProperty(final PropertyIdentifier pid, final byte[] valueBytes) {
    // Override in subclasses as needed.
  }

  /** Stops any background activity the mixin started. */
  public void terminate() {
    // Override in subclasses as needed.
  }
}
