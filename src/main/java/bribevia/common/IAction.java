/*
 * Callback with no arguments and no result that may throw checked exceptions.
 */
package bribevia.common;

public interface IAction {
    void invoke() throws Exception;
}
