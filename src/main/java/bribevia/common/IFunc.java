/*
 * Callback that takes no arguments, returns an R and may throw checked exceptions.
 */
package bribevia.common;

public interface IFunc<R> {
    R invoke() throws Exception;
}
