/*
 * Base for request/response handlers: handle checks the session and message, then creates an empty
 * response of type B through reflection and copies the request's rpcId into it. It passes request,
 * response and a Reply to run. The subclass fills in the response and calls reply.run to send it,
 * which throws if the session has been disposed by then. getMessageType reports the request type
 * A.
 */
package bribevia.network;

import bribevia.tools.GenericSuperclassUtil;

public abstract class AMRpcHandler<A extends ARequest, B extends AResponse> implements IMHandler {
    private final String TAG = "AMRpcHandler";

    public void handle(final Session session, Object message) throws Exception {
        if (session.isDisposed()) {
            throw new Exception("handle error! session is disposed!");
        }
        if (message == null) {
            throw new Exception("handle error! message is null!");
        }

        final A request = (A) message;

        if (responseType == null) {
            responseType = (Class<? extends AMessage>) GenericSuperclassUtil.getActualTypeArgument(this.getClass(), 1);
        }
        // Class.newInstance needs an accessible no-argument constructor on B; otherwise handle
        // throws.
        final B response = (B) responseType.newInstance();
        response.rpcId = request.rpcId;

        Reply reply = new Reply() {
            public void run() {
                if (session.isDisposed()) {
                    throw new RuntimeException("reply failed! session is disposed");
                }
                session.send(response);
            }
        };
        run(session, request, response, reply);
    }

    public interface Reply {
        void run();
    }

    public abstract void run(Session session, A request, B response, Reply reply) throws Exception;

    private Class<? extends AMessage> requestType;
    private Class<? extends AMessage> responseType;

    public Class<? extends AMessage> getMessageType() {
        if (requestType == null) {
            requestType = (Class<? extends AMessage>) GenericSuperclassUtil.getActualTypeArgument(this.getClass(), 0);
        }
        return requestType;
    }
}
