/*
 * Stand-in of the kd.bos platform: gives loggers that write to stderr.
 */
package kd.bos.logging;

/**
 * Writes a throwable's toString only, where platform loggers print its stack trace.
 */
public class LogFactory {

    public static Log getLog(Class<?> type) {
        return new Log() {
            @Override
            public void error(String message, Throwable t) {
                write("ERROR", message, t);
            }

            @Override
            public void warn(String message) {
                write("WARN", message, null);
            }

            @Override
            public void warn(String message, Throwable t) {
                write("WARN", message, t);
            }

            private void write(String level, String message, Throwable t) {
                System.err.println(level + " " + type.getSimpleName() + ": " + message + (t == null ? "" : " (" + t + ")"));
            }
        };
    }
}
