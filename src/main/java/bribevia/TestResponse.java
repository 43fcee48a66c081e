/*
 * Response type for TestRpcMessage, registered as id 3, with a text result.
 */
package bribevia;

import bribevia.network.AResponse;

public class TestResponse extends AResponse {
    public String result;
}
