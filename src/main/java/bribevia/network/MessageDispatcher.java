/*
 * Routes each incoming message to the handlers registered for its opcode. A handler is either an
 * IMHandler registered directly, or a method marked with MessageHandler that is found by
 * reflection and wrapped in a pooled MessageHandlerProxy. Static methods are registered through a
 * class and instance methods through an object. Opcodes come from the network's MessageMgr using
 * the handler's message type, so a message class must be registered there before any handler for
 * it. Proxies are tracked per class and per object, so unregisterHandlers can remove them and
 * return them to the pool.
 */
package bribevia.network;

import bribevia.common.IDispose;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 消息分发器。
 */
public class MessageDispatcher implements IDispose {

	/**
	 * Supplies the MessageMgr used for every opcode lookup in register, unregister and proxy
	 * removal.
	 */
	private Network network;
	
	private boolean isDisposed;
	
	/** 消息处理句柄 */
	private final Hashtable<Short, LinkedList<IMHandler>> handlers = new Hashtable<Short, LinkedList<IMHandler>>();
		
	/** 消息处理对象代理缓存池 */
	private final LinkedList<MessageHandlerProxy> proxyCache = new LinkedList<MessageHandlerProxy>();
	
	
	/**
	 * Proxies created by registerHandlers(Object), keyed by the object through its equals and
	 * hashCode; a present key marks that object as registered and makes a second registration
	 * throw.
	 */
	private final HashMap<Object, ArrayList<MessageHandlerProxy>> objProxy = new HashMap<Object, ArrayList<MessageHandlerProxy>>();
	/**
	 * The same bookkeeping for static handler methods, keyed by class.
	 */
	private final HashMap<Class<?>, ArrayList<MessageHandlerProxy>> staticProxy = new HashMap<Class<?>, ArrayList<MessageHandlerProxy>>();

	/**
	 * Validated annotated methods per class, from getDeclaredMethods, so inherited methods are not
	 * included; static and instance registration share one entry, and a class with no annotated
	 * methods caches an empty list.
	 */
	private final HashMap<Class<?>, ArrayList<Method>> classMethodCache = new HashMap<Class<?>, ArrayList<Method>>();
	
	public MessageDispatcher(Network network) {
		this.isDisposed = false;
		this.network = network;
	}

	/**
	 * Appends without a duplicate check, so a handler registered twice runs twice per message; the
	 * per-opcode list is created on first use.
	 */
	private void registerHandler(short opCode, IMHandler handler) {
		LinkedList<IMHandler> hs = handlers.get(opCode);
		if (hs == null) {
			hs = new LinkedList<IMHandler>();
			handlers.put(opCode, hs);
		}
		hs.add(handler);
	}
	
	/**
	 * Removes the first equal occurrence only; the list stays in the map even when emptied, so
	 * handle then finds an empty list and runs nothing instead of throwing.
	 */
	private boolean unregisterHandler(short opCode, IMHandler handler) {
		LinkedList<IMHandler> hs = handlers.get(opCode);
		if (hs == null) {
			return false;
		}
		return hs.remove(handler);
	}
	
	/**
	 * Any failure to resolve the opcode, such as an unregistered message class, is rethrown as a
	 * RuntimeException naming the handler class.
	 */
	public final void registerHandler(IMHandler handler) {
		if (handler == null) {
			throw new RuntimeException("registerHandler failed! handler is null!");
		}
		Class<? extends AMessage> clazz = handler.getMessageType();
		if (clazz == null) {
			throw new RuntimeException("registerHandler failed! handler: " + handler.getClass().getName() + ": getMessageType() is null!");
		}
		try {
			short opCode = network.getMessageMgr().getOpCode(clazz);
			registerHandler(opCode, handler);
		} catch (Exception e) {
			throw new RuntimeException("registerHandler failed! handler: " + handler.getClass().getName() + "  " + e);
		}
	}
	
	/**
	 * The result of the private removal is discarded, so unregistering a handler that was never
	 * added does nothing.
	 */
	public final void unregisterHandler(IMHandler handler) {
		if (handler == null) {
			throw new RuntimeException("unregisterHandler failed! handler is null!");
		}
		Class<? extends AMessage> clazz = handler.getMessageType();
		if (clazz == null) {
			throw new RuntimeException("registerHandler failed! handler: " + handler.getClass().getName() + ": getMessageType() is null!");
		}
		try {
			short opCode = network.getMessageMgr().getOpCode(clazz);
			unregisterHandler(opCode, handler);
		} catch (Exception e) {
			throw new RuntimeException("unregisterHandler failed! handler: " + handler.getClass().getName() + "  " + e);
		}
	}
	
