/*
 * Converts objects to and from bytes in a CircularBuffer, reading by target class.
 */
package bribevia.network;

public interface IMessagePacker {
    void SerializeTo(Object obj, CircularBuffer stream);
    Object DeserializeFrom(Class<?> clazz, CircularBuffer stream);
}
