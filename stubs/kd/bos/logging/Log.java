/*
 * Stand-in of the kd.bos platform: a logger.
 */
package kd.bos.logging;

public interface Log {

    void error(String message, Throwable t);

    void warn(String message);

    void warn(String message, Throwable t);
}