	/**
	 * Uses the object's runtime class and registers only its non-static annotated methods.
	 */
	public final void registerHandlers(Object obj) {
		if (obj == null) {
			throw new RuntimeException("registerHandlers failed! obj is null!");
		}
		registerHandlers(obj.getClass(), obj);
	}
	
	/**
	 * Keeps the class's cached method list, so registering another object of that class skips
	 * reflection.
	 */
	public final void unregisterHandlers(Object obj) {
		unregisterHandlers(obj, false);
	}
	
	public final void unregisterHandlers(Object obj, boolean clearMethodCache) {
		if (obj == null) {
			throw new RuntimeException("unregisterHandlers failed! obj is null!");
		}
		unregisterHandlers(obj.getClass(), obj, clearMethodCache);
	}
	
	/**
	 * Registers only the class's static annotated methods; there is no object to invoke instance
	 * methods on.
	 */
	public final void registerHandlers(Class<?> clazz) {
		if (clazz == null) {
			throw new RuntimeException("registerHandlers failed! clazz is null!");
		}
		registerHandlers(clazz, null);
	}
	
	public final void unregisterHandlers(Class<?> clazz) {
		unregisterHandlers(clazz, false);
	}
	
	public final void unregisterHandlers(Class<?> clazz, boolean clearMethodCache) {
		if (clazz == null) {
			throw new RuntimeException("unregisterHandlers failed! clazz is null!");
		}
		unregisterHandlers(clazz, null, clearMethodCache);
	}
	
	/**
	 * Works in three steps: scan and validate the class once, refuse a repeat registration, then
	 * bind one proxy per matching method. Example: for static onA(Session, MsgA) and instance
	 * onB(Session, MsgB), registerHandlers(Class) binds onA and returns onB's proxy to the pool,
	 * while registerHandlers(obj) does the reverse.
	 */
	private final void registerHandlers(Class<?> clazz, Object obj) {
		ArrayList<Method> methods = classMethodCache.get(clazz);
		if (methods == null) {
			methods = new ArrayList<Method>();
			
			// A method that fails validation throws before the cache is written.
			for (Method m : clazz.getDeclaredMethods()) {
				MessageHandler mh = m.getAnnotation(MessageHandler.class);
				if (mh == null) {
					continue;
				}
						
				// The first parameter must be exactly Session; the second may be any AMessage
				// subtype, and that subtype selects the opcode.
				Class<?> classes[] = m.getParameterTypes();
				if (classes.length != 2) {
					throw new RuntimeException("registerHandlers failed! " + clazz.getName() + "." + m.getName() + ": " + "\u5fc5\u987b\u6709\u4e24\u4e2a\u53c2\u6570\uff0c\u4e14\u7b2c\u4e00\u4e2a\u4e3aSession\u7c7b\u578b\uff0c\u7b2c\u4e8c\u4e2a\u4e3aAMessage\u7c7b\u578b\uff01");
				}
				if (classes[0] != Session.class || !AMessage.class.isAssignableFrom(classes[1])) {
					throw new RuntimeException("registerHandlers failed! " + clazz.getName() + "." + m.getName() + ": " + "\u5fc5\u987b\u6709\u4e24\u4e2a\u53c2\u6570\uff0c\u4e14\u7b2c\u4e00\u4e2a\u4e3aSession\u7c7b\u578b\uff0c\u7b2c\u4e8c\u4e2a\u4e3aAMessage\u7c7b\u578b\uff01");
				}
				
				// A private handler method is invoked through its proxy too.
				m.setAccessible(true);
				methods.add(m);
			}
			// Cached only once every method passed, so a failed scan is checked again next time.
			classMethodCache.put(clazz, methods);
		}
		
		// Looks in staticProxy or objProxy depending on whether an object was given.
		ArrayList<MessageHandlerProxy> proxys = (obj == null ? staticProxy.get(clazz) : objProxy.get(obj));
		if (proxys != null) {
			throw new RuntimeException("registerHandlers failed! " + clazz.getName() + ": " + "\u91cd\u590d\u6ce8\u518c\uff01");
		}
		
		for (Method m : methods) {
			try {
				@SuppressWarnings("unchecked")
				Class<? extends AMessage> messageType = (Class<? extends AMessage>) m.getParameterTypes()[1];
				// Throws if the message type is not registered in MessageMgr; the catch below
				// wraps this with the method name.
				short opCode = network.getMessageMgr().getOpCode(messageType);
				
				// Reuses a proxy released by an earlier unregister before allocating a new one.
				MessageHandlerProxy proxy = proxyCache.poll();
				if (proxy == null) {
					proxy = new MessageHandlerProxy();
				}

				boolean isStatic = Modifier.isStatic(m.getModifiers());
				if (isStatic && obj == null) {
					proxy.setReferences(m, messageType);
					
					// The tracking entry is made only when a method matches, so a class or object
					// with no matching methods is not marked as registered and can be registered
					// again without error.
					if (proxys == null) {
						proxys = new ArrayList<MessageHandlerProxy>();
						staticProxy.put(clazz, proxys);
					}
					
				}
				else if (!isStatic && obj != null) {
					proxy.setReferences(obj, m, messageType);
					
					if (proxys == null) {
						proxys = new ArrayList<MessageHandlerProxy>();
						objProxy.put(obj, proxys);
					}
				}
				else {
					// 静态方法只随类注册，实例方法只随对象注册
					proxyCache.offer(proxy);
					continue;
				}
				
				// Tracking the proxy lets unregisterHandlers find it later; registering it under
				// the opcode makes handle call it.
				proxys.add(proxy);

				registerHandler(opCode, proxy);
			} catch (Exception e) {
				throw new RuntimeException("registerHandlers failed! " + clazz.getName() + "." + m.getName() + ": " + e);
			}
		}
	}
	
