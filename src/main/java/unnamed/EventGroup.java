/*
 * A field-only holder for a common event's command list.
 */
package unnamed;

/**
 * A common event: a command list that command 8 runs in the caller's context.
 */
public final class EventGroup {
   public ObjectProperty[] commands;
}
