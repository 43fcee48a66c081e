/*
 * Base message with no-op serialize and deserialize hooks over a CircularBuffer.
 */
package bribevia.network;

public abstract class AMessage {
    public void serialize(CircularBuffer stream) {

    }

    public void deserialize(CircularBuffer stream) {

    }
}
