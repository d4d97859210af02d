/*
 * Pairs a command code with its decoded arguments.
 */
package unnamed;

/**
 * One script or route command: its code and the arguments GameData.readValue read for it.
 */
public final class ObjectProperty {
   public int type;
   public Object[] args;
}
