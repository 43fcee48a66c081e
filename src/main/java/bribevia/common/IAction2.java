/*
 * Two-argument callback with no result that may throw checked exceptions.
 */
package bribevia.common;

public interface IAction2<A, B> {
    void invoke(A a, B b) throws Exception;
}
