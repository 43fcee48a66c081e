/*
 * Request type registered as id 2; the client sends it with info set.
 */
package bribevia;

import bribevia.network.ARequest;

public class TestRpcMessage extends ARequest {
    public String info;
}
