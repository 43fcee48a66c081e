/*
 * Adapts one reflected handler method to IMHandler, so the dispatcher stores it alongside plain
 * handlers. A proxy cycles through setReferences, handle and clearReferences, which lets the
 * dispatcher pool and reuse it.
 */
package bribevia.network;

import java.lang.reflect.Method;

/**
 * 消息处理函数代理。
 */
public final class MessageHandlerProxy implements IMHandler {
	
	/**
	 * Chooses the invocation target: null for a static method, obj otherwise.
	 */
	private boolean isStatic;
	private Object obj;
	private Method method;
	private Class<? extends AMessage> messageType;

	public void setReferences(Object obj, Method method, Class<? extends AMessage> messageType) {
		this.isStatic = false;
		this.obj = obj;
		this.method = method;
		this.messageType = messageType;
	}
	
	public void setReferences(Method method, Class<? extends AMessage> messageType) {
		this.isStatic = true;
		this.obj = null;
		this.method = method;
		this.messageType = messageType;
	}
	
	/**
	 * Leaves isStatic as it was; after clearing, handle throws on the null method and
	 * getMessageType returns null.
	 */
	public void clearReferences() {
		this.obj = null;
		this.method = null;
		this.messageType = null;
	}

	@Override
	public void handle(Session session, Object message) throws Exception {
		if (method == null) {
			throw new RuntimeException("\u5904\u7406MessageHandleProxy\u65f6\u53d1\u751f\u5f02\u5e38\uff01method\u4e3a\u7a7a\uff0c\u8003\u8651\u662f\u5426setReferences");
		}
		if (isStatic) {
			// Exceptions thrown inside the target method arrive wrapped in
			// InvocationTargetException, and handle propagates them.
			method.invoke(null, session, message);
		} else {
			if (obj == null) {
				throw new RuntimeException("\u5904\u7406MessageHandleProxy\u65f6\u53d1\u751f\u5f02\u5e38\uff01obj\u4e3a\u7a7a\uff0c\u8003\u8651\u662f\u5426setReferences");
			}
			method.invoke(obj, session, message);
		}
	}

	@Override
	public Class<? extends AMessage> getMessageType() {
		return messageType;
	}
	
}
