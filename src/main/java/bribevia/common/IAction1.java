/*
 * One-argument callback with no result that may throw checked exceptions.
 */
package bribevia.common;

public interface IAction1<A> {
    void invoke(A a) throws Exception;
}
