/*
 * Stand-in of the platform's raw SQL access: runs the SQL as written on the thread's connection of the
 * embedded H2 database.
 */
package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public class DB {

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement ps = H2.connection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i] instanceof java.util.Date && !(params[i] instanceof java.sql.Timestamp)
                        ? new java.sql.Timestamp(((java.util.Date) params[i]).getTime()) : params[i]);
            }
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }
}
