/*
 * Stand-in of the platform's transaction handle: a transaction on its own connection of the embedded H2
 * database; a handle that joins an outer transaction neither commits nor rolls back.
 */
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.H2;

public class TXHandle implements AutoCloseable {

    private final Connection connection;

    private final TXHandle owner;

    private boolean rollback;

    private final List<Runnable> afterCommit = new ArrayList<>();

    TXHandle(TXHandle owner) {
        this.owner = owner;
        if (owner != null) {
            connection = owner.connection;
            return;
        }
        connection = H2.open();
        try {
            connection.setAutoCommit(false);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        H2.push(this);
    }

    public Connection getConnection() {
        return connection;
    }

    public void afterCommit(Runnable action) {
        (owner == null ? afterCommit : owner.afterCommit).add(action);
    }

    public void markRollback() {
        (owner == null ? this : owner).rollback = true;
    }

    @Override
    public void close() {
        if (owner != null) {
            return;
        }
        H2.pop(this);
        try (Connection c = connection) {
            if (rollback) {
                c.rollback();
            } else {
                c.commit();
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (!rollback) {
            afterCommit.forEach(Runnable::run);
        }
    }
}
