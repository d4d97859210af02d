/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
 * the game calls.
 */
package javax.wireless.messaging;

/**
 * Declares none of the real interface's methods.
 */
public interface Message {
}
