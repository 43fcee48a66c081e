/*
 * Serializes a message to UTF-8 JSON bytes with fastjson and appends them to a buffer.
 * Deserialization reads the whole buffer back into the requested class.
 */
package bribevia.network;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;

public class MessagePacker implements IMessagePacker {

	/**
	 * A private parser config with auto-type support off, so type names embedded in incoming JSON
	 * do not choose which class is built.
	 */
	private static final ParserConfig PARSER_CONFIG = new ParserConfig();

	static {
		PARSER_CONFIG.setAutoTypeSupport(false);
	}

	@Override
	public void SerializeTo(Object obj, CircularBuffer stream) {
		try {
			String str = JSON.toJSONString(obj);
			byte[] data = str.getBytes("UTF-8");
			stream.write(data, 0, data.length);
		} catch (Exception e) {
			throw new RuntimeException("\u5e8f\u5217\u5316\u6d88\u606f\uff1a" + obj.getClass().getName() + "\u65f6\u53d1\u751f\u5f02\u5e38\uff01" + e);
		}
	}

	@Override
	public Object DeserializeFrom(Class<?> clazz, CircularBuffer stream) {
		try {
			// The whole buffer is read as one message, so the caller must pass a buffer that holds
			// exactly one packet body.
			byte[] data = stream.toByteArray();
			String str = new String(data, "UTF-8");
			return JSON.parseObject(str, clazz, PARSER_CONFIG);
		} catch (Exception e) {
			throw new RuntimeException("\u53cd\u5e8f\u5217\u5316\u6d88\u606f\uff1a" + clazz.getName() + "\u65f6\u53d1\u751f\u5f02\u5e38\uff01" + e);
		}
	}

}
