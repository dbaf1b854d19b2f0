/*
 * Stand-in for the SMS network and the score server behind its numbers: not part of the game.
 * MicroEmulator loads it with "--impl SmsCentre"; it takes the sms:// connections of the suite
 * and delivers each message sent as one line on standard output: "SMS to <address>: <payload>".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorDelegate;

public class SmsCentre implements ImplementationInitialization, ConnectorDelegate, MessageConnection {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
    }

    public Connection open(String name) {
        return new SmsCentre();
    }

    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        System.out.println("SMS to " + message.getAddress() + ": " + ((TextMessage) message).getPayloadText());
    }

    public void close() {
    }

    static class Text implements TextMessage {
        private String address;
        private String payload;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return payload;
        }

        public void setPayloadText(String payload) {
            this.payload = payload;
        }

        public Date getTimestamp() {
            return null;
        }
    }

    // what the interfaces force beyond the calls of the suite
    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    public Connection open(String name, int mode) {
        return null;
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return null;
    }

    public DataInputStream openDataInputStream(String name) {
        return null;
    }

    public DataOutputStream openDataOutputStream(String name) {
        return null;
    }

    public InputStream openInputStream(String name) {
        return null;
    }

    public OutputStream openOutputStream(String name) {
        return null;
    }

    public Message newMessage(String type, String address) {
        return null;
    }

    public int numberOfSegments(Message message) {
        return 0;
    }

    public Message receive() {
        return null;
    }

    public void setMessageListener(MessageListener listener) {
    }
}
