/*
 * SmsSender sends one text message through the Wireless Messaging API on its own thread. send
 * stores the number and text and starts a thread whose run calls sendMessage, which reports back
 * through the subclass's onFailure or onSuccess. isSupported reports whether the messaging classes
 * exist and whether sending is neither paused nor switched off by an earlier failure.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public abstract class SmsSender implements Runnable {

   private String number;

   public String text;
   public boolean sent = false, retryAllowed=true, paused;

   public final boolean send(String address, String text_) {

      number = address;
      text = text_;

      new Thread(this).start();
      return sent;
   }

   private void sendMessage() {

      MessageConnection conn;
      System.out.println(number);
      String address = "sms://" + number;

      sent = false;

      // A missing messaging class reports failure without clearing retryAllowed, unlike an open or
      // send error.
      try
        {Class.forName("javax.wireless.messaging.MessageConnection");}
        catch (ClassNotFoundException e)
        {
            onFailure();
            return;
        }

      try
      {
         conn = (MessageConnection) Connector.open(address);
      } catch (Exception e) {
            
         System.out.println("SEND EX: " + e.getMessage());
         sent = false;
         // With retryAllowed false, isSupported returns false until the field is set true again.
         retryAllowed = false;
            
         // callback
         onFailure();
         return;
      }

      TextMessage msg = (TextMessage) conn.newMessage("text");
      msg.setAddress(address);
      msg.setPayloadText(text);

        try {
            conn.send(msg);
        } catch (Exception e) {

            sent = false;
            retryAllowed = false;
            System.out.println("SEND EX OTHER2: " + e.getMessage());

            // callback
            onFailure();
        return;
        }

      try
        {conn.close();}
        catch (IOException e)
        {}

      // success!
      sent = true;

      // callback
      onSuccess();
   }

   public final boolean isSupported() {

      try
        {Class.forName("javax.wireless.messaging.MessageConnection");}
        catch (Exception e)
        {return false;}

      if (!paused && retryAllowed)
         return true;

      return false;
   }

   public abstract void onFailure();

   public abstract void onSuccess();

   public SmsSender() {
      number = null;
   }
   public void run() {
      sendMessage();  
   }
}
