/*
 * Request message carrying the rpcId that its response copies back.
 */
package bribevia.network;

public abstract class ARequest extends AMessage {
    public int rpcId;
}