	/**
	 * Removing the entry first means a second unregister returns at once.
	 */
	private final void unregisterHandlers(Class<?> clazz, Object obj, boolean clearMethodCache) {
		ArrayList<MessageHandlerProxy> proxys = (obj == null ? staticProxy.remove(clazz) : objProxy.remove(obj));
		if (proxys == null) {
			return;
		}
		
		try {
			for (MessageHandlerProxy proxy : proxys) {
				// The opcode must be read from the proxy's message type before clearReferences
				// nulls it.
				short opCode = network.getMessageMgr().getOpCode(proxy.getMessageType());
				unregisterHandler(opCode, proxy);
				
				proxy.clearReferences();
				proxyCache.offer(proxy);
				
				// Dropping the cache makes the next registration of this class reflect again; this
				// happens only when at least one proxy existed.
				if (clearMethodCache) {
					classMethodCache.remove(clazz);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("unregisterHandlers failed! " + clazz.getName() + ": " + e);
		}
	}
	
	/**
	 * 消息处理函数
	 * @param session
	 * @param opCode
	 * @param message
	 */
	public void handle(Session session, short opCode, Object message) {
		// The session must be non-null, and messages for a disposed session are refused.
		if (session.isDisposed()) {
			throw new RuntimeException("MessageDispatcher.handle error: session is disposed. opCode=" + opCode);
		}
		
		// An opcode with no list throws; an opcode whose list was emptied by unregistering runs no
		// handlers.
		LinkedList<IMHandler> hs = handlers.get(opCode);
		if (hs == null) {
			throw new RuntimeException("MessageDispatcher.handle error: " + "\u534f\u8bae\u672a\u5904\u7406\u3002 opCode= " + opCode);
		}

		// A copy, so a handler may unregister handlers of this opCode while it runs.
		Iterator<IMHandler> it = new LinkedList<IMHandler>(hs).iterator();
		while (it.hasNext()) {
			IMHandler handler = it.next();
			try {
				// The first handler that throws stops the rest for this message; its exception is
				// kept as the cause.
				handler.handle(session, message);
			} catch (Exception e) {
				throw new RuntimeException("MessageDispatcher.handle error: opCode= " + opCode + "  " + e.getMessage(), e);
			}
		}
		
	}

	/**
	 * Only sets the flag; registered handlers, proxies and caches are left in place.
	 */
	@Override
	public void dispose() {
		if (isDisposed) {
			return;
		}
		
		isDisposed = true;
		
	}

}
