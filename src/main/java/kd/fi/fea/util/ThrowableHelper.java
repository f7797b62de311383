/*
 * Renders a throwable's printStackTrace output, causes included, as a string.
 */
package kd.fi.fea.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ThrowableHelper {

    /**
     * 异常及其堆栈
     */
    public static String toString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
