/*
 * Describes one purchase: the number to send to, the message text, a kind and a hidden flag.
 */
package unnamed;

/**
 * The text-message purchase that command 46 asks for. A hidden purchase is remembered in record
 * "sms" + number once bought.
 */
public final class SmsInfo {
   public int number;
   public String text;
   public int kind;
   public boolean hidden;
}
