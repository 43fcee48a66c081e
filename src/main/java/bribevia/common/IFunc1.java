/*
 * Callback that maps an A to an R and may throw checked exceptions.
 */
package bribevia.common;

public interface IFunc1<A, R> {
    R invoke(A a) throws Exception;
}
