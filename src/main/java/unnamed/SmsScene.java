/*
 * Shows the purchase text from the static info over a black screen. It then either sends the text
 * as a message or cancels, and returns to the screen that opened it. finish clears the keys so the
 * parent does not react to the same press.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The purchase by text message that command 46 asks for. It shows the message's text and asks
 * to send it; GameData.level tells the script the outcome (0 bought, 1 not). A hidden purchase
 * that was bought is recorded in "sms" + number.
 */
public final class SmsScene implements GameScreen {
   public static SmsInfo info;
   private GameScreen parent;
   private ScrollText text;

   public SmsScene(GameScreen parent) {
      this.parent = parent;
   }

   public void load() {
      this.text = new ScrollText(info.text, 180, 150);
   }

   public void update() {
      // The text can scroll before either choice. Mask 49184 sends and 65536 cancels.
      this.text.handleScrollKeys();
      if (KeyInput.isPressed(49184)) {
         // finish runs only after send returns, so the game loop waits while the message goes out.
         this.finish(send(info.number, info.text));
      } else if (KeyInput.isPressed(65536)) {
         this.finish(false);
      }
   }

   private void finish(boolean bought) {
      GameData.level = bought ? 0 : 1;
      if (bought && info.hidden) {
         try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The record holds one boolean, true.
            new DataOutputStream(bytes).writeBoolean(true);
            GameUtil.readWriteRecord(false, bytes.toByteArray(), "sms" + info.number);
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      KeyInput.clear();
      ScreenManager.setScreen(this.parent);
   }

   /**
    * Sends the text to the number through the messaging API; false when the device refuses.
    */
   static boolean send(int number, String body) {
      try {
         MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
         TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
         message.setPayloadText(body);
         connection.send(message);
         connection.close();
         return true;
      } catch (Exception e) {
         // Any failure, from opening the connection to sending, counts as not bought.
         System.out.println("sms not sent: " + e);
         return false;
      }
   }

   public void paint(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      Panel.draw(g, 20, 60, 200, 180);
      g.setFont(Fonts.font);
      GameUtil.drawOutlinedString(g, "短信", 30, 66, Graphics.TOP | Graphics.LEFT, 16711680, 0);
      this.text.paint(g, 30, 84);
      ButtonBar.draw(g, "发送", "取消", 16777215);
   }
}
