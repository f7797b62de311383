/*
 * Stand-in of the platform's transaction entry point, on the embedded H2 database.
 */
package kd.bos.db.tx;

import kd.bos.db.H2;

public class TX {

    /** Joins the thread's transaction, or begins one. */
    public static TXHandle required() {
        return new TXHandle(H2.currentTx());
    }

    /** Begins a transaction of its own. */
    public static TXHandle requiresNew() {
        return new TXHandle(null);
    }
}
