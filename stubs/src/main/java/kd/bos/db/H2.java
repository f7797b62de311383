/*
 * Stand-in of the platform's database layer (not a platform class): the one embedded H2 database, in memory,
 * that holds every table, the creation of the tables from the schema scripts, and the connection of each
 * thread's transaction.
 */
package kd.bos.db;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.db.tx.TXHandle;

public final class H2 {

    private static final String URL = "jdbc:h2:mem:kd;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";

    /** The platform's tables, then those of the plug-in. */
    public static final String[] SCHEMAS = {"kd/bos/schema.sql", "kd/fi/fea/schema.sql"};

    private static final ThreadLocal<Deque<TXHandle>> TXS = ThreadLocal.withInitial(ArrayDeque::new);

    private static final ThreadLocal<Connection> AUTO = new ThreadLocal<>();

    private static boolean created;

    private H2() {
    }

    /** A new connection that commits each statement. */
    public static Connection open() {
        try {
            return DriverManager.getConnection(URL, "sa", "");
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The connection of the thread's innermost transaction, else the thread's own auto-commit connection. */
    public static Connection connection() {
        TXHandle tx = TXS.get().peek();
        if (tx != null) {
            return tx.getConnection();
        }
        Connection c = AUTO.get();
        if (c == null) {
            c = open();
            AUTO.set(c);
        }
        return c;
    }

    public static TXHandle currentTx() {
        return TXS.get().peek();
    }

    public static void push(TXHandle tx) {
        TXS.get().push(tx);
    }

    public static void pop(TXHandle tx) {
        TXS.get().remove(tx);
    }

    /** Runs the action when the thread's transaction commits, or now when there is none. */
    public static void afterCommit(Runnable action) {
        TXHandle tx = currentTx();
        if (tx == null) {
            action.run();
        } else {
            tx.afterCommit(action);
        }
    }

    /** Creates the tables once, from the schema scripts on the class path. */
    public static synchronized void createTables() {
        if (created) {
            return;
        }
        for (String schema : SCHEMAS) {
            InputStream in = H2.class.getClassLoader().getResourceAsStream(schema);
            if (in == null) {
                throw new IllegalStateException("schema not found: " + schema);
            }
            runScript(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        created = true;
    }

    /** Runs a SQL script (the schema, a data file) on the database. */
    public static void runScript(Reader script) {
        try (Connection c = open(); Reader r = script) {
            org.h2.tools.RunScript.execute(c, r);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
