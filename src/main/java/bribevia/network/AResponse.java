/*
 * Response carrying an error code, a text message and its request's rpcId.
 */
package bribevia.network;

public abstract class AResponse extends AMessage {
    public int error;
    public String message;
    public int rpcId;
}
