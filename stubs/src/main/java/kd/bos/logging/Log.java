/*
 * Stand-in of the platform's log: messages may hold "{}" placeholders, filled from the args in order.
 */
package kd.bos.logging;

public interface Log {

    void info(String msg);

    void info(String format, Object arg);

    void warn(String format, Object arg);

    void warn(String msg, Throwable t);

    void error(String msg);

    void error(String msg, Throwable t);

    /** A last arg that is a Throwable is logged as the throwable (and fills a placeholder left for it). */
    void error(String format, Object... args);
}
