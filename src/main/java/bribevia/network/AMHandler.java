/*
 * Base for handlers of one message type T: handle rejects a disposed session or a null message,
 * then passes the message to run. getMessageType resolves T from the subclass's generic
 * declaration.
 */
package bribevia.network;

import bribevia.tools.GenericSuperclassUtil;

public abstract class AMHandler<T extends AMessage> implements IMHandler {
    private final String TAG = "AMHandler";

    public void handle(Session session, Object message) throws Exception {
        if (session.isDisposed()) {
            throw new Exception("handle error! session is disposed!");
        }
        if (message == null) {
            throw new Exception("handle error! message is null!");
        }
        run(session, (T) message);
    }

    public abstract void run(Session session, T message) throws Exception;

    private Class<? extends AMessage> clazz;

    public Class<? extends AMessage> getMessageType() {
        if (clazz == null) {
            // Resolved once by GenericSuperclassUtil from type argument 0 of the concrete class
            // and then cached in clazz.
            clazz = (Class<? extends AMessage>) GenericSuperclassUtil.getActualTypeArgument(this.getClass(), 0);
        }
        return clazz;
    }
}
