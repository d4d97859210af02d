/*
 * Holds one actor's route: its commands in order, plus two flags for how the route repeats and how
 * it handles blocked steps.
 */
package unnamed;

/**
 * A move route (commands 70..87). loop repeats the route; passThrough lets a blocked step count as
 * done, so the actor passes through.
 */
public final class MoveCommand {
   public ObjectProperty[] commands;
   public boolean loop;
   public boolean passThrough;
}
