/**
 * Debug output: one line on the console.
 */
final class Log {

    static void log(String text) {
        System.out.println(text);
    }
}
