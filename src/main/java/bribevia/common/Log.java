/*
 * Prints tagged messages to standard output; the three-argument form appends the exception's
 * toString right after the text.
 */
package bribevia.common;

public class Log {
    public static void e(String TAG, String info) {
        System.out.println("[" + TAG + "]: " + info);
    }

    public static void e(String TAG, String info, Exception e) {
        System.out.println("[" + TAG + "]: " + info + e);
    }

}
