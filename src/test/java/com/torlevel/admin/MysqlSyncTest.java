/*
 * Checks that, with a database section in the config, a LuckPerms group change for a linked player
 * is written as the 'group' row of sys_player_perm under that player's uid, and is not pushed to
 * the panel. The test seeds sys_player itself and then polls the table through group until the
 * value appears.
 */
package com.torlevel.admin;

import static com.torlevel.admin.TestServer.await;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

import stubs.host.StubPlayer;

/** With the panel's database configured, groups go straight into sys_player_perm (README: the test database). */
class MysqlSyncTest {

    @Test
    void linkedPlayersGroupsAreWrittenStraightToTheDatabase() throws Exception {
        try (Connection db = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/mcsw_test", "mcsw", "mcsw")) {
            try (Statement st = db.createStatement()) {
                // Both tables are emptied so that the only player row is the one inserted below,
                // and a group left by an earlier run can't satisfy the wait.
                st.executeUpdate("DELETE FROM sys_player_perm");
                st.executeUpdate("DELETE FROM sys_player");
            }
            long uid;
            try (PreparedStatement ps = db.prepareStatement("INSERT INTO sys_player (uuid, username, status) VALUES (?, 'Steve', 1)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, StubPlayer.offlineUuid("Steve").toString().replace("-", ""));
                ps.executeUpdate();
                // The generated key is the uid that the sys_player_perm row is later looked up by.
                ResultSet keys = ps.getGeneratedKeys();
                keys.next();
                uid = keys.getLong(1);
            }
            try (TestServer t = new TestServer(TestServer.SITE
                    + "database: {host: 127.0.0.1, port: 3306, name: mcsw_test, user: mcsw, pass: mcsw}\n", "LuckPerms")) {
                t.server.join("Steve");
                t.server.console("lp creategroup vip");
                t.server.console("lp user Steve parent set vip");
                await("written", () -> "vip".equals(group(db, uid)));
                // An empty perm-sync list shows the database write took the place of the push, not
                // that it ran alongside it.
                assertTrue(t.panel.pushed("plugin/perm-sync").isEmpty());
            }
        }
    }

    private static String group(Connection db, long uid) {
        try (PreparedStatement ps = db.prepareStatement("SELECT value FROM sys_player_perm WHERE uid = ? AND perm = 'group'")) {
            ps.setLong(1, uid);
            ResultSet rs = ps.executeQuery();
            // Null while no group row exists keeps the await polling; SQL errors are rethrown
            // unchecked so the lambda can call this.
            return rs.next() ? rs.getString(1) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
