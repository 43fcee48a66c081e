/*
 * Response type adding no fields to AResponse's error, message and rpcId.
 */
package bribevia.network;

public class ErrorResponse extends AResponse {
}
