/*
 * Prints each message as one line on standard output.
 */
package unnamed;

public final class Log {

    public static void print(String s) {
        System.out.println(s);
    }
}
