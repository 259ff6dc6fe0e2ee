/*
 * Writes the given text as one line to standard output.
 */
package im.dart.boot.common.util;

public class Print {

    public static void log(String text) {
        System.out.println(text);
    }
}
