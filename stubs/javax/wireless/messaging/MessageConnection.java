/*
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
 * the game calls. No host here implements it, so Connector.open("sms://...") is refused and
 * nothing is ever sent.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Lacks receive and message listeners, unlike JSR 120.
 */
public interface MessageConnection extends Connection {
   String TEXT_MESSAGE = "text";

   Message newMessage(String type);

   void send(Message message) throws IOException;
}
