/*
 * Two-way registry between short opcodes and message classes, with an extra lookup by fully
 * qualified class name. Every lookup throws a RuntimeException for an unknown key. createMessage
 * builds instances through the no-argument constructor.
 */
package bribevia.network;

import java.util.HashMap;

public class MessageMgr {
	private final HashMap<String, Short> messageName = new HashMap<String, Short>();
	private final HashMap<Short, Class<?>> opCodeMessage = new HashMap<Short, Class<?>>();
	private final HashMap<Class<?>, Short> messageOpCode = new HashMap<Class<?>, Short>();
	
	/**
	 * Only the opcode is checked for duplicates. Registering register(1, A) and then register(2,
	 * A) leaves getOpCode(A) returning 2 while getMessage(1) still returns A.
	 */
	public void registerMessage(short opCode, Class<? extends AMessage> clazz) {
		if (opCodeMessage.containsKey(opCode)) {
			throw new RuntimeException("\u534f\u8bae\u91cd\u590d\u6ce8\u518c\uff1a opCode= " + opCode);
		}
		
		messageName.put(clazz.getName(), opCode);
		opCodeMessage.put(opCode, clazz);
		messageOpCode.put(clazz, opCode);
	}
	
	public short getOpCode(Class<? extends AMessage> clazz) {
		if (!messageOpCode.containsKey(clazz)) {
			throw new RuntimeException("getOpCode error! " + "\u534f\u8bae\u672a\u6ce8\u518c\uff1a " + clazz.getName());
		}
		return messageOpCode.get(clazz);
	}
	
	public short getOpCode(String name) {
		if (!messageName.containsKey(name)) {
			throw new RuntimeException("getOpCode error! " + "\u534f\u8bae\u672a\u6ce8\u518c\uff1a " + name);
		}
		return messageName.get(name);
	}
	
	public Class<?> getMessage(short opCode) {
		if (!opCodeMessage.containsKey(opCode)) {
			throw new RuntimeException("getMessage error! " + "\u534f\u8bae\u672a\u6ce8\u518c\uff1a " + opCode);
		}
		return opCodeMessage.get(opCode);
	}
	
	public Class<?> getMessage(String name) {
		short opCode = getOpCode(name);
		return getMessage(opCode);
	}
	
	/**
	 * newInstance needs an accessible no-argument constructor; any exception it throws passes
	 * through to the caller.
	 */
	public <T extends AMessage> T createMessage(Class<T> clazz) throws Exception {
		return clazz.newInstance();
	}
	
	public Object createMessage(short opCode) throws Exception {
		Class<?> clazz = getMessage(opCode);
		return clazz.newInstance();
	}
	
}
