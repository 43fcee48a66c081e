/*
 * Contract for objects that release their resources through dispose.
 */
package bribevia.common;

public interface IDispose {
    void dispose();
}
