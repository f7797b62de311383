/*
 * Stand-in of the platform's query compare operators: the operator strings a QFilter takes.
 */
package kd.bos.orm.query;

public final class QCP {

    public static final String equals = "=";

    public static final String not_equals = "!=";

    public static final String large_equals = ">=";

    public static final String less_equals = "<=";

    public static final String in = "in";

    public static final String not_in = "not in";

    private QCP() {
    }
}
