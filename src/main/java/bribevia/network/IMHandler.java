/*
 * Handles incoming messages for a session and names the message class it accepts.
 */
package bribevia.network;

public interface IMHandler {
    void handle(Session session, Object message) throws Exception;

    Class<? extends AMessage> getMessageType();
}
