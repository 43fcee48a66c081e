/*
 * Plain message type with one text field, registered as id 1 by both demos.
 */
package bribevia;

import bribevia.network.AMessage;

public class TestMessage extends AMessage {
    public String message;
}
